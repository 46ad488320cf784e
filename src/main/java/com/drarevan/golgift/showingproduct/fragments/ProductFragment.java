package com.drarevan.golgift.showingproduct.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarevan.golgift.R;
import com.drarevan.golgift.model.MainProduct;
import com.drarevan.golgift.showingproduct.adapters.ProductAdapter;
import com.drarevan.golgift.showingproduct.provider.ProductProvider;

import java.util.ArrayList;

/**
 * Shows a product list whose source is chosen by a mode number and an id passed in through
 * newInstance. onCreate restores both from the arguments, and onCreateView picks the matching
 * ProductProvider load. proDataProvidedList fills the adapter and ends the host's loading state.
 * Product taps forward the whole list and the tapped position to the host, which must implement
 * OnProductFragmentInteractionListener.
 */
public class ProductFragment extends Fragment implements ProductProvider.ProductProviderListener,
        ProductAdapter.OnProItemClickListener {

    private OnProductFragmentInteractionListener listener;

    private ArrayList<MainProduct> dataset = new ArrayList<>();

    private ProductAdapter proAdapter;

    /**
     * Restored from the arguments in onCreate; onCreateView reads it to pick which load to start.
     */
    private int mode;
    /**
     * Passed unchanged to whichever provider load the mode selects.
     */
    private String modeSpecificId;

    public ProductFragment() {

    }

    /**
     * mode and modeId go into the arguments, so a fragment the system recreates gets them back in
     * onCreate.
     */
    public static ProductFragment newInstance(int mode, String modeId) {
        ProductFragment fragment = new ProductFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("modeId", modeId);
        fragment.setArguments(args);
        return fragment;
    }

    private void setMode(int m) {
        mode = m;
    }

    private void setModeSpecificId(String modeId) {
        modeSpecificId = modeId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "mode" key reads as 0, which falls to the default case in onCreateView.
        setMode(getArguments().getInt("mode"));
        setModeSpecificId(getArguments().getString("modeId"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        listener.startLoading("Retrieving products data ...");

        View parent = inflater.inflate(R.layout.fragment_product, container, false);
        RecyclerView proRecyclerView = (RecyclerView) parent.findViewById(R.id.products_recycler_view);

        proRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager proLayoutManager = new LinearLayoutManager(getContext());
        proRecyclerView.setLayoutManager(proLayoutManager);

        proAdapter = new ProductAdapter(dataset);
        proAdapter.setListener(this);
        proRecyclerView.setAdapter(proAdapter);

        ProductProvider proProvider = new ProductProvider();
        proProvider.setListener(this);

        // The mapping is: 1 loads by tag type, 2 by category, 3 by tag code and 4 by tag id. Each
        // load receives the same id.
        switch (mode) {
            case 1:
                proProvider.loadProductsOfTagType(modeSpecificId);
                break;
            case 2:
                proProvider.loadProductsOfCategory(modeSpecificId);
                break;
            case 3:
                proProvider.loadProductsOfTagCode(modeSpecificId);
                break;
            case 4:
                proProvider.loadProductsOfTagId(modeSpecificId);
                break;
            // Any other mode starts no load, so the loading state shown above ends only through
            // onDetach.
            default:
                break;
        }


        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnProductFragmentInteractionListener){
            listener = (OnProductFragmentInteractionListener) context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the loading state before the host reference is cleared, covering views whose load
        // never answered.
        listener.finishLoading();
        listener = null;
    }

    @Override
    public void proDataProvidedList(ArrayList<MainProduct> products) {
        // The adapter is updated even when the listener has already been cleared, and only
        // finishLoading is skipped in that case.
        proAdapter.setDataset(products);
        if(listener != null) {
            listener.finishLoading();
        }
    }

    @Override
    public void proDataProvidedItem(MainProduct product) {
    }

    @Override
    public void onProItemClick(ArrayList<MainProduct> dataset, int position) {
        // Passes the adapter's list and the tapped index through unchanged, so the host can work
        // with neighbouring products as well.
        listener.onProductSelected(dataset, position);
    }

    public interface OnProductFragmentInteractionListener {
        void onProductSelected(ArrayList<MainProduct> products, int position);
        void startLoading(String message);
        void finishLoading();
    }
}
