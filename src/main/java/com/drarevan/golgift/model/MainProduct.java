/*
 * Holds one product as received, with fields set only by the constructor and read through getters.
 * It is Serializable so a product can be written out as a whole, e.g. into an Intent or Bundle;
 * that works because its Image field is Serializable too.
 */
package com.drarevan.golgift.model;

import java.io.Serializable;

/**
 * A product of the shop. An offer price of -1 means the product has no offer.
 */
public class MainProduct implements Serializable {
    private int id;
    private String title;
    /**
     * Two separate description strings are kept and returned as given; nothing here picks one.
     */
    private String enDescription;
    private String faDescription;
    private double initialPrice;
    private double offerPrice;
    private String offerText;
    /**
     * The available flag is stored as given; nothing in this class relates it to the quantity.
     */
    private boolean available;
    private int quantity;
    /**
     * Its getUrl builds the media address from the image's type and file name.
     */
    private Image image;

    public MainProduct(int id, String title, String enDescription, String faDescription, double initialPrice,
                       double offerPrice, String offerText, boolean available, int quantity, Image image) {
        this.id = id;
        this.title = title;
        this.enDescription = enDescription;
        this.faDescription = faDescription;
        this.initialPrice = initialPrice;
        this.offerPrice = offerPrice;
        this.offerText = offerText;
        this.available = available;
        this.quantity = quantity;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getEnDescription() {
        return enDescription;
    }

    public String getFaDescription() {
        return faDescription;
    }

    public double getInitialPrice() {
        return initialPrice;
    }

    public double getOfferPrice() {
        return offerPrice;
    }

    public String getOfferText() {
        return offerText;
    }

    public boolean isAvailable() {
        return available;
    }

    public Image getImage() {
        return image;
    }
}
