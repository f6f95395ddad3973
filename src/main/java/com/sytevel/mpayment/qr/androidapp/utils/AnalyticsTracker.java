/*
 * Records offer events as statistics rows through StatisticsUtil, using one shared instance that
 * initialize must create before getInstance returns anything but null.
 */
package com.sytevel.mpayment.qr.androidapp.utils;

import android.content.Context;

import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;

public class AnalyticsTracker {
    private static final Logger logger = Logger.getLogger(AnalyticsTracker.class);

    private static AnalyticsTracker instance = null;
    private Context context;

    public static final String PAYMENT_COMPLETED_DESC = "PaymentCompleted";
    public static final String TRANSFER_COMPLETED_DESC = "TransferCompleted";
    public static final String OFFER_FEATURE_LIST_DESC = "OfferFeaturedList";
    public static final String OFFER_LIST_DESC = "OfferList";

    private AnalyticsTracker(final Context context) {
        this.context = context;
    }

    public enum Category {OFFER}
    public enum Action {CLICKED, CLICKTHROUGH, SHOWED}

    public void trackEvent(final Category category, final Action action, final String description, final OfferObject offer) {
        final long timestamp = System.currentTimeMillis();
        // For example OFFER, CLICKED and "OfferList" give the id "OFFER_CLICKED:OfferList".
        final String id = category + "_" + action + ":" + description;

        // The same timestamp is passed as both times, and offer must be non-null because its id is
        // read here.
        StatisticsUtil.addStatRow(id, timestamp, timestamp, offer.getId(), null, null, context);

        logger.debug("Log - id="+ id + ", " + offer.toString());
    }

    public static void initialize(final Context context) {
        // Only the first call creates the instance, so later calls are ignored and the first
        // context is kept.
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

}
