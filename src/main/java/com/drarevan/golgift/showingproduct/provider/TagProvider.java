/*
 * Fetches the tags of one tag type from a web service, parses them into Tag objects and delivers
 * them to one registered listener. loadATagTypeTitles appends the type's value to the service URL
 * and hands the same type to tagJsonArrayParser, which does not read a type from the JSON. A
 * network failure sends an empty list instead.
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
import com.drarevan.golgift.model.Image;
import com.drarevan.golgift.model.Tag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagProvider {

    private TagProviderListener listener;

    public void setListener(TagProviderListener listener) {
        this.listener = listener;
    }

    /**
     * type is final so the anonymous response listener can capture it and pass it on to the
     * parser.
     */
    public void loadATagTypeTitles(final Tag.Type type) {
        String url = ThisApp.getContext().getString(R.string.load_a_tag_type_titles_service) + type.getValue();

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        tagJsonArrayParser(response, type);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives the empty list, as a response with no tags would.
                listener.tagDataProvided(new ArrayList<Tag>());
            }
        });

        ThisApp.addRequest(req, "LoadATagTypeTitles");
    }

    public void tagJsonArrayParser(JSONArray response, Tag.Type type) {
        ArrayList<Tag> tagList = new ArrayList<>();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject tag = (JSONObject) response.get(i);
                int id = tag.getInt("id");
                String title = tag.getString("title");
                String code = tag.getString("code");

                Image img = new Image(tag.getString("image_name"), Image.Type.TAG);
                String color = tag.getString("color_code");
                // color_code is read without a '#', so one is prepended for Color.parseColor.
                // Every tag in the list gets the requested type.
                Tag tagObj = new Tag(id, title, type, code, img, Color.parseColor("#" + color));
                tagList.add(tagObj);
            }
        }
        catch (JSONException e)
        {
            // Tags parsed before the failing entry stay in tagList and are still delivered below.
            e.printStackTrace();
            Toast.makeText(ThisApp.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        listener.tagDataProvided(tagList);
    }

    public interface TagProviderListener {
        void tagDataProvided(ArrayList<Tag> tagList);
    }
}
