/*
 * Sells premium membership through PayPal or a Shetab web gateway. onCreateView fills a carousel
 * from resource arrays, works out the dollar and rial prices from ThisApp.defaults, shows the
 * Shetab option when enabled, and wires the buy button to one of the two routes depending on the
 * checkbox. PayPal returns in onActivityResult, whose transaction id goes to
 * PremiumManager.applyPremiumship. Shetab goes through PremiumManager to goToShetabGateway, which
 * loads a filled-in HTML form into a WebView and reads back what the page passes to
 * CustomJavaScriptInterface. premiumProcessFinished, part of PremiumManager's callback interface,
 * records the new dates or shows an error toast. Loading indicators are forwarded to the host
 * activity.
 */
package com.drarevan.golgift.menuitems.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.menuitems.handlers.Authentication;
import com.drarevan.golgift.showingproduct.handler.PremiumManager;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ViewListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;

public class PremiumFragment extends Fragment implements PremiumManager.premiumManagerInteraction {

    private static int PAYPAL_PAYMENT = 333; // Request code for the PayPal payment activity
    private double dollarPrice;
    private String rialPrice;
    /**
     * df rounds to whole numbers and is used for rials; df2 keeps two decimals and is used for
     * dollars. For example, df2 formats 4.999 as "5.00".
     */
    private static DecimalFormat df = new DecimalFormat("0");
    private static DecimalFormat df2 = new DecimalFormat("0.00");
    private OnPremiumFragmentInteractionListener listener; // Calling context listener
    /**
     * Kept as a field because goToShetabGateway runs after view creation and needs the same
     * WebView.
     */
    private WebView shetabWebView;

    public PremiumFragment() {
        // Required empty public constructor
    }

    public static PremiumFragment newInstance() {
        PremiumFragment fragment = new PremiumFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_premium, container, false);

