/*
 * version reads 0 when not filled, and url stays null; both are available only through getters.
 */
package com.mivenia.xspeed.model;

/**
 * The latest release: its version code and where to get it (an .apk is downloaded, anything else
 * opens in a browser).
 */
public class VersionVo {
    private int version;
    private String url;

    public int getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
