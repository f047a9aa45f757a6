/*
 * Handles goods moving between branches. It lists notes waiting for entry at a receiving branch,
 * reads resupply orders and sales pre-invoices for check-out, and records counted quantities,
 * seals, volumes, phases and status for check-in and check-out. The methods take the connection
 * from the inherited conexao, build SQL text, bind int parameters in order, and map rows into
 * PendenciaEntrada, CheckOutItem, Volume or list types. Cursors go to the inherited fecharCursores
 * in a finally block, and SQLException is rethrown as RetornoException except in nextCodItem. Most
 * statements fix CD_EMP at 1; getPreFaturasPendentes takes the company as an argument and
 * gravarLacre takes it from the volume. Some calls depend on each other: cadastrarFases stores the
 * generated phase code that cadastrarRessuprimento writes, gravarQtdeVolume writes the count
 * isQtdeVolumeSalva checks, and alterarPedidoRessuprimento rewrites the QT_AT that
 * getPedidoRessuprimento filters on.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RepositorioException;
import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoRessuprimento;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.CheckInLacreLista;
import br.zenrotec.nfe.entidades.Ressuprimento;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.PedidoRessuprimento;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Inherits the conexao field and the fecharCursores, toTimestamp and toSqlDate helpers from
 * ObjetoDAO and keeps no state of its own. An instance only carries the connection source given to
 * the constructor, so one instance can serve any number of calls in sequence.
 */
public class PendenciaEntradaDao extends ObjetoDAO {

	/**
	 * Hands the connection source to ObjetoDAO; a RetornoException raised there propagates to the
	 * caller.
	 */
	public PendenciaEntradaDao(IConexao conexao) throws RetornoException {
		super(conexao);
	}

	/**
	 * Lists documents of type 0 waiting for entry at receiving branch cdFilial, read from view
	 * V_EST_PENDENTE_ENTRADA and sorted by origin branch, origin name and issue date. CD_CTR is
	 * the resupply linked through the outgoing note's sales order, or 0 when the note has none.
	 */
	public List<PendenciaEntrada> getPendenciaEntrada(int cdFilial) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			// The connection is taken fresh on each call and is not closed here; only the
			// statement and result set are passed to fecharCursores.
			Connection connection = conexao.getConexaoPrincipal();
			CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
			// The seal-control switch is read for the receiving branch cdFilial. Only when it
			// equals "1" is the extra filter added below, and that filter acts on the origin
			// branch's own setting of the same key.
			boolean isControlaLacre = cpa.existeParamFilialEquals(1, cdFilial, "CONTROLE_ENTRADA_RESSUPRIMENTO_LACRE", "1");
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT V_EST_PENDENTE_ENTRADA.CD_FILIAL_ORIG, ");
			sql.append("       V_EST_PENDENTE_ENTRADA.CD_FILIAL_DEST, ");
			sql.append("       V_EST_PENDENTE_ENTRADA.NM_FANT_ORIG, ");
			sql.append("       V_EST_PENDENTE_ENTRADA.NR_DOC, ");
			sql.append("       V_EST_PENDENTE_ENTRADA.DT_EMI_DOC, ");
			sql.append("       V_EST_PENDENTE_ENTRADA.TIPO_DOC, ");
			sql.append("       V_EST_PENDENTE_ENTRADA.DS_TIPO_DOC, ");
			sql.append("       V_EST_PENDENTE_ENTRADA.CD_DOC_ORIC, ");
			// ISNULL turns a missing order link or a missing resupply into 0, so cdCtr is never
			// left null.
			sql.append("       Isnull(EST_PROD_TRANSF_PED_VD.CD_CTR, 0) AS CD_CTR, ");
			sql.append("       V_EST_PENDENTE_ENTRADA.DEST_ORIG ");
			sql.append("FROM   V_EST_PENDENTE_ENTRADA ");
			sql.append("       LEFT OUTER JOIN EST_NF_SAI_PED_VD ");
			sql.append("                    ON V_EST_PENDENTE_ENTRADA.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
			sql.append("                       AND V_EST_PENDENTE_ENTRADA.CD_FILIAL_ORIG = EST_NF_SAI_PED_VD.CD_FILIAL ");
			sql.append("                       AND V_EST_PENDENTE_ENTRADA.CD_DOC_ORIC = EST_NF_SAI_PED_VD.CD_NF ");
			sql.append("       LEFT OUTER JOIN EST_PROD_TRANSF_PED_VD ");
			sql.append("                    ON EST_NF_SAI_PED_VD.CD_EMP = EST_PROD_TRANSF_PED_VD.CD_EMP ");
			sql.append("                       AND EST_NF_SAI_PED_VD.CD_FILIAL = EST_PROD_TRANSF_PED_VD.CD_FILIAL ");
			sql.append("                       AND EST_NF_SAI_PED_VD.CD_PED = EST_PROD_TRANSF_PED_VD.CD_PED ");
			// Reads the same configuration key per branch. It is joined on the origin branch, so
			// par.VALOR holds the sender's setting, not the receiver's.
			sql.append("       LEFT OUTER JOIN (SELECT CD_EMP, ");
			sql.append("                               CD_FILIAL, ");
			sql.append("                               VALOR ");
			sql.append("                        FROM   PRC_FILIAL_CONFIG ");
			sql.append("                        WHERE  CD_CHAVE = 'CONTROLE_ENTRADA_RESSUPRIMENTO_LACRE') par ");
			sql.append("                    ON V_EST_PENDENTE_ENTRADA.CD_EMP = par.CD_EMP ");
			sql.append("                       AND V_EST_PENDENTE_ENTRADA.CD_FILIAL_ORIG = par.CD_FILIAL ");
			// Company is fixed at 1 and document type at 0; the receiving branch is the only bound
			// parameter.
			sql.append("WHERE  V_EST_PENDENTE_ENTRADA.CD_EMP = 1 ");
			sql.append("       AND V_EST_PENDENTE_ENTRADA.CD_FILIAL_DEST = ? ");
			sql.append("       AND V_EST_PENDENTE_ENTRADA.TIPO_DOC = 0 ");
			if(isControlaLacre) {
				// ISNULL gives 0 to an origin branch with no configuration row, so that branch
				// stays in the list and only the value 2 removes one. Example: the receiver has
				// "1", origin A holds 2 and origin B has no row; A's notes are dropped and B's
				// stay.
				sql.append("       AND ISNULL(par.VALOR, 0) <> 2 ");
			}
			sql.append("ORDER  BY V_EST_PENDENTE_ENTRADA.CD_FILIAL_ORIG, ");
			sql.append("          V_EST_PENDENTE_ENTRADA.NM_FANT_ORIG, ");
			sql.append("          V_EST_PENDENTE_ENTRADA.DT_EMI_DOC");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdFilial);
			resultSet = pstmt.executeQuery();

