/*
 * Shows one row per order in a RecyclerView: product title, receiver name, order date and three
 * feedback options (image, audio, video). An option lights up and becomes tappable only for the
 * feedback types that order has. The layout manager calls onCreateViewHolder to inflate
 * item_feedback and cache its views in a ViewHolder, then calls onBindViewHolder to fill them from
 * the dataset entry at that position. Tapping a lit option reports the order's id and that
 * feedback type to the OrdersFeedbackClickListener, which is set through setListener or the public
 * field. setDataset swaps the list and asks for a full rebind.
 */
package com.drarevan.golgift.menuitems.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.Feedback;
import com.drarevan.golgift.model.OrderFeedback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.ViewHolder> {
    /**
     * Rows are read from here by position, both while binding and later when an option is clicked.
     */
    private ArrayList<OrderFeedback> dataset = new ArrayList<>();
    /**
     * Must be set before a lit option is tapped, because the click handlers call it with no null
     * check.
     */
    public OrdersFeedbackClickListener listener;

    /**
     * Copies the elements into the adapter's own list, so adding to or removing from the caller's
     * list later does not change what is shown.
     */
    public FeedbackAdapter(ArrayList<OrderFeedback> myDataset) {
        dataset.clear();
        dataset.addAll(myDataset);
    }

    public void setListener(OrdersFeedbackClickListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the constructor, this keeps the caller's list itself, so later edits to that list
     * show at the next bind; notifyDataSetChanged makes every visible row rebind.
     */
    public void setDataset(ArrayList<OrderFeedback> list) {
        dataset = list;
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feedback, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Uses the default locale and time zone; MM and dd are zero-padded to two digits.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

        // The position comes from the layout manager and always lies between 0 and getItemCount()
        // - 1.
        holder.productTitle.setText(dataset.get(position).getProductTitle());
        holder.receiverName.setText(dataset.get(position).getReceiverName());
        holder.orderDate.setText(dateFormat.format(dataset.get(position).getOrderDateTime()));

        // Every option is put back to item_feedback's inactive look with no click listener first,
        // as a recycled holder keeps an earlier order's; each matching type then turns its on.
        for (LinearLayout option : new LinearLayout[]{holder.imageFeedback, holder.audioFeedback, holder.videoFeedback}) {
            option.setBackground(null);
            option.setOnClickListener(null);
        }
        for (ImageView optionImg : new ImageView[]{holder.imageFeedbackImg, holder.audioFeedbackImg, holder.videoFeedbackImg})
            optionImg.clearColorFilter();
        for (TextView optionText : new TextView[]{holder.imageFeedbackText, holder.audioFeedbackText, holder.videoFeedbackText})
            optionText.setTextColor(ThisApp.getContext().getResources().getColor(R.color.textGray));
        // An order with an empty feedback list leaves all three options in the inactive look set
        // above. A type other than IMAGE, AUDIO or VIDEO changes nothing. If two feedbacks share a
        // type, the later one's listener replaces the earlier one's.
        for (int i = 0; i < dataset.get(position).getOrderFeedbacks().size(); i++) {
            // The anonymous listeners below cannot capture the changing loop variable, so each one
            // keeps its own final copy of the index.
            final int feedbackIndex = i;
            switch (dataset.get(position).getOrderFeedbacks().get(feedbackIndex).getType()) {
                case IMAGE:
                    holder.imageFeedback.setBackground(ThisApp.getContext().getResources().getDrawable(R.drawable.layout_menu_item_feedback_opt_active));
                    holder.imageFeedbackImg.setColorFilter(ThisApp.getContext().getResources().getColor(R.color.textBlack));
                    holder.imageFeedbackText.setTextColor(ThisApp.getContext().getResources().getColor(R.color.textBlack));
                    holder.imageFeedback.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The id and type are looked up at click time, using the position and
                            // index from bind time. The values reported therefore come from
                            // whatever list dataset holds when the tap happens.
                            listener.onFeedbackClick(dataset.get(position).getId(), dataset.get(position).
                                    getOrderFeedbacks().get(feedbackIndex).getType());
                        }
                    });
                    break;
                case AUDIO:
                    holder.audioFeedback.setBackground(ThisApp.getContext().getResources().getDrawable(R.drawable.layout_menu_item_feedback_opt_active));
                    holder.audioFeedbackImg.setColorFilter(ThisApp.getContext().getResources().getColor(R.color.textBlack));
                    holder.audioFeedbackText.setTextColor(ThisApp.getContext().getResources().getColor(R.color.textBlack));
                    holder.audioFeedback.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same lookup as the image option, with the index of the audio
                            // feedback.
                            listener.onFeedbackClick(dataset.get(position).getId(), dataset.get(position).
                                    getOrderFeedbacks().get(feedbackIndex).getType());
                        }
                    });
                    break;
                case VIDEO:
                    holder.videoFeedback.setBackground(ThisApp.getContext().getResources().getDrawable(R.drawable.layout_menu_item_feedback_opt_active));
                    holder.videoFeedbackImg.setColorFilter(ThisApp.getContext().getResources().getColor(R.color.textBlack));
                    holder.videoFeedbackText.setTextColor(ThisApp.getContext().getResources().getColor(R.color.textBlack));
                    holder.videoFeedback.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same lookup as the image option, with the index of the video
                            // feedback.
                            listener.onFeedbackClick(dataset.get(position).getId(), dataset.get(position).
                                    getOrderFeedbacks().get(feedbackIndex).getType());
                        }
                    });
                    break;
            }
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Finds each child view once, when the row is inflated, so that binding a recycled row does no
     * lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView productTitle;
        public TextView receiverName;
        public TextView orderDate;
        public LinearLayout imageFeedback, audioFeedback, videoFeedback;
        public ImageView imageFeedbackImg, audioFeedbackImg, videoFeedbackImg;
        public TextView imageFeedbackText, audioFeedbackText, videoFeedbackText;

        public ViewHolder(View v) {
            super(v);
            productTitle = (TextView) v.findViewById(R.id.fragment_feedback_product_title);
            receiverName = (TextView) v.findViewById(R.id.fragment_feedback_receiver_name);
            orderDate = (TextView) v.findViewById(R.id.fragment_feedback_order_date);

            imageFeedback = (LinearLayout) v.findViewById(R.id.fragment_feedback_image_feedback);
            audioFeedback = (LinearLayout) v.findViewById(R.id.fragment_feedback_audio_feedback);
            videoFeedback = (LinearLayout) v.findViewById(R.id.fragment_feedback_video_feedback);

            imageFeedbackImg = (ImageView) v.findViewById(R.id.fragment_feedback_image_feedback_image);
            imageFeedbackText = (TextView) v.findViewById(R.id.fragment_feedback_image_feedback_text);

            audioFeedbackImg = (ImageView) v.findViewById(R.id.fragment_feedback_audio_feedback_image);
            audioFeedbackText = (TextView) v.findViewById(R.id.fragment_feedback_audio_feedback_text);

            videoFeedbackImg = (ImageView) v.findViewById(R.id.fragment_feedback_video_feedback_image);
            videoFeedbackText = (TextView) v.findViewById(R.id.fragment_feedback_video_feedback_text);

        }
    }

    /**
     * The orderId is the OrderFeedback's getId(), and feedbackType is the type of the tapped
     * option.
     */
    public interface OrdersFeedbackClickListener {
        void onFeedbackClick(int orderId, Feedback.Type feedbackType);
    }
}
