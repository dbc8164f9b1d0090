/*
 * Queries a time server once over UDP with an NTP client packet and computes a corrected current
 * time. queryServer writes the local wall-clock time into the transmit field, sends the packet and
 * reads the reply into the same buffer. It measures elapsed time with the monotonic
 * elapsedRealtime clock and stores three results: the corrected wall time at the response,
 * elapsedRealtime at the response, and the round trip without server processing. Call queryServer
 * and check that it returned true before reading the getters, which otherwise hold zero or the
 * values from the last success.
 */
package solronex.com.solronex.time;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import solronex.com.solronex.log.Logger;

public class NtpClient {
    private static final int NTP_PORT = 123;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_PACKET_SIZE = 48;

    /**
     * These are the byte positions of the 64-bit timestamps inside the 48-byte packet.
     */
    private static final int REFERENCE_OFFSET = 16;
    private static final int ORIGINATE_OFFSET = 24;
    private static final int RECEIVE_OFFSET = 32;
    private static final int TRANSMIT_OFFSET = 40;

    /**
     * Counts the seconds between the NTP and Unix epochs: 70 × 365 days plus 17 leap days, times
     * 86,400, which is 2,208,988,800.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
    /**
     * Despite its name, this holds a corrected wall-clock time in milliseconds at the moment the
     * response arrived, not a difference.
     */
    private long offset;
    private long localTime;
    private long delay;

    /**
     * Splits epoch milliseconds into NTP seconds and a 32-bit binary fraction. For example, 1500
     * ms gives 1 second plus the epoch difference, and 500 ms becomes the fraction 0x80000000.
     */
    private void writeTimestamp(byte[] buf, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        buf[offset++] = (byte) (seconds >> 24);
        buf[offset++] = (byte) (seconds >> 16);
        buf[offset++] = (byte) (seconds >> 8);
        buf[offset++] = (byte) (seconds >> 0);

        long fraction = milliseconds * 0x100000000L / 1000L;
        buf[offset++] = (byte) (fraction >> 24);
        buf[offset++] = (byte) (fraction >> 16);
        buf[offset++] = (byte) (fraction >> 8);

        // The lowest fraction byte is filled with a random value instead of the computed fraction.
        buf[offset++] = (byte) (Math.random() * 255.0);
    }

    /**
     * Java bytes are signed, so a negative byte is rebuilt as (b & 0x7f) + 0x80. For example, −1
     * (0xFF) becomes 127 + 128 = 255, so each byte adds its unsigned value.
     */
    private long readUnsigned32(byte[] buf, int offset) {
        int b0 = buf[offset];
        int b1 = buf[offset + 1];
        int b2 = buf[offset + 2];
        int b3 = buf[offset + 3];

        return ((b0 & 0x80) == 0x80 ? ((long) (b0 & 0x7f) + 0x80) : (long) b0) << 24 |
               ((b1 & 0x80) == 0x80 ? ((long) (b1 & 0x7f) + 0x80) : (long) b1) << 16 |
               ((b2 & 0x80) == 0x80 ? ((long) (b2 & 0x7f) + 0x80) : (long) b2) << 8 |
               ((b3 & 0x80) == 0x80 ? ((long) (b3 & 0x7f) + 0x80) : (long) b3);
    }

    public long getOffset() { return offset; }

    /**
     * Reverses writeTimestamp. A fraction of 0x80000000 scales back to 500 ms, and the epoch
     * difference is subtracted from the seconds.
     */
    public long readTimestampMillis(byte[] buf, int offset) {
        long seconds = readUnsigned32(buf, offset);
        long milliseconds = readUnsigned32(buf, offset + 4);
        seconds -= OFFSET_1900_TO_1970;
        return seconds * 1000L + milliseconds * 1000L / 0x100000000L;
    }

    public boolean queryServer(String host, int timeout) {
        // try-with-resources closes the socket on every path, including exceptions.
        try (DatagramSocket socket = new DatagramSocket()) {
            // If no reply arrives within timeout ms, receive throws, and the catch below returns
            // false.
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);
            // The mode goes in the low three bits and the version in the next three, so 3 | 3 << 3
            // = 27 (0x1B).
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long localRequestTimeMillis = System.currentTimeMillis();
            // The monotonic clock measures the elapsed time, so changes to the wall clock during
            // the request do not distort it.
            long localTimeMillis =  SystemClock.elapsedRealtime();
            writeTimestamp(buffer, TRANSMIT_OFFSET, localRequestTimeMillis);

            socket.send(request);
            // The reply overwrites the request in the same buffer, which is where the timestamps
            // are read from.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long localResponseTimeMillis = SystemClock.elapsedRealtime();
            long delay = localResponseTimeMillis - localTimeMillis;
            // Estimates the wall time at the response as the request time plus the measured
            // elapsed time.
            long localTime = localRequestTimeMillis + delay;
            socket.close();

            long originateTimeMillis = readTimestampMillis(buffer, ORIGINATE_OFFSET);
            long receiveTimeMillis = readTimestampMillis(buffer, RECEIVE_OFFSET);
            long transmitTimeMillis = readTimestampMillis(buffer, TRANSMIT_OFFSET);
            // Removes the time the server held the packet from the round trip. For example, 120 ms
            // elapsed with 20 ms at the server gives 100.
            long roundTripTimeMillis = delay - (transmitTimeMillis - receiveTimeMillis);
            // Computes ((T2 − T1) + (T3 − T4)) / 2. With T1 = 1000, T2 = 1600, T3 = 1620 and T4 =
            // 1120, the result is (600 + 500) / 2 = 550.
            long clockOffsetMillis = ((receiveTimeMillis - originateTimeMillis) + (transmitTimeMillis - localTime)) / 2L;
            offset = localTime + clockOffsetMillis;
            // Keeping the elapsedRealtime value of the response lets callers advance the corrected
            // time later.
            this.localTime = localResponseTimeMillis;
            this.delay = roundTripTimeMillis;
            return true;
        }
        catch (Exception e) {
            // DNS, timeout and I/O failures all end here, and the fields keep their earlier
            // values.
            Logger.log("CBTime","request time failed: " + e);
            return false;
        }
    }

    public long getLocalTime() {
        return localTime;
    }

    public long getDelay() {
        return delay;
    }
}
