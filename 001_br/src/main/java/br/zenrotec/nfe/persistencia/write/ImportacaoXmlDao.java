/*
 * Reads pending rows from the INTEGRACAO_XML table and writes their processing result back, using
 * the main connection from the inherited conexao. getListaXmlPendenteImporacao maps up to 50 rows
 * with STATUS 0 to ImportacaoXml objects. atualizarStatusImportacaoXML then updates the row
 * matched by the four key values those objects carry. Both methods wrap SQLException in
 * RetornoException and release their statement through fecharCursores.
 */
package br.zenrotec.nfe.persistencia.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.ImportaXmlRetorno;
import br.zenrotec.nfe.entidades.importacaoxml.ImportacaoXml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ImportacaoXmlDao extends ObjetoDAO {

	public ImportacaoXmlDao(IConexao conexao) throws RetornoException {
		super(conexao);
	}

	public List<ImportacaoXml> getListaXmlPendenteImporacao() throws RetornoException {

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {

			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();

			// With no ORDER BY, the database picks which 50 pending rows are returned. A row stays
			// eligible on every call until its STATUS leaves 0.
			sql.append("SELECT TOP 50 * FROM INTEGRACAO_XML where STATUS = 0");

			pstmt = connection.prepareStatement(sql.toString());

			resultSet = pstmt.executeQuery();

			List<ImportacaoXml> fs = setListaImportacaoXmlPendente(resultSet);

			return fs;

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar lista de XMLs pendentes do MercadoLivre Full", ex);
		} finally {
			// Runs on both the return and the exception path, so cursors are released either way.
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Maps the remaining rows in order. An empty result gives an empty list, not null, and a SQL
	 * NULL in STATUS reads as 0 through getInt.
	 */
	private List<ImportacaoXml> setListaImportacaoXmlPendente(ResultSet rs) throws SQLException {

		List<ImportacaoXml> fs = new ArrayList<ImportacaoXml>();

		while (rs.next()) {

			ImportacaoXml f = new ImportacaoXml();

			f.setId(rs.getString("ID"));
			f.setNfeType(rs.getString("TIPO_NF"));
			f.setNumber(rs.getString("NUMERO"));
			f.setNfeSerie(rs.getString("SERIE"));
			f.setJson(rs.getString("JSON_RECEBIDO"));
			f.setStatus(rs.getInt("STATUS"));

			fs.add(f);
		}

		return fs;
	}

	/**
	 * If no row matches all four key values, nothing is updated and no error is raised.
	 */
	public void atualizarStatusImportacaoXML(ImportacaoXml invoice, ImportaXmlRetorno retorno, int status) throws RetornoException {

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {

			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();

			sql.append("UPDATE INTEGRACAO_XML ");
			sql.append("    SET CD_NF_ITEC=?, ");
			sql.append("    RETORNO_NFSERVER=?, ");
			sql.append("    STATUS=? ");
			sql.append(" WHERE  ID = ? ");
			sql.append("    AND TIPO_NF = ? ");
			sql.append("    AND NUMERO = ? ");
			sql.append("    AND SERIE = ? ");

			PreparedStatement ps = connection.prepareStatement(sql.toString());
			pstmt = ps;

			// The binding order must match the placeholder order in the SQL above.
			ps.setInt(1, retorno.getCdNF());
			ps.setString(2, retorno.getMensagem());
			ps.setInt(3, status);
			ps.setString(4, invoice.getId());
			ps.setString(5, invoice.getNfeType());
			ps.setString(6, invoice.getNumber());
			ps.setString(7, invoice.getNfeSerie());

			ps.execute();

		} catch (SQLException ex) {
			throw new RetornoException("Erro ao atualizar status de importacao XML " + "-" + "  TIPO[" + invoice.getNfeType() + "]" + " - NF[" + invoice.getNumber() + "]" + " - Serie[" + invoice.getNfeSerie() + "]", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}
}
