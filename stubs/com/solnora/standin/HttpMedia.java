// Stands in for the app's file servers, which can't be had. Files are kept in <dir>/files.
//   mt.im.example:8080/MTS/u (UploadFileImpl, MediaUploadRequest): multipart mcode, op, file ->
//     {"res":"0","mid":...} (101 no or unknown mcode, 301 no file, 302 over 10 MB); the file comes
//     back from mediaUrl(mid) = http://mt.im.example:8080/MTS/d/<mid> (+ ?op=&mcode=).
//   api.dbank.com and api.netdisk.example (UploadAuthRequest, UploadFileTask, GetAttrRequest,
//     ResizeImageRequest, BitmapRequest): /rest.php with nsp_svc nsp.vfs.upauth (an upload token
//     and secret), nsp.vfs.deliver.getattr (id: the md5 or path of a file -> files[]) and
//     nsp.vfs.fpe.image.resize (files[] -> thumbnail urls); /upload/up.php (whole file) and
//     /up/up_init + /up/up_blk (by blocks), each signed with the secret (nsp_key checked);
//     /file/<md5>/<name> and /thumb/<md5>?w=&h= serve them.
//   upload.example/u (MmsUploadTask): multipart userId, uploadcode, file1, introduction, latlong
//     -> {"path":"http://upload.example/f/<id>",...}; /f/<id> serves what was sent. With the chat
//     server linked, the uploadcode must be one it handed out (else error 2).
//   media.example, images.example (guide images): files put in <dir>/static/<host>/<path>.
package com.solnora.standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends each request by host: the two media hosts go to the upload handlers and serve(), the two
 * image hosts read from <dir>/static, and every other host goes to netdisk(). store() writes each
 * upload to the files folder once, named by its md5. The in-memory maps then link names to that
 * md5: stored maps a random hex id or an md5 to {name, md5, extra}, and paths maps /Netdisk/ names
 * to an md5. Only those maps are lost on restart; the stored files stay. A signed netdisk call
 * needs a token from nsp.vfs.upauth first, because signed() looks up the secret by nsp_tstr and
 * compares md5(secret + fields) with nsp_key. A block upload writes each block at its offset in
 * <fid>.part until the part file reaches nsp_fsize; it is then kept only if its md5 matches
 * nsp_fid. Methods that touch the maps lock this object, and mcodes stays open to any non-empty
 * code until acceptMcode adds one.
 */
final class HttpMedia {

    private static final int MAX_SIZE = 10 * 1024 * 1024;

    private final HttpServers servers;
    private final File files;
    private final SecureRandom random = new SecureRandom();
    /** id (media id, md5 or MMS id) -> String[] {file name, md5, extra text} */
    private final Map stored = new HashMap();
    /** netdisk path -> md5 */
    private final Map paths = new HashMap();
    /** upload token -> secret */
    private final Map secrets = new HashMap();
    /** mcodes handed out by the chat server; empty: any non-empty mcode */
    private final Set mcodes = new HashSet();

    HttpMedia(HttpServers servers) {
        this.servers = servers;
        this.files = new File(servers.dir, "files");
    }

    /** The download address of a media id of /MTS/u. */
    public static String mediaUrl(String mediaId) {
        return "http://mt.im.example:8080/MTS/d/" + mediaId;
    }

    synchronized void acceptMcode(String mcode) {
        mcodes.add(mcode);
    }

    private synchronized boolean validMcode(String mcode) {
        return mcode != null && mcode.length() > 0 && (mcodes.isEmpty() || mcodes.contains(mcode));
    }

