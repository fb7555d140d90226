// Stand-in for the native CEA-608 caption extractor library and its binding, which can't be had
// here: the same work in plain Java. It reads the field-1 (CC1) captions of an MPEG-TS segment's
// H.264 video and writes them in the layout that Serialization reads.
package com.akamai.ccextractor;

import com.akamai.captioning.Serialization;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeCCExtractor {
    private static final int TS_PACKET_SIZE = 188;
    /** Special characters 0x11 0x30 to 0x3F; 0x39 is the transparent space. */
    private static final String SPECIAL_CHARACTERS = "®°½¿™¢£♪à èâêîôû";

    private boolean mRollUp = false;
    private int mRollUpRows = 2;
    private List<StringBuilder> mDisplayed = new ArrayList<StringBuilder>();
    private List<StringBuilder> mNonDisplayed = new ArrayList<StringBuilder>();
    private StringBuilder mRollUpRow = new StringBuilder();
    private List<String> mShown = new ArrayList<String>();
    private int mLastControlCode = -1;
    private boolean mOtherChannel = false;

    private static class Frame {
        final long pts;
        final ByteArrayOutputStream ccPairs = new ByteArrayOutputStream();

        Frame(long pts) {
            this.pts = pts;
        }
    }

    public static boolean CanUseNative() {
        return false;
    }

    /** Reads the whole buffer, whatever its position; the output has a record each time the rows shown change. */
    public byte[] parse608(ByteBuffer buffer) {
        ByteBuffer all = buffer.duplicate();
        all.clear();
        byte[] ts = new byte[all.remaining()];
        all.get(ts);

        List<Frame> frames = new ArrayList<Frame>();
        Map<Integer, ByteArrayOutputStream> pesByPid = new HashMap<Integer, ByteArrayOutputStream>();
        for (int p = 0; p + TS_PACKET_SIZE <= ts.length; p += TS_PACKET_SIZE) {
            int adaptation = (ts[p + 3] >> 4) & 3;
            if (ts[p] != 0x47 || (adaptation & 1) == 0) {
                continue;
            }
            int pid = ((ts[p + 1] & 0x1F) << 8) | (ts[p + 2] & 0xFF);
            if ((ts[p + 1] & 0x40) != 0) { // a new PES packet starts on this PID
                readPes(pesByPid.put(pid, new ByteArrayOutputStream()), frames);
            }
            int payload = p + 4 + (adaptation == 3 ? 1 + (ts[p + 4] & 0xFF) : 0);
            ByteArrayOutputStream pes = pesByPid.get(pid);
            if (pes != null && payload < p + TS_PACKET_SIZE) {
                pes.write(ts, payload, p + TS_PACKET_SIZE - payload);
            }
        }
        for (ByteArrayOutputStream pes : pesByPid.values()) {
            readPes(pes, frames);
        }

        // Captions come in decoding order; they are shown in presentation order.
        Collections.sort(frames, new Comparator<Frame>() {
            public int compare(Frame lhs, Frame rhs) {
                return Long.compare(lhs.pts, rhs.pts);
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!mShown.isEmpty()) { // rows still up from the previous segment
            Serialization.serialize(new Subtitle(0, mShown), out);
        }
        for (Frame frame : frames) {
            byte[] pairs = frame.ccPairs.toByteArray();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                decode(pairs[i] & 0x7F, pairs[i + 1] & 0x7F);
                List<String> shown = shownRows();
                if (!shown.equals(mShown)) {
                    mShown = shown;
                    Serialization.serialize(new Subtitle((int) ((frame.pts - frames.get(0).pts) / 90), shown), out);
                }
            }
        }
        return out.toByteArray();
    }

    /** Takes a video PES packet's PTS and the cc_data of its SEI NAL units. */
    private static void readPes(ByteArrayOutputStream pesBytes, List<Frame> frames) {
        if (pesBytes == null) {
            return;
        }
        byte[] pes = pesBytes.toByteArray();
        if (pes.length < 9 || pes[0] != 0 || pes[1] != 0 || pes[2] != 1 || (pes[3] & 0xF0) != 0xE0) {
            return;
        }
        long pts = frames.isEmpty() ? 0 : frames.get(frames.size() - 1).pts;
        if ((pes[7] & 0x80) != 0 && pes.length >= 14) {
            pts = ((long) (pes[9] & 0x0E) << 29) | ((pes[10] & 0xFF) << 22) | ((pes[11] & 0xFE) << 14)
                    | ((pes[12] & 0xFF) << 7) | ((pes[13] & 0xFE) >> 1);
        }
        Frame frame = new Frame(pts);
        int nal = -1;
        for (int i = 9 + (pes[8] & 0xFF); i <= pes.length; i++) {
            boolean startCode = i + 2 < pes.length && pes[i] == 0 && pes[i + 1] == 0 && pes[i + 2] == 1;
            if (startCode || i == pes.length) {
                if (nal >= 0 && nal < pes.length && (pes[nal] & 0x1F) == 6) {
                    readSei(removeEmulationPrevention(pes, nal + 1, i), frame);
                }
                nal = i + 3;
                i += 2;
            }
        }
        frames.add(frame);
    }

    private static byte[] removeEmulationPrevention(byte[] data, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int zeros = 0;
        for (int i = from; i < to; i++) {
            if (zeros >= 2 && data[i] == 3) {
                zeros = 0;
                continue;
            }
            out.write(data[i]);
            zeros = data[i] == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    /** Finds user_data_registered_itu_t_t35 messages holding ATSC (GA94) cc_data. */
    private static void readSei(byte[] sei, Frame frame) {
        int i = 0;
        while (i + 1 < sei.length && (sei[i] & 0xFF) != 0x80) {
            int type = 0;
            int size = 0;
            while (i < sei.length && sei[i] == (byte) 0xFF) {
                type += 255;
                i++;
            }
            type += i < sei.length ? sei[i++] & 0xFF : 0;
            while (i < sei.length && sei[i] == (byte) 0xFF) {
                size += 255;
                i++;
            }
            size += i < sei.length ? sei[i++] & 0xFF : 0;
            int end = Math.min(i + size, sei.length);
            if (type == 4 && end - i >= 10 && (sei[i] & 0xFF) == 0xB5 && sei[i + 1] == 0 && sei[i + 2] == 0x31
                    && sei[i + 3] == 'G' && sei[i + 4] == 'A' && sei[i + 5] == '9' && sei[i + 6] == '4'
                    && sei[i + 7] == 3 && (sei[i + 8] & 0x40) != 0) {
                int count = sei[i + 8] & 0x1F;
                for (int k = i + 10; count > 0 && k + 2 < end; k += 3, count--) {
                    if ((sei[k] & 0x07) == 0x04) { // cc_valid, NTSC field 1
                        frame.ccPairs.write(sei[k + 1]);
                        frame.ccPairs.write(sei[k + 2]);
                    }
                }
            }
            i += size;
        }
    }

    private void decode(int b1, int b2) {
        if (b1 >= 0x10 && b1 <= 0x1F) {
            int code = (b1 << 8) | b2;
            if (code == mLastControlCode) { // control codes are sent twice; the copy is dropped
                mLastControlCode = -1;
                return;
            }
            mLastControlCode = code;
            mOtherChannel = (b1 & 0x08) != 0;
            if (!mOtherChannel) {
                control(b1, b2);
            }
            return;
        }
        if (b1 == 0 && b2 == 0) {
            return;
        }
        mLastControlCode = -1;
        if (mOtherChannel || b1 < 0x20) {
            return;
        }
        type(character(b1));
        if (b2 >= 0x20) {
            type(character(b2));
        }
    }

    private void control(int b1, int b2) {
        if (b1 == 0x11 && b2 >= 0x30 && b2 <= 0x3F) {
            type(SPECIAL_CHARACTERS.charAt(b2 - 0x30));
        } else if (b2 >= 0x40) { // preamble address code: a new row
            if (!mRollUp && (mNonDisplayed.isEmpty() || mNonDisplayed.get(mNonDisplayed.size() - 1).length() > 0)) {
                mNonDisplayed.add(new StringBuilder());
            }
        } else if (b1 == 0x14) {
            switch (b2) {
                case 0x20: // RCL: pop-on
                    mRollUp = false;
                    break;
                case 0x21: { // BS
                    StringBuilder row = currentRow();
                    if (row.length() > 0) {
                        row.setLength(row.length() - 1);
                    }
                    break;
                }
                case 0x25: // RU2
                case 0x26: // RU3
                case 0x27: // RU4
                    if (!mRollUp) {
                        mDisplayed = new ArrayList<StringBuilder>();
                        mNonDisplayed = new ArrayList<StringBuilder>();
                    }
                    mRollUp = true;
                    mRollUpRows = b2 - 0x23;
                    break;
                case 0x2C: // EDM
                    mDisplayed = new ArrayList<StringBuilder>();
                    mRollUpRow = new StringBuilder();
                    break;
                case 0x2D: // CR
                    if (mRollUp) {
                        mDisplayed.add(mRollUpRow);
                        mRollUpRow = new StringBuilder();
                        while (mDisplayed.size() > mRollUpRows) {
                            mDisplayed.remove(0);
                        }
                    } else {
                        mNonDisplayed.add(new StringBuilder());
                    }
                    break;
                case 0x2E: // ENM
                    mNonDisplayed = new ArrayList<StringBuilder>();
                    break;
                case 0x2F: { // EOC: the loaded caption shows
                    List<StringBuilder> shown = mNonDisplayed;
                    mNonDisplayed = mDisplayed;
                    mDisplayed = shown;
                    break;
                }
                default:
                    break;
            }
        }
    }

    private StringBuilder currentRow() {
        if (mRollUp) {
            return mRollUpRow;
        }
        if (mNonDisplayed.isEmpty()) {
            mNonDisplayed.add(new StringBuilder());
        }
        return mNonDisplayed.get(mNonDisplayed.size() - 1);
    }

    private void type(char c) {
        currentRow().append(c);
    }

    /** The basic character set is ASCII but for these ten. */
    private static char character(int b) {
        switch (b) {
            case 0x2A: return 'á';
            case 0x5C: return 'é';
            case 0x5E: return 'í';
            case 0x5F: return 'ó';
            case 0x60: return 'ú';
            case 0x7B: return 'ç';
            case 0x7C: return '÷';
            case 0x7D: return 'Ñ';
            case 0x7E: return 'ñ';
            case 0x7F: return '■';
            default: return (char) b;
        }
    }

    private List<String> shownRows() {
        List<String> rows = new ArrayList<String>();
        for (StringBuilder row : mDisplayed) {
            String text = row.toString().trim();
            if (text.length() > 0) {
                rows.add(text);
            }
        }
        return rows;
    }
}
