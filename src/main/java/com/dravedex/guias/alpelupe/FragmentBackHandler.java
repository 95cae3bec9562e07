/*
 * Base of the screens hosted by ActivityMain: subclasses set layoutId, fill their views in
 * setupViews and update the header in onShow. onCreateView inflates layoutId, keeps the host in
 * activity and mainActivity, then calls setupViews; onResume calls onShow each time the screen
 * returns.
 */
package com.dravedex.guias.alpelupe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Base de las pantallas de ActivityMain: infla layoutId, prepara las vistas y atiende el back.
 */
public abstract class FragmentBackHandler extends Fragment {

    protected View rootView;
    protected int layoutId;
    protected AppCompatActivity activity;
    protected ActivityMain mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (AppCompatActivity) getActivity();
        // The host must be ActivityMain; any other activity makes this cast throw.
        mainActivity = (ActivityMain) activity;
        // layoutId must be set before this runs, either in the constructor or in an override that
        // then calls super.
        rootView = inflater.inflate(layoutId, container, false);
        // Runs before the view is attached to the container.
        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        onShow();
    }

    /**
     * Prepara las vistas de rootView.
     */
    protected abstract void setupViews();

    /**
     * Se llama cada vez que la pantalla pasa a ser la visible.
     */
    public void onShow() {
    }

    /**
     * Recarga el contenido.
     */
    public void refresh() {
    }

    /**
     * @return true si la pantalla consume el back
     */
    public boolean onBackPressed() {
        // By default, back is left to the host.
        return false;
    }
}
