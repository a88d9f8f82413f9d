// Stand-in for Integration Server: the document implementation behind IDataFactory.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of key/value pairs; a key may stand more than once.
 */
public class Values implements IData
{
    private final List<String> mKeys = new ArrayList<String>();
    private final List<Object> mValues = new ArrayList<Object>();

    public IDataCursor getCursor()
    {
        return new Cursor();
    }

    /** The value of the first pair with this key, or null. */
    public Object get(String key)
    {
        int index = mKeys.indexOf(key);

        return index < 0 ? null : mValues.get(index);
    }

    private final class Cursor implements IDataCursor
    {
        // -1 stands before the first pair
        private int mPosition = -1;

        public boolean first()
        {
            mPosition = mKeys.isEmpty() ? -1 : 0;
            return mPosition == 0;
        }

        public boolean first(String key)
        {
            int index = mKeys.indexOf(key);

            if (index >= 0) mPosition = index;
            return index >= 0;
        }

        public boolean last()
        {
            mPosition = mKeys.size() - 1;
            return mPosition >= 0;
        }

        public String getKey()
        {
            return onPair() ? mKeys.get(mPosition) : null;
        }

        public Object getValue()
        {
            return onPair() ? mValues.get(mPosition) : null;
        }

        public void setValue(Object value)
        {
            if (onPair()) mValues.set(mPosition, value);
        }

        public void insertAfter(String key, Object value)
        {
            mPosition = Math.min(mPosition + 1, mKeys.size());
            mKeys.add(mPosition, key);
            mValues.add(mPosition, value);
        }

        public void destroy()
        {
            mPosition = -1;
        }

        private boolean onPair()
        {
            return mPosition >= 0 && mPosition < mKeys.size();
        }
    }
}
