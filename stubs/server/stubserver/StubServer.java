package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

/**
 * Stand-in for the Belravan server, which is not part of this app: a MockWebServer on loopback
 * whose Dispatcher serves the endpoints that the app calls and keeps their state in memory. It
 * prints one line for each request it handles.
 *
 * Start: StubServer [port [files folder [access token [refresh token]]]]
 */
public class StubServer extends Dispatcher {

    private final MockWebServer mServer = new MockWebServer();
    private final File mFiles;
    private volatile String mAccessToken;
    private final String mRefreshToken;
    private int mTokenCount;

    /** "question profile group feed" and "answer profile group feed answer". */
    public final Set<String> bookmarks = ConcurrentHashMap.newKeySet();
    /** The same keys as bookmarks, to "up" or "down". */
    public final Map<String, String> votes = new ConcurrentHashMap<>();
    /** The fields of each session event. */
    public final List<Map<String, String>> sessionEvents = new CopyOnWriteArrayList<>();
    /** "account: line" for each pushed log line. */
    public final List<String> logLines = new CopyOnWriteArrayList<>();
    /** Accounts whose messaging socket is open, and every open and close seen. */
    public final Set<String> openSockets = ConcurrentHashMap.newKeySet();
    public final List<String> socketEvents = new CopyOnWriteArrayList<>();

    public StubServer(File files, String accessToken, String refreshToken) {
        mFiles = files;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mServer.setDispatcher(this);
    }

    /** Returns the server address, ending with "/". */
    public String start(int port) throws IOException {
        mServer.start(InetAddress.getLoopbackAddress(), port);
        return mServer.url("/").toString();
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath().substring(1);
        Map<String, String> form = parseForm(request.getBody().readUtf8());
        MockResponse response = handle(path, request, form);
        System.out.println("stub: " + request.getMethod() + " /" + path + " " + form.toString().replace("\n", " | ") + " -> "
                + (response.getWebSocketListener() != null ? "websocket" : response.getStatus()));
        return response;
    }

    private MockResponse handle(String path, RecordedRequest request, Map<String, String> form) {
        if (path.startsWith("feed/")) {
            return feed(path, request.getHeader("Authorization"), form);
        }
        if (path.startsWith("files/")) {
            return file(path.substring("files/".length()));
        }
        switch (path) {
            case "session/event":
                sessionEvents.add(form);
                return ok("{}");
            case "auth/refresh":
                if (!mRefreshToken.equals(form.get("refresh_token"))) {
                    return error(401, "Refresh token refused");
                }
                synchronized (this) {
                    mAccessToken = "access-" + (++mTokenCount);
                }
                return ok("{\"access_token\":\"" + mAccessToken + "\"}");
            case "logs":
                for (String line : form.getOrDefault("line", "").split("\n")) {
                    logLines.add(form.get("account_id") + ": " + line);
                }
                return ok("{}");
            case "messaging":
                return messaging(request.getRequestUrl().queryParameter("account_id"));
            default:
                return error(404, "No such endpoint");
        }
    }

    /** feed/{question|answer}/{bookmark|bookmark/remove|upvote|downvote} */
    private MockResponse feed(String path, String accessToken, Map<String, String> form) {
        if (accessToken == null || !accessToken.equals(mAccessToken)) {
            return error(401, "Access token expired");
        }
        String[] parts = path.split("/", 3);
        if (parts.length < 3) {
            return error(404, "No such endpoint");
        }
        String entry = parts[1];
        for (String field : parts[1].equals("answer") ? new String[]{"profile_id", "group_id", "feed_id", "answer_id"}
                : new String[]{"profile_id", "group_id", "feed_id"}) {
            if (form.get(field) == null) {
                return error(400, "Missing " + field);
            }
            entry += " " + form.get(field);
        }
        switch (parts[2]) {
            case "bookmark":
                bookmarks.add(entry);
                return ok("{}");
            case "bookmark/remove":
                bookmarks.remove(entry);
                return ok("{}");
            case "upvote":
                votes.put(entry, "up");
                return ok("{}");
            case "downvote":
                votes.put(entry, "down");
                return ok("{}");
            default:
                return error(404, "No such endpoint");
        }
    }

    private MockResponse file(String name) {
        File file = new File(mFiles, name);
        try {
            if (!file.getCanonicalPath().startsWith(mFiles.getCanonicalPath() + File.separator) || !file.isFile()) {
                return error(404, "No such file");
            }
            Buffer body = new Buffer();
            body.writeAll(Okio.source(file));
            return new MockResponse().setBody(body);
        } catch (IOException e) {
            return error(500, e.getMessage());
        }
    }

    private MockResponse messaging(final String accountId) {
        if (accountId == null) {
            return error(400, "Missing account_id");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                openSockets.add(accountId);
                socketEvents.add("open " + accountId);
                System.out.println("stub: messaging socket of " + accountId + " open");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
                closed(accountId);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                closed(accountId);
            }
        });
    }

    private void closed(String accountId) {
        if (openSockets.remove(accountId)) {
            socketEvents.add("closed " + accountId);
            System.out.println("stub: messaging socket of " + accountId + " closed");
        }
    }

    /** Form fields; a repeated field's values are joined with "\n". */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                String name = URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                form.merge(name, value, (a, b) -> a + "\n" + b);
            }
        }
        return form;
    }

    private static MockResponse ok(String json) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json);
    }

    private static MockResponse error(int code, String message) {
        return new MockResponse().setResponseCode(code).setBody(message);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File files = new File(args.length > 1 ? args[1] : ".");
        StubServer stub = new StubServer(files, args.length > 2 ? args[2] : "access-token",
                args.length > 3 ? args[3] : "refresh-token");
        System.out.println("stub: serving on " + stub.start(port) + ", files from " + files.getCanonicalPath());
        Thread.currentThread().join();
    }
}
