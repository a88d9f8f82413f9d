// Stand-in for Integration Server: typed access to a document through its cursor.
package com.wm.data;

/**
 * Each getter moves the cursor onto the key it reads. A typed getter gives null (getInt: the
 * default) when the key is missing or its value is of another type.
 */
public final class IDataUtil
{
    public static Object get(IDataCursor cursor, String key)
    {
        return cursor.first(key) ? cursor.getValue() : null;
    }

    /** Replaces the value of the first pair with that key, or appends one. */
    public static void put(IDataCursor cursor, String key, Object value)
    {
        if (cursor.first(key))
        {
            cursor.setValue(value);
        }
        else
        {
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }

    public static String getString(IDataCursor cursor, String key)
    {
        return typed(get(cursor, key), String.class);
    }

    public static String[] getStringArray(IDataCursor cursor, String key)
    {
        return typed(get(cursor, key), String[].class);
    }

    public static IData getIData(IDataCursor cursor, String key)
    {
        return typed(get(cursor, key), IData.class);
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key)
    {
        return typed(get(cursor, key), IData[].class);
    }

    /** True for Boolean.TRUE and for the text "true" in any case. */
    public static boolean getBoolean(IDataCursor cursor, String key)
    {
        Object value = get(cursor, key);

        return Boolean.TRUE.equals(value) || (value instanceof String && Boolean.parseBoolean((String)value));
    }

    /** Reads a number, or a number given as text. */
    public static int getInt(IDataCursor cursor, String key, int defaultValue)
    {
        Object value = get(cursor, key);

        if (value instanceof Number) return ((Number)value).intValue();
        try
        {
            if (value instanceof String) return Integer.parseInt(((String)value).trim());
        }
        catch (NumberFormatException e)
        {
        }
        return defaultValue;
    }

    private static <T> T typed(Object value, Class<T> type)
    {
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
