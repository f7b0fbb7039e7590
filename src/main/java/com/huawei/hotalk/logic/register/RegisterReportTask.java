/*
 * Uploads one registration report from a snapshot RegisterReportManager. It builds a JSON object
 * holding only the non-empty identifiers and the event and error codes that are not -1. It POSTs
 * the object as a UTF-8 body with 30 second connect and read timeouts. On HTTP 200 it reads the
 * whole response, parses its "code" field and logs 0 as success and anything else as failure.
 * Other statuses and any exception are only logged, and the connection manager is shut down in
 * every case.
 */
package com.huawei.hotalk.logic.register;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.lorvitro.android.core.ExtraJson;
import com.lorvitro.android.util.log.Logger;

final class RegisterReportTask implements Runnable {

    private RegisterReportManager manager;

    RegisterReportTask(RegisterReportManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        HttpParams httpParameters = new BasicHttpParams();
        // Both limits are in milliseconds: 30 seconds to connect and 30 seconds of socket
        // inactivity while reading.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httppost = new HttpPost("https://m.messenger.example/reg/report");

        try {
            ExtraJson json = new ExtraJson();

            if (!TextUtils.isEmpty(manager.imei)) {
                json.put("imei", manager.imei);
            }
            if (!TextUtils.isEmpty(manager.imsi)) {
                json.put("imsi", manager.imsi);
            }

            if (!TextUtils.isEmpty(manager.mac)) {
                json.put("mac", manager.mac);
            }

            if (manager.event != -1) {
                json.put("event", manager.event);
            }

            if (manager.error != -1) {
                json.put("error", manager.error);
            }

            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            httppost.setEntity(entity);
            Logger.d("RegisterReportManager", "start register report : " + json.toString());
            HttpResponse response = httpclient.execute(httppost);
            int responseCode = response.getStatusLine().getStatusCode();

            switch (responseCode) {
                case 200:
                    HttpEntity respEntity = response.getEntity();
                    InputStream is = respEntity.getContent();
                    StringBuilder sb = new StringBuilder();
                    // The reader uses the platform default charset even though the request body is
                    // sent as UTF-8.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line = null;

                    try {
                        line = br.readLine();

                        while (line != null) {
                            sb.append(line);
                            line = br.readLine();
                        }
                    } catch (IOException e) {
                        Logger.d("RegisterReportManager", e.toString());
                    } finally {
                        try {
                            br.close();
                        } catch (IOException e) {
                            Logger.d("RegisterReportManager", e.toString());
                        }
                    }

                    String result = sb.toString();
                    Logger.d("RegisterReportManager", "register report return json : " + result);

                    ExtraJson resp = new ExtraJson(result);

                    // A missing or non-numeric "code" throws here and is caught below, so it is
                    // logged like any other failure.
                    int rspCode = Integer.parseInt(resp.getString("code"));
                    if (rspCode == 0) {
                        Logger.d("RegisterReportManager", "register report success.");
                    } else {
                        Logger.d("RegisterReportManager",
                                "register report fail, error code: " + rspCode);
                    }

                    break;
                default:
                    Logger.d("RegisterReportManager", "register report fail, responseCode: "
                            + responseCode);
                    break;
            }
        } catch (Exception e) {
            Logger.d("RegisterReportManager", e.toString());
        } finally {
            // Runs after success or failure so the client's connections are released when the
            // thread ends.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
