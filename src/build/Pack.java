// Resource packer: java src/build/Pack.java SRCDIR OUTDIR turns SRCDIR/res/*.txt and SRCDIR/text/*.txt into the jar-root resources.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Pack {
    /**
     * Paired by index with TEXT_SIZES: each language's block in the text output is padded to the
     * size at the same index, so a block starts at the sum of the sizes before it, e.g. fr at
     * 8430.
     */
    static final String[] LANGS = {"en", "fr", "de", "it", "es"};
    static final int[] TEXT_SIZES = {8430, 9686, 9602, 9635, 9490};

    /**
     * One output covering positions start (inclusive) to end (exclusive); data and used are
     * indexed by position minus start, and bytes never written stay zero.
     */
    static class Out {
        final int start, end;
        final byte[] data;
        final boolean[] used;

        Out(int start, int end) {
            this.start = start;
            this.end = end;
            data = new byte[end - start];
            used = new boolean[end - start];
        }
    }

    /**
     * Shared by all res files, so a later file can add to an output an earlier one declared, as
     * long as the bounds match; insertion order sets the order of writing.
     */
    static final Map<String, Out> outs = new LinkedHashMap<>();
    /**
     * Location prefix for error messages, set before each line is parsed.
     */
    static String where;

    static RuntimeException fail(String msg) {
        return new RuntimeException(where + ": " + msg);
    }

    /**
     * Accepts decimal, or hex after a "0x" prefix, as in 0x1f giving 31.
     */
    static long num(String s) {
        try {
            return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw fail("bad number " + s);
        }
    }

    /**
     * Checks the long against the inclusive range before narrowing; int and byte values allow up
     * to 0xffffffff or 255, which wrap into an int with the same low bits.
     */
    static int num(String s, long min, long max) {
        long v = num(s);
        if (v < min || v > max) throw fail("value " + s + " out of range");
        return (int) v;
    }

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]), dst = Paths.get(args[1]);
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(src.resolve("res"), "*.txt")) {
            ds.forEach(files::add);
        }
        // Sorting makes the order of files, and so which one reports a clash first, independent of
        // the directory listing.
        Collections.sort(files);
        for (Path f : files) {
            List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
            Out out = null;
            int pos = -1;
            for (int n = 0; n < lines.size(); n++) {
                where = f.getFileName() + ":" + (n + 1);
                String line = lines.get(n);
                int hash = line.indexOf('#');
                // Drops everything from '#' on and splits on runs of whitespace; a blank or
                // comment-only line leaves t[0] empty.
                String[] t = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
                if (t[0].isEmpty()) continue;
                if (t[0].equals("file")) {
                    // Syntax "file NAME START END", with END at least START; the write position
                    // restarts at START.
                    int s = num(t[2], 0, Integer.MAX_VALUE), e = num(t[3], s, Integer.MAX_VALUE);
                    out = outs.computeIfAbsent(t[1], k -> new Out(s, e));
                    if (out.start != s || out.end != e) throw fail("file " + t[1] + " declared with other bounds");
                    pos = s;
                    continue;
                }
                // "@POS" sets an absolute write position, alone on its line or before a directive
                // that then writes there.
                if (t[0].startsWith("@")) {
                    pos = num(t[0].substring(1), 0, Integer.MAX_VALUE);
                    if (t.length == 1) continue;
                    t = Arrays.copyOfRange(t, 1, t.length);
                }
                if (out == null) throw fail("data before any file line");
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                switch (t[0]) {
                    case "int":
                        for (int i = 1; i < t.length; i++) {
                            // Each value is written big-endian in four bytes; write keeps only the
                            // low 8 bits, so 0x12345678 gives 12 34 56 78.
                            int v = num(t[i], Integer.MIN_VALUE, 0xffffffffL);
                            b.write(v >> 24);
                            b.write(v >> 16);
                            b.write(v >> 8);
                            b.write(v);
                        }
                        break;
                    case "byte":
                        for (int i = 1; i < t.length; i++) b.write(num(t[i], -128, 255));
                        break;
                    case "fill":
                        // Syntax "fill COUNT BYTE".
                        int v = num(t[2], -128, 255);
                        for (int i = num(t[1], 0, 1 << 24); i > 0; i--) b.write(v);
                        break;
                    case "palette":
                        if (t.length > 257) throw fail("more than 256 colours");
                        for (int i = 1; i < t.length; i++) rgb(b, num("0x" + t[i], 0, 0xffffff));
                        // Pads to 256 entries of three bytes, so the block is always 768 bytes.
                        b.write(new byte[768 - b.size()]);
                        break;
                    case "png":
                        // Syntax "png W H RRGGBB SIZE", the colour in hex without 0x.
                        b.write(png(num(t[1], 1, 65535), num(t[2], 1, 65535), num("0x" + t[3], 0, 0xffffff), num(t[4], 0, 1 << 24)));
                        break;
                    case "midi":
                        // Syntax "midi SIZE NOTE...".
                        b.write(midi(num(t[1], 0, 1 << 20), Arrays.copyOfRange(t, 2, t.length)));
                        break;
                    default:
                        throw fail("unknown directive " + t[0]);
                }
                // Positions are absolute, so the whole write must fit between start and end of the
                // current output.
                if (pos < out.start || pos + b.size() > out.end) {
                    throw fail("write " + pos + ".." + (pos + b.size()) + " outside " + out.start + ".." + out.end);
                }
                byte[] bytes = b.toByteArray();
                for (int i = 0; i < bytes.length; i++) {
                    int at = pos - out.start + i;
                    // A byte position may be written once across all res files, so overlapping
                    // directives are reported instead of one replacing the other.
                    if (out.used[at]) throw fail("byte " + (pos + i) + " written twice");
                    out.used[at] = true;
                    out.data[at] = bytes[i];
                }
                pos += bytes.length;
            }
        }
        Files.createDirectories(dst);
        // Each output is written as its full end - start bytes, gaps included as zeros.
        for (Map.Entry<String, Out> e : outs.entrySet()) Files.write(dst.resolve(e.getKey()), e.getValue().data);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int l = 0; l < LANGS.length; l++) text.write(texts(src.resolve("text/" + LANGS[l] + ".txt"), TEXT_SIZES[l]));
        Files.write(dst.resolve("text"), text.toByteArray());
    }

    static byte[] texts(Path f, int size) throws IOException {
        // Ids 0 to 332; an id absent from the file, or a missing file, leaves an empty string.
        String[] s = new String[333];
        Arrays.fill(s, "");
        if (Files.exists(f)) {
            List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
            for (int n = 0; n < lines.size(); n++) {
                where = f.getFileName() + ":" + (n + 1);
                String line = lines.get(n);
                if (line.isBlank() || line.startsWith("#")) continue;
                int tab = line.indexOf('\t');
                if (tab < 0) throw fail("no TAB after the id");
                int id = num(line.substring(0, tab).trim(), 0, 332);
                if (!s[id].isEmpty()) throw fail("id " + id + " given twice");
                // Everything after the first tab is kept as is, leading spaces included.
                s[id] = line.substring(tab + 1);
            }
        }
        where = f.getFileName().toString();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // writeUTF puts a two-byte length before each string's modified UTF-8 bytes, so 333 empty
        // strings alone take 666 bytes; the rest of size is zero padding.
        for (String x : s) d.writeUTF(x);
        if (b.size() > size) throw fail(b.size() + " bytes, more than " + size);
        b.write(new byte[size - b.size()]);
        return b.toByteArray();
    }

    /**
     * Three bytes, red first; write keeps the low 8 bits of each shift.
     */
    static void rgb(ByteArrayOutputStream b, int c) {
        b.write(c >> 16);
        b.write(c >> 8);
        b.write(c);
    }

    /**
     * PNG chunk layout: data length, type, data, then a CRC-32 over type and data; an empty chunk
     * takes 12 bytes.
     */
    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /** A one-colour 8-bit paletted PNG, with a private ancillary chunk "paDd" to fill it out to size bytes. */
    static byte[] png(int w, int h, int colour, int size) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width and height as four-byte big-endian values whose top two bytes are zero, which the
        // 65535 limit allows; then bit depth 8, colour type 3 (palette), and zero compression,
        // filter and interlace.
        chunk(o, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        rgb(p, colour);
        chunk(o, "PLTE", p.toByteArray());
        Deflater z = new Deflater(9);
        // Each row is a zero filter byte plus w zero bytes, so every pixel takes palette entry 0,
        // the single colour.
        z.setInput(new byte[(w + 1) * h]);
        z.finish();
        // The output buffer is the raw size plus 64; the chunk takes only the count that the one
        // deflate call returns.
        byte[] buf = new byte[(w + 1) * h + 64];
        chunk(o, "IDAT", Arrays.copyOf(buf, z.deflate(buf)));
        // The 12 reserved here are the IEND chunk. A paDd chunk itself costs 12 bytes, so pad must
        // be 0 or at least 12: with 88 bytes so far and size 120, pad is 20 and paDd carries 8
        // data bytes.
        int pad = size - b.size() - 12;
        if (pad != 0) {
            if (pad < 12) throw fail("a " + w + "x" + h + " PNG is " + (b.size() + 12) + " bytes: size must be that or at least 12 more");
            chunk(o, "paDd", new byte[pad - 12]);
        }
        chunk(o, "IEND", new byte[0]);
        return b.toByteArray();
    }

    /** A type-0 MIDI file playing the notes (quarter-second each), filled out to size bytes with text meta events. */
    static byte[] midi(int size, String[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (String s : notes) {
            int note = num(s, 0, 127);
            // Per note: note-on at delta 0 with velocity 100, then note-off 48 ticks later; at 96
            // ticks a quarter note and the default tempo of 120 quarter notes a minute, that is a
            // quarter second.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        // 22 bytes of MThd and MTrk headers and 4 of end-of-track; each text event costs 4 bytes
        // plus its text, so 1 to 3 spare bytes cannot be filled.
        int pad = size - 22 - track.size() - 4;
        if (pad < 0 || pad > 0 && pad < 4) throw fail("MIDI of " + notes.length + " notes cannot be " + size + " bytes");
        while (pad > 0) {
            // Text length stays at most 127 so it fits the single length byte written for it.
            int len = Math.min(pad, 131) - 4;
            // Avoids leaving 1 to 3 bytes: with pad 133, len 127 would leave 2, so len drops to
            // 123, leaving 6 for a last event of 2 spaces.
            if (pad - len - 4 > 0 && pad - len - 4 < 4) len -= 4;
            track.write(new byte[] {0, (byte) 0xff, 1, (byte) len});
            for (int i = 0; i < len; i++) track.write(' ');
            pad -= len + 4;
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("MThd");
        o.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(track.size());
        track.writeTo(o);
        return b.toByteArray();
    }
}
