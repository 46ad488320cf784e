/*
 * Holds shop settings, each set only by the constructor and read through getters, which return the
 * stored values as they are.
 */
package com.drarevan.golgift.model;

/**
 * Shop-wide settings loaded once at start-up (prices, delays and texts).
 */
public class Defaults {
    private int taxPercentage;
    private double deliveryAmount;
    private double dollarExchangeRate;
    private double premiumAmount;
    private boolean showShetab;
    /**
     * The shop minimum in days; OrderDataFragment uses the larger of this and the city's delay,
     * and this alone when no city is selected.
     */
    private int shippingDelayDays;
    /**
     * The entries of the surprise hour spinner; the chosen string is stored as the order's
     * surprise hour.
     */
    private String[] surpriseTimes;
    /**
     * Shown in a dialog the first time the receiver page builds its view.
     */
    private String orderReceiverPagePopupText;

    public Defaults(int taxPercentage, double deliveryAmount, double dollarExchangeRate, double premiumAmount,
                    boolean showShetab, int shippingDelayDays, String[] surpriseTimes, String orderReceiverPagePopupText) {
        this.taxPercentage = taxPercentage;
        this.deliveryAmount = deliveryAmount;
        this.dollarExchangeRate = dollarExchangeRate;
        this.premiumAmount = premiumAmount;
        this.showShetab = showShetab;
        this.shippingDelayDays = shippingDelayDays;
        this.surpriseTimes = surpriseTimes;
        this.orderReceiverPagePopupText = orderReceiverPagePopupText;
    }

    public int getTaxPercentage() {
        return taxPercentage;
    }

    public double getDeliveryAmount() {
        return deliveryAmount;
    }

    public double getDollarExchangeRate() {
        return dollarExchangeRate;
    }

    public double getPremiumAmount() {
        return premiumAmount;
    }

    public boolean getShowShetab() {
        return showShetab;
    }

    public int getShippingDelayDays() {
        return shippingDelayDays;
    }

    /**
     * Returns the array itself, so a change to its elements would show in every later read.
     */
    public String[] getSurpriseTimes() {
        return surpriseTimes;
    }

    public String getOrderReceiverPagePopupText() {
        return orderReceiverPagePopupText;
    }
}
