/*
 * Writes and reads the purchase-order side of an incoming note. addNotaFiscalPedido records the
 * note-to-order link in EST_NF_ENT_EST_PED_CP, and getNotaFiscalPedido reads the order's
 * cross-docking flag. addPedidoPendenciaCrossDocking queues a pending row, and getItensPedido
 * lists the order's items with their product descriptions. Each method gets its connection from
 * getConexaoPrincipal() on the IConexao given at construction and wraps any SQLException in a
 * RetornoException whose message names the order. It also passes its statement to fecharCursores
 * in a finally block. No method commits or rolls back.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Pedido;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Purchase orders (EST_PED_CP) reached from an incoming note.
 */
public class PedidoDao extends ObjetoDAO {

    /**
     * The connection holder is kept by ObjetoDAO as conexao, and each method below asks it for the
     * main connection on every call instead of holding one here.
     */
    public PedidoDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Links the incoming note (cdNf) to its purchase order (cdPed).
     */
    public void addNotaFiscalPedido(NotaFiscalPedido pedido) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The column order here fixes the parameter indexes below: 1 company, 2 branch, 3
            // note, 4 order.
            sql.append("INSERT INTO EST_NF_ENT_EST_PED_CP ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_PED) ");
            sql.append("VALUES      (?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pedido.getCdEmp());
            pstmt.setInt(2, pedido.getCdFilial());
            pstmt.setInt(3, pedido.getCdNf());
            pstmt.setInt(4, pedido.getCdPed());
            // Any constraint failure on the insert, such as a link the table rejects as duplicate,
            // arrives as SQLException and is rethrown below with the note and order codes.
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular nota fiscal CD_NF[%s] ao pedido de compra [%s]", pedido.getCdNf(), pedido.getCdPed()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The purchase order of the link. An order that is not found comes back as a Pedido with
     * every flag off.
     */
    public Pedido getNotaFiscalPedido(NotaFiscalPedido nfp) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Created before the query so that a missing order returns this default object instead of
        // null. Only flagGerarCross is ever set on it, and nothing from nfp, not even cdPed, is
        // copied into it.
        Pedido pedido = new Pedido();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // COALESCE turns a NULL flag into 0, so an order with no stored flag reads the same as
            // one with the flag off: NULL gives 0 and 1 stays 1.
            sql.append("SELECT COALESCE(FLAG_GERAR_CROSS, 0) AS FLAG_GERAR_CROSS ");
            sql.append("FROM   EST_PED_CP ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfp.getCdEmp());
            pstmt.setInt(2, nfp.getCdFilial());
            pstmt.setInt(3, nfp.getCdPed());
            resultSet = pstmt.executeQuery();
            // Only the first row is read, and with company, branch and order in the filter a
            // second row would be ignored.
            if (resultSet.next()) {
                pedido.setFlagGerarCross(resultSet.getInt("FLAG_GERAR_CROSS"));
            }
            return pedido;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar pedido de compra [%s]", nfp.getCdPed()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Queues the note's purchase order for cross-docking (STS_PROCESSO 0 = pending).
     */
    public void addPedidoPendenciaCrossDocking(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_PED_CP_PENDENCIA_CROSS_DOCKING ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_PED, ");
            sql.append("             CD_NF, ");
            sql.append("             DT_CAD, ");
            sql.append("             STS_PROCESSO) ");
            // STS_PROCESSO is written as the literal 0 inside the SQL, so no parameter binds it.
            // The five placeholders are company, branch, order, note and registration time.
            sql.append("VALUES      (?, ?, ?, ?, ?, 0) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            // The order comes from nfe.getPedido(), so the note must carry its Pedido before this
            // call. If it is null, a NullPointerException is thrown, and the SQLException handler
            // does not catch it. The note code comes from getCreditoNotaFiscal().
            pstmt.setInt(3, nfe.getPedido().getCdPed());
            pstmt.setInt(4, nfe.getCreditoNotaFiscal().getCdNf());
            // DT_CAD takes the value of getDateDBTIME(), converted with toTimestamp, not a time
            // carried by the note.
            pstmt.setTimestamp(5, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar pendência de cross docking do pedido [%s]", nfe.getPedido().getCdPed()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The items of a purchase order (EST_PED_CP_IT), one per product ordered by description:
     * cdCtr carries CD_PED and qtItPed the ordered quantity. Empty when the order has none.
     */
    public List<CheckOutItem> getItensPedido(NotaFiscalPedido nfp) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT IT.CD_EMP, ");
            sql.append("       IT.CD_FILIAL, ");
            sql.append("       IT.CD_PED, ");
            sql.append("       IT.CD_PROD, ");
            sql.append("       PROD.DS_PROD, ");
            sql.append("       IT.QT_IT ");
            sql.append("FROM   EST_PED_CP_IT IT ");
            // The INNER JOIN drops any item whose product has no EST_PROD row for the same
            // company, so such items never reach the list.
            sql.append("       INNER JOIN EST_PROD PROD ");
            sql.append("               ON IT.CD_EMP = PROD.CD_EMP ");
            sql.append("                  AND IT.CD_PROD = PROD.CD_PROD ");
            sql.append("WHERE  IT.CD_EMP = ? ");
            sql.append("       AND IT.CD_FILIAL = ? ");
            sql.append("       AND IT.CD_PED = ? ");
            sql.append("ORDER  BY PROD.DS_PROD ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfp.getCdEmp());
            pstmt.setInt(2, nfp.getCdFilial());
            pstmt.setInt(3, nfp.getCdPed());
            resultSet = pstmt.executeQuery();

            // The list is created only after the query succeeds and stays empty when no row
            // matches, so callers get an empty list, not null.
            List<CheckOutItem> itens = new ArrayList<>();
            while (resultSet.next()) {
                CheckOutItem item = new CheckOutItem();
                item.setCdEmp(resultSet.getInt("CD_EMP"));
                item.setCdFilial(resultSet.getInt("CD_FILIAL"));
                // The order code is stored in cdCtr, so readers of these items must look there for
                // CD_PED.
                item.setCdCtr(resultSet.getInt("CD_PED"));
                item.setCdProd(resultSet.getInt("CD_PROD"));
                item.setDsProd(resultSet.getString("DS_PROD"));
                // QT_IT is read with getFloat, so a quantity carries float rounding (0.1 is not
                // exact), and a NULL quantity reads as 0.
                item.setQtItPed(resultSet.getFloat("QT_IT"));
                itens.add(item);
            }
            return itens;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar itens do pedido de compra [%s]", nfp.getCdPed()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
