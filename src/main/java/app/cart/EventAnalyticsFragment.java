/*
 * Shows store statistics as a two-column grid of title and value tiles. newInstance stores the
 * JSON as a string argument, and populateEvents parses it while the view is built. It adds a
 * StatItem for each known key that is present, in a fixed order, then sets a StatsAdapter on the
 * list. A key that is absent gets no tile.
 */
package app.cart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.adapter.StatsAdapter;
import app.catalog.model.StatItem;

import in.greenbee.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class EventAnalyticsFragment extends Fragment {
    JSONObject data;
    RecyclerView eventList;
    Context context;
    public EventAnalyticsFragment()
    {

    }
    /**
     * The JSON is kept as text in the arguments so it is still available when the fragment is
     * re-created.
     */
    public static EventAnalyticsFragment newInstance(JSONObject data) {
        EventAnalyticsFragment fragment = new EventAnalyticsFragment();
        Bundle args = new Bundle();
        args.putString("data", data.toString());
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here, before onCreateView uses it for the layout manager and the adapter.
        context = getContext();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_analytics, container, false);
        bindViews(rootView);
        return rootView;
    }
    public void bindViews(View rootView)
    {
        eventList = rootView.findViewById(R.id.rvEventList);
        eventList.setLayoutManager(new GridLayoutManager(context, 2));
        populateEvents();
    }
    public void populateEvents()
    {
        try {
            // Any failure here, such as a missing argument or invalid JSON, is printed and the
            // list is left without an adapter, so no tiles appear.
            data = new JSONObject(getArguments().getString("data"));
          ArrayList<StatItem> list = new ArrayList<>();
            String currencyFormat = "";
            if(data.has("currency_format"))
            {
                // Removes the amount placeholder to leave only the currency text. For example, "$
                // {{amount}}" becomes "$ ", and a value of 12.5 later shows as "$  12.5".
                currencyFormat = data.optString("currency_format").replace("{{amount}}", "");
            }
            if (data.has("total_sales_from_campaign")) {
                String title = getResources().getString(R.string.str_total_sales_from_campaign);
                // Counts are read with optInt, so zero, negative and non-numeric values show as 0,
                // and a fraction such as 12.7 is cut to 12.
                String str = String.valueOf(data.optInt("total_sales_from_campaign") <= 0 ? 0: data.optInt("total_sales_from_campaign"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            if (data.has("mobile_session_count")) {
                String title = getResources().getString(R.string.str_mobile_session_count);
                String str = String.valueOf(data.optInt("mobile_session_count") <= 0 ? 0: data.optInt("mobile_session_count"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            if (data.has("abandoned_cart_value")) {
                // Money values are compared as numbers but shown as the original text, so 1200.50
                // keeps its decimals. Zero, negative or non-numeric values show as 0 after the
                // currency prefix.
                float itemValue = (float) data.optDouble("abandoned_cart_value", 0);
                String title = getResources().getString(R.string.str_abandoned_cart_value);
                String str = currencyFormat + " " + (itemValue <= 0 ? 0: data.optString("abandoned_cart_value"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            if (data.has("total_wishlist_count")) {
                String title = getResources().getString(R.string.str_total_wishlist_count);
                String str = String.valueOf(data.optInt("total_wishlist_count") <= 0 ? 0: data.optInt("total_wishlist_count"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            if (data.has("total_sales_from_push_notifications")) {
                String title = getResources().getString(R.string.str_total_sales_from_push_notifications);
                String str = String.valueOf(data.optInt("total_sales_from_push_notifications") <= 0 ? 0: data.optInt("total_sales_from_push_notifications"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            if (data.has("total_orders")) {
                String title = getResources().getString(R.string.str_total_orders);
                String str = String.valueOf(data.optInt("total_orders") <= 0 ? 0: data.optInt("total_orders"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            if (data.has("total_sales")) {
                String title = getResources().getString(R.string.str_total_sales);
                String str = String.valueOf(data.optInt("total_sales") <= 0 ? 0: data.optInt("total_sales"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            if (data.has("return_customer_rate")) {
                String title = getResources().getString(R.string.str_return_customer_rate);
                // The rate is also cut to a whole number, so 3.9 shows as 3.
                String str = String.valueOf(data.optInt("return_customer_rate") <= 0 ? 0: data.optInt("return_customer_rate"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            if (data.has("average_order_value")) {
                float itemValue = (float) data.optDouble("average_order_value", 0);
                String title = getResources().getString(R.string.str_average_order_value);
                String str = currencyFormat + " " + (itemValue <= 0 ? 0: data.optString("average_order_value"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            if (data.has("total_installs")) {
                String title = getResources().getString(R.string.str_total_installs);
                String str = String.valueOf(data.optInt("total_installs") <= 0 ? 0: data.optInt("total_installs"));
                StatItem item = new StatItem(title, str);
                list.add(item);
            }
            // The list can be empty if no known key is present; the adapter is set either way.
            eventList.setAdapter(new StatsAdapter(list, context));
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
