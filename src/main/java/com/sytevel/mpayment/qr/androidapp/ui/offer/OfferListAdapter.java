/*
 * Backs a list of offers, one row per offer with icon, title and description. getView reuses a row
 * passed in as convertView, keeping its views in a ViewHolder tag, then fills in the text and asks
 * ImageLoader for the icon at the image view's measured size. setOffers replaces the data and
 * refreshes the list.
 */
package com.sytevel.mpayment.qr.androidapp.ui.offer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class OfferListAdapter extends BaseAdapter {
	private static final Logger logger = Logger.getLogger(OfferListAdapter.class);

	private static final boolean IS_LAZY_LOAD = true;

	private LayoutInflater inflater;
	private ArrayList<OfferObject> list = new ArrayList<OfferObject>();
	private Drawable loadLogoDrawable;

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change when the list is replaced.
		return position;
	}

	public class ViewHolder {
		public ImageView image;
		public TextView title;
		public TextView description;
	}

	public OfferListAdapter(Activity activity) {
		this.inflater = LayoutInflater.from(activity);
		// No placeholder drawable is set, so null is passed to the image loader.
		loadLogoDrawable = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ViewHolder viewHolder;

		OfferObject offer = (OfferObject) getItem(position);

		// A new row is measured against the parent's size, capped with AT_MOST, so its icon has a
		// measured size before layout; recycled rows keep the size from their first measure.
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.offer_list_row_view, null);

			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.AT_MOST);
			rowView.measure(widthMeasureSpec, heightMeasureSpec);

			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) rowView.findViewById(R.id.icon);
			viewHolder.title = (TextView) rowView.findViewById(R.id.title);
			viewHolder.description = (TextView) rowView.findViewById(R.id.description);
			ThemeManager.getInstance().apply(viewHolder.title, ThemeManager.THEME_STYLE_REGULAR_FONT);
			ThemeManager.getInstance().apply(viewHolder.description, ThemeManager.THEME_STYLE_THIN_FONT);
			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		// A missing title or description shows as empty text, which also clears a recycled row's
		// old text.
		viewHolder.title.setText(offer.getTitle() != null ? offer.getTitle() : "");
		viewHolder.description.setText(offer.getDescription() != null ? offer.getDescription() : "");

		int measuredImageWidth = viewHolder.image.getMeasuredWidth();
		int measuredImageHeight = viewHolder.image.getMeasuredHeight();

		ImageLoader.getInstance().loadImage(offer.getIconURL(), viewHolder.image, measuredImageWidth, measuredImageHeight, loadLogoDrawable, true);

		return rowView;
	}

	/**
	 * A null argument empties the list.
	 */
	public void setOffers(List<OfferObject> offers) {
		list.clear();
		if (offers != null) {
			list.addAll(offers);
		}
		notifyDataSetChanged();
	}
}
