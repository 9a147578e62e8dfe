/*
 * Lays out a packet as a type byte at index 0 followed by an 8-byte big-endian long at indices 1
 * to 8, and reads both fields back; the callers place their payload from index 9 onward.
 */
package bluetooth;

import java.nio.ByteBuffer;

public abstract class BytePacketWriter {

    public static void writeType( final byte type, byte[] packet ) {
        packet[0] = type;
    }
    public static void writeLong( final long value, byte[] packet) {
        final byte[] valuebuf = ByteBuffer.allocate(8).putLong(value).array();
        for (int i = 0; i < 8; i++) {
            packet[i + 1] = valuebuf[i];
        }
    }
    public static byte readType( final byte[] packet ) {
        return packet[0];
    }
    public static long readLong( final byte[] packet ) {
        final byte[] valuebuf = new byte[8];
        for (int i = 0; i < 8; i++) {
            valuebuf[i] = packet[i+1];
        }
        final long value = ByteBuffer.wrap(valuebuf).getLong();
        return value;
    }

}