        final Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "Vazir-font.ttf");

        final TypedArray premiumImage = getActivity().getResources().obtainTypedArray(R.array.premium_slides_image);
        // Holds one English text per slide followed by the texts for the premium_textfa_slide
        // view. With 3 images, slide 1 uses premiumText[1] and premiumText[4], so the array needs
        // at least twice as many entries as there are images.
        final String[] premiumText = getActivity().getResources().getStringArray(R.array.premium_slides_text);
        CarouselView carouselSlideshow = (CarouselView)parent.findViewById(R.id.fragment_premium_carouselview);
        carouselSlideshow.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(int position) {
                View premiumSlideview = LayoutInflater.from(getActivity()).inflate(R.layout.item_premium_slide, null);
                ImageView premiumSlideImageView = (ImageView)premiumSlideview.findViewById(R.id.premium_image_slide);
                TextView premiumSlideTextviewEn = (TextView)premiumSlideview.findViewById(R.id.premium_texten_slide);
                TextView premiumSlideTextviewFa = (TextView)premiumSlideview.findViewById(R.id.premium_textfa_slide);
                premiumSlideTextviewFa.setTypeface(typeface);
                // If no resource is found at this position, getResourceId falls back to -1.
                premiumSlideImageView.setImageResource(premiumImage.getResourceId(position, -1));
                premiumSlideTextviewEn.setText(premiumText[position]);
                premiumSlideTextviewFa.setText(premiumText[premiumImage.length() + position]);
                return premiumSlideview;
            }
        });
        // The page count comes from the image array, so position never exceeds the image indexes
        // used above.
        carouselSlideshow.setPageCount(premiumImage.length());

        TextView premiumPriceDollar = (TextView)parent.findViewById(R.id.fragment_premium_textview_price);
        LinearLayout shetabBox = (LinearLayout)parent.findViewById(R.id.fragment_premium_through_shetab);
        TextView premiumPriceRials = (TextView)parent.findViewById(R.id.fragment_premium_textview_through_shetab);
        premiumPriceRials.setTypeface(typeface);
        final CheckBox payThroughShetab = (CheckBox)parent.findViewById(R.id.fragment_premium_checkbox_through_shetab);
        shetabWebView = (WebView)parent.findViewById(R.id.fragment_premium_shetab_webview);
        // Convert price to dollars and rials in required format
        dollarPrice = Double.parseDouble(df2.format(ThisApp.defaults.getPremiumAmount()));
        rialPrice = df.format(dollarPrice * ThisApp.defaults.getDollarExchangeRate());
        // Setup prices
        premiumPriceDollar.setText(df2.format(dollarPrice) + getString(R.string.fragment_premium_textview_text));
        // The Shetab box and its rial label are set only when enabled; otherwise the box keeps
        // whatever visibility the layout gives it.
        if(ThisApp.defaults.getShowShetab()){
            shetabBox.setVisibility(View.VISIBLE);
            premiumPriceRials.setText(getString(R.string.fragment_premium_shetab) +"("+ rialPrice +"ریال )");
        }

        Button goPremium = (Button)parent.findViewById(R.id.fragment_premium_button);
        // The label offers a renewal to users who are already premium, and a first purchase
        // otherwise.
        if(checkPremiumStatus()){
            goPremium.setText(getString(R.string.fragment_premium_button_text_renew));
        } else {
            goPremium.setText(getString(R.string.fragment_premium_button_text_premium));
        }
        goPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is read at click time, so the user can switch routes until they
                // press the button.
                if(payThroughShetab.isChecked()){
                    onPremiumButtonClickedWithShetab();
                } else {
                    onPremiumButtonClickedWithPaypal("Premium", dollarPrice);
                }

            }
        });

        return parent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PAYPAL_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Runs only on RESULT_OK with a confirmation present. The id is read from
                // "response" in the confirmation's JSON; if that JSON lacks it, nothing is applied
                // and nothing is reported.
                PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
                if (confirm != null) {
                    String transactionId = null;
                    try {
                        transactionId = confirm.toJSONObject().getJSONObject("response").getString("id");
                        PremiumManager.instance.applyPremiumship(transactionId);

                    } catch (JSONException ignored) {
                        // Paypal transaction id can not be parsed.
                    }
                }
            }
        }
    }

    /**
     *
     * @return true if premiumship is active otherwise false
     */
    private boolean checkPremiumStatus() {
        boolean isPremium = Authentication.instance.isPremium();
        return isPremium;
    }

    /**
     * Called when pay through PayPal is clicked on one of premium buttons
     * @param productTitle title of the product (e.g., title of the premium to be sold)
     * @param totalMoneyDollar cost of the product (e.g., the premium price)
     */
    private void onPremiumButtonClickedWithPaypal(String productTitle, double totalMoneyDollar) {
        // Registers this fragment before paying, so that PremiumManager's callbacks for this
        // purchase reach it.
        PremiumManager.instance.setListener(this);
        // The amount is sent in USD with the "authorize" intent string and the product title shown
        // to the user.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(totalMoneyDollar), "USD", productTitle, "authorize");
        Intent intent = new Intent(getActivity(), PaymentActivity.class);
        intent.putExtra("com.paypal.android.sdk.paypalConfiguration", ThisApp.paypalConfig);
        intent.putExtra("com.paypal.android.sdk.payment", payment);
        startActivityForResult(intent, PAYPAL_PAYMENT);
    }

    private void onPremiumButtonClickedWithShetab() {
        // Registers this fragment first, so that goToShetabGateway and premiumProcessFinished,
        // both on the same callback interface, come here.
        PremiumManager.instance.setListener(this);
        PremiumManager.instance.takePremiumTransShetab();
    }

    @Override
    public void goToShetabGateway(String transId) {

        // The gateway is expected to send the WebView back to this exact URL. onPageFinished
        // compares against it with equals, so the "?redirect=1" suffix must match exactly.
        final String redirectURL = getString(R.string.update_premium_status_service) + "?redirect=1";
        startLoading("Redirecting to Gateway ...");
        // A one-element array lets the anonymous WebViewClient change a flag that it can only
        // capture as final.
        final boolean[] paymentPassed = new boolean[1];

        final CustomJavaScriptInterface customJavaScriptInterface = new CustomJavaScriptInterface();

        shetabWebView.setVisibility(View.VISIBLE);
        shetabWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once the gateway page has loaded, the user must interact with it, so loading
                // ends. After that, any other page that finishes shows the redirect loading
                // message.
                if (url.equals(getString(R.string.shaparak_gateway_url))){
                    finishLoading();
                    paymentPassed[0] = true;
                } else {
                    if(paymentPassed[0]){
                        startLoading("Redirecting to GolGift ...");
                    }
                }

                if (url.equals(redirectURL)) {
                   finishLoading();
                    shetabWebView.setVisibility(View.GONE);
                    // matches("OK") needs the whole status to equal "OK". On success the dates go
                    // through makeDate; any other status is reported as code 1.
                    if (customJavaScriptInterface.status.matches("OK")){
                        premiumProcessFinished(0,
                                makeDate(customJavaScriptInterface.start_date),
                                makeDate(customJavaScriptInterface.end_date),
                                customJavaScriptInterface.transaction_id);
                    } else {
                        premiumProcessFinished(1, null, null, "");
                    }
                }
            }
        });
        shetabWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach this object as "Android" and report their result by calling its
        // getResult method.
        shetabWebView.addJavascriptInterface(customJavaScriptInterface,"Android");
        if (Build.VERSION.SDK_INT >= 21) {
            // Lets the page load mixed HTTP and HTTPS content; this setting exists only from API
            // 21.
            shetabWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        shetabWebView.loadData(
                makeHtml(transId, rialPrice, ThisApp.shetabReceiverkey,redirectURL),
                "text/html",
                "UTF-8"
        );
    }

    @Override
    public void premiumProcessFinished(int statusCode, Date startDate, Date endDate, String transactionId) {
        if(listener != null){
            listener.finishLoading();
        }
        // Code 0 is success, 1 and 2 show the purchase error and purchase failure toasts, and 3
        // shows the respone_error_ip_iran message. Any other code only ends loading.
        switch (statusCode){
            case 0:
                // The new period is stored first, and then the host is told the transaction id.
                Authentication.instance.updatePremium(startDate, endDate);

                listener.premiumProcessFinished(transactionId);
                break;
            case 1:
                Toast.makeText(getActivity(), R.string.fragment_premium_message_purchase_error, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(getActivity(), R.string.fragment_premium_message_purchase_fail, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(getActivity(), R.string.respone_error_ip_iran, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Reads assets/request.html and joins its lines without line breaks, because readLine strips
     * them. Each replace swaps every occurrence of a placeholder. If reading fails, whatever was
     * read so far is used, which is empty if the file never opened.
     */
    private String makeHtml(String ResNum, String Amount, String MID, String RedirectURL) {
        StringBuilder buf = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream htmlForm = getActivity().getAssets().open("request.html");
            reader = new BufferedReader(new InputStreamReader(htmlForm, "UTF-8"));

            // Read the form template line by line
            String line;
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return buf.toString().replace("trans_id_placeholder", ResNum).replace("amount_placeholder", Amount).replace("mid_placeholder", MID).replace("redirect_url_placeholder", RedirectURL);
    }

    /**
     * Parses a yyyy-MM-dd string; if the text does not parse, it returns null.
     */
    private Date makeDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date mDate = null;
        try {
            mDate = format.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mDate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPremiumFragmentInteractionListener) {
            listener = (OnPremiumFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener.finishLoading(); // The blocker dialog must be finished on detach
        listener = null;
    }

    /**
     * Must be implemented by the hosting activity; it receives the transaction id of a successful
     * purchase and drives the loading dialog.
     */
    public interface OnPremiumFragmentInteractionListener {
        public void premiumProcessFinished(String transactionId);
        public void startLoading(String title);
        public void finishLoading();
    }

    /**
     * Forwards to the host, so that the WebViewClient and PremiumManager can drive the host's
     * loading dialog through this fragment.
     */
    @Override
    public void startLoading(String title) {
        listener.startLoading(title);
    }

    @Override
    public void finishLoading() {
        listener.finishLoading();
    }

    /**
     * Holds the four values that the gateway page's script passes to getResult. onPageFinished
     * reads them once the redirect URL has loaded.
     */
    public class CustomJavaScriptInterface {

        /**
         * On current Android versions, WebView exposes only methods that carry this annotation to
         * page scripts.
         */
        @JavascriptInterface
        public void getResult(String status, String transaction_id, String start_date, String end_date) {
            this.status = status;
            this.transaction_id = transaction_id;
            this.start_date = start_date;
            this.end_date = end_date;
        }
        public String status;
        public String transaction_id;
        public String start_date;
        public String end_date;
    }
}
