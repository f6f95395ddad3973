/*
 * Shows a fixed list of receiving banks and, on a tap, passes the chosen bank on to
 * ReceivingAccountActivity. onActivityCreated rebuilds the bank list and wraps it in an adapter
 * whose rows show each name and a logo fetched by URL. A tap copies the bank's name, description
 * and logo id into the fragment's arguments bundle and starts the activity with that bundle as
 * extras. isBankSelected lets only the first tap through until the list resumes.
 */
package com.sytevel.mpayment.qr.androidapp.ui.registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.log.Logger;
import com.sytevel.mpayment.qr.androidapp.shared.image.ImageLoader;
import com.sytevel.mpayment.qr.androidapp.ui.ThemeManager;
import com.sytevel.mpayment.qr.androidapp.ui.account.ReceivingAccountActivity;
import com.sytevel.mpayment.qr.androidapp.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class RegistrationReceivingBankListFragment extends
        SherlockListFragment {
    private final static Logger logger = Logger
            .getLogger(RegistrationReceivingBankListFragment.class);
    /**
     * A view holder kept as each row's tag, so a reused row skips the findViewById lookups.
     */
    static class RowHolder {
        ImageView logoView;
        TextView titleView;
    }

    private Bundle bundle;
    /**
     * The placeholder passed to ImageLoader with every logo request; it is loaded again each time
     * the view is created.
     */
    private Drawable loadLogoDrawable;

    /**
     * Blocks repeat taps: it is set on the first tap and cleared in onActivityCreated and
     * onResume.
     */
    private boolean isBankSelected = false;

    /**
     * The list is filled in onActivityCreated, which clears it first, since it runs again when the
     * view is recreated.
     */
    List<BankType> banks = new ArrayList<BankType>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startDetailsFragment later writes the bank keys into this same bundle, so the fragment
        // needs to be created with arguments.
        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.registration_receiving_bank_list,
                container, false);
        ThemeManager.getInstance().applyDefaults(v, ThemeManager.THEME_STYLE_DEFAULT);

        loadLogoDrawable = getResources().getDrawable(R.drawable.loadingicon);

        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        logger.debug("OnActivityCreated");
        super.onActivityCreated(savedInstanceState);

        isBankSelected = false;

        banks.clear();
        banks.add(new BankType("Nordea", "NORDEA", "Nordeakonto"));
        banks.add(new BankType("Nordea Personkonto", "NORDEA", "Personkonto"));
        banks.add(new BankType("SEB", "SEB", "Bankkonto"));
        banks.add(new BankType("Handelsbanken", "HB", "Bankkonto"));
        banks.add(new BankType("Swedbank", "SWEDBANK", "Bankkonto"));
        banks.add(new BankType("Danske Bank", "DB", "Bankkonto"));
        banks.add(new BankType("ICA Banken", "ICA", "Bankkonto"));
        banks.add(new BankType("Ikano Bank", "IKANO", "Bankkonto"));
        banks.add(new BankType("Länsförsäkringar Bank", "LFBANK", "Bankkonto"));
        banks.add(new BankType("Resurs Bank", "RESURS", "Bankkonto"));
        banks.add(new BankType("Skandiabanken", "SKANDIABANKEN", "Bankkonto"));
        // The last row takes its name from resources and uses the GENERIC logo id. The two Nordea
        // rows share the NORDEA logo id but differ in description.
        banks.add(new BankType(getSherlockActivity().getResources().getString(R.string.other_bank), "GENERIC", "Bankkonto"));

        setListAdapter(new ReceivingBankListAdapter(getSherlockActivity(),
                banks));
    }

    public class BankType {
        String name;
        String description;
        String logoId;

        /**
         * The argument order is name, logoId, description, unlike the field order. For example,
         * new BankType("SEB", "SEB", "Bankkonto") gives the logo id "SEB" and the description
         * "Bankkonto".
         */
        public BankType(String name, String logoId, String description) {
            this.name = name;
            this.description = description;
            this.logoId = logoId;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getLogoId() {
            return logoId;
        }

        /**
         * Returns a relative path only, so logo id HB gives "/p/HB.png"; the adapter passes it to
         * CommonUtil.getFullUrl for the full address.
         */
        public String getLogoUrl() {
            return "/p/" + logoId + ".png";
        }
    }

    public class ReceivingBankListAdapter extends ArrayAdapter {
        private final Activity activity;
        private final List<BankType> banks;

        public ReceivingBankListAdapter(Activity activity, List<BankType> banks) {
            super(activity, R.layout.registration_receiving_bank_list_row_item,
                    banks);
            this.activity = activity;
            this.banks = banks;
        }

        /**
         * Reuses the recycled row and its holder when one is given; otherwise it inflates a new
         * row and attaches a holder. Either way, the title and logo are bound again for the
         * current position, so a recycled row gets a fresh logo request.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            BankType bankType = banks.get(position);
            View rowView = view;
            RowHolder holder = null;

            if (rowView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                rowView = inflater.inflate(
                        R.layout.registration_receiving_bank_list_row_item,
                        null);

                holder = new RowHolder();

                holder.logoView = (ImageView) rowView
                        .findViewById(R.id.bank_logo);
                holder.titleView = (TextView) rowView
                        .findViewById(R.id.bank_name);

                ThemeManager.getInstance().apply(holder.titleView, ThemeManager.THEME_STYLE_DEFAULT);
                rowView.setTag(holder);

            } else {
                holder = (RowHolder) rowView.getTag();
            }

            holder.titleView.setText(bankType.getName());

            String logoUrl = CommonUtil.getFullUrl(getContext(),
                    bankType.getLogoUrl(), true);
            logger.debug("Logo url: " + logoUrl);

            ImageLoader.getInstance().loadImage(logoUrl, holder.logoView,
                    loadLogoDrawable);

            return rowView;
        }
    }

    private void startDetailsFragment(BankType bankType) {
        logger.debug("Bank Name: " + bankType.getName() + ", Bank Description: "
                + bankType.getDescription() + ", Bank LogoId: " + bankType.getLogoId());
        // These are the key names that RegistrationReceivingBankDetailsFragment reads from its
        // arguments.
        bundle.putString("bankName", bankType.getName());
        bundle.putString("bankDescription", bankType.getDescription());
        bundle.putString("bankLogoId", bankType.getLogoId());

        Intent i = new Intent(getSherlockActivity(), ReceivingAccountActivity.class);
        i.putExtras(bundle);
        // Suppresses the transition animation when the new activity opens.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!isBankSelected) {
            // position indexes the same list the adapter was built on.
            BankType bankType = banks.get(position);
            logger.debug("position: " + position);
            isBankSelected = true;
            // startActivity returns at once, so the flag stays set until the list resumes.
            startDetailsFragment(bankType);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isBankSelected = false;
    }
}
