/*
 * Shows the about text in the shared text layout and sets the about header.
 */
package com.dravedex.guias.alpelupe;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.guadalajara.R;

/**
 * Texto de acerca de.
 */
public class FragmentAcercade extends FragmentBackHandler {

    public FragmentAcercade() {
        // fragment_texto holds the tvTexto view that setupViews fills.
        layoutId = R.layout.fragment_texto;
    }

    /**
     * @return Instancia del fragmento
     */
    public static Fragment newInstance() {
        return new FragmentAcercade();
    }

    @Override
    protected void setupViews() {
        ((TextView) rootView.findViewById(R.id.tvTexto)).setText(R.string.acercade_text);
    }

    @Override
    public void onShow() {
        // No header image; the title is the about menu label.
        mainActivity.setSectionHeader(0, getString(R.string.main_acercade), true);
    }
}
