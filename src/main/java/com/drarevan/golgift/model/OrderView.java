/*
 * Holds one past order as the order list shows it, with the fields set only by the constructor.
 * The state is kept as an enum; State.getFromInt maps the server's number onto it. The dates and
 * cost strings are stored as given, and nothing here computes a total from them.
 */
package com.drarevan.golgift.model;

import java.util.Date;

/**
 * A past order as shown in the user's order list. Costs are kept as the strings the server sends.
 */
public class OrderView {
    public enum State {
        /**
         * Each state carries the number the server uses for it, from 0 to 3 in this order.
         */
        SUBMITTED(0), ACCEPTED(1), SENT(2), DELIVERED(3);

        private final int value;

        State(int value) {
            this.value = value;
        }

        /**
         * Returns null for a number that is not a known state.
         */
        public static State getFromInt(int value) {
            // Linear scan over the four states; e.g. 2 gives SENT, while 4 or -1 match none and
            // give null.
            for (State state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return null;
        }
    }

    private int id;
    private int productId;
    private String productTitle;
    private String receiverName;
    private Date orderDateTime;
    private String itemCost;
    private String taxCost;
    private String deliveryCost;
    private String discountCost;
    /**
     * Whatever the constructor was given; null when it came from getFromInt with an unknown
     * number, so readers of getState should allow for null.
     */
    private State state;
    /**
     * The date stored with the current state, kept as passed to the constructor.
     */
    private Date stateDate;

    public OrderView(int id, int productId, String productTitle, String receiverName, Date orderDateTime,
                     String itemCost, String taxCost, String deliveryCost, String discountCost,
                     State state, Date stateDate) {
        this.id = id;
        this.productId = productId;
        this.productTitle = productTitle;
        this.receiverName = receiverName;
        this.orderDateTime = orderDateTime;
        this.itemCost = itemCost;
        this.taxCost = taxCost;
        this.deliveryCost = deliveryCost;
        this.discountCost = discountCost;
        this.state = state;
        this.stateDate = stateDate;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public Date getOrderDateTime() {
        return orderDateTime;
    }

    public String getItemCost() {
        return itemCost;
    }

    public String getTaxCost() {
        return taxCost;
    }

    public String getDeliveryCost() {
        return deliveryCost;
    }

    public String getDiscountCost() {
        return discountCost;
    }

    public State getState() {
        return state;
    }
}
