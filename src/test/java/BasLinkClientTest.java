/*
 * Checks BasLinkClient against BasServer running in a background thread. Each test starts its own
 * server, sends a message or a Map, and asserts on the answer the server builds from the request.
 */
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import telnoto.basLink.Message;
import telnoto.basLink.util.BasLinkClient;

// in the default package, beside the BAS server stand-in in stubs/
public class BasLinkClientTest {

    @Test
    public void sendMessageReturnsTheAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which start returns for the send below.
        int port = BasServer.start(0);
        Message msg = new Message();
        msg.setHeadValue("版本号", "1.0");
        msg.setValue("金额", "100");

        Message answer = BasLinkClient.send("127.0.0.1", port, "9001", msg);
        assertEquals("1.0", answer.getHeadValue("版本号"));
        assertEquals("100", answer.getValue("金额"));
        // msg never set 交易码, so its presence shows send puts the code into the outgoing message.
        assertEquals("9001", answer.getValue("交易码"));
        assertEquals("0000", answer.getValue("returnCode"));
    }

    @Test
    public void sendToDefaultServer() throws Exception {
        // A fixed port: start throws IOException if 1200 is already bound, and send without a host
        // reaches this server.
        BasServer.start(1200);
        Message answer = BasLinkClient.send("9001", new Message());
        assertEquals("0000", answer.getValue("returnCode"));
    }

    @Test
    public void sendMapReturnsResultFields() throws Exception {
        int port = BasServer.start(0);
        Map map = new HashMap();
        map.put("金额", "100");

        Map result = BasLinkClient.send("127.0.0.1", port, "9001", map);
        assertEquals("0000", result.get("returnCode"));
        assertEquals("交易成功", result.get("returnMesg"));
        // slRq is today's date as yyyyMMdd, so only its length of 8 is stable enough to assert.
        assertEquals(8, ((String) result.get("slRq")).length());
    }

}
