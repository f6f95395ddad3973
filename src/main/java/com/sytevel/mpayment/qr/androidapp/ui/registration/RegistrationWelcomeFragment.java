/*
 * Shows the first registration screen: it downloads a JSON list of country servers in the
 * background, fills a spinner with them, and on continue stores the chosen country and the
 * agreement choice before opening RegistrationActivity. onCreate starts a RequestTask against the
 * server list URL, and its result goes to parseJSONResponse, which builds the CountrySettings
 * entries, restores the last saved country and reveals the spinner and agreement controls. A
 * connectivity receiver cancels the task while offline and restarts it when the network returns.
 * The isCountryListFetched flag gates the receiver, the continue button and the view rebuild in
 * onCreateView. A hidden six-touch sequence on the logo switches the list URL to a demo one and
 * back, then restarts the fetch.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectivityMgr;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.AndroidUtils;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;
import com.sytevel.mpayment.qr.androidapp.utils.JSONUtils;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RegistrationWelcomeFragment extends SherlockFragment {

    private static final Logger logger = Logger.getLogger(RegistrationWelcomeFragment.class);
    private Button startButton;
    private Bundle bundle;
    /**
     * Set true only after parseJSONResponse has filled countrySettings and the spinner. While it
     * is false, the receiver reacts to network changes, continue clicks are ignored and
     * onCreateView shows the loader.
     */
    private boolean isCountryListFetched = false;
    /**
     * Index into countrySettings of the chosen country. Being static, it can be read by the static
     * SpinnerAdapter for the dropdown check icon, and it keeps its value across instances of this
     * fragment within the process.
     */
    private static int selectedItemPosition;
    private Spinner spinner;
    private SpinnerAdapter adapter;
    private LinearLayout spinnerProgressView;
    private ProgressBar spinnerProgressBar;
    private ImageView warningIcon;
    private TextView spinnerProgressText;
    /**
     * Built by parseJSONResponse in server list order; spinner positions index directly into it.
     */
    private CountrySettings[] countrySettings;
    /**
     * Current fetch. A new task is created whenever a cancelled one must run again, since an
     * AsyncTask instance can execute only once.
     */
    private RequestTask requestTask;
    private BroadcastReceiver networkStateReceiver;
    private ImageView seqrLogo;
    /**
     * Raw text of the last parse attempt. onCreateView checks it for non-null, together with
     * isCountryListFetched, before rebuilding the spinner from stored state.
     */
    private String responseString = null;
    private CheckBox agreeCheckBox;
    private TextView agreeLinkText;
    /**
     * URL the RequestTask fetches; the logo tap sequence swaps it between the normal list URL and
     * the demo one.
     */
    private String configServerAddress;
    /**
     * Ordered logo regions that must be touched in turn. easterEggCodeIndex is the next expected
     * step and easterEggLastCodeTime the time of the previous touch.
     */
    private ArrayList<RectF> easterEggCode = new ArrayList<RectF>(5);
    private int easterEggCodeIndex;
    private long easterEggLastCodeTime;
    /**
     * Longest gap in milliseconds between touches before the sequence starts over.
     */
    private static int MAX_TAP_DELAY_IN_MS = 3000;
    /**
     * Written by getCountrySettingsFromServer on the background thread and read by RequestTask
     * when it finds itself cancelled.
     */
    private HttpGet httpGet;


    /**
     * Registers the connectivity receiver, which onDestroy unregisters, and starts the first fetch
     * once per fragment instance. onCreateView may run again later; it only redraws from the
     * stored state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("OnCreate");
        super.onCreate(savedInstanceState);
        bundle = getArguments() != null ? getArguments() : new Bundle();
        isCountryListFetched = false;
        networkStateReceiver = networkStateReceiver();
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        getSherlockActivity().registerReceiver(networkStateReceiver, filter);
        configServerAddress = getUrlToFetchServers();
        requestTask = new RequestTask();
        requestTask.execute(configServerAddress);

    }

    /**
     * Splits the logo into three equal-width columns spanning the screen width and the logo's
     * layout-param height, then appends the sequence left, middle, right, left, left, middle. On a
     * 1080 px wide screen each column is 360 px wide, so a touch at x = 500 falls in the middle
     * column. The columns are compared with the view-relative touch coordinates in
     * logoTouchListener.
     */
    private void initEasterEgg(View view) {
        float sectionHeight = view.getLayoutParams().height;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        float screenWidth = displaymetrics.widthPixels;
        float sectionWidth = screenWidth/3;
        logger.debug("sectionHeight: " + sectionHeight + ", sectionWidth: " + sectionWidth);

        float topLeftPoint = 0;
        RectF RectA = new RectF(sectionWidth*0, topLeftPoint,
                sectionWidth*1, sectionHeight);
        RectF RectB = new RectF(sectionWidth*1, topLeftPoint,
                sectionWidth*2, sectionHeight);
        RectF RectC = new RectF(sectionWidth*2, topLeftPoint,
                sectionWidth*3, sectionHeight);

        easterEggCode.add(RectA);
        easterEggCode.add(RectB);
        easterEggCode.add(RectC);
        easterEggCode.add(RectA);
        easterEggCode.add(RectA);
        easterEggCode.add(RectB);
        // Starts at the first step with the clock set to now, so the first touch is timed from
        // setup.
        easterEggCodeIndex = 0;
        easterEggLastCodeTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_welcome_layout, container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

        TextView welcomeText = (TextView) view.findViewById(R.id.welcome_text);
        ThemeManager.getInstance().apply(welcomeText, ThemeManager.THEME_STYLE_THIN_FONT);

        seqrLogo = (ImageView) view.findViewById(R.id.seqr_logo);
        initEasterEgg(seqrLogo);
        seqrLogo.setOnTouchListener(logoTouchListener());

        startButton = (Button) view.findViewById(R.id.button_continue);
        startButton.setOnClickListener(startObserver());

        spinner = (Spinner) view.findViewById(R.id.spinner);
        spinnerProgressView = (LinearLayout) view.findViewById(R.id.spinnerProgressView);
        spinnerProgressBar = (ProgressBar) view.findViewById(R.id.spinnerProgressBar);
        spinnerProgressText = (TextView) view.findViewById(R.id.spinnerProgressText);
        warningIcon = (ImageView) view.findViewById(R.id.warning_icon);
        PreferenceUtil.activationBackPressed = false;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int screenHeight = displaymetrics.heightPixels;
        // Sizes the logo to a quarter of the screen height, e.g. 480 px on a 1920 px tall display.
        seqrLogo.getLayoutParams().height = screenHeight/4;

        agreeCheckBox = (CheckBox) view.findViewById(R.id.agree_checkbox);
        // Restores the stored agreement choice, which the continue button writes on every accepted
        // press.
        agreeCheckBox.setChecked(PreferenceUtil.isEulaAccepted(getSherlockActivity().
                getApplicationContext()));
        agreeLinkText = (TextView) view.findViewById(R.id.agree_link_text);

        SpannableString content = new SpannableString(agreeLinkText.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        agreeLinkText.setText(content);
        agreeLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the terms link from the selected country's host name plus the terms path.
                // It depends on countrySettings being filled, and the link text stays disabled
                // until then.
                CountrySettings selectedCountry = countrySettings[selectedItemPosition];
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://" + selectedCountry.hostName
                                + "/terms/")));
            }
        });

        // The agreement controls stay disabled until the country list is present.
        agreeCheckBox.setEnabled(isCountryListFetched);
        agreeLinkText.setEnabled(isCountryListFetched);
        if (!isCountryListFetched) {
            //info show spinner loader only when it needs to.
            showSpinnerLoader();
        } else if (responseString != null) {
            // Reached when the view is recreated after a successful fetch. The existing adapter,
            // the countries and the static selection are reused, and no new request is made.
            if (adapter == null) {
                adapter = new SpinnerAdapter(getSherlockActivity(), countrySettings);
            }
            spinner.setAdapter(adapter);
            // true animates the move to the restored position, unlike the false used in
            // parseJSONResponse.
            spinner.setSelection(selectedItemPosition, true);
            spinner.setOnItemSelectedListener(spinnerItemSelectedListener());
            spinnerProgressView.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            startButton.setEnabled(true);
        }
        return view;
    }

    /**
     * cancel(true) interrupts the background thread, so a retry wait ends early. The loop then
     * sees isCancelled, aborts httpGet and ends.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /**
     * Advances through the tap sequence on each touch event whose point lies in the expected
     * column. It resets on a miss or after more than three seconds since the previous touch.
     * Completing all six steps toggles demo mode, re-registers the receiver and restarts the fetch
     * against the new URL. Returns false so the touch is not consumed.
     */
    private View.OnTouchListener logoTouchListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float pointX = event.getX();
                float pointY = event.getY();

                long currentTime = System.currentTimeMillis();
                long tapDelay = currentTime - easterEggLastCodeTime;
                int easterEggArraySize = easterEggCode.size();

                //reset the index; each tap should be within delay to continue
                if (easterEggCodeIndex >= easterEggArraySize ||
                        tapDelay > MAX_TAP_DELAY_IN_MS) {
                    easterEggCodeIndex = 0;
                }
                // Every touch, hit or miss, restarts the delay clock.
                easterEggLastCodeTime = currentTime;

                RectF expectedRectF = easterEggCode.get(easterEggCodeIndex);
                if (expectedRectF.contains(pointX, pointY)) {
                    easterEggCodeIndex++;
                } else {
                    // A miss restarts from the first step; the missed touch itself is not
                    // rechecked as a first step.
                    easterEggCodeIndex = 0;
                }

                if (easterEggCodeIndex == easterEggArraySize) {
                    easterEggCodeIndex = 0;
                    // Marks the list as unfetched so the receiver and the continue button treat
                    // the screen as loading again.
                    isCountryListFetched = false;
                    getSherlockActivity().unregisterReceiver(networkStateReceiver);
                    final String demoServerAddress =
                            "https://demo.config.example/globalconf/serverlist";
                    final String MODE_ON_MSG = "Demo ON";
                    final String MODE_OFF_MSG = "Demo OFF";
                    String modeMsg;

                    // Any URL other than the demo one switches to demo; the demo one switches
                    // back.
                    if (!configServerAddress.equals(demoServerAddress)) {
                        modeMsg = MODE_ON_MSG;
                        Toast toast = Toast.makeText(getSherlockActivity(), modeMsg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        configServerAddress = demoServerAddress;

                    } else {
                        modeMsg = MODE_OFF_MSG;
                        Toast toast = Toast.makeText(getSherlockActivity(), modeMsg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                        toast.show();
                        if (getSherlockActivity() != null) {
                            // Leaving demo mode first writes the active server from
                            // CommonUtil.retrieveActiveServer back to preferences, then rebuilds
                            // the list URL through getUrlToFetchServers.
                            PreferenceUtil.setActiveServerInPreference(
                                    getSherlockActivity(), CommonUtil.retrieveActiveServer(getSherlockActivity()));
                        }
                        configServerAddress = getUrlToFetchServers();
                        logger.debug("Url to fetch servers: " + configServerAddress);
                    }

                    IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                    getSherlockActivity().registerReceiver(networkStateReceiver, filter);

                    showSpinnerLoader();
                    // A cancelled AsyncTask reports to onCancelled instead of onPostExecute, so
                    // the old task's list is never parsed after the switch.
                    if (requestTask != null) {
                        requestTask.cancel(true);
                    }
                    requestTask = new RequestTask();
                    requestTask.execute(configServerAddress);
                }
                return false;
            }
        };
    }
    @Override
    public void onResume() {
        //disable connectivity manager during registration
        ConnectivityMgr.getInstance().setEnabled(false);
        super.onResume();
        logger.debug("Is Country List Fetched? "+ isCountryListFetched);
    }

    /**
     * Pairs with the registration in onCreate; the activity is still attached at this point of the
     * lifecycle.
     */
    @Override
    public void onDestroy() {
        getSherlockActivity().unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }
    /**
     * Acts only while the list is not yet fetched. On connection it shows the loading state and
     * starts a new task only if the current one was cancelled, so a running fetch is not
     * duplicated. On loss it cancels the task and shows the no-network warning, which the next
     * connection event turns back into a restart.
     */
    private BroadcastReceiver networkStateReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.debug("Network State Changed");
                boolean haveNetworkConnection = AndroidUtils.haveNetworkConnection(
                        getSherlockActivity().getApplicationContext());
                logger.debug("Have Network Connection? " + haveNetworkConnection);
                if (!isCountryListFetched) {
                    if (haveNetworkConnection) {
                        showProgressView();
                        if (requestTask.isCancelled()) {
                            requestTask = new RequestTask();
                            requestTask.execute(configServerAddress);
                        }
                    } else {
                        requestTask.cancel(true);
                        showWarningView();
                    }
                }
            }
        };
    }

    /**
     * Ignores clicks until the list is fetched. The chosen country is saved before the agreement
     * check, so it is stored even when the box is unchecked. A checked box records acceptance and
     * opens RegistrationActivity; otherwise refusal is recorded and an alert asks for agreement.
     */
    private View.OnClickListener startObserver() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               if (!isCountryListFetched) return;

                //save selected country details
                CountrySettings selectedCountry = (CountrySettings) adapter.getItem(selectedItemPosition);
                saveSelectedCountry(selectedCountry);

                if (agreeCheckBox.isChecked()) {
                    PreferenceUtil.saveEulaAccepted(getSherlockActivity().getApplicationContext());
                    gotToRegistrationActivity();
                } else {
                    PreferenceUtil.saveEulaNotAccepted(getSherlockActivity().getApplicationContext());
                    showAlertDialog("", getString(R.string.agree_to_continue_text));
                }

            }
        };

    }

    private void gotToRegistrationActivity() {
        Intent intent = new Intent(getSherlockActivity(),RegistrationActivity.class);
        startActivity(intent);
    }

    /**
     * OK only dismisses the dialog. A failure to show it is logged rather than thrown.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
        errorBox.setTitle(title);
        errorBox.setMessage(message);

        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              //Do nothing
            }
        });
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.warn("Exception in showing dialog: "+ e.getMessage());
        }
    }
    /**
     * Loading state of the loader row: progress bar shown, warning icon hidden, loading text.
     */
    private void showProgressView() {
        spinnerProgressBar.setVisibility(View.VISIBLE);
        warningIcon.setVisibility(View.GONE);
        spinnerProgressText.setText(R.string.loading_loader);
    }

    /**
     * Offline state of the loader row: progress bar hidden, warning icon shown, no-network text.
     */
    private void showWarningView() {
        spinnerProgressBar.setVisibility(View.GONE);
        warningIcon.setVisibility(View.VISIBLE);
        spinnerProgressText.setText(R.string.download_config_no_network);
    }

    /**
     * Returns false when the text is not a JSON object or has no server_list array, and
     * RequestTask then shows the retry dialog. Otherwise each entry becomes a CountrySettings in
     * array order, the saved country id picks the initial position, and the spinner, agreement
     * controls and continue button are revealed. When no activity is attached, nothing is built
     * and true is returned.
     */
    @SuppressWarnings("unchecked")
    public boolean parseJSONResponse(String responseText) {
        // Stored before parsing, so it is non-null even when parsing fails; isCountryListFetched
        // still guards the rebuild in onCreateView.
        responseString = responseText;
        JSONParser parser = new JSONParser();
        if (getSherlockActivity() != null) {
            JSONObject responseJSONObject;
            try {
                responseJSONObject = (JSONObject) parser.parse(responseText);
            } catch (ParseException | ClassCastException e) {
                logger.error("Parse Exception: " + e.getMessage());
                return false;
            }

            JSONArray serverList = (responseJSONObject == null) ? null
                    : JSONUtils.optArray(responseJSONObject, "server_list");
            if (serverList == null) {
                return false;
            }

            CountrySettings server;
            String id, name, countryCode, phoneCountryCode;
            //info on each retry try selecting the previous selection
            int i = 0, selectedCountryPosition = 0;

            //get saved country id
            SharedPreferences settings = getSherlockActivity().getSharedPreferences(
                    "appPrefFile", Context.MODE_PRIVATE);
            // Same preference file and key that saveSelectedCountry writes, so a retry or relaunch
            // reselects the last saved country.
            String selectedCountryId = settings.getString(PreferenceUtil.CountryPreference.APP_LOCALE_ID, null);
            logger.debug("selectedCountryId: " + selectedCountryId);

            //get all available countries here
            int entriesSize = serverList.size();
            countrySettings = new CountrySettings[entriesSize];

            for (Object item : serverList) {
                JSONObject serverObj = (JSONObject)item;
                // Missing fields default to empty strings; only introductionUrl defaults to null.
                id = JSONUtils.optString(serverObj, "id", "");
                name = JSONUtils.optString(serverObj, "name", "");
                String hostname = JSONUtils.optString(serverObj, "hostname", "");
                countryCode = JSONUtils.optString(serverObj, "countryCode", "");
                phoneCountryCode = JSONUtils.optString(serverObj, "phoneCountryCode", "");
                String personalIdType = JSONUtils.optString(serverObj, "personIdType", "");
                String iconURL = JSONUtils.optString(serverObj, "iconURL", "");
                String wizardType = JSONUtils.optString(serverObj, "wizardType", "");
                String introductionUrl = JSONUtils.optString(serverObj, "introductionUrl", null);
                server = new CountrySettings(id, name, hostname, countryCode,
                        phoneCountryCode, personalIdType, iconURL,
                        wizardType, introductionUrl);

                countrySettings[i] = server;
                logger.debug(id);
                // If the saved id is in the third entry, the position becomes 2; with no match it
                // stays 0, the first entry. With duplicate ids the last match wins, since the loop
                // runs to the end.
                if (selectedCountryId != null && id.equals(selectedCountryId)) {
                    selectedCountryPosition = i;
                }
                i++;
            }

            selectedItemPosition = selectedCountryPosition;
            adapter = new SpinnerAdapter(getSherlockActivity(), countrySettings);
            spinner.setAdapter(adapter);
            // false selects the position without animation.
            spinner.setSelection(selectedItemPosition, false);
            spinner.setOnItemSelectedListener(spinnerItemSelectedListener());
            spinnerProgressView.setVisibility(View.GONE);
            // Set only after the adapter and views are in place, since the receiver and the
            // continue button check it.
            isCountryListFetched = true;
            startButton.setEnabled(true);
            agreeCheckBox.setEnabled(true);
            agreeLinkText.setEnabled(true);
            spinner.setVisibility(View.VISIBLE);
            // The controls are made visible at once and faded in. The end listener repeats the
            // visibility change only if an activity is attached and the fragment is still active.
            Animation fadeInAnimation = AnimationUtils.loadAnimation(getSherlockActivity(),
                    R.anim.fade_in);

            fadeInAnimation.reset();

            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (getSherlockActivity() != null &&
                            AndroidUtils.isFragmentActive(
                                    RegistrationWelcomeFragment.this)) {
                        agreeCheckBox.setVisibility(View.VISIBLE);
                        agreeLinkText.setVisibility(View.VISIBLE);
                    }
                }
            });
            agreeCheckBox.setVisibility(View.VISIBLE);
            agreeLinkText.setVisibility(View.VISIBLE);

            // clearAnimation drops any earlier fade before the same animation is attached to both
            // views.
            agreeCheckBox.clearAnimation();
            agreeCheckBox.setAnimation(fadeInAnimation);
            agreeLinkText.clearAnimation();
            agreeLinkText.setAnimation(fadeInAnimation);
        }
        return true;
    }
    /**
     * Keeps the static selectedItemPosition in step with the spinner. The continue button, the
     * terms link and the dropdown check icon all read it.
     */
    private AdapterView.OnItemSelectedListener spinnerItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                selectedItemPosition = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Cancels the current task first, so the OK handler's isCancelled check passes and a fresh
     * task retries the same URL. Reached after RequestTask gives up on its attempts, or when a
     * downloaded list fails to parse.
     */
    private void showNoNetworkError() {
        requestTask.cancel(true);
        AlertDialog.Builder errorBox = new AlertDialog.Builder(getSherlockActivity());
        errorBox.setMessage(getSherlockActivity().getString(R.string.download_config_retry_error));
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //retry
                if (requestTask.isCancelled()) {
                    requestTask = new RequestTask();
                    requestTask.execute(configServerAddress);
                }
            }
        });
        try {
            errorBox.show();
        } catch (Exception e) {
            logger.warn("Exception in showing dialog: "+ e.getMessage());
        }
    }

    /**
     * The host part comes from CommonUtil.getFullUrl; only the path is fixed here.
     */
    private String getUrlToFetchServers() {
        String fullUrl = CommonUtil.getFullUrl(getSherlockActivity(),
               "/globalconf/serverlist", true);
        logger.debug("URL to fetch the servers: " + fullUrl);
        return fullUrl;
    }

    //info not used. builds the server list url from the active server
    private String getDefaultUrlToFetchServers() {
       String server = CommonUtil.retrieveActiveServer(getSherlockActivity());
        return "https://" + server + "/globalconf/serverlist";
    }

    /**
     * Performs one blocking GET with a 3000 ms connect timeout and a 2000 ms read timeout, and
     * returns the body as a string on HTTP 200. Any other status closes the body stream and throws
     * an IOException with the reason phrase. RequestTask counts that as a failed attempt, the same
     * as a timeout.
     */
    private String getCountrySettingsFromServer(String serverUri)
            throws IOException, ClientProtocolException {
        //kept in a field so that a cancelled task can abort it
        httpGet = new HttpGet(serverUri);
        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 2000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        String responseString = null;
        HttpResponse response;
        logger.debug("URI: " + serverUri);
        response = httpClient.execute(httpGet);

        int statusCode = response.getStatusLine().getStatusCode();
        logger.debug("StatusCode: "+ statusCode);
        if (statusCode == HttpURLConnection.HTTP_OK) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();
            // ByteArrayOutputStream.toString decodes with the platform default charset.
            responseString = out.toString();
            logger.debug(responseString);
        } else {
            //Closes the connection.
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            content.close();
            throw new IOException(response.getStatusLine().getReasonPhrase());
        }
        return responseString;
    }

    /**
     * Shows one row per CountrySettings, with its name and an icon that ImageLoader loads from the
     * entry's URL. Collapsed and dropdown rows share one layout and ViewHolder. Dropdown rows also
     * get a row background and a check icon, which is active only at the position equal to the
     * fragment's static selection.
     */
    public static class SpinnerAdapter extends BaseAdapter {

        private Context context;
        private Drawable listRowSelectedDrawable;
        private Drawable listRowUnselectedDrawable;
        private CountrySettings[] servers;
        public SpinnerAdapter(Context context, CountrySettings[] servers) {
            this.context = context;
            this.servers = servers;
            // Both check drawables are loaded once here and reused for every row.
            this.listRowSelectedDrawable = context.getResources().getDrawable(R.drawable.icon_spinner_active);
            this.listRowUnselectedDrawable = context.getResources().getDrawable(R.drawable.icon_spinner_inactive);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent, false);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent,
                                  boolean isDropdownView) {
            ViewHolder viewHolder = null;
            // A recycled row carries its ViewHolder in its tag, so view lookups happen only when a
            // row is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.registration_country_selection_row,
                        parent, false);
                ThemeManager.getInstance().applyDefaults(convertView, ThemeManager.THEME_STYLE_DEFAULT);

                viewHolder = new ViewHolder();
                viewHolder.country = (TextView) convertView.findViewById(R.id.country_name);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                viewHolder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            viewHolder.country.setText(servers[position].name);
            ImageLoader.getInstance().loadImage(servers[position].iconUrl,
                    viewHolder.icon, null, true);
            // Only dropdown rows show and set the check icon.
            if (isDropdownView) {
                convertView.setBackgroundResource(R.drawable.spinner_row_style);
                viewHolder.selectedIcon.setVisibility(View.VISIBLE);
                if (position == selectedItemPosition) {
                    viewHolder.selectedIcon.setImageDrawable(listRowSelectedDrawable);
                } else {
                    viewHolder.selectedIcon.setImageDrawable(listRowUnselectedDrawable);
                }
            }
            return convertView;
        }
        @Override
        public int getCount() {
            return servers.length;
        }
        @Override
        public Object getItem(int position) {
            return servers[position];
        }
        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        static class ViewHolder {
            TextView country;
            ImageView icon;
            ImageView selectedIcon;
        }
    }

    /**
     * Fetches the list off the UI thread with retries, then hands a non-null body to
     * parseJSONResponse on the UI thread.
     */
    class RequestTask extends AsyncTask<String, String, String> {
        private static final int WAIT_TIME_IN_MS = 5000;

        @Override
        protected String doInBackground(String... uri) {
            String responseString = null;
            int retry = 0;
            boolean done = false;
            // Each failure increments retry and waits 5000 ms. Once retry reaches 5 with an
            // activity attached, the no-network dialog is posted and null is returned: five
            // attempts with four waits, 20 s of sleeping plus request time. While no activity is
            // attached, the loop keeps retrying without that limit.
            while (!done) {
                logger.debug("Retry: " + retry);
                try {
                    String serverUri = uri[0];
                    logger.debug("isCancelled: "+ isCancelled() + ", serverUri: " + serverUri);
                    // A cancelled task aborts the request held in httpGet and ends with a null
                    // result instead of fetching.
                    if (isCancelled()) {
                        if (httpGet != null) {
                            httpGet.abort();
                        }
                    } else {
                        responseString = getCountrySettingsFromServer(serverUri);
                    }
                    done = true;
                } catch (Exception e) {
                    retry++;
                    //keep retrying while the fragment has no activity attached
                    if (retry < 5 || getSherlockActivity() == null) {
                        // cancel(true) interrupts this sleep. The InterruptedException sends the
                        // loop back to the top, where isCancelled ends it.
                        try {
                            Thread.sleep(WAIT_TIME_IN_MS);
                        } catch (InterruptedException ie) {
                            //doing nothing here
                            continue;
                        }
                    } else {
                        // Dialogs must be built on the main thread, so showNoNetworkError is
                        // posted there.
                        getSherlockActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNoNetworkError();
                            }
                        });
                        return responseString;
                    }
                }
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                logger.debug(result);
                if (!parseJSONResponse(result)) {
                    showNoNetworkError();
                }
            }
        }
    }

    /**
     * One server_list entry. parseJSONResponse fills it from the JSON and saveSelectedCountry
     * copies it to preferences; hostName also builds the terms link and becomes the active server.
     */
    private class CountrySettings {
        String id;
        String name;
        String hostName;
        String countryCode;
        String phoneCountryCode;
        String personalIdType;
        String iconUrl;
        String wizardType;
        String introductionUrl;
        public CountrySettings(String id, String name, String hostName, String countryCode,
                String phoneCountryCode, String personalIdType, String iconUrl,
                String wizardType, String introductionUrl) {
            this.id = id;
            this.name = name;
            this. hostName = hostName;
            this.countryCode = countryCode;
            this.phoneCountryCode = phoneCountryCode;
            this.personalIdType = personalIdType;
            this.iconUrl = iconUrl;
            this.wizardType = wizardType;
            this.introductionUrl = introductionUrl;
        }
    }

    /**
     * Writes every field of the chosen entry under the CountryPreference keys in appPrefFile, the
     * file parseJSONResponse reads the id from. commit writes synchronously, so the values are
     * stored before RegistrationActivity is started. The entry's host name then becomes the active
     * server. Nothing is saved when no activity is attached.
     */
    private void saveSelectedCountry(CountrySettings countrySettings) {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            SharedPreferences settings = activity.getSharedPreferences(
                    "appPrefFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PreferenceUtil.CountryPreference.APP_LOCALE_ID, countrySettings.id);
            editor.putString(PreferenceUtil.CountryPreference.APP_LOCALE_NAME, countrySettings.name);
            editor.putString(PreferenceUtil.CountryPreference.APP_LOCALE_HOST_NAME, countrySettings.hostName);
            editor.putString(PreferenceUtil.CountryPreference.APP_LOCALE_COUNTRY_CODE, countrySettings.countryCode);
            editor.putString(PreferenceUtil.CountryPreference.APP_LOCALE_PHONE_COUNTRY_CODE,
                    countrySettings.phoneCountryCode);
            editor.putString(PreferenceUtil.CountryPreference.APP_LOCALE_PERSONAL_ID_TYPE,
                    countrySettings.personalIdType);
            editor.putString(PreferenceUtil.CountryPreference.APP_LOCALE_ICON_URL, countrySettings.iconUrl);
            editor.putString(PreferenceUtil.CountryPreference.APP_LOCALE_WIZARD_TYPE, countrySettings.wizardType);
            editor.putString(PreferenceUtil.CountryPreference.APP_LOCALE_INTRODUCTION_URL,
                    countrySettings.introductionUrl);
            editor.commit();
            //save selected server
            PreferenceUtil.setActiveServerInPreference(activity, countrySettings.hostName);
        }
    }

    /**
     * Hides the agreement controls and the spinner and shows the loader row; parseJSONResponse
     * reverses each of these. The continue button is left enabled, and its click handler ignores
     * presses until isCountryListFetched is true.
     */
    private void showSpinnerLoader() {
        agreeCheckBox.setVisibility(View.INVISIBLE);
        agreeLinkText.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.GONE);
        spinnerProgressView.setVisibility(View.VISIBLE);
        startButton.setEnabled(true);
    }

}
