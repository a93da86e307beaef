package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Fyber ad service, which the Fyber SDK stand-in (stubs/java/com/fyber) asks over
 * HTTP. It registers /fyber/offerwall, /fyber/video and /fyber/vcs on a {@link LoopbackServer};
 * point the system property fyber.url at {@link #url()}.
 * <ul>
 * <li>/fyber/offerwall, /fyber/video: 200 {"ad_id":"offerwall-1"} while that ad is available,
 * else 204.</li>
 * <li>/fyber/vcs: 200 {"delta_of_coins":N}, N being the coins awarded since the last ask.</li>
 * <li>While a failure status is set, every path answers it instead.</li>
 * </ul>
 * Every request (path and query) is kept for {@link #requests()}.
 */
public class FyberServer {
    public static final String URL_PROPERTY = "fyber.url";

    private final LoopbackServer server;
    private final List<String> requests = new ArrayList<String>();
    private boolean offerwallAvailable = true;
    private boolean videoAvailable = true;
    private int failStatus = 0;
    private int coins = 0;
    private int ads = 0;

    public FyberServer(LoopbackServer server) {
        this.server = server;
        server.handle("/fyber/offerwall", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerAd(exchange, "offerwall");
            }
        });
        server.handle("/fyber/video", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerAd(exchange, "video");
            }
        });
        server.handle("/fyber/vcs", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int delta;
                synchronized (FyberServer.this) {
                    if (record(exchange)) {
                        return;
                    }
                    delta = coins;
                    coins = 0;
                }
                LoopbackServer.reply(exchange, 200, "application/json", "{\"delta_of_coins\":" + delta + "}");
            }
        });
    }

    /** The value for the system property fyber.url. */
    public String url() {
        return server.url() + "/fyber";
    }

    public synchronized void setOfferwallAvailable(boolean available) {
        offerwallAvailable = available;
    }

    public synchronized void setVideoAvailable(boolean available) {
        videoAvailable = available;
    }

    /** An HTTP error status (e.g. 500) that every path answers from now on; 0 answers normally. */
    public synchronized void setFailStatus(int status) {
        failStatus = status;
    }

    /** Adds coins that the next /fyber/vcs reports. */
    public synchronized void awardCoins(int amount) {
        coins += amount;
    }

    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void answerAd(HttpExchange exchange, String kind) throws IOException {
        boolean available;
        int id;
        synchronized (this) {
            if (record(exchange)) {
                return;
            }
            available = kind.equals("offerwall") ? offerwallAvailable : videoAvailable;
            id = ++ads;
        }
        if (available) {
            LoopbackServer.reply(exchange, 200, "application/json", "{\"ad_id\":\"" + kind + "-" + id + "\"}");
        } else {
            LoopbackServer.reply(exchange, 204, null, new byte[0]);
        }
    }

    /** Keeps the request; answers the failure status, if one is set, and then returns true. */
    private boolean record(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        if (failStatus != 0) {
            LoopbackServer.reply(exchange, failStatus, "text/plain", "stand-in failure " + failStatus);
            return true;
        }
        return false;
    }
}
