/*
 * Builds the last screen of PaymentActivity from the fragment arguments and wires its exits.
 * onCreate reads the arguments into fields, adding a "receipt_uri" entry, and onCreateView builds
 * the text, buttons and offer banner from them. The same bundle is handed to the receipt screen as
 * its extras. Tapping the banner pushes OfferDetailsFragment over the whole content with the
 * banner disabled, and onOfferDetailsDone enables it again once the details are removed.
 */
package com.sytevel.mpayment.qr.androidapp.ui.payment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.components.BalanceOverlayView;
import com.sytevel.mpayment.qr.androidapp.ui.offer.OfferBannerView;
import com.sytevel.mpayment.qr.androidapp.ui.offer.OfferDetailsFragment;
import com.sytevel.mpayment.qr.androidapp.ui.receipts.ReceiptDetailActivity;
import com.sytevel.mpayment.qr.androidapp.utils.AnalyticsTracker;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.StatisticsUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Shows the completed payment (date, receipt and done actions, offers that came with it) or the
 * completed authorization (its message, done only). Done and receipt end PaymentActivity with
 * RESULT_OK.
 */
public class PaymentConfirmationFragment extends SherlockFragment implements OfferDetailsFragment.OnOfferDetailsListener {

	/**
	 * The arguments bundle itself, so the "receipt_uri" entry written in onCreate is part of what
	 * the receipt screen gets.
	 */
	private Bundle bundle;
	private boolean isAuthorization;
	private Button receiptButton;
	private Button doneButton;
	/**
	 * Stays null when the arguments carry no offers; the banner is then given null and the offer
	 * container is hidden.
	 */
	private ArrayList<OfferObject> advertisementOffers = null;
	private OfferBannerView offerBannerView;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getArguments();
		isAuthorization = bundle.getBoolean(PaymentUtil.PaymentConfig.IS_AUTHORIZATION_KEY);
		// The receipt screen reads the receipt URI under "receipt_uri"; this bundle becomes its
		// extras.
		bundle.putString("receipt_uri", bundle.getString(PaymentUtil.PaymentConfig.RECEIPT_URI_KEY));
		// The cast to ArrayList<OfferObject> is unchecked, hence the warning suppression on
		// onCreate.
		Serializable s = bundle.getSerializable("advertisementOffers");
		if (s != null) {
			advertisementOffers = (ArrayList<OfferObject>) s;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.payment_confirmation_fragment, container, false);
		ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

		TextView bodyText = (TextView) view.findViewById(R.id.body_text);
		receiptButton = (Button) view.findViewById(R.id.button_receipt);
		doneButton = (Button) view.findViewById(R.id.button_done);
		// An authorization keeps only the done button, so its one exit is finishWithResult.
		if (isAuthorization) {
			// For an authorization the invoice fragment stores its message under the receipt key.
			bodyText.setText(bundle.getString(PaymentUtil.PaymentConfig.RECEIPT_URI_KEY));
			receiptButton.setVisibility(View.GONE);
		} else {
			bodyText.setText(getString(R.string.payment_confirmation_text) + "\n"
					+ bundle.getString(PaymentUtil.PaymentConfig.PAYMENT_DATE_KEY));
		}
		receiptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the button as chosen before the screen closes.
				receiptButton.setSelected(true);
				StatisticsUtil.sendStatIfNeeded(getSherlockActivity().getApplicationContext());
				Intent intent = new Intent(getSherlockActivity(), ReceiptDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// The receipt activity is started first, and PaymentActivity then closes with
				// RESULT_OK.
				finishWithResult();
			}
		});
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneButton.setSelected(true);
				StatisticsUtil.sendStatIfNeeded(getSherlockActivity().getApplicationContext());
				// A payment started from a merchant link returns to the merchant's back URL, as the
				// invoice's cancel does.
				String backUrl = bundle.getString(PaymentUtil.PaymentConfig.BACK_URL_KEY);
				// Example: launched from a URI with back URL "x" opens "x" in a viewer before
				// finishing; a null or "" back URL only finishes.
				if (bundle.getBoolean(PaymentUtil.PaymentConfig.IS_LAUNCHED_FROM_URI_KEY)
						&& backUrl != null && !backUrl.equals("")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(backUrl));
					startActivity(i);
				}
				finishWithResult();
			}
		});

		// Balances changed with the payment.
		if (BalanceOverlayView.getInstance() != null) {
			BalanceOverlayView.getInstance().updateAccounts();
		}
		// The wake lock taken by the invoice fragment ends with the payment.
		PaymentUtil.releaseWakeLockIfAcquired(getSherlockActivity());

		ViewGroup offerViewGroup = (ViewGroup) view.findViewById(R.id.offer_container);
		offerBannerView = (OfferBannerView) view.findViewById(R.id.banner_container);
		// setOffers takes the list as is, null included; visibility of the container is decided
		// separately below.
		offerBannerView.setOffers(advertisementOffers);
		offerBannerView.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// May be null; showOfferDetails returns at once for a null offer or one without a
				// link.
				OfferObject offer = offerBannerView.getCurrentOffer();
				AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.Category.OFFER, AnalyticsTracker.Action.CLICKED,
						AnalyticsTracker.PAYMENT_COMPLETED_DESC, offer);
				showOfferDetails(AnalyticsTracker.PAYMENT_COMPLETED_DESC, offer);
			}
		});
		// Example: an empty list hides the container just like a null one; only one or more offers
		// show it.
		if (advertisementOffers != null && advertisementOffers.size() > 0) {
			offerViewGroup.setVisibility(View.VISIBLE);
		} else {
			offerViewGroup.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		// The adapter is let go before the view hierarchy is torn down.
		offerBannerView.releaseAdapter();
		super.onDestroyView();
	}

	/**
	 * Shared by the done and receipt buttons, so both leave with RESULT_OK.
	 */
	private void finishWithResult() {
		getSherlockActivity().setResult(Activity.RESULT_OK);
		getSherlockActivity().finish();
	}

	private void showOfferDetails(String locationId, OfferObject offer) {
		// Offers without a link have no details to show.
		if (offer == null || offer.getLinkURL() == null) {
			return;
		}
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
		Fragment newFragment = OfferDetailsFragment.newInstance(this, locationId, offer);
		// The banner stays disabled while the details are up, so no second details fragment is
		// pushed; onOfferDetailsDone enables it.
		offerBannerView.setEnabled(false);
		ThemeManager.getInstance().applyTransition(ft, ThemeManager.Category.OFFER_DETAILS);
		// PaymentActivity.onBackPressed looks the details up by this tag.
		ft.replace(android.R.id.content, newFragment, OfferDetailsFragment.class.getName());
		// On the back stack, back pops the details; that removal is what makes
		// OfferDetailsFragment call onOfferDetailsDone.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onOfferDetailsDone() {
		// offerBannerView is set only once onCreateView has run, so a callback before that does
		// nothing.
		if (offerBannerView != null) {
			offerBannerView.setEnabled(true);
		}
	}
}
