/*
 * content starts as an empty string and link as null; both are read through getters only.
 */
package com.mivenia.xspeed.model;

/**
 * Share text and the link appended to it. The content may hold "%s" for the username.
 */
public class ShareVo {
    private String content = "";
    private String link;

    public String getContent() {
        return content;
    }

    public String getLink() {
        return link;
    }
}
