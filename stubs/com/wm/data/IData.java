// Stand-in for Integration Server: the pipeline document interface.
package com.wm.data;

/**
 * A document: an ordered list of key/value pairs, read and written through a cursor.
 */
public interface IData
{
    IDataCursor getCursor();
}
