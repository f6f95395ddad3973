package com.sytevel.mpayment.qr.androidapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.security.CommSecurity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class CommonUtil {

	private static final Logger logger = Logger.getLogger(CommonUtil.class);
	/**
	 * Cached for the life of the process. It is filled on the first call to
	 * generateHashedUniqueFingerprint and then reused, even for a different context.
	 */
	static String uniqueID = null;

	/**
	 * Get the IMEI number of the device. Returns null if it is unavailable.
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceIMEI(Context context) {
		TelephonyManager telmgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telmgr.getDeviceId();
	}

	/**
	 * Retrieve the Wi-Fi's MAC address. Device must have Wi-Fi hardware,
	 * otherwise null is returned
	 * 
	 * @param context
	 * @return
	 */
	public static String getWifiMAC(Context context) {
		WifiManager wimanager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wimanager.getConnectionInfo().getMacAddress();
	}

	/**
	 * A 64-bit number (as a hex string) that is randomly generated on the
	 * device's first boot and should remain constant for the lifetime of the
	 * device. (The value may change if a factory reset is performed on the
	 * device.)
	 * 
	 * @param context
	 * @return
	 */
	public static String getAndroidID(Context context) {
		return android.provider.Settings.Secure.getString(context
				.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * Retrieve the device's unique ID from the IMEI, the Wi-Fi MAC address or
	 * the Android ID, in that order, and return its SHA-1 hash.
	 * 
	 * @param context
	 * @return
	 */
	public synchronized static String generateHashedUniqueFingerprint(
			Context context) {
		// Device identifiers are read only on the first call. Access is serialised by the class
		// lock because the method is static synchronized.
		if (uniqueID == null) {
			uniqueID = getDeviceIMEI(context);
			// The Wi-Fi MAC is tried only when the IMEI is null. An empty IMEI skips the MAC and
			// goes straight to the Android ID.
			if (uniqueID == null) {
				String tmp = getWifiMAC(context);
				if (tmp != null) {
					// Colons are dropped before hashing, so "aa:bb:cc:dd:ee:ff" becomes
					// "aabbccddeeff".
					uniqueID = tmp.replace(":", "");
				}
			}
			if (uniqueID == null || uniqueID.length() == 0) {
				uniqueID = getAndroidID(context);
			}

		}
		// SHA-1 as lowercase hex, always 40 characters for a non-null input.
		return org.apache.commons.codec.digest.DigestUtils.shaHex(uniqueID);
	}

	/*
	 * check if the current build is debug mode according to the properties file
	 */
	public static boolean isProjectInDebugMode(Context context) {
		Resources resources = context.getResources();
		String isInDebugMode = "false";

		try {
			InputStream rawResources = resources.openRawResource(R.raw.config);
			Properties config = new Properties();
			config.load(rawResources);
			rawResources.close();
			isInDebugMode = config.getProperty("debug");
			logger.debug("The properties are now loaded, debug mode is = "
							+ isInDebugMode);
		} catch (Resources.NotFoundException e) {
			logger.warn("Did not find raw resource: " + e);
		} catch (IOException e) {
			logger.warn("Failed to open server property file");
		}

		// parseBoolean gives true only for "true" in any case. A missing key (null), a missing
		// resource or a read error all end as false.
		return Boolean.parseBoolean(isInDebugMode);
	}
	
	/*
	 * check if payment to unregistered account is allowed according to the properties file
	 */
	public static boolean isTransferToUnregisteredReceiverAllowed(Context context) {
		Resources resources = context.getResources();
		String isAllowed = "false";

		try {
			InputStream rawResources = resources.openRawResource(R.raw.config);
			Properties config = new Properties();
			config.load(rawResources);
			rawResources.close();
			isAllowed = config.getProperty("p2p.send_to_unregistered_receiver");
			logger.debug("The properties are now loaded, send to unregistered receiver = "
							+ isAllowed);
		} catch (Resources.NotFoundException e) {
			logger.warn("Did not find raw resource: " + e);
		} catch (IOException e) {
			logger.warn("Failed to open server property file");
		}

		// Same rule as the debug flag: anything but "true" means not allowed.
		return Boolean.parseBoolean(isAllowed);
	}

	/*
	 * check if the current build is logable mode according to the properties
	 * file
	 */
	public static boolean isProjectInLogableMode(Context context) {
		Resources resources = context.getResources();
		String isInLogableMode = "false";

		try {
			InputStream rawResources = resources.openRawResource(R.raw.config);
			Properties config = new Properties();
			config.load(rawResources);
			rawResources.close();
			isInLogableMode = config.getProperty("log");
		} catch (Resources.NotFoundException e) {
			logger.warn("Did not find raw resource: " + e);
		} catch (IOException e) {
			logger.warn("Failed to open server property file");
		}

		// Reads the "log" key, not "debug".
		return Boolean.parseBoolean(isInLogableMode);
	}

	/*
	 * Set the locale in context
	 * 
	 * @param locale
	 * 
	 * @param context
	 */
	public static void setLocaleInConfig(Context context, Locale locale) {
		
		logger.debug("New locale got: " + locale);
		// The JVM default locale is set on every call, even when the resource configuration
		// already matches.
		Locale.setDefault(locale);

		// get the resources instance for locale change
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		// The configuration is rewritten only when the locale actually differs.
		if (!conf.locale.equals(locale)) {
			conf.locale = locale;
			res.updateConfiguration(conf, dm);
		}
	}

	/*
	 * get the current app's locale from config
	 */
	public static Locale getAppLocale(Context context) {

		Configuration config = context.getResources().getConfiguration();
		logger.debug("App Locale: " + config.locale);
		Locale appLocale = config.locale;
		List<String> avaliableLanguageList = Arrays.asList(LocaleConfig.availableLanguages);
		// Only the language is checked and the country is ignored. "sv_FI" is returned as is,
		// while "de_DE" becomes en_US.
		if(!avaliableLanguageList.contains(appLocale.getLanguage())) {
			return new Locale(LocaleConfig.LanguageCode.ENGLISH, LocaleConfig.CountryCode.USA);
		}
		return appLocale;
	}
	
	/*
	 * Set the app locale which user chose before or the phone locale according
	 * to language support of the app
	 */
	public static void setAppLocaleInConfig(Context context) {

		// Index 0 holds the language and index 1 the country. The saved locale is used only when
		// both are non-null.
		String[] appLocaleFieldsInPref = PreferenceUtil.getAppLocaleFieldsFromPreference(context);
		String appLanguageInPref = appLocaleFieldsInPref[0];
		String appCountryInPref = appLocaleFieldsInPref[1];
		Locale targetLocale = null;

		if (appLanguageInPref != null && appCountryInPref != null) {

			logger.debug("saving the local config with the locale saved in preference");
			// A saved locale is applied without checking it against availableLanguages.
			setLocaleInConfig(context, new Locale(appLanguageInPref, appCountryInPref));

		} else {

			// First-run path: the resolved locale is saved below, so later calls take the branch
			// above.
			logger.debug("No locale is saved in preferecne. Get the locale from the config");

			Locale appLocaleInConfig = context.getResources().getConfiguration().locale;
			List<String> avaliableLanguageList = Arrays.asList(LocaleConfig.availableLanguages);

			if (!avaliableLanguageList.contains(appLocaleInConfig.getLanguage())) {
				logger.debug("Phone language is not supported by the app, taking the default locale (EN)");
				targetLocale = new Locale(LocaleConfig.LanguageCode.ENGLISH, LocaleConfig.CountryCode.USA);

			} else {
				logger.debug("Phone language is supported by the app");
				targetLocale = appLocaleInConfig;
			}

			setLocaleInConfig(context, targetLocale);
			// add the locale in config into shared preference
			PreferenceUtil.saveAppLocaleInPreference(context, targetLocale);
		}
	}
	
	public static String retrieveActiveServer(Context context) {
		Resources resources = context.getResources();
		String activeServer = null;

		try {
			InputStream rawResources = resources.openRawResource(R.raw.config);
			Properties config = new Properties();
			config.load(rawResources);
			rawResources.close();
			// Null when the key is missing or the config cannot be read.
			activeServer = config.getProperty("server.1.address");
			
		} catch (Resources.NotFoundException e) {
			logger.warn("Did not find raw resource: " + e);
		} catch (IOException e) {
			logger.warn("Failed to open server property file");
		}

		return activeServer;
	}
	
	/*
	 * Get the screen height of the device
	 */
	public static int getScreenHeight(Activity activity) {

		WindowManager wm = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int height = display.getHeight(); // deprecated
		PaymentUtil.logger.debug("Screen height: " + height);
		return height;
	}
	
	public static String getLocalIpAddress() {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface inetInterface = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = inetInterface
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback address in enumeration order, which may be
					// IPv4 or IPv6. Returns null when there is none or the interfaces cannot be
					// listed.
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException se) {
			PaymentUtil.logger
					.debug("SocketException in getting LocalIpAddress: "
							+ se.getMessage());
		}
		return null;
	}
	
	public static boolean isRunningInEmulator (Context context) {
		// True only when the IMEI is exactly fifteen '0' characters. A null IMEI gives false.
		return "000000000000000".equals(CommonUtil.getDeviceIMEI(context));
	}
	
	/*
	 * Check if the input credit card number is valid using the Luhn algorithm
	 */
	public static boolean isValidCCWithLuhnAlogorithm(String number) {
	    // Row 0 is the digit itself; row 1 is the doubled digit with its digits summed, e.g. 7 ->
	    // 14 -> 5. The rightmost digit uses row 0 and rows then alternate. "79927398713" sums to
	    // 70 and is valid.
	    int[][] sumTable = {{0,1,2,3,4,5,6,7,8,9},{0,2,4,6,8,1,3,5,7,9}};
	    int sum = 0, flip = 0;

	    // The input must be digits only. Character.digit returns -1 for other characters, which is
	    // not a valid column. An empty string sums to 0 and returns true.
	    for (int i = number.length() - 1; i >= 0; i--)
	        sum += sumTable[flip++ & 0x1][Character.digit(number.charAt(i), 10)];
	    return sum % 10 == 0;
	}
	
	/*
	 * Generate a low security X509Certificate
	 */
	public static X509Certificate generatePublicLowSecutiry(Activity activity) {
		return CommSecurity.generateKeyPair(activity.getApplicationContext());
	}
    
  //write text to file
    public static void writeToFile(Context context, String text, String fileName) {
        // add-write text into file
        try {
            // MODE_PRIVATE replaces any existing content of the file.
            FileOutputStream fileOutput = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter outputWriter=new OutputStreamWriter(fileOutput);
            outputWriter.write(text);
            outputWriter.flush();
            outputWriter.close();
                 
        } 
        catch (FileNotFoundException e) {
            // Write failures are swallowed, so the caller cannot tell whether the file was
            // written.
            return;
        } 
        catch (IOException e) {
            return;
        } 
    }
     
    //reading text from file
    public static String readFromFile(Context context, String fileName) {

        try {
         
            FileInputStream fileIn=context.openFileInput(fileName);
            InputStreamReader InputRead= new InputStreamReader(fileIn);
             
            char[] inputBuffer= new char[14];
            StringBuilder sb = new StringBuilder();
            int charRead;
            while ((charRead = InputRead.read(inputBuffer)) > 0) {
                sb.append(inputBuffer, 0, charRead);
            }
             
            return sb.toString();
                 
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } 
    }
	
	public static void pingExternalHost(String host, int port){
    	// A TCP connect, not ICMP. The result is only logged and nothing is returned to the
    	// caller.
    	Socket socket = new Socket();
    	ExecutionTimer timer = new ExecutionTimer();
    	try {
            InetAddress address = InetAddress.getByName(host.toString());
    		SocketAddress sockaddr = new InetSocketAddress(address, port);
    		timer.start();
    		int timeoutMs = 5000;
    		socket.connect(sockaddr, timeoutMs);
    		timer.end();
    		logger.debug("# Response OK, Ping time: " + timer.duration() + " ms");
        } catch (UnknownHostException e) {
            logger.debug("Unable to lookup host");
        } catch (SocketTimeoutException ste) {
            logger.debug("Ping request timed out");
        } catch (IOException e) {
            logger.debug("Unable to reach the host");
        } finally {
            try {
            	if (socket != null)
            		socket.close();
            } catch (IOException e) {}
        }
    }

	public static String getFullUrl(Context context, String subPath, boolean useSSL) {
		StringBuffer sb = new StringBuffer();
		sb.append(getBaseUrlSSL(context, useSSL));
		if (subPath != null && !subPath.equals("")) sb.append(subPath);

		return sb.toString();
	}

	public static String getBaseUrlSSL(Context context, boolean useSSL) {
	    String serverHost = PreferenceUtil.getActiveServerFromPreference(context);

	    StringBuffer sb = new StringBuffer();
	    // HTTPS only when the caller asks for it and the stored preference also enables it.
	    // Otherwise plain HTTP.
	    if (useSSL && PreferenceUtil.getUseSSL(context)) {
	    	sb.append("https://");
	    } else {
	    	sb.append("http://");
	    }
	    sb.append(serverHost);
		return sb.toString();
	}
	
	public static String getPrivacyUrl(Context context, boolean useSSL) {
		StringBuffer sb = new StringBuffer();
		sb.append(getBaseUrlSSL(context, useSSL));
		sb.append("/terms/");
		
		return sb.toString();
	}
	
	/**
	 * Draws onto the passed bitmap itself, so it must be mutable. The same instance is returned.
	 */
	public static Bitmap drawModifiedImage(Bitmap bitmap) { 
		Canvas bigCanvas = new Canvas(bitmap); 

		//Create a bitmap 20 pixels high with the width of the original one 
		Bitmap b = Bitmap.createBitmap(bitmap.getWidth(),
				20, Bitmap.Config.ARGB_8888); 
		//Create a new canvas on the 20 pixel strip 
		Canvas c = new Canvas(b); 
		//Clear the strip and create a gradient from opaque white towards transparent white 
		c.drawColor(0x00000000); 
		LinearGradient grad = new LinearGradient( 
				bitmap.getWidth() / 2
				,0 
				,bitmap.getWidth() / 2 
				,20 
				,0xFFFFFFFF 
				,0xFFFFFF 
				,Shader.TileMode.CLAMP 
				); 
		//Create a new paint 
		Paint p = new Paint(); 
		//Fill the drawn shapes 
		p.setStyle(Paint.Style.FILL); 
		//Set the gradient shader 
		p.setShader(grad); 
		//Draw a rectangle on the strip with the gradient specified above 
		c.drawRect(0, 0, bitmap.getWidth(), 
				20
				, p); 

		//Draw the original bitmap and the gradient strip on top of it 
		bigCanvas.drawBitmap(bitmap, 0, 0, null); 
		// The 20 px strip is placed at the top-left corner.
		bigCanvas.drawBitmap(b, 0, 0, null); 
		return bitmap; 
	}
	
	/**
	 * Expects 12 digits starting with the century, "19" or "20". Only format, century and check
	 * digit are tested; the date digits are not.
	 */
	public static boolean validateSwedishPersonalNumber(String personNr) {
		if (personNr == null || personNr.length() != 12 ) {
			return false;
		}
			
		if (!personNr.matches("[0-9]*")) {
			return false;
		}
		
		// Rejects all zeros.
		if (personNr.matches("[0]*")) {
			return false;
		}
		
		if (!(personNr.startsWith("19") || personNr.startsWith("20"))) {
			return false;
		}
		
		// Drops the century and checksums the remaining 10 digits Luhn-style with weights
		// 2,1,2,... For "198112189876": 7+1+2+2+2+8+9+8+5 = 44, plus check digit 6 gives 50, which
		// is valid.
		String pnr = personNr.substring(2, 12);
		int summa = 0;
		for (int i = 1; i < pnr.length(); i++) {
			int digit = pnr.charAt(i - 1) - '0';
			int del = digit * ((i % 2) + 1);
			// A two-digit product adds its digits, e.g. 16 -> 1 + 6 = 7.
			summa += (del > 9) ? (1 + (del % 10)) : del; 
		}
		int controlDigit = pnr.charAt(9) - '0';
		summa = summa + controlDigit;
		if (summa % 10 != 0) {
			return false;
		}
		
		return true;
	}
	
	public static String formatPhoneNumber(String phone, Context context) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		String formattedNumber = phone;
		try {
			com.google.i18n.phonenumbers.Phonenumber.PhoneNumber phoneNumberProto = 
					phoneUtil.parse(phone, PreferenceUtil.getCountryCode(context));
			formattedNumber = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			// On parse failure the input is returned unchanged.
			logger.warn("NumberParseException was thrown: " + e.toString());
		}
		
		return formattedNumber;
	}
}
