/*
 * These tests drive the transfer check-in through the service the way the screen does. The list of
 * pending documents is read first, then a document's items are fetched, running totals are kept in
 * temporary counts, and the count is saved. The value of tpDoc decides what nrDoc and cdCtr refer
 * to: 0 means a note number, 1 a resupply control, 2 a WMS order linked to a resupply. Small
 * helpers build the request objects the screen would send, and they flatten result rows into
 * strings so each expected value fits in one assert.
 */
package com.zenrotec.nf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Transfer check-in (FrmCheckInTransferencia) through NotaSRVService. Branch 2 sent to branch 1
 * (the seed's) a transfer note (CD_NF 500, nr 1500: products 101 x10, 102 x5) and the note of a
 * resupply (CD_CTR 77, its note CD_NF 501, nr 1501: products 102 x4, 103 x6).
 */
class CheckInTransferenciaTest {

    /**
     * A new fixture is made for every test and closed in encerrar; consultar opens its connections
     * from this fixture's DataSource.
     */
    private ServerTestSupport servidor;
    private NotaSRVServiceImpl service;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        service = servidor.getNotaService();
        // Note 500 has no order and stands alone. Note 501 is tied to resupply 77 through order
        // 900 on both the resupply and the note. Product 103 has no barcode.
        servidor.executar(
                "INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT) VALUES (1, 2, 'LOJA 2')",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 101, 'ARROZ'), (1, 102, 'FEIJAO'), (1, 103, 'ACUCAR')",
                "INSERT INTO EST_PROD_CD_BARRA (CD_EMP, CD_PROD, CD_BARRA) VALUES (1, 101, '7890000001011'), (1, 102, '7890000001028')",
                "INSERT INTO EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, NF_NF, CD_NF_SERIE, CD_PED, DT_EMI_NF, STS_NF) VALUES (1, 2, 500, 1500, 1, 0, DATE '2024-05-02', 0)",
                "INSERT INTO EST_NF_SAI_PRC_FILIAL (CD_EMP, CD_FILIAL, CD_NF, CD_FILIAL_DEST) VALUES (1, 2, 500, 1)",
                "INSERT INTO EST_NF_SAI_IT (CD_EMP, CD_FILIAL, CD_NF, CD_IT, CD_PROD, QT_IT) VALUES (1, 2, 500, 1, 101, 10), (1, 2, 500, 2, 102, 5)",
                "INSERT INTO EST_PROD_TRANSF (CD_EMP, CD_FILIAL, CD_CTR, CD_FIL_DEST) VALUES (1, 2, 77, 1)",
                "INSERT INTO EST_PROD_TRANSF_IT (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_AT) VALUES (1, 2, 77, 102, 4), (1, 2, 77, 103, 6)",
                "INSERT INTO EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED, DT_EMI_PED, STS_PED) VALUES (1, 2, 900, DATE '2024-05-01', 0)",
                "INSERT INTO EST_PROD_TRANSF_PED_VD (CD_EMP, CD_FILIAL, CD_CTR, CD_PED) VALUES (1, 2, 77, 900)",
                "INSERT INTO EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, NF_NF, CD_NF_SERIE, CD_PED, DT_EMI_NF, STS_NF) VALUES (1, 2, 501, 1501, 1, 900, DATE '2024-05-03', 0)",
                "INSERT INTO EST_NF_SAI_PRC_FILIAL (CD_EMP, CD_FILIAL, CD_NF, CD_FILIAL_DEST) VALUES (1, 2, 501, 1)",
                "INSERT INTO EST_NF_SAI_IT (CD_EMP, CD_FILIAL, CD_NF, CD_IT, CD_PROD, QT_IT) VALUES (1, 2, 501, 1, 102, 4), (1, 2, 501, 2, 103, 6)",
                "INSERT INTO EST_NF_SAI_PED_VD (CD_EMP, CD_FILIAL, CD_NF, CD_PED) VALUES (1, 2, 501, 900)");
    }

    @AfterEach
    void encerrar() {
        servidor.close();
    }

    @Test
    void checkInDeNotaDeTransferenciaComoATela() throws Exception {
        // the list of branch 1: the note and the resupply's note (cdCtr 77)
        List<PendenciaEntrada> pendencias = service.getPendenciaEntrada(1);
        // The plain note comes first with control 0, then the resupply's note carrying control 77.
        assertEquals(2, pendencias.size());
        assertEquals(0, pendencias.get(0).getCdCtr());
        assertEquals(77, pendencias.get(1).getCdCtr());
        PendenciaEntrada linha = pendencias.get(0);
        assertEquals("LOJA 2", linha.getNmFantOrig());

        // The header reports the printed note number 1500 (NF_NF) rather than the internal CD_NF
        // 500.
        PendenciaEntrada dados = service.getDadosNotaCheckInTransf(linha);
        assertEquals(1500, dados.getNrDoc());
        assertEquals(0, dados.getCdCtr());

        // With tpDoc 0 the number is the printed note number; each item returned carries the
        // internal CD_NF 500 in cdCtr.
        List<CheckOutItem> itens = service.getNotaFiscalTrans(documento(0, 1500));
        assertEquals(2, itens.size());
        assertEquals(500, itens.get(0).getCdCtr());
        assertTrue(itens.get(0).getProdutoCdBarra().contains(new ProdutoCdBarra("7890000001011")));

        // counting: product 101 complete, 102 short by one
        assertTrue(service.addCheckinTransfTemp(contagem(0, 500, 101, 10)));
        assertTrue(service.addCheckinTransfTemp(contagem(0, 500, 102, 4)));
        // A product of 0 asks for every temporary count of the document, here two.
        assertEquals(2, service.getProdCheckTempTransf(contagem(0, 500, 0, 0)).size());

        // F2 with divergence: the header and the counted quantities are stored
        PendenciaEntrada gravar = contagem(0, 500, 0, 0);
        gravar.setCdUsu(1);
        // Divergence true is stored as CHECKIN_DIVERGENCIA 1, as the row check below shows.
        gravar.setDiferenca(true);
        itens.get(0).setCheckIn(10);
        itens.get(1).setCheckIn(4);
        gravar.setCheckOutItens(itens);
        assertTrue(service.GravarNotaFiscalTransf(Collections.singletonList(gravar), 0));

        assertEquals("1|1", linha("SELECT CD_USU, CHECKIN_DIVERGENCIA FROM EST_NF_SAI_CHECKIN_ENTRADA WHERE CD_FILIAL = 2 AND CD_NF = 500"));
        // The counted quantities come back as strings with three decimals, e.g. "4.000", because
        // consultar reads each column with getString.
        assertEquals("[101|10.000, 102|4.000]", linhas("SELECT CD_PROD, QT_IT_CHECK FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL WHERE CD_FILIAL = 2 AND CD_NF = 500 ORDER BY CD_PROD"));
        // reopened, the note shows as validated by user 1; a second save is refused
        assertEquals(1, service.getNotaFiscalTrans(documento(0, 1500)).get(0).getValidou());
        assertThrows(RetornoException.class, () -> service.GravarNotaFiscalTransf(Collections.singletonList(gravar), 0));
    }

    @Test
    void contagemTemporariaESubstituidaNaoSomada() throws Exception {
        // the screen sends the running total of the product: 1, then 3
        service.addCheckinTransfTemp(contagem(0, 500, 101, 1));
        // The second total replaces the first, so one row with 3.0 remains, not 4.
        service.addCheckinTransfTemp(contagem(0, 500, 101, 3));

        List<CheckOutItem> checados = service.getProdCheckTempTransf(contagem(0, 500, 0, 0));
        assertEquals(1, checados.size());
        assertEquals(3.0, checados.get(0).getCheckIn());

        // Zeroing removes the product's temporary row altogether, so the list for the document
        // becomes empty.
        assertTrue(service.zerarCheckInItemTransfTemp(contagem(0, 500, 101, 0)));
        assertTrue(service.getProdCheckTempTransf(contagem(0, 500, 0, 0)).isEmpty());
    }

    @Test
    void tpDocEscolheNotaRessuprimentoOuPedidoWms() throws Exception {
        // This links WMS order 3000 to resupply 77, so that tpDoc 2 can reach it.
        servidor.executar("INSERT INTO EST_PROD_TRANSF_EST_WMS_SAI (CD_EMP, CD_FILIAL, CD_PED_WMS, CD_CTR) VALUES (1, 2, 3000, 77)");

        // Each entry reads product/quantity/control.
        assertEquals("[101/10/500, 102/5/500]", resumo(service.getNotaFiscalTrans(documento(0, 1500))));
        // 1: nrDoc is the resupply's CD_CTR; 2: nrDoc is the WMS order behind it
        assertEquals("[103/6/77, 102/4/77]", resumo(service.getNotaFiscalTrans(documento(1, 77))));
        assertEquals("[103/6/77, 102/4/77]", resumo(service.getNotaFiscalTrans(documento(2, 3000))));

        // temporary counts of a resupply are kept apart from those of a note
        service.addCheckinTransfTemp(contagem(1, 77, 102, 2));
        // Temporary counts are keyed by tpDoc as well: the same control 77 under tpDoc 0 finds
        // nothing.
        assertEquals(1, service.getProdCheckTempTransf(contagem(1, 77, 0, 0)).size());
        assertTrue(service.getProdCheckTempTransf(contagem(0, 77, 0, 0)).isEmpty());
    }

    @Test
    void ressuprimentoGravaCheckInPorNotaEItensPorControle() throws Exception {
        List<CheckOutItem> itens = service.getNotaFiscalTrans(documento(1, 77));
        // Every item is written to the temporary table at its full quantity, under the resupply's
        // control 77 rather than under a note.
        assertTrue(service.checkInTransfTodosProd(itens, contagem(1, 77, 0, 0)));
        assertEquals("[102|4.000, 103|6.000]", linhas("SELECT CD_PROD, QT_IT_CHECK FROM EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP WHERE CD_FILIAL = 2 AND CD_CTR = 77 ORDER BY CD_PROD"));

        // as the screen saves a resupply: its notes, then the items
        PendenciaEntrada ressuprimento = contagem(1, 77, 0, 0);
        List<PendenciaEntrada> notas = service.getNotasRessuprimento(ressuprimento);
        assertEquals(1, notas.size());
        // The note comes back with its CD_NF 501 in cdCtr.
        assertEquals(501, notas.get(0).getCdCtr());
        notas.get(0).setCdUsu(1);
        notas.get(0).setTpDoc(1);
        assertTrue(service.GravarNotaFiscalTransf(notas, 1));
        ressuprimento.setCheckOutItens(itens);
        assertTrue(service.addProdutosCheckInTransf(ressuprimento));

        assertEquals("1|0", linha("SELECT CD_USU, CHECKIN_DIVERGENCIA FROM EST_NF_SAI_CHECKIN_ENTRADA WHERE CD_FILIAL = 2 AND CD_NF = 501"));
        assertEquals("[102|4.000, 103|6.000]", linhas("SELECT CD_PROD, QT_IT_CHECK FROM EST_PROD_TRANSF_CHECKIN_ENTRADA WHERE CD_FILIAL = 2 AND CD_CTR = 77 ORDER BY CD_PROD"));
        // Resupply items are stored per control in EST_PROD_TRANSF_CHECKIN_ENTRADA, so the
        // per-note table gets no rows here, unlike the plain-note save above.
        assertEquals("0", linha("SELECT COUNT(*) FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL"));
    }

    @Test
    void produtoPorCodigoDeBarrasOuCodigo() throws Exception {
        assertEquals(102, service.getProdutoByCdBarra("7890000001028").getCdProd());
        // An unknown barcode gives null, while an unknown product code (below) throws instead.
        assertNull(service.getProdutoByCdBarra("7890000009999"));

        CheckOutItem porCodigo = new CheckOutItem();
        porCodigo.setCdProd(103);
        assertEquals("ACUCAR", service.getProdutoByCdProd(porCodigo).getDsProd());
        CheckOutItem inexistente = new CheckOutItem();
        inexistente.setCdProd(999);
        assertThrows(RetornoException.class, () -> service.getProdutoByCdProd(inexistente));
    }

    /** What the screen sends to getNotaFiscalTrans: origin 2, session branch 1, series 1. */
    private static PendenciaEntrada documento(int tpDoc, int nrDoc) {
        PendenciaEntrada pe = new PendenciaEntrada();
        pe.setCdFilialOrg(2);
        pe.setCdFilialLogada(1);
        pe.setTpDoc(tpDoc);
        pe.setNrDoc(nrDoc);
        pe.getSerieNotaFiscal().setCdNfSerie(1);
        return pe;
    }

    /** What the screen sends with a scan: cdCtr of the document's items and the product's total. */
    private static PendenciaEntrada contagem(int tpDoc, int cdCtr, int cdProd, double total) {
        // The nrDoc is left at 0 and cdCtr carries the document's key; product 0 with total 0 is
        // used to ask about the whole document.
        PendenciaEntrada pe = documento(tpDoc, 0);
        pe.setCdCtr(cdCtr);
        CheckOutItem item = new CheckOutItem();
        item.setCdProd(cdProd);
        item.setCheckIn(total);
        pe.setCheckOutItem(item);
        return pe;
    }

    private static String resumo(List<CheckOutItem> itens) {
        List<String> partes = new ArrayList<String>();
        for (CheckOutItem item : itens) {
            partes.add(item.getCdProd() + "/" + item.getQtProd() + "/" + item.getCdCtr());
        }
        return partes.toString();
    }

    private String linha(String sql) throws Exception {
        List<String> linhas = consultar(sql);
        // Returns null when the query yields no row; otherwise it returns the first row only.
        return linhas.isEmpty() ? null : linhas.get(0);
    }

    private String linhas(String sql) throws Exception {
        return consultar(sql).toString();
    }

    /** Each row as its columns joined by '|'. */
    private List<String> consultar(String sql) throws Exception {
        List<String> linhas = new ArrayList<String>();
        try (Connection con = servidor.getDataSource().getConnection();
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder linha = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Columns are read as strings, so a SQL null shows as "null" and numbers
                    // appear in the driver's format.
                    linha.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                linhas.add(linha.toString());
            }
        }
        return linhas;
    }
}
