/*
 * Builds the row view for a child node in a tree view from a ChildNodeData: the title, an optional
 * 20 dp icon loaded with ImageLoader, and an optional text size and row height. toggle does
 * nothing, so a child row looks the same whether or not it is toggled.
 */
package app.ui.treeview;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unnamed.b.atv.model.TreeNode;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontTextView;

import in.greenbee.R;

public class ChildTreeNodeRenderer
        extends
        TreeNode.BaseNodeViewHolder<ChildTreeNodeRenderer.ChildNodeData> {

    public ChildTreeNodeRenderer(Context c) {
        super(c);
    }

    @Override
    public View createNodeView(final TreeNode node, ChildNodeData value) {
        final View view = LayoutInflater.from(context)
                .inflate(R.layout.template_treeview_child, null, false);

        FontTextView title = view.findViewById(R.id.text_title);
        ImageView imageView = view.findViewById(R.id.cateogry_image);

        title.setText(value.title);
        try {

            // An empty URL also removes the title's start margin so the text moves into the space
            // the hidden icon leaves. A null URL throws here, and the catch leaves the row with
            // only its title set.
            if (value.imageUrl.length() > 0) {
                try {
                    // A failed load shows a transparent colour in place of the icon.
                    ImageLoader.with(context).load(value.imageUrl).resize(AppUtils.dpToPx(20.0), AppUtils.dpToPx(20.0)).noFade().error(R.color.transparent).into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) title.getLayoutParams();
                mlp.setMarginStart(0);
                title.setLayoutParams(mlp);
            }

            // textSize defaults to -1, so the layout's text size is kept unless a positive sp size
            // is given.
            if (value.textSize > 0) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, value.textSize);
            }

            if (value.imageUrl.equalsIgnoreCase("")) {
                imageView.setVisibility(View.GONE);

            } else {
                imageView.setVisibility(View.VISIBLE);
            }
            if (value.height > 0) {
                // The line count is only known once the title has been laid out
                title.post(() -> {
                    if (title.getLineCount() == 1) {

                        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
                        // A single-line title gets the row height less 10 dp, so height 40 gives
                        // 30 dp; titles that wrap keep their layout height.
                        titleParams.height = AppUtils.dpToPx(value.height - 10);
                        title.setLayoutParams(titleParams);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void toggle(boolean toggled) {
    }


    /**
     * title and imageUrl are set only through the constructor; height and textSize are public and
     * set afterwards, with 0 and -1 meaning no override.
     */
    public static class ChildNodeData {
        String title = "";
        String imageUrl = "";
        public int height;
        public int textSize = -1;

        public ChildNodeData(String title, String imageUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
        }
    }
}
