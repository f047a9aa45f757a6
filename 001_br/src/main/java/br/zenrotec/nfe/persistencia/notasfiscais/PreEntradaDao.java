/*
 * Records the pre-entry an incoming note came from by inserting one row in
 * EST_NF_ENT_EST_NF_ENT_PRE_ENTRADA, wrapping any SQLException in a RetornoException.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Pre-entries (EST_NF_ENT_PRE_ENTRADA) reached from an incoming note.
 */
public class PreEntradaDao extends ObjetoDAO {

    public PreEntradaDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Links the incoming note to the pre-entry it came from (nf.getCdCtrPreEntrada()).
     */
    public void addPreEntrada(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_EST_NF_ENT_PRE_ENTRADA ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_CTR_PRE_ENTRADA) ");
            sql.append("VALUES      (?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            // CD_NF is read from getCreditoNotaFiscal(), so that object must already hold the
            // note's code. The error message shows the note's number, not that code.
            pstmt.setInt(3, nfe.getCreditoNotaFiscal().getCdNf());
            // The pre-entry code is bound as a long with no check, so a note whose
            // getCdCtrPreEntrada() is 0 still writes a row; the transfer link, by contrast,
            // returns early on 0.
            pstmt.setLong(4, nfe.getCdCtrPreEntrada());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular nota fiscal de entrada %s à pré-entrada [%s]", nfe.getCreditoNotaFiscal().getNrNf(), nfe.getCdCtrPreEntrada()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
