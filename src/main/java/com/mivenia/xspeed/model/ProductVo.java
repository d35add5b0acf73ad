/*
 * Read through getters only. id and googleProductId start as empty strings, while name, desc and
 * both prices are null when not filled. price and priceNew are never parsed, so whatever text
 * arrives is kept as it is.
 */
package com.mivenia.xspeed.model;

/**
 * A VIP product on sale. The prices are display text, shown as the server sends them.
 */
public class ProductVo {
    private String id = "";
    private String name;
    private String price;
    private String priceNew;
    private String desc;
    private String googleProductId = "";

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceNew() {
        return priceNew;
    }

    public String getDesc() {
        return desc;
    }

    public String getGoogleProductId() {
        return googleProductId;
    }
}
