/*
 * Shows one list of StockRecord items in a RecyclerView, with an empty message chosen per tab when
 * the list has no items. newInstance packs the list and the tab name into the arguments. onCreate
 * unpacks them along with the context, and onCreateView then builds the list from those fields, so
 * onCreate must run first.
 */
package app.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.greenbee.R;

import java.util.ArrayList;

import app.cart.adapter.ProductListAdapter;
import app.catalog.model.StockRecord;

public class ProductListFragment extends Fragment {

    public ProductListFragment(){}

    RecyclerView recyclerView;
    LinearLayout emptyView;
    TextView emptyText;
    Context context;

    ArrayList<StockRecord> products = new ArrayList<>();
    String tabName = "";

    /**
     * The list and the tab name are kept in the arguments Bundle, so a fragment the system
     * recreates still has them.
     */
    public static ProductListFragment newInstance(ArrayList<StockRecord> products, String tabName) {
        ProductListFragment f = new ProductListFragment();
        Bundle args = new Bundle();
        args.putSerializable("products", products);
        args.putString("tabName", tabName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // The unchecked cast matches what newInstance stores under this key.
        products = (ArrayList<StockRecord>) getArguments().getSerializable("products");
        tabName = getArguments().getString("tabName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_product_vp, container, false);

        bindViews(root);
        return root;
    }

    public void bindViews(View v) {
        recyclerView = v.findViewById(R.id.rvProductList);
        emptyView = v.findViewById(R.id.llEmptyView);
        emptyText = v.findViewById(R.id.tvEmptyDescriptions);

        // context was taken in onCreate, which runs before onCreateView.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is set even for an empty list, so the empty view then shows next to an empty
        // RecyclerView.
        recyclerView.setAdapter(new ProductListAdapter(products, context));

        // Visibility changes only in the empty case; for a non-empty list, emptyView keeps
        // whatever visibility the layout gives it.
        if (products.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            // tabName is matched against the same tab title strings that ProductAnalyticsFragment
            // passes in. For example, the wishlist title selects str_empty_wishlist, and a name
            // that matches none leaves the text blank.
            if (tabName.equals(getResources().getString(R.string.str_tab_viewed))) {
                emptyText.setText(getResources().getString(R.string.str_empty_viewed));
            } else if (tabName.equals(getResources().getString(R.string.str_tab_wishlist))) {
                emptyText.setText(getResources().getString(R.string.str_empty_wishlist));
            } else if (tabName.equals(getResources().getString(R.string.str_tab_cart))) {
                emptyText.setText(getResources().getString(R.string.str_empty_cart));
            } else if (tabName.equals(getResources().getString(R.string.str_tab_sold))) {
                emptyText.setText(getResources().getString(R.string.str_empty_sold));
            } else if (tabName.equals(getResources().getString(R.string.str_tab_searched))) {
                emptyText.setText(getResources().getString(R.string.str_empty_searched));
            } else {
                emptyText.setText("");
            }
        }
    }

}
