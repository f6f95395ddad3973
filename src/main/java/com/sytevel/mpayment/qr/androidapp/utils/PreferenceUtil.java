/*
 * Keeps the terminal's saved settings, plus some process-wide state, behind static helpers. Each
 * getter opens one of five private SharedPreferences files by name and reads a key from the nested
 * key classes, falling back to a fixed default. Each setter writes one key and commits it
 * synchronously. A certificate, a registration form map and two flags live only in memory for the
 * life of the process. deRegisterUser ties these together: it clears caches, wipes the account,
 * registration and access files, records the blocked state and deletes the user's database rows.
 */
package com.sytevel.mpayment.qr.androidapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.ui.offer.OfferCache;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PreferenceUtil {
	
	static final Logger logger =Logger.getLogger(PreferenceUtil.class);

	/**
	 * Preference file for account data for a terminal
	 */
	public static final String ACCOUNT_PREF = "accountPrefFile";

	/**
	 * Preference file for registration data for a terminal
	 */
	public static final String REGISTRATION_PREF = "registrationPrefFile";

	/**
	 * Preference file for authentication data for a terminal
	 */
	public static final String ACCES_PREF = "accessPrefFile";

	/**
	 * Preference file for application data
	 */
	public static final String APPLICATION_PREF = "appPrefFile";

	/**
	 * Preference file for payment related data
	 */
	public static final String PAYMENT_PREF = "paymentPrefFile";

	
	/**
	 * Status values are compared with equals, so spelling and case must match exactly. Within this
	 * class, only the payment and receiving account values are written or tested, under the access
	 * file's status keys.
	 */
	public static final String STATUS_REGISTERED = "registered";

	public static final String STATUS_ACTIVATED = "activated";
	
	public static final String STATUS_ACTIVATED_AGAIN = "activatedAgain";
	
	public static final String STATUS_PAYMENT_ACCOUNT_DONE = "paymentAccountDone";

	public static final String STATUS_PAYMENT_ACCOUNT_CANCELLED = "paymentAccountCancelled";
	
	public static final String STATUS_RECEIVING_ACCOUNT_DONE = "receivingAccountDone";
	
	public static final String STATUS_RECEIVING_ACCOUNT_CANCELLED = "receivingAccountCancelled";
	
	public static final String STATUS_CONTINUE_ACCOUNT_WIZARD = "continueAccountWizard"; 

	/**
	 * Fallback that getCurrrentAccountCurrency returns when no currency has been saved under the
	 * current account currency key.
	 */
	public static final String DEFAULT_CURRENCY_CODE = "SEK";
	
	/**
	 * Fallback that getCountryCode returns when the country code key is absent from
	 * APPLICATION_PREF.
	 */
	public static final String DEFAULT_COUNTRY_CODE = "SE";

	/**
	 * Process-wide flag that deRegisterUser raises when it is called with isBlocked true. Nothing
	 * in this class sets it back to false, so it stays true until other code resets it.
	 */
	public static boolean showAccessBlockedAlert = false;

	public static boolean activationBackPressed = false;

	public static final String DEFAULT_PINCODE ="0000";
	
	/**
	 * Keys stored in ACCOUNT_PREF. removeAccountData clears that whole file, so after
	 * deregistration the getters here return their defaults: null for strings and false for flags.
	 */
	public static class AccountPreference {

		/**
		 * Default Account for the terminal
		 */
		public static String DEFAULT_ACCOUNT = "default_account";
	
		/**
		 * AccountHolder ID of the default account
		 */
		public static String ACCOUNT_HOLDER = "account_holder";
		
		public static String LATEST_PAYMENT_DATE = "latestPaymentDate";
		
		
		public static String IS_FULL_FETCH_DUE = "isFullFetchDue";
		
		public static String RESTORE_URI = "restoreUri";
		
		public static String IS_WEB_RECEIVE_ACCOUNT_ADDED = "webReceiveAccountAdded";

		public static String RESTORE_ACCOUNTS_POSSIBLE = "restoreAccountsPossible";
	}

	/**
	 * Keys for REGISTRATION_PREF, which removeRegistrationData wipes in a single clear. The
	 * in-memory registrationFormMap is separate and is emptied only by clearRegistrationData.
	 */
	public static class RegistrationPreference {

		/**
		 * Account of the registered user
		 */
		public static String ACCOUNT = "account";
	
		/**
		 * Person No for the registered user
		 */
		public static String PEROSN_NO = "personNo";
	
		/**
		 * Phone number for the registered user
		 */
		public static String PHONE = "phone";
	
		/**
		 * Name of the registered user
		 */
		public static String NAME = "name";
	
	}


	/**
	 * Keys for ACCES_PREF. removeTerminalData clears them all, and deRegisterUser then writes
	 * IS_ACCESS_BLOCKED again, so the blocked flag is the only entry left in this file after
	 * deregistration.
	 */
	public static class AccessControlPreference {

		/**
		 * Terminal ID of the terminal
		 */
		public static String TERM_ID = "termId";
		
		
		public static String ID = "id";
		
		/** Terminal registration status */
		public static String REGISTRATION_STATUS = "status";
		
		/** Terminal payment account added status */
		public static String PAYMENT_ACCOUNT_ADD_STATUS = "pAccountStatus";
		
		/** Terminal receiver account added status */
		public static String RECEIVER_ACCOUNT_ADD_STATUS = "rAccountStatus";
		
		/** Access level for QR code payment */
		public static String ACCESS_LEVEL_PAYMENT = "paymentAccessLevel";

		/** Access level for P2P transfer */
		public static String ACCESS_LAVEL_P2P = "p2pAccessLevel";

		/** Account wizard status of the terminal */
		public static String ACCOUNT_WIZARD_STATUS = "accountWizardStatus";
		
		public static String PHONE = "phone";

		public static String IS_AUTHORIZED = "isAuthorized";

		public static String IS_ACCESS_BLOCKED = "acccessBlocked";

		public static String BLOCKED_MESSAGE = "blockedMessage";
	}
	
	
	/**
	 * Keys for APPLICATION_PREF, which deRegisterUser never clears. EULA acceptance, locale, SSL,
	 * scanner and validation settings therefore survive deregistration; only the offers check time
	 * and the active server are rewritten.
	 */
	public static class AppPreference {
		/**
		 * URL for the server selected at Registration
		 */
		public static String ACTIVE_SERVER = "activeServer";

		public static String APP_LOCALE_LANG = "localeLanguge";
		public static String APP_LOCALE_COUNTRY = "localeCountry";
		public static String APP_SCANNER_PROFILING = "scannerProfiling";
		public static String IS_EULA_ACCEPTED = "isEulaAccepted";
		public static String APP_OFFERS_ENABLED = "offersEnabled";
		public static String APP_LAST_CHECK_OFFERS_ENABLED_TIME = "lastCheckOffersEnabledTime";
		public static String APP_PERSONNO_VALIDATION = "personNoValidation";
		public static String APP_CURRENT_ACCOUNT_CURRENCY = "currentAccountCurrency";
		public static String APP_USE_SSL="useSSL";
	}

	/**
	 * The country getters below read these keys from APPLICATION_PREF. They return null when a
	 * value is missing, except the country code, which falls back to DEFAULT_COUNTRY_CODE.
	 */
	public static class CountryPreference {
			
		public static String APP_LOCALE_ID = "id";
		public static String APP_LOCALE_NAME = "name";
		public static String APP_LOCALE_HOST_NAME = "hostName";
		public static String APP_LOCALE_COUNTRY_CODE = "localeCountryCode";
		public static String APP_LOCALE_PHONE_COUNTRY_CODE = "localePhoneCountryCode";
		public static String APP_LOCALE_PERSONAL_ID_TYPE = "personalIdType";  
		
		public static String APP_LOCALE_ICON_URL = "iconURL";
		public static String APP_LOCALE_WIZARD_TYPE= "wizardType";
		public static String APP_LOCALE_INTRODUCTION_URL = "introductionUrl";
	}

	public static class PaymentPreference {
		public static String QR_PAYMENT_START_TIME = "qrStartTime";
		public static String P2P_TRANSFER_START_TIME = "p2pStartTime";
	}
	
	public static class DevicePreference {
		public static String PREF_UNIQUE_ID = "deviceId";
		public static String IMEI = "imea";
		public static String WIFI_MAC = "wifiMac";
	}

	/**
	 * Map object to hold the registration data till the user completes the form
	 * data and does a verification of the fields
	 */

	public static Map<String ,String> registrationFormMap = new HashMap<String, String>();
	
	/**
	 * Held only in memory, so it is lost when the process ends. The setter keeps the caller's
	 * array reference rather than a copy, so later changes to that array show through the getter.
	 */
	private static  byte[] clientCertificate; 

	public static void setClientCertificate(byte[] cert) {
		clientCertificate = cert;
	}
	
	public static byte[] getClientCertificate() {
		return clientCertificate;
	}
		
	/**
	 * Resets only the in-memory registration state. The stored REGISTRATION_PREF file is left as
	 * is; removeRegistrationData wipes it separately.
	 */
	public static void clearRegistrationData() {
		clientCertificate = null;
		registrationFormMap.clear();
	}

	/**
	 * Stores the time under whatever key the caller passes as prefName, inside PAYMENT_PREF.
	 * deRegisterUser leaves that file untouched.
	 */
	public static void saveProcessStartTimeInPreference(Context context, String prefName, long startTime) {
		SharedPreferences settings = context.getSharedPreferences(PAYMENT_PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(prefName, startTime);
			editor.commit();
	}
	
	/**
	 * Returns 0 when nothing was saved under prefName. For example, saving 1500 under one key and
	 * reading that key gives 1500, while reading any other key gives 0.
	 */
	public static long getProcessStartTimeFromPreference(Context context, String prefName) {

		SharedPreferences settings = context.getSharedPreferences(PAYMENT_PREF, Context.MODE_PRIVATE);
		return settings.getLong(prefName,0l);
		
	}
	
	public static void setOffersEnabledInPreference(Context context, boolean enabled) {
		logger.debug("setOffersEnabledInPreference - enabled:"+enabled);
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AppPreference.APP_OFFERS_ENABLED, enabled);
		editor.commit();
	}
	
	/**
	 * Defaults to false, so offers stay off until setOffersEnabledInPreference stores true.
	 */
	public static boolean isOffersEnabledInPreference(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(AppPreference.APP_OFFERS_ENABLED, false);
	}

	public static void setLastCheckOffersEnabledTime(Context context, long timeMs) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(AppPreference.APP_LAST_CHECK_OFFERS_ENABLED_TIME, timeMs);
		editor.commit();
	}

	/**
	 * Returns 0 when no check has been recorded. deRegisterUser writes 0 explicitly, so after
	 * deregistration this reads the same as on a fresh install.
	 */
	public static long getLastCheckOffersEnabledTime(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		return settings.getLong(AppPreference.APP_LAST_CHECK_OFFERS_ENABLED_TIME, 0);
	}


	
	/**
	 * Method to store the current active user interface server preference 
	 * @param context
	 * @param server
	 */
	public static void setActiveServerInPreference(Context context, String server) {

		logger.debug("Selected active server: " + server);
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AppPreference.ACTIVE_SERVER, server);
		editor.commit();
	}

	/**
	 * Returns an empty string, not null, when no server has been saved, so a null check alone does
	 * not detect a missing server.
	 */
	public static String getActiveServerFromPreference(Context context) {

		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		return settings.getString(AppPreference.ACTIVE_SERVER, "");

	}
	

	/**
	 * Stores language and country as two separate strings. A Locale built from "sv" and "SE" is
	 * saved as those two values and read back in that order by getAppLocaleFieldsFromPreference.
	 */
	public static void saveAppLocaleInPreference(Context context, Locale locale) { 
		
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AppPreference.APP_LOCALE_LANG, locale.getLanguage());
		editor.putString(AppPreference.APP_LOCALE_COUNTRY, locale.getCountry());
		editor.commit();
		
	}
	
	/**
	 * Returns a two-element array with the language first and the country second. Either entry is
	 * null if no locale was ever saved, so callers must check both before rebuilding a Locale.
	 */
	public static String[] getAppLocaleFieldsFromPreference(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		
		String appLanguage = settings.getString(AppPreference.APP_LOCALE_LANG, null);
		String appCountry = settings.getString(AppPreference.APP_LOCALE_COUNTRY, null);
		logger.debug("In Preference, Language: " + appLanguage + ", Country: " + appCountry);
		String localeFields[] = { appLanguage, appCountry };
		return localeFields;
	}
	
	/**
	 * Null when no terminal ID is stored, including right after removeTerminalData has cleared
	 * ACCES_PREF.
	 */
	public static String getTerminalId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCES_PREF, Context.MODE_PRIVATE);
		return settings.getString(AccessControlPreference.TERM_ID, null);
	}

	/**
	 * Null when no default account is stored, which is also the case after removeAccountData.
	 */
	public static String getDefaultAccountId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		return settings.getString(AccountPreference.DEFAULT_ACCOUNT, null);
	}
	
	public static void setDefaultAccountId(Context context, String id) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AccountPreference.DEFAULT_ACCOUNT, id);
		editor.commit();
	}
	
	public static void setAccountHolderId(Context context, String id) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AccountPreference.ACCOUNT_HOLDER, id);
		editor.commit();
	}
	
	public static String getAccountHolderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		return settings.getString(AccountPreference.ACCOUNT_HOLDER, null);
	}
	
	/**
	 * False unless true has been stored. Unlike the other access keys, deRegisterUser rewrites
	 * this one after clearing the file.
	 */
	public static boolean isAccessBlocked(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCES_PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(AccessControlPreference.IS_ACCESS_BLOCKED,false);
	}
	
	/**
	 * removeTerminalData clears this message and deRegisterUser does not write it back, so after
	 * deregistration it reads null even when the blocked flag is true.
	 */
	public static String getAccessBlockedMessage(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCES_PREF, Context.MODE_PRIVATE);
		return settings.getString(AccessControlPreference.BLOCKED_MESSAGE,null);
	}
	
	public static void setAccessBlockedStatus(Context context, boolean isBlocked) {
		SharedPreferences settings = context.getSharedPreferences(ACCES_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AccessControlPreference.IS_ACCESS_BLOCKED, isBlocked);
		editor.commit();
	}
	
	public static boolean isScannerProfileEnable(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
        return settings.getBoolean(AppPreference.APP_SCANNER_PROFILING, false);
	}
	
	public static void setScannerProfileEnable(Context context, boolean toEnable) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AppPreference.APP_SCANNER_PROFILING, toEnable);
		editor.commit();
	}
	
	/**
	 * Defaults to true, so validation is on until it is explicitly disabled. The value is logged
	 * on every read.
	 */
	public static boolean isPersonNoValidationEnable(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
        boolean isPersonNoValidationEnable=settings.getBoolean(AppPreference.APP_PERSONNO_VALIDATION, true);
        logger.debug("isPersonNoValidationEnable: "+isPersonNoValidationEnable);
		return isPersonNoValidationEnable;
	}
	
	public static void setPersonNoValidationEnable(Context context, boolean toEnable) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AppPreference.APP_PERSONNO_VALIDATION, toEnable);
		editor.commit();
	}

	/**
	 * Clear followed by commit removes every key in REGISTRATION_PREF in one synchronous write.
	 * The other preference files are not affected.
	 */
	public static void removeRegistrationData(Context context) {
		SharedPreferences settings = context.getSharedPreferences(REGISTRATION_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();

	}

	/**
	 * Empties ACCOUNT_PREF completely, including the default account, the full fetch flag, the
	 * restore URI and the restore and web receiving flags.
	 */
	public static void removeAccountData(Context context){
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();

	}
	
	/**
	 * Empties ACCES_PREF completely, including the terminal ID, the status values and the blocked
	 * flag and message.
	 */
	public static void removeTerminalData(Context context){
		SharedPreferences settings = context.getSharedPreferences(ACCES_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();

	}

	/**
	 * Resets the terminal to an unregistered state but keeps application-level settings. isBlocked
	 * decides both the stored blocked flag and the in-memory alert flag.
	 */
	public static void deRegisterUser(Context context ,boolean isBlocked ){

		// Clears the image and offer caches, then deletes the HTTP response cache and installs it
		// again with this context.
		ImageLoader.getInstance().clearCache();
		OfferCache.getInstance().clear();
		HttpResponseCache.getInstance().delete();
		HttpResponseCache.getInstance().install(context);

		// Stores 0 as the last offers check time, the same value the getter returns when no time
		// is stored.
		PreferenceUtil.setLastCheckOffersEnabledTime(context, 0);
		PreferenceUtil.removeRegistrationData(context);
		PreferenceUtil.removeAccountData(context);
		PreferenceUtil.removeTerminalData(context);
		// Must follow removeTerminalData, because that call clears ACCES_PREF. Writing the flag
		// before the clear would lose it.
		PreferenceUtil.setAccessBlockedStatus(context,isBlocked);

		// Deletes the user's rows through the shared SQLManager, in addition to the preference
		// files cleared above.
		SQLManager sqlManager = SQLManager.sharedManager(context);
		sqlManager.deleteAllUserData();

		// Writes back whatever CommonUtil.retrieveActiveServer returns for this context as the
		// active server.
		PreferenceUtil.setActiveServerInPreference(context, CommonUtil.retrieveActiveServer(context));
		// Only raises the alert flag when isBlocked is true; a false argument leaves the flag as
		// it was.
		if(isBlocked)
			showAccessBlockedAlert = true;
	}

	/**
	 * Overwrites any earlier receiving account status with the cancelled value.
	 */
	public static void setAddReceiverAccountCancelled(Context context){

		SharedPreferences settings = context.getSharedPreferences(ACCES_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AccessControlPreference.RECEIVER_ACCOUNT_ADD_STATUS, STATUS_RECEIVING_ACCOUNT_CANCELLED);
		editor.commit();
	}
	
	/**
	 * Overwrites any earlier payment account status with the cancelled value, after which
	 * isPaymentAccountAdded returns false.
	 */
	public static void setPaymentAccountCancelled(Context context){

		SharedPreferences settings = context.getSharedPreferences(ACCES_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, STATUS_PAYMENT_ACCOUNT_CANCELLED);
		editor.commit();
	}
	
	public static boolean isPaymentAccountAdded(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCES_PREF, Context.MODE_PRIVATE);
		String pAccountStatus = settings.getString(AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS, null);

		// A missing key yields null and returns false. Any stored value other than
		// STATUS_PAYMENT_ACCOUNT_DONE, such as the cancelled status, also returns false.
		return pAccountStatus != null && pAccountStatus.equals(STATUS_PAYMENT_ACCOUNT_DONE);
	}
	
	/**
	 * Stored in APPLICATION_PREF, so deregistration does not reset EULA acceptance. The default is
	 * false until saveEulaAccepted runs.
	 */
	public static boolean isEulaAccepted(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(AppPreference.IS_EULA_ACCEPTED, false);
	}
	
	public static void saveEulaAccepted(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean(AppPreference.IS_EULA_ACCEPTED, true);
		editor.commit();
	}
	
	/**
	 * Stores an explicit false, which reads the same as never having accepted.
	 */
	public static void saveEulaNotAccepted(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean(AppPreference.IS_EULA_ACCEPTED, false);
		editor.commit();
	}
	
	/**
	 * Null when no host name has been stored for the selected country.
	 */
	public static String getSelectedCountryHostName(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		return settings.getString(CountryPreference.APP_LOCALE_HOST_NAME, null);
	}

	/**
	 * This flag is used to determine whether a full fetch is due
	 * @param isDue
	 * @param context
	 */

	public static void saveFullFetchState(boolean isDue, Context context) {
		// Kept in ACCOUNT_PREF, so removeAccountData resets it, and isFullfatchDue then returns
		// false.
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean(AccountPreference.IS_FULL_FETCH_DUE, isDue);
		editor.commit();
	}
	
	public static boolean isFullfatchDue(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(AccountPreference.IS_FULL_FETCH_DUE, false);
	}
	
	
	/**
	 * The Current Account Currency
	 * @param currency
	 * @param context
	 */
	
	public static void saveCurrrentAccountCurrency(String currency, Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putString(AppPreference.APP_CURRENT_ACCOUNT_CURRENCY, currency);
		editor.commit();
	}
	/**
	 * Falls back to DEFAULT_CURRENCY_CODE when no currency has been saved. The value lives in
	 * APPLICATION_PREF and survives deregistration.
	 */
	public static String getCurrrentAccountCurrency(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		return settings.getString(AppPreference.APP_CURRENT_ACCOUNT_CURRENCY, DEFAULT_CURRENCY_CODE);
	}
	
	
	/**
	 * Falls back to DEFAULT_COUNTRY_CODE when no country code has been stored.
	 */
	public static String getCountryCode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		return settings.getString(CountryPreference.APP_LOCALE_COUNTRY_CODE, DEFAULT_COUNTRY_CODE);
	}
	
	
	/**
	 * Null when no introduction URL has been stored for the selected country.
	 */
	public static String getIntroductionUrl(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		return settings.getString(CountryPreference.APP_LOCALE_INTRODUCTION_URL, null);
	}
		
	
	/**
	 * Null when no personal ID type has been stored for the selected country.
	 */
	public static String getPersonIdType(Context context) {
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		return settings.getString(CountryPreference.APP_LOCALE_PERSONAL_ID_TYPE, null);
	}

	public static boolean isBalanceHiddenInBalanceView(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PreferenceUtil.APPLICATION_PREF, Context.MODE_PRIVATE);
		// The value is read from the app's default shared preferences, not APPLICATION_PREF. The
		// key defaults to true, meaning shown, so the method returns false until the user turns
		// the balance off.
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isBalanceShown = settings.getBoolean("balanceMainViewPref", true);
		return  !isBalanceShown;
	}

	public static boolean isBalanceHiddenInAccountList(Context context) {

		SharedPreferences settings = context.getSharedPreferences(PreferenceUtil.APPLICATION_PREF, Context.MODE_PRIVATE);
		// Also reads the default shared preferences, here for the account list setting. It returns
		// true only when false has been stored under that key.
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isBalanceShown = settings.getBoolean("balanceAccountListPref", true);
		return  !isBalanceShown;
	}

	public static boolean getUseSSL(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PreferenceUtil.APPLICATION_PREF, Context.MODE_PRIVATE);
		// Defaults to true, so SSL use is on unless setUseSSL has stored false. The value survives
		// deregistration because APPLICATION_PREF is not cleared.
		return settings.getBoolean(AppPreference.APP_USE_SSL, true);
	}

	public static void setUseSSL(boolean toUseSSL, Context context){
		SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(AppPreference.APP_USE_SSL, toUseSSL);
		editor.commit();
	}

	/**
	 * Null when no restore URI has been stored, which is also the case after removeAccountData.
	 */
	public static String getRestoreURI(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		return settings.getString(AccountPreference.RESTORE_URI, null);
	}
	public static void setRestoreURI(Context context, String uri){
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AccountPreference.RESTORE_URI, uri);
		editor.commit();
	}

	public static void saveWebReceivingAccountAddState(boolean isAdded, Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean(AccountPreference.IS_WEB_RECEIVE_ACCOUNT_ADDED, isAdded);
		editor.commit();
	}

	/**
	 * Defaults to false, and reads false again after removeAccountData clears ACCOUNT_PREF.
	 */
	public static boolean isWebReceivingAccountAdded(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(AccountPreference.IS_WEB_RECEIVE_ACCOUNT_ADDED, false);
	}

	public static void saveRestoreAccountsPossible(boolean isPossible, Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.putBoolean(AccountPreference.RESTORE_ACCOUNTS_POSSIBLE, isPossible);
		editor.commit();
	}

	/**
	 * Defaults to false, so restoring accounts is reported as not possible until true is saved.
	 */
	public static boolean isRestoreAccountsPossible(Context context) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREF, Context.MODE_PRIVATE);
		return settings.getBoolean(AccountPreference.RESTORE_ACCOUNTS_POSSIBLE, false);
	}
}
