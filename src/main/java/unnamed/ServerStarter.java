package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Opens the RTSP port, makes the receiver known by mDNS, then accepts senders on this thread, which
 * is the server's acceptThread; each sender gets an AudioHandler thread.
 */
final class ServerStarter implements Runnable {
    private RaopServer server;
    private InetAddress address;

    ServerStarter(RaopServer server, InetAddress address) {
        this.server = server;
        this.address = address;
    }

    @Override
    public final void run() {
        ServerSocket serverSocket = null;
        try {
            server.hardwareAddress = findHardwareAddress();
            serverSocket = new ServerSocket(0);
            server.acceptThread = Thread.currentThread();
            server.serverSocket = serverSocket;
            StringBuilder name = new StringBuilder();
            for (byte b : server.hardwareAddress) name.append(String.format("%02X", b & 0xff));
            name.append("@TW Recorder");
            Map<String, String> txt = new HashMap<String, String>();
            String[] keys = {"txtvers=1", "ch=2", "cn=0,1", "et=0,1", "md=0,1,2", "sr=44100", "ss=16",
                    "tp=UDP", "pw=false", "vn=3", "sv=false", "da=true"};
            for (String key : keys) txt.put(key.split("=")[0], key.split("=")[1]);
            server.jmdns = JmDNS.create(address);
            server.jmdns.registerService(ServiceInfo.create("_raop._tcp.local.", name.toString(),
                    serverSocket.getLocalPort(), 0, 0, txt));
            Log.info("RAOPServer", "listening on port " + serverSocket.getLocalPort() + " as " + name);
            while (true) {
                Socket socket = serverSocket.accept();
                server.clientSockets.add(socket);
                new Thread(new AudioHandler(server, socket)).start();
            }
        } catch (IOException e) {
            if (serverSocket == null || !serverSocket.isClosed()) Log.error("RAOPServer", "server error", e);
        }
    }

    private static byte[] findHardwareAddress() throws IOException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (mac != null && mac.length == 6) return mac;
        }
        return new byte[6];
    }
}
