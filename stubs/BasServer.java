/*
 * Stand-in for the BAS server, not the real one: for the tests and the example.
 * Listens on 127.0.0.1, reads a length-prefixed CFX message, and answers with
 * the request's fields plus returnCode 0000, returnMesg and slRq (today).
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import telnoto.basLink.Message;
import telnoto.basLink.MessageCodec;
import telnoto.basLink.codec.CfxXmlCodec;

public class BasServer implements Runnable {

    private static MessageCodec codec = new CfxXmlCodec();

    private ServerSocket server;

    public BasServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1200;
        BasServer s = new BasServer(port);
        System.out.println("BAS server stand-in on 127.0.0.1:" + s.server.getLocalPort());
        s.run();
    }

    // serves in the background; port 0 takes a free one, which is returned
    public static int start(int port) throws IOException {
        BasServer s = new BasServer(port);
        Thread t = new Thread(s);
        t.setDaemon(true);
        t.start();
        return s.server.getLocalPort();
    }

    public void run() {
        while (true) {
            try {
                Socket sc = server.accept();
                try {
                    serve(sc);
                } finally {
                    sc.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void serve(Socket sc) throws IOException {
        DataInputStream is = new DataInputStream(sc.getInputStream());
        byte[] b = new byte[is.readInt()];
        is.readFully(b);

        Message msg = codec.decode(b);
        msg.setValue("returnCode", "0000");
        msg.setValue("returnMesg", "交易成功");
        msg.setValue("slRq", new SimpleDateFormat("yyyyMMdd").format(new Date()));

        byte[] rb = codec.encode(msg);
        DataOutputStream os = new DataOutputStream(sc.getOutputStream());
        os.writeInt(rb.length);
        os.write(rb);
        os.flush();
    }

}
