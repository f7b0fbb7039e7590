package com.solnora.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in servers answer the app's requests: the SMS code login (J5), the push channel
 * (J59, J63) and the chat server's registration (J8), on 127.0.0.1 with the Host header the
 * app's URLs give. They run as their own program (Servers.main) in a second JVM, as they do for
 * the app: the JDK's TLS server fails in a JVM where Robolectric has made Conscrypt the first
 * security provider. Every socket read here has a time limit.
 */
public class StandInsTest {

    private static final int TIMEOUT = 10000;
    private static final int HTTP_PORT = Integer.getInteger("solnora.http.port", 8080).intValue();
    private static final int CHAT_PORT = Integer.getInteger("solnora.xmpp.port", 5222).intValue();

    @BeforeClass
    public static void startServers() throws Exception {
        StandInProcess.start();
    }

    private static Matcher waitFor(Pattern pattern, long millis) throws InterruptedException {
        return StandInProcess.waitFor(pattern, millis);
    }

    private static Socket connect(String address, int port) throws Exception {
        return StandInProcess.connect(address, port);
    }

    private static String admin(String pathAndQuery) throws Exception {
        return StandInProcess.admin(pathAndQuery);
    }

    private static String lastCode(String number) throws Exception {
        return StandInProcess.lastCode(number);
    }

