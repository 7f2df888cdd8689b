package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.JButton;

import org.junit.After;
import org.junit.Test;

/**
 * The window as the program opens it (under Xvfb); the licence never verifies, so it is in demo mode.
 */
public class WindowTest {
    private final List<RecorderWindow> windows = new ArrayList<RecorderWindow>();

    private RecorderWindow open(final String... args) throws Exception {
        final RecorderWindow[] window = new RecorderWindow[1];
        EventQueue.invokeAndWait(() -> window[0] = new RecorderWindow(args));
        windows.add(window[0]);
        return window[0];
    }

    private static void settle() throws Exception {
        EventQueue.invokeAndWait(() -> { });
    }

    @After
    public void close() throws Exception {
        for (RecorderWindow window : windows) {
            EventQueue.invokeAndWait(() -> new ServerCloseListener(window).windowClosing(null));
        }
    }

    @Test
    public void showsTheDemoBannerThenTheTrackItsTimesAndStatuses() throws Exception {
        RecorderWindow window = open();
        assertTrue(window.warningBanner.isShowing());
        assertEquals("Purchase key", ((JButton) window.warningBanner.getComponent(1)).getText());
        assertFalse(window.session.started);

        window.onStart();
        settle();
        assertTrue(window.recordingPanel.isVisible());
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("minm", "Song");
        metadata.put("asar", "Artist");
        window.onMetadata(metadata);
        window.onRtpTimes(30, 120);
        settle();
        assertEquals("Song", window.trackLabel.getText());
        assertEquals("Artist", window.statusLabel.getText());
        assertEquals("0:30", window.elapsedLabel.getText());
        assertEquals("-1:30", window.remainingLabel.getText());
        Field progress = ProgressBarPanel.class.getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(250, progress.get(window.progressBar));

        int[] statuses = {2, 3, 4, 5, 7};
        String[] texts = {"Recording", "Already recorded", "Missed the start", "Audio lost", "Not saved"};
        for (int i = 0; i < statuses.length; i++) {
            window.onStatus(statuses[i]);
            settle();
            assertEquals(texts[i], window.statusLabel.getText());
        }
        window.onSaved();
        settle();
        assertEquals("Saved", window.statusLabel.getText());
    }

    @Test
    public void aLicenceFileArgumentIsCopiedRefusedAndTheDemoGoesOn() throws Exception {
        File licence = new File(System.getProperty("user.home"), "order.license");
        licence.getParentFile().mkdirs();
        Files.write(licence.toPath(), "{\"order\":\"1\"}".getBytes("UTF-8"));
        RecorderWindow window = open(licence.getPath());
        assertArrayEquals(Files.readAllBytes(licence.toPath()),
                Files.readAllBytes(new File(RecorderWindow.getSupportDirectory()).toPath()));
        assertFalse(window.session.started);
        assertTrue(window.warningBanner.isShowing());
    }

    @Test
    public void closingTheWindowUnregistersTheServiceAndClosesThePort() throws Exception {
        RecorderWindow window = open();
        JmDNS client = JmDNS.create((InetAddress) null);
        ServiceInfo[] found = {};
        for (int i = 0; i < 20 && found.length == 0; i++) found = client.list("_raop._tcp.local.", 1000);
        client.close();
        assertTrue(found[0].getName().endsWith("@TW Recorder"));
        int port = found[0].getPort();
        assertEquals(window.session.serverSocket.getLocalPort(), port);

        EventQueue.invokeAndWait(() -> new ServerCloseListener(window).windowClosing(null));
        assertNull(window.session);
        try {
            new Socket("127.0.0.1", port).close();
            throw new AssertionError("port still open");
        } catch (ConnectException e) {
            // closed, as it should be
        }
        client = JmDNS.create((InetAddress) null);
        assertEquals(0, client.list("_raop._tcp.local.", 3000).length);
        client.close();
    }
}
