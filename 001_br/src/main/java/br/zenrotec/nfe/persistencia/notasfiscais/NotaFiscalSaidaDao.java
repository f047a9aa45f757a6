/*
 * Persists an outgoing note and the records that depend on it, all on the main connection of the
 * shared IConexao, and answers the Televendas questions the outgoing path asks. The note's number
 * and CD_NF travel on its PagamentoCreditoNotaFiscal: addControleNumeracao (through addContro)
 * sets NR_NF, add reads it and sets CD_NF, and every later writer keys its rows with that CD_NF.
 * So add must run before the link, item, lot, credit, NF-e and pendency methods, and addItens must
 * run before addLotes and addDebitoSubsTrib. Lots, NF-e batches, the stored XML and return links
 * are handed to NotaFiscalEntradaDao and NotaFiscalDao on the same connection. Each JDBC method
 * turns an SQLException into a RetornoException naming the note or order, and closes its cursors
 * in a finally block.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.enums.ETabelaEstNfSaiDestino;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.notasfiscais.CreditoIcmsSubstTributaria;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.ItemVinculoNota;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static br.zenrotec.nfe.persistencia.notasfiscais.NotaFiscalEntradaDao.valor;

/**
 * Writes an outgoing note (EST_NF_SAI, EST_NF_SAI_IT) and the records that hang on it, and
 * answers the questions the outgoing path asks about the Televendas order behind the note.
 */
public class NotaFiscalSaidaDao extends ObjetoDAO {

    /**
     * TP_NOTA of the numbering control for an outgoing note.
     */
    static final int TP_NOTA_SAIDA = 1;

    /**
     * destOrig of a movement whose partner is a supplier.
     */
    private static final int DEST_ORIG_FORNECEDOR = 1;

    /**
     * destOrig of a movement whose partner is another branch.
     */
    private static final int DEST_ORIG_FILIAL = 2;

    /**
     * Every statement in this class runs on conexao.getConexaoPrincipal(), so all writes for one
     * note share the connection handed in here and whatever transaction it carries.
     */
    public NotaFiscalSaidaDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Takes the note's number from the branch's numbering control of its series.
     */
    public void addContro(NotaFiscal nf) throws RetornoException {
        // Must run before add, because add writes the number this call puts on the credit note
        // into NF_NF.
        this.addControleNumeracao(nf, TP_NOTA_SAIDA);
    }

    /**
     * Numbering control (EST_NF_CONTRO) per company, branch and series, shared by every note the
     * branch issues. A note without a number gets the next one (highest plus one); a note that
     * already has one (an NF-e numbered elsewhere) has it recorded, and a number already used is
     * refused.
     */
    void addControleNumeracao(NotaFiscal nf, int tpNota) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // The credit note is both input and output here: its NR_NF decides which branch is taken,
        // and the final number is written back to it.
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Any value of zero or below counts as "no number yet"; a positive value is a number
            // assigned elsewhere that only has to be recorded.
            int nrNf = cnf.getNrNf();

