/*
 * A site's logo, name and url as text, available only through getters.
 */
package com.mivenia.xspeed.model;

public class WebsiteVo {
    private String logo;
    private String name;
    private String url;

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
