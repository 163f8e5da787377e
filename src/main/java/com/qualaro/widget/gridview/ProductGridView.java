/*
 * Shows products in a GridView through ProductAdapter. Each recycled Cell binds one product and
 * turns touches into listener calls through a GestureDetector. bind switches a cell between the
 * product layout and a WebView for products that isHtml accepts. onMeasure expands an unbounded
 * height so every row is laid out, letting the grid sit in a scroll view. numColumns is read only
 * when setProducts runs.
 */
package com.qualaro.widget.gridview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.catalog.model.HomeSection;
import app.catalog.model.Product;

import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.PriceUtils;
import com.qualaro.utils.AppUtils;

import in.greenbee.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of products (image, name, price) that grows to its full height inside a scroll view.
 * Placeholder products carrying HTML in imageUrl are shown as HTML cells.
 * Tap, long press and double tap (not on an HTML cell) of a cell are reported to OnItemClickedListener.
 */
public class ProductGridView extends GridView {

    public interface OnItemClickedListener {
        void onItemLongPressed(int position);

        void onItemDoubleTapped(int position);

        void onItemClicked(int position);

        void onHtmlItemClicked(Product product, boolean inCart);

        void onItemSelected(int position);
    }

    /** Columns used by setProducts. */
    public int numColumns = 2;

    private OnItemClickedListener listener;

    public ProductGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Section settings: border_enabled draws 1dp grey lines between cells. */
    public void setConfig(HomeSection config) {
        if (config != null && config.getSettings().optBoolean("border_enabled", false)) {
            // Borders are a grey background showing through 1dp gaps between cells; Math.max keeps
            // each gap at least one pixel.
            int line = Math.max(1, AppUtils.dpToPx(1));
            setBackgroundColor(Color.parseColor("#DDDDDD"));
            setHorizontalSpacing(line);
            setVerticalSpacing(line);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            setHorizontalSpacing(0);
            setVerticalSpacing(0);
        }
    }

    /** Shows the products; mode is the display mode name ("Grid"). */
    public void setProducts(List<Product> products, String mode) {
        // A zero or negative numColumns falls back to two columns.
        setNumColumns(numColumns > 0 ? numColumns : 2);
        // A null list shows an empty grid; a new adapter is set on every call, so the grid redraws
        // from scratch.
        setAdapter(new ProductAdapter(products != null ? products : new ArrayList<>()));
    }

    /** Read when a cell is touched, so it may be set after setProducts. */
    public void setOnItemClickedListener(OnItemClickedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inside a scroll view the height is unspecified: take all the rows.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // Integer.MAX_VALUE >> 2 is the largest size a measure spec can carry, since its top
            // two bits hold the mode. AT_MOST with that size lets GridView measure all rows.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** A placeholder product holding HTML in imageUrl (no id, no name). */
    public static boolean isHtml(Product p) {
        if (p == null || p.imageUrl == null) return false;
        return p.imageUrl.trim().startsWith("<")
                || ((p.productId == null || p.productId.isEmpty()) && p.name == null && !p.imageUrl.startsWith("http"));
    }

    private class ProductAdapter extends BaseAdapter {
        private final List<Product> products;

        ProductAdapter(List<Product> products) {
            this.products = products;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return products.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_product, parent, false);
                cell = new Cell(convertView);
                convertView.setTag(cell);
            } else {
                // A recycled view keeps its Cell in the tag, so listeners and the detector are set
                // up once per view.
                cell = (Cell) convertView.getTag();
            }
            cell.bind(position, products.get(position));
            return convertView;
        }
    }

    /** One cell; its gesture detector turns touches into the listener's calls. */
    private class Cell {
        final View root;
        final View content;
        final ImageView image;
        final TextView name;
        final TextView price;
        final WebView html;
        int position;
        Product product;
        String loadedHtml;

        Cell(View root) {
            this.root = root;
            content = root.findViewById(R.id.item_product_content);
            image = root.findViewById(R.id.item_product_image);
            name = root.findViewById(R.id.item_product_name);
            price = root.findViewById(R.id.item_product_price);
            html = root.findViewById(R.id.item_product_html);
            html.setBackgroundColor(Color.TRANSPARENT);
            html.setVerticalScrollBarEnabled(false);
            html.setHorizontalScrollBarEnabled(false);

            final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // The detector must claim the down event to see the rest of the gesture.
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    root.performClick();
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Double taps on HTML cells are dropped, while long presses reach the listener
                    // for every cell.
                    if (listener != null && !isHtml(product)) listener.onItemDoubleTapped(position);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    root.performLongClick();
                }
            });
            OnTouchListener touch = (v, event) -> {
                detector.onTouchEvent(event);
                // Returning true consumes every touch, so the GridView's own item click and the
                // WebView's own touch handling never run; clicks come only through performClick
                // from the detector.
                return true;
            };
            root.setOnTouchListener(touch);
            html.setOnTouchListener(touch);

            root.setOnClickListener(v -> {
                if (listener == null) return;
                // HTML cells pass the product itself, with inCart false; every click of either
                // kind is followed by onItemSelected.
                if (isHtml(product)) listener.onHtmlItemClicked(product, false);
                else listener.onItemClicked(position);
                listener.onItemSelected(position);
            });
            root.setOnLongClickListener(v -> {
                if (listener != null) listener.onItemLongPressed(position);
                return true;
            });
        }

        void bind(int position, Product product) {
            this.position = position;
            this.product = product;
            // The image height is the column width, or before layout the screen width divided by
            // numColumns, e.g. 1080 / 2 = 540px.
            int side = getColumnWidth() > 0 ? getColumnWidth()
                    : getResources().getDisplayMetrics().widthPixels / Math.max(1, numColumns);

            image.getLayoutParams().height = side;
            if (isHtml(product)) {
                // The hidden content keeps the cell as tall as a product cell.
                content.setVisibility(View.INVISIBLE);
                html.setVisibility(View.VISIBLE);
                // The HTML is reloaded only when it differs from what this WebView last loaded, so
                // rebinding the same cell does not reload it.
                if (!product.imageUrl.equals(loadedHtml)) {
                    loadedHtml = product.imageUrl;
                    html.loadDataWithBaseURL(null, product.imageUrl, "text/html", "utf-8", null);
                }
                // The early return leaves the hidden image, name and price from any earlier
                // product untouched.
                return;
            }
            html.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            if (product.imageUrl != null && product.imageUrl.length() > 0) {
                ImageLoader.with(getContext()).load(product.imageUrl).into(image);
            } else {
                // Clearing the image keeps a recycled cell from showing the previous product's
                // picture.
                image.setImageDrawable(null);
            }
            name.setText(product.name != null ? product.name : product.title);
            // A missing originalPrice shows as zero with the currency symbol, formatted to two
            // places.
            price.setText(PriceUtils.formatPrice(product.originalPrice != null ? product.originalPrice : 0f, true));
        }
    }
}
