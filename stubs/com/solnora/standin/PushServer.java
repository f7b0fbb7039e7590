// Stands in for the push server of the push agent (SafePushChannelService, SSLConnectionClient,
// MessageReceiveRunnable in com.solnora.push.pushagent), which can't be had. TLS with the key of
// stubs/standin.p12, whose certificate is the one in the app's asset rootca_0727.bks. One command
// byte, then its payload:
//   0xd0 heartbeat                                  -> 0xd1
//   0xd2 terminal register: 16-byte device id, network type byte -> 0xd3, status (0 ok)
//   0xd4 token register: 2-byte length, package name -> 0xd5, 0, 32-byte token (else 0xd5, 1)
//   0xd6 token unregister: 32-byte token             -> 0xd7, the token
//   server push: 0xa0, 8-byte message id, 32-byte token, 2-byte length, body
//   0xa1 push ack: 8-byte message id, result byte (0 delivered, 2 unknown token)
// The tokens registered are kept; push() sends a body to a token's device now, or when the device
// registers its terminal again.
package com.solnora.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;

public final class PushServer {

    private SSLServerSocket serverSocket;
    /** token -> Registration */
    private final Map registrations = new LinkedHashMap();
    /** device id -> the device's current Connection */
    private final Map devices = new HashMap();
    /** device id -> List of byte[] push packets not yet sent */
    private final Map pending = new HashMap();
    /** message id (Long) -> ack result byte (Integer) */
    private final Map acks = new HashMap();
    /** message id (Long) -> the JSON body sent */
    private final Map bodies = new HashMap();
    private long nextMessageId = System.currentTimeMillis();

    static final class Registration {
        final String token;
        final String deviceId;
        final String packageName;

        Registration(String token, String deviceId, String packageName) {
            this.token = token;
            this.deviceId = deviceId;
            this.packageName = packageName;
        }
    }

