/*
 * Points user.home at a fresh JUnit temporary directory before each test and restores it
 * afterwards. ArquivoInicializacao therefore writes and reads its XML there instead of in the real
 * home. One test writes four settings and reads them back from the file; the other asks for a
 * system with no file and expects null.
 */
package br.zenrotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.core.config.ArquivoConfiguracao;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's saved start-up configuration, in <user.home>/<sistema>.xml. */
class ArquivoInicializacaoTest {

    @TempDir
    Path home;
    private String homeOriginal;

    @BeforeEach
    void trocaHome() {
        // The original value has to be saved before it is overwritten, so restauraHome can put it
        // back for later tests.
        homeOriginal = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restauraHome() {
        System.setProperty("user.home", homeOriginal);
    }

    @Test
    void gravaELe() throws Exception {
        ArquivoConfiguracao config = new ArquivoConfiguracao();
        config.setServidorInicalizacao("localhost:8080");
        config.setTimeOut(20000);
        config.setTipoCheckOut(2);
        config.setCdEmp(3);

        ArquivoInicializacao.gravarArquivoConfiguracao(config, "checkInOut");

        // The file lands directly in home, named after the system with ".xml" appended.
        assertTrue(home.resolve("checkInOut.xml").toFile().isFile());
        ArquivoConfiguracao lida = ArquivoInicializacao.lerArquivoConfiguracao("checkInOut");
        assertEquals("localhost:8080", lida.getServidorInicalizacao());
        assertEquals(20000, lida.getTimeOut());
        assertEquals(2, lida.getTipoCheckOut());
        assertEquals(3, lida.getCdEmp());
    }

    @Test
    void semArquivoNaoHaConfiguracao() throws Exception {
        // The temporary home is new for each test, so no file by this name can exist.
        assertNull(ArquivoInicializacao.lerArquivoConfiguracao("outroSistema"));
    }
}
