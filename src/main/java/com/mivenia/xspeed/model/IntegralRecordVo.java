/*
 * Read-only through getters. createdTime is a long because epoch milliseconds overflow an int. An
 * integral of -50 means 50 points were spent.
 */
package com.mivenia.xspeed.model;

/**
 * One change of the points balance: the message in Chinese and English, when it happened (epoch
 * milliseconds) and the points added (positive) or spent (negative).
 */
public class IntegralRecordVo {
    private String msg;
    private String enMsg;
    private long createdTime;
    private int integral;

    public String getMsg() {
        return msg;
    }

    public String getEnMsg() {
        return enMsg;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getIntegral() {
        return integral;
    }
}
