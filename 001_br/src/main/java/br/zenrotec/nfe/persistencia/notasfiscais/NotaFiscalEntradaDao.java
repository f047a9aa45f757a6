/*
 * Persists an incoming note in a fixed order: add computes the note's CD_NF for the company and
 * branch, inserts the EST_NF_ENT header and only then records that CD_NF on the note's
 * PagamentoCreditoNotaFiscal. Most later steps (addControEstNfEnt, addAdjudicacaoControle,
 * vincularOrigem, addItens, updatePisCofinsItens, addCreditoSubsTrib) read that stored CD_NF, so
 * they must run after add. addItens in turn stamps each item with company, branch, CD_NF and
 * SEQ_ITEM, which updatePisCofinsItens and the lot writers (addLotes, inserirLotesItem) read back
 * from the items. Lots are resolved or created per branch by cadastrarLote, and every SQLException
 * is rethrown as RetornoException with a message naming the note.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETabelaEstNfEntOrigem;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

/**
 * Writes an incoming note (EST_NF_ENT, EST_NF_ENT_IT) and the records that hang on it. The
 * header insert gives the note its CD_NF, which every later step copies.
 */
public class NotaFiscalEntradaDao extends ObjetoDAO {

    /**
     * TP_NOTA of the numbering control for a note the branch issues as an incoming note.
     */
    static final int TP_NOTA_ENTRADA = 0;

    public NotaFiscalEntradaDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Takes the note's number from the branch's numbering control of its series (see
     * NotaFiscalSaidaDao.addContro): incoming and outgoing notes the branch issues share one
     * sequence.
     */
    public void addContro(NotaFiscal nfe) throws RetornoException {
        // Builds the outgoing-note DAO on this DAO's own conexao, so numbering runs through the
        // same IConexao as the inserts here; the type flag is the only thing that tells it the
        // note is incoming.
        new NotaFiscalSaidaDao(this.conexao).addControleNumeracao(nfe, TP_NOTA_ENTRADA);
    }

