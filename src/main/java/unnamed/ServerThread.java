package unnamed;

import java.net.SocketException;

final class ServerThread implements Runnable {
    private RtpServer server = null;
    private String threadName = null;

    public ServerThread(RtpServer rtpServer, String thisThreadName) {
        server = rtpServer;
        threadName = thisThreadName;
    }

    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (!currentThread.isInterrupted()) {
            try {
                server.serve();
            } catch (SocketException e) {
                // A "closed" socket message is not logged. Any SocketException still ends this
                // loop.
                if (!e.getMessage().contains("closed")) {
                    Log.error("RAOPServer", threadName + " thread error", e);
                }
                currentThread.interrupt();
            } catch (Exception e) {
                // Other exceptions are logged, and serve() runs again.
                Log.error("RAOPServer", threadName + " thread error", e);
            }
        }
    }
}
