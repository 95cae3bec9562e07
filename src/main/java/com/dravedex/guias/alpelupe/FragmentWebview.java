/*
 * Shows a web page whose address and header title travel in the fragment's arguments bundle.
 * newInstance stores both under the keys "link" and "title", and setupViews and onShow read them
 * back, so the fragment must be created through newInstance.
 */
package com.dravedex.guias.alpelupe;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.guadalajara.R;

/**
 * Página web de un enlace de la guía.
 */
public class FragmentWebview extends FragmentBackHandler {

    public FragmentWebview() {
        layoutId = R.layout.fragment_webview;
    }

    /**
     * @return Instancia del fragmento
     */
    public static Fragment newInstance(String link, String title) {
        // Data passed through setArguments survives when the system recreates the fragment, unlike
        // constructor parameters.
        Fragment fragment = new FragmentWebview();
        Bundle args = new Bundle();
        args.putString("link", link);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews() {
        ((WebView) rootView.findViewById(R.id.wvWeb)).loadUrl(getArguments().getString("link"));
    }

    @Override
    public void onShow() {
        mainActivity.setSectionHeader(0, getArguments().getString("title"), true);
    }
}
