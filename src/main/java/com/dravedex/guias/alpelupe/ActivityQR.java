/*
 * Opens a guide either from an APP_CODE extra or from a code read by an external scanner app that
 * answers the SCAN action. Both paths end in open, which forwards the code and the map and
 * category flags to ChangeCodeActivity and then finishes.
 */
package com.dravedex.guias.alpelupe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Lee el código de una guía con la app de escaneo QR y la abre. */
public class ActivityQR extends AppCompatActivity {

    public static Intent createIntent(Context context, boolean flag) {
        return new Intent(context, ActivityQR.class).putExtra("flag", flag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = getIntent().getStringExtra("APP_CODE");
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        // A code already in the intent skips scanning.
        if (code != null) {
            open(code);
        } else if (scan.resolveActivity(getPackageManager()) == null) {
            finish();
        } else if (savedInstanceState == null) {
            startActivityForResult(scan, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // RESULT_OK is set before open finishes the activity, so the caller learns that a code
            // was read.
            setResult(RESULT_OK);
            open(data.getStringExtra("SCAN_RESULT"));
        } else {
            finish();
        }
    }

    /** Pasa el código y los extras recibidos a ChangeCodeActivity. */
    private void open(String code) {
        Intent in = getIntent();
        startActivity(new Intent(this, ChangeCodeActivity.class).putExtra("APP_CODE", code)
                .putExtra("APP_OPEN_MAP", in.getBooleanExtra("APP_OPEN_MAP", false))
                .putExtra("APP_OPEN_CATEGORY", in.getBooleanExtra("APP_OPEN_CATEGORY", false)));
        finish();
    }
}
