package com.jaltatix.entity;

/**
 * RTP fixed header (RFC 3550): version 2, no padding, no CSRC. With extension 1 an empty
 * extension header (profile 0, length 0) follows the 12 fixed bytes.
 */
public class RtpHeader {
    private static final int VERSION = 2;

    /**
     * Only low bits are written: bit 0 of extension and marker, and 7 bits of payload.
     */
    private short extension;
    private short marker;
    private short payload;
    private short seq_no;
    private int timestamp;
    private int ssrc;

    public void setExtension(short extension) {
        this.extension = extension;
    }

    public void setMarker(short marker) {
        this.marker = marker;
    }

    public void setPayload(short payload) {
        this.payload = payload;
    }

    public void setSeq_no(short seq_no) {
        this.seq_no = seq_no;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setSsrc(int ssrc) {
        this.ssrc = ssrc;
    }

    /** The header in network byte order: 12 bytes, or 16 when extension is 1. */
    public byte[] TransferByte() {
        // Sixteen bytes leave room for the 4-byte extension header. For example, extension 1 gives
        // a first byte of 0x90 and extension 0 gives 0x80.
        byte[] header = new byte[extension == 1 ? 16 : 12];
        // V(2) P(1) X(1) CC(4); padding and CSRC count are 0
        header[0] = (byte) ((VERSION << 6) | ((extension & 0x01) << 4));
        // M(1) PT(7)
        header[1] = (byte) (((marker & 0x01) << 7) | (payload & 0x7F));
        // The byte casts keep the low 8 bits, so a negative seq_no still encodes as unsigned;
        // (short) -1 becomes FF FF.
        header[2] = (byte) (seq_no >> 8);
        header[3] = (byte) seq_no;
        // The value is written big-endian; for example, 0x01020304 becomes 01 02 03 04.
        header[4] = (byte) (timestamp >> 24);
        header[5] = (byte) (timestamp >> 16);
        header[6] = (byte) (timestamp >> 8);
        header[7] = (byte) timestamp;
        header[8] = (byte) (ssrc >> 24);
        header[9] = (byte) (ssrc >> 16);
        header[10] = (byte) (ssrc >> 8);
        header[11] = (byte) ssrc;
        // bytes 12..15 (extension profile and length) stay 0
        return header;
    }
}
