/*
 * The helpers nest: control and text give byte pairs, and frame joins them into one frame's pairs.
 * build wraps each frame in a PES packet with its own PTS and cuts it into 188-byte transport
 * packets on one PID. pes writes the SEI body first and escapes it while copying it after the
 * fixed header bytes, so the header itself is never escaped. Nothing is kept between calls.
 */
package com.akamai.captioning;

import java.io.ByteArrayOutputStream;

/**
 * Builds an MPEG-TS segment of H.264 video frames whose SEI carries CEA-608 field-1 pairs, as an
 * encoder writes them: every byte with odd parity, and emulation prevention bytes in the SEI (a
 * user_data_unregistered message full of zeros comes before the captions).
 */
final class TsSegment {
    /**
     * These are field-1 control codes as two-byte values, sent high byte first.
     */
    static final int RCL = 0x1420, BS = 0x1421, RU2 = 0x1425, CR = 0x142D, ENM = 0x142E, EOC = 0x142F;
    static final int PAC_ROW_15 = 0x1470;

    /** A control code, sent twice as encoders do. */
    static int[] control(int code) {
        return new int[] {code >> 8, code & 0xFF, code >> 8, code & 0xFF};
    }

    static int[] text(String text) {
        // The array is rounded up to whole pairs, so an odd-length text ends in a zero byte:
        // "HELLO" takes six slots, and the last is 0.
        int[] pairs = new int[(text.length() + 1) / 2 * 2];
        for (int i = 0; i < text.length(); i++) {
            pairs[i] = text.charAt(i);
        }
        return pairs;
    }

    /** The caption bytes of one video frame. */
    static int[] frame(int[]... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int[] part : parts) {
            for (int b : part) {
                bytes.write(b);
            }
        }
        int[] frame = new int[bytes.size()];
        for (int i = 0; i < frame.length; i++) {
            // Each value is masked back to 0..255 because the stream hands its bytes back signed.
            frame[i] = bytes.toByteArray()[i] & 0xFF;
        }
        return frame;
    }

    /** Frame k is shown k * frameMs after the first. */
    static byte[] build(int frameMs, int[]... frames) {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        int continuity = 0;
        for (int k = 0; k < frames.length; k++) {
            // The PTS is in 90 kHz ticks, starting at 90000 with 90 ticks per millisecond: with
            // frameMs 500, frame 2 gets 90000 + 90000 = 180000.
            byte[] pes = pes(90000L + 90L * frameMs * k, frames[k]);
            // 184 payload bytes fit after the 4-byte header, and the continuity counter advances
            // once per packet and wraps at 16.
            for (int offset = 0; offset < pes.length; offset += 184, continuity = (continuity + 1) & 15) {
                int n = Math.min(184, pes.length - offset);
                byte[] packet = new byte[188];
                packet[0] = 0x47;
                packet[1] = (byte) ((offset == 0 ? 0x40 : 0) | 0x01); // PID 0x100
                // A short last piece gets an adaptation field plus payload, while a full one
                // carries payload only.
                packet[3] = (byte) ((n < 184 ? 0x30 : 0x10) | continuity);
                if (n < 184) { // adaptation field stuffing
                    // The adaptation field fills the gap so the payload ends the packet. For n =
                    // 100 the length byte is 83, the flags byte at 5 stays 0, stuffing fills 6 to
                    // 87 and the payload starts at 88.
                    packet[4] = (byte) (183 - n);
                    for (int i = 6; i < 188 - n; i++) {
                        packet[i] = (byte) 0xFF;
                    }
                }
                System.arraycopy(pes, offset, packet, 188 - n, n);
                ts.write(packet, 0, 188);
            }
        }
        return ts.toByteArray();
    }

    private static byte[] pes(long pts, int[] pairs) {
        ByteArrayOutputStream sei = new ByteArrayOutputStream();
        sei.write(5); // user_data_unregistered
        sei.write(20);
        sei.write(new byte[] {0, 0, 1, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3}, 0, 20);
        int count = pairs.length / 2;
        sei.write(4); // user_data_registered_itu_t_t35
        // The size covers 10 header bytes, three bytes per pair and the closing 0xFF.
        sei.write(11 + 3 * count);
        // 0x40 sets process_cc_data and the low five bits hold the pair count, so a frame holds at
        // most 31 pairs.
        sei.write(new byte[] {(byte) 0xB5, 0, 0x31, 'G', 'A', '9', '4', 3, (byte) (0x40 | count), (byte) 0xFF}, 0, 10);
        for (int i = 0; i < pairs.length; i += 2) {
            // 0xFC marks a valid field-1 pair.
            sei.write(0xFC);
            sei.write(oddParity(pairs[i]));
            sei.write(oddParity(pairs[i + 1]));
        }
        sei.write(0xFF);
        sei.write(0x80); // rbsp trailing bits

        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        pes.write(new byte[] {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (((pts >> 14) & 0xFE) | 1),
                (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1),
                0, 0, 0, 1, 9, (byte) 0xF0, 0, 0, 0, 1, 6}, 0, 25);
        int zeros = 0;
        for (byte b : sei.toByteArray()) {
            // After two zeros, any byte from 0 to 3 gets a 0x03 ahead of it and the zero count
            // restarts: 0, 0, 1 goes out as 0, 0, 3, 1.
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                pes.write(3);
                zeros = 0;
            }
            pes.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return pes.toByteArray();
    }

    private static int oddParity(int b) {
        // Bit 7 is set when the other bits hold an even number of ones: 'H' (0x48, two ones)
        // becomes 0xC8, while 'E' (0x45, three ones) stays as it is.
        return Integer.bitCount(b) % 2 == 0 ? b | 0x80 : b;
    }
}
