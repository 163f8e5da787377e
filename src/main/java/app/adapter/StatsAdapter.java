package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.catalog.model.StatItem;
import com.qualaro.utils.AppUtils;

import java.util.ArrayList;

/** Tiles of the analytics counters: the value large, its title below. */
public class StatsAdapter extends RecyclerView.Adapter<StatsAdapter.Holder> {
    private final ArrayList<StatItem> items;
    private final Context context;

    public StatsAdapter(ArrayList<StatItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView value;
        final TextView title;

        Holder(LinearLayout tile, TextView value, TextView title) {
            super(tile);
            this.value = value;
            this.title = title;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int pad = AppUtils.dpToPx(12);
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(pad, pad, pad, pad);
        GradientDrawable border = new GradientDrawable();
        border.setColor(0xFFFFFFFF);
        border.setStroke(AppUtils.dpToPx(1), 0xFFDDDDDD);
        border.setCornerRadius(AppUtils.dpToPx(4));
        tile.setBackground(border);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(AppUtils.dpToPx(4), AppUtils.dpToPx(4), AppUtils.dpToPx(4), AppUtils.dpToPx(4));
        tile.setLayoutParams(params);

        TextView value = new TextView(context);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        value.setTypeface(null, Typeface.BOLD);
        value.setTextColor(0xFF212121);
        value.setGravity(Gravity.CENTER);
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setTextColor(0xFF757575);
        title.setGravity(Gravity.CENTER);
        tile.addView(value);
        tile.addView(title);
        return new Holder(tile, value, title);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        StatItem item = items.get(position);
        holder.value.setText(item.value);
        holder.title.setText(item.title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
