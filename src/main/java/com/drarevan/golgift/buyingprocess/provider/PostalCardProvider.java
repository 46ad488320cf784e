/*
 * Loads every postal card with a GET request that expects a JSON array, turns each element into a
 * PostalCard with its Image and passes the list to the listener. setListener must come before
 * loadAllPostalCards, because both response paths call the listener unconditionally.
 * pCardsJsonArrayParser is public and can also be given an array directly.
 */
package com.drarevan.golgift.buyingprocess.provider;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.Image;
import com.drarevan.golgift.model.PostalCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed request gives the listener an empty card list.
 */
public class PostalCardProvider {
    /**
     * Not null-checked, so it must be set before a request or a parse.
     */
    private PostalCardProviderListener listener;

    public void setListener(PostalCardProviderListener listener) {
        this.listener = listener;
    }

    public void loadAllPostalCards() {
        String url = ThisApp.getContext().getString(R.string.load_all_postal_cards_service);
        JsonArrayRequest request = new JsonArrayRequest(JsonArrayRequest.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        pCardsJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.pCardDataProvided(new ArrayList<PostalCard>());
            }
        });
        ThisApp.addRequest(request, "LoadAllPostalCards");
    }

    public void pCardsJsonArrayParser(JSONArray response) {
        ArrayList<PostalCard> pCardsList = new ArrayList<>();
        try {
            // The loop stops at the first element with a missing field, keeping the cards read
            // before it. For example, if the second of four objects lacks "description", the
            // listener gets one card and a toast shows the error.
            for (int i = 0; i < response.length(); i++) {
                JSONObject pCard = (JSONObject) response.get(i);
                int id = pCard.getInt("id");
                String name = pCard.getString("title");
                String desc = pCard.getString("description");
                // The image_name string is wrapped as an Image of type POSTALCARD.
                Image img = new Image(pCard.getString("image_name"), Image.Type.POSTALCARD);
                PostalCard postalCard = new PostalCard(id, img, name, desc);
                pCardsList.add(postalCard);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(ThisApp.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // Reached after both full and partial parses, so each response gives the listener exactly
        // one callback.
        listener.pCardDataProvided(pCardsList);
    }

    public interface PostalCardProviderListener {
        void pCardDataProvided(ArrayList<PostalCard> pCardsList);
    }
}
