package com.sytevel.mpayment.qr.androidapp.ui.offer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.AnalyticsTracker;

/**
 * Shows the page behind an offer's link over the whole activity content. Links followed from that
 * page open in the browser. The listener hears when the details close.
 */
public class OfferDetailsFragment extends SherlockFragment {
	private static final Logger logger = Logger.getLogger(OfferDetailsFragment.class);

	/**
	 * Told when the details fragment goes away, so the caller can enable its offer views again.
	 */
	public interface OnOfferDetailsListener {
		void onOfferDetailsDone();
	}

	private static final String OFFER_KEY = "offer";
	private static final String LOCATION_ID_KEY = "locationId";

	private OnOfferDetailsListener listener;
	private OfferObject offer;
	private String locationId;

	/**
	 * The listener is held in a field, so a fragment recreated by the system has none.
	 */
	public static OfferDetailsFragment newInstance(OnOfferDetailsListener listener, String locationId, OfferObject offer) {
		OfferDetailsFragment fragment = new OfferDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable(OFFER_KEY, offer);
		args.putString(LOCATION_ID_KEY, locationId);
		fragment.setArguments(args);
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry an offer; onCreateView reads its link directly.
		offer = (OfferObject) getArguments().getSerializable(OFFER_KEY);
		locationId = getArguments().getString(LOCATION_ID_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.offer_details_fragment, container, false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.webviewProgressBar);
		// Matches the 0 to 100 range that WebChromeClient reports.
		progressBar.setMax(100);
		WebView webview = (WebView) view.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				// Hidden once a load reaches 100, and shown again when a later load starts.
				progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.Category.OFFER,
						AnalyticsTracker.Action.CLICKTHROUGH, locationId, offer);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
		});
		logger.debug("Offer link: " + offer.getLinkURL());
		webview.loadUrl(offer.getLinkURL());
		// Counted whenever the view is created, not once per fragment.
		AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.Category.OFFER,
				AnalyticsTracker.Action.SHOWED, locationId, offer);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only a removal (back pops the details) closes them; when the whole activity goes away
		// the caller's views are already gone.
		if (listener != null && isRemoving()) {
			listener.onOfferDetailsDone();
		}
	}
}
