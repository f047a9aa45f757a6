package com.zenrotec.nf.server.icms;

import br.zenrotec.nfe.core.persistencia.ConnectViaServer;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import com.zenrotec.nf.server.ServerTestSupport;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tax generation with the branch's group tax rules (FLAG_CONS_TRIB_GRUPO): the rules come from the
 * table function UFD_EST_PROD_TRIB_UF, here a stand-in that records the IPI percentage it is sent
 * and finds no rule.
 */
public class GerarImpostoTest {

    private static final List<BigDecimal> PERC_IPI_RECEBIDO = new ArrayList<>();

    private ServerTestSupport servidor;
    private ConnectViaServer conexao;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        servidor.executar(
                "INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_CONS_TRIB_GRUPO', '1')",
                "DROP ALIAS IF EXISTS UFD_EST_PROD_TRIB_UF",
                "CREATE ALIAS UFD_EST_PROD_TRIB_UF FOR '" + GerarImpostoTest.class.getName() + ".regraDoGrupo'");
        PERC_IPI_RECEBIDO.clear();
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
        item.setVlrIpi(new BigDecimal("5.25"));

        new GerarImposto(conexao).getImposto(nf);

        assertEquals(List.of(new BigDecimal("5.2500")), PERC_IPI_RECEBIDO);
    }

    @Test
    void taxWithExistingRulesKeepsTheItemsRule() throws Exception {
        NotaFiscal nf = nota();
        NotaFiscalItem item = nf.getNotaFiscalItens().iterator().next();
        Tributacao isento = new Tributacao(40);
        isento.setIsento(1);
        isento.setParamImposto(new ParametroImposto());
        item.setTributacao(isento);

        new GerarImposto(conexao).getImpostoComTribExistente(nf);

        assertTrue(PERC_IPI_RECEBIDO.isEmpty(), "the group rules were read again");
        assertSame(isento, item.getTributacao());
        assertEquals(0, new BigDecimal("100").compareTo(item.getImposto().getVlrIsentas()));
    }

    private static NotaFiscal nota() {
        MovimentoOperacao mo = new MovimentoOperacao(1);
        Pessoa emitente = new Pessoa(55);
        emitente.setUf("SP");
        Pessoa destinatario = new Pessoa(1);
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

    /** Stand-in for the table function: records argument 12 (IPI percentage), returns no rule. */
    public static ResultSet regraDoGrupo(Connection con, int cdEmp, int cdFilial, int cdMovOp, int destOrig, int cdProd,
            int gerarDare, int tpMov, int tpMovOpTransa, BigDecimal qt, BigDecimal vlrIt, BigDecimal percDesc,
            BigDecimal percIpi, BigDecimal vlrFrete, BigDecimal vlrOutros, int tipoOperacao, BigDecimal aliqIcmsEntrada,
            String uf) throws SQLException {
        if (!con.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            PERC_IPI_RECEBIDO.add(percIpi);
        }
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("CD_EMP", Types.INTEGER, 10, 0);
        return rs;
    }
}
