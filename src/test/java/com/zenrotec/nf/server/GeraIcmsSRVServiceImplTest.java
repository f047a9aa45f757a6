/*
 * Checks tax generation for sales and purchases against a fresh database per test. iniciar loads a
 * shared setup: the regime, a consumer in SP and one in MG, the sale operation, tax rule 1, and
 * two sale notes with one item each. compraPendente adds, for the purchase tests, a note from an
 * MG supplier and its pending DAR rows. Each service call serves one waiting note and writes its
 * DAR tables, after which that note is no longer offered, so a second call returning null shows
 * nothing is left waiting. Amounts are read with valor and compared by igual on numeric value,
 * whatever the scale.
 */
package com.zenrotec.nf.server;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * geraImpostoNotaSaida and geraImpostoNotaEntrada on the H2 replacement database (T-SQL layer of
 * stubs/). The sale takes the group tax rules (FLAG_CONS_TRIB_GRUPO) of the SQL Server table
 * function UFD_EST_PROD_TRIB_UF, whose stand-in reads them from SUBSTITUTOS.EST_PROD_TRIB_UF. The
 * purchase takes the rule tables (no group rules).
 */
public class GeraIcmsSRVServiceImplTest {

    private ServerTestSupport servidor;

    @BeforeEach
    void iniciar() {
        // Each test gets its own in-memory database, so rows inserted here never carry over into
        // another test.
        servidor = ServerTestSupport.iniciar();
        // Note 1 goes to client 400 in city 1 and note 2 to client 500 in city 2 (MG); only MG has
        // a group rule for product 10: ICMS 12 %, FECOP 2 %, and DIFAL with 18 % at destination
        // over 12 % at origin.
        servidor.executar("UPDATE PRC_FILIAL SET REGIME_TRIBUTARIO = 4 WHERE CD_EMP = 1 AND CD_FILIAL = 1",
                "INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (2, 'BELO HORIZONTE', 'MG')",
                "INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID, CONS_FINAL) VALUES "
                        + "(1, 400, 'CONSUMIDOR SP', '111.444.777-35', 1, 1), (1, 500, 'CONSUMIDOR MG', '529.982.247-25', 2, 1)",
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG) VALUES (5102, 'VENDA', 1, 1, 0)",
                "INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC, DS_TRIB, ICMS) VALUES (1, '000', 'TRIBUTADO', 1)",
                // the group rule of product 10 for sales to MG only
                "INSERT INTO SUBSTITUTOS.EST_PROD_TRIB_UF (CD_EMP, CD_PROD, UF, CD_TRIB, PERC_ICMS, PERC_ALIQ_FECOP, "
                        + "GERAR_DIFAL, PERC_ICMS_DESTINO_DIFAL, PERC_ICMS_ORIGEM_DIFAL) VALUES (1, 10, 'MG', 1, 12, 2, 1, 18, 12)",
                // An earlier sale inside the state, then the interstate one: 10 x 100.00.
                "INSERT INTO EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, NF_NF, CD_CLI, CD_NT_MOV, CD_USU, VLR_NF) VALUES "
                        + "(1, 1, 1, 101, 400, 5102, 1, 1000), (1, 1, 2, 102, 500, 5102, 1, 1000)",
                "INSERT INTO EST_NF_SAI_RC_CLI (CD_EMP, CD_FILIAL, CD_NF, CD_CLI) VALUES (1, 1, 1, 400), (1, 1, 2, 500)",
                "INSERT INTO EST_NF_SAI_IT (CD_EMP, CD_FILIAL, CD_NF, CD_IT, CD_PROD, QT_IT, VLR_IT, VLR_TOT_IT) VALUES "
                        + "(1, 1, 1, 1, 10, 10, 100, 1000), (1, 1, 2, 1, 10, 10, 100, 1000)");
    }

    @AfterEach
    void encerrar() {
        servidor.close();
    }

    @Test
    void geraImpostoNotaSaidaGravaODarDaVendaInterestadual() throws Exception {
        // The flag is set per test, so the sale path reads the group rules.
        servidor.executar("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_CONS_TRIB_GRUPO', '1')");
        GeraIcmsSRVServiceImpl service = new GeraIcmsSRVServiceImpl();
        // The service serves note 2 rather than note 1, as the assertion on the number shows.
        NotaFiscal nf = service.geraImpostoNotaSaida(1, 1);

        // The sale to MG (note 102), taxed by the rule of the consumer's state.
        assertEquals(102, nf.getCreditoNotaFiscal().getNrNf());
        Imposto imposto = nf.getNotaFiscalItens().iterator().next().getImpostoItem();
        // ICMS of the note: 1000.00 x 12 % = 120.00; FECOP: 1000.00 x 2 % = 20.00.
        igual("120.00", imposto.getVlrIcms());
        igual("20.00", imposto.getVlrFecop());
        // Single base: DIFAL 1000.00 x (18 % - 12 %) = 60.00, FECOP 1000.00 x 2 % = 20.00.
        igual("60.00", valor("SELECT VLR_DAR_RECOLHER FROM EST_NF_SAI_DAR WHERE CD_NF = 2 AND UF = 'MG'"));
        igual("20.00", valor("SELECT VLR_FECOP FROM EST_NF_SAI_DAR WHERE CD_NF = 2"));
        igual("60.00", valor("SELECT VLR_ICMS FROM EST_NF_SAI_DAR_IT WHERE CD_NF = 2 AND CD_PROD = 10"));
        igual("60.00", valor("SELECT VALOR_ICMS_DESTINO_DIFAL FROM EST_NF_SAI_IT WHERE CD_NF = 2 AND CD_PROD = 10"));
        igual("20.00", valor("SELECT VLR_FECOP FROM EST_NF_SAI_IT WHERE CD_NF = 2 AND CD_PROD = 10"));
        // There is one DAR row in total; note 1, sold inside the state, gets none.
        igual("1", valor("SELECT COUNT(*) FROM EST_NF_SAI_DAR"));
        // With its DAR written the note no longer waits.
        assertNull(service.geraImpostoNotaSaida(1, 1));
    }

    /**
     * A second item of the same product (5 x 100.00) and a FECOP of 1.5 %: each item keeps its own
     * DIFAL and FECOP, 1000.00 x 1.5 % = 15.00 and 500.00 x 1.5 % = 7.50.
     */
    @Test
    void geraImpostoNotaSaidaGravaODifalDeCadaItemDoMesmoProduto() throws Exception {
        // Item 2 shares product 10 with item 1, so the per-item values can only be told apart by
        // CD_IT.
        servidor.executar("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_CONS_TRIB_GRUPO', '1')",
                "UPDATE SUBSTITUTOS.EST_PROD_TRIB_UF SET PERC_ALIQ_FECOP = 1.5",
                "INSERT INTO EST_NF_SAI_IT (CD_EMP, CD_FILIAL, CD_NF, CD_IT, CD_PROD, QT_IT, VLR_IT, VLR_TOT_IT) VALUES (1, 1, 2, 2, 10, 5, 100, 500)");

        new GeraIcmsSRVServiceImpl().geraImpostoNotaSaida(1, 1);

        // DIFAL per item: 1000.00 x 6 % = 60.00 and 500.00 x 6 % = 30.00.
        igual("60.00", valor("SELECT VALOR_ICMS_DESTINO_DIFAL FROM EST_NF_SAI_IT WHERE CD_NF = 2 AND CD_IT = 1"));
        igual("15.00", valor("SELECT VLR_FECOP FROM EST_NF_SAI_IT WHERE CD_NF = 2 AND CD_IT = 1"));
        igual("30.00", valor("SELECT VALOR_ICMS_DESTINO_DIFAL FROM EST_NF_SAI_IT WHERE CD_NF = 2 AND CD_IT = 2"));
        igual("7.50", valor("SELECT VLR_FECOP FROM EST_NF_SAI_IT WHERE CD_NF = 2 AND CD_IT = 2"));
        // The DAR's FECOP is the sum of the item FECOPs: 15.00 + 7.50 = 22.50.
        igual("22.50", valor("SELECT VLR_FECOP FROM EST_NF_SAI_DAR WHERE CD_NF = 2"));
    }

    @Test
    void geraImpostoNotaEntradaGravaODarERetiraAPendencia() throws Exception {
        compraPendente();
        GeraIcmsSRVServiceImpl service = new GeraIcmsSRVServiceImpl();
        // Only note 7 is listed; note 8's pending row dates back 91 days and is not offered.
        assertEquals(1, service.getNotaEntrada(1, 1).size());

        NotaFiscal nf = service.geraImpostoNotaEntrada(1, 1);

        // 5501 is NR_NF of purchase note 7.
        assertEquals(5501, nf.getCreditoNotaFiscal().getNrNf());
        // Item 1: 1000.00 x 12 % = 120.00. Item 2: own 500.00 x 12 % = 60.00, ST base 500.00 +
        // 40 % = 700.00, 700.00 x 18 % = 126.00 - 60.00 = 66.00.
        igual("120.00", valor("SELECT VLR_ICMS FROM EST_NF_ENT_DAR_IT WHERE CD_NF = 7 AND CD_PROD = 10"));
        // Item 1's rule has no ST percentage and no MVA, so it carries only its own ICMS.
        igual("0", valor("SELECT VLR_ICMS_SUBS FROM EST_NF_ENT_DAR_IT WHERE CD_NF = 7 AND CD_PROD = 10"));
        igual("700.00", valor("SELECT VLR_BASE_SUBS FROM EST_NF_ENT_DAR_IT WHERE CD_NF = 7 AND CD_PROD = 30"));
        igual("66.00", valor("SELECT VLR_ICMS_SUBS FROM EST_NF_ENT_DAR_IT WHERE CD_NF = 7 AND CD_PROD = 30"));
        // The amount to pay equals item 2's ST alone; the own ICMS of the two items (120.00 and
        // 60.00) is not added.
        igual("66.00", valor("SELECT VLR_DAR_RECOLHER FROM EST_NF_ENT_DAR WHERE CD_NF = 7"));
        // Writing the DAR removes note 7's pending row.
        igual("0", valor("SELECT COUNT(*) FROM EST_NF_ENT_DAR_PEND WHERE CD_NF = 7"));
        // The result is null because no pending note is left within the window.
        assertNull(service.geraImpostoNotaEntrada(1, 1));
    }

    /** A pending note that is not found is refused once and held back; the next call serves the next note. */
    @Test
    void geraImpostoNotaEntradaRetemANotaRecusadaEServeASeguinte() throws Exception {
        // Note 6 has a pending row but no EST_NF_ENT row; the first call picks it ahead of note 7,
        // as the thrown message shows.
        servidor.executar("INSERT INTO EST_NF_ENT_DAR_PEND (CD_EMP, CD_FILIAL, CD_NF, DT_ENT) VALUES (1, 1, 6, CURRENT_TIMESTAMP)");
        compraPendente();
        GeraIcmsSRVServiceImpl service = new GeraIcmsSRVServiceImpl();

        RetornoException erro = assertThrows(RetornoException.class, () -> service.geraImpostoNotaEntrada(1, 1));

        // The text sits inside a <mensagem> element of the message, so the check uses contains.
        assertTrue(erro.getMessage().contains("<mensagem>Nota fiscal (CONTROLE 6) de entrada não encontrada para filial 1</mensagem>"));
        // The second call moves past note 6 and serves note 7, so a refused note does not block
        // the ones after it.
        assertEquals(5501, service.geraImpostoNotaEntrada(1, 1).getCreditoNotaFiscal().getNrNf());
        igual("66.00", valor("SELECT VLR_DAR_RECOLHER FROM EST_NF_ENT_DAR WHERE CD_NF = 7"));
        // The list is empty afterwards: note 7 is done and note 6 is no longer listed.
        assertTrue(service.getNotaEntrada(1, 1).isEmpty());
    }

    /**
     * A purchase from MG (supplier 55, ST by DAR) waiting for its DAR: item 1 10 x 100.00 taxed,
     * item 2 10 x 50.00 with ST. Rules for DAR (EST_PROD_CPL_TRIB_INTER_DAR): 12 %; item 2 MVA 40 %
     * with 18 % in SP.
     */
    private void compraPendente() {
        // Supplier 55 is in city 2 (MG), and both tax rules are listed in EST_TRIB_DARE_GERACAO.
        // Note 8 gets only a pending row, with no note behind it.
        servidor.executar("INSERT INTO PG_FORN (CD_FORN, RZ_FORN, CGC_CPF, CD_CID, TP_SUBS_TRIB) VALUES (55, 'FORNECEDOR MG', '11.222.333/0001-81', 2, 1)",
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG) VALUES (2102, 'COMPRA', 0, 2, 1)",
                "INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC, DS_TRIB, SUBS_TRIB) VALUES (2, '010', 'SUBSTITUICAO', 1)",
                "INSERT INTO EST_TRIB_DARE_GERACAO (CD_TRIB) VALUES (1), (2)",
                "INSERT INTO EST_PROD_CPL_TRIB_INTER_DAR (CD_EMP, CD_FILIAL, CD_PROD, TP_MOV, TP_TRANSA, UF, CD_TRIB, PERC_ICMS, "
                        + "PERC_ICMS_EST, TP_SUBS, VLR_PAUTA_IVA, TP_GERACAO_DARE) VALUES (1, 1, 10, 2, 0, 'MG', 1, 12, 0, 0, 0, 1), "
                        + "(1, 1, 30, 2, 0, 'MG', 2, 12, 18, 0, 40, 1)",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 10, 'PRODUTO DEZ'), (1, 30, 'PRODUTO TRINTA')",
                "INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD) VALUES (1, 1, 10), (1, 1, 30)",
                "INSERT INTO EST_NF_ENT (CD_EMP, CD_FILIAL, CD_NF, NR_NF, CD_NF_SERIE, CD_FORN, CD_NT_MOV, VLR_NF, VLR_TOT_PROD, "
                        + "DT_EMI_NF, DT_ENT, STS_NF) VALUES (1, 1, 7, 5501, 1, 55, 2102, 1500, 1500, CURRENT_DATE, CURRENT_DATE, 0)",
                "INSERT INTO EST_NF_ENT_IT (CD_EMP, CD_FILIAL, CD_NF, SEQ_ITEM, CD_PROD, QT_IT, VLR_IT, VLR_TOT_IT, CD_TRIB, "
                        + "FLAG_N_GERAR_DAR) VALUES (1, 1, 7, 1, 10, 10, 100, 1000, 1, 0), (1, 1, 7, 2, 30, 10, 50, 500, 2, 0)",
                // note 8 entered 91 days ago: outside the window
                "INSERT INTO EST_NF_ENT_DAR_PEND (CD_EMP, CD_FILIAL, CD_NF, DT_ENT) VALUES (1, 1, 7, CURRENT_TIMESTAMP), "
                        + "(1, 1, 8, DATEADD(DAY, -91, CURRENT_TIMESTAMP))");
    }

    /**
     * Returns the first column of the first row, or null when there are no rows; any further rows
     * are ignored.
     */
    private BigDecimal valor(String sql) throws SQLException {
        try (Connection con = servidor.getDataSource().getConnection();
                PreparedStatement pstmt = con.prepareStatement(sql);
                ResultSet rs = pstmt.executeQuery()) {
            return rs.next() ? rs.getBigDecimal(1) : null;
        }
    }

    private static void igual(String esperado, BigDecimal valor) {
        // compareTo ignores scale, so 60.00 matches 60.0000 from the database; a null value fails
        // the check instead of throwing.
        assertTrue(valor != null && new BigDecimal(esperado).compareTo(valor) == 0, () -> "expected " + esperado + " but was " + valor);
    }
}
