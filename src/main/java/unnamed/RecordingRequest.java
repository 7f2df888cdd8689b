package unnamed;

import java.util.Map;

final class RecordingRequest {
    public Map metadata = null;
    public byte[] artwork = null;
    public long startRtpTime = 0, endRtpTime = 0;

    // set by decoder
    public volatile long actualEndRtpTime = 0;
    public volatile boolean finished = false;
    public volatile int status = 7;

    private RecordingRequest() {
    }

    /**
     * A null field in this request's metadata matches anything. A non-null one must equal the
     * map's value, and metadata itself must be non-null.
     */
    public final boolean matchesMetadata(Map map) {
        String metaName = (String)metadata.get("minm");
        String metaArtist = (String)metadata.get("asar");
        String metaAlbum = (String)metadata.get("asal");
        String mapName = (String)map.get("minm");
        String mapArtist = (String)map.get("asar");
        String mapAlbum = (String)map.get("asal");
        if (metaName != null && !metaName.equals(mapName)) return false;
        if (metaArtist != null && !metaArtist.equals(mapArtist)) return false;
        if (metaAlbum != null && !metaAlbum.equals(mapAlbum)) return false;
        return true;
    }

    /**
     * The byte argument is ignored. It only reaches the private constructor.
     */
    RecordingRequest(byte b) {
        this();
    }
}
