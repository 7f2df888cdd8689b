package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * One UDP port of a stream: audio (0), control (1) or timing (2).
 */
final class RtpServer {
    final DatagramSocket socket;
    private final RaopServer server;
    private final int kind;
    private final DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);

    RtpServer(RaopServer server, int kind) throws IOException {
        this.server = server;
        this.kind = kind;
        socket = new DatagramSocket();
    }

    /**
     * Handles one datagram: an audio packet, a resent one (0xd6, the original after 4 bytes) or a
     * timing request (0xd2), which is answered with the time from NtpClock. Sync packets are
     * ignored.
     */
    final void serve() throws IOException {
        packet.setLength(packet.getData().length);
        socket.receive(packet);
        byte[] data = packet.getData();
        int type = data[1] & 0x7f;
        if (kind == 0 && type == 0x60) {
            server.putPacket(data, 0, packet.getLength(), false);
        } else if (kind == 1 && type == 0x56) {
            server.putPacket(data, 4, packet.getLength() - 4, true);
        } else if (kind == 2 && type == 0x52) {
            byte[] reply = new byte[32];
            reply[0] = (byte) 0x80;
            reply[1] = (byte) 0xd3;
            reply[3] = 7;
            // the sender's transmit time is the reference, then receive and transmit time
            System.arraycopy(data, 24, reply, 8, 8);
            long millis = new NtpClock().ntpBaseMillis;
            long ntp = ((millis / 1000) << 32) | (((millis % 1000) << 32) / 1000);
            for (int i = 0; i < 8; i++) {
                reply[16 + i] = reply[24 + i] = (byte) (ntp >>> (56 - 8 * i));
            }
            socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }
}