    void handle(HttpServers.Req r) throws Exception {
        if ("mt.im.example".equals(r.host)) {
            if ("/MTS/u".equals(r.path)) {
                r.json(mediaUpload(r.multipart()));
            } else if (r.path.startsWith("/MTS/d/") && validMcode(r.param(r.form(), "mcode"))) {
                serve(r, r.path.substring("/MTS/d/".length()));
            } else {
                r.send(r.path.startsWith("/MTS/d/") ? 403 : 404, "text/plain", "refused");
            }
        } else if ("upload.example".equals(r.host)) {
            if ("/u".equals(r.path)) {
                r.json(mmsUpload(r.multipart()));
            } else if (r.path.startsWith("/f/")) {
                serve(r, r.path.substring(3));
            } else {
                r.notFound();
            }
        } else if ("media.example".equals(r.host) || "images.example".equals(r.host)) {
            File file = new File(new File(new File(servers.dir, "static"), r.host), r.path.replace("..", ""));
            if (file.isFile()) {
                r.send(200, type(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                r.notFound();
            }
        } else {
            netdisk(r);
        }
    }

    private String mediaUpload(Map parts) throws Exception {
        HttpServers.Part mcode = (HttpServers.Part) parts.get("mcode");
        HttpServers.Part file = (HttpServers.Part) parts.get("file");
        if (mcode == null || !validMcode(mcode.text())) {
            return "{\"res\":\"101\"}";
        }
        if (file == null || file.data.length == 0) {
            return "{\"res\":\"301\"}";
        }
        if (file.data.length > MAX_SIZE) {
            return "{\"res\":\"302\"}";
        }
        String id = newId(16);
        String md5 = store(file.data);
        synchronized (this) {
            stored.put(id, new String[] {file.fileName, md5, null});
        }
        HttpServers.Part op = (HttpServers.Part) parts.get("op");
        servers.record("media", id + " " + file.fileName + " " + file.data.length + " bytes, op " + (op == null ? "" : op.text()));
        return "{\"res\":\"0\",\"mid\":\"" + id + "\"}";
    }

    private String mmsUpload(Map parts) throws Exception {
        String userId = text(parts, "userId");
        String code = text(parts, "uploadcode");
        if (userId.length() == 0 || code.length() == 0) {
            return "{\"success\":false,\"error\":1}";
        }
        ChatServer chat = servers.chat;
        if (chat != null && chat.account.uploadCodeOwner(code) == null) {
            // not a code the chat server handed out (UploadCode IQ)
            return "{\"success\":false,\"error\":2}";
        }
        HttpServers.Part file = (HttpServers.Part) parts.get("file1");
        String extra = text(parts, "introduction");
        if (text(parts, "latlong").length() > 0) {
            extra = extra + " (" + text(parts, "latlong") + ")";
        }
        String id = newId(6);
        String md5 = file == null ? null : store(file.data);
        String name = file == null ? "message.txt" : file.fileName;
        synchronized (this) {
            stored.put(id, new String[] {name, md5, extra});
        }
        servers.record("mms", id + " from " + userId + " " + name + " " + extra);
        JSONObject answer = new JSONObject();
        answer.put("path", "http://upload.example/f/" + id);
        answer.put("name", name);
        answer.put("size", String.valueOf(file == null ? 0 : file.data.length));
        answer.put("success", true);
        answer.put("error", 0);
        answer.put("legal", true);
        return answer.toString();
    }

    private void netdisk(HttpServers.Req r) throws Exception {
        Map params = new HashMap(r.form());
        Map parts = null;
        String type = r.header("Content-Type");
        if (type != null && type.indexOf("multipart") >= 0 || r.body.length > 2 && r.body[0] == '-' && r.body[1] == '-') {
            parts = r.multipart();
            for (Iterator it = parts.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                HttpServers.Part p = (HttpServers.Part) e.getValue();
                if (p.fileName == null && !params.containsKey(e.getKey())) {
                    params.put(e.getKey(), p.text());
                }
            }
        }
        if ("/rest.php".equals(r.path)) {
            r.json(rest(r.host, params));
        } else if ("/upload/up.php".equals(r.path)) {
            String sign = "nsp_app1nsp_fmtJSONnsp_ts" + r.param(params, "nsp_ts") + "nsp_tstr" + r.param(params, "nsp_tstr");
            HttpServers.Part file = parts == null ? null : (HttpServers.Part) parts.get("file");
            if (!signed(params, sign) || file == null) {
                r.json("{\"success\":\"false\",\"errno\":\"nsp_key or file\"}");
                return;
            }
            String name = new File(file.fileName).getName();
            String md5 = store(file.data);
            String path = keep(name, md5);
            r.json("{\"success\":\"true\",\"file\":" + fileJson(r.host, md5).toString() + "}");
            servers.record("netdisk", path + " " + file.data.length + " bytes");
        } else if ("/up/up_init".equals(r.path) || "/up/up_blk".equals(r.path)) {
            r.json(blocks(r, params, parts));
        } else if (r.path.startsWith("/file/")) {
            serve(r, r.path.substring(6, r.path.indexOf('/', 6) < 0 ? r.path.length() : r.path.indexOf('/', 6)));
        } else if (r.path.startsWith("/thumb/")) {
            thumbnail(r, r.path.substring(7), params);
        } else {
            r.notFound();
        }
    }

    private String rest(String host, Map params) throws Exception {
        String service = (String) params.get("nsp_svc");
        if (params.get("nsp_key") == null || ((String) params.get("nsp_key")).length() == 0) {
            return "{\"errno\":\"1\",\"msg\":\"nsp_key missing\"}";
        }
        if ("nsp.vfs.upauth".equals(service)) {
            if (params.get("nsp_sid") == null || ((String) params.get("nsp_sid")).length() == 0) {
                return "{\"errno\":\"2\",\"msg\":\"nsp_sid missing\"}";
            }
            String token = newId(32);
            String secret = newId(32);
            synchronized (this) {
                secrets.put(token, secret);
            }
            return new JSONObject().put("secret", secret).put("nsp_tstr", token).put("nsp_host", host).toString();
        } else if ("nsp.vfs.deliver.getattr".equals(service)) {
            String md5 = md5Of((String) params.get("id"));
            if (md5 == null) {
                return "{\"errno\":\"404\",\"msg\":\"no such file\"}";
            }
            return new JSONObject().put("files", new JSONArray().put(fileJson(host, md5))).toString();
        } else if ("nsp.vfs.fpe.image.resize".equals(service)) {
            JSONArray list = new JSONArray(params.get("files") == null ? "[]" : (String) params.get("files"));
            JSONObject answer = new JSONObject();
            for (int i = 0; i < list.length(); i++) {
                String md5 = md5Of(list.getString(i));
                if (md5 != null) {
                    answer.put(list.getString(i), "http://" + host + "/thumb/" + md5 + "?w=" + params.get("width") + "&h=" + params.get("height"));
                }
            }
            return answer.toString();
        }
        return "{\"errno\":\"3\",\"msg\":\"unknown nsp_svc\"}";
    }

    /** up_init answers the range wanted (or UPSTAT when the file is known); up_blk stores it. */
    private String blocks(HttpServers.Req r, Map params, Map parts) throws Exception {
        String fid = r.param(params, "nsp_fid");
        String range = r.param(params, "nsp_range");
        long size = Long.parseLong(r.param(params, "nsp_fsize").length() == 0 ? "0" : r.param(params, "nsp_fsize"));
        String sign = "nsp_app1nsp_fid" + fid + "nsp_filename" + r.param(params, "nsp_filename") + "nsp_fmtJSON"
                + "nsp_fsize" + r.param(params, "nsp_fsize") + (range.length() > 0 ? "nsp_range" + range : "")
                + "nsp_tcon" + "nsp_ts" + r.param(params, "nsp_ts") + "nsp_tstr" + r.param(params, "nsp_tstr") + "nsp_ver1.0";
        if (!signed(params, sign) || size <= 0 || size > MAX_SIZE || !fid.matches("[0-9a-fA-F]{32}")) {
            return "{\"errno\":\"1\",\"msg\":\"nsp_key, fid or size\"}";
        }
        File partial = new File(files, fid.toLowerCase() + ".part");
        if ("/up/up_blk".equals(r.path)) {
            HttpServers.Part file = parts == null ? null : (HttpServers.Part) parts.get("file");
            String[] bounds = range.split("-");
            if (file == null || bounds.length != 2) {
                return "{\"errno\":\"2\",\"msg\":\"no block\"}";
            }
            files.mkdirs();
            RandomAccessFile out = new RandomAccessFile(partial, "rw");
            try {
                out.seek(Long.parseLong(bounds[0]));
                out.write(file.data);
            } finally {
                out.close();
            }
        }
        long have = partial.isFile() ? partial.length() : 0;
        if (md5Of(fid.toLowerCase()) == null && have >= size) {
            byte[] data = Files.readAllBytes(partial.toPath());
            if (hex(MessageDigest.getInstance("MD5").digest(data)).equalsIgnoreCase(fid)) {
                store(data);
                keep(r.param(params, "nsp_filename"), fid.toLowerCase());
                servers.record("netdisk", "/Netdisk/" + r.param(params, "nsp_filename") + " " + size + " bytes by blocks");
            }
            partial.delete();
            have = 0;
        }
        if (md5Of(fid.toLowerCase()) != null) {
            String[] entry;
            synchronized (this) {
                entry = (String[]) stored.get(fid.toLowerCase());
            }
            return new JSONObject().put("nsp_upcmd", "UPSTAT").put("nsp_path", "/Netdisk/" + entry[0]).toString();
        }
        long end = Math.min(size, have + 512 * 1024) - 1;
        return new JSONObject().put("nsp_upcmd", "REQTBLK").put("nsp_range", have + "-" + end).put("nsp_fid", fid).toString();
    }

    private boolean signed(Map params, String signed) throws Exception {
        String secret;
        synchronized (this) {
            secret = (String) secrets.get(params.get("nsp_tstr"));
        }
        return secret != null && HttpAccount.md5(secret + signed).equalsIgnoreCase((String) params.get("nsp_key"));
    }

    private synchronized String keep(String name, String md5) {
        String path = "/Netdisk/" + name;
        paths.put(path, md5);
        stored.put(md5, new String[] {name, md5, null});
        return path;
    }

    /** The md5 of a file named by its md5, netdisk path or url, or null. */
    private synchronized String md5Of(String id) {
        if (id == null) {
            return null;
        }
        if (id.indexOf("/file/") >= 0) {
            id = id.substring(id.indexOf("/file/") + 6);
            id = id.indexOf('/') < 0 ? id : id.substring(0, id.indexOf('/'));
        }
        if (paths.containsKey(id)) {
            return (String) paths.get(id);
        }
        String[] entry = (String[]) stored.get(id);
        return entry != null && id.equals(entry[1]) ? id : null;
    }

    private JSONObject fileJson(String host, String md5) throws Exception {
        String[] entry;
        synchronized (this) {
            entry = (String[]) stored.get(md5);
        }
        File file = new File(files, md5);
        return new JSONObject().put("name", entry[0]).put("path", "/Netdisk/" + entry[0])
                .put("url", "http://" + host + "/file/" + md5 + "/" + URLEncoder.encode(entry[0], "UTF-8"))
                .put("md5", md5).put("type", type(entry[0])).put("size", file.length());
    }

    private void serve(HttpServers.Req r, String id) throws Exception {
        String[] entry;
        synchronized (this) {
            entry = (String[]) stored.get(id);
        }
        if (entry == null) {
            r.notFound();
        } else if (entry[1] == null) {
            r.send(200, "text/plain; charset=UTF-8", entry[2] == null ? "" : entry[2]);
        } else {
            r.send(200, type(entry[0]), Files.readAllBytes(new File(files, entry[1]).toPath()));
        }
    }

    private void thumbnail(HttpServers.Req r, String md5, Map params) throws Exception {
        File file = new File(files, md5.replace("/", ""));
        if (!file.isFile()) {
            r.notFound();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        int width = Integer.parseInt(r.param(params, "w").length() == 0 ? "0" : r.param(params, "w"));
        int height = Integer.parseInt(r.param(params, "h").length() == 0 ? "0" : r.param(params, "h"));
        if (image == null || width <= 0 || height <= 0) {
            r.send(200, "application/octet-stream", data);
            return;
        }
        double scale = Math.min(1.0, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        r.send(200, "image/jpeg", out.toByteArray());
    }

    /** Stores bytes under their md5 and returns it. */
    private String store(byte[] data) throws Exception {
        String md5 = hex(MessageDigest.getInstance("MD5").digest(data));
        files.mkdirs();
        File file = new File(files, md5);
        if (!file.isFile()) {
            Files.write(file.toPath(), data);
        }
        return md5;
    }

    private static String text(Map parts, String name) throws IOException {
        HttpServers.Part part = (HttpServers.Part) parts.get(name);
        return part == null ? "" : part.text().trim();
    }

    private String newId(int length) {
        byte[] bytes = new byte[length / 2 + 1];
        random.nextBytes(bytes);
        return hex(bytes).substring(0, length);
    }

    private static String hex(byte[] bytes) {
        return HttpAccount.hex(bytes);
    }

    static String type(String name) {
        String lower = name == null ? "" : name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".gif")) {
            return "image/gif";
        } else if (lower.endsWith(".amr")) {
            return "audio/amr";
        } else if (lower.endsWith(".mp4") || lower.endsWith(".3gp")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
