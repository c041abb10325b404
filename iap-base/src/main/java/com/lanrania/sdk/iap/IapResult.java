/*
 * Immutable purchase result made through Builder, whose build copies the code and message into a
 * new instance each time, so later setter calls don't change results already built. An unset code
 * stays 0, the code IapHelper treats as success, and an unset message stays null.
 */
package com.lanrania.sdk.iap;

/**
 * Result of a purchase call: a response code and its message.
 */
public final class IapResult {
    private int code;
    private String message;

    private IapResult() {
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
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

        public IapResult build() {
            IapResult result = new IapResult();
            result.code = code;
            result.message = message;
            return result;
        }
    }
}
