/*
 * Tests ContaReceberPagarDao building instalments from the payment condition stored for a partner.
 * The setup gives supplier 55 condition 7, made of two 50 % parts due at 30 and 60 days, and gives
 * supplier 56 condition 0. gerarFaturas reads the condition through the given table and column
 * names and splits the note value. The first test expects the two instalments in instalment order
 * with the rounding remainder on the first. The other tests cover a partner without a condition
 * and percentages that do not add up to 100, which doGerarFatura refuses.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.notasfiscais.CondicaoPagamento;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Installments from a partner's payment condition. */
class ContaReceberPagarDaoTest {

    private BancoH2 banco;
    private ContaReceberPagarDao dao;

    @BeforeEach
    void iniciar() throws Exception {
        // Instalment 2 is inserted before instalment 1, so the expected order in the first test
        // has to come from the instalment number, not from insertion order.
        banco = new BancoH2(
                "CREATE TABLE PG_FORN (CD_FORN INT, CD_COND_PGTO INT)",
                "CREATE TABLE GLB_COND_PGTO_PARC (CD_EMP INT, CD_COND_PGTO INT, PARC INT, QTDE_DIAS INT, PERC_PARC DECIMAL(9,4))",
                "INSERT INTO PG_FORN VALUES (55, 7), (56, 0)",
                "INSERT INTO GLB_COND_PGTO_PARC VALUES (1, 7, 2, 60, 50), (1, 7, 1, 30, 50)");
        dao = new ContaReceberPagarDao(banco);
    }

    @AfterEach
    void encerrar() throws Exception {
        banco.close();
    }

    @Test
    void supplierConditionSplitsTheNoteWithTheRoundingOnTheFirstInstallment() throws Exception {
        NotaFiscal nf = notaEntrada(55);

        // Copied into a list because the returned Collection is read by index below.
        List<DebitoCredito> faturas = new ArrayList<>(dao.gerarFaturas(nf, "PG_FORN", "CD_FORN"));

        assertEquals(2, faturas.size());
        // 100.01 x 50 % = 50.005, and each part is 50.00; the leftover 0.01 goes to the first
        // instalment, giving 50.01 + 50.00 = 100.01.
        assertEquals(new BigDecimal("50.01"), faturas.get(0).getVlrDp());
        assertEquals(new BigDecimal("50.00"), faturas.get(1).getVlrDp());
        // Due date is the note's issue date plus the part's days, computed with the same Calendar
        // arithmetic the helper uses.
        assertEquals(dias(nf, 30), faturas.get(0).getDtVencto());
        assertEquals(dias(nf, 60), faturas.get(1).getDtVencto());
        assertEquals(55, faturas.get(1).getCodClienteOuFornecedor());
        // Title number is the note number 123, a dash and the instalment number padded to two
        // digits.
        assertEquals("123-02", faturas.get(1).getNrTit());
    }

    @Test
    void partnerWithoutConditionGivesNoInstallment() throws Exception {
        assertTrue(dao.gerarFaturas(notaEntrada(56), "PG_FORN", "CD_FORN").isEmpty());
    }

    @Test
    void percentagesNotAddingUpTo100AreRefused() {
        CondicaoPagamento metade = new CondicaoPagamento();
        metade.setParc(1);
        metade.setPercParc(new BigDecimal("50"));
        Collection<CondicaoPagamento> condicoes = List.of(metade);

        // A single part of 50 % leaves the total at 50, which is refused with a RetornoException
        // before any instalment is kept.
        assertThrows(RetornoException.class, () -> dao.doGerarFatura(notaEntrada(55), new BigDecimal("10"), condicoes));
    }

    private static NotaFiscal notaEntrada(int cdForn) {
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(3);
        MovimentoOperacao mo = new MovimentoOperacao();
        mo.setTpMovOpTransa(0);
        nf.setMovimentoOperacao(mo);
        nf.setEmitente(new Pessoa(cdForn));
        nf.setDestinatario(new Pessoa(3));
        PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
        cnf.setNrNf(123);
        cnf.setVlrNf(new BigDecimal("100.01"));
        // Time and milliseconds are zeroed so the expected due dates compare equal to the ones the
        // DAO computes.
        Calendar emissao = Calendar.getInstance();
        emissao.set(2024, Calendar.MARCH, 1, 0, 0, 0);
        emissao.set(Calendar.MILLISECOND, 0);
        cnf.setDtEmiNf(emissao.getTime());
        nf.setCreditoNotaFiscal(cnf);
        return nf;
    }

    private static java.util.Date dias(NotaFiscal nf, int dias) {
        Calendar c = Calendar.getInstance();
        c.setTime(nf.getCreditoNotaFiscal().getDtEmiNf());
        c.add(Calendar.DAY_OF_YEAR, dias);
        return c.getTime();
    }
}
