/*
 * A single name with a getter and a setter; it starts as an empty string, not null.
 */
package com.mivenia.xspeed.model;

/**
 * A row of the language list. The name is what LocalManageUtil saves as the choice.
 */
public class LanguageVo {
    private String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
