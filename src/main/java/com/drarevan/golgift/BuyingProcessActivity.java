/*
 * Runs the purchase flow: a pager of fragments moved by next and previous callbacks, then payment
 * either through the PayPal SDK's PaymentActivity or through a card gateway form loaded into a
 * WebView. Before either payment path, OrderManager.instance gets this activity as its listener.
 * Callbacks then drive a loading overlay, the gateway page and endOfProcess. The PayPal path posts
 * the order only after a confirmed payment, with its transaction id. The card path posts first
 * with an empty id, and the form is built when goToShetabGateway receives a transaction id.
 * endOfProcess hides the pager and shows a GatewayResponseFragment in a frame container, while an
 * InternetMonitor listener toggles an offline overlay.
 */
package com.drarevan.golgift;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerTitleStrip;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.drarevan.golgift.buyingprocess.CustomViewPager;
import com.drarevan.golgift.buyingprocess.adapters.BuyingProcessActivityAdapter;
import com.drarevan.golgift.buyingprocess.fragments.FactorFragment;
import com.drarevan.golgift.buyingprocess.fragments.GatewayResponseFragment;
import com.drarevan.golgift.buyingprocess.fragments.OrderDataFragment;
import com.drarevan.golgift.buyingprocess.fragments.PostalCardFragment;
import com.drarevan.golgift.buyingprocess.handler.OrderManager;
import com.drarevan.golgift.util.InternetMonitor;
import com.tsengvn.typekit.TypekitContextWrapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyingProcessActivity extends FragmentActivity
        implements OrderDataFragment.OnOrderDataFragmentInteractionListener,
        PostalCardFragment.OnPostalCardFragmentInteractionListener,
        FactorFragment.OnFactorFragmentInteractionListener,
        GatewayResponseFragment.OnGatewayResponseFragmentInteractionListener,
        OrderManager.orderManagerInteraction,
        InternetMonitor.InternetMonitorListener {
    /**
     * Request code for the image picker; onActivityResult routes a matching result to
     * PostalCardFragment.
     */
    public static int PICK_IMAGE_REQUEST = 222;
    /**
     * Request code for PaymentActivity; onActivityResult compares against it to read the PayPal
     * confirmation.
     */
    private static int PAYPAL_PAYMENT = 333;
    private CustomViewPager viewPager;
    private WebView shetabWebView;
    private RelativeLayout noInternetLayout;
    private RelativeLayout loadingLayout;
    private TextView loadingTitle;
    /**
     * Set in onGoToShetabButtonClick and read in goToShetabGateway as the amount written into the
     * gateway form.
     */
    private String totalCostInRialsString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buying_process);

        //PayPal
        Intent intent = new Intent(this, PayPalService.class);
        // The service is started once with the same configuration later passed to PaymentActivity;
        // onDestroy stops it.
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", ThisApp.paypalConfig);
        startService(intent);

        //Shetab
        shetabWebView = (WebView) findViewById(R.id.webview_shetab);

        //View Pager
        noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout_second);
        // An empty listener makes the overlay consume taps, so the pages underneath cannot be used
        // while offline.
        noInternetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Stop Touch
            }
        });
        BuyingProcessActivityAdapter ba = new BuyingProcessActivityAdapter(getSupportFragmentManager());
        viewPager = (CustomViewPager) findViewById(R.id.buying_process_viewpager);
        viewPager.setAdapter(ba);
        PagerTitleStrip pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.buying_process_pager_title_strip);
        // Alpha 0 hides the titles of neighbouring pages, leaving only the current page title
        // visible.
        pagerTitleStrip.setNonPrimaryAlpha(0f);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout_second);
        loadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Stop Touch
            }
        });
        ImageView loadingImageView = (ImageView) findViewById(R.id.loading_image_second);
        Glide.with(this).load(R.drawable.golgift_loading)
                .asGif()
                .into(loadingImageView);
        loadingTitle = (TextView) findViewById(R.id.loading_text_second);
        // After the activity is recreated, the fragment manager restores a fragment already placed
        // in the container. The result screen is then kept visible instead of reopening the pager
        // at its first page.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainerBuyingActivity) != null) {
            findViewById(R.id.fragmentContainerBuyingActivity).setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Typekit apply the fonts registered in ThisApp.onCreate to
        // this activity's views.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a stopped activity gets no status
        // updates.
        InternetMonitor.get().addListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        InternetMonitor.get().removeListener(this);
    }

    @Override
    public void onBackPressed() {
        // While the gateway page is open, Back only hides it; a second Back leaves the activity.
        if (shetabWebView.getVisibility() == View.VISIBLE)
            shetabWebView.setVisibility(View.GONE);
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPreviousButtonClick() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when nothing has focus; the catch then skips hiding the
            // keyboard and navigation still runs.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {
        }
        int index = viewPager.getCurrentItem();
        viewPager.setCurrentItem(index - 1, true);
    }

    @Override
    public void onNextButtonClick() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {
        }
        int index = viewPager.getCurrentItem();
        viewPager.setCurrentItem(index + 1, true);
    }

    @Override
    public void onGoToPaypalButtonClick(String productTitle, BigDecimal totalCost) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {
        }

        OrderManager.instance.setListener(this);
        // Half-even rounding to cents, e.g. 12.345 becomes 12.34 and 12.355 becomes 12.36.
        BigDecimal costBigDecimal = totalCost.setScale(2, BigDecimal.ROUND_HALF_EVEN);
        // Builds a US-dollar payment with the "authorize" intent string and the product title as
        // its description.
        PayPalPayment payment = new PayPalPayment(costBigDecimal, "USD",
                productTitle, "authorize");
        Intent intent = new Intent(this, PaymentActivity.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", ThisApp.paypalConfig);
        intent.putExtra("com.paypal.android.sdk.payment", payment);
        startActivityForResult(intent, PAYPAL_PAYMENT);
    }

    @Override
    public void onGoToShetabButtonClick(String totalCostInRials) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (NullPointerException e) {
        }

        // Kept for goToShetabGateway, which fills the gateway form after the order has been
        // posted.
        totalCostInRialsString = totalCostInRials;
        OrderManager.instance.setListener(this);
        // No payment has happened yet, so the order is posted with an empty transaction id.
        OrderManager.instance.postOrderToServer("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker result counts only when it is OK and carries a Uri; the whole intent is passed
        // to PostalCardFragment.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            PostalCardFragment.setPostalCardImgOpt(data);
        } else if (requestCode == PAYPAL_PAYMENT) {
            // Any other result, such as a cancelled payment, posts nothing and leaves the flow
            // where it was.
            if (resultCode == RESULT_OK) {
                PaymentConfirmation confirm =
                        data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirm != null) {
                    try {
                        JSONObject jsonRespond = confirm.toJSONObject();
                        // The id sits under the "response" object, e.g. {"response":{"id":"X"}}
                        // posts "X"; a JSON error posts nothing.
                        JSONObject jsonObject = jsonRespond.getJSONObject("response");
                        String transId = jsonObject.getString("id");
                        //Post Order
                        OrderManager.instance.postOrderToServer(transId);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    //Shetab Gateway
    @Override
    public void goToShetabGateway(final String transId) {
        // The overlay stays up until the gateway page itself has finished loading.
        startLoading("Redirecting to Gateway ...");
        // A one-element array gives the anonymous WebViewClient a mutable flag, because it can
        // only capture effectively final locals.
        final boolean[] paymentPassed = {false};
        final CustomJavaScriptInterface customJavaScriptInterface = new CustomJavaScriptInterface();
        shetabWebView.setVisibility(View.VISIBLE);
        shetabWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Trace: the gateway URL loads, the overlay hides and the flag is set. Each later
                // page shows "Redirecting to GolGift ...". When the redirect-service URL loads,
                // the WebView is hidden and the result screen opens.
                if (url.equals(getString(R.string.shaparak_gateway_url))) {
                    finishLoading();
                    paymentPassed[0] = true;
                } else if (paymentPassed[0]) {
                    startLoading("Redirecting to GolGift ...");
                }
                // This check is separate from the else-if above, so when the redirect URL arrives,
                // startLoading and then finishLoading both run in the same call.
                if (url.equals(getString(R.string.after_payment_shetab_redirect_service))) {
                    finishLoading();
                    shetabWebView.setVisibility(View.GONE);
                    // matches("OK") requires the whole status to equal OK. On success the page's
                    // msg is shown; otherwise the result fragment gets transId.
                    if (customJavaScriptInterface.status.matches("OK"))
                        endOfProcess(true, customJavaScriptInterface.msg);
                    else
                        endOfProcess(false, transId);
                }
            }
        });
        shetabWebView.getSettings().setJavaScriptEnabled(true);
        // Registered as "Android" so the page script can call Android.getResult(status, msg) to
        // report the outcome.
        shetabWebView.addJavascriptInterface(customJavaScriptInterface, "Android");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            shetabWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The form is built in memory from the asset template and loaded as UTF-8 HTML rather than
        // from a URL.
        shetabWebView.loadData(makeHtml(transId, totalCostInRialsString, ThisApp.shetabReceiverkey,
                getString(R.string.after_payment_shetab_redirect_service)), "text/html", "UTF-8");
    }

    //Order Manager Interaction
    @Override
    public void endOfProcess(boolean state, String transactionId) {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fragmentContainerBuyingActivity);
        frameLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);

        GatewayResponseFragment gatewayResponseFragment = GatewayResponseFragment.newInstance(state, transactionId);
        // Clears the whole back stack first, then commitNow shows the result fragment
        // synchronously instead of on a later frame.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainerBuyingActivity, gatewayResponseFragment).commitNow();
    }

    //Last Page Interaction
    @Override
    public void onGatewayResponseFragmentGoToHome() {
        // MainActivity is started without finishing this activity or setting intent flags.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

    //Shetab
    public class CustomJavaScriptInterface {

        /**
         * Both fields stay null until the page script calls getResult.
         */
        public String status;
        public String msg;

        /**
         * On API 17 and later, only methods with this annotation are callable from page
         * JavaScript.
         */
        @JavascriptInterface
        public void getResult(String status, String msg) {
            this.status = status;
            this.msg = msg;
        }

    }

    /**
     * Reads assets/request.html line by line and joins the lines without line breaks, then fills
     * four placeholders. If the asset cannot be read, whatever was read so far, possibly nothing,
     * is used as the template.
     */
    private String makeHtml(String ResNum, String Amount, String MID, String RedirectURL) {
        StringBuilder buf = new StringBuilder();
        InputStream HTMLData;
        BufferedReader in = null;
        try {
            HTMLData = getAssets().open("request.html");
            in = new BufferedReader(new InputStreamReader(HTMLData, "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        String html = buf.toString();
        // String.replace substitutes every occurrence of each placeholder, not just the first.
        html = html.replace("trans_id_placeholder", ResNum);
        html = html.replace("amount_placeholder", Amount);
        html = html.replace("mid_placeholder", MID);
        html = html.replace("redirect_url_placeholder", RedirectURL);
        return html;
    }

    //Net Status Monitor
    @Override
    public void onNetStatusChanged(int newStatus) {
        // Both online states hide the overlay and offline shows it; any other status leaves it
        // unchanged.
        switch (newStatus) {

            case InternetMonitor.STATUS_ONLINE_WIFI:
                noInternetLayout.setVisibility(View.GONE);
                break;
            case InternetMonitor.STATUS_ONLINE_DATA:
                noInternetLayout.setVisibility(View.GONE);
                break;
            case InternetMonitor.STATUS_OFFLINE://No Internet Access
                noInternetLayout.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


    //Loading
    @Override
    public void startLoading(String title) {
        // While shown, the overlay's empty click listener blocks taps on the pager and the
        // WebView.
        loadingLayout.setVisibility(View.VISIBLE);
        loadingTitle.setText(title);
    }

    @Override
    public void finishLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

}
