/*
 * Writes incoming and outgoing notes, cancels them by access key and records payables through
 * EntradaNotaSRVServiceImpl, then checks the rows left in the database. iniciar seeds two
 * movements, purchase 10 and sale 20, with their stock and instalment flags, plus supplier 55 and
 * client 77 in an MG city. It also seeds histories 7 and 8, tribute 3, and products 101 and 102
 * with 10 in stock at an average cost of 8.00. nota, item and fatura build a 50.00 note of two
 * items and a single 50.00 instalment, and pagamento builds a payment from them. valores flattens
 * query results to one space-separated string so each expectation is a single string comparison.
 */
package com.zenrotec.nf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Note writing through EntradaNotaSRVService on the replacement database, whose data source runs the
 * DAOs' T-SQL (batches with DECLARE/IF/RAISERROR, CONVERT styles, OUTER APPLY) through the stand-in
 * in stubs/: the incoming and the outgoing note with everything that hangs on them, the
 * cancellation by access key, and payables.
 */
class EntradaNotaGravacaoTest {

    /**
     * A 44-digit access key that the NF-e rows are written with and that cancelaNFE recovers from
     * file names.
     */
    private static final String CHAVE = "35240111222333000181550010000012341000012345";

    /** The payable/receivable number of the year's first instalment: the year's last two digits, then 00001. */
    private static final int PRIMEIRA_DUPLICATA = (Calendar.getInstance().get(Calendar.YEAR) % 100) * 100000 + 1;

