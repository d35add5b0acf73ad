/*
 * Wraps a single integer status read from a JSON object and writes it back out as JSON.
 */
package com.mivenia.xspeed.model;

import org.json.JSONObject;

public class SmsVo  extends BaseVo {
    private int status;

    /**
     * A missing "status" key or a parse error leaves status at 0; the error is printed rather than
     * thrown.
     */
    public SmsVo(JSONObject data) {
        try {
            if (data.has("status"))
                this.status = data.getInt("status");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getJson() {
        try {
            JSONObject data = new JSONObject();
            data.put("status", status);
            return data.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON throws.
        return null;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
