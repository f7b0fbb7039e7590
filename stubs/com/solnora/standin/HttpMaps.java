// Stands in for the map services, which can't be had:
//   search1.sydedex.com/sisserver (sydedex Geocoder; PositionCorrector, TLS): config=RGC with
//     coors=<lng>,<lat>; answers <x>,<y> (the point moved from WGS-84 to the GCJ-02 grid used by
//     maps in China; points outside China stay) and <city>,<district>,<road> of the nearest place
//     of a small table within 50 km (none further away).
//   maps.google.com/maps/geo?q=<lat>,<lng> (CommonUtil): <address> of the same place.
//   maps.google.com/maps/api/staticmap?center=&size=WxH (ChatCommonActivity): a plain PNG of the
//     size asked, a grid with the marker at the centre (a map renderer is not rebuilt).
package com.solnora.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Answers requests by path, and answers anything else with notFound. The two reverse-lookup paths
 * share nearest(), which computes a great-circle distance on a 6371 km sphere to each row of
 * PLACES and keeps the closest row within 50 km. Because the test is <=, a tie goes to the later
 * row. For /sisserver, the point also passes through toGcj02, which returns {lat, lng}; the reply
 * puts index 1 in x and index 0 in y. The class holds no state between calls, so requests need no
 * order.
 */
final class HttpMaps {

    /** lat, lng, city, district, road */
    private static final String[][] PLACES = {
        {"39.9087", "116.3975", "Beijing", "Dongcheng", "Chang'an Avenue"},
        {"39.9834", "116.3165", "Beijing", "Haidian", "Zhongguancun Street"},
        {"31.2397", "121.4998", "Shanghai", "Pudong", "Century Avenue"},
        {"31.2352", "121.4753", "Shanghai", "Huangpu", "Nanjing Road"},
        {"23.1200", "113.3220", "Guangzhou", "Tianhe", "Tianhe Road"},
        {"22.5410", "114.0550", "Shenzhen", "Futian", "Shennan Avenue"},
        {"30.2500", "120.1550", "Hangzhou", "Xihu", "Nanshan Road"},
        {"51.5014", "-0.1419", "London", "Westminster", "The Mall"},
        {"37.4220", "-122.0841", "Mountain View", "Santa Clara County", "Amphitheatre Parkway"},
    };

    void handle(HttpServers.Req r) throws Exception {
        Map params = new HashMap(r.form());
        if ("/sisserver".equals(r.path)) {
            String coors = r.param(params, "coors").replace(";", "");
            String[] parts = coors.split(",");
            if (!"RGC".equals(params.get("config")) || parts.length != 2) {
                r.send(400, "text/plain", "config=RGC&coors=<lng>,<lat>; expected");
                return;
            }
            double lng = Double.parseDouble(parts[0].trim());
            double lat = Double.parseDouble(parts[1].trim());
            double[] gcj = toGcj02(lat, lng);
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<spatial_response type=\"RGC\">\n");
            sb.append("<x>").append(gcj[1]).append("</x>\n<y>").append(gcj[0]).append("</y>\n");
            String[] place = nearest(lat, lng);
            if (place != null) {
                sb.append("<city>").append(HttpServers.escapeXml(place[2])).append("</city>\n<district>")
                        .append(HttpServers.escapeXml(place[3])).append("</district>\n<road>")
                        .append(HttpServers.escapeXml(place[4])).append("</road>\n");
            }
            r.xml(sb.append("</spatial_response>\n").toString());
        } else if ("/maps/geo".equals(r.path)) {
            String[] parts = r.param(params, "q").split(",");
            String[] place = parts.length == 2 ? nearest(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())) : null;
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Response>\n<name>")
                    .append(HttpServers.escapeXml(r.param(params, "q"))).append("</name>\n");
            if (place != null) {
                sb.append("<Placemark><address>").append(HttpServers.escapeXml(place[4] + ", " + place[3] + ", " + place[2]))
                        .append("</address></Placemark>\n");
            }
            r.xml(sb.append("</Response></kml>\n").toString());
        } else if ("/maps/api/staticmap".equals(r.path)) {
            String[] size = r.param(params, "size").split("x");
            int w = size.length == 2 ? Math.min(640, Integer.parseInt(size[0])) : 280;
            int h = size.length == 2 ? Math.min(640, Integer.parseInt(size[1])) : 165;
            r.send(200, "image/png", staticMap(w, h));
        } else {
            r.notFound();
        }
    }

    private static String[] nearest(double lat, double lng) {
        String[] best = null;
        double bestKm = 50;
        for (int i = 0; i < PLACES.length; i++) {
            double km = distanceKm(lat, lng, Double.parseDouble(PLACES[i][0]), Double.parseDouble(PLACES[i][1]));
            if (km <= bestKm) {
                bestKm = km;
                best = PLACES[i];
            }
        }
        return best;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** WGS-84 to GCJ-02 ({lat, lng}); points outside China are returned unchanged. */
    static double[] toGcj02(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[] {lat, lng};
        }
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[] {lat + dLat, lng + dLng};
    }

    private static byte[] staticMap(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEDEAE2));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xC8C4B8));
        for (int x = 0; x < w; x += 40) {
            g.drawLine(x, 0, x, h);
        }
        for (int y = 0; y < h; y += 40) {
            g.drawLine(0, y, w, y);
        }
        g.setColor(new Color(0xE8C000));
        g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
