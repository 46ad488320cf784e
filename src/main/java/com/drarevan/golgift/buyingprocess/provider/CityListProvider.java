/*
 * Loads the list of covered cities with a GET request that expects a JSON array, turns each
 * element into a City and passes the list to the listener. setListener must come before
 * loadCityList, because both the success and the error paths call the listener unconditionally.
 * cityJsonArrayParser is public and can also be given an array directly.
 */
package com.drarevan.golgift.buyingprocess.provider;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.City;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed request gives the listener an empty city list.
 */
public class CityListProvider {
    /**
     * Not null-checked, so it must be set before a request or a parse.
     */
    private CityListProviderListener listener;

    public void setListener(CityListProviderListener listener) {
        this.listener = listener;
    }

    public void loadCityList() {
        String url = ThisApp.getContext().getString(R.string.load_covered_cities_service_v2);
        JsonArrayRequest request = new JsonArrayRequest(JsonArrayRequest.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        cityJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.cityListDataProvided(new ArrayList<City>());
            }
        });
        ThisApp.addRequest(request, "LoadCityList");
    }

    public void cityJsonArrayParser(JSONArray response) {
        ArrayList<City> citiesList = new ArrayList<>();
        try {
            // The loop stops at the first element with a missing or mistyped field. Cities read
            // before it are kept. For example, if the third of five objects lacks "active", the
            // listener gets two cities and a toast shows the error.
            for (int i = 0; i < response.length(); i++) {
                JSONObject city = (JSONObject) response.get(i);
                int id = city.getInt("id");
                String name = city.getString("title");
                boolean active = city.getBoolean("active");
                int shippingDelayDays = city.getInt("shipping_delay_days");
                double shippingAmount = city.getDouble("shipping_amount");
                boolean isSurpriseAvailable = city.getBoolean("is_surprise_available");
                City aCity = new City(id, name, active, shippingDelayDays, shippingAmount, isSurpriseAvailable);
                citiesList.add(aCity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(ThisApp.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Reached after both full and partial parses, so each response gives the listener exactly
        // one callback.
        listener.cityListDataProvided(citiesList);
    }

    public interface CityListProviderListener {
        void cityListDataProvided(ArrayList<City> citiesList);
    }
}
