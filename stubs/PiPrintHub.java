/*
 * Stand-in for the PiPrint hub, the Raspberry Pi server that drives CUPS printers and wakes or shuts
 * down a PC. It prints nothing and sends no packet: it keeps two printers, the jobs it is sent and a
 * PC's power state, and answers the requests of PiPrintApiClient, refusing a wrong API key.
 * Run: java stubs/PiPrintHub.java PORT API_KEY (it listens on 127.0.0.1).
 */
package com.example.piprint.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringJoiner;

public class PiPrintHub {
    public final List<Map<String, Object>> printers = List.of(
            printer("Office_Laser", "Office Laser", "USB on the Pi", "idle", true, false, true),
            printer("Photo_Inkjet", "Photo Inkjet", "Ethernet (eth0)", "printing", false, true, false));
    public final List<Map<String, Object>> jobs = new ArrayList<>();
    public final Map<String, Object> pc = new LinkedHashMap<>(Map.of(
            "name", "Studio PC", "host", "studio-pc.local", "mac_addresses", List.of("D8:BB:C1:00:00:01", "D8:BB:C1:00:00:02")));
    private final String apiKey;
    private final HttpServer server;

    public PiPrintHub(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        setPower(false);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("PiPrint hub stand-in at " + new PiPrintHub(Integer.parseInt(args[0]), args[1]).url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers 401 to a wrong API key and 404 to an unknown request, printer or job, with an `error` text. */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 401;
        Object answer = Map.of("error", "Invalid API key");
        if (apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            try {
                answer = answer(exchange);
                code = 200;
            } catch (NoSuchElementException e) {
                code = 404;
                answer = Map.of("error", e.getMessage());
            }
        }
        byte[] body = json(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Object answer(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, Object> job = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            job.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        switch (route) {
            case "GET /api/printers": return Map.of("printers", printers);
            case "GET /api/jobs": return Map.of("jobs", jobs);
            case "GET /api/pc/status": return pc;
            case "POST /api/test-page":
                job.put("title", "PiPrint Test Page");
                return addJob(job);
            case "POST /api/print":
                job.put("bytes", exchange.getRequestBody().readAllBytes().length);
                return addJob(job);
            case "POST /api/pc/wake":
            case "POST /api/pc/shutdown":
                boolean wake = route.endsWith("wake");
                setPower(wake);
                return Map.of("ok", true, "action", wake ? "wake" : "shutdown", "power_state", pc.get("power_state"),
                        "message", wake ? "Magic packets sent" : "Shutdown sent",
                        "packets_sent", wake ? ((List<?>) pc.get("mac_addresses")).size() : 0);
        }
        for (Map<String, Object> queued : jobs) {
            if (route.equals("POST /api/jobs/" + queued.get("job_id") + "/cancel")) {
                queued.put("status", "cancelled");
                return queued;
            }
        }
        throw new NoSuchElementException("Unknown request: " + route);
    }

    /** Queues a job on its printer; "default" or no printer id means the default printer. */
    private Map<String, Object> addJob(Map<String, Object> job) {
        Object id = job.getOrDefault("printer_id", "default");
        Map<String, Object> printer = printers.stream()
                .filter(p -> p.get("id").equals(id) || id.equals("default") && p.get("is_default").equals(true))
                .findFirst().orElseThrow(() -> new NoSuchElementException("Unknown printer: " + id));
        job.put("job_id", String.valueOf(jobs.size() + 1));
        job.put("printer_id", printer.get("id"));
        job.put("status", "queued");
        job.put("copies", Integer.parseInt((String) job.getOrDefault("copies", "1")));
        job.put("created_at", Instant.now().toString());
        job.put("message", "Queued on " + printer.get("name"));
        jobs.add(job);
        return job;
    }

    private void setPower(boolean on) {
        pc.put("online", on);
        pc.put("power_state", on ? "online" : "offline");
        pc.put("latency_ms", on ? 1.5 : null);
        pc.put("message", on ? "" : "No answer to ping");
    }

    private static Map<String, Object> printer(String id, String name, String location, String status,
            boolean isDefault, boolean color, boolean duplex) {
        return Map.of("id", id, "name", name, "location", location, "status", status,
                "is_default", isDefault, "color_supported", color, "duplex_supported", duplex);
    }

    static String json(Object value) {
        StringJoiner out = new StringJoiner(",", value instanceof Map ? "{" : "[", value instanceof Map ? "}" : "]");
        if (value instanceof Map<?, ?> map) map.forEach((k, v) -> out.add(json(k) + ":" + json(v)));
        else if (value instanceof List<?> list) list.forEach(v -> out.add(json(v)));
        else if (value instanceof String text) return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        else return String.valueOf(value);
        return out.toString();
    }
}
