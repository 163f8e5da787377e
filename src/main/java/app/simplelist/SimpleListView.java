/*
 * Shows SimpleListAdapter rows in a ListView whose height is set to the sum of all its row
 * heights, so every row is laid out at once rather than scrolled. setItems passes data to the
 * adapter, notifies it, then calls fitHeightToContent.
 */
package app.simplelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.catalog.model.HomeSection;
import app.catalog.model.ProductAttribute;

import in.greenbee.R;

import java.util.List;

public class SimpleListView extends ListView {

    private SimpleListAdapter adapter;
    private Context context;

    public SimpleListView(Context context) {
        super(context);
        this.context = context;
        adapter = new SimpleListAdapter(this.context);

        // A transparent, zero-height divider makes the divider term in fitHeightToContent add 0.
        Drawable divider = context.getResources().getDrawable(R.color.transparent);
        setDivider(divider);
        setDividerHeight(0);

        setAdapter(adapter);
    }

    /**
     * Each row is built afresh and measured with a zero spec, which is UNSPECIFIED, so it reports
     * its natural height. Example: 3 rows of 48 px with divider height 0 gives 144 px. Returns
     * false only when there is no adapter.
     */
    public boolean fitHeightToContent() {
        ListAdapter adapter = this.getAdapter();
        if (adapter == null) {
            return false;
        }
        int totalHeight = 0;
        final int listCount = adapter.getCount();
        for (int i = 0; i < listCount; i++) {
            try {
                View listItem = adapter.getView(i, null, this);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            } catch (Exception e) {
                // A row that throws is skipped and adds nothing to the total.
                e.printStackTrace();
            }
        }
        int dividerHeight = this.getDividerHeight();
        ViewGroup.LayoutParams lp = this.getLayoutParams();
        lp.height = totalHeight + (dividerHeight * (listCount - 1));
        this.setLayoutParams(lp);
        this.requestLayout();
        return true;
    }

    public void setItems(List<ProductAttribute> rows, HomeSection config){
        //pass data to adapter
        adapter.setData(rows, config);
        adapter.notifyDataSetChanged();
        // Lets focusable children inside rows receive focus.
        this.setItemsCanFocus(true);
        fitHeightToContent();
    }

}
