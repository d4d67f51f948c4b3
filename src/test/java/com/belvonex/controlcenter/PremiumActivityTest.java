/*
 * Checks the premium purchase in PremiumActivity through BillingService's test switches: the price
 * on open, a completed buy, a billing setup that fails, a buy refused or canceled, and an owned
 * purchase found on open that reaches MainActivity's buy row and the overlay panel. Each screen is
 * opened through open, which idles the main looper for three seconds so the billing replies arrive
 * first. tearDown resets BillingService after each test, so switches such as purchase allowed or
 * an owned item do not carry into the next one.
 */
package com.belvonex.controlcenter;

import static com.belvonex.controlcenter.testing.Overlays.openPanel;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belvonex.controlcenter.service.SlideOutContent;
import com.belvonex.controlcenter.service.SlideOutService;
import com.belvonex.controlcenter.testing.UserWallpaper;
import com.belvonex.controlcenter.util.AppPrefs;
import com.inoty.control.center.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import billing.service.BillingService;

/** Premium purchase: PremiumActivity with BillingHelper against the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UserWallpaper.class)
public class PremiumActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The switches are set through static calls, so without this reset one test's
        // setAvailableForTest, setPurchaseAllowedForTest or setOwnedForTest would still hold in
        // the next test.
        BillingService.resetForTest();
    }

    private static void idle() {
        // Advances the main looper's clock by three seconds and runs every task that falls due in
        // that span, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static PremiumActivity open(Intent intent) {
        PremiumActivity screen = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static void clickBuy(PremiumActivity screen) {
        screen.findViewById(R.id.buy_premium).performClick();
        idle();
    }

    /**
     * Searches the messages Robolectric captured for this tag and returns true as soon as one
     * contains the text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void newUserSeesThePriceAndBuysPremium() {
        PremiumActivity screen = open(new Intent(app, PremiumActivity.class));
        assertEquals("Price: $1.99", ((TextView) screen.findViewById(R.id.price_text)).getText().toString());
        // For a free user on a fresh install, the debug switch row stays gone.
        assertEquals(View.GONE, screen.findViewById(R.id.layPremiumActivityDebugPremiumSwitchContainer).getVisibility());
        assertFalse(AppPrefs.isPremiumUser(app));

        // Without this switch the buy request is refused, as
        // refusedOrCanceledPurchaseIsReportedAndPremiumStaysOff shows.
        BillingService.setPurchaseAllowedForTest(true);
        clickBuy(screen);
        ShadowActivity.IntentForResult store = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BillingService.ACTION_BUY, store.intent.getAction());
        // Plays the store screen's answer: completeBuy builds the reply data for that request,
        // delivered with RESULT_OK to the activity's result handling, and the idle that follows
        // lets it finish.
        shadowOf(screen).receiveResult(store.intent, Activity.RESULT_OK, BillingService.completeBuy(store.intent));
        idle();

        assertTrue(AppPrefs.isPremiumUser(app));
        // On success the activity hands RESULT_OK to its caller and closes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setupFailureShowsNoPriceAndBuyingReportsTheProblem() {
        // Setup fails from the start, so no price ever arrives and the label keeps the loading
        // text.
        BillingService.setAvailableForTest(false);
        PremiumActivity screen = open(new Intent(app, PremiumActivity.class));
        assertEquals(app.getString(R.string.premium_price_loading),
                ((TextView) screen.findViewById(R.id.price_text)).getText().toString());

        clickBuy(screen);
        assertEquals("There is a problem with the In-App Purchase. Try again later.", ShadowToast.getTextOfLatestToast());
        // No store screen was started, so the buy stopped at the toast.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertFalse(AppPrefs.isPremiumUser(app));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void refusedOrCanceledPurchaseIsReportedAndPremiumStaysOff() {
        PremiumActivity screen = open(new Intent(app, PremiumActivity.class));
        clickBuy(screen); // the unpaid stand-in refuses the buy request
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(logged("AppEventsLogger", "Error purchasing"));
        assertFalse(AppPrefs.isPremiumUser(app));

        // Clears the first failure's log entry, so the next check can only pass on an error logged
        // by the canceled purchase.
        ShadowLog.clear();
        BillingService.setPurchaseAllowedForTest(true);
        clickBuy(screen); // a second try is possible; this time the user backs out of the store
        ShadowActivity.IntentForResult store = shadowOf(screen).getNextStartedActivityForResult();
        // RESULT_CANCELED with no data, as when the user leaves the store screen without paying.
        shadowOf(screen).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(logged("AppEventsLogger", "Error purchasing"));
        assertFalse(AppPrefs.isPremiumUser(app));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void ownedPurchaseFoundOnOpenGrantsPremiumToSettingsAndPanel() {
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay service runs here so that, once premium is granted, the panel opened at the
        // end can be checked for its buttons.
        ServiceController<SlideOutService> service = Robolectric.buildService(SlideOutService.class).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View buyRow = main.findViewById(R.id.buy_premium);
        assertEquals(View.VISIBLE, buyRow.getVisibility());
        buyRow.performClick();
        // MainActivity starts PremiumActivity for a result; the same request intent opens the
        // screen below and carries its result back.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

        // Marks the premium item as already owned, so PremiumActivity finds it while it sets up
        // and grants premium with no click.
        BillingService.setOwnedForTest("premium");
        PremiumActivity screen = open(request.intent);
        assertTrue(AppPrefs.isPremiumUser(app));
        assertTrue(screen.isFinishing());
        // Hands PremiumActivity's result code and data back to MainActivity, which hides its buy
        // row in response.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(View.GONE, buyRow.getVisibility());

        // The panel built as free turned premium on the broadcast: its premium buttons are there, the ad card gone.
        SlideOutContent panel = openPanel();
        assertNotNull(panel.findViewById(R.id.premiumButton1));
        assertNull(panel.findViewById(R.id.nativeAdView));
        service.destroy();
        idle();
    }
}
