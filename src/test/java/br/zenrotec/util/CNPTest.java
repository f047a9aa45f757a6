/*
 * Checks CNP.isValid on CPFs (11 digits) and CNPJs (14 digits), with or without punctuation. A
 * wrong check digit, a single repeated digit, null, empty text, and 10 or 13 digits are all
 * refused.
 */
package br.zenrotec.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The CPF/CNPJ check the note validation records BASICO_CPF_INVALIDO on. */
class CNPTest {

    @Test
    void cpfNeedsBothCheckDigits() {
        assertTrue(CNP.isValid("529.982.247-25"));
        assertTrue(CNP.isValid("52998224725"));
        assertFalse(CNP.isValid("529.982.247-35")); // first check digit wrong
        assertFalse(CNP.isValid("529.982.247-24")); // second check digit wrong
        assertFalse(CNP.isValid("111.111.111-11")); // one repeated digit
    }

    @Test
    void cnpjNeedsBothCheckDigits() {
        assertTrue(CNP.isValid("11.222.333/0001-81"));
        assertTrue(CNP.isValid("11222333000181"));
        // The first check digit is changed from 8 to 9.
        assertFalse(CNP.isValid("11.222.333/0001-91"));
        // The second check digit is changed from 1 to 2.
        assertFalse(CNP.isValid("11.222.333/0001-82"));
    }

    @Test
    void otherLengthsAndNullAreInvalid() {
        assertFalse(CNP.isValid(null));
        assertFalse(CNP.isValid(""));
        // One digit short of a CPF.
        assertFalse(CNP.isValid("5299822472"));
        // One digit short of a CNPJ.
        assertFalse(CNP.isValid("1122233300018"));
    }
}
