/*
 * Each test builds a note in memory with the static helpers and gives every item a Tributacao that
 * already holds its ParametroImposto. It then runs GerarImposto.getImpostoComTribExistente over a
 * ConnectViaServer opened against a freshly started ServerTestSupport, and reads the Imposto each
 * item carries. The helpers share no state: each call to nota, item, regra, regraFecopSt,
 * tributado or substituicao makes new objects, so no two items share a rule or a tax class.
 * Amounts are checked with igual, which compares numbers and not scales.
 */
package com.zenrotec.nf.server.icms;

import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.persistencia.ConnectViaServer;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import com.zenrotec.nf.server.ServerTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tax rules of GerarImposto, one branch each, on a note whose items already carry their tax
 * rule (getImpostoComTribExistente; the parameters GerarImposto reads come from the test
 * database). Every item: 10 units at 100.00 = 1000.00, own ICMS 12 % = 120.00, ST rate 18 %.
 */
public class GerarImpostoRegrasTest {

    private ServerTestSupport servidor;
    private ConnectViaServer conexao;

    @BeforeEach
    void iniciar() {
        // A new server and connection for each test; encerrar closes them in the reverse order.
        servidor = ServerTestSupport.iniciar();
        conexao = new ConnectViaServer();
    }

    @AfterEach
    void encerrar() {
        conexao.fecharConexao();
        servidor.close();
    }

    /**
     * ST by type. 0 MVA: (1000 + IPI 100) + 40 % = 1540, x 18 % = 277.20 - 120 = 157.20.
     * 1 pauta: 10 x 150 = 1500, 270 - 120 = 150. 2 direct: 1000 x 5 % = 50; base (50 + 120) / 18
     * = 9.4444 x 100 = 944.44. 3 PMC: 125 x 80 % = 100 x 10 = 1000, 180 - 120 = 60. 4 PMPF: 130 x
     * 10 = 1300, 234 - 120 = 114.
     */
    @ParameterizedTest
    @CsvSource({
            "0, 10, 40,  0, 1540.00, 157.20",
            "1,  0, 150, 0, 1500.00, 150.00",
            "2,  0, 5,   0, 944.44,  50.00",
            "3,  0, 125, 80, 1000.00, 60.00",
            "4,  0, 130, 0, 1300.00, 114.00"})
    void substituicaoTributariaPorTipo(int tpSubs, String percIpi, String pautaIva, String percRedSubs,
            String baseSt, String valorSt) throws Exception {
        // An incoming note (tpMovOpTransa 0), so the SP supplier is the emitter and the Simples
        // branch the receiver.
        NotaFiscal nf = nota(0);
        ParametroImposto regra = regra("12");
        regra.setTpSubs(tpSubs);
        regra.setPercIcmsDestino(new BigDecimal("18"));
        // VlrPautaIva holds a different quantity per row, as the expected numbers show: the MVA %
        // for type 0, the per-unit value for types 1, 3 and 4, and the direct rate for type 2.
        // percRedSubs is non-zero only for type 3, where 80 % of the 125 pauta is kept.
        regra.setVlrPautaIva(new BigDecimal(pautaIva));
        regra.setPercRedSubsTrib(new BigDecimal(percRedSubs));
        // Unlike substituicao(), this class gets no CST, only subsTrib = 1 and id 2.
        Tributacao st = new Tributacao(2);
        st.setSubsTrib(1);
        NotaFiscalItem item = item(nf, st, regra);
        // Only the MVA row sends an IPI rate: 10 % of 1000.00 is the 100 its base adds before the
        // 40 %.
        item.setPercIpi(new BigDecimal(percIpi));

        new GerarImposto(conexao).getImpostoComTribExistente(nf);

        Imposto imposto = item.getImposto();
        // The own ICMS is 120.00 in every row, and it is the amount each expected ST value has had
        // subtracted.
        igual("120.00", imposto.getVlrIcms());
        igual(baseSt, imposto.getVlrBaseIcmsSubs());
        igual(valorSt, imposto.getVlrIcmsSubs());
    }

