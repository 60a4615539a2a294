/*
 * Holds one message as three separate stores: ordered body fields kept in two parallel lists,
 * unordered head values in a map, and system properties in a second map. setValue keeps each body
 * key at most once by removing any earlier entry first, so re-setting a key moves it to the end of
 * the order. getValue and getSysProperty return an empty string instead of null. forEach walks the
 * body keys that share a prefix and reports each key's number to a callback, and clone rebuilds
 * all three stores into a new instance.
 */
package telnoto.basLink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import telnoto.basLink.util.StringUtil;

public class Message implements Cloneable {

    /**
     * Body keys and values are parallel lists: index i of keys pairs with index i of values, and
     * every add or remove touches both lists at the same position.
     */
    private List keys;
    private List values;
    private Map headValues;

    private Map sysProperties;

    public Message() {
        keys = new ArrayList();
        values = new ArrayList();
        headValues = new HashMap();

        sysProperties = new HashMap();
    }

    public void setHeadValue(String key, String value) {
        headValues.put(key, value);
    }

    public String getHeadValue(String key) {
        return (String) headValues.get(key);
    }

    public Collection listAllHeadKeys() {
        return headValues.keySet();
    }

    public void setValue(String key, String value) {
        // Removing first keeps keys unique and moves a re-set key to the end; setting a, b, then a
        // again leaves the order b, a.
        this.remove(key);
        keys.add(key);
        values.add(value);
    }

    public void setValue(String key, int value) {
        setValue(key, Integer.toString(value));
    }

    public void putAll(Map map) {
        for(Iterator iter = map.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            this.setValue(key, (String) map.get(key));
        }
    }

    public String getValue(String key) {
        // if exist
        int index = keys.indexOf(key);
        if (index >= 0) {
            // null ? ""
            Object val = values.get(index);
            return val==null?"":(String) val;
        } else {
            return "";
        }
    }

    public void remove(String key) {
        int index = keys.indexOf(key);
        if (index >= 0) {
            keys.remove(index);
            values.remove(index);
        }
    }

    /**
     * Returns the key list itself, not a copy, so iteration follows insertion order and later
     * changes to the message show through.
     */
    public Collection findAll() {
        return keys;
    }

    public void forEach(String variable, MessageVariableIterator iterator) {

        int count=0;
        // Keys with an empty value are skipped and never counted; each other key reports its
        // number as read by StringUtil.getSuffixAsNumber, and end receives the largest number
        // seen, or 0 if none was. If the numbers read are 1 and 3, next is called for 1 and 3,
        // then end(3).
        for (Iterator iter = findByPrefix(variable).iterator(); iter.hasNext();) {
            String name = (String) iter.next();
            String val = getValue(name);
            if(val.equals("")){
                continue;
            }
            int index = StringUtil.getSuffixAsNumber(name);
            if(count<index){
                count = index;//记录下最大的
            }
            iterator.next(variable,index);
        }
        iterator.end(count);
    }
    public Collection findByPrefix(String prefix) {
        Collection list = new ArrayList();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            // Matching is a plain startsWith, so a prefix of acct also matches a key named
            // acctType.
            if (key.startsWith(prefix)) {
                list.add(key);
            }
        }
        return list;
    }

    //---------------------------------------- system info
    public void setSysProperty(String key, String value) {
        sysProperties.put(key, value);
    }
    public String getSysProperty(String key) {
        String val = (String) sysProperties.get(key);
        return val==null?"":val;
    }

    /**
     * Copies through the setters, so the clone gets new lists and maps; because body values are
     * read with getValue, a null body value comes back as an empty string.
     */
    public Object clone() throws CloneNotSupportedException {
        Message newMsg = new Message();
        for (Iterator i = keys.iterator(); i.hasNext();) {
            String key = (String) i.next();
            newMsg.setValue(key, getValue(key));
        }
        for (Iterator i = headValues.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            newMsg.setHeadValue(key, getHeadValue(key));
        }
        for (Iterator i = sysProperties.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            newMsg.setSysProperty(key, getSysProperty(key));
        }
        return newMsg;
    }
}
