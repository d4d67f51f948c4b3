/*
 * Sells and restores the premium upgrade. onCreate wires the buy row and a switch inside a hidden
 * container, then sets up billing; when setup finishes, checkPremium queries the inventory and
 * either grants premium and finishes or shows the price. Tapping the buy row starts the purchase
 * flow with request code 10001, whose result is routed back through onActivityResult into
 * BillingHelper. Each grant stores the flag, sends a local broadcast and returns RESULT_OK, which
 * MainActivity uses to hide its buy row and drop its ad.
 */
package com.belvonex.controlcenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.debug.log.DebugLog;
import com.facebook.appevents.AppEventsLogger;
import com.inoty.control.center.R;
import com.belvonex.controlcenter.util.AppPrefs;
import com.belvonex.controlcenter.util.error.BillingHelper;
import com.belvonex.controlcenter.util.error.BillingResult;
import com.belvonex.controlcenter.util.error.Inventory;
import com.belvonex.controlcenter.util.error.Purchase;
import com.belvonex.controlcenter.service.SlideOutService;
import com.rm.rmswitch.RMSwitch;

import org.json.JSONException;

public class PremiumActivity extends AppCompatActivity implements View.OnClickListener {
    View buyPremiumRow;

    AppEventsLogger analytics;

    private TextView priceText;
    private Purchase premiumPurchase;
    private BillingHelper billingHelper;

    String logTag = "InAppBilling";
    /**
     * Last known ownership of the premium item; it starts false, so the first query that finds a
     * purchase counts as a change.
     */
    private boolean premiumChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);

        buyPremiumRow = findViewById(R.id.buy_premium);
        buyPremiumRow.setOnClickListener(this);

        priceText = (TextView) findViewById(R.id.price_text);

        analytics = AppEventsLogger.newLogger(this);

        analytics.logEvent("InAppBilling otwarto");

        DebugLog.log("premium enabled: " + AppPrefs.isPremiumUser(this));

        // The container holding the premium switch is hidden, so the switch below cannot be
        // reached in the layout as shown.
        findViewById(R.id.layPremiumActivityDebugPremiumSwitchContainer).setVisibility(View.GONE);

        final RMSwitch rms = (RMSwitch) findViewById(R.id.premium_enable);
        // With view state saving off, the switch's checked state comes only from AppPrefs on the
        // next line rather than from restored view state.
        rms.setSaveEnabled(false);
        rms.setChecked(AppPrefs.isPremiumUser(this));
        // The observer is added after setChecked, so the initial value is not written back;
        // unchecking clears premium, sets RESULT_CANCELED and stops the service.
        rms.addSwitchObserver(new RMSwitch.RMSwitchObserver() {
            @Override
            public void onCheckStateChange(RMSwitch switchView, boolean isChecked) {
                DebugLog.log("premium enabled checked: " + isChecked);
                AppPrefs.setPremiumUser(PremiumActivity.this, isChecked);
                if (isChecked) {
                    PremiumActivity.this.setResult(RESULT_OK);
                    LocalBroadcastManager.getInstance(PremiumActivity.this).sendBroadcast(new Intent("MainActivity.BROADCAST_ACTION_PREMIUM_ACTIVATED"));
                } else {
                    PremiumActivity.this.setResult(RESULT_CANCELED);
                    stopService(new Intent(PremiumActivity.this, SlideOutService.class));
                }
            }
        });

        setupBilling();
    }

    /**
     * Returns null when there is no billing helper or the lookup throws, and the caller shows a
     * price only for a non-null result.
     */
    private String getPrice(String sku) {
        String price = null;
        try {
            if (billingHelper != null)
                price = billingHelper.getSkuPrice(getApplicationContext().getPackageName(), sku);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return price;

    }

    /**
     * The flag is stored and broadcast before the result is set and the screen finishes, so
     * MainActivity sees the new flag in onActivityResult.
     */
    private void grantPremium() {
        Log.e(logTag, "makeUserPremium");

        AppPrefs.setPremiumUser(this, true);

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MainActivity.BROADCAST_ACTION_PREMIUM_ACTIVATED"));

        setResult(RESULT_OK);

        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dispose errors are swallowed, and the field is nulled so the inventory callback skips
        // endAsync after the activity is gone.
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception e) {
            }
        }
        billingHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so BillingHelper can complete the purchase flow started with request
        // code 10001.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
        } else {
        }
    }

    private void setupBilling() {
        billingHelper = new BillingHelper(this, getString(R.string.inapp)
        );
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // The inventory check runs even after a failed setup; the failure is only logged.
                if (!result.isSuccess()) {
                    DebugLog.log("Problem setting up In-app Billing: " + result);
                }
                checkPremium();
            }
        });
    }

    private void checkPremium() {
        DebugLog.log("checkPremium");

        BillingHelper.QueryInventoryFinishedListener mGotInventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(
                    BillingResult result, Inventory inventory) {
                if (result.isFailure()) {
                    DebugLog.log("checkPremium failed");
                } else {
                    // needRecreate is true only when ownership differs from the last result; for
                    // example a first query that finds the purchase gives false != true.
                    boolean needRecreate = premiumChecked != inventory.hasPurchase("premium");
                    premiumChecked = inventory.hasPurchase("premium");

                    DebugLog.log("check premium" + premiumChecked);
                    // The flag follows the query result both ways, so a query that finds no
                    // purchase clears premium in AppPrefs.
                    AppPrefs.setPremiumUser(PremiumActivity.this, premiumChecked);

                    DebugLog.log(premiumChecked);
                    if (premiumChecked) {
                        premiumPurchase = inventory.getPurchase("premium");
                        grantPremium();
                    } else {
                        String price = getPrice("premium");
                        if (price != null) {
                            priceText.setVisibility(View.VISIBLE);
                            priceText.setText("Price: " + price);
                        }
                    }

                    if (needRecreate && !isFinishing()) recreate(); // a granted screen has finished; recreating it would open it again
                }

                // endAsync runs whether the query failed or succeeded, closing the async operation
                // the query opened.
                if (billingHelper != null)
                    billingHelper.endAsync();
            }
        };

        // Exceptions from starting the query are only printed, leaving the price hidden.
        try {
            billingHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (BillingHelper.BillingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void launchPurchase() {
        BillingHelper.PurchaseFinishedListener mPurchaseFinishedListener
                = new BillingHelper.PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingResult result,
                                                              Purchase purchase) {
                if (result.isFailure()) {
                    DebugLog.log("Error purchasing: " + result);
                    analytics.logEvent("Error purchasing");

                    billingHelper.endAsync();

                } else {
                    // Only a purchase of the premium item grants anything; any other result just
                    // ends the async operation.
                    if (purchase.getSku().equals("premium")) {
                        premiumChecked = true;
                        grantPremium();
                        analytics.logEvent("premium_bought");
                        DebugLog.log("showIap");
                    }

                    billingHelper.endAsync();
                }
            }
        };

        try {
            billingHelper.launchPurchaseFlow(this,
                    "premium", 10001,
                    mPurchaseFinishedListener);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "There is a problem with the In-App Purchase. Try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the buy row registers this listener, so every click starts a purchase.
        launchPurchase();
    }
}
