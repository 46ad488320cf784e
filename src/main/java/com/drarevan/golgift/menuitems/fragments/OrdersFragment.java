/*
 * Loads the user's orders and shows them in a pull-to-refresh list. onCreateView creates an
 * OrdersProvider, registers this fragment as its listener, starts the load and asks the host
 * activity to show a loading state. It then builds the swipe container, the empty-list message and
 * a RecyclerView whose adapter is seeded with dataset. The provider answers through
 * ordersDataProvided, which updates the view and ends both loading indicators. Pulling down calls
 * onRefresh, which repeats the load.
 */
package com.drarevan.golgift.menuitems.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarevan.golgift.R;
import com.drarevan.golgift.menuitems.adapters.OrdersAdapter;
import com.drarevan.golgift.menuitems.provider.OrdersProvider;
import com.drarevan.golgift.model.OrderView;

import java.util.ArrayList;

public class OrdersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OrdersProvider.OrdersProviderListener{


    /**
     * Starts empty, so the list shows no rows until the provider's first answer is passed to the
     * adapter.
     */
    private ArrayList<OrderView> dataset = new ArrayList<>();
    private OrdersAdapter ordersAdapter;
    private TextView pageEmptyMessage;
    /**
     * Host activity, set in onAttach and cleared in onDetach; ordersDataProvided treats null as a
     * sign that the page is gone.
     */
    private OnOrdersFragmentInteractionListener listener;
    private SwipeRefreshLayout swipeLayout;
    /**
     * A new provider is created on each onCreateView, so a recreated view gets its own load.
     */
    private OrdersProvider ordersProvider;

    public OrdersFragment() {
        // Required empty public constructor
    }

    public static OrdersFragment newInstance() {
        OrdersFragment fragment = new OrdersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ordersProvider = new OrdersProvider();
        ordersProvider.setListener(this);
        ordersProvider.loadAllOrders();
        // Safe to dereference here because onAttach, which sets listener, runs before onCreateView
        // in the fragment lifecycle.
        listener.startLoading("Retrieving Orders");

        View parent = inflater.inflate(R.layout.fragment_orders, container, false);

        swipeLayout = (SwipeRefreshLayout) parent.findViewById(R.id.fragment_orders_swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(Color.GREEN, Color.RED, Color.BLUE, Color.YELLOW);
        // The swipe spinner stays off for the first load, which the host's loading state covers
        // instead.
        swipeLayout.setRefreshing(false);

        pageEmptyMessage = (TextView)parent.findViewById(R.id.fragment_order_empty);

        RecyclerView ordersRecyclerView = (RecyclerView) parent.findViewById(R.id.orders_recycler_view);
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip re-measuring itself.
        ordersRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager ordersLayoutManager = new LinearLayoutManager(getContext());
        ordersRecyclerView.setLayoutManager(ordersLayoutManager);
        ordersAdapter = new OrdersAdapter(dataset);
        ordersRecyclerView.setAdapter(ordersAdapter);

        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface is rejected at once, so later calls through listener
        // need no type checks.
        if (context instanceof OnOrdersFragmentInteractionListener) {
            listener = (OnOrdersFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRefresh() {
        ordersProvider.loadAllOrders();
        // The spinner stays on until ordersDataProvided turns it off.
        swipeLayout.setRefreshing(true);

    }

    @Override
    public void ordersDataProvided(ArrayList<OrderView> orders) {
        // The provider answers after this page may be gone: a detached one ignores the answer.
        if (listener == null) return;
        // The empty message follows the size of the answer: 0 orders makes it VISIBLE, and 3
        // orders hides it with GONE.
        if(orders.size() != 0){
            pageEmptyMessage.setVisibility(View.GONE);
        } else {
            pageEmptyMessage.setVisibility(View.VISIBLE);
        }
        ordersAdapter.setDataset(orders);
        swipeLayout.setRefreshing(false);
        // Ends the host loading state, including the one begun in onCreateView.
        listener.finishLoading();
    }

    /**
     * Must be implemented by the hosting activity, which supplies the loading indicator that this
     * fragment starts and stops.
     */
    public interface OnOrdersFragmentInteractionListener {
        void onOrdersFragmentInteraction();
        void startLoading(String title);
        void finishLoading();
    }
}
