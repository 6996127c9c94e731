package com.obmeren.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;

/** IncidentReportWorker's delivery: the body it posts and what each answer makes of the work. */
@RunWith(RobolectricTestRunner.class)
public class IncidentReportWorkerTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Result report(String serverIp, double lat, double lng) {
        Data input = new Data.Builder().putString("server_ip", serverIp).putString("imei", "abc")
                .putInt("site", 1).putInt("incident_template_site_id", 11)
                .putDouble("latitude", lat).putDouble("longitude", lng)
                .putIntArray("contact_ids", new int[]{101, 102}).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                null, 0, null, null, null, null, null);
        return new IncidentReportWorker(Phone.app(), params).doWork();
    }

    @Test
    public void answersDecideSuccessRetryOrFailure() {
        int[] codes = {200, 201, 403, 404, 429, 500, 503};
        Result[] expected = {Result.success(), Result.failure(), Result.failure(), Result.failure(),
                Result.retry(), Result.retry(), Result.retry()};
        for (int i = 0; i < codes.length; i++) {
            server.answer("POST /api/devices/reportincident", codes[i], "{}");
            assertEquals("status " + codes[i], expected[i], report(server.url(), 0, 0));
        }
        assertEquals(Result.retry(), report("http://127.0.0.1:9", 0, 0));
        assertEquals(Result.failure(), report("", 0, 0));
    }

    @Test
    public void bodyLeavesOutTheNoFixPosition() {
        server.answer("POST /api/devices/reportincident", 200, "{}");
        report(server.url(), 0, 0);
        report(server.url(), 51.5, -0.1);
        String noFix = server.requests.get(0);
        assertTrue(noFix, noFix.contains("\"imei\":\"abc\"") && noFix.contains("\"site\":1")
                && noFix.contains("\"incident_template_site_id\":11") && noFix.contains("\"contact_ids\":[101,102]"));
        assertFalse(noFix.contains("latitude"));
        assertTrue(server.requests.get(1).contains("\"latitude\":51.5,\"longitude\":-0.1"));
    }
}
