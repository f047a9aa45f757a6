/*
 * Loads one user row from GLB_USU by code, with its stored password, its home company and branch,
 * and its status as a boolean. An unknown code yields null, and an SQLException becomes a
 * RetornoException.
 */
package br.zenrotec.nfe.persistencia.read;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Usuario;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Users (GLB_USU).
 */
public class UsuarioDao extends ObjetoDAO {

    public UsuarioDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * The user with its stored password, or null when the code does not exist.
     */
    public Usuario getUsuario(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_USU, ");
            sql.append("       NM_USU, ");
            sql.append("       SENHA, ");
            sql.append("       CD_EMP, ");
            sql.append("       CD_FILIAL, ");
            // ISNULL maps a NULL status to 0, so with the test below a user without a status reads
            // as false.
            sql.append("       ISNULL(STATUS, 0) AS STATUS ");
            sql.append("FROM   GLB_USU ");
            sql.append("WHERE  CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            // Only the first row is read, and CD_USU is the only filter.
            if (!resultSet.next()) {
                return null;
            }
            Usuario usuario = new Usuario();
            usuario.setCdUsu(resultSet.getInt("CD_USU"));
            usuario.setNmUsu(resultSet.getString("NM_USU"));
            // SENHA is copied as read, with no transformation in this method.
            usuario.setSenha(resultSet.getString("SENHA"));
            usuario.setCdEmp(resultSet.getInt("CD_EMP"));
            usuario.setCdFilial(resultSet.getInt("CD_FILIAL"));
            // Only status 1 gives true; 0, NULL or any other value, such as 2, gives false.
            usuario.setStatus(resultSet.getInt("STATUS") == 1);
            return usuario;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar usuário [%d].\nMotivo:%s", cdUsu, ex.getMessage()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
