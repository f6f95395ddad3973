/*
 * Shows the result of a completed transfer, with a receipt button, a done button and a banner of
 * advertisement offers taken from the fragment arguments. The arguments bundle is read once in
 * onCreate and given a copy of the receipt URI under the key receipt_uri. Later the whole bundle
 * is handed to ReceiptDetailActivity. Clicking the banner replaces the content with an
 * OfferDetailsFragment on the back stack, and the banner stays disabled until that fragment
 * reports back through onOfferDetailsDone. Both buttons send pending statistics and finish the
 * host activity.
 */
package com.sytevel.mpayment.qr.androidapp.ui.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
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

public class TransferConfirmationFragment extends SherlockFragment implements OfferDetailsFragment.OnOfferDetailsListener {
	
	// bundle
	private Bundle bundle;
	
	// buttons
	private Button receiptButton;
	private Button doneButton;

    // transfer confirmation and advertisement details
    ArrayList<OfferObject> advertisementOffers = null;
    private static final Logger logger = Logger.getLogger(TransferConfirmationFragment.class);
    OfferBannerView offerBannerView;
    private ViewGroup offerViewGroup;


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        bundle = getArguments();
        // Arguments must be set before creation, since a null bundle fails here. After this copy,
        // the bundle passed on to the receipt screen carries the URI under both keys.
        bundle.putString("receipt_uri", bundle.getString(PaymentUtil.PaymentConfig.RECEIPT_URI_KEY));

        if(bundle.containsKey("advertisementOffers")) {
        	Serializable s = bundle.getSerializable("advertisementOffers");
        	if(s != null) {
        		// This is an unchecked cast of the stored value to an ArrayList of OfferObject. A
        		// missing key or a null value leaves the field null, which later hides the offer
        		// container.
        		this.advertisementOffers = (ArrayList<OfferObject>) s;
        	}
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Load layout
        View view = inflater.inflate(R.layout.transfer_confirmation_fragment, container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

        TextView featuredTextDescription = (TextView) view.findViewById(R.id.featured_offer_description);
        ThemeManager.getInstance().apply(featuredTextDescription, ThemeManager.THEME_STYLE_THIN_FONT);

        offerViewGroup = (ViewGroup) view.findViewById(R.id.offer_container);
        offerBannerView = (OfferBannerView) view.findViewById(R.id.banner_container);

        // LDPI hack for ad banner
        DisplayMetrics dm = getResources().getDisplayMetrics();
        switch(dm.densityDpi) {
            // Only low-density screens shrink the banner to 95 percent; every other density keeps
            // the default scale.
            case DisplayMetrics.DENSITY_LOW:
                offerBannerView.setScale(0.95f);
        }

        // The overlay singleton may not exist, so accounts are refreshed only when one has been
        // created.
        if (BalanceOverlayView.getInstance() != null) {
			BalanceOverlayView.getInstance().updateAccounts();
		}

        // add listener for receipt button
        receiptButton = (Button) view.findViewById(R.id.button_receipt);
        receiptButton.setOnClickListener(receiptButtonListener());

        // add listener for done button
        doneButton = (Button) view.findViewById(R.id.button_done);
        doneButton.setOnClickListener(doneButtonListener());

        // The payment wake lock is released here, once the result screen's view has been built.
        PaymentUtil.releaseWakeLockIfAcquired(getSherlockActivity());

		offerBannerView.setOffers(advertisementOffers);

        // If the banner is clicked, show the DetailFragment
        offerBannerView.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads whichever offer the banner currently shows, which may be null. The click
                // is tracked first, and showOfferDetails then ignores a null offer.
                OfferObject offer = offerBannerView.getCurrentOffer();
                AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.Category.OFFER, AnalyticsTracker.Action.CLICKED,
                        "TransferCompleted", offer);
                showOfferDetails("TransferCompleted", offer);
            }
        });

		// Example: a null list, or one of size 0, takes the else branch and removes the container
		// from layout; one or more offers make it visible.
		if (advertisementOffers!=null && advertisementOffers.size()>0) {
			// hide the offer container if there is no advertisement
			offerViewGroup.setVisibility(View.VISIBLE);
		} else{
			offerViewGroup.setVisibility(View.GONE);
		}

        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter is released while the banner is still referenced, before the fields below
        // are cleared.
        offerBannerView.releaseAdapter();

        super.onDestroyView();
        // Clearing these fields means the fragment no longer holds on to the destroyed view
        // hierarchy.
        offerViewGroup = null;
        offerBannerView=null;
		advertisementOffers=null;
		bundle=null;
		doneButton=null;
		receiptButton=null;
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug("****onDestroy transfer");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logger.debug("****finalize transfer");
    }

    @Override
    public void onResume() {
        super.onResume();
	}

    private View.OnClickListener doneButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneButton.setSelected(true);

                StatisticsUtil.sendStatIfNeeded(getSherlockActivity().getApplicationContext());

                // finish activity
                getSherlockActivity().finish();

            }
        };
    }

    private View.OnClickListener receiptButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                receiptButton.setSelected(true);
                StatisticsUtil.sendStatIfNeeded(getSherlockActivity().getApplicationContext());

                TransferConfirmationFragment.this.startReceiptDetailActivity();
            }
        };
    }

    public void startReceiptDetailActivity() {
        // create intent and start receipt detail activity
        Intent intent = new Intent(getSherlockActivity(), ReceiptDetailActivity.class);
        intent.putExtras(bundle);
        // The receipt screen starts before this activity finishes, so pressing back from the
        // receipt does not return to the confirmation.
        startActivity(intent);

        // finish activity
        getSherlockActivity().finish();
    }
    
    
    private void showOfferDetails(String locationId, final OfferObject offer) {

        // An offer without a link URL opens nothing, and the banner stays enabled.
        if(offer == null || offer.getLinkURL() == null){
            return;
        }

        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = OfferDetailsFragment.newInstance(this, locationId, offer);
        // The banner stays disabled until onOfferDetailsDone, so repeated clicks cannot open a
        // second details screen.
        setEnabled(false);
        ThemeManager.getInstance().applyTransition(ft, ThemeManager.Category.OFFER_DETAILS);
        // TransferActivity.onBackPressed looks up this class-name tag to leave back presses to
        // default handling while the details are visible.
        ft.replace(android.R.id.content, newFragment, OfferDetailsFragment.class.getName());

        // The back-stack entry lets back pop the details and restore the previous content.
        ft.addToBackStack(null);
        ft.commit();
    }

    private void setEnabled(boolean enabled) {

        // The banner is null once the view has been destroyed, so a late onOfferDetailsDone
        // callback does not fail.
        if (offerBannerView != null) {
            offerBannerView.setEnabled(enabled);
        }
    }

	@Override
	public void onOfferDetailsDone() {
		  setEnabled(true);
		
	}
	
	
}
