/*
 * Holds one row of the point purchase list: a row id with accessors, a code, a product id, a
 * picture and its Play Billing product details.
 */
package com.telvania;

import com.android.billingclient.api.ProductDetails;

/**
 * One row of the point purchase list. code "020" = Play product, "999" = purchase check row.
 */
public class PointAddData {

    long id;
    public String code;
    public String product_id;
    public String picture;
    public ProductDetails productDetails;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
