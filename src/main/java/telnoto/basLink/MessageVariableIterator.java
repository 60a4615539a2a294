package telnoto.basLink;

/**
 * Called by Message.forEach for each numbered field of a variable.
 */
public interface MessageVariableIterator {

    void next(String variable, int index);

    /**
     * count is the highest index found, not how many times next was called.
     */
    void end(int count);

}
