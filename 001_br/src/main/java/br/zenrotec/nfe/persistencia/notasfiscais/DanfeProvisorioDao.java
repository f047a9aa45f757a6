package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Provisional DANFE (EST_NF_ENT_DANFE_PROVISORIO*) written from the note-writing path.
 */
public class DanfeProvisorioDao extends ObjetoDAO {

    /**
     * Block type of a DANFE whose movement requires a purchase order that was not found; the
     * same value UtilDao.isBoqueioSemPedidoCompra looks for.
     */
    private static final int TIPO_BLQ_SEM_PEDIDO_COMPRA = 3;

    public DanfeProvisorioDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Blocks the DANFE for the missing purchase order, pending release.
     */
    public void addDivergenciaPedido(DanfeProvisorioEtapa dpe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_CTR, ");
            sql.append("             TIPO_BLQ, ");
            sql.append("             CD_USU, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, dpe.getCdEmp());
            pstmt.setInt(2, dpe.getCdFilial());
            pstmt.setInt(3, dpe.getCdCtr());
            pstmt.setInt(4, TIPO_BLQ_SEM_PEDIDO_COMPRA);
            pstmt.setInt(5, dpe.getCdUsu());
            pstmt.setTimestamp(6, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao bloquear danfe provisório [%s] por divergência de pedido de compra", dpe.getCdCtr()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
