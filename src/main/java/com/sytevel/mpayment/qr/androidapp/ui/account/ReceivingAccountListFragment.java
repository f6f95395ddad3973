/*
 * Lists the receiving account choices from the shared AccountChoiceManager, reusing the payment
 * list's layouts, and shows a receiving-specific message when there are none. Tapping a choice
 * whose wizard type is "WEB" puts its "wizard_url" parameter into the fragment's argument bundle.
 * That bundle becomes the arguments of an AccountWebWizardFragment that replaces the activity's
 * content view. Taps on other wizard types do nothing. Binding a "WEB" row also records a
 * preference flag.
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
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;

import java.util.List;

/**
 * List fragment for receiving choices; its argument bundle is reused as the web wizard's
 * arguments.
 */
public class ReceivingAccountListFragment extends SherlockListFragment {
    private static final Logger logger = Logger.getLogger(ReceivingAccountListFragment.class);

    private TextView tvEmptyList;
    /**
     * Arguments read in onCreate; a tap adds wizardUrl to this same object before passing it on.
     */
    private Bundle bundle;
    private AccountChoiceManager acm;
    /**
     * Placeholder handed to the image loader while each row's logo loads.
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

        tvEmptyList = (TextView) view.findViewById(R.id.tv_account_list_empty);
        // The layout is shared with the payment list, so the empty message is replaced with the
        // receiving wording.
        tvEmptyList.setText(R.string.account_receiving_list_empty);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        List<AccountChoiceType> accountChoices = acm.getReceivingAccountChoiceList();

        // With an empty list, no adapter is set and only the message shows; otherwise the message
        // is hidden.
        if (accountChoices.size() != 0) {
            setListAdapter(new ReceivingAccountListAdapter(getSherlockActivity(), accountChoices));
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
        // Only "WEB" choices react; a tap on any other wizard type leaves the screen unchanged.
        if (selectedAccount.getWizardTypeId().equals("WEB")) {
            String wizardUrl = selectedAccount.getParameters().get(
                    "wizard_url");
            logger.debug("wizardUrl: " + wizardUrl);
            startWebWizard(wizardUrl, true);
        }
    }

    private void startWebWizard(String wizardUrl, boolean receivePossible) {
        FragmentTransaction ft = this.getSherlockActivity().getSupportFragmentManager()
                .beginTransaction();
        Fragment newFragment = new AccountWebWizardFragment();
        // The URL goes into the shared argument bundle, which then becomes the new fragment's
        // arguments.
        bundle.putString("wizardUrl", wizardUrl);
        newFragment.setArguments(bundle);

        // Replaces whatever fills the activity's content view, and the back-stack entry lets Back
        // return to it.
        ft.replace(android.R.id.content, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);

        ft.commit();

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // Shows the home icon for the wizard screen that is now on top.
        actionBar.setDisplayShowHomeEnabled(true);
    }

    private void startNativeWizard(String accountLabel, String accountDescription, String logoUrl) {
        bundle.putString("bankName", accountLabel);
        bundle.putString("bankDescription",
                accountDescription);
        bundle.putString("bankLogoId", logoUrl);

        Intent intent = new Intent(getSherlockActivity(), ReceivingAccountActivity.class);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Adapter for receiving choices; getView builds and binds each row itself instead of using
     * ArrayAdapter's default binding.
     */
    public class ReceivingAccountListAdapter extends ArrayAdapter {
        private final Activity activity;
        private final List<AccountChoiceType> accountChoices;

        public ReceivingAccountListAdapter(Activity activity, List<AccountChoiceType> accountChoices) {
            super(activity, R.layout.registration_payment_account_list_row_item, accountChoices);
            this.activity = activity;
            this.accountChoices = accountChoices;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountChoiceType accountChoice = accountChoices.get(position);
            View row = convertView;
            RowHolder holder = null;

            // A null convertView means a fresh row: inflate it, cache its views in a RowHolder
            // tag, and theme the title once; recycled rows reuse that tag.
            if (row == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                row = inflater.inflate(R.layout.registration_payment_account_list_row_item, null);
                holder = new RowHolder();
                holder.logoView = (ImageView) row.findViewById(R.id.account_logo);
                holder.titleView = (TextView) row.findViewById(R.id.account_name);

                ThemeManager.getInstance().apply(holder.titleView, ThemeManager.THEME_STYLE_DEFAULT);
                row.setTag(holder);
            } else {
                holder = (RowHolder) row.getTag();
            }

            // Title and logo are rebound on every call, because a recycled row still shows the
            // previous choice's values.
            holder.titleView.setText(accountChoice.getLabel());

            // The flag is saved each time a "WEB" row is bound, so showing such a row in the list
            // is enough to set it.
            if (accountChoice.getWizardTypeId().equals("WEB"))
                PreferenceUtil.saveWebReceivingAccountAddState(true, getSherlockActivity());

            // The choice's logo URL is passed through CommonUtil.getFullUrl before loading.
            String url = CommonUtil.getFullUrl(getContext(), accountChoice.getLogoURL(), true);

            ReceivingAccountListFragment.logger.debug("Logo url: " + url);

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