    /**
     * FECOP on an outgoing taxed item comes from its rule (rate 2 %: base 1000.00, value 20.00);
     * without a FECOP rate the FECOP base is 0, not the ICMS base.
     */
    @Test
    void fecopDaSaidaVemDaRegraOuZera() throws Exception {
        NotaFiscal nf = nota(1);
        ParametroImposto comFecop = regra("12");
        comFecop.setPercAliqFecop(new BigDecimal("2"));
        // The fourth decimal makes the assertions below fail unless the item's FECOP amounts come
        // out as exactly 1000.00 and 20.00, since igual compares numerically.
        comFecop.setVlrBaseFecop(new BigDecimal("1000.004"));
        comFecop.setVlrFecop(new BigDecimal("20.004"));
        NotaFiscalItem itemComFecop = item(nf, tributado(), comFecop);
        // Same ICMS rate, but no FECOP rate; item() numbers this second item 11.
        NotaFiscalItem itemSemFecop = item(nf, tributado(), regra("12"));

        new GerarImposto(conexao).getImpostoComTribExistente(nf);

        Imposto imposto = itemComFecop.getImposto();
        igual("120.00", imposto.getVlrIcms());
        igual("2", imposto.getPercFecop());
        igual("1000.00", imposto.getVlrBaseFecop());
        igual("20.00", imposto.getVlrFecop());
        // Zero here, although this item's ICMS base is 1000.00 like the first item's.
        igual("0", itemSemFecop.getImposto().getVlrBaseFecop());
        igual("0", itemSemFecop.getImposto().getVlrFecop());
    }

    /**
     * FECOP of the ST (rule: base 1100.00, value 22.00, 2 %) goes to the DAR; a CST ending in 60
     * keeps it for the DAR but not on the item.
     */
    @Test
    void fecopDaSubstituicaoVaiParaODar() throws Exception {
        NotaFiscal nf = nota(0);
        // Equal but separate rules; only the CST differs, 010 against 060.
        NotaFiscalItem comSt = item(nf, substituicao("010"), regraFecopSt());
        NotaFiscalItem cst60 = item(nf, substituicao("060"), regraFecopSt());

        new GerarImposto(conexao).getImpostoComTribExistente(nf);

        Imposto imposto = comSt.getImposto();
        assertTrue(imposto.isGerarDarFecop());
        igual("22.00", imposto.getVlrDarFecop());
        igual("1100.00", imposto.getVlrBaseFecopSt());
        igual("22.00", imposto.getVlrFecopSt());
        // The CST 060 item still carries the DAR amount, while its own FECOP ST base and value
        // must be zero.
        igual("22.00", cst60.getImposto().getVlrDarFecop());
        igual("0", cst60.getImposto().getVlrFecopSt());
        igual("0", cst60.getImposto().getVlrBaseFecopSt());
    }

    /** Deferral: own ICMS 18 % = 180.00 on the operation, 60.00 deferred, 120.00 due. */
    @Test
    void diferimentoAbateOValorDiferido() throws Exception {
        NotaFiscal nf = nota(0);
        // 18 % of 1000.00 gives the 180.00 operation ICMS; 33.3333 % of that is 59.99994, which
        // the rule states as 60.00.
        ParametroImposto regra = regra("18");
        regra.setVlrIcmsOP(new BigDecimal("180.00"));
        regra.setPercDiferimento(new BigDecimal("33.3333"));
        regra.setVlrIcmsDiferimento(new BigDecimal("60.00"));
        Tributacao diferido = tributado();
        // The deferral flag sits on the Tributacao, while the rule carries only its amounts.
        diferido.setDiferimento(true);
        NotaFiscalItem item = item(nf, diferido, regra);

        new GerarImposto(conexao).getImpostoComTribExistente(nf);

        Imposto imposto = item.getImposto();
        igual("180.00", imposto.getVlrIcmsOP());
        igual("60.00", imposto.getVlrIcmsDiferimento());
        // Due ICMS: 180.00 - 60.00 = 120.00.
        igual("120.00", imposto.getVlrIcms());
        igual("18", imposto.getPercIcmsOP());
    }

