package com.zenrotec.nf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.entidades.Log;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacaoJAXB;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TsqlExploraTest {

    private static final String CHAVE = "35240111222333000181550010000012341000012345";

    private ServerTestSupport servidor;
    private EntradaNotaSRVServiceImpl service;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        service = new EntradaNotaSRVServiceImpl();
        servidor.executar(
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, ATU_EST, GERA_DP_PG, CALC_CUSTO_MEDIO) VALUES (10, 'COMPRA', 0, 1, 1, 1, 1)",
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, BX_EST) VALUES (20, 'VENDA', 1, 0, 1)",
                "INSERT INTO PG_FORN (CD_FORN, RZ_FORN, CGC_CPF, CD_CID) VALUES (55, 'FORNECEDOR TESTE', '11.222.333/0001-81', 1)",
                "INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID) VALUES (1, 77, 'CLIENTE TESTE', '529.982.247-25', 1)",
                "UPDATE PRC_FILIAL SET REGIME_TRIBUTARIO = 1 WHERE CD_EMP = 1 AND CD_FILIAL = 1",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 101, 'PRODUTO 101')",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 102, 'PRODUTO 102')",
                "INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, QT_EST) VALUES (1, 1, 101, 10)",
                "INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, QT_EST) VALUES (1, 1, 102, 10)");
    }

    @AfterEach
    void encerrar() {
        servidor.close();
    }

    @Test
    void entrada() throws Exception {
        servidor.executar("INSERT INTO CTB_HIST (CD_EMP, CD_HIST, TP_HIST) VALUES (1, 7, 0), (1, 8, 4)",
                "INSERT INTO EST_TRIB (CD_TRIB, CD_NT_OP, DS_TRIB) VALUES (3, 1, 'TRIB'), (4, 2, 'OUTRA')");
        NotaFiscal nota = nota(10, 0, new Pessoa(55), new Pessoa(1));
        for (NotaFiscalItem it : nota.getNotaFiscalItens()) {
            br.zenrotec.nfe.entidades.notasfiscais.Tributacao t = new br.zenrotec.nfe.entidades.notasfiscais.Tributacao();
            t.setCdTrib(3);
            it.setTributacao(t);
            it.setCstPis(9);
        }
        nota.setFaturas(new ArrayList<DebitoCredito>(List.of(fatura(55))));
        try {
            NotaFiscal g = service.addNotaFiscal(nota, null);
            System.out.println("ENTRADA OK cdNf=" + g.getCreditoNotaFiscal().getCdNf() + " cstPis=" + g.getNotaFiscalItens().iterator().next().getCstPis() + " base=" + g.getNotaFiscalItens().iterator().next().getVlrBasePis());
        } catch (RetornoException ex) {
            System.out.println("ENTRADA ERRO " + ex.getMessage());
            Throwable c = ex.getCause(); while (c != null) { System.out.println("  causa: " + c); c = c.getCause(); }
            ex.printStackTrace(System.out);
        }
        for (String t : new String[]{"EST_NF_ENT","EST_NF_ENT_IT","PG_CRED","PG_CRED_EST_NF_ENT","PG_CRED_DUP_NR_CTR","EST_PROD_CPL","EST_PROD_ENT_GRP_ECON","EST_PROD_ENT_GRP_ECON_EST_NF_ENT_IT"}) {
            System.out.println(t + ": " + valores("SELECT * FROM " + t));
        }
    }

    @Test
    void danfe() throws Exception {
        br.zenrotec.nfe.core.persistencia.ConnectViaServer c = new br.zenrotec.nfe.core.persistencia.ConnectViaServer();
        try {
            br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa dpe = new br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa();
            dpe.setCdCtr(1);
            System.out.println("DANFE " + new br.zenrotec.nfe.persistencia.notasfiscais.NotaFiscalDao(c).getNotaFiscal(dpe));
        } catch (Exception ex) {
            System.out.println("DANFE ERRO " + ex);
            Throwable t = ex.getCause(); while (t != null) { System.out.println("  causa: " + t); t = t.getCause(); }
        }
        try {
            servidor.executar("UPDATE EST_NF_SERIE SET SERIE = '001'");
            System.out.println("SERIE " + new br.zenrotec.nfe.persistencia.utils.UtilDao(c).getCdNfSerie("1"));
        } catch (Exception ex) {
            System.out.println("SERIE ERRO " + ex);
            Throwable t = ex.getCause(); while (t != null) { System.out.println("  causa: " + t); t = t.getCause(); }
        } finally { c.fecharConexao(); }
    }

    @Test
    void cancelaEPaga() throws Exception {
        servidor.executar("INSERT INTO EST_NF_ENT (CD_EMP, CD_FILIAL, CD_NF, NR_NF, STS_NF) VALUES (1, 1, 5, 77, 0)",
                "INSERT INTO EST_NF_ENT_NFE (CD_EMP, CD_FILIAL, CD_NF, NR_AUTORIZADOR) VALUES (1, 1, 5, '" + CHAVE + "')",
                "INSERT INTO CTB_HIST (CD_EMP, CD_HIST, TP_HIST) VALUES (1, 7, 0)");
        try {
            NotaFiscal n = service.cancelaNFE("/x/" + CHAVE + "-procEventoNFe.xml", null);
            System.out.println("CANCELA OK filial=" + n.getCdFilial() + " cdNf=" + n.getCreditoNotaFiscal().getCdNf() + " sts=" + valores("SELECT STS_NF FROM EST_NF_ENT"));
            service.cancelaNFE("/x/35240111222333000181550010000012341000099999.xml", null);
        } catch (RetornoException ex) {
            System.out.println("CANCELA ERRO " + ex.getMessage());
        }
        PagamentoCreditoNotaFiscal documento = new PagamentoCreditoNotaFiscal();
        documento.setCdEmp(1);
        documento.setCdFilial(1);
        documento.setCdNf(5);
        documento.setVlrNf(new BigDecimal("50.00"));
        List<DocumentoPagementoRecebimento> documentos = new ArrayList<DocumentoPagementoRecebimento>();
        documentos.add(documento);
        Pagamento pagamento = new Pagamento();
        pagamento.setCdEmp(1);
        pagamento.setCdFilial(1);
        pagamento.setDocumentos(documentos);
        DebitoCredito f = fatura(55);
        f.setCdHist(7);
        pagamento.setFaturas(new ArrayList<DebitoCredito>(List.of(f)));
        try {
            System.out.println("PAGA " + service.addPagamento(pagamento));
        } catch (RetornoException ex) {
            System.out.println("PAGA ERRO " + ex.getMessage());
            Throwable t = ex.getCause(); while (t != null) { System.out.println("  causa: " + t); t = t.getCause(); }
        }
        for (String t : new String[]{"PG_CRED","PG_CRED_EST_NF_ENT","PG_CRED_NF","PG_CRED_DUP_NR_CTR"}) {
            System.out.println(t + ": " + valores("SELECT * FROM " + t));
        }
    }

    @Test
    void saida() throws Exception {
        NotaFiscal nota = nota(20, 1, new Pessoa(1), new Pessoa(77));
        NotaSaida notaSaida = new NotaSaida();
        notaSaida.setCdPed(4000);
        nota.setNotaSaida(notaSaida);
        servidor.executar("INSERT INTO CTB_HIST (CD_EMP, CD_HIST, TP_HIST) VALUES (1, 7, 0), (1, 8, 4)",
                "INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (2, 'BELO HORIZONTE', 'MG')",
                "UPDATE RC_CLI SET CD_CID = 2 WHERE CD_CLI = 77");
        nota.getMovimentoOperacao().setGeraDp(1);
        for (NotaFiscalItem it : nota.getNotaFiscalItens()) {
            br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto imp = new br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto();
            imp.setVlrBaseIcms(it.getVlrTotalProd());
            imp.setPercFecop(new BigDecimal("2"));
            it.setImposto(imp);
            it.setTributacao(new br.zenrotec.nfe.entidades.notasfiscais.Tributacao());
            it.setGerarDifal(true);
            it.setPercIcmsDestinoDifal(new BigDecimal("18"));
            it.setPercIcmsOrigemDifal(new BigDecimal("12"));
        }
        nota.setFaturas(new ArrayList<DebitoCredito>(List.of(fatura(77))));
        try {
            NotaFiscal g = service.addNotaFiscal(nota, null);
            System.out.println("SAIDA OK cdNf=" + g.getCreditoNotaFiscal().getCdNf());
        } catch (RetornoException ex) {
            System.out.println("SAIDA ERRO " + ex.getMessage());
            ex.printStackTrace(System.out);
        }
        for (String t : new String[]{"EST_NF_SAI_DAR_IT","RC_DEB","RC_DEB_EST_NF_SAI","EST_PROD_CPL","EST_NF_SAI_DAR"}) {
            System.out.println(t + ": " + valores("SELECT * FROM " + t));
        }
    }

    /** A note of branch 1 with two items (2 x 10.00 and 3 x 10.00) under the given movement. */
    private NotaFiscal nota(int cdMovOp, int tpMovOpTransa, Pessoa emitente, Pessoa destinatario) {
        MovimentoOperacao mo = new MovimentoOperacao();
        mo.setCdMovOp(cdMovOp);
        mo.setTpMovOpTransa(tpMovOpTransa);
        mo.setDestOrig(tpMovOpTransa == 0 ? 1 : 0);
        mo.setAtuEst(tpMovOpTransa == 0 ? 1 : 0);
        mo.setBxEst(tpMovOpTransa == 0 ? 0 : 1);
        mo.setGeraDpPg(tpMovOpTransa == 0 ? 1 : 0);

        PagamentoCreditoNotaFiscal credito = new PagamentoCreditoNotaFiscal();
        credito.setNrNf(1234);
        credito.setVlrNf(new BigDecimal("50.00"));
        credito.setDtEmiNf(new Date());

        NotaFiscal nota = new NotaFiscal();
        nota.setCdEmp(1);
        nota.setCdFilial(1);
        nota.setCdNfSerie(1);
        nota.setCdUsu(1);
        nota.setMovimentoOperacao(mo);
        nota.setEmitente(emitente);
        nota.setDestinatario(destinatario);
        nota.setCreditoNotaFiscal(credito);
        nota.setIcms(new Icms());
        nota.setVlrTotProd(new BigDecimal("50.00"));
        nota.setDtEntradaEst(new Date());

        List<NotaFiscalItem> itens = new ArrayList<NotaFiscalItem>();
        itens.add(item(1, 101, 2));
        itens.add(item(2, 102, 3));
        nota.setNotaFiscalItens(itens);
        return nota;
    }

    private NotaFiscalItem item(int seq, int cdProd, int quantidade) {
        NotaFiscalItem item = new NotaFiscalItem();
        item.setSeqItem(seq);
        item.setCdProd(cdProd);
        item.setDsProd("PRODUTO " + cdProd);
        item.setQtIt(new BigDecimal(quantidade));
        item.setVlrIt(new BigDecimal("10.00"));
        item.setVlrTotalProd(new BigDecimal(quantidade * 10));
        return item;
    }

    /** One instalment of 50.00 due in 30 days. */
    private DebitoCredito fatura(int cdFornecedor) {
        DebitoCredito fatura = new DebitoCredito();
        fatura.setCdEmp(1);
        fatura.setCdFilial(1);
        fatura.setParc(1);
        fatura.setNrTit("1234-1");
        fatura.setCodClienteOuFornecedor(cdFornecedor);
        fatura.setVlrDp(new BigDecimal("50.00"));
        fatura.setDtEmis(new Date());
        fatura.setDtVencto(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
        fatura.setCob(EPagamentoFormaCobranca.values()[0]);
        return fatura;
    }

    /** The values of the query's rows, separated by spaces. */
    private String valores(String sql) {
        try (Connection con = servidor.getDataSource().getConnection();
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            int colunas = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= colunas; i++) {
                    sb.append(sb.length() > 0 ? " " : "").append(rs.getString(i));
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
