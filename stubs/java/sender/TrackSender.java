/*
 * Stand-in for the AirPlay sender (iTunes' part of the exchange), which does not run here. It finds
 * the receiver by mDNS, checks its Apple-Response with the public half of the key, and streams each
 * track given on its command line as a generated tone in uncompressed ALAC frames, AES-encrypted,
 * with metadata, artwork and progress; it answers resend requests and ends with TEARDOWN.
 *
 * Usage: TrackSender [--speed X] [--drop N] [--lose N] "Name|Artist|Album|Genre|Seconds" ...
 * --drop N sends the N-th packet of the stream only when it is asked to resend it; --lose N never
 * sends it.
 */
package sender;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class TrackSender {
    // The public half of the receiver's key.
    private static final String MODULUS = "E7D744F2A2E2788B6C1F55A08EB70544A8FA7945AA8BE6C62CE5F51CBDD4DC6842FE3D1083DD2EDEC1BFD4252DC02E6F398BDF0E6148EA84855E2E442DA6D62664F674A1F304929ADE4F6893EF2DF6E711A8C77A0D91C9D980822E50D12922AFEA40EA9F0E14C0F76938C5F3882FC0323DD9FE55155F51BB5921C201629FD73352D5E2EFAABF9BA048D7B813A2B6767F6C3CCF1EB4CE673D037B0D2EA30C5FFFEB06F8D08ADDE409571A9C689FEF10728855DD8CFB9A8BEF5C8943EF3B5FAA15DDE698BEDDF3599603EB3E6F61372BB628F6559F599A78BF500687AA7F4976C0562D412956F8989E18A6355BD81597825E0FC875343EC782117625CDBF98447B";
    private static final int FRAMES = 352;
    private static final int RATE = 44100;

    private final SecureRandom random = new SecureRandom();
    private final byte[] aesKey = new byte[16];
    private final byte[] aesIv = new byte[16];
    private final Map<Integer, byte[]> sent = new ConcurrentHashMap<Integer, byte[]>();
    private Socket rtsp;
    private int cseq = 0;
    private volatile int lostSeq = -1;

    public static void main(String[] args) throws Exception {
        TrackSender sender = new TrackSender();
        double speed = 1;
        int drop = -1;
        int lose = -1;
        List<String[]> tracks = new ArrayList<String[]>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--speed")) speed = Double.parseDouble(args[++i]);
            else if (args[i].equals("--drop")) drop = Integer.parseInt(args[++i]);
            else if (args[i].equals("--lose")) lose = Integer.parseInt(args[++i]);
            else tracks.add(args[i].split("\\|"));
        }
        sender.stream(tracks, speed, drop, lose);
    }

    private void stream(List<String[]> tracks, double speed, int drop, int lose) throws Exception {
        JmDNS jmdns = JmDNS.create((InetAddress) null);
        ServiceInfo receiver = null;
        for (int i = 0; i < 30 && receiver == null; i++) {
            for (ServiceInfo info : jmdns.list("_raop._tcp.local.", 1000)) {
                if (info.getName().endsWith("@TW Recorder")) receiver = info;
            }
        }
        jmdns.close();
        if (receiver == null) throw new IOException("no receiver found");
        InetAddress host = receiver.getInetAddresses()[0];
        rtsp = new Socket(host, receiver.getPort());
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(MODULUS, 16), BigInteger.valueOf(65537)));

        // OPTIONS: the response must be challenge, address and hardware address, signed
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        String reply = request("OPTIONS", "Apple-Challenge: " + base64(challenge) + "\r\n", null, null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] response = rsa.doFinal(Base64.getMimeDecoder().decode(header(reply, "Apple-Response: (\\S+)")));
        ByteBuffer expected = ByteBuffer.allocate(Math.max(32, 22 + host.getAddress().length));
        expected.put(challenge).put(host.getAddress());
        for (int i = 0; i < 6; i++) expected.put((byte) Integer.parseInt(receiver.getName().substring(2 * i, 2 * i + 2), 16));
        if (!Arrays.equals(response, expected.array())) throw new IOException("wrong Apple-Response");

        random.nextBytes(aesKey);
        random.nextBytes(aesIv);
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        oaep.init(Cipher.ENCRYPT_MODE, publicKey);
        String sdp = "v=0\r\no=sender 1 0 IN IP4 " + rtsp.getLocalAddress().getHostAddress() + "\r\ns=sender\r\n"
                + "c=IN IP4 " + host.getHostAddress() + "\r\nt=0 0\r\nm=audio 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 AppleLossless\r\na=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n"
                + "a=rsaaeskey:" + base64(oaep.doFinal(aesKey)) + "\r\na=aesiv:" + base64(aesIv) + "\r\n";
        request("ANNOUNCE", "", "application/sdp", sdp.getBytes(StandardCharsets.UTF_8));

        DatagramSocket control = new DatagramSocket();
        DatagramSocket timing = new DatagramSocket();
        reply = request("SETUP", "Transport: RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port="
                + control.getLocalPort() + ";timing_port=" + timing.getLocalPort() + "\r\n", null, null);
        int serverPort = Integer.parseInt(header(reply, "server_port=(\\d+)"));
        int controlPort = Integer.parseInt(header(reply, "control_port=(\\d+)"));
        int timingPort = Integer.parseInt(header(reply, "timing_port=(\\d+)"));
        int seq = random.nextInt(0x10000);
        long rtpTime = random.nextInt(0x10000000);
        request("RECORD", "Range: npt=0-\r\nRTP-Info: seq=" + seq + ";rtptime=" + rtpTime + "\r\n", null, null);

        byte[] timingRequest = new byte[32];
        timingRequest[0] = (byte) 0x80;
        timingRequest[1] = (byte) 0xd2;
        timingRequest[3] = 7;
        timing.send(new DatagramPacket(timingRequest, 32, host, timingPort));
        DatagramPacket timingReply = new DatagramPacket(new byte[32], 32);
        timing.setSoTimeout(2000);
        timing.receive(timingReply);
        if (timingReply.getData()[1] != (byte) 0xd3) throw new IOException("no timing reply");

        Thread resender = new Thread(() -> answerResends(control, host, controlPort));
        resender.start();
        DatagramSocket audio = new DatagramSocket();
        int index = 0;
        long startNanos = System.nanoTime();
        for (String[] track : tracks) {
            request("SET_PARAMETER", "", "application/x-dmap-tagged", dmap(track));
            request("SET_PARAMETER", "", "image/png", artwork());
            long end = rtpTime + Math.round(Double.parseDouble(track[4]) * RATE);
            request("SET_PARAMETER", "", "text/parameters",
                    ("progress: " + rtpTime + "/" + rtpTime + "/" + end + "\r\n").getBytes(StandardCharsets.UTF_8));
            for (; rtpTime < end; rtpTime += FRAMES, seq = (seq + 1) & 0xffff, index++) {
                byte[] packet = packet(seq, rtpTime, index == 0);
                sent.put(seq, packet);
                if (index == lose) lostSeq = seq;
                if (index != drop && index != lose) audio.send(new DatagramPacket(packet, packet.length, host, serverPort));
                long due = startNanos + (long) (index * 1e9 * FRAMES / RATE / speed);
                long wait = due - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            }
        }
        Thread.sleep(1000);
        request("TEARDOWN", "", null, null);
        rtsp.close();
        control.close();
        timing.close();
        audio.close();
        resender.join();
    }

    private String request(String method, String headers, String contentType, byte[] body) throws IOException {
        String text = method + " rtsp://" + rtsp.getInetAddress().getHostAddress() + "/1 RTSP/1.0\r\nCSeq: " + (++cseq)
                + "\r\n" + headers;
        if (body != null) text += "Content-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n";
        OutputStream out = rtsp.getOutputStream();
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        if (body != null) out.write(body);
        out.flush();
        DataInputStream in = new DataInputStream(rtsp.getInputStream());
        StringBuilder reply = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) reply.append(line).append("\n");
        if (!reply.toString().startsWith("RTSP/1.0 200")) throw new IOException(method + " failed: " + reply);
        return reply.toString();
    }

    private static String header(String reply, String pattern) throws IOException {
        Matcher m = Pattern.compile(pattern).matcher(reply);
        if (!m.find()) throw new IOException("no " + pattern + " in " + reply);
        return m.group(1);
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().withoutPadding().encodeToString(bytes);
    }

    private void answerResends(DatagramSocket control, InetAddress host, int controlPort) {
        DatagramPacket request = new DatagramPacket(new byte[64], 64);
        try {
            while (true) {
                control.receive(request);
                ByteBuffer b = ByteBuffer.wrap(request.getData());
                if (b.get(1) != (byte) 0xd5) continue;
                int first = b.getShort(4) & 0xffff;
                for (int i = 0; i < (b.getShort(6) & 0xffff); i++) {
                    int seq = (first + i) & 0xffff;
                    byte[] packet = sent.get(seq);
                    if (packet == null || seq == lostSeq) continue;
                    byte[] resent = ByteBuffer.allocate(4 + packet.length).put((byte) 0x80).put((byte) 0xd6)
                            .putShort((short) seq).put(packet).array();
                    control.send(new DatagramPacket(resent, resent.length, host, controlPort));
                }
            }
        } catch (IOException e) {
            // the socket is closed at the end of the stream
        }
    }

    /**
     * One RTP packet: the header and an uncompressed ALAC frame of a 440 Hz tone, its whole 16-byte
     * blocks encrypted.
     */
    private byte[] packet(int seq, long rtpTime, boolean first) throws Exception {
        byte[] frame = new byte[(23 + FRAMES * 32 + 3 + 7) / 8];
        int[] pos = {0};
        bits(frame, pos, 1, 3); // stereo pair
        bits(frame, pos, 0, 4 + 12 + 1 + 2);
        bits(frame, pos, 1, 1); // not compressed
        for (int i = 0; i < FRAMES; i++) {
            int sample = (int) (8000 * Math.sin(2 * Math.PI * 440 * (rtpTime + i) / RATE));
            bits(frame, pos, sample, 16);
            bits(frame, pos, sample, 16);
        }
        bits(frame, pos, 7, 3); // end
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
        aes.doFinal(frame, 0, frame.length & ~15, frame, 0);
        return ByteBuffer.allocate(12 + frame.length).put((byte) 0x80).put((byte) (first ? 0xe0 : 0x60))
                .putShort((short) seq).putInt((int) rtpTime).putInt(0x12345678).put(frame).array();
    }

    private static void bits(byte[] out, int[] pos, int value, int count) {
        for (int i = count - 1; i >= 0; i--, pos[0]++) {
            if (((value >> i) & 1) != 0) out[pos[0] >> 3] |= 0x80 >> (pos[0] & 7);
        }
    }

    private static byte[] dmap(String[] track) throws IOException {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        String[] tags = {"minm", "asar", "asal", "asgn"};
        for (int i = 0; i < tags.length; i++) {
            byte[] value = track[i].getBytes(StandardCharsets.UTF_8);
            items.write(tags[i].getBytes(StandardCharsets.US_ASCII));
            items.write(ByteBuffer.allocate(4).putInt(value.length).array());
            items.write(value);
        }
        return ByteBuffer.allocate(8 + items.size()).put("mlit".getBytes(StandardCharsets.US_ASCII))
                .putInt(items.size()).put(items.toByteArray()).array();
    }

    private byte[] artwork() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(random.nextInt(0x1000000)));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
