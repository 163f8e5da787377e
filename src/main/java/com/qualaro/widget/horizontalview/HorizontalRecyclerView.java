/*
 * Shows a horizontally scrolling row built by one adapter from either a product list or a
 * link-item list, and whichever list is non-null decides what the cells show. setProducts and
 * setItems each install a fresh adapter, which fixes every cell's width from the screen width and
 * the column count when it is built. Product cells that ProductGridView.isHtml reports as HTML
 * load their imageUrl into the cell's WebView instead of showing the image and text. Every touch
 * on a cell, including touches the WebView receives, ends in the shared listener field, which is
 * read at touch time.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.catalog.model.HomeSection;
import app.catalog.model.Product;
import app.catalog.model.ProductAttribute;

import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.PriceUtils;
import com.qualaro.widget.gridview.ProductGridView;

import in.greenbee.R;

import org.json.JSONObject;

import java.util.List;

/**
 * A horizontal, scrolling row of products (image, name, price) or of link items (image, name).
 * Placeholder products carrying HTML in imageUrl are shown as HTML cells.
 */
public class HorizontalRecyclerView extends RecyclerView {

    /**
     * Item events. Callers override the ones they need: a tap gives onItemClicked + onItemSelected,
     * a long press onItemLongPressed, a tap on an HTML cell onProductClicked + onHtmlItemClicked.
     */
    public interface OnItemClickedListener {
        default void onItemClicked(int position) {
        }

        default void onItemLongPressed(int position) {
        }

        default void onProductClicked(Product product, boolean isHtmlItem) {
        }

        default void onHtmlItemClicked(Product product, boolean isHtmlItem) {
        }

        default void onItemSelected(int position) {
        }
    }

    /**
     * Null until set; every holder's click and long-click handlers return early while it is null.
     */
    private OnItemClickedListener listener;

    public HorizontalRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Horizontal and not reversed, so item 0 sits at the start. It is set in both constructors
        // so any adapter set later always has a layout manager.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    /** Products, about `columns` of them across the screen. */
    public void setProducts(List<Product> products, int columns) {
        setProducts(products, columns, null, null);
    }

