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
 * Branch transfers: the incoming note of the receiving branch and the outgoing note of the
 * sending branch.
 */
public class NotaFiscalTrasferenciaDao extends ObjetoDAO {

    public NotaFiscalTrasferenciaDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Links the incoming note to the sending branch's outgoing note, which the transfer reader
     * leaves in cdFilialNfSai and cdCtrDanfeProvisorio. A note without both is not a transfer and
     * writes nothing.
     */
    public void vincularNotaSaidaTransf(NotaFiscal nfe) throws RetornoException {
        if (nfe.getCdFilialNfSai() <= 0 || nfe.getCdCtrDanfeProvisorio() <= 0) {
            return;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_EST_NF_SAI_TRANSF ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FIL_ORIG, ");
            sql.append("             CD_NF_SAI, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF_ENT) ");
            sql.append("VALUES      (?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setLong(2, nfe.getCdFilialNfSai());
            pstmt.setLong(3, nfe.getCdCtrDanfeProvisorio());
            pstmt.setInt(4, nfe.getCdFilial());
            pstmt.setInt(5, nfe.getCreditoNotaFiscal().getCdNf());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular nota fiscal de entrada %s com a nota de transferência CD_NF[%s] da filial [%s]",
                    nfe.getCreditoNotaFiscal().getNrNf(), nfe.getCdCtrDanfeProvisorio(), nfe.getCdFilialNfSai()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
