/*
 * Runs the flashcard screen: onCreate first copies the Pro flag and cached prices from this
 * activity's preferences into HLib's static state, then builds the layout, preloads Data, places
 * the Card fragment and sets up HLib. The previous and next buttons move a single index through
 * Data, and other buttons hand off to HLib. HLib later calls save, which writes the state back and
 * refreshes the Pro label.
 */
package com.quarebex.chineseflashcards;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class Main extends AppCompatActivity {
    private final HLib hLib = new HLib();
    private final Card card = new Card();
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // These are read before setContentView and hLib.setup, so the stored flag and prices are
        // already in place when those steps run.
        HLib.hasProVersion = preferences.getBoolean("hasProVersion", false);
        for (int i = 0; i < HLib.IAPHandler.storedPrices.length; i++) {
            // An empty default means no price is cached yet. showPrice then leaves the label
            // unchanged.
            HLib.IAPHandler.storedPrices[i] = preferences.getString("price" + i, "");
        }
        setContentView(R.layout.main);
        Data.preload(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.card, card).commit();
        hLib.setup(this);
        // Shows the cached price right away, before billing has answered.
        showPrice();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hLib.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        hLib.onDestroy();
        super.onDestroy();
    }

    // Keeps Pro and the prices across restarts; HLib calls it after a purchase and once prices load.
    void save() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("hasProVersion", HLib.hasProVersion);
        for (int i = 0; i < HLib.IAPHandler.storedPrices.length; i++) {
            // Writes the price that iapHandler currently reports, so prices that have just loaded
            // replace the cached ones.
            editor.putString("price" + i, hLib.iapHandler.getPrice(i));
        }
        editor.apply();
        // runOnUiThread lets save be called from any thread. On the main thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPrice();
            }
        });
    }

    private void showPrice() {
        String price = hLib.iapHandler.getPrice(0);
        // For example, a price of "€1.99" turns the label into "Pro €1.99" when R.string.pro is
        // "Pro".
        if (!price.equals("")) ((Button) findViewById(R.id.pro)).setText(getString(R.string.pro) + " " + price);
    }

    private void show(int n) {
        // An out-of-range move is ignored and index is kept. Pressing previous at 0 asks for -1,
        // so the first word stays.
        if (n < 0 || n >= Data.length) return;
        index = n;
        String[] word = Data.getData(n);
        card.setCharacter(word[0]);
        card.setPinyin(word[1]);
        card.setTranslation(word[2]);
        // A card that shows its back is turned by animation when it moves, and otherwise it is
        // just redrawn with the new word.
        if (card.isBackVisible) card.animation();
        else card.redraw();
    }

    public void previous(View view) {
        show(index - 1);
    }

    public void next(View view) {
        show(index + 1);
    }

    public void rate(View view) {
        hLib.rateApp();
    }

    public void email(View view) {
        hLib.email();
    }

    public void website(View view) {
        hLib.website();
    }

    public void pro(View view) {
        // Buys SKU 0, the same index whose price showPrice displays.
        hLib.iapHandler.purchase(this, hLib.iapHandler.getSKU(0));
    }
}
