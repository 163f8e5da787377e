package app.catalog.core.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import app.cart.EventAnalyticsFragment;
import app.cart.FunnelAnalyticsFragment;
import app.cart.ProductAnalyticsFragment;

import com.qualaro.utils.MyApplication;

import in.greenbee.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Pages of the app analytics: a fixed set (events, funnel, products) or pages added one by one. */
public class AnalyticsPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public AnalyticsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** The three analytics pages over the backend's analytics "data". */
    public AnalyticsPagerAdapter(FragmentManager fm, JSONObject data) {
        super(fm);
        Context app = MyApplication.getInstance(); // the constructor has no Context of its own
        addFragment(EventAnalyticsFragment.newInstance(data), app.getString(R.string.preview_tab_events));
        addFragment(FunnelAnalyticsFragment.newInstance(data), app.getString(R.string.preview_tab_funnel));
        addFragment(ProductAnalyticsFragment.newInstance(data), app.getString(R.string.preview_tab_products));
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
