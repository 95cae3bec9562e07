/*
 * Shows the current guide's name and description from AppInfo.getInstance on the guide's front
 * screen.
 */
package com.dravedex.guias.alpelupe;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.alpelupe.data.entity.AppInfo;
import com.dravedex.guias.guadalajara.R;

/**
 * Portada de la guía actual: nombre y descripción.
 */
public class FragmentMain extends FragmentBackHandler {

    public FragmentMain() {
        layoutId = R.layout.fragment_main;
    }

    /**
     * @return Instancia del fragmento
     */
    public static Fragment newInstance() {
        return new FragmentMain();
    }

    @Override
    public void setupViews() {
        // Read each time the view is created, so a guide change made in the meantime shows on
        // return.
        AppInfo info = AppInfo.getInstance();
        ((TextView) rootView.findViewById(R.id.tvGuia)).setText(info.name);
        ((TextView) rootView.findViewById(R.id.tvGuiaDescripcion)).setText(info.description);
    }

    @Override
    public void onShow() {
        // Empty title with the nosotros image, the same header the map uses.
        mainActivity.setSectionHeader(R.drawable.ic_menu_back_nosotros, "", true);
    }
}
