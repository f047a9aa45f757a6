/*
 * Text document that caps its total length at limit characters and can upper-case whatever is
 * inserted.
 */
package br.zenrotec.checkinout.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class FieldLimit extends PlainDocument {

    private int limit;
    private boolean toUppercase = false;

    public FieldLimit(int limit) {
        this.limit = limit;
    }

    public FieldLimit(int limit, boolean upper) {
        this.limit = limit;
        this.toUppercase = upper;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr)
            throws BadLocationException {
        if (str == null) {
            return;
        }
        // An insert that would pass the limit is dropped whole, not cut: with limit 5 and 3
        // characters present, pasting 3 more inserts nothing.
        if ((getLength() + str.length()) <= limit) {
            if (toUppercase) {
                str = str.toUpperCase();
            }
            super.insertString(offset, str, attr);
        }
    }
}
