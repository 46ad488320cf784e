/*
 * Lists order feedback in a pull-to-refresh RecyclerView and loads it through a FeedbackProvider,
 * which reports back through feedbacksDataProvided. Creating the view starts the first load and
 * asks the host activity to show a loading label. A swipe starts another load with the swipe
 * spinner on. Each answer toggles an empty-page message, hands the list to the adapter, stops the
 * spinner and tells the host loading is done. Item taps come back from the adapter as an order id
 * and feedback type, which go straight to the host.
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
import com.drarevan.golgift.menuitems.adapters.FeedbackAdapter;
import com.drarevan.golgift.menuitems.provider.FeedbackProvider;
import com.drarevan.golgift.model.Feedback;
import com.drarevan.golgift.model.OrderFeedback;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FeedbackFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FeedbackFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, FeedbackProvider.FeedbackProviderListener, FeedbackAdapter.OrdersFeedbackClickListener {

    /**
     * Starts empty and is the list the adapter is built with. Later answers from the provider go
     * to the adapter through setDataset, not into this list.
     */
    private ArrayList<OrderFeedback> dataset = new ArrayList<>();
    private FeedbackAdapter feedbackAdapter;
    /**
     * The host activity. It is set in onAttach and cleared in onDetach, so null marks a fragment
     * that is no longer attached.
     */
    private OnFeedbackFragmentInteractionListener listener;
    private FeedbackProvider feedbackProvider;
    private SwipeRefreshLayout swipeLayout;
    private TextView pageEmptyMessage;

    public static FeedbackFragment newInstance() {
        FeedbackFragment feedbackFragment = new FeedbackFragment();

        return feedbackFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new provider is made each time the view is created, and this fragment becomes its
        // listener, so its answers arrive in feedbacksDataProvided.
        feedbackProvider = new FeedbackProvider();
        feedbackProvider.setListener(this);
        feedbackProvider.loadAllOrderFeedbacks();
        // onAttach runs before onCreateView, so the listener is already set here. A host of the
        // wrong type would have thrown in onAttach.
        listener.startLoading("Retrieving Orders Feedback");

        // Inflate the layout for this fragment
        View parent = inflater.inflate(R.layout.fragment_feedback, container, false);

        swipeLayout = (SwipeRefreshLayout) parent.findViewById(R.id.fragment_feedback_swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(Color.GREEN, Color.RED, Color.BLUE, Color.YELLOW);
        // The first load is shown by the host's loading indicator, not by the swipe spinner, so
        // the spinner starts off.
        swipeLayout.setRefreshing(false);

        pageEmptyMessage = (TextView) parent.findViewById(R.id.fragment_feedback_empty);

        RecyclerView feedbackRecyclerView = (RecyclerView) parent.findViewById(R.id.feedbacks_recycler_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        feedbackRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager feedbackLayoutManager = new LinearLayoutManager(getContext());
        feedbackRecyclerView.setLayoutManager(feedbackLayoutManager);

        feedbackAdapter = new FeedbackAdapter(dataset);
        feedbackAdapter.setListener(this);
        feedbackRecyclerView.setAdapter(feedbackAdapter);

        return parent;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface. Any other host makes attaching fail at
        // once with a RuntimeException.
        if (context instanceof FeedbackFragment.OnFeedbackFragmentInteractionListener) {
            listener = (OnFeedbackFragmentInteractionListener) context;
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
        // Reuses the provider made in onCreateView. The spinner stays on until
        // feedbacksDataProvided turns it off.
        feedbackProvider.loadAllOrderFeedbacks();
        swipeLayout.setRefreshing(true);
    }

    @Override
    public void feedbacksDataProvided(ArrayList<OrderFeedback> orderFeedbacks) {
        // The provider answers after this page may be gone: a detached one ignores the answer.
        if (listener == null) return;
        // The empty-page message follows each answer, so a later empty refresh shows it again.
        if (orderFeedbacks.size() != 0)
            pageEmptyMessage.setVisibility(View.GONE);
        else
            pageEmptyMessage.setVisibility(View.VISIBLE);

        // Hands this answer's list to the adapter. For example, a refresh that returns 3 items
        // hides the empty message and gives the adapter those 3 items.
        feedbackAdapter.setDataset(orderFeedbacks);
        swipeLayout.setRefreshing(false);
        listener.finishLoading();
    }

    @Override
    public void onFeedbackClick(int id, Feedback.Type type) {
        // The id and type come from the adapter's click callback and are passed on unchanged.
        listener.onFeedbackFragmentSelected(id, type);
    }


    /**
     * Implemented by the host activity. It shows and hides a loading indicator with a label and
     * receives the order id and type of a tapped feedback item.
     */
    public interface OnFeedbackFragmentInteractionListener {

        void onFeedbackFragmentSelected(int orderId, Feedback.Type type);

        void startLoading(String label);

        void finishLoading();

    }

}
