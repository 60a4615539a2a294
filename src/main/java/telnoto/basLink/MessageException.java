/*
 * Unchecked exception for a message that cannot be decoded or encoded, optionally wrapping the
 * cause.
 */
package telnoto.basLink;

public class MessageException extends RuntimeException {

    public MessageException() {
        super();
    }

    public MessageException(String s) {
        super(s);
    }

    public MessageException(String s, Exception e) {
        super(s, e);
    }

}
