package com.sytevel.common.msgchannel.edp;

/**
 * Version 1 of the ERS datagram framing. Every datagram is a 6-byte header followed by the
 * payload:
 *
 * <pre>
 * byte 0     block type: 1 = data block (the only one defined)
 * byte 1     protocol of the payload: 1 = plain protobuf message, 4 = CMS envelope
 * bytes 2-5  payload size in bytes, unsigned 32-bit, big-endian
 * </pre>
 *
 * For example a 300-byte CMS payload gets the header 01 04 00 00 01 2C.
 */
public class ERSDatagramProtocolv1 {

    private static final int HEADER_SIZE = 6;

    private static final byte BLOCK_TYPE_DATA = 1;

    private static final byte PROTOCOL_PLAIN = 1;
    private static final byte PROTOCOL_CMS = 4;

    public static class Header {
        private final byte protocol;
        private final int payloadSize;

        Header(byte protocol, int payloadSize) {
            this.protocol = protocol;
            this.payloadSize = payloadSize;
        }

        public int getProtocol() {
            return protocol;
        }

        public int getPayloadSize() {
            return payloadSize;
        }
    }

    /**
     * Returns the header followed by the payload.
     */
    public static byte[] makeDatagram(byte[] payload, byte blockType, byte protocol) {
        // Neither blockType nor protocol is checked here; readDatagramHeader accepts only block
        // type 1 with protocol 1 or 4.
        byte[] datagram = new byte[HEADER_SIZE + payload.length];
        datagram[0] = blockType;
        datagram[1] = protocol;
        // The size is written highest byte first; >>> shifts in no sign bits, and each byte cast
        // keeps the low 8 bits. A length of 300 gives 00 00 01 2C.
        datagram[2] = (byte) (payload.length >>> 24);
        datagram[3] = (byte) (payload.length >>> 16);
        datagram[4] = (byte) (payload.length >>> 8);
        datagram[5] = (byte) payload.length;
        System.arraycopy(payload, 0, datagram, HEADER_SIZE, payload.length);
        return datagram;
    }

    /**
     * Reads the first HEADER_SIZE bytes of headerBuf.
     */
    public static Header readDatagramHeader(byte[] headerBuf) throws UnknownBlockTypeException {
        // headerBuf must hold at least HEADER_SIZE bytes. The block type is checked before the
        // protocol, so when both are bad the block type is the one reported.
        byte blockType = headerBuf[0];
        byte protocol = headerBuf[1];
        if (blockType != BLOCK_TYPE_DATA) {
            throw new UnknownBlockTypeException("Unknown block type: " + blockType);
        }
        if (protocol != PROTOCOL_PLAIN && protocol != PROTOCOL_CMS) {
            throw new UnknownBlockTypeException("Unknown protocol: " + protocol);
        }
        // Masking with 0xff stops sign extension of each byte: 0x2C stays 44, and 0x80 becomes 128
        // rather than -128.
        int payloadSize = ((headerBuf[2] & 0xff) << 24) | ((headerBuf[3] & 0xff) << 16)
                | ((headerBuf[4] & 0xff) << 8) | (headerBuf[5] & 0xff);
        return new Header(protocol, payloadSize);
    }
}
