package unnamed;

final class AudioPacket {
    public volatile boolean written = false;

    public byte data[];
    public int length;
    public long rtpTime;
    public int seqNo;

    public AudioPacket() {
        // A fixed 1416-byte payload. length gives the valid bytes, and rtpTime -1 means unset or
        // already written.
        data = new byte[1416];
        length = 0;
        rtpTime = -1;
        seqNo = -1;
    }
}
