package com.calrovia.android.ble.core.application.model.enums;

/**
 * The answer of the authorization server. Its "code" is 200 for an authorized device; any other
 * code is UN_KNOWN.
 */
public enum AuthorizationResult {
    SUCCESS(200),
    UN_KNOWN(-1);

    private final int code;

    AuthorizationResult(int code) {
        this.code = code;
    }

    public static AuthorizationResult valueOf(int code) {
        return code == SUCCESS.code ? SUCCESS : UN_KNOWN;
    }
}
