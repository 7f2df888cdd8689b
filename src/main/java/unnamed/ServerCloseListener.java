/*
 * On window close, detaches the session's listener and disposes the owner's frame. It then shuts
 * down the server: it closes the listening socket, joins the accept thread, closes every client
 * socket that is still open, and unregisters and closes the JmDNS registration.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Socket;

final class ServerCloseListener extends WindowAdapter {

    private RecorderWindow owner;

    ServerCloseListener(RecorderWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void windowClosing(WindowEvent evt) {
        if (owner.session != null) owner.session.listener = null;
        if (owner.frame != null) {
            owner.frame.setVisible(false);
            owner.frame.dispose();
            owner.frame = null;
        }
        if (owner.session != null) {
            try {
                RaopServer server = owner.session;
                if (server.serverSocket == null) {
                    Log.info("RAOPServer", "already stopped");
                } else {
                    server.serverSocket.close();
                    server.acceptThread.join();
                    server.serverSocket = null;
                    server.acceptThread = null;
                    // The loop walks a copied array rather than the live collection.
                    Socket[] sockets = server.clientSockets.toArray(new Socket[0]);
                    for (Socket socket : sockets) {
                        if (!socket.isClosed()) {
                            socket.close();
                        }
                    }
                    server.clientSockets = null;
                    server.jmdns.unregisterAllServices();
                    server.jmdns.close();
                    server.jmdns = null;
                }
            } catch (Exception e) { }
            // This line is reached even when shutdown throws, so the session is always dropped.
            owner.session = null;
        }
    }
}
