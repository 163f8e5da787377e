package app.cart.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.catalog.model.Product;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.PriceUtils;
import in.greenbee.R;

import java.util.ArrayList;
import java.util.List;

/** The wishlist's products as grid cells (image, name, price); position i is products.get(i). */
public class WishlistAdapter extends BaseAdapter {
    private final Context context;
    private List<Product> products = new ArrayList<>();

    public WishlistAdapter(Context context, Activity activity) {
        this.context = context;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false);
        }
        Product product = products.get(position);
        ImageView image = convertView.findViewById(R.id.item_product_image);
        if (product.imageUrl != null && !product.imageUrl.isEmpty()) {
            ImageLoader.with(context).load(product.imageUrl).into(image);
        } else {
            image.setImageDrawable(null);
        }
        ((TextView) convertView.findViewById(R.id.item_product_name)).setText(product.name);
        ((TextView) convertView.findViewById(R.id.item_product_price))
                .setText(PriceUtils.formatPrice(product.originalPrice != null ? product.originalPrice : 0f, true));
        return convertView;
    }
}
