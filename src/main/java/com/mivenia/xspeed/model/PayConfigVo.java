/*
 * payKey starts as an empty string, for which FlagUtil.get returns null; payment stays null when
 * not filled.
 */
package com.mivenia.xspeed.model;

/**
 * A payment method: its key ("wx", "ysf", "zfb", "ggp") and the name shown for it.
 */
public class PayConfigVo {
    private String payKey = "";
    private String payment;

    public String getPayKey() {
        return payKey;
    }

    public String getPayment() {
        return payment;
    }
}
