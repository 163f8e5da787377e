/*
 * Wraps a ViewPager that fills this frame. setItems installs a PagerAdapter that builds one
 * ImageView per item when the pager asks for it and removes the view when the pager drops it.
 * onMeasure forces the frame's height from its width and aspectRatio. Each page's click handler
 * reads the listener field when the tap happens, so the listener may be set before or after
 * setItems.
 */
package app.ui.slider;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.catalog.model.ProductAttribute;

import com.qualaro.utils.ImageLoader;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A swipeable row of full-width images; height = width / aspectRatio (config "aspectRatio", default 2).
 * A tap on a page reports that page's item.
 */
public class SliderView extends FrameLayout {

    public interface OnSliderItemClickListener {
        void onItemClicked(ProductAttribute item);
    }

    private final ViewPager pager;
    /**
     * Changed only by a positive "aspectRatio" in config; e.g. a 1080 px width with 2 gives 540
     * px.
     */
    private float aspectRatio = 2f;
    private OnSliderItemClickListener listener;

    public SliderView(Context context) {
        super(context);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setItems(List<ProductAttribute> items, JSONObject config) {
        final List<ProductAttribute> pages = items != null ? items : new ArrayList<>();
        // A missing, zero or negative value keeps the current ratio; it does not reset it to 2.
        if (config != null && config.optDouble("aspectRatio", 0) > 0) {
            aspectRatio = (float) config.optDouble("aspectRatio");
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the ImageView itself as the page's key, so identity is
                // enough here.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                final ProductAttribute item = pages.get(position);
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Without a URL the page stays blank but still reports taps.
                if (item.getImageUrl() != null && item.getImageUrl().length() > 0) {
                    ImageLoader.with(container.getContext()).load(item.getImageUrl()).into(image);
                }
                image.setOnClickListener(v -> {
                    if (listener != null) listener.onItemClicked(item);
                });
                // PagerAdapter requires instantiateItem to add the page to the container itself.
                container.addView(image, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removes the same view that instantiateItem returned as the key.
                container.removeView((View) object);
            }
        });
        // The aspect ratio may have changed, so the height is measured again.
        requestLayout();
    }

    /** Read at tap time. */
    public void setOnItemClickedListener(OnSliderItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken from the spec whatever its mode; e.g. 1080 / 1.5 = 720, and a spec
        // with size 0 gives a height of 0.
        int height = Math.round(width / aspectRatio);
        // EXACTLY passes the computed height to the pager as a fixed size, whatever the parent
        // offered.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