			return setObjetoPendenciaEntrada(resultSet);

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar pendência de entrada!", ex);
		} finally {
			// Runs on both the return and the exception path; the list is already built from the
			// cursor before it is closed, so the returned data is unaffected.
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Builds one PendenciaEntrada per row in query order and returns an empty list, never null,
	 * when nothing matches. DT_EMI_DOC goes into dtEmiOrc and CD_DOC_ORIC into cdDocOrig, which
	 * getDadosNotaCheckInTransf later binds as the note key.
	 */
	private List<PendenciaEntrada> setObjetoPendenciaEntrada(ResultSet rs) throws SQLException {
		List<PendenciaEntrada> pendencias = new ArrayList<PendenciaEntrada>();

		while (rs.next()) {
			PendenciaEntrada pendencia = new PendenciaEntrada();
			pendencia.setCdFilialOrg(rs.getInt("CD_FILIAL_ORIG"));
			pendencia.setCdFilialDest(rs.getInt("CD_FILIAL_DEST"));
			pendencia.setNmFantOrig(rs.getString("NM_FANT_ORIG"));
			pendencia.setNrDoc(rs.getInt("NR_DOC"));
			pendencia.setDtEmiOrc(rs.getDate("DT_EMI_DOC"));
			pendencia.setTpDoc(rs.getInt("TIPO_DOC"));
			pendencia.setDsTpDoc(rs.getString("DS_TIPO_DOC"));
			pendencia.setCdDocOrig(rs.getInt("CD_DOC_ORIC"));
			pendencia.setCdCtr(rs.getInt("CD_CTR"));
			pendencia.setDestOrig(rs.getInt("DEST_ORIG"));

			pendencias.add(pendencia);
		}

		return pendencias;
	}

	/**
	 * Looks up the outgoing note behind a pending entry, using getCdFilialOrg as the branch and
	 * getCdDocOrig as the internal note code, both as getPendenciaEntrada fills them. Returns a
	 * new PendenciaEntrada with the printed number, series and resupply, or null when no note
	 * matches; the argument is not changed.
	 */
	public PendenciaEntrada getDadosNotaCheckInTransf(PendenciaEntrada pe) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT NF_NF, ");
			sql.append("       CD_NF_SERIE, ");
			// ISNULL yields 0 when the note has no sales order link or the order has no resupply.
			sql.append("       ISNULL(EST_PROD_TRANSF_PED_VD.CD_CTR, 0) AS CD_CTR ");
			sql.append("FROM   EST_NF_SAI ");
			sql.append("       LEFT OUTER JOIN EST_NF_SAI_PED_VD ");
			sql.append("                    ON EST_NF_SAI_PED_VD.CD_EMP = EST_NF_SAI.CD_EMP ");
			sql.append("                       AND EST_NF_SAI_PED_VD.CD_FILIAL = EST_NF_SAI.CD_FILIAL ");
			sql.append("                       AND EST_NF_SAI_PED_VD.CD_NF = EST_NF_SAI.CD_NF ");
			sql.append("       LEFT OUTER JOIN EST_PROD_TRANSF_PED_VD ");
			sql.append("                    ON EST_NF_SAI_PED_VD.CD_EMP = EST_PROD_TRANSF_PED_VD.CD_EMP ");
			sql.append("                       AND EST_NF_SAI_PED_VD.CD_FILIAL = ");
			sql.append("                           EST_PROD_TRANSF_PED_VD.CD_FILIAL ");
			sql.append("                       AND EST_NF_SAI_PED_VD.CD_PED = ");
			sql.append("                           EST_PROD_TRANSF_PED_VD.CD_PED ");
			sql.append("WHERE  EST_NF_SAI.CD_EMP = 1 ");
			sql.append("       AND EST_NF_SAI.CD_FILIAL = ? ");
			sql.append("       AND EST_NF_SAI.CD_NF = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			// Binding follows the WHERE clause: branch first, then note code.
			pstmt.setInt(1, pe.getCdFilialOrg());
			pstmt.setInt(2, pe.getCdDocOrig());
			resultSet = pstmt.executeQuery();

			return setObjetoDadosNotaCheckInTransf(resultSet);

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar dados da nota fiscal!", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Reads only the first row, since company, branch and note code select a single note. A
	 * missing note leaves pendencia null, and that null is what the caller receives.
	 */
	private PendenciaEntrada setObjetoDadosNotaCheckInTransf(ResultSet rs) throws SQLException {
		PendenciaEntrada pendencia = null;

		if (rs.next()) {
			pendencia = new PendenciaEntrada();
			pendencia.setNrDoc(rs.getInt("NF_NF"));
			pendencia.getSerieNotaFiscal().setCdNfSerie(rs.getInt("CD_NF_SERIE"));
			pendencia.setCdCtr(rs.getInt("CD_CTR"));
		}

		return pendencia;
	}

	/**
	 * Lists the outgoing notes of a resupply; when there are none, it lists the resupply's open
	 * pre-invoice orders instead. The origin branch comes from getCdFilialOrg and the resupply
	 * code from getNrDoc, not from getCdCtr. Note rows carry retorno 1; order rows are mapped by
	 * setObjetoPreFaturaRessuprimento.
	 */
	public List<PendenciaEntrada> BuscaNotasRessuprimento(PendenciaEntrada pe) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT EST_NF_SAI.NF_NF, ");
			sql.append("       EST_NF_SAI.DT_EMI_NF, ");
			sql.append("       EST_NF_SAI.CD_NF, ");
			sql.append("       EST_NF_SAI.STS_NF, ");
			// PEND_ENT holds the note code when an incoming transfer entry already references this
			// outgoing note, else 0. It shows whether the note has been received.
			sql.append("       ISNULL(EST_NF_ENT_EST_NF_SAI_TRANSF.CD_NF_SAI, 0) AS PEND_ENT ");
			sql.append("FROM   EST_PROD_TRANSF_PED_VD ");
			sql.append("       INNER JOIN EST_NF_SAI_PED_VD ");
			sql.append("               ON EST_PROD_TRANSF_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
			sql.append("                  AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ");
			sql.append("                      EST_NF_SAI_PED_VD.CD_FILIAL ");
			sql.append("                  AND EST_PROD_TRANSF_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
			sql.append("       INNER JOIN EST_NF_SAI ");
			sql.append("               ON EST_NF_SAI_PED_VD.CD_EMP = EST_NF_SAI.CD_EMP ");
			sql.append("                  AND EST_NF_SAI_PED_VD.CD_FILIAL = EST_NF_SAI.CD_FILIAL ");
			sql.append("                  AND EST_NF_SAI_PED_VD.CD_PED = EST_NF_SAI.CD_PED ");
			sql.append("       LEFT OUTER JOIN EST_NF_ENT_EST_NF_SAI_TRANSF ");
			sql.append("                    ON EST_NF_SAI_PED_VD.CD_EMP = ");
			sql.append("                       EST_NF_ENT_EST_NF_SAI_TRANSF.CD_EMP ");
			sql.append("                       AND EST_NF_SAI_PED_VD.CD_FILIAL = ");
			sql.append("                           EST_NF_ENT_EST_NF_SAI_TRANSF.CD_FIL_ORIG ");
			sql.append("                       AND EST_NF_SAI_PED_VD.CD_NF = ");
			sql.append("                           EST_NF_ENT_EST_NF_SAI_TRANSF.CD_NF_SAI ");
			sql.append("WHERE  EST_PROD_TRANSF_PED_VD.CD_EMP = 1 ");
			sql.append("       AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ? ");
			sql.append("       AND EST_PROD_TRANSF_PED_VD.CD_CTR = ? ");
			sql.append("ORDER  BY EST_NF_SAI.NF_NF ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, pe.getCdFilialOrg());
			// The resupply code is read from nrDoc, so callers must put it there before calling.
			pstmt.setInt(2, pe.getNrDoc());
			resultSet = pstmt.executeQuery();
			List<PendenciaEntrada> pendencias = new ArrayList<PendenciaEntrada>();
			while (resultSet.next()) {
				PendenciaEntrada pendencia = new PendenciaEntrada();
				pendencia.setNrDoc(resultSet.getInt("NF_NF"));
				pendencia.setDtEmiNf(resultSet.getDate("DT_EMI_NF"));
				// cdCtr receives the internal note code CD_NF here, not a resupply code.
				pendencia.setCdCtr(resultSet.getInt("CD_NF"));
				// STS_NF is first stored as its number in text and then replaced on the next
				// lines.
				pendencia.setStsNF(String.valueOf(resultSet.getInt("STS_NF")));
				pendencia.setPendEnt(resultSet.getInt("PEND_ENT"));
				pendencia.setRetorno(1);
				// Status 0 becomes an empty string and any other value becomes "Cancelada"; for
				// example, STS_NF 1 is shown as Cancelada.
				pendencia.setStsNF(pendencia.getStsNF().equals("0") ? "" : "Cancelada");
				pendencias.add(pendencia);
			}
			// Notes take priority. The order query below runs only when the resupply has no
			// invoiced sales order at all, so the two kinds of rows never appear in the same list.
			if(!pendencias.isEmpty())
				return pendencias;
			
			// Sem nota emitida: busca os pedidos do ressuprimento ainda sem nota fiscal
			 sql = new StringBuilder();
		        sql.append("SELECT EST_PED_VD.CD_PED, ");
		        sql.append("       EST_PED_VD.DT_EMI_PED, ");
		        sql.append("       EST_PED_VD.STS_PED ");
		        sql.append("FROM   EST_PROD_TRANSF_PED_VD ");
		        sql.append("       INNER JOIN EST_PED_VD ");
		        sql.append("               ON EST_PROD_TRANSF_PED_VD.CD_EMP = EST_PED_VD.CD_EMP ");
		        sql.append("                  AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_PED_VD.CD_FILIAL ");
		        sql.append("                  AND EST_PROD_TRANSF_PED_VD.CD_PED = EST_PED_VD.CD_PED ");
		        sql.append("       LEFT OUTER JOIN EST_NF_SAI_PED_VD ");
		        sql.append("                    ON EST_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
		        sql.append("                       AND EST_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
		        sql.append("                       AND EST_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
		        sql.append("WHERE  EST_PROD_TRANSF_PED_VD.CD_EMP = 1 ");
		        sql.append("       AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ? ");
		        sql.append("       AND EST_PROD_TRANSF_PED_VD.CD_CTR = ? ");
		        // CD_PED IS NULL after the left join keeps only orders with no outgoing note, and
		        // STS_PED = 0 narrows them further to that status.
		        sql.append("       AND EST_NF_SAI_PED_VD.CD_PED IS NULL ");
		        sql.append("       AND EST_PED_VD.STS_PED = 0 ");
		        sql.append("ORDER  BY EST_PED_VD.CD_PED ");
			// The first statement and its cursor are closed before the variables are reassigned,
			// because the finally block closes only the pair held at the end.
			super.fecharCursores(resultSet, pstmt);

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, pe.getCdFilialOrg());
			pstmt.setInt(2, pe.getNrDoc());
			// Binds the same branch and resupply as the first query, in the same order.
			resultSet = pstmt.executeQuery();

			return setObjetoPreFaturaRessuprimento(resultSet);

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar dados do ressuprimento!", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}
	/**
	 * Maps pre-invoice order rows: nrDoc holds the order code CD_PED and dtEmiNf its issue date.
	 * An empty result gives an empty list.
	 */
	private List<PendenciaEntrada> setObjetoPreFaturaRessuprimento(ResultSet rs) throws SQLException {
		List<PendenciaEntrada> pendencias = new ArrayList<PendenciaEntrada>();
		

		while (rs.next()) {
			PendenciaEntrada pendencia = new PendenciaEntrada();
			pendencia.setNrDoc(rs.getInt("CD_PED"));
			pendencia.setDtEmiNf(rs.getDate("DT_EMI_PED"));
			pendencia.setStsNF(String.valueOf(rs.getInt("STS_PED")));
			pendencia.setRetorno(1);
			// STS_PED 2 is shown as "Cancelada" and any other value as "Pendente". The query
			// already limits rows to STS_PED 0, so every row coming from it reads "Pendente".
			pendencia.setStsNF(pendencia.getStsNF().equals("2") ? "Cancelada" : "Pendente");
			if(!pendencia.getStsNF().equals("3")){
				pendencia.setRetorno(2);
			}
			pendencias.add(pendencia);
		}

		return pendencias;
	}


	/**
	 * Saves one counted product for an incoming check-in. tpDoc 0 writes to the note table keyed
	 * by CD_NF, and any other value writes to the resupply table keyed by CD_CTR. Both take the
	 * third key from checkOutItem.getCdCtr, so the caller must put the note code or the resupply
	 * code there to match tpDoc.
	 */
	public boolean addProdutosCheckInTransf(CheckOutItem checkOutItem, int tpDoc) throws RetornoException {
	  PreparedStatement pstmt = null;
	  ResultSet resultSet = null;

	  try {
	    Connection connection = conexao.getConexaoPrincipal();
	    StringBuilder sql = new StringBuilder();
	  if(tpDoc == 0){
			sql.append("INSERT INTO EST_NF_SAI_CHECKIN_ENTRADA_CPL ");
			sql.append("            (CD_EMP, CD_FILIAL, CD_NF, CD_PROD, QT_IT_CHECK ) ");
			sql.append("VALUES      (?, ?, ?, ?, ?) ");
		} else {
	        sql.append("INSERT INTO EST_PROD_TRANSF_CHECKIN_ENTRADA ");
	        sql.append("            (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_IT_CHECK) ");
	        sql.append("VALUES      (?, ?, ?, ?, ?) ");
	    }

	    pstmt = connection.prepareStatement(sql.toString());
	    // Parameter 1 is the company, fixed at 1, and the quantity is bound as a double from
	    // getCheckIn in both branches.
	    pstmt.setInt(1, 1);
	    pstmt.setInt(2, checkOutItem.getCdFilial());
	    pstmt.setInt(3, checkOutItem.getCdCtr());
	    pstmt.setInt(4, checkOutItem.getCdProd());
	    pstmt.setDouble(5, checkOutItem.getCheckIn());
	    pstmt.execute();

	    // Success is reported through a new Resultado. Any SQL failure leaves as RetornoException
	    // rather than as a false return.
	    Resultado resultado = new Resultado();

	    resultado.setSucesso(true);

	    return resultado.getSucesso();
	  } catch (SQLException ex) {
	    throw new RetornoException("Erro ao salvar o pruduto " + checkOutItem.getDsProd(), ex);
	  } finally {
	    super.fecharCursores(resultSet, pstmt);
	  }
	}

	/**
	 * Removes what addProdutosCheckInTransf wrote for one product, using the same tpDoc choice of
	 * table and the same key columns, with getCdCtr as CD_NF or CD_CTR. A key with no row is not
	 * an error. Calling it before the insert for the same item leaves a single row with the new
	 * quantity.
	 */
	public void DeleteProdutosCheckIn(CheckOutItem checkOutItem, int tpDoc) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			if (tpDoc == 0) {
				sql.append(" DELETE FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL WHERE CD_EMP = ? ");
				sql.append(" AND CD_FILIAL = ? AND CD_NF = ? AND CD_PROD = ? ");
			} else {
				sql.append(" DELETE FROM EST_PROD_TRANSF_CHECKIN_ENTRADA WHERE CD_EMP = ? ");
				sql.append(" AND CD_FILIAL = ? AND CD_CTR = ? AND CD_PROD = ? ");
			}

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, checkOutItem.getCdFilial());
			pstmt.setInt(3, checkOutItem.getCdCtr());
			pstmt.setInt(4, checkOutItem.getCdProd());
			pstmt.execute();
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao salvar o pruduto " + checkOutItem.getDsProd(), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Finds the outgoing note code of a resupply: origin branch from getCdFilialOrg and resupply
	 * from getCdCtr, joined through the resupply's sales orders. Returns 0 when no order has a
	 * note. With several notes, the first row the database returns is used, since the query has no
	 * ORDER BY.
	 */
	public int getConfereNotaFiscalRessuprimento(PendenciaEntrada nt) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		int cdNf = 0;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT EST_NF_SAI_PED_VD.CD_NF ");
			sql.append("FROM   EST_PROD_TRANSF_PED_VD ");
			sql.append("       INNER JOIN EST_NF_SAI_PED_VD ");
			sql.append("       ON     EST_PROD_TRANSF_PED_VD.CD_EMP    = EST_NF_SAI_PED_VD.CD_EMP ");
			sql.append("       AND    EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
			sql.append("       AND    EST_PROD_TRANSF_PED_VD.CD_PED    = EST_NF_SAI_PED_VD.CD_PED ");
			sql.append("WHERE  EST_PROD_TRANSF_PED_VD.CD_EMP           = ? ");
			sql.append("AND    EST_PROD_TRANSF_PED_VD.CD_FILIAL        = ? ");
			sql.append("AND    EST_PROD_TRANSF_PED_VD.CD_CTR           = ?");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, nt.getCdFilialOrg());
			pstmt.setInt(3, nt.getCdCtr());
			resultSet = pstmt.executeQuery();
			if(resultSet.next()) {
				cdNf = resultSet.getInt("CD_NF");
			}
			
			return cdNf;

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar dados do ressuprimento!", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}
	// ---------------- INICIO CHECK OUT ---------------------
	
	public void DeleteProdutosCheckOut(CheckOutItem checkOutItem) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
				// Deletes the check-out count of one product on a sales order, keyed by branch,
				// CD_PED taken from getCdCtr, and product. This is the row addProdutosCheckOut
				// writes, so deleting before adding replaces a count.
				sql.append(" DELETE FROM EST_PED_VD_CONF_CPL WHERE CD_EMP = ? ");
				sql.append(" AND CD_FILIAL = ? AND CD_PED = ? AND CD_PROD = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, checkOutItem.getCdFilial());
			pstmt.setInt(3, checkOutItem.getCdCtr());
			pstmt.setInt(4, checkOutItem.getCdProd());
			pstmt.execute();
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao deletar o pruduto " + checkOutItem.getDsProd(), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Records the checked quantity of one product for a sales order's check-out, with CD_PED taken
	 * from getCdCtr and QT_IT_CHECK from getCheckIn. getItensPedidoVenda reads it back, and
	 * getPreFaturasPendentes flags the order as pre-checked once any such row exists.
	 */
	public boolean addProdutosCheckOut(CheckOutItem checkOutItem) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			sql.append("INSERT INTO EST_PED_VD_CONF_CPL ");
			sql.append("            (CD_EMP, CD_FILIAL, CD_PED, CD_PROD, QT_IT_CHECK) ");
			sql.append("VALUES      (?, ?, ?, ?, ?) ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, checkOutItem.getCdFilial());
			pstmt.setInt(3, checkOutItem.getCdCtr());
			pstmt.setInt(4, checkOutItem.getCdProd());
			pstmt.setDouble(5, checkOutItem.getCheckIn());
			pstmt.execute();

			Resultado resultado = new Resultado();

			resultado.setSucesso(true);

			return resultado.getSucesso();
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao salvar o pruduto " + checkOutItem.getDsProd(), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}
	
	/**
	 * A resupply order of the sending branch for its check-out: the header from EST_PROD_TRANSF
	 * (CD_FILIAL is the sending branch) with the receiving branch's name, and the items of
	 * EST_PROD_TRANSF_IT with a quantity to send (QT_AT > 0). The item address is the product's
	 * place at the sending branch (EST_PROD_CPL.DS_PRT and DS_GVT), "" when none is registered.
	 * Returns null when the order does not exist.
	 */
	public PedidoRessuprimento getPedidoRessuprimento(int cdFilial, int cdCtr) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT EST_PROD_TRANSF.CD_CTR, ");
			sql.append("       EST_PROD_TRANSF.CD_FIL_DEST, ");
			sql.append("       EST_PROD_TRANSF.STS_TRANSF, ");
			sql.append("       PRC_FILIAL.NM_FANT ");
			sql.append("FROM   EST_PROD_TRANSF ");
			sql.append("       LEFT OUTER JOIN PRC_FILIAL ");
			sql.append("                    ON EST_PROD_TRANSF.CD_EMP = PRC_FILIAL.CD_EMP ");
			sql.append("                       AND EST_PROD_TRANSF.CD_FIL_DEST = PRC_FILIAL.CD_FILIAL ");
			sql.append("WHERE  EST_PROD_TRANSF.CD_EMP = ? ");
			sql.append("       AND EST_PROD_TRANSF.CD_FILIAL = ? ");
			sql.append("       AND EST_PROD_TRANSF.CD_CTR = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, cdFilial);
			pstmt.setInt(3, cdCtr);
			resultSet = pstmt.executeQuery();
			// A missing header ends the lookup with null before the item query runs, so the caller
			// never gets an order without its header.
			if (!resultSet.next()) {
				return null;
			}
			PedidoRessuprimento pedido = new PedidoRessuprimento();
			pedido.setCdCtr(resultSet.getInt("CD_CTR"));
			pedido.setCdFilialDest(resultSet.getInt("CD_FIL_DEST"));
			pedido.setStsTransf(resultSet.getInt("STS_TRANSF"));
			pedido.setNmFantDest(resultSet.getString("NM_FANT"));
			// The header statement is closed here because pstmt and resultSet are reused for the
			// item query. The finally block then closes the item pair, or the header pair on the
			// early null return.
			super.fecharCursores(resultSet, pstmt);

			sql = new StringBuilder();
			sql.append("SELECT EST_PROD_TRANSF_IT.CD_PROD, ");
			sql.append("       EST_PROD.DS_PROD, ");
			sql.append("       EST_PROD_TRANSF_IT.QT_AT, ");
			// TOP 1 without ORDER BY picks any one of the product's bar codes, turned into ""
			// below when there is none; the full list is loaded per item through
			// getProdutoCdBarra.
			sql.append("       (SELECT TOP 1 CD_BARRA ");
			sql.append("        FROM   EST_PROD_CD_BARRA ");
			sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = EST_PROD_TRANSF_IT.CD_EMP ");
			sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = EST_PROD_TRANSF_IT.CD_PROD) AS CD_BARRA, ");
			sql.append("       ISNULL(EST_PROD_CPL.DS_PRT, '') AS DS_PRT, ");
			sql.append("       ISNULL(EST_PROD_CPL.DS_GVT, '') AS DS_GVT ");
			sql.append("FROM   EST_PROD_TRANSF_IT ");
			sql.append("       INNER JOIN EST_PROD ");
			sql.append("               ON EST_PROD_TRANSF_IT.CD_EMP = EST_PROD.CD_EMP ");
			sql.append("                  AND EST_PROD_TRANSF_IT.CD_PROD = EST_PROD.CD_PROD ");
			sql.append("       LEFT OUTER JOIN EST_PROD_CPL ");
			sql.append("                    ON EST_PROD_TRANSF_IT.CD_EMP = EST_PROD_CPL.CD_EMP ");
			sql.append("                       AND EST_PROD_TRANSF_IT.CD_FILIAL = EST_PROD_CPL.CD_FILIAL ");
			sql.append("                       AND EST_PROD_TRANSF_IT.CD_PROD = EST_PROD_CPL.CD_PROD ");
			sql.append("WHERE  EST_PROD_TRANSF_IT.CD_EMP = ? ");
			sql.append("       AND EST_PROD_TRANSF_IT.CD_FILIAL = ? ");
			sql.append("       AND EST_PROD_TRANSF_IT.CD_CTR = ? ");
			// Items whose quantity to send has dropped to 0 or less are left out;
			// alterarPedidoProdutos can set QT_AT to 0 this way.
			sql.append("       AND EST_PROD_TRANSF_IT.QT_AT > 0 ");
			// Picking order: by address, then by description.
			sql.append("ORDER  BY DS_PRT, DS_GVT, EST_PROD.DS_PROD ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, cdFilial);
			pstmt.setInt(3, cdCtr);
			resultSet = pstmt.executeQuery();
			List<CheckOutItem> itens = new ArrayList<CheckOutItem>();
			while (resultSet.next()) {
				CheckOutItem item = new CheckOutItem();
				// Company, branch and resupply come from the arguments, not the rows, so every
				// item carries the keys of the order it was read for.
				item.setCdEmp(1);
				item.setCdFilial(cdFilial);
				item.setCdCtr(cdCtr);
				item.setCdProd(resultSet.getInt("CD_PROD"));
				item.setDsProd(resultSet.getString("DS_PROD"));
				// QT_AT is read with getInt, so a fractional quantity is truncated in qtProd.
				item.setQtProd(resultSet.getInt("QT_AT"));
				item.setCdBarra(resultSet.getString("CD_BARRA") == null ? "" : resultSet.getString("CD_BARRA"));
				item.setDsPrt(resultSet.getString("DS_PRT"));
				item.setDsGvt(resultSet.getString("DS_GVT"));
				itens.add(item);
			}
			// Bar codes are filled in a second pass, after the item cursor has been fully read.
			// Each item costs one more query, so an order with 30 items runs 30 bar code lookups.
			for (CheckOutItem item : itens) {
				item.setProdutoCdBarra(this.getProdutoCdBarra(item.getCdProd()));
			}
			pedido.setCheckOutItens(itens);
			return pedido;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar pedido de ressuprimento " + cdCtr, ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * A sales order (pre-invoice) open for check-out: it exists at the branch, its status is 0 and
	 * no outgoing note is linked to it yet. CD_PED comes from getCdCtr, as in addProdutosCheckOut.
	 */
	public boolean isPedidoVendaPendente(CheckOutItem checkOutItem) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			// Selects the order only when it exists at the branch, has status 0 and has no linked
			// note; CD_PED is bound from getCdCtr.
			sql.append("SELECT EST_PED_VD.CD_PED ");
			sql.append("FROM   EST_PED_VD ");
			sql.append("       LEFT OUTER JOIN EST_NF_SAI_PED_VD ");
			sql.append("                    ON EST_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
			sql.append("                       AND EST_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
			sql.append("                       AND EST_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
			sql.append("WHERE  EST_PED_VD.CD_EMP = ? ");
			sql.append("       AND EST_PED_VD.CD_FILIAL = ? ");
			sql.append("       AND EST_PED_VD.CD_PED = ? ");
			sql.append("       AND EST_PED_VD.STS_PED = 0 ");
			sql.append("       AND EST_NF_SAI_PED_VD.CD_PED IS NULL ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, checkOutItem.getCdFilial());
			pstmt.setInt(3, checkOutItem.getCdCtr());
			resultSet = pstmt.executeQuery();
			// True when any row comes back. A missing order, a status other than 0, or an existing
			// note link all give false.
			return resultSet.next();
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao validar o pedido de venda " + checkOutItem.getCdCtr(), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * The items of a sales order (EST_PED_VD_IT, summed per product) for its check-out, with the
	 * quantity already checked (EST_PED_VD_CONF_CPL.QT_IT_CHECK, 0 when none) in checkIn.
	 */
	public List<CheckOutItem> getItensPedidoVenda(int cdFilial, int cdPed) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT IT.CD_PROD, ");
			sql.append("       EST_PROD.DS_PROD, ");
			sql.append("       IT.QT_IT, ");
			sql.append("       ISNULL(EST_PED_VD_CONF_CPL.QT_IT_CHECK, 0) AS QT_IT_CHECK, ");
			sql.append("       (SELECT TOP 1 CD_BARRA ");
			sql.append("        FROM   EST_PROD_CD_BARRA ");
			sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = IT.CD_EMP ");
			sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = IT.CD_PROD) AS CD_BARRA ");
			// Items are summed per product first. An order listing product 7 twice, with 3 and 2
			// units, yields one line of 5 before the other tables are joined.
			sql.append("FROM   (SELECT CD_EMP, CD_FILIAL, CD_PED, CD_PROD, SUM(QT_IT) AS QT_IT ");
			sql.append("        FROM   EST_PED_VD_IT ");
			sql.append("        WHERE  CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ? ");
			sql.append("        GROUP  BY CD_EMP, CD_FILIAL, CD_PED, CD_PROD) IT ");
			sql.append("       INNER JOIN EST_PROD ");
			sql.append("               ON IT.CD_EMP = EST_PROD.CD_EMP ");
			sql.append("                  AND IT.CD_PROD = EST_PROD.CD_PROD ");
			// The left join keeps items that were never checked, and ISNULL gives them QT_IT_CHECK
			// 0.
			sql.append("       LEFT OUTER JOIN EST_PED_VD_CONF_CPL ");
			sql.append("                    ON IT.CD_EMP = EST_PED_VD_CONF_CPL.CD_EMP ");
			sql.append("                       AND IT.CD_FILIAL = EST_PED_VD_CONF_CPL.CD_FILIAL ");
			sql.append("                       AND IT.CD_PED = EST_PED_VD_CONF_CPL.CD_PED ");
			sql.append("                       AND IT.CD_PROD = EST_PED_VD_CONF_CPL.CD_PROD ");
			sql.append("ORDER  BY EST_PROD.DS_PROD ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, cdFilial);
			pstmt.setInt(3, cdPed);
			resultSet = pstmt.executeQuery();
			List<CheckOutItem> itens = new ArrayList<CheckOutItem>();
			while (resultSet.next()) {
				CheckOutItem item = new CheckOutItem();
				item.setCdEmp(1);
				item.setCdFilial(cdFilial);
				// As in addProdutosCheckOut, cdCtr carries the order code.
				item.setCdCtr(cdPed);
				item.setCdProd(resultSet.getInt("CD_PROD"));
				item.setDsProd(resultSet.getString("DS_PROD"));
				item.setQtProd(resultSet.getInt("QT_IT"));
				item.setCheckIn(resultSet.getDouble("QT_IT_CHECK"));
				item.setCdBarra(resultSet.getString("CD_BARRA") == null ? "" : resultSet.getString("CD_BARRA"));
				itens.add(item);
			}
			for (CheckOutItem item : itens) {
				// One bar code query per product line, run after the item cursor is fully read.
				item.setProdutoCdBarra(this.getProdutoCdBarra(item.getCdProd()));
			}
			return itens;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar itens do pedido de venda " + cdPed, ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Pre-invoices waiting for check-out: sales orders of the company made from a resupply
	 * (EST_PROD_TRANSF_PED_VD) with status 0 and no outgoing note yet, by branch and order.
	 * cdCtr holds the order code, origRessup the resupply, destinatario the receiving branch and
	 * preConf 1 when some item was already checked.
	 */
	public List<CheckOutItem> getPreFaturasPendentes(int cdEmp) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT EST_PED_VD.CD_EMP, ");
			sql.append("       EST_PED_VD.CD_FILIAL, ");
			sql.append("       EST_PED_VD.CD_PED, ");
			sql.append("       EST_PED_VD.DT_EMI_PED, ");
			sql.append("       EST_PED_VD.STS_PED, ");
			sql.append("       EST_PED_VD.VLR_TOT_PED, ");
			sql.append("       EST_PROD_TRANSF_PED_VD.CD_CTR, ");
			sql.append("       PRC_FILIAL.NM_FANT, ");
			// PRE_CONF is 1 as soon as any conference row exists for the order, whatever its
			// quantity, and 0 otherwise.
			sql.append("       CASE WHEN EXISTS (SELECT 1 FROM EST_PED_VD_CONF_CPL ");
			sql.append("                         WHERE EST_PED_VD_CONF_CPL.CD_EMP = EST_PED_VD.CD_EMP ");
			sql.append("                           AND EST_PED_VD_CONF_CPL.CD_FILIAL = EST_PED_VD.CD_FILIAL ");
			sql.append("                           AND EST_PED_VD_CONF_CPL.CD_PED = EST_PED_VD.CD_PED) ");
			sql.append("            THEN 1 ELSE 0 END AS PRE_CONF ");
			sql.append("FROM   EST_PED_VD ");
			// The inner join limits results to orders linked to a resupply. An order linked to
			// several resupplies appears once per link.
			sql.append("       INNER JOIN EST_PROD_TRANSF_PED_VD ");
			sql.append("               ON EST_PED_VD.CD_EMP = EST_PROD_TRANSF_PED_VD.CD_EMP ");
			sql.append("                  AND EST_PED_VD.CD_FILIAL = EST_PROD_TRANSF_PED_VD.CD_FILIAL ");
			sql.append("                  AND EST_PED_VD.CD_PED = EST_PROD_TRANSF_PED_VD.CD_PED ");
			// EST_PROD_TRANSF and PRC_FILIAL are left joins, so a missing resupply header or
			// branch leaves NM_FANT null and destinatario null, but the order is still listed.
			sql.append("       LEFT OUTER JOIN EST_PROD_TRANSF ");
			sql.append("                    ON EST_PROD_TRANSF_PED_VD.CD_EMP = EST_PROD_TRANSF.CD_EMP ");
			sql.append("                       AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_PROD_TRANSF.CD_FILIAL ");
			sql.append("                       AND EST_PROD_TRANSF_PED_VD.CD_CTR = EST_PROD_TRANSF.CD_CTR ");
			sql.append("       LEFT OUTER JOIN PRC_FILIAL ");
			sql.append("                    ON EST_PROD_TRANSF.CD_EMP = PRC_FILIAL.CD_EMP ");
			sql.append("                       AND EST_PROD_TRANSF.CD_FIL_DEST = PRC_FILIAL.CD_FILIAL ");
			sql.append("       LEFT OUTER JOIN EST_NF_SAI_PED_VD ");
			sql.append("                    ON EST_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
			sql.append("                       AND EST_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
			sql.append("                       AND EST_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
			sql.append("WHERE  EST_PED_VD.CD_EMP = ? ");
			sql.append("       AND EST_PED_VD.STS_PED = 0 ");
			// CD_PED IS NULL after the left join keeps only orders that have no outgoing note yet.
			sql.append("       AND EST_NF_SAI_PED_VD.CD_PED IS NULL ");
			sql.append("ORDER  BY EST_PED_VD.CD_FILIAL, EST_PED_VD.CD_PED ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdEmp);
			resultSet = pstmt.executeQuery();
			List<CheckOutItem> preFaturas = new ArrayList<CheckOutItem>();
			while (resultSet.next()) {
				CheckOutItem preFatura = new CheckOutItem();
				preFatura.setCdEmp(resultSet.getInt("CD_EMP"));
				preFatura.setCdFilial(resultSet.getInt("CD_FILIAL"));
				// cdCtr carries the order code CD_PED, the convention addProdutosCheckOut and
				// getItensPedidoVenda also use.
				preFatura.setCdCtr(resultSet.getInt("CD_PED"));
				preFatura.setDtEmiPed(resultSet.getDate("DT_EMI_PED"));
				preFatura.setStsPedido(resultSet.getInt("STS_PED"));
				preFatura.setVlrTotPreFatura(resultSet.getDouble("VLR_TOT_PED"));
				// origRessup holds the resupply number as text; CD_CTR is never null here because
				// of the inner join.
				preFatura.setOrigRessup(String.valueOf(resultSet.getInt("CD_CTR")));
				preFatura.setDestinatario(resultSet.getString("NM_FANT"));
				preFatura.setPreConf(resultSet.getInt("PRE_CONF"));
				preFaturas.add(preFatura);
			}
			return preFaturas;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar pré-faturas pendentes", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Loads a delivery minuta for receiving branch cdFilial: one PendenciaEntrada per resupply in
	 * the minuta, each with its sealed volumes and their check-in state. The joins run from minuta
	 * to resupply sales orders, outgoing notes, note pendencies filtered on the destination, seals
	 * and resupply header. A resupply missing any of those links is left out.
	 */
	public List<PendenciaEntrada> buscaNotaTransfMinuta(int minuta, int cdFilial) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			
			CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
			// The controlled-product check runs when CHECAR_MINUTA_PRODUTO_CONTROLADO is "0" or
			// absent, since "0" is also the default passed; any other value skips it.
			boolean buscarControlado = cpa.getParamEmpresa(1, "CHECAR_MINUTA_PRODUTO_CONTROLADO", "0").equals("0");
			

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT MINUTA.CD_EMP, ");
			sql.append("       MINUTA.CD_FILIAL, ");
			sql.append("       MINUTA.CD_CTR_MINUTA, ");
			sql.append("       MINUTA.CD_CTR                  RESSUP, ");
			sql.append("       LACRE.CD_CTR, ");
			sql.append("       NF_SAI.CD_NF_SERIE, ");
			sql.append("       NF_SAI.CD_FILIAL               AS CD_FILIAL_ORIG, ");
			sql.append("       PEND.CD_FILIAL_DEST, ");
			sql.append("       NF_SAI.RZ_DESTINATARIO, ");
			sql.append("       NF_SAI.RZ_EMITENTE, ");
			sql.append("       ISNULL(LACRE.TP_VOLUME, 0)     AS TP_VOLUME, ");
			sql.append("       LACRE.NR_VOLUME, ");
			sql.append("       LACRE.NR_LACRE, ");
			sql.append("       LACRE.CD_LACRE, ");
			// CHECKIN holds the resupply code when the volume has a temporary check-in row and 0
			// otherwise. VALIDOU does the same for the final check-in table, which is matched on
			// seal without the volume number.
			sql.append("       ISNULL(CHECKIN_TEMP.CD_CTR, 0) AS CHECKIN, ");
			sql.append("       ISNULL(CHECKIN.CD_CTR, 0)      AS VALIDOU, ");
			sql.append("       'SIM'                          AS ORIG_RESSUP, ");
			sql.append("       EST_PROD_TRANSF.TP_TRANSF ");
			sql.append("FROM   EST_PROD_TRANSF_MINUTA_ENTREGA_CPL MINUTA ");
			sql.append("       INNER JOIN EST_PROD_TRANSF_PED_VD TRANSF_PED ");
			sql.append("               ON TRANSF_PED.CD_EMP = MINUTA.CD_EMP ");
			sql.append("                  AND TRANSF_PED.CD_FILIAL = MINUTA.CD_FILIAL ");
			sql.append("                  AND TRANSF_PED.CD_CTR = MINUTA.CD_CTR ");
			sql.append("       INNER JOIN EST_NF_SAI_PED_VD PED_NF_SAI ");
			sql.append("               ON TRANSF_PED.CD_EMP = PED_NF_SAI.CD_EMP ");
			sql.append("                  AND TRANSF_PED.CD_FILIAL = PED_NF_SAI.CD_FILIAL ");
			sql.append("                  AND TRANSF_PED.CD_PED = PED_NF_SAI.CD_PED ");
			sql.append("       INNER JOIN EST_NF_SAI NF_SAI ");
			sql.append("               ON PED_NF_SAI.CD_EMP = NF_SAI.CD_EMP ");
			sql.append("                  AND PED_NF_SAI.CD_FILIAL = NF_SAI.CD_FILIAL ");
			sql.append("                  AND PED_NF_SAI.CD_NF = NF_SAI.CD_NF ");
			sql.append("       INNER JOIN EST_NF_SAI_PENDENCIA PEND ");
			sql.append("               ON NF_SAI.CD_EMP = PEND.CD_EMP ");
			sql.append("                  AND NF_SAI.CD_FILIAL = PEND.CD_FILIAL ");
			sql.append("                  AND NF_SAI.CD_NF = PEND.CD_NF ");
			sql.append("       INNER JOIN EST_PROD_TRANSF_LACRE LACRE ");
			sql.append("               ON TRANSF_PED.CD_EMP = LACRE.CD_EMP ");
			sql.append("                  AND TRANSF_PED.CD_FILIAL = LACRE.CD_FILIAL ");
			sql.append("                  AND TRANSF_PED.CD_CTR = LACRE.CD_CTR ");
			sql.append("        INNER JOIN EST_PROD_TRANSF ");
			sql.append("                 ON LACRE.CD_EMP = EST_PROD_TRANSF.CD_EMP ");
			sql.append("                 AND LACRE.CD_FILIAL = EST_PROD_TRANSF.CD_FILIAL ");
			sql.append("                 AND LACRE.CD_CTR = EST_PROD_TRANSF.CD_CTR ");
			sql.append("       LEFT JOIN EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA_TMP CHECKIN_TEMP ");
			sql.append("              ON LACRE.CD_LACRE = CHECKIN_TEMP.CD_LACRE ");
			sql.append("                 AND LACRE.CD_CTR = CHECKIN_TEMP.CD_CTR ");
			sql.append("                 AND LACRE.CD_EMP = CHECKIN_TEMP.CD_EMP ");
			sql.append("                 AND LACRE.NR_VOLUME = CHECKIN_TEMP.NR_VOLUME ");
			sql.append("                 AND LACRE.CD_FILIAL = CHECKIN_TEMP.CD_FILIAL ");
			sql.append("       LEFT JOIN EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA CHECKIN ");
			sql.append("              ON LACRE.CD_LACRE = CHECKIN.CD_LACRE ");
			sql.append("                 AND LACRE.CD_CTR = CHECKIN.CD_CTR ");
			sql.append("                 AND LACRE.CD_EMP = CHECKIN.CD_EMP ");
			sql.append("                 AND LACRE.CD_FILIAL = CHECKIN.CD_FILIAL ");
			sql.append("WHERE  MINUTA.CD_EMP = 1 ");
			sql.append("       AND PEND.CD_FILIAL_DEST = ? ");
			sql.append("       AND MINUTA.CD_CTR_MINUTA = ? ");
			// The GROUP BY lists every selected column, so it only removes duplicate rows that
			// arise when a resupply has several orders, notes or pendencies.
			sql.append("GROUP  BY MINUTA.CD_EMP, ");
			sql.append("          MINUTA.CD_FILIAL, ");
			sql.append("          MINUTA.CD_CTR_MINUTA, ");
			sql.append("          MINUTA.CD_CTR, ");
			sql.append("          NF_SAI.CD_NF_SERIE, ");
			sql.append("          NF_SAI.CD_FILIAL, ");
			sql.append("          PEND.CD_FILIAL_DEST, ");
			sql.append("          NF_SAI.RZ_DESTINATARIO, ");
			sql.append("          NF_SAI.RZ_EMITENTE, ");
			sql.append("          LACRE.TP_VOLUME, ");
			sql.append("          LACRE.NR_VOLUME, ");
			sql.append("          LACRE.NR_LACRE, ");
			sql.append("          LACRE.CD_LACRE, ");
			sql.append("          LACRE.CD_CTR, ");
			sql.append("          CHECKIN_TEMP.CD_CTR, ");
			sql.append("          CHECKIN.CD_CTR, EST_PROD_TRANSF.TP_TRANSF ");

			pstmt = connection.prepareStatement(sql.toString());
			 // Binding follows the WHERE clause: destination branch first, then minuta code.
			 pstmt.setInt(1, cdFilial);
			 pstmt.setInt(2, minuta);
			resultSet = pstmt.executeQuery();

			// Rows are mapped first; verificaControlado then attaches item lists to the volumes
			// already built.
			List<PendenciaEntrada> pendenciaEntradas = setObjetoNotaTransfMinuta(resultSet);
			if(buscarControlado)
				verificaControlado(pendenciaEntradas);
			
			return pendenciaEntradas;
			
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar dados da nota fiscal!", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}
	
	/**
	 * Lists the minutas with something still to receive at cdFilial. A minuta qualifies when at
	 * least one of its resupplies has an invoiced note pending for that branch with no row in
	 * EST_NF_SAI_CHECKIN_ENTRADA. Returns one line per minuta and origin branch name.
	 */
	public List<CheckInLacreLista> buscaNotaTransfMinutaPendentes(int cdFilial) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT MINUTA.CD_CTR_MINUTA, ");
			sql.append("       PRC_FILIAL.NM_FANT     AS ORIGEM, ");
			// QTD_VOLUME counts seal rows across all of the minuta's resupplies, not distinct
			// volume numbers; two seal rows on one volume count as 2.
			sql.append("       Count(LACRE.NR_VOLUME) AS QTD_VOLUME ");
			sql.append("FROM   EST_PROD_TRANSF_MINUTA_ENTREGA_CPL MINUTA ");
			sql.append("       INNER JOIN PRC_FILIAL ");
			sql.append("               ON MINUTA.CD_EMP = PRC_FILIAL.CD_EMP ");
			sql.append("                  AND MINUTA.CD_FILIAL = PRC_FILIAL.CD_FILIAL ");
			sql.append("       INNER JOIN EST_PROD_TRANSF_LACRE LACRE ");
			sql.append("               ON MINUTA.CD_EMP = LACRE.CD_EMP ");
			sql.append("                  AND MINUTA.CD_FILIAL = LACRE.CD_FILIAL ");
			sql.append("                  AND MINUTA.CD_CTR = LACRE.CD_CTR ");
			sql.append("WHERE  EXISTS (SELECT CD_CTR ");
			sql.append("               FROM   EST_PROD_TRANSF_PED_VD TRANSF_PED ");
			sql.append("                      INNER JOIN EST_NF_SAI_PED_VD PED_NF_SAI ");
			sql.append("                              ON TRANSF_PED.CD_EMP = PED_NF_SAI.CD_EMP ");
			sql.append("                                 AND TRANSF_PED.CD_FILIAL = PED_NF_SAI.CD_FILIAL ");
			sql.append("                                 AND TRANSF_PED.CD_PED = PED_NF_SAI.CD_PED ");
			sql.append("                      INNER JOIN EST_NF_SAI_PENDENCIA PEND ");
			sql.append("                              ON PED_NF_SAI.CD_EMP = PEND.CD_EMP ");
			sql.append("                                 AND PED_NF_SAI.CD_FILIAL = PEND.CD_FILIAL ");
			sql.append("                                 AND PED_NF_SAI.CD_NF = PEND.CD_NF ");
			sql.append("\t\t      LEFT JOIN EST_NF_SAI_CHECKIN_ENTRADA CHECKIN_ENTRADA ");
			sql.append("\t\t\t      ON PED_NF_SAI.CD_EMP = CHECKIN_ENTRADA.CD_EMP ");
			sql.append("                                 AND PED_NF_SAI.CD_FILIAL = CHECKIN_ENTRADA.CD_FILIAL ");
			sql.append("                                 AND PED_NF_SAI.CD_NF = CHECKIN_ENTRADA.CD_NF ");
			sql.append("               WHERE  TRANSF_PED.CD_EMP = MINUTA.CD_EMP ");
			sql.append("                      AND TRANSF_PED.CD_FILIAL = MINUTA.CD_FILIAL ");
			sql.append("                      AND TRANSF_PED.CD_CTR = MINUTA.CD_CTR ");
			sql.append("                      AND PEND.CD_EMP = 1 ");
			// CHECKIN_ENTRADA.CD_NF IS NULL after the left join keeps notes that have no check-in
			// entry yet.
			sql.append("                      AND CHECKIN_ENTRADA.CD_NF IS NULL ");
			sql.append("                      AND PEND.CD_FILIAL_DEST = ?) ");
			sql.append("GROUP  BY MINUTA.CD_CTR_MINUTA, ");
			sql.append("          PRC_FILIAL.NM_FANT");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdFilial);
			resultSet = pstmt.executeQuery();

			return setObjetoNotaTransfMinutaPendente(resultSet);

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar dados da nota fiscal!", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}
	
	/**
	 * Lists resupply, volume and printed note number for each seal of a minuta pending at
	 * cdFilial, sorted by resupply. Each combination is its own row, so a resupply with 3 seals
	 * and one note gives 3 rows.
	 */
	public List<Ressuprimento> buscaNotaTransfMinutaPendentesRessuprimento(int cdFilial,int cdMinuta) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT  MINUTA.CD_CTR AS RESSUPRIMENTO ,LACRE.NR_VOLUME, NF_SAI.NF_NF AS NR_NF ");
			sql.append("FROM   EST_PROD_TRANSF_MINUTA_ENTREGA_CPL MINUTA ");
			sql.append("       INNER JOIN EST_PROD_TRANSF_PED_VD TRANSF_PED ");
			sql.append("               ON TRANSF_PED.CD_EMP = MINUTA.CD_EMP ");
			sql.append("                  AND TRANSF_PED.CD_FILIAL = MINUTA.CD_FILIAL ");
			sql.append("                  AND TRANSF_PED.CD_CTR = MINUTA.CD_CTR ");
			sql.append("       INNER JOIN EST_NF_SAI_PED_VD PED_NF_SAI ");
			sql.append("               ON TRANSF_PED.CD_EMP = PED_NF_SAI.CD_EMP ");
			sql.append("                  AND TRANSF_PED.CD_FILIAL = PED_NF_SAI.CD_FILIAL ");
			sql.append("                  AND TRANSF_PED.CD_PED = PED_NF_SAI.CD_PED ");
			sql.append("       INNER JOIN EST_NF_SAI NF_SAI ");
			sql.append("               ON PED_NF_SAI.CD_EMP = NF_SAI.CD_EMP ");
			sql.append("                  AND PED_NF_SAI.CD_FILIAL = NF_SAI.CD_FILIAL ");
			sql.append("                  AND PED_NF_SAI.CD_NF = NF_SAI.CD_NF ");
			sql.append("       INNER JOIN EST_NF_SAI_PENDENCIA PEND ");
			sql.append("               ON NF_SAI.CD_EMP = PEND.CD_EMP ");
			sql.append("                  AND NF_SAI.CD_FILIAL = PEND.CD_FILIAL ");
			sql.append("                  AND NF_SAI.CD_NF = PEND.CD_NF ");
			sql.append("       INNER JOIN EST_PROD_TRANSF_LACRE LACRE ");
			sql.append("               ON TRANSF_PED.CD_EMP = LACRE.CD_EMP ");
			sql.append("                  AND TRANSF_PED.CD_FILIAL = LACRE.CD_FILIAL ");
			sql.append("                  AND TRANSF_PED.CD_CTR = LACRE.CD_CTR ");
			sql.append("WHERE  MINUTA.CD_EMP = 1 ");
			sql.append("       AND PEND.CD_FILIAL_DEST = ? ");
			sql.append("\t   AND MINUTA.CD_CTR_MINUTA = ? ");
			sql.append("ORDER BY MINUTA.CD_CTR");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdFilial);
			pstmt.setInt(2, cdMinuta);
			resultSet = pstmt.executeQuery();

			return setObjetoNotaTransfMinutaPendenteRessuprimento(resultSet);

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar dados da nota fiscal!", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}
	
	/**
	 * Groups the minuta rows by resupply. The probe holds only cdCtr, and contains/indexOf find an
	 * earlier entry through PendenciaEntrada's equals. The first row of a resupply sets its
	 * origin, issuer name, series, validation flag and type, and later rows only add volumes.
	 * Example: rows (R10, vol 1), (R10, vol 2), (R11, vol 1) give two entries, R10 with two
	 * volumes.
	 */
	private List<PendenciaEntrada> setObjetoNotaTransfMinuta(ResultSet rs) throws SQLException, RetornoException {
	    List<PendenciaEntrada> pendencias = new ArrayList<PendenciaEntrada>();

	    while (rs.next()) {
	        PendenciaEntrada p = new PendenciaEntrada();
	        p.setCdCtr(rs.getInt("RESSUP"));
	        if(!pendencias.contains(p)) {
	        	p.setCdFilialOrg(rs.getInt("CD_FILIAL_ORIG"));
				p.setNmFantOrig(rs.getString("RZ_EMITENTE"));
				p.getSerieNotaFiscal().setCdNfSerie(rs.getInt("CD_NF_SERIE"));
				// VALIDOU is a number read with getBoolean; a value of 0, meaning no final
				// check-in row, reads as false.
				p.setValidou(rs.getBoolean("VALIDOU"));
				p.setTipoRessuprimento(ETipoRessuprimento.fromCode(rs.getInt("TP_TRANSF")));
				
	            pendencias.add(p);
	        } else {
	        	p = pendencias.get(pendencias.indexOf(p));
	        }
	        // Each row becomes its own Volume under the resupply, carrying the origin branch and
	        // resupply. Later calls such as confereCheckInTempVolume can then be keyed from the
	        // volume alone.
	        Volume volume = new Volume();
	        volume.setCdFilialOrig(p.getCdFilialOrg());
	        volume.setCdCtr(p.getCdCtr());
	        volume.setNumeroVolume(rs.getInt("NR_VOLUME"));
	        // checkInVolume is false when CHECKIN is 0, meaning no temporary check-in row matched
	        // this seal and volume.
	        volume.setCheckInVolume(rs.getBoolean("CHECKIN"));
	        volume.setTipoVolume(rs.getInt("TP_VOLUME"));
	        volume.setNumeroLacre(rs.getString("NR_LACRE"));
	        volume.setCodigoLacre(rs.getInt("CD_LACRE"));
	        p.addVolume(volume);
	    }

	    return pendencias;
	}

	/**
	 * True when the temporary check-in table already holds this volume. The key is company 1 plus
	 * seal code, volume number, origin branch and resupply, all taken from v.
	 */
	public boolean confereCheckInTempVolume(Volume v) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();

			sql.append(" SELECT * FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA_TMP WHERE CD_EMP = ? AND CD_LACRE = ? AND NR_VOLUME = ? ");
			sql.append(" AND CD_FILIAL = ? AND CD_CTR = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, v.getCodigoLacre());
			pstmt.setInt(3, v.getNumeroVolume());
			pstmt.setInt(4, v.getCdFilialOrig());
			pstmt.setInt(5, v.getCdCtr());
			resultSet = pstmt.executeQuery();
			
			return resultSet.next();

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar dados da nota fiscal!",
					ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}		
	}
	
	/**
	 * Writes the temporary check-in row with the same five key values that
	 * confereCheckInTempVolume matches. After this, buscaNotaTransfMinuta reports the volume's
	 * CHECKIN as set.
	 */
	public boolean addCheckInTempVolume(Volume v) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA_TMP ");
			sql.append("            (CD_EMP, CD_FILIAL, CD_CTR, NR_VOLUME, CD_LACRE) ");
			sql.append("VALUES      (?, ?, ?, ?, ?) ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, v.getCdFilialOrig());
			pstmt.setInt(3, v.getCdCtr());
			pstmt.setInt(4, v.getNumeroVolume());
			pstmt.setInt(5, v.getCodigoLacre());
			pstmt.execute();

			Resultado resultado = new Resultado();

			resultado.setSucesso(true);

			return resultado.getSucesso();
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao salvar o volume " + v.getNumeroVolume(), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Matches on filial, resupply (CD_CTR), product, seal code and volume number.
	 */
	public void DeleteProdutosCheckInVolume(Volume v, CheckOutItem chk) throws RetornoException {
		     PreparedStatement pstmt = null;
		     ResultSet resultSet = null;
		     try {
		         Connection connection = this.conexao.getConexaoPrincipal();
		         StringBuilder sql = new StringBuilder();
		         // Branch, seal and volume come from v, while product and resupply come from chk,
		         // matching the columns addProdutosCheckInVolume writes.
		         sql.append(" DELETE FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA WHERE CD_EMP = 1 ");
		         sql.append(" AND CD_FILIAL = ? AND CD_PROD = ? AND CD_LACRE=? AND NR_VOLUME=? AND CD_CTR=?");
		         pstmt = connection.prepareStatement(sql.toString());
		         pstmt.setInt(1, v.getCdFilialOrig());
		         pstmt.setInt(2, chk.getCdProd());
		         pstmt.setInt(3, v.getCodigoLacre());
		         pstmt.setInt(4, v.getNumeroVolume());
		         pstmt.setInt(5, chk.getCdCtr());
		         pstmt.execute();
		     }
		     catch (SQLException ex) {
		         throw new RetornoException("Erro ao salvar o pruduto " + chk.getDsProd(), ex);
		     }
		     finally {
		         super.fecharCursores(resultSet, pstmt);
		     }
		 }
		 
		 /**
		  * Saves the counted quantity of one product in one sealed volume. Once such a row exists
		  * for that product, volume and seal, getProdutosChekInMinuta uses this count instead of
		  * the whole volume quantity.
		  */
		 public boolean addProdutosCheckInVolume(Volume v, CheckOutItem chk) throws RetornoException {
		     PreparedStatement pstmt = null;
		     ResultSet resultSet = null;
		     try {
		         Connection connection = this.conexao.getConexaoPrincipal();
		         StringBuilder sql = new StringBuilder();
		         sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA ");
		         sql.append("            (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE ) ");
		         // Company is written as the literal 1 in the VALUES list, so only six parameters
		         // are bound, starting with the volume's branch.
		         sql.append("VALUES      (1, ?, ?, ?, ?, ?, ?) ");
		         pstmt = connection.prepareStatement(sql.toString());
		         pstmt.setInt(1, v.getCdFilialOrig());
		         pstmt.setInt(2, chk.getCdCtr());
		         pstmt.setInt(3, chk.getCdProd());
		         pstmt.setDouble(4, chk.getCheckIn());
		         pstmt.setInt(5, v.getNumeroVolume());
		         pstmt.setInt(6, v.getCodigoLacre());
		         pstmt.execute();
		         Resultado resultado = new Resultado();
		         resultado.setSucesso(true);
		         return resultado.getSucesso();
		     }
		     catch (SQLException ex) {
		         throw new RetornoException("Erro ao salvar o pruduto " + chk.getDsProd(), ex);
		     }
		     finally {
		         super.fecharCursores(resultSet, pstmt);
		     }
		 }
		 
		 /**
		  * Returns one more than the largest CD_CTR in the item check-in table across all
		  * companies and branches. An empty table gives 1, since COALESCE turns the null MAX into
		  * 0, and a highest value of 7 gives 8. A SQLException yields 0 rather than an exception.
		  */
		 public int nextCodItem() throws RetornoException {
			 PreparedStatement pstmt = null;
		     ResultSet resultSet = null;
		     try {
		         final Connection connection = this.conexao.getConexaoPrincipal();
		         final StringBuffer sql = new StringBuffer();
		         sql.append(" SELECT coalesce( Max(CD_CTR), 0) + 1 as ultcod FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA ");
		         pstmt = connection.prepareStatement(sql.toString());
		         resultSet = pstmt.executeQuery();
		         final int cod = resultSet.next() ? resultSet.getInt("ultcod") : 1;
		         return cod;
		     }
		     catch (SQLException e) {
		         return 0;
		     }
		     finally {
		         super.fecharCursores(resultSet, pstmt);
		     }
		}
		 
		
		/**
		 * Applies a counted resupply back to its order. It first stamps user and time on the
		 * header, then overwrites each item's QT_AT with its counted quantity. The two updates are
		 * separate statements, so the header change stays even if the item batch then fails.
		 */
		public void alterarPedidoRessuprimento(PendenciaEntrada entrada) throws RetornoException {
			this.alterarPedido(entrada);
			this.alterarPedidoProdutos(entrada);
		}
		
		private void alterarPedido(PendenciaEntrada entrada) throws RetornoException {
	        PreparedStatement pstmt = null;
	        try {
	            Connection connection = this.conexao.getConexaoPrincipal();
	            StringBuffer sql = new StringBuffer();
	            // Records the user from getCdUsu and the database clock in DT_ULT_ATU for the
	            // resupply key; an update that matches no row is not an error.
	            sql.append("UPDATE EST_PROD_TRANSF SET ");
	            sql.append("CD_USU = ?, ");
	            sql.append("DT_ULT_ATU = GETDATE() ");
	            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? ");
	            pstmt = connection.prepareStatement(sql.toString());
	            pstmt.setInt(1, entrada.getCdUsu());
	            pstmt.setInt(2, 1);
	            pstmt.setInt(3, entrada.getCdFilialOrg());
	            pstmt.setInt(4, entrada.getCdCtr());
	            pstmt.executeUpdate();
	        }catch(RetornoException ex) {
	                throw new RetornoException(ex);
	        }
	        catch (SQLException ex) {
	                throw new RetornoException(ex);
	        }
	        finally {
	            // No result set is opened here, so only the statement is passed for closing.
	            super.fecharCursores(null, pstmt);
	        }
		}
		
		/**
		 * Runs one batched UPDATE per item of getCheckOutItens, keyed by the entry's branch and
		 * resupply plus the item's product. Example: an item with QT_AT 10 counted as 8 gets QT_AT
		 * 8. A count of 0 sets QT_AT to 0, which drops the item from getPedidoRessuprimento, since
		 * that query requires QT_AT > 0.
		 */
		private void alterarPedidoProdutos(PendenciaEntrada entrada) throws RetornoException {
	        PreparedStatement pstmt = null;
	        try {
	            Connection connection = this.conexao.getConexaoPrincipal();
	            StringBuffer sql = new StringBuffer();
	            sql.append("UPDATE EST_PROD_TRANSF_IT SET ");
	            sql.append("QT_AT = ? ");
	            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_PROD = ? ");
	            pstmt = connection.prepareStatement(sql.toString());
	            // Branch and resupply are read once from the entry and bound again on every row,
	            // since only the quantity and product change per item.
	            int cdCtr = entrada.getCdCtr();
				int cdFilial = entrada.getCdFilialOrg();
	            for(CheckOutItem itens :entrada.getCheckOutItens()){
		            pstmt.setDouble(1, itens.getCheckIn());
		            pstmt.setInt(2, 1);
		            pstmt.setInt(3, cdFilial);
		            pstmt.setInt(4, cdCtr);
		            pstmt.setInt(5, itens.getCdProd());
		            pstmt.addBatch();
	            }
	            // All updates go to the database in one batch; an empty item list runs an empty
	            // batch and changes nothing.
	            pstmt.executeBatch();
	        }catch(RetornoException ex) {
	                throw new RetornoException(ex);
	        }
	        catch (SQLException ex) {
	                throw new RetornoException(ex);
	        }
	        finally {
	            super.fecharCursores(null, pstmt);
	        }
		}
		
		/**
		 * Inserts a conference phase for the resupply and returns its code. CD_CTR_FASES is
		 * written as 0, and the key returned by getGeneratedKeys is taken as the phase code and
		 * stored on entrada. cadastrarRessuprimento reads it from there, so it has to run after
		 * this call.
		 */
		public int cadastrarFases(PendenciaEntrada entrada) throws RetornoException {
			PreparedStatement pstmt = null;
			try {
				Connection connection = this.conexao.getConexaoPrincipal();
				StringBuffer sql = new StringBuffer();
				sql.append("INSERT INTO EST_PROD_TRANSF_CONF_FASES ");
				sql.append("(CD_EMP, CD_CTR_FASES, CD_FILIAL, CD_CTR, CD_USU, DT_CONF_FASES, HR_INI, HR_FIM) ");
				sql.append("VALUES (?,0,?,?,?, GETDATE(),?,GETDATE()) ");
				// The second argument 1 is the value of Statement.RETURN_GENERATED_KEYS, which
				// makes getGeneratedKeys available after the insert.
				pstmt = connection.prepareStatement(sql.toString(), 1);
				pstmt.setInt(1, 1);
				pstmt.setInt(2, entrada.getCdFilialOrg());
				pstmt.setInt(3, entrada.getCdCtr());
				pstmt.setInt(4, entrada.getCdUsu());
				// HR_INI is the start time from getDtIni converted by toTimestamp; DT_CONF_FASES
				// and HR_FIM take the database time at insert.
				pstmt.setTimestamp(5, super.toTimestamp(entrada.getDtIni()));
				pstmt.executeUpdate();
				final ResultSet rsKeys = pstmt.getGeneratedKeys();
                // next() is not checked. An insert that returns no key makes getInt throw, and
                // that SQLException becomes RetornoException.
                rsKeys.next();
                final int cdCtrFases = rsKeys.getInt(1);
                entrada.setCdCtrFases(cdCtrFases);
                return entrada.getCdCtrFases();
			}
			catch (RetornoException ex) {
				throw new RetornoException(ex);
			}
			catch (SQLException ex2) {
				throw new RetornoException(ex2);
			}
			finally {
				super.fecharCursores(null, pstmt);
			}
		}
		
/**
 * Writes the conference record for a phase, using getCdCtrFases as CD_CONTROLE while CD_CTR_FASES
 * itself is written as 0. The link is whatever getCdCtrFases holds at call time, so cadastrarFases
 * must fill it first.
 */
public void cadastrarRessuprimento(PendenciaEntrada entrada) throws RetornoException {
			
		    PreparedStatement pstmt = null;
		    try {
		        Connection connection = this.conexao.getConexaoPrincipal();
		        StringBuffer sql = new StringBuffer();
		        sql.append("INSERT INTO EST_PROD_TRANSF_CONF ");
		        sql.append("(CD_EMP, CD_CTR_FASES,CD_CONTROLE,CD_USU, DT_CONF, HR_INI, HR_FIM) ");
		        sql.append("VALUES (?,0,?,?,GETDATE(),?,GETDATE()) ");
		        pstmt = connection.prepareStatement(sql.toString());
		        pstmt.setInt(1,  1);
		        pstmt.setInt(2, entrada.getCdCtrFases());
		        pstmt.setInt(3, entrada.getCdUsu());
		        // HR_INI again comes from getDtIni, while DT_CONF and HR_FIM use the database
		        // time.
		        pstmt.setTimestamp(4, super.toTimestamp(entrada.getDtIni()));
		        pstmt.execute();
		    }
		    catch (RepositorioException ex) {
		        throw new RetornoException(ex);
		    }
		    catch (SQLException ex2) {
		        throw new RetornoException(ex2);
		    }
		    finally {
		        super.fecharCursores(null, pstmt);
		    }
		}


/**
 * Sets the resupply's check-out flag to 0 and STS_TRANSF to 3 for the origin branch and resupply;
 * getPedidoRessuprimento later reports that status in stsTransf.
 */
public void liberarPedido(PendenciaEntrada entrada) throws RetornoException {
	PreparedStatement pstmt = null;
	try {
		Connection connection = this.conexao.getConexaoPrincipal();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE EST_PROD_TRANSF SET ");
		sql.append("FLAG_CHECKOUT_INICIADO = 0, STS_TRANSF = 3 ");
		sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? ");
		pstmt = connection.prepareStatement(sql.toString());
		pstmt.setInt(1, 1);
		pstmt.setInt(2, entrada.getCdFilialOrg());
		pstmt.setInt(3, entrada.getCdCtr());
		pstmt.executeUpdate();
	}
	catch (RepositorioException ex) {
		throw new RetornoException(ex);
	}
	catch (SQLException ex2) {
		throw new RetornoException(ex2);
	}
	finally {
		super.fecharCursores(null, pstmt);
	}
}
/**
 * Stores getQuantidadeTotalVolume as the resupply's volume count. isQtdeVolumeSalva treats any
 * count above 0 as saved, so storing 0 reads back as not saved.
 */
public void gravarQtdeVolume(PendenciaEntrada ressuprimento) throws RetornoException {
    PreparedStatement pstmt = null;
    try {
        Connection connection = this.conexao.getConexaoPrincipal();
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE EST_PROD_TRANSF SET ");
        sql.append("QTDE_VOLUMES = ? ");
        sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? ");
        pstmt = connection.prepareStatement(sql.toString());
        pstmt.setInt(1, ressuprimento.getQuantidadeTotalVolume());
        pstmt.setInt(2, 1);
        pstmt.setInt(3, ressuprimento.getCdFilialOrg());
        pstmt.setInt(4, ressuprimento.getCdCtr());
        pstmt.executeUpdate();
    }
    catch (RepositorioException ex) {
        throw new RetornoException(ex);
    }
    catch (SQLException ex2) {
        throw new RetornoException(ex2);
    }
    finally {
        super.fecharCursores(null, pstmt);
    }
}

/**
 * Registers a new seal for the volume's company, branch and resupply. The seal code comes from
 * nextCdLacre, a separate query run just before the insert on the same connection. DT_CAD is the
 * date part of getDtIni through toSqlDate.
 */
public void gravarLacre(Volume v) throws RetornoException{
	PreparedStatement pstmt = null;
    try {
        Connection connection = this.conexao.getConexaoPrincipal();
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO EST_PROD_TRANSF_LACRE (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE, NR_LACRE, CD_USU, DT_CAD) ");
        sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?) ");        
        pstmt = connection.prepareStatement(sql.toString());
        pstmt.setInt(1, v.getCdEmp());
        pstmt.setInt(2, v.getCdFilialOrig());
        pstmt.setInt(3, v.getCdCtr());
        // nextCdLacre runs its own statement and closes it before this insert executes; the pstmt
        // prepared here is not touched by it.
        pstmt.setInt(4, this.nextCdLacre(v));
        pstmt.setString(5, v.getNumeroLacre());
        pstmt.setInt(6, v.getCdUsu());
        pstmt.setDate(7, super.toSqlDate(v.getDtIni()));
        pstmt.executeUpdate();
        
    }
    catch (RepositorioException ex) {
        throw new RetornoException(ex);
    }
    catch (SQLException ex2) {
        throw new RetornoException(ex2);
    }
    finally {
        super.fecharCursores(null, pstmt);
    }
}


/**
 * Gives the next seal code within one branch and resupply as max plus 1: codes 1, 2 and 3 give 4,
 * and no seals gives 1 through COALESCE. The default of 1 set below only applies if the aggregate
 * returned no row.
 */
public int nextCdLacre(Volume v) throws RetornoException {
	PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    try {
        Connection connection = this.conexao.getConexaoPrincipal();
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT coalesce( Max(CD_LACRE), 0) + 1 as ultcod FROM EST_PROD_TRANSF_LACRE WHERE CD_EMP = 1 AND CD_FILIAL = ? AND CD_CTR = ? ");
        pstmt = connection.prepareStatement(sql.toString());
        pstmt.setInt(1, v.getCdFilialOrig());
        pstmt.setInt(2, v.getCdCtr());
        resultSet = pstmt.executeQuery();
        int cod = 1;
        if (resultSet.next()) {
            cod = resultSet.getInt("ultcod");
        }
        return cod;
    }
    catch (SQLException ex) {
        throw new RetornoException(ex);
    }
    finally {
        super.fecharCursores(resultSet, pstmt);
    }

}
/**
 * True only when the resupply exists and QTDE_VOLUMES is above 0. A missing row, 0, a negative
 * value, or NULL (which getInt returns as 0) all give false.
 */
public boolean isQtdeVolumeSalva(PendenciaEntrada ressuprimento) throws RetornoException{
	PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    boolean result = false;
    try {
        Connection connection = this.conexao.getConexaoPrincipal();
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT QTDE_VOLUMES FROM EST_PROD_TRANSF ");
        sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? ");
        pstmt = connection.prepareStatement(sql.toString());
        pstmt.setInt(1, 1);
        pstmt.setInt(2, ressuprimento.getCdFilialOrg());
        pstmt.setInt(3, ressuprimento.getCdCtr());
        resultSet = pstmt.executeQuery();
        if (resultSet.next()) {
            if (resultSet.getInt("QTDE_VOLUMES") > 0) {
                result = true;
            }
        }
        else {
        	result = false;
        }
    }
    catch (SQLException ex) {
        throw new RetornoException(ex);
    }
    finally {
        super.fecharCursores(resultSet, pstmt);
    }
    return result;
}


/**
 * Lists the items of every volume of a resupply, grouped into volumes by setItensControlados,
 * without the controlled-product filter that verificaControlado applies. The origin branch comes
 * from getCdFilialOrg and the resupply from getCdCtr.
 */
public Collection<Volume> getItensCrossDockin(PendenciaEntrada pendenciaEntrada) throws RetornoException {
	PreparedStatement pstmt = null;
	ResultSet resultSet = null;
	try {
		Connection connection = this.conexao.getConexaoPrincipal();
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT LACRE_IT_C.NR_VOLUME, ");
		sql.append("       EST_PROD.CD_PROD, ");
		sql.append("       (SELECT TOP 1 CD_BARRA ");
		sql.append("        FROM   EST_PROD_CD_BARRA ");
		sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = LACRE_IT_C.CD_EMP ");
		sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = LACRE_IT_C.CD_PROD) AS CD_BARRA, ");
		sql.append("       EST_PROD.DS_PROD, ");
		sql.append("       Sum(LACRE_IT_C.QTDE_ITEM)                                   AS QTDE_ITEM, ");
		// ORIG_RESSUP is the constant 'SIM', copied into each item's origRessup.
		sql.append("       'SIM'                                                       ORIG_RESSUP, ");
		// The alias QTDE_ITEM_CHECHIN is the name setItensControlados reads, so it has to keep
		// this spelling in both queries that feed that method.
		sql.append("       Isnull(CHECK_IT_TMP.QTDE_ITEM, 0)                           QTDE_ITEM_CHECHIN, ");
		sql.append("       EST_PROD.FLAG_PRODUTO_CONTROLADO, ");
		sql.append("       EST_PROD.ANTIBIOTICO ");
		sql.append("FROM   EST_PROD_TRANSF_LACRE_IT LACRE_IT_C ");
		sql.append("       INNER JOIN EST_PROD ");
		sql.append("               ON LACRE_IT_C.CD_EMP = EST_PROD.CD_EMP ");
		sql.append("                  AND LACRE_IT_C.CD_PROD = EST_PROD.CD_PROD ");
		sql.append("       LEFT JOIN EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP CHECK_IT_TMP ");
		sql.append("              ON LACRE_IT_C.CD_EMP = CHECK_IT_TMP.CD_EMP ");
		sql.append("                 AND LACRE_IT_C.CD_FILIAL = CHECK_IT_TMP.CD_FILIAL ");
		sql.append("                 AND LACRE_IT_C.NR_VOLUME = CHECK_IT_TMP.NR_VOLUME ");
		sql.append("                 AND LACRE_IT_C.CD_PROD = CHECK_IT_TMP.CD_PROD ");
		// Only lines with a positive quantity are listed, so a product emptied to 0 in a volume
		// does not show.
		sql.append("WHERE  LACRE_IT_C.QTDE_ITEM > 0 ");
		sql.append("       AND LACRE_IT_C.CD_EMP = 1 ");
		sql.append("       AND LACRE_IT_C.CD_FILIAL = ? ");
		sql.append("       AND LACRE_IT_C.CD_CTR = ? ");
		// CHECK_IT_TMP.QTDE_ITEM is part of the GROUP BY, so a product whose temporary counts
		// differ across rows appears once per distinct count.
		sql.append("GROUP  BY LACRE_IT_C.NR_VOLUME, ");
		sql.append("          EST_PROD.CD_PROD, ");
		sql.append("          LACRE_IT_C.CD_EMP, ");
		sql.append("          EST_PROD.DS_PROD, ");
		sql.append("          LACRE_IT_C.CD_PROD, ");
		sql.append("          CHECK_IT_TMP.QTDE_ITEM, ");
		sql.append("          EST_PROD.FLAG_PRODUTO_CONTROLADO, ");
		sql.append("          EST_PROD.ANTIBIOTICO");


		pstmt = connection.prepareStatement(sql.toString());
		pstmt.setInt(1, pendenciaEntrada.getCdFilialOrg());
		pstmt.setInt(2, pendenciaEntrada.getCdCtr());
		resultSet = pstmt.executeQuery();
		return setItensControlados(resultSet);
	}
	catch (SQLException ex) {
		throw new RetornoException(ex);
	}
	finally {
		super.fecharCursores(resultSet, pstmt);
	}
}

/**
 * Products of all the volumes of one resupply of a minuta (filial cdFilialOrg, resupply cdCtr),
 * one item per product with its filial and resupply. qtProd is the quantity sent; checkIn the
 * quantity received: per volume, the item count saved for it (EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA)
 * when there is one, else the whole quantity when the volume was checked in, else 0.
 */
public List<CheckOutItem> getProdutosChekInMinuta(PendenciaEntrada pendenciaEntrada) throws RetornoException {
	PreparedStatement pstmt = null;
	ResultSet resultSet = null;
	try {
		Connection connection = this.conexao.getConexaoPrincipal();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT LACRE_IT.CD_FILIAL, ");
		sql.append("       LACRE_IT.CD_CTR, ");
		sql.append("       LACRE_IT.CD_PROD, ");
		sql.append("       EST_PROD.DS_PROD, ");
		sql.append("       SUM(LACRE_IT.QTDE_ITEM) AS QTDE_ITEM, ");
		// Worked example for one product: volume 1 sent 10 with a saved count of 8 gives 8; volume
		// 2 sent 5, checked in but with no saved count, gives 5; volume 3 sent 4 and not checked
		// gives 0. The product line then shows qtProd 19 and checkIn 13.
		sql.append("       SUM(CASE WHEN CHECK_IT.CD_PROD IS NOT NULL THEN CHECK_IT.QTDE_ITEM ");
		sql.append("                WHEN CHECKIN.CD_LACRE IS NOT NULL THEN LACRE_IT.QTDE_ITEM ");
		sql.append("                ELSE 0 END) AS QTDE_ITEM_CHECKIN ");
		// One row per volume, seal and product, so a saved item count is taken once.
		sql.append("FROM   (SELECT CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE, NR_VOLUME, CD_PROD, ");
		sql.append("               SUM(QTDE_ITEM) AS QTDE_ITEM ");
		sql.append("        FROM   EST_PROD_TRANSF_LACRE_IT ");
		sql.append("        WHERE  CD_EMP = 1 ");
		sql.append("               AND CD_FILIAL = ? ");
		sql.append("               AND CD_CTR = ? ");
		sql.append("               AND QTDE_ITEM > 0 ");
		sql.append("        GROUP  BY CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE, NR_VOLUME, CD_PROD) LACRE_IT ");
		sql.append("       INNER JOIN EST_PROD ");
		sql.append("               ON LACRE_IT.CD_EMP = EST_PROD.CD_EMP ");
		sql.append("                  AND LACRE_IT.CD_PROD = EST_PROD.CD_PROD ");
		// The volume check-in is matched on seal and not on volume number, so it covers every
		// volume row of that seal.
		sql.append("       LEFT JOIN EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA CHECKIN ");
		sql.append("              ON LACRE_IT.CD_EMP = CHECKIN.CD_EMP ");
		sql.append("                 AND LACRE_IT.CD_FILIAL = CHECKIN.CD_FILIAL ");
		sql.append("                 AND LACRE_IT.CD_CTR = CHECKIN.CD_CTR ");
		sql.append("                 AND LACRE_IT.CD_LACRE = CHECKIN.CD_LACRE ");
		sql.append("       LEFT JOIN EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA CHECK_IT ");
		sql.append("              ON LACRE_IT.CD_EMP = CHECK_IT.CD_EMP ");
		sql.append("                 AND LACRE_IT.CD_FILIAL = CHECK_IT.CD_FILIAL ");
		sql.append("                 AND LACRE_IT.CD_CTR = CHECK_IT.CD_CTR ");
		sql.append("                 AND LACRE_IT.NR_VOLUME = CHECK_IT.NR_VOLUME ");
		sql.append("                 AND LACRE_IT.CD_LACRE = CHECK_IT.CD_LACRE ");
		sql.append("                 AND LACRE_IT.CD_PROD = CHECK_IT.CD_PROD ");
		sql.append("GROUP  BY LACRE_IT.CD_FILIAL, ");
		sql.append("          LACRE_IT.CD_CTR, ");
		sql.append("          LACRE_IT.CD_PROD, ");
		sql.append("          EST_PROD.DS_PROD ");
		// Sorted by product code, one line per product of the resupply.
		sql.append("ORDER  BY LACRE_IT.CD_PROD ");

		pstmt = connection.prepareStatement(sql.toString());
		pstmt.setInt(1, pendenciaEntrada.getCdFilialOrg());
		pstmt.setInt(2, pendenciaEntrada.getCdCtr());
		resultSet = pstmt.executeQuery();

		List<CheckOutItem> itens = new ArrayList<CheckOutItem>();
		while (resultSet.next()) {
			CheckOutItem item = new CheckOutItem();
			item.setCdFilial(resultSet.getInt("CD_FILIAL"));
			item.setCdCtr(resultSet.getInt("CD_CTR"));
			item.setCdProd(resultSet.getInt("CD_PROD"));
			item.setDsProd(resultSet.getString("DS_PROD"));
			// QTDE_ITEM is truncated by getInt, while the checked quantity stays a double.
			item.setQtProd(resultSet.getInt("QTDE_ITEM"));
			item.setCheckIn(resultSet.getDouble("QTDE_ITEM_CHECKIN"));
			itens.add(item);
		}
		return itens;
	}
	catch (SQLException ex) {
		throw new RetornoException("Erro ao buscar os produtos da minuta!", ex);
	}
	finally {
		super.fecharCursores(resultSet, pstmt);
	}
}

/**
 * For each resupply, loads only the controlled or antibiotic products per volume. Each item list
 * is copied onto the matching volume already built by setObjetoNotaTransfMinuta, replacing any
 * list it had. Volumes with no controlled product keep what they had.
 */
private void verificaControlado(List<PendenciaEntrada> pendenciaEntradas
		) throws RetornoException {
		 	PreparedStatement pstmt = null;
		 	ResultSet resultSet = null;
		 	try {
		 		Connection connection = conexao.getConexaoPrincipal();
		 		StringBuffer sql = new StringBuffer();
		 		sql.append(" SELECT ");
		 		sql.append("  \tLACRE_IT_C.CD_CTR, ");
		 		sql.append("        LACRE_IT_C.NR_VOLUME, ");
		 		sql.append(" \t( ");
		 		sql.append(" \tSELECT ");
		 		sql.append(" \t\tTOP 1 CD_BARRA ");
		 		sql.append(" \tFROM ");
		 		sql.append(" \t\tEST_PROD_CD_BARRA ");
		 		sql.append(" \tWHERE ");
		 		sql.append(" \t\tEST_PROD_CD_BARRA.CD_EMP = LACRE_IT_C.CD_EMP");
		 		sql.append(" \t\tAND EST_PROD_CD_BARRA.CD_PROD = LACRE_IT_C.CD_PROD) AS CD_BARRA,");
		 		sql.append(" \tEST_PROD.CD_PROD,");
		 		sql.append(" \tEST_PROD.DS_PROD,");
		 		sql.append(" \tSum(LACRE_IT_C.QTDE_ITEM) AS QTDE_ITEM,");
		 		sql.append(" \t'SIM' ORIG_RESSUP,");
		 		sql.append(" \tIsnull(CHECK_IT_TMP.QTDE_ITEM, 0) QTDE_ITEM_CHECHIN,");
		 		// The bitwise OR makes FLAG_PRODUTO_CONTROLADO 1 when either flag is 1, so
		 		// antibiotics are marked as controlled in the items.
		 		sql.append(" \t(EST_PROD.FLAG_PRODUTO_CONTROLADO | EST_PROD.ANTIBIOTICO) as FLAG_PRODUTO_CONTROLADO");
		 		sql.append(" FROM ");
		 		sql.append(" \tEST_PROD_TRANSF_LACRE_IT LACRE_IT_C");
		 		// The product join is a left join, but the WHERE condition on its flags drops rows
		 		// without a product match, so it behaves as an inner join.
		 		sql.append(" LEFT JOIN EST_PROD  ON");
		 		sql.append(" \tLACRE_IT_C.CD_EMP = EST_PROD.CD_EMP");
		 		sql.append(" \tAND LACRE_IT_C.CD_PROD = EST_PROD.CD_PROD");
		 		sql.append(" LEFT JOIN EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP CHECK_IT_TMP ON");
		 		sql.append(" \tLACRE_IT_C.CD_EMP = CHECK_IT_TMP.CD_EMP");
		 		sql.append(" \tAND LACRE_IT_C.CD_FILIAL = CHECK_IT_TMP.CD_FILIAL");
		 		sql.append(" \tAND LACRE_IT_C.NR_VOLUME = CHECK_IT_TMP.NR_VOLUME");
		 		// Unlike the query in getItensCrossDockin, the temporary count is matched on seal
		 		// as well as on branch, volume and product.
		 		sql.append(" \tAND LACRE_IT_C.CD_LACRE = CHECK_IT_TMP.CD_LACRE ");
		 		sql.append(" \tAND LACRE_IT_C.CD_PROD = CHECK_IT_TMP.CD_PROD");
		 		sql.append(" WHERE ");
		 		sql.append(" \tLACRE_IT_C.CD_CTR = ? ");
		 		sql.append(" \tAND LACRE_IT_C.CD_FILIAL  = ? ");
		 		sql.append(" \tAND LACRE_IT_C.QTDE_ITEM > 0 ");
		 		sql.append("        AND (EST_PROD.FLAG_PRODUTO_CONTROLADO = 1 OR EST_PROD.ANTIBIOTICO = 1) ");
		 		sql.append(" GROUP  BY ");
		 		sql.append(" \tLACRE_IT_C.CD_CTR,");
		 		sql.append("        LACRE_IT_C.NR_VOLUME, ");
		 		sql.append("        LACRE_IT_C.CD_EMP, ");
		 		sql.append("        EST_PROD.CD_PROD,");
		 		sql.append("        EST_PROD.DS_PROD, ");
		 		sql.append("        LACRE_IT_C.CD_PROD, ");
		 		sql.append("        CHECK_IT_TMP.QTDE_ITEM,");
		 		sql.append("        EST_PROD.FLAG_PRODUTO_CONTROLADO, ");
		 		sql.append("        EST_PROD.ANTIBIOTICO ");
		 		// The statement is prepared once and re-bound for each resupply with new parameter
		 		// values.
		 		pstmt = connection.prepareStatement(sql.toString());
		 		for (PendenciaEntrada pendenciaEntrada : pendenciaEntradas) {
		 			// Parameters are bound resupply first and branch second, the reverse of most
		 			// queries in this class, following this WHERE clause.
		 			pstmt.setInt(1, pendenciaEntrada.getCdCtr());
			 		pstmt.setInt(2, pendenciaEntrada.getCdFilialOrg());
			 		resultSet = pstmt.executeQuery();
			 		
					Collection<Volume> setItensControlados = setItensControlados(resultSet);
					List<Volume> volumes = pendenciaEntrada.getVolumes();
					// Copia os itens controlados para os volumes já carregados da pendência
					for (Volume volume : setItensControlados) {
						// Volumes are matched through Volume's equals. A volume found in the
						// pendency gets the controlled item list set on it, and volumes with no
						// match are left as they were.
						if(volumes.contains(volume))
							volumes.get(volumes.indexOf(volume)).setCheckOutItens(volume.getCheckOutItens());
					}
				}
		 	}
		 	catch (SQLException ex) {
		 		throw new RetornoException(ex);
		 	}
		 	finally {
		 		super.fecharCursores(resultSet, pstmt);
		 	}
		 }


/**
 * Groups item rows by volume. A probe Volume with only its number set is looked up with
 * contains/indexOf, and volumes keep the order in which they first appear. Rows must carry
 * NR_VOLUME, CD_PROD, CD_BARRA, DS_PROD, QTDE_ITEM, QTDE_ITEM_CHECHIN, FLAG_PRODUTO_CONTROLADO and
 * ORIG_RESSUP; both calling queries select these.
 */
private Collection<Volume> setItensControlados(ResultSet rs) throws SQLException, RetornoException {
	 List<Volume> volumes = new ArrayList<Volume>();
	 while (rs.next()) {
		 Volume v = new Volume();
		 v.setNumeroVolume(rs.getInt("NR_VOLUME"));
		 if(!volumes.contains(v))
			 volumes.add(v);
			 else
		 		v = volumes.get(volumes.indexOf(v));
		 
		 CheckOutItem coi = new CheckOutItem();
		 coi.setCdProd(rs.getInt("CD_PROD"));
		 // A product without a bar code gets "" instead of null.
		 coi.setCdBarra(rs.getString("CD_BARRA") == null ? "" : rs.getString("CD_BARRA"));
		 coi.setDsProd(rs.getString("DS_PROD"));
		 coi.setQtProd(rs.getInt("QTDE_ITEM"));
		 // The temporary count is read as an int, so both sides of the comparison below are whole
		 // numbers.
		 coi.setCheckIn(rs.getInt("QTDE_ITEM_CHECHIN"));
		 coi.setProdutoControlado(rs.getBoolean("FLAG_PRODUTO_CONTROLADO"));
		 coi.setOrigRessup(rs.getString("ORIG_RESSUP"));
		 // validou is 1 only when the count equals the quantity sent: 10 sent and 10 counted gives
		 // 1, 10 and 7 gives 0, and an over-count such as 12 also gives 0.
		 coi.setValidou(coi.getQtProd() == coi.getCheckIn() ? 1 : 0);
		 // Each row runs one more query for the product's full bar code list.
		 coi.setProdutoCdBarra(this.getProdutoCdBarra(rs.getInt("CD_PROD")));
		 v.addItemCheckOut(coi);
	 }
	 return volumes;
 }
 
	/**
	 * Returns every bar code of the product in company 1, in database order, as an empty
	 * collection, never null, when it has none.
	 */
	private Collection<ProdutoCdBarra> getProdutoCdBarra(int cdProd)
			throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		Collection<ProdutoCdBarra> cdBarras = new ArrayList<>();
		try {
			Connection connection = this.conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT  cd_barra ");
			sql.append("        FROM   est_prod_cd_barra ");
			sql.append("        WHERE  est_prod_cd_barra.cd_emp = 1");
			sql.append("            AND est_prod_cd_barra.cd_prod = ?");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdProd);
			resultSet = pstmt.executeQuery();

			while (resultSet.next()) {
				cdBarras.add(new ProdutoCdBarra(resultSet.getString("cd_barra")));
			}
			return cdBarras;

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao capturar dados do xml danfe provis\ufffdrio", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

/**
 * One CheckInLacreLista per minuta and origin row of buscaNotaTransfMinutaPendentes, copying
 * minuta code, origin name and seal count.
 */
private List<CheckInLacreLista> setObjetoNotaTransfMinutaPendente(ResultSet rs) throws SQLException {
	List<CheckInLacreLista> cills = new ArrayList<CheckInLacreLista>();
	

	while (rs.next()) {
		CheckInLacreLista cill = new CheckInLacreLista();
		cill.setCdMinuta(rs.getInt("CD_CTR_MINUTA"));
		cill.setOrigem(rs.getString("ORIGEM"));
		cill.setQtdeVolume(rs.getInt("QTD_VOLUME"));
		cills.add(cill);
	}

	return cills;
}


/**
 * Maps row by row without grouping, so the list can hold several entries for the same resupply,
 * one per volume and note.
 */
private List<Ressuprimento> setObjetoNotaTransfMinutaPendenteRessuprimento(ResultSet rs) throws SQLException {
	List<Ressuprimento> ressuprimentos = new ArrayList<Ressuprimento>();
	
	while (rs.next()) {
		Ressuprimento r = new Ressuprimento();
		r.setCdRessuprimento(rs.getInt("RESSUPRIMENTO"));
		r.setNrVolume(rs.getInt("NR_VOLUME"));
		r.setNrFiscal(rs.getInt("NR_NF"));
		ressuprimentos.add(r);
	}

	return ressuprimentos;
}

}
