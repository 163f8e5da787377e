/*
 * Supplies the cells of a product image grid from a list of ProductAttribute items. getView reuses
 * recycled cells through a ViewHolder kept in each cell's tag and loads the item's image with
 * Glide at the current aspect ratio. When an overlay template is set and the item has options, it
 * also renders HTML built from both in a transparent WebView over the image. setItems swaps the
 * list, ratio and template together, and the caller must then call notifyDataSetChanged, as
 * ImageGridView.loadItems does. Taps on a cell report its position to the listener given to
 * setOnItemClickListener.
 */
package app.ui.grid;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.catalog.model.ProductAttribute;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.AspectRatioImageView;

import in.greenbee.R;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter {

    private Context context;
    private List<ProductAttribute> items;
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    /**
     * Passed to every cell's AspectRatioImageView; starts at 1 and is replaced by setItems.
     */
    float aspectRatio = 1;
    /**
     * One shared field, not one per cell: getView points it at the holder of the cell being bound,
     * so it only means something during that call.
     */
    private ViewHolder holder;
    /**
     * Overlay HTML is only loaded when this is non-null and non-empty; a null template hides the
     * WebView in every cell.
     */
    String overlayTemplate = "";

    /**
     * Starts with an empty list, so getCount is 0 until setItems is called.
     */
    public ImageGridAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        items = new ArrayList<>();
    }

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
        // The position doubles as the id, so ids follow list order rather than item identity.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View cell;
        // No recycled cell, so inflate a new one and look up its child views once; with a null
        // root the inflater does not apply layout_ attributes from the layout's root.
        if (convertView == null) {
            cell = inflater.inflate(R.layout.template_grid, null);
            holder = new ViewHolder();
            holder.imageView = cell.findViewById(R.id.grid_imageview);
            holder.webView = cell.findViewById(R.id.webviewGrid);
            holder.parentLayout = cell.findViewById(R.id.flParentLayout);
            holder.clickArea = cell.findViewById(R.id.llGridClick);
            // The holder rides in the tag so a recycled cell skips the findViewById lookups.
            cell.setTag(holder);
        } else {
            cell = convertView;
            holder = (ViewHolder) cell.getTag();
        }


        try {

            final ProductAttribute item = items.get(position);


            // The listener captures this call's position, so rebinding a recycled cell replaces it
            // with the new position.
            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    itemClickListener.onItemClick(position);

                }
            });
            // The click area lies over the whole cell, so once it has a listener it takes every
            // click, and a recycled cell must not keep an earlier position's.
            holder.clickArea.setOnClickListener(v -> itemClickListener.onItemClick(position));

            holder.imageView.setAspectRatioEnabled(true);
            holder.imageView.setAspectRatio(aspectRatio);
            // The placeholder shows until the load finishes, DiskCacheStrategy.ALL caches both the
            // source and the resized image, and HIGH priority moves these loads ahead of
            // lower-priority requests.
            RequestOptions requestOptions = new RequestOptions().placeholder(AppUtils.getDefaultImageOption()).diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH);
            Glide.with(context).load(item.getImageUrl()).transition(DrawableTransitionOptions.withCrossFade()).apply(requestOptions).into(holder.imageView);

            try {
                // The overlay needs both a template and item options; if either is null the else
                // branch hides the WebView so a recycled cell drops an earlier overlay.
                if (overlayTemplate!=null && item.getOptions() != null){
                    if (!overlayTemplate.isEmpty()) {
                        holder.webView.setVisibility(View.VISIBLE);
                        holder.webView.setBackgroundColor(Color.TRANSPARENT);
                        holder.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        if (item.getOptions() != null) {
                            // With a null base URL the HTML string from AppUtils.buildOverlayHtml
                            // loads as about:blank.
                            holder.webView.loadDataWithBaseURL(null, AppUtils.buildOverlayHtml(item.getOptions(), overlayTemplate), "text/html", "utf-8", null);
                        }
                        // TEXT_AUTOSIZING exists only from API 19 (KITKAT), so older devices keep
                        // the default layout algorithm.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            WebSettings webSettings = holder.webView.getSettings();
                            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                        }
                    }
                }
                else {
                    holder.webView.setVisibility(View.GONE);
        }
            }
            catch (Exception e){
                // A failure while building the overlay hides it but leaves the image request
                // already started.
                e.printStackTrace();
                holder.webView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Any other failure is logged and the cell is still returned, possibly with only part
            // of its content bound.
            Log.e("Error", String.valueOf(ex.getMessage()));
        }
        return cell;
    }

    /**
     * Keeps the given list itself, so later changes to it show on the next redraw; nothing is
     * redrawn until notifyDataSetChanged is called.
     */
    public void setItems(List<ProductAttribute> items, int parentHash, float aspectRatio, String overlayTemplate) {
        this.items = items;
        this.aspectRatio = aspectRatio;
        this.overlayTemplate = overlayTemplate;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    static class ViewHolder {
        AspectRatioImageView imageView;
        WebView webView;
        FrameLayout parentLayout;
        LinearLayout clickArea;
    }

    /**
     * Receives the adapter position of the tapped cell.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
