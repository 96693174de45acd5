package com.teldazo.kisahmotivasihidup;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Artist, album and year read from an audio file's ID3 tag: ID3v2.3/2.4 text frames at the start,
 * else the ID3v1 tag in the last 128 bytes.
 */
public final class AudioInfo {
    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    private String artist;
    private String album;
    private String year;

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /**
     * Reads the tag of a file of the given length (-1 when unknown) from its first byte; null
     * when it has neither an ID3v2.3/2.4 tag nor, with the length known, an ID3v1 tag.
     */
    static AudioInfo read(InputStream in, long length) throws IOException {
        byte[] header = new byte[10];
        readFully(in, header);
        long consumed = header.length;
        if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            byte[] tag = new byte[syncsafe(header, 6)];
            readFully(in, tag);
            if (header[3] == 3 || header[3] == 4) {
                return readV2(tag, header[3], header[5]);
            }
            consumed += tag.length;
        }
        // No ID3v2.3/2.4 tag: look for ID3v1 at the end.
        if (length < consumed + 128) {
            return null;
        }
        for (long left = length - 128 - consumed; left > 0; ) {
            long skipped = in.skip(left);
            if (skipped <= 0) {
                throw new EOFException();
            }
            left -= skipped;
        }
        byte[] v1 = new byte[128];
        readFully(in, v1);
        if (v1[0] != 'T' || v1[1] != 'A' || v1[2] != 'G') {
            return null;
        }
        AudioInfo info = new AudioInfo();
        info.artist = text(v1, 33, 30, StandardCharsets.ISO_8859_1);
        info.album = text(v1, 63, 30, StandardCharsets.ISO_8859_1);
        info.year = text(v1, 93, 4, StandardCharsets.ISO_8859_1);
        return info;
    }

    private static AudioInfo readV2(byte[] tag, int version, int flags) {
        AudioInfo info = new AudioInfo();
        int pos = 0;
        if ((flags & 0x40) != 0 && tag.length >= 4) {
            // Skip the extended header: v2.3 gives its size without the size field, v2.4 with it.
            pos = (version == 4 ? syncsafe(tag, 0) : int32(tag, 0) + 4);
        }
        while (pos >= 0 && pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = (version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4));
            pos += 10;
            if (size < 1 || pos + size > tag.length) {
                break;
            }
            int encoding = tag[pos] & 0xff;
            Charset charset = ENCODINGS[encoding < ENCODINGS.length ? encoding : 0];
            if (id.equals("TPE1")) {
                info.artist = text(tag, pos + 1, size - 1, charset);
            } else if (id.equals("TALB")) {
                info.album = text(tag, pos + 1, size - 1, charset);
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                // TDRC is a timestamp such as 2019-05-01: keep the year.
                String date = text(tag, pos + 1, size - 1, charset);
                info.year = (date.length() > 4 ? date.substring(0, 4) : date);
            }
            pos += size;
        }
        return info;
    }

    /** A text field up to its first NUL, trimmed. */
    private static String text(byte[] bytes, int offset, int count, Charset charset) {
        String text = new String(bytes, offset, count, charset);
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static int syncsafe(byte[] b, int offset) {
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14 | (b[offset + 2] & 0x7f) << 7
                | (b[offset + 3] & 0x7f);
    }

    private static int int32(byte[] b, int offset) {
        return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16 | (b[offset + 2] & 0xff) << 8
                | (b[offset + 3] & 0xff);
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        new DataInputStream(in).readFully(buffer);
    }
}
