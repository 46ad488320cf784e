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
import com.drarevan.golgift.model.Tag;
import com.drarevan.golgift.showingproduct.adapters.OccasionAdapter;
import com.drarevan.golgift.showingproduct.provider.TagProvider;

import java.util.ArrayList;

/**
 * Lists occasion tags in a vertical RecyclerView and reports a tapped occasion's code to the host.
 * onCreateView shows the host's loading state, binds the adapter to an empty list and asks a
 * TagProvider for the titles of occasion-type tags. tagDataProvided puts the result into the
 * adapter and ends loading. The host must implement OnOccasionFragmentInteractionListener, or
 * onAttach throws.
 */
public class OccasionFragment extends Fragment implements TagProvider.TagProviderListener,
        OccasionAdapter.OnOccItemClickListener {

    private OnOccasionFragmentInteractionListener listener;

    private ArrayList<Tag> dataset = new ArrayList<>();

    private OccasionAdapter occAdapter;

    public OccasionFragment() {

    }

    public static OccasionFragment newInstance() {
        OccasionFragment fragment = new OccasionFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Relies on onAttach having already set the listener; it is called here without a null
        // check.
        listener.startLoading("Retrieving occasions data ...");

        View parent = inflater.inflate(R.layout.fragment_occasion, container, false);
        RecyclerView occRecyclerView = (RecyclerView) parent.findViewById(R.id.occasions_recycler_view);

        occRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager occLayoutManager = new LinearLayoutManager(getContext());
        occRecyclerView.setLayoutManager(occLayoutManager);

        // The adapter starts empty; tagDataProvided swaps in the loaded tags.
        occAdapter = new OccasionAdapter(dataset);
        occAdapter.setListener(this);
        occRecyclerView.setAdapter(occAdapter);

        TagProvider tagProvider = new TagProvider();
        tagProvider.setListener(this);
        // Only tags of type OCCASION are requested, and a fresh provider does this on every view
        // creation.
        tagProvider.loadATagTypeTitles(Tag.Type.OCCASION);

        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnOccasionFragmentInteractionListener){
            listener = (OnOccasionFragmentInteractionListener) context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the loading state even if the tags never arrived, before the host reference is
        // dropped.
        listener.finishLoading();
        listener = null;
    }

    @Override
    public void tagDataProvided(ArrayList<Tag> occasions) {
        occAdapter.setDataset(occasions);

        // Data arriving after onDetach still updates the adapter but skips the cleared listener.
        if(listener != null) {
            listener.finishLoading();
        }
    }

    @Override
    public void onOccItemClick(String code) {
        // The host receives the tag code, not the tag id or title.
        listener.onOccasionSelected(code);
    }

    public interface OnOccasionFragmentInteractionListener {
        void onOccasionSelected(String code);
        void startLoading(String message);
        void finishLoading();
    }
}
