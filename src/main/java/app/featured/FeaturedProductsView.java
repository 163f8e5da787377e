/*
 * Stacks one child view per section in a vertical layout instead of a scrolling list. populate
 * builds a new adapter, gives it the data and a forwarding listener, then calls getView once for
 * each index with no recycled view and adds every result as a child. Adapter events pass unchanged
 * to the ItemClickedListener that is held in this view.
 */
package app.featured;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.catalog.model.HomeSection;
import app.catalog.model.Product;
import app.catalog.model.ProductSection;

import java.util.List;

/**
 * Uses an adapter to show section lists using their layout types.
 */
public class FeaturedProductsView extends LinearLayout  {

    Context context;
    FeaturedProductsAdapter adapter;
    private ItemClickedListener itemListener;

    /**
     * Fills its parent and lays sections top to bottom; the view itself does not take focus.
     */
    public FeaturedProductsView(Context context) {
        super(context);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        setFocusable(false);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Set an ItemClickedListener for this view
     * @param l: An implementation of a ItemClickedListener
     */
    public void setOnItemClickedListener(ItemClickedListener l){
        itemListener = l;
    }

    /**
     * Each call creates a fresh adapter and appends views without removing existing children, so
     * calling it twice shows every section twice.
     */
    public void populate(List<ProductSection> items, HomeSection config, int columnCount){
        adapter = new FeaturedProductsAdapter(context);
        adapter.setData(items, config, columnCount);
        adapter.notifyDataSetChanged();
        // itemListener is read when an event arrives rather than captured here, so
        // setOnItemClickedListener may also be called after populate, provided it runs before the
        // first touch.
        adapter.setItemActionListener(new FeaturedProductsAdapter.ItemActionListener() {
            @Override
            public void onItemClicked(int position, int index) {
                itemListener.onItemClicked(position, index);
            }

            @Override
            public void onHtmlItemClicked(int position, Product item, boolean inCart) {
                itemListener.onHtmlItemClicked(position, item, inCart);
            }

            @Override
            public void onItemLongPressed(int position, int index) {
                itemListener.onItemLongPressed(position, index);
            }

            @Override
            public void onItemDoubleTapped(int position, int index) {
                itemListener.onItemDoubleTapped(position, index);
            }
        });

        // Passing null as the convertView inflates a new row for every section.
        for (int i=0; i<items.size(); i++)
            addView(adapter.getView(i, null, this));
    }

    public interface ItemClickedListener {
        void onItemClicked(int position, int index);
        void onHtmlItemClicked(int position, Product item, boolean inCart);
        void onItemLongPressed(int position, int index);
        void onItemDoubleTapped(int position, int index);
    }
}
