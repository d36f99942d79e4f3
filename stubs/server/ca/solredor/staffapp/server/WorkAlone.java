/*
 * Work-alone WebSocket of the stand-in dispatch server (see StandInServer), standing in for the
 * organisation's socket server. The app sends connect, heartbeat, activated (timer, timeunit),
 * cancel and reset; this sends heartbeat, counter (time left as HH:MM:SS in data) while a timer
 * runs, then overtimed for 60 more seconds and at last overtimed with
 * "Your task is overdue please update.". One timer second takes secondsPerUnit real seconds.
 */
package ca.solredor.staffapp.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

final class WorkAlone {

    static final String OVERDUE = "Your task is overdue please update.";
    /** Timer seconds the staff member has to answer once the time is up. */
    private static final int GRACE = 60;
    /** Timer seconds between two heartbeats. */
    private static final int HEARTBEAT = 30;

    private final ScheduledExecutorService clock = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stand-in work-alone clock");
            t.setDaemon(true);
            return t;
        }
    });
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<String> received = new ArrayList<>();
    private volatile double secondsPerUnit = Double.parseDouble(System.getProperty("standin.secondsPerUnit", "1"));

    void setSecondsPerUnit(double seconds) {
        secondsPerUnit = seconds;
    }

    synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    boolean push(String aid, String text) {
        WebSocket ws = sockets.get(aid);
        return ws != null && ws.send(text);
    }

    synchronized WebSocketListener newListener() {
        Session s = new Session();
        sessions.add(s);
        return s;
    }

    synchronized void close() {
        for (Session s : sessions) {
            s.stop();
            if (s.heartbeat != null) {
                s.heartbeat.cancel(false);
            }
        }
        clock.shutdownNow();
    }

    private long tickMicros() {
        return Math.max(1000, Math.round(secondsPerUnit * 1000000));
    }

    private static String message(String type, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        if (data != null) {
            o.addProperty("data", data);
        }
        return o.toString();
    }

    /** One connection: its staff member, heartbeat and timer. */
    private final class Session extends WebSocketListener {
        private WebSocket ws;
        private String aid = "";
        private ScheduledFuture<?> heartbeat, countdown;
        private long left;
        private int grace;

        @Override
        public void onOpen(final WebSocket webSocket, Response response) {
            ws = webSocket;
            long every = HEARTBEAT * tickMicros();
            heartbeat = clock.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    webSocket.send(message("heartbeat", null));
                }
            }, every, every, TimeUnit.MICROSECONDS);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (WorkAlone.this) {
                received.add(text);
            }
            JsonObject m;
            try {
                m = new JsonParser().parse(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return;
            }
            String type = StandInServer.str(m, "type");
            if (type.equals("connect")) {
                aid = StandInServer.str(m, "aid");
                sockets.put(aid, webSocket);
            } else if (type.equals("activated")) {
                start(StandInServer.str(m, "timer"), StandInServer.str(m, "timeunit"));
            } else if (type.equals("cancel") || type.equals("reset")) {
                stop();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            ended();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            ended();
        }

        private void ended() {
            stop();
            if (heartbeat != null) {
                heartbeat.cancel(false);
            }
            sockets.remove(aid, ws);
        }

        private synchronized void start(String timer, String unit) {
            stop();
            long n;
            try {
                n = Long.parseLong(timer.trim());
            } catch (NumberFormatException e) {
                return;
            }
            if (n <= 0) {
                return;
            }
            left = n * (unit.toLowerCase(Locale.ROOT).startsWith("h") ? 3600 : 60);
            grace = GRACE;
            ws.send(message("counter", clockText(left)));
            countdown = clock.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, tickMicros(), tickMicros(), TimeUnit.MICROSECONDS);
        }

        private synchronized void tick() {
            if (countdown == null) {
                return;
            }
            if (left > 0) {
                left--;
                ws.send(left > 0 ? message("counter", clockText(left))
                        : message("overtimed", "Time is up! Please respond within " + grace + " seconds."));
                return;
            }
            grace--;
            if (grace > 0) {
                ws.send(message("overtimed", "Please respond within " + grace + " seconds."));
            } else {
                ws.send(message("overtimed", OVERDUE));
                stop();
            }
        }

        private synchronized void stop() {
            if (countdown != null) {
                countdown.cancel(false);
                countdown = null;
            }
        }
    }

    private static String clockText(long seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
