/*
 * Drives MainActivity under Robolectric through the account pages of the side menu, then checks
 * the shown fragment, the toasts and the server's own record. Menu rows are tapped by position:
 * row 0 is login or profile, 1 is orders, 2 is feedbacks and 3 is premium. The helpers all read
 * views through the shared main field, so start() must come before them. Tests that need a session
 * call login() before start(), so the activity is built already logged in. expireSession swaps an
 * expired credential into the Authentication singleton to test session expiry.
 */
package com.drarevan.golgift;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarevan.golgift.menuitems.fragments.FeedbackFragment;
import com.drarevan.golgift.menuitems.fragments.LoginFragment;
import com.drarevan.golgift.menuitems.fragments.OrdersFragment;
import com.drarevan.golgift.menuitems.fragments.PremiumFragment;
import com.drarevan.golgift.menuitems.fragments.ProfileFragment;
import com.drarevan.golgift.menuitems.handlers.Authentication;
import com.drarevan.golgift.menuitems.provider.ProfileDataProvider;
import com.drarevan.golgift.model.Credential;
import com.drarevan.golgift.model.Feedback;
import com.drarevan.golgift.model.Image;
import com.drarevan.golgift.model.MainProduct;
import com.drarevan.golgift.model.OrderFeedback;
import com.drarevan.golgift.model.OrderView;
import com.drarevan.golgift.model.UserData;
import com.drarevan.golgift.showingproduct.fragments.FeaturedFragment;
import com.drarevan.golgift.showingproduct.fragments.ProductFragment;
import com.drarevan.golgift.showingproduct.handler.PremiumManager;
import com.sun.net.httpserver.HttpServer;
import com.synnapps.carouselview.CarouselView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.ObjIntConsumer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs of the drawer: login, profile, orders, feedbacks, premium; and the session rules they rest on. */
public class AccountTest extends AppTestSupport {
    /**
     * Both storage permissions are granted together in the feedback test. Before that grant, a
     * file tap answers with a permission toast.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * This is set by start() and read by every view helper below.
     */
    private MainActivity main;

