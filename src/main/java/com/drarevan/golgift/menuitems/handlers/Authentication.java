/*
 * Keeps the signed-in user's credential for the whole app and runs login, token refresh,
 * registration, password reset and profile changes against remote services through Volley. Each
 * public action queues one request with ThisApp.addRequest and returns at once. The outcome
 * arrives later on the registered listener as a Status, through one of three callbacks. The
 * credential field starts from Credential.saved(), is replaced when a login or refresh succeeds,
 * and is cleared on logout. Other classes read the current access token through getToken to build
 * Bearer headers. Response handlers call the listener directly, so callers set one before starting
 * a request.
 */
package com.drarevan.golgift.menuitems.handlers;

import android.support.v4.util.ArrayMap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.Credential;
import com.drarevan.golgift.util.DeviceManager;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.drarevan.golgift.ThisApp.getContext;

public class Authentication {
    /**
     * Single shared instance, so every screen sees the same credential and the same listener.
     */
    public static final Authentication instance = new Authentication();

    /**
     * Null means logged out. A non-null value may still hold an expired access token; see
     * isLoggedIn.
     */
    private Credential credential;
    /**
     * Only one listener is held. Each call to setListener replaces the previous one, and results
     * of requests already queued go to whoever is set when they finish.
     */
    private AuthenticationStatusChanged listener;

    /**
     * Success values come through onSuccessfulProcess. Rejections of the user's input come through
     * onFailedProcess. NETWORK comes through onErrorProcess.
     */
    public enum Status {
        LOGGED_IN, LOGGED_OUT, REGISTERED, EMAILED, CHANGED, REFRESHED,
        USER_CREATED_PROFILE_NOT, EMAIL_ALREADY_EXISTS, EMAIL_NOT_VALID,
        EMAIL_NOT_FOUND, USER_PASS_MISMATCH, INCORRECT_PASSWORD, NETWORK
    }

    /**
     * Starts from whatever credential storage returns, so isLoggedIn can be true before any login
     * call in this run.
     */
    private Authentication() {
        this.credential = Credential.saved();;
    }

    public void setListener(AuthenticationStatusChanged listener) {
        this.listener = listener;
    }

