/*
 * Shows ProductAttribute images in a non-scrolling grid whose look is read from a JSON object.
 * loadItems copies padding, aspect ratio, column count, colours, margin and overlay template into
 * fields. applyStyle turns them into spacing, padding and background, the items then go to the
 * ImageGridAdapter, which is notified, and updateHeight sets a fixed height for all rows from the
 * screen width. padding and aspectRatio feed both the cell sizing in the adapter and the height
 * sum here, so they change together. Taps on cells are forwarded to the listener from
 * setOnItemClickedListener.
 */
package app.ui.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import app.catalog.model.ProductAttribute;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.qualaro.utils.AppUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageGridView extends ObservableGridView {
    private OnItemClickedListener itemClickedListener;
    /**
     * Held in pixels and used both as spacing between cells and as the grid's side padding;
     * defaults to 5 dp.
     */
    int padding = AppUtils.dpToPx(5.0);
    /**
     * Zero by default, which skips the border background and the margin subtraction in
     * updateHeight.
     */
    int margin = AppUtils.dpToPx(0.0);
    String bgColor = "#ffffff";
    int numColumns = 2;
    float aspectRatio = 1;
    boolean showTopBottomPadding;
    ImageGridAdapter adapter;
    Context context;
    String overlayTemplate;

    public ImageGridView(Context context) {
        super(context);
        this.context = context;
        adapter = new ImageGridAdapter(this.context);
        // Forwards taps only once a listener has been set, so items can be shown before one is
        // attached.
        adapter.setOnItemClickListener(new ImageGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (itemClickedListener!=null){
                  itemClickedListener.onItemClicked(position);
                }
            }
        });
        setAdapter(adapter);
        setStretchMode(ObservableGridView.STRETCH_COLUMN_WIDTH);
        // The adapter is still empty here, so this first height covers one row.
        applyStyle();
    }

    // Sets the view height so that all rows are shown without inner scrolling
    private boolean updateHeight() {

        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            // Uses the full display width, not the view's own, so the height fits a grid that
            // spans the screen width.
            Display display = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int items = adapter.getCount();
            int rows = 0;

            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            int columns = numColumns;
            // Rows round up: 5 items in 2 columns gives 5/2 = 2 plus one for the remainder, 3
            // rows. Counts up to the column count, including 0, give one row.
            rows = items / columns;
            if (items > columns) {
                if (items % columns != 0)
                    rows++;
            } else
                rows = 1;

            // The division is done in int before widening to float. With a 1080 px screen, 15 px
            // padding and 2 columns: (1080 - 3*15)/2 = 517, times aspectRatio 1 is 517 per row, so
            // 3 rows give 1551 plus 4*15 padding = 1611 px. A column count of 0 throws
            // ArithmeticException.
            float pix = (width - ((columns + 1) * padding)) / columns;
            pix = pix * aspectRatio;

            float totalHeight = pix * rows;
            ViewGroup.LayoutParams params = this.getLayoutParams();
            if(margin > 0){
                totalHeight = totalHeight- (rows*margin);
            }
            totalHeight += ( padding * (rows + 1));
            // The cast drops any fraction.
            params.height = (int) totalHeight;
            this.setLayoutParams(params);
            this.requestLayout();
            return true;

        } else {
            return false;
        }

    }

    public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener){
        this.itemClickedListener = onItemClickedListener;
    }
    public void setSpacing(int spacing) {
        padding = AppUtils.dpToPx(spacing);

        applyStyle();
    }

    private void applyStyle() {
        // Replaces the layout params with MATCH_PARENT on each call, discarding the height from
        // the last updateHeight; the call at the end sets it again.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        // A positive margin adds a border drawable and margins on the sides and bottom, not the
        // top.
        if (margin>0){
            this.setBackground(AppUtils.createBackgroundDrawable("#DDDDDD",bgColor));
            params.setMargins(margin,0,margin,margin);
        }
        params.gravity = Gravity.CENTER_HORIZONTAL;

        // padding is held in pixels: setSpacing and loadItems convert the dp they are given.
        this.setVerticalSpacing(padding);
        this.setHorizontalSpacing(padding);
        if (showTopBottomPadding){
            this.setPadding(padding, padding, padding, padding);
        }
        else this.setPadding(padding, 0, padding, 0);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        updateHeight();

    }

    /**
     * Reads padding, aspectRatio, showTopBottomPadding, columns and bgColor in that order; a
     * missing or mistyped key throws there and the later keys keep their previous values, so
     * without columns neither the column count nor bgColor changes. overlay_template and margin
     * are optional, and margin is read in its own try so it is applied even when earlier keys
     * fail.
     */
    public void loadItems(List<ProductAttribute> images, JSONObject data , int parentHash) {
        try {
            padding = AppUtils.dpToPx(data.getInt("padding"));
            aspectRatio = (float) data.getDouble("aspectRatio");
            showTopBottomPadding = data.getBoolean("showTopBottomPadding");
            numColumns = data.getInt("columns");
            if (data.has("overlay_template"))
                overlayTemplate = data.getString("overlay_template");
            this.setNumColumns(numColumns);
            bgColor = data.getString("bgColor");
        }
            catch (JSONException e1){
                e1.printStackTrace();
            }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {

            if(data.has("margin")){
                margin =  AppUtils.dpToPx(data.getInt("margin"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // bgColor is parsed outside the try blocks, so a string Color.parseColor rejects throws
        // IllegalArgumentException to the caller.
        this.setBackgroundColor(Color.parseColor(bgColor));
        applyStyle();
        // The adapter gets the list before updateHeight runs again, because the applyStyle call
        // above measured the old item count.
        adapter.setItems(images, parentHash ,aspectRatio, overlayTemplate);
        adapter.notifyDataSetChanged();
        updateHeight();

    }
    public interface OnItemClickedListener {
        void onItemClicked(int position);
    }


}
