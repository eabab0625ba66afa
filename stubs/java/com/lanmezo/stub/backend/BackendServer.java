/*
 * Stand-in for the product's backend HTTP API (https://api.vendor.example/api/ and its PPR/QUALIF
 * twins), which can't be had. A small in-memory HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) serving only the endpoints the app's Retrofit interfaces call
 * (Endpoints), answering each from the data it holds and was sent (BackendData), and recording
 * every request (RecordedRequest). The app reaches it through the setting api_base_url (prefs
 * "universal_settings") set to baseUrl().
 */
package com.lanmezo.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tests start one with {@link #start()}, point the app at {@link #baseUrl()}, seed or change
 * {@link #data()}, and read what the app sent through {@link #requests}, {@link #lastRequest} and
 * {@link #awaitRequests}. Paths given to these are relative to the base URL, without the query;
 * a "*" segment matches any one segment ("v2/pincodes/*"), a null method any method.
 */
public final class BackendServer {

    private static final String BASE_PATH = "/api/";

    private final HttpServer server;
    private final ExecutorService executor;
    private final BackendData data;
    private final Endpoints endpoints;
    private final List<RecordedRequest> log = new ArrayList<>();

    private BackendServer(int port) throws IOException {
        // Without it the JDK server waits on Nagle's algorithm for every kept-alive answer.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        data = new BackendData("http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH);
        data.seed();
        endpoints = new Endpoints(data);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server with the seeded data (see BackendData.seed) on a free port.
     */
    public static BackendServer start() throws IOException {
        return start(0);
    }

    /**
     * Starts a server with the seeded data on the port (0 for a free one).
     */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    /**
     * "http://127.0.0.1:PORT/api/", the value for the app's api_base_url setting.
     */
    public String baseUrl() {
        return data.baseUrl();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public BackendData data() {
        return data;
    }

    /**
     * All requests received, in order.
     */
    public List<RecordedRequest> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /**
     * The requests with that method (null for any) and path pattern, in order.
     */
    public List<RecordedRequest> requests(String method, String path) {
        List<RecordedRequest> result = new ArrayList<>();
        for (RecordedRequest request : requests()) {
            if ((method == null || method.equals(request.method()))
                    && Endpoints.match(path, request.path()) != null) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * The latest matching request, or null.
     */
    public RecordedRequest lastRequest(String method, String path) {
        List<RecordedRequest> matching = requests(method, path);
        return matching.isEmpty() ? null : matching.get(matching.size() - 1);
    }

    /**
     * Waits until count matching requests have been answered (a request is logged once its
     * answer is ready, just before it is written).
     *
     * @return the matching requests, or null on timeout
     */
    public List<RecordedRequest> awaitRequests(String method, String path, int count, long timeoutMillis)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (log) {
            while (true) {
                List<RecordedRequest> matching = requests(method, path);
                if (matching.size() >= count) {
                    return matching;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                log.wait(left);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String fullPath = uri.getPath();
            boolean api = fullPath.startsWith(BASE_PATH);
            RecordedRequest request = new RecordedRequest(exchange.getRequestMethod(),
                    api ? fullPath.substring(BASE_PATH.length()) : fullPath, uri.getRawQuery(),
                    exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes());
            Endpoints.Answer answer = api ? endpoints.handle(request)
                    : Endpoints.error(404, "outside " + BASE_PATH);
            byte[] body = answer.body == null ? new byte[0] : answer.body.getBytes(StandardCharsets.UTF_8);
            request.setResponse(answer.status, answer.body == null ? "" : answer.body);
            synchronized (log) {
                log.add(request);
                log.notifyAll();
            }
            if (answer.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", answer.contentType + "; charset=utf-8");
            }
            exchange.sendResponseHeaders(answer.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Runs the stand-in on the port given (default 8080) until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in at " + server.baseUrl());
        Thread.currentThread().join();
    }
}
