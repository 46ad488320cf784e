/*
 * Pairs one past order with its list of feedback files. The order fields are set only by the
 * constructor; the feedback list starts empty and can be replaced with setOrderFeedbacks.
 */
package com.drarevan.golgift.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * An order of the user together with the feedback files the shop made for it.
 */
public class OrderFeedback {
    private int id;
    private String productTitle;
    private String receiverName;
    private Date orderDateTime;
    /**
     * Starts as an empty list, so the getter gives null only if setOrderFeedbacks was passed null.
     */
    private ArrayList<Feedback> orderFeedbacks = new ArrayList<>();

    public OrderFeedback(int id, String productTitle, String receiverName, Date orderDateTime) {
        this.id = id;
        this.productTitle = productTitle;
        this.receiverName = receiverName;
        this.orderDateTime = orderDateTime;
    }

    public int getId() {
        return id;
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

    public ArrayList<Feedback> getOrderFeedbacks() {
        // Returns the list itself, not a copy; adding to it changes this object.
        return orderFeedbacks;
    }

    public void setOrderFeedbacks(ArrayList<Feedback> orderFeedbacks) {
        this.orderFeedbacks = orderFeedbacks;
    }
}
