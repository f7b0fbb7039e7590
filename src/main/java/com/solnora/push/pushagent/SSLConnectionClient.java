/*
 * Holds one TLS socket to the push server and its streams, which it shares with the receive thread
 * that connect starts. connect builds a TLS context that trusts only the certificates in a
 * keystore bundled as an app asset. It then handshakes, verifies the server name against the IP,
 * and records error code 13 when the certificate is rejected. close marks the client closed, quits
 * the handler's looper and releases the streams and socket. The constructor starts a handler
 * thread from a LooperRunnable that is given this client.
 */
package com.solnora.push.pushagent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class SSLConnectionClient
{
    private SSLSocket socket;
    /**
     * Read by MessageReceiveRunnable between frames; close sets it, and connect does not clear it.
     */
    boolean closed = false;
    /**
     * close sets it to null; code that uses it catches the NullPointerException that follows.
     */
    Handler handler;
    InputStream inputStream;
    private OutputStream outputStream;
    private String serverIp;
    private int serverPort;
    /**
     * -1 means no recorded failure, and 13 marks a rejected certificate, which ConnectionRunnable
     * reads through getErrorCode; only a successful connect sets it back to -1.
     */
    private int errorCode = -1;
    private int sslErrorCode = -1;
    private Context context;
    Handler.Callback callback;
    
    public SSLConnectionClient(Context context, String server, int port, Handler.Callback callback)
    {
        this.serverIp = server;
        this.serverPort = port;
        this.callback = callback;
        this.context = context;

        this.closed = false;
        Thread thread = new Thread(new LooperRunnable(this), "mSSLHandlerThread");
        thread.start();
    }

    /**
     * With no output stream, before connect or after close, the call only logs and returns without
     * writing or throwing.
     */
    public final void sendBytes(byte[] data) throws IOException
    {
        if (null != this.outputStream) {
            this.outputStream.write(data);
            this.outputStream.flush();
            Log.i("SSLConnectionClient", "send msg:[" + ByteUtils.bytesToString(data) + "] success.");
        } else {
            Log.i("SSLConnectionClient", "sendMessage failed: dos==null");
        }
    }

    public final boolean connect()
    {
        SSLContext sslSocket = null;
        TrustManagerFactory factory = null;
        KeyStore store = null;
        InputStream is = null;

        try {
            sslSocket = SSLContext.getInstance("TLS");
            factory = TrustManagerFactory.getInstance("X509");
            store = KeyStore.getInstance("BKS");
            is = this.context.getAssets().open("rootca_0727.bks");
            is.reset();
            store.load(is, "123456".toCharArray());
            is.close();

            // The trust manager accepts only chains anchored in the loaded keystore, so any other
            // server certificate fails the handshake.
            factory.init(store);

            sslSocket.init(null, factory.getTrustManagers(), null);

            this.socket = (SSLSocket)
                    sslSocket.getSocketFactory().createSocket(this.serverIp, this.serverPort);

            if (null != this.socket) {
                // Limits the socket to PushUtils.cipherSuites before the handshake picks one.
                this.socket.setEnabledCipherSuites(PushUtils.cipherSuites);

                // The handshake runs here so that certificate failures are reported by connect.
                this.socket.startHandshake();
                // The default platform verifier checks the certificate against the IP string.
                // SSLPeerUnverifiedException is an SSLException, so a mismatch lands in that
                // catch; its message differs from the untrusted-certificate text, so errorCode
                // stays as it was.
                if (!HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(this.serverIp, this.socket.getSession())) {
                    throw new SSLPeerUnverifiedException("Hostname not verified: " + this.serverIp);
                }

                Log.i("SSLConnectionClient", "server ip:" + this.serverIp);
                Log.i("SSLConnectionClient", "socket ip:" + this.socket.getLocalAddress().getHostAddress());

                // The streams are assigned before the receive thread starts, because that thread
                // reads inputStream directly.
                this.inputStream = this.socket.getInputStream();
                this.outputStream = this.socket.getOutputStream();

                new Thread(new MessageReceiveRunnable(this)).start();
                this.errorCode = -1;
                return true;
            }

        } catch(SSLHandshakeException e) {
            Log.i("SSLConnectionClient", "SSLHandshakeException," + e.getMessage());
            Log.i("SSLConnectionClient", "e.toString()()="+e.toString());
            Log.i("SSLConnectionClient", "e.getMessage()="+e.hashCode());

            // Code 13 makes ConnectionRunnable schedule the next try a day later instead of its
            // usual retry.
            this.errorCode = 13;
            e.printStackTrace();

        } catch(SSLException e) {
            Log.i("SSLConnectionClient", "SSLException," + e.getMessage());
            Log.i("SSLConnectionClient", "e.toString()="+e.toString());
            Log.i("SSLConnectionClient", "e.hashCode()="+e.hashCode());

            // sslErrorCode is set for every SSLException, but errorCode becomes 13 only for the
            // untrusted-certificate message.
            this.sslErrorCode = 14;

            if ("Not trusted server certificate".equalsIgnoreCase(e.getMessage())) {
                Log.i("SSLConnectionClient", "Not trusted server certificate.");
                this.errorCode = 13;
            }

            e.printStackTrace();

        } catch(SocketException e) {
            Log.i("SSLConnectionClient", "SocketException," + e.getMessage());
            Log.i("SSLConnectionClient", "e.toString()()="+e.toString());
            Log.i("SSLConnectionClient", "e.hashCode()="+e.hashCode());

            e.printStackTrace();

        } catch(Exception e) {
            Log.i("SSLConnectionClient", "e.getMessage()="+e.getMessage());
            Log.i("SSLConnectionClient", "e.toString()()="+e.toString());
            Log.i("SSLConnectionClient", "e.hashCode()="+e.hashCode());
            e.printStackTrace();
        }

        return false;
    }

    public final boolean isDisconnected()
    {
        // True before the first successful connect and after close, which nulls all three fields.
        return (this.socket == null || this.inputStream == null || this.outputStream == null);
    }

    public final void close()
    {
        // Set first, so the receive loop stops at its next check.
        this.closed = true;
        try {
            if (null != this.handler) {
                Log.i("SSLConnectionClient", "mThread,mHandler");

                Looper threadLooper = this.handler.getLooper();
                // The field is cleared before quit, so later users see null.
                this.handler=null;

                if (null != threadLooper) {
                    threadLooper.quit();
                    Log.i("SSLConnectionClient", "looper.quit().");
                }
            }
        }
        catch (RuntimeException localRuntimeException)
        {
            Log.i("SSLConnectionClient", "abortThread,e=" + localRuntimeException.toString());
        }

        try {
            if (null != this.inputStream) {
                this.inputStream.close();
            }

            if (null != this.outputStream) {
                this.outputStream.close();
            }

            if ((null != this.socket) && (!this.socket.isClosed())) {
                this.socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After these assignments a repeated close finds every field null and only sets closed
        // again.
        this.inputStream = null;
        this.outputStream = null;
        this.socket = null;
    }

    public final int getErrorCode()
    {
        return this.errorCode;
    }
}