    /** The branch opts for Simples Nacional (company parameter): own ICMS is cleared, ST kept. */
    @Test
    void filialDoSimplesNaoDestacaIcmsProprio() throws Exception {
        // The row is inserted before GerarImposto runs, because GerarImposto reads the company
        // parameter from the test database.
        servidor.executar("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FILIAL_OPTANTE_SIMPLES_NACIONAL', '1')");
        NotaFiscal nf = nota(0);
        ParametroImposto regra = regra("12");
        regra.setTpSubs(1);
        regra.setPercIcmsDestino(new BigDecimal("18"));
        regra.setVlrPautaIva(new BigDecimal("150"));
        NotaFiscalItem item = item(nf, substituicao("010"), regra);

        new GerarImposto(conexao).getImpostoComTribExistente(nf);

        // The own ICMS is 0, yet the ST value is still 1500 x 18 % = 270 less the 120.00 own ICMS,
        // which is 150.00.
        igual("0", item.getImposto().getVlrIcms());
        igual("150.00", item.getImposto().getVlrIcmsSubs());
    }

    /**
     * Pauta ST (type 1) plus FECOP ST at 2 %. The base and value are stated in the rule as 1100.00
     * and 22.00 (2 % of 1100), not derived from the 1500.00 pauta base.
     */
    private static ParametroImposto regraFecopSt() {
        ParametroImposto regra = regra("12");
        regra.setTpSubs(1);
        regra.setPercIcmsDestino(new BigDecimal("18"));
        regra.setVlrPautaIva(new BigDecimal("150"));
        regra.setPercAliqFecopSt(new BigDecimal("2"));
        regra.setVlrBaseFecopSt(new BigDecimal("1100.00"));
        regra.setVlrFecopSt(new BigDecimal("22.00"));
        return regra;
    }

    private static ParametroImposto regra(String percIcms) {
        ParametroImposto regra = new ParametroImposto();
        regra.setCdTrib(1);
        regra.setPercIcmsOrigem(new BigDecimal(percIcms));
        return regra;
    }

    private static Tributacao tributado() {
        Tributacao t = new Tributacao(1);
        t.setCdTribFc("000");
        t.setIcms(1);
        return t;
    }

    private static Tributacao substituicao(String cst) {
        Tributacao t = new Tributacao(2);
        t.setCdTribFc(cst);
        t.setSubsTrib(1);
        return t;
    }

    /** tpMovOpTransa 0: incoming from a supplier of SP; 1: outgoing from the branch (Simples cost). */
    private static NotaFiscal nota(int tpMovOpTransa) {
        // Both parties are in SP and the branch always has the Simples Nacional regime; the
        // direction decides only who is emitter and who is receiver.
        MovimentoOperacao mo = new MovimentoOperacao(1);
        mo.setTpMovOpTransa(tpMovOpTransa);
        Pessoa fornecedor = new Pessoa(55);
        fornecedor.setUf("SP");
        Pessoa filial = new Pessoa(1);
        filial.setUf("SP");
        filial.setRegimeTributario(ERegimeTributarioFilial.SIMPLES_NACIONAL);
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(1);
        nf.setMovimentoOperacao(mo);
        nf.setEmitente(tpMovOpTransa == 0 ? fornecedor : filial);
        nf.setDestinatario(tpMovOpTransa == 0 ? filial : fornecedor);
        return nf;
    }

    private static NotaFiscalItem item(NotaFiscal nf, Tributacao t, ParametroImposto regra) {
        // Items are numbered 10, 11, ... by their position in the note. The total 1000.00 is set
        // directly, not derived from quantity and unit value.
        NotaFiscalItem item = new NotaFiscalItem(10 + nf.getNotaFiscalItens().size());
        item.setQtIt(BigDecimal.TEN);
        item.setVlrIt(new BigDecimal("100.00"));
        item.setVlrTotalProd(new BigDecimal("1000.00"));
        // The rule is attached to the tax class before the class goes on the item; passing one
        // Tributacao to two items would make them share it.
        t.setParamImposto(regra);
        item.setTributacao(t);
        nf.getNotaFiscalItens().add(item);
        return item;
    }

    private static void igual(String esperado, BigDecimal valor) {
        // compareTo ignores scale, so "0" matches 0.0000 and "120.00" matches 120.0; the message
        // supplier runs only on failure.
        assertEquals(0, new BigDecimal(esperado).compareTo(valor), () -> "expected " + esperado + " but was " + valor);
    }
}
