/*
 * Checks the validation and error paths of EntradaNotaSRVServiceImpl on a freshly seeded database:
 * a note whose total does not match its items, a payment whose instalments do not match its
 * document, reading the access key from a file name or XML text, reprocessing of logs, and branch
 * and company parameter look-ups. Each test starts its own server and service in iniciar and
 * closes the server in encerrar. nota, item and fatura build the same two-item 50.00 note and
 * single instalment. valores reads results back as one space-separated string and wraps failures
 * in an unchecked exception, so that tests which do not declare exceptions can call it.
 */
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

/**
 * EntradaNotaSRVService on the replacement database (schema + seed): the validation and error paths of
 * note writing and payments, the key taken from cancelaNFE's file, the log and the parameter look-ups.
 * The recording paths themselves are in EntradaNotaGravacaoTest.
 */
class EntradaNotaSRVServiceImplTest {

    /**
     * A 44-digit access key used to test key extraction from paths and from XML text.
     */
    private static final String CHAVE = "35240111222333000181550010000012341000012345";

    private ServerTestSupport servidor;
    private EntradaNotaSRVServiceImpl service;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        service = new EntradaNotaSRVServiceImpl();
        // Unlike the writing tests, movement 20 here generates no receivable and client 77 lives
        // in city 1.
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
    void notaDeEntradaComTotalDivergenteDevolveOsErrosENadaGrava() throws Exception {
        // Entry note from supplier 55 to branch 1; this helper sets the stock and payable flags
        // from the type.
        NotaFiscal nota = nota(10, 0, new Pessoa(55), new Pessoa(1));
        nota.setFaturas(new ArrayList<DebitoCredito>(List.of(fatura(55))));
        // the items make 50.00
        nota.getCreditoNotaFiscal().setVlrNf(new BigDecimal("60.00"));

        // Validation fails before anything is written, and the service reports the failure as an
        // exception.
        RetornoException erro = assertThrows(RetornoException.class, () -> service.addNotaFiscal(nota, null));

        List<ECatalogoError> codigos = new ArrayList<ECatalogoError>();
        // The exception message is an ErroValidacaoJAXB XML document, so it is unmarshalled to get
        // at the catalog code of each error.
        for (Erro e : ((ErroValidacaoJAXB) JAXBContext.newInstance(ErroValidacaoJAXB.class).createUnmarshaller()
                .unmarshal(new StringReader(erro.getMessage()))).getErros()) {
            codigos.add(e.getCatalogoError());
        }
        // Exactly one error is reported, the total divergence.
        assertEquals(List.of(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL), codigos);
        // No error is left in the registry under the note's hash once the exception has been
        // thrown.
        assertTrue(RegistryErro.getErros(nota.getHashErro()).isEmpty());
        // Neither the note nor its items were written.
        assertEquals("0", valores("SELECT COUNT(*) FROM EST_NF_ENT"));
        assertEquals("0", valores("SELECT COUNT(*) FROM EST_NF_ENT_IT"));
    }

    @Test
    void pagamentoComFaturasDiferentesDoDocumentoERecusado() {
        // The document's 80.00 against the instalment's 50.00 is the mismatch under test.
        PagamentoCreditoNotaFiscal documento = new PagamentoCreditoNotaFiscal();
        documento.setCdEmp(1);
        documento.setCdFilial(1);
        documento.setCdNf(1);
        documento.setVlrNf(new BigDecimal("80.00"));
        List<DocumentoPagementoRecebimento> documentos = new ArrayList<DocumentoPagementoRecebimento>();
        documentos.add(documento);
        Pagamento pagamento = new Pagamento();
        pagamento.setCdEmp(1);
        pagamento.setCdFilial(1);
        pagamento.setDocumentos(documentos);
        pagamento.setFaturas(new ArrayList<DebitoCredito>(List.of(fatura(55))));

        RetornoException erro = assertThrows(RetornoException.class, () -> service.addPagamento(pagamento));

        assertTrue(erro.getMessage().startsWith("Valor das faturas não coincidem com o valor do documento"), erro.getMessage());
        // The refused payment leaves no payable.
        assertEquals("0", valores("SELECT COUNT(*) FROM PG_CRED"));
    }

