/*
 * Wraps a Cursor so getString returns the raw column text through getRawString, and
 * getIntFromString parses that text as an int.
 */
package com.velnolio.fastmall.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public class SmartCursor extends CursorWrapper {
    public SmartCursor(Cursor cursor) {
        super(cursor);
    }

    public String getRawString(int columnIndex) {
        return super.getString(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return getRawString(columnIndex);
    }

    /**
     * Integer.parseInt throws NumberFormatException for text that is not an integer and for a null
     * column.
     */
    public int getIntFromString(int columnIndex) {
        return Integer.parseInt(getString(columnIndex));
    }
}
