/*
 * Sends two authenticated Volley requests to the premium-status service URL and reports the
 * results to one registered listener as numeric status codes. takePremiumTransShetab GETs the URL
 * with "?new=1" and passes the returned transaction id to goToShetabGateway; applyPremiumship
 * POSTs a transaction id and reports the start and end dates from the reply. The single shared
 * instance holds the listener, so setListener must come before either request, and a later
 * setListener gets the results of requests still running. Codes: 0 success, 1 request error when
 * applying, 2 missing reply fields or other error, 3 HTTP 403 on the transaction request.
 */
package com.drarevan.golgift.showingproduct.handler;

import android.support.v4.util.ArrayMap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.menuitems.handlers.Authentication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumManager {
    public premiumManagerInteraction listener;

    private PremiumManager() {
    }

    /**
     * The private constructor leaves this eagerly made instance as the only one.
     */
    public static final PremiumManager instance = new PremiumManager();

    public interface premiumManagerInteraction {
        void premiumProcessFinished(int successStatus, Date startDate, Date endDate, String transId);
        void goToShetabGateway(String transId);
        void startLoading(String msg);
        void finishLoading();
    }

    public void setListener(premiumManagerInteraction listener) {
        this.listener = listener;
    }

    public void applyPremiumship(String transactionId) {
        listener.startLoading("Applying premiums result ...");
        String url = ThisApp.getContext().getString(R.string.update_premium_status_service);
        // Request Body goes here.
        JSONObject jsonBody = new JSONObject();
        try {
            // A JSONException here is only logged and the request is still sent.
            jsonBody.put("type", "android");
            jsonBody.put("transaction_id", transactionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest applyPremium = new JsonObjectRequest(Request.Method.POST, url,
                jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // extracting startDate and endDate.
                    Date startDate = makeDate(response.getString("start_date"));
                    Date endDate = makeDate(response.getString("end_date"));
                    String transId = response.getString("transaction_id");
                    listener.premiumProcessFinished(0, startDate, endDate, transId);
                } catch (JSONException e) {
                    // Code 2 means the reply lacked start_date, end_date or transaction_id.
                    listener.premiumProcessFinished(2, null, null, "");
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error here gives code 1, with no check of the HTTP status.
                listener.premiumProcessFinished(1, null, null, "");
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new ArrayMap<>();
                // The token is read when Volley asks for headers, not when the request object is
                // built.
                header.put("Authorization", "Bearer " + Authentication.instance.getToken());
                return header;
            }
        };
        // Timeout argument 0, at most one retry, backoff multiplier 1.
        applyPremium.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0F));

        ThisApp.addRequest(applyPremium, "ApplyPremium");
    }

    public void takePremiumTransShetab() {
        listener.startLoading("Initializing shetab mode ...");
        // The same service URL with a "new=1" query asks for a new transaction id.
        String url = ThisApp.getContext().getString(R.string.update_premium_status_service) + "?new=1";
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    listener.goToShetabGateway(response.getString("transaction_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.premiumProcessFinished(2, null, null, "");
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP reply came, e.g. on a timeout or no
                // connection; those cases and every status other than 403 give code 2.
                if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    listener.premiumProcessFinished(3, null, null, "");
                } else {
                    listener.premiumProcessFinished(2, null, null, "");
                }
            }
        };
        JsonObjectRequest transReq = new JsonObjectRequest(Request.Method.GET, url, null,
                responseListener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new ArrayMap<>();
                header.put("Authorization", "Bearer " + Authentication.instance.getToken());
                return header;
            }
        };
        ThisApp.addRequest(transReq, "GenerateTransId");
    }

    /**
     * Parses year-month-day digits; text after the day is ignored, and a ParseException is logged
     * and gives null.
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
}
