// Stands in for the push agent's TRS server (TrsClient: https://push.example:5222/TRSServer/
// TRSRequest?MCCMNC=&IMEI=&BelongId=&version=&info=), which can't be had. It answers one line,
// "0 <push server ip> <port> <requery time ms> <BelongId>", pointing the agent at PushServer on
// this machine; a request without a 16-character IMEI gets "1". A device keeps its BelongId.
package com.solnora.standin;

import java.util.HashMap;
import java.util.Map;

final class TrsHandler {

    private final PushServer push;
    /** IMEI -> BelongId */
    private final Map belongIds = new HashMap();

    TrsHandler(PushServer push) {
        this.push = push;
    }

    void handle(HttpServers.Req r) throws Exception {
        Map params = new HashMap();
        HttpServers.parseForm(r.query, params);
        String imei = r.param(params, "IMEI");
        if (imei.length() != 16) {
            r.send(200, "text/plain", "1\n");
            return;
        }
        String belongId;
        synchronized (this) {
            belongId = (String) belongIds.get(imei);
            if (belongId == null) {
                String sent = r.param(params, "BelongId");
                belongId = sent.length() == 0 || "-1".equals(sent) ? String.valueOf(1 + belongIds.size() % 4) : sent;
                belongIds.put(imei, belongId);
            }
        }
        r.send(200, "text/plain", "0 " + Servers.PUSH_IP + " " + push.getPort() + " 2100000 " + belongId + "\n");
    }
}
