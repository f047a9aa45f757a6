/*
 * Runs the entry and exit note DAOs against an H2 database that iniciar rebuilds and encerrar
 * closes for every test. It has three tables: numbering control, incoming ICMS-ST credits with a
 * remaining balance, and outgoing debits taken from those credits. The numbering tests call
 * addContro and read the assigned number back from the note's credit object. The credit test first
 * prices each item with getCreditoIcmsSubstTributaria, then lets addDebitoSubsTrib write debits
 * and reduce balances. consultar turns query results into text for comparison.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Note numbering and the ICMS-ST credits taken by outgoing items. */
class NotaFiscalSaidaDaoTest {

    /**
     * A new database is opened per test, so no rows carry over between tests.
     */
    private BancoH2 banco;

    @BeforeEach
    void iniciar() throws Exception {
        banco = new BancoH2(
                "CREATE TABLE EST_NF_CONTRO (CD_EMP INT, CD_FILIAL INT, CD_NF_SERIE INT, NR_NF INT, TP_NOTA INT, CD_USU INT, DT_CAD DATETIME)",
                "CREATE TABLE EST_NF_ENT_IT_CRED_ICMS_ST (CD_EMP INT, CD_FILIAL INT, CD_NF INT, SEQ_ITEM INT, CD_PROD INT, QT_IT DECIMAL(15,4), "
                        + "QT_SALDO DECIMAL(15,4), VLR_BASE_ICMS_ST DECIMAL(15,6), VLR_ICMS_ST DECIMAL(15,6), DT_CAD DATETIME)",
                "CREATE TABLE EST_NF_SAI_IT_DEB_ICMS_ST (CD_EMP INT, CD_FILIAL INT, CD_NF INT, CD_IT INT, CD_PROD INT, CD_NF_ENT INT, SEQ_ITEM_ENT INT, "
                        + "QT_IT DECIMAL(15,4), VLR_BASE_ICMS_ST DECIMAL(15,6), VLR_ICMS_ST DECIMAL(15,6), DT_CAD DATETIME)");
    }

    @AfterEach
    void encerrar() throws Exception {
        banco.close();
    }

    @Test
    void incomingAndOutgoingNotesShareTheSeriesSequence() throws Exception {
        // A number of 0 leaves numbering to addContro. Both notes are company 1, branch 3, series
        // 1, so the assertions require the entry DAO and the exit DAO to draw from one sequence:
        // 1, then 2.
        NotaFiscal entrada = nota(0);
        NotaFiscal saida = nota(0);

        new NotaFiscalEntradaDao(banco).addContro(entrada);
        new NotaFiscalSaidaDao(banco).addContro(saida);

        assertEquals(1, entrada.getCreditoNotaFiscal().getNrNf());
        assertEquals(2, saida.getCreditoNotaFiscal().getNrNf());
    }

    @Test
    void aNumberAlreadyUsedInTheSeriesIsRefused() throws Exception {
        NotaFiscalSaidaDao dao = new NotaFiscalSaidaDao(banco);
        // An explicit number 7 is stored the first time. Asking for 7 again in the same series
        // must raise RetornoException.
        dao.addContro(nota(7));

        assertThrows(RetornoException.class, () -> dao.addContro(nota(7)));
    }

    @Test
    void itemsOfTheSameProductTakeTheCreditsOldestFirstWithoutTakingOneTwice() throws Exception {
        // The newer credit (note 20, 4 units) is inserted before the older one (note 10, 2 units).
        // This shows the order comes from DT_CAD, not from insertion order.
        banco.executar(
                "INSERT INTO EST_NF_ENT_IT_CRED_ICMS_ST VALUES (1, 3, 20, 1, 10, 4, 4, 10, 1.5, '2024-02-01')",
                "INSERT INTO EST_NF_ENT_IT_CRED_ICMS_ST VALUES (1, 3, 10, 1, 10, 2, 2, 10, 1.0, '2024-01-01')");
        NotaFiscalSaidaDao dao = new NotaFiscalSaidaDao(banco);
        NotaFiscal nf = nota(0);
        // Gives the outgoing note its code before debits are written against its items.
        nf.getCreditoNotaFiscal().setCdNf(99);
        // Both items are priced before any debit is written. Item 1 takes note 10's 2 units and 1
        // of note 20's; item 2 gets note 20's remaining 3. So the second lookup has to skip units
        // the first item already claimed, even though the table has not changed yet.
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            item.setCreditoIcmsST(dao.getCreditoIcmsSubstTributaria(item));
        }
        // 3 units of the oldest credit: 2 at 1.00 and 1 at 1.50
        assertEquals(0, new BigDecimal("3.50").compareTo(nf.getNotaFiscalItens().iterator().next().getTotalIcmsRetido()));

        dao.addDebitoSubsTrib(nf);

        // Balances after the debits: note 10 is 2 − 2 = 0, and note 20 is 4 − 1 − 3 = 0.
        assertEquals("10:0.0000 20:0.0000", saldos());
        // Each entry reads CD_IT:CD_NF_ENT:QT_IT; item 1 is split over two credit notes.
        assertEquals("1:10:2.0000 1:20:1.0000 2:20:3.0000", debitos());
    }

    /**
     * Two items, sequences 1 and 2, both of product 10 with 3 units each. Their 6 units exactly
     * consume the 2 + 4 credit units seeded in the credit test.
     */
    private NotaFiscal nota(int nrNf) {
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(3);
        nf.setCdNfSerie(1);
        nf.setMovimentoOperacao(new MovimentoOperacao());
        PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
        cnf.setNrNf(nrNf);
        nf.setCreditoNotaFiscal(cnf);
        List<NotaFiscalItem> itens = new ArrayList<>();
        for (int seq = 1; seq <= 2; seq++) {
            NotaFiscalItem item = new NotaFiscalItem();
            item.setCdEmp(1);
            item.setCdFilial(3);
            item.setSeqItem(seq);
            item.setCdProd(10);
            item.setQtIt(new BigDecimal("3"));
            itens.add(item);
        }
        nf.setNotaFiscalItens(itens);
        return nf;
    }

    private String saldos() throws Exception {
        return consultar("SELECT CD_NF, QT_SALDO FROM EST_NF_ENT_IT_CRED_ICMS_ST ORDER BY CD_NF");
    }

    private String debitos() throws Exception {
        return consultar("SELECT CD_IT, CD_NF_ENT, QT_IT FROM EST_NF_SAI_IT_DEB_ICMS_ST ORDER BY CD_IT, CD_NF_ENT");
    }

    /**
     * Joins rows with a space and columns with a colon, read as strings. A DECIMAL(15,4) value
     * therefore prints with four places, as in "0.0000", and an empty result gives "".
     */
    private String consultar(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Statement stmt = banco.getConexaoPrincipal().createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            int colunas = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                for (int i = 1; i <= colunas; i++) {
                    sb.append(i > 1 ? ":" : "").append(rs.getString(i));
                }
            }
        }
        return sb.toString();
    }
}
