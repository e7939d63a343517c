/*
 * Test helpers that act as the other phone in the mesh: they write and read frames, announce a
 * peer over NSD and run a loopback TCP server. A frame is three strings, each prefixed by a
 * big-endian int giving its UTF-8 byte length. announce() only reaches listeners that the node
 * under test has already registered, so the node must start discovery, and resolve the found
 * service, before any frames can flow. Peer reads one frame per connection on a daemon thread and
 * queues it for next().
 */
package de.dranorix.offline;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowNsdManager;

/** The mesh wire format, [len][kind][len][peerId][len][json], as the other phone speaks it. */
final class Wire {
    /**
     * Only static helpers; no instances.
     */
    private Wire() {}

    /**
     * Lengths count UTF-8 bytes, not characters, so "ü" is written as length 2. The flush is
     * needed before send() closes the socket.
     */
    static void write(OutputStream out, String kind, String peerId, String json) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        for (String part : new String[] { kind, peerId, json }) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            data.writeInt(bytes.length);
            data.write(bytes);
        }
        data.flush();
    }

    /** Reads one frame as {kind, peerId, json}. */
    static String[] read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        String[] frame = new String[3];
        for (int i = 0; i < 3; i++) {
            // A stream that ends before a length or body is complete throws, which Peer treats as
            // a short frame.
            byte[] bytes = new byte[data.readInt()];
            data.readFully(bytes);
            frame[i] = new String(bytes, StandardCharsets.UTF_8);
        }
        return frame;
    }

    /** The other phone appears on NSD and resolves to a loopback port, as Android would report it. */
    static NsdServiceInfo announce(ShadowNsdManager nsd, String serviceName, String peerId, String callsign, int port) {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(serviceName);
        found.setServiceType("_dranorix._tcp.");
        // Only discovery listeners registered for exactly this service type are told.
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners("_dranorix._tcp.")) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(serviceName);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        // The TXT attributes "pid" and "cs" carry the peer id and callsign.
        resolved.setAttribute("pid", peerId);
        resolved.setAttribute("cs", callsign);
        // Resolve listeners are looked up by the found info, so they only fire if the node called
        // resolveService with the object passed to onServiceFound.
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(found)) {
            listener.onServiceResolved(resolved);
        }
        return found;
    }

    /** Sends one frame to a node's TCP port on loopback. */
    static void send(int port, String kind, String peerId, String json) throws IOException {
        // One connection per frame; closing the socket ends the frame on the reader's side.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            write(socket.getOutputStream(), kind, peerId, json);
        }
    }

    /** The other phone's TCP server on loopback, collecting the frames it is sent. */
    static final class Peer implements AutoCloseable {
        final ServerSocket server;
        private final BlockingQueue<String[]> frames = new LinkedBlockingQueue<>();

        Peer() throws IOException {
            // Port 0 picks a free port, read later from server; binding to loopback keeps the
            // traffic on this machine.
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                // close() makes accept() throw, and this check then ends the thread.
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        // Only the first frame of each connection is read; anything after it is
                        // dropped.
                        frames.add(read(socket.getInputStream()));
                    } catch (IOException ignored) {
                        // a closed server or a short frame
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        /** The next frame of this kind within 5 s, skipping others, or null. */
        String[] next(String kind) throws InterruptedException {
            // One deadline covers all skipped frames, so the total wait stays at 5 s. Once it
            // passes, poll gets a zero or negative timeout and returns null at once if the queue
            // is empty. Skipped frames are discarded.
            long deadline = System.currentTimeMillis() + 5000;
            String[] frame;
            do {
                frame = frames.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } while (frame != null && !frame[0].equals(kind));
            return frame;
        }

        /**
         * Drops frames already collected, so the next call to next() only sees frames sent
         * afterwards.
         */
        void clear() {
            frames.clear();
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
