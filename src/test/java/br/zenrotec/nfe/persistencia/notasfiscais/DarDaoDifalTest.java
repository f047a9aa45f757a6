/*
 * Checks the DIFAL that DarDao.addDare works out for each item of an outgoing interstate sale to a
 * consumer, keyed on the destination state. Company config lists MG and BA under the double-base
 * key and GO under the double-base-on-product key, so RJ takes the single base. Each test builds a
 * note for one state with items carrying the fixed origin and destination rates and runs addDare.
 * The DAR insert fails on H2, so the test keeps only that expected failure and then reads the
 * values left on the items.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DIFAL of an outgoing interstate sale to a consumer (DarDao.addDare), by the destination state's
 * base: single, double, double on the product value. Item: 1000.00, ICMS 12 % = 120.00 (origin),
 * 18 % in the destination, FECOP 2 %.
 */
public class DarDaoDifalTest {

    private BancoH2 banco;

    @BeforeEach
    void iniciar() throws SQLException {
        // RJ appears under neither key, which is what sends baseUnica down the single-base path.
        banco = new BancoH2(
                "CREATE TABLE PRC_EMP_CONFIG (CD_EMP INT, CD_CHAVE VARCHAR(100), VALOR VARCHAR(255))",
                "INSERT INTO PRC_EMP_CONFIG VALUES (1, 'DIFAL_UF_BASE_DUPLA', 'MG|BA'), (1, 'DIFAL_UF_BASE_DUPLA_CONV', 'GO')");
    }

    @AfterEach
    void encerrar() throws SQLException {
        banco.close();
    }

    /** 1000.00 x (18 % - 12 %) = 60.00; FECOP 1000.00 x 2 % = 20.00. Equal rates: no DIFAL. */
    @Test
    void baseUnica() throws Exception {
        NotaFiscal nf = nota("RJ");
        NotaFiscalItem item = item(nf, "18");
        // Destination rate 12 % equals the origin rate, so the difference is zero and the item
        // must end with DIFAL turned off.
        NotaFiscalItem semDifal = item(nf, "12");

        calcularDifal(nf);

        igual("1000.00", item.getBaseIcmsDestinoDifal());
        igual("60.00", item.getValorIcmsDestinoDifal());
        igual("1000.00", item.getVlrBaseFecop());
        igual("20.00", item.getVlrFecop());
        assertFalse(semDifal.isGerarDifal());
        // No DIFAL value is set at all, not even zero.
        assertNull(semDifal.getValorIcmsDestinoDifal());
    }

    /**
     * (1000.00 - 120.00) / (1 - 0.18) = 1073.17; x 18 % = 193.17 - 120.00 = 73.17; FECOP 1073.17 x
     * 2 % = 21.46.
     */
    @Test
    void baseDupla() throws Exception {
        NotaFiscal nf = nota("MG");
        NotaFiscalItem item = item(nf, "18");

        calcularDifal(nf);

        // Here the base is rounded to two decimals, whereas the product-value variant keeps four.
        igual("1073.17", item.getBaseIcmsDestinoDifal());
        igual("73.17", item.getValorIcmsDestinoDifal());
        igual("21.46", item.getVlrFecop());
    }

    /** On the product value: (1000.00 - 1000.00 x 12 %) / 0.82 = 1073.1707; 193.17 - 120.00 = 73.17. */
    @Test
    void baseDuplaSobreOValorDoProduto() throws Exception {
        NotaFiscal nf = nota("GO");
        NotaFiscalItem item = item(nf, "18");

        calcularDifal(nf);

        // Four decimals on the base, while the resulting DIFAL still comes out at two, 73.17.
        igual("1073.1707", item.getBaseIcmsDestinoDifal());
        igual("73.17", item.getValorIcmsDestinoDifal());
    }

    /**
     * The DIFAL is worked out before the DAR is inserted; that insert is a T-SQL batch (DECLARE)
     * which H2 does not run, so on H2 the call ends there with an SQLException cause.
     */
    private void calcularDifal(NotaFiscal nf) throws RetornoException {
        try {
            new DarDao(banco).addDare(nf);
        } catch (RetornoException ex) {
            // Any RetornoException whose cause is not an SQLException fails with its message; a
            // call that ends without an exception also passes.
            assertTrue(ex.getCause() instanceof SQLException, ex::getMessage);
        }
    }

    private static NotaFiscal nota(String ufDestino) {
        Pessoa consumidor = new Pessoa(500);
        consumidor.setUf(ufDestino);
        PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
        cnf.setCdNf(2);
        cnf.setNrNf(102);
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(1);
        nf.setDestinatario(consumidor);
        nf.setCreditoNotaFiscal(cnf);
        return nf;
    }

    private static NotaFiscalItem item(NotaFiscal nf, String percDestino) {
        Imposto imposto = new Imposto();
        imposto.setVlrBaseIcms(new BigDecimal("1000.00"));
        imposto.setVlrIcms(new BigDecimal("120.00"));
        imposto.setPercFecop(new BigDecimal("2"));
        Tributacao t = new Tributacao(1);
        t.setParamImposto(new ParametroImposto());
        // Item number starts at 10 and grows with the items already on the note, so two items of
        // one note get different numbers.
        NotaFiscalItem item = new NotaFiscalItem(10 + nf.getNotaFiscalItens().size());
        item.setQtIt(BigDecimal.TEN);
        item.setVlrTotalProd(new BigDecimal("1000.00"));
        item.setTributacao(t);
        item.setImposto(imposto);
        item.setGerarDifal(true);
        item.setPercIcmsDestinoDifal(new BigDecimal(percDestino));
        item.setPercIcmsOrigemDifal(new BigDecimal("12"));
        nf.getNotaFiscalItens().add(item);
        return item;
    }

    private static void igual(String esperado, BigDecimal valor) {
        // compareTo ignores scale, so 60.00 and 60.0000 count as equal.
        assertEquals(0, new BigDecimal(esperado).compareTo(valor), () -> "expected " + esperado + " but was " + valor);
    }
}
