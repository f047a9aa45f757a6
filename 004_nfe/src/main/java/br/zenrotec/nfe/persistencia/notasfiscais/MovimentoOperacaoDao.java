/*
 * Reads movement operations from GLB_MOV_OP into MovimentoOperacao objects. Both queries start
 * from one shared SELECT builder, append their own filter, run it on the principal connection and
 * map each row through the same column-to-setter method. The lookup by code may include inactive
 * operations. The per-user list always keeps only active ones (STS_MOV null or 0), reached through
 * the GLB_USU_GLB_MOV_OP link. An SQLException becomes a RetornoException carrying the code in its
 * message. The finally blocks close the cursors through the base helper, which never throws.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Movement operations (natureza de movimentação, GLB_MOV_OP). STS_MOV = 0 is an active operation.
 */
public class MovimentoOperacaoDao extends ObjetoDAO {

	public MovimentoOperacaoDao(IConexao conexao) throws RetornoException {
		super(conexao);
	}

	/**
	 * Loads one operation by its code, or null when there is none. With incluirInativa false only
	 * an active operation is returned (a new note); true also returns an inactive one (notes
	 * already written, e.g. when processing their DARE).
	 */
	public MovimentoOperacao getMovimentoOperacaoByMovimentacao(int cdMovOp, boolean incluirInativa) throws RetornoException {
		// Declared outside the try so that finally can close whatever was opened before a failure;
		// fecharCursores skips the ones still null.
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			// Each call gets a fresh builder, so the WHERE appended here cannot leak into another
			// query.
			StringBuilder sql = getSqlMovimentoOperacao();
			sql.append("WHERE  MOV.CD_MOV_OP = ? ");
			if (!incluirInativa) {
				// ISNULL counts a missing status as 0, so an operation with STS_MOV null is
				// active. For example, code 5 with STS_MOV 1 gives null here, but gives an object
				// when incluirInativa is true.
				sql.append("       AND ISNULL(MOV.STS_MOV, 0) = 0 ");
			}
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdMovOp);
			resultSet = pstmt.executeQuery();
			// Only the first row is mapped; any further rows are ignored.
			if (resultSet.next()) {
				return setMovimentoOperacao(resultSet);
			}
			// An unknown code, or an inactive one when inactive operations are excluded, gives
			// null rather than an exception, so callers must check for null.
			return null;
		} catch (SQLException e) {
			throw new RetornoException(String.format("Erro ao buscar movimentação operação [%d].\nMotivo:%s", cdMovOp, e.getMessage()), e);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * The active operations the user may use (link table GLB_USU_GLB_MOV_OP), ordered by
	 * description.
	 */
	public List<MovimentoOperacao> getMovimentoOperacaoByUsuario(int cdUsu) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = getSqlMovimentoOperacao();
			// The INNER JOIN drops operations that have no link row for the user, so a user with
			// no links gets an empty list, not null.
			sql.append("       INNER JOIN GLB_USU_GLB_MOV_OP USU ");
			sql.append("               ON USU.CD_MOV_OP = MOV.CD_MOV_OP ");
			sql.append("WHERE  USU.CD_USU = ? ");
			sql.append("       AND ISNULL(MOV.STS_MOV, 0) = 0 ");
			sql.append("ORDER  BY MOV.DS_MOV_OP ");
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdUsu);
			resultSet = pstmt.executeQuery();
			// The list is built only after the query succeeds, so a failure never returns a
			// partial list.
			List<MovimentoOperacao> lista = new ArrayList<MovimentoOperacao>();
			while (resultSet.next()) {
				lista.add(setMovimentoOperacao(resultSet));
			}
			return lista;
		} catch (SQLException e) {
			throw new RetornoException(String.format("Erro ao buscar naturezas de movimentação do usuário [%d].\nMotivo:%s", cdUsu, e.getMessage()), e);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Returns a builder rather than a String so each caller can append its JOIN, WHERE and ORDER
	 * BY after the FROM clause. Every column that setMovimentoOperacao reads by name must be
	 * selected here, or the lookup by label throws SQLException.
	 */
	private StringBuilder getSqlMovimentoOperacao() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT MOV.CD_MOV_OP, ");
		sql.append("       MOV.DS_MOV_OP, ");
		sql.append("       MOV.DS_MOV_OP_USUAL, ");
		sql.append("       MOV.TP_MOV_OP_TRANSA, ");
		sql.append("       MOV.TP_MOV, ");
		sql.append("       MOV.TP_TRANSA, ");
		sql.append("       MOV.DEST_ORIG, ");
		sql.append("       MOV.STS_MOV, ");
		sql.append("       MOV.CFOP, ");
		sql.append("       MOV.BX_EST, ");
		sql.append("       MOV.ATU_EST, ");
		sql.append("       MOV.TP_ESTQ, ");
		sql.append("       MOV.GERA_DP, ");
		sql.append("       MOV.GERA_DP_PG, ");
		sql.append("       MOV.GERA_ICMS_SUBS, ");
		sql.append("       MOV.CALC_CUSTO_MEDIO, ");
		sql.append("       MOV.FLAG_MOV_IMPORTACAO, ");
		sql.append("       MOV.FLAG_MOV_OP_NFE_CPL, ");
		sql.append("       MOV.FLAG_GERAR_ICMS_RETIDO, ");
		sql.append("       MOV.FLAG_NAO_EXIGE_PEDIDO_COMPRAS, ");
		sql.append("       MOV.FLAG_GERAR_ICMS_RETIDO_PARA_RESSARCIMENTO, ");
		sql.append("       MOV.FLAG_NAO_VALIDA_VENCTO_LOTE, ");
		sql.append("       MOV.FLAG_NAO_ANALISAR_CUSTO_NA_ENTRADA, ");
		sql.append("       MOV.FLAG_NAO_CREDITA_IMPOSTO, ");
		sql.append("       MOV.FLAG_NAO_VALIDA_LOTE_PRODUTO, ");
		sql.append("       MOV.FLAG_RESPEITAR_TRIB_CAD_XML ");
		sql.append("FROM   GLB_MOV_OP MOV ");
		return sql;
	}

	/**
	 * Maps one row by column label. For SQL NULL, getInt gives 0 and getBoolean gives false, so a
	 * null STS_MOV maps to 0, just as the ISNULL filter treats it.
	 */
	private MovimentoOperacao setMovimentoOperacao(ResultSet rs) throws SQLException {
		MovimentoOperacao mo = new MovimentoOperacao(rs.getInt("CD_MOV_OP"));
		mo.setDsMovOp(rs.getString("DS_MOV_OP"));
		mo.setDsMovOpUsual(rs.getString("DS_MOV_OP_USUAL"));
		mo.setTpMovOpTransa(rs.getInt("TP_MOV_OP_TRANSA"));
		mo.setTpMov(rs.getInt("TP_MOV"));
		mo.setTpTransa(rs.getInt("TP_TRANSA"));
		mo.setDestOrig(rs.getInt("DEST_ORIG"));
		mo.setStsMov(rs.getInt("STS_MOV"));
		// CFOP is read as text, so the code keeps its exact digits.
		mo.setCfop(rs.getString("CFOP"));
		mo.setBxEst(rs.getInt("BX_EST"));
		mo.setAtuEst(rs.getInt("ATU_EST"));
		mo.setTpEstq(rs.getInt("TP_ESTQ"));
		mo.setGeraDp(rs.getInt("GERA_DP"));
		mo.setGeraDpPg(rs.getInt("GERA_DP_PG"));
		mo.setGeraIcmsSubs(rs.getInt("GERA_ICMS_SUBS"));
		// Some flags are read with getBoolean and others with getInt, following the setter types;
		// getBoolean reads 0 as false and 1 as true.
		mo.setCalcCustoMedio(rs.getBoolean("CALC_CUSTO_MEDIO"));
		mo.setFlagMovImportacao(rs.getInt("FLAG_MOV_IMPORTACAO"));
		mo.setFlagMovOpNfeCpl(rs.getInt("FLAG_MOV_OP_NFE_CPL"));
		mo.setFlagGerarIcmsRetido(rs.getInt("FLAG_GERAR_ICMS_RETIDO"));
		mo.setFlagNaoExigePedidoCompras(rs.getBoolean("FLAG_NAO_EXIGE_PEDIDO_COMPRAS"));
		mo.setFlagGerarIcmsRetidoParaRessarcimento(rs.getBoolean("FLAG_GERAR_ICMS_RETIDO_PARA_RESSARCIMENTO"));
		mo.setFlagNaoValidaVenctoLote(rs.getBoolean("FLAG_NAO_VALIDA_VENCTO_LOTE"));
		mo.setFlagNaoAnalisarCustoNaEntrada(rs.getBoolean("FLAG_NAO_ANALISAR_CUSTO_NA_ENTRADA"));
		mo.setFlagNaoCreditaImposto(rs.getBoolean("FLAG_NAO_CREDITA_IMPOSTO"));
		mo.setFlagNaoValidaLoteProduto(rs.getBoolean("FLAG_NAO_VALIDA_LOTE_PRODUTO"));
		mo.setFlagRespeitarTribCadXml(rs.getBoolean("FLAG_RESPEITAR_TRIB_CAD_XML"));
		return mo;
	}
}
