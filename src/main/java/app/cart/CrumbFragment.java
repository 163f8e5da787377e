package app.cart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qualaro.robin.activity.SearchResultsActivity;

import java.util.ArrayList;
import java.util.List;

import app.catalog.model.AppSettings;
import app.catalog.model.CategoryItem;
import in.greenbee.R;

/**
 * One level of the category tree as a list of names. A category with children opens the next
 * level in the same container (on the back stack); a leaf opens its products.
 */
public class CrumbFragment extends Fragment {
    /** The categories of this level, handed over by the caller before the fragment is added. */
    public List<CategoryItem> categories;

    public static CrumbFragment newInstance(int level) {
        CrumbFragment fragment = new CrumbFragment();
        Bundle args = new Bundle();
        args.putInt("level", level);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_crumb, container, false);
        if (categories == null) {
            // Recreated without a hand-over: show the top level.
            categories = AppSettings.getCategories() != null ? AppSettings.getCategories() : new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        for (CategoryItem item : categories) {
            names.add(item.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> open(categories.get(position)));
        return listView;
    }

    private void open(CategoryItem item) {
        if (item.getChildren().size() > 0) {
            CrumbFragment next = newInstance(getArguments() != null ? getArguments().getInt("level") + 1 : 1);
            next.categories = item.getChildren();
            getFragmentManager().beginTransaction()
                    .replace(getId(), next)
                    .addToBackStack(null)
                    .commit();
        } else {
            Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
            intent.putExtra("categoryId", item.getValue());
            intent.putExtra("categoryString", item.getName());
            intent.putExtra("toolbarTitle", item.getName());
            startActivity(intent);
        }
    }
}
