/*
 * Drives a screen where the user picks how to verify their identity before applying for a payment
 * account, then carries out that choice against the payment server. onCreate reads the chosen
 * creditor entry from AccountChoiceManager and builds one list row for each supported method,
 * recording each row's index so clicks can be routed. The mobile path asks the server for a
 * self-authorization, opens the external identification app with the returned launch URL, and on
 * the next onResume queries that authorization before applying for accounts with its key. The
 * letter path applies for accounts directly; the third path hands off to AccountAddBankIDFragment.
 * Server callbacks record the outcome in shared preferences and show AccountCreditorDoneFragment,
 * reusing the one shared bundle for its arguments.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevel.mpayment.paymentbroker.PaymentBrokerBasics;
import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.comm.ConnectionClientFactory;
import com.sytevel.mpayment.qr.androidapp.comm.IServerConnection;
import com.sytevel.mpayment.qr.androidapp.data.SQLManager;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceManager;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceType;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.block.FailedPinBlockActivity;
import com.sytevel.mpayment.qr.androidapp.ui.components.ProgressView;
import com.sytevel.mpayment.qr.androidapp.ui.payment.IScanFragmentListener;
import com.sytevel.mpayment.qr.androidapp.ui.payment.PaymentActivity;
import com.sytevel.mpayment.qr.androidapp.utils.AppSettings;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;
import com.sytevel.mpayment.qr.androidapp.utils.PaymentUtil;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the callback for the three server requests it starts, so every result arrives
 * through the on...Done, on...Failed and onAccount... methods below.
 */
