/*
 * userType defaults to 0, so a message whose answer lacks it counts as the user's. createTime is
 * text and is not parsed here.
 */
package com.mivenia.xspeed.model;

/**
 * One message of a ticket. userType 0 is the user, anything else is support. A message carries
 * text, an image URL, or both.
 */
public class ReplyVo {
    private int userType;
    private String imageUrl;
    private String createTime;
    private String content;

    public int getUserType() {
        return userType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getContent() {
        return content;
    }
}
