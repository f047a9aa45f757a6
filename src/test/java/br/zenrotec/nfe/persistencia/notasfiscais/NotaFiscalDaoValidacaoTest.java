/*
 * Runs NotaFiscalDao.addNotaFiscal against an in-memory H2 database built from the Tabelas DDL.
 * Each test builds one item, wraps it with nota into a note of company 1, branch 3 and movement
 * operation 7, and expects the call to return false. It also expects a given catalogue error under
 * the note's hashErro key in the static RegistryErro store. That key is cleared in a finally
 * block, so the errors of one test never reach the next.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfel.core.registries.RegistryErro;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The checks addNotaFiscal runs before it writes a note. */
class NotaFiscalDaoValidacaoTest {

    @Test
    void itemTotalOffByOneCentIsFlagged() throws Exception {
        // The branches are not in PRC_FILIAL, so the people are not found and nothing is written.
        try (BancoH2 banco = new BancoH2(Tabelas.GLB_MOV_OP, Tabelas.GLB_CID, Tabelas.PRC_FILIAL, Tabelas.PRC_EMP_CONFIG,
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG) VALUES (7, 'TRANSF', 0, 1, 2)")) {
            // The item's arithmetic is 3 × 3.33 = 9.99. Its own total and the note's total (set in
            // nota) are both 10.00, so the two differ by exactly one cent.
            NotaFiscalItem item = new NotaFiscalItem(10);
            item.setQtIt(new BigDecimal("3"));
            item.setVlrIt(new BigDecimal("3.33"));
            item.setVlrTotalProd(new BigDecimal("10.00"));
            NotaFiscal nf = nota(item);

            try {
                // The lambda passed to assertTrue only runs when the check fails. It then joins
                // every recorded message into the failure text, so a failure shows which other
                // errors were raised instead.
                assertFalse(new NotaFiscalDao(banco).addNotaFiscal(nf));
                assertTrue(RegistryErro.getErros(nf.getHashErro()).stream().map(Erro::getCatalogoError)
                        .collect(Collectors.toList()).contains(ECatalogoError.PRODUTO_VLR_TOT_IT_DIVER_TOT_PEDIDO),
                        () -> RegistryErro.getErros(nf.getHashErro()).stream().map(Erro::getMensagem).collect(Collectors.joining("\n")));
            } finally {
                // This runs even when an assertion throws. Without it, errors under this note's
                // key would stay in the static store.
                RegistryErro.remove(nf.getHashErro());
            }
        }
    }

    @Test
    void lotThatExpiredBeforeTheMinimumValidityIsFlagged() throws Exception {
        // Lots must stay valid QTDE_DIAS_MINIMA_VALIDADE_LOTE days past today: 30 refuses one that
        // expired 10 days ago.
        try (BancoH2 banco = new BancoH2(Tabelas.GLB_MOV_OP, Tabelas.GLB_CID, Tabelas.PRC_FILIAL, Tabelas.PRC_EMP_CONFIG,
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG) VALUES (7, 'TRANSF', 0, 1, 2)",
                "INSERT INTO PRC_EMP_CONFIG VALUES (1, 'VALIDA_DIAS_DE_VALIDADE_DE_LOTE', '1'), (1, 'QTDE_DIAS_MINIMA_VALIDADE_LOTE', '30')")) {
            // Here 2 × 5.00 = 10.00, which matches both the item total and the note total. That
            // keeps the value checks satisfied, so the assertion is about the lot.
            NotaFiscalItem item = new NotaFiscalItem(10);
            item.setQtIt(new BigDecimal("2"));
            item.setVlrIt(new BigDecimal("5.00"));
            item.setVlrTotalProd(new BigDecimal("10.00"));
            Lote lote = new Lote("L1");
            // The lot's quantity equals the item's quantity of 2. It was made a year ago and its
            // expiry date is already past.
            lote.setQuantidade(2);
            lote.setFabricacaoLote(dia(-365));
            lote.setValidadeLote(dia(-10));
            item.getLotes().add(lote);
            NotaFiscal nf = nota(item);

            try {
                assertFalse(new NotaFiscalDao(banco).addNotaFiscal(nf));
                assertTrue(RegistryErro.getErros(nf.getHashErro()).stream().map(Erro::getCatalogoError)
                        .collect(Collectors.toList()).contains(ECatalogoError.PRODUTO_LOTE_INVALIDO));
            } finally {
                RegistryErro.remove(nf.getHashErro());
            }
        }
    }

    /**
     * Returns the local midnight, in the system default zone, of today shifted by the given number
     * of days; a negative count goes back in time. For example, dia(-10) is 00:00 ten days before
     * today.
     */
    private static Date dia(int diasDeHoje) {
        return Date.from(LocalDate.now().plusDays(diasDeHoje).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Builds a note whose values line up with the GLB_MOV_OP row both tests insert: operation 7,
     * TP_MOV 1, DEST_ORIG 2. The credit value and the product total are both 10.00, the same as
     * each item's total. Issuer is person 2 and recipient is person 3, and each carries a CNPJ.
     */
    private static NotaFiscal nota(NotaFiscalItem item) {
        MovimentoOperacao mo = new MovimentoOperacao(7);
        mo.setTpMov(1);
        mo.setDestOrig(2);
        Pessoa emitente = new Pessoa(2);
        emitente.setCnpj("11222333000181");
        Pessoa destinatario = new Pessoa(3);
        destinatario.setCnpj("11444777000161");
        PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
        cnf.setVlrNf(new BigDecimal("10.00"));
        NotaFiscal nf = new NotaFiscal();
        // The identity hash gives each note object its own key in RegistryErro, so the tests read
        // and remove only their own errors.
        nf.setHashErro(System.identityHashCode(nf));
        nf.setCdEmp(1);
        nf.setCdFilial(3);
        nf.setMovimentoOperacao(mo);
        nf.setEmitente(emitente);
        nf.setDestinatario(destinatario);
        nf.setIcms(new Icms());
        nf.setCreditoNotaFiscal(cnf);
        nf.setVlrTotProd(new BigDecimal("10.00"));
        nf.getNotaFiscalItens().add(item);
        return nf;
    }
}
