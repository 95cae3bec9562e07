/*
 * Shows a swipeable set of article pages that starts at a chosen position. newInstance stores only
 * the article ids, and setupViews loads each one again with Article.query before building a
 * ViewPager adapter over that list. bindPage fills each page: it binds the article's fields,
 * toggles its favorite and opens FragmentMapa on it.
 */
package com.dravedex.guias.alpelupe;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravedex.guias.alpelupe.data.entity.Article;
import com.dravedex.guias.guadalajara.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Páginas de artículos: ficha, favorito y botón del mapa; se pasa de uno a otro deslizando.
 */
public class ArticlePagerFragment extends FragmentBackHandler {

    /**
     * Rebuilt from the stored ids every time the view is created.
     */
    private final ArrayList<Article> articles = new ArrayList<>();

    /**
     * FragmentBackHandler inflates layoutId in onCreateView, so it must be set here before that
     * runs.
     */
    public ArticlePagerFragment() {
        layoutId = R.layout.fragment_articulo_pager;
    }

    /**
     * @return Instancia del fragmento
     */
    public static Fragment newInstance(List<Article> articles, int position, String title) {
        // Only ids go into the arguments: three articles with ids 5, 8 and 2 give the array [5, 8,
        // 2].
        long[] ids = new long[articles.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = articles.get(i).id;
        }
        Fragment fragment = new ArticlePagerFragment();
        Bundle args = new Bundle();
        args.putLongArray("articulos", ids);
        args.putInt("position", position);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews() {
        articles.clear();
        // Each id adds whatever rows its query returns, in the stored order.
        for (long id : getArguments().getLongArray("articulos")) {
            articles.addAll(Article.query("a.articulo=?", "" + id));
        }
        ViewPager pager = rootView.findViewById(R.id.vpArticulos);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return articles.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so a view matches its key object
                // only by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflated without attaching and then added by hand, which is the step destroyItem
                // undoes.
                View page = getLayoutInflater().inflate(R.layout.fragment_articulo, container, false);
                bindPage(page, articles.get(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter, so the stored position falls within the pages.
        pager.setCurrentItem(getArguments().getInt("position"));
    }

    private void bindPage(View page, Article article) {
        article.bindInfo(page);
        ((TextView) page.findViewById(R.id.tvDescripcion)).setMovementMethod(LinkMovementMethod.getInstance());
        TextView favorite = page.findViewById(R.id.tvFavorito);
        favorite.setText(article.favorite ? R.string.article_fav_remove : R.string.article_fav_add);
        // Each tap flips the stored favorite and then relabels the view from the new value.
        favorite.setOnClickListener(v -> {
            article.setFavorite(!article.favorite);
            favorite.setText(article.favorite ? R.string.article_fav_remove : R.string.article_fav_add);
        });
        // Opens the map on this article with no category or article filter and an empty tag list,
        // which FragmentMapa turns into the saved or default tags.
        page.findViewById(R.id.tvVerMapa).setOnClickListener(v -> activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, FragmentMapa.newInstance(article.id, false, null, false, new ArrayList<>(), null))
                .addToBackStack("FragmentMapa")
                .commit());
    }

    @Override
    public void onShow() {
        // No header image, and the title given to newInstance.
        mainActivity.setSectionHeader(0, getArguments().getString("title"), true);
    }
}
