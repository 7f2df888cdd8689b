package unnamed;

import com.valreVel.media.AACEncoder;
import com.valreVel.media.ALACDecoder;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.JmDNS;

/**
 * The receiver: its RTSP port and mDNS service, and the state of the one stream it records.
 */
final class RaopServer {
    // The receiver's RSA key, the one every AirPlay receiver holds.
    static final String MODULUS = "E7D744F2A2E2788B6C1F55A08EB70544A8FA7945AA8BE6C62CE5F51CBDD4DC6842FE3D1083DD2EDEC1BFD4252DC02E6F398BDF0E6148EA84855E2E442DA6D62664F674A1F304929ADE4F6893EF2DF6E711A8C77A0D91C9D980822E50D12922AFEA40EA9F0E14C0F76938C5F3882FC0323DD9FE55155F51BB5921C201629FD73352D5E2EFAABF9BA048D7B813A2B6767F6C3CCF1EB4CE673D037B0D2EA30C5FFFEB06F8D08ADDE409571A9C689FEF10728855DD8CFB9A8BEF5C8943EF3B5FAA15DDE698BEDDF3599603EB3E6F61372BB628F6559F599A78BF500687AA7F4976C0562D412956F8989E18A6355BD81597825E0FC875343EC782117625CDBF98447B";
    private static final String PRIVATE_EXPONENT = "E5F00C72F577D604B9A4CE4122AA84B01743EC995ACFCC7F4AB27C0B187F90665BE359DF1259818DEEED79D3B1EF845E4DDDDAC9A155373B5E270D8E1315001A2E527D54CDF9000A5768BC98D4446B37BBBD00B29DD8B53062133B2A6E77F4EE32505622904DA720FB1C12C03996DA713A0506098EDBEDECF936D0FA9CBD5929ABB0EDA35799502F9894DCB8FC569A892D17780324A2B6C3166E346709134B854041B867706B58FEF2A0DB922B77628B68E69693C7AF43BF2A73D0B732377A0BA17B44F051E9BF79849DCB3332571FD8A70933C2D60BDEC479934A3DACA40BB6F2F37C0A9D07106EADC8B369A03F2F41C880098E8ADD46240DAC68CC5354F361";
    // A missing packet that its resend request has not brought in this time is lost.
    private static final long RESEND_TIMEOUT_MILLIS = 1000;

    volatile boolean started = false;
    volatile RecordingListener listener = null;

    ServerSocket serverSocket = null;
    Thread acceptThread = null;
    List<Socket> clientSockets = Collections.synchronizedList(new ArrayList<Socket>());
    JmDNS jmdns = null;
    byte[] hardwareAddress = new byte[6];

    final BlockingQueue<RecordingRequest> decodeQueue = new LinkedBlockingQueue<RecordingRequest>();
    final Object bufferLock = new Object();
    final AudioPacket[] packetsBySeq = new AudioPacket[65536];
    volatile int lastSeq = -1;
    volatile long lastTimestamp = 0;
    final Set<Integer> pendingSeqs = new HashSet<Integer>();
    final Map<Integer, SequenceEntry> resendRequests = new HashMap<Integer, SequenceEntry>();

    // From the ANNOUNCE: frames per packet, the format, the ALAC config for the file, the AES key.
    int frameSize = 352;
    SampleDescription sampleDescription = new SampleDescription(44100, 2, 16);
    byte[] alacConfig = null;
    byte[] aesKey = null;
    byte[] aesIv = null;

    private RtpServer[] rtpServers = null;
    private InetAddress senderAddress = null;
    private int senderControlPort = 0;
    private int resendSeq = 0;
    private Thread worker = null;
    private RecordingRequest currentRequest = null;
    private Map pendingMetadata = null;
    private byte[] pendingArtwork = null;

    static final class SampleDescription {
        private final int sampleRate;
        private final int channels;
        private final int bitDepth;

        SampleDescription(int sampleRate, int channels, int bitDepth) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.bitDepth = bitDepth;
        }

        int getSampleRate() {
            return sampleRate;
        }

