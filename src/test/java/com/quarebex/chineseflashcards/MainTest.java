/*
 * Tests Main under Robolectric with a billing service bound for the store's intent. start resets
 * Data, launches Main and waits for the five words. waitFor, tap and text drive the main looper
 * and read the screen. buyPro walks the purchase flow and feeds the payment screen's intent back
 * through onActivityResult, and the remaining tests check navigation, links, layout caps, Pro and
 * the ad.
 */
package com.quarebex.chineseflashcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The package id, used to build the expected store and web URIs.
     */
    static final String PACKAGE = "com.quarebex.chineseflashcards";
    static IInAppBillingService.Stub billing;
    final Application application = RuntimeEnvironment.getApplication();

    // The host's part: the store's billing service is bound for the intent that HLib binds.
    @Before
    public void bindBilling() {
        billing = new IInAppBillingService.Stub(application);
        Intent store = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                store, new ComponentName("com.android.vending", "Billing"), billing);
    }

    // Launches Main and waits until the five words of data.txt are loaded.
    static ActivityController<Main> start() {
        // Data is static, so the count is reset. Otherwise the wait below could pass on the words
        // a previous test loaded.
        Data.length = 0;
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        waitFor(() -> Data.length == 5);
        return controller;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls up to 500 times. Each round sleeps 10 ms so other threads can work, then runs the
        // tasks posted to the main looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    static void tap(View view) {
        view.performClick();
        // 300 ms of looper time lets animations and posted tasks finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void startShowsTheFirstWord() {
        Main main = start().get();
        assertEquals(Data.getData(0)[0], text(main, R.id.word));
        assertEquals("了", text(main, R.id.word));
    }

    @Test
    public void tapFlipsTheCardAndAMoveTurnsItBack() {
        Main main = start().get();
        // Tapping the card fragment's own view flips it to the back.
        tap(main.getSupportFragmentManager().findFragmentById(R.id.card).getView());
        assertEquals(1f, main.findViewById(R.id.card_back).getAlpha(), 0);
        assertEquals(0f, main.findViewById(R.id.card_front).getAlpha(), 0);
        assertEquals("le", text(main, R.id.pinyin));
        assertEquals("particle of completed action", text(main, R.id.translation));
        tap(main, R.id.next);
        // With the back visible, next runs the flip animation, so the front is shown again with
        // the new word.
        assertEquals(1f, main.findViewById(R.id.card_front).getAlpha(), 0);
        assertEquals("我", text(main, R.id.word));
        assertEquals("wǒ", text(main, R.id.pinyin));
    }

    @Test
    public void nextAndPreviousStayWithinTheWords() {
        Main main = start().get();
        // At index 0, previous is ignored.
        tap(main, R.id.previous);
        assertEquals("了", text(main, R.id.word));
        // Six moves from 0 reach index 4 after four taps, and the last two taps ask for 5, which
        // equals Data.length, so they are ignored.
        for (int i = 0; i < 6; i++) tap(main, R.id.next);
        assertEquals("是", text(main, R.id.word));
        assertEquals("to be", text(main, R.id.translation));
        // From index 4, previous lands on index 3.
        tap(main, R.id.previous);
        assertEquals("好", text(main, R.id.word));
    }

    @Test
    public void wordsAreSplitAndNumbered() {
        start();
        // Each entry splits into character, pinyin, translation and its number as text.
        assertArrayEquals(new String[] {"我", "wǒ", "I, me", "1"}, Data.getData(1));
        // Index 5 gives the same fields as index 0, although Main's show never goes past
        // Data.length - 1.
        assertArrayEquals(Data.getData(0), Data.getData(5));
    }

    @Test
    public void rateOpensTheStore() {
        tap(start().get(), R.id.rate);
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), shadowOf(application).getNextStartedActivity().getData());
    }

    @Test
    public void rateFallsBackToTheWebPage() {
        Uri page = Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE);
        // With checkActivities on, an intent starts only if something resolves it. Only the web
        // page is registered here, so the market URI cannot open and rate falls back to the page.
        shadowOf(application).checkActivities(true);
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), new ResolveInfo());
        tap(start().get(), R.id.rate);
        assertEquals(page, shadowOf(application).getNextStartedActivity().getData());
    }

    @Test
    public void emailOffersAChooser() {
        tap(start().get(), R.id.email);
        Intent chooser = shadowOf(application).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"contact@studio.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Chinese flashcards", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void websiteOpensThePage() {
        tap(start().get(), R.id.website);
        assertEquals(Uri.parse("https://www.studio.example"), shadowOf(application).getNextStartedActivity().getData());
    }

    @Test
    public void buttonsAreSquareAndCapped() {
        Main main = start().get();
        View previous = main.findViewById(R.id.previous);
        assertEquals(previous.getWidth(), previous.getHeight());
        // The cap of 48 dp is turned into pixels with the display density.
        assertTrue(main.findViewById(R.id.rate).getHeight() <= 48 * main.getResources().getDisplayMetrics().density);
    }

    @Test
    public void maxHeightCapsOnlyLargerHeights() {
        // The view is built with an AppCompat theme and a maxHeight of 100 px.
        MaxHeight button = new MaxHeight(new ContextThemeWrapper(application, androidx.appcompat.R.style.Theme_AppCompat),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxHeight, "100px").build());
        int width = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
        // An exact 600 px height is capped at 100 or less.
        button.measure(width, MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
        assertTrue(button.getMeasuredHeight() <= 100);
        // A height of 90 px, already under the cap, is kept as it is.
        button.measure(width, MeasureSpec.makeMeasureSpec(90, MeasureSpec.EXACTLY));
        assertEquals(90, button.getMeasuredHeight());
    }

    // The test pays at the store's screen only where it says so.
    private ActivityController<Main> buyPro(boolean pay) {
        ActivityController<Main> controller = start();
        Main main = controller.get();
        // Waiting for the price label to appear ensures the SKU details have come back from
        // billing before the purchase starts.
        waitFor(() -> text(main, R.id.pro).equals("Pro €1.99"));
        // Recorded before the tap, so the buy intent's screen carries the purchase data.
        if (pay) billing.recordPurchase("upgrade.pro");
        tap(main, R.id.pro);
        // Robolectric returns no activity result by itself, so the test hands back the intent of
        // the started payment screen, using the request code of the last intent sender request.
        main.onActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                shadowOf(application).getNextStartedActivity());
        return controller;
    }

    @Test
    public void unpaidPurchaseShowsTheError() {
        Main main = buyPro(false).get();
        // Without purchase data, the purchase ends in the error toast and Pro stays off.
        assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertFalse(HLib.hasProVersion);
    }

    @Test
    public void paidPurchaseRecreatesWithoutTheAdAndIsKept() {
        ActivityController<Main> controller = buyPro(true);
        // Runs the tasks posted after the purchase, including the recreation of Main.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HLib.hasProVersion);
        assertNull(controller.get().findViewById(R.id.adView));
    }

    @Test
    public void purchaseFoundOnStartGivesPro() {
        // Recorded before launch, so the service's list of purchases already contains the SKU when
        // Main starts.
        billing.recordPurchase("upgrade.pro");
        ActivityController<Main> controller = start();
        // Waits until Main has been recreated without its ad view.
        waitFor(() -> controller.get().findViewById(R.id.adView) == null);
        assertTrue(HLib.hasProVersion);
    }

    @Test
    public void handlePurchaseRefusesAnotherSku() {
        HLib.hasProVersion = false;
        // Purchase data for another productId is refused and leaves the flag unchanged.
        assertFalse(new HLib.IAPHandler().handlePurchase("{\"productId\":\"other.sku\"}"));
        assertFalse(HLib.hasProVersion);
    }

    @Test
    public void adShowsWithoutPro() {
        assertEquals(View.VISIBLE, start().get().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void adIsRemovedWithPro() {
        // Writes to the preferences file that getPreferences uses for Main, before launch, so
        // onCreate reads Pro as already bought.
        application.getSharedPreferences("Main", 0).edit().putBoolean("hasProVersion", true).commit();
        assertNull(start().get().findViewById(R.id.adView));
    }

    @Test
    public void failedAdHidesAndLoadsAgainAfter20Seconds() {
        View adView = start().get().findViewById(R.id.adView);
        // Takes the listener that the app registered on the ad view and reports a failed load with
        // error code 0.
        ReflectionHelpers.<AdListener>getField(adView, "adListener").onAdFailedToLoad(0);
        assertEquals(View.GONE, adView.getVisibility());
        // After 19 s the ad is still hidden, and only after one more second is it loaded again and
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.GONE, adView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, adView.getVisibility());
    }
}
