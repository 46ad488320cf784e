/*
 * Runs the whole app under Robolectric once and reports what it shows, without asserting anything.
 * It starts a ShopServer and sets up SplashActivity. It then advances the main looper until the
 * splash starts another activity, and builds MainActivity from the intent it captured. After
 * giving that activity eight seconds of looper work and forced layouts, it prints the carousel's
 * slide count and the visible texts of each laid-out product row. Finally it draws the window into
 * a PNG file.
 */
package com.drarevan.golgift;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.synnapps.carouselview.CarouselView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): Robolectric hosts the app the way Android would, with ThisApp as
 * the application, against the stand-in shop server. It runs SplashActivity through its 3 s splash
 * to MainActivity, prints what the featured page shows and saves a screenshot. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = ThisApp.class, qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ShopServer.start();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = null;
        // Polls for at most 20 s of real time. Each pass moves the looper clock on by 100 ms, so
        // the splash's timer runs out in simulated time, and the short sleep lets background
        // threads deliver their answers. The loop stops as soon as an intent has been captured.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Splash opened: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        // If nothing was started, the run ends here after printing "nothing", and no screenshot is
        // written.
        if (next == null) return;
        // Building from the captured intent hands MainActivity the same intent, extras included,
        // that the splash sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fragment_featured_recycler_view);
        CarouselView slides = (CarouselView) main.findViewById(R.id.fragment_featured_carouselview);
        View root = main.getWindow().getDecorView();
        // This waits a fixed span rather than for a condition. Each pass runs the queued
        // main-looper work, gives worker threads time, and then forces a measure and layout at the
        // window's current size, so rows that arrive late still get laid out.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
        }
        // The carousel's first child is cast to a ViewPager, and the printed number is that
        // pager's adapter count.
        System.out.println("Featured page: " + ((android.support.v4.view.ViewPager) slides.getChildAt(0)).getAdapter().getCount() + " slides");
        // Only rows the RecyclerView has attached as children are printed, which can be fewer than
        // the adapter's items.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder("  ");
            for (int id : new int[]{R.id.product_item_title, R.id.product_offer_text, R.id.product_item_initial_price,
                    R.id.product_item_second_price, R.id.product_item_initial_price_rial,
                    R.id.product_item_second_price_rial, R.id.product_item_availability}) {
                TextView t = (TextView) row.findViewById(id);
                // Hidden and empty views are skipped, and every kept text is followed by " | ". A
                // row showing only "Vase" and "$12.50" prints as "  Vase | $12.50 | ".
                if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) line.append(t.getText()).append(" | ");
            }
            System.out.println(line);
        }
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory. FileOutputStream throws if the
        // target directory does not exist.
        File png = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, and Android ignores the quality value for this format.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
