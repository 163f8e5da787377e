/*
 * Builds one row view per ProductSection, each row holding a header area and either a product grid
 * or a horizontal product strip, all styled from one HomeSection's JSON settings. setData must run
 * before getView, because getView reads config, layoutType and columnCount, which only setData
 * assigns. getView sets header visibility and style from the section title, its product count and
 * the header settings, passes the view-all button to bindViewAll, then hands the section's
 * products to the grid or the strip chosen by layoutType. Events from those inner views reach the
 * ItemActionListener with the row position added in front of the item index.
 */
package app.featured;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.catalog.model.AppConstants;
import app.catalog.model.HomeSection;
import app.catalog.model.Product;
import app.catalog.model.ProductSection;

import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.other.FontTextView;

import in.greenbee.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FeaturedProductsAdapter extends BaseAdapter{

	private Context context;
	/**
	 * Replaced by the caller's list in setData, so getCount is 0 until then.
	 */
	private List<ProductSection> items = new ArrayList<>();
	private LayoutInflater inflater;
	private HomeSection config;
	/**
	 * 2 binds the grid, 11 binds the horizontal strip; any other value binds neither and leaves
	 * both inner views as inflated or recycled.
	 */
	private Integer layoutType;
	/**
	 * Used only by the horizontal strip; the grid picks its own column count.
	 */
	private int columnCount;
	/**
	 * Called from the inner click callbacks without a null check, so it has to be set before the
	 * user can touch an item.
	 */
	private ItemActionListener listener;

	FeaturedProductsAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		items = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}




	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Child views are looked up and given the regular typeface once per inflated row; the
		// holder kept in the tag lets recycled rows skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.template_featured_products, null);
			holder = new ViewHolder();
			holder.gridView = convertView.findViewById(R.id.featured_gridview);
			holder.titleView = convertView.findViewById(R.id.center_textview);
			holder.container = convertView.findViewById(R.id.container_layout);
			holder.textContainer = convertView.findViewById(R.id.text_container_layout);
			holder.leftTitleView = convertView.findViewById(R.id.left_textview);
			holder.horizontalView = convertView.findViewById(R.id.featured_twowayview);
			holder.divider = convertView.findViewById(R.id.bg_line);
			holder.viewAllView = convertView.findViewById(R.id.view_all_textview);

			holder.titleView.setTypeface(AppConstants.regularTypeface);
			holder.viewAllView.setTypeface(AppConstants.regularTypeface);
			holder.leftTitleView.setTypeface(AppConstants.regularTypeface);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProductSection item = items.get(position);
		try {
			// A section with an empty title or no products hides all three header views and the
			// view-all button, whatever the header settings say.
			if (item.getTitle().length() == 0 || item.getProducts().size() == 0){
				holder.leftTitleView.setVisibility(View.GONE);
				holder.titleView.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
				holder.viewAllView.setVisibility(View.GONE);
			} else if (config.hasHeader()){
				// "left" shows the section's own title in the left view, with its own size and
				// weight, and hides the centre title and divider.
				if (config.getHeaderSettings().getString("headerType").equals("left")){
					holder.leftTitleView.setVisibility(View.VISIBLE);
					holder.leftTitleView.setTypeface(AppConstants.regularTypeface);
					holder.titleView.setVisibility(View.GONE);
					holder.divider.setVisibility(View.GONE);
					holder.leftTitleView.setText(item.getTitle());
					holder.leftTitleView.setTextSize(Integer.parseInt(config.getHeaderSettings().getString("fontSize")));
					if (config.getHeaderSettings().getString("fontType").equals("bold"))
						holder.leftTitleView.setTypeface(AppConstants.boldTypeface);
					holder.leftTitleView.setTextColor(context.getResources().getColor(R.color.primary_text_color));
				} else if (config.getHeaderSettings().getString("headerType").equals("centre") || config.getHeaderSettings().getString("headerType").equals("center")){
					holder.leftTitleView.setVisibility(View.GONE);
					holder.divider.setVisibility(View.GONE);
					holder.titleView.setVisibility(View.VISIBLE);
				} else if (config.getHeaderSettings().getString("headerType").equals("default")) {
					holder.leftTitleView.setVisibility(View.GONE);
					holder.divider.setVisibility(View.VISIBLE);

					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setBackgroundColor(Color.parseColor(config.getSettings().getString("bgColor")));
				}
				// These lines run for every headerType, including "left", and the centre text
				// comes from the header settings rather than from the section title. fontSize is a
				// string parsed as an int, e.g. "16" gives 16 sp; a non-numeric value throws
				// NumberFormatException, which the JSONException catch below does not handle.
				holder.titleView.setText(AppUtils.getHeaderTitle(config.getHeaderSettings()));
				holder.titleView.setTextSize(Integer.parseInt(config.getHeaderSettings().getString("fontSize")));
				// Both views go back to regular before bold is applied, so a recycled row that was
				// bold keeps nothing from its earlier binding.
				holder.leftTitleView.setTypeface(AppConstants.regularTypeface);
				holder.titleView.setTypeface(AppConstants.regularTypeface);
				if (config.getHeaderSettings().getString("fontType").equals("bold")) {
					holder.leftTitleView.setTypeface(AppConstants.boldTypeface);
					holder.titleView.setTypeface(AppConstants.boldTypeface);
				}
				holder.titleView.setTextColor(context.getResources().getColor(R.color.primary_text_color));

				//Check if view_all is enabled
				bindViewAll(holder);
			}
		} catch (JSONException e) {
			// A missing header key stops header setup at that key, but the layout binding below
			// still runs.
			e.printStackTrace();
		}

		if (layoutType == 2){
			//GRIDVIEW
			holder.horizontalView.setVisibility(View.GONE);

			try {
				// text_bg_color is optional; a missing or unparsable bgColor throws here and is
				// only logged.
				if (config.getHeaderSettings().has("text_bg_color")) holder.textContainer.setBackgroundColor(Color.parseColor(config.getHeaderSettings().getString("text_bg_color")));
				holder.container.setBackgroundColor(Color.parseColor(config.getSettings().getString("bgColor")));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The column count is 4 on tablets and 2 otherwise, regardless of columnCount.
			if (AppUtils.isTablet(context))
				holder.gridView.numColumns = 4;
			else
				holder.gridView.numColumns = 2;

			//set section config
			holder.gridView.setConfig(config);

			//If using html cells
			if (config != null) {
				// Enabled first_cell and last_cell entries become placeholder Products whose
				// imageUrl holds the html string. They are inserted at the front and end of the
				// section's own product list, so setProducts receives them with the real products.
				// A rebind finds them there already and adds none.
				List<Product> products = item.getProducts();
				if (config.getSettings().has("html_cell") && (products.isEmpty()
						|| !ProductGridView.isHtml(products.get(0)) && !ProductGridView.isHtml(products.get(products.size() - 1)))) {
					try {
						// Each cell's enabled flag is read separately, but a missing first_cell
						// object throws before last_cell is checked, so neither is added. Example:
						// products [A, B] with both cells enabled become [first, A, B, last].
						if (config.getSettings().getJSONObject("html_cell").getJSONObject("first_cell").getBoolean("enabled")) {
							Product productItem = new Product();
							productItem.setImageUrl(config.getSettings().getJSONObject("html_cell").getJSONObject("first_cell").getString("html"));
							item.getProducts().add(0, productItem);
						}
						if (config.getSettings().getJSONObject("html_cell").getJSONObject("last_cell").getBoolean("enabled")) {
							Product productItem = new Product();
							productItem.setImageUrl(config.getSettings().getJSONObject("html_cell").getJSONObject("last_cell").getString("html"));
							item.getProducts().add(productItem);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			try {
				// With borders on, the grid gets a 1 dp inset. Under a header the top inset is
				// dropped and the text container gets a #DDDDDD border filled with the header text
				// colour, white by default.
				if (config.getSettings().has("border_enabled") && config.getSettings().getBoolean("border_enabled")){
					int inset = AppUtils.dpToPx(1.0);
					if (config.hasHeader()){
						holder.gridView.setPadding(inset, 0, inset, inset);
						String textBgColor = "#FFFFFF";
						if (config.getHeaderSettings().has("text_bg_color")) textBgColor = config.getHeaderSettings().getString("text_bg_color");
						Drawable drawableBorder = AppUtils.createBorderDrawable("#DDDDDD", textBgColor);
						holder.textContainer.setBackground(drawableBorder);
					} else
						holder.gridView.setPadding(inset, inset, inset, inset);

					// "padding" is read in dp; if it is missing, the grid inset above is already
					// applied when the exception skips the rest.
					int p = AppUtils.dpToPx(config.getSettings().getInt("padding"));
					holder.container.setPadding(p, p, p, p);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(inset, 0, inset, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The list may include the html placeholders, so the indices reported back count them
			// as items.
			holder.gridView.setProducts(item.getProducts(), "Grid");
			// Each callback adds this row's position in front of the index; selection events are
			// dropped.
			holder.gridView.setOnItemClickedListener(new ProductGridView.OnItemClickedListener(){
				@Override
				public void onItemLongPressed(int index) {
					listener.onItemLongPressed(position, index);
				}

				@Override
				public void onItemDoubleTapped(int index) {
					listener.onItemDoubleTapped(position, index);
				}

				@Override
				public void onItemClicked(int index) {
					listener.onItemClicked(position, index);
				}

				@Override
				public void onHtmlItemClicked(Product product, boolean inCart) {
					listener.onHtmlItemClicked(position, product, inCart);
				}

				@Override
				public void onItemSelected(int index) {

				}
			});

		} else if (layoutType == 11){
			//TWOWAYVIEW

			holder.gridView.setVisibility(View.GONE);
			// The strip receives columnCount and the section settings; with this listener only
			// long presses and html clicks reach the adapter's listener.
			holder.horizontalView.setVisibility(View.VISIBLE);

			holder.horizontalView.setProducts(item.getProducts(), columnCount, config.getSettings(),null);
			holder.horizontalView.setHasFixedSize(true);
			holder.horizontalView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemClickedListener() {

				@Override
				public void onItemLongPressed(int index) {
					listener.onItemLongPressed(position, index);
				}

				@Override
				public void onHtmlItemClicked(Product product, boolean inCart) {
					listener.onHtmlItemClicked(position, product, inCart);
				}

				@Override
				public void onItemSelected(int index) {

				}
			});
		}

		return convertView;
	}

	/**
	 * Hides the button first so that a recycled row shows it only when this section's
	 * view_all.show is true. Colour, fill, click target, weight and size all come from the
	 * view_all object.
	 */
	private void bindViewAll(final ViewHolder holder){
		try {
			holder.viewAllView.setVisibility(View.GONE);

			if (config.getSettings().has("view_all") && config.getSettings().getJSONObject("view_all").getBoolean("show")){
				holder.viewAllView.setVisibility(View.VISIBLE);
				holder.viewAllView.setTypeface(AppConstants.regularTypeface);
				String colorString = config.getSettings().getJSONObject("view_all").getString("color");
				String title = config.getSettings().getJSONObject("view_all").getString("title");
				holder.viewAllView.setText(title);
				// An empty colour falls back to the app's primary colour.
				if (colorString.length() == 0)
					colorString = AppConstants.primaryColor;

				// With fill, the background drawable from the layout is tinted and is cast to
				// GradientDrawable; without fill, the text is coloured and the background cleared.
				if (config.getSettings().getJSONObject("view_all").getBoolean("fill")){
					GradientDrawable drawable = (GradientDrawable)holder.viewAllView.getBackground();
					drawable.setColor(Color.parseColor(colorString));
				} else {
					holder.viewAllView.setTextColor(Color.parseColor(colorString));
					holder.viewAllView.setBackgroundColor(Color.TRANSPARENT);
				}

				//Open search results on touch
				holder.viewAllView.setOnClickListener(v -> {
					// The activity starts even when reading settings fails, carrying whatever
					// extras were set before the failure. With use_widget_title, the header title
					// replaces collection_name in both the category string and the toolbar title.
					Intent intent = new Intent(context, SearchResultsActivity.class);
					try {
						String categoryname = config.getSettings().getString("collection_name");

						if (config.getSettings().getJSONObject("view_all").has("use_widget_title")
								&& config.getSettings().getJSONObject("view_all").getBoolean("use_widget_title")){
							categoryname = AppUtils.getHeaderTitle(config.getHeaderSettings());
						}

						intent.putExtra("categoryId", config.getSettings().getString("collection_id"));
						intent.putExtra("categoryString", categoryname);
						intent.putExtra("toolbarTitle", categoryname);
					} catch (Exception e) {
						e.printStackTrace();
					}
					context.startActivity(intent);
				});

				//font
				if (config.getSettings().getJSONObject("view_all").getString("font_style").equals("bold"))
					holder.viewAllView.setTypeface(AppConstants.boldTypeface);
				else
					holder.viewAllView.setTypeface(AppConstants.regularTypeface);

				//size
				holder.viewAllView.setTextSize(Integer.parseInt(config.getSettings().getJSONObject("view_all").getString("font_size")));
			}

		} catch (JSONException e){
			// A failure after the click listener is set leaves the button visible with partly
			// applied styling.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The list is kept by reference, so html placeholders added in getView go into the caller's
	 * own ProductSection lists. layoutType is read from config here.
	 */
	public void setData(List<ProductSection> items, HomeSection config, int columnCount){
		this.items = items;
		layoutType = config.getLayoutType();
		this.config = config;
		this.columnCount = columnCount;
	}

	public void setItemActionListener(ItemActionListener listener) {
		this.listener = listener;
	}

	/**
	 * position is the section row; index is the item's place in that section's product list,
	 * placeholders included.
	 */
	public interface ItemActionListener {
		void onItemClicked(int position, int index);
		void onHtmlItemClicked(int position, Product item, boolean inCart);
		void onItemLongPressed(int position, int index);
		void onItemDoubleTapped(int position, int index);
	}


	/**
	 * Child views of one row, cached in its tag.
	 */
	static class ViewHolder {
		ProductGridView gridView;
		FontTextView titleView;
		HorizontalRecyclerView horizontalView;
		View divider;
		FontTextView leftTitleView;
		FontTextView viewAllView;
		LinearLayout container;
		FrameLayout textContainer;
	}
}