    /** POSTs to 127.0.0.1:port as host and returns the body of the answer. */
    private static String post(String host, int port, String path, String body) throws Exception {
        Socket socket = connect("127.0.0.1", port);
        try {
            byte[] data = body.getBytes("UTF-8");
            OutputStream out = socket.getOutputStream();
            out.write(("POST " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\nContent-Type: text/xml\r\n"
                    + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.flush();
            String answer = new String(HttpServers.readAll(socket.getInputStream()), "UTF-8");
            return answer.substring(answer.indexOf("\r\n\r\n") + 4);
        } finally {
            socket.close();
        }
    }

    @Test
    public void smsCodeIsSentAndChecked() throws Exception {
        String account = "008613800000001";
        String request = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SMSAuthCodeReq>\n\t<version>01.01</version>\n"
                + "\t<accountType>2</accountType>\n\t<userAccount>" + account + "</userAccount>\n"
                + "\t<smsReqType>2</smsReqType>\n\t<verifyCode>" + HttpAccount.md5(account + ":Realm") + "</verifyCode>\n</SMSAuthCodeReq>\n";
        String answer = post("setting1.hicloud.com", HTTP_PORT, "/AccountServer/IUserInfoMng/getSMSAuthCode", request);
        assertTrue(answer, answer.contains("resultCode=\"0\""));
        String code = lastCode(account);
        assertNotNull(code);
        assertNotNull(waitFor(Pattern.compile(".*SMS to " + account + ": verification code " + code), TIMEOUT));

        String check = "<UserSMSAuthReq>\n\t<mobilePhone>" + account + "</mobilePhone>\n\t<smsAuthCode>%s</smsAuthCode>\n</UserSMSAuthReq>\n";
        String wrong = code.equals("123456") ? "654321" : "123456";
        answer = post("setting1.hicloud.com", HTTP_PORT, "/AccountServer/IUserInfoMng/userSMSAuth", String.format(check, wrong));
        assertTrue(answer, answer.contains("resultCode=\"1\""));
        answer = post("setting1.hicloud.com", HTTP_PORT, "/AccountServer/IUserInfoMng/userSMSAuth", String.format(check, code));
        assertTrue(answer, answer.contains("resultCode=\"0\"") && answer.contains("<ServiceToken>"));
        // the number's chat user logs in with the service token
        Matcher token = Pattern.compile(".*<ServiceToken>([^<]+)</ServiceToken>.*", Pattern.DOTALL).matcher(answer);
        assertTrue(token.matches());
        assertTrue(chatLogin("SERVICETOKEN", token.group(1)));
        assertTrue(!chatLogin("SERVICETOKEN", "0" + token.group(1)));
    }

    @Test
    public void pushChannelRegistersAndDelivers() throws Exception {
        // the app's truststore asset and cipher suite (AES128-SHA)
        KeyStore store = KeyStore.getInstance("BKS", new BouncyCastleProvider());
        InputStream in = new FileInputStream("src/main/assets/rootca_0727.bks");
        store.load(in, "123456".toCharArray());
        in.close();
        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);

        // TRS names the push server
        String deviceId = "3550000000000017";
        Socket plain = connect(Servers.TRS_IP, 5222);
        SSLSocket trs = (SSLSocket) context.getSocketFactory().createSocket(plain, "push.example", 5222, true);
        trs.setSoTimeout(TIMEOUT);
        trs.getOutputStream().write(("GET /TRSServer/TRSRequest?MCCMNC=46000&IMEI=" + deviceId + "&BelongId=-1&version=1&info=-1"
                + " HTTP/1.1\r\nHost: push.example:5222\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        String answer = new String(HttpServers.readAll(trs.getInputStream()), "UTF-8");
        String[] line = answer.substring(answer.indexOf("\r\n\r\n") + 4).trim().split(" ");
        assertEquals("0", line[0]);
        assertEquals("127.0.0.1", line[1]);

        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(connect(line[1], Integer.parseInt(line[2])),
                line[1], Integer.parseInt(line[2]), true);
        socket.setEnabledCipherSuites(new String[] {"TLS_RSA_WITH_AES_128_CBC_SHA"});
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        DataInputStream reply = new DataInputStream(socket.getInputStream());

        out.write(0xd2);
        out.write(deviceId.getBytes("US-ASCII"));
        out.write(1);
        assertEquals(0xd3, reply.read());
        assertEquals(0, reply.read());

        byte[] name = "com.solnora".getBytes("US-ASCII");
        out.write(new byte[] {(byte) 0xd4, 0, (byte) name.length});
        out.write(name);
        assertEquals(0xd5, reply.read());
        assertEquals(0, reply.read());
        byte[] token = new byte[32];
        reply.readFully(token);
        assertTrue(admin("/admin/tokens").contains(new String(token, "US-ASCII") + " com.solnora"));

        String body = "{\"type\":3,\"mid\":\"m1\",\"vcode\":\"v1\"}";
        long id = Long.parseLong(admin("/admin/push?token=" + new String(token, "US-ASCII") + "&body="
                + URLEncoder.encode(body, "UTF-8")).trim());
        assertEquals(0xa0, reply.read());
        assertEquals(id, reply.readLong());
        byte[] to = new byte[32];
        reply.readFully(to);
        assertEquals(new String(token, "US-ASCII"), new String(to, "US-ASCII"));
        byte[] data = new byte[reply.readUnsignedShort()];
        reply.readFully(data);
        assertEquals(body, new String(data, "UTF-8"));

        out.write(0xa1);
        for (int i = 0; i < 8; i++) {
            out.write((int) (id >> (56 - 8 * i)));
        }
        out.write(0);
        out.write(0xd0);
        assertEquals(0xd1, reply.read());
        assertEquals("0\n" + body, admin("/admin/ack?id=" + id));
        socket.close();
    }

    /**
     * The chat server of the stand-ins (J8): a VerifyCode before login gets its code printed and
     * recorded, and the Verify with that code answers a sid that logs in.
     */
    @Test
    public void chatServerRegistersByCode() throws Exception {
        Socket socket = connect("127.0.0.1", CHAT_PORT);
        try {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            String open = "<stream:stream to=\"xmpp.example\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";
            out.write(open.getBytes("UTF-8"));
            readUntil(in, "</stream:features>");
            out.write("<iq type=\"set\" id=\"r1\"><verifycode xmlns=\"solnora:iq:verifycode\"><mobile>13800000077</mobile><device>1</device></verifycode></iq>"
                    .getBytes("UTF-8"));
            assertTrue(readUntil(in, "</iq>").contains("type=\"result\""));
            String code = lastCode("13800000077");
            assertNotNull(code);
            out.write(("<iq type=\"set\" id=\"r2\"><verify xmlns=\"solnora:iq:verify\"><mobile>13800000077</mobile><verifycode>"
                    + code + "</verifycode></verify></iq>").getBytes("UTF-8"));
            String answer = readUntil(in, "</iq>");
            Matcher sid = Pattern.compile(".*<sid>([^<]+)</sid>.*", Pattern.DOTALL).matcher(answer);
            assertTrue(answer, sid.matches());
            String plain = new String(java.util.Base64.getDecoder().decode(sid.group(1)), "UTF-8");
            assertTrue(chatLogin("PLAIN", "\0" + plain.split("&")[0].substring(2) + "\0"));
        } finally {
            socket.close();
        }
    }

    /** Opens a chat stream and logs in by SASL with that mechanism and text; true on success. */
    private static boolean chatLogin(String mechanism, String text) throws Exception {
        Socket socket = connect("127.0.0.1", CHAT_PORT);
        try {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            out.write(("<stream:stream to=\"xmpp.example\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">")
                    .getBytes("UTF-8"));
            readUntil(in, "</stream:features>");
            out.write(("<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" mechanism=\"" + mechanism + "\">"
                    + java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF-8")) + "</auth>").getBytes("UTF-8"));
            String answer = readUntil(in, "</failure>", "/>");
            return answer.contains("<success");
        } finally {
            socket.close();
        }
    }

    /** Reads until the text has the end mark (the socket's time limit applies). */
    private static String readUntil(InputStream in, String end) throws Exception {
        return readUntil(in, end, end);
    }

    /** Reads until the text has one of the end marks (the socket's time limit applies). */
    private static String readUntil(InputStream in, String end, String otherEnd) throws Exception {
        StringBuilder buf = new StringBuilder();
        byte[] one = new byte[1];
        while (buf.indexOf(end) < 0 && buf.indexOf(otherEnd) < 0) {
            if (in.read(one) < 0) {
                break;
            }
            buf.append((char) (one[0] & 0xff));
        }
        return buf.toString();
    }
}
