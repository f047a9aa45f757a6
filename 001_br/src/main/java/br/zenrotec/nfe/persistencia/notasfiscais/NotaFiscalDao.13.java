package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.util.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

public class NotaFiscalDao extends ObjetoDAO {

  /**
   * Builds a NotaFiscal from a sales order instead of a fiscal note, so the query must return
   * every column alias that setObjetoNotaFiscal reads. Columns the order has no source for are
   * returned as constant 0, '' or NULL, and removing one of them breaks that contract even when
   * the value is unused here.
   */
  public NotaFiscal getNotaFiscalSaidaPedido(int cdFilial, int nrPedido) throws RetornoException {
    Connection connection;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      connection = this.conexao.getConexaoPrincipal();
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT PED.CD_EMP                             AS C_CD_EMP, ");
      sql.append("       PED.CD_FILIAL                          AS C_CD_EMITENTE, ");
      sql.append("       PED.CD_FILIAL                          AS C_CD_FILIAL, ");
      sql.append("       PED.CD_CLI                             AS C_CD_DESTINATARIO, ");
      sql.append("       0                                      AS C_NR_NF, ");
      sql.append("       PED.CD_PED                             AS C_CD_CTR, ");
      sql.append("       PED.VLR_TOT_PED                        AS C_VLR_NF, ");
      sql.append("       PED.DT_EMI_PED                         AS C_DT_EMIS_NF, ");
      sql.append("       PED.DT_CAD                             AS C_DT_CAD, ");
      sql.append("       0                                      AS C_CD_PED_FORN, ");
      sql.append("       0                                      AS C_VLR_BASE_ICMS, ");
      sql.append("       0                                      AS C_VLR_ICMS, ");
      sql.append("       0                                      AS C_VLR_BASE_ICMS_SUBS, ");
      sql.append("       0                                      AS C_VLR_ICMS_SUBS, ");
      sql.append("       0                                      AS C_VLR_IPI, ");
      sql.append("       PED.VLR_DESC                           AS C_VLR_DESC, ");
      sql.append("       0                                      AS C_VLR_OUTROS, ");
      sql.append("       PED.VLR_TOT_PROD                       AS C_VLR_TOT_PROD, ");
      sql.append("       PED.VLR_TOT_PROD                       AS C_VLR_PROD_TOTAL_DANFE, ");
      sql.append("       0                                      AS C_VLR_FRETE, ");
      sql.append("       PED.CD_NT_MOV                          AS C_CD_NT_MOV_ENTRADA, ");
      sql.append("       0                                      AS C_CD_NF_SERIE, ");
      sql.append("       0                                      AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ,");
      sql.append("       IT.CD_PROD                             AS I_CD_PROD, ");
      sql.append("       PROD.DS_PROD                           AS I_DS_PROD, ");
      sql.append("       PROD.NR_NCM                            AS I_NCM, ");
      sql.append("       IT.QT_IT                               AS I_QTDE_PROD, ");
      sql.append("       UN.DS_UN                               AS I_UNID, ");
      sql.append("       IT.VLR_IT                              AS I_VLR_PROD_UNIT, ");
      sql.append("       PROD.APRES_QT_VD                       AS I_APRES_QT_CP, ");
      sql.append("       0                                      AS I_PERC_PROD_ICMS, ");
      // The item total is computed in the query: unit value 2.50 with quantity 4 gives 10.00.
      sql.append("       ( IT.VLR_IT * IT.QT_IT )               AS I_VLR_PROD_TOTAL, ");
      sql.append("       IT.VLR_PMC                             AS I_VLR_PROD_PMC, ");
      sql.append("       IT.PERC_DESC                           AS I_PERC_PROD_DESC, ");
      sql.append("       0                                      AS I_VLR_PROD_BASE_ICMS, ");
      sql.append("       0                                      AS I_VLR_PROD_BASE_ST, ");
      sql.append("       0                                      AS I_VLR_PROD_ICMS_ST, ");
      sql.append("       0                                      AS I_VLR_PROD_ICMS, ");
      sql.append("       0                                      AS I_VLR_PROD_IPI, ");
      sql.append("       0                                      AS I_PERC_PROD_IPI, ");
      sql.append("       0                                      AS I_PERC_PROD_IVA_ST, ");
      sql.append("       0                                      AS I_PERC_PROD_ICMS_ST, ");
      sql.append("       0                                      AS I_VLR_PROD_BASE_IPI, ");
      sql.append("       0                                      AS I_CD_CTR_IT, ");
      sql.append("       IT.CD_TRIB                             AS I_CD_TRIB, ");
      sql.append("       IT.VLR_DESC                            AS I_VLR_PROD_DESC, ");
      sql.append("       0                                      AS I_PERC_PROD_RED_BASE_ST, ");
      sql.append("       0                                      AS I_PERC_PROD_RED_BASE_ICMS, ");
      sql.append("       0                                      AS I_VLR_PROD_FRETE, ");
      sql.append("       0                                      AS I_VLR_BASE_PIS, ");
      sql.append("       0                                      AS I_VLR_PIS, ");
      sql.append("       0                                      AS I_PERC_ALIQ_PIS, ");
      sql.append("       0                                      AS I_VLR_BASE_COFINS, ");
      sql.append("       0                                      AS I_VLR_COFINS, ");
      sql.append("       0                                      AS I_PERC_ALIQ_COFINS, ");
      sql.append("       0                                      AS I_VLR_BASE_ICMS_RET, ");
      sql.append("       0                                      AS I_VLR_ICMS_RET, ");
      sql.append("       0                                      AS I_CD_SIT_OPERA_SIMPLES_NACIO, ");
      sql.append("       0                                      AS I_MODALI_BASE_ICMS_SUBST, ");
      sql.append("       0                                      AS I_MODALI_BASE_ICMS, ");
      sql.append("       0                                      AS I_VLR_CRED_BASE_SN, ");
      sql.append("       0                                      AS I_VLR_CRED_ICMS_SN, ");
      sql.append("       PROD.PROD_LIBERADO                     AS I_PROD_LIBERADO, ");
      sql.append("       PROD.FLAG_NAO_CREDITAR_IMPOSTO         AS I_FLAG_NAO_CREDITAR_IMPOSTO, ");
      // Replaces a comma with a dot in the sales packaging text, so "1,5" is returned as "1.5".
      sql.append("       REPLACE(PROD.APRES_EMB_VD, ',', '.')   AS I_APRES_EMB_CP, ");
      sql.append("       ''                                     AS I_NR_LOTE, ");
      sql.append("       NULL                                   AS I_DT_VALID, ");
      sql.append("       NULL                                   AS I_DT_FABRIC, ");
      sql.append("       0                                      AS I_QTDE_DEVOLUCAO, ");
      sql.append("       ''                                     AS I_CD_BARRA, ");
      sql.append("       ''                                     AS I_CFOP, ");
      sql.append("       0                                      AS I_FLAG_USAR_EMB_DANFE, ");
      sql.append("       ISNULL(PROD.FLAG_IGNORAR_PMC_SUBST, 0) AS I_FLAG_IGNORAR_PMC_SUBST, ");
      sql.append("       ISNULL(PROD.CTR_PMC, 0)                AS I_CTR_PMC, ");
      sql.append("       0                                      AS I_FLAG_N_GERAR_DAR, ");
      sql.append("       0                                      AS I_SUBS_TRIB, ");
      sql.append("       0                                      AS I_SUBS_TRIB_ANT, ");
      sql.append("       0                                      AS I_VLR_DESC_FINAN, ");
      sql.append("       0                                      AS I_PERC_DESC_FINAN, ");
      sql.append("       0                                      AS C_FLAG_ICMS_RETIDO_CALCULADO, ");
      sql.append("       0                                      AS C_CTR_LOTE_FILIAL, ");
      sql.append("       0                                      AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS, ");
      sql.append("       0                                      AS I_VLR_CUSTO_ACERTO, ");
      sql.append("       0                                      AS I_VLR_ICMS_DESONERADO, ");
      sql.append("       0                                      AS I_ICMS_DESONERADO_MOTIVO, ");
      sql.append("       0                                      AS I_CFOP ");
      sql.append("      ,0                                      AS C_FLAG_GRP_ECON ");
      sql.append("      ,0                                      AS C_XML_TRANSF ");
      sql.append("      ,0                                      AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
      sql.append("      ,1                                      AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
      sql.append("      ,IT.PERC_ICMS_RET                       AS I_PERC_ICMS_RET ");
      sql.append("      ,2                                      AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
      sql.append("      ,PED.VLR_FECOP_ST                       AS C_VLR_FECOP_ST ");
      sql.append("      ,PED.VLR_FECOP_RET                      AS C_VLR_FECOP_ST_RET ");
      sql.append("      ,PED.VLR_FECOP                          AS C_VLR_FECOP ");
      sql.append("      ,IT.VLR_BASE_FECOP_ST                   AS I_VLR_BASE_FECOP_ST ");
      sql.append("      ,IT.PERC_FECOP_ST                       AS I_PERC_FECOP_ST ");
      sql.append("      ,IT.VLR_FECOP_ST                        AS I_VLR_FECOP_ST ");
      sql.append("      ,IT.VLR_BASE_FECOP_RET                  AS I_VLR_BASE_FECOP_ST_RET ");
      sql.append("      ,IT.PERC_FECOP_RET                      AS I_PERC_FECOP_ST_RET ");
      sql.append("      ,IT.VLR_FECOP_RET                       AS I_VLR_FECOP_ST_RET ");
      sql.append("      ,IT.VLR_BASE_FECOP                      AS I_VLR_BASE_FECOP ");
      sql.append("      ,IT.PERC_FECOP                          AS I_PERC_FECOP ");
      sql.append("      ,IT.VLR_FECOP                           AS I_VLR_FECOP ");
      sql.append("      ,0                                      AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
      sql.append("      ,IT.VLR_CUSTO_PROD_ORIG                 AS I_VLR_CUSTO_PROD_ORIG ");
      sql.append("      ,PROD.FLAG_ORIG_PROD_NF_ENT             AS I_FLAG_ORIG_PROD_NF_ENT  ");
      sql.append("      ,0                                      AS I_VLR_ICMS_SUBSTITUTO  ");
      sql.append("      ,0                                      AS I_VLR_ISENTO_IT ");
      sql.append("      ,0                                      AS I_VLR_OUTROS_IT ");
      sql.append("      ,PED.FLAG_VLR_ICMS_DESONERADO_DESCONTO  AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
      sql.append("      ,0                                      AS I_VLR_CUSTO_IT   ");
      sql.append("      ,0                                      AS I_ABATER_ICMS_DESONERADO_ITEM   ");
      // The header columns (C_) repeat on every row because of the item join; each row is one
      // order item (I_).
      sql.append("FROM   EST_PED_VD PED ");
      sql.append("       INNER JOIN EST_PED_VD_IT IT ");
      sql.append("               ON PED.CD_EMP = IT.CD_EMP ");
      sql.append("                  AND PED.CD_FILIAL = IT.CD_FILIAL ");
      sql.append("                  AND PED.CD_PED = IT.CD_PED ");
      // The joins are inner, so an order item with no matching product, or a product with no
      // matching sales unit, is dropped from the resulting note.
      sql.append("       INNER JOIN EST_PROD PROD ");
      sql.append("               ON IT.CD_EMP = PROD.CD_EMP ");
      sql.append("                  AND IT.CD_PROD = PROD.CD_PROD ");
      sql.append("       INNER JOIN EST_PROD_UN_MED UN ");
      sql.append("               ON PROD.CD_EMP = UN.CD_EMP ");
      sql.append("                  AND PROD.CD_UN_VD = UN.CD_CTR_UN ");
      // The company code is fixed at 1 here, whatever company the caller works with; only the
      // branch and order number come from the parameters.
      sql.append("WHERE  PED.CD_EMP = 1 ");
      sql.append("       AND PED.CD_FILIAL = ? ");
      sql.append("       AND PED.CD_PED = ? ");
      preparedStatement = connection.prepareStatement(sql.toString());
      preparedStatement.setInt(1, cdFilial);
      preparedStatement.setInt(2, nrPedido);
      resultSet = preparedStatement.executeQuery();
      NotaFiscal nfe = setObjetoNotaFiscal(nrPedido, resultSet, false, false);
      // A null note is reported with the same message as a database error below, so callers see
      // both cases as "pre-invoice not found".
      if (nfe == null) {
        String msg = "Pre-fatura %s de saida não encontrada para filial %s";
        throw new RetornoException(String.format(msg, nrPedido, cdFilial));
      }
      return nfe;
    } catch (SQLException ex) {
      String msg = "Pre-fatura %s de saida não encontrada para filial %s";
      throw new RetornoException(String.format(msg, nrPedido, cdFilial), ex);
    } finally {
      // Only the result set and statement are closed; the principal connection stays open for
      // later calls.
      super.fecharCursores(resultSet, preparedStatement);
    }
  }

  /**
   * Returns true as soon as one DAR row exists for the note; the CD_DAR value itself is not read.
   */
  public boolean isDare(int cdEmp, int cdFilial, long cdNf) throws RetornoException {
    Connection connection;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      connection = this.conexao.getConexaoPrincipal();
      StringBuilder sql = new StringBuilder();
      sql.append(" SELECT CD_DAR FROM EST_NF_ENT_DAR WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?");
      preparedStatement = connection.prepareStatement(sql.toString());
      preparedStatement.setInt(1, cdEmp);
      preparedStatement.setInt(2, cdFilial);
      preparedStatement.setLong(3, cdNf);
      resultSet = preparedStatement.executeQuery();
      return resultSet.next();
    } catch (SQLException ex) {
      String msg = "Erro ao verificar se DARE existe";
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(resultSet, preparedStatement);
    }
  }

  /**
   * Passes 0 as the DARE type and no simulation map.
   */
  public void addDare(NotaFiscal nf) throws RetornoException {
    addDare(nf, null, 0);
  }

  /**
   * Passes no simulation map, so no simulated items are added.
   */
  public void addDare(NotaFiscal nf, int dareFecopSt) throws RetornoException {
    addDare(nf, null, dareFecopSt);
  }

  /**
   * Geração de DAR baseado nos itens da NF
   *
   * @param nf dados da nota fiscal entrada em processamento
   * @param mapSimulacaoSub somente é passado por parâmetro caso seja uma simulação de substituição
   * @throws RetornoException exceção
   */
  public void addDare(NotaFiscal nf, Map<ETipoSubstituicao, Collection<NotaFiscalItem>> mapSimulacaoSub, int dareFecopSt) throws RetornoException {
    // The DAR header, its items and the cost recalculation run as separate steps on the principal
    // connection.
    Connection connection;
    PreparedStatement preparedStatement = null;
    ResultSet rs = null;
    // The credit note is read before the try block because its number is used in the error
    // message.
    PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
    try {
      connection = this.conexao.getConexaoPrincipal();
      String toXML = "";
      // The processing XML is stored only when Utils.saveXml is set; otherwise XML_PROCESSAMENTO
      // receives an empty string.
      if (Utils.saveXml) {
        toXML = XmlParser.toXml(nf);
      }
      StringBuilder sql = new StringBuilder();
      sql.append("DECLARE @CD_EMP INT ");
      sql.append("DECLARE @CD_DAR INT ");
      sql.append("SET @CD_EMP = ? ");
      // DAR numbers are sequential per company and read in the same batch as the insert: with no
      // rows for the company the first number is 1, and with a maximum of 41 the next is 42.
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
      // DT_CAD gets the server date converted with style 112, an eight-digit yyyymmdd text with no
      // time part.
      sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
      // The batch ends with a SELECT of the new number, which is why it runs through executeQuery
      // and the number is read from the result set.
      sql.append("SELECT @CD_DAR AS CD_DAR ");
      preparedStatement = connection.prepareStatement(sql.toString());
      preparedStatement.setInt(1, nf.getCdEmp());
      preparedStatement.setInt(2, nf.getCdFilial());
      // CD_NF receives the provisional DANFE control code, not the note number. The same key is
      // passed to doRecalcularCusto below.
      preparedStatement.setLong(3, nf.getCdCtrDanfeProvisorio());
      // The DAR value is the ICMS ST total plus the FECOP ST total, for example 100.00 + 2.00 =
      // 102.00. The same sum goes to VLR_DAR_RECOLHER.
      preparedStatement.setBigDecimal(4, nf.totalVlrIcmsSubs().add(nf.totalVlrFecopSt()));
      preparedStatement.setInt(5, nf.getCdUsu());
      // VLR_DAR_DIF is always written as 0.
      preparedStatement.setFloat(6, 0);
      preparedStatement.setBigDecimal(7, nf.totalVlrIcmsSubs().add(nf.totalVlrFecopSt()));
      preparedStatement.setString(8, toXML);
      preparedStatement.setString(9, nf.getAplicativo());
      preparedStatement.setString(10, nf.getVersaoAplicativo());
      // TIPO_DARE receives dareFecopSt, which is 0 when one of the shorter overloads is used.
      preparedStatement.setInt(11, dareFecopSt);
      rs = preparedStatement.executeQuery();
      if (rs.next()) {
        // The items are attached to the new DAR first, then costs are recalculated for the note.
        // Simulated items are added afterwards, and only when a simulation map was given.
        addDareItem(rs.getInt("CD_DAR"), nf);
        doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());
        if (mapSimulacaoSub != null) {
          addDareItemSimulado(rs.getInt("CD_DAR"), nf, mapSimulacaoSub);
        }
      } else {
        // Missing the generated number is raised as an SQLException, so it gets the same wrapping
        // and message as a database error.
        throw new SQLException("Não foi possível capturar número de DAR");
      }
    } catch (SQLException ex) {
      String msg = "Erro ao adicionar DAR da nota fiscal " + cnf.getNrNf();
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(rs, preparedStatement);
    }
  }

}
