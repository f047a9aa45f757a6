package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Writes DAR records for a NotaFiscal: one header row in EST_NF_ENT_DAR plus one row per taxed
 * item in EST_NF_ENT_DAR_IT, both keyed by company, branch, the provisional DANFE control number
 * and CD_DAR. Nothing here commits or rolls back; every statement runs on the principal connection
 * as it is.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /*
    //####### ################################## #######//
    //####### ### SCRIPTS PARA CRIAÇÃO DE DAR ### #######//
    //####### ################################## #######//
     */
    public void addDareItem(int cdDar, NotaFiscal nf) throws RetornoException {
        // Writes the item rows of an existing DAR with both ICMS and FECOP ST values. The FECOP ST
        // columns are filled only when the item's tax parameters allow it; otherwise they get
        // zero.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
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
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();
                // Items without a tax object or a tributação get no DAR row. If every item is
                // skipped, an empty batch is executed and no rows are written.
                if (imposto == null || item.getTributacao() == null) {
                    continue;
                }

                pstmt.setInt(1, nf.getCdEmp());
                pstmt.setInt(2, nf.getCdFilial());
                // CD_NF receives the provisional DANFE control number (a long), not the invoice
                // number used in the error message.
                pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                pstmt.setInt(4, item.getCdProd());
                pstmt.setInt(5, cdDar);
                pstmt.setBigDecimal(6, imposto.getVlrBaseIcms());
                // Only these three values go through Round.round4; the other amounts and rates are
                // stored as the item computed them.
                pstmt.setBigDecimal(7, Round.round4(imposto.getVlrIcmsSubs()));
                pstmt.setBigDecimal(8, Round.round4(imposto.getVlrBaseIcmsSubs()));
                pstmt.setBigDecimal(9, Round.round4(imposto.getVlrIcms()));
                pstmt.setBigDecimal(10, imposto.getAliqIcms());
                pstmt.setBigDecimal(11, imposto.getPercIva());
                pstmt.setFloat(12, 0);
                pstmt.setInt(13, item.getTributacao().getCdTrib());
                pstmt.setInt(14, item.getCdNtOp());
                pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                pstmt.setBigDecimal(16, item.getTributacao().getParamImposto().getPercIcmsDestino());
                pstmt.setBigDecimal(17, imposto.getPercRed());
                pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                pstmt.setBigDecimal(19, item.getVlrPmc());
                pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                pstmt.setBigDecimal(22, item.getVlrPmpf());
                pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());

                // FECOP ST is copied only when generating a FECOP ST DAR is enabled and the FECOP
                // ST substitution type is 0. Any other combination zeroes columns 24 to 26, so the
                // row still binds all 26 placeholders.
                if (item.getTributacao().getParamImposto().isGerarDarFecopSt() && item.getTributacao().getParamImposto().getTpSubsTribFecopSt() == 0) {
                    pstmt.setBigDecimal(24, imposto.getVlrFecopSt());
                    pstmt.setBigDecimal(25, imposto.getVlrBaseFecopSt());
                    pstmt.setBigDecimal(26, imposto.getPercFecopSt());
                } else {
                    pstmt.setBigDecimal(24, BigDecimal.ZERO);
                    pstmt.setBigDecimal(25, BigDecimal.ZERO);
                    pstmt.setBigDecimal(26, BigDecimal.ZERO);
                }

                pstmt.addBatch();
            }

            pstmt.executeBatch();

        } catch (SQLException ex) {
            // Every SQLException, including a batch failure partway through, is rethrown as
            // RetornoException with the invoice number from the credit payment.
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Creates an ICMS DAR header for the invoice, then its item rows, then recalculates cost. The
     * order matters: the item rows need the CD_DAR that the header insert assigns. dareFecopSt is
     * stored in TIPO_DARE.
     */
    public void addDareIcms(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            // When saveXml is off, XML_PROCESSAMENTO is stored as an empty string, not NULL.
            String toXML = "";
            if (Utils.saveXml) {
                toXML = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");

            sql.append("SET @CD_EMP = ? ");
            // The next DAR number is per company, not per branch: MAX(CD_DAR)+1 over all of
            // CD_EMP's rows. COALESCE makes the first DAR of a company 1, and a company whose
            // highest is 41 gets 42.
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WHERE CD_EMP = @CD_EMP); ");

            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [XML_PROCESSAMENTO], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO], ");
            sql.append("             [TIPO_DARE]) ");
            // @CD_EMP and @CD_DAR are reused here, so only the first ? feeds CD_EMP. The remaining
            // ten ? map in order to parameters 2 to 11 below. DT_CAD is the database server's date
            // in style 112 (yyyymmdd), not the client's.
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            // This final SELECT returns the CD_DAR that was just assigned; executeQuery reads it
            // below.
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            // VLR_DAR and VLR_DAR_RECOLHER both receive the invoice's ICMS ST total; VLR_DAR_DIF
            // is always 0.
            pstmt.setBigDecimal(4, nf.totalVlrIcmsSubs());
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            pstmt.setBigDecimal(7, nf.totalVlrIcmsSubs());
            pstmt.setString(8, toXML);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();
            // Without the returned number, the item rows could not be linked to the header, so the
            // method fails instead of continuing.
            if (!rs.next()) {
                throw new SQLException("Não foi possível capturar número de DAR");
            }

            this.addDareItemIcms(rs.getInt("CD_DAR"), nf);

            // Runs only after both the header and all item rows have been inserted.
            doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR ICMS da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Writes the item rows of an ICMS DAR. The ICMS columns are filled as in addDareItem, but the
     * FECOP ST columns are always zero, whatever the tax parameters say.
     */
    public void addDareItemIcms(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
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
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();
                // Same skip rule as the other item writers: items without a tax object or a
                // tributação get no row.
                if (imposto == null || item.getTributacao() == null) {
                    continue;
                }

                pstmt.setInt(1, nf.getCdEmp());
                pstmt.setInt(2, nf.getCdFilial());
                pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                pstmt.setInt(4, item.getCdProd());
                pstmt.setInt(5, cdDar);
                pstmt.setBigDecimal(6, imposto.getVlrBaseIcms());
                pstmt.setBigDecimal(7, Round.round4(imposto.getVlrIcmsSubs()));
                pstmt.setBigDecimal(8, Round.round4(imposto.getVlrBaseIcmsSubs()));
                pstmt.setBigDecimal(9, Round.round4(imposto.getVlrIcms()));
                pstmt.setBigDecimal(10, imposto.getAliqIcms());
                pstmt.setBigDecimal(11, imposto.getPercIva());
                pstmt.setFloat(12, 0);
                pstmt.setInt(13, item.getTributacao().getCdTrib());
                pstmt.setInt(14, item.getCdNtOp());
                pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                pstmt.setBigDecimal(16, item.getTributacao().getParamImposto().getPercIcmsDestino());
                pstmt.setBigDecimal(17, imposto.getPercRed());
                pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                pstmt.setBigDecimal(19, item.getVlrPmc());
                pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                pstmt.setBigDecimal(22, item.getVlrPmpf());
                pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());
                pstmt.setBigDecimal(24, BigDecimal.ZERO);
                pstmt.setBigDecimal(25, BigDecimal.ZERO);
                pstmt.setBigDecimal(26, BigDecimal.ZERO);

                pstmt.addBatch();
            }

            pstmt.executeBatch();

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Same flow as addDareIcms, but the header amounts are the invoice's FECOP ST total and the
     * item rows come from addDareItemFecop. It uses the same per-company numbering, so ICMS and
     * FECOP DARs share one CD_DAR sequence.
     */
    public void addDareFecop(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            String toXML = "";
            if (Utils.saveXml) {
                toXML = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");

            sql.append("SET @CD_EMP = ? ");
            // Next number is MAX(CD_DAR)+1 for the company, or 1 when it has none.
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WHERE CD_EMP = @CD_EMP); ");

            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [XML_PROCESSAMENTO], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO], ");
            sql.append("             [TIPO_DARE]) ");
            // Only the first ? is CD_EMP; @CD_DAR and the server date are filled in SQL, leaving
            // ten ? for parameters 2 to 11.
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            pstmt.setBigDecimal(4, nf.totalVlrFecopSt());
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            // VLR_DAR and VLR_DAR_RECOLHER both carry the FECOP ST total; VLR_DAR_DIF stays 0.
            pstmt.setBigDecimal(7, nf.totalVlrFecopSt());
            pstmt.setString(8, toXML);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("Não foi possível capturar número de DAR");
            }

            this.addDareItemFecop(rs.getInt("CD_DAR"), nf);

            // Cost is recalculated only after the header and its items exist.
            doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR ICMS da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Writes the item rows of a FECOP ST DAR. The ICMS base, value, rate, reduction, destination
     * rate, PMC and retained-ICMS columns are zeroed. IVA, cost, PMPF, substitution type and the
     * three FECOP ST values are taken from the item.
     */
    public void addDareItemFecop(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt       = null;
        ResultSet         rs          = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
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
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();
                // Items without a tax object or a tributação are skipped, so they appear in the
                // header total only if totalVlrFecopSt counts them.
                if (imposto == null || item.getTributacao() == null) {
                    continue;
                }

                pstmt.setInt(1, nf.getCdEmp());
                pstmt.setInt(2, nf.getCdFilial());
                pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                pstmt.setInt(4, item.getCdProd());
                pstmt.setInt(5, cdDar);
                // Columns 6 to 10 and 16 to 21 are zeroed so that this row carries no ICMS
                // amounts.
                pstmt.setBigDecimal(6, BigDecimal.ZERO);
                pstmt.setBigDecimal(7, BigDecimal.ZERO);
                pstmt.setBigDecimal(8, BigDecimal.ZERO);
                pstmt.setBigDecimal(9, BigDecimal.ZERO);
                pstmt.setBigDecimal(10, BigDecimal.ZERO);
                pstmt.setBigDecimal(11, imposto.getPercIva());
                pstmt.setFloat(12, 0);
                pstmt.setInt(13, item.getTributacao().getCdTrib());
                pstmt.setInt(14, item.getCdNtOp());
                pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                pstmt.setBigDecimal(16, BigDecimal.ZERO);
                pstmt.setBigDecimal(17, BigDecimal.ZERO);
                pstmt.setBigDecimal(18, BigDecimal.ZERO);
                pstmt.setBigDecimal(19, BigDecimal.ZERO);
                pstmt.setBigDecimal(20, BigDecimal.ZERO);
                pstmt.setBigDecimal(21, BigDecimal.ZERO);
                pstmt.setBigDecimal(22, item.getVlrPmpf());
                pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());
                // Columns 24 to 26 are filled unconditionally here, unlike addDareItem, which
                // checks the FECOP ST parameters first.
                pstmt.setBigDecimal(24, imposto.getVlrFecopSt());
                pstmt.setBigDecimal(25, imposto.getVlrBaseFecopSt());
                pstmt.setBigDecimal(26, imposto.getPercFecopSt());

                pstmt.addBatch();
            }

            pstmt.executeBatch();

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

}
