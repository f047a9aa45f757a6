/*
 * Checks that ContaPagarDao.addPagamento moves instalment due dates when the company flag for
 * dating payables from the entry date is on. Each instalment is issued ten days ago and falls due
 * 30 or 60 days after issue. With the flag set, the expected due dates are 30 and 60 days from
 * today, so the interval is kept and the start point moves. Later steps of addPagamento fail on
 * absent tables, so the test ignores that exception and only reads the dates written back into the
 * instalments.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Payables of an entry note. */
class ContaPagarDaoTest {

    @Test
    void dueDatesFromEntryDateKeepEachInstalmentsInterval() throws Exception {
        // Company 1 has the flag set to '1'; the blocked due-date table exists but is empty, so no
        // date is pushed off a blocked day.
        try (BancoH2 banco = new BancoH2(
                "CREATE TABLE PRC_EMP_CONFIG (CD_EMP INT, CD_CHAVE VARCHAR(100), VALOR VARCHAR(100))",
                "CREATE TABLE PG_CRED_VENCTO_BLQ (DT_VENCTO DATETIME)",
                "INSERT INTO PRC_EMP_CONFIG VALUES (1, 'FLAG_GERAR_FINANCEIRO_APARTIR_DT_ENT', '1')")) {
            // Issued ten days ago, these fall due on today + 20 and today + 50; the expected today
            // + 30 and today + 60 show the dates were recomputed.
            DebitoCredito parc1 = fatura(1, 30);
            DebitoCredito parc2 = fatura(2, 60);
            DocumentoPagementoRecebimento doc = new DocumentoPagementoRecebimento();
            doc.setVlrNf(new BigDecimal("100.00"));
            Pagamento p = new Pagamento();
            p.setDocumentos(Collections.singletonList(doc));
            p.setFaturas(Arrays.asList(parc1, parc2));

            // Only RetornoException is absorbed; any other exception still fails the test.
            try {
                new ContaPagarDao(banco).addPagamento(p);
            } catch (RetornoException depoisDasFaturas) {
                // the steps after the due dates are validated use tables this test leaves out
            }

            LocalDate hoje = LocalDate.now();
            assertEquals(hoje.plusDays(30), dia(parc1.getDtVencto()));
            assertEquals(hoje.plusDays(60), dia(parc2.getDtVencto()));
        }
    }

    private static DebitoCredito fatura(int parc, int dias) {
        LocalDate emissao = LocalDate.now().minusDays(10);
        DebitoCredito dc = new DebitoCredito();
        dc.setCdEmp(1);
        dc.setCdFilial(1);
        dc.setParc(parc);
        dc.setCodClienteOuFornecedor(55);
        dc.setVlrDp(new BigDecimal("50.00"));
        dc.setDtEmis(Date.from(emissao.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        // Due dates carry a noon time, but dia() keeps only the calendar day, so the time plays no
        // part in the comparison.
        dc.setDtVencto(Date.from(emissao.plusDays(dias).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
        dc.setCob(EPagamentoFormaCobranca.BOLETO);
        dc.setNrTit("123-0" + parc);
        dc.setCdHist(1);
        return dc;
    }

    private static LocalDate dia(Date data) {
        return data.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
