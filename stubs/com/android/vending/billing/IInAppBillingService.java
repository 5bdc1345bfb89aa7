// Stand-in for the store's in-app billing service (API 3), which is not rebuilt here. Stub is the
// service: it offers the Pro upgrade at its price and answers unpaid; only a test's own call to
// recordPurchase pays for a SKU. The host binds it for the store's intent.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws JSONException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws JSONException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws JSONException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String OFFERED_SKU = "upgrade.pro";
        private static final String PRICE = "€1.99";
        private final Context context;
        private final ArrayList<String> purchasedSkus = new ArrayList<>();

        public Stub(Context context) {
            this.context = context;
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            // Casts the binder; generated AIDL code would wrap a remote one in a proxy.
            return (IInAppBillingService) binder;
        }

        public void recordPurchase(String sku) {
            purchasedSkus.add(sku);
        }

        private static String purchaseData(String sku) throws JSONException {
            // Only productId; the real purchase data also holds fields such as purchaseToken.
            return new JSONObject().put("productId", sku).toString();
        }

        private static Bundle answer() {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws JSONException {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String sku : purchasedSkus) {
                data.add(purchaseData(sku));
                // Empty here; the real service signs each purchase's data.
                signatures.add("");
            }
            Bundle bundle = answer();
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchasedSkus));
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws JSONException {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (sku.equals(OFFERED_SKU)) details.add(new JSONObject().put("productId", sku).put("price", PRICE).toString());
            }
            Bundle bundle = answer();
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        // The buy intent opens the store's payment screen, which answers with what this service holds:
        // the purchase data when the SKU is paid, and none when it is not.
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws JSONException {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE");
            if (purchasedSkus.contains(sku)) screen.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku));
            Bundle bundle = answer();
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }
    }
}
