/*
 * Shows the payment account choices held by the shared AccountChoiceManager as a list of
 * logo-and-label rows, or an empty-list message when there are none. A tap stores the row position
 * in the fragment's argument bundle. A choice whose wizard type is "WEB" then replaces this list
 * with an AccountWebWizardFragment built from its "wizard_url" parameter. Any other choice starts
 * CollectorAccountActivity with its label and description. The same argument bundle collects every
 * key and is handed on as the next screen's arguments or intent extras. onCreateView must run
 * before onActivityCreated, which uses the manager and message view it assigns.
 */
package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceManager;
import com.sytevel.mpayment.qr.androidapp.model.AccountChoiceType;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;

import java.util.List;

/**
 * List fragment whose argument bundle also serves as the input bag for whichever wizard screen a
 * tap opens.
 */
public class PaymentAccountListFragment extends SherlockListFragment {
    private static final Logger logger = Logger.getLogger(PaymentAccountListFragment.class);

    private TextView tvEmptyList;
    /**
     * Arguments read in onCreate; each tap adds keys to this same object, so keys from an earlier
     * tap, such as wizardUrl, are still present when a later tap passes it on.
     */
    private Bundle bundle;
    private AccountChoiceManager acm;
    /**
     * Placeholder handed to the image loader for every row while its logo loads.
     */
    private Drawable loadLogoDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.registration_payment_account_list, container, false);
        ThemeManager.getInstance().applyDefaults(view, ThemeManager.THEME_STYLE_DEFAULT);

        // Assigned here, and onActivityCreated relies on acm and tvEmptyList already being set.
        acm = AccountChoiceManager.getInstance();
        loadLogoDrawable = getResources().getDrawable(R.drawable.loadingicon);

        // Message from the shared list layout; this fragment keeps the layout's own text.
        tvEmptyList = (TextView) view.findViewById(R.id.tv_account_list_empty);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<AccountChoiceType> accountChoices = acm.getPaymentAccountChoiceList();

        // With no choices, no adapter is set and only the message shows; with any choices, the
        // message is hidden and the adapter fills the list.
        if (accountChoices.size() != 0) {
            setListAdapter(new PaymentAccountListAdapter(getSherlockActivity(), accountChoices));
            tvEmptyList.setVisibility(View.GONE);
        } else {
            tvEmptyList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        logger.debug("onResume");

        super.onResume();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        logger.debug("Position: " + position);

        startDetailsFragment(l, position);
    }

    private void startDetailsFragment(ListView l, int position) {
        logger.debug("Position: " + position);

        // The item comes from the adapter, so it is the AccountChoiceType bound to the tapped row.
        AccountChoiceType selectedAccount = (AccountChoiceType) l.getItemAtPosition(position);
        // The next screens look up the choice's language strings by its place in the list.
        bundle.putInt("position", position);
        // Only wizard type "WEB" opens the in-app web wizard; every other type goes to
        // CollectorAccountActivity.
        if (selectedAccount.getWizardTypeId().equals("WEB")) {
            String wizardUrl = selectedAccount.getParameters().get(
                    "wizard_url");
            // Whether the choice can also receive is forwarded so that the web wizard gets it as
            // "receivePossible".
            boolean receivePossible = selectedAccount.isReceiveChoice();
            logger.debug("wizardUrl: " + wizardUrl);
            startWebWizard(wizardUrl, receivePossible);
        } else {
            String accountLabel = selectedAccount.getLabel();
            String accountDescription = selectedAccount.getDescription();
            logger.debug("accountName=" + accountLabel + ", accountDescription="
                    + accountDescription);
            startCollectorWizard(accountLabel, accountDescription);
        }
    }

    private void startWebWizard(String wizardUrl, boolean receivePossible) {
        FragmentTransaction ft = this.getSherlockActivity().getSupportFragmentManager()
                .beginTransaction();
        Fragment newFragment = new AccountWebWizardFragment();
        // The keys go into the shared argument bundle, which then becomes the new fragment's
        // arguments.
        bundle.putString("wizardUrl", wizardUrl);
        bundle.putBoolean("receivePossible", receivePossible);
        newFragment.setArguments(bundle);

        // Replacing this list's own container swaps the list out; addToBackStack lets Back return
        // to this list.
        ft.replace(getId(), newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);

        ft.commit();

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // Shows the home icon for the wizard screen that is now on top.
        actionBar.setDisplayShowHomeEnabled(true);
    }

    private void startCollectorWizard(String accountLabel, String accountDescription) {
        // Label and description travel as extras; together with "position" and any earlier keys
        // they form CollectorAccountActivity's input.
        bundle.putString("accountLabel", accountLabel);
        bundle.putString("accountDescription", accountDescription);

        Intent intent = new Intent(getSherlockActivity(), CollectorAccountActivity.class);
        intent.putExtras(bundle);
        // Starts the activity without the usual transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Adapter for the payment choices; getView is overridden, so ArrayAdapter's own row binding is
     * not used.
     */
    public class PaymentAccountListAdapter extends ArrayAdapter {
        private final Activity activity;
        private final List<AccountChoiceType> accountChoices;

        public PaymentAccountListAdapter(Activity activity, List<AccountChoiceType> accountChoices) {
            super(activity, R.layout.registration_payment_account_list_row_item, accountChoices);
            this.activity = activity;
            this.accountChoices = accountChoices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountChoiceType accountChoice = accountChoices.get(position);
            View row = convertView;
            RowHolder holder = null;

            // A null convertView means no recycled row, so one is inflated and its two views are
            // cached in a RowHolder tag; otherwise the tag from that row's first inflation is
            // reused, so findViewById runs once per row view.
            if (row == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(R.layout.registration_payment_account_list_row_item, null);
                holder = new RowHolder();
                holder.logoView = (ImageView) row.findViewById(R.id.account_logo);
                holder.titleView = (TextView) row.findViewById(R.id.account_name);

                // The theme is applied only when the row is created, because recycled rows already
                // carry it.
                ThemeManager.getInstance().apply(holder.titleView, ThemeManager.THEME_STYLE_DEFAULT);
                row.setTag(holder);
            } else {
                holder = (RowHolder) row.getTag();
            }

            // Title and logo are rebound on every call, because a recycled row still shows the
            // previous choice's values.
            holder.titleView.setText(accountChoice.getLabel());

            // The choice's logo URL is passed through CommonUtil.getFullUrl before loading.
            String url = CommonUtil.getFullUrl(getContext(), accountChoice.getLogoURL(), true);

            PaymentAccountListFragment.logger.debug("Logo url: " + url);

            // On each bind, the loader gets the row's ImageView together with the loading
            // drawable.
            ImageLoader.getInstance().loadImage(url, holder.logoView, loadLogoDrawable);

            return row;
        }

    }

    /**
     * Stored in each row's tag so that getView reaches the logo and title views without looking
     * them up again.
     */
    static class RowHolder {
        ImageView logoView;
        TextView titleView;
    }
}
