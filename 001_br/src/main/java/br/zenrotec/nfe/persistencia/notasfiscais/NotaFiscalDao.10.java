package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for entry check-in of transfer invoices and their temporary check-in rows. Every
 * method uses the main connection, wraps SQLException in RetornoException and closes its statement
 * in finally. CD_EMP is fixed to 1 in every statement.
 */
public class NotaFiscalDao extends ObjetoDAO {

	/**
	 * Removes the temporary check-in row of one product for a filial, invoice number and supplier.
	 * The result is always a success; failure reaches the caller only as RetornoException.
	 * getCheckOutItem() must not be null.
	 */
	public Resultado DeleteCheckinTemp(DanfeProvisorioEtapa danfeProvisorioEtapa) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			sql.append(" DELETE FROM EST_NF_ENT_CHECKIN_ENTRADA_TEMP WHERE CD_FILIAL = ? AND NR_NF = ? AND CD_PROD = ? AND CD_FORN = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, danfeProvisorioEtapa.getCdFilial());
			pstmt.setInt(2, danfeProvisorioEtapa.getNrNf());
			pstmt.setInt(3, danfeProvisorioEtapa.getCheckOutItem().getCdProd());
			pstmt.setInt(4, danfeProvisorioEtapa.getCdForn());

			pstmt.execute();

			Resultado resultado = new Resultado();

			resultado.setSucesso(true);

			return resultado;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao limpar checkout temporario", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * tpDoc 0 reads the outgoing transfer invoice. tpDoc 2 finds the transfer control through the
	 * WMS order. Any other value reads the transfer by its control number. Each row becomes one
	 * CheckOutItem, ordered by product description.
	 */
	public List<CheckOutItem> getItensNotaFiscalTransf(PendenciaEntrada pe) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			UtilDao utilDao = new UtilDao(conexao);
			StringBuilder sql = new StringBuilder();

			// Two views are queried with identical filters and merged by UNION, which also drops
			// rows that are identical in both.
			if (pe.getTpDoc() == 0) {
				sql.append("SELECT V_EST_NF_SAI_TRANSF.CD_NF, ");
				sql.append("       V_EST_NF_SAI_TRANSF.CD_PROD, ");
				sql.append("       V_EST_NF_SAI_TRANSF.DS_PROD, ");
				sql.append("       SUM(V_EST_NF_SAI_TRANSF.QT_IT) ");
				sql.append("       AS QT_IT, ");
				// VALIDOU is 0 when the left join found no check-in row for the invoice.
				sql.append("       ISNULL(CD_USU, 0) ");
				sql.append("       AS VALIDOU, ");
				sql.append("       (SELECT TOP 1 CD_BARRA ");
				sql.append("        FROM   EST_PROD_CD_BARRA ");
				sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = V_EST_NF_SAI_TRANSF.CD_EMP ");
				sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = V_EST_NF_SAI_TRANSF.CD_PROD) ");
				sql.append("       AS CD_BARRA, ");
				// ORIG_RESSUP is the first transfer control linked to the invoice's sales order,
				// or 0 when none is linked.
				sql.append(
						"       ISNULL((SELECT TOP (1) EST_PROD_TRANSF_PED_VD.CD_CTR ");
				sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
				sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
				sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = ");
				sql.append("                                 EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ");
				sql.append("                                     EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = ");
				sql.append("                                     EST_NF_SAI_PED_VD.CD_PED ");
				sql.append("               WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ");
				sql.append("                          EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_NF = ");
				sql.append("       EST_NF_SAI_PED_VD.CD_NF), 0) AS ");
				sql.append("       ORIG_RESSUP ");
				sql.append("FROM   V_EST_NF_SAI_TRANSF ");
				sql.append("       LEFT OUTER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
				sql.append("                    ON V_EST_NF_SAI_TRANSF.CD_EMP = ");
				sql.append("                       EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
				sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ");
				sql.append("                           EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
				sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_NF = ");
				sql.append("                           EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
				sql.append("WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = 1 ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_CLI = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.NF_NF = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_NF_SERIE = ? ");
				sql.append("GROUP  BY V_EST_NF_SAI_TRANSF.CD_EMP, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_NF, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_PROD, ");
				sql.append("          V_EST_NF_SAI_TRANSF.DS_PROD, ");
				sql.append("          CD_USU, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_FILIAL ");
				sql.append("UNION ");
				sql.append("SELECT V_EST_NF_SAI_TRANSF.CD_NF, ");
				sql.append("       V_EST_NF_SAI_TRANSF.CD_PROD, ");
				sql.append("       V_EST_NF_SAI_TRANSF.DS_PROD, ");
				sql.append(
						"       SUM(V_EST_NF_SAI_TRANSF.QT_IT)                                              AS QT_IT, ");
				sql.append("       ISNULL(CD_USU, 0)                                                           AS VALIDOU, ");
				sql.append("       (SELECT TOP 1 CD_BARRA ");
				sql.append("        FROM   EST_PROD_CD_BARRA ");
				sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = V_EST_NF_SAI_TRANSF.CD_EMP ");
				sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = V_EST_NF_SAI_TRANSF.CD_PROD)        AS CD_BARRA, ");
				sql.append(
						"       ISNULL((SELECT TOP (1) EST_PROD_TRANSF_PED_VD.CD_CTR ");
				sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
				sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
				sql.append(
						"                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append(
						"                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append(
						"                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
				sql.append(
						"               WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append(
						"                      AND V_EST_NF_SAI_TRANSF.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append(
						"                      AND V_EST_NF_SAI_TRANSF.CD_NF = EST_NF_SAI_PED_VD.CD_NF), 0) AS ORIG_RESSUP ");
				sql.append("FROM   V_EST_NF_SAI_TRANSF_PRC_FILIAL_RC_CLI AS V_EST_NF_SAI_TRANSF ");
				sql.append("       LEFT OUTER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
				sql.append(
						"                    ON V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
				sql.append(
						"                       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
				sql.append(
						"                       AND V_EST_NF_SAI_TRANSF.CD_NF = EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
				sql.append("WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = 1 ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_CLI = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.NF_NF = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_NF_SERIE = ? ");
				sql.append("GROUP  BY V_EST_NF_SAI_TRANSF.CD_EMP, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_NF, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_PROD, ");
				sql.append("          V_EST_NF_SAI_TRANSF.DS_PROD, ");
				sql.append("          CD_USU, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_FILIAL ");
				// This ORDER BY sorts the whole union, not only the second SELECT.
				sql.append("ORDER  BY DS_PROD ");

				// There are eight placeholders. Positions 1-4 belong to the first SELECT and 5-8
				// repeat the same values for the second. The origin filial binds to CD_FILIAL and
				// the logged filial to CD_CLI.
				pstmt = connection.prepareStatement(sql.toString());
				pstmt.setInt(1, pe.getCdFilialOrg());
				pstmt.setInt(2, pe.getCdFilialLogada());
				pstmt.setInt(3, pe.getNrDoc());
				pstmt.setInt(4, pe.getSerieNotaFiscal().getCdNfSerie());
				pstmt.setInt(5, pe.getCdFilialOrg());
				pstmt.setInt(6, pe.getCdFilialLogada());
				pstmt.setInt(7, pe.getNrDoc());
				pstmt.setInt(8, pe.getSerieNotaFiscal().getCdNfSerie());
			} else {
				// CD_CTR is aliased as CD_NF and QT_AT as QT_IT so that setNotaFiscalTransf reads
				// both branches by the same column names. ORIG_RESSUP is the constant 'SIM' here.
				sql.append("SELECT EST_PROD_TRANSF_IT.CD_CTR                                           AS ");
				sql.append("       CD_NF, ");
				sql.append("       EST_PROD_TRANSF_IT.CD_PROD, ");
				sql.append("       EST_PROD.DS_PROD, ");
				sql.append("       EST_PROD_TRANSF_IT.QT_AT                                            AS ");
				sql.append("       QT_IT, ");
				sql.append("       'SIM'                                                               AS ");
				sql.append("       ORIG_RESSUP, ");
				sql.append("       (SELECT TOP 1 CD_BARRA ");
				sql.append("        FROM   EST_PROD_CD_BARRA ");
				sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = EST_PROD_TRANSF_IT.CD_EMP ");
				sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = EST_PROD_TRANSF_IT.CD_PROD) AS ");
				sql.append("       CD_BARRA, ");
				// VALIDOU is the user of the first check-in reached through the sales-order link,
				// or 0 when there is none.
				sql.append(
						"       ISNULL((SELECT TOP (1) EST_NF_SAI_CHECKIN_ENTRADA.CD_USU ");
				sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
				sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
				sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = ");
				sql.append("                                 EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ");
				sql.append("                                     EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = ");
				sql.append("                                     EST_NF_SAI_PED_VD.CD_PED ");
				sql.append("                      INNER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
				sql.append("                              ON EST_NF_SAI_PED_VD.CD_EMP = ");
				sql.append("                                 EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
				sql.append("                                 AND EST_NF_SAI_PED_VD.CD_FILIAL = ");
				sql.append("                                     EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
				sql.append("                                 AND EST_NF_SAI_PED_VD.CD_NF = ");
				sql.append("                                     EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
				sql.append("               WHERE  EST_PROD_TRANSF.CD_EMP = EST_PROD_TRANSF_PED_VD.CD_EMP ");
				sql.append("                      AND EST_PROD_TRANSF.CD_FILIAL = ");
				sql.append("                          EST_PROD_TRANSF_PED_VD.CD_FILIAL ");
				sql.append("                      AND EST_PROD_TRANSF.CD_CTR = ");
				sql.append(
						"              EST_PROD_TRANSF_PED_VD.CD_CTR), 0) ");
				sql.append("                                      AS VALIDOU ");
				sql.append("FROM   EST_PROD_TRANSF ");
				sql.append("       INNER JOIN EST_PROD_TRANSF_IT ");
				sql.append("               ON EST_PROD_TRANSF.CD_EMP = EST_PROD_TRANSF_IT.CD_EMP ");
				sql.append("                  AND EST_PROD_TRANSF.CD_FILIAL = EST_PROD_TRANSF_IT.CD_FILIAL ");
				sql.append("                  AND EST_PROD_TRANSF.CD_CTR = EST_PROD_TRANSF_IT.CD_CTR ");
				sql.append("       INNER JOIN EST_PROD ");
				sql.append("               ON EST_PROD_TRANSF_IT.CD_EMP = EST_PROD.CD_EMP ");
				sql.append("                  AND EST_PROD_TRANSF_IT.CD_PROD = EST_PROD.CD_PROD ");
				sql.append("WHERE  EST_PROD_TRANSF.CD_EMP = 1 ");
				sql.append("       AND EST_PROD_TRANSF.CD_FILIAL = ? ");
				sql.append("       AND EST_PROD_TRANSF.CD_FIL_DEST = ? ");
				// Items with a remaining quantity of zero or less are left out.
				sql.append("       AND EST_PROD_TRANSF_IT.QT_AT > 0 ");
				// This is a scalar subquery compared with "=". If the WMS order maps to more than
				// one control, the database raises an error, which surfaces as RetornoException.
				// If it maps to none, no rows are returned.
				if(pe.getTpDoc() == 2) {
				    sql.append("AND EST_PROD_TRANSF.CD_CTR = (SELECT CD_CTR FROM EST_PROD_TRANSF_EST_WMS_SAI ");
					sql.append("WHERE EST_PROD_TRANSF_EST_WMS_SAI.CD_EMP = 1 AND ");
					sql.append("EST_PROD_TRANSF_EST_WMS_SAI.CD_FILIAL = ? AND EST_PROD_TRANSF_EST_WMS_SAI.CD_PED_WMS = ?) ");
				} else {
					sql.append("       AND EST_PROD_TRANSF.CD_CTR = ? ");
				}
				sql.append("ORDER  BY DS_PROD ");

				// Binding follows placeholder order. For tpDoc 2, position 3 is the filial inside
				// the WMS subquery and position 4 is the WMS order number taken from nrDoc.
				pstmt = connection.prepareStatement(sql.toString());
				pstmt.setInt(1, pe.getCdFilialOrg());
				pstmt.setInt(2, pe.getCdFilialLogada());
				if(pe.getTpDoc() == 2) {
					pstmt.setInt(3, pe.getCdFilialOrg());
					pstmt.setInt(4, pe.getNrDoc());
				} else {
					pstmt.setInt(3, pe.getNrDoc());
				}
			}

			resultSet = pstmt.executeQuery();
			List<CheckOutItem> itemCheckOut = setNotaFiscalTransf(resultSet);
			// This makes one extra lookup per item. produtoCdBarra is filled separately from the
			// CD_BARRA column read in the query.
			for (CheckOutItem checkOutItem : itemCheckOut) {
				checkOutItem.setProdutoCdBarra(utilDao.getCodigoBarra(checkOutItem.getCdProd()));
			}
			return itemCheckOut;
		} catch (SQLException ex) {
			final String msg = "Erro ao capturar nota fiscal de trasnferência";
			throw new RetornoException(msg, ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Maps each row to a CheckOutItem; CD_NF goes into cdCtr. A null CD_BARRA becomes "".
	 * ORIG_RESSUP is read as text in both branches: numeric in tpDoc 0 (for example 0 reads as
	 * "0") and 'SIM' otherwise. An empty result gives an empty list.
	 */
	private List<CheckOutItem> setNotaFiscalTransf(ResultSet rs) throws SQLException {
		List<CheckOutItem> itens = new ArrayList<CheckOutItem>();

		while (rs.next()) {
			CheckOutItem item = new CheckOutItem();
			item.setCdCtr(rs.getInt("CD_NF"));
			item.setCdProd(rs.getInt("CD_PROD"));
			item.setCdBarra(rs.getString("CD_BARRA") == null ? "" : rs.getString("CD_BARRA"));
			item.setDsProd(rs.getString("DS_PROD"));
			item.setQtProd(rs.getInt("QT_IT"));
			item.setValidou(rs.getInt("VALIDOU"));
			item.setOrigRessup(rs.getString("ORIG_RESSUP"));
			itens.add(item);
		}

		return itens;
	}

	public Resultado DeleteCheckinTransfTemp(PendenciaEntrada tranferencia) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			// The table choice must match addCheckinTransfTemp so that rows inserted there can be
			// removed here. For tpDoc 0, cdCtr is compared with CD_NF.
			if (tranferencia.getTpDoc() == 0) {
				sql.append(
						" DELETE FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP WHERE CD_FILIAL = ? AND CD_NF = ? AND CD_PROD = ? ");
			} else {
				sql.append(
						" DELETE FROM EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP WHERE CD_FILIAL = ? AND CD_CTR = ? AND CD_PROD = ?");
			}

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, tranferencia.getCdFilialOrg());
			pstmt.setInt(2, tranferencia.getCdCtr());
			pstmt.setInt(3, tranferencia.getCheckOutItem().getCdProd());

			pstmt.execute();

			Resultado resultado = new Resultado();

			resultado.setSucesso(true);

			return resultado;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao limpar checkout temporario", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Inserts one temporary check-in row per call, in the table chosen by tpDoc. The key is cdCtr:
	 * it is CD_NF for tpDoc 0 and CD_CTR otherwise.
	 */
	public Resultado addCheckinTransfTemp(PendenciaEntrada tranferencia) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			if (tranferencia.getTpDoc() == 0) {
				sql.append(
						" INSERT INTO EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP (CD_EMP, CD_FILIAL, CD_NF, CD_PROD, QT_IT_CHECK) ");
				sql.append(" VALUES (?, ?, ?, ?, ?) ");
			} else {
				sql.append(
						" INSERT INTO EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_IT_CHECK)");
				sql.append(" VALUES (?, ?, ?, ?, ?) ");
			}

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, tranferencia.getCdFilialOrg());
			pstmt.setInt(3, tranferencia.getCdCtr());
			pstmt.setInt(4, tranferencia.getCheckOutItem().getCdProd());
			// The checked quantity is bound as a double. getCheckOutItem() must not be null.
			pstmt.setDouble(5, tranferencia.getCheckOutItem().getCheckIn());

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

	/**
	 * Returns true when at least one entry check-in row exists for the origin filial and cdCtr
	 * (matched against CD_NF). The selected column is only tested for existence.
	 */
	public boolean ValidaNotaFiscalTransf(PendenciaEntrada tranferencia) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT CD_EMP FROM EST_NF_SAI_CHECKIN_ENTRADA ");
			sql.append("WHERE  CD_EMP = 1 AND CD_FILIAL = ? AND CD_NF = ?");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, tranferencia.getCdFilialOrg());
			pstmt.setInt(2, tranferencia.getCdCtr());

			resultSet = pstmt.executeQuery();

			return resultSet.next();
		} catch (SQLException ex) {
			final String msg = "Erro ao capturar nota fiscal de trasnferência";
			throw new RetornoException(msg, ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

}
