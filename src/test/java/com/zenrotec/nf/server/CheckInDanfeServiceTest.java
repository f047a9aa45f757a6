/*
 * Runs NotaSRVServiceImpl against the server test database, which iniciar seeds before every test.
 * The seed has supplier 50, two products, purchase operation 2, DANFE 100 (order number PF-77,
 * four item lines) and DANFE 101 (no order number, one line, a type-3 block). The tests follow
 * check-in from end to end: listing a supplier's DANFEs, reading their items merged per product,
 * and keeping counts in a temporary table. They also cover confirming receipt, resolving the
 * purchase order, block and release rules, and recording keys of unknown DANFEs. Access keys come
 * from chave so their check digit is valid.
 */
package com.zenrotec.nf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.entidades.notasfiscais.ChaveNfe;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Supplier note (provisional DANFE) check-in through NotaSRVServiceImpl on the replacement
 * database: supplier 50 with DANFE 100 (free) and DANFE 101 (blocked for lack of a purchase order).
 */
class CheckInDanfeServiceTest {

    /**
     * Note numbers 1234 and 1235 match NR_NF of DANFEs 100 and 101. The keys are stored as
     * NR_AUTORIZADOR, so getChaveNfe can find each DANFE by its key.
     */
    private static final String CHAVE_100 = chave("000001234");
    private static final String CHAVE_101 = chave("000001235");

    private ServerTestSupport servidor;
    private NotaSRVServiceImpl service;

