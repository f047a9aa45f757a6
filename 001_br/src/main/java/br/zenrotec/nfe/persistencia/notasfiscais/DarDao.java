/*
 * Finds outgoing invoices that owe the destination-state ICMS difference (DIFAL) and records a
 * guide (DAR) for them. getNotaFiscalSaidaPendenteDare loads one pending note with its items.
 * addDareSaida then runs three steps. First, addDare picks a calculation strategy by the
 * customer's state through BaseFactory, computes each item's DIFAL and FECOP onto the item
 * objects, inserts the EST_NF_SAI_DAR header and appends the totals to the note's observation.
 * Then addDareItem and updateDareItem read those per-item values to insert EST_NF_SAI_DAR_IT rows
 * and write the values back to EST_NF_SAI_IT. The NotaFiscal and its items are the only state
 * passed between the steps, so the calculation must run before both item writes.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.utils.UtilDao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every statement here runs on the main connection taken from the IConexao handed to the
 * superclass, and cursors are released through the inherited fecharCursores.
 */
public class DarDao extends ObjetoDAO {
    public DarDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * The order is required. addDare fills each item's DIFAL base, value and FECOP and clears
     * gerarDifal on items that owe nothing; it also returns the new CD_DAR. addDareItem needs that
     * number and those values, and updateDareItem writes the same values back. Swapping the calls
     * would store values the calculators have not yet set.
     */
    public void addDareSaida(NotaFiscal nf) throws RetornoException {
        this.addDareItem(this.addDare(nf), nf);
        updateDareItem(nf);
    }

