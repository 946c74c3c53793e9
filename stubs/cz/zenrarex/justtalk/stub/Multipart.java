/*
 * Splits a multipart/form-data body at its boundary into a map from each part's
 * Content-Disposition name to its raw bytes, dropping the line break before each delimiter; other
 * content types give an empty map.
 */
package cz.zenrarex.justtalk.stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the app's backend API server: reads a multipart/form-data request
 * body into its parts, byte-exact, keyed by field name (file parts are told apart by name only).
 */
final class Multipart {
    final Map<String, byte[]> parts = new HashMap<>();

    static Multipart parse(String contentType, byte[] body) {
        Multipart m = new Multipart();
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (!type.startsWith("multipart/form-data")) {
            return m;
        }
        String boundary = param(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) {
            throw new IllegalArgumentException("multipart body without boundary");
        }
        byte[] dash = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, dash, 0);
        while (pos >= 0) {
            int p = pos + dash.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') {
                break; // closing delimiter
            }
            p = nextLine(body, p);
            String disposition = null;
            // Header lines up to the first empty one.
            while (p < body.length) {
                int end = nextLine(body, p);
                String line = new String(body, p, end - p, StandardCharsets.UTF_8).trim();
                p = end;
                if (line.isEmpty()) break;
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) disposition = line;
            }
            int next = indexOf(body, delimiter, Math.max(p - 1, 0));
            if (next < 0) break; // truncated body
            int end = next > p && body[next - 1] == '\r' ? next - 1 : next;
            String name = disposition == null ? null : param(disposition, "name");
            if (name != null) {
                // A repeated field name keeps only its last part, though multipart/form-data
                // allows a name to repeat.
                m.parts.put(name, Arrays.copyOfRange(body, p, Math.max(p, end)));
            }
            pos = next + 1;
        }
        return m;
    }

    /** A value of a header parameter such as boundary=x or name="x". */
    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            int eq = piece.indexOf('=');
            if (eq < 0 || !piece.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String value = piece.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            return value;
        }
        return null;
    }

    private static int nextLine(byte[] body, int from) {
        for (int i = from; i < body.length; i++) {
            if (body[i] == '\n') return i + 1;
        }
        return body.length;
    }

    private static int indexOf(byte[] body, byte[] what, int from) {
        outer:
        for (int i = from; i <= body.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (body[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
