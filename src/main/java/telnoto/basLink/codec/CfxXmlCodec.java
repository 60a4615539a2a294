/*
 * Reads and writes messages as XML under a CFX root element with optional HEAD, MSG and PRI
 * sections. decode runs a SAX parse in which a nested handler copies the text of HEAD's child
 * elements into head values and the val attribute of every other non-section element into body
 * fields. encode writes every head and body entry, while encodeWithFormat writes only the keys
 * listed by a cached layout loaded from under conf/pack/, and encodeByTxCode picks that layout
 * from a body field. All written values pass through the same entity escaping of ampersand, angle
 * brackets and double quote.
 */
package telnoto.basLink.codec;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import telnoto.basLink.Message;
import telnoto.basLink.MessageCodec;
import telnoto.basLink.MessageException;
import telnoto.basLink.packer.CfxUnpackFormatCache;

public class CfxXmlCodec  implements MessageCodec {

    private static final boolean strict = true;
    /**
     * Shared by every decode; each call asks it for a new parser, so two parses never share one
     * parser.
     */
    private static SAXParserFactory parserFactory = null;

    static {

        parserFactory = SAXParserFactory.newInstance();
        // keep incoming messages from pulling in external entities or DTDs
        try {
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            // feature not supported by this parser
        }
    }

