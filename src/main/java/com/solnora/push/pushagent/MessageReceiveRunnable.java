/*
 * Reads framed messages from the connection's socket stream on its own thread and forwards each
 * one to the connection's handler as message 2, with arg1 naming the kind. Each frame starts with
 * one command byte, and each known command has a fixed payload layout read with readFully. The
 * loop runs until the connection's closed flag is set or the stream ends. An IOException sends
 * message 4 to the handler, and the connection is closed on every exit path, which also quits the
 * handler's looper.
 */
package com.solnora.push.pushagent;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;

final class MessageReceiveRunnable implements Runnable
{
    private SSLConnectionClient connection;

    MessageReceiveRunnable(SSLConnectionClient socket)
    {
        this.connection = socket;
    }

    /**
     * Loops because a single read may return fewer bytes than asked; end of stream before b is
     * full throws EOFException, which run handles like any other IOException.
     */
    private void readFully(byte[] b) throws IOException
    {
        int off = 0;
        while (off < b.length) {
            int n = connection.inputStream.read(b, off, b.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    @Override
    public final void run()
    {
        try {
            // closed is checked only between frames; SSLConnectionClient.close sets it and also
            // closes the input stream.
            while ( ! this.connection.closed) {
                int cmd = connection.inputStream.read();
                // End of stream leaves the loop without an exception, so no message 4 is sent; the
                // finally block still closes the connection.
                if (-1 == cmd) {
                    break;
                }

                String log = "unknown message received.";
                Message msg = null;
                byte[] buf = null;

                Log.i("SSLConnectionClient", "received cmd:[" + ByteUtils.bytesToString(new byte[]{(byte) cmd}) + "]");
                // A command byte not listed below is logged as unknown and no payload is read for
                // it.
                switch (cmd) {
                    case 0xd1:    // heart beat response
                    {
                        // (byte) -47 has the same bits as 0xd1, so the reply string is built from
                        // the command byte itself.
                        String rsp = ByteUtils.byteToString((byte) -47);

                        try {
                            msg = connection.handler.obtainMessage(2);
                            msg.arg1 = 101;
                            if (null != rsp) {
                                msg.obj = rsp;
                            }
                            connection.handler.sendMessage(msg);
                        }
                        catch (NullPointerException e) {
                            // handler already released
                        }

                        log = "";
                        break;
                    }
                    case 0xa0:    // PUSH_MESSAGE
                    {
                        StringBuffer buffer = new StringBuffer();

                        // 1 to 8 bytes: msgID
                        byte[] msgId = new byte[8];
                        readFully(msgId);
                        buffer.append(ByteUtils.bytesToString(msgId));

                        // 9 to 40 bytes: device token
                        byte[] token = new byte[32];
                        readFully(token);
                        buffer.append(ByteUtils.bytesToString(token));

                        // 41 to 42 bytes: message length
                        buf = new byte[2];
                        readFully(buf);
                        // Example: if ByteUtils.bytesToInt decodes the two length bytes to 120,
                        // exactly 120 body bytes are read, and the next iteration reads the
                        // following command byte.
                        int len = ByteUtils.bytesToInt(buf);
                        Log.i("SSLConnectionClient", "push message len="+ len);

                        buffer.append(len);
                        buf = new byte[len];
                        readFully(buf);

                        // The bundle carries the three raw arrays as read; the log text is built
                        // separately.
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("msgID", msgId);
                        bundle.putByteArray("device_token", token);
                        bundle.putByteArray("push_message", buf);

                        try {
                            msg = connection.handler.obtainMessage(2);
                            msg.arg1 = 102;
                            if (null != bundle) {
                                msg.obj = bundle;
                            }
                            connection.handler.sendMessage(msg);
                        }
                        catch (NullPointerException e) {
                            // handler already released
                        }

                        Log.i("SSLConnectionClient", "received push message:" + new String(buf));
                        buffer.append(ByteUtils.bytesToString(buf));

                        log = buffer.toString();

                        break;
                    }
                    case 0xd5:    // status byte, followed by the device token when the status is 0
                    {
                        buf = new byte[1];
                        // One plain read, not readFully; status 0 means a 32-byte token follows,
                        // and any other status is only logged.
                        connection.inputStream.read(buf);

                        if (0 != buf[0]) {
                            log = ByteUtils.bytesToString(buf);
                        }
                        else {
                            buf = new byte[32];
                            readFully(buf);
                            Log.i("SSLConnectionClient", "receivedtoken="+new String(buf));

                            try {
                                msg = connection.handler.obtainMessage(2);
                                msg.arg1 = 104;
                                if (null != buf) {
                                    msg.obj = buf;
                                }
                                connection.handler.sendMessage(msg);
                            }
                            catch (NullPointerException e) {
                                // handler already released
                            }

                            // The log text is the status byte 0 followed by the token.
                            StringBuilder buffer = new StringBuilder().append(ByteUtils.byteToString((byte)0));

                            log = buffer.append(ByteUtils.bytesToString(buf)).toString();
                        }

                    }break;
                    case 0xd7:
                        // Command 0xd7 carries a 32-byte payload, sent to the handler with arg1
                        // 105.
                        buf = new byte[32];
                        readFully(buf);

                        try {
                            msg = connection.handler.obtainMessage(2);
                            msg.arg1 = 105;
                            if (null != buf) {
                                msg.obj = buf;
                            }
                            connection.handler.sendMessage(msg);
                        }
                        catch (NullPointerException e) {
                            // handler already released
                        }

                        log = ByteUtils.bytesToString(buf);

                        break;
                    // 211 is 0xd3; its single status byte is widened to an int in the range -128
                    // to 127 and sent with arg1 103.
                    case 211:
                        buf = new byte[1];
                        connection.inputStream.read(buf);

                        try {
                            msg = connection.handler.obtainMessage(2);
                            msg.arg1 = 103;
                            msg.obj = (int) buf[0];
                            connection.handler.sendMessage(msg);
                        }
                        catch (NullPointerException e) {
                            // handler already released
                        }

                        log = ByteUtils.bytesToString(buf);
                        break;
                }
                Log.i("SSLConnectionClient", "received data:[" + log + "]");

            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();

            try {
                // Message 4 reports the lost connection to the handler before the finally block
                // closes it.
                Message msg = connection.handler.obtainMessage(4);
                connection.handler.sendMessage(msg);
            }
            catch (NullPointerException e) {
                // handler already released
            }

            Log.i("SSLConnectionClient", "******IOException.*******");
        }
        catch(RuntimeException localRuntimeException)
        {
            Log.i("SSLConnectionClient", "ReceiveMessageRunnable,RuntimeException=" + localRuntimeException);
        }
        finally
        {
            Log.i("SSLConnectionClient", "******close the current connection.*******");
            // close sets the handler to null, and the sends above catch the NullPointerException
            // that a null handler causes.
            connection.close();
        }
        Log.i("SSLConnectionClient", "***********thread finished.***************");
    }
}
