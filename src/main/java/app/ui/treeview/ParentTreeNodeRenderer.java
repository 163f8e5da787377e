/*
 * Builds the row view for a parent node in a tree view from a ParentNodeData and updates it when
 * the node expands or collapses. createNodeView sets the title, a 50 dp icon when a URL is given,
 * an expand indicator when the node has children, and an optional text size and height. It keeps
 * the title and indicator views in fields. toggle then swaps the indicator between minus and plus
 * icons and the title between the selected and default typefaces from AppConstants, acting on
 * whatever views those fields last held.
 */
package app.ui.treeview;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.catalog.model.AppConstants;

import com.unnamed.b.atv.model.TreeNode;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontTextView;

import in.greenbee.R;

public class ParentTreeNodeRenderer
        extends
        TreeNode.BaseNodeViewHolder<ParentTreeNodeRenderer.ParentNodeData> {

    public ParentTreeNodeRenderer(Context c) {
        super(c);
    }
    /**
     * These hold the views from the latest createNodeView(node, value), and the toggle callback
     * changes those. If one renderer serves several rows, only the last one built is updated. A
     * toggle before any row is built throws.
     */
    private ImageView indicatorImage;
    private FontTextView titleView;
    @Override
    public View createNodeView(final TreeNode node, ParentNodeData value) {
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.template_treeview_parent, null, false);

        titleView = view.findViewById(R.id.text_title);
        indicatorImage = view.findViewById(R.id.drawer_item_img);
        ImageView imageView = view.findViewById(R.id.cateogry_image);

        // The title is set before the try, so it shows even when a null imageUrl makes the later
        // checks throw.
        titleView.setText(value.title);


        // Nodes without children get no expand indicator
        if (node.getChildren().size()==0){
            indicatorImage.setVisibility(View.GONE);
        }

        try {
            // Loads the icon at 50 dp square; a failed load shows the ic_history mipmap.
            if (value.imageUrl.length()>0) {
                try {
                    ImageLoader.with(context).load(value.imageUrl).resize(AppUtils.dpToPx(50.0), AppUtils.dpToPx(50.0)).noFade().error(R.mipmap.ic_history).into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                // Without an icon the title's start margin is removed so the text starts where the
                // icon would be.
                LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                mlp.setMarginStart(0);
                titleView.setLayoutParams(mlp);
            }

            if(value.textSize > 0) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, value.textSize);
            }

            if (value.imageUrl.equalsIgnoreCase("")) {
                imageView.setVisibility(View.GONE);

            } else {
                imageView.setVisibility(View.VISIBLE);
            }

            // Unlike child rows, the full height in dp is applied at once, whatever the title's
            // line count.
            if(value.height > 0) {
                LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                titleParams.height = AppUtils.dpToPx(value.height);
                titleView.setLayoutParams(titleParams);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void toggle(boolean toggled) {
        // A toggled value of true shows ic_action_minus and the selected typeface; false shows
        // ic_action_plus and the default typeface.
        indicatorImage.setImageDrawable(context.getResources()
                .getDrawable(
                        toggled ? R.mipmap.ic_action_minus
                                : R.mipmap.ic_action_plus));

        titleView.setTypeface(toggled ? AppConstants.selectedTypeface : AppConstants.defaultTypeface );
    }

    /**
     * title and imageUrl have no defaults and come only from the constructor; height 0 and
     * textSize -1 leave the layout's values.
     */
    public static class ParentNodeData {
        String title;
        String imageUrl;

        public int height;

        public int textSize=-1;
        public ParentNodeData(String title, String imageUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
        }
    }
}
