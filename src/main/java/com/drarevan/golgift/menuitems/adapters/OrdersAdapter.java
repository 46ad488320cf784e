/*
 * Shows one row per order in a RecyclerView: product title, receiver name, order date, a dollar
 * total, and a three-step progress display driven by the order's state. onCreateViewHolder
 * inflates item_order and caches its views in a ViewHolder. onBindViewHolder computes the total
 * from the order's cost strings and marks the steps the order has reached. Rows have no click
 * handling. setDataset replaces the list and triggers a full rebind.
 */
package com.drarevan.golgift.menuitems.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.model.OrderView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {
    /**
     * Rows are read from here by the position the layout manager passes to onBindViewHolder.
     */
    private ArrayList<OrderView> dataset = new ArrayList<OrderView>();

    /**
     * Copies the elements, so later adds or removes on the caller's list are not seen.
     */
    public OrdersAdapter(ArrayList<OrderView> myDataset) {
        dataset.clear();
        dataset.addAll(myDataset);
    }

    /**
     * Keeps the caller's list itself rather than a copy; notifyDataSetChanged rebinds every
     * visible row.
     */
    public void setDataset(ArrayList<OrderView> list) {
        dataset = list;
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Uses the default locale and time zone, with zero-padded month and day.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        // "0.00" always prints at least one integer digit and exactly two decimals, so 0.5 becomes
        // "0.50".
        DecimalFormat df2 = new DecimalFormat("0.00");

        holder.productTitle.setText(dataset.get(position).getProductTitle());
        holder.receiverName.setText(dataset.get(position).getReceiverName());
        holder.orderDate.setText(dateFormat.format(dataset.get(position).getOrderDateTime()));

        // Each cost is stored as a string and parsed here. A null string throws
        // NullPointerException and a non-numeric one throws NumberFormatException, which aborts
        // the bind. Example: item "12.5", delivery "3", tax "1.25" and discount "2" give 12.5 + 3
        // + 1.25 - 2 = 14.75.
        double total = Double.parseDouble(dataset.get(position).getItemCost())
                + Double.parseDouble(dataset.get(position).getDeliveryCost())
                + Double.parseDouble(dataset.get(position).getTaxCost())
                - Double.parseDouble(dataset.get(position).getDiscountCost());

        // The sign, if any, follows the dollar sign: a discount larger than the other costs by 1
        // prints "$-1.00". The example above prints "$14.75".
        holder.totalCost.setText("$" + df2.format(total));

        // The steps are put back to item_order's pending look first, as a recycled holder keeps
        // an earlier order's checks.
        for (TextView status : new TextView[]{holder.statusOne, holder.statusTwo, holder.statusThree})
            status.setTextColor(ThisApp.getContext().getResources().getColor(R.color.textGray));
        // The pending drawable is set again and any tint cleared, because a previous bind may have
        // left a check icon with the passed color.
        for (ImageView statusImg : new ImageView[]{holder.statusOneImg, holder.statusTwoImg, holder.statusThreeImg}) {
            statusImg.setImageResource(R.drawable.order_status_pending);
            statusImg.clearColorFilter();
        }

        // Each later state colors and checks all earlier steps too: ACCEPTED marks one, SENT two,
        // DELIVERED three. Other states leave the steps pending.
        switch (dataset.get(position).getState()) {
            // The text and the icon get the same status_passed color, so a reached step reads as
            // one unit.
            case ACCEPTED:
                holder.statusOne.setTextColor(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                holder.statusOneImg.setImageResource(R.drawable.ic_checked);

                // Tints the check icon; it is cleared again at the next bind by the reset loop
                // above.
                holder.statusOneImg.setColorFilter(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                break;
            case SENT:
                holder.statusOne.setTextColor(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                holder.statusTwo.setTextColor(ThisApp.getContext().getResources().getColor(R.color.status_passed));

                holder.statusOneImg.setImageResource(R.drawable.ic_checked);
                holder.statusTwoImg.setImageResource(R.drawable.ic_checked);

                holder.statusOneImg.setColorFilter(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                holder.statusTwoImg.setColorFilter(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                break;
            case DELIVERED:

                holder.statusOne.setTextColor(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                holder.statusTwo.setTextColor(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                holder.statusThree.setTextColor(ThisApp.getContext().getResources().getColor(R.color.status_passed));

                holder.statusOneImg.setImageResource(R.drawable.ic_checked);
                holder.statusTwoImg.setImageResource(R.drawable.ic_checked);
                holder.statusThreeImg.setImageResource(R.drawable.ic_checked);

                holder.statusOneImg.setColorFilter(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                holder.statusTwoImg.setColorFilter(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                holder.statusThreeImg.setColorFilter(ThisApp.getContext().getResources().getColor(R.color.status_passed));
                break;
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Finds the row's child views once, when the row is inflated, so that binding does no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView productTitle;
        public TextView receiverName;
        public TextView orderDate;
        public TextView totalCost;
        public TextView statusOne, statusTwo, statusThree;
        public ImageView statusOneImg, statusTwoImg, statusThreeImg;

        public ViewHolder(View v) {
            super(v);
            productTitle = (TextView) v.findViewById(R.id.fragment_orders_product_title);
            receiverName = (TextView) v.findViewById(R.id.fragment_orders_receiver_name);
            orderDate = (TextView) v.findViewById(R.id.fragment_orders_order_date);
            totalCost = (TextView) v.findViewById(R.id.fragment_orders_order_totalcost);

            statusOne = (TextView) v.findViewById(R.id.fragment_orders_order_statusone);
            statusTwo = (TextView) v.findViewById(R.id.fragment_orders_order_statustwo);
            statusThree = (TextView) v.findViewById(R.id.fragment_orders_order_statusthree);

            statusOneImg = (ImageView) v.findViewById(R.id.fragment_orders_order_statusone_img);
            statusTwoImg = (ImageView) v.findViewById(R.id.fragment_orders_order_statustwo_img);
            statusThreeImg = (ImageView) v.findViewById(R.id.fragment_orders_order_statusthree_img);

        }
    }

}
