/*
 * Checks Message's field storage and forEach. One test covers replacing values, their order, empty
 * lookups and the independence of a clone; the other checks which numbered fields forEach visits
 * and what end receives.
 */
package telnoto.basLink;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MessageTest {

    @Test
    public void setValueReplacesAndCloneCopies() throws Exception {
        Message msg = new Message();
        msg.setValue("a", "1");
        msg.setValue("b", "2");
        msg.setValue("a", 3);
        // Setting "a" again moves it after "b", so findAll lists fields by their last set; the int
        // 3 comes back as "3".
        assertEquals(Arrays.asList(new String[] {"b", "a"}), new ArrayList(msg.findAll()));
        assertEquals("3", msg.getValue("a"));
        // An unknown field reads as "", not null.
        assertEquals("", msg.getValue("missing"));

        msg.setHeadValue("h", "x");
        msg.setSysProperty("s", "y");
        Message copy = (Message) msg.clone();
        copy.setValue("a", "changed");
        copy.setHeadValue("h", "changed");
        copy.setSysProperty("s", "changed");
        // The clone keeps msg's order, and the asserts below show that its changes to values, head
        // and system properties leave msg as it was.
        assertEquals("b", copy.findAll().iterator().next());
        assertEquals("3", msg.getValue("a"));
        assertEquals("x", msg.getHeadValue("h"));
        assertEquals("y", msg.getSysProperty("s"));
    }

    @Test
    public void forEachSkipsEmptyItemsAndEndsWithHighestIndex() {
        Message msg = new Message();
        msg.setValue("item1", "a");
        msg.setValue("item2", "");
        msg.setValue("other", "b");
        msg.setValue("item3", "c");

        final List calls = new ArrayList();
        msg.forEach("item", new MessageVariableIterator() {
            public void next(String variable, int index) {
                calls.add(variable + index);
            }
            public void end(int count) {
                calls.add("end" + count);
            }
        });
        // item2 is empty and is skipped, "other" lacks the prefix, and end gets 3, the highest
        // index, not the 2 calls made.
        assertEquals(Arrays.asList(new String[] {"item1", "item3", "end3"}), calls);
    }

}
