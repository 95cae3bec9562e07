/*
 * Lists the articles of a category, of a search text or of the favorites, and opens the tapped one
 * in ArticlePagerFragment. The arguments decide which source refresh queries; refresh swaps
 * articles and the list adapter, and the click handler reads the list current at tap time.
 */
package com.dravedex.guias.alpelupe;

import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.alpelupe.adapter.ArticleAdapter;
import com.dravedex.guias.alpelupe.data.entity.Article;
import com.dravedex.guias.alpelupe.model.ListItemFragment;
import com.dravedex.guias.guadalajara.R;

import java.util.ArrayList;

/**
 * Lista de artículos de una categoría, de una búsqueda o de los favoritos.
 */
public class FragmentArticulos extends FragmentBackHandler implements ListItemFragment {

    /**
     * Replaced, not cleared, by refresh; the click handler passes it whole together with the
     * tapped position.
     */
    private ArrayList<Article> articles = new ArrayList<>();

    public FragmentArticulos() {
        layoutId = R.layout.fragment_lista;
    }

    /**
     * @return Instancia del fragmento
     */
    public static Fragment newInstance(long category, String query, String title, boolean favorites, int imageRes) {
        Fragment fragment = new FragmentArticulos();
        Bundle args = new Bundle();
        args.putLong("categoria", category);
        args.putString("query", query);
        args.putString("title", title);
        args.putBoolean("favoritos", favorites);
        args.putInt("imageRes", imageRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews() {
        ListView list = rootView.findViewById(R.id.lvLista);
        // Position indexes articles, which matches the adapter because both come from the same
        // list.
        list.setOnItemClickListener((parent, view, position, id) -> activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, ArticlePagerFragment.newInstance(articles, position, getArguments().getString("title")))
                .addToBackStack("FragmentArticuloPager")
                .commit());
        // Loads the list for the first time.
        refresh();
    }

    @Override
    public void refresh() {
        // Skips the reload when called before the view exists.
        if (rootView == null) {
            return;
        }
        Bundle args = getArguments();
        // Favorites take precedence over a query, and a query over a category.
        if (args.getBoolean("favoritos")) {
            articles = Article.favorites();
        } else if (args.getString("query") != null) {
            articles = Article.search(args.getString("query"));
        } else {
            // The condition 1=1 adds no extra filter to the category query.
            articles = Article.byCategory((int) args.getLong("categoria"), "1=1");
        }
        ((ListView) rootView.findViewById(R.id.lvLista)).setAdapter(new ArticleAdapter(activity, articles));
    }

    @Override
    public void onShow() {
        mainActivity.setSectionHeader(getArguments().getInt("imageRes"), getArguments().getString("title"), true);
    }
}
