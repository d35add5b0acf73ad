/*
 * Title and body text of one FAQ entry, available only through getters.
 */
package com.mivenia.xspeed.model;

public class FaqVo {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