    /** As above; settings may give the row's "bgColor". ref is not used. */
    public void setProducts(List<Product> products, int columns, JSONObject settings, Object ref) {
        // A missing key leaves the current background. A value Color.parseColor rejects throws
        // IllegalArgumentException, which is caught so the products are still shown.
        if (settings != null && settings.has("bgColor")) {
            try {
                setBackgroundColor(Color.parseColor(settings.getString("bgColor")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A new adapter on each call drops the old cells and recomputes the cell width from
        // columns. Passing null attributes makes this a product row.
        setAdapter(new ItemAdapter(products, null, columns));
    }

    /** Link items (image and name); the section config may give "columns" (default 3). */
    public void setItems(Context context, HomeSection section, List<ProductAttribute> items) {
        // Products are null here, so the adapter binds attributes. optInt returns 3 when the
        // config has no columns or a non-number; section and its config must be non-null.
        setAdapter(new ItemAdapter(null, items, section.getConfig().optInt("columns", 3)));
    }

    /** Read when an item is touched, so it may be set after the items. */
    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    /**
     * Only one list is used: products wins when both are given, and with neither the row is empty
     * (count 0).
     */
    private class ItemAdapter extends Adapter<Holder> {
        private final List<Product> products;
        private final List<ProductAttribute> attributes;
        private final int itemWidth;

        ItemAdapter(List<Product> products, List<ProductAttribute> attributes, int columns) {
            this.products = products;
            this.attributes = attributes;
            // Half an item more than the columns shows that the row scrolls.
            float across = (columns > 0 ? columns : 2) + 0.5f;
            // Screen width divided by columns plus a half. For example, 1080 px and 3 columns give
            // 1080 / 3.5 = 308.57, rounded to 309; columns 0 falls back to 2, giving 1080 / 2.5 =
            // 432.
            itemWidth = Math.round(getResources().getDisplayMetrics().widthPixels / across);
        }

        @Override
        public int getItemCount() {
            if (products != null) return products.size();
            return attributes != null ? attributes.size() : 0;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
            // Width is fixed when the view is created; one adapter has one itemWidth, so recycled
            // views never need resizing.
            view.getLayoutParams().width = itemWidth;
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Makes the image area square: its height equals the cell width.
            holder.image.getLayoutParams().height = itemWidth;
            if (products != null) {
                Product p = products.get(position);
                // Kept so the click handler can tell an HTML cell from a normal one. Link cells
                // reset it to null so a recycled holder never acts on an earlier product.
                holder.product = p;
                if (ProductGridView.isHtml(p)) {
                    // INVISIBLE rather than GONE keeps the content in the layout, so the cell
                    // keeps its size while the WebView shows the HTML.
                    holder.content.setVisibility(View.INVISIBLE);
                    holder.html.setVisibility(View.VISIBLE);
                    // The HTML string is imageUrl itself, loaded with no base or history URL. The
                    // return skips the price, which this cell does not set.
                    holder.html.loadDataWithBaseURL(null, p.imageUrl, "text/html", "utf-8", null);
                    return;
                }
                // bind hides the WebView again, which matters when this holder last showed an HTML
                // cell. The name falls back to title when it is null.
                holder.bind(p.imageUrl, p.name != null ? p.name : p.title);
                holder.price.setVisibility(View.VISIBLE);
                // A null originalPrice is formatted as 0.
                holder.price.setText(PriceUtils.formatPrice(p.originalPrice != null ? p.originalPrice : 0f, true));
            } else {
                ProductAttribute a = attributes.get(position);
                holder.product = null;
                holder.bind(a.getImageUrl(), a.getName());
                // GONE so link cells collapse the price line entirely.
                holder.price.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Views are looked up once, and the click, long-click and WebView touch handlers are wired
     * here. They read the adapter position and product at touch time, so recycling needs no
     * rewiring.
     */
    private class Holder extends ViewHolder {
        final View content;
        final ImageView image;
        final TextView name;
        final TextView price;
        final WebView html;
        Product product;

        Holder(View view) {
            super(view);
            content = view.findViewById(R.id.item_product_content);
            image = view.findViewById(R.id.item_product_image);
            name = view.findViewById(R.id.item_product_name);
            price = view.findViewById(R.id.item_product_price);
            html = view.findViewById(R.id.item_product_html);
            // A transparent background lets the cell's own background show behind the HTML; scroll
            // bars are off because the page sits in a fixed-size cell.
            html.setBackgroundColor(Color.TRANSPARENT);
            html.setVerticalScrollBarEnabled(false);
            html.setHorizontalScrollBarEnabled(false);

            view.setOnClickListener(v -> {
                // NO_POSITION occurs while an item is being removed or the adapter has changed
                // before layout; taps at that moment are dropped.
                int pos = getAdapterPosition();
                if (listener == null || pos == NO_POSITION) return;
                // HTML cells report the product, not a position, through both HTML callbacks,
                // always with isHtmlItem true. Other cells report the position to both position
                // callbacks.
                if (ProductGridView.isHtml(product)) {
                    listener.onProductClicked(product, true);
                    listener.onHtmlItemClicked(product, true);
                } else {
                    listener.onItemClicked(pos);
                    listener.onItemSelected(pos);
                }
            });
            view.setOnLongClickListener(v -> {
                int pos = getAdapterPosition();
                if (listener != null && pos != NO_POSITION) listener.onItemLongPressed(pos);
                // Returning true consumes the long press even without a listener, so no click
                // follows it on release.
                return true;
            });

            // The WebView of an HTML cell takes the touches: pass taps and long presses to the item.
            final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // performClick runs the item's click listener above, so taps on HTML follow
                    // the same path as taps on other cells.
                    itemView.performClick();
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Likewise routes a long press through the item's long-click listener.
                    itemView.performLongClick();
                }
            });
            html.setOnTouchListener((v, event) -> {
                detector.onTouchEvent(event);
                // Returning true keeps every touch from the WebView itself, so links and scrolling
                // inside the HTML never act. The detector only turns touches into item clicks.
                return true;
            });
        }

        /**
         * Shared by product and link cells. It restores the normal view with the HTML hidden and
         * clears the image when there is no URL, so a recycled cell never shows the previous
         * item's picture.
         */
        void bind(String imageUrl, String title) {
            html.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            if (imageUrl != null && imageUrl.length() > 0) {
                ImageLoader.with(itemView.getContext()).load(imageUrl).into(image);
            } else {
                image.setImageDrawable(null);
            }
            name.setText(title);
        }
    }
}