    @Override
    public Message decode(byte[] b) throws MessageException {

        SAXParser parser = null;
        try {
            parser = parserFactory.newSAXParser();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        Message msg = new Message();

        try {
            // new String(b) decodes with the platform default charset, so the bytes must have been
            // produced in that charset.
            parser.parse(
                    new InputSource(new StringReader(new String(b))),
                    new CfxHandler(this, msg));
        } catch (Exception e) {
            throw new MessageException("解析失败", e);
        }

        return msg;
    }

    @Override
    public byte[] encode(Message msg) {
        StringBuffer sb = new StringBuffer("<CFX>");

        // head
        if (msg.listAllHeadKeys().size()>0) {
            sb.append("<HEAD>");
            // The HEAD section is written only when at least one head key exists.
            for (Iterator iter = msg.listAllHeadKeys().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                // HashMap permits a null key; it is skipped because it cannot form an element
                // name.
                if (key == null) {
                    continue;
                }
                String val = msg.getHeadValue(key);
                sb.append("<").append(key).append(">");
                // String.valueOf turns a null head value into the text "null" rather than failing.
                sb.append(escape(String.valueOf(val)));
                sb.append("</").append(key).append(">");
            }
            sb.append("</HEAD>");
        }

        // msg
        sb.append("<MSG>");
        for (Iterator iter = msg.findAll().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            // Body fields become empty elements with the value in a val attribute, in the
            // message's key order; key amt with value 5<6 yields <amt val="5&lt;6"/>.
            StringBuffer val = new StringBuffer(msg.getValue(key));

            // 处理非xml字符
            replaceAll(val, "&", "&amp;");
            replaceAll(val, "<", "&lt;");
            replaceAll(val, ">", "&gt;");
            replaceAll(val, "\"", "&quot;");

            sb.append("<").append(key).append(" val=\"");
            sb.append(val).append("\"/>");
        }
        sb.append("</MSG>");
        sb.append("</CFX>");

        return sb.toString().getBytes();
    }

    /**
     * Searching resumes after the inserted text, so a replacement that contains the target, such
     * as & becoming &amp;, is not rescanned; escaping & first keeps the later entities from being
     * escaped twice.
     */
    private void replaceAll(StringBuffer sb, String target, String subst) {
        int start = sb.indexOf(target);
        while (start>=0) {
            sb.replace(start,start+target.length(),subst);
            start = sb.indexOf(target, start+subst.length());
        }
    }

    // 处理非xml字符
    private String escape(String s) {
        StringBuffer val = new StringBuffer(s);
        replaceAll(val, "&", "&amp;");
        replaceAll(val, "<", "&lt;");
        replaceAll(val, ">", "&gt;");
        replaceAll(val, "\"", "&quot;");
        return val.toString();
    }

    @Override
    public byte[] encodeByTxCode(Message msg) throws MessageException {
        // Reads the body field that BasLinkClient.send stores the transaction number under, so a
        // code of 1001 selects layout 1001.xml; a missing field gives the name .xml.
        String txCode = msg.getValue("交易码");
        return encodeWithFormat(msg, txCode+".xml");
    }

    @Override
    public byte[] encodeWithFormat(Message msg, String formatResName)
            throws MessageException {

        String fileName = "conf/pack/"+formatResName;
        // The layout is read as a map whose head, msg and pri entries are lists of key names; a
        // null layout is reported as a MessageException with no message.
        Map format = CfxUnpackFormatCache.getInstance().getFormat(fileName);
        if (format== null) {
            throw new MessageException();
        }

        StringBuffer sb = new StringBuffer();
        // <CFX>
        sb.append("<CFX>");

        // head
        List head = (List) format.get("head");
        // Keys are written in layout order and each key with a null or empty value is left out,
        // but the section tags still appear whenever the layout lists any keys.
        if (head.size()>0) {
            sb.append("<HEAD>");
            for (Iterator iter = head.iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String val = msg.getHeadValue(key);
                if (val != null && !val.equals("")) {
                    sb.append("<").append(key).append(">");
                    sb.append(escape(val));
                    sb.append("</").append(key).append(">");
                }
            }
            sb.append("</HEAD>");
        }

        // msg
        List msgL = (List) format.get("msg");
        if (msgL.size()>0) {
            sb.append("<MSG>");
            for (Iterator iter = msgL.iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String val = msg.getValue(key);
                if (val != null && !val.equals("")) {
                    sb.append("<").append(key).append(" val=\"");
                    sb.append(escape(val)).append("\"/>");
                }
            }
            sb.append("</MSG>");
        }

        // pri
        List priL = (List) format.get("pri");
        // PRI entries are read from the body fields, just as MSG entries are, and only written
        // under a different section.
        if (priL.size()>0) {
            sb.append("<PRI>");
            for (Iterator iter = priL.iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String val = msg.getValue(key);
                if (val != null && !val.equals("")) {
                    sb.append("<").append(key).append(" val=\"");
                    sb.append(escape(val)).append("\"/>");
                }
            }
            sb.append("</PRI>");
        }

        // </CFX>
        sb.append("</CFX>");
        // Unlike encode, this output ends with CR LF after the closing root tag.
        sb.append("\r\n");

        return sb.toString().getBytes();
    }


    /**
     * Carries parse state across SAX callbacks: inHead is true between the HEAD tags, and
     * currentKey names the head element whose text is being gathered.
     */
    private static class CfxHandler extends DefaultHandler {

        private boolean inHead;
        private String currentKey;
        private StringBuffer currentText;
        private Message msg;

        private final CfxXmlCodec outer;

        CfxHandler(CfxXmlCodec outer, Message msg) {
            this.outer = outer;

            this.inHead = false;
            this.currentKey = null;

            this.msg = msg;
        }

        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attributes) throws SAXException {

            // HEAD is flagged before the skip test below, so every element nested in it is treated
            // as a head field.
            if (qName.equals("HEAD")) {
                inHead = true;
            }

            if (qName.equals("CFX")||qName.equals("HEAD")
                    ||qName.equals("MSG")||qName.equals("PRI")) {
                ; // ignore
            } else if (inHead) {
                // 头域
                currentKey = qName;
                // A new buffer for each head element keeps text from one element out of the next.
                currentText = new StringBuffer();
            } else {
                // 报文域
                String key = qName;
                // A body element without a val attribute yields null here, which getValue later
                // reports as an empty string.
                String val = attributes.getValue("val");
                msg.setValue(key, val);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (inHead && currentKey != null) {
                currentText.append(ch, start, length); // 读xml头域内容, 可分多段
                // The head value is rewritten after every chunk so it holds all text gathered so
                // far; chunks 12 and 34 leave 1234.
                msg.setHeadValue(currentKey, currentText.toString());
            }
        }

        @Override
        public void endElement(String uri, String localName,
                String qName) throws SAXException {
            if (qName.equals("HEAD")) {
                inHead = false;
            }
            // Clearing the key on every end tag keeps whitespace between head elements out of the
            // previous element's value.
            currentKey = null;
        }

    }


}
