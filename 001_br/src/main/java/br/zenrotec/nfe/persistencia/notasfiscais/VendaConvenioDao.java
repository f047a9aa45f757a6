/*
 * Writes agreement sales to RC_VD_CONV in a single JDBC batch. incluirVendaConvenio prepares one
 * INSERT, binds the sixteen fields of each RcVdConv to it and queues it with addBatch, then sends
 * them all with executeBatch. It neither commits nor rolls back, so whether rows already sent
 * survive a failed batch depends on the caller's connection and the driver.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.RcVdConv;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Convênio (agreement) sales ledger: each sale charged to an agreement waits in RC_VD_CONV for the
 * agreement's closing.
 */
public class VendaConvenioDao extends ObjetoDAO {

    public VendaConvenioDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Inserts every sale of the list in one batch. DT_VD keeps the text the caller formatted
     * (dd/MM/yyyy).
     */
    public void incluirVendaConvenio(List<RcVdConv> vendas) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // A null or empty list returns before any connection is requested, so nothing is prepared
        // and no empty batch is sent.
        if (vendas == null || vendas.isEmpty()) {
            return;
        }
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO RC_VD_CONV ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_CX, ");
            sql.append("             NR_ECF, ");
            sql.append("             CD_CONV, ");
            sql.append("             CD_CLI, ");
            sql.append("             PARC, ");
            sql.append("             VLR_CONV, ");
            sql.append("             DT_VD, ");
            sql.append("             DT_FECHA, ");
            sql.append("             ST_FECHVD_CONV, ");
            sql.append("             TP_LANC, ");
            sql.append("             NR_AUTORIZACAO, ");
            sql.append("             APLICACAO, ");
            sql.append("             DT_CAD, ");
            sql.append("             DT_ATUAL) ");
            // The sixteen placeholders match the sixteen columns in order, so a new column needs a
            // new ? and a shift of every later index in the loop.
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            for (RcVdConv venda : vendas) {
                pstmt.setInt(1, venda.getCdEmp());
                pstmt.setInt(2, venda.getCdFilial());
                pstmt.setInt(3, venda.getCdCx());
                pstmt.setInt(4, venda.getNrEcf());
                pstmt.setInt(5, venda.getCdConv());
                pstmt.setInt(6, venda.getCdCli());
                pstmt.setInt(7, venda.getParc());
                // VLR_CONV is bound as BigDecimal so the agreement value keeps its exact decimals.
                // DT_FECHA, DT_CAD and DT_ATUAL go through toTimestamp.
                pstmt.setBigDecimal(8, venda.getVlrConv());
                pstmt.setString(9, venda.getDtVd());
                pstmt.setTimestamp(10, super.toTimestamp(venda.getDtFecha()));
                pstmt.setInt(11, venda.getStFechvdConv());
                pstmt.setInt(12, venda.getTpLanc());
                pstmt.setString(13, venda.getNrAutorizacao());
                pstmt.setString(14, venda.getAplicacao());
                pstmt.setTimestamp(15, super.toTimestamp(venda.getDtCad()));
                pstmt.setTimestamp(16, super.toTimestamp(venda.getDtAtual()));
                pstmt.addBatch();
            }
            // A single executeBatch runs every queued insert. A failing row raises SQLException (a
            // BatchUpdateException under JDBC), which becomes one RetornoException that does not
            // name the failing sale.
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir venda convênio", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
