/*
 * Lists the guides whose parent is the default guide and returns the picked one's code as
 * APP_CODE. A pick also stores APP_ZONE_SELECTED as 1; dismissing without a pick sets no result.
 */
package com.dravedex.guias.alpelupe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dravedex.guias.alpelupe.data.entity.AppInfo;
import com.dravedex.guias.alpelupe.util.App;
import com.dravedex.guias.alpelupe.util.Prefs;
import com.dravedex.guias.guadalajara.R;

import java.util.ArrayList;

/** Elige una de las guías hijas de la guía por defecto. */
public class ActivityDialogZonaSel extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, ActivityDialogZonaSel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zones and names share their order, so the tapped index w selects the matching AppInfo.
        ArrayList<AppInfo> zones = AppInfo.query("app_padre=?", App.getDefaultCode());
        String[] names = new String[zones.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = zones.get(i).name;
        }
        new AlertDialog.Builder(this).setTitle(R.string.zone_title).setItems(names, (d, w) -> {
            Prefs.putLong("APP_ZONE_SELECTED", 1);
            // Set before the list dialog dismisses itself, so the result exists when finish runs.
            setResult(RESULT_OK, new Intent().putExtra("APP_CODE", zones.get(w).appCode));
        }).setOnDismissListener(d -> finish()).show();
    }
}
