// Stand-in for Integration Server: a cursor over the pairs of a document.
package com.wm.data;

/**
 * A new cursor stands before the first pair.
 */
public interface IDataCursor
{
    /** Moves to the first pair; false when the document is empty. */
    boolean first();

    /** Moves to the first pair with this key and says whether there was one. */
    boolean first(String key);

    /** Moves to the last pair; false when the document is empty. */
    boolean last();

    String getKey();

    Object getValue();

    void setValue(Object value);

    /** Puts the new pair right after the cursor's pair (at the front on a fresh cursor) and moves onto it. */
    void insertAfter(String key, Object value);

    void destroy();
}
