package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Company (PRC_EMP_CONFIG) and branch (PRC_FILIAL_CONFIG) configuration parameters, stored as
 * key (CD_CHAVE) and text value (VALOR).
 */
public class CadastraParAplicacao extends ObjetoDAO {

	public CadastraParAplicacao(IConexao conexao) throws RetornoException {
		super(conexao);
	}

	/**
	 * The company value of the key, or "" when the key is not set (callers test it with contains).
	 */
	public String getParamEmpresa(int cdEmp, String chave) throws RetornoException {
		return getParamEmpresa(cdEmp, chave, "");
	}

	/**
	 * The company value of the key, or valorPadrao when the key is not set.
	 */
	public String getParamEmpresa(int cdEmp, String chave, String valorPadrao) throws RetornoException {
		String valor = buscarParamEmpresa(cdEmp, chave);
		return valor == null ? valorPadrao : valor;
	}

	/**
	 * The company value of the key as a number, or valorPadrao when the key is not set.
	 */
	public int getParamEmpresa(int cdEmp, String chave, int valorPadrao) throws RetornoException {
		String valor = buscarParamEmpresa(cdEmp, chave);
		return valor == null ? valorPadrao : paraInteiro(chave, valor);
	}

	public Integer getParamEmpresa(int cdEmp, String chave, Integer valorPadrao) throws RetornoException {
		String valor = buscarParamEmpresa(cdEmp, chave);
		return valor == null ? valorPadrao : Integer.valueOf(paraInteiro(chave, valor));
	}

	/**
	 * The branch value of the key, or null when the key is not set for the branch.
	 */
	public String getParamFilial(int cdEmp, int cdFilial, String chave) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT VALOR ");
			sql.append("FROM   PRC_FILIAL_CONFIG ");
			sql.append("WHERE  CD_EMP = ? ");
			sql.append("       AND CD_FILIAL = ? ");
			sql.append("       AND CD_CHAVE = ? ");
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdEmp);
			pstmt.setInt(2, cdFilial);
			pstmt.setString(3, chave);
			resultSet = pstmt.executeQuery();
			if (resultSet.next()) {
				String valor = resultSet.getString("VALOR");
				return valor == null ? null : valor.trim();
			}
			return null;
		} catch (SQLException e) {
			throw new RetornoException(String.format("Erro ao buscar parâmetro [%s] da filial [%d].\nMotivo:%s", chave, cdFilial, e.getMessage()), e);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * The branch value of the key, or valorPadrao when the key is not set for the branch.
	 */
	public String getParamFilial(int cdEmp, int cdFilial, String chave, String valorPadrao) throws RetornoException {
		String valor = getParamFilial(cdEmp, cdFilial, chave);
		return valor == null ? valorPadrao : valor;
	}

	/**
	 * True only when the company parameter exists and equals exactly valor.
	 */
	public boolean existeParamEquals(int cdEmp, String chave, String valor) throws RetornoException {
		String atual = buscarParamEmpresa(cdEmp, chave);
		return atual != null && atual.equals(valor);
	}

	/**
	 * True only when the branch parameter exists and equals exactly valor.
	 */
	public boolean existeParamFilialEquals(int cdEmp, int cdFilial, String chave, String valor) throws RetornoException {
		String atual = getParamFilial(cdEmp, cdFilial, chave);
		return atual != null && atual.equals(valor);
	}

	/**
	 * As existeParamFilialEquals; with consultarEmpresa, a key the branch does not set is taken
	 * from the company parameters.
	 */
	public boolean existeParamFilialEquals(int cdEmp, int cdFilial, String chave, String valor, boolean consultarEmpresa) throws RetornoException {
		String atual = getParamFilial(cdEmp, cdFilial, chave);
		if (atual == null && consultarEmpresa) {
			atual = buscarParamEmpresa(cdEmp, chave);
		}
		return atual != null && atual.equals(valor);
	}

	private String buscarParamEmpresa(int cdEmp, String chave) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT VALOR ");
			sql.append("FROM   PRC_EMP_CONFIG ");
			sql.append("WHERE  CD_EMP = ? ");
			sql.append("       AND CD_CHAVE = ? ");
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdEmp);
			pstmt.setString(2, chave);
			resultSet = pstmt.executeQuery();
			if (resultSet.next()) {
				String valor = resultSet.getString("VALOR");
				return valor == null ? null : valor.trim();
			}
			return null;
		} catch (SQLException e) {
			throw new RetornoException(String.format("Erro ao buscar parâmetro [%s] da empresa [%d].\nMotivo:%s", chave, cdEmp, e.getMessage()), e);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	private int paraInteiro(String chave, String valor) throws RetornoException {
		try {
			return Integer.parseInt(valor);
		} catch (NumberFormatException e) {
			throw new RetornoException(String.format("Parâmetro [%s] com valor não numérico [%s].", chave, valor), e);
		}
	}
}