public class AccountCreditorChoiceListActivity extends BaseActivity implements IServerConnection.ApplyForAccountsCallback,
        IServerConnection.CreateSelfAuthorizationCallback, IServerConnection.QuerySelfAuthorizationCallback,
        IScanFragmentListener
{
    private static final Logger logger = Logger.getLogger(AccountCreditorChoiceListActivity.class);
    /**
     * Optional subscriber identifier from the launching intent; when non-null it is sent as
     * SUBSCRIBERID in both self-authorization and account requests.
     */
    private String personNo = null;
    private boolean isActive;
    String[] bankNameArray;
    private IServerConnection connectionClient;
    private ProgressView progressView;
    /**
     * Key returned by the create-self-authorization call; onResume uses it to query the
     * authorization, and the mobile account request sends it as AUTHORIZATION_REFERENCE.
     */
    private String authKey;
    /**
     * Holds the launch extras, or an empty bundle if there were none. The same instance is later
     * filled with extra keys and passed as arguments to every fragment this activity opens, so
     * those fragments also see the original extras.
     */
    private Bundle bundle;
    private String errorLabel;
    /**
     * True from the moment the external app is launched until an error resets it or the activity
     * is destroyed; while true, onResume queries the pending authorization.
     */
    private boolean bankIdCalled = false;
    /**
     * Marks which path started the current request: true for the letter option, false for the
     * mobile option.
     */
    private boolean sendLetterClicked;
    private ListView listView;
    private boolean isPressed = false;//To prevent double tapping.
    /**
     * Set once an account is granted so that later onResume calls do not query the authorization
     * again.
     */
    private boolean isAccountGranted = false;
    /**
     * Index of the selected creditor entry in AccountChoiceManager's payment choice list; every
     * language lookup in this class uses it.
     */
    private int position;
    private boolean isMoblieBankIdSupported = false;
    private boolean isLetterSupported = false;
    private boolean isBankIdSupported = false;
    /**
     * Row index of each option in the list, or -1 when that option is not shown. ListView
     * positions are never negative, so an absent option can never match a click.
     */
    private int mobileBankIdPoisition= -1;
    private int letterPoisition = -1;
    private int bankIdPoisition = -1;
    private AccountChoiceManager accountChoiceManager;
    private static Drawable loadLogoDrawable;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_invoice_account_list);
        View layout = findViewById(android.R.id.content);
        ThemeManager.getInstance().applyDefaults(layout, ThemeManager.THEME_STYLE_DEFAULT);
        accountChoiceManager = AccountChoiceManager.getInstance();
        // Rows and callbacks depend on these views and the connection client, so all of them are
        // set up before the adapter and click listener below.
        loadLogoDrawable = getResources().getDrawable(R.drawable.loadingicon);
        Intent intent = getIntent();
        // With no extras, getString gives a null personNo and getInt gives position 0, so the
        // first choice entry is used.
        if(intent.getExtras() != null) {
            bundle = intent.getExtras();
        } else {
            bundle = new Bundle();
        }
        personNo = bundle.getString("personNo");
        position = bundle.getInt("position");
        logger.debug("Position: " + position);
        // Throws if position is outside the choice list. Each flag below is true only for a value
        // of "true", ignoring case; a missing parameter gives null, which parses as false.
        AccountChoiceType accountChoiceType = AccountChoiceManager.getInstance().getPaymentAccountChoiceList().get(position);
        isMoblieBankIdSupported = Boolean.parseBoolean(accountChoiceType.getParameters().get("mbankid_supported"));
        String isLetterSupportedString = accountChoiceType.getParameters().get("letter_supported");
        isLetterSupported = Boolean.parseBoolean(isLetterSupportedString);
        isBankIdSupported = Boolean.parseBoolean(accountChoiceType.getParameters().get("bankid_supported"));
        logger.debug("Is Letter Supported String? : " + isLetterSupportedString);
        logger.debug("Is Letter Supported? : " + isLetterSupported);
        TextView headerText = (TextView) findViewById(R.id.title_invoice_options);
        headerText.setText(accountChoiceManager.getLanguageValue(position, "select_id_method_prompt"));
        progressView = (ProgressView) findViewById(R.id.progress_view);
        errorLabel = (String)getText(R.string.android_label_error);
        listView = (ListView) findViewById(R.id.invoice_account_list);
        connectionClient = ConnectionClientFactory.getClient(this);
        List<AccountType> accountChoices = new ArrayList<AccountType>();
        // This local counter shadows the position field. It counts the rows added so far, while
        // this.position still indexes the choice list.
        int position = 0;
        // Rows are added in the fixed order mobile, letter, third option. For example, with only
        // letter and the third option supported, the letter row gets index 0 and the third option
        // gets index 1, and mobileBankIdPoisition stays -1.
        if(isMoblieBankIdSupported) {
            String label = accountChoiceManager.getLanguageValue(this.position, "id_type_mobile_bankid");
            String description = accountChoiceManager.getLanguageValue(this.position, "id_desk_mobile_bankid");
            accountChoices.add(new AccountType("0", label, description, R.drawable.logo_bank_id));
            mobileBankIdPoisition = position;
            position++;
        }
        if(isLetterSupported) {
            String label = accountChoiceManager.getLanguageValue(this.position, "id_type_registered_residence");
            String description = accountChoiceManager.getLanguageValue(this.position, "text_send_letters_description");
            accountChoices.add(new AccountType("1", label, description, R.drawable.logo_envelope));
            letterPoisition = position;
            position++;
        }
        if(isBankIdSupported) {
            String label = accountChoiceManager.getLanguageValue(this.position, "id_type_bankid");
            String description = accountChoiceManager.getLanguageValue(this.position, "id_desc_bankid");
            accountChoices.add(new AccountType("2", label, description, R.drawable.logo_e_leg));
            bankIdPoisition = position;
            position++;
        }
        listView.setAdapter(new InvoiceAccountListAdapter(this, accountChoices));
        // Routes by row index, not by the choiceId stored in each AccountType.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                logger.debug("Item clicked: " + id);
                if (position == mobileBankIdPoisition) {
                    requestForMobileBankId();
                } else if(position == letterPoisition) {
                    requestForLetter();
                } else if(position == bankIdPoisition) {
                    // Only this path is guarded against a double tap, because each tap would push
                    // another fragment. The flag is cleared in onResume and onBackPressed.
                    if (isPressed) {
                        return;
                    } else {
                        isPressed = true;//BankId clicked
                    }
                    requestForBankId();
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        logger.debug("onBackPressed");
        // Clears the double-tap guard so the fragment option can be opened again after leaving the
        // fragment.
        isPressed = false;//Enable back button in all fragments
        // The done fragment is looked up by the tag it was added with. Back is swallowed only
        // while it shows a success, so the user cannot step back into the application flow after
        // an account was granted; a denial screen can still be left.
        AccountCreditorDoneFragment doneFragment = (AccountCreditorDoneFragment) getSupportFragmentManager().findFragmentByTag(AccountCreditorDoneFragment.class.getName());
        if (doneFragment != null) {
            if (doneFragment.isVisible() && doneFragment.isSuccess()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        logger.debug("onResume");
        // isActive lets later server callbacks commit fragment transactions.
        isPressed = false;//When resume enable back button
        isActive = true;
        // Logs the scheme, host and first path segment of any data URI on the intent, without
        // changing any state.
        checkLaunchedFromURIScehme();
        // Resuming after the external app returns, with bankIdCalled true, authKey set and no
        // account granted yet, starts the authorization query. A later resume after a grant skips
        // it because isAccountGranted is then true.
        if (bankIdCalled && authKey != null && !isAccountGranted) {
            //When return from the BankId app query with the authKey
            callServerForQuerySelfAuthorization(authKey);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing the flag and isActive keeps late callbacks from starting a query or committing
        // a fragment, and cancelling stops any pending requests.
        bankIdCalled = false;
        isActive = false;
        if (connectionClient != null)
        {
            connectionClient.cancelOngoingRequests();
        }
    }

    private void requestForBankId() {

        // The current number of stored payment accounts is passed to the fragment through the
        // shared bundle under NUMBER_PAYMENT_ACCOUNTS.
        int countPaymentAccount = SQLManager.sharedManager(getApplicationContext()).getNumPaymentAccounts();
        bundle.putInt(AppSettings.NUMBER_PAYMENT_ACCOUNTS, countPaymentAccount);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment newFragment = new AccountAddBankIDFragment();
        newFragment.setArguments(bundle);
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack
        ft.replace(R.id.back_layout, newFragment);
        // Adding to the back stack lets Back return to this list instead of leaving the activity.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // Commit the transaction
        ft.addToBackStack(null);
        ft.commit();
    }

    private void requestForMobileBankId() {
        // Without the external app installed, the user gets a localized error and suggestion, and
        // no server request is made.
        if(isMobileBankIdInstalled()) {
            applyForMobileBankId();
        } else {
            showAlertDialog(accountChoiceManager.getLanguageValue(position, "no_bankid_error_desc"),
                    accountChoiceManager.getLanguageValue(position, "no_bankid_error_sugg"));
        }
    }

    private void applyForMobileBankId() {

        // Marks this as the mobile path before the progress view appears and the authorization
        // request starts; the flow continues in onCreateSelfAuthorizationDone.
        sendLetterClicked = false;
        showProgressView();
        callServerForCreateSelfAuthorization();
    }

    private void checkLaunchedFromURIScehme() {
        logger.debug("isLaunchedFromURI-e");
        Uri uriData = getIntent().getData();
        logger.debug("Uri data: " + uriData);
        if (uriData != null) {
            String scheme = uriData.getScheme();
            String host = uriData.getHost();
            logger.debug("URI Scheme: " + scheme + ", URI Host: " + host);

            // Only the first path segment is read; an empty path gives null, and nothing is logged
            // for it.
            List<String> params = uriData.getPathSegments();
            String uriSubpath1 = (params.size() > 0) ? params.get(0) : null;
            if (uriSubpath1 != null) {
                logger.debug("subpath1: " + uriSubpath1);
            }
        }
    }

    private void requestForLetter() {
        // Marks this as the letter path, so the account request below is built without an
        // authorization reference.
        sendLetterClicked = true;
        showProgressView();
        callServerToApplyAccountsWithLetters();
    }

    private void callServerToApplyAccountsWithLetters(){
        // Builds the account application parameters: a fixed description and logo, an optional
        // authorization reference, and an optional subscriber id.
        PaymentBrokerBasics.Parameter.Builder accountDescriptionBuilder = PaymentBrokerBasics.Parameter.newBuilder();
        accountDescriptionBuilder.setId("ACCOUNT_DESCRIPTION");
        accountDescriptionBuilder.setValue("SEQR Fakturakonto från Collector");

        PaymentBrokerBasics.Parameter.Builder accountLogoBuilder = PaymentBrokerBasics.Parameter.newBuilder();
        accountLogoBuilder.setId("ACCOUNT_LOGO");
        accountLogoBuilder.setValue("SEQR");

        PaymentBrokerBasics.ParameterList.Builder paramListBuilder = PaymentBrokerBasics.ParameterList.newBuilder();
        paramListBuilder.addParameter(accountDescriptionBuilder);
        paramListBuilder.addParameter(accountLogoBuilder);
        // The authorization reference is attached only when the letter option was not the last one
        // chosen and a key from a self-authorization exists.
        if (!sendLetterClicked) {
            if (authKey != null) {
                PaymentBrokerBasics.Parameter.Builder authRefBuilder = PaymentBrokerBasics.Parameter.newBuilder();
                authRefBuilder.setId("AUTHORIZATION_REFERENCE");
                authRefBuilder.setValue(authKey);
                paramListBuilder.addParameter(authRefBuilder);
            }
        }
        if (personNo != null) {
            paramListBuilder.addParameter(PaymentBrokerBasics.Parameter.newBuilder().setId("SUBSCRIBERID").setValue
                    (personNo));
        }
        // The result comes back to onAccountGranted or onAccountFailed on this activity.
        connectionClient.applyForAccounts("COLLECTOR", paramListBuilder.build(), null, getApplicationContext(), this);
    }
    /**
     * Same request as the letter version, but it always sends AUTHORIZATION_REFERENCE. It is
     * reached only from onQuerySelfAuthorizationDone, after onCreateSelfAuthorizationDone has
     * stored authKey.
     */
    private void callServerToApplyAccountsWithMobileBankId(){
        //with mobileBankIdAccount type
        PaymentBrokerBasics.Parameter.Builder accountDescriptionBuilder = PaymentBrokerBasics.Parameter.newBuilder();
        accountDescriptionBuilder.setId("ACCOUNT_DESCRIPTION");
        accountDescriptionBuilder.setValue("SEQR Fakturakonto från Collector");

        PaymentBrokerBasics.Parameter.Builder accountLogoBuilder = PaymentBrokerBasics.Parameter.newBuilder();
        accountLogoBuilder.setId("ACCOUNT_LOGO");
        accountLogoBuilder.setValue("SEQR");

        PaymentBrokerBasics.ParameterList.Builder paramListBuilder = PaymentBrokerBasics.ParameterList.newBuilder();
        paramListBuilder.addParameter(accountDescriptionBuilder);
        paramListBuilder.addParameter(accountLogoBuilder);
        PaymentBrokerBasics.Parameter.Builder authRefBuilder = PaymentBrokerBasics.Parameter.newBuilder();
        authRefBuilder.setId("AUTHORIZATION_REFERENCE");
        authRefBuilder.setValue(authKey);
        paramListBuilder.addParameter(authRefBuilder);
        if (personNo != null) {
            paramListBuilder.addParameter(PaymentBrokerBasics.Parameter.newBuilder().setId("SUBSCRIBERID").setValue(personNo));
        }
        connectionClient.applyForAccounts("COLLECTOR", paramListBuilder.build(), null, getApplicationContext(), this);
    }

    @Override
    public void onAccountGranted(final PaymentBrokerPayerMessages.ApplyForAccountResponse response)
    {
        // Set first so that a resume racing with this callback will not query the authorization
        // again.
        isAccountGranted = true;
        hideProgressView();
        // Records the success in shared preferences before the done fragment is shown.
        saveTermIsAsPaymentAccountGranted();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startInvoiceAccountDoneFragment(response);
            }
        });
    }

    @Override
    public void onAccountFailed(int errorCode, final String errorMessage)
    {
        logger.debug("onAccountFailed: " + errorMessage);
        hideProgressView();
        // Only an explicit denial shows the denial screen and records the cancellation; every
        // other code, such as a connection error or a blocked access, goes through handleError.
        if (errorCode != PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccountApplicationDenied_VALUE)
        {
            handleError(errorCode, errorMessage);
        } else {
            // Stops onResume from querying the authorization again after the denial.
            bankIdCalled = false;
            saveTermIsAsPaymentAccountFailed();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startInvoiceAccountErrorFragment(errorMessage);
                }
            });
        }
    }

    /**
     * Shared by all three failure callbacks. Resetting bankIdCalled ends the resume-and-query
     * loop, and the error code selects a network message, a block screen or the server's own
     * message.
     */
    public void handleError(int errorCode, final String errorMessage)
    {
        bankIdCalled = false;
        if (errorCode == IServerConnection.SERVER_CONNECTION_ERROR)
        {
            final String message = PaymentUtil.generateNetworkErrorMessage(getApplicationContext());
            displayError(message);
        }
        else if (errorCode == PaymentBrokerPayerMessages.PayerResponse.ResultCode.AccessBlocked_VALUE){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(AccountCreditorChoiceListActivity.this, FailedPinBlockActivity.class);
                    startActivity(i);
                }
            });
        } else {
            displayError(errorMessage);
        }
    }

    private void saveTermIsAsPaymentAccountGranted()
    {
        // The preference file is private to the app. The value written under
        // PAYMENT_ACCOUNT_ADD_STATUS records the outcome for other screens that read it, and
        // commit() writes it synchronously.
        SharedPreferences settings = getSharedPreferences("accessPrefFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS,
                "paymentAccountDone");
        editor.commit();
    }

    private void saveTermIsAsPaymentAccountFailed()
    {
        // Same key as the success case, with the cancelled value written when the application is
        // denied.
        SharedPreferences settings = getSharedPreferences("accessPrefFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PreferenceUtil.AccessControlPreference.PAYMENT_ACCOUNT_ADD_STATUS,
                "paymentAccountCancelled");
        editor.commit();
    }

    protected void startInvoiceAccountDoneFragment(PaymentBrokerPayerMessages.ApplyForAccountResponse response) {

        // The body shows the server's instruction header and text separated by a blank line; a
        // null ERROR_TEXT_KEY and a success flag of true mark this as the success screen.
        String bodyText = response.getAccountInstructionHeader() + "\n\n" + response.getAccountInstructionText();
        bundle.putString(AppSettings.HEADER_TEXT_KEY, accountChoiceManager.getLanguageValue(position, "payment_account_done_accepted_title"));
        bundle.putString(AppSettings.BODY_TEXT_KEY, bodyText);
        bundle.putString(AppSettings.ERROR_TEXT_KEY, null);
        bundle.putBoolean("success", true);

        // When isActive is false, only the bundle is updated and no fragment is shown.
        if (isActive) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment newFragment = new AccountCreditorDoneFragment();
            newFragment.setArguments(bundle);
            // The fragment replaces the whole content view, not the list container, and is tagged
            // with its class name so onBackPressed can find it.
            ft.replace(android.R.id.content, newFragment, AccountCreditorDoneFragment.class.getName());

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    protected void startInvoiceAccountErrorFragment(String errorMessage) {
        // Unlike the success screen, all texts here are localized strings; the server's error
        // message goes in ERROR_TEXT_KEY and the success flag is false.
        String bodyText = accountChoiceManager.getLanguageValue(position, "account_application_denied_header") + "\n\n" +
                accountChoiceManager.getLanguageValue(position, "account_application_denied_text");
        bundle.putString(AppSettings.HEADER_TEXT_KEY,
                accountChoiceManager.getLanguageValue(position, "payment_account_done_denied_title"));
        bundle.putString(AppSettings.BODY_TEXT_KEY, bodyText);
        bundle.putString(AppSettings.ERROR_TEXT_KEY, errorMessage);
        bundle.putBoolean("success", false);

        if (isActive) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment newFragment = new AccountCreditorDoneFragment();
            newFragment.setArguments(bundle);
            ft.replace(android.R.id.content, newFragment, AccountCreditorDoneFragment.class.getName());

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Renders each AccountType as a row with a logo, a label and a description, using a holder
     * stored in the view's tag.
     */
    public static class InvoiceAccountListAdapter extends ArrayAdapter {

        private final Activity activity;
        private final List<AccountType> accounts;


        public InvoiceAccountListAdapter(Activity activity, List<AccountType> accountChoices) {
            super(activity, R.layout.registration_invoice_account_row_item, accountChoices);
            this.activity = activity;
            this.accounts = accountChoices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;
            HolderView hold = null;
            // Views and fonts are set up only when a new row is inflated. A recycled row keeps its
            // themed views, so only its text and logo are replaced below.
            if (convertView == null) {
                hold = new HolderView();
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(R.layout.registration_invoice_account_row_item, null);
                hold.logoView = (ImageView) rowView.findViewById(R.id.account_logo);
                hold.labelView = (TextView) rowView.findViewById(R.id.account_label);
                hold.descriptionView = (TextView) rowView.findViewById(R.id.account_description);
                ThemeManager.getInstance().apply(hold.labelView, ThemeManager.THEME_STYLE_REGULAR_FONT);
                ThemeManager.getInstance().apply(hold.descriptionView, ThemeManager.THEME_STYLE_THIN_FONT);
                rowView.setTag(hold);
            } else {
                rowView = convertView;
                hold = (HolderView) rowView.getTag();
            }

                AccountType account = accounts.get(position);
                hold.labelView.setText(account.getLabel());
                hold.descriptionView.setText(account.getDescription());
                // The logo is set as the image view's background, not its image content.
                hold.logoView.setBackgroundResource(account.getLogoResourceId());

                return rowView;
            }
        static class HolderView {
            ImageView logoView;
            TextView labelView;
            TextView descriptionView;
        }
        }

    /**
     * One option row: a choice id of "0", "1" or "2", its localized label and description, and a
     * drawable resource for its logo.
     */
    public class AccountType {
        private String choiceId;
        private String label;
        private String description;
        private int logoResourceId;

        public AccountType(String choiceId, String label, String description, int logoResourceId) {
            this.choiceId = choiceId;
            this.label = label;
            this.description = description;
            this.logoResourceId = logoResourceId;
        }

        public String getChoiceId() {
            return choiceId;
        }

        public void setChoiceId(String choiceId) {
            this.choiceId = choiceId;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getLogoResourceId() {
            return logoResourceId;
        }

        public void setLogoResourceId(int logoResourceId) {
            this.logoResourceId = logoResourceId;
        }
    }

    private boolean isMobileBankIdInstalled()
    {
        PackageManager pm = getPackageManager();
        try
        {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so a
            // false result means the app is not installed.
            pm.getApplicationInfo("com.bankid.bus", 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private void callServerForCreateSelfAuthorization() {
        //Server Request CollectorType: with personNo
        PaymentBrokerBasics.ParameterList.Builder paramListBuilder = PaymentBrokerBasics.ParameterList.newBuilder();
        if (personNo != null) {
            paramListBuilder.addParameter(PaymentBrokerBasics.Parameter.newBuilder().setId("SUBSCRIBERID").setValue(personNo));
            logger.debug("callServerForCreateSelfAuthorization with personNo: " + personNo);
        }
        // Starts the mobile self-authorization with fixed type and purpose values and the optional
        // subscriber id; the reply arrives in onCreateSelfAuthorizationDone or
        // onCreateSelfAuthorizationFailed.
        connectionClient.createSelfAuthorization("MBANKID", "COLLECTOR_ACCOUNT_APPLY", null, null, 300, paramListBuilder.build(), getApplicationContext(), this);
    }

    @Override
    public void onCreateSelfAuthorizationDone(PaymentBrokerPayerMessages.CreateSelfAuthorizationResponse response) {
        // The key must be stored before the external app opens, because onResume needs it to query
        // the authorization when the user returns.
        authKey = response.getAuthorizationKey();
        String appLaunchUrl = response.getAppLaunchURL();
        launchBankIdApp(appLaunchUrl);
    }

    @Override
    public void onCreateSelfAuthorizationFailed(int errorCode, String errorMessage) {
        logger.debug("onCreateSelfAuthorizationFailed: " + errorMessage);
        handleError(errorCode, errorMessage);
    }


    private void callServerForQuerySelfAuthorization(String authKey) {
        // Success continues with the account application. Failure goes to handleError, which
        // clears bankIdCalled so the query is not repeated.
        connectionClient.querySelfAuthorization(authKey, getApplicationContext(), this);
    }

    @Override
    public void onQuerySelfAuthorizationDone(PaymentBrokerPayerMessages.QuerySelfAuthorizationResponse response) {
        callServerToApplyAccountsWithMobileBankId();
    }

    @Override
    public void onQuerySelfAuthorizationFailed(int errorCode, String errorMessage) {
        logger.debug("onQuerySelfAuthorizationFailed: " + errorMessage);
        handleError(errorCode, errorMessage);
    }


    private void launchBankIdApp(String appLaunchUrl) {
        // Set before starting the app, so the onResume that follows the user's return starts the
        // authorization query.
        bankIdCalled = true;
        Intent intent = new Intent();
        // The intent is bound to the external app's package, so only that app can handle the
        // launch URL.
        intent.setPackage("com.bankid.bus");
        intent.setAction("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setType("bankid");
        intent.setData(Uri.parse(appLaunchUrl));
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(final int reqCode, final int resultCode, final Intent data)
    {
        // The result of the external app is only logged; the flow continues from onResume instead.
        logger.debug("ReqCode: " + reqCode + ", ResultCode" + resultCode);
    }

    private void displayError(final String errorMessage)
    {
        // Posted to the UI thread so it can be called from server callbacks; the progress view is
        // hidden before the dialog appears.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                hideProgressView();
                showAlertDialog(errorLabel, errorMessage);
            }
        });
    }
    private void showAlertDialog(String title, String message)
    {
        AlertDialog.Builder errorBox = new AlertDialog.Builder(AccountCreditorChoiceListActivity.this);
        errorBox.setTitle(title);
        errorBox.setMessage(message);
        // The dialog cannot be dismissed by Back or by touching outside it; only the OK button
        // closes it.
        errorBox.setCancelable(false);
        errorBox.setNeutralButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        // Showing a dialog can throw, for example once the activity's window is gone; the
        // exception is logged instead of being rethrown.
        try
        {
            errorBox.show();
        }
        catch (Exception e)
        {
            logger.warn("Exception in showing dialog: " + e.getMessage());
        }
    }


    @Override
    public void onScanFragmentPay(Bundle params) {

    }

    @Override
    public void onScanFragmentAuthorize(Bundle params) {
        // Forwards the scan parameters unchanged to PaymentActivity.
        final Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtras(params);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Flushes the app's HTTP response cache each time the activity stops.
        HttpResponseCache.getInstance().flush();
    }

    public void showProgressView()
    {
        // Posted to the UI thread so it can be called from click handlers and from server
        // callbacks; it shows the standard waiting text with a slide-in animation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setProgressText(getString(R.string.android_msg_wait_processing));
                progressView.showWithAnimation(getApplicationContext(), R.anim.push_up_in);
            }
        });
    }

    public void hideProgressView()
    {
        // Counterpart of showProgressView, posted the same way so it can be called from server
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.hideWithAnimation(getApplicationContext(), R.anim.push_up_out);
            }
        });
    }

}
