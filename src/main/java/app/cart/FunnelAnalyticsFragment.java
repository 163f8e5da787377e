/*
 * Shows a four-step conversion funnel: product views, add to cart, checkout clicks and purchases.
 * The JSON passes through the arguments as text, and populateFunnel reads the four counts from its
 * "app_funnel" object. buildHighlightedText enlarges each count within its label. Without
 * "app_funnel", the text views keep their layout text.
 */
package app.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualaro.widget.other.FontTextView;

import in.greenbee.R;

import org.json.JSONObject;

public class FunnelAnalyticsFragment extends Fragment {
    FontTextView top1Text;
    FontTextView top2Text;
    FontTextView top3Text;
    FontTextView top4Text;
    JSONObject data;
    public FunnelAnalyticsFragment()
    {

    }
    public static FunnelAnalyticsFragment newInstance(JSONObject data) {
        FunnelAnalyticsFragment fragment = new FunnelAnalyticsFragment();
        Bundle args = new Bundle();
        args.putString("data", data.toString());
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversion_funnel_analytics, container, false);
        bindViews(rootView);
        return rootView;
    }
    public void bindViews(View rootView)
    {
        top1Text  = rootView.findViewById(R.id.tvTop1) ;
        top2Text = rootView.findViewById(R.id.tvTop2);
        top3Text = rootView.findViewById(R.id.tvTop3);
        top4Text = rootView.findViewById(R.id.tvTop4);
        populateFunnel();
    }
    public void populateFunnel()
    {
        try {
                // Any parsing error is printed and the labels stay unchanged.
                data = new JSONObject(getArguments().getString("data"));
                if (data.has("app_funnel")) {
                    // A missing count reads as 0 through optInt.
                    int top1 = data.getJSONObject("app_funnel").optInt("most_product_visited_count");
                    int top2 = data.getJSONObject("app_funnel").optInt("add_to_cart_products_count");
                    int top3 = data.getJSONObject("app_funnel").optInt("checkout_click_count");
                    int top4 = data.getJSONObject("app_funnel").optInt("order_data_count");
                    top1Text.setText(buildHighlightedText("Product Viewed - " + top1, String.valueOf(top1), 2));
                    top2Text.setText(buildHighlightedText("Added To Cart - " + top2, String.valueOf(top2), 2));
                    top3Text.setText(buildHighlightedText("Checkout Click - " + top3, String.valueOf(top3), 2));
                    top4Text.setText(buildHighlightedText("Purchased - " + top4, String.valueOf(top4), 2));
                }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Enlarges the first occurrence of highlightedText by the given factor, so callers must pass
     * text that contains it. The labels here have no digits before the count, so the match is the
     * count: "Added To Cart - 42" is enlarged from index 16 to 18 at double size.
     */
    public Spannable buildHighlightedText(String text, String highlightedText, float size) {
        SpannableString spannable = new SpannableString(text);
        final int startPosition = spannable.toString().indexOf(highlightedText);
        spannable.setSpan(new RelativeSizeSpan(size), startPosition, highlightedText.length()+startPosition, 0);
        return spannable;
    }
}
