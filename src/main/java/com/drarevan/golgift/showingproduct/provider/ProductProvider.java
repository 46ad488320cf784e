/*
 * Loads products from several web service endpoints with Volley GET requests and passes them to
 * one registered listener. Five loaders request a JSON array from a URL taken from string
 * resources. Four of them append a category, tag type, tag code or tag id to that URL. Their
 * responses go through proJsonArrayParser to proDataProvidedList. loadAProduct requests a single
 * JSON object, which proJsonObjectParser parses and delivers to proDataProvidedItem. On a network
 * failure the parsers are skipped and the same callback gets an empty list or null. Every path
 * reads the shared listener field, so it has to be set before any load.
 */
package com.drarevan.golgift.showingproduct.provider;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.Image;
import com.drarevan.golgift.model.MainProduct;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductProvider {

    private ProductProviderListener listener;

    /**
     * Replaces any earlier listener. The anonymous callbacks read this field only when a response
     * arrives, so a request still in flight reports to whichever listener is set at that moment.
     */
    public void setListener(ProductProviderListener listener) {
        this.listener = listener;
    }

    public void loadAllProducts() {
        String url = ThisApp.getContext().getString(R.string.load_all_products_service);

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        proJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives the empty list, as a response with no products would.
                listener.proDataProvidedList(new ArrayList<MainProduct>());
            }
        });

        ThisApp.addRequest(req, "LoadAllProducts");
    }

    /**
     * The argument is appended to the resource URL exactly as given: categoryId "7" yields the
     * configured base URL followed by 7. The three tag loaders below build their URLs the same
     * way.
     */
    public void loadProductsOfCategory(String categoryId)
    {
        String url = ThisApp.getContext().getString(R.string.load_products_of_category_service) + categoryId;

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        proJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives the empty list, as a response with no products would.
                listener.proDataProvidedList(new ArrayList<MainProduct>());
            }
        });

        ThisApp.addRequest(req, "LoadProductsOfCategory");
    }

    public void loadProductsOfTagType(String tagType)
    {
        String url = ThisApp.getContext().getString(R.string.load_products_of_tag_type_service) + tagType;

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        proJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives the empty list, as a response with no products would.
                listener.proDataProvidedList(new ArrayList<MainProduct>());
            }
        });

        ThisApp.addRequest(req, "LoadProductsOfTagType");
    }

    public void loadProductsOfTagCode(String tagCode)
    {
        String url = ThisApp.getContext().getString(R.string.load_products_of_tag_code_service) + tagCode;

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        proJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives the empty list, as a response with no products would.
                listener.proDataProvidedList(new ArrayList<MainProduct>());
            }
        });

        ThisApp.addRequest(req, "LoadProductsOfTagCode");
    }

    public void loadProductsOfTagId(String tagId)
    {
        String url = ThisApp.getContext().getString(R.string.load_products_of_tag_id_service) + tagId;

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        proJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives the empty list, as a response with no products would.
                listener.proDataProvidedList(new ArrayList<MainProduct>());
            }
        });

        ThisApp.addRequest(req, "LoadProductsOfTagId");
    }

    /**
     * Unlike the other loaders, this one expects a single JSON object, and both outcomes go to
     * proDataProvidedItem instead of the list callback.
     */
    public void loadAProduct(String productId)
    {
        String url = ThisApp.getContext().getString(R.string.load_a_product_service) + productId;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        proJsonObjectParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives null, as a product that fails to parse does.
                listener.proDataProvidedItem(null);
            }
        });

        ThisApp.addRequest(req, "LoadAProduct");
    }


    /**
     * Each array element must be an object holding all ten keys read below. getInt, getDouble and
     * getBoolean throw JSONException when a key is missing or its value can't be coerced to the
     * wanted type.
     */
    public void proJsonArrayParser(JSONArray response) {
        ArrayList<MainProduct> proList = new ArrayList<>();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject product = (JSONObject) response.get(i);
                int id = product.getInt("id");
                String title = product.getString("title");
                String enDesc = product.getString("descriptionEn");
                String faDesc = product.getString("descriptionFa");
                double initialPrice = product.getDouble("initial_price");
                double offerPrice = product.getDouble("offer_price");
                String offerText = product.getString("offer_text");
                boolean availability = product.getBoolean("available");
                int quantity = product.getInt("quantity");

                Image img = new Image(product.getString("image_name"), Image.Type.PRODUCT);
                MainProduct pro = new MainProduct(id, title,
                        enDesc, faDesc, initialPrice, offerPrice, offerText, availability, quantity, img);

                proList.add(pro);
            }
        }
        catch (JSONException e)
        {
            // The loop stops at the first bad element, but products already parsed stay in
            // proList. If the second of five elements lacks "quantity", the listener gets a
            // one-item list.
            e.printStackTrace();
            Toast.makeText(ThisApp.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Reached after success and after a caught parse failure alike, so callers must treat an
        // empty or short list as a possible outcome.
        listener.proDataProvidedList(proList);
    }

    /**
     * Reads the same keys as proJsonArrayParser from one object. If any key fails, pro keeps its
     * initial null, so a parse failure reaches the listener just as a network failure does.
     */
    public void proJsonObjectParser(JSONObject response) {
        MainProduct pro = null;
        try {
                int id = response.getInt("id");
                String title = response.getString("title");
                String enDesc = response.getString("descriptionEn");
                String faDesc = response.getString("descriptionFa");
                double initialPrice = response.getDouble("initial_price");
                double offerPrice = response.getDouble("offer_price");
                String offerText = response.getString("offer_text");
                boolean availability = response.getBoolean("available");
                int quantity = response.getInt("quantity");

                Image img = new Image(response.getString("image_name"), Image.Type.PRODUCT);

                pro = new MainProduct(id, title,
                        enDesc, faDesc, initialPrice, offerPrice, offerText, availability, quantity, img);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(ThisApp.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        listener.proDataProvidedItem(pro);
    }



    /**
     * Implementers must provide both methods even when they use one. The list loaders call only
     * proDataProvidedList, and loadAProduct calls only proDataProvidedItem.
     */
    public interface ProductProviderListener {
        void proDataProvidedList(ArrayList<MainProduct> proList);
        void proDataProvidedItem(MainProduct pro);
    }
}
