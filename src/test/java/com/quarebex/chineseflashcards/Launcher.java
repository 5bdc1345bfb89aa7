package com.quarebex.chineseflashcards;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Starts the app as its host does (the README's start command): the billing stand-in is bound to
// the store's intent, Main is launched, and what the screen shows is printed and saved as a picture.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        // Launcher is not a MainTest, so that @Before never runs here and the billing service is
        // bound by hand.
        new MainTest().bindBilling();
        Main main = MainTest.start().get();
        // Waits until the price is added to the Pro label, so the printout and picture include it.
        MainTest.waitFor(() -> !MainTest.text(main, R.id.pro).equals(main.getString(R.string.pro)));
        System.out.println("Card: " + MainTest.text(main, R.id.word) + " / " + MainTest.text(main, R.id.pinyin)
                + " / " + MainTest.text(main, R.id.translation));
        for (int id : new int[] {R.id.previous, R.id.next, R.id.rate, R.id.email, R.id.website, R.id.pro}) {
            View button = main.findViewById(id);
            System.out.println("Button: " + (button.getContentDescription() != null ? button.getContentDescription()
                    : MainTest.text(main, id)));
        }
        System.out.println("Ad shows: " + (main.findViewById(R.id.adView).getVisibility() == View.VISIBLE));
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working folder; if target is missing, this throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
