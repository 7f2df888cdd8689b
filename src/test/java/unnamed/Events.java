package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the receiver tells its listener, an event a line.
 */
final class Events implements RecordingListener {
    final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    public void onMetadata(Map metadata) {
        queue.add("metadata " + metadata.get("minm"));
    }

    public void onArtwork(byte[] artwork) {
        queue.add("artwork");
    }

    public void onRtpTimes(long first, long last) {
        queue.add("times " + first + "/" + last);
    }

    public void onStart() {
        queue.add("start");
    }

    public void onStatus(int status) {
        queue.add("status " + status);
    }

    public void onSaved() {
        queue.add("saved");
    }

    /**
     * The events up to the count-th of this one, or all of them after 20 seconds.
     */
    List<String> until(String event, int count) throws InterruptedException {
        List<String> seen = new ArrayList<String>();
        String next;
        while (Collections.frequency(seen, event) < count && (next = queue.poll(20, TimeUnit.SECONDS)) != null) {
            seen.add(next);
        }
        return seen;
    }
}
