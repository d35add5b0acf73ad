/*
 * viewed defaults to false, so a ticket whose answer lacks the flag shows as unread. qid, content
 * and createTime are read through getters only.
 */
package com.mivenia.xspeed.model;

/**
 * A support ticket in the list. The list shows an unread badge on it while viewed is false.
 */
public class TicketVo {
    private long qid;
    private String content;
    private String createTime;
    private boolean viewed;

    public long getQid() {
        return qid;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public boolean getViewed() {
        return viewed;
    }
}
