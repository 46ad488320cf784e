/*
 * Drives BuyingProcessActivity under Robolectric through its three pager pages (receiver data,
 * postal card, invoice) and checks what each page accepts, how the invoice totals come out, and
 * which order reaches the server. Every test starts from setUp, which initializes the app, logs in
 * and makes a rose bouquet the item being ordered. Each test then builds the activity through
 * open() or toFactor(). The helpers find pages by fragment tag, type into fields, click, and
 * settle the main looper so that posted work runs before any assertion. Answers from the network
 * are awaited with waitFor, and recordRequests watches the app's Volley queue. The order's state
 * is read straight from ThisApp's static order.
 */
package com.drarevan.golgift;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.drarevan.golgift.buyingprocess.CustomViewPager;
import com.drarevan.golgift.buyingprocess.fragments.PostalCardFragment;
import com.drarevan.golgift.buyingprocess.handler.MultipartRequest;
import com.drarevan.golgift.buyingprocess.handler.OrderManager;
import com.drarevan.golgift.menuitems.handlers.Authentication;
import com.drarevan.golgift.model.Image;
import com.drarevan.golgift.model.MainProduct;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The buying process: receiver data, postal card, invoice, payment and the order post. */
public class BuyingProcessTest extends AppTestSupport {
    /**
     * Set by open(). After recreate() the activity is a new object, so a test that recreates it
     * must read it from controller again.
     */
    private ActivityController<BuyingProcessActivity> controller;
    private BuyingProcessActivity activity;
    private CustomViewPager pager;

    @Before
    public void setUp() {
        initialize();
        login();
        // A test that needs a different product calls orderThisItem again before open(), as
        // buyerWalksThePagesAndPaysWithPayPal does.
        ThisApp.orderThisItem(new MainProduct(1, "Red Rose Bouquet", "Roses", "Roses", 25.0, 20.0, "20% OFF",
                true, 5, new Image("rose.jpg", Image.Type.PRODUCT)));
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible, so the pager and
        // its first pages exist once it returns.
        controller = Robolectric.buildActivity(BuyingProcessActivity.class).setup();
        activity = controller.get();
        pager = (CustomViewPager) activity.findViewById(R.id.buying_process_viewpager);
        settle();
    }

