/*
 * Holds one purchasable product's identifier, store type, price and display text in plain mutable
 * fields. The two shorter constructors delegate to the six-argument one, which defaults the price
 * amount to 0, the currency to DEFAULT_CURRENCY, and the title and description to null.
 */
package com.teltavo;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Represents an available product for the user.
 */
public class LASProduct {

    // google play product type
    public final static String TYPE_IN_APP = "inapp";
    public final static String TYPE_SUBS = "subs";

    // default currency
    public final static String DEFAULT_CURRENCY = "USD";

    /**
     * With source retention this annotation only lets lint check that annotated strings are one of
     * the two type constants; at run time any string is accepted.
     */
    @StringDef({TYPE_IN_APP, TYPE_SUBS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }

    private String productId;
    private String type;
    private String priceCurrency;
    private String title;
    private String description;
    private long priceAmount;

    public LASProduct(String productId, @Type String type) {
        this(productId, type, 0, DEFAULT_CURRENCY, null, null);
    }

    public LASProduct(String productId, @Type String type,
                      long priceAmount, String priceCurrency) {
        this(productId, type, priceAmount, priceCurrency, null, null);
    }

    /**
     * Stores every argument as given; nothing is checked, so a null id or currency is kept as is.
     */
    public LASProduct(String productId, @Type String type,
                      long priceAmount, String priceCurrency,
                      String title, String description) {
        this.productId = productId;
        this.type = type;
        this.priceAmount = priceAmount;
        this.priceCurrency = priceCurrency;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public long getPriceAmount() {
        return priceAmount;
    }

    public void setPriceAmount(long priceAmount) {
        this.priceAmount = priceAmount;
    }

    public String getType() {
        return type;
    }

    /**
     * The Type annotation is checked only by lint, so at run time any string, including null, is
     * stored.
     */
    public void setType(@Type String type) {
        this.type = type;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
