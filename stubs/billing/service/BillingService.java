// Stand-in for the store's in-app billing service (not served here). It answers as for an unpaid
// user: no purchase owned, a price for "premium", and every purchase request refused. Only a test's
// own call (setOwnedForTest, setPurchaseAllowedForTest, setAvailableForTest) changes that.
package billing.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String ACTION_BUY = "billing.service.action.BUY";
    public static final String EXTRA_SKU = "billing.service.extra.SKU";
    public static final String EXTRA_PACKAGE = "billing.service.extra.PACKAGE";

    private static final String PREMIUM_PRICE = "$1.99";

    private static final Set<String> owned = new LinkedHashSet<>();
    private static boolean purchaseAllowed = false;
    private static boolean available = true;

    /** Test only: the service reports this sku as owned. */
    public static void setOwnedForTest(String sku) {
        owned.add(sku);
    }

    /** Test only: purchase requests are accepted (the store screen then completes them). */
    public static void setPurchaseAllowedForTest(boolean allowed) {
        purchaseAllowed = allowed;
    }

    /** Test only: false makes the service report billing unavailable. */
    public static void setAvailableForTest(boolean value) {
        available = value;
    }

    /** Test only: back to the unpaid defaults. */
    public static void resetForTest() {
        owned.clear();
        purchaseAllowed = false;
        available = true;
    }

    public int isBillingSupported(String packageName) throws RemoteException {
        return available ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    public Bundle getPurchases(String packageName) throws RemoteException {
        Bundle b = response(RESULT_OK);
        ArrayList<String> data = new ArrayList<>();
        for (String sku : owned)
            data.add(purchaseJson(packageName, sku));
        b.putStringArrayList(PURCHASE_DATA_LIST, data);
        return b;
    }

    public Bundle getSkuDetails(String packageName, ArrayList<String> skus) throws RemoteException {
        Bundle b = response(RESULT_OK);
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus)
            if ("premium".equals(sku))
                details.add("{\"productId\":\"premium\",\"type\":\"inapp\",\"price\":\"" + PREMIUM_PRICE + "\"}");
        b.putStringArrayList(DETAILS_LIST, details);
        return b;
    }

    /** Refused unless a test allowed purchases; then carries the intent of the store's buy screen. */
    public Bundle getBuyIntent(String packageName, String sku) throws RemoteException {
        if (!purchaseAllowed)
            return response(RESULT_ERROR);
        Bundle b = response(RESULT_OK);
        b.putParcelable(BUY_INTENT, new Intent(ACTION_BUY).putExtra(EXTRA_SKU, sku).putExtra(EXTRA_PACKAGE, packageName));
        return b;
    }

    /**
     * What the store's buy screen returns as result data for a buy intent: the purchase when a
     * test allowed purchases (the sku is then owned), else a refusal.
     */
    public static Intent completeBuy(Intent buyIntent) {
        String sku = buyIntent.getStringExtra(EXTRA_SKU);
        if (!purchaseAllowed)
            return new Intent().putExtra(RESPONSE_CODE, RESULT_ERROR);
        owned.add(sku);
        return new Intent().putExtra(RESPONSE_CODE, RESULT_OK)
                .putExtra(PURCHASE_DATA, purchaseJson(buyIntent.getStringExtra(EXTRA_PACKAGE), sku));
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt(RESPONSE_CODE, code);
        return b;
    }

    private static String purchaseJson(String packageName, String sku) {
        return "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku
                + "\",\"purchaseState\":0,\"purchaseToken\":\"test-token-" + sku + "\"}";
    }
}
