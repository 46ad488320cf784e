/*
 * Checks app services outside the account pages. These are the help, about and rate rows of the
 * side menu (rows 4, 5 and 6), the offline overlays of the main and buying activities, and order
 * push notifications with the page they open. It also checks that the device token is stored and
 * sent to the server. Unlike AccountTest, the helpers run pending main-thread work by idling the
 * main looper. The After method resets the rate library's shared config.
 */
package com.drarevan.golgift;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.drarevan.golgift.menuitems.fragments.AboutDialog;
import com.drarevan.golgift.menuitems.fragments.FeedbackFragment;
import com.drarevan.golgift.menuitems.fragments.HelpDialog;
import com.drarevan.golgift.menuitems.fragments.OrdersFragment;
import com.drarevan.golgift.model.MainProduct;
import com.drarevan.golgift.showingproduct.fragments.FeaturedFragment;
import com.drarevan.golgift.util.fcm.FcmListenerService;
import com.drarevan.golgift.util.fcm.ThisFirebaseInstanceIdService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.kobakei.ratethisapp.RateThisApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help, about and rate rows of the drawer, the offline overlay, push notifications and the
 * device token, each started where the user or the host starts it.
 */
public class AppServicesTest extends AppTestSupport {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreRateConfig() {
        // The rate row replaces the process-wide config with (0, 0); later tests of this JVM
        // would then see the rate dialog on every start.
        RateThisApp.init(new RateThisApp.Config(7, 10));
    }

    /**
     * A null intent is a plain launch; the push test passes the intent that a tapped notification
     * starts.
     */
    private static MainActivity start(Intent intent) {
        initialize();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The row is clicked without waiting for layout, then the main looper is idled so that the
     * click's posted work runs. The row is returned so its background color can be checked.
     */
    private static View tapRow(MainActivity main, int position) {
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.menu_items_recycler);
        View row = menu.getChildAt(position).findViewById(R.id.menu_item_relativelayout);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /**
     * This throws ClassCastException if the background is not a ColorDrawable.
     */
    private static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the intent of
     * its own click.
     */
    private static void assertOpens(MainActivity main, Dialog dialog, int viewId, String uri) {
        dialog.findViewById(viewId).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(uri, opened.getDataString());
    }

    @Test
    public void helpAndAboutRowsShowDialogsWhoseLinksOpen() {
        MainActivity main = start(null);
        int normal = main.getResources().getColor(R.color.defaultBackground);

        // Row 4 shows HelpDialog under the fragment tag "dialog".
        View helpRow = tapRow(main, 4);
        Fragment help = main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(help instanceof HelpDialog);
        Dialog dialog = ((DialogFragment) help).getDialog();
        assertOpens(main, dialog, R.id.support_dialog_website, "http://shop.example");
        assertOpens(main, dialog, R.id.support_dialog_email, "mailto:info@shop.example");
        assertOpens(main, dialog, R.id.support_dialog_telegram_channel, "https://telegram.me/example_shop");
        assertOpens(main, dialog, R.id.support_dialog_telegram_support, "https://telegram.me/example_support");
        dialog.findViewById(R.id.support_dialog_instagram).performClick();
        Intent instagram = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instagram.getAction());
        // If the intent names the app's package, the profile link uses the _u form; otherwise it
        // is the web address.
        assertEquals("com.instagram.android".equals(instagram.getPackage())
                ? "http://instagram.com/_u/example_shop" : "http://instagram.com/example_shop", instagram.getDataString());
        // The row stays in the hover color while its dialog is open and goes back to
        // defaultBackground once the dialog is cancelled.
        assertEquals(main.getResources().getColor(R.color.menu_hover_color), color(helpRow));
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(normal, color(helpRow));

        View aboutRow = tapRow(main, 5);
        Fragment about = main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(about instanceof AboutDialog);
        dialog = ((DialogFragment) about).getDialog();
        assertOpens(main, dialog, R.id.about_dialog_email, "mailto:info@studio.example");
        assertOpens(main, dialog, R.id.about_dialog_website, "http://studio.example");
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(normal, color(aboutRow));
    }

