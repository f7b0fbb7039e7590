/*
 * correctPosition performs a blocking HTTPS POST, parses the XML reply and appends the first x and
 * y values to the list that already holds the input longitude and latitude. The handler then gets
 * the list as the message obj, with what set to 10010. Android forbids network calls on the main
 * thread, so callers need a background thread. On any failure only a log line is written and no
 * message is sent.
 */
package com.huawei.hotalk.ui.chat.position.correction;

import android.os.Handler;
import android.os.Message;

import com.lorvitro.android.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Posts one coordinate pair to a reverse-geocoding service over HTTPS and hands the original and
 * corrected values to the handler.
 */
public final class PositionCorrector {
    private final String logTag = "CorrectPostion";
    private String apiKey = "";
    /**
     * Holds Doubles in order: index 0 is the input longitude, 1 the input latitude, 2 the
     * corrected x and 3 the corrected y. Calling the method once per instance keeps this
     * four-entry layout, because each call appends.
     */
    private ArrayList coordinates = new ArrayList();
    private Handler resultHandler;

    public PositionCorrector(double longitude, double latitude, String apiKey, Handler handler)
  {
    this.resultHandler = handler;
    this.coordinates.add(Double.valueOf(longitude));
    this.coordinates.add(Double.valueOf(latitude));
    this.apiKey = apiKey;
  }

  public final void correctPosition()
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)new URL("https://search1.sydedex.com/sisserver?").openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Proxy-Connection", "Keep-Alive");
      // A read that waits longer than 5 seconds throws SocketTimeoutException, which the catch
      // below logs.
      connection.setReadTimeout(5000);
      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.connect();
      URLEncoder.encode("", "utf-8");
      // For example, longitude 116.39, latitude 39.9 and key K give
      // "&config=RGC&enc=utf-8&coors=116.39,39.9;&a_k=K&cr=0&flag=true".
      String body = "&config=RGC&enc=utf-8&coors=" + this.coordinates.get(0) + "," + this.coordinates.get(1) + ";&a_k=" + this.apiKey + "&cr=0&flag=true";
      OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(connection.getOutputStream()));
      writer.write(body);
      writer.flush();
      writer.close();
      InputStream inputStream = connection.getInputStream();

      // refuse DTDs so that no external entity of the response is resolved
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      try {
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException unsupported) {
        factory.setExpandEntityReferences(false);
      }
      Document document = factory.newDocumentBuilder().parse(inputStream);
      document.getDocumentElement().normalize();

      // Takes the text of the first <x> element. If the element or its text is missing, a
      // NullPointerException skips the rest, so no message is sent.
      String x = document.getElementsByTagName("x").item(0).getFirstChild().getNodeValue();
      this.coordinates.add(Double.valueOf(Double.parseDouble(x)));
      Logger.log(logTag, "correct lon =" + x.toString());

      String y = document.getElementsByTagName("y").item(0).getFirstChild().getNodeValue();
      this.coordinates.add(Double.valueOf(Double.parseDouble(y)));
      Logger.log(logTag, "correct lat =" + y.toString());

      Message message = new Message();
      message.obj = this.coordinates;
      message.what = 10010;
      // The list is sent only after both values have parsed, so a receiver always sees four
      // entries.
      resultHandler.sendMessage(message);

      connection.disconnect();
    } catch (Exception e) {
      Logger.log("CorrectPostion", "correct e.getMessage()=" + e.getMessage());
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
