/*
 * Builds the order invoice screen. When the view is created it computes the item, delivery, tax
 * and total prices in dollars, plus a rial total. It shows these and writes the formatted amounts
 * into the shared ThisApp.order. A coupon dialog sends the code to the server with the user's
 * bearer token; an active coupon cuts the total by its percentage and updates both the views and
 * the order. The gateway button hands the final total to the hosting activity, as a rial string
 * for Shetab or as a dollar BigDecimal for PayPal. The activity also gets loading start and finish
 * calls around the coupon request.
 */
package com.drarevan.golgift.buyingprocess.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.menuitems.handlers.Authentication;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FactorFragment extends Fragment {
    private OnFactorFragmentInteractionListener listener;
    private TextView discountPrice;
    private TextView discountTitle;
    private TextView useCoupon;
    private TextView totalPrice;
    private TextView totalPriceShetab;
    /**
     * Holds the dollar total after any coupon. It is a field so updateDataAndViewAfterDiscount can
     * reduce it and the gateway click sends the reduced amount.
     */
    private BigDecimal totalCost;
    /**
     * Holds the rial equivalent of totalCost and is recomputed each time totalCost changes.
     */
    private BigDecimal totalCostRial;
    private CheckBox payInShetab;
    /**
     * Rials are shown with no fraction digits and dollars (df2) with exactly two. For example,
     * 1125600.4 shows as 1125600 and 1.8 shows as 1.80.
     */
    private static DecimalFormat df = new DecimalFormat("0");
    private static DecimalFormat df2 = new DecimalFormat("0.00");

    public FactorFragment() {
        // Required empty public constructor
    }

    public static FactorFragment newInstance() {
        return new FactorFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View parent = inflater.inflate(R.layout.fragment_factor, container, false);

        // Loads the font from the app assets; it is applied only to the three Shetab-related text
        // views below.
        Typeface typeface=Typeface.createFromAsset(getActivity().getAssets(), "Vazir-font.ttf");

        TextView itemTitle = (TextView) parent.findViewById(R.id.fragment_factor_item_title);
        TextView itemPrice = (TextView) parent.findViewById(R.id.fragment_factor_item_price);
        TextView shippingPrice = (TextView) parent.findViewById(R.id.fragment_factor_item_shipping_price);
        TextView taxPrice = (TextView) parent.findViewById(R.id.fragment_factor_item_tax_price);
        totalPrice = (TextView) parent.findViewById(R.id.fragment_factor_item_total_price);
        RelativeLayout shetabPayment=(RelativeLayout)parent.findViewById(R.id.fragment_factor_item_shetab_rials_layout);
        TextView shetabCheckTitle=(TextView)parent.findViewById(R.id.fragment_factor_pay_through_shetab);
        TextView shetabDesc=(TextView)parent.findViewById(R.id.fragment_factor_item_total_rials_title);
        totalPriceShetab=(TextView)parent.findViewById(R.id.fragment_factor_item_total_rials_price);

        shetabCheckTitle.setTypeface(typeface);
        shetabDesc.setTypeface(typeface);
        totalPriceShetab.setTypeface(typeface);

        payInShetab = (CheckBox)parent.findViewById(R.id.fragment_factor_checkbox_through_shetab);
        discountTitle = (TextView) parent.findViewById(R.id.fragment_factor_item_discount_title);
        discountPrice = (TextView) parent.findViewById(R.id.fragment_factor_item_discount_price);
        useCoupon = (TextView) parent.findViewById(R.id.fragment_factor_textview_use_coupon);

        //Get the prices
        BigDecimal itemCost;
        // An offer price of -1 means there is no offer, so the initial price is used; any other
        // value replaces the initial price.
        if (ThisApp.order.getProduct().getOfferPrice()==-1){
            itemCost=BigDecimal.valueOf(ThisApp.order.getProduct().getInitialPrice());
        }else{
            itemCost=BigDecimal.valueOf(ThisApp.order.getProduct().getOfferPrice());
        }
        BigDecimal deliveryCost;
        // Premium users pay no delivery.
        if (Authentication.instance.isPremium()){
            deliveryCost=BigDecimal.valueOf(0.0);
        }else{
            deliveryCost=BigDecimal.valueOf(ThisApp.defaults.getDeliveryAmount());
        }
        BigDecimal taxPercentage=BigDecimal.valueOf(ThisApp.defaults.getTaxPercentage());
        // Tax is a percentage of the item cost only, not of delivery. Example: with an item at 20,
        // tax at 9 and delivery at 5, tax = 9*20/100 = 1.8 and the total is 26.8. Dividing by 100
        // always gives a terminating decimal, so the unscaled divide returns an exact result.
        BigDecimal taxCost=taxPercentage.multiply(itemCost).divide(BigDecimal.valueOf(100));
        totalCost=itemCost.add(deliveryCost).add(taxCost);
        // Example: a total of 26.8 with a rate of 42000 gives a rial total of 1125600.
        totalCostRial=totalCost.multiply(BigDecimal.valueOf(ThisApp.defaults.getDollarExchangeRate()));


        //Display to the user
        itemTitle.setText(ThisApp.order.getProduct().getTitle());
        itemPrice.setText("$" + df2.format(itemCost));
        shippingPrice.setText("$" + df2.format(deliveryCost));
        taxPrice.setText("$" + df2.format(taxCost));
        totalPrice.setText("$" + df2.format(totalCost));
        // Check the shetab payment availability
        if (ThisApp.defaults.getShowShetab()){
            shetabPayment.setVisibility(View.VISIBLE);
            totalPriceShetab.setText(df.format(totalCostRial));
        }

        //Save in order
        ThisApp.order.setItemCost(df2.format(itemCost));
        ThisApp.order.setDeliveryCost(df2.format(deliveryCost));
        ThisApp.order.setTaxCost(df2.format(taxCost));
        // The page starts with no coupon, so a discount applied on an earlier build is dropped.
        ThisApp.order.setDiscountCost(null);
        ThisApp.order.setDiscountCode(null);

        //Set click listeners
        useCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeDiscountCouponDialog();
            }
        });
        // The previous button only forwards to the activity, which decides where to go back to.
        LinearLayout prevBtn=(LinearLayout)parent.findViewById(R.id.factor_previous);
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPreviousButtonClick();
            }
        });
        LinearLayout gwBtn=(LinearLayout)parent.findViewById(R.id.factor_gateway);
        gwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shetab is paid with a whole-rial string; PayPal gets the exact dollar
                // BigDecimal, and the order then carries no rial total (OrderManager reads one as
                // Shetab).
                if (payInShetab.isChecked()){
                    ThisApp.order.setItemTotalCostInRials(df.format(totalCostRial));
                    listener.onGoToShetabButtonClick(df.format(totalCostRial));
                }else {
                    ThisApp.order.setItemTotalCostInRials(null);
                    listener.onGoToPaypalButtonClick(ThisApp.order.getProduct().getTitle(), totalCost);
                }
            }
        });
        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attachment fails at once if the host does not implement the listener, since every button
        // and the coupon request call through it.
        if (context instanceof OnFactorFragmentInteractionListener) {
            this.listener = (OnFactorFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Loading is ended and a pending coupon check cancelled on detach, so neither outlives this
        // screen.
        this.listener.finishLoading();
        ThisApp.cancelRequest("CheckCoupon");
        // The listener is cleared after the host is told to finish loading.
        // updateDataAndViewAfterDiscount checks for this null before calling it.
        this.listener = null;
    }


    /**
     * Make dialog to get the coupon code
     */
    private void makeDiscountCouponDialog() {
        // The dialog layout is inflated with no parent because the dialog provides the container
        // through setView.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View builderLayout = inflater.inflate(R.layout.add_coupon_dialog, null);
        builder.setView(builderLayout);

        final EditText couponNameInput = (EditText) builderLayout.findViewById(R.id.dialog_edittext_coupon_name);
        builder.setMessage(getString(R.string.factor_discount_dialog_message));

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //User will be informed if the field is empty.
                if (couponNameInput.getText().toString().matches("")) {
                    Toast.makeText(getActivity(), getString(R.string.factor_discount_empty_error), Toast.LENGTH_SHORT).show();
                } else {
                    checkDiscountRequest(couponNameInput.getText().toString());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Check the discount coupon with Golgift server
     *
     * @param code coupon code
     */
    private void checkDiscountRequest(final String code) {
        // Each outcome ends the loading state: an inactive coupon, a JSON error, a network error,
        // or an applied discount.
        this.listener.startLoading("Applying discount code...");

        // The code is appended to the URL encoded.
        String url = getString(R.string.check_coupon_service) + Uri.encode(code);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The response must have a boolean "active", and "percentage" is read only for
                    // active coupons. A missing key throws JSONException, which ends loading
                    // without showing any message.
                    if (response.getBoolean("active")) {
                        updateDataAndViewAfterDiscount(response.getInt("percentage"), code);
                    } else {
                        listener.finishLoading();
                        Toast.makeText(getActivity(), getString(R.string.factor_discount_code_not_active), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    listener.finishLoading();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.finishLoading();
                Toast.makeText(getActivity(), getString(R.string.factor_discount_code_not_available), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Adds the saved auth token as a Bearer Authorization header on this request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new ArrayMap<>();
                header.put("Authorization", "Bearer " + Authentication.instance.getToken());
                return header;
            }
        };

        // The "CheckCoupon" tag lets onDetach cancel this request by the same name.
        ThisApp.addRequest(request, "CheckCoupon");
    }

    /**
     * Update the data and the view after receiving the discount percentage
     *
     * @param percentage discount percentage
     * @param code       coupon code
     */
    private void updateDataAndViewAfterDiscount(int percentage, String code) {
        //View update
        discountTitle.setVisibility(View.VISIBLE);
        discountPrice.setVisibility(View.VISIBLE);
        // The coupon link is hidden, so a coupon can be applied only once for each time the view
        // is created.
        useCoupon.setVisibility(View.GONE);

        //Update the total price
        BigDecimal discountAmount = totalCost.multiply(BigDecimal.valueOf(percentage)).divide(BigDecimal.valueOf(100));
        // The discount comes off the whole total, including delivery and tax. Example: a total of
        // 26.8 with 10 percent gives a discount of 2.68 and a new total of 24.12.
        totalCost = totalCost.subtract(discountAmount);
        totalCostRial=totalCost.multiply(BigDecimal.valueOf(ThisApp.defaults.getDollarExchangeRate()));
        discountPrice.setText("$" + df2.format(discountAmount));
        totalPrice.setText("$" + df2.format(totalCost));
        if (ThisApp.defaults.getShowShetab()) {
            totalPriceShetab.setText(df.format(totalCostRial));
        }
        //Save in order
        ThisApp.order.setDiscountCost(df2.format(discountAmount));
        ThisApp.order.setDiscountCode(code);
        // The order's rial total is refreshed here only if Shetab is already ticked. The gateway
        // click writes it again from totalCostRial in any case.
        if (payInShetab.isChecked()) {
            ThisApp.order.setItemTotalCostInRials(df.format(totalCostRial));
        }

        // The null check covers a response that arrives after onDetach has cleared the listener.
        if (listener != null) {
            listener.finishLoading();
        }
    }

    /**
     * Interface to communicate with the activity
     */
    public interface OnFactorFragmentInteractionListener {
        void startLoading(String title);

        void finishLoading();

        void onPreviousButtonClick();

        /**
         * cost is the exact dollar BigDecimal after any discount, not a formatted string.
         */
        void onGoToPaypalButtonClick(String title, BigDecimal cost);

        /**
         * Receives the rial total as a string with no fraction digits.
         */
        void onGoToShetabButtonClick(String orderCostInRials);
    }
}
