/*
 * Tests the resupply check-out and the sales-order check-out of NotaSRVServiceImpl against a
 * database that each test seeds afresh. iniciar starts a server, takes its note service and
 * inserts branch 2, four products, one barcode, one address and transfer 10 with its items. Each
 * test drives the service through its calls in the order the screen uses them. It then reads
 * tables back through consultar and compares the flattened text exactly. encerrar closes the
 * server after every test.
 */
package com.zenrotec.nf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.PedidoRessuprimento;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Resupply check-out (FrmCheckOutRessuprimento) and sales-order check-out through NotaSRVServiceImpl.
 * Resupply 10 of branch 1 to branch 2 with three products; product 3 has nothing left to send.
 */
class CheckOutRessuprimentoServiceTest {

    /**
     * Set again by iniciar before every test, so no test sees the server or service of another.
     */
    private ServerTestSupport servidor;
    private NotaSRVServiceImpl service;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        service = servidor.getNotaService();
        // Transfer 10 starts at status 0 with check-out already begun (flag 1); product 104 has 0
        // left to send and 103 has 4, which the check-out test counts short.
        servidor.executar(
                "INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT) VALUES (1, 2, 'LOJA 2')",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 101, 'DIPIRONA'), (1, 102, 'AAS'), (1, 103, 'SORO'), (1, 104, 'GAZE')",
                "INSERT INTO EST_PROD_CD_BARRA (CD_EMP, CD_PROD, CD_BARRA) VALUES (1, 101, '7891234567895')",
                "INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, DS_PRT, DS_GVT) VALUES (1, 1, 102, 'A01', '-03')",
                "INSERT INTO EST_PROD_TRANSF (CD_EMP, CD_FILIAL, CD_CTR, CD_FIL_DEST, STS_TRANSF, FLAG_CHECKOUT_INICIADO) VALUES (1, 1, 10, 2, 0, 1)",
                "INSERT INTO EST_PROD_TRANSF_IT (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_AT) VALUES (1, 1, 10, 101, 5), (1, 1, 10, 102, 2), (1, 1, 10, 103, 4), (1, 1, 10, 104, 0)");
    }

    @AfterEach
    void encerrar() {
        // Releases the server started in iniciar for this test.
        servidor.close();
    }

    private String consultar(String sql) throws Exception {
        // try-with-resources closes the result set, the statement and the connection in that
        // order, even when an assertion's query fails.
        try (Connection con = servidor.getDataSource().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            // Columns are joined by "," and every row ends in ";", so two rows give
            // "101,5.000;102,2.000;" and an empty result gives "", which the cancellation test
            // compares against.
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // getString returns null for a SQL NULL, and StringBuilder then appends the
                    // text "null".
                    sb.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                sb.append(";");
            }
            return sb.toString();
        }
    }

    /** The order as the screen sends it: counted items, volume count and one Volume per seal. */
    private PendenciaEntrada pendencia(PedidoRessuprimento pedido, String... lacres) {
        // Origin branch and company are fixed at 1; the destination and control number come from
        // the loaded order, and the counted items are passed on as the test left them.
        PendenciaEntrada pe = new PendenciaEntrada();
        pe.setCdEmp(1);
        pe.setCdFilialOrg(1);
        pe.setCdFilialDest(pedido.getCdFilialDest());
        pe.setCdCtr(pedido.getCdCtr());
        pe.setTpDoc(2);
        pe.setCdUsu(1);
        pe.setDtIni(new Date());
        pe.setCheckOutItens(pedido.getCheckOutItens());
        // The volume count is the number of seals, so "L-1", "L-2" gives the 2 later read from
        // QTDE_VOLUMES; with no seals, as in the cancellation test, it is 0 and the list is empty.
        pe.setQuantidadeTotalVolume(lacres.length);
        List<Volume> volumes = new ArrayList<>();
        for (String lacre : lacres) {
            Volume v = new Volume();
            v.setCdEmp(1);
            v.setNumeroLacre(lacre);
            v.setCdUsu(1);
            // Every volume shares the pendency's start date.
            v.setDtIni(pe.getDtIni());
            volumes.add(v);
        }
        pe.setVolumes(volumes);
        return pe;
    }

    @Test
    void checkOutGravaQuantidadesFaseConferenciaLiberacaoVolumesELacres() throws Exception {
        // False until a pre-invoice is linked to the transfer; see
        // ressupridoQuandoJaGerouPreFatura.
        assertFalse(service.isRessuprido(1, 1, 10));
        PedidoRessuprimento pedido = service.getPedidoRessuprimento(1, 1, 10);
        assertEquals("LOJA 2", pedido.getNmFantDest());
        // Item 104 has nothing left to send; the address orders the list (none first).
        assertEquals(3, pedido.getCheckOutItens().size());
        // Product 102 is the only item with an address, so it sorts last at index 2.
        CheckOutItem aas = pedido.getCheckOutItens().get(2);
        assertEquals(102, aas.getCdProd());
        assertEquals("A01-03", aas.getDsPrt() + aas.getDsGvt());
        // Products 101 and 103 both lack an address, so their relative order is not fixed and the
        // test takes 101 from whichever of the first two slots holds it.
        CheckOutItem dipirona = pedido.getCheckOutItens().get(0).getCdProd() == 101 ? pedido.getCheckOutItens().get(0) : pedido.getCheckOutItens().get(1);
        assertEquals("7891234567895", dipirona.getCdBarra());
        assertEquals(5, dipirona.getQtProd());

        for (CheckOutItem item : pedido.getCheckOutItens()) {
            // Product 103 is counted as 3 of its 4; every other item is counted in full.
            item.setCheckIn(item.getCdProd() == 103 ? 3 : item.getQtProd());
        }
        PendenciaEntrada pe = pendencia(pedido, "L-1", "L-2");
        // The volume count is not yet stored, becomes stored after gravarQtdeVolumeLacre, and only
        // then is the check-out run.
        assertFalse(service.isQtdeVolumeSalva(pe));
        assertTrue(service.gravarQtdeVolumeLacre(pe));
        assertTrue(service.isQtdeVolumeSalva(pe));
        assertTrue(service.realizarEntradaUnique(pe));

        // The counted 3 replaces 103's pending 4, 104 stays at 0, and quantities come back with
        // three decimals.
        assertEquals("101,5.000;102,2.000;103,3.000;104,0.000;", consultar("SELECT CD_PROD, QT_AT FROM EST_PROD_TRANSF_IT ORDER BY CD_PROD"));
        // Released: status 3, check-out flag cleared to 0, two volumes and user 1 recorded on the
        // transfer.
        assertEquals("3,0,2,1;", consultar("SELECT STS_TRANSF, FLAG_CHECKOUT_INICIADO, QTDE_VOLUMES, CD_USU FROM EST_PROD_TRANSF"));
        // Seals are numbered 1, 2 in the order given to pendencia.
        assertEquals("1,L-1,1;2,L-2,1;", consultar("SELECT CD_LACRE, NR_LACRE, CD_USU FROM EST_PROD_TRANSF_LACRE WHERE CD_FILIAL = 1 AND CD_CTR = 10 ORDER BY CD_LACRE"));
        String fase = consultar("SELECT CD_CONTROLE FROM EST_PROD_TRANSF_CONF_FASES WHERE CD_FILIAL = 1 AND CD_CTR = 10");
        // The conference row of user 1 carries the same control code as the phase row of transfer
        // 10.
        assertEquals(fase, consultar("SELECT CD_CONTROLE FROM EST_PROD_TRANSF_CONF WHERE CD_USU = 1"));
        assertEquals(3, service.getPedidoRessuprimento(1, 1, 10).getStsTransf());
    }

    @Test
    void pedidoLiberadoOuCanceladoNaoELiberadoDeNovo() throws Exception {
        PedidoRessuprimento pedido = service.getPedidoRessuprimento(1, 1, 10);
        // Cancelling moves the transfer to status 4, as the next line reads back.
        assertTrue(service.cancelarRessuprimento(pendencia(pedido)));
        assertEquals(4, service.getPedidoRessuprimento(1, 1, 10).getStsTransf());
        RetornoException erro = assertThrows(RetornoException.class, () -> service.realizarEntradaUnique(pendencia(pedido)));
        assertTrue(erro.getMessage().contains("cancelado"), erro.getMessage());

        // Forces the released status directly so the second refusal can be checked.
        servidor.executar("UPDATE EST_PROD_TRANSF SET STS_TRANSF = 3");
        erro = assertThrows(RetornoException.class, () -> service.realizarEntradaUnique(pendencia(pedido)));
        assertTrue(erro.getMessage().contains("já foi liberado"), erro.getMessage());
        // Neither refused attempt leaves a phase row or changes a quantity; 101 still has 5.
        assertEquals("", consultar("SELECT * FROM EST_PROD_TRANSF_CONF_FASES"));
        assertEquals("5.000;", consultar("SELECT QT_AT FROM EST_PROD_TRANSF_IT WHERE CD_PROD = 101"));
    }

    @Test
    void pedidoInexistenteEOutraFilial() throws Exception {
        // A control number that was never seeded gives null rather than an exception.
        assertNull(service.getPedidoRessuprimento(1, 1, 11));
        // Changing the first argument from 1 to 2 also gives null for the same transfer.
        assertNull(service.getPedidoRessuprimento(2, 1, 10));
        // An empty pendency is rejected with RetornoException.
        assertThrows(RetornoException.class, () -> service.gravarQtdeVolumeLacre(new PendenciaEntrada()));
    }

    @Test
    void ressupridoQuandoJaGerouPreFatura() throws Exception {
        // Linking order 500 to transfer 10 is enough for isRessuprido to turn true for the same
        // arguments.
        servidor.executar("INSERT INTO EST_PROD_TRANSF_PED_VD (CD_EMP, CD_FILIAL, CD_CTR, CD_PED) VALUES (1, 1, 10, 500)");
        assertTrue(service.isRessuprido(1, 1, 10));
        assertFalse(service.isRessuprido(2, 1, 10));
    }

    @Test
    void checkOutDePedidoDeVendaSubstituiAContagem() throws Exception {
        // Order 500 (status 0) has product 101 on two lines (2 and 3) plus one 102; 501 has an
        // outgoing note 900 and 502 has status 1; all three are linked to transfer 10.
        servidor.executar(
                "INSERT INTO EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED, STS_PED, VLR_TOT_PED) VALUES (1, 1, 500, 0, 80), (1, 1, 501, 0, 10), (1, 1, 502, 1, 10)",
                "INSERT INTO EST_PED_VD_IT (CD_EMP, CD_FILIAL, CD_PED, CD_PROD, QT_IT) VALUES (1, 1, 500, 101, 2), (1, 1, 500, 101, 3), (1, 1, 500, 102, 1)",
                "INSERT INTO EST_PROD_TRANSF_PED_VD (CD_EMP, CD_FILIAL, CD_CTR, CD_PED) VALUES (1, 1, 10, 500), (1, 1, 10, 501), (1, 1, 10, 502)",
                "INSERT INTO EST_NF_SAI_PED_VD (CD_EMP, CD_FILIAL, CD_NF, CD_PED) VALUES (1, 1, 900, 501)");
        // Of the three linked orders only 500 is listed, and its recipient is branch 2's trade
        // name reached through transfer 10.
        List<CheckOutItem> preFaturas = service.getPreFaturasPendentes(1);
        assertEquals(1, preFaturas.size());
        assertEquals(500, preFaturas.get(0).getCdCtr());
        assertEquals("LOJA 2", preFaturas.get(0).getDestinatario());

        CheckOutItem pedido = new CheckOutItem();
        pedido.setCdFilial(1);
        pedido.setCdCtr(500);
        // Only 500 passes validation; 501 and 502 are refused.
        assertTrue(service.ValidaPedidoVendas(pedido));
        pedido.setCdCtr(501);
        assertFalse(service.ValidaPedidoVendas(pedido));
        pedido.setCdCtr(502);
        assertFalse(service.ValidaPedidoVendas(pedido));

        DanfeProvisorioEtapa danfe = new DanfeProvisorioEtapa();
        danfe.setCdFilial(1);
        danfe.setCdPedido(500);
        List<CheckOutItem> itens = service.getItensNotaFiscalSaida(danfe);
        assertEquals(5, itens.get(1).getQtProd());
        itens.get(1).setCheckIn(4);
        // Recording 4 and then 5 leaves a single row holding 5, so the second call replaces the
        // first count rather than adding to it (4 + 5 = 9) or duplicating it.
        assertTrue(service.GravaItensCheckOut(Arrays.asList(itens.get(1))));
        itens.get(1).setCheckIn(5);
        assertTrue(service.GravaItensCheckOut(Arrays.asList(itens.get(1))));

        assertEquals("101,5.000;", consultar("SELECT CD_PROD, QT_IT_CHECK FROM EST_PED_VD_CONF_CPL"));
        assertEquals(5.0, service.getItensNotaFiscalSaida(danfe).get(1).getCheckIn());
        // After the count is recorded the pending pre-invoice reports preConf 1.
        assertEquals(1, service.getPreFaturasPendentes(1).get(0).getPreConf());
    }
}
