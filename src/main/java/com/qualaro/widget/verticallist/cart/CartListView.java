/*
 * Shows cart lines from a product list through a ListView adapter that rebuilds each row's texts
 * and button handlers on every getView. The list is held by reference and shared with the caller.
 * A quantity step changes a product in place, saves it through ProductDao, lets it adjust the
 * list's hidden products, redraws the rows and hands the same list to the Listener. Removal is
 * only requested from the Listener, and this view never removes a line itself.
 */
package com.qualaro.widget.verticallist.cart;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.catalog.data.db.ProductDao;
import app.catalog.model.Product;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.PriceUtils;
import in.greenbee.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The cart's lines (image, name, price, quantity with minus and plus, remove), grown to its full
 * height inside the cart's scroll view. A tap on a line, a quantity change and a remove are
 * reported to the Listener; quantity changes are saved, with the line's hidden products.
 */
public class CartListView extends ListView {

    public interface Listener {
        void onItemsChanged(List<Product> items);

        void onItemClicked(Product product);

        void onRemoveRequested(Product product, int position);
    }

    /**
     * Starts empty so counts and clicks work before bind is called.
     */
    private List<Product> items = new ArrayList<>();
    private Listener listener;

    public CartListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the lines; the second list is not shown. */
    public void bind(List<Product> items, ArrayList<Product> second, Activity activity) {
        this.items = items;
        // A new adapter on each bind resets the rows to the new list.
        setAdapter(new LineAdapter());
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        boolean handled = super.performItemClick(view, position, id);
        // super runs first so the platform's own item click handling still happens; positions past
        // the end of the list are not reported.
        if (listener != null && position < items.size()) listener.onItemClicked(items.get(position));
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inside a scroll view the height is unspecified: take all the lines.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry, so AT_MOST with
            // it lets the ListView measure and take every row.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void step(Product product, boolean up) {
        // Plus stops when incrementQuantity returns false. Minus stops at quantity 1 without
        // calling decrementQuantity, or when decrementQuantity returns false. For example,
        // quantity 1 with minus returns at once and nothing is saved, while quantity 3 with plus
        // goes on to save.
        if (up ? !product.incrementQuantity() : product.getQuantity() <= 1 || !product.decrementQuantity()) return;
        ProductDao.updateProduct(product);
        // After saving, the hidden products in items change with the same action, then every row
        // redraws from the list.
        product.applyHiddenChanges(items, up ? Product.CartAction.PLUS : Product.CartAction.MINUS);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        if (listener != null) listener.onItemsChanged(items);
    }

    private class LineAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids follow positions, not products.
            return position;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Recycled rows are rebound fully, including click handlers, so each button acts on
            // the product now shown.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.item_cart, parent, false);
            }
            final Product product = items.get(position);
            ImageView image = row.findViewById(R.id.cart_item_image);
            if (product.imageUrl != null && !product.imageUrl.isEmpty()) {
                ImageLoader.with(getContext()).load(product.imageUrl).into(image);
            } else {
                // Clearing the image keeps a recycled row from showing the previous product's
                // picture.
                image.setImageDrawable(null);
            }
            ((TextView) row.findViewById(R.id.cart_item_name)).setText(product.getName());
            ((TextView) row.findViewById(R.id.cart_item_price)).setText(PriceUtils.formatPrice(product.getOriginalPrice(), true));
            ((TextView) row.findViewById(R.id.cart_item_quantity)).setText(String.valueOf(product.getQuantity()));
            row.findViewById(R.id.cart_item_minus).setOnClickListener(v -> step(product, false));
            row.findViewById(R.id.cart_item_plus).setOnClickListener(v -> step(product, true));
            row.findViewById(R.id.cart_item_remove).setOnClickListener(v -> {
                // The position captured when the row was built is passed along with the product.
                if (listener != null) listener.onRemoveRequested(product, position);
            });
            return row;
        }
    }
}
