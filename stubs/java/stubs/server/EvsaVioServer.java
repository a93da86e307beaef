package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the EvsaVio API server, which can't be had: answers on a {@link LoopbackServer},
 * under /evsavio, what com.evsavio.android.api.ApiRequestExecutor sends (PCSingleton's requests):
 * <ul>
 * <li>POST /launch: {"opt_in": the pending opt-in a test set} or {}</li>
 * <li>POST /opt_in_response (param "response", an OptInResponse JSON object): {}</li>
 * <li>POST /rewards (params "reward_id", "amount"): {"reward_id", "amount", "balance"}, the
 * balance of that reward and app id so far</li>
 * <li>GET /shop (param "api_key"), listing that app id's reward balances, and GET /optin (param
 * "context"), answering with that server context: small HTML pages that call the page's "EvsaVio"
 * object</li>
 * </ul>
 * The API paths want the app id as "Authorization: Basic base64(appId)" (else 401) and the
 * parameters sdk_version and device (else 400); errors come as {"message": ...}. A test may set an
 * error status to answer, or a raw body (e.g. invalid JSON). Every request is kept in
 * {@link #requests()} and printed. Point the SDK here with
 * System.setProperty("evsavio.api.url", server.baseUrl()).
 */
public class EvsaVioServer {

    public static final String PATH = "/evsavio";

    /** One request as received. */
    public static final class Request {
        public final String method;
        /** The path below /evsavio, e.g. "/launch". */
        public final String path;
        /** The decoded app id of the Basic authorization header, or null. */
        public final String appId;
        /** The form parameters (POST/PUT body) or the query parameters (GET/DELETE). */
        public final Map<String, String> params;

        Request(String method, String path, String appId, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.appId = appId;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " appId=" + appId + " params=" + params;
        }
    }

    private final LoopbackServer server;
    private final List<Request> requests = new ArrayList<Request>();
    private final Map<String, Integer> balances = new TreeMap<String, Integer>();
    private volatile String pendingOptIn;
    private volatile int errorStatus;
    private volatile String errorMessage;
    private volatile String rawReply;

    public EvsaVioServer(LoopbackServer server) {
        this.server = server;
        server.handle(PATH + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    LoopbackServer.reply(exchange, 500, "application/json; charset=utf-8",
                            message(String.valueOf(e)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    LoopbackServer.reply(exchange, 500, "application/json; charset=utf-8",
                            message(String.valueOf(e)));
                }
            }
        });
    }

    /** The base address to give the SDK, e.g. http://127.0.0.1:40123/evsavio. */
    public String baseUrl() {
        return server.url() + PATH;
    }

    /**
     * The opt-in prompt (an OptIn JSON object: {"type": "native"|"web", "properties": {...}}) that
     * /launch returns from now on; null for none.
     */
    public void setPendingOptIn(String optInJson) {
        pendingOptIn = optInJson;
    }

    /** A native opt-in prompt with the given server context. */
    public static String nativeOptIn(String context) {
        try {
            return new JSONObject()
                    .put("type", "native")
                    .put("properties", new JSONObject()
                            .put("title", "Rewards")
                            .put("messageText", "Allow <applicationName/> to send your device details to earn rewards?")
                            .put("allowButtonText", "Allow")
                            .put("disallowButtonText", "No, thanks")
                            .put("context", context))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A web opt-in prompt showing this server's /optin page for the given server context. */
    public String webOptIn(String context) {
        try {
            return new JSONObject()
                    .put("type", "web")
                    .put("properties", new JSONObject().put("url", baseUrl() + "/optin?context="
                            + URLEncoder.encode(context, StandardCharsets.UTF_8)))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** From now on every API path answers this status with {"message": message}; 0 ends it. */
    public void setError(int status, String message) {
        errorStatus = status;
        errorMessage = message;
    }

    /** From now on every API path answers 200 with this body as it is; null ends it. */
    public void setRawReply(String body) {
        rawReply = body;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    public void clear() {
        synchronized (requests) {
            requests.clear();
        }
    }

    /**
     * Waits up to timeoutMs for the count-th request (1 = the first) to path and returns it, or
     * null.
     */
    public Request await(String path, int count, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                int seen = 0;
                for (Request request : requests) {
                    if (request.path.equals(path) && ++seen == count) {
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    requests.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(LoopbackServer.body(exchange), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(method.equals("POST") || method.equals("PUT") ? body : query);
        String appId = appId(exchange.getRequestHeaders().getFirst("Authorization"));

        Request request = new Request(method, path, appId, params);
        System.out.println("evsavio server: " + request);
        synchronized (requests) {
            requests.add(request);
            requests.notifyAll();
        }

        if (method.equals("GET") && path.equals("/shop")) {
            if (params.get("api_key") == null || params.get("api_key").length() == 0) {
                replyJson(exchange, 401, message("missing app id"));
            } else {
                String app = params.get("api_key") + "/";
                StringBuilder list = new StringBuilder();
                synchronized (balances) {
                    for (Map.Entry<String, Integer> balance : balances.entrySet()) {
                        if (balance.getKey().startsWith(app)) {
                            list.append("<li>").append(balance.getKey().substring(app.length()))
                                    .append(": ").append(balance.getValue()).append("</li>");
                        }
                    }
                }
                replyHtml(exchange, "<html><head><title>Shop</title></head><body><h1>Shop</h1>"
                        + "<ul>" + list + "</ul>"
                        + "<button onclick=\"EvsaVio.close()\">Close</button></body></html>");
            }
            return;
        }
        if (method.equals("GET") && path.equals("/optin")) {
            replyHtml(exchange, "<html><head><title>Rewards</title></head><body>"
                    + "<p>Allow this game to send your device details to earn rewards?</p>"
                    + "<button onclick=\"answer(true)\">Allow</button>"
                    + "<button onclick=\"answer(false)\">No, thanks</button>"
                    + "<script>function answer(optedIn){"
                    + "EvsaVio.setOptInResponse(JSON.stringify({optedIn:optedIn,"
                    + "serverContext:" + JSONObject.quote(params.get("context")) + "}));"
                    + "EvsaVio.close();}</script></body></html>");
            return;
        }

        if (!method.equals("POST")) {
            replyJson(exchange, 404, message("not found: " + method + " " + path));
            return;
        }
        if (appId == null || appId.length() == 0) {
            replyJson(exchange, 401, message("missing app id"));
            return;
        }
        for (String required : new String[] {"sdk_version", "device"}) {
            if (!params.containsKey(required)) {
                replyJson(exchange, 400, message("missing required param: " + required));
                return;
            }
        }
        if (errorStatus != 0) {
            replyJson(exchange, errorStatus, errorMessage == null ? "" : message(errorMessage));
            return;
        }
        if (rawReply != null) {
            replyJson(exchange, 200, rawReply);
            return;
        }

        if (path.equals("/launch")) {
            JSONObject reply = new JSONObject();
            String optIn = pendingOptIn;
            if (optIn != null) {
                reply.put("opt_in", new JSONObject(optIn));
            }
            replyJson(exchange, 200, reply.toString());
        } else if (path.equals("/opt_in_response")) {
            String response = params.get("response");
            if (response == null) {
                replyJson(exchange, 400, message("missing required param: response"));
                return;
            }
            try {
                new JSONObject(response).getBoolean("optedIn");
            } catch (JSONException e) {
                replyJson(exchange, 400, message("invalid response: " + response));
                return;
            }
            replyJson(exchange, 200, "{}");
        } else if (path.equals("/rewards")) {
            String rewardId = params.get("reward_id");
            int amount;
            try {
                amount = Integer.parseInt(params.get("amount"));
            } catch (NumberFormatException e) {
                replyJson(exchange, 400, message("invalid amount: " + params.get("amount")));
                return;
            }
            if (rewardId == null) {
                replyJson(exchange, 400, message("missing required param: reward_id"));
                return;
            }
            int balance;
            synchronized (balances) {
                String key = appId + "/" + rewardId;
                balance = (balances.containsKey(key) ? balances.get(key) : 0) + amount;
                balances.put(key, balance);
            }
            replyJson(exchange, 200, new JSONObject()
                    .put("reward_id", rewardId).put("amount", amount).put("balance", balance).toString());
        } else {
            replyJson(exchange, 404, message("not found: " + method + " " + path));
        }
    }

    private static String appId(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            return new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (form == null || form.length() == 0) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String message(String text) {
        try {
            return new JSONObject().put("message", text).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void replyJson(HttpExchange exchange, int status, String json) throws IOException {
        LoopbackServer.reply(exchange, status, "application/json; charset=utf-8", json);
    }

    private static void replyHtml(HttpExchange exchange, int status, String html) throws IOException {
        LoopbackServer.reply(exchange, status, "text/html; charset=utf-8", html);
    }

    private static void replyHtml(HttpExchange exchange, String html) throws IOException {
        replyHtml(exchange, 200, html);
    }
}
