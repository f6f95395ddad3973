package com.sytevel.mpayment.qr.androidapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.ui.BaseActivity;
import com.sytevel.mpayment.qr.androidapp.utils.HttpResponseCache;

/**
 * Lets the user pick a new account in two tabs, paying accounts and receiving accounts. The
 * "showPayTabSelected" extra (default true) chooses the tab shown first.
 */
public class AccountAddActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Exactly one of the two tabs is passed as selected.
        boolean showPayTabSelected = intent.getBooleanExtra("showPayTabSelected", true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.addTab(actionBar.newTab().setText(R.string.account_add_tab_paying)
                .setTabListener(new TabListener(PaymentAccountListFragment.class)), showPayTabSelected);
        actionBar.addTab(actionBar.newTab().setText(R.string.account_add_tab_receiving)
                .setTabListener(new TabListener(ReceivingAccountListFragment.class)), !showPayTabSelected);
    }

    /**
     * Each selection shows a new list fragment with empty arguments (the lists write into them).
     * The lists open their wizards over android.R.id.content on the back stack, so those are
     * closed first.
     */
    private class TabListener implements ActionBar.TabListener {
        private final Class<? extends Fragment> fragmentClass;

        TabListener(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // A new Bundle on every selection, so a list never starts with what an earlier
            // instance wrote into its arguments.
            ft.replace(android.R.id.content,
                    Fragment.instantiate(AccountAddActivity.this, fragmentClass.getName(), new Bundle()));
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like back: an open wizard on the back stack closes first, otherwise the
            // activity finishes.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The process may be killed after onStop, so cached HTTP responses are written out each
        // time the screen leaves view.
        HttpResponseCache.getInstance().flush();
    }
}
