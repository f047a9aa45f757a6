/*
 * Seeds the server test database with one rule row per origin table for product 30 of company 1,
 * branch 1, each with its own tax code and ICMS rate. The parameterized test then calls
 * UtilDao.getTributacaoCompl once per EOrigemTributacao value and checks the code and rate it
 * returns. A fresh server and connection are made per test and closed afterwards.
 */
package br.zenrotec.nfe.persistencia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.nfe.core.enums.EOrigemTributacao;
import br.zenrotec.nfe.core.persistencia.ConnectViaServer;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;

import com.zenrotec.nf.server.ServerTestSupport;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * UtilDao.getTributacaoCompl without the group rules: the product's rule comes from the table of its
 * origin (state, interstate, interstate for DAR, supplier), each with its own rate here.
 */
class UtilDaoTributacaoTest {

    private ServerTestSupport servidor;
    private ConnectViaServer conexao;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        // The rates 18, 12, 7 and 4 are all different, so each origin can only match its own row.
        // The interstate rows use UF MG and the supplier row uses supplier 55, the same values
        // passed in the call.
        servidor.executar(
                "INSERT INTO EST_PROD_CPL_TRIB_EST (CD_EMP, CD_FILIAL, CD_PROD, TP_MOV, TP_TRANSA, CD_TRIB, PERC_ICMS) VALUES (1, 1, 30, 2, 0, 1, 18)",
                "INSERT INTO EST_PROD_CPL_TRIB_INTER (CD_EMP, CD_FILIAL, CD_PROD, TP_MOV, TP_TRANSA, UF, CD_TRIB, PERC_ICMS) VALUES (1, 1, 30, 2, 0, 'MG', 1, 12)",
                "INSERT INTO EST_PROD_CPL_TRIB_INTER_DAR (CD_EMP, CD_FILIAL, CD_PROD, TP_MOV, TP_TRANSA, UF, CD_TRIB, PERC_ICMS, TP_GERACAO_DARE) VALUES (1, 1, 30, 2, 0, 'MG', 2, 7, 1)",
                "INSERT INTO EST_PROD_PRC_REGIAO_FISCAL_TRIB_FORN (CD_EMP, CD_FORN, CD_PROD, TP_MOV, TP_TRANSA, CD_TRIB, PERC_ICMS) VALUES (1, 55, 30, 2, 0, 2, 4)");
        // The connection is made only after the server has started and been seeded.
        conexao = new ConnectViaServer();
    }

    @AfterEach
    void encerrar() {
        // The connection is closed before the server it goes through.
        conexao.fecharConexao();
        servidor.close();
    }

    @ParameterizedTest
    @CsvSource({"ESTADUAL, 1, 18", "INTERESTADUAL, 1, 12", "INTERESTADUAL_DAR, 2, 7", "FORNECEDOR_TRIB, 2, 4"})
    void regraDaTabelaDaOrigem(EOrigemTributacao origem, int cdTrib, String percIcms) throws Exception {
        MovimentoOperacao compra = new MovimentoOperacao(1102);
        // TP_MOV 2 is the value every seeded row carries.
        compra.setTpMov(2);
        compra.setTpMovOpTransa(0);

        // Arguments in order: origin, company 1, branch 1, an item of product 30, the purchase
        // operation, UF "MG", supplier 55, false and 1.
        ParametroImposto regra = new UtilDao(conexao).getTributacaoCompl(origem, 1, 1, new NotaFiscalItem(30), compra, "MG", 55, false, 1);

        assertNotNull(regra);
        assertEquals(cdTrib, regra.getCdTrib());
        assertEquals(0, new BigDecimal(percIcms).compareTo(regra.getPercIcmsOrigem()));
        // the rule tables hold no retained ST nor effective rate
        assertTrue(BigDecimal.ZERO.compareTo(regra.getVlrBaseIcmsRetido()) == 0 && BigDecimal.ZERO.compareTo(regra.getAliqEfetIcms()) == 0);
    }
}
