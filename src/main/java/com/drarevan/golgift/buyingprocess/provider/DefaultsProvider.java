/*
 * Fetches the app-wide defaults with a GET request that expects a JSON array, reads the first
 * element into a Defaults object and passes it to the listener. setListener must come before
 * loadDefaults, because both response paths call the listener directly. defaultsJsonArrayParser is
 * public and can also be given an array directly.
 */
package com.drarevan.golgift.buyingprocess.provider;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.Defaults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed request gives the listener null, as a reply it cannot read does.
 */
public class DefaultsProvider {
    private DefaultsProviderListener listener;

    public void setListener(DefaultsProviderListener listener) {
        this.listener = listener;
    }

    public void loadDefaults() {
        String url = ThisApp.getContext().getString(R.string.load_defaults_service);
        JsonArrayRequest request = new JsonArrayRequest(JsonArrayRequest.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        defaultsJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.defaultsDataProvided(null);
            }
        });
        ThisApp.addRequest(request, "LoadDefaults");
    }

    public void defaultsJsonArrayParser(JSONArray response) {
        Defaults defaults = null;
        try {
            // Only index 0 is read, and any further elements are ignored. An empty array makes
            // get(0) throw JSONException, which leaves defaults null.
            JSONObject def = (JSONObject) response.get(0);
            int tax = def.getInt("tax_percentage");
            double delivery = def.getDouble("delivery_amount");
            double dollarExchangeRate = def.getDouble("us_dollar_exchange_rate");
            double premiumFee = def.getDouble("android_premium_fee");
            boolean showShetab = def.getBoolean("show_shetab");
            int shippingDelayDays = def.getInt("shipping_delay_days");
            // The times are split on commas without trimming. For example, "10,14,18" gives three
            // strings, while "10, 14" gives "10" and " 14".
            String[] surpriseTimes = def.getString("surprise_times").split(",");
            String orderReceiverPagePopupText = def.getString("order_receiver_page_popup_text");
            // The object is built only after every key has been read, so one missing or mistyped
            // key gives null rather than a partly filled Defaults.
            defaults = new Defaults(tax, delivery, dollarExchangeRate, premiumFee, showShetab, shippingDelayDays, surpriseTimes, orderReceiverPagePopupText);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(ThisApp.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Called once per response, with either the parsed object or null.
        listener.defaultsDataProvided(defaults);
    }

    public interface DefaultsProviderListener {
        void defaultsDataProvided(Defaults defaults);
    }
}