    /**
     * Runs the shared initialize() first, then takes a new MainActivity through its full startup
     * with setup().
     */
    private void start() {
        initialize();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits until the menu has laid out more than position rows. getChildAt counts laid-out
     * children from the top, so the index matches the menu row while the menu is not scrolled.
     */
    private View row(int position) {
        RecyclerView menu = (RecyclerView) main.findViewById(R.id.menu_items_recycler);
        waitFor(() -> menu.getChildCount() > position);
        return menu.getChildAt(position);
    }

    /**
     * Clicks the row's inner layout, which is the view that carries the click listener.
     */
    private void tapRow(int position) {
        row(position).findViewById(R.id.menu_item_relativelayout).performClick();
        waitFor(() -> true);
    }

    /**
     * Returns null when the container holds no fragment.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * findViewById returns null when the id is not in the current page, so callers first wait for
     * that page to show.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, not key by key.
     */
    private void type(int id, String text) {
        ((TextView) main.findViewById(id)).setText(text);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Resolves through the application, so it works before any activity exists.
     */
    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the action and returns the text of the toast it leads to. */
    private static String toastAfter(Runnable action) {
        // Counting toasts, and not comparing their text, lets two toasts with the same text in a
        // row both register. The two login_server_problem checks in the bad-request test rely on
        // this.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Asks the server through a new provider, apart from the UI, so it shows what was really
     * saved. The one-element array gives the lambda a slot it can write.
     */
    private static UserData serverProfile() {
        UserData[] data = {null};
        ProfileDataProvider provider = new ProfileDataProvider();
        provider.setListener(userData -> data[0] = userData);
        provider.loadUserData();
        waitFor(() -> data[0] != null);
        return data[0];
    }

    @Test
    public void loginFromTheMenu() throws Exception {
        start();
        // While logged out, row 0 opens the login form.
        tapRow(0);
        assertTrue(shown() instanceof LoginFragment);
        type(R.id.fragment_login_login_username, "user@shop.example");
        type(R.id.fragment_login_login_password, "wrong");
        // A wrong password gives login_data_problem and leaves the user logged out.
        assertEquals(str(R.string.login_data_problem), toastAfter(() -> click(R.id.fragment_login_button)));
        assertFalse(Authentication.instance.isLoggedIn());
        type(R.id.fragment_login_login_password, "secret123");
        assertEquals(str(R.string.welcome_text), toastAfter(() -> click(R.id.fragment_login_button)));
        assertTrue(Authentication.instance.isLoggedIn());
        assertTrue(shown() instanceof FeaturedFragment);
        // After login, row 0 is relabelled Profile.
        assertEquals("Profile", ((TextView) row(0).findViewById(R.id.menu_item_text)).getText().toString());

        // The login runs out: My Orders and buy answer as logged out; the gone form hears it.
        expireSession("r");
        // Opening My Orders on an expired session gives the must-login toast and drops the expired
        // state, as the next line checks.
        assertEquals(str(R.string.must_login_to_see), toastAfter(() -> tapRow(1)));
        assertFalse(Authentication.instance.isLoggedInButExpired());
        // Buying while logged out sends the user to the login page.
        main.buyProduct(new MainProduct(1, "Red Rose Bouquet", "", "", 25.0, 20.0, "", true, 1, null), true);
        waitFor(() -> shown() instanceof LoginFragment);

        // The login page as the system rebuilds it from its saved state still goes on to buying.
        Fragment rebuilt = Fragment.instantiate(main, LoginFragment.class.getName(), shown().getArguments());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, rebuilt).commitNow();
        type(R.id.fragment_login_login_username, "user@shop.example");
        type(R.id.fragment_login_login_password, "secret123");
        click(R.id.fragment_login_button);
        // A login on the rebuilt page goes on to BuyingProcessActivity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(BuyingProcessActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badRequestAnswersEndProfileChangeAndRegister() throws Exception {
        login();
        start();
        tapRow(0);
        // The profile must finish loading before Edit is pressed.
        waitFor(() -> text(R.id.fragment_profile_email).length() > 0);
        // In place of the shop server, one that answers 400 with a body the app cannot read.
        String[] body = {"<h1>Bad Request</h1>"};
        server.stop();
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", ShopServer.PORT), 0);
        // Every request gets status 400, with the body's byte length sent as the content length.
        bad.createContext("/", ex -> {
            byte[] bytes = body[0].getBytes();
            ex.sendResponseHeaders(400, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        bad.start();
        try {
            assertEquals(str(R.string.login_server_problem), toastAfter(() -> click(R.id.fragment_profile_edit_button)));
            // Logging out makes row 0 open the login form, where the register form is reached.
            Authentication.instance.logout();
            tapRow(0);
            // This link switches the login form to its register form.
            click(R.id.fragment_login_text_below_button);
            type(R.id.fragment_login_register_username, "new@shop.example");
            type(R.id.fragment_login_register_name, "Ali");
            type(R.id.fragment_login_register_phone, "0912");
            type(R.id.fragment_login_register_password, "pass1234");
            assertEquals(str(R.string.login_server_problem), toastAfter(() -> click(R.id.fragment_login_button)));
            body[0] = "{\"phone_number\": [\"Enter a valid phone number.\"]}";
            // A JSON field error answered with 400 ends in the same toast as the HTML body.
            assertEquals(str(R.string.login_server_problem), toastAfter(() -> click(R.id.fragment_login_button)));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            bad.stop(0);
        }
    }

    @Test
    public void registerAndForgotPasswordStatuses() {
        start();
        tapRow(0);
        click(R.id.fragment_login_text_below_button);
        type(R.id.fragment_login_register_username, "user@shop.example");
        type(R.id.fragment_login_register_name, "Ali");
        type(R.id.fragment_login_register_phone, "09120000000");
        type(R.id.fragment_login_register_password, "pass1234");
        // An email the server already knows gives email_already_exists.
        assertEquals(str(R.string.email_already_exists), toastAfter(() -> click(R.id.fragment_login_button)));
        type(R.id.fragment_login_register_username, "not-an-email");
        assertEquals(str(R.string.not_valid_email_entered), toastAfter(() -> click(R.id.fragment_login_button)));

        // This link switches to the forgot-password form.
        click(R.id.fragment_login_text_below_edittexts);
        type(R.id.fragment_login_forget_username, "user@shop.example");
        assertEquals(str(R.string.password_recovery_mail_text), toastAfter(() -> click(R.id.fragment_login_button)));
        type(R.id.fragment_login_forget_username, "nobody@shop.example");
        assertEquals(str(R.string.email_not_found), toastAfter(() -> click(R.id.fragment_login_button)));

        // Back in the register form, only the email is typed again. The name, phone and password
        // fields are not set here.
        click(R.id.fragment_login_text_below_button);
        type(R.id.fragment_login_register_username, "new@shop.example");
        click(R.id.fragment_login_button);
        waitFor(() -> shown() instanceof FeaturedFragment);
        // The registration toast is shown and is followed by welcome_text, so a successful
        // registration also logs the user in.
        assertTrue(ShadowToast.showedToast(str(R.string.user_registered)));
        assertEquals(str(R.string.welcome_text), ShadowToast.getTextOfLatestToast());
        assertTrue(Authentication.instance.isLoggedIn());
        // The server's profile now carries the new email.
        assertEquals("new@shop.example", serverProfile().getEmail());
    }

    @Test
    public void profileShowsChangesAndLogsOut() throws Exception {
        login();
        start();
        tapRow(0);
        assertTrue(shown() instanceof ProfileFragment);
        // The fields fill in only when the profile has loaded.
        waitFor(() -> text(R.id.fragment_profile_email).length() > 0);
        assertEquals("user@shop.example", text(R.id.fragment_profile_email));
        assertEquals("Sara", text(R.id.fragment_profile_edit_name));
        assertEquals("09121234567", text(R.id.fragment_profile_edit_phone));

        type(R.id.fragment_profile_edit_name, "Sara K");
        type(R.id.fragment_profile_edit_phone, "09350000000");
        assertEquals(str(R.string.profile_change_text), toastAfter(() -> click(R.id.fragment_profile_edit_button)));
        // The server's copy confirms the name and the phone were saved, not only shown.
        UserData saved = serverProfile();
        assertEquals("Sara K", saved.getName());
        assertEquals("09350000000", saved.getPhone());

        type(R.id.fragment_profile_edit_oldpassword, "nope");
        type(R.id.fragment_profile_edit_newpassword, "newsecret");
        // A wrong current password together with a new one gives incorrect_current_password_text.
        assertEquals(str(R.string.incorrect_current_password_text), toastAfter(() -> click(R.id.fragment_profile_edit_button)));
        type(R.id.fragment_profile_edit_newpassword, "");
        // With the new password emptied and the same wrong current password left in, the answer is
        // change_password_profile.
        assertEquals(str(R.string.change_password_profile), toastAfter(() -> click(R.id.fragment_profile_edit_button)));

        assertEquals(str(R.string.logout_text), toastAfter(() -> click(R.id.fragment_profile_logout_button)));
        assertFalse(Authentication.instance.isLoggedIn());
        // Logging out returns to the featured page.
        assertTrue(shown() instanceof FeaturedFragment);
        // A later login that runs out is reported to the gone profile page too.
        expireSession("r");
        assertEquals(str(R.string.must_login_to_see), toastAfter(() -> tapRow(1)));
    }

    /** State n (0 submitted .. 3 delivered) checks the row's first n steps; the others keep item_order's pending look. */
    private void assertSteps(View row, int state) {
        // A checked step takes status_passed for both its text and its image tint. A pending step
        // takes textGray and has no filter.
        int passed = main.getResources().getColor(R.color.status_passed);
        int[] texts = {R.id.fragment_orders_order_statusone, R.id.fragment_orders_order_statustwo, R.id.fragment_orders_order_statusthree};
        int[] images = {R.id.fragment_orders_order_statusone_img, R.id.fragment_orders_order_statustwo_img,
                R.id.fragment_orders_order_statusthree_img};
        // For example, state 2 checks steps 0 and 1 and leaves step 2 pending.
        for (int step = 0; step < 3; step++) {
            boolean checked = step < state;
            ImageView image = (ImageView) row.findViewById(images[step]);
            assertEquals("state " + state + " step " + step, checked ? passed : main.getResources().getColor(R.color.textGray),
                    ((TextView) row.findViewById(texts[step])).getCurrentTextColor());
            assertEquals(checked ? R.drawable.ic_checked : R.drawable.order_status_pending, shadowOf(image.getDrawable()).getCreatedFromResId());
            // A pending image must have no filter, so a recycled row that was checked has to clear
            // its tint.
            assertEquals(checked ? new PorterDuffColorFilter(passed, PorterDuff.Mode.SRC_ATOP) : null, image.getColorFilter());
        }
    }

    /**
     * The tall screen lets all four orders be laid out together, which the child count of 4 needs.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void ordersShowTheirStepsAndRefresh() throws Exception {
        login();
        start();
        tapRow(1);
        assertTrue(shown() instanceof OrdersFragment);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.orders_recycler_view);
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_order_empty).getVisibility());
        // These are the server's orders in list order; order k is in state k, from submitted to
        // delivered.
        String[] titles = {"Tulip Basket", "Dark Chocolate Box", "Truffle Collection", "Red Rose Bouquet"};
        for (int order = 0; order < 4; order++) {
            View row = list.getChildAt(order);
            assertEquals(titles[order], ((TextView) row.findViewById(R.id.fragment_orders_product_title)).getText().toString());
            assertSteps(row, order);
        }

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.fragment_orders_swipe_container);
        // The swipe listener has no public trigger, so it is read by reflection and called as a
        // pull-down would call it.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(swipe)).onRefresh();
        // onRefresh turns the spinner on at once; the wait then lasts until the reload ends.
        assertTrue(swipe.isRefreshing());
        waitFor(() -> !swipe.isRefreshing());
        // After the reload there are still four rows, with none added twice.
        assertEquals(4, list.getChildCount());

        Authentication.instance.logout();
        // Once logged out, the orders row gives only the must-login toast.
        assertEquals(str(R.string.must_login_to_see), toastAfter(() -> tapRow(1)));
    }

    @Test
    public void accountPagesOutliveLateAndFailedLoads() {
        login();
        start();
        // This is the activity's loading overlay, which the account pages show while they load.
        View loading = main.findViewById(R.id.loading_layout);
        // Profile, orders and feedbacks left while loading: their answers come to gone pages.
        for (int page = 0; page < 3; page++) {
            // Each page is clicked without waiting and left at once, so its load finishes after
            // the page is gone.
            row(page).findViewById(R.id.menu_item_relativelayout).performClick();
            main.onBackPressed();
        }
        tapRow(1);
        waitFor(() -> loading.getVisibility() == View.GONE);
        main.onBackPressed();

        // With no server the orders and feedbacks loadings end; the profile logs out as on an unreadable answer.
        server.stop();
        // Pages 1 and 2 are orders and feedbacks; each must hide the loading overlay even though
        // its request fails.
        for (int page = 1; page < 3; page++) {
            tapRow(page);
            waitFor(() -> loading.getVisibility() == View.GONE);
            main.onBackPressed();
        }
        tapRow(0);
        // With no server, the profile ends back on the featured page with the user logged out.
        waitFor(() -> shown() instanceof FeaturedFragment);
        assertFalse(Authentication.instance.isLoggedIn());
    }

    @Test
    public void feedbackFilesOpenForPremiumUsers() {
        login();
        start();
        tapRow(2);
        assertTrue(shown() instanceof FeedbackFragment);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.feedbacks_recycler_view);
        // The server has two feedback rows; the second row is the rose order.
        waitFor(() -> list.getChildCount() == 2);
        View rose = list.getChildAt(1);
        assertEquals("Red Rose Bouquet", ((TextView) rose.findViewById(R.id.fragment_feedback_product_title)).getText().toString());
        // The first row's audio option has no click listener.
        assertFalse(list.getChildAt(0).findViewById(R.id.fragment_feedback_audio_feedback).hasOnClickListeners());
        View image = rose.findViewById(R.id.fragment_feedback_image_feedback);

        // Without storage permission, the tap gives a toast that begins with permission_not_allow.
        assertTrue(toastAfter(image::performClick).startsWith(str(R.string.permission_not_allow)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // With permission but no premium, the tap gives the premium alert and writes no file, as
        // the next lines check.
        assertEquals(str(R.string.fragment_feedback_premium_alert), toastAfter(image::performClick));
        File file = new File(Environment.getExternalStorageDirectory(), str(R.string.fragment_feedback_folder) + "/4_image.jpg");
        assertFalse(file.exists());

        server.markPremium("user@shop.example");
        image.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(file.getAbsolutePath(), view.getData().getPath());
        assertTrue(file.length() > 0);
    }

    @Test
    public void premiumByShetabAndPaypal() {
        login();
        start();
        tapRow(3);
        PremiumFragment premium = (PremiumFragment) shown();
        CarouselView slides = (CarouselView) main.findViewById(R.id.fragment_premium_carouselview);
        // The carousel's first child is its ViewPager, which holds three slides.
        assertEquals(3, ((ViewPager) slides.getChildAt(0)).getAdapter().getCount());
        assertEquals("9.99 $", text(R.id.fragment_premium_textview_price));
        assertTrue(text(R.id.fragment_premium_textview_through_shetab).contains("4195800"));

        ((CheckBox) main.findViewById(R.id.fragment_premium_checkbox_through_shetab)).setChecked(true);
        click(R.id.fragment_premium_button);
        WebView web = (WebView) main.findViewById(R.id.fragment_premium_shetab_webview);
        waitFor(() -> shadowOf(web).getLastLoadData() != null);
        // The ResNum digits of that form become the transaction id used below.
        Matcher form = Pattern.compile("name=\"ResNum\" value=\"(\\d+)\"").matcher(shadowOf(web).getLastLoadData().data);
        assertTrue(form.find());
        assertEquals(View.VISIBLE, web.getVisibility());

        // The fragment is registered as the listener, so it is what hears the outcome of
        // applyPremiumship.
        PremiumManager.instance.setListener(premium);
        String tx = "PAYID-" + form.group(1);
        // Before the server marks the payment as paid, applying it gives the purchase-error toast
        // and no premium.
        assertEquals(str(R.string.fragment_premium_message_purchase_error), toastAfter(() -> PremiumManager.instance.applyPremiumship(tx)));
        assertFalse(Authentication.instance.isPremium());
        server.markPaid(tx);
        // The latest dialog is noted first, so that the wait below can spot a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        PremiumManager.instance.applyPremiumship(tx);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        assertTrue(Authentication.instance.isPremium());
        // The success dialog's message ends with the transaction id, and the app returns to the
        // featured page.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().endsWith(tx));
        assertTrue(shown() instanceof FeaturedFragment);
    }

    /** Scrolls the list to its end and back, a little at a time, handing each shown row and its position to the check. */
    private static void scrollChecking(RecyclerView list, ObjIntConsumer<View> check) {
        // The list moves 15 steps of 150 px down (2250 px), then as far back up, and is checked
        // after each step. getChildAdapterPosition gives each child's data position, which differs
        // from its child index once rows are recycled.
        for (int dy : new int[]{150, -150}) {
            for (int i = 0; i < 15; i++) {
                list.scrollBy(0, dy);
                waitFor(() -> true);
                for (int c = 0; c < list.getChildCount(); c++) check.accept(list.getChildAt(c), list.getChildAdapterPosition(list.getChildAt(c)));
            }
        }
    }

    /** Waits for the shown list to get the server's rows, which the test's longer list then replaces. */
    private RecyclerView serverRows(int listId, int rows) {
        // The view may not exist yet. Waiting for the server's row count makes sure the server's
        // late answer cannot later overwrite the test's list.
        waitFor(() -> main.findViewById(listId) != null
                && ((RecyclerView) main.findViewById(listId)).getAdapter().getItemCount() == rows);
        return (RecyclerView) main.findViewById(listId);
    }

    private static boolean struck(TextView price) {
        // The price counts as struck when the strike-through bit is set among its paint flags.
        return (price.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    @Test
    public void recycledRowsOfLongListsShowTheirOwnLook() throws Exception {
        login();
        start();
        int gray = main.getResources().getColor(R.color.textGray);
        // Row i gets state states[i]; for example, row 1 is delivered (3) and row 3 is at state 1.
        int[] states = {0, 3, 2, 1, 0, 2, 3, 1, 0, 3};
        ArrayList<OrderView> orders = new ArrayList<>();
        ArrayList<OrderFeedback> feedbacks = new ArrayList<>();
        ArrayList<MainProduct> products = new ArrayList<>();
        for (int i = 0; i < states.length; i++) {
            orders.add(new OrderView(i, 1, "Order " + i, "Ali", new Date(), "20.0", "1.8", "5.0", "0",
                    OrderView.State.getFromInt(states[i]), new Date()));
            feedbacks.add(new OrderFeedback(i, "Order " + i, "Ali", new Date()));
            for (int type = 1; type <= 3; type++) {
                // An order in state n gets n feedbacks, of types getFromInt(3) down to
                // getFromInt(4 - n). For example, state 2 adds types 3 and 2.
                if (type <= states[i]) feedbacks.get(i).getOrderFeedbacks().add(new Feedback(i, Feedback.Type.getFromInt(4 - type), i));
            }
            // Even rows have an offer price of -1 and odd rows 15.0, which is why the check below
            // treats odd positions as offers.
            products.add(new MainProduct(i, "Lamp " + i, "", "", 18.0, i % 2 == 0 ? -1 : 15.0, "",
                    true, 1, new Image("rose.png", Image.Type.PRODUCT)));
        }

        tapRow(1);
        RecyclerView list = serverRows(R.id.orders_recycler_view, 4);
        ((OrdersFragment) shown()).ordersDataProvided(orders);
        // Each row is checked against its own state, so a row recycled from another state must
        // redraw every step.
        scrollChecking(list, (row, position) -> assertSteps(row, states[position]));

        main.onBackPressed();
        tapRow(2);
        RecyclerView feedbackList = serverRows(R.id.feedbacks_recycler_view, 2);
        ((FeedbackFragment) shown()).feedbacksDataProvided(feedbacks);
        scrollChecking(feedbackList, (row, position) -> {
            // options video, audio, image: an order of state n has the first n of them
            int[] options = {R.id.fragment_feedback_video_feedback, R.id.fragment_feedback_audio_feedback,
                    R.id.fragment_feedback_image_feedback};
            int[] texts = {R.id.fragment_feedback_video_feedback_text, R.id.fragment_feedback_audio_feedback_text,
                    R.id.fragment_feedback_image_feedback_text};
            for (int option = 0; option < 3; option++) {
                boolean active = option < states[position];
                View view = row.findViewById(options[option]);
                assertEquals("feedback " + position, active, view.hasOnClickListeners());
                // An active option has a background, and an inactive one has none.
                assertEquals(active, view.getBackground() != null);
                assertEquals(active, ((TextView) row.findViewById(texts[option])).getCurrentTextColor() != gray);
            }
        });

        // Opening category "1" shows the product list, which has two rows from the server.
        main.onCategorySelected("1");
        RecyclerView productList = serverRows(R.id.products_recycler_view, 2);
        ((ProductFragment) shown()).proDataProvidedList(products);
        scrollChecking(productList, (row, position) -> {
            boolean offer = position % 2 == 1;
            TextView dollar = (TextView) row.findViewById(R.id.product_item_initial_price);
            TextView rial = (TextView) row.findViewById(R.id.product_item_initial_price_rial);
            // An offer row strikes out and grays both initial prices, and a row without an offer
            // must undo that after recycling.
            assertEquals("Lamp " + position, offer, struck(dollar));
            assertEquals(offer, struck(rial));
            assertEquals(offer, dollar.getCurrentTextColor() == gray);
            assertEquals(offer, rial.getCurrentTextColor() == gray);
        });
    }

    /** Puts an expired credential with the given refresh token in place, as if saved by an earlier run. */
    private static void expireSession(String refreshToken) throws Exception {
        // expires_in 0 makes the credential expired as soon as it is saved, which the last line
        // checks.
        Credential.fromJSON(new JSONObject().put("access_token", "old").put("refresh_token", refreshToken)
                .put("expires_in", 0)).save();
        // The credential is saved first and then read back with Credential.saved(), so the
        // singleton's private field matches what is stored.
        Field field = Authentication.class.getDeclaredField("credential");
        field.setAccessible(true);
        field.set(Authentication.instance, Credential.saved());
        assertTrue(Authentication.instance.isLoggedInButExpired());
    }

    @Test
    public void initRefreshesAnExpiredSession() throws Exception {
        login();
        // The refresh token that login() stored is reused, so the refresh can succeed.
        expireSession(RuntimeEnvironment.getApplication().getSharedPreferences("credential", Context.MODE_PRIVATE)
                .getString("refresh_token", null));
        // citiesList is cleared first, so three cities afterwards prove that initialize() loaded
        // them again.
        ThisApp.citiesList = null;
        initialize();
        assertEquals(3, ThisApp.citiesList.size());
        assertTrue(Authentication.instance.isLoggedIn());
        // The access token is no longer "old", so it was refreshed.
        assertNotEquals("old", Authentication.instance.getToken());
        assertEquals("Sara", serverProfile().getName());
    }

    @Test
    public void failedRefreshStillInitializesAndExpiredSessionLogsOut() throws Exception {
        // An unknown refresh token makes the refresh fail.
        expireSession("bad-refresh-token");
        ThisApp.citiesList = null;
        initialize();
        assertNotNull(ThisApp.citiesList);
        // After the failed refresh, initialize() has still loaded the cities, and the session
        // stays expired, not cleared.
        assertTrue(Authentication.instance.isLoggedInButExpired());

        List<Authentication.Status> heard = new ArrayList<>();
        // The listener records every status it hears, whatever the outcome.
        Authentication.instance.setListener(new Authentication.AuthenticationStatusChanged() {
            public void onSuccessfulProcess(Authentication.Status status) { heard.add(status); }
            public void onFailedProcess(Authentication.Status status) { heard.add(status); }
            public void onErrorProcess(Authentication.Status status) { heard.add(status); }
        });
        // Calling isLoggedIn() on the expired session logs it out. That sends exactly one
        // LOGGED_OUT and removes the saved credential.
        assertFalse(Authentication.instance.isLoggedIn());
        assertEquals(1, heard.size());
        assertEquals(Authentication.Status.LOGGED_OUT, heard.get(0));
        assertNull(Credential.saved());
        assertFalse(Authentication.instance.isLoggedInButExpired());
    }
}
