/*
 * Shows a list of offers under a featured-offer banner, filled first from a local offer cache and
 * then from a server response. Each onResume reads the cache asynchronously; its callback sends
 * the server request and applies the cached offers only if no server response has been applied
 * since that read began. A server response is converted by copyOffers, written back to the cache
 * and shown through setOffers, which adds or removes the banner header and fades the list
 * container in. Tapping a row or the banner opens OfferDetailsFragment over the whole content and
 * disables the list until onOfferDetailsDone. A failure with the access-blocked result code starts
 * FailedPinBlockActivity.
 */
package com.sytevel.mpayment.qr.androidapp.ui.offer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.utils.AnalyticsTracker;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.StatisticsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfferListFragment extends SherlockFragment implements IServerConnection.GetOffersListCallback,
        OfferDetailsFragment.OnOfferDetailsListener {

    private static final Logger logger = Logger.getLogger(OfferListFragment.class);

    /**
     * Holds the merged argument bundles from putProperties; keys are only added or overwritten,
     * never removed.
     */
    private Bundle properties = new Bundle();
    private ListView offerList;
    private OfferListAdapter offerListAdapter;
    /**
     * Wall-clock time when the last server response was applied; 0 until then, so any cache read
     * passes the staleness check in onResume.
     */
    private long lastUpdateTimeMs = 0;
    private OfferBannerView offerBannerView;
    /**
     * Starts INVISIBLE and becomes visible only once setOffers has at least one offer or featured
     * offer to show.
     */
    private ViewGroup offerListViewContainer;
    private TextView emptyText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        putProperties(this.getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Merging the same arguments again is harmless, because putAll overwrites equal keys with
        // equal values.
        putProperties(this.getArguments());
        // Pulling the layout from resources
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.offer_list_view, container, false);
        ThemeManager.getInstance().applyDefaults(mainView, ThemeManager.THEME_STYLE_DEFAULT);

        offerListViewContainer = (ViewGroup) mainView.findViewById(R.id.offerListViewContainer);
        offerList = (ListView) mainView.findViewById(R.id.listView1);
        offerListAdapter = new OfferListAdapter(getSherlockActivity());

        emptyText = (TextView) mainView.findViewById(R.id.offerListViewEmptyText);
        ThemeManager.getInstance().apply(emptyText, ThemeManager.THEME_STYLE_THIN_FONT);

        offerBannerView = new OfferBannerView(getSherlockActivity());
        offerBannerView.setBackgroundColor(Color.BLACK);
        // Older ListView versions accept a header only before an adapter is set, so the banner is
        // added here before setAdapter.
        offerList.addHeaderView(offerBannerView);
        offerList.setAdapter(offerListAdapter);
        offerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The banner row counts as position 0 and has no data item, so tapping it here
                // gives null, which showOfferDetails ignores.
                OfferObject selectedOffer = (OfferObject) offerList.getItemAtPosition(position);
                AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.Category.OFFER, AnalyticsTracker.Action.CLICKED, "OfferList", selectedOffer);
                showOfferDetails("OfferList", selectedOffer);
            }
        });
        offerBannerView.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OfferObject selectedOffer = offerBannerView.getCurrentOffer();
                AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.Category.OFFER, AnalyticsTracker.Action.CLICKED, "OfferFeaturedList", selectedOffer);
                showOfferDetails("OfferFeaturedList", selectedOffer);
            }
        });

        // Hidden until setOffers has content, so an empty list is never shown while offers are
        // still loading.
        offerListViewContainer.setVisibility(View.INVISIBLE);
        return mainView;
    }

    @Override
    public void onDestroyView() {
        logger.debug("onDestoryView");
        // Stops the spinner turned on in onResume, in case no server callback arrives before the
        // view goes away.
        getSherlockActivity().setProgressBarIndeterminateVisibility(false);
        offerList.removeHeaderView(offerBannerView);
        offerBannerView.releaseAdapter();
        offerList.setAdapter(null);
        super.onDestroyView();
        // With these fields null, a late setOffers call sees a null adapter or banner and returns
        // without touching the destroyed views.
        offerBannerView = null;
        offerList = null;
        offerListAdapter = null;
    }


    @Override
    public void onDestroy() {
        logger.debug("onDestory");
        super.onDestroy();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logger.debug("finalize");
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume");
        // The spinner stays on until onGetOffersListDone or onGetOffersListFailed turns it off.
        super.getSherlockActivity().setProgressBarIndeterminateVisibility(true);

        // Read the cache info
        OfferCache.getInstance().read(new OfferCache.CompletedCallback() {
            @Override
            public void run(final OfferCache.OfferCacheParam result) {
                // Ignore fragment that has been closed.
                if (!AndroidUtils.isFragmentActive(OfferListFragment.this)) {
                    return;
                }
                try {
                    // request for latest data
                    ConnectionClientFactory.getClient(getSherlockActivity())
                            .getOffersList(getSherlockActivity(), OfferListFragment.this);
                } catch (Throwable t) {
                    logger.error("Failed to initiate the getOffersList request", t);
                    // A request that fails to start goes through the same failure path as a server
                    // error, so the spinner is still turned off.
                    onGetOffersListFailed(IServerConnection.SERVER_CONNECTION_ERROR, t.getMessage());
                }

                if (result.mode == OfferCache.Mode.READ) {
                    logger.debug("Offer cache process time read(ms)=" + result.processTimeMs);
                    // Only apply the cached offers if no newer server response has been applied since the read started.
                    if (lastUpdateTimeMs < result.startTimeMs) {
                        setOffers(result.offers, result.featuredOffers);
                    }
                }
            }
        });
    }

    /**
     * Shows the given offers and featured offers, fading the list in when it becomes non-empty.
     */
    private void setOffers(List<OfferObject> offers, List<OfferObject> featuredOffers) {
        // Empty only when both lists are null or empty; one featured offer and no regular offers
        // still counts as content.
        boolean isEmpty = (offers == null || offers.size() == 0) && (featuredOffers == null || featuredOffers.size() == 0);
        // Only runs if it's active
        if (!AndroidUtils.isSherlockFragmentInUse(OfferListFragment.this)) {
            return;
        }
        if (offerListAdapter == null || offerBannerView == null) {
            return;
        }
        offerListAdapter.setOffers(offers);
        offerBannerView.setOffers(featuredOffers);
        // The banner is shown as the list header only while there are featured offers.
        if (featuredOffers != null && featuredOffers.size() > 0) {
            setHeaderViewEnabled(true);
        } else {
            setHeaderViewEnabled(false);
        }
        // Visible and now empty hides at once; visible with content stays as is; invisible with
        // content fades in.
        if (offerListViewContainer.getVisibility() == View.VISIBLE) {
            if (isEmpty) {
                offerListViewContainer.clearAnimation();
                offerListViewContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            if (isEmpty) {
                return;
            }
            // An animation that has already ended is replaced by a new fade-in; only one still
            // running is left alone.
            if (offerListViewContainer.getAnimation() != null) {
                // The animation is already running so don't run it again.
                if (!offerListViewContainer.getAnimation().hasEnded()) {
                    return;
                }
            }
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getSherlockActivity(), R.anim.load_image);
            fadeInAnimation.reset();
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The fade can end after the fragment has left its activity.
                    if (!AndroidUtils.isSherlockFragmentInUse(OfferListFragment.this)) {
                        return;
                    }
                    offerListViewContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            offerListViewContainer.clearAnimation();
            offerListViewContainer.setAnimation(fadeInAnimation);
            // Setting VISIBLE with the animation attached makes the container fade in.
            offerListViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Show offer details.
     */
    private void showOfferDetails(String locationId, OfferObject offer) {
        // Offers with no link URL cannot be opened, so the tap does nothing.
        if (offer == null || offer.getLinkURL() == null) {
            return;
        }
        //Create a new fragment and transaction
        FragmentTransaction ft = this.getSherlockActivity().getSupportFragmentManager().beginTransaction();
        Fragment newFragment = OfferDetailsFragment.newInstance(this, locationId, offer);

        // The list and banner stay disabled while details are shown and are enabled again in
        // onOfferDetailsDone.
        setEnabled(false);

        ThemeManager.getInstance().applyTransition(ft, ThemeManager.Category.OFFER_DETAILS);
        // Replace the whole layout
        ft.replace(android.R.id.content, newFragment, OfferDetailsFragment.class.getName());

        ft.addToBackStack(null);

        // Start the animated transition.
        ft.commit();
    }

    public void putProperties(Bundle properties) {
        if (properties != null) {
            // Null is ignored; keys already present are overwritten by the new bundle.
            this.properties.putAll(properties);
        }
    }

    public Bundle getProperties() {
        // Returns the field itself, so changes made by the caller change this fragment's
        // properties.
        return properties;
    }

    @Override
    public void onGetOffersListDone(final PaymentBrokerPayerMessages.OffersListResponse response) {
        logger.debug("onGetOffersListDone");
        // The callback can arrive after the fragment has left its activity; the activity is used
        // below, so leave early. It is kept here because the fragment can leave before the posted
        // block runs.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        final SherlockFragmentActivity activity = getSherlockActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setProgressBarIndeterminateVisibility(false);
                // Don't update based on request time
                lastUpdateTimeMs = System.currentTimeMillis();

                // Conversion happens after lastUpdateTimeMs is set, and both run on the UI thread
                // like the cache-read callback.
                final List<OfferObject> newOffers = copyOffers(response.getOfferList());
                final List<OfferObject> newFeaturedOffers = copyOffers(response.getFeaturedOfferList());
                // Update a cache
                OfferCache.getInstance().write(newOffers, newFeaturedOffers, new OfferCache.CompletedCallback() {
                    @Override
                    public void run(OfferCache.OfferCacheParam result) {
                        if (result.mode == OfferCache.Mode.WRITE) {
                            logger.debug("Offer cache process time write(ms)=" + result.processTimeMs +
                                    ", offersSize=" + result.offersFileSize +
                                    ", featuredOffersSize=" + result.featuredOffersFileSize);
                        }
                    }
                });
                // Set the offer
                setOffers(newOffers, newFeaturedOffers);
                StatisticsUtil.sendStatIfNeeded(activity);
            }
        });
    }

    /**
     * Converts server offers to OfferObject, keeping only the first offer for each id and dropping
     * any that hasExpired reports as expired; for example ids A, B, A with B expired give [A]. The
     * list passed in must not be null.
     */
    private List<OfferObject> copyOffers(List<PaymentBrokerBasics.AdvertisementOffer> newOffers) {
        List<OfferObject> result = new ArrayList<OfferObject>();
        // Used as a set of the ids already seen.
        Map<String, String> duplicateMap = new HashMap<String, String>();
        for (PaymentBrokerBasics.AdvertisementOffer ao : newOffers) {
            String id = ao.getId();
            if (duplicateMap.containsKey(id)) {
                logger.debug("Ignoring duplicate for: " + ao.getId());
                // Ignore duplicates
                continue;
            }
            duplicateMap.put(id, id);
            // Stays 0 when the server sends no expiry time.
            long expiryTime = 0;
            if (ao.hasExpiryTime()) {
                expiryTime = ao.getExpiryTime();
            }
            OfferObject offer = new OfferObject(ao.getId(), expiryTime, ao.getTitle(),
                    ao.getDescription(), ao.getLink(), ao.getImageURL(), ao.getIconURL());
            // Remove expired offer
            if (!offer.hasExpired()) {
                result.add(offer);
            }
        }
        return result;
    }

    @Override
    public void onGetOffersListFailed(final int errorCode, String errorMessage) {
        // Same guard as in onGetOffersListDone: the activity is needed below.
        if (!AndroidUtils.isSherlockFragmentInUse(this)) {
            return;
        }
        final SherlockFragmentActivity activity = getSherlockActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setProgressBarIndeterminateVisibility(false);
                // Pin Blocked, display details
                if (errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE) {
                    // This already runs on the UI thread, so runOnUiThread runs the block right
                    // away.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(activity, FailedPinBlockActivity.class);
                            activity.startActivity(intent);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onOfferDetailsDone() {
        // Gives focus back to the list after the details fragment closes, and enables the controls
        // disabled in showOfferDetails.
        offerList.requestFocus();
        setEnabled(true);
    }

    /**
     * Disable scrolling when offer details are shown.
     */
    private void setEnabled(boolean enabled) {
        // The banner is disabled with the list so that no tap can open a second details fragment.
        offerList.setEnabled(enabled);
        offerBannerView.setEnabled(enabled);
    }

    /**
     * Add or remove the featured banner view as the list header.
     */
    private void setHeaderViewEnabled(boolean enabled) {
        if (enabled) {
            // The list has only this banner as a header, so a count of 0 or 1 tells whether it is
            // attached; for example, a response with no featured offers when the count is 1
            // removes it.
            if (offerList.getHeaderViewsCount() == 0) {
                // Have to do this for it to work properly
                offerList.setAdapter(null);
                offerList.addHeaderView(offerBannerView);
                offerList.setAdapter(offerListAdapter);
            }
        } else {
            if (offerList.getHeaderViewsCount() == 1) {
                // Have to do this for it to work properly
                offerList.setAdapter(null);
                offerList.removeHeaderView(offerBannerView);
                offerList.setAdapter(offerListAdapter);
            }
        }
    }
}
