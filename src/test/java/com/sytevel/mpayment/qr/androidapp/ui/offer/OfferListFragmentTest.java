package com.sytevel.mpayment.qr.androidapp.ui.offer;

import static com.sytevel.mpayment.qr.androidapp.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sytevel.mpayment.paymentbroker.payer.PaymentBrokerPayerMessages.OffersListResponse;
import com.sytevel.mpayment.qr.androidapp.AppHarness;
import com.sytevel.mpayment.qr.androidapp.R;
import com.sytevel.mpayment.qr.androidapp.model.OfferObject;
import com.sytevel.mpayment.qr.androidapp.ui.MainActivity;
import com.sytevel.mpayment.qr.androidapp.utils.PreferenceUtil;
import com.sytevel.stub.broker.BrokerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offers list and its featured banner from getOffersList, each opening the offer's details. */
@RunWith(RobolectricTestRunner.class)
public class OfferListFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A registered user for whom the server has offers; the offers item shows in the main menu. */
    private MainActivity mainWithOffers() throws Exception {
        AppHarness.registerAndActivate(AppHarness.startBroker(), "0701234575");
        waitFor("offers enabled", () -> PreferenceUtil.isOffersEnabledInPreference(context));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static OfferListFragment openOffers(MainActivity main) {
        shadowOf(main).clickMenuItem(android.view.Menu.FIRST);
        waitFor("offer list", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.receipt_list_fragment) instanceof OfferListFragment);
        return (OfferListFragment) main.getSupportFragmentManager().findFragmentById(R.id.receipt_list_fragment);
    }

    private static String shownDetails(MainActivity main) {
        waitFor("offer details", () -> main.getSupportFragmentManager()
                .findFragmentByTag(OfferDetailsFragment.class.getName()) != null);
        View details = main.getSupportFragmentManager().findFragmentByTag(OfferDetailsFragment.class.getName()).getView();
        return shadowOf((WebView) details.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void offerListAndBannerOpenDetails() throws Exception {
        MainActivity main = mainWithOffers();
        View view = openOffers(main).getView();
        ListView list = (ListView) view.findViewById(R.id.listView1);
        // The featured offer is the banner above the list; of the others, the expired one is left out.
        waitFor("offers", () -> list.getHeaderViewsCount() == 1 && list.getCount() == 2);
        OfferObject row = (OfferObject) list.getItemAtPosition(1);
        assertEquals("20% off paperbacks", row.getTitle());

        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertEquals(row.getLinkURL(), shownDetails(main));
        main.getSupportFragmentManager().popBackStackImmediate();

        tap(view.findViewById(R.id.offerBannerViewPager));
        assertTrue(shownDetails(main).endsWith("/offer/O1"));
    }

    @Test
    public void cachedOffersShowWhileServerIsDown() throws Exception {
        MainActivity main = mainWithOffers();
        ListView list = (ListView) openOffers(main).getView().findViewById(R.id.listView1);
        waitFor("offers", () -> list.getCount() == 2);
        main.getSupportFragmentManager().popBackStackImmediate();

        BrokerServer.stop();
        ListView cached = (ListView) openOffers(main).getView().findViewById(R.id.listView1);
        waitFor("cached offers", () -> cached.getHeaderViewsCount() == 1 && cached.getCount() == 2);
        assertEquals("20% off paperbacks", ((OfferObject) cached.getItemAtPosition(1)).getTitle());
    }

    @Test
    public void repliesAfterLeavingTheList() throws Exception {
        MainActivity main = mainWithOffers();
        OfferListFragment offers = openOffers(main);
        ListView list = (ListView) offers.getView().findViewById(R.id.listView1);
        waitFor("offers", () -> list.getCount() == 2);
        // The replies come on the connection's thread and post their work; the user leaves before it runs.
        Thread replies = new Thread(() -> {
            offers.onGetOffersListDone(OffersListResponse.getDefaultInstance());
            offers.onGetOffersListFailed(-1, "timeout");
        });
        replies.start();
        replies.join();
        main.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
