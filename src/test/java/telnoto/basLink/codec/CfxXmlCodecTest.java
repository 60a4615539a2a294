/*
 * Checks CfxXmlCodec: that a full encode and decode keep values with XML special characters, that
 * bad input fails with MessageException, and what encodeByTxCode writes. JUnit makes a new test
 * instance per method, so each test gets its own codec.
 */
package telnoto.basLink.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import telnoto.basLink.Message;
import telnoto.basLink.MessageException;

public class CfxXmlCodecTest {

    private CfxXmlCodec codec = new CfxXmlCodec();

    @Test
    public void encodeThenDecodeGivesBackFields() {
        Message msg = new Message();
        msg.setHeadValue("版本号", "1.0 & <2>");
        msg.setValue("交易码", "9001");
        msg.setValue("备注", "a&b <c> \"d\"");

        byte[] b = codec.encode(msg);
        // Body fields go out as val attributes with &, <, > and " escaped; indexOf > 0 also shows
        // the field is not at the very start.
        assertTrue(new String(b).indexOf("<备注 val=\"a&amp;b &lt;c&gt; &quot;d&quot;\"/>") > 0);

        // decode undoes the escaping, giving back the exact strings set above.
        Message back = codec.decode(b);
        assertEquals("1.0 & <2>", back.getHeadValue("版本号"));
        assertEquals("9001", back.getValue("交易码"));
        assertEquals("a&b <c> \"d\"", back.getValue("备注"));
    }

    @Test(expected = MessageException.class)
    public void decodeOfNonXmlFails() {
        codec.decode("not xml".getBytes());
    }

    @Test
    public void encodeByTxCodeSendsOnlyTheFormatsFields() {
        Message msg = new Message();
        msg.setHeadValue("版本号", "1.0");
        msg.setHeadValue("标志", "a&b");
        msg.setValue("金额", "<100>");
        msg.setValue("交易码", "9001");
        msg.setValue("备注", "");
        msg.setValue("密码", "1\"2&3");
        msg.setValue("其他", "x");

        // Head fields become element text, MSG and PRI fields val attributes. Empty 备注 and
        // unlisted 其他 are left out, 交易码 comes before 金额 though 金额 was set first, and the output
        // ends with \r\n.
        assertEquals("<CFX><HEAD><版本号>1.0</版本号><标志>a&amp;b</标志></HEAD>"
                + "<MSG><交易码 val=\"9001\"/><金额 val=\"&lt;100&gt;\"/></MSG>"
                + "<PRI><密码 val=\"1&quot;2&amp;3\"/></PRI></CFX>\r\n",
                new String(codec.encodeByTxCode(msg)));
    }

    @Test(expected = MessageException.class)
    public void encodeWithMissingFormatFails() {
        // A format name with no resource behind it ends in MessageException, not an empty
        // document.
        codec.encodeWithFormat(new Message(), "none.xml");
    }

    @Test(expected = MessageException.class)
    public void encodeWithNonXmlFormatFails() {
        // This file also has to end in MessageException from encodeWithFormat.
        codec.encodeWithFormat(new Message(), "bad.xml");
    }

}
