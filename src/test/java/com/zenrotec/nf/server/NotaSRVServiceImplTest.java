/*
 * Exercises login, company lookup and company parameters of NotaSRVServiceImpl against a freshly
 * seeded database per test. The tests rely on seed rows: user 1 with password 1234 named
 * ADMINISTRADOR, and company 1 named EMPRESA TESTE with branch 1 named MATRIZ. The acesso helper
 * builds the request object the service takes, carrying the user code, the password and a loopback
 * address.
 */
package com.zenrotec.nf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.AcessoSistema;
import br.zenrotec.nfe.entidades.Empresa;
import br.zenrotec.nfe.entidades.ParEmpresa;
import br.zenrotec.nfe.entidades.Usuario;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Connection, login and lookups of NotaSRVService on the replacement database (schema + seed).
 */
class NotaSRVServiceImplTest {

    private ServerTestSupport servidor;
    private NotaSRVServiceImpl service;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        // Each test gets a new service instance, created after iniciar has registered the context
        // for this test's database.
        service = servidor.getNotaService();
    }

    @AfterEach
    void encerrar() {
        servidor.close();
    }

    private AcessoSistema acesso(int cdUsu, String senha) {
        Usuario usuario = new Usuario();
        usuario.setCdUsu(cdUsu);
        usuario.setSenha(senha);
        AcessoSistema acesso = new AcessoSistema();
        acesso.setUsuario(usuario);
        acesso.setIp("127.0.0.1");
        return acesso;
    }

    @Test
    void loginComSenhaCorretaDevolveFilialDoUsuario() throws Exception {
        // as the desk client calls it: (acesso, cdUsu, senha, false)
        AcessoSistema acesso = service.login(acesso(1, "1234"), 1, "1234", false);

        assertEquals(1, acesso.getCdFilial());
        assertEquals(1, acesso.getCdEmp());
        assertEquals(1, acesso.getUsuario().getCdUsu());
        assertEquals("ADMINISTRADOR", acesso.getUsuario().getNmUsu());
        // The returned user comes back with its password cleared.
        assertNull(acesso.getUsuario().getSenha());
    }

    @Test
    void loginComSenhaErradaOuUsuarioInexistenteFalha() {
        RetornoException erro = assertThrows(RetornoException.class, () -> service.login(acesso(1, "errada"), 1, "errada", false));
        // A wrong password produces this exact message; for an unknown user only the exception
        // type is checked.
        assertEquals("Usuário ou senha inválidos.", erro.getMessage());
        assertThrows(RetornoException.class, () -> service.login(acesso(99, "1234"), 99, "1234", false));
    }

    @Test
    void getEmpresaTrazAFilialComFlagDeposito() throws Exception {
        Empresa empresa = service.getEmpresa(1, 1);
        assertEquals("EMPRESA TESTE", empresa.getNmFant());
        assertEquals(1, empresa.getFilial().getCdFilial());
        assertEquals("MATRIZ", empresa.getFilial().getNomeFantasia());
        // Branch 1 from the seed is not a warehouse; branch 2 is inserted with FLAG_DEPOSITO 1 to
        // show that the flag maps to isDeposito.
        assertFalse(empresa.getFilial().isDeposito());

        servidor.executar("INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, FLAG_DEPOSITO) VALUES (1, 2, 'CD', 1)");
        assertTrue(service.getEmpresa(1, 2).getFilial().isDeposito());
        // A missing branch raises RetornoException.
        assertThrows(RetornoException.class, () -> service.getEmpresa(1, 3));
    }

    @Test
    void getParEmpresaLigaSoAsChavesComValorUm() throws Exception {
        // Only the value '1' turns a flag on: '0' stays false, and a key with no row at all, such
        // as the check-in seal one, also reads as false.
        servidor.executar(
                "INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'CHECAR_MINUTA_PRODUTO_CONTROLADO', '1')",
                "INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_NAO_ACEITA_CHECKIN_ENTRADA_COM_DIVERGENCIA', '0')");

        ParEmpresa par = service.getParEmpresa(1);

        assertTrue(par.isChecarMinutaProdutoControlado());
        assertFalse(par.isFlagNaoAceitaCheckinEntradaComDivergencia());
        assertFalse(par.isBloqueiaExibicaoVolumeCheckinLacre());
    }
}
