/*
 * Shows banner images one under another in a RecyclerView that measures to its full content
 * height, so the enclosing page does the scrolling. Each setItems call installs a new adapter over
 * the given list. Each row is an AspectRatioImageView whose ratio comes from the item's score,
 * with a fallback of 2.
 */
package app.ui.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.catalog.model.ProductAttribute;

import com.qualaro.utils.ImageLoader;
import com.qualaro.widget.other.AspectRatioImageView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of full-width banner images, each as tall as width / its aspect ratio
 * (the item's score). Taps are caught by an OnItemTouchListener added by the caller.
 */
public class BannerView extends RecyclerView {

    public BannerView(Context context) {
        super(context);
        // LinearLayoutManager lays the rows out vertically by default.
        setLayoutManager(new LinearLayoutManager(context));
        // The page scrolls, not the list.
        setNestedScrollingEnabled(false);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // In a scroll view lay out every banner: an unspecified height of 0 means "no limit".
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /** config and displayConfig (column count) are not used: banners are one a row. */
    public void setItems(List<ProductAttribute> items, JSONObject config, int displayConfig) {
        // A null list becomes empty, so the adapter reports 0 items.
        final List<ProductAttribute> banners = items != null ? items : new ArrayList<>();
        // A new adapter on each call replaces all existing rows.
        setAdapter(new Adapter<ViewHolder>() {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                AspectRatioImageView image = new AspectRatioImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setAspectRatioEnabled(true);
                // Full width and wrap-content height, so the view derives its height from the
                // aspect ratio.
                image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // The anonymous subclass exists because RecyclerView.ViewHolder is abstract.
                return new ViewHolder(image) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                ProductAttribute item = banners.get(position);
                AspectRatioImageView image = (AspectRatioImageView) holder.itemView;
                Double ratio = item.getScore();
                // A score of 3.0 on a 1080 px row gives 360 px; a null, zero or negative score
                // falls back to 2, giving 540 px.
                image.setAspectRatio(ratio != null && ratio > 0 ? ratio.floatValue() : 2f);
                if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
                    ImageLoader.with(image.getContext()).load(item.getImageUrl()).into(image);
                } else {
                    // Clears a recycled view's old image so an earlier banner does not stay in a
                    // row without a URL.
                    image.setImageDrawable(null);
                }
            }

            @Override
            public int getItemCount() {
                return banners.size();
            }
        });
    }
}
