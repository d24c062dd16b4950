package com.priverio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a DNS-over-HTTPS resolver's JSON API (what DnsHelper asks at /dns-query):
 * A records from a small table, status 3 (NXDOMAIN) for any other name. Not a real resolver; see
 * README.
 */
public class DohStub extends StubServer {

    private static final Map<String, String> A_RECORDS = Map.of("catalogue.priverio.test", "127.0.0.1");

    /** Questions answered so far, so a test can tell a cached lookup from a fresh one. */
    public final AtomicInteger questions = new AtomicInteger();

    @Override
    protected void serve(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String name = q.getOrDefault("name", "");
        if (!ex.getRequestURI().getPath().equals("/dns-query") || !"A".equals(q.get("type"))) {
            json(ex, 400, new JSONObject().put("error", "expected /dns-query?name=...&type=A"));
            return;
        }
        questions.incrementAndGet();
        JSONObject answer = new JSONObject()
                .put("Question", new JSONArray().put(new JSONObject().put("name", name).put("type", 1)));
        String ip = A_RECORDS.get(name.toLowerCase());
        if (ip == null) {
            json(ex, 200, answer.put("Status", 3));
            return;
        }
        json(ex, 200, answer.put("Status", 0).put("Answer", new JSONArray()
                .put(new JSONObject().put("name", name).put("type", 5).put("TTL", 300).put("data", "alias." + name))
                .put(new JSONObject().put("name", name).put("type", 1).put("TTL", 300).put("data", ip))));
    }
}
