/*
 * Fetches the logged-in user's orders with a Bearer-token GET and converts each JSON entry into an
 * OrderView, including payment figures and latest status. The result list goes to the registered
 * listener. A failed request produces an empty list, and a parse error produces the orders read
 * before it. The listener gets one callback per request.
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
import com.drarevan.golgift.model.OrderView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.drarevan.golgift.ThisApp.getContext;

public class OrdersProvider
{
    /**
     * Must be set before loadAllOrders, since both the parser and the error handler use it without
     * checking.
     */
    private OrdersProviderListener listener;

    public void setListener(OrdersProviderListener listener){
        this.listener = listener;
    }

    public interface OrdersProviderListener
    {
        void ordersDataProvided(ArrayList<OrderView> orders);
    }

    /**
     * The Authorization header reads the token when Volley sends, so a logged-in user is required.
     */
    public void loadAllOrders()
    {
        String url = getContext().getString(R.string.load_user_orders_service);
        JsonArrayRequest jsonArrayRequest =
                new JsonArrayRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                ordersJsonArrayParser(response);

                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed request is answered like an unreadable one.
                        listener.ordersDataProvided(new ArrayList<OrderView>());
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

        ThisApp.addRequest(jsonArrayRequest, "LoadAllOrders");
    }


    /**
     * Public, so a fetched array can be parsed without a request. The first bad entry stops the
     * loop. For example, with orders A, B and C where B has an unparsable "last_status_date", the
     * listener gets only A.
     */
    public void ordersJsonArrayParser(JSONArray response){

        // Both "order_date" and "last_status_date" must match this pattern, or ParseException ends
        // parsing.
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        ArrayList<OrderView> orderViewList = new ArrayList<>();

        JSONObject orderObj;
        try {
            for (int i = 0; i < response.length(); i++) {

                orderObj = (JSONObject) response.get(i);

                int id = orderObj.getInt("id");
                int productId = orderObj.getInt("product_id");
                String productTitle = orderObj.getString("product_title");
                String receiverName = orderObj.getString("receiver_name");
                String orderDateString = orderObj.getString("order_date");
                Date orderDate = simpleDateFormat.parse(orderDateString);

                // Payment values are kept as the strings the server sends, with no numeric
                // conversion.
                String paymentItem = orderObj.getString("payment_item");
                String paymentTax = orderObj.getString("payment_tax");
                String paymentDelivery = orderObj.getString("payment_delivery");
                String paymentDiscount = orderObj.getString("payment_discount");

                // The integer state is mapped through OrderView.State.getFromInt.
                int lastStatusState = orderObj.getInt("last_status_state");
                String lastStatusDateString = orderObj.getString("last_status_date");
                Date lastStatusDate = simpleDateFormat.parse(lastStatusDateString);

                OrderView orderView = new OrderView(id, productId, productTitle, receiverName,
                        orderDate, paymentItem, paymentTax, paymentDelivery, paymentDiscount,
                        OrderView.State.getFromInt(lastStatusState), lastStatusDate);

                orderViewList.add(orderView);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Only JSON errors are shown in a toast. Date errors are only logged.
            Toast.makeText(getContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // Called on both success and parse failure, so the list can be partial or empty.
        listener.ordersDataProvided(orderViewList);
    }
}
