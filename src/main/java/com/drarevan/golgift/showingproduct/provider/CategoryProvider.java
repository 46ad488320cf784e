/*
 * Fetches the category list from a web service with a Volley GET request, turns each JSON entry
 * into a Category and hands the list to one registered listener. loadAllCategories queues the
 * request; a response goes through catJsonArrayParser, while a network failure sends an empty list
 * straight to the listener. Both paths read the listener field, so setListener must be called
 * before a load.
 */
package com.drarevan.golgift.showingproduct.provider;

import android.graphics.Color;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.Category;
import com.drarevan.golgift.model.Image;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryProvider {

    private CategoryProviderListener listener;

    public void setListener(CategoryProviderListener listener) {
        this.listener = listener;
    }

    public void loadAllCategories() {
        String url = ThisApp.getContext().getString(R.string.load_all_categories_service);

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        catJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives the empty list, as a response with no categories would.
                listener.catDataProvided(new ArrayList<Category>());
            }
        });

        // Nothing is sent until the request is handed to ThisApp.addRequest, here under the tag
        // "LoadAllCategories".
        ThisApp.addRequest(req, "LoadAllCategories");
    }

    public void catJsonArrayParser(JSONArray response) {
        ArrayList<Category> catList = new ArrayList<>();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject category = (JSONObject) response.get(i);
                int id = category.getInt("id");
                String name = category.getString("name");
                String desc = category.getString("desc");
                String color = category.getString("color_code");

                Image img = new Image(category.getString("image_name"), Image.Type.CATEGORY);
                // color_code is read without a leading '#', so one is prepended before
                // Color.parseColor turns it into an int color.
                Category cat = new Category(id, name, desc, img, Color.parseColor("#" + color));

                catList.add(cat);
            }
        }
        catch (JSONException e)
        {
            // A JSONException stops the loop at the bad entry, but entries parsed before it stay
            // in catList: if the third entry lacks "desc", the listener gets the first two
            // categories.
            e.printStackTrace();
            Toast.makeText(ThisApp.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        listener.catDataProvided(catList);
    }

    public interface CategoryProviderListener {
        void catDataProvided(ArrayList<Category> catList);

    }
}
