/*
 * Checks arguments up front by throwing IllegalArgumentException with the field name in the
 * message, and turns an error code and message found inside a server reply into a LASException.
 */
package com.teltavo.utils;

import android.text.TextUtils;

import com.teltavo.exception.LASException;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * Argument checks, and the error a server reply may carry in a successful response.
 */
public final class Validator {
    private Validator() {
    }

    public static void assertNotNull(Object value, String name) {
        // Empty values are rejected by default.
        assertNotNull(value, name, false);
    }

    /**
     * Throws when the value is null, or, unless allowEmpty, an empty string, collection or map.
     */
    public static void assertNotNull(Object value, String name, boolean allowEmpty) {
        if (value == null) {
            throw new IllegalArgumentException(name + " may not be null.");
        }
        // Only strings, collections and maps are checked for emptiness; a blank " " or an empty
        // array passes.
        if (!allowEmpty && ((value instanceof String && ((String) value).length() == 0)
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty()))) {
            throw new IllegalArgumentException(name + " may not be empty.");
        }
    }

    public static void assertFalse(boolean condition, String message) {
        // Throws when the condition holds, with the message exactly as given.
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void assertIsPositiveNumber(long number, String name) {
        // Zero fails here but passes assertIsPositiveNumberOrZero.
        if (number <= 0) {
            throw new IllegalArgumentException(name + " must be positive.");
        }
    }

    public static void assertIsPositiveNumberOrZero(long number, String name) {
        if (number < 0) {
            throw new IllegalArgumentException(name + " may not be negative.");
        }
    }

    /**
     * The error in a reply: a nonzero errorCode with a non-empty errorMessage; else null.
     */
    public static LASException validate(JSONObject response) {
        if (response == null) {
            return null;
        }
        // optInt gives 0 and optString gives "" when a field is absent, so both must be present to
        // count; e.g. {"errorCode":101,"errorMessage":"x"} gives code 101, while {"errorCode":101}
        // alone gives null.
        int code = response.optInt("errorCode");
        String message = response.optString("errorMessage");
        if (code == 0 || TextUtils.isEmpty(message)) {
            return null;
        }
        return new LASException(code, message);
    }
}