    @Test
    public void rateRowAsksForAStoreRatingAndStartsAreCounted() {
        MainActivity main = start(null);
        // A single start counts as launch_times 1.
        assertEquals(1, main.getSharedPreferences("rate_this_app", Context.MODE_PRIVATE).getInt("launch_times", 0));

        tapRow(main, 6);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(main.getString(R.string.rate_us_title), ((TextView) rate.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(main.getString(R.string.rate_us_message), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the store page for this app's package.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network stands for online and no active network stands for offline.
        // The broadcast is then sent and the looper idled, so that the receivers react before the
        // caller checks.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Goes offline and online again, stops and restarts the activity, and repeats. */
    private void assertOverlayFollowsNetwork(ActivityController<?> controller, int overlayId, int hiddenWhileOffline) {
        for (int round = 0; round < 2; round++) {
            // A hiddenWhileOffline of 0 means the screen has no second view to check.
            View overlay = controller.get().findViewById(overlayId);
            assertEquals(View.GONE, overlay.getVisibility());
            setOnline(false);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            if (hiddenWhileOffline != 0) assertEquals(View.GONE, controller.get().findViewById(hiddenWhileOffline).getVisibility());
            setOnline(true);
            assertEquals(View.GONE, overlay.getVisibility());
            if (hiddenWhileOffline != 0) assertEquals(View.VISIBLE, controller.get().findViewById(hiddenWhileOffline).getVisibility());
            // The second round runs after a stop and restart, so the overlay must still follow the
            // network.
            controller.pause().stop().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void offlineOverlayFollowsTheNetworkAlsoAfterARestart() {
        initialize();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // While offline, the main screen also hides its drawer button.
        assertOverlayFollowsNetwork(main, R.id.no_internet_layout, R.id.open_drawer_menu);

        // A product is ordered before BuyingProcessActivity is built. The main activity is then
        // paused and stopped, as when another screen covers it.
        ThisApp.orderThisItem(new MainProduct(1, "Red Rose Bouquet", "", "", 25.0, 20.0, "20% OFF", true, 1, null));
        main.pause().stop();
        assertOverlayFollowsNetwork(Robolectric.buildActivity(BuyingProcessActivity.class).setup(),
                R.id.no_internet_layout_second, 0);
        // The network goes while buying; back on the main page, the overlay shows.
        setOnline(false);
        // The network went while the main activity was stopped, so it must show the overlay on its
        // return.
        main.restart().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.no_internet_layout).getVisibility());
    }

    private Intent push(FcmListenerService service, String orderState) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first leaves only this message's notification to count.
        manager.cancelAll();
        // A message without order_state must post nothing, which the null branch checks.
        service.onMessageReceived(new RemoteMessage(orderState == null ? Collections.singletonMap("other", "x")
                : Collections.singletonMap("order_state", orderState), "Order update", "Your gift is on its way"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        if (orderState == null) {
            assertTrue(posted.isEmpty());
            return null;
        }
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Order update", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your gift is on its way", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The user taps the notification.
        try {
            // Sending the PendingIntent stands for the user's tap; its checked exception is
            // wrapped.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The opened MainActivity intent carries the same order_state.
        assertEquals(orderState, opened.getStringExtra("order_state"));
        return opened;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    @Test
    public void pushAboutAnOrderOpensItsPageWhenLoggedIn() {
        FcmListenerService service = Robolectric.setupService(FcmListenerService.class);
        Intent feedback = push(service, "2");

        // When logged out, the notification's intent gives a must-login toast and stays on the
        // featured page.
        MainActivity loggedOut = start(feedback);
        assertEquals(loggedOut.getString(R.string.must_login_to_see_after_notif), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(loggedOut) instanceof FeaturedFragment);

        login();
        MainActivity main = start(feedback);
        // State "2" opens the feedbacks page above the featured page, as popping the back stack
        // shows.
        assertTrue(shown(main) instanceof FeedbackFragment);
        main.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(shown(main) instanceof FeaturedFragment);

        // A push left untapped is replaced by the next one, which opens its own page.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("order_state", "2"), "Order update", ""));
        // State "1" opens the orders page.
        assertTrue(shown(start(push(service, "1"))) instanceof OrdersFragment);
        // A message with no order_state posts no notification.
        push(service, null);
    }

    @Test
    public void refreshedDeviceTokenIsStoredAndSentAgainAfterLogin() throws Exception {
        // The refreshed token is saved in its preferences file and sent to the server.
        Robolectric.setupService(ThisFirebaseInstanceIdService.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getSharedPreferences("PREFERENCES_DEVICE_TOKEN_INFO", Context.MODE_PRIVATE)
                .getString("device_fcm_token", null));
        waitFor(() -> server.devices().length() == 1);
        JSONObject device = server.devices().getJSONObject(0);
        assertEquals(token, device.getString("token"));
        // The device info starts with the brand, and the user is null while logged out.
        assertTrue(device.getString("info").startsWith("Brand: " + Build.BRAND + "\n Device: "));
        assertTrue(device.isNull("user"));

        login();
        // Logging in sends the same token again, this time with the user's email.
        waitFor(() -> server.devices().length() == 2);
        JSONArray devices = server.devices();
        assertEquals(token, devices.getJSONObject(1).getString("token"));
        assertEquals("user@shop.example", devices.getJSONObject(1).getString("user"));

        // A send that fails is logged, not thrown.
        server.stop();
        Robolectric.setupService(ThisFirebaseInstanceIdService.class).onTokenRefresh();
        // After the server is stopped, the failed send shows up as an error log under
        // tokenSendResponse.
        waitFor(() -> ShadowLog.getLogsForTag("tokenSendResponse").stream().anyMatch(log -> log.type == Log.ERROR));
    }
}
