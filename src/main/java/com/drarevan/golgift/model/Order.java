/*
 * Mutable holder of one order in progress, shared through ThisApp.order while the buying pages
 * write it. The receiver fields are written together by OrderDataFragment.updateOrderObject when
 * Next is pressed; the cost and postal-card fields have their own setters. The class checks
 * nothing, so each field holds whatever was last set, and a getter returns null, 0 or false until
 * the page that writes it has run.
 */
package com.drarevan.golgift.model;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.UUID;

/**
 * The order being made in the buying process. Each page fills its part; OrderManager sends it.
 * Costs are formatted strings; a null discount, rials total, postal code or description means
 * there is none.
 */
public class Order {
    /**
     * Fixed at construction; no setter changes it.
     */
    private UUID id;
    /**
     * The only field besides the id set at construction; setProduct can swap it later.
     */
    private MainProduct product;

    /**
     * Each cost is set on its own; nothing in this class sums them or checks that they agree.
     */
    private String itemCost;
    private String deliveryCost;
    private String taxCost;
    private String discountCost;
    private String discountCode;
    private String itemTotalCostInRials;

    private PostalCard postalCard;
    /**
     * The card fields are independent; the class does not check that a text, image or signature
     * matches the option type.
     */
    private int postalCardOptType;
    private String postalCardText;
    private Bitmap postalCardImage;
    private Bitmap postalCardSignature;

    private String receiverName;
    private String receiverPhone;
    /**
     * Null when no active city was selected on the receiver page.
     */
    private City receiverCity;
    /**
     * Midnight of the chosen day, no earlier than the earliest delivery day worked out from the
     * shop and city delays.
     */
    private Date receiveDate;
    private boolean surprise;
    /**
     * Written together with surprise: null whenever surprise is false.
     */
    private String surpriseHour;
    private String receiverAddress;
    private String receiverPostalCode;
    private String description;

    public Order(UUID id, MainProduct product) {
        this.id = id;
        this.product = product;
    }

    public MainProduct getProduct() {
        return product;
    }

    public void setProduct(MainProduct product) {
        this.product = product;
    }

    public void setItemCost(String itemCost) {
        this.itemCost = itemCost;
    }

    public String getDeliveryCost() {
        return deliveryCost;
    }

    public void setDeliveryCost(String deliveryCost) {
        this.deliveryCost = deliveryCost;
    }

    public String getTaxCost() {
        return taxCost;
    }

    public void setTaxCost(String taxCost) {
        this.taxCost = taxCost;
    }

    public String getDiscountCost() {
        return discountCost;
    }

    public void setDiscountCost(String discountCost) {
        this.discountCost = discountCost;
    }

    public String getDiscountCode() {
        return discountCode;
    }

    public void setDiscountCode(String discountCode) {
        this.discountCode = discountCode;
    }

    public String getItemTotalCostInRials() {
        return itemTotalCostInRials;
    }

    public void setItemTotalCostInRials(String itemTotalCostInRials) {
        this.itemTotalCostInRials = itemTotalCostInRials;
    }

    public PostalCard getPostalCard() {
        return postalCard;
    }

    public void setPostalCard(PostalCard postalCard) {
        this.postalCard = postalCard;
    }

    public int getPostalCardOptType() {
        return postalCardOptType;
    }

    public void setPostalCardOptType(int postalCardOptType) {
        this.postalCardOptType = postalCardOptType;
    }

    public String getPostalCardText() {
        return postalCardText;
    }

    public void setPostalCardText(String postalCardText) {
        this.postalCardText = postalCardText;
    }

    public Bitmap getPostalCardImage() {
        return postalCardImage;
    }

    public void setPostalCardImage(Bitmap postalCardImage) {
        this.postalCardImage = postalCardImage;
    }

    public Bitmap getPostalCardSignature() {
        return postalCardSignature;
    }

    public void setPostalCardSignature(Bitmap postalCardSignature) {
        this.postalCardSignature = postalCardSignature;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public void setReceiverPhone(String receiverPhone) {
        this.receiverPhone = receiverPhone;
    }

    public City getReceiverCity() {
        return receiverCity;
    }

    public void setReceiverCity(City receiverCity) {
        this.receiverCity = receiverCity;
    }

    public Date getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(Date receiveDate) {
        this.receiveDate = receiveDate;
    }

    public boolean isSurprise() {
        return surprise;
    }

    public void setSurprise(boolean surprise) {
        this.surprise = surprise;
    }

    public String getSurpriseHour() {
        return surpriseHour;
    }

    public void setSurpriseHour(String surpriseHour) {
        this.surpriseHour = surpriseHour;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public void setReceiverAddress(String receiverAddress) {
        this.receiverAddress = receiverAddress;
    }

    public String getReceiverPostalCode() {
        return receiverPostalCode;
    }

    public void setReceiverPostalCode(String receiverPostalCode) {
        this.receiverPostalCode = receiverPostalCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
