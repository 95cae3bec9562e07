/*
 * Shows the map-exit choices in a layout picked by the caller, with one option to reopen the
 * default guide and one to close the app. The layout id arrives as the "layout" extra and must
 * contain both llMapBackHome and llMapBackExit.
 */
package com.dravedex.guias.alpelupe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.dravedex.guias.alpelupe.util.App;
import com.dravedex.guias.guadalajara.R;

/** Al salir del mapa ofrece volver a la portada de la guía o salir. */
public class ActivityDialogMapBack extends AppCompatActivity {

    public static Intent newIntent(Context context, ActivityMain mainActivity, int layoutRes) {
        return new Intent(context, ActivityDialogMapBack.class).putExtra("layout", layoutRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getIntent().getIntExtra("layout", 0));
        findViewById(R.id.llMapBackHome).setOnClickListener(v -> {
            // CLEAR_TOP with NEW_TASK makes ChangeCodeActivity load the default guide on a cleared
            // stack; this activity then finishes itself.
            startActivity(new Intent(this, ChangeCodeActivity.class).putExtra("APP_CODE", App.getDefaultCode())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        });
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity.
        findViewById(R.id.llMapBackExit).setOnClickListener(v -> finishAffinity());
    }
}
