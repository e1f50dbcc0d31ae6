package com.selnofen.networkutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.selnofen.TestHost;
import com.selnofen.stubs.VendorServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import unnamed.AppConfig;
import unnamed.CacheHolder;
import unnamed.DeviceInfo;
import unnamed.JsonParser;
import unnamed.StatsReporter;

/** The network requests and the ad statistics against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestsTest {
    private VendorServer server;
    private Context ctx;
    private final List<Object> answers = new ArrayList<Object>();
    private final Response.Listener<Object> listener = new Response.Listener<Object>() {
        public void onResponse(Object response) {
            answers.add(response);
        }
    };
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        public void onErrorResponse(VolleyError error) {
            answers.add(error);
        }
    };

    @Before
    public void setUp() {
        server = VendorServer.start();
        ctx = RuntimeEnvironment.getApplication();
        CacheHolder.appContext = ctx;
        NetworkUtils.setContext(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object answer() throws Exception {
        TestHost.awaitIdle(new Callable<Boolean>() {
            public Boolean call() {
                return !answers.isEmpty();
            }
        }, 5);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void getIsParsedByTheParser() throws Exception {
        server.serve("/data", "{\"n\":3}".getBytes("UTF-8"), "application/json");
        NetworkUtils.getDataFromNet(server.url("/data"), Request.Method.GET, null, listener, errorListener, false,
                new JsonParser<Object>() {
                    public Object parse(String json) {
                        try {
                            return new JSONObject(json).getInt("n");
                        } catch (Exception e) {
                            return e;
                        }
                    }
                });
        assertEquals(3, answer());
        assertEquals("GET /data", server.getRequests().get(0));
    }

    @Test
    public void userRequestSendsItsParameters() throws Exception {
        server.serve("/user", "ok".getBytes("UTF-8"), "text/plain");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user", "u 1");
        params.put("page", 2);
        NetworkUtils.getDataFromNetForUser(server.url("/user"), Request.Method.GET, params, listener, errorListener,
                false, null, "tag");
        assertEquals("ok", answer());
        String request = server.getRequests().get(0);
        assertTrue(request, request.startsWith("GET /user?") && request.contains("user=u%201")
                && request.contains("page=2"));
        assertTrue(server.getHeaders("/user").get("User-Agent").startsWith(ctx.getPackageName() + "/"));
    }

    @Test
    public void postSendsTheJsonBody() throws Exception {
        server.serve("/post", "{}".getBytes("UTF-8"), "application/json");
        JSONObject body = new JSONObject().put("k", "v");
        NetworkUtils.getDataFromNetWithPost(server.url("/post"), body, listener, errorListener, false, false, null,
                "tag");
        assertEquals("{}", answer());
        assertEquals("POST /post", server.getRequests().get(0));
        assertEquals(body.toString(), new String(server.lastBody("/post"), "UTF-8"));
        assertTrue(server.getHeaders("/post").get("Content-Type").startsWith("application/json"));
    }

    @Test
    public void retryFlagResendsATimedOutPost() throws Exception {
        final Map<String, Integer> hits = new HashMap<String, Integer>();
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                synchronized (hits) {
                    hits.put(path, hits.containsKey(path) ? hits.get(path) + 1 : 1);
                    if (hits.get(path) == 1) {
                        try {
                            hits.wait(3000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes("UTF-8"));
                exchange.close();
            }
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort();
        try {
            NetworkUtils.getDataFromNetWithPost(url + "/retry", new JSONObject(), listener, errorListener, false, true,
                    null, "tag");
            NetworkUtils.getDataFromNetWithPost(url + "/once", new JSONObject(), listener, errorListener, false, false,
                    null, "tag");
            TestHost.awaitIdle(new Callable<Boolean>() {
                public Boolean call() {
                    return answers.size() == 2;
                }
            }, 8);
        } finally {
            slow.stop(0);
        }
        assertEquals(2, answers.size());
        assertTrue(answers.toString(), answers.remove("ok") && answers.get(0) instanceof TimeoutError);
        assertEquals(Integer.valueOf(2), hits.get("/retry"));
        assertEquals(Integer.valueOf(1), hits.get("/once"));
    }

    @Test
    public void imageRequestWithABodyPostsIt() throws Exception {
        server.serve("/img", new byte[] {1, 2}, "image/png");
        JSONObject body = new JSONObject().put("size", "small");
        NetworkUtils.getImageByteFromNet(server.url("/img"), body, new Response.Listener<byte[]>() {
            public void onResponse(byte[] response) {
                answers.add(response);
            }
        }, errorListener, false);
        assertArrayEquals(new byte[] {1, 2}, (byte[]) answer());
        assertEquals("POST /img", server.getRequests().get(0));
        assertEquals(body.toString(), new String(server.lastBody("/img"), "UTF-8"));
        assertTrue(server.getHeaders("/img").get("Content-Type").startsWith("application/json"));
    }

    @Test
    public void imageBytesReachTheListener() throws Exception {
        byte[] image = new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        server.serve("/img.png", image, "image/png");
        NetworkUtils.getImageByteFromNet(server.url("/img.png"), null, new Response.Listener<byte[]>() {
            public void onResponse(byte[] response) {
                answers.add(response);
            }
        }, errorListener, false);
        assertArrayEquals(image, (byte[]) answer());
        assertEquals("GET /img.png", server.getRequests().get(0));
    }

    @Test
    public void httpErrorReachesTheErrorListener() throws Exception {
        NetworkUtils.getDataFromNet(server.url("/missing"), Request.Method.GET, null, listener, errorListener, false,
                null);
        assertEquals(404, ((VolleyError) answer()).networkResponse.statusCode);
    }

    @Test
    public void adStatisticsReachTheAdApi() throws Exception {
        AppConfig.setup("key1", null);
        StatsReporter.reportStats("show", server.url("/ad"), "7", null, "adid=42", ctx);
        TestHost.awaitIdle(new Callable<Boolean>() {
            public Boolean call() {
                return !server.getAdReports().isEmpty();
            }
        }, 5);
        String report = "&" + server.getAdReports().get(0) + "&";
        for (String part : new String[] {"a=show", "videoid=7", "time=0", "adid=42", "app_key=key1",
                "uuid=" + DeviceInfo.getUuid(ctx), "platform=android", "net="}) {
            assertTrue(report, report.contains("&" + part));
        }
    }
}
