package br.zenrotec.nfe.persistencia.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Processing log of the note-entry service (EST_NF_ENT_LOG): addLog records an entry with status
 * 0 (pending, to be reprocessed), getLogsPendentes lists the pending ones and finalizarLog moves
 * one to status 1 (finished).
 */
public class LogDao extends ObjetoDAO {

	public LogDao(IConexao conexao) throws RetornoException {
		super(conexao);
	}

	/**
	 * Inserts a pending entry and stores the generated ID in log.
	 */
	public void addLog(Log log) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO EST_NF_ENT_LOG (STS_LOG, DT_CAD) ");
			sql.append("VALUES (0, ?) ");
			pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
			pstmt.setTimestamp(1, super.toTimestamp(super.getDateDBTIME()));
			pstmt.executeUpdate();
			resultSet = pstmt.getGeneratedKeys();
			if (resultSet.next()) {
				log.setId(resultSet.getInt(1));
			}
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao gravar log.\nMotivo:" + ex.getMessage(), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * The pending entries (status 0), oldest first; empty when there are none.
	 */
	public List<Log> getLogsPendentes() throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ID ");
			sql.append("FROM   EST_NF_ENT_LOG ");
			sql.append("WHERE  STS_LOG = 0 ");
			sql.append("ORDER  BY ID ");
			pstmt = connection.prepareStatement(sql.toString());
			resultSet = pstmt.executeQuery();
			List<Log> logs = new ArrayList<Log>();
			while (resultSet.next()) {
				Log log = new Log();
				log.setId(resultSet.getInt("ID"));
				logs.add(log);
			}
			return logs;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar logs a reprocessar.\nMotivo:" + ex.getMessage(), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Marks a pending entry as finished; false when no pending entry has this ID.
	 */
	public boolean finalizarLog(int idLog) throws RetornoException {
		PreparedStatement pstmt = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE EST_NF_ENT_LOG ");
			sql.append("SET    STS_LOG = 1, ");
			sql.append("       DT_FINALIZACAO = ? ");
			sql.append("WHERE  ID = ? ");
			sql.append("       AND STS_LOG = 0 ");
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setTimestamp(1, super.toTimestamp(super.getDateDBTIME()));
			pstmt.setInt(2, idLog);
			return pstmt.executeUpdate() > 0;
		} catch (SQLException ex) {
			throw new RetornoException(String.format("Erro ao finalizar log [%d].\nMotivo:%s", idLog, ex.getMessage()), ex);
		} finally {
			super.fecharCursores(pstmt);
		}
	}
}
