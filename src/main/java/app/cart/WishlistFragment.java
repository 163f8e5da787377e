/*
 * Shows the wishlist products from a local database in a grid, or an empty layout with a link to
 * the home screen when there are none. onCreateView creates the adapter and the EventTracker
 * store, creates the database, loads the list, and wires the click handlers. onResume reloads the
 * list and onDestroyView closes the store. Grid clicks index into wishlistItems, which each
 * successful load replaces.
 */
package app.cart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.cart.adapter.WishlistAdapter;
import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.model.Product;

import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.utils.Navigator;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.other.FontTextView;

import in.greenbee.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WishlistFragment extends Fragment {

    ProductGridView gridView;
    LinearLayout emptyLayout;
    WishlistAdapter adapter;
    EventTracker wishlistStore;
    Context context;

    FontTextView startShopText;

    List<Product> wishlistItems;

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Kept for the adapter, the store and the click handlers, which are all created after
        // attach.
        context = ctx;
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wishlist, container, false);

        gridView = v.findViewById(R.id.favlist);
        emptyLayout = v.findViewById(R.id.empty_fav_layout);
        startShopText = v.findViewById(R.id.tv_startshop);

        adapter = new WishlistAdapter(context, getActivity());

        wishlistStore = new EventTracker(context);
        wishlistItems = new ArrayList<>();

        try {
            // If createDatabase throws, this first load is skipped, though onResume still calls
            // loadWishlist afterwards. When it succeeds, the list is loaded twice on first
            // display: here and in onResume.
            wishlistStore.createDatabase();
            loadWishlist();
        } catch (IOException e) { e.printStackTrace(); }

        //implementing click events on gridview and textview
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position lines up with wishlistItems because loadWishlist gives the adapter that
                // same list.
                Navigator.openProductDetail(WishlistFragment.this.context,
                        wishlistItems.get(position).productId, "Wishlist");
            }
        });

        startShopText.setOnClickListener((View v1) -> {
            Intent mainIntent = new Intent(context, HomeActivity.class);
            startActivity(mainIntent);
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadWishlist(); // a product opened from here may have left the wishlist
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        wishlistStore.close(); // the next view opens a store of its own
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Does nothing when openDatabase returns false, so the previous list and visibility stay as
     * they were. A non-empty result re-sets the adapter on the grid each time. An empty result
     * only swaps visibility, leaving the adapter's old products in place but hidden.
     */
    public void loadWishlist() {
        if (wishlistStore.openDatabase()) {
            wishlistItems = ProductDao.getWishlistProducts(wishlistStore);
            if(wishlistItems.size() > 0) {
                adapter.setProducts(wishlistItems);
                gridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                emptyLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            }
        }
    }

}
