/*
 * Turns a form's entries, and for multipart its picked files, into a request body paired with its
 * Content-Type. body normalizes the enctype through enctype, then passes to urlencoded, plain or
 * multipart; all three pass names and values through crlf, and urlencoded and multipart encode
 * characters through encode, which writes a decimal reference for any character the charset lacks.
 * charset chooses the Charset that callers pass in. multipart keeps file contents out of memory by
 * collecting fixed byte chunks and PickedFile references, which open streams in order only when
 * the body is read. Apart from the random boundary made on each multipart call, nothing is shared
 * between calls.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.embed.PickedFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Encodes form submissions into request bodies: the three enctypes, the
 * charset, line-break normalization, the multipart boundary and file parts.
 *
 * <p>Each value is encoded in the charset the form declared; line breaks
 * (CR, LF, CRLF) become CRLF; characters the charset can't represent
 * encode as decimal numeric references. Punctuation is percent-encoded
 * for urlencoded bodies, escaped as <code>%0D %0A %22</code> in multipart
 * names and filenames, and left as is for text/plain.
 */
final class FormEncoder {
    /**
     * Static methods only; never instantiated.
     */
    private FormEncoder() {
    }

    /** An encoded body and the Content-Type it goes with. */
    record Body(dev.calbevel.armaweave.embed.Body body, String contentType) {
        /**
         * Wraps an in-memory byte array. It serves urlencoded and text/plain bodies, and multipart
         * bodies that end up with no file part.
         */
        Body(byte[] bytes, String contentType) {
            this(dev.calbevel.armaweave.embed.Body.of(bytes), contentType);
        }

