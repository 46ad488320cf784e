/*
 * Fetches the logged-in user's orders together with the feedback entries attached to each, using a
 * GET with a Bearer token. It turns the JSON array into OrderFeedback objects and hands the list
 * to the registered listener. A failed request hands over an empty list. A parse error hands over
 * whatever orders were completed before it. The listener gets exactly one callback per request.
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
import com.drarevan.golgift.model.Feedback;
import com.drarevan.golgift.model.OrderFeedback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.drarevan.golgift.ThisApp.getContext;

public class FeedbackProvider {

    /**
     * Must be set before loadAllOrderFeedbacks, because both the parser and the error handler call
     * it directly.
     */
    private FeedbackProviderListener listener;


    public void setListener(FeedbackProviderListener listener){
        this.listener = listener;
    }

    public interface FeedbackProviderListener
    {
        void feedbacksDataProvided(ArrayList<OrderFeedback> feedbacks);
    }


    /**
     * The token comes from Authentication when Volley builds the headers, so this needs a
     * logged-in user.
     */
    public void loadAllOrderFeedbacks(){
        String url = getContext().getString(R.string.load_user_feedbacks_service);
        JsonArrayRequest jsonArrayRequest =
                new JsonArrayRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                feedbacksJsonArrayParser(response);

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed request is answered like an unreadable one.
                        listener.feedbacksDataProvided(new ArrayList<OrderFeedback>());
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

        ThisApp.addRequest(jsonArrayRequest, "LoadAllOrderFeedbacks");
    }

    /**
     * Public, so an already fetched array can be parsed directly. Parsing stops at the first bad
     * order. For example, with three orders where the second lacks "receiver_name", the listener
     * receives a one-element list containing the first order.
     */
    public void feedbacksJsonArrayParser(JSONArray response){

        // A new formatter per call. Dates must match this exact pattern, or parse throws
        // ParseException and ends the loop.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        ArrayList<OrderFeedback> orderFeedbackList = new ArrayList<>();

        JSONObject orderObj;
        try {
            for (int i = 0; i < response.length(); i++) {

                orderObj = (JSONObject) response.get(i);


                int id = orderObj.getInt("id");
                String productTitle = orderObj.getString("product_title");
                String receiverName = orderObj.getString("receiver_name");
                String orderDateString = orderObj.getString("order_date");
                Date orderDate = simpleDateFormat.parse(orderDateString);


                OrderFeedback orderFeedback = new OrderFeedback(id, productTitle, receiverName, orderDate);


                // A missing "feedbacks" key throws, so the order being built is not added.
                JSONArray feedbacks = orderObj.getJSONArray("feedbacks");
                ArrayList<Feedback> feedbacksList = new ArrayList<>();
                // The list is attached before it is filled. Entries added in the loop below appear
                // in the order because it holds the same list object.
                orderFeedback.setOrderFeedbacks(feedbacksList);

                JSONObject feedbackObj;
                for (int j = 0; j < feedbacks.length(); j++) {

                    feedbackObj = (JSONObject) feedbacks.get(j);

                    int fId = feedbackObj.getInt("id");
                    int fType = feedbackObj.getInt("asset_type");
                    int orderId = feedbackObj.getInt("order");

                    // The numeric "asset_type" is mapped through Feedback.Type.getFromInt.
                    Feedback feedback = new Feedback(fId, Feedback.Type.getFromInt(fType), orderId);
                    feedbacksList.add(feedback);

                }

                orderFeedbackList.add(orderFeedback);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error is also shown to the user as a long toast. A date error below is only
            // logged.
            Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached on both success and parse failure, so the list may be partial.
        listener.feedbacksDataProvided(orderFeedbackList);
    }
}
