package com.drarevan.golgift.util;

import android.content.Context;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.menuitems.handlers.Authentication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles sending FCM token of devices.
 * This will be the source of updating device info on server.
 */

public class DeviceManager {

    /**
     * One shared instance; the private constructor keeps callers from making others.
     */
    public static DeviceManager instance = new DeviceManager();
    private static String SHARED_PREFERENCES_DEVICE_TOKEN_NAME = "PREFERENCES_DEVICE_TOKEN_INFO";

    private DeviceManager() {
    }

    /**
     * Sends the device token together with the device info to server
     *
     * @param token token of device
     */
    private void sendRegistrationToServer(String token) {
        // The endpoint comes from a string resource, so each build can target its own server.
        String url = ThisApp.getContext().getString(R.string.send_device_info_service);
        JSONObject jsonObject = new JSONObject();
        // If building the JSON fails, the request is still sent with whatever fields were put
        // before the failure.
        try {
            jsonObject.put("token", token);
            jsonObject.put("info", getDeviceInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest sendDeviceTokenRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("tokenSendResponse", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed send is only logged; the stored token is sent again after the next login.
                Log.e("tokenSendResponse", "Sending the token failed", error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new ArrayMap<>();
                // The Authorization header is added only when a user is logged in; otherwise the
                // token is sent with no headers.
                if (Authentication.instance.isLoggedIn()) {
                    header.put("Authorization", "Bearer " + Authentication.instance.getToken());
                }
                return header;
            }
        };

        // Zero timeout with Volley's default retry count and backoff multiplier.
        sendDeviceTokenRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ThisApp.addRequest(sendDeviceTokenRequest, "SendRegistrationToServer");
    }

    /**
     * Collects useful information about the device
     *
     * @return String containing useful info of the device
     */
    private String getDeviceInfo() {
        // Fields are joined with newline separators into one text value, sent under the "info"
        // key.
        return "Brand: " + Build.BRAND +
                "\n Device: " + Build.DEVICE +
                "\n Model: " + Build.MODEL +
                "\n Id: " + Build.ID +
                "\n Product: " + Build.PRODUCT +
                "\n SDK: " + Build.VERSION.SDK_INT +
                "\n Release: " + Build.VERSION.RELEASE +
                "\n Incremental: " + Build.VERSION.INCREMENTAL;
    }

    /**
     * This method will be called when new token is born
     * <p>
     * It will store the new token and send it to server
     *
     * @param token the new token
     */
    public void sendNewToken(String token) {
        // The token is stored before sending, so sendCurrentToken can resend it on a later start
        // even if this send fails.
        ThisApp.getContext().getSharedPreferences(SHARED_PREFERENCES_DEVICE_TOKEN_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("device_fcm_token", token)
                .apply();

        sendRegistrationToServer(token);

    }

    /**
     * This method should be called when starting the app.
     * it will send the stored token to server
     */
    public void sendCurrentToken() {
        // Before any token has been stored this reads null, and null is then sent as the token.
        String token = ThisApp.getContext().getSharedPreferences(SHARED_PREFERENCES_DEVICE_TOKEN_NAME, Context.MODE_PRIVATE)
                .getString("device_fcm_token", null) ;

        sendRegistrationToServer(token);

    }
}