    /** Lets posted work and layout passes run. */
    private static void settle() {
        // Five 20 ms rounds give work posted by an earlier round, such as a layout after a page
        // change, a chance to run. In all, 100 ms of looper time pass.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private View page(int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". Only
        // pages the pager has already created are found; for any other position f is null and
        // getView throws.
        Fragment f = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.buying_process_viewpager + ":" + position);
        return f.getView();
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private static void click(View parent, int id) {
        // performClick returns false when no click listener is attached, so a button that lost its
        // handler fails here. settle then runs whatever the click posted.
        assertTrue(parent.findViewById(id).performClick());
        settle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * City and delivery date keep their defaults. A successful next click moves the pager to page
     * 1.
     */
    private void fillReceiver() {
        View p = page(0);
        type(p, R.id.fragment_order_data_name, "Mina");
        type(p, R.id.fragment_order_data_phone, "09350001122");
        type(p, R.id.fragment_order_data_address, "12 Vali Asr St");
        click(p, R.id.order_data_next);
    }

    /** Walks to the invoice page without a postal card. */
    private View toFactor() {
        open();
        fillReceiver();
        // Next on the postal card page, with no card picked, moves to the invoice without a card.
        click(page(1), R.id.postal_card_next);
        assertEquals(2, pager.getCurrentItem());
        return page(2);
    }

    private static String day(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // The delivery date the receiver page is expected to show, in its yyyy-MM-dd form. day(1)
        // is tomorrow.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static AlertDialog latestDialog() {
        // Returns the dialog shown most recently. The assertion fails if it was already dismissed,
        // and the cast expects the support library's AlertDialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return (AlertDialog) d;
    }

    private static String message(Dialog d) {
        // android.R.id.message is the TextView that holds an AlertDialog's message. A dialog built
        // from its own layout may lack it, which is why receiverPageRules checks for null first.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private void applyCoupon(View factor, String code) {
        click(factor, R.id.fragment_factor_textview_use_coupon);
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.dialog_edittext_coupon_name)).setText(code);
        // The coupon is checked by the server in the background, so callers wait for either the
        // discount row or a toast before asserting.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private View gatewayPage() {
        // The container stays hidden until the process ends. Its first child is then the result
        // page.
        waitFor(() -> activity.findViewById(R.id.fragmentContainerBuyingActivity).getVisibility() == View.VISIBLE);
        return ((ViewGroup) activity.findViewById(R.id.fragmentContainerBuyingActivity)).getChildAt(0);
    }

    private JSONObject lastOrder() throws Exception {
        JSONArray orders = server.orders();
        // Takes the newest order the server holds. If there are none, getJSONObject(-1) throws.
        return orders.getJSONObject(orders.length() - 1);
    }

    private List<Request<?>> recordRequests(int recordedEvent) throws Exception {
        // requestQueue is a private static field of ThisApp, so reflection reaches it and
        // f.get(null) reads it without an instance. Only requests that hit the chosen event after
        // this call are added to the returned list.
        Field f = ThisApp.class.getDeclaredField("requestQueue");
        f.setAccessible(true);
        final List<Request<?>> requests = new ArrayList<>();
        ((RequestQueue) f.get(null)).addRequestEventListener((request, event) -> {
            if (event == recordedEvent) requests.add(request);
        });
        return requests;
    }

    @Test
    public void buyerWalksThePagesAndPaysWithPayPal() throws Exception {
        // $19.80 + $5.00 + 9 % tax ($1.782): PayPal is asked for the invoice's rounded total.
        ThisApp.orderThisItem(new MainProduct(6, "Bunny Plush", "", "", 22.0, 19.8, "10% OFF", true, 7, null));
        open();
        fillReceiver();
        assertEquals(1, pager.getCurrentItem());

        View cards = page(1);
        RecyclerView list = (RecyclerView) cards.findViewById(R.id.postal_cards_recycler_view);
        // The card list fills in after a server answer. Settling inside the wait lets the
        // RecyclerView lay out its items, and the server offers two cards.
        waitFor(() -> {
            settle();
            return list.getChildCount() == 2;
        });
        // Picks the second card, whose id the order later carries as "2".
        list.getChildAt(1).performClick();
        type(cards, R.id.postalcard_text_option, "Happy birthday!");
        click(cards, R.id.postal_card_next);
        assertEquals(2, pager.getCurrentItem());

        click(page(2), R.id.factor_gateway);
        Intent payPal = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payPal.getComponent().getClassName());
        // The payment travels as a parcelable extra under the SDK's key. toJSONObject exposes its
        // amount and currency as strings.
        JSONObject payment = ((PayPalPayment) payPal.getParcelableExtra("com.paypal.android.sdk.payment")).toJSONObject();
        assertEquals("$26.58", text(page(2), R.id.fragment_factor_item_total_price));
        assertEquals("26.58", payment.getString("amount"));
        assertEquals("USD", payment.getString("currency_code"));

        // What onActivityResult does with PayPal's confirmation id.
        OrderManager.instance.postOrderToServer("PAY-123");
        View result = gatewayPage();
        JSONObject order = lastOrder();
        assertEquals("Mina", order.getString("receiver_name"));
        assertEquals("2", order.getString("postal_card"));
        assertEquals("Happy birthday!", order.getString("postal_card_text_content"));
        // payment_item holds the item's sale price 19.8, not the invoice total of 26.58.
        assertEquals("19.8", order.getString("payment_item"));
        assertEquals("PAY-123", order.getString("transaction_id"));
        assertEquals(activity.getString(R.string.gateway_response_state_text_successful), text(result, R.id.response_text));
        assertTrue(text(result, R.id.response_details).contains("PAY-123"));

        click(result, R.id.response_go_to_home);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receiverPageRules() {
        open();
        View p = page(0);
        Spinner city = (Spinner) p.findViewById(R.id.fragment_order_data_city);
        CheckBox surprise = (CheckBox) p.findViewById(R.id.fragment_order_data_surprise);
        String popup = ThisApp.defaults.getOrderReceiverPagePopupText();
        // The popup text comes from the server defaults and appears as soon as page 0 opens.
        assertEquals(popup, message(latestDialog()));

        // Only the active cities; Tehran: delay 1 and surprise available.
        assertEquals(2, city.getAdapter().getCount());
        assertEquals("Tehran", city.getAdapter().getItem(0));
        assertEquals("Shiraz", city.getAdapter().getItem(1));
        assertEquals(day(1), text(p, R.id.fragment_order_data_date));
        assertTrue(surprise.isEnabled());
        // Ticking surprise while Tehran is selected shows that moving to Shiraz also clears the
        // tick, not only disables it.
        surprise.setChecked(true);

        // Shiraz: its own delay of 2 days wins; no surprise.
        city.setSelection(1);
        settle();
        assertEquals(day(2), text(p, R.id.fragment_order_data_date));
        assertFalse(surprise.isEnabled());
        assertFalse(surprise.isChecked());

        // A missing address keeps the buyer on the first page.
        type(p, R.id.fragment_order_data_name, "Mina");
        type(p, R.id.fragment_order_data_phone, "09350001122");
        click(p, R.id.order_data_next);
        assertEquals(activity.getString(R.string.empty_data_problem), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());

        // Coming back to the page does not show the popup again.
        type(p, R.id.fragment_order_data_address, "12 Vali Asr St");
        click(p, R.id.order_data_next);
        click(page(1), R.id.postal_card_next);
        click(page(2), R.id.factor_previous);
        click(page(1), R.id.postal_card_previous);
        assertEquals(0, pager.getCurrentItem());
        // Counts every dialog shown so far that carries the popup text. Dialogs without a message
        // view are skipped.
        int popups = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(android.R.id.message) != null && popup.equals(message(d))) popups++;
        }
        assertEquals(1, popups);
        // The order keeps the last city picked, and the surprise flag cleared by that switch.
        assertEquals("Shiraz", ThisApp.order.getReceiverCity().getName());
        assertFalse(ThisApp.order.isSurprise());
    }

    @Test
    public void invoiceTotalsAndValidCoupon() {
        View f = toFactor();
        // Shipping is 5.00 and tax is 9 % of 20.00, so 20.00 + 5.00 + 1.80 = 26.80. The rial total
        // is 26.80 × 420000 = 11256000.
        assertEquals("$20.00", text(f, R.id.fragment_factor_item_price));
        assertEquals("$5.00", text(f, R.id.fragment_factor_item_shipping_price));
        assertEquals("$1.80", text(f, R.id.fragment_factor_item_tax_price));
        assertEquals("$26.80", text(f, R.id.fragment_factor_item_total_price));
        assertEquals("11256000", text(f, R.id.fragment_factor_item_total_rials_price));

        ((CheckBox) f.findViewById(R.id.fragment_factor_checkbox_through_shetab)).setChecked(true);
        applyCoupon(f, "GIFT10");
        waitFor(() -> f.findViewById(R.id.fragment_factor_item_discount_price).getVisibility() == View.VISIBLE);
        // GIFT10 takes 10 % of 26.80, which is 2.68. That leaves 24.12, and 24.12 × 420000 =
        // 10130400 rials.
        assertEquals("$2.68", text(f, R.id.fragment_factor_item_discount_price));
        assertEquals("$24.12", text(f, R.id.fragment_factor_item_total_price));
        assertEquals("10130400", text(f, R.id.fragment_factor_item_total_rials_price));
        assertEquals("2.68", ThisApp.order.getDiscountCost());
        assertEquals("GIFT10", ThisApp.order.getDiscountCode());
        assertEquals("10130400", ThisApp.order.getItemTotalCostInRials());

        // Back two pages and forward again: the rebuilt invoice has no coupon, nor has the order.
        click(f, R.id.factor_previous);
        click(page(1), R.id.postal_card_previous);
        click(page(0), R.id.order_data_next);
        click(page(1), R.id.postal_card_next);
        assertEquals("$26.80", text(page(2), R.id.fragment_factor_item_total_price));
        assertNull(ThisApp.order.getDiscountCost());
        assertNull(ThisApp.order.getDiscountCode());
        // Shetab unticked, paid with PayPal: the order carries no rial total from the Shetab choice.
        ((CheckBox) page(2).findViewById(R.id.fragment_factor_checkbox_through_shetab)).setChecked(false);
        click(page(2), R.id.factor_gateway);
        assertEquals(PaymentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(ThisApp.order.getItemTotalCostInRials());
    }

    @Test
    public void premiumDeliveryIsFreeAndBadCouponsAreRefused() {
        // The premium period runs from yesterday to tomorrow, so the present moment lies inside
        // it.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, 2);
        Authentication.instance.updatePremium(yesterday, c.getTime());
        View f = toFactor();
        // Premium drops shipping to zero: 20.00 + 0.00 + 1.80 = 21.80.
        assertEquals("$0.00", text(f, R.id.fragment_factor_item_shipping_price));
        assertEquals("$21.80", text(f, R.id.fragment_factor_item_total_price));

        // Both codes go to the server. A known but inactive code and an unknown code each give
        // their own toast.
        applyCoupon(f, "OLD50");
        String inactive = activity.getString(R.string.factor_discount_code_not_active);
        waitFor(() -> inactive.equals(ShadowToast.getTextOfLatestToast()));
        applyCoupon(f, "NOSUCH");
        String unknown = activity.getString(R.string.factor_discount_code_not_available);
        waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        // Neither refusal touches the order or the total shown.
        assertNull(ThisApp.order.getDiscountCost());
        assertEquals("$21.80", text(f, R.id.fragment_factor_item_total_price));
    }

    @Test
    public void shetabPaymentPostsTheOrderThenOpensTheGateway() throws Exception {
        View f = toFactor();
        // Recording starts before the click, so the order post is caught when it is queued.
        List<Request<?>> requests = recordRequests(RequestQueue.RequestEvent.REQUEST_QUEUED);
        ((CheckBox) f.findViewById(R.id.fragment_factor_checkbox_through_shetab)).setChecked(true);
        click(f, R.id.factor_gateway);
        WebView web = (WebView) activity.findViewById(R.id.webview_shetab);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // The order is posted before the gateway page loads. The gateway HTML then embeds that
        // order's transaction id and rial total, each in quotes.
        JSONObject order = lastOrder();
        assertEquals("11256000", order.getString("payment_total_rials"));
        String html = shadowOf(web).getLastLoadData().data;
        assertTrue(html.contains("\"" + order.getString("transaction_id") + "\""));
        assertTrue(html.contains("\"11256000\""));
        assertTrue(html.contains(activity.getString(R.string.after_payment_shetab_redirect_service)));

        // The multipart request as sent.
        MultipartRequest post = null;
        // Keeps the last multipart request queued. If none was queued, post stays null and
        // getMethod throws.
        for (Request<?> r : requests) if (r instanceof MultipartRequest) post = (MultipartRequest) r;
        assertEquals(Request.Method.POST, post.getMethod());
        String type = post.getBodyContentType();
        assertTrue(type.startsWith("multipart/form-data;boundary="));
        // The boundary is whatever follows '=' in the content type.
        String boundary = type.substring(type.indexOf('=') + 1);
        String body = new String(post.getBody(), "UTF-8");
        // A multipart body opens with "--boundary" on its own line and closes with "--boundary--".
        assertTrue(body.startsWith("--" + boundary + "\r\n"));
        assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
        // The transaction id is not one of the fields posted in this body.
        assertFalse(body.contains("name=\"transaction_id\""));
    }

    @Test
    public void refusedOrderPostShowsTheFailurePage() throws Exception {
        toFactor();
        // The count is taken while the session is still valid, so the assertion at the end shows
        // that the refused post stored nothing.
        int before = server.orders().length();
        // The activity must be the listener, or the result of the post would not reach a page.
        OrderManager.instance.setListener(activity);
        server.reset(); // forgets the session token: the post gets 401
        OrderManager.instance.postOrderToServer("PAY-9");
        View result = gatewayPage();
        assertEquals(activity.getString(R.string.gateway_response_state_text_unsuccessful), text(result, R.id.response_text));
        assertTrue(text(result, R.id.response_details).contains("PAY-9"));
        assertEquals(before, server.orders().length());
    }

    @Test
    public void resultPageSurvivesRecreation() {
        open();
        // endOfProcess shows the result page directly, with no network call.
        activity.endOfProcess(true, "PAY-1");
        // recreate() destroys the activity and builds a new one. The result page must come back
        // from saved state.
        controller.recreate();
        activity = controller.get();
        View result = gatewayPage();
        assertEquals(activity.getString(R.string.gateway_response_state_text_successful), text(result, R.id.response_text));
        assertTrue(text(result, R.id.response_details).endsWith("PAY-1"));
    }

    @Test
    public void leavingDuringACouponCheckIsSafeAndLetsGoOfViews() throws Exception {
        View f = toFactor();
        List<Request<?>> finished = recordRequests(RequestQueue.RequestEvent.REQUEST_FINISHED);
        synchronized (server) { // the server answers only once the screen is gone
            applyCoupon(f, "NOSUCH");
            // Runs the dialog's posted work so the coupon request is queued before the activity
            // goes through pause, stop and destroy.
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop().destroy();
        }
        // Waits until the coupon check, tagged "CheckCoupon", is done. A crash from delivering to
        // the destroyed screen would end the test first.
        waitFor(() -> finished.stream().anyMatch(r -> "CheckCoupon".equals(r.getTag())));
        // The static image view reference is cleared when the screen goes, so it no longer points
        // into a destroyed view tree.
        assertNull(PostalCardFragment.pCardImageOptImageView);
    }

    @Test
    public void initializationEndsWhenTheServerIsDown() {
        server.stop();
        // With the server stopped, initialize still returns. It leaves the city list empty and no
        // defaults.
        initialize();
        assertTrue(ThisApp.citiesList.isEmpty());
        assertNull(ThisApp.defaults);
    }

    @Test
    public void postalCardContentInAnotherOptionAsksFirst() {
        PostalCardFragment.selectedBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888); // an earlier order's pick
        open();
        fillReceiver();
        View cards = page(1);
        RecyclerView list = (RecyclerView) cards.findViewById(R.id.postal_cards_recycler_view);
        waitFor(() -> {
            settle();
            return list.getChildCount() > 0;
        });
        // Selects the first card on the list.
        list.getChildAt(0).performClick();
        // Text stored on a first visit is dropped once cleared.
        type(cards, R.id.postalcard_text_option, "Hi");
        click(cards, R.id.postal_card_next);
        click(page(2), R.id.factor_previous);
        type(cards, R.id.postalcard_text_option, "");
        click(cards, R.id.postal_card_next);
        assertNull(ThisApp.order.getPostalCardText());
        click(page(2), R.id.factor_previous);
        type(cards, R.id.postalcard_text_option, "Hi");
        ((ViewGroup) cards.findViewById(R.id.segmentedButtonGroup)).getChildAt(1).performClick();
        click(cards, R.id.postal_card_next);
        // Text typed while switching to another option brings up this alert and keeps the buyer on
        // page 1.
        assertEquals(activity.getString(R.string.postal_card_options_alert2), message(latestDialog()));
        assertEquals(1, pager.getCurrentItem());

        // The image option with nothing picked in this order sends no picture.
        type(cards, R.id.postalcard_text_option, "");
        click(cards, R.id.postal_card_next);
        assertEquals(2, pager.getCurrentItem());
        // The bitmap left in selectedBitmap before open() is not sent with this order.
        assertEquals(1, ThisApp.order.getPostalCardOptType());
        assertNull(ThisApp.order.getPostalCardImage());
    }
}