    /**
     * Ties the numbering control row of the note's number to the note's CD_NF.
     */
    public void addControEstNfEnt(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // The credit note carries both keys used below: NR_NF, the document number, and CD_NF, the
        // internal code that add stored there, so this must run after add.
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE EST_NF_CONTRO ");
            sql.append("SET    CD_NF = ? ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF_SERIE = ? ");
            sql.append("       AND NR_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cnf.getCdNf());
            pstmt.setInt(2, nfe.getCdEmp());
            pstmt.setInt(3, nfe.getCdFilial());
            pstmt.setInt(4, nfe.getCdNfSerie());
            pstmt.setInt(5, cnf.getNrNf());
            // Zero updated rows means no control row exists for that series and number, for
            // example when addContro was not called first; this is reported as an error instead of
            // passing silently.
            if (pstmt.executeUpdate() == 0) {
                throw new RetornoException(String.format("Controle de numeração da NF de Entrada %s série [%s] não encontrado", cnf.getNrNf(), nfe.getCdNfSerie()));
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular controle de numeração com a NF de Entrada %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Inserts the header. CD_NF is the branch's highest plus one, and is set on the credit note
     * for the later steps.
     */
    public void add(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // MAX over the branch plus one: a branch whose notes reach CD_NF 41 gets 42, and a
            // branch with no notes gets COALESCE(NULL, 0) + 1 = 1.
            sql.append("SELECT COALESCE(MAX(CD_NF), 0) + 1 AS CD_NF ");
            sql.append("FROM   EST_NF_ENT ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            resultSet = pstmt.executeQuery();
            // An aggregate query without GROUP BY always returns exactly one row, so next() is not
            // checked.
            resultSet.next();
            int cdNf = resultSet.getInt("CD_NF");
            // The lookup statement is closed here because pstmt is reassigned to the insert below;
            // without this, only the last statement would reach the finally block.
            super.fecharCursores(resultSet, pstmt);
            resultSet = null;

            // Empty Icms and Observacoes objects stand in for missing ones, so the bindings below
            // can call their getters without null checks; whatever those getters return still
            // passes through valor or setString.
            Icms icms = nfe.getIcms() != null ? nfe.getIcms() : new Icms();
            Observacoes obs = nfe.getObservacoes() != null ? nfe.getObservacoes() : new Observacoes();
            // Without a registration date on the note, the database date from getDateDB is used.
            Date dtCad = nfe.getDtCad() != null ? nfe.getDtCad() : super.getDateDB();

            sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT ");
            sql.append("            (CD_EMP, CD_FILIAL, CD_NF, NR_NF, CD_NF_SERIE, CD_FORN, CD_NT_MOV, CD_NT_OP, ");
            sql.append("             DT_EMI_NF, DT_ENT, DT_CAD, DT_CONTABILIZAR, CD_USU, ");
            sql.append("             VLR_NF, VLR_TOT_PROD, VLR_BASE_ICMS, VLR_ICMS, VLR_BASE_ICMS_SUBS, VLR_ICMS_SUBS, ");
            sql.append("             VLR_IPI, VLR_DESC, VLR_FRETE, VLR_OUTROS, VLR_FECOP, VLR_FECOP_ST, VLR_FECOP_ST_RET, ");
            sql.append("             FLAG_VLR_ICMS_DESONERADO_DESCONTO, FLAG_NF_PROD_TOTAL_BRUTO, NR_PED_FORN, STS_NF, PGTO_VISTA_PRAZO, ");
            sql.append("             TP_NF, MOD_NOTA, OBS1, OBS2, OBS3, OBS4, OBS5, OBS6, OBS7, OBS8, OBS9, OBS10, OBS11, OBS12, ");
            sql.append("             APLICATIVO, VERSAO_APLICATIVO, IP_SERVIDOR) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ");
            // STS_NF and PGTO_VISTA_PRAZO are written as the literal 0 and have no placeholder, so
            // the bindings skip from FLAG_NF_PROD_TOTAL_BRUTO and NR_PED_FORN straight to TP_NF;
            // any column added to this list needs a matching placeholder and setter in the same
            // position.
            sql.append("             ?, ?, ?, 0, 0, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // The running index i must follow the column list exactly: 46 placeholders are bound
            // from here down to IP_SERVIDOR.
            int i = 1;
            pstmt.setInt(i++, nfe.getCdEmp());
            pstmt.setInt(i++, nfe.getCdFilial());
            pstmt.setInt(i++, cdNf);
            pstmt.setInt(i++, cnf.getNrNf());
            pstmt.setInt(i++, nfe.getCdNfSerie());
            pstmt.setInt(i++, nfe.getEmitente().getCodigo());
            pstmt.setInt(i++, nfe.getMovimentoOperacao().getCdMovOp());
            pstmt.setInt(i++, nfe.getCdNtOp());
            pstmt.setDate(i++, super.toSqlDate(cnf.getDtEmiNf()));
            pstmt.setDate(i++, super.toSqlDate(nfe.getDtEntradaEst()));
            pstmt.setDate(i++, super.toSqlDate(dtCad));
            pstmt.setDate(i++, super.toSqlDate(nfe.getDtContabilizar()));
            pstmt.setInt(i++, nfe.getCdUsu());
            // Monetary values go through valor, so a null amount is stored as 0 and never as SQL
            // NULL.
            pstmt.setBigDecimal(i++, valor(cnf.getVlrNf()));
            pstmt.setBigDecimal(i++, valor(nfe.getVlrTotProd()));
            pstmt.setBigDecimal(i++, valor(icms.getVlrBaseIcms()));
            pstmt.setBigDecimal(i++, valor(icms.getVlrIcms()));
            pstmt.setBigDecimal(i++, valor(icms.getVlrBaseIcmsSubs()));
            pstmt.setBigDecimal(i++, valor(icms.getVlrIcmsSubs()));
            pstmt.setBigDecimal(i++, valor(nfe.getVlrIpi()));
            pstmt.setBigDecimal(i++, valor(nfe.getVlrDesc()));
            pstmt.setBigDecimal(i++, valor(nfe.getVlrFrete()));
            pstmt.setBigDecimal(i++, valor(nfe.getVlrOutros()));
            pstmt.setBigDecimal(i++, valor(nfe.getVlrFecop()));
            pstmt.setBigDecimal(i++, valor(nfe.getVlrFecopSt()));
            pstmt.setBigDecimal(i++, valor(nfe.getVlrFecopStRet()));
            // The boolean flag is stored as 1 or 0.
            pstmt.setInt(i++, nfe.isAplicarDescontoIcmsDesoneradoTotalNf() ? 1 : 0);
            pstmt.setInt(i++, nfe.getFlagNfProdTotalBruto());
            pstmt.setString(i++, nfe.getNrPedForn());
            pstmt.setInt(i++, nfe.getTpNf());
            pstmt.setInt(i++, nfe.getModNota());
            pstmt.setString(i++, obs.getObs1());
            pstmt.setString(i++, obs.getObs2());
            pstmt.setString(i++, obs.getObs3());
            pstmt.setString(i++, obs.getObs4());
            pstmt.setString(i++, obs.getObs5());
            pstmt.setString(i++, obs.getObs6());
            pstmt.setString(i++, obs.getObs7());
            pstmt.setString(i++, obs.getObs8());
            pstmt.setString(i++, obs.getObs9());
            pstmt.setString(i++, obs.getObs10());
            pstmt.setString(i++, obs.getObs11());
            pstmt.setString(i++, obs.getObs12());
            pstmt.setString(i++, nfe.getAplicativo());
            pstmt.setString(i++, nfe.getVersaoAplicativo());
            pstmt.setString(i++, nfe.getIpServidor());
            pstmt.execute();

            // CD_NF is published only after the insert succeeds; when the insert fails the credit
            // note keeps its previous CD_NF and the caller gets the exception.
            cnf.setCdNf(cdNf);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar cabeçalho da NF de Entrada %s do fornecedor [%s]",
                    cnf.getNrNf(), nfe.getEmitente().getCodigo()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Stores one access key (or fiscal coupon) the incoming note refers to.
     */
    public void addDevolucaoNfeChaveReferencia(DevolucaoNfeChaveReferencia dncr) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_DEVOLUCAO_NFE_CHAVE_REFERENCIA ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             NR_AUTORIZADOR, ");
            sql.append("             NR_ECF, ");
            sql.append("             CD_CX, ");
            sql.append("             MODELO) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // The keys, including CD_NF, come from the reference object itself and not from the
            // note, so the caller must copy the note's CD_NF into it after add.
            pstmt.setInt(1, dncr.getCdEmp());
            pstmt.setInt(2, dncr.getCdFilial());
            pstmt.setInt(3, dncr.getCdNf());
            // For a fiscal coupon reference the ECF number and cash register identify the
            // document; for an electronic note the access key is in NR_AUTORIZADOR.
            pstmt.setString(4, dncr.getNrAutorizador());
            pstmt.setInt(5, dncr.getNrEcf());
            pstmt.setInt(6, dncr.getCdCx());
            pstmt.setString(7, dncr.getModelo());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar chave de referência [%s] da NF de Entrada CD_NF[%s]", dncr.getNrAutorizador(), dncr.getCdNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Ties an ICMS adjudication entry to the outgoing note it adjudicates (cdNfSaida), with the
     * adjudicated base and ICMS.
     */
    public void addAdjudicacaoControle(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_ADJUDICACAO_ICMS ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_NF_SAI, ");
            sql.append("             VLR_ADJ_BASE_ICMS, ");
            sql.append("             VLR_ADJ_ICMS, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            // CD_NF comes from the credit note, set by add, while CD_NF_SAI is the outgoing note
            // this entry adjudicates.
            pstmt.setInt(3, nfe.getCreditoNotaFiscal().getCdNf());
            pstmt.setInt(4, nfe.getCdNfSaida());
            pstmt.setBigDecimal(5, valor(nfe.getVlrAdjBaseIcms()));
            pstmt.setBigDecimal(6, valor(nfe.getVlrAdjIcms()));
            // The registration moment is the database's date and time from getDateDBTIME, not the
            // application server's clock.
            pstmt.setTimestamp(7, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular adjudicação de ICMS da NF de Entrada %s com a NF de Saída CD_NF[%s]",
                    nfe.getCreditoNotaFiscal().getNrNf(), nfe.getCdNfSaida()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Ties the incoming note (cdNf) to the sales order (pre-invoice, cdPed) it answers.
     */
    public void vincularPedido(NotaFiscalPedido pedido) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_PED_VD ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_PED) ");
            sql.append("VALUES      (?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // The company, branch and CD_NF come from the order link object, so the caller fills
            // in the CD_NF that add produced.
            pstmt.setInt(1, pedido.getCdEmp());
            pstmt.setInt(2, pedido.getCdFilial());
            pstmt.setInt(3, pedido.getCdNf());
            pstmt.setInt(4, pedido.getCdPed());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular NF de Entrada CD_NF[%s] com a pré-fatura [%s]", pedido.getCdNf(), pedido.getCdPed()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Records where the note came from, in the origin table of the movement's destOrig
     * (customer, supplier or branch; see ETabelaEstNfEntOrigem), keyed by the issuer's code.
     */
    public void vincularOrigem(NotaFiscal nfe) throws RetornoException {
        // The movement's destOrig code selects the origin table and column; an unknown code yields
        // null and is rejected before any statement is prepared.
        ETabelaEstNfEntOrigem origem = ETabelaEstNfEntOrigem.fromCode(nfe.getMovimentoOperacao().getDestOrig());
        if (origem == null) {
            throw new RetornoException(String.format("Origem [%s] da movimentação não reconhecida", nfe.getMovimentoOperacao().getDestOrig()));
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Table and column come from the enum, never from the note.
            sql.append("INSERT INTO ").append(origem.getTabela()).append(" ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            // The key column also comes from the enum, matching the origin kind: the same issuer
            // code goes into whichever column the enum names.
            sql.append("             ").append(origem.getColuna()).append(") ");
            sql.append("VALUES      (?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, nfe.getCreditoNotaFiscal().getCdNf());
            // The value stored is the issuer's code, interpreted by the chosen table as customer,
            // supplier or branch.
            pstmt.setInt(4, nfe.getEmitente().getCodigo());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular origem da NF de Entrada %s", nfe.getCreditoNotaFiscal().getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Inserts the items in one batch with the values of the document, and stamps each item with
     * the note's company, branch and CD_NF (the lots use them). The item cost is the calculated
     * one when the item has taxes, otherwise the item's own.
     */
    public void addItens(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        // The item collection must not be null: looping over null would throw
        // NullPointerException, which the SQLException catch does not wrap.
        Collection<NotaFiscalItem> itens = nfe.getNotaFiscalItens();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_IT ");
            sql.append("            (CD_EMP, CD_FILIAL, CD_NF, SEQ_ITEM, CD_PROD, DS_PROD, UN, QT_IT, QT_EMB, ");
            sql.append("             VLR_IT, VLR_TOT_IT, PERC_DESC, VLR_DESC, PERC_DESC_FINAN, VLR_DESC_FINAN, VLR_PROD_FRETE, VLR_OUTRAS_DESPESAS, ");
            sql.append("             CD_TRIB, CFOP, CD_NT_OP, ALIQ_ICMS, PERC_REDU_BASE_ICMS, VLR_BASE_ICMS, VLR_ICMS_IT, MODALI_BASE_ICMS, ");
            sql.append("             PERC_IVA, PERC_REDU_BASE_SUBS, ALIQ_ICMS_INTERNO, MODALI_BASE_ICMS_SUBST, VLR_BASE_SUBS, VLR_ICMS_SUBS, ");
            sql.append("             PERC_IPI, VLR_IPI, VLR_BASE_ICMS_RET, VLR_ICMS_RET, PERC_ICMS_RET, VLR_ICMS_SUBSTITUTO, ");
            sql.append("             VLR_BASE_FECOP, PERC_FECOP, VLR_FECOP, VLR_BASE_FECOP_ST, PERC_FECOP_ST, VLR_FECOP_ST, ");
            sql.append("             VLR_BASE_FECOP_RET, PERC_FECOP_RET, VLR_FECOP_RET, ");
            sql.append("             CD_SIT_OPERA_SIMPLES_NACIO, VLR_CRED_BASE_SN, VLR_CRED_ICMS_SN, ");
            sql.append("             VLR_BASE_PIS, VLR_PIS, PERC_ALIQ_PIS, VLR_BASE_COFINS, VLR_COFINS, PERC_ALIQ_COFINS, ");
            sql.append("             VLR_PRC_CUSTO, VLR_CUSTO_ANT_RECALC, VLR_CUSTO_GER, VLR_CUSTO_PROD_ORIG, VLR_ICMS_DESONERADO, FLAG_N_GERAR_DAR) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ");
            sql.append("             ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ");
            // FLAG_N_GERAR_DAR is fixed at 0 and has no placeholder, so 60 values are bound per
            // item, ending with VLR_ICMS_DESONERADO.
            sql.append("             ?, ?, ?, ?, ?, 0) ");

            pstmt = connection.prepareStatement(sql.toString());
            // seq counts every item in iteration order, including items that bring their own
            // SEQ_ITEM.
            int seq = 0;
            for (NotaFiscalItem item : itens) {
                seq++;
                // An item keeps a positive SEQ_ITEM; otherwise it takes its position. Items
                // arriving with 5, 0 and 0 become 5, 2 and 3.
                int seqItem = item.getSeqItem() > 0 ? item.getSeqItem() : seq;
                // The item objects are updated before their row is batched, so they are stamped
                // even if executeBatch later fails; updatePisCofinsItens and inserirLotesItem read
                // these values back.
                item.setSeqItem(seqItem);
                item.setCdEmp(nfe.getCdEmp());
                item.setCdFilial(nfe.getCdFilial());
                item.setCdNf(cnf.getCdNf());

                Imposto imposto = item.getImpostoItem();
                // Cost priority: the cost computed by the tax calculation when the item has one,
                // otherwise the item's own cost price; a null result becomes 0 through valor.
                BigDecimal custo = imposto != null ? imposto.getVlrCustoProd() : item.getVlrPrcCusto();

                int i = 1;
                pstmt.setInt(i++, nfe.getCdEmp());
                pstmt.setInt(i++, nfe.getCdFilial());
                pstmt.setInt(i++, cnf.getCdNf());
                pstmt.setInt(i++, seqItem);
                pstmt.setInt(i++, item.getCdProd());
                pstmt.setString(i++, item.getDsProd());
                pstmt.setString(i++, item.getUn());
                pstmt.setBigDecimal(i++, valor(item.getQtIt()));
                pstmt.setBigDecimal(i++, valor(item.getQtEmb()));
                pstmt.setBigDecimal(i++, valor(item.getVlrIt()));
                pstmt.setBigDecimal(i++, valor(item.getVlrTotalProd()));
                pstmt.setBigDecimal(i++, valor(item.getPercDesc()));
                pstmt.setBigDecimal(i++, valor(item.getVlrDesc()));
                pstmt.setBigDecimal(i++, valor(item.getPercDescFinan()));
                pstmt.setBigDecimal(i++, valor(item.getVlrDescFinan()));
                pstmt.setBigDecimal(i++, valor(item.getVlrProdFrete()));
                pstmt.setBigDecimal(i++, valor(item.getVlrOutrasDespesas()));
                // Without a taxation record the tax code is stored as 0.
                pstmt.setInt(i++, item.getTributacao() != null ? item.getTributacao().getCdTrib() : 0);
                pstmt.setInt(i++, item.getCfop());
                pstmt.setInt(i++, item.getCdNtOp());
                pstmt.setBigDecimal(i++, valor(item.getAliqIcms()));
                pstmt.setBigDecimal(i++, valor(item.getPercReduBaseIcms()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseIcms()));
                pstmt.setBigDecimal(i++, valor(item.getVlrIcmsIt()));
                pstmt.setInt(i++, item.getModaliBaseIcms());
                pstmt.setBigDecimal(i++, valor(item.getPercIva()));
                pstmt.setBigDecimal(i++, valor(item.getPercReduBaseSubs()));
                pstmt.setBigDecimal(i++, valor(item.getAliqIcmsInterno()));
                pstmt.setInt(i++, item.getModaliBaseIcmsSubst());
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseSubs()));
                pstmt.setBigDecimal(i++, valor(item.getVlrIcmsSubs()));
                pstmt.setBigDecimal(i++, valor(item.getPercIpi()));
                pstmt.setBigDecimal(i++, valor(item.getVlrIpi()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseIcmsRet()));
                pstmt.setBigDecimal(i++, valor(item.getVlrIcmsRet()));
                pstmt.setBigDecimal(i++, valor(item.getPercIcmsRet()));
                pstmt.setBigDecimal(i++, valor(item.getVlrIcmsSubstituto()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseFecop()));
                pstmt.setBigDecimal(i++, valor(item.getPercFecop()));
                pstmt.setBigDecimal(i++, valor(item.getVlrFecop()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseFecopSt()));
                pstmt.setBigDecimal(i++, valor(item.getPercFecopSt()));
                pstmt.setBigDecimal(i++, valor(item.getVlrFecopSt()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseFecopStRet()));
                pstmt.setBigDecimal(i++, valor(item.getPercFecopStRet()));
                pstmt.setBigDecimal(i++, valor(item.getVlrFecopStRet()));
                pstmt.setInt(i++, item.getCdSitOperaSimplesNacio());
                pstmt.setBigDecimal(i++, valor(item.getVlrCredBaseSn()));
                pstmt.setBigDecimal(i++, valor(item.getVlrCredIcmsSn()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBasePis()));
                pstmt.setBigDecimal(i++, valor(item.getVlrPis()));
                pstmt.setBigDecimal(i++, valor(item.getPercAliqPis()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseCofins()));
                pstmt.setBigDecimal(i++, valor(item.getVlrCofins()));
                pstmt.setBigDecimal(i++, valor(item.getPercAliqCofins()));
                pstmt.setBigDecimal(i++, valor(custo));
                pstmt.setBigDecimal(i++, valor(item.getVlrPrcCustoAnt()));
                pstmt.setBigDecimal(i++, valor(item.getVlrCustoGer()));
                pstmt.setBigDecimal(i++, valor(item.getVlrCustoProdOrig()));
                pstmt.setBigDecimal(i++, valor(item.getVlrIcmsDesonerado()));
                pstmt.addBatch();
            }
            // All rows go in one batch execution, so the whole set of items is sent as a unit
            // rather than with one round trip per item.
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar itens da NF de Entrada %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Writes the PIS/COFINS that UtilDao.setPisCofins put on the items.
     */
    public void updatePisCofinsItens(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE EST_NF_ENT_IT ");
            sql.append("SET    VLR_BASE_PIS = ?, ");
            sql.append("       VLR_PIS = ?, ");
            sql.append("       PERC_ALIQ_PIS = ?, ");
            // CST_PIS and CST_COFINS are not in the item insert, so this update is the only place
            // in this DAO that writes them.
            sql.append("       CST_PIS = ?, ");
            sql.append("       VLR_BASE_COFINS = ?, ");
            sql.append("       VLR_COFINS = ?, ");
            sql.append("       PERC_ALIQ_COFINS = ?, ");
            sql.append("       CST_COFINS = ? ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND SEQ_ITEM = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            // Rows are matched by SEQ_ITEM, which addItens assigned to each item, so this must run
            // after addItens on the same item objects.
            for (NotaFiscalItem item : nfe.getNotaFiscalItens()) {
                pstmt.setBigDecimal(1, valor(item.getVlrBasePis()));
                pstmt.setBigDecimal(2, valor(item.getVlrPis()));
                pstmt.setBigDecimal(3, valor(item.getPercAliqPis()));
                pstmt.setInt(4, item.getCstPis());
                pstmt.setBigDecimal(5, valor(item.getVlrBaseCofins()));
                pstmt.setBigDecimal(6, valor(item.getVlrCofins()));
                pstmt.setBigDecimal(7, valor(item.getPercAliqCofins()));
                pstmt.setInt(8, item.getCstCofins());
                pstmt.setInt(9, nfe.getCdEmp());
                pstmt.setInt(10, nfe.getCdFilial());
                pstmt.setInt(11, cnf.getCdNf());
                // The number of updated rows is not checked, so an item without a matching row is
                // skipped without error.
                pstmt.setInt(12, item.getSeqItem());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao atualizar PIS/COFINS dos itens da NF de Entrada %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Opens an ICMS-ST credit for every item that brought ST (charged, or else retained), per
     * unit (6 places), with the whole quantity as balance. Outgoing notes consume these credits
     * (NotaFiscalSaidaDao.getCreditoIcmsSubstTributaria / addDebitoSubsTrib).
     */
    public void addCreditoSubsTrib(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_IT_CRED_ICMS_ST ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             SEQ_ITEM, ");
            sql.append("             CD_PROD, ");
            sql.append("             QT_IT, ");
            sql.append("             QT_SALDO, ");
            sql.append("             VLR_BASE_ICMS_ST, ");
            sql.append("             VLR_ICMS_ST, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // The database time is read once, so all credit rows of the note share the same
            // DT_CAD.
            Date dtCad = super.getDateDBTIME();
            // qtde counts the rows actually batched, so executeBatch is called only when at least
            // one item qualified.
            int qtde = 0;
            for (NotaFiscalItem item : nfe.getNotaFiscalItens()) {
                BigDecimal qtIt = valor(item.getQtIt());
                BigDecimal vlrSt = valor(item.getVlrIcmsSubs());
                BigDecimal vlrBaseSt = valor(item.getVlrBaseSubs());
                // Charged ST has priority; only when it is zero or missing are the retained ST
                // value and base used instead.
                if (vlrSt.compareTo(BigDecimal.ZERO) <= 0) {
                    vlrSt = valor(item.getVlrIcmsRet());
                    vlrBaseSt = valor(item.getVlrBaseIcmsRet());
                }
                // Items with no positive quantity or no positive ST value open no credit, which
                // also keeps the divisions below from dividing by zero.
                if (qtIt.compareTo(BigDecimal.ZERO) <= 0 || vlrSt.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                pstmt.setInt(1, nfe.getCdEmp());
                pstmt.setInt(2, nfe.getCdFilial());
                pstmt.setInt(3, cnf.getCdNf());
                pstmt.setInt(4, item.getSeqItem());
                pstmt.setInt(5, item.getCdProd());
                pstmt.setBigDecimal(6, qtIt);
                // The balance starts equal to the quantity received; outgoing notes reduce it as
                // they consume the credit.
                pstmt.setBigDecimal(7, qtIt);
                // Per-unit values with 6 decimal places and HALF_EVEN rounding: quantity 3 with ST
                // 10.00 on base 60.00 stores 3.333333 and 20.000000.
                pstmt.setBigDecimal(8, vlrBaseSt.divide(qtIt, 6, RoundingMode.HALF_EVEN));
                pstmt.setBigDecimal(9, vlrSt.divide(qtIt, 6, RoundingMode.HALF_EVEN));
                pstmt.setTimestamp(10, super.toTimestamp(dtCad));
                pstmt.addBatch();
                qtde++;
            }
            if (qtde > 0) {
                pstmt.executeBatch();
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar crédito de ICMS ST da NF de Entrada %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Registers every lot the items carry in the branch's lot table (EST_PROD_CPL_LOTE), creating
     * the lots it does not have yet, and sets each lot's code (codigoLote).
     */
    public void addLotesSistema(NotaFiscal nfe) throws RetornoException {
        for (NotaFiscalItem item : nfe.getNotaFiscalItens()) {
            // Items without a lot list are skipped.
            if (item.getLotes() == null) {
                continue;
            }
            for (Lote lote : item.getLotes()) {
                // Null lots and lots that already have a positive code are left untouched; any
                // other lot is resolved or created for the note's company and branch.
                if (lote != null && lote.getCodigoLote() <= 0) {
                    // The code is written back into the Lote, so the later inserirLotesItem sees a
                    // positive code and does not look it up again.
                    lote.setCodigoLote(this.cadastrarLote(nfe.getCdEmp(), nfe.getCdFilial(), item.getCdProd(), lote));
                }
            }
        }
    }

    /**
     * Writes the item's lots and quantities (after addItens, which stamps the item with the
     * note's keys).
     */
    public void addLotes(NotaFiscalItem item) throws RetornoException {
        // The incoming item-lot table name is fixed here; the shared writer inserts into whatever
        // table it is given.
        this.inserirLotesItem("EST_NF_ENT_IT_EST_PROD_CPL_LOTE", item);
    }

    /**
     * Stores the note as XML through NotaFiscalDao.addEntArqDanfe (files database).
     */
    public void addXmlNota(NotaFiscal nfe) throws RetornoException {
        // The note is serialized with XmlParser and stored as UTF-8 bytes through the general note
        // DAO on the same conexao.
        new NotaFiscalDao(this.conexao).addEntArqDanfe(nfe, XmlParser.toXml(nfe).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inserts the lots of an item of the note into the item-lot table given (incoming or
     * outgoing), registering a lot that has no code yet.
     */
    void inserirLotesItem(String tabela, NotaFiscalItem item) throws RetornoException {
        // A missing or empty lot list returns before any statement is prepared, so nothing is
        // written.
        if (item.getLotes() == null || item.getLotes().isEmpty()) {
            return;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The table is one of the two item-lot tables, fixed by the callers.
            sql.append("INSERT INTO ").append(tabela).append(" ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_PROD, ");
            sql.append("             CD_LOTE, ");
            sql.append("             QTDE_PROD) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // Null lots are skipped, and each remaining lot becomes one row of the batch.
            for (Lote lote : item.getLotes()) {
                if (lote == null) {
                    continue;
                }
                if (lote.getCodigoLote() <= 0) {
                    // Lot registration uses the company and branch stamped on the item by
                    // addItens; it runs its own statements on the same connection while this
                    // insert is still open.
                    lote.setCodigoLote(this.cadastrarLote(item.getCdEmp(), item.getCdFilial(), item.getCdProd(), lote));
                }
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                // CD_NF is taken from the item, so an item that addItens has not stamped carries
                // whatever CD_NF it held before.
                pstmt.setInt(3, item.getCdNf());
                pstmt.setInt(4, item.getCdProd());
                pstmt.setInt(5, lote.getCodigoLote());
                // The quantity is bound as a long, taken directly from the Lote.
                pstmt.setLong(6, lote.getQuantidade());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar lotes do produto [%s] na nota CD_NF[%s]", item.getCdProd(), item.getCdNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The branch's code (CD_LOTE) of the product's lot with this number, created when missing.
     * CD_LOTE is unique per company and branch, as the readers join on it without the product.
     */
    int cadastrarLote(int cdEmp, int cdFilial, int cdProd, Lote lote) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_LOTE ");
            sql.append("FROM   EST_PROD_CPL_LOTE ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PROD = ? ");
            sql.append("       AND NR_LOTE = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdProd);
            // An existing lot is looked up by product and lot number; when one is found its code
            // is returned at once, and the finally block closes this query.
            pstmt.setString(4, lote.getNumeroLote());
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt("CD_LOTE");
            }
            // This point is reached only when no lot matched; the lookup statement is closed
            // before pstmt is reused.
            super.fecharCursores(resultSet, pstmt);
            resultSet = null;

            sql = new StringBuilder();
            // The new code is the branch's highest CD_LOTE plus one across all products: a branch
            // with lots 1 to 7 on any products gives 8, and an empty branch gives 1.
            sql.append("SELECT COALESCE(MAX(CD_LOTE), 0) + 1 AS CD_LOTE ");
            sql.append("FROM   EST_PROD_CPL_LOTE ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            resultSet = pstmt.executeQuery();
            // The aggregate always returns one row, so next() is not checked.
            resultSet.next();
            int cdLote = resultSet.getInt("CD_LOTE");
            super.fecharCursores(resultSet, pstmt);
            resultSet = null;

            sql = new StringBuilder();
            sql.append("INSERT INTO EST_PROD_CPL_LOTE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_PROD, ");
            sql.append("             CD_LOTE, ");
            sql.append("             NR_LOTE, ");
            sql.append("             DT_FABR, ");
            sql.append("             DT_VALID, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdProd);
            pstmt.setInt(4, cdLote);
            pstmt.setString(5, lote.getNumeroLote());
            pstmt.setDate(6, super.toSqlDate(lote.getFabricacaoLote()));
            pstmt.setDate(7, super.toSqlDate(lote.getValidadeLote()));
            // The registration moment is the database date and time, as for the other records
            // written here.
            pstmt.setTimestamp(8, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
            // The code that was just inserted is returned so the caller can store it on the Lote.
            return cdLote;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao cadastrar lote [%s] do produto [%s]", lote.getNumeroLote(), cdProd), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Turns a null amount into zero, so numeric columns never get SQL NULL and comparisons such as
     * those in addCreditoSubsTrib never run on null.
     */
    static BigDecimal valor(BigDecimal valor) {
        return valor != null ? valor : BigDecimal.ZERO;
    }
}