    private ServerTestSupport servidor;
    private EntradaNotaSRVServiceImpl service;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        service = new EntradaNotaSRVServiceImpl();
        // Movement 10 (type 0) updates stock, generates payables and computes average cost;
        // movement 20 (type 1) lowers stock and generates receivables; client 77 sits in city 2 of
        // MG and is a final consumer.
        servidor.executar(
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, ATU_EST, GERA_DP_PG, CALC_CUSTO_MEDIO) VALUES (10, 'COMPRA', 0, 1, 1, 1, 1)",
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, DEST_ORIG, BX_EST, GERA_DP) VALUES (20, 'VENDA', 1, 0, 1, 1)",
                "UPDATE PRC_FILIAL SET REGIME_TRIBUTARIO = 1 WHERE CD_EMP = 1 AND CD_FILIAL = 1",
                "INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (2, 'BELO HORIZONTE', 'MG')",
                "INSERT INTO PG_FORN (CD_FORN, RZ_FORN, CGC_CPF, CD_CID) VALUES (55, 'FORNECEDOR TESTE', '11.222.333/0001-81', 1)",
                "INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID, CONS_FINAL) VALUES (1, 77, 'CONSUMIDOR MG', '529.982.247-25', 2, 1)",
                "INSERT INTO CTB_HIST (CD_EMP, CD_HIST, TP_HIST) VALUES (1, 7, 0), (1, 8, 4)",
                "INSERT INTO EST_TRIB (CD_TRIB, CD_NT_OP, DS_TRIB) VALUES (3, 1, 'TRIBUTADO')",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 101, 'PRODUTO 101'), (1, 102, 'PRODUTO 102')",
                "INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, QT_EST, VLR_CUSTO_MD) VALUES (1, 1, 101, 10, 8), (1, 1, 102, 10, 8)");
    }

    @AfterEach
    void encerrar() {
        // Releases the server started in iniciar for this test.
        servidor.close();
    }

    @Test
    void notaDeEntradaGravaContasAPagarEstoqueECusto() throws Exception {
        // Purchase from supplier 55 into branch 1, with its instalment owed to the same supplier.
        NotaFiscal nota = nota(10, 0, new Pessoa(55), new Pessoa(1), fatura(55));
        nota.getMovimentoOperacao().setAtuEst(1);
        nota.getMovimentoOperacao().setGeraDpPg(1);
        nota.getMovimentoOperacao().setCalcCustoMedio(true);
        for (NotaFiscalItem item : nota.getNotaFiscalItens()) {
            Tributacao tributacao = new Tributacao();
            tributacao.setCdTrib(3);
            item.setTributacao(tributacao);
            // A unit purchase cost of 11.00 against the stored 8.00 is what moves the average
            // cost.
            item.setVlrPrcCusto(new BigDecimal("11.00"));
        }

        NotaFiscal gravada = service.addNotaFiscal(nota, null);

        // The note key assigned by the database comes back on the returned note's credit document
        // and scopes the queries below.
        int cdNf = gravada.getCreditoNotaFiscal().getCdNf();
        assertEquals("1234 55 50.00", valores("SELECT NR_NF, CD_FORN, VLR_NF FROM EST_NF_ENT WHERE CD_NF = " + cdNf));
        assertEquals("101 102", valores("SELECT CD_PROD FROM EST_NF_ENT_IT WHERE CD_NF = " + cdNf + " ORDER BY CD_PROD"));
        // payable: the instalment under the year's first number, tied to the note
        assertEquals("1 " + PRIMEIRA_DUPLICATA + " 55 50.00", valores("SELECT PARC, NR_DP, CD_FORN, VLR_DP FROM PG_CRED"));
        // The payable is linked to the note under the same number, and that number is also kept in
        // the number-control table.
        assertEquals(cdNf + " " + PRIMEIRA_DUPLICATA, valores("SELECT CD_NF, NR_DP FROM PG_CRED_EST_NF_ENT"));
        assertEquals(PRIMEIRA_DUPLICATA + "", valores("SELECT NR_DP FROM PG_CRED_DUP_NR_CTR"));
        // stock in, average cost (10 x 8.00 + 2 x 11.00) / 12 and (10 x 8.00 + 3 x 11.00) / 13, last
        // purchase cost, price and date
        assertEquals("101 12.0000 8.5000 11.0000 10.0000 102 13.0000 8.6923 11.0000 10.0000",
                valores("SELECT CD_PROD, QT_EST, VLR_CUSTO_MD, VLR_CUSTO, VLR_COMPRA FROM EST_PROD_CPL ORDER BY CD_PROD"));
        // Both products get today as their last purchase date.
        assertEquals("2", valores("SELECT COUNT(*) FROM EST_PROD_CPL WHERE CAST(DT_ULT_ENTR_COMPRA AS DATE) = CURRENT_DATE"));
        // The 11.00 unit cost is also recorded per product in the economic-group entry table.
        assertEquals("101 11.0000 102 11.0000", valores("SELECT CD_PROD, VLR_CUSTO_IT FROM EST_PROD_ENT_GRP_ECON ORDER BY CD_PROD"));
    }

    @Test
    void notaDeSaidaInterestadualGravaContasAReceberEstoqueEDar() throws Exception {
        // Sale from branch 1 to client 77 in MG, with the instalment receivable from that client.
        NotaFiscal nota = nota(20, 1, new Pessoa(1), new Pessoa(77), fatura(77));
        nota.getMovimentoOperacao().setBxEst(1);
        nota.getMovimentoOperacao().setGeraDp(1);
        NotaSaida notaSaida = new NotaSaida();
        notaSaida.setCdPed(4000);
        nota.setNotaSaida(notaSaida);
        NotaNfeInfo nfeInfo = new NotaNfeInfo();
        // Batch 88, the key and status 100 are the values later found in the batch, note and NF-e
        // rows.
        nfeInfo.setCdNfeLote(88);
        nfeInfo.setNrAutorizador(CHAVE);
        nfeInfo.setcStat(100);
        nota.setNfeInfo(nfeInfo);
        for (NotaFiscalItem item : nota.getNotaFiscalItens()) {
            // DIFAL to MG: 18 % there, 12 % interstate, FECOP 2 %
            Imposto imposto = new Imposto();
            // The ICMS base is the item total, 20.00 for product 101 and 30.00 for product 102.
            imposto.setVlrBaseIcms(item.getVlrTotalProd());
            imposto.setPercFecop(new BigDecimal("2"));
            item.setImposto(imposto);
            item.setTributacao(new Tributacao());
            // With 18 % at destination and 12 % at origin the DIFAL rate is 6 %.
            item.setGerarDifal(true);
            item.setPercIcmsDestinoDifal(new BigDecimal("18"));
            item.setPercIcmsOrigemDifal(new BigDecimal("12"));
        }

        NotaFiscal gravada = service.addNotaFiscal(nota, null);

        int cdNf = gravada.getCreditoNotaFiscal().getCdNf();
        assertEquals("1234 77 50.00", valores("SELECT NF_NF, CD_CLI, VLR_NF FROM EST_NF_SAI WHERE CD_NF = " + cdNf));
        // receivable
        assertEquals("1 " + PRIMEIRA_DUPLICATA + " 77 50.00", valores("SELECT PARC, NR_DP, CD_CLI, VLR_DP FROM RC_DEB"));
        assertEquals(PRIMEIRA_DUPLICATA + " " + cdNf, valores("SELECT NR_DP, CD_NF FROM RC_DEB_EST_NF_SAI"));
        // stock out
        assertEquals("8.0000 7.0000", valores("SELECT QT_EST FROM EST_PROD_CPL ORDER BY CD_PROD"));
        // DAR: 50.00 x 6 % DIFAL, FECOP 20.00 x 2 % + 30.00 x 2 %
        assertEquals("1 MG 3.00 1.00", valores("SELECT CD_DAR, UF, VLR_DAR_RECOLHER, VLR_FECOP FROM EST_NF_SAI_DAR WHERE CD_NF = " + cdNf));
        // Per item 20.00 x 6 % = 1.20 and 30.00 x 6 % = 1.80, which add up to the DAR's 3.00.
        assertEquals("101 1.20 102 1.80", valores("SELECT CD_PROD, VLR_ICMS FROM EST_NF_SAI_DAR_IT ORDER BY CD_PROD"));
        // The DAR is dated today.
        assertEquals("1", valores("SELECT COUNT(*) FROM EST_NF_SAI_DAR WHERE CAST(DT_CAD AS DATE) = CURRENT_DATE"));
        // NF-e: the batch the database numbers, the note in it with its XML, and the key row that
        // cancels the note
        assertEquals("1 88 2", valores("SELECT ID_LOTE, CD_LOTE, STS_LOTE FROM EST_NF_NFE_LOTE"));
        // The last column is TRUE only when the stored XML contains the key.
        assertEquals("1 " + cdNf + " " + CHAVE + " 100 1234 TRUE", valores("SELECT ID_LOTE, CD_NF, CHAVE_NFE, DS_MOTIVO, NNF, "
                + "UTF8TOSTRING(ARQ_XML) LIKE '%" + CHAVE + "%' FROM EST_NF_NFE_LOTE_NOTA"));
        // The note's NF-e row is found by the key stored as NR_AUTORIZADOR.
        assertEquals(cdNf + " 88 100", valores("SELECT CD_NF, CD_NFE_LOTE, CSTAT FROM EST_NF_SAI_NFE WHERE NR_AUTORIZADOR = '" + CHAVE + "'"));
        // A bare file name without a directory is enough; the key is taken from the name and the
        // outgoing note moves to status 1.
        service.cancelaNFE(CHAVE + "-procEventoNFe.xml", null);
        assertEquals("1", valores("SELECT STS_NF FROM EST_NF_SAI WHERE CD_NF = " + cdNf));
    }

    @Test
    void cancelaNFECancelaANotaDaChaveERecusaChaveDesconhecida() throws Exception {
        // An entry note 5 at status 0 whose NF-e row carries CHAVE, so cancellation has to find it
        // on the entry side.
        servidor.executar("INSERT INTO EST_NF_ENT (CD_EMP, CD_FILIAL, CD_NF, NR_NF, STS_NF) VALUES (1, 1, 5, 777, 0)",
                "INSERT INTO EST_NF_ENT_NFE (CD_EMP, CD_FILIAL, CD_NF, NR_AUTORIZADOR) VALUES (1, 1, 5, '" + CHAVE + "')");

        // The directory in front of the file name does not stop the key from being found.
        NotaFiscal cancelada = service.cancelaNFE("/xml/" + CHAVE + "-procEventoNFe.xml", null);

        assertEquals(1, cancelada.getCdFilial());
        assertEquals(5, cancelada.getCreditoNotaFiscal().getCdNf());
        assertEquals("1", valores("SELECT STS_NF FROM EST_NF_ENT WHERE CD_NF = 5"));

        // Keeps the first 40 characters and replaces the last four, giving a well-formed key that
        // no seeded row carries.
        String outra = CHAVE.substring(0, 40) + "9999";
        RetornoException erro = assertThrows(RetornoException.class, () -> service.cancelaNFE(outra + ".xml", null));
        // The refusal message quotes the unknown key exactly.
        assertEquals("Não foi encontrado nota fiscal com a chave '" + outra + "'", erro.getMessage());
    }

    @Test
    void addPagamentoGravaCadaPagamentoComONumeroSeguinte() throws Exception {
        // Each call returns true and takes the next payable number from the control.
        assertEquals(true, service.addPagamento(pagamento(5)));
        assertEquals(true, service.addPagamento(pagamento(6)));

        // The second payment gets PRIMEIRA_DUPLICATA + 1; for a year whose last two digits are 25
        // that is 2500002 after 2500001.
        assertEquals("1 " + PRIMEIRA_DUPLICATA + " 55 50.00 2 " + (PRIMEIRA_DUPLICATA + 1) + " 55 50.00",
                valores("SELECT CD_PG_CRED, NR_DP, CD_FORN, VLR_DP FROM PG_CRED ORDER BY CD_PG_CRED"));
        // Note 5 is linked to the first number and note 6 to the second.
        assertEquals("5 " + PRIMEIRA_DUPLICATA + " 6 " + (PRIMEIRA_DUPLICATA + 1), valores("SELECT CD_NF, NR_DP FROM PG_CRED_EST_NF_ENT ORDER BY CD_NF"));
    }

    /** A devolution on the instalment debits the supplier; both links name that debit (company 1's eighth). */
    @Test
    void addPagamentoComDevolucaoLigaODebitoDoFornecedor() throws Exception {
        // An existing debit 7 of another supplier, so the debit created below is numbered 8.
        servidor.executar("INSERT INTO PG_DEB_FORN (CD_EMP, CD_DEB_FORN, CD_FORN) VALUES (1, 7, 60)");
        Pagamento pagamento = pagamento(5);
        // A devolution of 10.00 on the payment's only instalment.
        pagamento.getFaturas().iterator().next().setVlrDevolucao(new BigDecimal("10.00"));

        assertEquals(true, service.addPagamento(pagamento));

        // The supplier of the instalment, 55, is debited the 10.00.
        assertEquals("8 55 10.00", valores("SELECT CD_DEB_FORN, CD_FORN, VLR_DEB FROM PG_DEB_FORN WHERE CD_FORN = 55"));
        // The debit is tied to payable 1 and also to the entry note.
        assertEquals("8 1", valores("SELECT CD_DEB_FORN, CD_PG_CRED FROM PG_DEB_FORN_PG_CRED"));
        assertEquals("8", valores("SELECT CD_DEB_FORN FROM PG_DEB_FORN_EST_NF_ENT"));
    }

    /** The payable of entry note cdNf: one instalment of 50.00 to supplier 55. */
    private Pagamento pagamento(int cdNf) {
        // The document's 50.00 equals the instalment's 50.00; the mismatch test shows that the
        // service refuses a payment whose totals differ.
        PagamentoCreditoNotaFiscal documento = new PagamentoCreditoNotaFiscal();
        documento.setCdEmp(1);
        documento.setCdFilial(1);
        documento.setCdNf(cdNf);
        documento.setVlrNf(new BigDecimal("50.00"));
        List<DocumentoPagementoRecebimento> documentos = new ArrayList<DocumentoPagementoRecebimento>();
        documentos.add(documento);
        DebitoCredito fatura = fatura(55);
        // History 7 is the one seeded with type 0.
        fatura.setCdHist(7);
        Pagamento pagamento = new Pagamento();
        pagamento.setCdEmp(1);
        pagamento.setCdFilial(1);
        pagamento.setDocumentos(documentos);
        // List.of returns an unmodifiable list; the copy into an ArrayList is a modifiable one.
        pagamento.setFaturas(new ArrayList<DebitoCredito>(List.of(fatura)));
        return pagamento;
    }

    /** A note of branch 1 with two items (2 x 10.00 and 3 x 10.00) and one instalment. */
    private NotaFiscal nota(int cdMovOp, int tpMovOpTransa, Pessoa emitente, Pessoa destinatario, DebitoCredito fatura) {
        // The helper fixes only the type and DEST_ORIG (1 for type 0, otherwise 0); the tests set
        // the stock and instalment flags themselves.
        MovimentoOperacao mo = new MovimentoOperacao();
        mo.setCdMovOp(cdMovOp);
        mo.setTpMovOpTransa(tpMovOpTransa);
        mo.setDestOrig(tpMovOpTransa == 0 ? 1 : 0);

        PagamentoCreditoNotaFiscal credito = new PagamentoCreditoNotaFiscal();
        credito.setNrNf(1234);
        // 50.00 equals the two item totals 20.00 + 30.00 and the product total set below.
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
        nota.setFaturas(new ArrayList<DebitoCredito>(List.of(fatura)));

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
    private DebitoCredito fatura(int cdClienteOuFornecedor) {
        DebitoCredito fatura = new DebitoCredito();
        fatura.setCdEmp(1);
        fatura.setCdFilial(1);
        fatura.setParc(1);
        fatura.setNrTit("1234-1");
        fatura.setCodClienteOuFornecedor(cdClienteOuFornecedor);
        fatura.setVlrDp(new BigDecimal("50.00"));
        fatura.setDtEmis(new Date());
        // 30 days is 2,592,000,000 ms, more than int's 2,147,483,647, so the long literal 30L
        // keeps the product from overflowing.
        fatura.setDtVencto(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
        // Collection type is simply the first constant of the enum.
        fatura.setCob(EPagamentoFormaCobranca.values()[0]);
        return fatura;
    }

    /** The values of the query's rows, separated by spaces. */
    private String valores(String sql) throws Exception {
        // Every value of every row is joined by one space, with no row separator; an empty result
        // gives "", and an SQL NULL appends "null".
        try (Connection con = servidor.getDataSource().getConnection();
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            // The column count is read once, before the rows are walked.
            int colunas = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= colunas; i++) {
                    sb.append(sb.length() > 0 ? " " : "").append(rs.getString(i));
                }
            }
            return sb.toString();
        }
    }
}
