/*
 * Holds the signed-in user's account fields and derives expiry checks and a remaining-time label
 * from them. Expiry checks compare expireTimeLocal with DateUtil.getDateSecond(). The label is
 * built from vipTimeLeft, which is read as a count of seconds.
 */
package com.mivenia.xspeed.model;

import com.mivenia.xspeed.utils.DateUtil;

public class UserVo extends BaseVo {
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_BLOCKED = 1;
    private String username;
    private String password;
    private String token;
    private int status;
    private String vipEndTimeStr;
    private long vipTimeLeft;
    private int unViewedTicketCount;
    private boolean wxChannel;
    private String channel;
    private boolean trial;
    private long trialTime;
    private String alias;
    private boolean mainland;
    private String invitationCode;
    private int integral = 0;

    /**
     * There is no setter in this class; Gson's reflective deserialization in Config.getUserVo can
     * fill it, otherwise it stays 0 and ifExpire is true for any current time of 0 or more.
     */
    private long expireTimeLocal;

    /**
     * True at the exact expiry second as well as after it.
     */
    public boolean ifExpire() {
        return DateUtil.getDateSecond() >= expireTimeLocal;
    }

    /**
     * Also true once already expired, since the difference is then negative; 3600 is one hour in
     * seconds.
     */
    public boolean ifHasTimeLessThanOneHour() {
        return expireTimeLocal - DateUtil.getDateSecond() < 3600;
    }

    /**
     * Same rule as the one-hour check, using 86400 seconds per day.
     */
    public boolean ifHasTimeLessThanOneDay() {
        return expireTimeLocal - DateUtil.getDateSecond() < 86400;
    }


    /**
     * Splits the seconds into days, hours and minutes and drops leftover seconds. For example,
     * 90061 gives 1 day, (90061 % 86400) / 3600 = 1 hour and (90061 % 3600) / 60 = 1 minute, so
     * the result is "1天1小时1分钟". Zero parts are omitted when a larger unit is present, and 59
     * seconds yields "0分钟".
     */
    public String getVipTimeLeftTimeStr() {
        if (vipTimeLeft <= 0)
            return "0分钟";

        long tempTime = vipTimeLeft;
        Long day = tempTime / (60 * 60 * 24);
        long hour = (tempTime % (60 * 60 * 24)) / (60 * 60);
        long minute = (tempTime % (60 * 60)) / (60);

        if (day > 0) {
            return day + "天" + (hour > 0 ? hour + "小时" : "") + (minute > 0 ? minute + "分钟" : "");
        } else if (hour > 0) {
            return hour + "小时" + (minute > 0 ? minute + "分钟" : "");
        } else {
            return minute + "分钟";
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getVipEndTimeStr() {
        return vipEndTimeStr;
    }

    public void setVipEndTimeStr(String vipEndTimeStr) {
        this.vipEndTimeStr = vipEndTimeStr;
    }

    public int getUnViewedTicketCount() {
        return unViewedTicketCount;
    }

    public void setUnViewedTicketCount(int unViewedTicketCount) {
        this.unViewedTicketCount = unViewedTicketCount;
    }

    public boolean getWxChannel() {
        return wxChannel;
    }

    public void setWxChannel(boolean wxChannel) {
        this.wxChannel = wxChannel;
    }

    public boolean getTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public long getTrialTime() {
        return trialTime;
    }

    public void setTrialTime(long trialTime) {
        this.trialTime = trialTime;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }


    public long getVipTimeLeft() {
        return vipTimeLeft;
    }

    public void setVipTimeLeft(long vipTimeLeft) {
        this.vipTimeLeft = vipTimeLeft;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isMainland() {
        return mainland;
    }

    public void setMainland(boolean mainland) {
        this.mainland = mainland;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Integer getIntegral() {
        return integral;
    }

    /**
     * Unboxes into an int field, so passing null throws NullPointerException.
     */
    public void setIntegral(Integer integral) {
        this.integral = integral;
    }
}
