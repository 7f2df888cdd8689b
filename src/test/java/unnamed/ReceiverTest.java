package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReceiverTest {
    private static final RaopServer server = new RaopServer();
    private static final Events events = new Events();
    private static Socket socket;
    private static PublicKey publicKey;

    @BeforeClass
    public static void start() throws Exception {
        server.listener = events;
        new Thread(new ServerStarter(server, null)).start();
        while (server.serverSocket == null) Thread.sleep(50);
        socket = new Socket("127.0.0.1", server.serverSocket.getLocalPort());
        publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(RaopServer.MODULUS, 16), BigInteger.valueOf(65537)));
    }

    private static String rtsp(String method, String headers, String type, byte[] body) throws Exception {
        String request = method + " rtsp://127.0.0.1/1 RTSP/1.0\r\nCSeq: 1\r\n" + headers
                + (body == null ? "" : "Content-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n") + "\r\n";
        socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        if (body != null) socket.getOutputStream().write(body);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        StringBuilder reply = new StringBuilder();
        String line;
        while (!(line = in.readLine()).isEmpty()) reply.append(line).append("\n");
        return reply.toString();
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void metadata(String name) throws Exception {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (String[] item : new String[][]{{"minm", name}, {"asar", "Artist"}, {"asal", "Album"}, {"asgn", "Jazz"}}) {
            items.write(item[0].getBytes(StandardCharsets.US_ASCII));
            items.write(ByteBuffer.allocate(4).putInt(item[1].length()).array());
            items.write(item[1].getBytes(StandardCharsets.UTF_8));
        }
        byte[] mlit = ByteBuffer.allocate(8 + items.size()).put("mlit".getBytes(StandardCharsets.US_ASCII))
                .putInt(items.size()).put(items.toByteArray()).array();
        rtsp("SET_PARAMETER", "", "application/x-dmap-tagged", mlit);
    }

    private static void progress(long start, long current, long end) throws Exception {
        rtsp("SET_PARAMETER", "", "text/parameters",
                ("volume: -20.0\r\nprogress: " + start + "/" + current + "/" + end + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void answersChallengeSetupTimingAndUnknownMethods() throws Exception {
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        String reply = rtsp("OPTIONS", "Apple-Challenge: " + base64(challenge) + "\r\n", null, null);
        Matcher response = Pattern.compile("Apple-Response: (\\S+)").matcher(reply);
        assertTrue(reply, response.find());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] expected = new byte[32];
        ByteBuffer.wrap(expected).put(challenge).put(new byte[]{127, 0, 0, 1}).put(server.hardwareAddress);
        assertArrayEquals(expected, rsa.doFinal(Base64.getDecoder().decode(response.group(1))));

        assertTrue(rtsp("PLAY", "", null, null).startsWith("RTSP/1.0 501"));

        reply = rtsp("SETUP", "Transport: RTP/AVP/UDP;unicast;mode=record;control_port=6001;timing_port=6002\r\n", null, null);
        Matcher ports = Pattern.compile("server_port=(\\d+);control_port=(\\d+);timing_port=(\\d+)").matcher(reply);
        assertTrue(reply, ports.find());
        DatagramSocket timing = new DatagramSocket();
        byte[] request = new byte[32];
        request[0] = (byte) 0x80;
        request[1] = (byte) 0xd2;
        request[31] = 42;
        timing.send(new DatagramPacket(request, 32, InetAddress.getLoopbackAddress(), Integer.parseInt(ports.group(3))));
        DatagramPacket answer = new DatagramPacket(new byte[32], 32);
        timing.setSoTimeout(5000);
        timing.receive(answer);
        assertEquals((byte) 0xd3, answer.getData()[1]);
        assertEquals(42, answer.getData()[15]);
    }

    @Test
    public void parsesTheStreamAndFollowsTheTrackRules() throws Exception {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        oaep.init(Cipher.ENCRYPT_MODE, publicKey);
        String sdp = "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 AppleLossless\r\na=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n"
                + "a=rsaaeskey:" + base64(oaep.doFinal(key)) + "\r\na=aesiv:" + base64(new byte[16]) + "\r\n";
        rtsp("ANNOUNCE", "", "application/sdp", sdp.getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(key, server.aesKey);
        assertEquals("00000160001028" + "0a0e0200ff" + "00000000" + "00000000" + "0000ac44",
                String.format("%048x", new BigInteger(1, server.alacConfig)));

        // demo mode: metadata waits for the progress that makes its track, which keeps 10 seconds;
        // a repeat is dropped
        events.queue.clear();
        metadata("One");
        progress(1000, 1000 + 44100, 1000 + 20 * 44100);
        metadata("One");
        RecordingRequest one = server.decodeQueue.poll();
        assertEquals("Artist", one.metadata.get("asar"));
        assertEquals("Jazz", one.metadata.get("asgn"));
        assertEquals(1000 + 20 * 44100, one.endRtpTime);
        assertEquals(1000 + 10 * 44100, one.actualEndRtpTime);
        assertNull(server.decodeQueue.poll());
        assertEquals("[metadata One, times 1/20, metadata One]", events.queue.toString());

        // a track that starts sooner ends the previous one; the same start only moves the end
        long two = 1000 + 5 * 44100;
        metadata("Two");
        progress(two, two, two + 60 * 44100);
        progress(two, two + 44100, two + 30 * 44100);
        assertEquals(two, one.actualEndRtpTime);
        RecordingRequest second = server.decodeQueue.poll();
        assertEquals("Two", second.metadata.get("minm"));
        assertEquals(two + 30 * 44100, second.endRtpTime);
        assertNull(server.decodeQueue.poll());
        long three = two + 20 * 44100;
        progress(three, three, three + 60 * 44100);
        assertEquals(two + 10 * 44100, second.actualEndRtpTime);

        // FLUSH before the track's end: it is not saved; its late metadata still joins it
        rtsp("FLUSH", "RTP-Info: seq=1;rtptime=" + (three + 44100) + "\r\n", null, null);
        metadata("Three");
        RecordingRequest third = server.decodeQueue.poll();
        assertEquals("Three", third.metadata.get("minm"));
        assertTrue(third.finished);
        assertEquals(7, third.status);
    }
}
