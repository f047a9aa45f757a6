package br.zenrotec.checkinout.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The EAN/GTIN check digit that the scanning screens use to tell a barcode from a product code. */
class UtilTest {

    @Test
    void valCdBarrasAcceptsOnlyTheRightCheckDigit() {
        assertTrue(Util.valCdBarras("7891000315507"));
        assertTrue(Util.valCdBarras("96385074"));      // EAN-8 is checked as a zero-padded GTIN-14
        assertTrue(Util.valCdBarras("7891000000090")); // weighted sum a multiple of ten: check digit 0
        assertTrue(Util.valCdBarras("17891000315504")); // GTIN-14 of a box
        assertFalse(Util.valCdBarras("7891000315508"));
        assertFalse(Util.valCdBarras("1234567"));      // seven digits or fewer is a product code
    }
}
