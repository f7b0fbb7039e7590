// Stands in for the account servers (setting1.hicloud.com and account.example, TLS on 127.0.0.3
// port ServerConfig.httpPort, and m.upsms.example), which can't be had:
//   POST /AccountServer/IUserInfoMng/getSMSAuthCode   SMSAuthCodeReq (SmsAuthCodeRequest): checks
//        verifyCode = MD5(userAccount + ":Realm"), makes a 6-digit code and "sends" it: there is no
//        phone network, so it is printed and kept (record kind "sms", GET /admin/sms). Answers
//        SMSAuthCodeRsp with <result resultCode="0"/> (1 on a bad request, 2 within 60 s of the
//        last code for the number).
//   POST /AccountServer/IUserInfoMng/userSMSAuth      UserSMSAuthReq (UserSmsAuthRequest): checks the
//        code of the mobilePhone (10 minutes, once); answers UserSMSAuthRsp with userID, TGC,
//        ServiceToken and siteID, the same user id for the same number (result 1: wrong code).
//        With the chat server linked (Servers.start), the user id is the chat server's user of
//        the number, which then logs in with the ServiceToken (SASL SERVICETOKEN).
//   POST /AccountServer/IUserInfoMng/chkUpSMSAuth     ChkUpSMSAuthReq: existFlag 1 when an up-SMS
//        of the request's device or number has arrived (GET /admin/upsms?from=&text= delivers one,
//        as no phone network is here); the sender gets a user as by userSMSAuth.
//   POST /AccountServer/IUserInfoMng/upSMSRegister    UpSMSRegisterReq (RegisterRequest): once an up-SMS
//        carrying the request's randomCode has arrived, answers in the form of UserSMSAuthRsp with
//        its sender's user (result 1 while none has).
//   POST m.upsms.example/g/splist                      the up-SMS numbers by operator (JSON).
package com.solnora.standin;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class HttpAccount {

    /** Up-SMS numbers of the operators (cm, cu, ct), fictional. */
    static final String[][] SP_NUMBERS = {{"cm", "1069000000001"}, {"cu", "1069000000002"}, {"ct", "1069000000003"}};

    private final HttpServers servers;
    private final SecureRandom random = new SecureRandom();
    /** account -> String[] {code, sent time} */
    private final Map codes = new HashMap();
    /** account -> user id */
    private final Map users = new HashMap();
    /** up-SMS received: String[] {from, text} */
    private final List upSms = new ArrayList();

    HttpAccount(HttpServers servers) {
        this.servers = servers;
    }

    void handle(HttpServers.Req r) throws Exception {
        if ("m.upsms.example".equals(r.host) && "/g/splist".equals(r.path)) {
            StringBuilder sb = new StringBuilder("{\"code\":\"0\",\"spList\":[");
            for (int i = 0; i < SP_NUMBERS.length; i++) {
                sb.append(i == 0 ? "" : ",").append("{\"id\":\"").append(SP_NUMBERS[i][0])
                        .append("\",\"telNum\":\"").append(SP_NUMBERS[i][1]).append("\"}");
            }
            r.json(sb.append("]}").toString());
        } else if (r.path.endsWith("/IUserInfoMng/getSMSAuthCode")) {
            r.xml(requestCode(r.text()));
        } else if (r.path.endsWith("/IUserInfoMng/userSMSAuth")) {
            r.xml(checkCode(r.text()));
        } else if (r.path.endsWith("/IUserInfoMng/chkUpSMSAuth")) {
            r.xml(checkUpSms(r.text()));
        } else if (r.path.endsWith("/IUserInfoMng/upSMSRegister")) {
            r.xml(registerUpSms(r.text()));
        } else {
            r.notFound();
        }
    }

    private String requestCode(String xml) throws Exception {
        String account = HttpServers.element(xml, "userAccount");
        String verifyCode = HttpServers.element(xml, "verifyCode");
        int result;
        if (account == null || account.length() < 5 || !md5(account + ":Realm").equals(verifyCode)) {
            result = 1;
        } else {
            synchronized (this) {
                String[] last = (String[]) codes.get(account);
                if (last != null && System.currentTimeMillis() - Long.parseLong(last[1]) < 60000L) {
                    result = 2;
                } else {
                    String code = String.valueOf(100000 + random.nextInt(900000));
                    codes.put(account, new String[] {code, String.valueOf(System.currentTimeMillis())});
                    result = 0;
                    System.out.println("[account stand-in] SMS to " + account + ": verification code " + code);
                    servers.record("sms", account + " " + code);
                }
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SMSAuthCodeRsp>\n\t<result resultCode=\"" + result
                + "\"/>\n\t<version>01.01</version>\n\t<mobilePhone>" + HttpServers.escapeXml(account == null ? "" : account)
                + "</mobilePhone>\n" + error(result) + "</SMSAuthCodeRsp>\n";
    }

    /** The code last sent to an account, or null. */
    synchronized String lastCode(String account) {
        String[] entry = (String[]) codes.get(account);
        return entry == null ? null : entry[0];
    }

    private String checkCode(String xml) throws Exception {
        String account = HttpServers.element(xml, "mobilePhone");
        String code = HttpServers.element(xml, "smsAuthCode");
        boolean ok;
        synchronized (this) {
            String[] entry = account == null ? null : (String[]) codes.get(account);
            ok = entry != null && entry[0].equals(code)
                    && System.currentTimeMillis() - Long.parseLong(entry[1]) < 600000L;
            if (ok) {
                codes.remove(account);
            }
        }
        if (!ok) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UserSMSAuthRsp>\n\t<result resultCode=\"1\"/>\n"
                    + error(1) + "</UserSMSAuthRsp>\n";
        }
        servers.record("login", account + " device " + HttpServers.element(xml, "deviceID"));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UserSMSAuthRsp>\n\t<result resultCode=\"0\"/>\n"
                + userXml(account) + "</UserSMSAuthRsp>\n";
    }

    private String checkUpSms(String xml) throws Exception {
        String from = upSmsFrom(xml);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ChkUpSMSAuthRsp>\n\t<result resultCode=\"0\"/>\n\t<version>01.01</version>\n");
        sb.append("\t<existFlag>").append(from == null ? 0 : 1).append("</existFlag>\n");
        if (from != null) {
            sb.append(userXml(from));
        }
        return sb.append("</ChkUpSMSAuthRsp>\n").toString();
    }

    private String registerUpSms(String xml) throws Exception {
        String from = upSmsFrom(xml);
        if (from == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UpSMSRegisterRsp>\n\t<result resultCode=\"1\"/>\n"
                    + error(1) + "</UpSMSRegisterRsp>\n";
        }
        servers.record("login", from + " up-SMS " + HttpServers.element(xml, "randomCode"));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<UpSMSRegisterRsp>\n\t<result resultCode=\"0\"/>\n"
                + userXml(from) + "</UpSMSRegisterRsp>\n";
    }

    /** The sender of an up-SMS that carries a code of the request (or was sent from its number), or null. */
    private String upSmsFrom(String xml) {
        String from = null;
        synchronized (this) {
            for (int i = 0; i < upSms.size() && from == null; i++) {
                String[] sms = (String[]) upSms.get(i);
                String[] fields = sms[1].split(":");
                // up-SMS text: 2:<request key>:<register code>:<package> [vendor]
                for (int j = 1; j < 3 && j < fields.length; j++) {
                    if (fields[j].trim().length() >= 4 && xml.indexOf(">" + fields[j].trim() + "<") >= 0) {
                        from = sms[0];
                    }
                }
                if (sms[0].length() > 0 && xml.indexOf(">" + sms[0] + "<") >= 0) {
                    from = sms[0];
                }
            }
        }
        return from;
    }

    /** An up-SMS that reached the server (no phone network here: delivered by the admin call). */
    synchronized void receiveUpSms(String from, String text) {
        upSms.add(new String[] {from, text});
        servers.record("upsms", from + " " + text);
    }

    private String userXml(String account) throws Exception {
        String userId;
        String serviceToken = token();
        ChatServer chat = servers.chat;
        synchronized (this) {
            userId = (String) users.get(account);
            if (chat != null) {
                // the chat server's user of the number, who then logs in with this service token
                userId = chat.registerMobile(account);
                chat.setServiceToken(userId, serviceToken);
                users.put(account, userId);
            } else if (userId == null) {
                userId = String.valueOf(10000001 + users.size());
                users.put(account, userId);
            }
        }
        return "\t<version>01.01</version>\n\t<userID>" + userId + "</userID>\n\t<mobilePhone>"
                + HttpServers.escapeXml(account) + "</mobilePhone>\n\t<TGC>" + token() + "</TGC>\n\t<ServiceToken>"
                + serviceToken + "</ServiceToken>\n\t<siteID>1</siteID>\n";
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String error(int result) {
        if (result == 0) {
            return "";
        }
        String desc = result == 2 ? "code requested too often" : "invalid request or code";
        return "\t<errorCode>" + result + "</errorCode>\n\t<errorDesc>" + desc + "</errorDesc>\n";
    }

    static String md5(String text) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }
}
