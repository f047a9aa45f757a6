package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.write.Faturamento;
import br.zenrotec.util.Utils;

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
 * Every method runs on the main connection from conexao and closes its statement and result set in
 * finally.
 */
public class UtilDao extends ObjetoDAO {

    /**
     * True when an outbound or inbound note is linked to the order of this note's outbound part.
     */
    public boolean existeNotaFiscal(NotaFiscal f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            // A missing row in either table contributes 0 through COALESCE, so the total is 0 when
            // neither the outbound nor the inbound table holds a note for this order.
            sql.append("   COALESCE(( SELECT TOP 1 CD_NF FROM EST_NF_SAI_PED_VD WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ?), 0) + ");
            sql.append("   COALESCE(( SELECT TOP 1 CD_NF FROM EST_NF_ENT_PED_VD WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ?), 0) AS EXISTE_NOTA");
            pstmt = connection.prepareStatement(sql.toString());
            // The same three values are bound twice because each subquery has its own
            // placeholders, in the order company, branch, order.
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getNotaSaida().getCdPed());
            pstmt.setInt(4, f.getCdEmp());
            pstmt.setInt(5, f.getCdFilial());
            pstmt.setInt(6, f.getNotaSaida().getCdPed());

            rs = pstmt.executeQuery();

            if (rs.next()) {
                return (rs.getInt("EXISTE_NOTA") > 0) ? true : false;
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível verificar pendência ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
        return false;
    }

    /**
     * Deletes every pending entry for the note's company, branch and order; deleting nothing is
     * not an error.
     */
    public void removePendencia(NotaFiscal f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM EST_PED_VD_PENDENCIA WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getNotaSaida().getCdPed());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível remover pendência ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    public boolean existePreFatura(Faturamento f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            // Returns the first matching CD_CTR or 0, so a pre-invoice counts as existing only
            // when that code is above zero.
            sql.append("   COALESCE(( SELECT TOP 1 CD_CTR FROM EST_PROD_TRANSF_PED_VD WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ?), 0) AS EXISTE_PRE_FATURA");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getCdRessuprimento());

            rs = pstmt.executeQuery();

            if (rs.next()) {
                return (rs.getInt("EXISTE_PRE_FATURA") > 0) ? true : false;
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível verificar pendência ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
        return false;
    }

    /**
     * Deletes pending transfer entries keyed by the note's resupply code.
     */
    public void removePendenciaPreFatura(Faturamento f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM EST_PROD_TRANSF_PENDENCIA WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getCdRessuprimento());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível remover pendência ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    public void setPisCofins(NotaFiscal f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Integer regimeTributario = 0;
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            MovimentoOperacao mo = f.getMovimentoOperacao();
            Collection<NotaFiscalItem> notaFiscalItens = f.getNotaFiscalItens();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 COALESCE(REGIME_TRIBUTARIO, 0) AS REGIME_TRIBUTARIO FROM PRC_FILIAL WHERE CD_EMP = ? AND CD_FILIAL = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());

            rs = pstmt.executeQuery();

            // When the branch has no row, the regime stays 0, and that 0 is still stored on the
            // note and sent as parameter 8.
            if (rs.next()) {
                regimeTributario = rs.getInt("REGIME_TRIBUTARIO");
            }
            f.setRegimeTributario(regimeTributario);

            sql = new StringBuilder();
            // Parameters 1 to 7 are copied into variables so that both APPLY functions can reuse
            // them; parameters 8 to 10 are the three bare placeholders inside the
            // UFD_EST_PROD_TRIB_PIS_COFINS call.
            sql.append("DECLARE @CD_EMP INT = ?;");
            sql.append("DECLARE @CD_FILIAL INT = ?;");
            sql.append("DECLARE @CD_MOV_OP INT = ?;");
            sql.append("DECLARE @CD_DEST_ORIG INT = ?;");
            sql.append("DECLARE @CD_PROD INT = ?;");
            sql.append("DECLARE @VLR_BASE_IMPOSTO MONEY = ?;");
            sql.append("DECLARE @CD_TRIB INT = ?;");