        /**
         * The embed Body's IOException is rethrown unchecked, so callers of this accessor need no
         * throws clause.
         */
        byte[] bytes() {
            try {
                return body.bytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The charset of the form data: the first listed label the runtime
     * supports. Unknown and blank labels are ignored; UTF-8 if none fits.
     */
    static Charset charset(String acceptCharset) {
        // Null is treated like an empty list, which falls through to UTF-8.
        String s = acceptCharset == null ? "" : acceptCharset;
        int i = 0;
        int n = s.length();
        while (i < n) {
            // Commas and whitespace both separate labels, and runs of them are skipped, so " ,,
            // utf-8" behaves like "utf-8".
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            int from = i;
            // A label runs up to the next comma or whitespace. Example: for "foo, ISO-8859-1
            // utf-8", foo is unsupported and skipped, and ISO-8859-1 is returned without looking
            // at utf-8.
            while (i < n && s.charAt(i) != ',' && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            // After the separators are skipped, i can equal from only at the end of the string, so
            // this continue just re-tests the loop condition and leaves the loop.
            if (i == from) {
                continue;
            }
            String label = s.substring(from, i);
            try {
                // isSupported throws IllegalCharsetNameException, a subclass of
                // IllegalArgumentException, for labels with characters a charset name can't have.
                if (Charset.isSupported(label)) {
                    return Charset.forName(label);
                }
            } catch (IllegalArgumentException ignored) {
                // an invalid label names nothing; the next one may
            }
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * The form's enctype, trimmed and compared case-insensitively:
     * multipart/form-data or text/plain, anything else is urlencoded.
     */
    static String enctype(String s) {
        // strip and root-locale lowercasing make " Multipart/Form-Data " match, independent of the
        // default locale. The canonical lowercase result is what body's switch compares against.
        String e = s == null ? "" : s.strip().toLowerCase(Locale.ROOT);
        return e.equals("multipart/form-data") || e.equals("text/plain") ? e : "application/x-www-form-urlencoded";
    }

    /**
     * application/x-www-form-urlencoded: letters, digits and <code>*-._</code>
     * stay, spaces become <code>+</code>, every other byte is percent-encoded.
     */
    static String urlencoded(List<FormEntry> entries, Charset cs) {
        // Pairs are joined by & in list order, and duplicate names stay as separate pairs; an
        // empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (FormEntry e : entries) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // crlf runs before percent-encoding, so a lone LF in a value comes out as %0D%0A.
            percent(sb, crlf(e.name()), cs);
            sb.append('=');
            percent(sb, crlf(e.value()), cs);
        }
        return sb.toString();
    }

    /**
     * Works on encoded bytes, not chars, so each byte of a multibyte character is escaped
     * separately. Example: é is %C3%A9 in UTF-8 but %E9 in ISO-8859-1. An unmappable character
     * arrives as a reference whose punctuation is escaped too: U+2603 in ISO-8859-1 becomes
     * &#9731; and then %26%239731%3B.
     */
    private static void percent(StringBuilder sb, String s, Charset cs) {
        for (byte b : encode(s, cs)) {
            // Masking turns Java's signed byte into 0 to 255, so bytes above 0x7F don't go
            // negative in the range tests or the nibble shift.
            int c = b & 0xff;
            // Space is tested before the unreserved set, so it becomes + rather than %20.
            if (c == ' ') {
                sb.append('+');
            } else if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || c == '*' || c == '-' || c == '.' || c == '_') {
                sb.append((char) c);
            } else {
                // Two hex digits from the high and low nibble; forDigit yields lowercase letters,
                // hence toUpperCase. Example: byte 0x2F gives %2F.
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
    }

    /** Line breaks to CRLF, all three forms: CR, LF, and existing CRLF to CRLF. */
    static String crlf(String s) {
        // Null becomes an empty string, so a missing name or value encodes as empty instead of
        // failing.
        if (s == null) {
            return "";
        }
        // With no CR or LF the same string is returned without copying.
        if (s.indexOf('\r') < 0 && s.indexOf('\n') < 0) {
            return s;
        }
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A CR swallows an LF right after it, so an existing CRLF stays one break rather than
            // two. Example: "a\r\nb\nc\rd" becomes "a\r\nb\r\nc\r\nd".
            if (c == '\r') {
                out.append("\r\n");
                if (i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                    i++;
                }
            } else if (c == '\n') {
                out.append("\r\n");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Encodes in the declared charset, unmappable code points as decimal
     * numeric references. Surrogate pairs encode as their full code
     * point, so astral values get one reference, not two mangled halves.
     */
    static byte[] encode(String s, Charset cs) {
        // A new encoder for each call, because a CharsetEncoder keeps state between uses. REPORT
        // makes unmappable and malformed input throw, so the catch below can write a reference
        // instead.
        CharsetEncoder enc = cs.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One code point at a time, so a failure affects only that character. An unpaired
        // surrogate comes back from codePointAt as its own value, is malformed, and is written as
        // a reference of that value.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            try {
                // The returned buffer is flipped and its backing array may be longer than its
                // content, so the write is bounded by arrayOffset and remaining.
                ByteBuffer b = enc.encode(CharBuffer.wrap(Character.toString(cp)));
                out.write(b.array(), b.arrayOffset(), b.remaining());
            } catch (CharacterCodingException x) {
                // Example: U+1F600 in ISO-8859-1 becomes the ASCII bytes of &#128512;, one
                // reference for the whole surrogate pair.
                byte[] ref = ("&#" + cp + ";").getBytes(StandardCharsets.US_ASCII);
                out.write(ref, 0, ref.length);
            }
        }
        return out.toByteArray();
    }

    /** The body for the given enctype, with its Content-Type. */
    static Body body(String enctype, List<FormEntry> entries, Charset cs, List<Object> files) {
        // The enctype is normalized again here, so a raw form attribute may be passed. The
        // multipart boundary joins a fixed prefix with nanoTime and a random long in hex, so it
        // differs on each call.
        return switch (enctype(enctype)) {
            case "multipart/form-data" ->
                    multipart(entries, cs, files, "----ArmaWeaveFormBoundary"
                            + Long.toHexString(System.nanoTime())
                            + Long.toHexString(new Random().nextLong()));
            // getBytes substitutes the charset's replacement for unmappable characters, not the
            // numeric references encode writes. The charset name goes into the Content-Type.
            case "text/plain" -> new Body(plain(entries).getBytes(cs),
                    "text/plain;charset=" + cs.name());
            // After percent-encoding the string is all ASCII, so US-ASCII bytes match it exactly,
            // and the type carries no charset.
            default -> new Body(urlencoded(entries, cs).getBytes(StandardCharsets.US_ASCII),
                    "application/x-www-form-urlencoded");
        };
    }

    /** text/plain: no percent-encoding or escaping, just the CRLF normalization. */
    static String plain(List<FormEntry> entries) {
        // Every pair ends with CRLF, the last one included.
        StringBuilder sb = new StringBuilder();
        for (FormEntry e : entries) {
            sb.append(crlf(e.name())).append('=').append(crlf(e.value())).append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Each entry is a part opened by --boundary and CRLF and closed by CRLF, and the body ends
     * with --boundary--. Example: a text field, then a 10-byte file: the N header bytes before the
     * file give length N, the file makes it N+10, and the M closing bytes give a total of N+10+M.
     */
    static Body multipart(List<FormEntry> entries, Charset cs, List<Object> files, String boundary) {
        // Fixed bytes stay in memory; a file part stays a reference to the
        // picked file and is streamed. The total length is -1 once any
        // file's size is unknown.
        List<Object> parts = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Counts bytes already moved into parts plus known file sizes; once -1 it stays -1.
        long length = 0;
        // Advances for every file entry, whether or not a picked file exists, so later fields
        // still line up with their own files.
        int file = 0;
        for (FormEntry e : entries) {
            put(out, "--" + boundary + "\r\n", cs);
            if (e.file()) {
                // each file field claims the next picked file in order; a
                // missing one leaves the part without content
                Object picked = files != null && file < files.size() ? files.get(file) : null;
                file++;
                // A non-PickedFile element, or null, gets application/octet-stream and no content.
                String type = picked instanceof PickedFile f && f.type() != null
                        ? f.type() : "application/octet-stream";
                put(out, "Content-Disposition: form-data; name=\"" + escape(e.name())
                        + "\"; filename=\"" + escape(e.value()) + "\"\r\n", cs);
                put(out, "Content-Type: " + type + "\r\n\r\n", cs);
                if (picked instanceof PickedFile f) {
                    // The pending header bytes move into parts before the file reference, so the
                    // parts keep wire order and out starts the next chunk empty.
                    length = length < 0 ? -1 : length + out.size();
                    parts.add(out.toByteArray());
                    out.reset();
                    parts.add(f);
                    // A negative size means unknown and makes the total -1 for good.
                    length = length >= 0 && f.size() >= 0 ? length + f.size() : -1;
                }
            } else {
                put(out, "Content-Disposition: form-data; name=\"" + escape(e.name()) + "\"\r\n\r\n", cs);
                // Text values are CRLF-normalized, then encoded with numeric references for
                // unmappable characters.
                out.writeBytes(encode(crlf(e.value()), cs));
            }
            put(out, "\r\n", cs);
        }
        put(out, "--" + boundary + "--\r\n", cs);
        parts.add(out.toByteArray());
        // The closing chunk is still counted from out, since it went into parts without being
        // reset.
        long total = length < 0 ? -1 : length + out.size();
        String contentType = "multipart/form-data; boundary=" + boundary;
        // With no file content the body is a single byte array, returned as a plain in-memory
        // body.
        if (parts.size() == 1) {
            return new Body((byte[]) parts.get(0), contentType);
        }
        // An immutable copy; each open builds a fresh iterator over it, so the body can be read
        // again from the first part.
        List<Object> fixed = List.copyOf(parts);
        return new Body(dev.calbevel.armaweave.embed.Body.of(() -> open(fixed), total), contentType);
    }

    /** Streams the parts in order, opening each file as the reader reaches it. */
    private static InputStream open(List<Object> parts) {
        // SequenceInputStream takes the first part at once and each later part only when the one
        // before is exhausted, closing each as it moves on, so files are opened one at a time.
        Iterator<Object> it = parts.iterator();
        return new SequenceInputStream(new Enumeration<>() {
            @Override
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            @Override
            public InputStream nextElement() {
                Object part = it.next();
                if (part instanceof byte[] bytes) {
                    return new ByteArrayInputStream(bytes);
                }
                // multipart adds only byte arrays and PickedFiles, so anything else here is a
                // PickedFile.
                PickedFile f = (PickedFile) part;
                try {
                    return f.open();
                } catch (IOException | RuntimeException e) {
                    // a file that can't be opened fails the read when the
                    // reader reaches its part
                    return new FailedStream(new IOException(
                            "A form's file " + f.name() + " could not be read", e));
                }
            }
        });
    }

    /**
     * Holds an open failure until the first read; InputStream's bulk reads start by calling
     * read(), so they throw it too.
     */
    private static final class FailedStream extends InputStream {
        private final IOException why;

        FailedStream(IOException why) {
            this.why = why;
        }

        @Override
        public int read() throws IOException {
            throw why;
        }
    }

    /**
     * Boundaries and headers are encoded in the form charset like the values.
     */
    private static void put(ByteArrayOutputStream out, String s, Charset cs) {
        out.writeBytes(encode(s, cs));
    }

    /**
     * After CRLF normalization, CR, LF and double quote become %0D, %0A and %22, so a name or
     * filename can't end its quoted header value or begin a new header line. Other characters pass
     * through for put to encode.
     */
    private static String escape(String s) {
        String c = crlf(s);
        StringBuilder out = new StringBuilder(c.length());
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if (ch == '\r') {
                out.append("%0D");
            } else if (ch == '\n') {
                out.append("%0A");
            } else if (ch == '"') {
                out.append("%22");
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
