/*
 * Makes a guide code the current one and reopens ActivityMain on it, forwarding the APP_OPEN_MAP
 * and APP_OPEN_CATEGORY flags. The code comes from the APP_CODE extra or, failing that, from the
 * saved current code; a code with no AppInfo row only shows a toast. The activity finishes in
 * every case.
 */
package com.dravedex.guias.alpelupe;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dravedex.guias.alpelupe.data.entity.AppInfo;
import com.dravedex.guias.alpelupe.util.AppInitializer;
import com.dravedex.guias.alpelupe.util.Prefs;
import com.dravedex.guias.guadalajara.R;

/** Abre la guía del código recibido (o la actual) en la pantalla principal. */
public class ChangeCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the AppInfo lookup and the Prefs calls below.
        AppInitializer.initialize(this);
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String code = in.getStringExtra("APP_CODE");
        if (code == null) {
            code = Prefs.getCurrentCode();
        }
        if (AppInfo.query("codigo=?", code).isEmpty()) {
            Toast.makeText(this, R.string.code_unknown, Toast.LENGTH_LONG).show();
        } else {
            // Saved only after the code is known to exist, so an unknown code leaves the current
            // guide untouched.
            Prefs.setCurrentCode(code);
            // CLEAR_TOP with SINGLE_TOP reuses a running ActivityMain, removes anything above it
            // and hands it the new intent.
            startActivity(ActivityMain.Companion.createIntent(this, false)
                    .putExtra("APP_OPEN_MAP", in.getBooleanExtra("APP_OPEN_MAP", false))
                    .putExtra("APP_OPEN_CATEGORY", in.getBooleanExtra("APP_OPEN_CATEGORY", false))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
    }
}
