// Stand-in for the platform calendar's iCalendar writer (no registry serves it): one RFC 5545
// content line per call, NAME;PARAM...:VALUE, text values escaped, folded at 75 octets, CRLF.
package com.motorola.blur.calendar.sync.activesync.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class ICalBuilder {

    private static final int MAX_OCTETS = 75;

    private final OutputStream mOut;

    public ICalBuilder(OutputStream out) {
        mOut = out;
    }

    public void appendProperty(String name, String value, String[] params) {
        StringBuilder line = new StringBuilder(name);
        for (String param : params) {
            line.append(';').append(param);
        }
        line.append(':').append(escape(value));
        try {
            writeFolded(line.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String escape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case ';': sb.append("\\;"); break;
                case ',': sb.append("\\,"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Breaks the line before any character that would take it past 75 octets. */
    private void writeFolded(String line) throws IOException {
        int octets = 0;
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            byte[] bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
            if (octets + bytes.length > MAX_OCTETS) {
                mOut.write(new byte[] {'\r', '\n', ' '});
                octets = 1;
            }
            mOut.write(bytes);
            octets += bytes.length;
            i += Character.charCount(cp);
        }
        mOut.write(new byte[] {'\r', '\n'});
    }
}
