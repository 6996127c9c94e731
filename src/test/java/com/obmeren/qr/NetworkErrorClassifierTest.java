package com.obmeren.qr;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obmeren.qr.helpers.NetworkErrorClassifier;
import com.obmeren.qr.helpers.NetworkErrorClassifier.NetworkErrorType;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** NetworkErrorClassifier's order of checks. */
public class NetworkErrorClassifierTest {

    private static VolleyError http(int status, String body) {
        return new VolleyError(new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, null));
    }

    @Test
    public void classifiesEachKindOfFailure() {
        assertEquals(NetworkErrorType.NO_INTERNET, NetworkErrorClassifier.classify(new NoConnectionError()));
        assertEquals(NetworkErrorType.NO_INTERNET, NetworkErrorClassifier.classify(new NetworkError()));
        assertEquals(NetworkErrorType.TIMEOUT, NetworkErrorClassifier.classify(new TimeoutError()));
        assertEquals(NetworkErrorType.UNAUTHORIZED, NetworkErrorClassifier.classify(http(401, "")));
        assertEquals(NetworkErrorType.UNAUTHORIZED, NetworkErrorClassifier.classify(http(403, "")));
        assertEquals(NetworkErrorType.SERVER_ERROR, NetworkErrorClassifier.classify(http(503, "not found")));
        assertEquals(NetworkErrorType.UNAUTHORIZED, NetworkErrorClassifier.classify(http(404, "Device Not Found")));
        assertEquals(NetworkErrorType.UNAUTHORIZED, NetworkErrorClassifier.classify(http(400, "device not approved")));
        assertEquals(NetworkErrorType.UNKNOWN, NetworkErrorClassifier.classify(http(404, "no such page")));
        assertEquals(NetworkErrorType.UNKNOWN, NetworkErrorClassifier.classify(new VolleyError("parse")));
    }
}
