// Stands in for the app's smaller HTTP servers, which can't be had:
//   update.example/app/update (SettingsImpl.checkAppVersion, TLS): compares the version rule sent
//     with solnora.update.version; a newer one is offered (status 0, version, description,
//     forcedUpdate = solnora.update.forced, url), else status 1. The APK is served from
//     <dir>/update/<name> at update.example/app/download/<name>.
//   m.blessing.example/g/msgtype, /g/msg, /g/hotmsg, /rp/hotmsg (BlessSmsServiceImpl,
//     JsonHttpRequest): blessing message types, messages newer than msgDate, hot numbers, and the
//     hot-number reports added up.
//   m.service.example/f (FeedbackActivity, TLS): feedback kept (code 0), empty (1), more than 5 a
//     day from one sid (2).
//   crash.example/u/log (CrashHandler, TLS): the crash file of the multipart upload kept in
//     <dir>/crash.
//   m.messenger.example/reg/report (RegisterReportTask, TLS) and m.chat-portal.example/dc
//     (ChannelReporter, TLS): reports kept.
//   push.server.example/s (PushPostTask): push acks kept, matched with the pushed message.
package com.solnora.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HttpInfo {

    private static final String[] BLESS_TYPES = {"New Year", "Birthday", "Festival", "Thanks"};

    private final HttpServers servers;
    /** blessing messages: long[] {id, type, date, hot} with the text in blessTexts */
    private final List blessings = new ArrayList();
    private final Map blessTexts = new HashMap();
    /** sid + day -> feedback count */
    private final Map feedbackCounts = new HashMap();

    HttpInfo(HttpServers servers) {
        this.servers = servers;
        long date = 1293840000000L;
        addBlessing(1, date, "Happy New Year! May the coming year bring you joy and good health.");
        addBlessing(1, date + 1000, "Wishing you and your family a peaceful and prosperous New Year.");
        addBlessing(2, date + 2000, "Happy birthday! Many happy returns of the day.");
        addBlessing(2, date + 3000, "Best wishes on your birthday, have a wonderful year ahead.");
        addBlessing(3, date + 4000, "Warm greetings for the festival to you and your loved ones.");
        addBlessing(4, date + 5000, "Thank you for everything, it means a lot to me.");
    }

    private void addBlessing(int type, long date, String text) {
        long id = blessings.size() + 1;
        blessings.add(new long[] {id, type, date, 0});
        blessTexts.put(Long.valueOf(id), text);
    }

    void handle(HttpServers.Req r) throws Exception {
        String key = r.host + r.path;
        if ("update.example/app/update".equals(key)) {
            update(r);
        } else if (key.startsWith("update.example/app/download/")) {
            File file = new File(new File(servers.dir, "update"), new File(r.path).getName());
            if (file.isFile()) {
                r.send(200, "application/vnd.android.package-archive", java.nio.file.Files.readAllBytes(file.toPath()));
            } else {
                r.notFound();
            }
        } else if (r.host.equals("m.blessing.example")) {
            r.json(blessing(r.path, r.text()));
        } else if ("m.service.example/f".equals(key)) {
            r.json(feedback(r.text()));
        } else if ("crash.example/u/log".equals(key)) {
            r.json(crash(r.multipart()));
        } else if ("m.messenger.example/reg/report".equals(key)) {
            r.json(report("register", r.text(), false));
        } else if ("m.chat-portal.example/dc".equals(key)) {
            r.json(report("channel", r.text(), true));
        } else if ("push.server.example/s".equals(key)) {
            String ack = pushAck(r.param(r.form(), "pushdata"));
            r.send(ack == null ? 400 : 200, "text/plain", ack == null ? "bad pushdata" : ack);
        } else {
            r.notFound();
        }
    }

    private void update(HttpServers.Req r) throws Exception {
        String xml = r.text();
        String sent = rule(xml, "version");
        String latest = System.getProperty("solnora.update.version");
        servers.record("update", "platform " + rule(xml, "platform") + " version " + sent);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n");
        if (latest != null && sent != null && newer(latest, sent)) {
            String name = "Solnora-" + latest + ".apk";
            sb.append("<status>0</status>\n<version>").append(HttpServers.escapeXml(latest)).append("</version>\n")
                    .append("<description>").append(HttpServers.escapeXml(System.getProperty("solnora.update.description", "Version " + latest)))
                    .append("</description>\n<forcedUpdate>").append(Integer.getInteger("solnora.update.forced", 0))
                    .append("</forcedUpdate>\n<url>http://update.example/app/download/").append(name).append("</url>\n");
        } else {
            sb.append("<status>1</status>\n");
        }
        r.xml(sb.append("</root>\n").toString());
    }

    private static String rule(String xml, String name) {
        int i = xml.indexOf("name=\"" + name + "\">");
        if (i < 0) {
            return null;
        }
        int start = xml.indexOf('>', i) + 1;
        int end = xml.indexOf('<', start);
        return end < 0 ? null : xml.substring(start, end).trim();
    }

    /** True when dotted version a is higher than b. */
    static boolean newer(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? number(pa[i]) : 0;
            int vb = i < pb.length ? number(pb[i]) : 0;
            if (va != vb) {
                return va > vb;
            }
        }
        return false;
    }

    private static int number(String s) {
        String digits = s.replaceAll("[^0-9].*$", "");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

    private synchronized String blessing(String path, String body) throws JSONException {
        JSONObject request = body.trim().length() == 0 ? new JSONObject() : new JSONObject(body);
        JSONObject answer = new JSONObject();
        answer.put("result", "success");
        answer.put("code", 0);
        if ("/g/msgtype".equals(path)) {
            JSONArray types = new JSONArray();
            for (int i = 0; i < BLESS_TYPES.length; i++) {
                types.put(new JSONObject().put("id", i + 1).put("typeName", BLESS_TYPES[i]));
            }
            answer.put("typeList", types);
        } else if ("/g/msg".equals(path)) {
            int type = request.optInt("msgType", 0);
            long since = request.optLong("msgDate", 0);
            JSONArray list = new JSONArray();
            for (int i = 0; i < blessings.size(); i++) {
                long[] m = (long[]) blessings.get(i);
                if (m[1] == type && m[2] > since) {
                    list.put(blessJson(m).put("msgContent", blessTexts.get(Long.valueOf(m[0]))).put("msgDate", m[2]));
                }
            }
            answer.put("messageList", list);
            answer.put("total", list.length());
        } else if ("/g/hotmsg".equals(path)) {
            int type = request.optInt("msgType", 0);
            List ofType = new ArrayList();
            for (int i = 0; i < blessings.size(); i++) {
                if (((long[]) blessings.get(i))[1] == type) {
                    ofType.add(blessings.get(i));
                }
            }
            Collections.sort(ofType, new Comparator() {
                public int compare(Object a, Object b) {
                    return Long.compare(((long[]) b)[3], ((long[]) a)[3]);
                }
            });
            JSONArray list = new JSONArray();
            for (int i = 0; i < ofType.size(); i++) {
                list.put(blessJson((long[]) ofType.get(i)));
            }
            answer.put("msgList", list);
        } else if ("/rp/hotmsg".equals(path)) {
            JSONArray reports = request.optJSONArray("msgList");
            if (reports == null) {
                answer.put("code", 2);
            } else {
                for (int i = 0; i < reports.length(); i++) {
                    JSONObject report = reports.getJSONObject(i);
                    for (int j = 0; j < blessings.size(); j++) {
                        long[] m = (long[]) blessings.get(j);
                        if (m[0] == report.optLong("msgID", -1)) {
                            m[3] += Math.max(0, report.optLong("hotNum", 0));
                        }
                    }
                }
            }
        } else {
            answer.put("result", "fail");
        }
        return answer.toString();
    }

    private static JSONObject blessJson(long[] m) throws JSONException {
        return new JSONObject().put("msgID", m[0]).put("msgType", m[1]).put("hotNum", m[3]);
    }

    private String feedback(String body) throws Exception {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            return "{\"code\":\"1\"}";
        }
        String content = java.net.URLDecoder.decode(request.optString("content", ""), "UTF-8");
        if (content.trim().length() == 0) {
            return "{\"code\":\"1\"}";
        }
        String sid = request.optString("sid", "");
        String day = sid + new SimpleDateFormat("yyyyMMdd").format(new Date());
        synchronized (this) {
            Integer count = (Integer) feedbackCounts.get(day);
            int n = count == null ? 1 : count.intValue() + 1;
            if (n > 5) {
                return "{\"code\":\"2\"}";
            }
            feedbackCounts.put(day, Integer.valueOf(n));
        }
        servers.record("feedback", "sid " + sid + " client " + request.optString("clientVer") + " platform "
                + request.optString("platform") + ": " + content.replace('\n', ' '));
        return "{\"code\":\"0\"}";
    }

    private String crash(Map parts) throws Exception {
        HttpServers.Part file = (HttpServers.Part) parts.get("file");
        if (file == null || file.data.length == 0) {
            return "{\"error\":1}";
        }
        HttpServers.Part sid = (HttpServers.Part) parts.get("sid");
        File folder = new File(servers.dir, "crash");
        folder.mkdirs();
        File saved = new File(folder, System.currentTimeMillis() + "-" + (sid == null ? "" : sid.text().replaceAll("[^A-Za-z0-9]", "")) + ".txt");
        OutputStream out = new FileOutputStream(saved);
        try {
            out.write(file.data);
        } finally {
            out.close();
        }
        servers.record("crash", "sid " + (sid == null ? "" : sid.text()) + " " + file.data.length + " bytes in " + saved.getName());
        return "{\"error\":0}";
    }

    private String report(String kind, String body, boolean channel) {
        try {
            JSONObject request = new JSONObject(body);
            if (channel) {
                if (request.optString("st").length() == 0 && request.optString("sid").length() == 0) {
                    return "{\"code\":1}";
                }
                JSONObject info = request.optJSONObject("info");
                if (info == null || info.optString("dc").length() == 0) {
                    return "{\"code\":2}";
                }
                request.remove("st");
            }
            servers.record(kind, request.toString());
            return channel ? "{\"code\":0}" : "{\"code\":\"0\"}";
        } catch (JSONException e) {
            return channel ? "{\"code\":2}" : "{\"code\":\"2\"}";
        }
    }

    private String pushAck(String pushData) {
        try {
            JSONObject ack = new JSONObject(pushData);
            String id = ack.getString("id");
            String code = ack.getString("verifycode");
            String match = "no pushed message";
            List bodies = servers.push.bodies();
            for (int i = 0; i < bodies.size(); i++) {
                try {
                    JSONObject sent = new JSONObject((String) bodies.get(i));
                    if (id.equals(sent.optString("mid"))) {
                        match = code.equals(sent.optString("vcode")) ? "matches" : "wrong verify code for";
                    }
                } catch (JSONException e) {
                    // a pushed body that is not JSON
                }
            }
            servers.record("pushack", "message " + id + " type " + ack.optString("messagetype") + " " + match + " the pushed message");
            return match;
        } catch (JSONException e) {
            return null;
        }
    }
}
