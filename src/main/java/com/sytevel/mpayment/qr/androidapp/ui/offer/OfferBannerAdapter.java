/*
 * Supplies the pages of a swipeable offer banner: setOffers copies the offers into a list and an
 * id-to-position map, instantiateItem inflates and measures one page per offer and starts its
 * image download, and destroyItem detaches the page and clears its image. Each page carries a
 * ViewHolder as its tag, which the progress callback and getItemPosition read back. After
 * setOffers calls notifyDataSetChanged, the pager asks getItemPosition about each live page, and
 * the map decides whether that page can stay or must be rebuilt.
 */
package com.sytevel.mpayment.qr.androidapp.ui.offer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.shared.image.IImageLoaderProgress;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OfferBannerAdapter extends PagerAdapter {
	private static final Logger logger = Logger.getLogger(OfferBannerAdapter.class);

	private static final boolean IS_LAZY_LOAD = true;

	/**
	 * Offers in page order; a page index equals a list index, so getCount and getOffer read this
	 * list directly.
	 */
	ArrayList<OfferObject> list = new ArrayList<OfferObject>();
	/**
	 * Maps each offer id to the index and offer it had at the last setOffers; with duplicate ids
	 * the later entry wins.
	 */
	HashMap<String, PositionHolder> positions = new HashMap<String, OfferBannerAdapter.PositionHolder>();

	@Override
	public int getCount() {
		return list.size();
	}

	class PositionHolder {
		int position;
		OfferObject offer;

		public PositionHolder(int position, OfferObject offer) {
			this.position = position;
			this.offer = offer;
		}
	}

	/**
	 * State of one page, stored as the page view's tag; isLoaded stops a second image request for
	 * the same page.
	 */
	private class ViewHolder {
		int position;
		OfferObject offer;
		ImageView imageView;
		ViewGroup progressView;
		ProgressBar progressBar;
		TextView progressText;
		boolean isLoaded = false;
	}

	public OfferBannerAdapter(Context context) {
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);

		// Clearing the image view's tag and nulling the holder's reference makes any later
		// progress callback for this page return early, and dropping the bitmap lets it go with
		// the page.
		if (view.getTag() != null) {
			ViewHolder vh = (ViewHolder) view.getTag();
			if (vh.imageView != null) {
				vh.imageView.setTag(null);
				vh.imageView.setImageBitmap(null);
				vh.imageView = null;
			}
		}
		view.setTag(null);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = View.inflate(container.getContext(), R.layout.offer_banner_item_view, null);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);
		// Measuring against the container size, capped with AT_MOST, gives the image view a
		// measured size before the page is laid out, and loadImage uses that as the target size.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.AT_MOST);
		view.measure(widthMeasureSpec, heightMeasureSpec);

		ViewHolder viewHolder = new ViewHolder();
		view.setTag(viewHolder);

		ProgressBar normalProgressBar = (ProgressBar) view.findViewById(R.id.offerBannerItemProgressBar);
		// Tints the indeterminate spinner with a fixed colour.
		normalProgressBar.getIndeterminateDrawable().setColorFilter(0xff00a391, android.graphics.PorterDuff.Mode.MULTIPLY);
		viewHolder.progressBar = normalProgressBar;
		viewHolder.progressView = (ViewGroup) view.findViewById(R.id.offerBannerItemProgressView);
		viewHolder.progressText = (TextView) view.findViewById(R.id.offerBannerItemProgressText);
		viewHolder.imageView = (ImageView) view.findViewById(R.id.offerBannerItemImage);

		viewHolder.position = position;
		viewHolder.isLoaded = false;
		// Position must be below the current list size; the pager only asks for indices below
		// getCount.
		viewHolder.offer = list.get(position);

		int measuredImageWidth = viewHolder.imageView.getMeasuredWidth();
		int measuredImageHeight = viewHolder.imageView.getMeasuredHeight();

		loadImage(measuredImageWidth, measuredImageHeight, viewHolder);

		container.addView(view);
		return view;
	}

	private void loadImage(int newWidth, int newHeight, final ViewHolder viewHolder) {

		// A second call for the same holder does nothing; the first one hides the progress panel
		// and clears any old bitmap before the request starts.
		if (viewHolder.isLoaded)
			return;

		viewHolder.isLoaded = true;
		viewHolder.progressView.setVisibility(View.GONE);
		viewHolder.imageView.setImageBitmap(null);

		ImageLoader.getInstance().loadImage(viewHolder.offer.getImageURL(), viewHolder.imageView, newWidth, newHeight, null, true, new IImageLoaderProgress() {

			@Override
			public void onImageLoaderProgress(int errorCode, int percentage) {
				// Updates are ignored once the page is destroyed (image view null or its tag
				// cleared), or when the tag no longer equals this offer's image URL, so a stale
				// download cannot change another page.
				if (viewHolder.progressView == null) {
					return;
				}

				if (viewHolder.imageView == null || viewHolder.imageView.getTag() == null) {
					return;
				}
				if (viewHolder.offer == null) {
					return;
				}

				String tag = (String) viewHolder.imageView.getTag();
				if (!tag.equals(viewHolder.offer.getImageURL())) {
					return;
				}

				// With errorCode 0, percentage 0 shows the loading panel and 100 hides it, and
				// other percentages change nothing; any non-zero errorCode hides the spinner and
				// switches the text to the cannot-load message.
				if (errorCode == 0) {
					if (percentage == 0) {
						viewHolder.progressView.setVisibility(View.VISIBLE);
						viewHolder.progressBar.setVisibility(View.VISIBLE);
						viewHolder.progressText.setText(R.string.loading_offer);
					} else if (percentage == 100) {
						viewHolder.progressView.setVisibility(View.GONE);
					}
				} else {
					viewHolder.progressBar.setVisibility(View.GONE);
					viewHolder.progressText.setText(R.string.cannot_load_offer);
				}
			}
		});
	}

	public void setOffers(List<OfferObject> offers) {
		// Both collections are rebuilt together so positions always matches list; a null argument
		// leaves the banner empty.
		list.clear();
		positions.clear();

		if (offers != null) {
			list.addAll(offers);
			int i = 0;
			for (OfferObject offerObject : list) {
				// Example: offers A, B give A→0 and B→1.
				positions.put(offerObject.getId(), new PositionHolder(i, offerObject));
				i++;
			}
		}
		// Makes the pager ask getItemPosition again for every live page.
		notifyDataSetChanged();
	}

	public OfferObject getOffer(int position) {
		return list.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		View v = (View) object;
		if (v.getTag() == null) {
			return POSITION_NONE;
		}

		ViewHolder configHolder = (ViewHolder) v.getTag();
		if (positions.size() == 0) {
			return POSITION_NONE;
		}

		// A page is kept only if its offer's id still maps to the same index and an equal offer.
		// Example: after changing A, B to B, A, A's page was built at 0 but A now maps to 1, so it
		// gets POSITION_NONE and is rebuilt.
		PositionHolder positionHolder = positions.get(configHolder.offer.getId());
		if (positionHolder == null) {
			return POSITION_NONE;
		}

		if (positionHolder.position == configHolder.position && configHolder.offer.equals(positionHolder.offer)) {
			return POSITION_UNCHANGED;
		}

		return POSITION_NONE;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		logger.debug("***finalize");
	}
}
