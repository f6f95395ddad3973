/*
 * Holds the locale codes the app uses. availableLanguages lists the supported language codes,
 * English then Swedish.
 */
package com.sytevel.mpayment.qr.androidapp.utils;

public class LocaleConfig {
	public static class LanguageCode {
		public static String ENGLISH = "en";
		public static String SWEDISH = "sv";
	}
	
	public static class CountryCode {
		public static String USA = "US";
		public static String GREAT_BRITAIN = "GB";
		public static String SWEDEN = "SE";
	}
	
	// Languages supported
	public static class LanguageID {
		public static final int ENGLISH_USA = 201; // English: US
		public static final int SWEDISH_SWEDEN = 202; // Swedish: Sweden
	}
	
	/**
	 * Copied from the LanguageCode fields at class initialization, so reassigning those non-final
	 * fields later leaves this array unchanged.
	 */
	public static final String[] availableLanguages = {LanguageCode.ENGLISH, LanguageCode.SWEDISH};
}
