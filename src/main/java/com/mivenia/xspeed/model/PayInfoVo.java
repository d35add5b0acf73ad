/*
 * Read through getters only. orderId alone starts as an empty string. mwebUrl, context, referer
 * and type stay null when the answer leaves them out.
 */
package com.mivenia.xspeed.model;

/**
 * The answer to a submitted order: how to open the payment (type "h5", "webview" or "link"), its
 * URL or inline HTML content, an optional Referer header and the order id to verify afterwards.
 */
public class PayInfoVo {
    private String mwebUrl;
    private String context;
    private String referer;
    private String orderId = "";
    private String type;

    public String getMwebUrl() {
        return mwebUrl;
    }

    public String getContext() {
        return context;
    }

    public String getReferer() {
        return referer;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getType() {
        return type;
    }
}