    @Test
    void chaveDeAcessoVemDoNomeOuDoXmlDoArquivo() {
        // The key is found in a file name that has a directory in front and a suffix after.
        assertEquals(CHAVE, EntradaNotaSRVServiceImpl.getChaveAcesso("/xml/" + CHAVE + "-procEventoNFe.xml"));
        // the event Id is 110111 + key + sequence: a longer run of digits, not a key
        assertEquals(CHAVE, EntradaNotaSRVServiceImpl.getChaveAcesso("<infEvento Id=\"ID110111" + CHAVE + "01\"><chNFe>" + CHAVE + "</chNFe>"));
        // A name with no 44-digit key gives null, and cancelaNFE then refuses with
        // RetornoException.
        assertNull(EntradaNotaSRVServiceImpl.getChaveAcesso("nota-1234.xml"));
        assertThrows(RetornoException.class, () -> service.cancelaNFE("nota-1234.xml", null));
    }

    @Test
    void logsFicamParaReprocessarAteSeremFinalizados() throws Exception {
        // Two empty logs are stored, and both come back as pending reprocessing.
        service.addLog(new Log());
        service.addLog(new Log());
        List<Log> pendentes = service.getFilesReprocessar();
        assertEquals(2, pendentes.size());
        int primeiro = pendentes.get(0).getId();

        // The first finalisation returns true; repeating it on the same id returns false.
        assertTrue(service.finalizarLogErro(primeiro));
        assertFalse(service.finalizarLogErro(primeiro));

        List<Log> restantes = service.getFilesReprocessar();
        assertEquals(1, restantes.size());
        // The log left pending is the second one stored.
        assertEquals(pendentes.get(1).getId(), restantes.get(0).getId());
    }

    @Test
    void parametrosDaFilialEDaEmpresaOuOValorPadrao() throws Exception {
        servidor.executar(
                "INSERT INTO PRC_FILIAL_CONFIG (CD_EMP, CD_FILIAL, CD_CHAVE, VALOR) VALUES (1, 1, 'FLAG_CTRL_ICMS_ST_RET', '1')",
                "INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_PERMITE_DT_VENC_MAIOR', '90')");

        assertEquals("1", service.getParamFilialByChave(1, 1, "FLAG_CTRL_ICMS_ST_RET", "0"));
        // Branch 2 has no such key, so the default comes back, the int 0 as the string "0".
        assertEquals("0", service.getParamFilialByChave(1, 2, "FLAG_CTRL_ICMS_ST_RET", 0));
        assertEquals("90", service.getParamEmpresaByChave(1, "FLAG_PERMITE_DT_VENC_MAIOR", null));
        // With no stored value and a null default, the look-up returns null.
        assertNull(service.getParamEmpresaByChave(1, "SEM_VALOR", null));
    }

    /** A note of branch 1 with two items (2 x 10.00 and 3 x 10.00) under the given movement. */
    private NotaFiscal nota(int cdMovOp, int tpMovOpTransa, Pessoa emitente, Pessoa destinatario) {
        MovimentoOperacao mo = new MovimentoOperacao();
        mo.setCdMovOp(cdMovOp);
        mo.setTpMovOpTransa(tpMovOpTransa);
        mo.setDestOrig(tpMovOpTransa == 0 ? 1 : 0);
        // Type 0 updates stock and generates payables, any other type lowers stock.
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
        // new BigDecimal(int) has scale 0, so the total is 20 or 30 while the unit price has scale
        // 2.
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
        // 30L keeps 30 days in milliseconds (2,592,000,000) from overflowing int.
        fatura.setDtVencto(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
        fatura.setCob(EPagamentoFormaCobranca.values()[0]);
        return fatura;
    }

    /** The values of the query's rows, separated by spaces. */
    private String valores(String sql) {
        // Values of all rows are joined by single spaces; an empty result gives "".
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
            // Checked JDBC exceptions are rethrown unchecked, which lets
            // pagamentoComFaturasDiferentesDoDocumentoERecusado call this without a throws clause.
            throw new IllegalStateException(ex);
        }
    }
}
