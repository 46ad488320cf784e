/*
 * Shows postal card images in a RecyclerView and lets the user pick one of them. Each bind loads
 * the card's image URL through Glide, with a rounded default drawable as the placeholder. It draws
 * the selection border and icon only for the row whose position matches the stored selected index.
 * A tap moves that index to the tapped row, rebinds the old and new rows so their highlighting
 * swaps, and reports the tapped card to the registered listener.
 */
package com.drarevan.golgift.buyingprocess.adapters;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.PostalCard;

import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class PostalCardAdapter extends RecyclerView.Adapter<PostalCardAdapter.ViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 until cards arrive. The constructor copies the given
     * cards into this list, while setDataset swaps in the caller's own list.
     */
    private ArrayList<PostalCard> dataset = new ArrayList<>();
    /**
     * -1 means no card is selected yet; otherwise this holds the adapter position of the
     * highlighted row.
     */
    private int preSelectedIndex = -1;
    public OnPostalCardItemClickListener listener;

    /**
     * Interface for communicating with the fragment
     */
    public interface OnPostalCardItemClickListener {
        void onPostalCardItemClick(PostalCard card);
    }

    public PostalCardAdapter(ArrayList<PostalCard> myDataset) {
        this.dataset.clear();
        this.dataset.addAll(myDataset);
    }

    public void setListener (OnPostalCardItemClickListener listener){
        this.listener=listener;
    }
    public void setDataset(ArrayList<PostalCard> dataset) {
        this.dataset = dataset;
        this.notifyDataSetChanged();
    }

    @Override
    public PostalCardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_postal_card, parent, false);
        ViewHolder vh= new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        //First display default picture, then upgrade to real picture
        DrawableRequestBuilder<Integer> thumbnail = Glide.with(ThisApp.getContext())
                .load(R.drawable.postalcard_default)
                .bitmapTransform(new FitCenter(ThisApp.getContext()), new RoundedCornersTransformation(ThisApp.getContext(), 20, 0));

        // The thumbnail request is shown until the real image arrives. Both requests use FitCenter
        // and a 20-pixel corner radius with zero margin, so the placeholder and the final image
        // have the same shape.
        Glide.with(ThisApp.getContext())
                .load(dataset.get(position).getImage().getUrl())
                .bitmapTransform(new FitCenter(ThisApp.getContext()), new RoundedCornersTransformation(ThisApp.getContext(), 20, 0))
                .thumbnail(thumbnail)
                .into(holder.imgImageView);

        // Both branches set the background and the icon visibility because ViewHolders are
        // recycled. A view last bound to the selected row would otherwise keep its border.
        if (preSelectedIndex != -1 && preSelectedIndex == position) {
            //The item is selected, show a border and the selected icon.
            holder.itemRelativeLayout.setBackground(ContextCompat.getDrawable(ThisApp.getContext(),
                    R.drawable.postal_card_selected_item_border));
            holder.selectedFab.setVisibility(View.VISIBLE);
        } else {
            holder.itemRelativeLayout.setBackground(null);
            holder.selectedFab.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with row 2 selected, tapping row 5 sets the index to 5 and rebinds rows
                // 2 and 5, so row 2 loses its border and row 5 gains it.
                int temp=preSelectedIndex;
                preSelectedIndex=position;
                notifyItemChanged(temp);
                notifyItemChanged(preSelectedIndex);
                // The listener is called without a null check, so setListener must be called
                // before any row is tapped.
                listener.onPostalCardItemClick(dataset.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Looks up the container, image and selected-icon views once per inflated row, so binding does
     * not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout itemRelativeLayout;
        public ImageView imgImageView;
        public FloatingActionButton selectedFab;
        public ViewHolder(View v) {
            super(v);
            itemRelativeLayout=(RelativeLayout)v.findViewById(R.id.postal_card_item);
            imgImageView=(ImageView)v.findViewById(R.id.postal_card_item_image);
            selectedFab=(FloatingActionButton)v.findViewById(R.id.postal_card_icon_selected);
        }
    }
}