    /** Listens on host:port (0 = a free port) and returns the port. */
    public int start(String host, int port) throws Exception {
        serverSocket = (SSLServerSocket) Servers.sslContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName(host));
        serverSocket.setEnabledProtocols(Servers.PROTOCOLS);
        serverSocket.setEnabledCipherSuites(Servers.CIPHER_SUITES);
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread reader = new Thread(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        }, "push-connection");
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "push-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (this) {
            for (Iterator it = devices.values().iterator(); it.hasNext();) {
                ((Connection) it.next()).close();
            }
            devices.clear();
        }
    }

    /** "token package deviceId" per registered token. */
    public synchronized List tokens() {
        List list = new ArrayList();
        for (Iterator it = registrations.values().iterator(); it.hasNext();) {
            Registration r = (Registration) it.next();
            list.add(r.token + " " + r.packageName + " " + r.deviceId);
        }
        return list;
    }

    /**
     * Pushes body to the device of token: sent at once when the device is connected, else when
     * it registers its terminal again. Returns the message id, or -1 for an unknown token.
     */
    public long push(String token, String body) throws IOException {
        byte[] data = body.getBytes("UTF-8");
        Connection connection;
        String deviceId;
        byte[] packet;
        long id;
        synchronized (this) {
            Registration r = (Registration) registrations.get(token);
            if (r == null || data.length > 0xffff) {
                return -1;
            }
            id = nextMessageId++;
            bodies.put(Long.valueOf(id), body);
            packet = new byte[1 + 8 + 32 + 2 + data.length];
            packet[0] = (byte) 0xa0;
            for (int i = 0; i < 8; i++) {
                packet[1 + i] = (byte) (id >> (56 - 8 * i));
            }
            System.arraycopy(token.getBytes("US-ASCII"), 0, packet, 9, 32);
            packet[41] = (byte) (data.length >> 8);
            packet[42] = (byte) data.length;
            System.arraycopy(data, 0, packet, 43, data.length);
            deviceId = r.deviceId;
            connection = (Connection) devices.get(deviceId);
            if (connection == null) {
                queue(deviceId, packet);
                return id;
            }
        }
        try {
            connection.write(packet);
        } catch (IOException e) {
            synchronized (this) {
                queue(deviceId, packet);
            }
        }
        return id;
    }

    /** The ack result of a pushed message (0 delivered, 2 unknown token), or -1 before the ack. */
    public synchronized int ackResult(long messageId) {
        Integer result = (Integer) acks.get(Long.valueOf(messageId));
        return result == null ? -1 : result.intValue();
    }

    /** The body pushed under a message id, or null. */
    public synchronized String body(long messageId) {
        return (String) bodies.get(Long.valueOf(messageId));
    }

    /** Every body pushed so far. */
    public synchronized List bodies() {
        return new ArrayList(bodies.values());
    }

    private Registration r(String token) {
        return (Registration) registrations.get(token);
    }

    private void queue(String deviceId, byte[] packet) {
        List list = (List) pending.get(deviceId);
        if (list == null) {
            list = new ArrayList();
            pending.put(deviceId, list);
        }
        list.add(packet);
    }

    /** A stable 32-character token for a package on a device. */
    static String token(String deviceId, String packageName) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((deviceId + "/" + packageName).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                sb.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(Socket socket) {
        Connection connection = new Connection(socket);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int cmd = in.read();
                if (cmd == -1) {
                    break;
                }
                switch (cmd) {
                case 0xd0:
                    connection.write(new byte[] {(byte) 0xd1});
                    break;
                case 0xd2: {
                    byte[] id = new byte[16];
                    in.readFully(id);
                    in.readUnsignedByte(); // network type
                    String deviceId = new String(id, "US-ASCII");
                    boolean valid = deviceId.trim().length() == 16;
                    List queued = null;
                    if (valid) {
                        synchronized (this) {
                            Connection old = (Connection) devices.put(deviceId, connection);
                            if (old != null && old != connection) {
                                old.close();
                            }
                            connection.deviceId = deviceId;
                            queued = (List) pending.remove(deviceId);
                        }
                    }
                    connection.write(new byte[] {(byte) 0xd3, (byte) (valid ? 0 : 1)});
                    for (int i = 0; queued != null && i < queued.size(); i++) {
                        connection.write((byte[]) queued.get(i));
                    }
                    break;
                }
                case 0xd4: {
                    byte[] name = new byte[in.readUnsignedShort()];
                    in.readFully(name);
                    String packageName = new String(name, "UTF-8");
                    if (connection.deviceId == null || packageName.length() == 0) {
                        connection.write(new byte[] {(byte) 0xd5, 1});
                        break;
                    }
                    String token = token(connection.deviceId, packageName);
                    synchronized (this) {
                        registrations.put(token, new Registration(token, connection.deviceId, packageName));
                    }
                    byte[] reply = new byte[34];
                    reply[0] = (byte) 0xd5;
                    System.arraycopy(token.getBytes("US-ASCII"), 0, reply, 2, 32);
                    connection.write(reply);
                    break;
                }
                case 0xd6: {
                    byte[] token = new byte[32];
                    in.readFully(token);
                    synchronized (this) {
                        Registration r = r(new String(token, "US-ASCII"));
                        if (r != null && r.deviceId.equals(connection.deviceId)) {
                            registrations.remove(r.token);
                        }
                    }
                    byte[] reply = new byte[33];
                    reply[0] = (byte) 0xd7;
                    System.arraycopy(token, 0, reply, 1, 32);
                    connection.write(reply);
                    break;
                }
                case 0xa1: {
                    long id = in.readLong();
                    int result = in.readUnsignedByte();
                    synchronized (this) {
                        acks.put(Long.valueOf(id), Integer.valueOf(result));
                    }
                    break;
                }
                default:
                    // unknown command: the stream can't be followed any further
                    return;
                }
            }
        } catch (IOException e) {
            // connection dropped
        } finally {
            synchronized (this) {
                if (connection.deviceId != null && devices.get(connection.deviceId) == connection) {
                    devices.remove(connection.deviceId);
                }
            }
            connection.close();
        }
    }

    static final class Connection {
        final Socket socket;
        String deviceId;

        Connection(Socket socket) {
            this.socket = socket;
        }

        synchronized void write(byte[] data) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
