/*
 * Checks the static RegistryErro store keyed by int. Errors pile up per key in insertion order,
 * and an unknown key reads as an empty list. remove returns the held errors and clears the key.
 */
package br.zenrotec.nfel.core.registries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The per-note error store: a note with errors under its key is not written. */
class RegistryErroTest {

    @Test
    void errosFicamPorChaveAteSeremRemovidos() {
        Erro primeiro = new Erro(ECatalogoError.NAO_DEFINIDO, "primeiro");
        Erro segundo = new Erro(ECatalogoError.NAO_DEFINIDO, "segundo");
        // A second error under the same key is appended, not swapped in.
        RegistryErro.setErrorForChave(101, primeiro);
        RegistryErro.setErrorForChave(101, segundo);

        assertTrue(RegistryErro.isErrorForChave(101));
        assertFalse(RegistryErro.isErrorForChave(102));
        List<Erro> erros = RegistryErro.getErros(101);
        assertEquals(2, erros.size());
        // assertSame shows the stored objects are the very instances passed in, kept in call
        // order.
        assertSame(primeiro, erros.get(0));
        assertSame(segundo, erros.get(1));
        assertTrue(RegistryErro.getErros(102).isEmpty());

        // Removing key 101 also leaves the static store without this test's entries.
        assertEquals(2, RegistryErro.remove(101).size());
        assertFalse(RegistryErro.isErrorForChave(101));
        assertTrue(RegistryErro.getErros(101).isEmpty());
    }
}
