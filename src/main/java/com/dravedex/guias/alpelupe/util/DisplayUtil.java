/*
 * Screen helpers that look up the status bar height, pad the activity content below it and convert
 * dp to pixels.
 */
package com.dravedex.guias.alpelupe.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class DisplayUtil {

    /** Deja sitio a la barra de estado encima del contenido. */
    public static void applyStatusBarPadding(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        content.setPadding(0, statusBarHeight(activity), 0, 0);
    }

    public static int statusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The platform dimen is looked up by name. When it is not found the id is 0 and the height
        // falls back to 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Convierte dp a píxeles. */
    public static int toPx(Context context, float dp) {
        // The result is rounded to the nearest pixel: 10 dp at density 2.75 gives 27.5, which
        // rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
