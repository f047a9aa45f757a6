package br.zenrotec.nfe.core.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The built copy (003_nfe) looks codes up by code, not by ordinal. */
class ECatalogoErrorTest {

    @Test
    void fromCodeMatchesTheCodeNotTheOrdinal() {
        assertEquals(ECatalogoError.BASICO_CPF_INVALIDO, ECatalogoError.fromCode(109002));
        assertEquals(ECatalogoError.NAO_DEFINIDO, ECatalogoError.fromCode(0));
        assertNull(ECatalogoError.fromCode(1));
    }
}
