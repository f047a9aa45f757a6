package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfel.core.registries.RegistryErro;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads entrance notes and their items from EST_NF_ENT and EST_NF_ENT_IT. Before reading, it also
 * flags items in the same table.
 */
public class NotaFiscalDao extends ObjetoDAO {

	/**
	 * Retorna objeto nota fiscal entrada<br/>
	 * 
	 * @param hashCodeErro
	 * @param cdFilial
	 * @param cdNotaFiscal
	 * @param processandoDare
	 * @return objeto nota fiscal entrada
	 * @throws RetornoException
	 */
	public NotaFiscal getNotaFiscalEntrada(int hashCodeErro, int cdFilial, int cdNotaFiscal, boolean processandoDare) throws RetornoException {

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			// Marca para não gerar DAR os itens cujo tributo não está em EST_TRIB_DARE_GERACAO e sem CST de destino
			// Atualizar tabela EST_NF_ENT_IT
			sql.append("UPDATE IT ");
			// This must run before the SELECT so that the SELECT's filter on FLAG_N_GERAR_DAR sees
			// the flags set here. Only rows still at 0 are touched, so the flag only moves from 0
			// to 1 and a repeated call changes nothing further.
			sql.append("SET    IT.flag_n_gerar_dar = 1 ");
			sql.append("FROM   est_nf_ent_it IT ");
			// Here TRIB is EST_TRIB_DARE_GERACAO. In the SELECT below, the same alias means
			// EST_TRIB.
			sql.append("       left JOIN EST_TRIB_DARE_GERACAO TRIB ");
			sql.append("               ON IT.cd_trib = TRIB.cd_trib ");
			// Company code is fixed at 1 here and again in the SELECT.
			sql.append("WHERE  IT.cd_emp = 1 ");
			sql.append("       AND IT.cd_filial = ? ");
			sql.append("       AND IT.cd_nf = ? ");
			sql.append("       AND IT.flag_n_gerar_dar = 0 ");
			sql.append("       AND TRIB.cd_trib is null AND IT.CD_TRIB_CST_DEST is null;");

			// Consultar as notas
			sql.append("SELECT NOTA.CD_EMP                               AS C_CD_EMP, ");
			// The query returns one row per item. Note-level C_ columns repeat on every item row,
			// while I_ columns vary per item. Constant columns fill fields this query has no
			// source for.
			sql.append("       0                                         AS C_CD_FILIAL_NF_SAI, ");
			sql.append("       NOTA.CD_FILIAL                            AS C_CD_FILIAL, "); // Filial que recebeu a nota
			// The receiving branch is also reported as the recipient.
			sql.append("       NOTA.CD_FILIAL                            AS C_CD_DESTINATARIO, ");
			sql.append("       NOTA.CD_FORN                              AS C_CD_EMITENTE, "); // Código do fornecedor
			sql.append("       NOTA.NR_NF                                AS C_NR_NF, "); // Número da nota fiscal
			sql.append("       0                                         AS C_CD_PED_COMPRA, "); // Pedido de compra
			sql.append("       NOTA.CD_NF                                AS C_CD_CTR, "); // Controle da nota fiscal
			sql.append("       NOTA.VLR_NF                               AS C_VLR_NF, "); // Valor da nota fiscal
			sql.append("       NOTA.DT_EMI_NF                            AS C_DT_EMIS_NF, ");
			sql.append("       NOTA.DT_CAD                               AS C_DT_CAD, ");
			sql.append("       NOTA.NR_PED_FORN                          AS C_CD_PED_FORN, ");
			sql.append("       NOTA.VLR_BASE_ICMS                        AS C_VLR_BASE_ICMS, ");
			sql.append("       NOTA.VLR_ICMS                             AS C_VLR_ICMS, ");
			sql.append("       NOTA.VLR_BASE_ICMS_SUBS                   AS C_VLR_BASE_ICMS_SUBS, ");
			sql.append("       NOTA.VLR_ICMS_SUBS                        AS C_VLR_ICMS_SUBS, ");
			sql.append("       NOTA.VLR_IPI                              AS C_VLR_IPI, ");
			sql.append("       NOTA.VLR_DESC                             AS C_VLR_DESC, ");
			sql.append("       0                                         AS C_VLR_OUTROS, ");
			sql.append("       NOTA.VLR_TOT_PROD                         AS C_VLR_TOT_PROD, ");
			// Same source column as C_VLR_TOT_PROD.
			sql.append("       NOTA.VLR_TOT_PROD                         AS C_VLR_PROD_TOTAL_DANFE, ");
			sql.append("       NOTA.VLR_FRETE                            AS C_VLR_FRETE, ");
			sql.append("       NOTA.CD_NT_MOV                            AS C_CD_NT_MOV_ENTRADA, ");
			sql.append("       NOTA.CD_NF_SERIE                          AS C_CD_NF_SERIE, ");
			sql.append("       0                                         AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO, ");
			sql.append("       NULL                                      AS C_DT_ENT, "); // Data que a nota foi recebida
			sql.append("       IT.CD_PROD                                AS I_CD_PROD, ");
			sql.append("       IT.DS_PROD                                AS I_DS_PROD, ");
			sql.append("       PROD.NR_NCM                               AS I_NCM, ");
			sql.append("       IT.QT_IT                                  AS I_QTDE_PROD, ");
			sql.append("       IT.UN                                     AS I_UNID, ");
			sql.append("       ISNULL(IT.VLR_IT, 0)                      AS I_VLR_PROD_UNIT, ");
			sql.append("       IT.QT_EMB                                 AS I_APRES_QT_CP, ");
			sql.append("       ISNULL(IT.ALIQ_ICMS, 0)                   AS I_PERC_PROD_ICMS, ");
			// Not wrapped in ISNULL, so the total is null when either the unit value or the
			// quantity is null. For example, 2.50 x 4 gives 10.00.
			sql.append("       (IT.VLR_IT * IT.QT_IT)                    AS I_VLR_PROD_TOTAL, ");
			sql.append("       ISNULL(PROD_PRC.VLR_VD, 0)                AS I_VLR_PROD_PMC, ");
			sql.append("       ISNULL(IT.PERC_DESC, 0)                   AS I_PERC_PROD_DESC, ");
			sql.append("       ISNULL(IT.VLR_BASE_ICMS, 0)               AS I_VLR_PROD_BASE_ICMS, ");
			sql.append("       ISNULL(IT.VLR_BASE_SUBS, 0)               AS I_VLR_PROD_BASE_ST, ");
			sql.append("       ISNULL(IT.VLR_ICMS_SUBS, 0)               AS I_VLR_PROD_ICMS_ST, ");
			sql.append("       ISNULL(IT.VLR_ICMS_IT, 0)                 AS I_VLR_PROD_ICMS, ");
			sql.append("       ISNULL(IT.VLR_IPI, 0)                     AS I_VLR_PROD_IPI, ");
			sql.append("       ISNULL(IT.PERC_IPI, 0)                    AS I_PERC_PROD_IPI, ");
			sql.append("       ISNULL(IT.PERC_IVA, 0)                    AS I_PERC_PROD_IVA_ST, ");
			sql.append("       ISNULL(IT.ALIQ_ICMS_INTERNO, 0)           AS I_PERC_PROD_ICMS_ST, "); // Alíquota interna
			// The IPI base is taken from the item's total value, VLR_TOT_IT.
			sql.append("       ISNULL(IT.VLR_TOT_IT, 0)                  AS I_VLR_PROD_BASE_IPI, ");
			sql.append("       IT.SEQ_ITEM                               AS I_CD_CTR_IT, ");
			sql.append("       IT.CD_TRIB                                AS I_CD_TRIB, ");
			sql.append("       ISNULL(IT.VLR_DESC, 0)                    AS I_VLR_PROD_DESC, ");
			sql.append("       ISNULL(IT.PERC_REDU_BASE_SUBS, 0)         AS I_PERC_PROD_RED_BASE_ST, ");
			sql.append("       ISNULL(IT.PERC_REDU_BASE_ICMS, 0)         AS I_PERC_PROD_RED_BASE_ICMS, ");
			sql.append("       ISNULL(IT.VLR_PROD_FRETE,0)               AS I_VLR_PROD_FRETE, ");
			sql.append("       ISNULL(IT.VLR_BASE_PIS, 0)                AS I_VLR_BASE_PIS, ");
			sql.append("       ISNULL(IT.VLR_PIS, 0)                     AS I_VLR_PIS, ");
			sql.append("       ISNULL(IT.PERC_ALIQ_PIS, 0)               AS I_PERC_ALIQ_PIS, ");
			sql.append("       ISNULL(IT.VLR_BASE_COFINS, 0)             AS I_VLR_BASE_COFINS, ");
			sql.append("       ISNULL(IT.VLR_COFINS, 0)                  AS I_VLR_COFINS, ");
			sql.append("       ISNULL(IT.PERC_ALIQ_COFINS, 0)            AS I_PERC_ALIQ_COFINS, ");
			sql.append("       ISNULL(IT.VLR_BASE_ICMS_RET, 0)           AS I_VLR_BASE_ICMS_RET, ");
			sql.append("       ISNULL(IT.VLR_ICMS_RET, 0)                AS I_VLR_ICMS_RET, ");
			sql.append("       IT.CD_SIT_OPERA_SIMPLES_NACIO             AS I_CD_SIT_OPERA_SIMPLES_NACIO, ");
			sql.append("       ISNULL(IT.MODALI_BASE_ICMS_SUBST, 0)      AS I_MODALI_BASE_ICMS_SUBST, ");
			sql.append("       ISNULL(IT.MODALI_BASE_ICMS, 0)            AS I_MODALI_BASE_ICMS, ");
			sql.append("       ISNULL(IT.VLR_CRED_BASE_SN, 0)            AS I_VLR_CRED_BASE_SN, ");
			sql.append("       ISNULL(IT.VLR_CRED_ICMS_SN , 0)           AS I_VLR_CRED_ICMS_SN, ");
			sql.append("       PROD.PROD_LIBERADO                        AS I_PROD_LIBERADO, "); // Produto liberado para venda
			sql.append("       PROD.FLAG_NAO_CREDITAR_IMPOSTO            AS I_FLAG_NAO_CREDITAR_IMPOSTO, ");
			// A value stored with a decimal comma, such as '1,5', comes back as '1.5'.
			sql.append("       REPLACE(PROD.APRES_EMB_CP, ',','.')        AS I_APRES_EMB_CP, ");
			sql.append("       ''                                        AS I_NR_LOTE, ");
			sql.append("       NULL                                      AS I_DT_VALID, ");
			sql.append("       NULL                                      AS I_DT_FABRIC, ");
			sql.append("       0                                         AS I_QTDE_DEVOLUCAO, ");
			sql.append("       ''                                        AS I_CD_BARRA, ");
			sql.append("       ''                                        AS I_CFOP, ");
			sql.append("       0                                         AS I_FLAG_USAR_EMB_DANFE, ");
			sql.append("       ISNULL(PROD.FLAG_IGNORAR_PMC_SUBST,0)     AS I_FLAG_IGNORAR_PMC_SUBST, ");
			sql.append("       ISNULL(PROD.CTR_PMC, 0)                   AS I_CTR_PMC, ");
			sql.append("       IT.FLAG_N_GERAR_DAR                       AS I_FLAG_N_GERAR_DAR, ");
			sql.append("       TRIB.SUBS_TRIB                            AS I_SUBS_TRIB, ");
			sql.append("       TRIB.SUBS_TRIB_ANT                        AS I_SUBS_TRIB_ANT, ");
			sql.append("       1                                         AS C_NFE_VALIDADA, "); // Indica que a nota de entrada já passou pela validação da Nota Fiscal Eletronica
			sql.append("       0                                         AS I_VLR_DESC_FINAN, ");
			sql.append("       SERIE.TP_SR_NFE                           AS C_TP_SR_NFE, "); // Tipo de serie da NF-e
			sql.append("       0                                         AS C_TP_TRANSF_VENDA_GRUPO, ");
			sql.append("       ISNULL(IT.VLR_OUTRAS_DESPESAS, 0)         AS I_VLR_OUTRAS_DESPESAS, ");
			sql.append("       ISNULL(IT.PERC_DESC_FINAN, 0)             AS I_PERC_DESC_FINAN, ");
			sql.append("       0                                         AS C_FLAG_ICMS_RETIDO_CALCULADO, ");
			sql.append("       0                                         AS C_CTR_LOTE_FILIAL, ");
			sql.append("       0                                         AS I_VLR_CUSTO_GERENCIAL_TRANSF, ");
			sql.append("       0                                         AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS, ");
			sql.append("       0                                         AS I_VLR_CUSTO_ACERTO, ");
			sql.append("       0                                         AS I_VLR_ICMS_DESONERADO, ");
			sql.append("       0                                         AS I_ICMS_DESONERADO_MOTIVO, ");
			sql.append("       0                                         AS I_CFOP ");
			sql.append("      ,0                                         AS C_FLAG_GRP_ECON ");
			sql.append("      ,0                                         AS C_XML_TRANSF ");
			sql.append("      ,0                                         AS I_VLR_ICMS_OP ");
			sql.append("      ,0                                         AS I_PERC_DIFERIMENTO ");
			sql.append("      ,0                                         AS I_VLR_ICMS_DIFERIMENTO ");
			sql.append("      ,0                                         AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
			sql.append("      ,1                                         AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
			sql.append("      ,IT.PERC_ICMS_RET                          AS I_PERC_ICMS_RET ");
			sql.append("      ,2                                         AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
			// Valores FECOP
			sql.append("      ,COALESCE(NOTA.VLR_FECOP_ST, 0)            AS C_VLR_FECOP_ST ");
			// Null FECOP values at note and item level read as 0, the same as ISNULL above.
			sql.append("      ,COALESCE(NOTA.VLR_FECOP_ST_RET, 0)        AS C_VLR_FECOP_ST_RET ");
			sql.append("      ,COALESCE(NOTA.VLR_FECOP, 0)               AS C_VLR_FECOP ");
			sql.append("      ,COALESCE(IT.VLR_BASE_FECOP_ST, 0)         AS I_VLR_BASE_FECOP_ST ");
			sql.append("      ,COALESCE(IT.PERC_FECOP_ST, 0)             AS I_PERC_FECOP_ST ");
			sql.append("      ,COALESCE(IT.VLR_FECOP_ST, 0)              AS I_VLR_FECOP_ST ");
			sql.append("      ,COALESCE(IT.VLR_BASE_FECOP_RET, 0)        AS I_VLR_BASE_FECOP_ST_RET ");
			sql.append("      ,COALESCE(IT.PERC_FECOP_RET, 0)            AS I_PERC_FECOP_ST_RET ");
			sql.append("      ,COALESCE(IT.VLR_FECOP_RET, 0)             AS I_VLR_FECOP_ST_RET ");
			sql.append("      ,COALESCE(IT.VLR_BASE_FECOP, 0)            AS I_VLR_BASE_FECOP ");
			sql.append("      ,COALESCE(IT.PERC_FECOP, 0)                AS I_PERC_FECOP ");
			sql.append("      ,COALESCE(IT.VLR_FECOP, 0)                 AS I_VLR_FECOP ");
			sql.append("      ,0                                         AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
			// Código benefício
			sql.append("      ,''                                        AS I_CD_BENEF ");
			sql.append("      ,''                                        AS I_CD_BENEF_RED ");
			sql.append("      ,EST_PROD_CPL.TP_PROD                      AS I_TP_PROD ");
			sql.append("      ,IT.VLR_CUSTO_PROD_ORIG                    AS I_VLR_CUSTO_PROD_ORIG ");
			sql.append("      ,PROD.FLAG_ORIG_PROD_NF_ENT                AS I_FLAG_ORIG_PROD_NF_ENT  ");
			sql.append("      ,COALESCE(IT.VLR_ICMS_SUBSTITUTO, 0)       AS I_VLR_ICMS_SUBSTITUTO  "); // Valor de ICMS substituto
			sql.append("      ,0                                         AS I_VLR_ISENTO_IT ");
			sql.append("      ,0                                         AS I_VLR_OUTROS_IT ");
			sql.append("      ,NOTA.FLAG_VLR_ICMS_DESONERADO_DESCONTO    AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO ");
			sql.append("      ,IT.VLR_PRC_CUSTO                          AS I_VLR_CUSTO_IT ");
			sql.append("      ,0                                         AS I_ABATER_ICMS_DESONERADO_ITEM   ");
			sql.append("FROM   EST_NF_ENT NOTA ");
			// These are inner joins, so some rows vanish entirely. An item with no EST_PROD row,
			// no EST_PROD_CPL row for this branch or no EST_TRIB row yields no row. A note whose
			// series has no EST_NF_SERIE row yields no rows at all.
			sql.append("       INNER JOIN EST_NF_ENT_IT IT ");
			sql.append("               ON NOTA.CD_EMP = IT.CD_EMP ");
			sql.append("                  AND NOTA.CD_FILIAL = IT.CD_FILIAL ");
			sql.append("                  AND NOTA.CD_NF = IT.CD_NF ");
			sql.append("       INNER JOIN EST_PROD PROD ");
			sql.append("               ON IT.CD_EMP = PROD.CD_EMP ");
			sql.append("                  AND IT.CD_PROD = PROD.CD_PROD ");
			sql.append("       INNER JOIN EST_PROD_CPL ");
			sql.append("               ON IT.CD_EMP = EST_PROD_CPL.CD_EMP ");
			sql.append("                  AND IT.CD_FILIAL = EST_PROD_CPL.CD_FILIAL ");
			sql.append("                  AND IT.CD_PROD = EST_PROD_CPL.CD_PROD ");
			sql.append("      INNER JOIN EST_TRIB TRIB ");
			sql.append("               ON IT.CD_TRIB = TRIB.CD_TRIB ");
			sql.append("      INNER JOIN EST_NF_SERIE SERIE ");
			sql.append("               ON NOTA.CD_EMP = SERIE.CD_EMP ");
			sql.append("                  AND NOTA.CD_NF_SERIE = SERIE.CD_NF_SERIE ");
			// Left join because a product may have no price row for the branch. The PMC then reads
			// as 0 through ISNULL.
			sql.append("       LEFT JOIN V_EST_PROD_PRECO_TBL PROD_PRC ");
			sql.append("               ON IT.CD_EMP = PROD_PRC.CD_EMP ");
			sql.append("               AND IT.CD_FILIAL  = PROD_PRC.CD_FILIAL  ");
			sql.append("                  AND IT.CD_PROD = PROD_PRC.CD_PROD ");
			sql.append("WHERE  NOTA.CD_EMP = 1 ");
			sql.append("       AND NOTA.CD_FILIAL = ? ");
			sql.append("       AND NOTA.CD_NF= ? ");
			// Keeps items still allowed to generate DAR, plus flagged items that do carry a
			// destination CST. A null CD_TRIB_CST_DEST fails the comparison, so items flagged by
			// the UPDATE drop out here.
			sql.append("       AND (IT.FLAG_N_GERAR_DAR=0 OR IT.CD_TRIB_CST_DEST >= 0) ");

			// The text holds two statements sent as one batch: the UPDATE, then the SELECT.
			// Placeholders are numbered across both, so 1 and 2 fill the UPDATE and 3 and 4 fill
			// the SELECT. Adding a placeholder to the UPDATE shifts every index after it.
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdFilial);
			pstmt.setInt(2, cdNotaFiscal);
			pstmt.setInt(3, cdFilial);
			pstmt.setInt(4, cdNotaFiscal);
			resultSet = pstmt.executeQuery();

			NotaFiscal nfe = this.setObjetoNotaFiscal(hashCodeErro, resultSet, false, processandoDare);

			// A missing note is not an exception. The error is registered under hashCodeErro and
			// null is returned, so callers must check for null.
			if (nfe == null) {
				String mensagem = "Nota fiscal (CONTROLE %s) de entrada não encontrada para filial %s";
				RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, String.format(mensagem, cdNotaFiscal, cdFilial)));
			}

			return nfe;

		} catch (SQLException ex) {
			// Any database failure, not only a missing note, is reported with this not-found text.
			// The SQLException travels as the cause, and nothing is registered under hashCodeErro
			// on this path.
			String msg = "Nota fiscal (CONTROLE %s)  de entrada não encontrada para filial %s";
			throw new RetornoException(String.format(msg, cdNotaFiscal, cdFilial), ex);
			
		} finally {
			// Closes only the result set and the statement. The connection from conexao is left
			// open.
			super.fecharCursores(resultSet, pstmt);
		}
	}
}
