// Stand-in for com.sydedex.mapapi.Geocoder (part of the bundled map SDK that the tree lacks):
// reverse geocoding through the SDK's search server, the one PositionCorrector posts its RGC
// request to. It posts config=RGC with the key and "longitude,latitude;" and reads the XML answer:
// the first <city>, <district> and <road> elements become the locality, sub-locality and feature
// name of one Address. An answer with none of them gives an empty list.
package com.sydedex.mapapi;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Geocoder
{

    public Geocoder(Context context)
    {
        this(context, "");
    }

    public Geocoder(Context context, String s)
    {
        key = s;
    }

    public List getFromLocation(double latitude, double longitude, int maxResults)
        throws IOException
    {
        List list = new ArrayList();
        HttpURLConnection connection = (HttpURLConnection)(new URL(SERVER_URL)).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Longitude comes before latitude, as in PositionCorrector.
            String body = "config=RGC&enc=utf-8&coors=" + longitude + "," + latitude + ";&a_k=" + URLEncoder.encode(key, "utf-8");
            OutputStream outputstream = connection.getOutputStream();
            outputstream.write(body.getBytes("utf-8"));
            outputstream.close();
            InputStream inputstream = connection.getInputStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DTDs so that no external entity of the answer is resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(inputstream);
            String city = firstText(document, "city");
            String district = firstText(document, "district");
            String road = firstText(document, "road");
            if(maxResults > 0 && (city != null || district != null || road != null))
            {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                address.setLocality(city);
                address.setSubLocality(district);
                address.setFeatureName(road);
                list.add(address);
            }
        }
        catch(ParserConfigurationException parserconfigurationexception)
        {
            throw new IOException(parserconfigurationexception.toString());
        }
        catch(SAXException saxexception)
        {
            throw new IOException(saxexception.toString());
        }
        finally
        {
            connection.disconnect();
        }
        return list;
    }

    private static String firstText(Document document, String tag)
    {
        NodeList nodelist = document.getElementsByTagName(tag);
        if(nodelist.getLength() == 0)
            return null;
        Node node = nodelist.item(0).getFirstChild();
        if(node == null)
            return null;
        return node.getNodeValue();
    }

    private static final String SERVER_URL = "http://search1.sydedex.com/sisserver?";
    private final String key;
}
