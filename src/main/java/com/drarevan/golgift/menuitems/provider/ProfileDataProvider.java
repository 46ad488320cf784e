/*
 * Loads the logged-in user's profile with a Bearer-token GET. It expects a JSON array, reads only
 * its first element into a UserData, and hands that object, or null, to the registered listener.
 * One callback is made per request, whether it succeeds, fails on the network, or cannot be
 * parsed.
 */
package com.drarevan.golgift.menuitems.provider;

import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.menuitems.handlers.Authentication;
import com.drarevan.golgift.model.UserData;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.drarevan.golgift.ThisApp.getContext;

public class ProfileDataProvider {

    /**
     * Must be set before loadUserData, because both callbacks call it without checking.
     */
    private ProfileDataProviderListener listener;

    public void setListener(ProfileDataProviderListener listener){
        this.listener = listener;
    }

    public interface ProfileDataProviderListener
    {
        void profileDataProvided(UserData userData);
    }



    /**
     * The reply must be a JSON array, since JsonArrayRequest rejects any other body as an error.
     * The header reads the token when sent, so a logged-in user is required.
     */
    public void loadUserData()
    {
        String url = getContext().getString(R.string.load_userdata_service);
        JsonArrayRequest jsonArrayRequest =
                new JsonArrayRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                userDataObjectParser(response);

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed request is answered like an unreadable one.
                        listener.profileDataProvided(null);
                    }

                }
                ){

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new ArrayMap<>();
                        params.put("Authorization", "Bearer " + Authentication.instance.getToken());
                        return params;
                    }
                };


        ThisApp.addRequest(jsonArrayRequest, "LoadUserData");
    }



    /**
     * Delivers null when the array is empty or a field is missing, as onErrorResponse does for a
     * failed request, so listeners must handle a null UserData.
     */
    public void userDataObjectParser(JSONArray response){

        // Stays null unless every field below is read.
        UserData userData = null;

        JSONObject userdataObj;
        try {

            // Only index 0 is used, and any further elements are ignored. An empty array throws
            // JSONException here.
            userdataObj = (JSONObject) response.get(0);

            // Each key is required. For example, a reply missing "phone_number" leaves userData
            // null after the toast.
            int id = userdataObj.getInt("user_id");
            String name = userdataObj.getString("user_first_name");
            String email = userdataObj.getString("user_email");
            String phone = userdataObj.getString("phone_number");

            userData = new UserData(id, name, email, phone);

        } catch (JSONException e) {
            e.printStackTrace();
            // The failure reason is also shown to the user as a long toast.
            Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }


        listener.profileDataProvided(userData);
    }
}
