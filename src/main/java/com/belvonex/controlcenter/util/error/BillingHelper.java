/*
 * Drives in-app billing for one screen through a BillingService. startSetup must succeed first,
 * because it sets the service and setupDone. Without them, queryInventoryAsync and
 * launchPurchaseFlow throw IllegalStateException. Those two calls also share one slot,
 * asyncOperation, so starting a second one throws BillingException until endAsync frees the slot.
 * The inventory query is posted to the main looper and reports there. The purchase flow starts the
 * buy screen, and handleActivityResult finishes it by matching the stored request code and
 * listener.
 */
package com.belvonex.controlcenter.util.error;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import billing.service.BillingService;

/**
 * Talks to the in-app billing service for one screen: setup, the owned purchases, a price, and the
 * purchase flow whose answer comes back through the activity result. Listeners are called on the
 * main thread. Only one asynchronous operation runs at a time; endAsync() closes it.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Thrown when an asynchronous operation starts while another one is still running. */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    /**
     * Code for failures raised here, such as a RemoteException or bad JSON, rather than by the
     * service; being non-zero it makes isSuccess false.
     */
    private static final int ERROR_LOCAL = -1;

    private final Context context;
    // The app's licence key (R.string.inapp), kept as given.
    private final String licenseKey;
    /**
     * Bound to the main looper, so setup, the inventory query and their listener calls run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BillingService service;
    private boolean setupDone = false;
    private boolean disposed = false;
    /**
     * Name of the operation holding the single slot, or null when the slot is free; it also goes
     * into the BillingException message.
     */
    private String asyncOperation = null;

    /**
     * Set together with purchaseListener just before the buy screen starts; a non-null listener
     * means a purchase result is awaited.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String licenseKey) {
        this.context = context.getApplicationContext();
        this.licenseKey = licenseKey;
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed)
                    return;
                BillingResult result;
                try {
                    BillingService s = new BillingService();
                    // A code of 0 means billing is supported. Only then are the service kept and
                    // setupDone set, so after a failed setup later calls still throw
                    // IllegalStateException.
                    int code = s.isBillingSupported(context.getPackageName());
                    if (code == 0) {
                        service = s;
                        setupDone = true;
                        result = new BillingResult(code, "Setup successful.");
                    } else {
                        result = new BillingResult(code, "Billing is not available.");
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(ERROR_LOCAL, "RemoteException while setting up billing.");
                }
                listener.onSetupFinished(result);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws BillingException {
        // checkSetupDone runs first, so a helper that is not set up throws before the slot is
        // claimed, and the slot stays free.
        checkSetupDone("queryInventory");
        startAsync("queryInventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed)
                    return;
                BillingResult result = new BillingResult(0, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory();
                } catch (CodedException e) {
                    result = e.getError();
                }
                // The slot is freed before the listener runs, so the listener may start another
                // operation.
                endAsync();
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private Inventory queryInventory() throws CodedException {
        try {
            Bundle answer = service.getPurchases(context.getPackageName());
            // A non-zero service code is thrown with that code; a RemoteException or JSONException
            // below becomes ERROR_LOCAL.
            int code = answer.getInt(BillingService.RESPONSE_CODE);
            if (code != 0)
                throw new CodedException(code, "Error refreshing inventory.");
            Inventory inventory = new Inventory();
            // Each JSON string becomes a Purchase keyed by its sku, so a later entry with the same
            // sku replaces the earlier one.
            for (String json : answer.getStringArrayList(BillingService.PURCHASE_DATA_LIST))
                inventory.addPurchase(new Purchase(json));
            return inventory;
        } catch (RemoteException e) {
            throw new CodedException(ERROR_LOCAL, "RemoteException while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new CodedException(ERROR_LOCAL, "Bad purchase data while refreshing inventory.", e);
        }
    }

    /**
     * The store price of the sku, or null when the service does not list it.
     */
    public String getSkuPrice(String packageName, String sku) throws RemoteException, JSONException {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        Bundle answer = service.getSkuDetails(packageName, skus);
        // A non-zero code gives null, the same as an unlisted sku, so callers cannot tell the two
        // apart.
        if (answer.getInt(BillingService.RESPONSE_CODE) != 0)
            return null;
        for (String json : answer.getStringArrayList(BillingService.DETAILS_LIST)) {
            JSONObject details = new JSONObject(json);
            if (sku.equals(details.getString("productId")))
                return details.getString("price");
        }
        return null;
    }

    /**
     * Asks the service for the buy screen of the sku and starts it for a result with the given
     * request code; a refusal goes straight to the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener) throws BillingException, RemoteException {
        checkSetupDone("launchPurchaseFlow");
        startAsync("launchPurchaseFlow");
        Bundle answer = service.getBuyIntent(context.getPackageName(), sku);
        int code = answer.getInt(BillingService.RESPONSE_CODE);
        // On refusal the slot is freed and the listener is called at once with a null purchase; no
        // activity is started.
        if (code != 0) {
            endAsync();
            listener.onPurchaseFinished(new BillingResult(code, "Unable to buy item."), null);
            return;
        }
        // Stored before the activity starts so that handleActivityResult can match the result to
        // this purchase.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        Intent buyIntent = answer.getParcelable(BillingService.BUY_INTENT);
        activity.startActivityForResult(buyIntent, requestCode);
    }

    /**
     * Takes the buy screen's result; returns false when the request code is not the purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        // The listener is cleared and the slot freed first. A repeated delivery of the same result
        // then returns false, and the listener may start a new operation.
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        endAsync();

        // Anything other than RESULT_OK with data counts as a cancel and is reported as
        // RESULT_USER_CANCELED.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onPurchaseFinished(new BillingResult(BillingService.RESULT_USER_CANCELED, "Purchase canceled."), null);
            return true;
        }
        // A missing response code extra reads as 0 and is taken as success.
        int code = data.getIntExtra(BillingService.RESPONSE_CODE, 0);
        if (code != 0) {
            listener.onPurchaseFinished(new BillingResult(code, "Problem purchasing item."), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(data.getStringExtra(BillingService.PURCHASE_DATA));
            listener.onPurchaseFinished(new BillingResult(0, "Success"), purchase);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(ERROR_LOCAL, "Bad purchase data."), null);
        }
        return true;
    }

    public void endAsync() {
        asyncOperation = null;
    }

    public void dispose() {
        // With setupDone false, later operations throw IllegalStateException.
        // removeCallbacksAndMessages drops any posted setup or query runs, and their listeners are
        // never called.
        disposed = true;
        setupDone = false;
        service = null;
        purchaseListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("Billing is not set up, cannot " + operation);
    }

    private void startAsync(String operation) throws BillingException {
        if (asyncOperation != null)
            throw new BillingException("Cannot start " + operation + ": " + asyncOperation + " is in progress.");
        asyncOperation = operation;
    }
}
