/*
 * Converts Subtitle records to and from bytes. serialize appends one record to a stream.
 * deserialize reads the record at the shared static cursor and moves the cursor past it, so
 * repeated calls over one buffer walk its records in order. The cursor has to be set back to 0
 * before reading another buffer. The segment URL is not written, so a read subtitle carries the
 * default one.
 */
package com.akamai.captioning;

import com.akamai.ccextractor.Subtitle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The caption extractor's output: one record per subtitle, each its start time in ms, its row count
 * and then each row as a length and its UTF-8 bytes, all integers big-endian.
 */
public class Serialization {
    /** Where the next record starts in the buffer that deserialize reads. */
    public static int currentCursor = 0;

    /**
     * A record with start 1500 and the single row "Hi" takes 4+4+4+2 = 14 bytes and moves the
     * cursor from 0 to 14. Too few bytes throw BufferUnderflowException before the cursor is
     * updated.
     */
    public static Subtitle deserialize(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.position(currentCursor);
        int startTimeMS = buffer.getInt();
        int rowCount = buffer.getInt();
        // A negative row count makes the ArrayList constructor throw IllegalArgumentException.
        List<String> rows = new ArrayList<String>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            byte[] row = new byte[buffer.getInt()];
            buffer.get(row);
            rows.add(new String(row, StandardCharsets.UTF_8));
        }
        currentCursor = buffer.position();
        return new Subtitle(startTimeMS, rows);
    }

    /**
     * DataOutputStream does no buffering of its own, so the bytes are in out when this returns and
     * no flush is needed.
     */
    public static void serialize(Subtitle subtitle, ByteArrayOutputStream out) {
        try {
            DataOutputStream data = new DataOutputStream(out);
            data.writeInt(subtitle.GetStartTimeMS());
            data.writeInt(subtitle.GetText().size());
            for (String row : subtitle.GetText()) {
                byte[] bytes = row.getBytes(StandardCharsets.UTF_8);
                data.writeInt(bytes.length);
                data.write(bytes);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not fail
        }
    }
}
