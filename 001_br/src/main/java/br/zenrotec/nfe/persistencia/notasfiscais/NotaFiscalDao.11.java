package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NotaFiscalDao extends ObjetoDAO {

    public Resultado GravarNotaFiscalTransf(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            // Only the statement and result set are closed below; the connection belongs to
            // conexao and stays open.
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO   EST_NF_SAI_CHECKIN_ENTRADA ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_NF, CD_USU, CHECKIN_DIVERGENCIA, CD_MOV_OP) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");
            pstmt = connection.prepareStatement(sql.toString());
            // CD_EMP is always 1, the same company the ressuprimento query filters on.
            pstmt.setInt(1, 1);
            pstmt.setInt(2, tranferencia.getCdFilialOrg());
            // The transfer's cdCtr is stored in the CD_NF column; getNotasRessuprimento reads
            // CD_NF back into cdCtr.
            pstmt.setInt(3, tranferencia.getCdCtr());
            pstmt.setInt(4, tranferencia.getCdUsu());
            // The divergence flag is stored as 1 for true and 0 for false.
            pstmt.setInt(5, tranferencia.isDiferenca() ? 1 : 0);
            pstmt.setInt(6, tranferencia.getCdMovOp());
            pstmt.execute();
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
           
        } 
         catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência",ex);
         }
        finally{super.fecharCursores(resultSet, pstmt);}
    }

    public List<PendenciaEntrada> getNotasRessuprimento(PendenciaEntrada pe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" EST_NF_SAI_PED_VD.CD_NF, ");
            sql.append(" EST_NF_SAI_PED_VD.CD_FILIAL ");
            sql.append(" FROM EST_PROD_TRANSF_PED_VD ");
            sql.append(" INNER JOIN EST_NF_SAI_PED_VD ");
            sql.append(" ON (EST_PROD_TRANSF_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP) ");
            sql.append(" AND (EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL) ");
            sql.append(" AND (EST_PROD_TRANSF_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED) ");
            sql.append(" WHERE EST_PROD_TRANSF_PED_VD.CD_EMP = 1 ");
            sql.append(" AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ? ");
            sql.append(" AND EST_PROD_TRANSF_PED_VD.CD_CTR = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pe.getCdFilialOrg());
            pstmt.setInt(2, pe.getCdCtr());
            resultSet = pstmt.executeQuery();
            // The rows are mapped here, inside the try, because the finally block closes the
            // result set as soon as this method returns.
            return setNotasRessuprimento(resultSet);
        } 
         catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg,ex);
         }
        finally{super.fecharCursores(resultSet, pstmt);}
    }

    /**
     * Yields an empty list when no rows match; each item carries only cdCtr and cdFilialOrg.
     */
    private List<PendenciaEntrada> setNotasRessuprimento(ResultSet rs) throws SQLException {
        List<PendenciaEntrada> itens = new ArrayList<>();
        while (rs.next()) {
            PendenciaEntrada item = new PendenciaEntrada();
            // CD_NF is read back into cdCtr, mirroring GravarNotaFiscalTransf, which writes
            // getCdCtr() into CD_NF.
            item.setCdCtr(rs.getInt("CD_NF"));
            item.setCdFilialOrg(rs.getInt("CD_FILIAL"));
            itens.add(item);
        }
        return itens;
    }

    public Filial getFilial(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Created before the query so that a missing filial yields an empty Filial rather than
        // null.
        Filial filial = new Filial();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" NM_FANT FROM PRC_FILIAL WHERE CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            resultSet = pstmt.executeQuery();
            // Only the first matching row is used; with no row, nomeFantasia stays unset.
            if(resultSet.next()){
                filial.setNomeFantasia(resultSet.getString("NM_FANT"));
            }
            return filial;
        } 
         catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg,ex);
         }
        finally{super.fecharCursores(resultSet, pstmt);}
    }
    
}
