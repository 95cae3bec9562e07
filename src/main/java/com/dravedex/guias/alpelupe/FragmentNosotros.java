/*
 * Shows the current guide's name and description in the article layout, hides that layout's
 * favourite control, and opens the map from its map button. The constructor only picks the layout
 * through layoutId, setupViews fills rootView, and onShow sets the section header.
 */
package com.dravedex.guias.alpelupe;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.alpelupe.data.entity.AppInfo;
import com.dravedex.guias.guadalajara.R;

import java.util.ArrayList;

/**
 * Información de la propia guía, con botón para verla en el mapa.
 */
public class FragmentNosotros extends FragmentBackHandler {

    public FragmentNosotros() {
        layoutId = R.layout.fragment_articulo;
    }

    /**
     * @return Instancia del fragmento
     */
    public static Fragment newInstance() {
        return new FragmentNosotros();
    }

    @Override
    protected void setupViews() {
        // AppInfo.getInstance() returns null when no guide row matches the current code, so this
        // line needs that row to exist.
        AppInfo.getInstance().bindInfo(rootView);
        rootView.findViewById(R.id.tvFavorito).setVisibility(android.view.View.GONE);
        // Replacing the frame and adding the transaction to the back stack under "FragmentMapa"
        // lets back return to this screen. The map gets only fixed arguments, none taken from this
        // guide.
        rootView.findViewById(R.id.tvVerMapa).setOnClickListener(v -> activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, FragmentMapa.newInstance(0, true, null, false, new ArrayList<>(), null))
                .addToBackStack("FragmentMapa")
                .commit());
    }

    @Override
    public void onShow() {
        mainActivity.setSectionHeader(R.drawable.ic_menu_back_nosotros, getString(R.string.main_nosotros), true);
    }
}
