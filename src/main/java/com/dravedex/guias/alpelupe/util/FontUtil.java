/*
 * Loads a typeface from the assets "fonts/" folder and applies it to a TextView looked up under a
 * root view; setFont makes the same call and drops the returned view.
 */
package com.dravedex.guias.alpelupe.util;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class FontUtil {

    /** Aplica la fuente de assets/fonts al TextView y lo devuelve. */
    public static TextView applyFont(View root, int id, String font) {
        TextView tv = root.findViewById(id);
        tv.setTypeface(Typeface.createFromAsset(root.getContext().getAssets(), "fonts/" + font));
        return tv;
    }

    public static void setFont(View root, int id, String font) {
        applyFont(root, id, font);
    }
}