    /** A 44-digit access key of supplier 11222333000181 with a valid check digit. */
    private static String chave(String numeroNota) {
        // gerarChave works out the check digit. The key is the 43-character body from
        // toStringNotChave followed by that digit, 44 characters in all.
        ChaveNfe c = new ChaveNfe();
        c.setCodigoEmissor("35");
        c.setMesAno("2401");
        c.setCnpjEmissor("11222333000181");
        c.setModeloDocumento("55");
        c.setSerie("001");
        c.setNumeroNota(numeroNota);
        c.setNumeroLivre("100000001");
        c.gerarChave();
        return c.toStringNotChave() + c.getDigitoNfe();
    }

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        service = servidor.getNotaService();
        // DANFE 100's total of 150 = 60 + 60 + 30 from the lines with IND_TOTAL 1. The gift line
        // adds nothing, and its product 30 has no EST_PROD row.
        servidor.executar(
                "INSERT INTO PG_FORN (CD_FORN, RZ_FORN, CGC_CPF, CD_CID) VALUES (50, 'FORNECEDOR TESTE LTDA', '11222333000181', 1)",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 10, 'DIPIRONA 500MG'), (1, 20, 'PARACETAMOL 750MG')",
                // Movement operation 2: purchase from a supplier (DEST_ORIG 1), as a DANFE's must be.
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, DS_MOV_OP_USUAL, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG, STS_MOV) VALUES (2, 'ENTRADA POR COMPRA', 'COMPRA', 0, 0, 1, 0)",
                "INSERT INTO EST_NF_ENT_DANFE_PROVISORIO (CD_EMP, CD_FILIAL, CD_CTR, CD_FORN, NR_NF, SERIE, VLR_NF, VLR_PROD_TOT, DT_EMIS_NF, CD_PED_FORN, CD_MOV_OP, NR_AUTORIZADOR) VALUES "
                        + "(1, 1, 100, 50, 1234, '1', 150.00, 150.00, '2024-01-10', 'PF-77', 2, '" + CHAVE_100 + "'), "
                        + "(1, 1, 101, 50, 1235, '1', 80.00, 80.00, '2024-01-11', NULL, 2, '" + CHAVE_101 + "')",
                // DIPIRONA on two lines (6 + 2); the gift (IND_TOTAL 0) is not part of the note's total.
                "INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_ITENS (CD_CTR, CD_CTR_IT, CD_PROD, DS_PROD, QTDE_PROD, CD_BARRA, APRES_QT_CP, IND_TOTAL, CFOP, VLR_PROD_TOTAL) VALUES "
                        + "(100, 1, 10, 'DIPIRONA 500MG', 6, '7891234567895', 1, 1, '5102', 60.00), "
                        + "(100, 2, 20, 'PARACETAMOL 750MG', 4, NULL, 12, 1, '5102', 60.00), "
                        + "(100, 3, 10, 'DIPIRONA 500MG', 2, '7891234567895', 1, 1, '5102', 30.00), "
                        + "(100, 4, 30, 'BRINDE', 1, NULL, 1, 0, '5910', 0), "
                        + "(101, 1, 20, 'PARACETAMOL 750MG', 10, NULL, 1, 1, '5102', 80.00)",
                "INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO (CD_EMP, CD_FILIAL, CD_CTR, TIPO_BLQ, CD_USU, DT_CAD) VALUES (1, 1, 101, 3, 1, CURRENT_TIMESTAMP)");
    }

    @AfterEach
    void encerrar() {
        servidor.close();
    }

    /**
     * Uses its own connection from the data source and returns the first column of the first row,
     * so it sees only rows the service has committed.
     */
    private int contar(String sql) throws SQLException {
        try (Connection con = servidor.getDataSource().getConnection(); Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Finds an item by product code whatever the list order. If the product is missing, it throws
     * AssertionError and the test fails.
     */
    private static CheckOutItem item(List<CheckOutItem> itens, int cdProd) {
        return itens.stream().filter(i -> i.getCdProd() == cdProd).findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void checkInDoDanfeDoFornecedor() throws Exception {
        // Both DANFEs are listed with CD_CTR 100 first. With the last flag set to true, neither is
        // listed.
        List<DanfeProvisorioEtapa> danfes = service.getDanfeByFornecedor(50, 1, false);
        assertEquals(2, danfes.size());
        DanfeProvisorioEtapa danfe = danfes.get(0);
        assertEquals(100, danfe.getCdCtr());
        assertFalse(danfe.isBlq());
        assertTrue(danfes.get(1).isBlq());
        assertTrue(service.getDanfeByFornecedor(50, 1, true).isEmpty());
        // Operation 2 is resolved from the DANFE's CD_MOV_OP.
        assertEquals("COMPRA", service.getNaturezaOperacaoByID(danfe).getDsMovOpUsual());

        // DANFE 100's four lines come back as two. DIPIRONA's two lines are summed (6 + 2 = 8),
        // the gift line does not appear, and a NULL barcode is returned as "".
        List<CheckOutItem> itens = service.getDadosXmlDanfe(danfe);
        assertEquals(2, itens.size());
        assertEquals("DIPIRONA 500MG", itens.get(0).getDsProd());
        assertEquals(8, itens.get(0).getQtProd());
        assertEquals("7891234567895", itens.get(0).getCdBarra());
        assertEquals(4, itens.get(1).getQtProd());
        assertEquals("", itens.get(1).getCdBarra());

        // The screen sends each product's running total: 3, then 8 for DIPIRONA.
        CheckOutItem dipirona = item(itens, 10);
        CheckOutItem paracetamol = item(itens, 20);
        // addCheckinTemp records the item currently set on the DANFE. The second call stores 8,
        // not 3 + 8 = 11, so each call replaces the product's count.
        danfe.setCheckOutItem(dipirona);
        dipirona.setCheckIn(3);
        assertTrue(service.addCheckinTemp(danfe));
        dipirona.setCheckIn(8);
        assertTrue(service.addCheckinTemp(danfe));
        danfe.setCheckOutItem(paracetamol);
        paracetamol.setCheckIn(4);
        assertTrue(service.addCheckinTemp(danfe));

        List<CheckOutItem> contados = service.getProdCheckTemp(danfe);
        assertEquals(2, contados.size());
        assertEquals(8.0, item(contados, 10).getCheckIn());
        assertEquals(4.0, item(contados, 20).getCheckIn());

        // Clearing DIPIRONA removes its temporary row entirely instead of leaving a zero count.
        danfe.setCheckOutItem(dipirona);
        assertTrue(service.zerarCheckInItemTemp(danfe));
        contados = service.getProdCheckTemp(danfe);
        assertEquals(1, contados.size());
        assertEquals(20, contados.get(0).getCdProd());

        // DANFE 101 is found by its key, and an unknown key gives null.
        assertEquals(101, service.getChaveNfe(CHAVE_101).getCdCtr());
        String chaveOutra = chave("000009999");
        assertNull(service.getChaveNfe(chaveOutra));
        ChaveNfe naoEncontrada = new ChaveNfe(chaveOutra);
        naoEncontrada.setCdEmp(1);
        naoEncontrada.setCdFilial(1);
        naoEncontrada.setCdForn(50);
        // The unknown key is recorded once, with the company, branch and supplier set just above.
        assertTrue(service.GravarDanfeNaoEncontrada(naoEncontrada));
        assertEquals(1, contar("SELECT COUNT(*) FROM EST_NF_ENT_DANFE_NAO_ENCONTRADA WHERE CD_FORN = 50 AND NR_AUTORIZADOR = '" + chaveOutra + "'"));

        // Validation fails until receipt is confirmed. The user has to be set on the DANFE before
        // confirming, and afterwards the key lookup reports the check-in.
        assertFalse(service.ValidarCheckInEntrada(danfe));
        danfe.setCdUsu(1);
        service.GravarConfirmacaoDanfeRecebimento(danfe);
        assertTrue(service.ValidarCheckInEntrada(danfe));
        assertTrue(service.getChaveNfe(CHAVE_100).isCheckin());

        // The block operations take the DANFE's CD_CTR in their int parameter.
        assertTrue(service.isBoqueioSemPedidoCompra(101));
        // The seeded block row of DANFE 101 carries CD_USU 1, and this is that user's name. An
        // unblocked DANFE gives "".
        assertEquals("ADMINISTRADOR", service.getUsuarioBoqueioBloqueioEntrada(101));
        assertFalse(service.isBoqueioSemPedidoCompra(100));
        assertEquals("", service.getUsuarioBoqueioBloqueioEntrada(100));
    }

    /**
     * With no pre-entry, the DANFE's CD_PED_FORN "PF-77" is matched against the orders of supplier
     * 50 and of its linked supplier 60. That gives order 500, since order 600 belongs to 50 but
     * carries another number. Once a pre-entry links DANFE 100 to order 600, that order wins.
     */
    @Test
    void pedidoDaPreEntradaPrevaleceSobreONumeroDoFornecedor() throws Exception {
        // Order 500 was placed with supplier 60, linked to 50, under the supplier's number PF-77.
        servidor.executar(
                "INSERT INTO PG_FORN_VINCULADO (CD_FORN, CD_FORN_VINCULADO) VALUES (50, 60)",
                "INSERT INTO EST_PED_CP (CD_EMP, CD_FILIAL, CD_PED, CD_FORN, CD_PED_FORN) VALUES (1, 1, 500, 60, 'PF-77'), (1, 1, 600, 50, 'OUTRO')",
                "INSERT INTO EST_PED_CP_IT (CD_EMP, CD_FILIAL, CD_PED, CD_PROD, QT_IT) VALUES (1, 1, 500, 10, 8), (1, 1, 600, 20, 5)");
        List<DanfeProvisorioEtapa> danfes = service.getDanfeByFornecedor(50, 1, false);
        DanfeProvisorioEtapa danfe100 = danfes.get(0);
        DanfeProvisorioEtapa danfe101 = danfes.get(1);

        assertEquals(500, service.getDadosPedido(danfe100).getCdPed());
        List<CheckOutItem> itensPedido = service.getItensPedido(danfe100);
        assertEquals(1, itensPedido.size());
        assertEquals(10, itensPedido.get(0).getCdProd());
        // 8f is compared as a float, the type getQtItPed returns here.
        assertEquals(8f, itensPedido.get(0).getQtItPed());

        servidor.executar(
                "INSERT INTO EST_NF_ENT_PRE_ENTRADA (CD_EMP, CD_CTR_PRE_ENTRADA, CD_PED) VALUES (1, 7, 600)",
                "INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT_PRE_ENTRADA (CD_EMP, CD_CTR, CD_CTR_PRE_ENTRADA) VALUES (1, 100, 7)");
        assertEquals(600, service.getDadosPedido(danfe100).getCdPed());

        // No order number, no pre-entry: no order.
        assertNull(service.getDadosPedido(danfe101));
        assertTrue(service.getItensPedido(danfe101).isEmpty());
    }

    @Test
    void liberacaoDaEntradaTiraOBloqueioPendente() throws Exception {
        // A type-1 block on DANFE 100 does not count as blocked for lack of a purchase order,
        // unlike DANFE 101's type-3 row.
        servidor.executar("INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO (CD_EMP, CD_FILIAL, CD_CTR, TIPO_BLQ, CD_USU) VALUES (1, 1, 100, 1, 1)");
        assertFalse(service.isBoqueioSemPedidoCompra(100));

        // A release row for DANFE 101 clears both the block check and the isBlq flag in the
        // listing.
        servidor.executar("INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_LIBERACAO_ENTRADA (CD_CTR_LIBERACAO, CD_CTR, CD_USU) VALUES (1, 101, 1)");
        assertFalse(service.isBoqueioSemPedidoCompra(101));
        assertFalse(service.getDanfeByFornecedor(50, 1, false).get(1).isBlq());
    }

    @Test
    void itemContaAQuantidadeDoXmlNaoADaEmbalagemConvertida() throws Exception {
        // The supplier packs PARACETAMOL by 12: the note-writing read converts its 4 to 48 units.
        servidor.executar(
                "INSERT INTO EST_PROD_UN_MED (CD_EMP, CD_CTR_UN, DS_UN) VALUES (1, 1, 'UN')",
                "UPDATE EST_PROD SET CD_UN_VD = 1",
                "INSERT INTO EST_PROD_FORN (CD_EMP, CD_FORN, CD_PROD, APRES_EMB_CP, APRES_QT_CP) VALUES (1, 50, 20, 12, 1)");
        // The check-in read keeps the 4 from the XML and only reports the packing of 12 in
        // apresEmbCp. The item also carries its DANFE's CD_CTR.
        DanfeProvisorioEtapa danfe = service.getDanfeByFornecedor(50, 1, false).get(0);
        CheckOutItem paracetamol = item(service.getDadosXmlDanfe(danfe), 20);
        assertEquals(4, paracetamol.getQtProd());
        assertEquals(12f, paracetamol.getApresEmbCp());
        assertEquals(100, paracetamol.getCdCtr());
    }

    @Test
    void danfeSemNaturezaDeFornecedorRespondeOErroDaLeitura() throws Exception {
        // Movement operation 1 of the seed is a transfer (DEST_ORIG 0): getNotaFiscal gives no note.
        servidor.executar("UPDATE EST_NF_ENT_DANFE_PROVISORIO SET CD_MOV_OP = 1 WHERE CD_CTR = 101");
        // Index 1 is DANFE 101, now pointing at operation 1.
        DanfeProvisorioEtapa danfe = service.getDanfeByFornecedor(50, 1, false).get(1);
        // An error an earlier read left under the DANFE's key is not part of the answer.
        RegistryErro.setErrorForChave(danfe.hashCode(), new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, "leitura anterior"));
        // The exception carries this read's message, and the key is cleared afterwards, so the
        // stale error is neither returned nor left in the store.
        RetornoException erro = assertThrows(RetornoException.class, () -> service.getDadosXmlDanfe(danfe));
        assertTrue(erro.getMessage().startsWith("A Natureza de operação escolhida é inválida"), erro.getMessage());
        assertFalse(RegistryErro.isErrorForChave(danfe.hashCode()));
    }

    @Test
    void checkOutTodosProdContaAQuantidadeDaNota() throws Exception {
        DanfeProvisorioEtapa danfe = service.getDanfeByFornecedor(50, 1, false).get(0);
        // Each product is counted at its full XML quantity: 8 for DIPIRONA and 4 for PARACETAMOL.
        assertTrue(service.checkOutTodosProd(service.getDadosXmlDanfe(danfe), danfe));

        List<CheckOutItem> contados = service.getProdCheckTemp(danfe);
        assertEquals(8.0, item(contados, 10).getCheckIn());
        assertEquals(4.0, item(contados, 20).getCheckIn());
    }

    @Test
    void produtosDoCheckInSubstituemAContagemAnterior() throws Exception {
        DanfeProvisorioEtapa danfe = service.getDanfeByFornecedor(50, 1, false).get(0);
        List<CheckOutItem> itens = service.getDadosXmlDanfe(danfe);
        // The second call replaces the first. Two rows remain, one per product, and they add up to
        // 8 + 4 = 12, not 12 + 2.
        itens.forEach(i -> i.setCheckIn(1));
        assertTrue(service.addProdutosCheckIn(itens));
        itens.forEach(i -> i.setCheckIn(i.getQtProd()));
        assertTrue(service.addProdutosCheckIn(itens));

        assertEquals(2, contar("SELECT COUNT(*) FROM EST_NF_ENT_DANFE_PROVISORIO_CHECKIN_ENTRADA_CPL WHERE CD_CTR = 100"));
        assertEquals(12, contar("SELECT SUM(QT_IT_CHECK) FROM EST_NF_ENT_DANFE_PROVISORIO_CHECKIN_ENTRADA_CPL WHERE CD_CTR = 100"));
    }

    @Test
    void recebimentoSoSeConfirmaUmaVez() throws Exception {
        DanfeProvisorioEtapa danfe = service.getDanfeByFornecedor(50, 1, false).get(0);
        danfe.setCdUsu(1);
        service.GravarConfirmacaoDanfeRecebimento(danfe);
        // A second confirmation of the same DANFE is refused with a message that names its CD_CTR.
        RetornoException erro = assertThrows(RetornoException.class, () -> service.GravarConfirmacaoDanfeRecebimento(danfe));
        assertEquals("Recebimento do danfe provisório 100 já confirmado.", erro.getMessage());
    }

    @Test
    void chaveComDigitoErradoNaoEGravada() throws Exception {
        String chave = chave("000009999");
        // Replaces the last digit with the next one modulo 10, so it always differs; for example,
        // 9 becomes 0. The table stays empty.
        String errada = chave.substring(0, 43) + ((chave.charAt(43) - '0' + 1) % 10);
        assertThrows(RetornoException.class, () -> service.GravarDanfeNaoEncontrada(new ChaveNfe(errada)));
        assertEquals(0, contar("SELECT COUNT(*) FROM EST_NF_ENT_DANFE_NAO_ENCONTRADA"));
    }

    @Test
    void cnpjDeFilialComOuSemPontuacao() throws Exception {
        // Branch 1 of the seed has CGC 00000000000191.
        assertTrue(service.BuscaCodigoFilialByCnpj("00.000.000/0001-91"));
        assertTrue(service.BuscaCodigoFilialByCnpj("00000000000191"));
        assertFalse(service.BuscaCodigoFilialByCnpj("11222333000181"));
    }
}
