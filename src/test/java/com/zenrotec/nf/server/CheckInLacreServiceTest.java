/*
 * These tests check the receiving side of a seal and volume check-in, one fresh server per test.
 * The flow runs in three steps: the pending minuta is loaded, scans go into the temporary check-in
 * tables, and the check-in is then saved, either for one resupply at a time or for the whole
 * minuta in a block. Results are checked in two ways: through values the service returns, and
 * through rows counted with plain SQL on the server's own DataSource. The tests build on each
 * other in a set order, because each service call reads what an earlier call or a seed row wrote.
 */
package com.zenrotec.nf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoRessuprimento;
import br.zenrotec.nfe.entidades.CheckInLacreLista;
import br.zenrotec.nfe.entidades.Ressuprimento;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Seal and volume check-in (FrmCheckInLacre, FrmCheckInLacreLista, FrmCheckInItensVolume) through
 * NotaSRVService. Branch 2 sends branch 1 (the seed's) minuta 500 with two resupplies: 101 in
 * volumes 1001 (prod 10 x5, 11 x3), 1002 (12 x2, 13 x1, 14 x4) and 1003 (14 x10); 102, a
 * cross-docking one, in volume 2001 (10 x2, 11 x2). Each resupply has one note (7001, 7002).
 */
class CheckInLacreServiceTest {

    /**
     * Started in iniciar and closed in encerrar, so each test sees only the seed rows plus what it
     * writes itself; it supplies both the service and the connections used by contar.
     */
    private ServerTestSupport servidor;
    private NotaSRVServiceImpl service;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        service = servidor.getNotaService();
        // Two seed details drive the asserts: TP_TRANSF 4 on control 102 is the one that comes
        // back as cross-docking, and product 12, flagged only as ANTIBIOTICO, is later expected to
        // read as controlled.
        servidor.executar(
                "INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT) VALUES (1, 2, 'CD CENTRAL')",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD, FLAG_PRODUTO_CONTROLADO, ANTIBIOTICO) VALUES (1, 10, 'DIPIRONA', 0, 0), "
                        + "(1, 11, 'SORO', 0, 0), (1, 12, 'AMOXICILINA', 0, 1), (1, 13, 'CLONAZEPAM', 1, 0), (1, 14, 'GAZE', 0, 0)",
                "INSERT INTO EST_PROD_TRANSF (CD_EMP, CD_FILIAL, CD_CTR, CD_FIL_DEST, TP_TRANSF) VALUES (1, 2, 101, 1, 0), (1, 2, 102, 1, 4)",
                "INSERT INTO EST_PROD_TRANSF_PED_VD (CD_EMP, CD_FILIAL, CD_CTR, CD_PED) VALUES (1, 2, 101, 9001), (1, 2, 102, 9002)",
                "INSERT INTO EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, NF_NF, CD_NF_SERIE, RZ_EMITENTE) VALUES (1, 2, 7001, 15001, 1, 'CD CENTRAL'), (1, 2, 7002, 15002, 1, 'CD CENTRAL')",
                "INSERT INTO EST_NF_SAI_PED_VD (CD_EMP, CD_FILIAL, CD_NF, CD_PED) VALUES (1, 2, 7001, 9001), (1, 2, 7002, 9002)",
                "INSERT INTO EST_NF_SAI_PENDENCIA (CD_EMP, CD_FILIAL, CD_NF, CD_FILIAL_DEST) VALUES (1, 2, 7001, 1), (1, 2, 7002, 1)",
                "INSERT INTO EST_PROD_TRANSF_MINUTA_ENTREGA_CPL (CD_EMP, CD_FILIAL, CD_CTR_MINUTA, CD_CTR) VALUES (1, 2, 500, 101), (1, 2, 500, 102)",
                "INSERT INTO EST_PROD_TRANSF_LACRE (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE, NR_LACRE, NR_VOLUME, TP_VOLUME) VALUES "
                        + "(1, 2, 101, 1, 'L1001', 1001, 0), (1, 2, 101, 2, 'L1002', 1002, 0), (1, 2, 101, 3, 'L1003', 1003, 0), (1, 2, 102, 1, 'L2001', 2001, 0)",
                "INSERT INTO EST_PROD_TRANSF_LACRE_IT (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE, NR_VOLUME, CD_PROD, QTDE_ITEM) VALUES "
                        + "(1, 2, 101, 1, 1001, 10, 5), (1, 2, 101, 1, 1001, 11, 3), "
                        + "(1, 2, 101, 2, 1002, 12, 2), (1, 2, 101, 2, 1002, 13, 1), (1, 2, 101, 2, 1002, 14, 4), "
                        + "(1, 2, 101, 3, 1003, 14, 10), (1, 2, 102, 1, 2001, 10, 2), (1, 2, 102, 1, 2001, 11, 2)");
    }

    @AfterEach
    void encerrar() {
        servidor.close();
    }

    /** FrmCheckInLacre: load the minuta, scan volumes, F2 saves the volumes' check-in. */
    @Test
    void checkInDosVolumesDaMinuta() throws Exception {
        // The arguments are the minuta and the receiving branch; the asserts below rely on
        // resupply 101 coming before 102.
        List<PendenciaEntrada> pendencias = service.buscaNotaTransfMinuta(500, 1);
        assertEquals(2, pendencias.size());
        PendenciaEntrada r101 = pendencias.get(0);
        assertEquals(101, r101.getCdCtr());
        assertEquals(2, r101.getCdFilialOrg());
        assertEquals(3, r101.getVolumes().size());
        assertFalse(r101.isValidou());
        assertEquals(ETipoRessuprimento.DESOVA_CROSSDOCKING, pendencias.get(1).getTipoRessuprimento());

        // scanning: volume 1001 twice keeps one row; 1003 stays unchecked
        for (Volume v : volumes(pendencias, 1001, 1001, 1002, 2001)) {
            // The call returns true even for the repeated 1001, and the temporary table still ends
            // with one row per distinct volume: 1001, 1002 and 2001, three in all.
            assertTrue(service.addCheckinLacreTemp(v));
            // The flag is set on the same Volume objects that sit inside pendencias, so the save
            // at GravarNotaLacreTransf sees which volumes were scanned.
            v.setCheckInVolume(true);
        }
        assertEquals(3, contar("SELECT COUNT(*) FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA_TMP"));
        // A fresh load reads the temporary rows back, so volume 1001, the first of 101, already
        // shows as checked before any save.
        assertTrue(service.buscaNotaTransfMinuta(500, 1).get(0).getVolumes().get(0).isCheckInVolume());

        for (PendenciaEntrada pe : pendencias) {
            // The user code set here is the CD_USU that the count below filters on.
            pe.setCdUsu(1);
        }
        assertTrue(service.GravarNotaLacreTransf(pendencias));
        // Three scanned volumes give three check-in rows; the unscanned 1003 is instead recorded
        // once as not checked in, as the next assert shows.
        assertEquals(3, contar("SELECT COUNT(*) FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA WHERE CD_USU = 1"));
        assertEquals(1, contar("SELECT COUNT(*) FROM EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA WHERE CD_CTR = 101 AND CD_LACRE = 3 AND NR_VOLUME = 1003"));
        assertTrue(service.buscaNotaTransfMinuta(500, 1).get(0).isValidou());
    }

    /**
     * The minuta's products per resupply: the saved item count of a volume when there is one,
     * the whole quantity of a checked volume, nothing of an unchecked one.
     */
    @Test
    void produtosDaMinutaContamOQueChegou() throws Exception {
        // Volumes 1001 and 1002 are marked as arrived, 1003 is not, and only product 12 in 1002
        // has a saved item count, of 1.
        servidor.executar(
                "INSERT INTO EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE, NR_VOLUME, CD_USU) VALUES (1, 2, 101, 1, 1001, 1), (1, 2, 101, 2, 1002, 1)",
                "INSERT INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) VALUES (1, 2, 101, 12, 1, 1002, 2)");
        PendenciaEntrada r101 = service.buscaNotaTransfMinuta(500, 1).get(0);

        List<CheckOutItem> itens = service.getProdutosChekInMinuta(r101).getCheckOutItens();
        // Five products, because product 14 is merged across volumes 1002 and 1003.
        assertEquals(5, itens.size());
        assertEquals(2, itens.get(0).getCdFilial());
        assertEquals(101, itens.get(0).getCdCtr());
        // Each entry reads expected/counted. Trace: 10 and 11 come from the checked volume 1001 in
        // full (5/5, 3/3); 12 takes its saved count (2/1); 13 has no saved count, so it takes its
        // whole quantity (1/1); 14 totals 4+10=14 but only the 4 in the checked 1002 counts, since
        // 1003 is unchecked.
        assertEquals("5/5 3/3 2/1 1/1 14/4", quantidades(itens));

        // An unknown resupply makes the lookup fail with RetornoException rather than return an
        // empty list.
        r101.setCdCtr(999);
        assertThrows(RetornoException.class, () -> service.getProdutosChekInMinuta(r101));
    }

    /** FrmCheckInItensVolume: counts of one volume, replaced per scan, zeroed, then saved. */
    @Test
    void checkInDosItensDoVolume() throws Exception {
        Volume v1002 = volumes(service.buscaNotaTransfMinuta(500, 1), 1002).get(0);

        // Volume 1002 holds products 12, 13 and 14; AMOXICILINA comes first and GAZE third.
        List<CheckOutItem> itens = service.getProdCheckLacreTemp(v1002);
        assertEquals(3, itens.size());
        CheckOutItem amox = itens.get(0);
        assertEquals("AMOXICILINA", amox.getDsProd());
        assertEquals(101, amox.getCdCtr());
        assertTrue(amox.isProdutoControlado());
        assertFalse(itens.get(2).isProdutoControlado());

        // the screen sends the running total: 1, then 2
        assertTrue(service.addCheckinItensVolumeTemp(v1002, contado(amox, 1)));
        assertTrue(service.addCheckinItensVolumeTemp(v1002, contado(amox, 2)));
        assertTrue(service.addCheckinItensVolumeTemp(v1002, contado(itens.get(1), 1)));
        // Two temporary rows remain, one for AMOXICILINA and one for the second item.
        assertEquals(2, contar("SELECT COUNT(*) FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP"));
        assertEquals(2.0, service.getProdCheckLacreTemp(v1002).get(0).getCheckIn());

        // Zeroing leaves the product readable with a count of 0.0 instead of dropping it from the
        // list.
        assertTrue(service.zerarCheckinItensVolumeTemp(v1002, amox));
        assertEquals(0.0, service.getProdCheckLacreTemp(v1002).get(0).getCheckIn());

        // F2: the items as the minuta brought them (no cdCtr), counted
        List<CheckOutItem> contados = new ArrayList<CheckOutItem>();
        for (CheckOutItem item : itens) {
            // Every item is counted at its full quantity, and cdCtr is cleared, so the save has to
            // take the control from the PendenciaEntrada.
            CheckOutItem c = contado(item, item.getQtProd());
            c.setCdCtr(0);
            contados.add(c);
        }
        v1002.setCheckOutItens(contados);
        // Control 101 and origin branch 2 come from this wrapper; the asserts below find the rows
        // under CD_CTR 101 even though the items carry no control.
        PendenciaEntrada pe = new PendenciaEntrada();
        pe.setCdCtr(101);
        pe.setCdFilialOrg(2);
        pe.addVolume(v1002);
        // another resupply's saved count under the same seal code, volume and product stays
        servidor.executar("INSERT INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) VALUES (1, 2, 103, 14, 7, 1002, 2)");
        assertTrue(service.addProdutosCheckInVolume(Collections.singletonList(pe)));
        // A second save still leaves three rows for this control, seal and volume, so saving
        // replaces those rows instead of appending to them.
        assertTrue(service.addProdutosCheckInVolume(Collections.singletonList(pe)));
        assertEquals(3, contar("SELECT COUNT(*) FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA WHERE CD_CTR = 101 AND CD_FILIAL = 2 AND NR_VOLUME = 1002 AND CD_LACRE = 2"));
        assertEquals(4, contar("SELECT QTDE_ITEM FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA WHERE CD_PROD = 14 AND CD_CTR = 101"));
        // The row of control 103 keeps its 7, so the replacement is scoped by control as well as
        // by seal, volume and product.
        assertEquals(7, contar("SELECT QTDE_ITEM FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA WHERE CD_PROD = 14 AND CD_CTR = 103"));
    }

    /** FrmCheckInLacreLista: pending minutas, their resupplies, items of cross-docking, block save. */
    @Test
    void checkInDaMinutaEmBloco() throws Exception {
        // Branch 1 has one pending minuta; its origin is the branch-2 name from PRC_FILIAL, and
        // its 4 volumes are the three of 101 plus the one of 102.
        List<CheckInLacreLista> minutas = service.buscaNotaTransfMinutaPendentes(1);
        assertEquals(1, minutas.size());
        assertEquals(500, minutas.get(0).getCdMinuta());
        assertEquals("CD CENTRAL", minutas.get(0).getOrigem());
        assertEquals(4, minutas.get(0).getQtdeVolume());

        List<Ressuprimento> ressuprimentos = service.buscaNotaTransfMinutaPendentesRessuprimento(1, 500);
        // Four rows come back for two resupplies; the first carries control 101 and the last
        // carries note 15002, which belongs to 102.
        assertEquals(4, ressuprimentos.size());
        assertEquals(101, ressuprimentos.get(0).getCdRessuprimento());
        assertEquals(15002, ressuprimentos.get(3).getNrFiscal());

        List<PendenciaEntrada> pendencias = service.buscaNotaTransfMinuta(500, 1);
        // For the cross-docking resupply this returns its single volume 2001 with that volume's
        // two products filled in.
        Collection<Volume> cross = service.buscaNotaTransfMinutaItens(pendencias.get(1));
        assertEquals(1, cross.size());
        assertEquals(2, cross.iterator().next().getCheckOutItens().size());

        for (PendenciaEntrada pe : pendencias) {
            pe.setCdUsu(1);
            pe.setTpDoc(1);
            // With diferenca false the saved note rows carry CHECKIN_DIVERGENCIA 0, which the
            // check below filters on.
            pe.setDiferenca(false);
            for (Volume v : pe.getVolumes()) {
                v.setCheckInVolume(true);
            }
        }
        assertTrue(service.gravarNotaLacreTransfBloco(pendencias));
        assertEquals(4, contar("SELECT COUNT(*) FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA"));
        assertEquals(2, contar("SELECT COUNT(*) FROM EST_NF_SAI_CHECKIN_ENTRADA WHERE CD_FILIAL = 2 AND CD_NF IN (7001, 7002) AND CHECKIN_DIVERGENCIA = 0 AND CD_USU = 1"));
        // Product 14 of 101 sums to 14 across both volumes (4 in 1002 plus 10 in 1003), because
        // all volumes were marked as checked.
        assertEquals(14, contar("SELECT QT_IT_CHECK FROM EST_PROD_TRANSF_CHECKIN_ENTRADA WHERE CD_FILIAL = 2 AND CD_CTR = 101 AND CD_PROD = 14"));
        assertEquals(2, contar("SELECT QT_IT_CHECK FROM EST_PROD_TRANSF_CHECKIN_ENTRADA WHERE CD_FILIAL = 2 AND CD_CTR = 102 AND CD_PROD = 10"));
        // Once saved, the minuta no longer appears as pending for branch 1.
        assertTrue(service.buscaNotaTransfMinutaPendentes(1).isEmpty());
    }

    /** A note already checked in refuses the block, and nothing of it stays. */
    @Test
    void blocoRecusadoQuandoANotaJaTemCheckIn() throws Exception {
        // This seed row marks note 7002 (resupply 102) as already checked in before the block save
        // runs.
        servidor.executar("INSERT INTO EST_NF_SAI_CHECKIN_ENTRADA (CD_EMP, CD_FILIAL, CD_NF, CD_USU) VALUES (1, 2, 7002, 1)");
        List<PendenciaEntrada> pendencias = service.buscaNotaTransfMinuta(500, 1);
        for (PendenciaEntrada pe : pendencias) {
            pe.setCdUsu(1);
        }
        assertThrows(RetornoException.class, () -> service.gravarNotaLacreTransfBloco(pendencias));
        // Neither the not-checked table nor the note check-in table gains rows, so nothing of note
        // 7001 is written when 7002 is refused.
        assertEquals(0, contar("SELECT COUNT(*) FROM EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA"));
        assertEquals(1, contar("SELECT COUNT(*) FROM EST_NF_SAI_CHECKIN_ENTRADA"));
    }

    /**
     * Results follow the order of numeros, and a repeated number yields the same Volume object
     * twice. The objects come out of pendencias itself, so flags set on them change pendencias
     * too.
     */
    private static List<Volume> volumes(List<PendenciaEntrada> pendencias, int... numeros) {
        List<Volume> volumes = new ArrayList<Volume>();
        for (int numero : numeros) {
            for (PendenciaEntrada pe : pendencias) {
                for (Volume v : pe.getVolumes()) {
                    if (v.getNumeroVolume() == numero) {
                        volumes.add(v);
                    }
                }
            }
        }
        return volumes;
    }

    /**
     * Only product, description, control and expected quantity are copied, plus the given count;
     * other fields such as the controlled flag keep their defaults.
     */
    private static CheckOutItem contado(CheckOutItem item, double quantidade) {
        CheckOutItem c = new CheckOutItem();
        c.setCdProd(item.getCdProd());
        c.setDsProd(item.getDsProd());
        c.setCdCtr(item.getCdCtr());
        c.setQtProd(item.getQtProd());
        c.setCheckIn(quantidade);
        return c;
    }

    private static String quantidades(List<CheckOutItem> itens) {
        StringBuilder s = new StringBuilder();
        for (CheckOutItem item : itens) {
            // Builds expected/counted pairs joined by spaces, with the count cut to an int, e.g.
            // "2/1".
            s.append(s.length() == 0 ? "" : " ").append(item.getQtProd()).append('/').append((int) item.getCheckIn());
        }
        return s.toString();
    }

    /**
     * Returns column 1 of the first row; it is used for COUNT(*) and also for single quantities,
     * and the read fails if the query returns no row.
     */
    private int contar(String sql) throws Exception {
        try (Connection con = servidor.getDataSource().getConnection();
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
