/*
 * Lists products in a RecyclerView with an image, a title, a dollar price, a converted local
 * price, an offer ribbon and an availability label. onBindViewHolder first makes every optional
 * view visible, then picks one of three layouts: unavailable, with only the availability text;
 * available with no offer, marked by an offer price of -1.0, with one plain price; or available
 * with an offer, showing a struck-through initial price beside the offer price. Local prices come
 * from makeRialPrice and the exchange rate in ThisApp.defaults. A click hands the whole list and
 * the bound position to the listener.
 */
package com.drarevan.golgift.showingproduct.adapters;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.MainProduct;

import java.text.DecimalFormat;
import java.util.ArrayList;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {

    /**
     * Always two decimals, so 12.5 prints as 12.50; static, so one formatter serves every row.
     */
    private static DecimalFormat df2 = new DecimalFormat("0.00");
    private ArrayList<MainProduct> dataset = new ArrayList<>();
    public OnProItemClickListener listener;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgImageView;
        public TextView offerRibbonTextView;
        public TextView titleTextView;
        public TextView iPriceTextView;
        public TextView sPriceTextView;

        public TextView iPriceTextViewRial;
        public TextView sPriceTextViewRial;
        public TextView availabilityTextView;

        public ViewHolder(View v) {
            super(v);
            imgImageView = (ImageView) v.findViewById(R.id.product_item_image);
            offerRibbonTextView = (TextView) v.findViewById(R.id.product_offer_text);
            titleTextView = (TextView) v.findViewById(R.id.product_item_title);
            iPriceTextView = (TextView) v.findViewById(R.id.product_item_initial_price);
            sPriceTextView = (TextView) v.findViewById(R.id.product_item_second_price);

            iPriceTextViewRial = (TextView) v.findViewById(R.id.product_item_initial_price_rial);
            sPriceTextViewRial = (TextView) v.findViewById(R.id.product_item_second_price_rial);

            // The font is read from assets once per ViewHolder and applied only to the two
            // local-price views.
            Typeface type = Typeface.createFromAsset(ThisApp.getContext().getAssets(), "Vazir-font.ttf");
            iPriceTextViewRial.setTypeface(type);
            sPriceTextViewRial.setTypeface(type);

            availabilityTextView = (TextView) v.findViewById(R.id.product_item_availability);
        }
    }

    public ProductAdapter(ArrayList<MainProduct> myDataset) {
        dataset.clear();
        dataset.addAll(myDataset);
    }

    public void setListener(OnProItemClickListener listener) {
        this.listener = listener;
    }

    public void setDataset(ArrayList<MainProduct> dataset) {
        this.dataset = dataset;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        DrawableRequestBuilder<Integer> thumbnail = Glide.with(ThisApp.getContext()).load(R.drawable.product_default).bitmapTransform(
                new FitCenter(ThisApp.getContext()),
                new RoundedCornersTransformation(ThisApp.getContext(), 20, 0));

        Glide.with(ThisApp.getContext())
                .load(dataset.get(position).getImage().getUrl()).bitmapTransform(
                new FitCenter(ThisApp.getContext()),
                new RoundedCornersTransformation(ThisApp.getContext(), 20, 0))
                .thumbnail(thumbnail)
                .into(holder.imgImageView);

        holder.titleTextView.setText(dataset.get(position).getTitle());

        // Loaded on every bind but attached only to a ribbon that has offer text.
        final RotateAnimation rotate = (RotateAnimation) AnimationUtils.loadAnimation(ThisApp.getContext(), R.anim.rotate_textview);


        // Holders are recycled, so every optional view is made visible first and each branch below
        // hides the ones it does not use.
        holder.offerRibbonTextView.setVisibility(View.VISIBLE);
        holder.iPriceTextView.setVisibility(View.VISIBLE);
        holder.sPriceTextView.setVisibility(View.VISIBLE);

        holder.iPriceTextViewRial.setVisibility(View.VISIBLE);
        holder.sPriceTextViewRial.setVisibility(View.VISIBLE);

        holder.availabilityTextView.setVisibility(View.VISIBLE);

        if (dataset.get(position).isAvailable()) {

            holder.availabilityTextView.setVisibility(View.GONE);

            // An offer price of exactly -1.0 means no offer; any other value takes the offer
            // layout.
            if (dataset.get(position).getOfferPrice() == -1.0) {
                holder.offerRibbonTextView.setVisibility(View.GONE);
                holder.sPriceTextView.setVisibility(View.GONE);
                holder.iPriceTextView.setText("$" + df2.format(dataset.get(position).getInitialPrice()));
                // A recycled holder may still have an offer row's strike-through and gray color.
                holder.iPriceTextView.setPaintFlags(holder.iPriceTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.iPriceTextView.setTextColor(ThisApp.getContext().getResources().getColor(R.color.colorPrimary));

                // show rial price

                holder.sPriceTextViewRial.setVisibility(View.GONE);
                // In this layout only the initial local price is shown, so it carries the unit
                // suffix.
                holder.iPriceTextViewRial.setText(makeRialPrice(dataset.get(position).getInitialPrice()) + " هزار تومان");
                holder.iPriceTextViewRial.setPaintFlags(holder.iPriceTextViewRial.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.iPriceTextViewRial.setTextColor(ThisApp.getContext().getResources().getColor(R.color.textBlack));

            } else {
                // matches("") is true only for an empty string, so an empty offer text hides the
                // ribbon while the prices still use the offer layout.
                if (dataset.get(position).getOfferText().matches("")) {
                    holder.offerRibbonTextView.setVisibility(View.GONE);
                } else {
                    holder.offerRibbonTextView.setText(dataset.get(position).getOfferText());
                    holder.offerRibbonTextView.setAnimation(rotate);
                }
                // The struck-through initial price gets no dollar sign here, and its local price
                // below gets no unit suffix; only the offer prices carry them.
                holder.iPriceTextView.setText(df2.format(dataset.get(position).getInitialPrice()));
                // This replaces all paint flags; the no-offer branch takes the strike-through and
                // gray color off again.
                holder.iPriceTextView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.iPriceTextView.setTextColor(ThisApp.getContext().getResources().getColor(R.color.textGray));
                holder.sPriceTextView.setText("$" + df2.format(dataset.get(position).getOfferPrice()));

                // show rial price

                holder.iPriceTextViewRial.setText(makeRialPrice(dataset.get(position).getInitialPrice()));
                holder.iPriceTextViewRial.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.iPriceTextViewRial.setTextColor(ThisApp.getContext().getResources().getColor(R.color.textGray));
                holder.sPriceTextViewRial.setText(makeRialPrice(dataset.get(position).getOfferPrice()) + " هزار تومان");
            }
        } else {
            // Unavailable rows keep only the availability text; the image and title were already
            // set above.
            holder.offerRibbonTextView.setVisibility(View.GONE);
            holder.iPriceTextView.setVisibility(View.GONE);
            holder.sPriceTextView.setVisibility(View.GONE);
            holder.iPriceTextViewRial.setVisibility(View.GONE);
            holder.sPriceTextViewRial.setVisibility(View.GONE);
            holder.availabilityTextView.setText(ThisApp.getContext().getString(R.string.not_available_text));
        }

        // The listener receives the adapter's current list and the position captured at this bind,
        // not the holder's current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProItemClick(dataset, position);
            }
        });
    }


    private String makeRialPrice(double dollarPrice) {
        // The cast truncates rate times price to an int, and the division is then integer
        // division, dropping any remainder; for example a rate of 420000 and a price of 2.5 give
        // 1050000 / 10000 = 105. A product larger than Integer.MAX_VALUE is clamped to it by the
        // cast.
        int rialPrice = (int) (ThisApp.defaults.getDollarExchangeRate() * dollarPrice) / 10000;
        return String.valueOf(rialPrice);
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public interface OnProItemClickListener {
        void onProItemClick(ArrayList<MainProduct> mainProductArrayList, int position);
    }


}
