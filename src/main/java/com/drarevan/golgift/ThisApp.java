/*
 * Application subclass that holds process-wide static state: the application context, a lazily
 * created Volley queue, the current Order, PayPal configuration, defaults and the city list.
 * onCreate stores the context, starts InternetMonitor and registers the Titillium Web fonts with
 * Typekit. Activities that wrap their base context with TypekitContextWrapper use these fonts.
 */
package com.drarevan.golgift;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.drarevan.golgift.model.City;
import com.drarevan.golgift.model.Defaults;
import com.drarevan.golgift.model.MainProduct;
import com.drarevan.golgift.model.Order;
import com.drarevan.golgift.util.InternetMonitor;
import com.tsengvn.typekit.Typekit;

import java.util.ArrayList;
import java.util.UUID;

public class ThisApp extends Application {
    private static Context context;
    private static RequestQueue requestQueue;
    public static Defaults defaults;
    public static Order order;
    public static String shetabReceiverkey = "YOUR_SHETAB_MERCHANT_ID";
    public static PayPalConfiguration paypalConfig = new PayPalConfiguration()
            .environment("live")
            .clientId("YOUR_PAYPAL_CLIENT_ID")
            .acceptCreditCards(false);
    public static ArrayList<City> citiesList;

    @Override
    public void onCreate() {
        // Stored first, because addRequest builds the Volley queue from getContext.
        context = this;
        InternetMonitor.init(this);

        //Typekit
        Typekit.getInstance()
                .addNormal(Typekit.createFromAsset(this, "TitilliumWeb-Regular.ttf"))
                .addBold(Typekit.createFromAsset(this, "TitilliumWeb-Bold.ttf"))
                .addItalic(Typekit.createFromAsset(this, "TitilliumWeb-Italic.ttf"))
                .addBoldItalic(Typekit.createFromAsset(this, "TitilliumWeb-BoldItalic.ttf"));
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The tag is set before queueing so cancelRequest(tag) can cancel every request sharing it.
     * The queue is created on the first call.
     */
    public static void addRequest(Request r, String tag) {
        r.setTag(tag);
        if (ThisApp.requestQueue == null) {
            ThisApp.requestQueue = Volley.newRequestQueue(ThisApp.getContext());
        }
        ThisApp.requestQueue.add(r);
    }

    /**
     * Does nothing if no request has ever been added, since the queue is still null.
     */
    public static void cancelRequest(String tag) {
        if (ThisApp.requestQueue != null) {
            ThisApp.requestQueue.cancelAll(tag);
        }
    }

    /**
     * Each call replaces any previous order with a new one under a fresh random UUID.
     */
    public static void orderThisItem(MainProduct mProduct) {
        order = new Order(UUID.randomUUID(), mProduct);
        order.setProduct(mProduct);
    }
}
