/*
 * Holds one delivery city with the options the buying process reads per city. The fields are set
 * only by the constructor and have no setters.
 */
package com.drarevan.golgift.model;

/**
 * A city the shop delivers to, as listed by the covered cities service.
 */
public class City {
    private int id;
    private String name;
    /**
     * Inactive cities are left out of the city spinner of OrderDataFragment.
     */
    private boolean active;
    /**
     * Combined with the shop-wide delay by taking the larger of the two when the earliest delivery
     * day is computed.
     */
    private int shippingDelayDays;
    private double shippingAmount;
    /**
     * When false, OrderDataFragment disables and unchecks the surprise controls.
     */
    private boolean surpriseAvailable;

    public City(int id, String name, boolean active, int shippingDelayDays, double shippingAmount, boolean surpriseAvailable) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.shippingDelayDays = shippingDelayDays;
        this.shippingAmount = shippingAmount;
        this.surpriseAvailable = surpriseAvailable;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public int getShippingDelayDays() {
        return shippingDelayDays;
    }

    public boolean isSurpriseAvailable() {
        return surpriseAvailable;
    }
}
