/*
 * Shows one product's title, image, availability and prices, both in dollars and as a converted
 * local amount. newInstance stores the product in the arguments, and onCreate reads it back into
 * the product field. onCreateView then fills the views from that field, so onCreate must run
 * before onCreateView. The host context must implement OnOneProductFragmentInteractionListener, or
 * onAttach throws.
 */
package com.drarevan.golgift.showingproduct.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.MainProduct;

import java.text.DecimalFormat;

public class AProductFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; no other method shown here reads it.
     */
    private OnOneProductFragmentInteractionListener listener;

    private MainProduct product;

    /**
     * Shared by every instance and always prints two decimals, so 12.5 becomes "12.50" and 3
     * becomes "3.00".
     */
    private static DecimalFormat df2 = new DecimalFormat("0.00");

    public AProductFragment() {
        // Required empty public constructor
    }

    /**
     * The product goes into the arguments, so a fragment the system recreates gets it back in
     * onCreate.
     */
    public static AProductFragment newInstance(MainProduct product) {
        AProductFragment fragment = new AProductFragment();
        Bundle args = new Bundle();
        args.putSerializable("product", product);
        fragment.setArguments(args);
        return fragment;
    }

    public void setProduct(MainProduct pro) {
        product = pro;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Getting the product requires arguments, so a fragment made with the bare constructor
        // instead of newInstance has nothing to read here.
        setProduct((MainProduct) getArguments().getSerializable("product"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View parent = inflater.inflate(R.layout.fragment_a_product, container, false);

        TextView proTitle = (TextView) parent.findViewById(R.id.aproduct_title);
        ImageView proImg = (ImageView) parent.findViewById(R.id.aproduct_image);
        TextView proFirstPrice = (TextView) parent.findViewById(R.id.aproduct_first_price);
        TextView proSecondPrice = (TextView) parent.findViewById(R.id.aproduct_second_price);

        TextView proFirstPriceRial = (TextView) parent.findViewById(R.id.aproduct_first_price_rial);
        TextView proSecondPriceRial = (TextView) parent.findViewById(R.id.aproduct_second_price_rial);
        // The asset font is applied only to the two local-currency views, not to the dollar views.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "Vazir-font.ttf");
        proFirstPriceRial.setTypeface(face);
        proSecondPriceRial.setTypeface(face);

        TextView proAvailability = (TextView) parent.findViewById(R.id.aproduct_availability);

        proTitle.setText(product.getTitle());
        // This request for the bundled default drawable, fit-centered, is shown as the thumbnail
        // while the product's own image URL loads.
        DrawableRequestBuilder<Integer> thumbnail =Glide.with(getActivity())
                .load(R.drawable.product_default)
                .bitmapTransform(new FitCenter(getActivity()));
        Glide.with(getContext()).load(product.getImage().getUrl())
                .thumbnail(thumbnail)
                .into(proImg);
        // There are three layouts: unavailable, with both dollar prices hidden and the
        // availability text shown; available with no offer; and available with an offer. In both
        // available layouts the availability view is hidden.
        if(product.isAvailable()) {
            proAvailability.setVisibility(View.GONE);
            // An offer price of -1 means there is no offer, so only the initial price fills the
            // first dollar and local views, and both second views are hidden.
            if(product.getOfferPrice() == -1) {
                proSecondPrice.setVisibility(View.GONE);
                proFirstPrice.setText("$"+df2.format(product.getInitialPrice()));

                proSecondPriceRial.setVisibility(View.GONE);
                proFirstPriceRial.setText(makeRialPrice(product.getInitialPrice()) + " هزار تومان");
            } else {
                // When there is an offer, the initial price goes in the second views, struck
                // through and grey. The offer price goes in the first views.
                proSecondPrice.setText(df2.format(product.getInitialPrice()));
                proSecondPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                proSecondPrice.setTextColor(getActivity().getResources().getColor(R.color.textGray));

                proFirstPrice.setText("$"+df2.format(product.getOfferPrice()));

                proSecondPriceRial.setText(makeRialPrice(product.getInitialPrice()));
                proSecondPriceRial.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                proSecondPriceRial.setTextColor(getActivity().getResources().getColor(R.color.textGray));

                proFirstPriceRial.setText(makeRialPrice(product.getOfferPrice()) + " هزار تومان");
            }
        } else {
            // The local-currency views keep their layout defaults here because only the dollar
            // views are hidden.
            proFirstPrice.setVisibility(View.GONE);
            proSecondPrice.setVisibility(View.GONE);
            proAvailability.setText(getActivity().getString(R.string.not_available_text));
        }

        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnOneProductFragmentInteractionListener){
            listener = (OnOneProductFragmentInteractionListener) context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Multiplies the app-wide exchange rate by the dollar price, truncates the product to int,
     * then divides by 10000 as integers. For example, a rate of 500000 and a price of 12.5 give
     * 6250000 / 10000 = 625.
     */
    private String makeRialPrice(double dollarPrice) {
        int rialPrice = (int) (ThisApp.defaults.getDollarExchangeRate() * dollarPrice) / 10000;
        return String.valueOf(rialPrice);
    }

    public interface OnOneProductFragmentInteractionListener {

        void onOneProductFragmentInteraction();
    }
}
