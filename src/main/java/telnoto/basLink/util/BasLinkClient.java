/*
 * Sends one message over a new TCP connection and returns the decoded reply. Request and reply are
 * each framed as a four-byte big-endian length followed by that many bytes of CFX XML from
 * CfxXmlCodec. The map-based overload wraps a plain map into a Message and returns only three
 * reply fields.
 */
package telnoto.basLink.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import telnoto.basLink.Message;
import telnoto.basLink.MessageCodec;
import telnoto.basLink.codec.CfxXmlCodec;

public class BasLinkClient {

    private static MessageCodec codec=new CfxXmlCodec();

    public static Message send(String txno, Message msg) throws IOException {
        // Defaults to a service on the local loopback address at port 1200.
        return send("127.0.0.1", 1200, txno, msg);
    }

    public static Message send(String host, int port, String txno, Message msg)
            throws IOException {

        // The caller's message is changed: any earlier value under this key is replaced and, since
        // setValue re-adds it, the field moves last in body order.
        msg.setValue("交易码", txno);
        byte[] b = codec.encode(msg);

        // send request
        Socket sc = new Socket(host, port);
        DataOutputStream os = new DataOutputStream(sc.getOutputStream());
        os.writeInt(b.length);
        os.write(b);
        os.flush();

        // receive response
        DataInputStream is = new DataInputStream(sc.getInputStream());
        int blen = is.readInt();
        byte[] rb = readBody(is, blen);
        is.close();
        sc.close();

        return codec.decode(new String(rb).getBytes());
    }

    private static byte[] readBody(DataInputStream is, int len) throws IOException {
        // A negative length from the peer is rejected; the initial buffer is capped at 8192 bytes
        // and grows as data arrives instead of being sized by the announced length.
        if (len < 0) {
            throw new IOException("invalid length: " + len);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = is.read(buf, 0, Math.min(buf.length, remaining));
            // A read of -1 before len bytes have arrived means the peer closed the connection
            // early.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public static Map send(String host,int port,String txno, Map map)
        throws IOException {
        // prepare
        Message msg = new Message();
        msg.putAll(map);

        // send
        msg = send(host,port,txno, msg);

        //prepare the return values
        Map result = new HashMap();
        // Reply fields that are absent come back as empty strings, since getValue never returns
        // null.
        result.put("returnCode", msg.getValue("returnCode"));
        result.put("returnMesg", msg.getValue("returnMesg"));
        result.put("slRq", msg.getValue("slRq"));

        return result;
    }

}
