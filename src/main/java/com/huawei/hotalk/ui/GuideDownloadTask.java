/*
 * Downloads one file over HTTP GET and saves it in a "guide" folder under the app's private files
 * directory, using the given file name. The constructor builds the HTTP parameters once: it takes
 * the context from the connection manager singleton and adds a proxy route when HttpTask reports
 * that one is needed. run then creates a fresh client with those parameters and does blocking
 * network and disk I/O on whichever thread calls it. Failures are only printed; the caller gets no
 * result, and the task simply ends.
 */
package com.huawei.hotalk.ui;

import android.content.Context;

import com.lorvitro.android.util.log.Logger;
import com.lorvitro.android.service.http.HttpTask;
import com.huawei.hotalk.settings.XmppConnectionManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class GuideDownloadTask implements Runnable
{
    /**
     * Passed unchanged to HttpGet. The constructor always replaces these "" defaults with its
     * arguments.
     */
    private String             url         = "";
    /**
     * Appended directly to the folder path, so it should be a plain name; a name containing "/"
     * would point into a subfolder that the mkdirs call below does not create.
     */
    private String             fileName         = "";
    private Context            context;
    private HttpParams         params;
    private final String tag = GuideDownloadTask.class.getSimpleName();
    public GuideDownloadTask ( String url, String fileName )
    {
        this.url = url;
        this.fileName = fileName;
        // The context comes from the connection manager singleton, not from the caller, so that
        // singleton must already hold a context when a task is built. run later uses it only to
        // find the files directory.
        context = XmppConnectionManager.getInstance()
                .getContext();
        params = new BasicHttpParams();
        // route through the proxy when the current network needs one
        if ( HttpTask.configureProxy ( context ) )
        {
            // These are the static HttpTask fields, read right after configureProxy has returned
            // true.
            String proxyHost = HttpTask.proxyHost;
            int proxyPort = HttpTask.proxyPort;
            Logger.info ( tag, "ConnectionTask.isNeedProxy(mContext)........" );
            HttpHost proxy = new HttpHost ( proxyHost, proxyPort );
            params.setParameter ( ConnRoutePNames.DEFAULT_PROXY, proxy );

        }
        // With stale checking off, the client skips the liveness check it would otherwise run
        // before reusing a pooled connection. Both timeouts are 60 * 1000 = 60000 ms, so a connect
        // or a silent read that lasts a minute throws an IOException.
        HttpConnectionParams.setStaleCheckingEnabled ( params, false );
        HttpConnectionParams.setConnectionTimeout ( params,
                60 * 1000 );
        HttpConnectionParams.setSoTimeout ( params, 60 * 1000 );
        HttpConnectionParams.setSocketBufferSize ( params, 8192 );
    }

    public final void run()
    {
        HttpClient httpClient;
        // Each run builds a new client, so tasks share nothing but this task's params object.
        httpClient = new DefaultHttpClient ( params );
        HttpGet request;
        request = new HttpGet ( url );
        HttpResponse response = null;
        try
        {
            // On either exception the response stays null, and the check below ends run without
            // touching the disk.
            response = httpClient.execute ( request );
        }
        catch ( ClientProtocolException e )
        {
            e.printStackTrace();
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        if ( response != null )
        {
            int state = response.getStatusLine().getStatusCode();
            // Only status 200 writes a file; any other code is dropped without a log line.
            if ( state == 200 )
            {
                // if response is ok
                HttpEntity entity = response.getEntity();
                int length = 8192;
                byte[] buffer = new byte[length];
                int count;
                FileOutputStream fos = null;
                InputStream is = null;
                File file = null;
                if ( entity != null )
                {
                    try
                    {
                        is = entity.getContent();
                        if ( null != is )
                        {
                            Logger.info ( tag, "response ok ........" );
                            String folder = context.getFilesDir()
                                    .getAbsolutePath()
                                    + "/"
                                    + "guide"
                                    + "/";
                            String Md5 = fileName;
                            File dirs = new File ( folder );
                            // The result of mkdirs is not checked. If the folder still does not
                            // exist, the FileOutputStream constructor throws
                            // FileNotFoundException, which is an IOException and is caught below.
                            if ( !dirs.exists() )
                            {
                                dirs.mkdirs();
                            }
                            file = new File ( folder + Md5 );
                            // A non-append stream truncates any existing file of the same name, so
                            // a repeated download replaces the earlier copy.
                            fos = new FileOutputStream ( file );
                            // Copies in 8192-byte chunks until read returns -1. The last chunk is
                            // usually shorter, for example 3000 bytes, so only count bytes are
                            // written each time.
                            while ( (count = is.read ( buffer )) != -1 )
                            {
                                fos.write ( buffer, 0, count );
                            }
                        }
                        if ( fos != null )
                        {
                            fos.flush();
                        }
                        if ( is != null )
                        {
                            is.close();
                        }

                        if ( fos != null )
                        {
                            fos.close();
                        }
                    }
                    catch ( IllegalStateException e )
                    {
                        e.printStackTrace();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                        // An I/O error in the middle of the copy deletes the partly written file,
                        // so no truncated copy is left behind. file is still null if the error
                        // came before the file was opened.
                        if ( file != null )
                        {
                            file.delete();
                        }
                    }
                    finally
                    {
                        // On success both streams are already closed here, and closing a closed
                        // stream has no effect under the Closeable contract. These calls matter
                        // only when an exception skipped the explicit closes.
                        closeQuietly ( is );
                        closeQuietly ( fos );
                    }
                }

            }
        }
    }

    /**
     * Closes c when it is non-null and prints an IOException instead of throwing it, so cleanup in
     * a finally block cannot replace the earlier outcome.
     */
    private static void closeQuietly ( Closeable c )
    {
        if ( c != null )
        {
            try
            {
                c.close();
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

}
