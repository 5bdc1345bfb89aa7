/*
 * Connects the main activity to an in-app billing service and a banner ad view, and offers links
 * to rate the app, send mail and open a website. setup must run first: it stores the activity and
 * starts both handlers, which call back into it for views, strings, saving and recreation. The
 * static hasProVersion flag is read and written across these classes: a confirmed upgrade purchase
 * sets it, saves and recreates the activity, and the ad handler reads it to load, retry or remove
 * the ad. Billing results arrive on a service connection and on background threads, and reach the
 * user only through toasts posted to the UI thread.
 */
package com.quarebex.chineseflashcards;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

import org.json.JSONObject;

class HLib {
    /**
     * Indexes 0 to 9 hold the superscript form of each digit and index 10 holds the superscript
     * minus, as getPower uses them.
     */
    private static String[] powers = {"\u2070", "\u00B9", "\u00B2", "\u00B3", "\u2074", "\u2075", "\u2076", "\u2077", "\u2078", "\u2079", "\u207B"};
    /**
     * Static, so the value outlives a recreated activity; handlePurchase relies on this so that it
     * recreates the activity only once.
     */
    static boolean hasProVersion = false;
    private Main context;
    IAPHandler iapHandler = new IAPHandler();
    private AdHandler adHandler = new AdHandler();

    void setup(Main context) {
        this.context = context;
        iapHandler.setup(context, this);
        adHandler.setup(context);
    }

