// Stands in for the app's HTTP servers, which can't be had: one program on 127.0.0.1 port 80,
// port solnora.http.port (8080, the media hosts), 443 (TLS: m.messenger.example, m.service.example,
// crash.example, update.example, m.chat-portal.example, m.upsms.example, search1.sydedex.com),
// the account hosts on 127.0.0.3 port solnora.http.port (TLS, the ":" + ServerConfig.httpPort of
// the account URLs) and the TRS query on 127.0.0.2:5222 (TLS). Requests go by host name and path
// to HttpAccount (account, SMS codes, up-SMS), HttpMedia (media, netdisk, MMS uploads and
// downloads), HttpInfo (update, blessing, feedback, crash logs, reports, push ack), HttpMaps
// (geocoding, map images) and TrsHandler.
// Records (reports, feedback, crash logs, SMS codes...) go to <solnora.standin.dir>/<kind>.log and
// are listed by GET http://127.0.0.1:<port>/admin/list?kind=<kind>; /admin/push, /admin/tokens,
// /admin/sms (also the chat server's codes), /admin/upsms and /admin/ack?id= (ack result and
// body of a push) reach the push server and the account server.
package com.solnora.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public final class HttpServers implements HttpHandler {

    public final int httpPort = Integer.getInteger("solnora.http.port", 8080).intValue();
    public final File dir = new File(System.getProperty("solnora.standin.dir", "target/standin"));

    final PushServer push;
    final HttpAccount account = new HttpAccount(this);
    final HttpMedia media = new HttpMedia(this);
    final HttpInfo info = new HttpInfo(this);
    final HttpMaps maps = new HttpMaps();
    final TrsHandler trs;
    /** The chat server whose users the account server logs in (set by Servers.start), or null. */
    volatile ChatServer chat;

    private final List servers = new ArrayList();
    private final Map records = new HashMap();
    private ExecutorService executor;

    public HttpServers(PushServer push) {
        this.push = push;
        this.trs = new TrsHandler(push);
    }

    public void start() throws Exception {
        dir.mkdirs();
        executor = Executors.newCachedThreadPool();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        listen(HttpServer.create(new InetSocketAddress(local, 80), 50));
        listen(HttpServer.create(new InetSocketAddress(local, httpPort), 50));
        if (httpPort != 8080) {
            // mt.im.example:8080, media.example:8080 and images.example:8080 are fixed in the code
            listen(HttpServer.create(new InetSocketAddress(local, 8080), 50));
        }
        HttpsConfigurator tls = new HttpsConfigurator(Servers.sslContext()) {
            public void configure(HttpsParameters params) {
                params.setProtocols(Servers.PROTOCOLS);
                params.setCipherSuites(Servers.CIPHER_SUITES);
            }
        };
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
        https.setHttpsConfigurator(tls);
        listen(https);
        HttpsServer trsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(Servers.TRS_IP), 5222), 50);
        trsServer.setHttpsConfigurator(tls);
        listen(trsServer);
        HttpsServer accountServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(Servers.ACCOUNT_IP), httpPort), 50);
        accountServer.setHttpsConfigurator(tls);
        listen(accountServer);
    }

    private void listen(HttpServer server) {
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    public void stop() {
        for (int i = 0; i < servers.size(); i++) {
            ((HttpServer) servers.get(i)).stop(0);
        }
        servers.clear();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        Req r = new Req(exchange);
        try {
            dispatch(r);
        } catch (Exception e) {
            e.printStackTrace();
            r.send(500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void dispatch(Req r) throws Exception {
        String host = r.host;
        String path = r.path;
        if (path.startsWith("/TRSServer/TRSRequest")) {
            trs.handle(r);
        } else if ("127.0.0.1".equals(host) || "localhost".equals(host)) {
            admin(r);
        } else if ("setting1.hicloud.com".equals(host) || "account.example".equals(host)
                || "m.upsms.example".equals(host)) {
            account.handle(r);
        } else if ("mt.im.example".equals(host) || "api.dbank.com".equals(host)
                || "api.netdisk.example".equals(host) || "upload.example".equals(host)
                || "media.example".equals(host) || "images.example".equals(host)) {
            media.handle(r);
        } else if ("search1.sydedex.com".equals(host) || "maps.google.com".equals(host)) {
            maps.handle(r);
        } else {
            info.handle(r);
        }
    }

    private void admin(Req r) throws Exception {
        Map p = r.form();
        if ("/admin/push".equals(r.path)) {
            long id = push.push(r.param(p, "token"), r.param(p, "body"));
            r.send(id < 0 ? 404 : 200, "text/plain", id < 0 ? "unknown token" : String.valueOf(id));
        } else if ("/admin/ack".equals(r.path)) {
            long id = Long.parseLong(r.param(p, "id"));
            r.send(200, "text/plain", push.ackResult(id) + "\n" + push.body(id));
        } else if ("/admin/tokens".equals(r.path)) {
            r.send(200, "text/plain", lines(push.tokens()));
        } else if ("/admin/sms".equals(r.path)) {
            r.send(200, "text/plain", lines(list("sms")));
        } else if ("/admin/upsms".equals(r.path)) {
            account.receiveUpSms(r.param(p, "from"), r.param(p, "text"));
            r.send(200, "text/plain", "recorded");
        } else if ("/admin/list".equals(r.path)) {
            r.send(200, "text/plain", lines(list(r.param(p, "kind"))));
        } else {
            r.send(404, "text/plain", "no such admin call");
        }
    }

    private static String lines(List list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i)).append('\n');
        }
        return sb.toString();
    }

    /** The SMS code last sent to an account ("0086" + number), or null. */
    public String lastSmsCode(String number) {
        return account.lastCode(number);
    }

    /** An mcode the chat server handed out; once any is given, media requests need one of them. */
    public void acceptMcode(String mcode) {
        media.acceptMcode(mcode);
    }

    /** The download address the chat server gives for a media id of mt.im.example/MTS/u. */
    public static String mediaUrl(String mediaId) {
        return HttpMedia.mediaUrl(mediaId);
    }

    /** Keeps one line of a kind of record, in memory and in <dir>/<kind>.log. */
    public synchronized void record(String kind, String line) {
        List list = (List) records.get(kind);
        if (list == null) {
            list = new ArrayList();
            records.put(kind, list);
        }
        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line;
        list.add(stamped);
        try {
            OutputStream out = new FileOutputStream(new File(dir, kind + ".log"), true);
            try {
                out.write((stamped + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The records of a kind kept since the start. */
    public synchronized List list(String kind) {
        List list = (List) records.get(kind);
        return list == null ? new ArrayList() : new ArrayList(list);
    }

    /** One HTTP exchange: host without port, path, query and body. */
    static final class Req {
        final HttpExchange exchange;
        final String host;
        final String path;
        final String query;
        final byte[] body;
        private Map form;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String h = exchange.getRequestHeaders().getFirst("Host");
            if (h == null) {
                h = exchange.getLocalAddress().getAddress().getHostAddress();
            }
            if (h.startsWith("[")) {
                h = h.substring(0, h.indexOf(']') + 1);
            } else if (h.indexOf(':') >= 0) {
                h = h.substring(0, h.indexOf(':'));
            }
            this.host = h.toLowerCase();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.body = readAll(exchange.getRequestBody());
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String text() throws IOException {
            return new String(body, "UTF-8");
        }

        /** Query and url-encoded body parameters, first value of each name. */
        Map form() throws IOException {
            if (form == null) {
                form = new LinkedHashMap();
                parseForm(query, form);
                String type = header("Content-Type");
                if (type == null || type.indexOf("multipart") < 0) {
                    parseForm(text(), form);
                }
            }
            return form;
        }

        String param(Map params, String name) {
            String value = (String) params.get(name);
            return value == null ? "" : value;
        }

        /** Multipart parts by name; the delimiter is the first line of the body. */
        Map multipart() throws IOException {
            Map parts = new LinkedHashMap();
            int eol = indexOf(body, "\r\n".getBytes(), 0);
            if (eol <= 0) {
                return parts;
            }
            byte[] delimiter = ("\r\n" + new String(body, 0, eol, "ISO-8859-1")).getBytes("ISO-8859-1");
            int start = eol + 2;
            while (start < body.length) {
                int end = indexOf(body, delimiter, start);
                if (end < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
                if (headerEnd < 0 || headerEnd > end) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, "UTF-8");
                byte[] content = new byte[end - headerEnd - 4];
                System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                Part part = new Part(attribute(headers, "filename"), content);
                String name = attribute(headers, "name");
                if (name != null && !parts.containsKey(name)) {
                    parts.put(name, part);
                }
                start = end + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
            }
            return parts;
        }

        void send(int status, String type, String text) throws IOException {
            send(status, type, text.getBytes("UTF-8"));
        }

        void send(int status, String type, byte[] data) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                OutputStream out = exchange.getResponseBody();
                out.write(data);
                out.close();
            }
        }

        void json(String json) throws IOException {
            send(200, "application/json; charset=UTF-8", json);
        }

        void xml(String xml) throws IOException {
            send(200, "text/xml; charset=UTF-8", xml);
        }

        void notFound() throws IOException {
            send(404, "text/plain", "not found: " + host + path);
        }
    }

    static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        String text() throws IOException {
            return new String(data, "UTF-8");
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = headers.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int end = headers.indexOf('"', i + key.length());
        return end < 0 ? null : headers.substring(i + key.length(), end);
    }

    static void parseForm(String text, Map into) throws IOException {
        if (text == null || text.length() == 0) {
            return;
        }
        String[] pairs = text.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8");
            if (!into.containsKey(name)) {
                into.put(name, URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The first text of an XML element in a small request document, or null. */
    static String element(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        if (start < 0) {
            return null;
        }
        int end = xml.indexOf("</" + name + ">", start);
        return end < 0 ? null : xml.substring(start + name.length() + 2, end).trim();
    }

    static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", Integer.valueOf(c)));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
