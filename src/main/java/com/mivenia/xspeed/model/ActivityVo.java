/*
 * Wraps one JSON object. The constructor copies it by printing and reparsing, so later changes to
 * the caller's object do not reach this one, and getJson prints the copy back.
 */
package com.mivenia.xspeed.model;

import org.json.JSONObject;

/**
 * Config stores this through getJson() and reads it back through the JSONObject constructor, so
 * the object keeps the JSON it was built from and gives the same keys back.
 */
public class ActivityVo extends BaseVo {
    private JSONObject data;

    /**
     * A null object or one that cannot be copied leaves an empty object. Parse errors are printed,
     * not thrown.
     */
    public ActivityVo(JSONObject data) {
        // Set first, so data is never null, even when the copy throws.
        this.data = new JSONObject();
        try {
            if (data != null)
                this.data = new JSONObject(data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getJson() {
        return data.toString();
    }
}
