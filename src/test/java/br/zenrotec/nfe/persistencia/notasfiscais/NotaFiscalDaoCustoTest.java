/*
 * Tests NotaFiscalDao's item costing and its check of cost variation against the product's current
 * cost. Each test builds a note with one or two items whose regime sits on the recipient. The
 * movement type sits on operation 1, and per-test configuration rows or stock tables are added to
 * the H2 database. calculaCusto writes the unit cost back onto each item. validarVendaCusto
 * registers errors under the note's hash, which the test then removes from RegistryErro and
 * inspects.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfel.core.registries.RegistryErro;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Cost of a note's items: the regime costing of calculaCusto and the cost-variation check. */
class NotaFiscalDaoCustoTest {

    private BancoH2 banco;
    private NotaFiscalDao dao;

    @BeforeEach
    void iniciar() throws Exception {
        // Config tables start empty, so every flag not inserted by a test is absent when the DAO
        // reads it.
        banco = new BancoH2(
                "CREATE TABLE PRC_EMP_CONFIG (CD_EMP INT, CD_CHAVE VARCHAR(100), VALOR VARCHAR(100))",
                "CREATE TABLE PRC_FILIAL_CONFIG (CD_EMP INT, CD_FILIAL INT, CD_CHAVE VARCHAR(100), VALOR VARCHAR(100))");
        dao = new NotaFiscalDao(banco);
    }

    @AfterEach
    void encerrar() throws Exception {
        banco.close();
    }

    @Test
    void lucroRealTakesMovementType1NeitherAsReturnNorAsTransfer() throws Exception {
        // tpMov 1 is no return (11, 15, 31) and no transfer (10): without a tax rule, own ICMS
        // (on the item, or on its Imposto) is not deducted from the cost.
        banco.executar("INSERT INTO PRC_FILIAL_CONFIG VALUES (1, 1, 'FLAG_DEDUZ_ICMS_TRANSF_FILIAL_ENTRADA', '0')");
        NotaFiscalItem semImposto = item("100.00");
        semImposto.setVlrIcmsIt(new BigDecimal("18.00"));
        NotaFiscalItem comImposto = item("100.00");
        // Both items come from the same helper with product 10; the second is moved to product 11
        // so the two are distinct.
        comImposto.setCdProd(11);
        Imposto imposto = new Imposto();
        imposto.setVlrIcms(new BigDecimal("18.00"));
        comImposto.setImposto(imposto);
        NotaFiscal nf = nota(ERegimeTributarioFilial.LUCRO_REAL, 1, semImposto);
        nf.getNotaFiscalItens().add(comImposto);

        dao.calculaCusto(nf);

        // Quantity 1 and total 100.00 give a unit cost of 100 for both items; the 18.00 of ICMS is
        // not subtracted from either.
        assertEquals(0, new BigDecimal("100").compareTo(semImposto.getVlrPrcCusto()));
        assertEquals(0, new BigDecimal("100").compareTo(comImposto.getVlrPrcCusto()));
    }

    @Test
    void lucroPresumidoTakesTheItemStForMovementType2() throws Exception {
        // tpMov 2 is not among 10, 23, 26: the ST comes from the item (0), not from its Imposto (5).
        NotaFiscalItem item = item("100.00");
        Imposto imposto = new Imposto();
        imposto.setVlrIcmsSubs(new BigDecimal("5.00"));
        item.setImposto(imposto);

        NotaFiscal nf = nota(ERegimeTributarioFilial.LUCRO_PRESUMIDO, 2, item);
        dao.calculaCusto(nf);

        // 100 and not 95: the 5.00 of ST on the Imposto is not added.
        assertEquals(0, new BigDecimal("100").compareTo(item.getVlrPrcCusto()));
    }

    @Test
    void costDropBeyondTheLimitIsReportedAsNegativeVariation() throws Exception {
        // Product 10 is active, not excluded from cost analysis, and has a current cost of 10.00
        // with 5 units in stock.
        banco.executar(
                "CREATE TABLE EST_PROD (CD_EMP INT, CD_PROD INT, STS_PROD INT, FLAG_NAO_ANALISAR_CUSTO INT)",
                "CREATE TABLE EST_PROD_CPL (CD_EMP INT, CD_FILIAL INT, CD_PROD INT, STS_PROD INT, VLR_CUSTO DECIMAL(18,4),"
                        + " VLR_CUSTO_MD DECIMAL(18,4), QT_EST DECIMAL(18,4), VLR_CUSTO_GER DECIMAL(18,4))",
                "CREATE TABLE EST_PROD_PRECO (CD_EMP INT, CD_FILIAL INT, CD_PROD INT, VLR_TABELA DECIMAL(18,4))",
                "INSERT INTO EST_PROD VALUES (1, 10, 0, 0)",
                "INSERT INTO EST_PROD_CPL VALUES (1, 1, 10, 0, 10.00, 10.00, 5, 10.00)");
        NotaFiscalItem item = item("5.00");
        item.setVlrIt(new BigDecimal("5.00"));
        // New cost 5.00 against 10.00 is (5 - 10) / 10 = -50 %, beyond the -40 % limit, so exactly
        // one error is expected and its message carries -50.
        item.setVlrPrcCusto(new BigDecimal("5.00"));
        NotaFiscal nf = nota(ERegimeTributarioFilial.LUCRO_REAL, 1, item);

        dao.validarVendaCusto(nf);

        // remove both returns and clears the errors filed under this note's hash, so nothing is
        // left in the registry for other tests.
        List<Erro> erros = RegistryErro.remove(nf.getHashErro());
        assertEquals(1, erros.size());
        assertTrue(erros.get(0).getMensagem().startsWith("Variação de custo do produto inferior à -40"),
                erros.get(0).getMensagem());
        assertTrue(erros.get(0).getMensagem().contains("-50"), erros.get(0).getMensagem());
    }

    private static NotaFiscalItem item(String vlrTotalProd) {
        NotaFiscalItem item = new NotaFiscalItem(10);
        item.setQtIt(BigDecimal.ONE);
        item.setVlrTotalProd(new BigDecimal(vlrTotalProd));
        return item;
    }

    private static NotaFiscal nota(ERegimeTributarioFilial regime, int tpMov, NotaFiscalItem item) {
        MovimentoOperacao mo = new MovimentoOperacao(1);
        mo.setTpMov(tpMov);
        Pessoa destinatario = new Pessoa(1);
        destinatario.setRegimeTributario(regime);
        NotaFiscal nf = new NotaFiscal();
        // The note's identity hash is its error key, giving each note its own slot in
        // RegistryErro.
        nf.setHashErro(System.identityHashCode(nf));
        nf.setCdEmp(1);
        nf.setCdFilial(1);
        nf.setMovimentoOperacao(mo);
        nf.setDestinatario(destinatario);
        nf.setEmitente(new Pessoa(2));
        nf.getNotaFiscalItens().add(item);
        return nf;
    }
}
