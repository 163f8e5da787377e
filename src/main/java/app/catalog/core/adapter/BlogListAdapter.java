package app.catalog.core.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.catalog.model.BlogArticle;

import in.greenbee.R;

import java.util.List;

/** The rows of the blog list: one title per article. */
public class BlogListAdapter extends BaseAdapter {
    private final Activity activity;
    private List<BlogArticle> items;

    public BlogListAdapter(Activity activity, List<BlogArticle> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItems(List<BlogArticle> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BlogArticle getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.template_blog_item, parent, false);
        ((TextView) row.findViewById(R.id.blog_title_textview)).setText(items.get(position).getTitle());
        return row;
    }
}
