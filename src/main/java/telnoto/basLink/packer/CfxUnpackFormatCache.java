/*
 * Loads XML format files from the classpath and turns each into lists of field names for the HEAD,
 * MSG and PRI sections. getFormat first checks a process-wide map and otherwise parses the
 * resource with FormatHandler, which adds names to whichever section list is open. One shared
 * instance and a synchronized getFormat let all threads share that map, so every later call for a
 * name gets the same Map object.
 */
package telnoto.basLink.packer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import telnoto.basLink.MessageException;

/**
 * Format files under conf/pack/ on the classpath, each read once:
 * "head", "msg" and "pri" to the Lists of field names they send.
 */
public class CfxUnpackFormatCache {

    private static CfxUnpackFormatCache instance = new CfxUnpackFormatCache();

    /**
     * Keys are resource names as passed in; only formats that parsed cleanly are stored.
     */
    private Map formats = new HashMap();

    private CfxUnpackFormatCache() {
    }

    public static CfxUnpackFormatCache getInstance() {
        return instance;
    }

    /**
     * A missing resource returns null and is not cached, so each later call looks it up again; a
     * parse failure throws MessageException and is not cached either.
     */
    public synchronized Map getFormat(String fileName) throws MessageException {
        Map format = (Map) formats.get(fileName);
        if (format != null) {
            return format;
        }

        // Through the class loader the name is resolved from the classpath root, so it takes no
        // leading slash.
        InputStream in = CfxUnpackFormatCache.class.getClassLoader().getResourceAsStream(fileName);
        if (in == null) {
            return null;
        }

        // All three lists exist before parsing, so a file without PRI still yields an empty "pri"
        // list and the handler's lookups never give null.
        format = new HashMap();
        format.put("head", new ArrayList());
        format.put("msg", new ArrayList());
        format.put("pri", new ArrayList());
        try {
            try {
                SAXParserFactory.newInstance().newSAXParser().parse(in, new FormatHandler(format));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new MessageException("格式文件解析失败: " + fileName, e);
        }

        // Stored only after a full parse, so a failed file never leaves a half-filled format
        // behind.
        formats.put(fileName, format);
        return format;
    }

    private static class FormatHandler extends DefaultHandler {

        private Map format;
        private List current;

        FormatHandler(Map format) {
            this.format = format;
            this.current = null;
        }

        @Override
        public void startElement(String uri, String localName,
                String qName, Attributes attributes) throws SAXException {

            if (qName.equals("HEAD")||qName.equals("MSG")||qName.equals("PRI")) {
                current = (List) format.get(qName.toLowerCase(Locale.ENGLISH));
            } else if (current != null) {
                // 一个域
                current.add(qName);
            }
        }

        @Override
        public void endElement(String uri, String localName,
                String qName) throws SAXException {
            if (qName.equals("HEAD")||qName.equals("MSG")||qName.equals("PRI")) {
                // Closing the section stops the later elements, and the CFX root, from landing in
                // a list.
                current = null;
            }
        }

    }

}
