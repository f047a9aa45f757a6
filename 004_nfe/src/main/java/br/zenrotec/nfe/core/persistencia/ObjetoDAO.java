package br.zenrotec.nfe.core.persistencia;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Base of the DAOs: holds the connection set of the service call and the helpers the DAOs share
 * (closing cursors, the database's date and time, java.util.Date to JDBC conversions).
 */
public class ObjetoDAO {

    protected IConexao conexao;

    public ObjetoDAO(IConexao conexao) throws RetornoException {
        this.conexao = conexao;
    }

    /**
     * Closes result sets and statements in the given order. Nulls are skipped; a failing close is
     * printed and does not stop the others, so this method never throws.
     */
    protected void fecharCursores(AutoCloseable... cursores) {
        if (cursores == null) {
            return;
        }
        for (AutoCloseable cursor : cursores) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    System.out.println("Erro ao fechar cursor");
                    ex.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * The database's current date (time part zeroed).
     */
    public Date getDateDB() {
        return consultarDataBanco("SELECT CAST(GETDATE() AS DATE)");
    }

    /**
     * The database's current date and time.
     */
    public Date getDateDBTIME() {
        return consultarDataBanco("SELECT GETDATE()");
    }

    /**
     * The database's current date and time as seen by a branch. The branches all use the
     * database's clock, so this is the same as getDateDBTIME().
     */
    public Date getDateDBTIME(int cdFilial) {
        return getDateDBTIME();
    }

    public Timestamp toTimestamp(Date data) {
        return data == null ? null : new Timestamp(data.getTime());
    }

    public java.sql.Date toSqlDate(Date data) {
        return data == null ? null : new java.sql.Date(data.getTime());
    }

    private Date consultarDataBanco(String sql) {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection con = conexao.getConexaoPrincipal();
            pstmt = con.prepareStatement(sql);
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                Timestamp ts = resultSet.getTimestamp(1);
                if (ts != null) {
                    return new Date(ts.getTime());
                }
            }
            throw new IllegalStateException("O banco de dados não retornou a data atual");
        } catch (SQLException | RetornoException ex) {
            // The callers declare no checked exception, so the failure travels unchecked.
            throw new IllegalStateException("Erro ao obter a data do banco de dados.\nMotivo:" + ex.getMessage(), ex);
        } finally {
            fecharCursores(resultSet, pstmt);
        }
    }
}