    /**
     * Must follow setup, since both handlers use the state that setup stored.
     */
    void onDestroy() {
        iapHandler.onDestroy();
        adHandler.adView.destroy();
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        iapHandler.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tries the store app's market URI first. If no activity handles it, this falls back to the
     * same details page over http, and any failure there is dropped. The flags open the store in
     * its own task and keep it out of the history once the user leaves it.
     */
    void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent go2GooglePlay = new Intent(Intent.ACTION_VIEW, uri);
        go2GooglePlay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(go2GooglePlay);
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            } catch (Exception ignored) { }
        }
    }

    /**
     * Opens a chooser for a plain-text send intent with a fixed recipient and subject; if no app
     * can take it, the exception is swallowed and nothing is shown.
     */
    void email() {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@studio.example"});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Chinese flashcards");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "");
            context.startActivity(Intent.createChooser(sendIntent, ""));
        } catch(Exception e) {
        }
    }

    void website() {
        Uri uri = Uri.parse("https://www.studio.example");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch(Exception e) { }
    }

    /**
     * Maps a digit to the entry at its own index and '-' to entry 10; any other character fails to
     * parse and yields an empty string, so it is dropped.
     */
    private static String getPower(char c) {
        if(c=='-') return powers[10];
        try { return powers[Integer.parseInt("" + c)]; } catch (Exception e) { return ""; }
    }

    /**
     * For example, "-12" becomes powers[10] + powers[1] + powers[2].
     */
    private static String getPowers(String s) {
        StringBuilder result = new StringBuilder("");
        for (int i = 0; i < s.length(); i++) { result.append(getPower(s.charAt(i))); }
        return result.toString();
    }

    public class AdHandler {
        private Main context;
        private AdView adView;

        /**
         * Checks the flag again on every call, so a retry that runs after an upgrade tears the ad
         * down instead of loading it.
         */
        private void showAd() {
            if(!hasProVersion) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                adView.destroy();
                adView.setVisibility(View.GONE);
            }
        }

        private void hideAd() {
            adView.setVisibility(View.GONE);
        }

        /**
         * The activity's layout must already contain the ad view, because it is looked up here
         * before anything else.
         */
        void setup(Main context) {
            adView = context.findViewById(R.id.adView);
            this.context = context;
            if(!hasProVersion) {
                MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        hideAd();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showAd();
                            }
                        }, 20000);
                    }
                });
                showAd();
            } else {
                // With the upgrade, the ad view is taken out of its parent, which must be a
                // LinearLayout; otherwise the cast fails and the view is left in place.
                try {
                    ((LinearLayout) adView.getParent()).removeView(adView);
                } catch (Exception ignored) { }
            }
        }
    }

    public static class IAPHandler {
        private static final int REQUEST_CODE = 1001;
        private static final int BILLING_RESPONSE_RESULT_OK = 0;
        private IInAppBillingService mService;
        private Bundle querySkus;
        private Main context;
        /**
         * Only the first entry names a product; prices and storedPrices use the same four
         * positions.
         */
        private String[] skus = {"upgrade.pro", "", "", ""};
        String[] prices = {"", "", "", ""};
        /**
         * Static fallback that getPrice reads while the live price for a slot is still empty.
         */
        static String[] storedPrices = {"", "", "", ""};
        private HLib parent;

        /**
         * Binding is asynchronous: mService stays null until mServiceConn reports a connection,
         * and that callback then starts the purchase restore and the price query.
         */
        void setup(Main context, HLib parent) {
            this.context=context;
            this.parent=parent;
            try {
                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
            } catch (Exception ignored) { }
        }

        void onDestroy() {
            // mService is non-null only between connect and disconnect, so unbinding is skipped if
            // the service never connected.
            if (mService != null) { context.unbindService(mServiceConn); }
        }

        /**
         * The flag is already set when this runs, so the recreated activity starts with
         * hasProVersion true.
         */
        private void reloadPro() {
            try {
                save();
                context.recreate();
            } catch (Exception ignored) { }
        }

        void save() {
            context.save();
        }

        private void restore(Main context) {
            getUpgradeData(context);
        }

        /**
         * Asks the service for owned in-app items using API version 3. If any of the three
         * returned lists is missing, an error toast is shown; otherwise each purchase's JSON goes
         * to handlePurchase. A response code other than 0 is passed over without a toast.
         */
        private void getUpgradeData(Main context) {
            try {
                Bundle skuDetails = mService.getPurchases(3, context.getPackageName(), "inapp",null);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> purchaseList = skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = skuDetails.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    if (purchaseDataList == null || signatureList == null || purchaseList == null) {
                        showToast(R.string.error, context);
                    } else for (int i = 0; i < purchaseDataList.size(); ++i) { handlePurchase(purchaseDataList.get(i)); }
                }
            } catch (Exception e) { showToast(R.string.error, context); }
        }

        /**
         * Gets a buy intent for the SKU and launches it for a result under REQUEST_CODE; the
         * outcome arrives through onActivityResult. Any failure, including a call made before the
         * service connects, shows an error toast.
         */
        void purchase(Main context, String SKU) {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), SKU, "inapp", "");
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if(pendingIntent == null) {
                    showToast(R.string.error, context);
                } else context.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
            } catch (Exception e) { showToast(R.string.error, context); }
        }

        /**
         * n must be 0 to 3, the positions of skus.
         */
        String getSKU(int n) {
            return skus[n];
        }

        /**
         * For example, before the price query finishes prices[0] is empty, so the stored price for
         * slot 0 is returned.
         */
        String getPrice(int n) {
            if(prices[n].equals("")) return storedPrices[n];
            else return prices[n];
        }

        private void showUpgrades(Main context) {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(skus[0]);skuList.add(skus[1]);skuList.add(skus[2]);skuList.add(skus[3]);

            querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            // The query runs on a new thread. Each returned detail's productId is matched against
            // all four slots and its price is copied into the same slot, so "upgrade.pro" fills
            // prices[0]. save is called once, after all prices are copied.
            new Thread(new Runnable() {
                @Override
                public void run() {
                try {
                    Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        if(responseList==null) showToast(R.string.error, context);
                        else {
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                for (int i = 0; i < skus.length; i++) {
                                    if (sku.equals(skus[i])) prices[i] = price;
                                }
                            }
                            save();
                        }
                    }
                } catch (Exception e) { showToast(R.string.error, context); }
                }
            }).start();
        }

        private ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Restore and the price query run off the main thread through AsyncTask, and only
                // if setup has already supplied a context.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                try {
                    if (context != null) {
                        restore(context);
                        showUpgrades(context);
                    }
                } catch (Exception ignored) { }
                }
            });
            }
        };

        /**
         * Only results tagged with REQUEST_CODE are handled; anything other than a successful
         * result that handlePurchase accepts shows an error toast.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_CODE) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (resultCode == Activity.RESULT_OK) {
                    if (handlePurchase(purchaseData)) return;
                }
                showToast(R.string.error, context);
            }
        }

        boolean handlePurchase(String purchaseData) {
            try {
                JSONObject purchase = new JSONObject(purchaseData);
                String sku = purchase.getString("productId");
                // Only the first SKU counts, and only while the flag is false; because the flag is
                // static, a later restore finds it set and does not recreate the activity again. A
                // different product, a repeat of the upgrade once the flag is set, or unparsable
                // JSON all return false.
                if (sku.equals(getSKU(0)) && !hasProVersion) {
                    hasProVersion = true;
                    reloadPro();
                    return true;
                }
            } catch (Exception ignored) { }
            return false;
        }

        void showToast(int stringToShow, Context context) {
            try {
                showToast(context.getString(stringToShow), context);
            } catch (Exception ignored) { }
        }

        /**
         * Posts to the UI thread because billing callbacks run on background threads; the context
         * must be a Main, or the cast fails and nothing is shown.
         */
        void showToast(final String text, final Context context) {
            try {
                ((Main) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception ignored) { }
        }
    }
}