            sql.append("SELECT CD_CST_COFINS CST_COFINS, CD_CST_PIS CST_PIS, PERC_COFINS, PERC_PIS, VLR_BASE_COFINS,VLR_BASE_PIS, VLR_COFINS, VLR_PIS FROM EST_TRIB T ");
            sql.append("			OUTER APPLY UFD_MONTAR_CFOP(@CD_EMP,@CD_FILIAL,@CD_MOV_OP,CD_TRIB,@CD_DEST_ORIG,0,0,0)  A ");
            sql.append("			OUTER APPLY UFD_EST_PROD_TRIB_PIS_COFINS(@CD_EMP,@CD_FILIAL,@CD_MOV_OP,@CD_PROD,CD_NT_OP,@VLR_BASE_IMPOSTO,?,?,0,?) B ");
            sql.append("WHERE T.CD_TRIB = @CD_TRIB;");

            // Prepared once and reused for every item; all ten parameters are rebound on each
            // pass.
            pstmt = connection.prepareStatement(sql.toString());

            for (NotaFiscalItem nfi : notaFiscalItens) {

                Tributacao tributacao = nfi.getTributacao();
                // Items without a Tributacao are skipped and keep whatever PIS/COFINS values they
                // already had.
                if (tributacao != null) {
                    pstmt.setInt(1, f.getCdEmp());
                    pstmt.setInt(2, f.getCdFilial());
                    pstmt.setInt(3, mo.getCdMovOp());
                    pstmt.setInt(4, f.getDestinatario().getCodigo());
                    pstmt.setInt(5, nfi.getCdProd());
                    // Tax base is product total plus IPI, freight and other expenses, minus
                    // discount, e.g. 100 + 10 + 5 + 2 - 7 = 110.
                    pstmt.setBigDecimal(6, nfi.getVlrTotalProd().add(nfi.getVlrIpi()).add(nfi.getVlrFreteIt()).add(nfi.getVlrOutrasDespesas()).subtract(nfi.getVlrDesc()));
                    pstmt.setInt(7, tributacao.getCdTrib());
                    pstmt.setInt(8, regimeTributario);
                    // When TpMovOpTransa is 0, parameter 9 carries the credit note code and the
                    // ICMS value sent is zero; otherwise parameter 9 is 0 and ICMS comes from the
                    // item's tax record, or the item field when that record is null.
                    if (f.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                        pstmt.setInt(9, f.getCreditoNotaFiscal().getCdNf());
                        pstmt.setBigDecimal(10, BigDecimal.ZERO);
                    } else {
                        pstmt.setInt(9, 0);
                        if (nfi.getImpostoItem() != null) {
                            pstmt.setBigDecimal(10, nfi.getImpostoItem().getVlrIcms());

                        } else {
                            pstmt.setBigDecimal(10, nfi.getVlrIcmsIt());

                        }
                    }

                    rs = pstmt.executeQuery();

                    if (rs.next()) {

                        nfi.setCstCofins(rs.getInt("CST_COFINS"));
                        nfi.setCstPis(rs.getInt("CST_PIS"));
                        nfi.setPercAliqCofins(rs.getBigDecimal("PERC_COFINS"));
                        nfi.setPercAliqPis(rs.getBigDecimal("PERC_PIS"));
                        // Bases and amounts are rounded to two places; the percentages are stored
                        // as the function returned them.
                        nfi.setVlrBaseCofins(Round.round2(rs.getBigDecimal("VLR_BASE_COFINS")));
                        nfi.setVlrBasePis(Round.round2(rs.getBigDecimal("VLR_BASE_PIS")));
                        nfi.setVlrCofins(Round.round2(rs.getBigDecimal("VLR_COFINS")));
                        nfi.setVlrPis(Round.round2(rs.getBigDecimal("VLR_PIS")));

                        // The recalculated flag is set to 2 only when at least one of the two CSTs
                        // is non-zero; otherwise the flag is left as it was.
                        if ((rs.getInt("CST_PIS") + rs.getInt("CST_COFINS")) > 0) {
                            nfi.setPisCofinsRecalculado(2);
                        }

                        ParametroImposto paramImposto = tributacao.getParamImposto();

                        // A ParametroImposto is created when absent so the CSTs found for the item
                        // can always be copied onto the Tributacao.
                        if (paramImposto == null) {
                            paramImposto = new ParametroImposto();
                            tributacao.setParamImposto(paramImposto);
                        }

                        paramImposto.setCstPis(nfi.getCstPis());
                        paramImposto.setCstCofins(nfi.getCstCofins());
                    }
                }
            }

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adiquirir PIS COFINS ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

    }

    /**
     * Returns the instance held in the list that equals the argument, not the argument itself, or
     * null when the list has no equal element.
     */
    private Tributacao getTributacaoForList(Collection<Tributacao> listTrib, Tributacao tributacao) {

        if (listTrib.contains(tributacao)) {
            for (Tributacao listTrib1 : listTrib) {
                if (listTrib1.equals(tributacao)) {
                    return listTrib1;
                }
            }
        }
        return null;
    }

    /**
     * Only the first matching row is read, so the list holds either no entries or exactly two,
     * DS_OBS1 then DS_OBS2, either of which may be null.
     */
    public List<String> getObservacaoDifal(int cdFilial, int cdTpTransa, int cdSerie) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> obs = new ArrayList<>();
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT GLB_OBS_NF_PAD.DS_OBS1, ");
            sql.append("       GLB_OBS_NF_PAD.DS_OBS2 ");
            sql.append("FROM   GLB_OBS_NF_PAD ");
            sql.append("       INNER JOIN GLB_OBS_NF_PAD_CPL ");
            sql.append("               ON GLB_OBS_NF_PAD.CD_EMP = GLB_OBS_NF_PAD_CPL.CD_EMP ");
            sql.append("                  AND GLB_OBS_NF_PAD.CD_OBS = GLB_OBS_NF_PAD_CPL.CD_OBS ");
            // The company is fixed at 1 here; only branch, movement type and series come from the
            // arguments.
            sql.append("WHERE  GLB_OBS_NF_PAD.CD_EMP = 1 ");
            sql.append("       AND GLB_OBS_NF_PAD.FLAG_OBS_DIFAL = 1 ");
            sql.append("       AND GLB_OBS_NF_PAD_CPL.CD_FILIAL = ?");
            sql.append("       AND GLB_OBS_NF_PAD.TP_MOV = ? ");
            sql.append("       AND GLB_OBS_NF_PAD.CD_SERIE = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdTpTransa);
            pstmt.setInt(3, cdSerie);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                obs.add(rs.getString("DS_OBS1"));
                obs.add(rs.getString("DS_OBS2"));
            }

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível recuperar observação de Difal ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
        return obs;
    }

    /**
     * Returns the control code of the registered version, or 0 when it is absent; SQL errors are
     * printed and also yield 0 rather than an exception.
     */
    public long isVersionRegistred(String version) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_CTR FROM PRC_SISTEMAS_CTR_VERSAO WHERE SISTEMA = 'NF-SERVER' AND VERSAO = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, version);
            rs = pstmt.executeQuery();
            return rs.next() ? rs.getLong("CD_CTR") : 0;

        } catch (SQLException ex) {
            System.out.println(String.format("Não foi possível recuperar controle de versão para [%s] [%s]", version, ex.getMessage()));
            return 0;
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    public void updateVersionRegistred(long cdCtr) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE PRC_SISTEMAS_CTR_VERSAO SET DT_HR_LOGIN = GETDATE() WHERE CD_CTR = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setLong(1, cdCtr);
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            // Failures are only printed, so a failed login-time update never stops the caller.
            System.out.println(String.format("Não foi possível alterar dados de controle da versão para [%s] [%s]", cdCtr, ex.getMessage()));
        } finally {
            super.fecharCursores(pstmt);
        }
    }

    public void insertVersionRegistred(String ip, String version) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" DECLARE @CD_CTR INT ");
            // The next control code is the current maximum plus one, or 1 when the table is empty.
            sql.append(" SET @CD_CTR = (SELECT COALESCE((SELECT MAX(CD_CTR) + 1 FROM PRC_SISTEMAS_CTR_VERSAO), 1)) ");
            sql.append(" INSERT INTO PRC_SISTEMAS_CTR_VERSAO (CD_CTR, CD_USU, DT_HR_LOGIN, END_IP, MAQUINA, SISTEMA, VERSAO) ");
            sql.append(" VALUES(@CD_CTR, 1, GETDATE(), ?, 'SERVIDOR NF', 'NF-SERVER', ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, ip);
            pstmt.setString(2, version);
            pstmt.executeQuery();

        } catch (SQLException ex) {
            // Failures are only printed, so a failed registration never stops the caller.
            System.out.println(String.format("Não foi possível inserir dados de controle da versão para [%s] [%s]", version, ex.getMessage()));
        } finally {
            super.fecharCursores(pstmt);
        }
    }

    /**
     * Método que inclui a mensagem do VALOR DO ICMS RETIDO referente a subs
     * tributária
     */
    public void incluirMensagemIcmsRetido(NotaFiscal nf, BigDecimal totalIcms, BigDecimal totalBase) {
        Observacoes o = nf.getObservacoes();
        // Both values are rounded to two places with HALF_EVEN before formatting, e.g. 12.345
        // becomes 12.34 and 12.355 becomes 12.36.
        String msg = String.format("BASE DE CALCULO DO ICMS-ST RETIDO: R$ %s\nVALOR DO ICMS-ST RETIDO: R$ %s",
                Utils.formatoNR.format(totalBase.setScale(2, RoundingMode.HALF_EVEN)),
                Utils.formatoNR.format(totalIcms.setScale(2, RoundingMode.HALF_EVEN)));

        // The message goes into the first empty slot from Obs1 to Obs11; when Observacoes is null
        // or all eleven slots are filled, it is not added.
        if (o != null) {
            if (o.getObs1() == null || o.getObs1().isEmpty()) {
                o.setObs1(msg);
            } else if (o.getObs2() == null || o.getObs2().isEmpty()) {
                o.setObs2(msg);
            } else if (o.getObs3() == null || o.getObs3().isEmpty()) {
                o.setObs3(msg);
            } else if (o.getObs4() == null || o.getObs4().isEmpty()) {
                o.setObs4(msg);
            } else if (o.getObs5() == null || o.getObs5().isEmpty()) {
                o.setObs5(msg);
            } else if (o.getObs6() == null || o.getObs6().isEmpty()) {
                o.setObs6(msg);
            } else if (o.getObs7() == null || o.getObs7().isEmpty()) {
                o.setObs7(msg);
            } else if (o.getObs8() == null || o.getObs8().isEmpty()) {
                o.setObs8(msg);
            } else if (o.getObs9() == null || o.getObs9().isEmpty()) {
                o.setObs9(msg);
            } else if (o.getObs10() == null || o.getObs10().isEmpty()) {
                o.setObs10(msg);
            } else if (o.getObs11() == null || o.getObs11().isEmpty()) {
                o.setObs11(msg);
            }
        }
    }

    //verifica se o produto pertence ao grupo de ICMS antecipado
    //e se o CST de destino difere do CST atual do item
    public boolean precisaConverterCST(NotaFiscal nf, NotaFiscalItem nfi) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT TOP(1) MOV.CD_TRIB_CST_DEST ");
            sql.append(" FROM EST_PROD_EST_TRIB_CONF_GRP VINC ");
            sql.append("   INNER JOIN EST_TRIB_CONF_GRP GRP ON GRP.CD_CTR = VINC.CD_CTR ");
            sql.append("   INNER JOIN EST_TRIB_CONF_GRP_CPL MOV ON MOV.CD_CTR = GRP.CD_CTR ");
            sql.append(" WHERE GRP.FLAG_ICMS_ANTECIPADO = 1 ");
            sql.append("   AND CD_TRIB_CST_DEST IS NOT NULL ");
            sql.append("   AND VINC.CD_PROD = ? ");
            sql.append("   AND MOV.UF = ? ");
            sql.append("   AND MOV.TP_MOV = ? ");
            sql.append("   AND MOV.CD_TRIB_CST = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfi.getCdProd());
            pstmt.setString(2, nf.getEmitente().getUf());
            pstmt.setInt(3, nf.getMovimentoOperacao().getTpMov());
            // The first character of the CdTribFc code is dropped; the rest is sent as text and
            // also parsed as an integer, so it must be numeric or parseInt throws
            // NumberFormatException.
            pstmt.setString(4, nfi.getTributacao().getCdTribFc().substring(1));

            int cdTrib = Integer.parseInt(nfi.getTributacao().getCdTribFc().substring(1));

            rs = pstmt.executeQuery();

            if (rs.next()) {
                // True only when a matching ICMS-antecipado group row exists and its destination
                // CST differs from the item's current one.
                return rs.getInt("CD_TRIB_CST_DEST") != cdTrib;
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível verificar se o item pertence ao grupo de ICMS Antecipado ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

        // No matching group row means no conversion is needed.
        return false;

    }

}
