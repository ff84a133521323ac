/*
 * Parses and rebuilds the EXIF block in JPEG bytes. readExif finds the Exif APP1 segment, reads
 * its TIFF header and walks IFD0 and the Exif, GPS and interoperability IFDs it points to into the
 * tags map. New tags are made with buildTag, staged by setTag and moved into tags by updateTags,
 * and the writers use only tags. buildApp1 lays the tags out again as a big-endian TIFF block,
 * which writeJpeg places right after SOI in place of the old Exif segment and getExifWriterStream
 * inserts into a streamed JPEG.
 */
package com.solronia.snap.exif;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Reads and writes the EXIF block (APP1) of a JPEG: IFD0, the Exif IFD, GPS and interoperability
 * IFDs. The thumbnail IFD is dropped. A tag id carries its IFD in the upper 16 bits.
 */
public class ExifReader {
    /**
     * IFD number 1 is not used here, and buildApp1 discards any tag that carries it.
     */
    static final int IFD_0 = 0;
    static final int IFD_EXIF = 2;
    static final int IFD_GPS = 3;
    static final int IFD_INTEROP = 4;

    public static final int TAG_ORIENTATION = (IFD_0 << 16) | 0x0112;
    public static final int TAG_DATE_TIME = (IFD_0 << 16) | 0x0132;
    /**
     * The upper half holds the IFD: TAG_FLASH is 2 << 16 | 0x9209 = 0x29209.
     */
    public static final int TAG_FLASH = (IFD_EXIF << 16) | 0x9209;

