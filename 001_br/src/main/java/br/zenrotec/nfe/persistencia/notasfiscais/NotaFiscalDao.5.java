package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.gestao.nfe.write.TratamentoNotaFiscal;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;

import com.zenrotec.nf.server.icms.GerarImposto;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class NotaFiscalDao extends ObjetoDAO {
	
	

	/**
	 * Loads the provisional DANFE for dpe's CD_CTR and returns the note after packaging
	 * conversion, optional taxation override, operation validation and the ICMS checks. It returns
	 * null when nothing is found.
	 */
	public NotaFiscal getNotaFiscal(DanfeProvisorioEtapa dpe) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			UtilDao ud = new UtilDao(conexao);
			CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
			TratamentoNotaFiscal tp = new TratamentoNotaFiscal(conexao);

			// Each row of the view carries the note header columns (C_ aliases) next to one item's
			// columns (I_ aliases). Fixed values such as 2, 0 and NULL keep their aliases present
			// in the result set even though the view has no column for them.
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT  DANFE.[CD_CTR]                        AS C_CD_CTR ");
			sql.append("       ,DANFE.[CD_EMP]                        AS C_CD_EMP ");
			sql.append("       ,DANFE.[CD_FILIAL]                     AS C_CD_FILIAL ");
			// CD_FILIAL is selected twice, once as the branch and once as the recipient.
			sql.append("       ,DANFE.[CD_FILIAL]                     AS C_CD_DESTINATARIO ");
			sql.append("       ,DANFE.[CD_FORN]                       AS C_CD_EMITENTE ");
			sql.append("       ,DANFE.[NR_NF]                         AS C_NR_NF ");
			sql.append("       ,DANFE.[VLR_NF]                        AS C_VLR_NF ");
			sql.append("       ,DANFE.[DT_EMIS_NF]                    AS C_DT_EMIS_NF ");
			sql.append("       ,DANFE.[DT_CAD]                        AS C_DT_CAD ");
			sql.append("       ,DANFE.[CD_PED_FORN]                   AS C_CD_PED_FORN ");
			sql.append("       ,DANFE.[CD_PED_COMPRA]                 AS C_CD_PED_COMPRA ");
			sql.append("       ,DANFE.[VLR_BASE_ICMS_CAB]             AS C_VLR_BASE_ICMS ");
			sql.append("       ,DANFE.[VLR_ICMS_CAB]                  AS C_VLR_ICMS ");
			sql.append("       ,DANFE.[VLR_BASE_SUBS_CAB]             AS C_VLR_BASE_ICMS_SUBS ");
			sql.append("       ,DANFE.[VLR_ICMS_SUBS_CAB]             AS C_VLR_ICMS_SUBS ");
			sql.append("       ,DANFE.[VLR_IPI_CAB]                   AS C_VLR_IPI ");
			sql.append("       ,DANFE.[VLR_DESCONTO_CAB]              AS C_VLR_DESC ");
			sql.append("       ,DANFE.[VLR_OUTRAS_DESP_CAB]           AS C_VLR_OUTROS ");
			sql.append("       ,DANFE.[VLR_PROD_TOT]                  AS C_VLR_TOT_PROD ");
			sql.append("       ,DANFE.[VLR_FRETE_CAB]                 AS C_VLR_FRETE ");
			sql.append("       ,DANFE.[VLR_PIS_CAB]                   AS C_VLR_PIS ");
			sql.append("       ,DANFE.[VLR_COFINS_CAB]                AS C_VLR_COFINS ");
			sql.append("       ,2                                     AS C_TP_TRANSF_VENDA_GRUPO ");
			sql.append("       ,0                                     AS C_CD_NT_MOV_ENTRADA ");
			sql.append("       ,DANFE.[CD_MOV_OP]                     AS C_CD_MOV_OP ");
			sql.append("       ,DANFE.[SERIE]                         AS C_SERIE ");
			sql.append("       ,DANFE.[VLR_PROD_TOTAL_DANFE]          AS C_VLR_PROD_TOTAL_DANFE ");
			sql.append("       ,DANFE.FLAG_LIBERA_ENTRADA_SEM_PEDIDO  AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ");
			sql.append("       ,DANFE.CRT                             AS C_CRT ");
			sql.append("       ,NULL                                  AS C_DT_ENT ");
			sql.append("       ,DANFE.VLR_FECOP_ST_CAB                AS C_VLR_FECOP_ST ");
			sql.append("       ,DANFE.VLR_FECOP_ST_RET_CAB            AS C_VLR_FECOP_ST_RET ");
			sql.append("       ,DANFE.VLR_FECOP_CAB                   AS C_VLR_FECOP ");
			sql.append("       ,DANFE.[CD_PROD]                       AS I_CD_PROD ");
			sql.append("       ,DANFE.[DS_PROD]                       AS I_DS_PROD ");
			sql.append("       ,DANFE.[NR_LOTE]                       AS I_NR_LOTE ");
			sql.append("       ,DANFE.[DT_VALID]                      AS I_DT_VALID ");
			sql.append("       ,DANFE.[DT_FABRIC]                     AS I_DT_FABRIC ");
			sql.append("       ,DANFE.[NR_NCM]                        AS I_NCM ");
			sql.append("       ,DANFE.[QTDE_PROD]                     AS I_QTDE_PROD ");
			sql.append("       ,DANFE.[UNID]                          AS I_UNID ");
			sql.append("       ,DANFE.[VLR_PROD_UNIT]                 AS I_VLR_PROD_UNIT ");
			sql.append("       ,DANFE.[QTDE_DEVOLUCAO]                AS I_QTDE_DEVOLUCAO ");
			sql.append("       ,DANFE.[APRES_QT_CP]                   AS I_APRES_EMB_CP ");
			sql.append("       ,DANFE.[PERC_PROD_ICMS]                AS I_PERC_PROD_ICMS ");
			sql.append("       ,DANFE.[VLR_PROD_TOTAL]                AS I_VLR_PROD_TOTAL ");
			sql.append("       ,DANFE.[VLR_PROD_PMC]                  AS I_VLR_PROD_PMC ");
			sql.append("       ,DANFE.[PERC_PROD_DESC]                AS I_PERC_PROD_DESC ");
			sql.append("       ,DANFE.[VLR_PROD_BASE_ICMS]            AS I_VLR_PROD_BASE_ICMS ");
			sql.append("       ,DANFE.[VLR_PROD_BASE_ST]              AS I_VLR_PROD_BASE_ST ");
			sql.append("       ,DANFE.[VLR_PROD_ICMS_ST]              AS I_VLR_PROD_ICMS_ST ");
			sql.append("       ,DANFE.[VLR_PROD_ICMS]                 AS I_VLR_PROD_ICMS ");
			sql.append("       ,DANFE.[CD_BARRA]                      AS I_CD_BARRA ");
			sql.append("       ,DANFE.[VLR_PROD_IPI]                  AS I_VLR_PROD_IPI ");
			sql.append("       ,DANFE.[PERC_PROD_IPI]                 AS I_PERC_PROD_IPI ");
			sql.append("       ,DANFE.[CFOP]                          AS I_CFOP ");
			sql.append("       ,DANFE.[PERC_PROD_IVA_ST]              AS I_PERC_PROD_IVA_ST ");
			sql.append("       ,DANFE.[PERC_PROD_ICMS_ST]             AS I_PERC_PROD_ICMS_ST ");
			sql.append("       ,DANFE.[VLR_PROD_BASE_IPI]             AS I_VLR_PROD_BASE_IPI ");
			sql.append("       ,DANFE.[CD_CTR_IT]                     AS I_CD_CTR_IT ");
			sql.append("       ,DANFE.[CD_TRIB]                       AS I_CD_TRIB ");
			sql.append("       ,DANFE.[VLR_PROD_DESC]                 AS I_VLR_PROD_DESC ");
			sql.append("       ,DANFE.[PERC_PROD_RED_BASE_ST]         AS I_PERC_PROD_RED_BASE_ST ");
			sql.append("       ,DANFE.[PERC_PROD_RED_BASE_ICMS]       AS I_PERC_PROD_RED_BASE_ICMS ");
			sql.append("       ,DANFE.[VLR_PROD_FRETE]                AS I_VLR_PROD_FRETE ");
			sql.append("       ,DANFE.[VLR_BASE_PIS]                  AS I_VLR_BASE_PIS ");
			sql.append("       ,DANFE.[VLR_PIS]                       AS I_VLR_PIS ");
			sql.append("       ,DANFE.[PERC_ALIQ_PIS]                 AS I_PERC_ALIQ_PIS ");
			sql.append("       ,DANFE.[VLR_BASE_COFINS]               AS I_VLR_BASE_COFINS ");
			sql.append("       ,DANFE.[VLR_COFINS]                    AS I_VLR_COFINS ");
			sql.append("       ,DANFE.[PERC_ALIQ_COFINS]              AS I_PERC_ALIQ_COFINS ");
			sql.append("       ,DANFE.[VLR_BASE_ICMS_RET]             AS I_VLR_BASE_ICMS_RET ");
			sql.append("       ,DANFE.[VLR_ICMS_RET]                  AS I_VLR_ICMS_RET ");
			sql.append("       ,DANFE.[CD_SIT_OPERA_SIMPLES_NACIO]    AS I_CD_SIT_OPERA_SIMPLES_NACIO ");
			sql.append("       ,DANFE.[MODALI_BASE_ICMS_SUBST]        AS I_MODALI_BASE_ICMS_SUBST ");
			sql.append("       ,DANFE.[MODALI_BASE_ICMS]              AS I_MODALI_BASE_ICMS ");
			sql.append("       ,DANFE.[VLR_CRED_BASE_SN]              AS I_VLR_CRED_BASE_SN ");
			sql.append("       ,DANFE.[VLR_CRED_ICMS_SN]              AS I_VLR_CRED_ICMS_SN ");
			sql.append("       ,DANFE.[FLAG_USAR_EMB_DANFE]           AS I_FLAG_USAR_EMB_DANFE ");
			sql.append("       ,DANFE.[PROD_LIBERADO]                 AS I_PROD_LIBERADO ");
			sql.append("       ,DANFE.[FLAG_NAO_CREDITAR_IMPOSTO]     AS I_FLAG_NAO_CREDITAR_IMPOSTO ");
			sql.append("       ,DANFE.[P_APRES_QT_CP]                 AS I_APRES_QT_CP ");
			// ISNULL turns a missing value into 0, so these aliases never come back as SQL NULL.
			// Columns without ISNULL may still be NULL.
			sql.append("       ,ISNULL(DANFE.FLAG_IGNORAR_PMC_SUBST, 0)     AS I_FLAG_IGNORAR_PMC_SUBST ");
			sql.append("       ,ISNULL(DANFE.[CTR_PMC], 0)            AS I_CTR_PMC ");
			sql.append("       ,0                                     AS I_FLAG_N_GERAR_DAR ");
			sql.append("       ,0                                     AS I_SUBS_TRIB ");
			sql.append("       ,0                                     AS I_SUBS_TRIB_ANT ");
			sql.append("       ,DANFE.VLR_DESC_FINAN                  AS I_VLR_DESC_FINAN ");
			sql.append("       ,DANFE.PERC_DESC_FINAN                 AS I_PERC_DESC_FINAN ");
			sql.append("       ,DANFE.VLR_OUTRAS_DESPESAS_IT          AS I_VLR_OUTRAS_DESPESAS ");
			sql.append("       ,DANFE.FLAG_ICMS_RETIDO_CALCULADO      AS C_FLAG_ICMS_RETIDO_CALCULADO ");
			sql.append("       ,DANFE.CTR_LOTE_FILIAL                 AS C_CTR_LOTE_FILIAL ");
			sql.append("       ,DANFE.ORIGEM                          AS I_ORIGEM ");
			sql.append("       ,DANFE.VLR_CUSTO_GERENCIAL_TRANSF      AS I_VLR_CUSTO_GERENCIAL_TRANSF ");
			sql.append("       ,DANFE.FLAG_PERMITE_RESSARCIMENTO_ICMS AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS ");
			sql.append("       ,DANFE.VLR_CUSTO_ACERTO                AS I_VLR_CUSTO_ACERTO ");
			sql.append("       ,DANFE.VLR_ICMS_DESONERADO             AS I_VLR_ICMS_DESONERADO ");
			sql.append("       ,DANFE.ICMS_DESONERADO_MOTIVO          AS I_ICMS_DESONERADO_MOTIVO ");
			sql.append("       ,DANFE.FLAG_GRP_ECON                   AS C_FLAG_GRP_ECON ");
			sql.append("       ,DANFE.XML_TRANSF                      AS C_XML_TRANSF ");
			sql.append("       ,DANFE.VLR_ICMS_OP                     AS I_VLR_ICMS_OP ");
			sql.append("       ,DANFE.PERC_DIFERIMENTO                AS I_PERC_DIFERIMENTO ");
			sql.append("       ,DANFE.VLR_ICMS_DIFERIMENTO            AS I_VLR_ICMS_DIFERIMENTO ");
			sql.append("       ,ISNULL(DANFE.VLR_BASE_FECOP_ST, 0)    AS I_VLR_BASE_FECOP_ST ");
			sql.append("       ,ISNULL(DANFE.PERC_FECOP_ST, 0)        AS I_PERC_FECOP_ST ");
			sql.append("       ,ISNULL(DANFE.VLR_FECOP_ST, 0)         AS I_VLR_FECOP_ST ");
			sql.append("       ,ISNULL(DANFE.VLR_BASE_FECOP_ST_RET, 0)AS I_VLR_BASE_FECOP_ST_RET ");
			sql.append("       ,ISNULL(DANFE.PERC_FECOP_ST_RET, 0)    AS I_PERC_FECOP_ST_RET ");
			sql.append("       ,ISNULL(DANFE.VLR_FECOP_ST_RET, 0)     AS I_VLR_FECOP_ST_RET ");
			sql.append("       ,ISNULL(DANFE.VLR_BASE_FECOP, 0)       AS I_VLR_BASE_FECOP ");
			sql.append("       ,DANFE.PERC_FECOP                      AS I_PERC_FECOP ");
			sql.append("       ,DANFE.VLR_FECOP                       AS I_VLR_FECOP ");
			sql.append("       ,DANFE.PERC_ICMS_RET                   AS I_PERC_ICMS_RET ");
			sql.append("       ,DANFE.FLAG_NAO_ABATER_ICMS_DESONERADO AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
			sql.append("       ,DANFE.FLAG_ICMS_SUBST_PAGO_ANTERIOR   AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
			sql.append("       ,DANFE.FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA  AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
			sql.append("       ,DANFE.FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE   AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
			sql.append("       ,DANFE.CD_BENEF                              AS I_CD_BENEF ");
			sql.append("       ,DANFE.CD_BENEF_RED                          AS I_CD_BENEF_RED ");
			sql.append("       ,DANFE.TP_PROD                               AS I_TP_PROD ");
			sql.append("       ,0                                           AS I_VLR_CUSTO_PROD_ORIG ");
			sql.append("       ,FLAG_REPOSICAO_PBM  ");
			sql.append("       ,DANFE.FLAG_ORIG_PROD_NF_ENT                AS I_FLAG_ORIG_PROD_NF_ENT  ");
			sql.append("       ,DANFE.VLR_ICMS_SUBSTITUTO                   AS I_VLR_ICMS_SUBSTITUTO  ");
			sql.append("       ,0                                           AS I_VLR_ISENTO_IT ");
			sql.append("       ,0                                           AS I_VLR_OUTROS_IT ");
			sql.append("       ,DANFE.FLAG_VLR_ICMS_DESONERADO_DESCONTO     AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
			sql.append("       ,DANFE.VLR_PRC_CUSTO                         AS I_VLR_CUSTO_IT   ");
			sql.append("       ,DANFE.ABATER_ICMS_DESONERADO_ITEM           AS I_ABATER_ICMS_DESONERADO_ITEM   ");
			sql.append("FROM   [DBO].[V_EST_NF_ENT_DANFE_PROVISORIO] AS DANFE "); 
			sql.append("WHERE  CD_CTR = ? ");
			// Only rows with IND_TOTAL = 1 are read.
			sql.append("       AND IND_TOTAL = 1 ");

			pstmt = connection.prepareStatement(sql.toString());
			// CD_CTR is the only parameter and is bound as an int.
			pstmt.setInt(1, dpe.getCdCtr());

			resultSet = pstmt.executeQuery();
			// dpe.hashCode() is the error registry key for the whole load. A null result means no
			// row came back for this CD_CTR with IND_TOTAL = 1.
			NotaFiscal notaFiscal = setObjetoNotaFiscal(dpe.hashCode(), resultSet, true, false);
			// With no note, the error is registered and null is returned rather than thrown.
			// Callers must check both the null and the registry.
			if (notaFiscal == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Erro ao capturar danfe provisório, provável não ter item que compõem o valor total da nota\n");
				sb.append("Verifique o cadastro de produto e cadastro complementrar do produto");
				RegistryErro.setErrorForChave(dpe.hashCode(),
						new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, sb.toString()));
			} else {
				// The note gets the same key as the request, so errors recorded by the later steps
				// land under dpe.hashCode(). The check before the earlier-taxation step depends on
				// that key.
				notaFiscal.setHashErro(dpe.hashCode()); 

				long startTimeLocal = System.currentTimeMillis();
				processarConversaoEmbalagem(notaFiscal);
				long endTimeLocal = System.currentTimeMillis();
				// Elapsed milliseconds divided by 1000f give seconds, so 1250 ms prints as 1.250.
				System.out.println(
						String.format("Tempo gasto processar conversão de embalagem - NF de Entrada %d: [%.3f] segundos",
								notaFiscal.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal)
										/ 1000f));

				// The DANFE taxation is replaced by tp.setImposto when the movement operation says
				// to respect the registered taxation, or when the branch parameter
				// FLAG_RESPEITAR_IMPOSTO_DANFE equals "0".
				if (notaFiscal.getMovimentoOperacao().isFlagRespeitarTribCadXml()
						|| cpa.existeParamFilialEquals(notaFiscal.getCdEmp(), notaFiscal.getCdFilial(),
								"FLAG_RESPEITAR_IMPOSTO_DANFE", "0")) {

					startTimeLocal = System.currentTimeMillis();
					tp.setImposto(notaFiscal);
					endTimeLocal = System.currentTimeMillis();
					System.out.println(String.format(
							"Tempo gasto buscar tributação na UFD_EST_PROD_TRIB_UF - NF de Entrada %d: [%.3f] segundos",
							notaFiscal.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal) / 1000f));
				}

				startTimeLocal = System.currentTimeMillis();
				ud.validarOperacao(notaFiscal);
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para carregar CFOP - NF de Entrada %d: [%.3f] segundos",
						notaFiscal.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal) / 1000f));

				// The user who released the cost divergence is looked up by the same CD_CTR.
				notaFiscal.setCdUsuLiberouCustoVariacao(ud.getUsuarioLiberDivergencia(dpe.getCdCtr()));

				// Earlier-taxation recalculation runs only when no step so far has registered an
				// error under this request's key.
				if (!RegistryErro.isErrorForChave(dpe.hashCode())) {
					if (notaFiscal.getMovimentoOperacao().isFlagGerarIcmsRetidoParaRessarcimento()) {
						startTimeLocal = System.currentTimeMillis();
						VerificarTribucaoAnterior(notaFiscal);
						endTimeLocal = System.currentTimeMillis();
						System.out.println(
								String.format("Tempo gasto para carregar Tributação Anterior - NF de Entrada %d: [%.3f] segundos",
										notaFiscal.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal)
												/ 1000f));
					}
				}

				// St-retained taxation is checked only when the branch parameter
				// FLAG_CTRL_ICMS_ST_RET equals "1". Unlike the earlier-taxation step, this check
				// runs even when errors were already registered.
				if (cpa.existeParamFilialEquals(notaFiscal.getCdEmp(), notaFiscal.getCdFilial(),
						"FLAG_CTRL_ICMS_ST_RET", "1")) {
					VerificarTribucaoStRetido(notaFiscal);
				}
			}
			return notaFiscal;
		} catch (SQLException ex) {
			String msg = "Erro ao capturar danfe provisório";
			throw new RetornoException(msg, ex);
		} finally {
			// Cursors are closed on every path, including the null return and any exception.
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Recalculates the tax of items with earlier substitution taxation, using GerarImposto on
	 * their existing taxation.
	 */
	private void VerificarTribucaoAnterior(NotaFiscal notaFiscal) throws RetornoException {
		// Filtering and tax generation run on the clone. The results are then written back, item
		// by item, to the notaFiscal that was passed in.
		NotaFiscal notaFiscalCopia = notaFiscal.clone();
		Collection<Item> itens = notaFiscalCopia.getItens();
		Iterator<Item> it = itens.iterator();
		while (it.hasNext()) {
			Item item = it.next();
			Tributacao tributacao = item.getTributacao();
			// Only items whose Tributacao has a nonzero subsTribAnt are kept for the
			// recalculation.
			if (tributacao.getSubsTribAnt() == 0) {
				it.remove();
			}
		}
		// When no item is left, the note is returned unchanged and flagIcmsRetidoCalculado is not
		// set.
		if (!itens.isEmpty()) {
			GerarImposto gerarImposto = new GerarImposto(conexao);
			gerarImposto.getImpostoComTribExistente(notaFiscalCopia);

			// This flag is set as soon as at least one item was recalculated, even if none of them
			// received a new tax.
			notaFiscal.setFlagIcmsRetidoCalculado(true);
			// The cast requires getItens() on the original note to return a List. Matching uses
			// contains/indexOf, so each taxed item from the clone is paired with the original item
			// through Item.equals.
			List<Item> itensNotaFiscal = (List<Item>) notaFiscal.getItens();
			for (Item i : itens) {
				if (itensNotaFiscal.contains(i)) {
					Item memoria = itensNotaFiscal.get(itensNotaFiscal.indexOf(i));
					// Coloca o imposto apenas quando não tiver valor de retido com base
					if (i.getVlrIcmsRet().add(i.getVlrBaseIcmsRet())
							.compareTo(BigDecimal.ZERO) == 0) {
						memoria.setImposto(i.getImposto());
					}

					memoria.setVlrIcmsOP(i.getVlrIcmsOP());
					memoria.setVlrBaseIcmsOP(i.getVlrBaseIcmsOP());
					memoria.setPercIcmsOP(i.getPercIcmsOP());
					memoria.setPercIcmsRet(i.getPercIcmsRet());
					memoria.setPercIvaRet(i.getPercIvaRet());
				}
			}
		}
	}
	 


}