            if (nrNf <= 0) {
                // COALESCE starts an empty series at 1. If series 2 of branch 3 already holds 57
                // as its highest number, the next note gets 58; a series with no rows yet gets 1.
                sql.append("SELECT COALESCE(MAX(NR_NF), 0) + 1 AS NR_NF ");
                sql.append("FROM   EST_NF_CONTRO ");
                sql.append("WHERE  CD_EMP = ? ");
                sql.append("       AND CD_FILIAL = ? ");
                sql.append("       AND CD_NF_SERIE = ? ");
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, nf.getCdEmp());
                pstmt.setInt(2, nf.getCdFilial());
                pstmt.setInt(3, nf.getCdNfSerie());
                resultSet = pstmt.executeQuery();
                // An aggregate query without GROUP BY returns exactly one row, so next() is not
                // checked before the value is read.
                resultSet.next();
                nrNf = resultSet.getInt("NR_NF");
            } else {
                // Only an existing row for the same company, branch, series and number matters;
                // TP_NOTA is not part of the check, so a number taken by any kind of note is
                // refused.
                sql.append("SELECT 1 FROM EST_NF_CONTRO ");
                sql.append("WHERE  CD_EMP = ? ");
                sql.append("       AND CD_FILIAL = ? ");
                sql.append("       AND CD_NF_SERIE = ? ");
                sql.append("       AND NR_NF = ? ");
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, nf.getCdEmp());
                pstmt.setInt(2, nf.getCdFilial());
                pstmt.setInt(3, nf.getCdNfSerie());
                pstmt.setInt(4, nrNf);
                resultSet = pstmt.executeQuery();
                if (resultSet.next()) {
                    // This RetornoException is not an SQLException, so it leaves the method
                    // unchanged rather than being rewrapped by the catch below, and the finally
                    // block still closes the cursors.
                    throw new RetornoException(String.format("Número de nota fiscal %s da série [%s] já utilizado na filial %s", nrNf, nf.getCdNfSerie(), nf.getCdFilial()));
                }
            }
            // The first query's cursors are closed before pstmt is reused for the insert, and
            // resultSet is nulled so the finally block does not handle the already closed result
            // set a second time.
            super.fecharCursores(resultSet, pstmt);
            resultSet = null;

            sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_CONTRO ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF_SERIE, ");
            sql.append("             NR_NF, ");
            sql.append("             TP_NOTA, ");
            sql.append("             CD_USU, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCdNfSerie());
            pstmt.setInt(4, nrNf);
            // TP_NOTA records which kind of note took the number; this class passes TP_NOTA_SAIDA
            // through addContro.
            pstmt.setInt(5, tpNota);
            pstmt.setInt(6, nf.getCdUsu());
            pstmt.setTimestamp(7, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();

            // The number reaches the credit note only after the insert succeeds, so on any failure
            // the note keeps the value it came in with (zero or the given number).
            cnf.setNrNf(nrNf);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar controle de numeração da série [%s] filial [%s]", nf.getCdNfSerie(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Inserts the header. CD_NF is the branch's highest plus one and is set on the credit note;
     * a note without an issue date is issued on the database date.
     */
    public void add(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // After the insert this credit note carries CD_NF, which every later method reads through
        // getCreditoNotaFiscal().getCdNf().
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // CD_NF is numbered per company and branch across all series, unlike NR_NF, which is
            // per series. A branch whose highest CD_NF is 120 gives the new header 121.
            sql.append("SELECT COALESCE(MAX(CD_NF), 0) + 1 AS CD_NF ");
            sql.append("FROM   EST_NF_SAI ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            resultSet = pstmt.executeQuery();
            // The aggregate always yields one row, so next() is not checked.
            resultSet.next();
            int cdNf = resultSet.getInt("CD_NF");
            super.fecharCursores(resultSet, pstmt);
            resultSet = null;

            // The default issue date is written onto the credit note itself, before the insert, so
            // later steps such as addCreditoFornecedor see the same date; it stays set even if the
            // insert then fails.
            if (cnf.getDtEmiNf() == null) {
                cnf.setDtEmiNf(super.getDateDB());
            }
            // Absent ICMS, observations or carrier are replaced by fresh instances, so the header
            // binds whatever those empty objects return instead of failing on null.
            Icms icms = nf.getIcms() != null ? nf.getIcms() : new Icms();
            Observacoes obs = nf.getObservacoes() != null ? nf.getObservacoes() : new Observacoes();
            Transportadora transp = nf.getTransportadora() != null ? nf.getTransportadora() : new Transportadora();
            // The carrier's partner may still be null inside a present Transportadora; CD_TRANSP
            // then becomes 0.
            Pessoa transportadora = transp.getTransportadora();
            // DT_CAD falls back to ObjetoDAO's getDateDB when the note brings no registration
            // date.
            Date dtCad = nf.getDtCad() != null ? nf.getDtCad() : super.getDateDB();

            sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI ");
            sql.append("            (CD_EMP, CD_FILIAL, CD_NF, NF_NF, CD_NF_SERIE, CD_CLI, CD_PED, CD_NT_MOV, CD_NT_OP, ");
            sql.append("             DT_EMI_NF, HR_EMI_NF, DT_ENT, DT_CAD, CD_USU, ");
            sql.append("             VLR_NF, VLR_TOT_PROD, VLR_BASE_ICMS, VLR_ICMS, VLR_BASE_SUBS, VLR_ICMS_SUBS, VLR_IPI, ");
            sql.append("             VLR_DESC, VLR_FRETE, VLR_OUTROS_DESPESAS, VLR_ENCG_FIN, PERC_ICMS_ENCG_FIN, NF_IPI_BASE_CALC, ");
            sql.append("             VLR_FECOP, VLR_FECOP_ST, VLR_FECOP_ST_RET, STS_NF, TP_NF, MOD_NOTA, ");
            sql.append("             RZ_EMITENTE, RZ_DESTINATARIO, CD_TRANSP, TP_FRETE, QT_VOL, PESO_BRT, PESO_LIQ, PLACA_VEIC, PLACA_UF, ");
            sql.append("             OBS1, OBS2, OBS3, OBS4, OBS5, OBS6, OBS7, OBS8, OBS9, OBS10, OBS11, OBS12, ");
            sql.append("             CD_BC, APLICATIVO, VERSAO_APLICATIVO, IP_SERVIDOR) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ");
            // The literal 0 takes STS_NF's place, so no parameter is bound for it; a new header
            // always starts with STS_NF 0, and the parameter count in this list must keep matching
            // the bind sequence below.
            sql.append("             ?, ?, ?, 0, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // Parameters are bound by a running index, so the order of the calls below must follow
            // the column list exactly; adding a column means adding both the column and its bind
            // in the same position.
            int i = 1;
            pstmt.setInt(i++, nf.getCdEmp());
            pstmt.setInt(i++, nf.getCdFilial());
            pstmt.setInt(i++, cdNf);
            // NF_NF is the number set by addControleNumeracao; if that step was skipped this is
            // whatever the credit note held.
            pstmt.setInt(i++, cnf.getNrNf());
            pstmt.setInt(i++, nf.getCdNfSerie());
            // The recipient, the movement operation and the emitter are dereferenced without
            // checks, so they must be set on the note before add is called.
            pstmt.setInt(i++, nf.getDestinatario().getCodigo());
            // A note without a pre-invoice is stored with CD_PED 0.
            pstmt.setInt(i++, nf.getNotaSaida() != null ? nf.getNotaSaida().getCdPed() : 0);
            pstmt.setInt(i++, nf.getMovimentoOperacao().getCdMovOp());
            pstmt.setInt(i++, nf.getCdNtOp());
            pstmt.setDate(i++, super.toSqlDate(cnf.getDtEmiNf()));
            pstmt.setString(i++, nf.getHrEmiNf());
            pstmt.setDate(i++, super.toSqlDate(nf.getDtEntradaEst()));
            pstmt.setDate(i++, super.toSqlDate(dtCad));
            pstmt.setInt(i++, nf.getCdUsu());
            pstmt.setBigDecimal(i++, valor(cnf.getVlrNf()));
            pstmt.setBigDecimal(i++, valor(nf.getVlrTotProd()));
            pstmt.setBigDecimal(i++, valor(icms.getVlrBaseIcms()));
            pstmt.setBigDecimal(i++, valor(icms.getVlrIcms()));
            pstmt.setBigDecimal(i++, valor(icms.getVlrBaseIcmsSubs()));
            pstmt.setBigDecimal(i++, valor(icms.getVlrIcmsSubs()));
            pstmt.setBigDecimal(i++, valor(nf.getVlrIpi()));
            pstmt.setBigDecimal(i++, valor(nf.getVlrDesc()));
            pstmt.setBigDecimal(i++, valor(nf.getVlrFrete()));
            pstmt.setBigDecimal(i++, valor(nf.getVlrOutros()));
            pstmt.setBigDecimal(i++, valor(nf.getVlrEncgFin()));
            pstmt.setBigDecimal(i++, valor(nf.getPercIcmsEncgFin()));
            pstmt.setBigDecimal(i++, valor(nf.getNfIpiBaseCalc()));
            pstmt.setBigDecimal(i++, valor(nf.getVlrFecop()));
            pstmt.setBigDecimal(i++, valor(nf.getVlrFecopSt()));
            pstmt.setBigDecimal(i++, valor(nf.getVlrFecopStRet()));
            pstmt.setInt(i++, nf.getTpNf());
            pstmt.setInt(i++, nf.getModNota());
            pstmt.setString(i++, nf.getEmitente().getRazaoSocial());
            pstmt.setString(i++, nf.getDestinatario().getRazaoSocial());
            pstmt.setInt(i++, transportadora != null ? transportadora.getCodigo() : 0);
            pstmt.setInt(i++, transp.getTpFrete());
            pstmt.setBigDecimal(i++, valor(transp.getQtVol()));
            pstmt.setBigDecimal(i++, valor(transp.getPesoBrt()));
            pstmt.setBigDecimal(i++, valor(transp.getPesoLiq()));
            pstmt.setString(i++, transp.getPlacaVeic());
            pstmt.setString(i++, transp.getPlacaUf());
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
            pstmt.setInt(i++, cnf.getCdBc());
            pstmt.setString(i++, nf.getAplicativo());
            pstmt.setString(i++, nf.getVersaoAplicativo());
            pstmt.setString(i++, nf.getIpServidor());
            pstmt.execute();

            // CD_NF is set on the credit note only after a successful insert, so a failed header
            // leaves the later methods without a valid key.
            cnf.setCdNf(cdNf);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar cabeçalho da NF de Saída %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Stores one access key (or fiscal coupon) the outgoing note refers to.
     */
    public void addDevolucaoNfeChaveReferencia(DevolucaoNfeChaveReferencia dncr) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_DEVOLUCAO_NFE_CHAVE_REFERENCIA ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             NR_AUTORIZADOR, ");
            sql.append("             NR_ECF, ");
            sql.append("             CD_CX, ");
            sql.append("             MODELO) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            // Every key comes from the reference object, not from a note, so the caller must copy
            // the CD_NF produced by add into it.
            pstmt.setInt(1, dncr.getCdEmp());
            pstmt.setInt(2, dncr.getCdFilial());
            pstmt.setInt(3, dncr.getCdNf());
            pstmt.setString(4, dncr.getNrAutorizador());
            pstmt.setInt(5, dncr.getNrEcf());
            pstmt.setInt(6, dncr.getCdCx());
            pstmt.setString(7, dncr.getModelo());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar chave de referência [%s] da NF de Saída CD_NF[%s]", dncr.getNrAutorizador(), dncr.getCdNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Records where the note goes, in the destination table of the movement's destOrig
     * (customer, supplier or branch; see ETabelaEstNfSaiDestino), keyed by the recipient's code.
     */
    public void vincularDestino(NotaFiscal nf) throws RetornoException {
        // The movement's destOrig selects the destination table; a code the enum does not map is
        // refused here, before any SQL runs.
        ETabelaEstNfSaiDestino destino = ETabelaEstNfSaiDestino.fromCode(nf.getMovimentoOperacao().getDestOrig());
        if (destino == null) {
            throw new RetornoException(String.format("Destino [%s] da movimentação não reconhecido", nf.getMovimentoOperacao().getDestOrig()));
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Table and column come from the enum, never from the note.
            sql.append("INSERT INTO ").append(destino.getTabela()).append(" ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             ").append(destino.getColuna()).append(") ");
            sql.append("VALUES      (?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // The note's CD_NF from add and the recipient's code fill the row; the recipient's
            // code lands in whichever column the enum names for that destination.
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setInt(4, nf.getDestinatario().getCodigo());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular destino da NF de Saída %s", nf.getCreditoNotaFiscal().getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Inserts the items in one batch and stamps each with the note's company, branch and CD_NF
     * (the lots use them). Tax values are the calculated ones (the item's Imposto) when the item
     * has them, otherwise the item's own.
     */
    public void addItens(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // The header's CD_NF, set by add, is required here and is copied onto each item.
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_IT ");
            sql.append("            (CD_EMP, CD_FILIAL, CD_NF, CD_IT, CD_PROD, DS_PROD, UN, QT_IT, QT_EMB, ");
            sql.append("             VLR_IT, VLR_TOT_IT, PERC_DESC, VLR_DESC, PERC_DESC_FINAN, VLR_DESC_FINAN, VLR_PROD_FRETE, VLR_OUTRAS_DESPESAS, ");
            sql.append("             CD_TRIB, CST, CFOP, CD_NT_OP, ALIQ_ICMS, PERC_REDU_BASE_ICMS, VLR_BASE_ICMS, VLR_ICMS_IT, ");
            sql.append("             PERC_IVA, PERC_REDU_BASE_SUBS, ALIQ_ICMS_INTERNO, VLR_BASE_SUBS, VLR_ICMS_SUBS, PERC_IPI, VLR_IPI, ");
            sql.append("             VLR_ISENTO, VLR_OUTROS, VLR_BASE_ICMS_RET, VLR_ICMS_RET, PERC_ICMS_RET, ");
            sql.append("             VLR_BASE_FECOP, PERC_FECOP, VLR_FECOP, VLR_BASE_FECOP_ST, PERC_FECOP_ST, VLR_FECOP_ST, ");
            sql.append("             VLR_BASE_FECOP_RET, PERC_FECOP_RET, VLR_FECOP_RET, ");
            sql.append("             VLR_BASE_PIS, VLR_PIS, PERC_ALIQ_PIS, VLR_BASE_COFINS, VLR_COFINS, PERC_ALIQ_COFINS, ");
            sql.append("             VLR_PRC_CUSTO, VLR_CUSTO_GER, VLR_PMC, VLR_ICMS_DESONERADO, ICMS_DESONERADO_MOTIVO, CD_BENEF, ");
            sql.append("             BASE_ICMS_DESTINO_DIFAL, VALOR_ICMS_DESTINO_DIFAL) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ");
            sql.append("             ?, ?, ?, ?, ?, ?, ");
            sql.append("             0, 0) ");

            // One prepared statement serves every item: each pass binds all parameters again and
            // queues a row, and all rows are sent together after the loop.
            pstmt = connection.prepareStatement(sql.toString());
            // The counter is the item's 1-based position in the list and is used only for items
            // without a sequence of their own.
            int seq = 0;
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                seq++;
                // An item that already has a positive sequence keeps it; one with 0 takes its
                // position. Items arriving with sequences 0, 0 and 7 are written as CD_IT 1, 2 and
                // 7.
                int seqItem = item.getSeqItem() > 0 ? item.getSeqItem() : seq;
                // The chosen sequence is written back to the item, so addDebitoSubsTrib (CD_IT)
                // and the lot writers use the same number as EST_NF_SAI_IT.
                item.setSeqItem(seqItem);
                item.setCdEmp(nf.getCdEmp());
                item.setCdFilial(nf.getCdFilial());
                // These stamps on the item are what addLotes and getCreditoIcmsSubstTributaria
                // read later, which is why those calls must follow this one.
                item.setCdNf(cnf.getCdNf());

                // A calculated tax object, when present, supplies the ICMS, ST, IPI value, exempt,
                // other and FECOP columns and the cost; without it each of those columns falls
                // back to the item's own field.
                Imposto imp = item.getImpostoItem();
                int i = 1;
                pstmt.setInt(i++, nf.getCdEmp());
                pstmt.setInt(i++, nf.getCdFilial());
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
                // An item without a tributacao is stored with CD_TRIB 0.
                pstmt.setInt(i++, item.getTributacao() != null ? item.getTributacao().getCdTrib() : 0);
                // CST has no fallback on the item: without an Imposto it is written as null.
                pstmt.setString(i++, imp != null ? imp.getCst() : null);
                pstmt.setInt(i++, item.getCfop());
                pstmt.setInt(i++, item.getCdNtOp());
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getAliqIcms() : item.getAliqIcms()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getPercRed() : item.getPercReduBaseIcms()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrBaseIcms() : item.getVlrBaseIcms()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrIcms() : item.getVlrIcmsIt()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getPercIva() : item.getPercIva()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getPercRedSubs() : item.getPercReduBaseSubs()));
                // With an Imposto, ALIQ_ICMS_INTERNO is filled from its ST percentage
                // (getPercIcmsSubs); without one, from the item's internal rate.
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getPercIcmsSubs() : item.getAliqIcmsInterno()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrBaseIcmsSubs() : item.getVlrBaseSubs()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrIcmsSubs() : item.getVlrIcmsSubs()));
                // The IPI rate, retained ICMS, retained FECOP ST, PIS and COFINS columns are
                // always taken from the item, even when an Imposto is present.
                pstmt.setBigDecimal(i++, valor(item.getPercIpi()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrIpi() : item.getVlrIpi()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrIsentas() : item.getVlrIsento()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrOutros() : item.getVlrOutros()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseIcmsRet()));
                pstmt.setBigDecimal(i++, valor(item.getVlrIcmsRet()));
                pstmt.setBigDecimal(i++, valor(item.getPercIcmsRet()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrBaseFecop() : item.getVlrBaseFecop()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getPercFecop() : item.getPercFecop()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrFecop() : item.getVlrFecop()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrBaseFecopSt() : item.getVlrBaseFecopSt()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getPercFecopSt() : item.getPercFecopSt()));
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrFecopSt() : item.getVlrFecopSt()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseFecopStRet()));
                pstmt.setBigDecimal(i++, valor(item.getPercFecopStRet()));
                pstmt.setBigDecimal(i++, valor(item.getVlrFecopStRet()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBasePis()));
                pstmt.setBigDecimal(i++, valor(item.getVlrPis()));
                pstmt.setBigDecimal(i++, valor(item.getPercAliqPis()));
                pstmt.setBigDecimal(i++, valor(item.getVlrBaseCofins()));
                pstmt.setBigDecimal(i++, valor(item.getVlrCofins()));
                pstmt.setBigDecimal(i++, valor(item.getPercAliqCofins()));
                // The cost price column takes the Imposto's product cost when there is one,
                // otherwise the item's cost price.
                pstmt.setBigDecimal(i++, valor(imp != null ? imp.getVlrCustoProd() : item.getVlrPrcCusto()));
                pstmt.setBigDecimal(i++, valor(item.getVlrCustoGer()));
                pstmt.setBigDecimal(i++, valor(item.getVlrPmc()));
                pstmt.setBigDecimal(i++, valor(item.getVlrIcmsDesonerado()));
                pstmt.setInt(i++, item.getIcmsDesoneradoMotivo());
                pstmt.setString(i++, item.getCdBenef());
                // The row is only queued here; nothing reaches the database until executeBatch
                // after the loop.
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar itens da NF de Saída %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * A sale (a movement that lowers stock and generates receivables) is queued for the
     * recalculation of the products' sales average (EST_NF_SAI_PEND_CALC_MEDIA, STS_PROCESSO 0 =
     * pending). Other movements are not queued.
     */
    public void verificaNFVendaCalculoMediaF(NotaFiscal nf) throws RetornoException {
        // Only a movement with both bxEst and geraDp equal to 1 is queued; for example bxEst 1
        // with geraDp 0 returns at once and writes nothing.
        if (nf.getMovimentoOperacao().getBxEst() != 1 || nf.getMovimentoOperacao().getGeraDp() != 1) {
            return;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_PEND_CALC_MEDIA ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             DT_CAD, ");
            sql.append("             STS_PROCESSO) ");
            sql.append("VALUES      (?, ?, ?, ?, 0) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // The queue entry is keyed by the CD_NF from add, so this must run after the header
            // insert.
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setTimestamp(4, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar pendência de cálculo de média de venda da NF de Saída %s", nf.getCreditoNotaFiscal().getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Consumes, oldest first, the ICMS-ST credits of incoming notes that the items took
     * (getCreditoIcmsSubstTributaria): lowers their balance and records the debit of each.
     * Items without credits write nothing.
     */
    public void addDebitoSubsTrib(NotaFiscal nf) throws RetornoException {
        // The balance update and the debit insert are each prepared once and reused for every
        // credit consumed by every item.
        PreparedStatement pstmtSaldo = null;
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The balance is lowered by exactly the quantity consumed from that incoming item,
            // identified by its CD_NF and SEQ_ITEM.
            sql.append("UPDATE EST_NF_ENT_IT_CRED_ICMS_ST ");
            sql.append("SET    QT_SALDO = QT_SALDO - ? ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND SEQ_ITEM = ? ");
            pstmtSaldo = connection.prepareStatement(sql.toString());

            sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_IT_DEB_ICMS_ST ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_IT, ");
            sql.append("             CD_PROD, ");
            sql.append("             CD_NF_ENT, ");
            sql.append("             SEQ_ITEM_ENT, ");
            sql.append("             QT_IT, ");
            sql.append("             VLR_BASE_ICMS_ST, ");
            sql.append("             VLR_ICMS_ST, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());

            // A single timestamp is taken for the whole note, so all its debit rows share one
            // DT_CAD.
            Date dtCad = super.getDateDBTIME();
            // Counts the queued debit rows, so the insert batch runs only when at least one credit
            // was consumed.
            int qtde = 0;
            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                // The item's precomputed credit list acts only as a switch: the credits actually
                // consumed are recomputed below from the current balances, not copied from that
                // list.
                if (item.getCreditoIcmsST() == null || item.getCreditoIcmsST().isEmpty()) {
                    continue;
                }
                // The allocation reads balances as they stand now, including the reductions
                // already executed for earlier items of this note.
                for (ConsumoCredito consumo : this.getConsumoCredito(nf.getCdEmp(), nf.getCdFilial(), item.getCdProd(), valor(item.getQtIt()))) {
                    // The quantity taken from this credit is both the amount subtracted from
                    // QT_SALDO and the QT_IT of the debit row.
                    pstmtSaldo.setBigDecimal(1, consumo.credito.getQtIt());
                    pstmtSaldo.setInt(2, nf.getCdEmp());
                    pstmtSaldo.setInt(3, nf.getCdFilial());
                    pstmtSaldo.setInt(4, consumo.cdNfEnt);
                    pstmtSaldo.setInt(5, consumo.seqItemEnt);
                    pstmtSaldo.addBatch();

                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    pstmt.setInt(3, cnf.getCdNf());
                    // CD_IT is the sequence addItens assigned, so the debit rows line up with
                    // EST_NF_SAI_IT only when addItens has run first.
                    pstmt.setInt(4, item.getSeqItem());
                    pstmt.setInt(5, item.getCdProd());
                    pstmt.setInt(6, consumo.cdNfEnt);
                    pstmt.setInt(7, consumo.seqItemEnt);
                    pstmt.setBigDecimal(8, consumo.credito.getQtIt());
                    // Base and ST values are written as read from the credit row, not scaled by
                    // the quantity taken.
                    pstmt.setBigDecimal(9, consumo.credito.getVlrBaseIcmsST());
                    pstmt.setBigDecimal(10, consumo.credito.getVlrIcmsST());
                    pstmt.setTimestamp(11, super.toTimestamp(dtCad));
                    pstmt.addBatch();
                    qtde++;
                }
                // The balances are lowered before the next item is allocated, so two items of
                // the same product do not take the same credit.
                pstmtSaldo.executeBatch();
            }
            if (qtde > 0) {
                pstmt.executeBatch();
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar débito de ICMS ST da NF de Saída %s", cnf.getNrNf()), ex);
        } finally {
            // Both statements are closed here, whether or not either batch ran.
            super.fecharCursores(resultSet, pstmt, pstmtSaldo);
        }
    }

    /**
     * Registers the items' lots in the branch's lot table and sets their codes; the same job as
     * for incoming notes (NotaFiscalEntradaDao.addLotesSistema).
     */
    public void addLotesSistema(NotaFiscal nf) throws RetornoException {
        // Lot registration is the same job for both directions, so it is handed to a
        // NotaFiscalEntradaDao on this same connection.
        new NotaFiscalEntradaDao(this.conexao).addLotesSistema(nf);
    }

    /**
     * Writes the item's lots and quantities (after addItens, which stamps the item with the
     * note's keys). An item without lots writes nothing.
     */
    public void addLotes(NotaFiscalItem item) throws RetornoException {
        // Only the table name differs from the incoming path: the shared routine writes the item's
        // lots into the outgoing lot table, keyed by the company, branch and CD_NF stamped on the
        // item.
        new NotaFiscalEntradaDao(this.conexao).inserirLotesItem("EST_NF_SAI_IT_EST_PROD_CPL_LOTE", item);
    }

    /**
     * The note's NF-e batch and the note in it, through NotaFiscalDao.addEstNfNfeLote and
     * addEstNfNfeLoteNota (with the note as XML).
     */
    public void addNfeLote(NotaFiscal nf) throws RetornoException {
        NotaFiscalDao nfd = new NotaFiscalDao(this.conexao);
        // The batch id returned here is required for the note-in-batch row; zero or below means no
        // batch was created.
        int idLote = nfd.addEstNfNfeLote(nf);
        if (idLote <= 0) {
            // Without a batch the note is never added to one, and the caller receives this error
            // instead.
            throw new RetornoException(String.format("Lote de NFe não gerado para NF de Saída %s", nf.getCreditoNotaFiscal().getNrNf()));
        }
        // The XML is built from the note's state at this moment, so changes made to the note
        // afterwards are not in the stored copy.
        nfd.addEstNfNfeLoteNota(nf, idLote, this.getXml(nf));
    }

    /**
     * The note's authorisation: access key, NF-e batch and status (EST_NF_SAI_NFE, where
     * NotaFiscalDao.cancelaNotaFiscal looks the key up).
     */
    public void addNfe(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Unlike addXmlNota, this method does not check for missing NF-e data: the note's NfeInfo
        // must be set before it is called.
        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_NFE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             NR_AUTORIZADOR, ");
            sql.append("             CD_NFE_LOTE, ");
            sql.append("             CSTAT, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // The authorisation row is keyed by the CD_NF from add, with the access key, batch and
            // cStat copied from the NF-e data.
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setString(4, nfeInfo.getNrAutorizador());
            pstmt.setInt(5, nfeInfo.getCdNfeLote());
            pstmt.setInt(6, nfeInfo.getcStat());
            pstmt.setTimestamp(7, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar dados da NFe da NF de Saída %s", nf.getCreditoNotaFiscal().getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Links the note to the note given by cdNfToVinculo, in that link's table (see
     * ECdNfToVinculo). An existing link is kept.
     */
    public void vincNotaSaida(NotaFiscal nf) throws RetornoException {
        // The link type must be set on the note; its value is the CD_NF of the other note, and its
        // table and column names shape both statements below.
        ECdNfToVinculo vinculo = nf.getCdNfToVinculo();
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Table and columns come from the enum, never from the note.
            sql.append("SELECT 1 FROM ").append(vinculo.getTabela()).append(" ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND ").append(vinculo.getColunaCdNf()).append(" = ? ");
            sql.append("       AND ").append(vinculo.getColunaCdNfVinculo()).append(" = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            // The same value is used in the lookup and in the insert, so the row checked is
            // exactly the row that would be written.
            pstmt.setInt(4, vinculo.getValue());
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // Returning here still runs the finally block, which closes the lookup's cursors.
                return;
            }
            // The lookup's cursors are closed before pstmt is reused for the insert; resultSet is
            // nulled so finally does not handle it again.
            super.fecharCursores(resultSet, pstmt);
            resultSet = null;

            sql = new StringBuilder();
            sql.append("INSERT INTO ").append(vinculo.getTabela()).append(" ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             ").append(vinculo.getColunaCdNf()).append(", ");
            sql.append("             ").append(vinculo.getColunaCdNfVinculo()).append(") ");
            sql.append("VALUES      (?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setInt(4, vinculo.getValue());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular NF de Saída %s à nota CD_NF[%s] (%s)",
                    nf.getCreditoNotaFiscal().getNrNf(), vinculo.getValue(), vinculo.getTabela()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Return of a whole incoming note (the note of cdNfToVinculo): records on the incoming note's
     * items the quantity returned per product, through NotaFiscalDao's return link
     * (existeVincularDevolucao / vincularDevolucaoUpdate / vincularDevolucaoAdd).
     */
    public void vincularDevolucao(NotaFiscal nf) throws RetornoException {
        // The value of the link is the incoming note's CD_NF whose items are marked as returned.
        int cdNfEnt = nf.getCdNfToVinculo().getValue();
        // Quantities are summed per product in first-seen order, so several lines of one product
        // become a single link. Items for product 10 with 2, product 20 with 1 and product 10 with
        // 3 give {10: 5, 20: 1}.
        Map<Integer, BigDecimal> qtdePorProduto = new LinkedHashMap<>();
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            qtdePorProduto.merge(item.getCdProd(), valor(item.getQtIt()), BigDecimal::add);
        }
        // The pre-invoice goes into each link record, 0 when the note has none.
        int cdPed = nf.getNotaSaida() != null ? nf.getNotaSaida().getCdPed() : 0;
        NotaFiscalDao nfd = new NotaFiscalDao(this.conexao);
        for (Map.Entry<Integer, BigDecimal> produto : qtdePorProduto.entrySet()) {
            ItemVinculoNota ivn = new ItemVinculoNota(nf.getCdEmp(), nf.getCdFilial(), cdPed, cdNfEnt, produto.getKey(), produto.getValue());
            // Whether a link already exists for this incoming note and product decides between
            // NotaFiscalDao's update and its insert, so a product is never inserted twice.
            if (nfd.existeVincularDevolucao(cdNfEnt, ivn)) {
                nfd.vincularDevolucaoUpdate(cdNfEnt, ivn);
            } else {
                nfd.vincularDevolucaoAdd(cdNfEnt, ivn);
            }
        }
    }

    /**
     * A return to a supplier leaves a credit with the supplier: a supplier debit (PG_DEB_FORN,
     * numbered per company) of the note's value, linked to the note. Notes to other partners
     * write nothing.
     */
    public void addCreditoFornecedor(NotaFiscal nf) throws RetornoException {
        // Only destOrig DEST_ORIG_FORNECEDOR (1) creates a supplier debit; any other destination
        // returns without touching the database.
        if (nf.getMovimentoOperacao().getDestOrig() != DEST_ORIG_FORNECEDOR) {
            return;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // CD_DEB_FORN is numbered per company across all branches: a company whose highest is
            // 88 gives 89, and a company with none gives 1.
            sql.append("SELECT COALESCE(MAX(CD_DEB_FORN), 0) + 1 AS CD_DEB_FORN ");
            sql.append("FROM   PG_DEB_FORN ");
            sql.append("WHERE  CD_EMP = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            resultSet = pstmt.executeQuery();
            resultSet.next();
            int cdDebForn = resultSet.getInt("CD_DEB_FORN");
            super.fecharCursores(resultSet, pstmt);
            resultSet = null;

            // One reading of the clock serves both as DT_CAD and as DT_DEB when the note has no
            // issue date.
            Date agora = super.getDateDBTIME();
            sql = new StringBuilder();
            sql.append("INSERT INTO PG_DEB_FORN ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_DEB_FORN, ");
            sql.append("             CD_FORN, ");
            sql.append("             DT_DEB, ");
            sql.append("             VLR_DEB, ");
            sql.append("             CD_USU, ");
            sql.append("             DT_CAD, ");
            sql.append("             DS_HIST) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, cdDebForn);
            pstmt.setInt(3, nf.getDestinatario().getCodigo());
            // The debit is dated on the note's issue date, which add fills in when it is missing,
            // so this fallback applies only when add did not run first.
            pstmt.setTimestamp(4, super.toTimestamp(cnf.getDtEmiNf() != null ? cnf.getDtEmiNf() : agora));
            pstmt.setBigDecimal(5, valor(cnf.getVlrNf()));
            pstmt.setInt(6, nf.getCdUsu());
            pstmt.setTimestamp(7, super.toTimestamp(agora));
            // The history text carries the note's number, for example "DEVOLUCAO NF 345" for NR_NF
            // 345.
            pstmt.setString(8, String.format("DEVOLUCAO NF %s", cnf.getNrNf()));
            pstmt.execute();
            // The debit statement is closed before pstmt is reused for the link insert; resultSet
            // was already closed and nulled above.
            super.fecharCursores(pstmt);

            sql = new StringBuilder();
            // The link ties the debit to the note by company, branch and CD_NF, so the debit can
            // be found from the note.
            sql.append("INSERT INTO PG_DEB_FORN_EST_NF_SAI ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_DEB_FORN, ");
            sql.append("             CD_NF) ");
            sql.append("VALUES      (?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, cdDebForn);
            pstmt.setInt(4, cnf.getCdNf());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar crédito do fornecedor da NF de Saída %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The Televendas order (CD_ORC) behind the note's pre-invoice, or 0 when there is none.
     */
    public int getVendaTelevendas(NotaFiscal nf) throws RetornoException {
        // A note without a pre-invoice, or with CD_PED 0 or less, has no Televendas order and the
        // query is skipped.
        if (nf.getNotaSaida() == null || nf.getNotaSaida().getCdPed() <= 0) {
            return 0;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // MAX with COALESCE always yields one row: 0 when the pre-invoice is not found or has
            // no order, and the highest CD_ORC if several rows match.
            sql.append("SELECT COALESCE(MAX(CD_ORC), 0) AS CD_ORC ");
            sql.append("FROM   EST_PED_VD ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PED = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();
            // The result feeds isFaturamentoExterno, isNotaPendenteEmissao,
            // isVendaOrigemEcommerce, isEtapaValida and addNFVendaEtapaTelevendas, all of which
            // take a CD_ORC.
            return resultSet.next() ? resultSet.getInt("CD_ORC") : 0;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar venda televendas da pré-fatura %s", nf.getNotaSaida().getCdPed()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The Televendas order is invoiced outside this system.
     */
    public boolean isFaturamentoExterno(int cdOrc) throws RetornoException {
        // An order code of 0 (no Televendas order) returns false without a query, as does an order
        // that is not found.
        return this.isFlagOrcamento(cdOrc, "FLAG_FATURAMENTO_EXTERNO");
    }

    /**
     * The Televendas order still has its note pending emission.
     */
    public boolean isNotaPendenteEmissao(int cdOrc) throws RetornoException {
        // False for an order code of 0 or below and for an order that is not found, like the other
        // flag checks.
        return this.isFlagOrcamento(cdOrc, "FLAG_NF_PENDENTE_EMISSAO");
    }

    /**
     * The Televendas order came from e-commerce.
     */
    public boolean isVendaOrigemEcommerce(int cdOrc) throws RetornoException {
        // Same rules as the other flag checks: only a stored 1 counts as true.
        return this.isFlagOrcamento(cdOrc, "FLAG_ECOMMERCE");
    }

    /**
     * The Televendas order is at a stage that allows its note.
     */
    public boolean isEtapaValida(int cdOrc) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ETAPA.FLAG_PERMITE_NF ");
            sql.append("FROM   TLV_ORC ORC ");
            sql.append("       INNER JOIN TLV_ETAPA ETAPA ");
            sql.append("               ON ORC.CD_ETAPA = ETAPA.CD_ETAPA ");
            sql.append("WHERE  ORC.CD_ORC = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdOrc);
            resultSet = pstmt.executeQuery();
            // False when no row comes back (no such order, or its stage is missing from TLV_ETAPA)
            // and for any flag value other than 1.
            return resultSet.next() && resultSet.getInt("FLAG_PERMITE_NF") == 1;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao verificar etapa da venda televendas %s", cdOrc), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Moves the Televendas order to the "note issued" stage and records the move in its stage
     * history.
     */
    public void addNFVendaEtapaTelevendas(int cdOrc, int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // If several stages carry the "note issued" flag, the one with the lowest code is
            // used.
            sql.append("SELECT MIN(CD_ETAPA) AS CD_ETAPA ");
            sql.append("FROM   TLV_ETAPA ");
            sql.append("WHERE  FLAG_ETAPA_NF_EMITIDA = 1 ");
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();
            // MIN over no matching rows returns one row holding NULL, which getInt reads as 0, so
            // a missing stage lands in the check below.
            int cdEtapa = resultSet.next() ? resultSet.getInt("CD_ETAPA") : 0;
            if (cdEtapa <= 0) {
                // Thrown inside the try but not an SQLException, so it passes through unchanged;
                // nothing has been written yet and finally closes the cursors.
                throw new RetornoException("Etapa de nota fiscal emitida não cadastrada no Televendas");
            }
            super.fecharCursores(resultSet, pstmt);
            resultSet = null;

            sql = new StringBuilder();
            // The history row is written before the order's current stage is changed, with the
            // user and time of the move.
            sql.append("INSERT INTO TLV_ORC_ETAPA ");
            sql.append("            (CD_ORC, ");
            sql.append("             CD_ETAPA, ");
            sql.append("             CD_USU, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdOrc);
            pstmt.setInt(2, cdEtapa);
            pstmt.setInt(3, cdUsu);
            pstmt.setTimestamp(4, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
            // The history statement is closed before pstmt is reused for the update.
            super.fecharCursores(pstmt);

            sql = new StringBuilder();
            // Only the order's current stage changes; the history above keeps the record of the
            // move.
            sql.append("UPDATE TLV_ORC ");
            sql.append("SET    CD_ETAPA = ? ");
            sql.append("WHERE  CD_ORC = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEtapa);
            pstmt.setInt(2, cdOrc);
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar etapa de nota fiscal na venda televendas %s", cdOrc), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Ties the outgoing note (cdNf) to its pre-invoice (cdPed).
     */
    public void vincPedidoNotaSaida(NotaFiscalPedido pedido) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_PED_VD ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_PED) ");
            sql.append("VALUES      (?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            // All keys come from the pedido object, so its CD_NF must be the one add produced;
            // getDuplicatasPedidoAnterior finds earlier notes of a pre-invoice through this table.
            pstmt.setInt(1, pedido.getCdEmp());
            pstmt.setInt(2, pedido.getCdFilial());
            pstmt.setInt(3, pedido.getCdNf());
            pstmt.setInt(4, pedido.getCdPed());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular NF de Saída CD_NF[%s] com a pré-fatura [%s]", pedido.getCdNf(), pedido.getCdPed()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The note's pendency (EST_NF_SAI_PENDENCIA, PEND_SOLUC 0), with the receiving branch when
     * the note goes to another branch (0 otherwise).
     */
    public void addPendencia(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // When the destination is another branch (destOrig 2) the recipient's code is stored as
        // the receiving branch: a recipient with code 7 gives CD_FILIAL_DEST 7; any other
        // destination gives 0.
        int cdFilialDest = nf.getMovimentoOperacao().getDestOrig() == DEST_ORIG_FILIAL ? nf.getDestinatario().getCodigo() : 0;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_PENDENCIA ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_FILIAL_DEST, ");
            sql.append("             PEND_SOLUC, ");
            sql.append("             DT_CAD) ");
            // PEND_SOLUC is written as the literal 0, so every new pendency starts unresolved.
            sql.append("VALUES      (?, ?, ?, ?, 0, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setInt(4, cdFilialDest);
            pstmt.setTimestamp(5, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar pendência da NF de Saída %s", nf.getCreditoNotaFiscal().getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Stores the note as XML through NotaFiscalDao.addSaiArqDanfe, which files it under the
     * note's NF-e batch; a note without NF-e data has no batch and nothing is stored.
     */
    public void addXmlNota(NotaFiscal nf) throws RetornoException {
        // Without NF-e data there is no batch to file the XML under, so the method returns without
        // building it.
        if (nf.getNfeInfo() == null) {
            return;
        }
        new NotaFiscalDao(this.conexao).addSaiArqDanfe(nf, this.getXml(nf));
    }

    /**
     * The ICMS-ST credits of incoming notes that cover the item's quantity, oldest first, each
     * with the quantity taken and its per-unit base and ST. Empty when the branch has no credit
     * for the product.
     */
    public Collection<CreditoIcmsSubstTributaria> getCreditoIcmsSubstTributaria(NotaFiscalItem item) throws RetornoException {
        Collection<CreditoIcmsSubstTributaria> creditos = new ArrayList<>();
        // The note's keys are read from the item, so they must already have been stamped by
        // addItens. The allocation only reads balances and changes nothing; addDebitoSubsTrib
        // later redoes it against the balances current at that time.
        for (ConsumoCredito consumo : this.getConsumoCredito(item.getCdEmp(), item.getCdFilial(), item.getCdProd(), valor(item.getQtIt()))) {
            creditos.add(consumo.credito);
        }
        return creditos;
    }

    /**
     * Receivables already recorded for the note's pre-invoice under an earlier, cancelled
     * outgoing note (STS_NF 1): the control of each duplicate (company, branch, NR_DP, ANO).
     */
    public Collection<DocumentoPagementoRecebimento> getDuplicatasPedidoAnterior(NotaFiscal nf) throws RetornoException {
        Collection<DocumentoPagementoRecebimento> documentos = new ArrayList<>();
        // Without a pre-invoice an empty list is returned and no query runs.
        if (nf.getNotaSaida() == null || nf.getNotaSaida().getCdPed() <= 0) {
            return documentos;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // DISTINCT collapses a duplicate that is linked to more than one matching note into a
            // single control.
            sql.append("SELECT DISTINCT RC.CD_EMP, ");
            sql.append("                RC.CD_FILIAL, ");
            sql.append("                RC.NR_DP, ");
            sql.append("                RC.ANO ");
            sql.append("FROM   RC_DEB_EST_NF_SAI RC ");
            sql.append("       INNER JOIN EST_NF_SAI_PED_VD PED ");
            sql.append("               ON RC.CD_EMP = PED.CD_EMP ");
            sql.append("                  AND RC.CD_FILIAL = PED.CD_FILIAL ");
            sql.append("                  AND RC.CD_NF = PED.CD_NF ");
            sql.append("       INNER JOIN EST_NF_SAI NF ");
            sql.append("               ON PED.CD_EMP = NF.CD_EMP ");
            sql.append("                  AND PED.CD_FILIAL = NF.CD_FILIAL ");
            sql.append("                  AND PED.CD_NF = NF.CD_NF ");
            sql.append("WHERE  PED.CD_EMP = ? ");
            sql.append("       AND PED.CD_FILIAL = ? ");
            sql.append("       AND PED.CD_PED = ? ");
            // The current note is excluded by its CD_NF, so only receivables of other notes of the
            // same pre-invoice are returned.
            sql.append("       AND PED.CD_NF <> ? ");
            // Of those other notes, only ones with STS_NF 1 count; a header written by add starts
            // with STS_NF 0.
            sql.append("       AND NF.STS_NF = 1 ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            pstmt.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
            resultSet = pstmt.executeQuery();
            while (resultSet.next()) {
                DocumentoPagementoRecebimento dpr = new DocumentoPagementoRecebimento();
                dpr.setCdEmp(resultSet.getInt("CD_EMP"));
                dpr.setCdFilial(resultSet.getInt("CD_FILIAL"));
                dpr.setNrDp(resultSet.getInt("NR_DP"));
                dpr.setAno(resultSet.getInt("ANO"));
                documentos.add(dpr);
            }
            return documentos;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar duplicatas anteriores da pré-fatura %s", nf.getNotaSaida().getCdPed()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Reads one 0/1 flag column of the order in TLV_ORC. An order code of 0 or less returns false
     * without a query; an order that is not found, or a value other than 1, also gives false, and
     * NULL counts as 0 through COALESCE.
     */
    private boolean isFlagOrcamento(int cdOrc, String coluna) throws RetornoException {
        if (cdOrc <= 0) {
            return false;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The column is one of this class's flag names, never input.
            sql.append("SELECT COALESCE(").append(coluna).append(", 0) AS FLAG ");
            sql.append("FROM   TLV_ORC ");
            sql.append("WHERE  CD_ORC = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdOrc);
            resultSet = pstmt.executeQuery();
            return resultSet.next() && resultSet.getInt("FLAG") == 1;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao consultar venda televendas %s (%s)", cdOrc, coluna), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Takes the quantity from the branch's open ICMS-ST credits of the product, oldest first,
     * until it is covered or the credits run out.
     */
    private List<ConsumoCredito> getConsumoCredito(int cdEmp, int cdFilial, int cdProd, BigDecimal quantidade) throws RetornoException {
        List<ConsumoCredito> consumos = new ArrayList<>();
        // A zero or negative quantity returns an empty list without querying.
        if (quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            return consumos;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_NF, ");
            sql.append("       SEQ_ITEM, ");
            sql.append("       QT_SALDO, ");
            sql.append("       VLR_BASE_ICMS_ST, ");
            sql.append("       VLR_ICMS_ST ");
            sql.append("FROM   EST_NF_ENT_IT_CRED_ICMS_ST ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PROD = ? ");
            // Only credits with a balance left are candidates, so fully used credits are skipped.
            sql.append("       AND QT_SALDO > 0 ");
            // Oldest credit first by DT_CAD, then by CD_NF and SEQ_ITEM to break ties, so the same
            // balances always give the same allocation.
            sql.append("ORDER  BY DT_CAD, CD_NF, SEQ_ITEM ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdProd);
            resultSet = pstmt.executeQuery();

            BigDecimal restante = quantidade;
            // Stops when the quantity is covered or the credits run out; an uncovered remainder is
            // simply not returned.
            while (restante.compareTo(BigDecimal.ZERO) > 0 && resultSet.next()) {
                BigDecimal saldo = resultSet.getBigDecimal("QT_SALDO");
                // Each credit gives the smaller of its balance and what is still needed. For a
                // quantity of 10 and balances 4, 3 and 8, the takes are 4, 3 and 3, leaving 6, 3
                // and then 0, which ends the loop.
                BigDecimal qtTomada = saldo.min(restante);
                CreditoIcmsSubstTributaria credito = new CreditoIcmsSubstTributaria();
                credito.setQtIt(qtTomada);
                // Base and ST values are copied unchanged from the credit row and are not
                // multiplied by the quantity taken.
                credito.setVlrBaseIcmsST(resultSet.getBigDecimal("VLR_BASE_ICMS_ST"));
                credito.setVlrIcmsST(resultSet.getBigDecimal("VLR_ICMS_ST"));
                consumos.add(new ConsumoCredito(resultSet.getInt("CD_NF"), resultSet.getInt("SEQ_ITEM"), credito));
                restante = restante.subtract(qtTomada);
            }
            return consumos;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar crédito de ICMS ST do produto [%s]", cdProd), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Serialises the note with XmlParser and encodes it as UTF-8; each call builds the XML again
     * from the note's current state.
     */
    private byte[] getXml(NotaFiscal nf) {
        return XmlParser.toXml(nf).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One credit taken by an outgoing item: the incoming note's item it comes from and the
     * quantity and per-unit values taken.
     */
    private static class ConsumoCredito {
        /**
         * The incoming note's CD_NF and SEQ_ITEM together identify the credit row whose balance
         * addDebitoSubsTrib lowers and which its debit row points to.
         */
        private final int cdNfEnt;
        private final int seqItemEnt;
        /**
         * Carries the quantity taken and the base and ST values read from the credit row.
         */
        private final CreditoIcmsSubstTributaria credito;

        ConsumoCredito(int cdNfEnt, int seqItemEnt, CreditoIcmsSubstTributaria credito) {
            this.cdNfEnt = cdNfEnt;
            this.seqItemEnt = seqItemEnt;
            this.credito = credito;
        }
    }
}
