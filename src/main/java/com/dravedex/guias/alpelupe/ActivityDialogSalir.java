/*
 * Asks whether to close the app, with a message chosen by the caller, and on Yes closes every
 * activity of the task that shares this one's affinity. No has a null listener, so the dialog just
 * closes and the dismiss listener finishes the activity.
 */
package com.dravedex.guias.alpelupe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dravedex.guias.guadalajara.R;

/** Pide confirmación y cierra la aplicación. */
public class ActivityDialogSalir extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        // Uses the standard exit prompt as the message.
        return newIntent(context, R.string.exit_prompt);
    }

    public static Intent newIntent(Context context, int messageRes) {
        // The message is a string resource id; onCreate falls back to exit_prompt when the extra
        // is missing.
        return new Intent(context, ActivityDialogSalir.class).putExtra("message", messageRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finishAffinity refuses to run once a result is set, so none is set.
        new AlertDialog.Builder(this).setMessage(getIntent().getIntExtra("message", R.string.exit_prompt))
                .setPositiveButton(R.string.dialog_yes, (d, w) -> finishAffinity())
                .setNegativeButton(R.string.dialog_no, null)
                .setOnDismissListener(d -> finish()).show();
    }
}
