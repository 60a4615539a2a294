/*
 * Builds one Message with head and body fields, walks its numbered "item" fields, and prints the
 * XML from CfxXmlCodec in full, decoded again, and trimmed by encodeByTxCode. It then sends the
 * message, and later a plain Map, to a server through BasLinkClient and prints each answer.
 */
import java.util.HashMap;
import java.util.Map;

import telnoto.basLink.Message;
import telnoto.basLink.MessageVariableIterator;
import telnoto.basLink.codec.CfxXmlCodec;
import telnoto.basLink.util.BasLinkClient;

// A caller of basLink: run with the BAS server (or its stand-in) on 127.0.0.1:1200.
public class BasLinkExample {

    public static void main(String[] args) throws Exception {
        CfxXmlCodec codec = new CfxXmlCodec();

        final Message msg = new Message();
        msg.setHeadValue("版本号", "1.0");
        msg.setValue("交易码", "2001");
        msg.setValue("户名", "张三");
        msg.setValue("item1", "100");
        msg.setValue("item3", "300");
        msg.setValue("密码", "123456");

        // Only item1 and item3 exist here, so next runs for 1 and 3 and end gets 3, the highest
        // index, matching what MessageTest asserts.
        msg.forEach("item", new MessageVariableIterator() {
            public void next(String variable, int index) {
                System.out.println(variable + index + " = " + msg.getValue(variable + index));
            }
            public void end(int count) {
                System.out.println("highest " + count);
            }
        });

        byte[] b = codec.encode(msg);
        System.out.println("encode: " + new String(b));
        System.out.println("decode: " + codec.decode(b).getValue("户名"));
        // encodeByTxCode writes only the fields its format lists, so its output can be shorter
        // than the full encode above.
        System.out.println("encodeByTxCode: " + new String(codec.encodeByTxCode(msg)));

        Message answer = BasLinkClient.send("2001", msg);
        System.out.println("answer: " + new String(codec.encode(answer)));

        Map map = new HashMap();
        map.put("户名", "王五");
        // The Map form names host and port and gives back the answer's fields as a Map.
        System.out.println("map answer: " + BasLinkClient.send("127.0.0.1", 1200, "2002", map));
    }

}
