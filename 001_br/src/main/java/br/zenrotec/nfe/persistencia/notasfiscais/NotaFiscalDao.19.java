package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes invoice XML files into the separate files database, with inbound and outbound notes in
 * different tables.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /**
     * nf must carry a credit note, because its CdNf is the stored key and its NrNf labels the
     * error; without one a NullPointerException escapes instead of RetornoException.
     */
    public void addEntArqDanfe(NotaFiscal nf, byte[] xml) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = (Connection) conexao.getConexaoArquivos();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_ARQ_DANFE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             ARQUIVO_DANFE, ");
            sql.append("             DT_CAD) ");
            // Style 112 formats the database server's current date as yyyymmdd, so DT_CAD follows
            // the server clock, not this machine's.
            sql.append("VALUES     (?,?,?,?,CONVERT(CHAR(10),GETDATE(),112)); ");

            pstmt = (PreparedStatement) connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setBytes(4, xml);
            pstmt.execute();

        } catch (SQLException ex) {
            // Only SQLException is wrapped here.
            throw new RetornoException("Não foi possível adicionar XML de Entrada na base Arquivos - NFe["+cnf.getNrNf()+"]", ex);
        } finally {
            // Runs on success and on failure, so the statement is always released.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Same rules as addEntArqDanfe, and nf's NfeInfo must also be present because it supplies
     * CD_NFE_LOTE.
     */
    public void addSaiArqDanfe(NotaFiscal nf, byte[] xml) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = (Connection) conexao.getConexaoArquivos();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_ARQ_DANFE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             ARQUIVO_DANFE, ");
            sql.append("             DT_CAD, ");
            sql.append("             CD_NFE_LOTE) ");
            sql.append("VALUES     (?,?,?,?,CONVERT(CHAR(10),GETDATE(),112),?); ");

            pstmt = (PreparedStatement) connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setBytes(4, xml);
            pstmt.setInt(5,nfeInfo.getCdNfeLote());
            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar XML de Saída na base Arquivos - NFe["+cnf.getNrNf()+"]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
