/*
 * Composite banner widget that inflates a ViewPager with a circle page indicator, feeds it offers
 * through an OfferBannerAdapter and turns short taps on the pager into clicks on a registered
 * listener. Every constructor runs init, which wires the adapter, indicator and touch listener.
 * setOffers pushes data to the adapter and shows the indicator only for two or more offers, and
 * onMeasure sizes the widget from its scaled width and a configured aspect ratio.
 */
package com.sytevel.mpayment.qr.androidapp.ui.offer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class OfferBannerView extends LinearLayout {
	private static final Logger logger = Logger.getLogger(OfferBannerView.class);

	private static final int SINGLE_TAP_TOLERANCE = 50;

	/**
	 * Free-form extras for callers; putProperties merges into this bundle and getProperties
	 * returns this same instance.
	 */
	private Bundle properties = new Bundle();

	private OfferBannerAdapter bannerAdapter;
	ViewPager bannerPager;
	CirclePageIndicator indicator;

	View.OnClickListener clickListener;

	private float scale = 1.0f;

	public OfferBannerView(Context context) {
		super(context);
		init(context);
	}

	public OfferBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OfferBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.offer_banner_view, this);
		bannerPager = (ViewPager) super.findViewById(R.id.offerBannerViewPager);
		indicator = (CirclePageIndicator) super.findViewById(R.id.offerBannerIndicator);
		indicator.setSnap(true);
		bannerAdapter = new OfferBannerAdapter(context);
		bannerPager.setAdapter(bannerAdapter);

		// The indicator is bound after the adapter is set and starts hidden until setOffers
		// supplies more than one offer.
		indicator.setViewPager(bannerPager);
		enableIndicator(false);

		// Compares the up position with the down position; if both axes moved less than 50 pixels
		// it counts as a tap. Example: down at (100, 200) and up at (130, 240) is a tap, up at
		// (160, 200) is not. Every branch returns false, so the pager still receives the events
		// and can swipe.
		bannerPager.setOnTouchListener(new View.OnTouchListener() {
			float pointX;
			float pointY;
			int tolerance = SINGLE_TAP_TOLERANCE;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pointX = event.getX();
					pointY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					boolean sameX = pointX + tolerance > event.getX() && pointX - tolerance < event.getX();
					boolean sameY = pointY + tolerance > event.getY() && pointY - tolerance < event.getY();
					if (sameX && sameY) {
						if (OfferBannerView.this.clickListener != null) {
							OfferBannerView.this.clickListener.onClick(OfferBannerView.this.bannerPager);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					return false;
				}
				return false;
			}
		});
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 (UNSPECIFIED, size 0) skips resizing. Otherwise the width is scaled and the
        // height follows the offer aspect ratio, keeping each spec's mode: width 1000 at scale 0.9
        // gives 900, and ratio 2.0 gives height 450. The new specs go on to LinearLayout so the
        // children are measured at that size.
        if (widthMeasureSpec != 0) {
            int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
            int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

            sizeWidth = (int)(sizeWidth * scale);
            sizeHeight = (int)(sizeWidth*1.0f / AppSettings.getInstance().getOfferAspectRatio());

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.getMode(widthMeasureSpec));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.getMode(heightMeasureSpec));
            this.setMeasuredDimension(sizeWidth, sizeHeight);
            this.setMinimumHeight(sizeHeight);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	public void setOnItemClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	/**
	 * Needs at least one offer; with an empty list the adapter lookup throws.
	 */
	public OfferObject getCurrentOffer() {
		int currentItem = bannerPager.getCurrentItem();
		return bannerAdapter.getOffer(currentItem);
	}

	public void putProperties(Bundle properties) {
		if (properties != null)
			this.properties.putAll(properties);
	}

	public Bundle getProperties() {
		return properties;
	}

	/**
	 * Only detaches the adapter from the pager; the view keeps its own reference to it.
	 */
	public void releaseAdapter() {
		bannerPager.setAdapter(null);
	}

	public void setOffers(List<OfferObject> offers) {
		if (bannerAdapter == null)
			return;

		bannerAdapter.setOffers(offers);
		indicator.notifyDataSetChanged();
		// The indicator is visible only for two or more offers; null or a single offer hides it.
		enableIndicator(offers != null && offers.size() > 1);
	}

	private void enableIndicator(boolean enabled) {
		indicator.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the pager and indicator change; super is not called, so the layout's own enabled
		// state stays as it was.
		bannerPager.setEnabled(enabled);
		indicator.setEnabled(enabled);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		logger.debug("Memory free");
	}

    public void setScale(float scale) {
        // Takes effect on the next measure pass; nothing here requests a new layout.
        this.scale = scale;
    }
}
