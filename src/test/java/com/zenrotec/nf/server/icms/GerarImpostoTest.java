/*
 * Each test starts a server and inserts the group-rule flag, an exempt tax class 41 and product
 * 10's SP rule, then builds a one-item note of 1 x 100.00 inside SP and runs GerarImposto on it.
 * getImposto is expected to take the group rule and compute the PIS base from the IPI rate it
 * derives, while getImpostoComTribExistente must leave the item's own Tributacao in place.
 */
package com.zenrotec.nf.server.icms;

import br.zenrotec.nfe.core.persistencia.ConnectViaServer;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import com.zenrotec.nf.server.ServerTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * Tax generation with the branch's group tax rules (FLAG_CONS_TRIB_GRUPO): the rules come from the
 * table function UFD_EST_PROD_TRIB_UF, whose stand-in reads product 10's exempt rule with PIS 1.65 %
 * from SUBSTITUTOS.EST_PROD_TRIB_UF and works out the PIS base from the item and the IPI percentage
 * it is sent.
 */
public class GerarImpostoTest {

    private ServerTestSupport servidor;
    private ConnectViaServer conexao;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        // CD_TRIB 41 of the group rule refers to the EST_TRIB row inserted just before it; PIS
        // 1.65 % is the only rate the rule gives.
        servidor.executar(
                "INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_CONS_TRIB_GRUPO', '1')",
                "INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC, DS_TRIB, ISENTO) VALUES (41, '041', 'ISENTO GRUPO', 1)",
                "INSERT INTO SUBSTITUTOS.EST_PROD_TRIB_UF (CD_EMP, CD_PROD, UF, CD_TRIB, CST_PIS, PERC_PIS) VALUES (1, 10, 'SP', 41, 1, 1.65)");
        conexao = new ConnectViaServer();
    }

    @AfterEach
    void encerrar() {
        conexao.fecharConexao();
        servidor.close();
    }

    @Test
    void ipiPercentageDerivedFromTheIpiValueKeepsItsDecimals() throws Exception {
        NotaFiscal nf = nota();
        NotaFiscalItem item = nf.getNotaFiscalItens().iterator().next();
        // Only the IPI value is set, not its rate, so the 5.25 % has to be derived from 5.25 on
        // 100.00.
        item.setVlrIpi(new BigDecimal("5.25"));

        new GerarImposto(conexao).getImposto(nf);

        // PIS base: 100.00 + IPI at the 5.2500 % sent = 105.25 (at 5 %, 105.00)
        assertEquals(0, new BigDecimal("105.25").compareTo(item.getTributacao().getParamImposto().getVlrBasePis()));
    }

    @Test
    void taxWithExistingRulesKeepsTheItemsRule() throws Exception {
        NotaFiscal nf = nota();
        NotaFiscalItem item = nf.getNotaFiscalItens().iterator().next();
        // Id 40, unlike the group's class 41, so assertSame tells the two apart.
        Tributacao isento = new Tributacao(40);
        isento.setIsento(1);
        isento.setParamImposto(new ParametroImposto());
        item.setTributacao(isento);

        new GerarImposto(conexao).getImpostoComTribExistente(nf);

        // read again, the group rule would have replaced it
        assertSame(isento, item.getTributacao());
        // The whole item value, 100, is expected as the exempt amount.
        assertEquals(0, new BigDecimal("100").compareTo(item.getImposto().getVlrIsentas()));
    }

    private static NotaFiscal nota() {
        MovimentoOperacao mo = new MovimentoOperacao(1);
        Pessoa emitente = new Pessoa(55);
        emitente.setUf("SP");
        Pessoa destinatario = new Pessoa(1);
        // Emitter and receiver are both in SP, the UF of the group rule inserted in iniciar.
        destinatario.setUf("SP");
        NotaFiscalItem item = new NotaFiscalItem(10);
        item.setQtIt(BigDecimal.ONE);
        item.setVlrIt(new BigDecimal("100.00"));
        item.setVlrTotalProd(new BigDecimal("100.00"));
        NotaFiscal nf = new NotaFiscal();
        nf.setCdEmp(1);
        nf.setCdFilial(1);
        nf.setMovimentoOperacao(mo);
        nf.setEmitente(emitente);
        nf.setDestinatario(destinatario);
        nf.getNotaFiscalItens().add(item);
        return nf;
    }
}
