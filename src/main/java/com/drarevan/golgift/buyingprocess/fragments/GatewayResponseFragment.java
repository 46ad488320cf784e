/*
 * Displays the outcome of a payment gateway transaction: a success or failure image, text, text
 * colour and the transaction ID. A boolean set at creation picks which ones are shown. The values
 * travel in the fragment's argument Bundle and are read back in onCreate before the view is built,
 * so the fragment must be made through newInstance. The home button forwards to the hosting
 * activity, which must implement the listener interface or attachment fails.
 */
package com.drarevan.golgift.buyingprocess.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarevan.golgift.R;

/**
 * The fragment which displays response come back from Gateway
 */
public class GatewayResponseFragment extends Fragment {
    /**
     * Shows the result of a payment. The result and transaction ID are passed in through
     * newInstance as arguments, so they survive the fragment being recreated.
     */
    private GatewayResponseFragment.OnGatewayResponseFragmentInteractionListener listener;

    /**
     * True means the payment succeeded; it picks the branch in onCreateView.
     */
    private boolean state;
    private String transactionId;

    public GatewayResponseFragment() {
        // Required empty public constructor
    }

    /**
     * Example: newInstance(false, id) stores false under "state" and id under "transactionId", the
     * same keys onCreate reads back.
     */
    public static GatewayResponseFragment newInstance(boolean state, String transactionId) {
        GatewayResponseFragment fragment = new GatewayResponseFragment();
        Bundle args = new Bundle();
        args.putBoolean("state", state);
        args.putString("transactionId", transactionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null if the fragment was built with the bare constructor and no
        // arguments, so newInstance is required.
        state = getArguments().getBoolean("state");
        transactionId = getArguments().getString("transactionId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View parent = inflater.inflate(R.layout.fragment_gateway_response, container, false);

        ImageView responseImage = (ImageView) parent.findViewById(R.id.response_image);
        TextView responseText = (TextView) parent.findViewById(R.id.response_text);
        Button responseGoToHome = (Button) parent.findViewById(R.id.response_go_to_home);
        TextView responseDetails = (TextView) parent.findViewById(R.id.response_details);

        // Both branches show the transaction ID; the failure branch puts an error line and a
        // newline before it.
        if (state) {//Successful
            responseImage.setImageResource(R.drawable.success);
            responseText.setText(getString(R.string.gateway_response_state_text_successful));
            responseText.setTextColor(getResources().getColor(R.color.textBlue));
            responseDetails.setText(getString(R.string.response_transaction_id) + transactionId);
        } else {
            responseImage.setImageResource(R.drawable.fail);
            responseText.setText(getString(R.string.gateway_response_state_text_unsuccessful));
            responseText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            responseDetails.setText(getString(R.string.response_error_occurred) + "\n" +
                    getString(R.string.response_transaction_id) + transactionId);
        }

        responseGoToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGatewayResponseFragmentGoToHome();
            }
        });

        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attachment fails at once if the host does not implement the listener, since the home
        // button calls it without a check.
        if (context instanceof OnGatewayResponseFragmentInteractionListener) {
            this.listener = (OnGatewayResponseFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the old activity.
        this.listener = null;
    }


    /**
     * Interface for communicating with the parent
     */
    public interface OnGatewayResponseFragmentInteractionListener {
        void onGatewayResponseFragmentGoToHome();
    }
}