        int getBytesPerFrame() {
            return channels * bitDepth / 8;
        }
    }

    // The AAC path of RecordingWorker never runs (its codec is fixed to ALAC): nothing stands
    // behind these.
    interface CodecConfig {
        byte[] getConf();
        int getFrameLength();
        int getEncoderDelay();
    }

    interface SbrInfo {
        boolean isSbrActive();
        int getSbrSignaling();
    }

    CodecConfig getCodecConfig() {
        return null;
    }

    SbrInfo getSbrInfo() {
        return null;
    }

    AACEncoder getAacEncoder() {
        return null;
    }

    ALACDecoder getAlacDecoder() {
        return null;
    }

    /**
     * The RSA private-key operation of the given transformation, over data.
     */
    static byte[] rsa(String transformation, int mode, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(new BigInteger(MODULUS, 16), new BigInteger(PRIVATE_EXPONENT, 16))));
        return cipher.doFinal(data);
    }

    /**
     * Drops the characters that a file name cannot hold.
     */
    static String stripIllegalChars(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }

    /**
     * The forward RTP distance from b to a, modulo 2^32.
     */
    final long forwardSync(long a, long b) {
        return (a - b) & 0xffffffffL;
    }

    final void forwardEvent(int status) {
        RecordingListener l = listener;
        if (l != null) l.onStatus(status);
    }

    /**
     * Decrypts the packet's whole 16-byte blocks in place; the tail is in clear.
     */
    final void handlePacket(AudioPacket p) throws GeneralSecurityException {
        if (aesKey == null) return;
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
        cipher.doFinal(p.data, 0, p.length & ~15, p.data, 0);
    }

    /**
     * Takes the stream's format and keys from the ANNOUNCE's SDP.
     */
    final synchronized void announce(String sdp) throws GeneralSecurityException {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=fmtp:")) {
                String[] f = line.substring(7).trim().split("\\s+");
                ByteBuffer config = ByteBuffer.allocate(24);
                int[] widths = {4, 1, 1, 1, 1, 1, 1, 2, 4, 4, 4};
                for (int i = 0; i < widths.length; i++) {
                    long v = Long.parseLong(f[i + 1]);
                    if (widths[i] == 4) config.putInt((int) v);
                    else if (widths[i] == 2) config.putShort((short) v);
                    else config.put((byte) v);
                }
                alacConfig = config.array();
                frameSize = Integer.parseInt(f[1]);
                sampleDescription = new SampleDescription(Integer.parseInt(f[11]), Integer.parseInt(f[7]),
                        Integer.parseInt(f[3]));
            } else if (line.startsWith("a=rsaaeskey:")) {
                aesKey = rsa("RSA/ECB/OAEPWithSHA-1AndMGF1Padding", Cipher.DECRYPT_MODE,
                        Codec.decode(line.substring(12).trim(), 0));
            } else if (line.startsWith("a=aesiv:")) {
                aesIv = Codec.decode(line.substring(8).trim(), 0);
            }
        }
    }

    /**
     * A new stream: opens its audio, control and timing ports and returns their numbers.
     */
    final synchronized int[] setup(InetAddress sender, int controlPort) throws IOException {
        stopStream();
        synchronized (bufferLock) {
            Arrays.fill(packetsBySeq, null);
            lastSeq = -1;
            lastTimestamp = 0;
        }
        synchronized (resendRequests) {
            resendRequests.clear();
        }
        synchronized (pendingSeqs) {
            pendingSeqs.clear();
        }
        senderAddress = sender;
        senderControlPort = controlPort;
        rtpServers = new RtpServer[3];
        int[] ports = new int[3];
        String[] names = {"audio", "control", "timing"};
        for (int i = 0; i < 3; i++) {
            rtpServers[i] = new RtpServer(this, i);
            ports[i] = rtpServers[i].socket.getLocalPort();
            new Thread(new ServerThread(rtpServers[i], names[i])).start();
        }
        return ports;
    }

    /**
     * RECORD: the stream starts, and with it the worker that writes its tracks.
     */
    final synchronized void record() {
        if (worker == null) {
            worker = new Thread(new RecordingWorker(this));
            worker.start();
        }
        RecordingListener l = listener;
        if (l != null) l.onStart();
    }

    /**
     * TEARDOWN, or the sender has gone: the worker is interrupted, the ports closed, the queue
     * emptied.
     */
    final synchronized void stopStream() {
        if (worker != null) worker.interrupt();
        worker = null;
        if (rtpServers != null) {
            for (RtpServer rtpServer : rtpServers) rtpServer.socket.close();
        }
        rtpServers = null;
        decodeQueue.clear();
        currentRequest = null;
        pendingMetadata = null;
        pendingArtwork = null;
    }

    /**
     * A progress: a new start begins a new track and ends the previous one; the same start only
     * moves the end.
     */
    final synchronized void progress(long start, long current, long end) {
        RecordingRequest req = currentRequest;
        if (req == null || req.startRtpTime != start) {
            if (req != null && (req.actualEndRtpTime == 0 || req.actualEndRtpTime > start)) {
                req.actualEndRtpTime = start;
            }
            req = new RecordingRequest((byte) 0);
            req.startRtpTime = start;
            req.metadata = pendingMetadata;
            req.artwork = pendingArtwork;
            pendingMetadata = null;
            pendingArtwork = null;
            // demo mode: 10 seconds of each track
            if (!started) req.actualEndRtpTime = start + 10L * sampleDescription.getSampleRate();
            currentRequest = req;
            if (req.metadata != null) decodeQueue.add(req);
        }
        req.endRtpTime = end;
        wakeWorker();
        RecordingListener l = listener;
        int rate = sampleDescription.getSampleRate();
        if (l != null) l.onRtpTimes(forwardSync(current, start) / rate, forwardSync(end, start) / rate);
    }

    /**
     * Metadata that the current track lacks is its own; a repeat is dropped; any other waits, with
     * the artwork that follows it, for the next track's progress.
     */
    final synchronized void metadata(Map map) {
        RecordingRequest req = currentRequest;
        if (req != null && req.metadata == null) {
            req.metadata = map;
            decodeQueue.add(req);
        } else if (req == null || !req.matchesMetadata(map)) {
            pendingMetadata = map;
            pendingArtwork = null;
        }
        RecordingListener l = listener;
        if (l != null) l.onMetadata(map);
    }

    final synchronized void artwork(byte[] artwork) {
        if (pendingMetadata != null || currentRequest == null) pendingArtwork = artwork;
        else currentRequest.artwork = artwork;
        RecordingListener l = listener;
        if (l != null) l.onArtwork(artwork);
    }

    /**
     * FLUSH before the end of the current track: the track is not saved.
     */
    final synchronized void flush(long rtpTime) {
        RecordingRequest req = currentRequest;
        if (req != null && rtpTime < (req.actualEndRtpTime != 0 ? req.actualEndRtpTime : req.endRtpTime)) {
            req.finished = true;
        }
        wakeWorker();
    }

    private void wakeWorker() {
        synchronized (bufferLock) {
            bufferLock.notifyAll();
        }
    }

    /**
     * Stores one RTP packet (data from offset: header and payload). A gap before a new packet asks
     * the sender to resend the missing ones; those not resent in time are given up as lost.
     */
    final void putPacket(byte[] data, int offset, int length, boolean resent) throws IOException {
        AudioPacket p = new AudioPacket();
        p.seqNo = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
        p.rtpTime = ByteBuffer.wrap(data, offset + 4, 4).getInt() & 0xffffffffL;
        p.length = length - 12;
        System.arraycopy(data, offset + 12, p.data, 0, p.length);
        synchronized (bufferLock) {
            packetsBySeq[p.seqNo] = p;
            synchronized (pendingSeqs) {
                pendingSeqs.remove(p.seqNo);
            }
            synchronized (resendRequests) {
                resendRequests.remove(p.seqNo);
                int gap = lastSeq == -1 ? 1 : (p.seqNo - lastSeq) & 0xffff;
                if (!resent && gap > 0 && gap < 0x8000) {
                    if (gap > 1) requestResend((lastSeq + 1) & 0xffff, gap - 1);
                    lastSeq = p.seqNo;
                    lastTimestamp = p.rtpTime;
                }
                long now = System.currentTimeMillis();
                for (Iterator<SequenceEntry> it = resendRequests.values().iterator(); it.hasNext(); ) {
                    SequenceEntry entry = it.next();
                    if (now - entry.timestamp > RESEND_TIMEOUT_MILLIS) {
                        it.remove();
                        synchronized (pendingSeqs) {
                            pendingSeqs.add(entry.index);
                        }
                    }
                }
            }
            bufferLock.notifyAll();
        }
    }

    private void requestResend(int first, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            SequenceEntry entry = new SequenceEntry((byte) 0);
            entry.index = (first + i) & 0xffff;
            entry.timestamp = System.currentTimeMillis();
            resendRequests.put(entry.index, entry);
        }
        resendSeq = (resendSeq + 1) & 0xffff;
        byte[] request = {(byte) 0x80, (byte) 0xd5, (byte) (resendSeq >> 8), (byte) resendSeq,
                (byte) (first >> 8), (byte) first, (byte) (count >> 8), (byte) count};
        RtpServer[] servers = rtpServers;
        if (servers != null) {
            servers[1].socket.send(new DatagramPacket(request, request.length, senderAddress, senderControlPort));
        }
    }
}
