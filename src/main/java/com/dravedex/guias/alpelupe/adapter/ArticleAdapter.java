/*
 * Feeds a list widget with article titles and narrows them with a case-insensitive substring
 * search. The full list stays fixed in articles while shown points at the subset on screen.
 * getCount, getItem, getItemId and getView all read shown, and the filter's publish step swaps it
 * and notifies the list.
 */
package com.dravedex.guias.alpelupe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dravedex.guias.alpelupe.data.entity.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista de artículos filtrable por título
 */
public class ArticleAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final ArrayList<Article> articles;
    /**
     * Starts as the very list passed in and is replaced, never edited, by each filter result.
     */
    private List<Article> shown;

    public ArticleAdapter(Context context, ArrayList<Article> articles) {
        this.context = context;
        this.articles = articles;
        this.shown = articles;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the article itself, so an article keeps its id however the list is
        // filtered.
        return shown.get(position).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused and only new rows are inflated. The platform's one-line layout
        // has a TextView as its root, which the cast below relies on.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view).setText(shown.get(position).title);
        return view;
    }

    /** Filtra los artículos cuyo título contiene el texto, sin distinguir mayúsculas. */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Matching always scans the full articles list, so a shorter query widens the
                // result again. An empty query matches every title, since "" is contained in any
                // title. This step runs off the UI thread and only reads articles while building a
                // new list.
                String query = text.toString().toLowerCase();
                ArrayList<Article> list = new ArrayList<>();
                for (Article article : articles) {
                    if (article.title.toLowerCase().contains(query)) {
                        list.add(article);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = list;
                return results;
            }

            @Override
            protected void publishResults(CharSequence text, FilterResults results) {
                // Runs on the UI thread, so swapping shown and notifying here keeps the count and
                // the rows in step.
                shown = (List<Article>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