    /**
     * The oldest outgoing note of the company and branch that waits for its DIFAL guide: a valid
     * note (STS_NF 0) to a customer (EST_NF_SAI_RC_CLI) who is a final consumer (RC_CLI.CONS_FINAL
     * 1) in another state than the branch, with no EST_NF_SAI_DAR yet. It comes back as written
     * (header and items of EST_NF_SAI / EST_NF_SAI_IT, without taxes), with its movement operation
     * and both parties loaded (UtilDao.setDadosPessoas, whose errors go under hashCodeErro); null
     * when no note waits.
     */
    public NotaFiscal getNotaFiscalSaidaPendenteDare(int hashCodeErro, int cdEmp, int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        NotaFiscal nf;
        int cdNtMov;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // TOP 1 together with ORDER BY NF.CD_NF returns the pending note with the lowest code,
            // so repeated calls walk the backlog one note at a time as each one gets its DAR row.
            sql.append("SELECT TOP 1 NF.CD_NF, ");
            sql.append("       ISNULL(NF.NF_NF, 0)       AS NF_NF, ");
            sql.append("       ISNULL(NF.CD_NF_SERIE, 0) AS CD_NF_SERIE, ");
            sql.append("       NF.CD_NT_MOV, ");
            sql.append("       ISNULL(NF.CD_USU, 0)      AS CD_USU, ");
            sql.append("       ISNULL(NF.VLR_NF, 0)      AS VLR_NF, ");
            sql.append("       NF.DT_EMI_NF, ");
            sql.append("       DEST.CD_CLI ");
            sql.append("FROM   EST_NF_SAI NF ");
            sql.append("       INNER JOIN EST_NF_SAI_RC_CLI DEST ");
            sql.append("               ON NF.CD_EMP = DEST.CD_EMP ");
            sql.append("                  AND NF.CD_FILIAL = DEST.CD_FILIAL ");
            sql.append("                  AND NF.CD_NF = DEST.CD_NF ");
            sql.append("       INNER JOIN RC_CLI CLI ");
            sql.append("               ON DEST.CD_CLI = CLI.CD_CLI ");
            sql.append("       INNER JOIN GLB_CID CID_CLI ");
            sql.append("               ON CLI.CD_CID = CID_CLI.CD_CID ");
            sql.append("       INNER JOIN PRC_FILIAL FIL ");
            sql.append("               ON NF.CD_EMP = FIL.CD_EMP ");
            sql.append("                  AND NF.CD_FILIAL = FIL.CD_FILIAL ");
            sql.append("       INNER JOIN GLB_CID CID_FIL ");
            sql.append("               ON FIL.CD_CID = CID_FIL.CD_CID ");
            sql.append("WHERE  NF.CD_EMP = ? ");
            sql.append("       AND NF.CD_FILIAL = ? ");
            sql.append("       AND NF.STS_NF = 0 ");
            sql.append("       AND ISNULL(CLI.CONS_FINAL, 0) = 1 ");
            // Comparing the customer's city state with the branch's city state keeps only
            // interstate sales. For example, a branch in SP selling to a final consumer in MG
            // qualifies, and one selling inside SP does not.
            sql.append("       AND CID_CLI.UF <> CID_FIL.UF ");
            sql.append("       AND NOT EXISTS (SELECT 1 ");
            sql.append("                       FROM   EST_NF_SAI_DAR DAR ");
            sql.append("                       WHERE  DAR.CD_EMP = NF.CD_EMP ");
            sql.append("                              AND DAR.CD_FILIAL = NF.CD_FILIAL ");
            sql.append("                              AND DAR.CD_NF = NF.CD_NF) ");
            sql.append("ORDER  BY NF.CD_NF ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            rs = pstmt.executeQuery();
            // With no pending note, null is returned and the finally block still closes the
            // statement and result set.
            if (!rs.next()) {
                return null;
            }
            nf = new NotaFiscal();
            nf.setHashErro(hashCodeErro);
            nf.setCdEmp(cdEmp);
            nf.setCdFilial(cdFilial);
            // The note's code, number, value and issue date are kept on a
            // PagamentoCreditoNotaFiscal object rather than on NotaFiscal itself. Later code, such
            // as the item query and every DAR insert, reads CD_NF from there.
            PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
            cnf.setCdNf(rs.getInt("CD_NF"));
            cnf.setNrNf(rs.getInt("NF_NF"));
            cnf.setVlrNf(rs.getBigDecimal("VLR_NF"));
            cnf.setDtEmiNf(rs.getDate("DT_EMI_NF"));
            nf.setCreditoNotaFiscal(cnf);
            nf.setCdNfSerie(rs.getInt("CD_NF_SERIE"));
            nf.setCdUsu(rs.getInt("CD_USU"));
            // CD_NT_MOV is held in a local because the movement operation is looked up only after
            // the cursors are closed.
            cdNtMov = rs.getInt("CD_NT_MOV");
            // The branch issues the note; the customer receives it.
            nf.setEmitente(new Pessoa(cdFilial));
            nf.setDestinatario(new Pessoa(rs.getInt("CD_CLI")));
            // The first cursor is closed before its variables are reused for the item query. rs is
            // nulled so the finally block closes only the second result set.
            super.fecharCursores(rs, pstmt);
            rs = null;

            sql = new StringBuilder();
            sql.append("SELECT CD_IT, ");
            sql.append("       CD_PROD, ");
            sql.append("       DS_PROD, ");
            sql.append("       UN, ");
            sql.append("       ISNULL(QT_IT, 0)               AS QT_IT, ");
            sql.append("       ISNULL(VLR_IT, 0)              AS VLR_IT, ");
            sql.append("       ISNULL(VLR_TOT_IT, 0)          AS VLR_TOT_IT, ");
            sql.append("       ISNULL(PERC_DESC, 0)           AS PERC_DESC, ");
            sql.append("       ISNULL(VLR_DESC, 0)            AS VLR_DESC, ");
            sql.append("       ISNULL(VLR_PROD_FRETE, 0)      AS VLR_PROD_FRETE, ");
            sql.append("       ISNULL(VLR_OUTRAS_DESPESAS, 0) AS VLR_OUTRAS_DESPESAS, ");
            sql.append("       ISNULL(PERC_IPI, 0)            AS PERC_IPI, ");
            sql.append("       ISNULL(VLR_IPI, 0)             AS VLR_IPI, ");
            sql.append("       ISNULL(VLR_PMC, 0)             AS VLR_PMC, ");
            sql.append("       ISNULL(CFOP, 0)                AS CFOP, ");
            sql.append("       ISNULL(CD_NT_OP, 0)            AS CD_NT_OP ");
            sql.append("FROM   EST_NF_SAI_IT ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("ORDER  BY CD_IT ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            // Items are filtered by the CD_NF just read from the header, so the loaded item list
            // always belongs to the selected note.
            pstmt.setInt(3, cnf.getCdNf());
            rs = pstmt.executeQuery();
            List<NotaFiscalItem> itens = new ArrayList<>();
            while (rs.next()) {
                // Each item is built from its product code. CD_IT becomes seqItem, and that is the
                // key the DAR item insert and the EST_NF_SAI_IT update use later.
                NotaFiscalItem item = new NotaFiscalItem(rs.getInt("CD_PROD"));
                item.setCdEmp(cdEmp);
                item.setCdFilial(cdFilial);
                item.setCdNf(cnf.getCdNf());
                item.setSeqItem(rs.getInt("CD_IT"));
                item.setDsProd(rs.getString("DS_PROD"));
                item.setUn(rs.getString("UN"));
                item.setQtIt(rs.getBigDecimal("QT_IT"));
                item.setVlrIt(rs.getBigDecimal("VLR_IT"));
                item.setVlrTotalProd(rs.getBigDecimal("VLR_TOT_IT"));
                item.setPercDesc(rs.getBigDecimal("PERC_DESC"));
                item.setVlrDesc(rs.getBigDecimal("VLR_DESC"));
                item.setVlrFreteIt(rs.getBigDecimal("VLR_PROD_FRETE"));
                item.setVlrOutrasDespesas(rs.getBigDecimal("VLR_OUTRAS_DESPESAS"));
                item.setPercIpi(rs.getBigDecimal("PERC_IPI"));
                item.setVlrIpi(rs.getBigDecimal("VLR_IPI"));
                item.setVlrPmc(rs.getBigDecimal("VLR_PMC"));
                item.setCfop(rs.getInt("CFOP"));
                item.setCdNtOp(rs.getInt("CD_NT_OP"));
                itens.add(item);
            }
            nf.setNotaFiscalItens(itens);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar nota fiscal de saída pendente de DAR da filial %s", cdFilial), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
        // A note already written keeps its operation even when it was deactivated since.
        MovimentoOperacao mo = new MovimentoOperacaoDao(this.conexao).getMovimentoOperacaoByMovimentacao(cdNtMov, true);
        // A note whose operation cannot be found aborts the load with an error that names the
        // movement code and the note number, instead of returning a note without an operation.
        if (mo == null) {
            throw new RetornoException(String.format("Movimentação operação [%s] da nota fiscal de saída %s não encontrada", cdNtMov, nf.getCreditoNotaFiscal().getNrNf()));
        }
        nf.setMovimentoOperacao(mo);
        // Party data is filled only after the note, items and operation are set, and UtilDao
        // receives the whole note to do it.
        new UtilDao(this.conexao).setDadosPessoas(nf);
        return nf;
    }

    /**
     * Appends text to one of EST_NF_SAI's numbered observation columns; obsPosicao 4 targets OBS4.
     * ISNULL treats an empty column as '' and a comma follows each message. For example, OBS4
     * holding 'A,' and the message ' B' becomes 'A, B,'.
     */
    public void updateMessage(NotaFiscal nf, int obsPosicao, String messagem) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE EST_NF_SAI SET OBS").append(obsPosicao);
            sql.append("= ISNULL(OBS").append(obsPosicao);
            sql.append(", '') + ? + ',' WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, messagem);
            pstmt.setInt(2, nf.getCdEmp());
            pstmt.setInt(3, nf.getCdFilial());
            pstmt.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível inserir mensagem de observação", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Returns the new CD_DAR. As a side effect it sets DIFAL and FECOP values on the qualifying
     * items and clears gerarDifal on the others.
     */
    public int addDare(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            // Verifica a quantidade de difal para baixar
            IDifal baseCalculo = (new BaseFactory()).getBaseCalculo(nf.getDestinatario().getUf());
            BigDecimal vlrParaDar = BigDecimal.ZERO;
            BigDecimal vlrFecopTotal = BigDecimal.ZERO;
            
            Collection<NotaFiscalItem> notaFiscalItens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : notaFiscalItens) {
                if (item.isGerarDifal()) {
                    Imposto imposto = item.getImpostoItem(); // Impostos do item
                    // Items flagged for DIFAL but missing tax or taxation data are skipped without
                    // clearing their flag. addDareItem and updateDareItem apply the same test, so
                    // such items are left out of all three steps.
                    if (imposto == null || item.getTributacao() == null) continue;
                    BigDecimal aliqIcmsDest = item.getPercIcmsDestinoDifal();
                    BigDecimal aliqIcmsOrig = item.getPercIcmsOrigemDifal();
                    // When the destination rate is not above the origin rate there is no
                    // difference to collect. Clearing the flag makes the later item insert and
                    // update skip the item too.
                    if (aliqIcmsDest.compareTo(aliqIcmsOrig) > 0) {
                        // Calcula a base
                        vlrParaDar = vlrParaDar.add(baseCalculo.calculaDifal(item));
                        // The FECOP total adds whatever FECOP value the item holds after
                        // calculation, including one it carried before if the strategy left it
                        // unchanged because the rate was zero.
                        vlrFecopTotal = vlrFecopTotal.add(item.getVlrFecop());
                    } else {
                        // Iten não esta na cláusula
                        item.setGerarDifal(false);
                    }
                }
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");
            sql.append("SET @CD_EMP = ? ");
            // CD_DAR is numbered per company as the current maximum plus one. A company with no
            // DAR rows gets 1, and one whose highest is 41 gets 42.
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_SAI_DAR WHERE CD_EMP = @CD_EMP); ");
            sql.append("INSERT INTO [DBO].[EST_NF_SAI_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [UF], ");
            sql.append("             [UF_DESTINO], ");
            sql.append("             [UF_PERC], ");
            sql.append("             [VLR_FECOP]) ");
            // CONVERT with style 112 stores today's date as yyyymmdd text, with no time part.
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            sql.append("SELECT @CD_DAR AS CD_DAR ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCreditoNotaFiscal().getCdNf());
            // VLR_DAR is written as zero. Both VLR_DAR_DIF and VLR_DAR_RECOLHER receive the summed
            // DIFAL, UF_DESTINO is the constant 1 and UF_PERC is 100.
            pstmt.setBigDecimal(4, BigDecimal.ZERO);
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setBigDecimal(6, vlrParaDar);
            pstmt.setBigDecimal(7, vlrParaDar);
            pstmt.setString(8, nf.getDestinatario().getUf());
            pstmt.setInt(9, 1);
            pstmt.setBigDecimal(10, BigDecimal.valueOf(100));
            pstmt.setBigDecimal(11, vlrFecopTotal);
            rs = pstmt.executeQuery();

            // The observation lines are appended only after the header insert has produced its
            // number. For example, a DIFAL sum of 73.17 adds ' Valor ICMS UF destino R$ 73.17' to
            // OBS4.
            if (rs.next()) {
                updateMessage(nf, 4, String.format(" Valor ICMS UF destino R$ %s", vlrParaDar));
                if (vlrFecopTotal.compareTo(BigDecimal.ZERO) > 0)
                    updateMessage(nf, 4, String.format(" Valor do fundo de combate a pobreza da UF destino: R$ %s", vlrFecopTotal));
                return rs.getInt("CD_DAR");
            } else {
                // A missing result is raised as SQLException so the catch below wraps it with the
                // note number like any database error.
                throw new SQLException("Não foi possível capturar número de DAR");
            }
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Adds one EST_NF_SAI_DAR_IT row per qualifying item in a single batch, all tied to the header
     * numbered cdDar.
     */
    public void addDareItem(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO [DBO].[EST_NF_SAI_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [CD_IT], ");
            sql.append("             [VLR_FECOP]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                // The filter repeats addDare's filter, so only items that produced a DIFAL value
                // in that step are written.
                if (item.isGerarDifal()) {
                    Imposto imposto = item.getImpostoItem(); // Impostos do item
                    if (imposto == null || item.getTributacao() == null) continue;
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    pstmt.setLong(3, nf.getCreditoNotaFiscal().getCdNf());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, cdDar);
                    // The DIFAL base and value come from the calculator run in addDare. PERC_ICMS
                    // takes the origin rate and PERC_ICMS_DESTINO the destination rate.
                    pstmt.setBigDecimal(6, item.getBaseIcmsDestinoDifal());
                    pstmt.setBigDecimal(7, imposto.getVlrIcmsSubs());
                    pstmt.setBigDecimal(8, imposto.getVlrBaseIcmsSubs());
                    pstmt.setBigDecimal(9, item.getValorIcmsDestinoDifal());
                    pstmt.setBigDecimal(10, item.getPercIcmsOrigemDifal());
                    pstmt.setBigDecimal(11, imposto.getPercIva());
                    // VLR_ICMS_DIFERENCIAL is always written as zero; the difference itself goes
                    // into VLR_ICMS.
                    pstmt.setFloat(12, 0);
                    pstmt.setInt(13, item.getTributacao().getCdTrib());
                    pstmt.setInt(14, item.getCdNtOp());
                    pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                    pstmt.setBigDecimal(16, item.getPercIcmsDestinoDifal());
                    pstmt.setBigDecimal(17, imposto.getPercRed());
                    pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                    pstmt.setBigDecimal(19, item.getVlrPmc());
                    pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                    pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                    pstmt.setInt(22, item.getSeqItem());
                    pstmt.setBigDecimal(23, item.getVlrFecop());
                    pstmt.addBatch();
                }
            }

            // All queued rows are sent at once. A failure surfaces as SQLException and is rethrown
            // with the note number.
            pstmt.executeBatch();
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Copies the DIFAL base and value and the FECOP base and value computed in addDare onto the
     * matching EST_NF_SAI_IT rows. Each row is matched by company, branch, note and CD_IT.
     */
    public void updateDareItem(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("UPDATE EST_NF_SAI_IT SET BASE_ICMS_DESTINO_DIFAL = ? ");
            sql.append(", VALOR_ICMS_DESTINO_DIFAL = ? ");
            sql.append(", VLR_BASE_FECOP = ? ");
            sql.append(", VLR_FECOP = ? ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? AND CD_IT = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                // The same filter as in addDare and addDareItem keeps the updated rows identical
                // to those inserted into the DAR items.
                if (item.isGerarDifal()) {
                    Imposto imposto = item.getImpostoItem(); // Impostos do item
                    if (imposto == null || item.getTributacao() == null) continue;
                    pstmt.setBigDecimal(1, item.getBaseIcmsDestinoDifal());
                    pstmt.setBigDecimal(2, item.getValorIcmsDestinoDifal());
                    pstmt.setBigDecimal(3, item.getVlrBaseFecop());
                    pstmt.setBigDecimal(4, item.getVlrFecop());
                    pstmt.setInt(5, nf.getCdEmp());
                    pstmt.setInt(6, nf.getCdFilial());
                    pstmt.setLong(7, nf.getCreditoNotaFiscal().getCdNf());
                    pstmt.setInt(8, item.getSeqItem());
                    pstmt.addBatch();
                }
            }

            pstmt.executeBatch();
        } catch (SQLException ex) {
            String msg = "Erro ao alterar iten(s) da nota fiscal com os valores de DIFAL - " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Difal em base única
     */
    private class BaseUnica implements IDifal {
        @Override
        public BigDecimal calculaDifal(NotaFiscalItem item) {
            BigDecimal baseIcms = item.getImposto().getVlrBaseIcms(); // Sempre irá gerar icms destino o calculo é base
            // Rates go from percent to fractions with four decimals. Tracing a base of 1000,
            // destination 18 and origin 12 gives 0.1800 - 0.1200 = 0.0600, and 1000 × 0.0600
            // rounds to 60.00.
            BigDecimal aliqIcmsDest = item.getPercIcmsDestinoDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal aliqIcmsOrig = item.getPercIcmsOrigemDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            aliqIcmsDest = aliqIcmsDest.subtract(aliqIcmsOrig);
            BigDecimal vlrDifalItem = baseIcms.multiply(aliqIcmsDest).setScale(2, RoundingMode.HALF_EVEN);
            item.setValorIcmsDestinoDifal(vlrDifalItem);
            item.setBaseIcmsDestinoDifal(baseIcms);
            // Without a FECOP rate the item's FECOP base and value are left unchanged.
            BigDecimal percFecopFuncao = item.getImposto().getPercFecop().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            if (percFecopFuncao.compareTo(BigDecimal.ZERO) > 0) {
                // tem fundo de combate a pobreza
                item.setVlrBaseFecop(baseIcms);
                item.setVlrFecop(baseIcms.multiply(percFecopFuncao));
            }
            return vlrDifalItem;
        }
    }

    /**
     * Difal base dupla
     */
    private class BaseDupla implements IDifal {
        @Override
        public BigDecimal calculaDifal(NotaFiscalItem item) {
            BigDecimal aliqIcmsDest = item.getPercIcmsDestinoDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal baseIcms = item.getImposto().getVlrBaseIcms();
            baseIcms = baseIcms.subtract(item.getImposto().getVlrIcms());
            // With a base of 1000, charged ICMS of 120 and an 18 percent destination rate, 880 /
            // 0.82 gives 1073.17. Then 1073.17 × 0.18 gives 193.17, and 193.17 - 120 leaves a
            // DIFAL of 73.17.
            baseIcms = baseIcms.divide(BigDecimal.ONE.subtract(aliqIcmsDest), 2, RoundingMode.HALF_EVEN);
            BigDecimal vlrIcmsInternoDestino = baseIcms.multiply(aliqIcmsDest).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal vlrDifalItem = vlrIcmsInternoDestino.subtract(item.getImposto().getVlrIcms());
            item.setValorIcmsDestinoDifal(vlrDifalItem);
            item.setBaseIcmsDestinoDifal(baseIcms);
            BigDecimal percFecopFuncao = item.getImposto().getPercFecop().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            // When a FECOP rate is set, FECOP is charged on the grossed-up base rather than on the
            // original ICMS base.
            if (percFecopFuncao.compareTo(BigDecimal.ZERO) > 0) {
                // tem fundo de combate a pobreza
                item.setVlrBaseFecop(baseIcms);
                item.setVlrFecop(baseIcms.multiply(percFecopFuncao));
            }
            return vlrDifalItem;
        }
    }

    /**
     * Difal base dupla calculado sobre o valor do produto (total + frete - desconto)
     */
    private class BaseDuplaConv implements IDifal {
        @Override
        public BigDecimal calculaDifal(NotaFiscalItem item) {
            BigDecimal aliqInterna = item.getPercIcmsDestinoDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal aliqInterestadual = item.getPercIcmsOrigemDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            // The amount is total plus freight minus discount. With a total of 1000, no freight or
            // discount and a 12 percent interstate rate, vlrICMSDest is 120 and the internal base
            // before gross-up is 880.
            BigDecimal vlrProd = item.getVlrTotalProd().add(item.getVlrFreteIt()).subtract(item.getVlrDesc());
            BigDecimal vlrICMSDest = vlrProd.multiply(aliqInterestadual);
            BigDecimal baseCalcInterna = vlrProd.subtract(vlrICMSDest);
            BigDecimal calc = (new BigDecimal(1)).subtract(aliqInterna).setScale(4, RoundingMode.HALF_EVEN);
            // With an 18 percent internal rate, 880 / 0.8200 gives 1073.1707. Times 0.18 that
            // rounds to 193.17, and subtracting 120 gives a DIFAL of 73.17. The base is kept at
            // four decimals.
            BigDecimal baseDifal = baseCalcInterna.divide(calc, 4, RoundingMode.HALF_EVEN);
            BigDecimal vlrInternaIcms = baseDifal.multiply(aliqInterna).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal vlrDifalItem = vlrInternaIcms.subtract(vlrICMSDest).setScale(2, RoundingMode.HALF_EVEN);
            item.setValorIcmsDestinoDifal(vlrDifalItem);
            item.setBaseIcmsDestinoDifal(baseDifal);
            BigDecimal percFecopFuncao = item.getImposto().getPercFecop().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            if (percFecopFuncao.compareTo(BigDecimal.ZERO) > 0) {
                // tem fundo de combate a pobreza
                item.setVlrBaseFecop(baseDifal);
                item.setVlrFecop(baseDifal.multiply(percFecopFuncao));
            }
            return vlrDifalItem;
        }
    }

    /**
     * Each strategy both returns the item's DIFAL and stores the DIFAL and FECOP figures on the
     * item. Callers depend on that side effect in addDareItem and updateDareItem.
     */
    private interface IDifal {
        BigDecimal calculaDifal(NotaFiscalItem item);
    }

    private class BaseFactory {
        /**
         * The state is matched as a substring of company parameter text read on every call. If
         * DIFAL_UF_BASE_DUPLA contains it, BaseDupla is returned first. Otherwise BaseDuplaConv is
         * returned when DIFAL_UF_BASE_DUPLA_CONV contains it, and BaseUnica in every other case.
         * For example, with the first parameter 'SP,MG', a customer in MG gets BaseDupla.
         */
        public IDifal getBaseCalculo(String uf) throws RetornoException {
            CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
            String baseDubla = cpa.getParamEmpresa(1, "DIFAL_UF_BASE_DUPLA");
            if (baseDubla.contains(uf)) {
                return new BaseDupla();
            } else {
                String baseDuplaConv = cpa.getParamEmpresa(1, "DIFAL_UF_BASE_DUPLA_CONV");
                return baseDuplaConv.contains(uf) ? new BaseDuplaConv() : new BaseUnica();
            }
        }
    }
}
