package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * One sender's RTSP connection: reads its requests and answers them.
 */
final class AudioHandler implements Runnable {
    private static final Pattern CONTROL_PORT = Pattern.compile("control_port=(\\d+)");
    private static final Pattern RTP_TIME = Pattern.compile("rtptime=(\\d+)");
    private static final Pattern PROGRESS = Pattern.compile("progress:\\s*(\\d+)/(\\d+)/(\\d+)");

    private RaopServer server;
    private Socket socket;
    private boolean streaming = false;

    AudioHandler(RaopServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    @Override
    public final void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null) {
                if (requestLine.isEmpty()) continue;
                Map<String, String> headers = new HashMap<String, String>();
                String line;
                while (!isEmpty(line = readLine(in))) {
                    int colon = line.indexOf(':');
                    if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                String length = headers.get("content-length");
                byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
                in.readFully(body);
                StringBuilder reply = new StringBuilder();
                String status = handle(requestLine.split(" ")[0], headers, body, reply);
                out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + headers.get("cseq") + "\r\n" + reply
                        + "Audio-Jack-Status: connected; type=analog\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            if (!socket.isClosed()) Log.error("RAOPServer", "connection error", e);
        } finally {
            if (streaming) server.stopStream();
            try {
                socket.close();
            } catch (IOException e) {
            }
            if (server.clientSockets != null) server.clientSockets.remove(socket);
        }
    }

    private String handle(String name, Map<String, String> headers, byte[] body, StringBuilder reply) throws Exception {
        RtspMethod method;
        try {
            method = RtspMethod.valueOf(name);
        } catch (IllegalArgumentException e) {
            method = RtspMethod.UNKNOWN;
        }
        switch (OrdinalMap.indexMap[method.ordinal()]) {
            case 1: // OPTIONS
                reply.append("Public: ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER\r\n");
                String challenge = headers.get("apple-challenge");
                if (challenge != null) {
                    // challenge, local address and hardware address, zero-padded to 32 bytes
                    ByteBuffer buffer = ByteBuffer.allocate(64);
                    buffer.put(Codec.decode(challenge, 0)).put(socket.getLocalAddress().getAddress())
                            .put(server.hardwareAddress);
                    byte[] response = new byte[Math.max(32, buffer.position())];
                    System.arraycopy(buffer.array(), 0, response, 0, buffer.position());
                    response = RaopServer.rsa("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, response);
                    reply.append("Apple-Response: ").append(Base64.getEncoder().withoutPadding().encodeToString(response)).append("\r\n");
                }
                return "200 OK";
            case 2: // ANNOUNCE
                server.announce(new String(body, StandardCharsets.UTF_8));
                return "200 OK";
            case 3: // SETUP
                Matcher control = CONTROL_PORT.matcher(String.valueOf(headers.get("transport")));
                int[] ports = server.setup(socket.getInetAddress(), control.find() ? Integer.parseInt(control.group(1)) : 0);
                streaming = true;
                reply.append("Transport: RTP/AVP/UDP;unicast;mode=record;server_port=").append(ports[0])
                        .append(";control_port=").append(ports[1]).append(";timing_port=").append(ports[2])
                        .append("\r\nSession: 1\r\n");
                return "200 OK";
            case 4: // RECORD
                server.record();
                return "200 OK";
            case 5: // SET_PARAMETER
                String type = String.valueOf(headers.get("content-type"));
                if (type.equals("text/parameters")) {
                    Matcher progress = PROGRESS.matcher(new String(body, StandardCharsets.UTF_8));
                    if (progress.find()) {
                        server.progress(Long.parseLong(progress.group(1)), Long.parseLong(progress.group(2)),
                                Long.parseLong(progress.group(3)));
                    }
                } else if (type.equals("application/x-dmap-tagged")) {
                    server.metadata(parseDmap(body));
                } else if (type.equals("image/jpeg") || type.equals("image/png")) {
                    server.artwork(body);
                }
                return "200 OK";
            case 6: // GET_PARAMETER
                return "200 OK";
            case 7: // FLUSH
                Matcher rtpTime = RTP_TIME.matcher(String.valueOf(headers.get("rtp-info")));
                if (rtpTime.find()) server.flush(Long.parseLong(rtpTime.group(1)));
                return "200 OK";
            case 8: // TEARDOWN
                server.stopStream();
                streaming = false;
                return "200 OK";
            default:
                return "501 Not Implemented";
        }
    }

    /**
     * The name, artist, album and genre of an mlit item, each a 4-char tag, a length and UTF-8 text.
     */
    private static Map<String, String> parseDmap(byte[] body) {
        Map<String, String> map = new HashMap<String, String>();
        ByteBuffer buffer = ByteBuffer.wrap(body);
        buffer.position(8);
        while (buffer.remaining() >= 8) {
            byte[] tag = new byte[4];
            buffer.get(tag);
            byte[] value = new byte[buffer.getInt()];
            buffer.get(value);
            String name = new String(tag, StandardCharsets.US_ASCII);
            if (name.matches("minm|asar|asal|asgn")) map.put(name, new String(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) return line.size() == 0 ? null : line.toString("UTF-8");
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }
}
