/*
 * Filters inserted text down to word characters before FieldLimit applies its length cap and
 * upper-casing.
 */
package br.zenrotec.checkinout.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

public class FieldLimitNoCharSpecial extends FieldLimit {

    public FieldLimitNoCharSpecial(int limit, boolean upper) {
        super(limit, upper);
    }

    public FieldLimitNoCharSpecial(int limit) {
        super(limit);
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        // Only an insert that is exactly one space keeps its space; otherwise every non-word
        // character is removed, so pasting a-b c inserts abc.
        if (!str.equals(" ")) {
            str = str.replaceAll("\\W", "");
        }
        super.insertString(offset, str, attr);
    }
}
