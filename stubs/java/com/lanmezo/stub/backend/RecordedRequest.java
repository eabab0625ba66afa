/*
 * Part of the stand-in for the product's backend HTTP API (see BackendServer): one request as the
 * stand-in received and answered it, kept so that tests can look at what the app sent.
 */
package com.lanmezo.stub.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The path is relative to the base URL ("v2/identity", without the query). A multipart body is
 * also split into its parts.
 */
public final class RecordedRequest {

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final String method;
    private final String path;
    private final String query;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private final List<Part> parts;
    private int status;
    private String responseBody;

    RecordedRequest(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        this.headers.putAll(headers);
        this.body = body;
        this.parts = parseParts(header("Content-Type"), body);
    }

    public String method() {
        return method;
    }

    public String path() {
        return path;
    }

    /**
     * The raw query, or null.
     */
    public String query() {
        return query;
    }

    /**
     * The decoded value of the first query parameter with that name, or null.
     */
    public String queryParameter(String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (decode(key).equals(name)) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    /**
     * The first value of the header (any case), or null.
     */
    public String header(String name) {
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public byte[] body() {
        return body.clone();
    }

    public String bodyString() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body read as JSON (Maps, Lists, Long/Double, String, Boolean), or null when empty.
     */
    public Object json() {
        try {
            return Json.parse(bodyString());
        } catch (IOException e) {
            throw new IllegalStateException("body is not JSON: " + bodyString(), e);
        }
    }

    /**
     * The first part with that form name, or null.
     */
    public Part part(String name) {
        for (Part part : parts) {
            if (name.equals(part.name)) {
                return part;
            }
        }
        return null;
    }

    /**
     * The status the stand-in answered with.
     */
    public int status() {
        return status;
    }

    /**
     * The body the stand-in answered with ("" for none).
     */
    public String responseBody() {
        return responseBody;
    }

    void setResponse(int status, String responseBody) {
        this.status = status;
        this.responseBody = responseBody;
    }

    @Override
    public String toString() {
        return method + " " + path + (query != null ? "?" + query : "") + " -> " + status;
    }

    private static String decode(String text) {
        try {
            return java.net.URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Splits a multipart body on its boundary. Each part's headers give its form name, file name
     * and content type.
     */
    private static List<Part> parseParts(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            return parts;
        }
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!boundary.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headersEnd = indexOf(body, headerEnd, start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                break;
            }
            String partType = null;
            String name = null;
            String filename = null;
            String head = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equalsIgnoreCase("Content-Type")) {
                    partType = value;
                } else if (key.equalsIgnoreCase("Content-Disposition")) {
                    Matcher m = NAME.matcher(value);
                    name = m.find() ? m.group(1) : null;
                    m = FILENAME.matcher(value);
                    filename = m.find() ? m.group(1) : null;
                }
            }
            // The part ends before the CRLF that precedes the next delimiter.
            int end = Math.max(headersEnd + 4, next - 2);
            byte[] content = new byte[end - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.add(new Part(name, filename, partType, content));
            position = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * One part of a multipart body.
     */
    public static final class Part {
        private final String name;
        private final String filename;
        private final String contentType;
        private final byte[] body;

        Part(String name, String filename, String contentType, byte[] body) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.body = body;
        }

        public String name() {
            return name;
        }

        /**
         * Null when the part carries no file name.
         */
        public String filename() {
            return filename;
        }

        public String contentType() {
            return contentType;
        }

        public byte[] body() {
            return body.clone();
        }

        public String bodyString() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
