/*
 * Lists the current guide's categories by name, in the order of AppInfo's category ids, and opens
 * FragmentArticulos for the tapped one. Names and categories are built from the same list, so a
 * list position indexes both.
 */
package com.dravedex.guias.alpelupe;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.alpelupe.data.entity.AppInfo;
import com.dravedex.guias.alpelupe.data.entity.Category;
import com.dravedex.guias.guadalajara.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Categorías de la guía actual; cada una abre su lista de artículos.
 */
public class FragmentExplora extends FragmentBackHandler {

    public FragmentExplora() {
        layoutId = R.layout.fragment_lista;
    }

    /**
     * @return Instancia del fragmento
     */
    public static Fragment newInstance() {
        return new FragmentExplora();
    }

    @Override
    protected void setupViews() {
        List<Integer> ids = AppInfo.getInstance().getCategoryIds();
        ArrayList<Category> categories = new ArrayList<>();
        for (Integer id : ids) {
            // Each id takes its own query; an id with no row adds nothing, which keeps names and
            // categories aligned.
            categories.addAll(Category.query("id=?", "" + id));
        }
        ArrayList<String> names = new ArrayList<>();
        for (Category category : categories) {
            names.add(category.name);
        }
        ListView list = rootView.findViewById(R.id.lvLista);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Passes a null query and false favorites, so the article list filters by this
            // category id, with no header image resource.
            Category category = categories.get(position);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout, FragmentArticulos.newInstance(category.id, null, category.name, false, 0))
                    .addToBackStack("FragmentArticulos")
                    .commit();
        });
    }

    @Override
    public void onShow() {
        // Uses the explore image and label.
        mainActivity.setSectionHeader(R.drawable.im_descubre, getString(R.string.main_explora), true);
    }
}
