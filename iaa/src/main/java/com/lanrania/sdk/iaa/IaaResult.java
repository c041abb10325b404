/*
 * Immutable ads result made through Builder, whose build copies the code and message into a new
 * instance each time. An unset code stays 0 and an unset message stays null. toJsonString gives
 * the form the Unity bridge sends, for example {"code":0,"message":"Success"}.
 */
package com.lanrania.sdk.iaa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an ads flow: a response code and its message.
 */
public final class IaaResult {
    private int code;
    private String message;

    private IaaResult() {
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The result as {"code": .., "message": ..}, as the Unity bridge sends it.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // org.json drops a key whose value is null, so a result without a message serializes
            // as the code alone.
            json.put("message", message);
        } catch (JSONException e) {
            // A failed put is only logged; whatever was put before it is still returned.
            Logger.w("IaaResult", "toJsonString()", e);
        }
        return json.toString();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int code;
        private String message;

        private Builder() {
        }

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public IaaResult build() {
            IaaResult result = new IaaResult();
            result.code = code;
            result.message = message;
            return result;
        }
    }
}
