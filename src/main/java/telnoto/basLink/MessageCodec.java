/*
 * Converts between Message objects and byte arrays, either with every field or following a named
 * layout resource.
 */
package telnoto.basLink;

public interface MessageCodec {

    Message decode(byte[] bytes) throws MessageException;

    byte[] encode(Message message);

    byte[] encodeByTxCode(Message message) throws MessageException;

    byte[] encodeWithFormat(Message message, String formatResName)
            throws MessageException;

}
