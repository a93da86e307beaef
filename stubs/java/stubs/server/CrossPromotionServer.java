package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cross-promotion ad server (com.bradero.crosspromotion), which can't be had.
 * It answers GET /interstitial?app_id=..[&params=..] on a LoopbackServer with a plain HTML ad page
 * whose script speaks the SDK's page protocol: it sends commands with
 * CrossPromoBridge.execute(type, id, paramsJson) ("open", "close", "error") and takes
 * window.crosspromo.fireChangeEvent(properties) and window.crosspromo.onCommandResult(id, result).
 * With fill off it answers 204 (no ad), which the SDK treats as a failed request.
 * {@link #useAsSetting()} points the SDK at it through the system property "crosspromotion.url".
 */
public class CrossPromotionServer {
    public static final String URL_PROPERTY = "crosspromotion.url";
    public static final String STORE_URL = "market://details?id=com.example.game";

    private final LoopbackServer server;
    private final List<String> requests = new ArrayList<String>();
    private volatile boolean fill = true;

    public CrossPromotionServer(LoopbackServer server) {
        this.server = server;
        server.handle("/interstitial", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                synchronized (requests) {
                    requests.add(line);
                }
                System.out.println("crosspromotion-server: " + line + (fill ? " -> ad page" : " -> no ad"));
                if (fill) {
                    LoopbackServer.reply(exchange, 200, "text/html; charset=utf-8", page());
                } else {
                    LoopbackServer.reply(exchange, 204, null, new byte[0]);
                }
            }
        });
    }

    /** Base URL of the ad server, with a trailing slash. */
    public String url() {
        return server.url() + "/";
    }

    /** Sets the system property the SDK reads its default base URL from (at initialize()). */
    public void useAsSetting() {
        System.setProperty(URL_PROPERTY, url());
    }

    /** With fill off, requests get no ad (204). */
    public void setFill(boolean fill) {
        this.fill = fill;
    }

    /** Request lines received so far, e.g. "GET /interstitial?app_id=test-app". */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** The ad page served for a filled request. */
    public static String page() {
        return "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\">\n"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
            + "<title>Example Game</title></head>\n"
            + "<body style=\"margin:0;background:#222;color:#fff;font-family:sans-serif;text-align:center\">\n"
            + "<button id=\"close\" style=\"position:absolute;top:8px;right:8px\">&times;</button>\n"
            + "<h1>Example Game</h1>\n"
            + "<p id=\"state\">hidden</p>\n"
            + "<button id=\"install\">Install</button>\n"
            + "<script>\n"
            + "var nextId = 1;\n"
            + "function send(type, params) {\n"
            + "  var id = String(nextId++);\n"
            + "  if (window.CrossPromoBridge) { CrossPromoBridge.execute(type, id, JSON.stringify(params || {})); }\n"
            + "  return id;\n"
            + "}\n"
            + "window.crosspromo = {\n"
            + "  properties: {},\n"
            + "  results: {},\n"
            + "  fireChangeEvent: function (props) {\n"
            + "    for (var name in props) { this.properties[name] = props[name]; }\n"
            + "    if (props.state) { document.getElementById('state').textContent = props.state; }\n"
            + "  },\n"
            + "  onCommandResult: function (id, result) { this.results[id] = result; }\n"
            + "};\n"
            + "document.getElementById('install').onclick = function () { send('open', {url: '" + STORE_URL + "'}); };\n"
            + "document.getElementById('close').onclick = function () { send('close'); };\n"
            + "window.onerror = function (msg) { send('error', {msg: String(msg)}); };\n"
            + "</script>\n"
            + "</body></html>\n";
    }
}
