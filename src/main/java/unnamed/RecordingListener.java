package unnamed;

import java.util.Map;

/**
 * Recording callbacks. onSaved fires after the temp file has been renamed to its final name.
 */
public interface RecordingListener {
    void onMetadata(Map metadata);
    void onArtwork(byte[] artwork);
    void onRtpTimes(long first, long last);
    void onStart();
    void onStatus(int status);
    void onSaved();
}
