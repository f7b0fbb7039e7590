// Starts the stand-ins for the app's HTTP servers (HttpServers, with the TRS query of TrsHandler),
// its push server (PushServer) and its chat server (ChatServer, on 127.0.0.1 port
// solnora.xmpp.port, 5222 as ServerConfig.xmppPort), which can't be had, on this machine. The
// chat server's mcodes are accepted by the media server, its users log in with the account
// server's service tokens, and messages kept offline are pushed. The host names of the
// code reach them through stubs/hosts (-Djdk.net.hosts.file=stubs/hosts): every host at 127.0.0.1,
// push.example (TRS, port 5222 like the chat server) at 127.0.0.2, the account hosts (TLS on
// port solnora.http.port, where 127.0.0.1 serves plain HTTP) at 127.0.0.3.
//
// Standalone: java -cp target/classes:target/test-classes:$(cat cp.txt) com.solnora.standin.Servers
// (as root for ports 80 and 443). In tests: Servers s = Servers.start(); ... s.stop();
// Settings (system properties): solnora.http.port (8080, as ServerConfig.httpPort), solnora.xmpp.port (5222),
// solnora.push.port (5223), solnora.standin.dir (target/standin: stored files and records),
// solnora.standin.keystore (stubs/standin.p12), solnora.update.version / solnora.update.forced
// (the version the update check offers).
package com.solnora.standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {

    public static final String PUSH_IP = "127.0.0.1";
    public static final String TRS_IP = "127.0.0.2";
    public static final String ACCOUNT_IP = "127.0.0.3";

    /**
     * TLS 1.2 with RSA key exchange only: under Robolectric, Conscrypt is the first security
     * provider of the JVM, and the JDK's TLS server then fails to make X25519 (XDH) keys.
     */
    static final String[] PROTOCOLS = {"TLSv1.2"};
    static final String[] CIPHER_SUITES = {"TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA"};

    private static SSLContext sslContext;

    public final HttpServers http;
    public final PushServer push;
    public final ChatServer chat;
    public final int chatPort;

    private Servers(HttpServers http, PushServer push, ChatServer chat, int chatPort) {
        this.http = http;
        this.push = push;
        this.chat = chat;
        this.chatPort = chatPort;
    }

    public static void main(String[] args) throws Exception {
        Servers servers = start();
        System.out.println("stand-ins: HTTP on 127.0.0.1:80, :443 (TLS), :" + servers.http.httpPort
                + ", account on " + ACCOUNT_IP + ":" + servers.http.httpPort
                + " (TLS), TRS on " + TRS_IP + ":5222 (TLS), push on " + PUSH_IP + ":" + servers.push.getPort()
                + " (TLS), chat on 127.0.0.1:" + servers.chatPort + "; records in " + servers.http.dir);
        System.out.println("admin: http://127.0.0.1:" + servers.http.httpPort
                + "/admin/{push?token=&body=, tokens, sms, list?kind=, upsms?from=&text=}");
        if (Boolean.getBoolean("solnora.standin.parentStdin")) {
            // Started by a test run: end with it, even when that JVM is halted.
            while (System.in.read() != -1) {
            }
            System.exit(0);
        }
    }

    public static Servers start() throws Exception {
        PushServer push = new PushServer();
        push.start(PUSH_IP, Integer.getInteger("solnora.push.port", 5223).intValue());
        HttpServers http = new HttpServers(push);
        ChatServer chat = new ChatServer();
        int chatPort;
        try {
            http.start();
            chatPort = chat.start(Integer.getInteger("solnora.xmpp.port", 5222).intValue());
        } catch (Exception e) {
            http.stop();
            push.stop();
            chat.stop();
            throw e;
        }
        chat.link(http, push);
        http.chat = chat;
        return new Servers(http, push, chat, chatPort);
    }

    public void stop() {
        http.stop();
        push.stop();
        try {
            chat.stop();
        } catch (java.io.IOException e) {
            // already closed
        }
    }

    /** The TLS context of the stand-ins: the key and certificate of stubs/standin.p12. */
    static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
            InputStream in = new FileInputStream(System.getProperty("solnora.standin.keystore", "stubs/standin.p12"));
            try {
                store.load(in, "standin".toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            factory.init(store, "standin".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(factory.getKeyManagers(), null, null);
            sslContext = context;
        }
        return sslContext;
    }
}
