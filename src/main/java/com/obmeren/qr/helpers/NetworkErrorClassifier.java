/*
 * Maps a Volley failure to one of a fixed set of error kinds, each with a message to show the user
 * and a flag saying whether a retry makes sense. Callers pass the VolleyError from a request's
 * error listener to classify and read userMessage and retryable from the returned constant. The
 * checks run in a fixed order, so the first match wins.
 */
package com.obmeren.qr.helpers;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class NetworkErrorClassifier {

    /**
     * Only UNAUTHORIZED has retryable false; every other kind, including UNKNOWN, lets the caller
     * offer a retry.
     */
    public enum NetworkErrorType {
        NO_INTERNET(
                "No internet connection. Check your Wi-Fi or mobile data.",
                true),
        TIMEOUT(
                "Connection timed out. Please try again.",
                true),
        SERVER_ERROR(
                "Server error. Please try again later.",
                true),
        UNAUTHORIZED(
                "Device not authorized.",
                false),
        UNKNOWN(
                "Something went wrong. Please try again.",
                true);

        public final String userMessage;
        public final boolean retryable;

        NetworkErrorType(String userMessage, boolean retryable) {
            this.userMessage = userMessage;
            this.retryable   = retryable;
        }
    }

    public static NetworkErrorType classify(VolleyError error) {

        // No internet
        if (error instanceof NoConnectionError
                || error instanceof NetworkError) {
            return NetworkErrorType.NO_INTERNET;
        }

        // Timeout
        if (error instanceof TimeoutError) {
            return NetworkErrorType.TIMEOUT;
        }

        // HTTP errors
        if (error.networkResponse != null) {
            int code = error.networkResponse.statusCode;

            // Both 401 and 403 count as an authorization failure, and the check below then takes
            // every status of 500 or more as a server error.
            if (code == 401 || code == 403) {
                return NetworkErrorType.UNAUTHORIZED;
            }

            if (code >= 500) {
                return NetworkErrorType.SERVER_ERROR;
            }

            // Response body reporting an unknown or unapproved device
            if (error.networkResponse.data != null) {
                // Any other status with a body is read as text. A 404 whose body reads "Device Not
                // Found" lowercases to contain "not found" and returns UNAUTHORIZED, while a 400
                // with an unrelated body falls through to UNKNOWN. Decoding errors are ignored and
                // also end in UNKNOWN.
                try {
                    String body = new String(error.networkResponse.data,
                            "UTF-8").toLowerCase();
                    if (body.contains("not found")
                            || body.contains("not approved")) {
                        return NetworkErrorType.UNAUTHORIZED;
                    }
                } catch (Exception ignored) {}
            }
        }

        return NetworkErrorType.UNKNOWN;
    }
}
