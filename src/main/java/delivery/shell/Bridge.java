package delivery.shell;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import delivery.shell.core.BridgeRules;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's line to the shell: a message channel offered once per page, only to a page the rules
 * allow for the company's origin, with every request answered by its id.
 */
final class Bridge {

    /** Whatever holds the company's page. */
    interface Window {
        WebMessagePort[] openChannel();
        void post(WebMessage message, Uri targetOrigin);
    }

    static Window windowOf(WebView web) {
        return new Window() {
            @Override public WebMessagePort[] openChannel() {
                return web.createWebMessageChannel();
            }
            @Override public void post(WebMessage message, Uri targetOrigin) {
                web.postWebMessage(message, targetOrigin);
            }
        };
    }

    interface Actions {
        void print(Request request);
        void scanNow(Request request);
        void openAppSettings(Request request);
        void trackingState(Request request);
        void openShellSettings(Request request);
        void pageLanguage(Request request);
        void saveFile(Request request);
        /** Called when a page that held a port leaves. */
        void pageLeft();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Window window;
    private final String companyOrigin;
    private final Actions actions;

    private WebMessagePort port;
    private int channel;
    /**
     * Starts true so the very first pageFinished offers a channel even without pageStarted.
     */
    private boolean newPage = true;

    Bridge(Window window, String companyOrigin, Actions actions) {
        this.window = window;
        this.companyOrigin = companyOrigin;
        this.actions = actions;
    }

    /** A new page: the old page's port is closed. */
    void pageStarted() {
        withdraw();
        newPage = true;
    }

    void pageFinished(String url) {
        // pageFinished can fire more than once for one page; only the first offers a channel.
        if (newPage) {
            newPage = false;
            if (BridgeRules.mayOffer(url, companyOrigin)) {
                WebMessagePort[] ports = window.openChannel();
                // Anything but a pair of ports offers nothing.
                if (ports != null && ports.length == 2) {
                    // The callback keeps its channel number. Once withdraw bumps channel, messages
                    // from this port are dropped in receive.
                    final int mine = ++channel;
                    this.port = ports[0];
                    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                        @Override public void onMessage(WebMessagePort onPort, WebMessage message) {
                            receive(mine, message == null ? null : message.getData());
                        }
                    }, main);
                    /* The page gets the other end of the channel, posted to the company's origin only. */
                    window.post(new WebMessage(BridgeRules.hello(), new WebMessagePort[] { ports[1] }),
                            Uri.parse(companyOrigin));
                }
            }
        }
    }

    void withdraw() {
        /* The bump orphans callbacks and requests of the old channel. */
        channel++;
        if (port != null) {
            port.close();
            port = null;
            // pageLeft is called only when a port was actually held.
            actions.pageLeft();
        }
    }

    private void receive(int fromChannel, String raw) {
        if (fromChannel != channel || port == null) {
            return;
        }
        /* An oversized message is refused without being parsed. */
        if (raw != null && raw.length() > 11188908) {
            port.postMessage(new WebMessage(BridgeRules.refused(0)));
            return;
        }
        JSONObject parsed = null;
        long id = 0;
        String action = null;
        try {
            parsed = new JSONObject(raw == null ? "" : raw);
            id = parsed.optLong("id", 0);
            // A missing action reads as null, which isNamed then refuses.
            action = parsed.optString("action", null);
        } catch (JSONException unparsable) {
            /* Unparsable: refused below with id 0. */
        }
        // An id of 0 or below is refused; a negative id is answered as 0.
        if (parsed == null || id <= 0 || !BridgeRules.isNamed(action)) {
            port.postMessage(new WebMessage(BridgeRules.refused(Math.max(id, 0))));
            return;
        }
        // The request keeps the channel it arrived on, so a later withdraw turns its answer into a
        // no-op.
        Request request = new Request(this, channel, id, parsed);
        if ("scanNow".equals(action)) {
            actions.scanNow(request);
        } else if ("openAppSettings".equals(action)) {
            actions.openAppSettings(request);
        } else if ("trackingState".equals(action)) {
            actions.trackingState(request);
        } else if ("openShellSettings".equals(action)) {
            actions.openShellSettings(request);
        } else if ("print".equals(action)) {
            actions.print(request);
        } else if ("saveFile".equals(action)) {
            actions.saveFile(request);
        } else if ("pageLanguage".equals(action)) {
            actions.pageLanguage(request);
        }
    }

    /** One request, answered by its id on its own channel; an answer for a page that is gone is dropped. */
    static final class Request {
        private final Bridge bridge;
        private final int channel;
        final long id;
        final JSONObject body;

        Request(Bridge bridge, int channel, long id, JSONObject body) {
            this.bridge = bridge;
            this.channel = channel;
            this.id = id;
            this.body = body;
        }

        boolean stillAsked() {
            return channel == bridge.channel && bridge.port != null;
        }

        /** Extra string fields ride alongside {@code answer}, as key, value pairs. */
        void answer(String answer, String... extra) {
            if (!stillAsked()) {
                return;
            }
            try {
                // Extras are put after id and answer, so an extra named "id" or "answer" replaces
                // that field.
                JSONObject out = new JSONObject().put("id", id).put("answer", answer);
                // An odd trailing key with no value is dropped. Example: ("a", "1", "b") adds only
                // a.
                for (int i = 0; i + 1 < extra.length; i += 2) {
                    out.put(extra[i], extra[i + 1]);
                }
                bridge.port.postMessage(new WebMessage(out.toString()));
            } catch (JSONException swallowed) {
                /* An answer that can't be built is not sent. */
            }
        }
    }
}