    /**
     * Clears both the memory copy and the stored copy first, so a failed attempt leaves the user
     * logged out rather than still signed in as a previous account.
     */
    public void login(final String username, final String password){
        credential = null;
        Credential.delete();

        String url = getContext().getString(R.string.login_service_new);
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url,null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                // A body that Credential.fromJSON cannot turn into a credential
                                // gets the same report as a transport failure.
                                credential = Credential.fromJSON(response);
                                if (credential != null) {
                                    credential.save();
                                    // Runs only after the new credential is saved.
                                    DeviceManager.instance.sendCurrentToken();
                                    listener.onSuccessfulProcess(Status.LOGGED_IN);
                                }else{
                                    listener.onErrorProcess(Status.NETWORK);
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        NetworkResponse networkResponse = volleyError.networkResponse;
                        // 401 is the only status reported as a credential mismatch. Other
                        // statuses, and errors with no response at all such as timeouts, become
                        // NETWORK.
                        if (networkResponse != null && networkResponse.statusCode == 401) {
                            listener.onFailedProcess(Status.USER_PASS_MISMATCH);
                        }else {
                            listener.onErrorProcess(Status.NETWORK);
                        }
                    }

                }){

                    // JsonObjectRequest would label its body as JSON. The null JSON body and this
                    // override together send form-encoded login parameters while still parsing a
                    // JSON reply.
                    @Override
                    public String getBodyContentType()
                    {
                        return "application/x-www-form-urlencoded; charset=UTF-8";
                    }

                    @Override
                    public byte[] getBody() {
                        // Built when Volley asks for the body, from the username and password
                        // captured by this call.
                        String requestBody = Credential.getLoginParams(username, password);
                        return requestBody.getBytes();
                    }
                };

        ThisApp.addRequest(jsonObjectRequest, "LoginRequest");

    }

    /**
     * Posts to the same endpoint as login, with refresh parameters taken from the current
     * credential. The old credential stays in place until a reply arrives. On any error it is left
     * untouched and NETWORK is reported.
     */
    public void refreshToken(){
        String url = getContext().getString(R.string.login_service_new);
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url,null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The stored copy is removed before parsing. If parsing then
                                // yields null, the field is null as well and the user is
                                // effectively logged out.
                                Credential.delete();
                                credential = Credential.fromJSON(response);
                                if (credential != null) {
                                    credential.save();
                                    listener.onSuccessfulProcess(Status.REFRESHED);
                                }else{
                                    listener.onErrorProcess(Status.NETWORK);
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        listener.onErrorProcess(Status.NETWORK);
                    }

                }){

                    @Override
                    public String getBodyContentType()
                    {
                        return "application/x-www-form-urlencoded; charset=UTF-8";
                    }

                    @Override
                    public byte[] getBody() {
                        // Reads the field when Volley builds the body, not when refreshToken is
                        // called.
                        String requestBody = Credential.getRefreshLoginParams(credential);
                        return requestBody.getBytes();
                    }
                };

        ThisApp.addRequest(jsonObjectRequest, "RefreshLoginInfo");
    }

    /**
     * Has a side effect. An expired credential triggers logout, which clears storage and sends
     * LOGGED_OUT to the listener before this returns false.
     */
    public boolean isLoggedIn() {
        boolean ret = false;

        if (credential != null ) {
            if (credential.isAccessTokenExpired()) {
                logout();
            }else{
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Does not log out. Call this before isLoggedIn to tell an expired session from none, because
     * isLoggedIn clears the credential it finds expired.
     */
    public boolean isLoggedInButExpired() {
        return (credential != null && credential.isAccessTokenExpired());
    }

    /**
     * Does nothing while logged out.
     */
    public void updatePremium(Date startDate, Date endDate){
        if(credential != null)
            credential.savePremium(startDate, endDate);
    }

    public boolean isPremium(){
        return (credential == null) ? false : credential.isPremium();
    }

    /**
     * Runs whether or not a credential exists, so the listener gets LOGGED_OUT even when nobody
     * was logged in.
     */
    public void logout() {
        Credential.delete();
        credential = null;

        if (listener != null) {
            listener.onSuccessfulProcess(Status.LOGGED_OUT);
        }
    }

    /**
     * Needs a non-null credential, so callers must be logged in.
     */
    public String getToken() {
        return credential.getAccessToken();
    }



    /**
     * Sends the address as a JSON body and maps the server's "result" string through
     * forgetPasswordResult.
     */
    public void forgetPassword(String email){
        String url = getContext().getString(R.string.forgot_service);

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("email", email);

        } catch (JSONException e) {e.printStackTrace();}


        JsonObjectRequest forgotPasswordRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            forgetPasswordResult(response.getString("result"));

                        } catch (JSONException e) {e.printStackTrace();}

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorProcess(Status.NETWORK);
            }}
        );

        // 50000 ms gives each attempt a 50-second timeout, with Volley's default retry count and
        // backoff.
        forgotPasswordRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        ThisApp.addRequest(forgotPasswordRequest, "ForgotPasswordRequest");
    }

    /**
     * "SENT" is a success. "NO_USER_FOUND" and "NOT_VALID_EMAIL" are failures.
     */
    private void forgetPasswordResult(String result){
        switch (result){
            case "SENT":
                listener.onSuccessfulProcess(Status.EMAILED);
                break;
            case "NO_USER_FOUND":
                listener.onFailedProcess(Status.EMAIL_NOT_FOUND);
                break;
            case "NOT_VALID_EMAIL":
                listener.onFailedProcess(Status.EMAIL_NOT_VALID);
                break;
        }
    }

    /**
     * The email is sent as both username and email.
     */
    public void register(final String email, final String name, final String phone, final String password){
        String url = getContext().getString( R.string.register_service);

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("username", email);
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            jsonBody.put("first_name", name);
            jsonBody.put("phone_number", phone);

        } catch (JSONException e) {e.printStackTrace();}

        JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The listener first gets REGISTERED. Then the automatic login below
                        // reports LOGGED_IN, USER_PASS_MISMATCH or NETWORK as a second callback.
                        listener.onSuccessfulProcess(Status.REGISTERED);
                        instance.login(email, password);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // A 400 carries a JSON body of field errors. The keys are checked in this order
                // and only the first match is reported; a body with none of them, or no JSON at
                // all, is reported as NETWORK.
                if (networkResponse != null && networkResponse.statusCode == 400) {

                    try {
                        String jsonError = new String(error.networkResponse.data, "utf-8");
                        JSONObject errorObject = new JSONObject(jsonError);
                        if (errorObject.has("username")) {
                            listener.onFailedProcess(Status.EMAIL_ALREADY_EXISTS);

                        } else if (errorObject.has("email")) {
                            listener.onFailedProcess(Status.EMAIL_NOT_VALID);

                        } else if (errorObject.has("error")) {
                            listener.onFailedProcess(Status.USER_CREATED_PROFILE_NOT);
                        } else {
                            listener.onErrorProcess(Status.NETWORK);
                        }

                    }
                    catch (JSONException | UnsupportedEncodingException e) {
                        listener.onErrorProcess(Status.NETWORK);
                    }
                } else {
                    listener.onErrorProcess(Status.NETWORK);
                }
            }
        });


        ThisApp.addRequest(registerRequest, "Register");
    }


    /**
     * Sends name and phone by PUT. The old and new passwords are added only when changePasswordToo
     * is true, so the other two arguments are ignored otherwise.
     */
    public void changeProfile(String name, String phone, String oldPassword, String newPassword, boolean changePasswordToo) {


        String url = getContext().getString(R.string.save_userdata_service);

        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("user_first_name", name);
            jsonBody.put("phone_number", phone);

            if (changePasswordToo) {
                jsonBody.put("old_password", oldPassword);
                jsonBody.put("new_password", newPassword);
            }

        } catch (JSONException e) {e.printStackTrace();}

        JsonObjectRequest changePersonalDataRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onSuccessfulProcess(Status.CHANGED);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkResponse networkResponse = error.networkResponse;
                // A 400 without a "password" key, or with no JSON body, is reported as NETWORK.
                if (networkResponse != null && networkResponse.statusCode == 400) {

                    try {
                        String jsonError = new String(error.networkResponse.data, "utf-8");
                        JSONObject errorObject = new JSONObject(jsonError);
                        if(errorObject.has("password")) {
                            listener.onFailedProcess(Status.INCORRECT_PASSWORD);

                        }else{
                            listener.onErrorProcess(Status.NETWORK);
                        }

                    }
                    catch (JSONException | UnsupportedEncodingException e) {
                        listener.onErrorProcess(Status.NETWORK);
                    }
                } else {
                    listener.onErrorProcess(Status.NETWORK);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new ArrayMap<String, String>();
                // The token is read when Volley builds the headers, so it reflects any refresh
                // finished after changeProfile was called.
                header.put("Authorization", "Bearer " + instance.getToken());
                return header;
            }
        };

        ThisApp.addRequest(changePersonalDataRequest, "ChangeProfile");
    }



    /**
     * Success means the action completed. Failed means the server rejected the input. Error means
     * the request failed or its reply could not be read.
     */
    public interface AuthenticationStatusChanged
    {
        void onSuccessfulProcess(Status status);
        void onFailedProcess(Status status);
        void onErrorProcess(Status status);
    }

}
