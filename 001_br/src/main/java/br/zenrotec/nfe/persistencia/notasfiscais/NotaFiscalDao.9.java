package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This DAO loads transfer notes, maps invoice installments, and records temporary check-in items,
 * all on the main connection taken from conexao.
 */
public class NotaFiscalDao extends ObjetoDAO{
	
	/**
	 * This method loads the outgoing transfer note identified by the step, then validates its
	 * operation and attaches the user who released a cost divergence. SQLException is wrapped in
	 * RetornoException.
	 */
	public NotaFiscal getNotaFiscalTransf(DanfeProvisorioEtapa dpe) throws RetornoException { 
		NotaFiscal notaFiscal = null;
		Connection connection = null;
		PreparedStatement pstmt = null;
		StringBuilder sql = null;
		ResultSet resultSet = null;
		try {
			connection = this.conexao.getConexaoPrincipal();
			UtilDao ud = new UtilDao(this.conexao);
			sql = new StringBuilder();
			sql.append("SELECT TRANS.CD_EMP                            AS C_CD_EMP ");
			sql.append("      ,TRANS.CD_FILIAL                         AS C_CD_FILIAL_NF_SAI ");
			sql.append("      ,TRANS.CD_FORN                           AS C_CD_EMITENTE ");
			sql.append("      ,TRANS.CD_NF                             AS C_CD_CTR ");
			sql.append("      ,TRANS.NF_NF                             AS C_NR_NF ");
			sql.append("      ,TRANS.CD_NF_SERIE                       AS C_CD_NF_SERIE ");
			sql.append("      ,TRANS.TP_SR_NFE                         AS C_TP_SR_NFE ");
			sql.append("      ,TRANS.NFE_VALIDADA                      AS C_NFE_VALIDADA ");
			// The same CD_CLI column feeds both C_CD_FILIAL and C_CD_DESTINATARIO, so on every row
			// those two aliases are always equal.
			sql.append("      ,TRANS.CD_CLI                            AS C_CD_FILIAL ");
			sql.append("      ,TRANS.CD_CLI                            AS C_CD_DESTINATARIO ");
			sql.append("      ,TRANS.CD_NT_MOV                         AS C_CD_MOV_OP ");
			sql.append("      ,TRANS.VLR_TOT_PROD                      AS C_VLR_TOT_PROD ");
			sql.append("      ,TRANS.VLR_ICMS                          AS C_VLR_ICMS ");
			sql.append("      ,TRANS.VLR_ICMS_SUBS                     AS C_VLR_ICMS_SUBS ");
			// Literal columns like this one keep the alias in the result but give the same fixed
			// value on every row, whatever the view holds.
			sql.append("      ,0                                       AS C_CD_PED_COMPRA ");
			sql.append("      ,TRANS.VLR_DESC                          AS C_VLR_DESC ");
			sql.append("      ,TRANS.VLR_ENCG_FIN                      AS C_VLR_ENCG_FIN ");
			sql.append("      ,TRANS.PERC_ICMS_ENCG_FIN                AS C_PERC_ICMS_ENCG_FIN ");
			sql.append("      ,TRANS.VLR_DESC                          AS C_VLR_DESCONTO ");
			sql.append("      ,TRANS.VLR_IPI                           AS C_VLR_IPI ");
			sql.append("      ,TRANS.VLR_BASE_SUBS                     AS C_VLR_BASE_ICMS_SUBS ");
			sql.append("      ,TRANS.VLR_BASE_ICMS                     AS C_VLR_BASE_ICMS ");
			sql.append("      ,TRANS.VLR_FRETE                         AS C_VLR_FRETE ");
			sql.append("      ,TRANS.NF_IPI_BASE_CALC                  AS C_NF_IPI_BASE_CALC ");
			sql.append("      ,TRANS.STS_PED                           AS C_STS_PED ");
			sql.append("      ,TRANS.CD_PROD                           AS I_CD_PROD ");
			sql.append("      ,TRANS.DS_PROD                           AS I_DS_PROD ");
			sql.append("      ,TRANS.CD_UN_CP                          AS I_CD_UN_CP ");
			sql.append("      ,TRANS.QT_IT                             AS I_QTDE_PROD ");
			sql.append("      ,TRANS.VLR_IT                            AS I_VLR_PROD_UNIT ");
			sql.append("      ,TRANS.VLR_TOT_IT                        AS I_VLR_PROD_TOTAL ");
			sql.append("      ,TRANS.ALIQ_ICMS                         AS I_PERC_PROD_ICMS ");
			sql.append("      ,TRANS.PERC_IPI                          AS I_PERC_PROD_IPI ");
			sql.append("      ,TRANS.VLR_IPI_IT                        AS I_VLR_PROD_IPI ");
			sql.append("      ,TRANS.PERC_DESC                         AS I_PERC_PROD_DESC ");
			sql.append("      ,TRANS.CD_TRIB                           AS I_CD_TRIB ");
			sql.append("      ,TRANS.TP_MOV                            AS I_TP_MOV ");
			sql.append("      ,TRANS.VLR_NF                            AS C_VLR_NF ");
			sql.append("      ,TRANS.DT_ENT                            AS C_DT_ENT ");
			sql.append("      ,TRANS.DT_EMI_NF                         AS C_DT_EMIS_NF ");
			sql.append("      ,TRANS.DT_CAD                            AS C_DT_CAD ");
			// If no entry note has been registered yet, this yields 0 rather than null.
			sql.append("      ,ISNULL(TRANS.NR_NF_ENT, 0)              AS C_NR_NF_ENT ");
			sql.append("      ,TRANS.CD_FILIAL_DEST                    AS C_CD_FILIAL_DEST ");
			sql.append("      ,0 AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ");
			sql.append("      ,TRANS.PERC_IVA                          AS I_PERC_PROD_IVA_ST ");
			// A missing pack quantity counts as 1, so it leaves quantities unchanged instead of
			// turning them to null.
			sql.append("      ,ISNULL(TRANS.QT_EMB,1)                  AS I_APRES_QT_CP ");
			sql.append("      ,TRANS.VLR_ICMS_IT                       AS I_VLR_PROD_ICMS ");
			sql.append("      ,TRANS.VLR_BASE_SUBS_IT                  AS I_VLR_PROD_BASE_ST ");
			sql.append("      ,TRANS.VLR_ICMS_SUBS_IT                  AS I_VLR_PROD_ICMS_ST ");
			sql.append("      ,TRANS.VLR_BASE_ICMS_IT                  AS I_VLR_PROD_BASE_ICMS ");
			sql.append("      ,TRANS.VLR_CUSTO_IT                      AS I_VLR_CUSTO_IT ");
			sql.append("      ,TRANS.CD_NT_OP                          AS I_CD_NT_OP ");
			sql.append("      ,TRANS.VLR_ISENTO_IT                     AS I_VLR_ISENTO_IT ");
			sql.append("      ,TRANS.VLR_OUTROS_IT                     AS I_VLR_OUTROS_IT ");
			sql.append("      ,TRANS.DEST_ORIG                         AS C_DEST_ORIG ");
			sql.append("      ,TRANS.CD_PED                            AS C_CD_PED_FORN ");
			sql.append("      ,TRANS.STS_NF                            AS C_STS_NF ");
			sql.append("      ,TRANS.DS_MOV_OP                         AS I_DS_MOV_OP ");
			sql.append("      ,TRANS.DS_MOV_OP_USUAL                   AS I_DS_MOV_OP_USUAL ");
			sql.append("      ,TRANS.PROD_LIBERADO                     AS I_PROD_LIBERADO ");
			sql.append("      ,TRANS.VLR_DESC_IT                       AS I_VLR_PROD_DESC ");
			sql.append("      ,TRANS.CALC_SUBS_PMC                     AS I_CALC_SUBS_PMC ");
			sql.append("      ,TRANS.PERC_REDU_SUBS_PMC                AS I_PERC_REDU_SUBS_PMC ");
			sql.append("      ,TRANS.VLR_TABELA                        AS I_VLR_TABELA ");
			sql.append("      ,TRANS.CHEKIN                            AS C_CHEKIN ");
			sql.append("      ,TRANS.FLAG_NAO_ANALISAR_CUSTO           AS I_FLAG_NAO_ANALISAR_CUSTO ");
			sql.append("      ,TRANS.VLR_OUTROS_DESPESAS               AS C_VLR_OUTROS ");
			sql.append("      ,TRANS.FLAG_GERAR_CROSS                  AS C_FLAG_GERAR_CROSS ");
			sql.append("      ,TRANS.VLR_PROD_PMC                      AS I_VLR_PROD_PMC ");
			sql.append("      ,TRANS.PERC_REDU_BASE_ICMS               AS I_PERC_PROD_RED_BASE_ICMS ");
			sql.append("      ,TRANS.PERC_REDU_BASE_SUBS               AS I_PERC_PROD_RED_BASE_ST ");
			sql.append("      ,TRANS.VLR_PROD_FRETE                    AS I_VLR_PROD_FRETE ");
			sql.append("      ,TRANS.VLR_BASE_PIS                      AS I_VLR_BASE_PIS ");
			sql.append("      ,TRANS.VLR_PIS                           AS I_VLR_PIS ");
			sql.append("      ,TRANS.PERC_ALIQ_PIS                     AS I_PERC_ALIQ_PIS ");
			sql.append("      ,0                                       AS I_CD_SIT_OPERA_SIMPLES_NACIO ");
			sql.append("      ,0                                       AS I_MODALI_BASE_ICMS ");
			sql.append("      ,0                                       AS I_MODALI_BASE_ICMS_SUBST ");
			sql.append("      ,0                                       AS I_VLR_CRED_BASE_SN ");
			sql.append("      ,0                                       AS I_VLR_CRED_ICMS_SN ");
			// Square brackets are only T-SQL identifier quoting. They name the same column as an
			// unbracketed reference would.
			sql.append("      ,TRANS.[VLR_BASE_ICMS_RET]               AS I_VLR_BASE_ICMS_RET ");
			sql.append("      ,TRANS.[VLR_ICMS_RET]                    AS I_VLR_ICMS_RET ");
			sql.append("      ,TRANS.VLR_BASE_COFINS                   AS I_VLR_BASE_COFINS ");
			sql.append("      ,TRANS.VLR_COFINS                        AS I_VLR_COFINS ");
			sql.append("      ,TRANS.PERC_ALIQ_COFINS                  AS I_PERC_ALIQ_COFINS ");
			sql.append("      ,TRANS.CD_IT                             AS I_CD_CTR_IT ");
			sql.append("      ,TRANS.UNID                              AS I_UNID ");
			sql.append("      ,TRANS.FLAG_NAO_CREDITAR_IMPOSTO         AS I_FLAG_NAO_CREDITAR_IMPOSTO ");
			// A missing value becomes 1, and a decimal comma becomes a dot, so '1,5' comes back as
			// '1.5'. Because of REPLACE, the column comes back as text, not as a number.
			sql.append("      ,REPLACE(ISNULL(TRANS.APRES_EMB_CP, 1), ',', '.')           AS I_APRES_EMB_CP ");
			sql.append("      ,TRANS.TP_TRANSF_VENDA_GRUPO             AS C_TP_TRANSF_VENDA_GRUPO ");
			sql.append("      ,TRANS.CD_NT_MOV_ENTRADA                 AS C_CD_NT_MOV_ENTRADA ");
			sql.append("      ,ISNULL(TRANS.FLAG_IGNORAR_PMC_SUBST, 0) AS I_FLAG_IGNORAR_PMC_SUBST ");
			sql.append("      ,ISNULL(TRANS.[CTR_PMC], 0)              AS I_CTR_PMC ");
			sql.append("      ,0                                       AS I_FLAG_N_GERAR_DAR ");
			sql.append("      ,0                                       AS I_SUBS_TRIB ");
			sql.append("      ,0                                       AS I_SUBS_TRIB_ANT ");
			sql.append("      ,TRANS.VLR_DESC_FINAN                    AS I_VLR_DESC_FINAN ");
			sql.append("      ,TRANS.PERC_DESC_FINAN                   AS I_PERC_DESC_FINAN ");
			sql.append("      ,0                                       AS I_VLR_OUTRAS_DESPESAS ");
			sql.append("      ,0                                       AS C_FLAG_ICMS_RETIDO_CALCULADO ");
			sql.append("      ,TRANS.CTR_LOTE_FILIAL                   AS C_CTR_LOTE_FILIAL ");
			sql.append("      ,0                                       AS I_FLAG_USAR_EMB_DANFE ");
			sql.append("      ,TRANS.VLR_CUSTO_GERENCIAL_TRANSF        AS I_VLR_CUSTO_GERENCIAL_TRANSF ");
			sql.append("      ,TRANS.FLAG_PERMITE_RESSARCIMENTO_ICMS   AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS ");
			sql.append("      ,TRANS.NR_NCM                            AS I_NCM ");
			sql.append("      ,TRANS.VLR_CUSTO_ACERTO                  AS I_VLR_CUSTO_ACERTO ");
			sql.append("      ,TRANS.VLR_ICMS_DESONERADO               AS I_VLR_ICMS_DESONERADO ");
			sql.append("      ,TRANS.ICMS_DESONERADO_MOTIVO            AS I_ICMS_DESONERADO_MOTIVO ");
			sql.append("      ,TRANS.ALIQ_ICMS_INTERNO                 AS I_PERC_PROD_ICMS_ST ");
			sql.append("      ,0                                       AS I_CFOP ");
			sql.append("      ,0                                       AS C_FLAG_GRP_ECON ");
			sql.append("      ,0                                       AS C_XML_TRANSF ");
			sql.append("      ,TRANS.VLR_ICMS_OP                       AS I_VLR_ICMS_OP ");
			sql.append("      ,TRANS.PERC_DIFERIMENTO                  AS I_PERC_DIFERIMENTO ");
			sql.append("      ,TRANS.VLR_ICMS_DIFERIMENTO              AS I_VLR_ICMS_DIFERIMENTO ");
			sql.append("      ,TRANS.FLAG_NAO_ABATER_ICMS_DESONERADO   AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
			sql.append("      ,TRANS.FLAG_ICMS_SUBST_PAGO_ANTERIOR     AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
			sql.append("      ,TRANS.PERC_ICMS_RET                     AS I_PERC_ICMS_RET ");
			// This flag is always 2 for transfer notes, unlike the other literal flags, which are
			// 0.
			sql.append("      ,2                                       AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
			sql.append("      ,TRANS.VLR_BASE_FECOP_ST               AS I_VLR_BASE_FECOP_ST ");
			sql.append("      ,TRANS.PERC_FECOP_ST                   AS I_PERC_FECOP_ST ");
			sql.append("      ,TRANS.VLR_FECOP_ST                    AS I_VLR_FECOP_ST ");
			sql.append("      ,TRANS.CAB_VLR_FECOP_ST                AS C_VLR_FECOP_ST ");
			sql.append("      ,TRANS.VLR_BASE_FECOP                  AS I_VLR_BASE_FECOP ");
			sql.append("      ,TRANS.PERC_FECOP                      AS I_PERC_FECOP ");
			sql.append("      ,TRANS.VLR_FECOP                       AS I_VLR_FECOP ");
			sql.append("      ,TRANS.CAB_VLR_FECOP                   AS C_VLR_FECOP ");
			sql.append("      ,TRANS.VLR_BASE_FECOP_ST_RET           AS I_VLR_BASE_FECOP_ST_RET ");
			sql.append("      ,TRANS.PERC_FECOP_ST_RET               AS I_PERC_FECOP_ST_RET ");
			sql.append("      ,TRANS.VLR_FECOP_ST_RET                AS I_VLR_FECOP_ST_RET ");
			sql.append("      ,TRANS.CAB_VLR_FECOP_ST_RET            AS C_VLR_FECOP_ST_RET ");
			sql.append("      ,0                                     AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
			sql.append("      ,TRANS.CD_BENEF                        AS I_CD_BENEF ");
			sql.append("      ,TRANS.CD_BENEF_RED                    AS I_CD_BENEF_RED ");
			sql.append("      ,TRANS.TP_PROD                         AS I_TP_PROD ");
			sql.append("      ,TRANS.VLR_CUSTO_PROD_ORIG             AS I_VLR_CUSTO_PROD_ORIG ");
			// The bar code is always an empty string for transfer items.
			sql.append("      ,''                                    AS I_CD_BARRA ");
			sql.append("      ,TRANS.FLAG_ORIG_PROD_NF_ENT           AS I_FLAG_ORIG_PROD_NF_ENT  ");
			sql.append("      ,TRANS.VLR_ICMS_SUBSTITUTO             AS I_VLR_ICMS_SUBSTITUTO  ");
			sql.append("      ,TRANS.FLAG_VLR_ICMS_DESONERADO_DESCONTO  AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
			sql.append("      ,0                                     AS I_ABATER_ICMS_DESONERADO_ITEM   ");
			sql.append("FROM   [DBO].[V_EST_NF_SAI_TRANSF_AUTOMATICA]  AS TRANS ");
			// The company is fixed to 1 here. dpe.getCdEmp() only takes part in the
			// divergence-release lookup further down, not in this filter.
			sql.append("WHERE  CD_EMP = 1 ");
			sql.append("       AND CD_FILIAL = ? ");
			sql.append("       AND CD_NF = ? ");
			pstmt = connection.prepareStatement(sql.toString());
			// The step's supplier code is bound to CD_FILIAL and its control code to CD_NF. The
			// not-found message below reports this same pair as filial and nota, so the two must
			// stay in step.
			pstmt.setInt(1, dpe.getCdForn());
			pstmt.setInt(2, dpe.getCdCtr());
			resultSet = pstmt.executeQuery();
			// dpe.hashCode() is the error key. A missing note is not thrown but recorded in
			// RegistryErro under that key, and the method then returns null, so callers have to
			// check both the return value and the registry.
			notaFiscal = setObjetoNotaFiscal(dpe.hashCode(), resultSet, false, false);
			if(notaFiscal == null) {
				RegistryErro.setErrorForChave(dpe.hashCode(), new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, 
						String.format("Nota fiscal (filial %s - nota %s) de transferência não encontrada",
								dpe.getCdForn(), dpe.getCdCtr())));
			} else {
				// This ties the note to the same registry key that a not-found error would have
				// used.
				notaFiscal.setHashErro(dpe.hashCode());
				ud.validarOperacao(notaFiscal);
				notaFiscal.setCdUsuLiberouCustoVariacao(ud.getUsuarioLiberDivergencia(dpe.getCdEmp(), dpe.getCdForn(), dpe.getCdCtr()));
			}
		} catch(SQLException ex) {
			String msg = "Erro ao capturar nota fiscal de trasnferência";
			throw new RetornoException(msg, ex);
		}finally{
			// Only the result set and statement are released here. The connection from
			// getConexaoPrincipal is left open.
			super.fecharCursores(resultSet, pstmt);
		}
		return notaFiscal;
	}

	/**
	 * Captura os dados das faturas a partir do banco de dados
	 * 
	 * @param resultSet ResulSet de onde são extraídos os dados
	 * @param nf Nota fiscal relacionada a estes dados
	 * @return Coleção de faturas
	 * 
	 * @throws SQLException Possui exceção interna 
	 */
	private Collection<DebitoCredito> setObjetoFaturas(ResultSet resultSet, 
			NotaFiscal nf) throws SQLException {
		String titulo = null;
		DebitoCredito credito = null;
		Collection<DebitoCredito> pcs = new ArrayList<DebitoCredito>();
		PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
		// An empty result set yields an empty collection, and the note's credit data is left
		// untouched.
		while (resultSet.next()) {
			credito = new DebitoCredito();
			// Parcels are numbered from 1 in read order, so the result set's ordering decides
			// which title gets which parcel number.
			credito.setParc(pcs.size()+1);
			// The title number is NR_TITULO, a dash, and the parcel number passed through
			// Utils.padLeft with width 2. The same string serves as both the document number and
			// the title number.
			titulo = resultSet.getString("NR_TITULO") +
					"-" + Utils.padLeft(2, credito.getParc());
			
			// This is overwritten on every row, so after the loop the credit keeps the
			// VLR_ORIGINAL of the last row read.
			cnf.setVlrOriginalFatura(resultSet.getBigDecimal("VLR_ORIGINAL"));
			credito.setDtVencto(resultSet.getDate("DT_VENCTO"));
			credito.setVlrDp(resultSet.getBigDecimal("VLR_TITULO"));
			credito.setVlrNf(cnf.getVlrNf());
			credito.setVlrDesc(resultSet.getBigDecimal("VLR_DESC"));
			
			credito.setCdNf(cnf.getCdNf());
			credito.setNrDoc(titulo);
			credito.setNrTit(titulo);
			credito.setCdEmp(nf.getCdEmp());
			credito.setCdFilial(nf.getCdFilial());
			credito.setCodClienteOuFornecedor(nf.getEmitente().getCodigo());
			credito.setDtCad(super.getDateDB());
			// Every generated credit is recorded under user 1.
			credito.setCdUsu(1);
			credito.setDtEmis(cnf.getDtEmiNf());
			// The balance is the title value minus its discount, so 100.00 - 5.00 = 95.00. A SQL
			// NULL in VLR_TITULO or VLR_DESC comes back from getBigDecimal as null and makes this
			// line throw NullPointerException.
			credito.setSldDp(credito.getVlrDp().subtract(credito.getVlrDesc()));
			credito.setCob(EPagamentoFormaCobranca.fromCode(resultSet.getInt("COB")));
			pcs.add(credito);
		}
		return pcs;
	}
	
	/**
	 * This method inserts one check-in line for the step's current item into the temporary table.
	 * It reports success only when the insert does not throw. Any SQLException surfaces as
	 * RetornoException, never as an unsuccessful Resultado.
	 */
	public Resultado addCheckinTemp(DanfeProvisorioEtapa danfeProvisorioEtapa) throws RetornoException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		StringBuilder sql = null;
		ResultSet resultSet = null;
		try {
			connection = this.conexao.getConexaoPrincipal();
			sql = new StringBuilder();
			
			sql.append(" INSERT INTO EST_NF_ENT_CHECKIN_ENTRADA_TEMP (CD_EMP, CD_FILIAL, CD_FORN, NR_NF ");
			sql.append(" ,CD_PROD, DS_PROD, QT_PROD) ");
			sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?) ");
			pstmt = connection.prepareStatement(sql.toString());
			
			// The company is always 1, matching the fixed company filter used when loading
			// transfer notes.
			pstmt.setInt(1, 1);
			pstmt.setInt(2, danfeProvisorioEtapa.getCdFilial());
			pstmt.setInt(3, danfeProvisorioEtapa.getCdForn());
			pstmt.setInt(4, danfeProvisorioEtapa.getNrNf());
			pstmt.setInt(5, danfeProvisorioEtapa.getCheckOutItem().getCdProd());
			pstmt.setString(6, danfeProvisorioEtapa.getCheckOutItem().getDsProd());
			// The checked-in quantity is written as a double, so fractional quantities are kept.
			pstmt.setDouble(7, danfeProvisorioEtapa.getCheckOutItem().getCheckIn());
			pstmt.execute();
			Resultado resultado = new Resultado();
			resultado.setSucesso(true);
			return resultado;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao adicionar checkout temporario", ex);
		} finally {
			 super.fecharCursores(resultSet, pstmt);
		}
	}
}
