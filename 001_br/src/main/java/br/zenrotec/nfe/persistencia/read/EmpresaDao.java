/*
 * Reads company and branch rows and assembles them for callers. getEmpresa loads the PRC_EMP row
 * and then calls getFilial to attach the branch, throwing RetornoException when either is missing.
 * By contrast, getFilial and getFilialUsuario return null, and getFiliaisUsuario returns an empty
 * list. The three branch queries share the SELECT built by getSqlFilial and the row mapping in
 * setFilial, each appending its own JOIN and WHERE. Every SQLException is wrapped with a message
 * that carries the driver's text after Motivo.
 */
package br.zenrotec.nfe.persistencia.read;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Empresa;
import br.zenrotec.nfe.entidades.Filial;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Company (PRC_EMP) and branch (PRC_FILIAL) lookups, including the branches linked to a user.
 */
public class EmpresaDao extends ObjetoDAO {

    public EmpresaDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * The company with the given branch in getFilial(). Only the Empresa refers to the Filial (the
     * Filial's empresa stays null), so the pair travels over SOAP without a cycle.
     */
    public Empresa getEmpresa(int cdEmp, int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_EMP, ");
            sql.append("       RZ_EMP, ");
            sql.append("       NM_FANT, ");
            sql.append("       CGC_EMP ");
            sql.append("FROM   PRC_EMP ");
            sql.append("WHERE  CD_EMP = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            resultSet = pstmt.executeQuery();
            // A missing company is an error here, not null. The RetornoException thrown is not an
            // SQLException, so it skips the catch below and reaches the caller with this message.
            if (!resultSet.next()) {
                throw new RetornoException(String.format("Empresa [%d] não cadastrada.", cdEmp));
            }
            Empresa empresa = new Empresa();
            empresa.setCdEmp(resultSet.getInt("CD_EMP"));
            empresa.setRzEmp(resultSet.getString("RZ_EMP"));
            empresa.setNmFant(resultSet.getString("NM_FANT"));
            empresa.setCgcEmp(resultSet.getString("CGC_EMP"));

            // The branch is looked up only after the company fields are copied, through a second
            // statement on the same connection while this result set is still open.
            Filial filial = getFilial(cdEmp, cdFilial);
            // getFilial returns null for an unknown branch, and this turns that into an error
            // naming both codes: branch 5 of company 1 gives "Filial [5] não cadastrada na empresa
            // [1]."
            if (filial == null) {
                throw new RetornoException(String.format("Filial [%d] não cadastrada na empresa [%d].", cdFilial, cdEmp));
            }
            empresa.setFilial(filial);
            return empresa;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar empresa [%d].\nMotivo:%s", cdEmp, ex.getMessage()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The branch, or null when it does not exist.
     */
    public Filial getFilial(int cdEmp, int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            // getSqlFilial returns a new builder that ends at FROM PRC_FILIAL, so the WHERE
            // appended here cannot leak into another query.
            StringBuilder sql = getSqlFilial();
            sql.append("WHERE  PRC_FILIAL.CD_EMP = ? ");
            sql.append("       AND PRC_FILIAL.CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            resultSet = pstmt.executeQuery();
            // Only the first row is mapped; the pair of codes filters on company and branch
            // together.
            return resultSet.next() ? setFilial(resultSet) : null;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar filial [%d].\nMotivo:%s", cdFilial, ex.getMessage()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The branch a user's sessions work in (GLB_USU.CD_EMP/CD_FILIAL), or null for an unknown user.
     */
    public Filial getFilialUsuario(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = getSqlFilial();
            // Joining on both CD_EMP and CD_FILIAL ties the user to the one branch stored on its
            // GLB_USU row, not to the branches listed in GLB_USU_PRC_FILIAL.
            sql.append("       INNER JOIN GLB_USU ");
            sql.append("               ON GLB_USU.CD_EMP = PRC_FILIAL.CD_EMP ");
            sql.append("                  AND GLB_USU.CD_FILIAL = PRC_FILIAL.CD_FILIAL ");
            sql.append("WHERE  GLB_USU.CD_USU = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            // A user that exists but whose branch has no PRC_FILIAL row also yields null, because
            // the INNER JOIN removes that row.
            return resultSet.next() ? setFilial(resultSet) : null;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar filial do usuário [%d].\nMotivo:%s", cdUsu, ex.getMessage()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The branches linked to the user (GLB_USU_PRC_FILIAL), ordered by code.
     */
    public List<Filial> getFiliaisUsuario(int cdUsu) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = getSqlFilial();
            sql.append("       INNER JOIN GLB_USU_PRC_FILIAL ");
            sql.append("               ON GLB_USU_PRC_FILIAL.CD_EMP = PRC_FILIAL.CD_EMP ");
            sql.append("                  AND GLB_USU_PRC_FILIAL.CD_FILIAL = PRC_FILIAL.CD_FILIAL ");
            sql.append("WHERE  GLB_USU_PRC_FILIAL.CD_USU = ? ");
            sql.append("ORDER  BY PRC_FILIAL.CD_FILIAL ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdUsu);
            resultSet = pstmt.executeQuery();
            // The list stays empty both for an unknown user and for a user with no linked
            // branches, and the result cannot tell the two cases apart.
            List<Filial> filiais = new ArrayList<Filial>();
            while (resultSet.next()) {
                filiais.add(setFilial(resultSet));
            }
            return filiais;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar filiais do usuário [%d].\nMotivo:%s", cdUsu, ex.getMessage()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The column aliases here are the names setFilial reads, so a column added or renamed must
     * change in both places. The builder stops before any WHERE so that callers can append a JOIN
     * ahead of their filter.
     */
    private StringBuilder getSqlFilial() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT PRC_FILIAL.CD_EMP, ");
        sql.append("       PRC_FILIAL.CD_FILIAL, ");
        sql.append("       PRC_FILIAL.NM_FANT, ");
        sql.append("       PRC_FILIAL.RZ_FILIAL, ");
        sql.append("       PRC_FILIAL.CGC, ");
        sql.append("       PRC_FILIAL.END_FILILAL, ");
        // ISNULL maps a NULL flag to 0, so a branch without the flag reads as not a deposit.
        sql.append("       ISNULL(PRC_FILIAL.FLAG_DEPOSITO, 0) AS FLAG_DEPOSITO ");
        sql.append("FROM   PRC_FILIAL ");
        return sql;
    }

    private Filial setFilial(ResultSet rs) throws SQLException {
        Filial filial = new Filial();
        filial.setCdEmp(rs.getInt("CD_EMP"));
        filial.setCdFilial(rs.getInt("CD_FILIAL"));
        filial.setNomeFantasia(rs.getString("NM_FANT"));
        filial.setRzFilial(rs.getString("RZ_FILIAL"));
        filial.setCnpj(rs.getString("CGC"));
        filial.setEndFililal(rs.getString("END_FILILAL"));
        // Only the value 1 marks a deposit; 0, NULL (already read as 0) or any other number gives
        // false.
        filial.setDeposito(rs.getInt("FLAG_DEPOSITO") == 1);
        return filial;
    }
}
