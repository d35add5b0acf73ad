/*
 * Five text fields, all read through getters only. None has a default, so any field the answer
 * leaves out reads null.
 */
package com.mivenia.xspeed.model;

/**
 * One payment record. All values are display text, shown as the server sends them.
 */
public class VipRenewLogVo {
    private String duration;
    private String cost;
    private String desc;
    private String createTime;
    private String paymentId;

    public String getDuration() {
        return duration;
    }

    public String getCost() {
        return cost;
    }

    public String getDesc() {
        return desc;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getPaymentId() {
        return paymentId;
    }
}
