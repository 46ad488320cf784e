/*
 * Lists categories in a vertical RecyclerView and reports a tapped category's id to the host.
 * onCreateView asks the host to show a loading state, binds the adapter to an empty list and
 * starts a CategoryProvider load. catDataProvided then swaps the result into the adapter and ends
 * the loading state. The host must implement OnCategoryFragmentInteractionListener, because
 * onAttach throws otherwise and onCreateView calls the listener without a check.
 */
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
import com.drarevan.golgift.model.Category;
import com.drarevan.golgift.showingproduct.adapters.CategoryAdapter;
import com.drarevan.golgift.showingproduct.provider.CategoryProvider;

import java.util.ArrayList;

public class CategoryFragment extends Fragment implements CategoryProvider.CategoryProviderListener,
        CategoryAdapter.OnCatItemClickListener{

    private OnCategoryFragmentInteractionListener listener;

    private ArrayList<Category> dataset = new ArrayList<>();

    private CategoryAdapter catAdapter;

    public CategoryFragment() {

    }

    public static CategoryFragment newInstance() {
        CategoryFragment fragment = new CategoryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // onAttach runs before onCreateView, so the listener is already set when this call is
        // made.
        listener.startLoading("Retrieving categories data ...");

        View parent = inflater.inflate(R.layout.fragment_category, container, false);
        RecyclerView catRecyclerView = (RecyclerView) parent.findViewById(R.id.categories_recycler_view);

        catRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager catLayoutManager = new LinearLayoutManager(getContext());
        catRecyclerView.setLayoutManager(catLayoutManager);

        // The adapter starts on the empty field list; the loaded categories replace it later
        // through setDataset.
        catAdapter = new CategoryAdapter(dataset);
        catAdapter.setListener(this);
        catRecyclerView.setAdapter(catAdapter);

        // A new provider is created each time the view is created, so every view recreation
        // reloads the categories.
        CategoryProvider catProvider = new CategoryProvider();
        catProvider.setListener(this);
        catProvider.loadAllCategories();

        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCategoryFragmentInteractionListener){
            listener = (OnCategoryFragmentInteractionListener) context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the loading state on detach even if the data never arrived. The listener is nulled
        // only afterwards so that this call can still reach the host.
        listener.finishLoading();
        listener = null;
    }

    @Override
    public void catDataProvided(ArrayList<Category> categories) {
        catAdapter.setDataset(categories);

        // Covers data that arrives after onDetach has already cleared the listener; the adapter is
        // still updated in that case.
        if(listener != null) {
            listener.finishLoading();
        }
    }

    @Override
    public void onCatItemClick(String id) {
        listener.onCategorySelected(id);
    }

    public interface OnCategoryFragmentInteractionListener {
        void onCategorySelected(String id);
        void startLoading(String message);
        void finishLoading();
    }
}
