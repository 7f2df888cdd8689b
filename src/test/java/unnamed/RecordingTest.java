package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import sender.TrackSender;

/**
 * The sender stand-in streams to the receiver, started as the program starts it, in demo mode.
 */
public class RecordingTest {
    private static final RaopServer server = new RaopServer();
    private static final Events events = new Events();
    private static final File folder = new File(System.getProperty("user.home"), "Music/Recorder");

    @BeforeClass
    public static void start() {
        server.listener = events;
        new Thread(new ServerStarter(server, null)).start();
    }

    @Before
    public void clean() {
        folder.mkdirs();
        for (File file : folder.listFiles()) file.delete();
        events.queue.clear();
    }

    private static byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(folder, "10s demo - " + name + ".m4a").toPath());
    }

    /**
     * The track's duration in samples, from its mdhd box.
     */
    private static int samples(byte[] m4a) {
        int mdhd = new String(m4a, StandardCharsets.ISO_8859_1).indexOf("mdhd");
        return ByteBuffer.wrap(m4a).getInt(mdhd + 20);
    }

    private static boolean tagged(byte[] m4a, String tag, String text) {
        return Pattern.compile(tag + "....data\0\0\0\1\0\0\0\0" + text, Pattern.DOTALL)
                .matcher(new String(m4a, StandardCharsets.ISO_8859_1)).find();
    }

    @Test
    public void recordsTenSecondsOfEachTrackWithItsTags() throws Exception {
        TrackSender.main(new String[]{"--speed", "4", "Tone One|Test Artist|Test Album|Jazz|12",
                "Tone Two|Other Artist|Test Album|Pop|5"});
        List<String> seen = events.until("saved", 2);
        seen.retainAll(Arrays.asList("status 2", "saved"));
        assertEquals(Arrays.asList("status 2", "saved", "status 2", "saved"), seen);
        byte[] one = read("Test Artist - Tone One");
        byte[] two = read("Other Artist - Tone Two");
        assertTrue(samples(one) > 9 * 44100 && samples(one) <= 10 * 44100 + 352);
        assertTrue(samples(two) > 4 * 44100 && samples(two) <= 5 * 44100 + 352);
        assertTrue(tagged(one, "\u00a9nam", "Tone One") && tagged(one, "\u00a9ART", "Test Artist"));
        assertTrue(tagged(two, "\u00a9nam", "Tone Two") && tagged(two, "\u00a9ART", "Other Artist"));
        assertEquals(2, folder.list().length);
        // the ALAC config of the fmtp line, and a decrypted frame: a stereo pair, not compressed
        String text = new String(one, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("alac\0\0\0\0\0\0\1`\0\020(\n\016\002\0\377"));
        assertTrue(Pattern.compile("mdat \0[\002\003]").matcher(text).find());
    }

    @Test
    public void resentAudioIsKeptLostAudioAndExistingFilesAreNot() throws Exception {
        TrackSender.main(new String[]{"--speed", "2", "--drop", "50", "Dropped|A|B|Rock|4"});
        assertTrue(events.until("saved", 1).contains("saved"));
        assertEquals((4 * 44100 + 351) / 352 * 352, samples(read("A - Dropped")));

        TrackSender.main(new String[]{"--speed", "2", "--lose", "50", "Lost|A|B|Rock|4"});
        assertTrue(events.until("status 5", 1).contains("status 5"));
        assertFalse(new File(folder, "10s demo - A - Lost.m4a").exists());

        byte[] before = {1, 2, 3};
        Files.write(new File(folder, "10s demo - A - Kept.m4a").toPath(), before);
        TrackSender.main(new String[]{"--speed", "2", "Kept|A|B|Rock|4"});
        assertTrue(events.until("status 3", 1).contains("status 3"));
        assertArrayEquals(before, read("A - Kept"));
        assertEquals(2, folder.list().length);
    }
}
