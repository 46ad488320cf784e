/*
 * Fetches the slideshow entries with a Volley GET request, builds a SlideShow for each and passes
 * the list to one registered listener. loadMainSlides queues the request, and slideJsonArrayParser
 * decides what each slide links to. A network failure sends an empty list instead. The listener
 * must be set before loading, because both paths call it directly.
 */
package com.drarevan.golgift.showingproduct.provider;

import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.Image;
import com.drarevan.golgift.model.SlideShow;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowProvider {

    private SlideshowProviderListener listener;

    public void setListener(SlideshowProviderListener listener) {
        this.listener = listener;
    }

    public void loadMainSlides() {
        String url = ThisApp.getContext().getString(R.string.load_slideshow_images_service);

        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        slideJsonArrayParser(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request gives the empty list, as a response with no slides would.
                listener.slideDataProvided(new ArrayList<SlideShow>());
            }
        });

        ThisApp.addRequest(req, "LoadAllCategories");
    }

    public void slideJsonArrayParser(JSONArray response) {
        ArrayList<SlideShow> sldshwList = new ArrayList<>();
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject slideshow = (JSONObject) response.get(i);

                int id = slideshow.getInt("id");
                Image img = new Image(slideshow.getString("image_name"), Image.Type.SLIDESHOW);
                SlideShow sldshw;

                // On Android, getString on a JSON null returns the text "null", which is what
                // these checks look for. A tag takes priority over a product: {"tag": 5,
                // "product": 9} gives a TAG slide with target "5". When both are null, the slide
                // is NONE with an empty target.
                if (!"null".equals(slideshow.getString("tag")))
                    sldshw = new SlideShow(id, slideshow.getString("tag"), img, SlideShow.Type.TAG);
                else if (!"null".equals(slideshow.getString("product")))
                    sldshw = new SlideShow(id, slideshow.getString("product"), img, SlideShow.Type.PRODUCT);
                else
                    sldshw = new SlideShow(id, "", img, SlideShow.Type.NONE);

                sldshwList.add(sldshw);
            }
        }
        catch (JSONException e)
        {
            // A JSONException ends the loop early, and the slides built so far are still delivered
            // below, so the listener may get a partial list.
            e.printStackTrace();
            Toast.makeText(ThisApp.getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        listener.slideDataProvided(sldshwList);
    }

    public interface SlideshowProviderListener {
        void slideDataProvided(ArrayList<SlideShow> slideList);
    }
}
