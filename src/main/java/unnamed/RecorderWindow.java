package unnamed;

import com.exe4j.Controller;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public final class RecorderWindow implements RecordingListener {
    RaopServer session = null;

    JFrame frame = null;
    GradientImagePanel mainPanel = null;

    JLabel headerLabel = null;

    JLabel trackLabel = null;
    JLabel statusLabel = null;

    JLabel elapsedLabel = null;
    JLabel remainingLabel = null;

    JPanel contentPanel = null;
    JPanel recordingPanel = null;
    JLabel warningBanner = null;
    JLabel infoBanner = null;

    ProgressBarPanel progressBar = null;

    long startTime = 0;
    long position = 0;
    long duration = 0;

    Timer timer = null;

    private static StringBuilder buffer = new StringBuilder();
    private static Formatter formatter = new Formatter(buffer, Locale.getDefault());
    private static final Object[] timeArgs = new Object[5];

    public static String getSupportDirectory() {
        String appDataDirectory = System.getProperty("ApplicationSupportDirectory");
        if ((appDataDirectory == null) || (appDataDirectory.length() == 0)) {
            appDataDirectory = System.getProperty("user.home");
            if ((appDataDirectory == null) || (appDataDirectory.length() == 0))
                return null;
        }
        return appDataDirectory + File.separator + "AirPlayRecorder";
    }

    private static File getLicenseFile() throws UnsupportedEncodingException {
        return new File(getSupportDirectory() + File.separator + decodeString(""));
    }

    final boolean importLicenseFile(String path) {
        boolean result = false;
        try {
            File srcFile = new File(path);
            if (srcFile.exists() && srcFile.getName().endsWith(decodeString(""))) {
                File destFile = getLicenseFile();
                if (destFile.exists())
                    destFile.delete();
                else
                    destFile.getParentFile().mkdirs();
                Files.copy(srcFile.toPath(), destFile.toPath());

                result = verifyLicense();
                if (session != null)
                    session.started = result;
                if (result)
                    EventQueue.invokeLater(new HideBannersTask(this));
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(new WindowLauncher(args));
    }

    public RecorderWindow(String[] args) {
        Security.addProvider(new BouncyCastleProvider());
        boolean licensed = verifyLicense();
        if (!licensed) {
            if (args.length > 0)
                licensed = importLicenseFile(args[0]);
            if (!licensed)
                Controller.registerStartupListener(new StartupArgListener(this));
        }

        session = new RaopServer();
        session.started = licensed;
        session.listener = this;
        new Thread(new ServerStarter(session, null)).start();

        final Color backgroundColor = new Color(0xd5, 0xd5, 0xd5, 0xff);
        frame = new JFrame();
        frame.setLayout(null);
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setTitle("Tunewise AirPlay Recorder");
        frame.getContentPane().setPreferredSize(
                new Dimension(480, 570));
        frame.getContentPane().setBackground(backgroundColor);

        ArrayList<BufferedImage> icons = new ArrayList<BufferedImage>();
        try {
            final String iconPath16 = "AirPlayRecorder-16.png";
            icons.add(ImageIO.read(new File(iconPath16)));
            final String iconPath32 = "AirPlayRecorder-32.png";
            icons.add(ImageIO.read(new File(iconPath32)));
        } catch (Exception e) {
        }
        frame.setIconImages(icons);

        contentPanel = new JPanel();
        contentPanel.setLayout(null);
        contentPanel.setVisible(true);
        contentPanel.setBackground(backgroundColor);
        contentPanel.setBounds(0, 0, 480, 570);
        frame.getContentPane().add(contentPanel);

        final String imagePath = "waves.png";
        JLabel imageLabel = new JLabel(new ImageIcon(imagePath));
        imageLabel.setVerticalAlignment(SwingConstants.TOP);
        imageLabel.setBounds(0, 0, 480, 570);
        contentPanel.add(imageLabel);

        JLabel headingLabel = new JLabel();
        headingLabel.setText("Ready to record");
        headingLabel.setForeground(new Color(0x64, 0x64, 0x64, 0xff));
        headingLabel.setFont(new Font("Helvetica", Font.PLAIN, 30));
        headingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        headingLabel.setBounds(20, 254, 440, 50);
        headingLabel.setVisible(true);
        imageLabel.add(headingLabel);

        final String stepNumberPath1 = "ol-one.png";
        JLabel stepNumberLabel1 = new JLabel(new ImageIcon(stepNumberPath1));
        stepNumberLabel1.setBounds(20, 320, 27, 27);
        imageLabel.add(stepNumberLabel1);

        final Color subTextColor = new Color(0x5a, 0x5a, 0x5a, 0xff);
        JLabel stepLabel1 = new JLabel();
        stepLabel1.setText("Select 'TW Recorder' from the iTunes AirPlay menu");
        stepLabel1.setForeground(subTextColor);
        stepLabel1.setFont(new Font("Helvetica", Font.PLAIN, 18));
        stepLabel1.setHorizontalAlignment(SwingConstants.LEFT);
        stepLabel1.setBounds(55, 309, 425, 50);
        stepLabel1.setVisible(true);
        imageLabel.add(stepLabel1);

        final String stepNumberPath2 = "ol-two.png";
        JLabel stepNumberLabel2 = new JLabel(new ImageIcon(stepNumberPath2));
        stepNumberLabel2.setBounds(20, 355, 27, 27);
        imageLabel.add(stepNumberLabel2);

        JLabel stepLabel2 = new JLabel();
        stepLabel2.setText("Start playing a song or radio station in iTunes");
        stepLabel2.setForeground(subTextColor);
        stepLabel2.setFont(new Font("Helvetica", Font.PLAIN, 18));
        stepLabel2.setHorizontalAlignment(SwingConstants.LEFT);
        stepLabel2.setBounds(55, 344, 425, 50);
        stepLabel2.setVisible(true);
        imageLabel.add(stepLabel2);

        JLabel bottomLabel = new JLabel();
        bottomLabel
                .setText("<html><center>Recorded tracks are saved to your Music folder in a subfolder named 'Recorder'.</center><html>");
        bottomLabel.setForeground(new Color(0x8e, 0x8e, 0x8e, 0xff));
        bottomLabel.setFont(new Font("Helvetica", Font.BOLD, 15));
        bottomLabel.setHorizontalAlignment(SwingConstants.CENTER);
        bottomLabel.setBounds(40, 395, 400, 50);
        bottomLabel.setVisible(true);
        imageLabel.add(bottomLabel);

        JLabel bottomLabel2 = new JLabel();
        bottomLabel2.setText("<html><center>iTunes and AirPlay are trademarks of Apple Inc.</center><html>");
        bottomLabel2.setForeground(new Color(0x8e, 0x8e, 0x8e, 0xff));
        bottomLabel2.setFont(new Font("Helvetica", Font.BOLD, 10));
        bottomLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        bottomLabel2.setBounds(40, 450, 400, 15);
        bottomLabel2.setVisible(true);
        imageLabel.add(bottomLabel2);

        recordingPanel = new JPanel();
        recordingPanel.setLayout(null);
        recordingPanel.setVisible(false);
        recordingPanel.setBackground(new Color(0xee, 0xee, 0xee, 0xff));
        recordingPanel.setBounds(0, 0, 480, 570);
        frame.getContentPane().add(recordingPanel);

        mainPanel = new GradientImagePanel();
        mainPanel.setBounds(0, 0, 480, 480);
        recordingPanel.add(mainPanel);

        if (!licensed) {
            final String warningPath = "warning.png";
            JLabel warningLabel = new JLabel(new ImageIcon(warningPath));
            warningLabel.addMouseListener(new MouseReleaseListener(this));

            JLabel warningLabel2 = new JLabel();
            warningLabel2
                    .setText("<html>The app is currently in demo mode and will<p style='margin-top:5'>only record 10 seconds of each track.</p><p style='margin-top:5'>Support us by purchasing an unlock key!</p></html>");
            warningLabel2.setForeground(new Color(0x64, 0x64, 0x64, 0xff));
            warningLabel2.setFont(new Font("Helvetica", Font.BOLD, 13));
            warningLabel2.setHorizontalAlignment(SwingConstants.CENTER);
            warningLabel2.setBounds(35, 20, 280, 64);
            warningLabel2.setVisible(true);
            warningLabel.add(warningLabel2);

            JButton purchaseButton = createPurchaseButton();
            purchaseButton.setBounds(330, 40, 120, 27);
            warningLabel.add(purchaseButton);

            warningBanner = warningLabel;
            warningBanner.setBounds(0, 471, 480, 99);
            contentPanel.add(warningBanner);

            String infoPath = "info.png";
            JLabel infoLabel = new JLabel(new ImageIcon(infoPath));
            infoLabel.addMouseListener(new MouseReleaseListener(this));

            JLabel infoLabel2 = new JLabel();
            infoLabel2
                    .setText("<html>The app is currently in demo mode and will<p style='margin-top:5'>only record 10 seconds of each track.</p><p style='margin-top:5'>Support us by purchasing an unlock key!</p></html>");
            infoLabel2.setForeground(new Color(0x64, 0x64, 0x64, 0xff));
            infoLabel2.setFont(new Font("Helvetica", Font.BOLD, 13));
            infoLabel2.setHorizontalAlignment(SwingConstants.CENTER);
            infoLabel2.setBounds(35, 4, 280, 64);
            infoLabel2.setVisible(true);
            infoLabel.add(infoLabel2);

            JButton purchaseButton2 = createPurchaseButton();
            purchaseButton2.setBounds(330, 23, 120, 27);
            infoLabel.add(purchaseButton2);

            infoBanner = infoLabel;
            infoBanner.setBounds(0, 0, 480, 77);
            mainPanel.add(infoBanner);
        }

        final Color textColor = new Color(0x4b, 0x4b, 0x4b, 0xff);

        headerLabel = new JLabel();
        headerLabel.setForeground(new Color(0x84, 0x84, 0x84, 0xff));
        headerLabel.setFont(new Font("Helvetica", Font.BOLD, 15));
        headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        headerLabel.setBounds(20, 462,
                440, 18);
        headerLabel.setVisible(true);
        mainPanel.add(headerLabel);

        trackLabel = new JLabel();
        trackLabel.setForeground(textColor);
        trackLabel.setFont(new Font("Helvetica", Font.BOLD, 25));
        trackLabel.setHorizontalAlignment(SwingConstants.CENTER);
        trackLabel.setBounds(20, 480, 440, 50);
        trackLabel.setVisible(true);
        recordingPanel.add(trackLabel);

        elapsedLabel = new JLabel();
        elapsedLabel.setForeground(textColor);
        elapsedLabel.setFont(new Font("Helvetica", Font.PLAIN, 20));
        elapsedLabel.setHorizontalAlignment(SwingConstants.LEFT);
        elapsedLabel.setBounds(20, 512, 75, 50);
        elapsedLabel.setVisible(true);
        recordingPanel.add(elapsedLabel);

        statusLabel = new JLabel();
        statusLabel.setForeground(textColor);
        statusLabel.setFont(new Font("Helvetica", Font.PLAIN, 23));
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusLabel.setBounds(115, 512, 250, 50);
        statusLabel.setVisible(true);
        recordingPanel.add(statusLabel);

        remainingLabel = new JLabel();
        remainingLabel.setForeground(textColor);
        remainingLabel.setFont(new Font("Helvetica", Font.PLAIN, 20));
        remainingLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        remainingLabel.setBounds(385, 512, 75, 50);
        remainingLabel.setVisible(true);
        recordingPanel.add(remainingLabel);

        progressBar = new ProgressBarPanel();
        progressBar
                .setBounds(0, 563, 480, 7);
        progressBar.setVisible(true);
        recordingPanel.add(progressBar);

        frame.pack();
        frame.setVisible(true);
        frame.addWindowListener(new ServerCloseListener(this));
    }

    private JButton createPurchaseButton() {
        JButton button = new JButton();
        button.setText("Purchase key");
        button.setOpaque(true);
        button.setContentAreaFilled(false);
        button.setBackground(Color.RED);
        button.putClientProperty("JButton.buttonType", "roundRect");
        button.setFont(new Font("Helvetica", Font.PLAIN, 13));
        button.setFocusPainted(false);
        button.setVisible(true);
        button.addActionListener(new PerformActionListener(this));
        return button;
    }

    @Override
    public final void onArtwork(byte[] artwork) {
        BufferedImage artworkImage = null;
        if (artwork != null) {
            try {
                artworkImage = ImageIO.read(new ByteArrayInputStream(artwork));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        EventQueue.invokeLater(new ImageRepaintTask(this, artworkImage));
    }

    @Override
    public final void onMetadata(Map metadata) {
        String trackName = (String) (metadata.get("minm"));
        String trackArtist = (String) (metadata.get("asar"));
        EventQueue.invokeLater(new ShowMessageTask(this, trackName, trackArtist));
    }

    @Override
    public final void onRtpTimes(long rtpPosition, long rtpDuration) {
        startTime = System.currentTimeMillis();
        position = rtpPosition;
        duration = rtpDuration;
        EventQueue.invokeLater(new ResetTask(this));
    }

    final boolean updateTimeVisibility() {
        if (duration == 0) {
            elapsedLabel.setVisible(false);
            remainingLabel.setVisible(false);
            progressBar.setVisible(false);
            if (timer != null)
                timer.stop();
            return false;
        }
        elapsedLabel.setVisible(true);
        remainingLabel.setVisible(true);
        progressBar.setVisible(true);
        return true;
    }

    @Override
    public final void onStart() {
        EventQueue.invokeLater(new StartTask(this));
    }

    @Override
    public final void onStatus(int status) {
        EventQueue.invokeLater(new StatusTask(this, status));
    }

    @Override
    public final void onSaved() {
        EventQueue.invokeLater(new SavedTask(this));
    }

    public static String formatTime(long time) {
        String format;
        if (time < 3600)
            format = "%2$d:%5$02d";
        else
            format = "%1$d:%3$02d:%5$02d";
        buffer.setLength(0);
        timeArgs[0] = Long.valueOf(time / 3600);
        timeArgs[1] = Long.valueOf(time / 60);
        timeArgs[2] = Long.valueOf((time / 60) % 60);
        timeArgs[3] = Long.valueOf(time);
        timeArgs[4] = Long.valueOf(time % 60);
        return formatter.format(format, timeArgs).toString();
    }

    static String decodeString(String input) throws UnsupportedEncodingException {
        return new String(Codec.decode(input, 0), "UTF-8");
    }

    // Checks the RSA signature over the order fields stored in the license file.
    private static boolean verifyLicense() {
        try {
            JSONObject jsonObject = (JSONObject) JSONValue.parse(new FileReader(getLicenseFile()));
            byte[] mailBytes = ((String) jsonObject.get(decodeString(""))).getBytes("UTF-8");

            String orderIdString = (String) jsonObject.get(decodeString(""));
            byte[] orderIdBytes = orderIdString.getBytes("UTF-8");

            String orderSkuString = (String) jsonObject.get(decodeString(""));
            byte[] orderSkuBytes = orderSkuString.getBytes("UTF-8");

            byte[] orderIpBytes = ((String) jsonObject.get(decodeString(""))).getBytes("UTF-8");
            byte[] orderDateBytes = ((String) jsonObject.get(decodeString(""))).getBytes("UTF-8");

            byte[] signatureBytes = Codec.decode((String) jsonObject.get(decodeString("")), 0);

            if (!orderSkuString.equalsIgnoreCase(decodeString("")))
                return false;

            BigInteger modulus = new BigInteger(
                    decodeString(""),
                    16);

            BigInteger publicExponent = new BigInteger(decodeString(""), 16);

            KeyFactory factory = KeyFactory.getInstance(decodeString(""));
            PublicKey publicKey = factory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));

            Signature signature = Signature.getInstance(decodeString(""));
            signature.initVerify(publicKey);
            signature.update(mailBytes, 0, mailBytes.length);
            signature.update(orderIdBytes, 0, orderIdBytes.length);
            signature.update(orderSkuBytes, 0, orderSkuBytes.length);
            signature.update(orderDateBytes, 0, orderDateBytes.length);
            signature.update(orderIpBytes, 0, orderIpBytes.length);

            boolean verified = signature.verify(signatureBytes);
            if (verified && !hasUnlockFile())
                new UnlockWriter(orderIdString).start();

            return verified;
        } catch (Exception e) {
            return false;
        }
    }

    static File getUnlockFile() throws UnsupportedEncodingException {
        return new File(getSupportDirectory() + File.separator + decodeString(""));
    }

    private static boolean hasUnlockFile() {
        try {
            File f = getUnlockFile();
            return f.exists();
        } catch (Exception e) {
            return false;
        }
    }

    private static HashMap readKeyValues(Reader reader) throws IOException {
        HashMap keyValues = new HashMap();
        BufferedReader bufferedReader = new BufferedReader(reader);

        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            String[] keyValue = line.split("\\s*[\\:\\=]\\s*", 2);
            if (keyValue.length == 2)
                keyValues.put(keyValue[0], keyValue[1]);
        }
        return keyValues;
    }

    private static HashMap runCommandOutput(String... commands) {
        try {
            Process process = Runtime.getRuntime().exec(commands);
            Reader reader = new InputStreamReader(process.getInputStream(), "UTF-8");
            return readKeyValues(reader);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readStream(InputStream inputStream) throws IOException {
        byte[] bytes = new byte[1024];
        int r;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        while ((r = inputStream.read(bytes)) != -1)
            buffer.write(bytes, 0, r);
        return buffer.toByteArray();
    }

    private static boolean postRequest(String address, String contentType, String content) {
        boolean success = false;
        BufferedOutputStream buffer = null;
        HttpURLConnection connection = null;
        BufferedInputStream bufferedInputStream = null;
        byte[] contentBytes = null;
        try {
            contentBytes = content.getBytes("UTF-8");
            URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode(contentBytes.length);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try {
                buffer = new BufferedOutputStream(connection.getOutputStream());
                buffer.write(contentBytes);
                buffer.flush();
            } finally {
                try {
                    buffer.close();
                } catch (Exception e) {
                }
            }
            bufferedInputStream = new BufferedInputStream(connection.getInputStream());
        } catch (IOException e) {
            if (connection == null)
                return false;
            InputStream tmpInputStream = connection.getErrorStream();
            if (tmpInputStream != null)
                bufferedInputStream = new BufferedInputStream(tmpInputStream);
        } catch (Exception e) {
            if (connection != null)
                connection.disconnect();
            return false;
        }
        try {
            int responseCode = connection.getResponseCode();
            if (bufferedInputStream != null)
                readStream(bufferedInputStream);
            success = responseCode == 200;
        } catch (Exception e) {
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (Exception e) {
                }
            }
            connection.disconnect();
        }
        return success;
    }

    static void openStorePage(RecorderWindow window) {
        try {
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(new URI("https://store.example/items/win_recorder"));
        } catch (Exception e) {
            Log.error("App", "Error launching web browser: " + e);
        }
    }

    static void updateProgress(RecorderWindow window) {
        if (window.updateTimeVisibility()) {
            window.elapsedLabel.setText(formatTime(window.position));
            window.remainingLabel.setText("-" + formatTime(window.duration - window.position));
            long progress = window.position * 1000L / window.duration;
            window.progressBar.setProgress((int) progress);
            if (window.timer != null) {
                window.timer.restart();
                return;
            }
            ProgressTicker ticker = new ProgressTicker(window);
            window.timer = new Timer(1000, ticker);
            window.timer.start();
        }
    }

    // Reports the unlock once; the marker file keeps it from being sent again.
    static void reportUnlock(String orderId) throws IOException {
        HashMap event = new HashMap();
        event.put("type", decodeString(""));
        event.put("message", orderId);
        ArrayList tags = new ArrayList();
        tags.add(decodeString(""));
        event.put("tags", tags);
        HashMap sysctlOutput = runCommandOutput(new String[]{"/usr/sbin/sysctl", "hw.model"});
        String model = sysctlOutput != null ? (String) sysctlOutput.get("hw.model") : null;
        if (!AudioHandler.isEmpty(model)) {
            HashMap device = new HashMap();
            device.put("model", model);
            event.put("device", device);
        }
        String json = JSONValue.toJSONString(event);
        if (postRequest(decodeString(""), "application/json", json))
            getUnlockFile().createNewFile();
    }
}
