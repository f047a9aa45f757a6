/*
 * Reads, for one Televendas payment, the agreement customer of its PBM payment row in
 * EST_PED_VD_PAG.
 */
package br.zenrotec.nfe.persistencia.read;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Look-ups on the payments of Televendas orders.
 */
public class VendaTelevendasDao extends ObjetoDAO {

    public VendaTelevendasDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * The agreement customer that pays a PBM payment (currency type 9) of the order, or 0 when
     * the payment has none.
     */
    public int findCdCliConvenioPBM(int cdEmp, int cdFilial, int cdOrcPag) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_CLI_CONVENIO_PBM ");
            sql.append("FROM   EST_PED_VD_PAG ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_ORC_PAG = ? ");
            // The currency type is fixed in the SQL, so rows of other currency types for the same
            // payment never match, and then the method gives 0.
            sql.append("       AND CD_TIPO_MOEDA = 9 ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdOrcPag);
            resultSet = pstmt.executeQuery();
            // With no matching row the method returns 0, and when several rows match only the
            // first one the database returns is used.
            if (!resultSet.next()) {
                return 0;
            }
            // A row whose CD_CLI_CONVENIO_PBM is NULL also yields 0, because JDBC getInt returns 0
            // for SQL NULL. Callers therefore cannot tell it from a missing row.
            return resultSet.getInt("CD_CLI_CONVENIO_PBM");
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar cliente do convênio PBM do pagamento [%s] filial [%s]", cdOrcPag, cdFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
