/*
 * Holds app-wide settings in one lazily created instance: the offer aspect ratio, a pending URI
 * operation and shared key names.
 */
package com.sytevel.mpayment.qr.androidapp.utils;

public class AppSettings {
	private static AppSettings instance = null;

	/**
	 * Default ratio returned until setOfferAspectRatio replaces it.
	 */
	private float offerAspectRatio = 1.28f;
	
	public float getOfferAspectRatio() {
		return offerAspectRatio;
	}

	public void setOfferAspectRatio(float offerAspectRatio) {
		this.offerAspectRatio = offerAspectRatio;
	}

	public static enum UriOperation {
		NONE, SCAN, COMPLETE
	};

	/**
	 * Starts at NONE until setUriOperation records a SCAN or COMPLETE.
	 */
	private UriOperation uriOperation = UriOperation.NONE;

	public static String ADD_PAYMENT_ACCOUNT_KEY = "isAddPaymentAccount";
	public static String HEADER_TEXT_KEY = "headerText";
	public static String BODY_TEXT_KEY = "bodyText";
	public static String ERROR_TEXT_KEY = "errorText";
	public static String IS_DIRECT_KEY = "isDirect";
	public static String NUMBER_PAYMENT_ACCOUNTS = "numberPaymentAccounts";
	public static String SELECTED_TAB_KEY = "selectedTab";

	private AppSettings() {

	}

	public UriOperation getUriOperation() {
		return uriOperation;
	}

	public void setUriOperation(UriOperation uriOperation) {
		this.uriOperation = uriOperation;
	}

	public static AppSettings getInstance() {
		// The instance is created on the first call and the same one is returned on every later
		// call.
		if (instance == null)
			instance = new AppSettings();
		return instance;
	}
}
