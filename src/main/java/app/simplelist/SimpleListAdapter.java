/*
 * Binds ProductAttribute rows to simple list rows with a label, an optional icon, an arrow, a
 * divider and padding, all sized and toggled from the HomeSection settings given in setData.
 * setData must run before getView, which reads config for every row. Sizes read as dp are turned
 * into pixels by dpToPx.
 */
package app.simplelist;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.catalog.model.HomeSection;
import app.catalog.model.ProductAttribute;

import com.crashlytics.android.Crashlytics;
import com.qualaro.utils.ImageLoader;
import com.qualaro.widget.other.FontTextView;

import in.greenbee.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SimpleListAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater inflater;
    private List<ProductAttribute> rows;
    private HomeSection config;

    public SimpleListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        rows = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does not notify observers; the caller calls notifyDataSetChanged.
     */
    public void setData(List<ProductAttribute> rows, HomeSection config){
        this.rows = rows;
        this.config = config;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SimpleRowHolder holder;
        // Child views are looked up once per inflated row and kept in the tag for recycled rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.template_simple_list, null);
            holder = new SimpleRowHolder();
            holder.icon = convertView.findViewById(R.id.quickLink_imageview);
            holder.label = convertView.findViewById(R.id.tv_name);
            holder.arrow = convertView.findViewById(R.id.arrow_img);
            holder.layout = convertView.findViewById(R.id.simple_list_layout);
            holder.divider = convertView.findViewById(R.id.divider_layout);

            convertView.setTag(holder);
        } else {
            holder = (SimpleRowHolder) convertView.getTag();
        }

        ProductAttribute item = rows.get(position);
        try {
            //Font size
            holder.label.setText(item.getName());
            // fontSize is read as sp for the label and also drives the icon size below.
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getSettings().getInt("fontSize"));

            //Icon
            int iconSize = dpToPx(config.getSettings().getInt("fontSize") + 5);
            // The icon is a square of fontSize + 5 dp; e.g. fontSize 14 gives 19 dp, which is 38
            // px at density 2.0. The image is loaded at that same pixel size.
            holder.icon.getLayoutParams().height = iconSize;
            holder.icon.getLayoutParams().width = iconSize;
            // A null or empty URL hides the icon so the label takes its place.
            if (item.getImageUrl() != null) {
                if (item.getImageUrl().length() > 0) {
                    holder.icon.setVisibility(View.VISIBLE);
                    ImageLoader.with(context)
                            .load(item.getImageUrl())
                            .resize(iconSize, iconSize)
                            .into(holder.icon);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            //Arrow
            if (!config.getSettings().getBoolean("showArrow"))
                holder.arrow.setVisibility(View.GONE);
            else
                holder.arrow.setVisibility(View.VISIBLE);

            //Divider
            if (config.getSettings().has("showDivider")){
                // The divider appears only between rows and never above the first; when the key is
                // absent, visibility stays as inflated or recycled.
                if (config.getSettings().getBoolean("showDivider") && position != 0)
                    holder.divider.setVisibility(View.VISIBLE);
                else
                    holder.divider.setVisibility(View.GONE);
            }

            //Padding
            if (config.getSettings().has("textPadding")){
                int padding = dpToPx(config.getSettings().getInt("textPadding"));
                // textPadding is applied equally on all four sides.
                holder.layout.setPadding(padding, padding, padding, padding);
            }
        } catch (JSONException e) {
            // A JSONException stops binding at the failing key and is also reported to
            // Crashlytics; other exceptions are only printed.
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    static class SimpleRowHolder {
        FontTextView label;
        ImageView icon;
        ImageView arrow;
        LinearLayout divider;
        LinearLayout layout;
    }

    /**
     * Uses the system display density and adds 0.5 so the cast rounds instead of truncating; e.g.
     * 10 dp at density 2.625 gives 26.25 + 0.5, cast to 26.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * (displayMetrics.density) + 0.5f);
    }
}