    /**
     * Entry ids whose LONG value is the offset of a sub-IFD; readIfd follows them instead of
     * storing them, and buildApp1 recreates them with fresh offsets.
     */
    private static final int POINTER_EXIF = 0x8769;
    private static final int POINTER_GPS = 0x8825;
    private static final int POINTER_INTEROP = 0xA005;
    /**
     * Bytes per component, indexed by TIFF type code; readIfd skips any code below 1 or past the
     * end of this array.
     */
    private static final int[] TYPE_SIZE = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};
    /**
     * Tells the Exif APP1 segment apart from other APP1 segments that share the marker.
     */
    private static final byte[] EXIF_HEADER = {'E', 'x', 'i', 'f', 0, 0};

    /** One EXIF entry: numeric types hold their components in values, ASCII/UNDEFINED in bytes. */
    public static final class Tag {
        final int tag;
        final int type;
        final long[] values;
        final byte[] bytes;

        Tag(int tag, int type, long[] values, byte[] bytes) {
            this.tag = tag;
            this.type = type;
            this.values = values;
            this.bytes = bytes;
        }

        int count() {
            if (bytes != null) {
                return bytes.length;
            }
            // Rationals keep numerator and denominator as two entries, so one RATIONAL has two
            // values and a count of 1.
            return (type == 5 || type == 10) ? values.length / 2 : values.length;
        }

        @Override
        public String toString() {
            // trim also strips the NUL terminator, because NUL sorts below a space.
            String v = bytes != null ? (type == 2 ? new String(bytes, StandardCharsets.ISO_8859_1).trim()
                    : bytes.length + " bytes") : java.util.Arrays.toString(values);
            return Integer.toHexString(tag) + "=" + v;
        }
    }

    /**
     * Committed tags, keyed by full id, so getAllTags returns them ordered by IFD and then by
     * entry id.
     */
    private final Map<Integer, Tag> tags = new TreeMap<>();
    /**
     * Tags staged by setTag; readExif leaves them alone, and updateTags moves them into tags.
     */
    private final Map<Integer, Tag> pending = new TreeMap<>();

    public void readExif(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            readExif(in);
        }
    }

    public void readExif(InputStream in) throws IOException {
        // The whole stream is buffered because IFD offsets can point anywhere in the segment; this
        // method does not close the stream.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        readExif(bos.toByteArray());
    }

    /** Reads the tags of the first Exif APP1 segment; a JPEG without one leaves no tags. */
    public void readExif(byte[] jpeg) throws IOException {
        // Cleared first so tags from an earlier read never survive, even when this JPEG has no
        // EXIF.
        tags.clear();
        int app1 = findExifSegment(jpeg);
        if (app1 < 0) {
            return;
        }
        // The segment length counts its own two bytes but not the marker.
        int len = u16(jpeg, app1 + 2, false);
        // Skips the marker (2 bytes), the length (2 bytes) and the six-byte header to reach the
        // TIFF header, where all IFD offsets start.
        int tiff = app1 + 4 + EXIF_HEADER.length;
        // Reads past this point are rejected, which keeps the parse inside both the segment and
        // the array.
        int end = Math.min(jpeg.length, app1 + 2 + len);
        // Needs eight bytes: the byte order, a two-byte marker and the IFD0 offset.
        if (tiff + 8 > end) {
            throw new IOException("Truncated EXIF");
        }
        // "II" means little-endian; anything else is read as big-endian.
        boolean little = jpeg[tiff] == 'I';
        readIfd(jpeg, tiff, end, (int) u32(jpeg, tiff + 4, little), IFD_0, little, 0);
    }

    /** Returns the offset of the Exif APP1 marker, -1 when there is none. */
    private static int findExifSegment(byte[] jpeg) throws IOException {
        // Rejects any input that does not start with SOI (FF D8); writeJpeg relies on this check.
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 255) != 0xFF || (jpeg[1] & 255) != 0xD8) {
            throw new IOException("Not a JPEG");
        }
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 255) == 0xFF) {
            int marker = jpeg[pos + 1] & 255;
            // SOS (DA) is followed by entropy-coded data that has no segment length, and EOI (D9)
            // ends the image, so the search stops at either.
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int len = u16(jpeg, pos + 2, false);
            if (marker == 0xE1 && startsWith(jpeg, pos + 4, EXIF_HEADER)) {
                return pos;
            }
            // The next marker follows the marker plus its length: a segment at 2 with length 16
            // puts the next marker at 20.
            pos += 2 + len;
        }
        return -1;
    }

    private static boolean startsWith(byte[] a, int off, byte[] prefix) {
        if (off + prefix.length > a.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (a[off + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private void readIfd(byte[] b, int tiff, int end, int offset, int ifd, boolean little, int depth)
            throws IOException {
        int pos = tiff + offset;
        // The depth limit stops pointer loops; an offset under 8 would point into the TIFF header.
        if (depth > 3 || offset < 8 || pos + 2 > end) {
            throw new IOException("Bad IFD offset");
        }
        int count = u16(b, pos, little);
        for (int i = 0; i < count; i++) {
            // Each entry is 12 bytes and follows the two-byte count: id, type, component count,
            // then the value or its offset.
            int e = pos + 2 + i * 12;
            if (e + 12 > end) {
                throw new IOException("Truncated IFD");
            }
            int id = u16(b, e, little);
            int type = u16(b, e + 2, little);
            long n = u32(b, e + 4, little);
            if (id == POINTER_EXIF || id == POINTER_GPS || id == POINTER_INTEROP) {
                int sub = id == POINTER_EXIF ? IFD_EXIF : (id == POINTER_GPS ? IFD_GPS : IFD_INTEROP);
                // The sub-IFD's entries are stored under its own IFD number.
                readIfd(b, tiff, end, (int) u32(b, e + 8, little), sub, little, depth + 1);
                continue;
            }
            // Unknown type codes are skipped, so one odd entry does not fail the read.
            if (type < 1 || type >= TYPE_SIZE.length) {
                continue;
            }
            long size = n * TYPE_SIZE[type];
            // Values of four bytes or less sit in the entry itself: a SHORT with count 2 (4 bytes)
            // is inline, while a 20-byte ASCII string is read at its offset.
            int data = size <= 4 ? e + 8 : tiff + (int) u32(b, e + 8, little);
            // Checking size against end first rejects huge counts before any array is allocated.
            if (size > end || data < tiff || data + size > end) {
                throw new IOException("Bad tag value offset");
            }
            int tag = (ifd << 16) | id;
            // These byte-wide types stay as raw bytes; all other types are decoded into values.
            if (type == 2 || type == 7 || type == 1 || type == 6) {
                byte[] v = new byte[(int) size];
                System.arraycopy(b, data, v, 0, v.length);
                tags.put(tag, new Tag(tag, type, null, v));
            } else {
                // Rationals are read as two 4-byte halves, numerator then denominator.
                int unit = (type == 5 || type == 10) ? 4 : TYPE_SIZE[type];
                long[] v = new long[(int) (size / unit)];
                for (int k = 0; k < v.length; k++) {
                    int p = data + k * unit;
                    if (unit == 2) {
                        // Type 8 is sign-extended through short, so 0xFFFF becomes -1, while an
                        // unsigned SHORT stays 65535.
                        v[k] = type == 8 ? (short) u16(b, p, little) : u16(b, p, little);
                    } else if (unit == 4) {
                        // Types 9 and 10 are sign-extended through int; the other 4-byte types
                        // stay unsigned.
                        v[k] = (type == 9 || type == 10) ? (int) u32(b, p, little) : u32(b, p, little);
                    } else {
                        // For eight-byte values the high word comes second in little-endian order
                        // and first in big-endian order.
                        int hi = little ? p + 4 : p;
                        v[k] = (u32(b, hi, little) << 32) | u32(b, little ? p : p + 4, little);
                    }
                }
                tags.put(tag, new Tag(tag, type, v, null));
            }
        }
    }

    private static int u16(byte[] b, int p, boolean little) {
        // Masking with 255 undoes the sign extension of Java's signed bytes.
        return little ? (b[p] & 255) | (b[p + 1] & 255) << 8 : (b[p] & 255) << 8 | (b[p + 1] & 255);
    }

    private static long u32(byte[] b, int p, boolean little) {
        // The shift is done on a long so bit 31 stays unsigned: FF FF FF FF reads as 4294967295.
        return little ? (u16(b, p, true) | (long) u16(b, p + 2, true) << 16)
                : ((long) u16(b, p, false) << 16 | u16(b, p + 2, false));
    }

    /** The first component of the tag, or null when the tag is absent or not numeric. */
    public Integer getTagIntValue(int tag) {
        Tag t = tags.get(tag);
        if (t == null || t.values == null || t.values.length == 0) {
            return null;
        }
        // For a rational this is the numerator, and the long is narrowed to int.
        return (int) t.values[0];
    }

    /** Sets an ASCII "yyyy:MM:dd HH:mm:ss" tag for the time in that zone. */
    public boolean addDateTimeStampTag(int tag, long timestamp, TimeZone timezone) {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        format.setTimeZone(timezone);
        // The tag is only staged here and reaches tags after updateTags.
        setTag(buildTag(tag, format.format(new Date(timestamp))));
        return true;
    }

    /**
     * Makes a tag from a String (ASCII), int/Integer (SHORT for orientation and flash, LONG
     * otherwise) or byte[] (UNDEFINED).
     */
    public Tag buildTag(int tag, Object value) {
        if (value instanceof String) {
            byte[] s = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
            // The extra zero byte is the NUL terminator, and the tag's count includes it.
            byte[] z = new byte[s.length + 1];
            System.arraycopy(s, 0, z, 0, s.length);
            return new Tag(tag, 2, null, z);
        }
        if (value instanceof byte[]) {
            return new Tag(tag, 7, null, (byte[]) value);
        }
        // Any Number is narrowed to int; a value of any other type throws ClassCastException.
        int v = ((Number) value).intValue();
        boolean isShort = tag == TAG_ORIENTATION || tag == TAG_FLASH;
        return new Tag(tag, isShort ? 3 : 4, new long[] {v}, null);
    }

    /** Stages the tag; updateTags commits it. Returns the tag it replaces, if any. */
    public Tag setTag(Tag tag) {
        return pending.put(tag.tag, tag);
    }

    public void updateTags() {
        // Staged tags replace committed tags that have the same id.
        tags.putAll(pending);
        pending.clear();
    }

    public Collection<Tag> getAllTags() {
        return new ArrayList<>(tags.values());
    }

    /**
     * Wraps a stream that receives a JPEG: this reader's APP1 goes in right after SOI and every
     * other byte passes straight through, unbuffered.
     */
    public OutputStream getExifWriterStream(OutputStream out) {
        // Built once, from the committed tags; tags set after wrapping are not written.
        final byte[] app1 = buildApp1(tags.values());
        return new FilterOutputStream(out) {
            // seen counts the first two bytes; first holds byte one until byte two shows whether
            // the stream opens with SOI.
            private int seen;
            private int first;

            @Override
            public void write(int b) throws IOException {
                if (seen == 0) {
                    first = b & 255;
                    seen = 1;
                    return;
                }
                if (seen == 1) {
                    seen = 2;
                    out.write(first);
                    out.write(b);
                    // A stream that does not open with FF D8 gets no APP1 at all.
                    if (first == 0xFF && (b & 255) == 0xD8) {
                        out.write(app1);
                    }
                    return;
                }
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Leading bytes go through write(int), so the SOI check also runs for bulk writes.
                while (seen < 2 && len > 0) {
                    write(b[off++]);
                    len--;
                }
                if (len > 0) {
                    // The rest goes straight to out in one call, rather than byte by byte as
                    // FilterOutputStream would send it.
                    out.write(b, off, len);
                }
            }
        };
    }

    /** Copies a JPEG, replacing its EXIF with this reader's tags. */
    public void copyWithExif(String srcJpeg, String dstPath) throws IOException {
        byte[] data = readFile(srcJpeg);
        writeJpeg(data, tags.values(), dstPath);
    }

    /** Rewrites the file's EXIF in place with the given tags. */
    public void writeExif(String path, Collection<Tag> newTags) throws IOException {
        // The file is read fully before it is overwritten, so source and destination may be the
        // same path.
        writeJpeg(readFile(path), newTags, path);
    }

    private static byte[] readFile(String path) throws IOException {
        // Sized from the file's length at the time of the call; the loop stops at that size or at
        // end of stream.
        byte[] data = new byte[(int) new File(path).length()];
        try (InputStream in = new FileInputStream(path)) {
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
        }
        return data;
    }

    private static void writeJpeg(byte[] jpeg, Collection<Tag> with, String dstPath) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(jpeg.length + 1024);
        // Called only for its check, which throws on input without SOI.
        findExifSegment(jpeg);
        bos.write(0xFF);
        bos.write(0xD8);
        // The new APP1 goes right after SOI, ahead of every copied segment.
        bos.write(buildApp1(with));
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 255) == 0xFF) {
            int marker = jpeg[pos + 1] & 255;
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int len = u16(jpeg, pos + 2, false);
            // Every segment except the Exif APP1 is copied, so the old EXIF is replaced rather
            // than duplicated.
            if (!(marker == 0xE1 && startsWith(jpeg, pos + 4, EXIF_HEADER))) {
                // Clamped so a truncated last segment copies only the bytes that exist.
                bos.write(jpeg, pos, Math.min(2 + len, jpeg.length - pos));
            }
            pos += 2 + len;
        }
        if (pos < jpeg.length) {
            // From SOS on, the scan data and trailer are copied unchanged.
            bos.write(jpeg, pos, jpeg.length - pos);
        }
        // The output is fully built before the file is opened, so an error while building leaves
        // the destination untouched.
        try (OutputStream out = new FileOutputStream(dstPath)) {
            bos.writeTo(out);
        }
    }

    /** Builds APP1 (marker, length, "Exif\0\0", big-endian TIFF) for the tags. */
    private static byte[] buildApp1(Collection<Tag> all) {
        // One list per IFD number 0 to 4; list 1 stays empty.
        ArrayList<ArrayList<Tag>> ifds = new ArrayList<>();
        for (int i = 0; i <= IFD_INTEROP; i++) {
            ifds.add(new ArrayList<Tag>());
        }
        for (Tag t : all) {
            int ifd = t.tag >>> 16;
            // Tags for IFD 1 or for any IFD above 4 are dropped.
            if (ifd <= IFD_INTEROP && ifd != 1) {
                ifds.get(ifd).add(t);
            }
        }
        // Pointer entries (value filled in below) link the sub-IFDs that have tags.
        if (!ifds.get(IFD_INTEROP).isEmpty()) {
            // The interop pointer is added before the Exif check, so interop-only tags still
            // produce an Exif IFD to hold the pointer.
            ifds.get(IFD_EXIF).add(new Tag(POINTER_INTEROP, 4, new long[1], null));
        }
        if (!ifds.get(IFD_EXIF).isEmpty()) {
            ifds.get(IFD_0).add(new Tag(POINTER_EXIF, 4, new long[1], null));
        }
        if (!ifds.get(IFD_GPS).isEmpty()) {
            ifds.get(IFD_0).add(new Tag(POINTER_GPS, 4, new long[1], null));
        }
        int[] order = {IFD_0, IFD_EXIF, IFD_GPS, IFD_INTEROP};
        int[] offsets = new int[IFD_INTEROP + 1];
        int offset = 8;
        for (int ifd : order) {
            ArrayList<Tag> list = ifds.get(ifd);
            // Entries are sorted by id within each IFD; pointer tags carry bare ids, so the mask
            // works for both kinds.
            list.sort((a, b) -> Integer.compare(a.tag & 0xFFFF, b.tag & 0xFFFF));
            // IFD0 is written even when empty, because the header always points to offset 8.
            if (ifd != IFD_0 && list.isEmpty()) {
                continue;
            }
            offsets[ifd] = offset;
            // The first pass computes offsets: the entry count (2), 12 bytes per entry and the
            // next link (4), then values over 4 bytes, each padded to an even length. IFD0 with an
            // orientation, a 20-byte date and the Exif pointer spans 42 + 20 bytes from offset 8,
            // so an Exif IFD holding one flash entry starts at 70.
            offset += 2 + 12 * list.size() + 4;
            for (Tag t : list) {
                int size = valueSize(t);
                if (size > 4) {
                    offset += size + (size & 1);
                }
            }
        }
        // Pointer values are filled in now that the offsets are known.
        for (Tag t : ifds.get(IFD_0)) {
            if ((t.tag & 0xFFFF) == POINTER_EXIF) {
                t.values[0] = offsets[IFD_EXIF];
            } else if ((t.tag & 0xFFFF) == POINTER_GPS) {
                t.values[0] = offsets[IFD_GPS];
            }
        }
        for (Tag t : ifds.get(IFD_EXIF)) {
            // The interop pointer was created with a bare id, so the whole tag is compared.
            if (t.tag == POINTER_INTEROP) {
                t.values[0] = offsets[IFD_INTEROP];
            }
        }
        ByteArrayOutputStream tiff = new ByteArrayOutputStream(offset);
        tiff.write('M');
        tiff.write('M');
        put(tiff, 42, 2);
        // The TIFF marker 42, then IFD0's offset, which falls right after this header.
        put(tiff, 8, 4);
        for (int ifd : order) {
            ArrayList<Tag> list = ifds.get(ifd);
            if (ifd != IFD_0 && list.isEmpty()) {
                continue;
            }
            // This must match the first pass's layout: in the example above, IFD0's value data
            // starts at 8 + 2 + 36 + 4 = 50.
            int dataOffset = offsets[ifd] + 2 + 12 * list.size() + 4;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            put(tiff, list.size(), 2);
            for (Tag t : list) {
                put(tiff, t.tag & 0xFFFF, 2);
                put(tiff, t.type, 2);
                put(tiff, t.count(), 4);
                byte[] v = encode(t);
                if (v.length > 4) {
                    put(tiff, dataOffset + data.size(), 4);
                    data.write(v, 0, v.length);
                    if ((v.length & 1) != 0) {
                        data.write(0);
                    }
                } else {
                    // Values of four bytes or less are left-justified in the 4-byte field and
                    // padded with zeros.
                    tiff.write(v, 0, v.length);
                    for (int k = v.length; k < 4; k++) {
                        tiff.write(0);
                    }
                }
            }
            // A zero next-IFD link ends the chain, so no thumbnail IFD is written.
            put(tiff, 0, 4);
            tiff.write(data.toByteArray(), 0, data.size());
        }
        ByteArrayOutputStream app1 = new ByteArrayOutputStream(tiff.size() + 10);
        app1.write(0xFF);
        app1.write(0xE1);
        // The length covers itself, the header and the TIFF block, but not the marker.
        put(app1, 2 + EXIF_HEADER.length + tiff.size(), 2);
        app1.write(EXIF_HEADER, 0, EXIF_HEADER.length);
        app1.write(tiff.toByteArray(), 0, tiff.size());
        return app1.toByteArray();
    }

    private static int valueSize(Tag t) {
        // Must equal the length encode produces, or the first pass's offsets would not line up
        // with the written data.
        return t.bytes != null ? t.bytes.length : t.count() * TYPE_SIZE[t.type];
    }

    private static byte[] encode(Tag t) {
        if (t.bytes != null) {
            return t.bytes;
        }
        int unit = (t.type == 5 || t.type == 10) ? 4 : TYPE_SIZE[t.type];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (long v : t.values) {
            put(bos, v, unit);
        }
        return bos.toByteArray();
    }

    private static void put(ByteArrayOutputStream out, long v, int bytes) {
        // Writes the low bytes, most significant first; -1 written in two bytes is FF FF.
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (v >>> (8 * i)) & 255);
        }
    }

    /** Degrees to the EXIF orientation value: 0, 90, 180, 270 give 1, 6, 3, 8. */
    public static int rotationToOrientation(int degrees) {
        // The angle is first normalised into 0..359: -90 becomes 270 and gives 8, and any other
        // angle, such as 45, gives 1.
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return 6;
            case 180:
                return 3;
            case 270:
                return 8;
            default:
                return 1;
        }
    }

    @Override
    public String toString() {
        return "ExifReader" + tags.values();
    }
}
