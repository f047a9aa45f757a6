/*
 * Reads and writes the provisional DANFE tables. It can block a DANFE for a missing purchase
 * order, and it can load headers by supplier or by access key, with block and check-in flags
 * computed in the query. It also records the confirmed receipt, the checked quantity per product,
 * and access keys for which no DANFE was found. The two header queries share getSqlDanfe for the
 * SELECT and setObjetoDanfe for the mapping. Every method runs one statement on the main
 * connection, releases its cursors in finally, and turns SQLException into RetornoException. The
 * writers that return Resultado return success only after the statement ran.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.notasfiscais.ChaveNfe;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provisional DANFE (EST_NF_ENT_DANFE_PROVISORIO*): written from the note-writing path, and read
 * and checked in by the supplier-note operations of NotaSRVService.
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
            // The block type is fixed; the DANFE's own fields supply only company, branch, control
            // code and user.
            pstmt.setInt(4, TIPO_BLQ_SEM_PEDIDO_COMPRA);
            pstmt.setInt(5, dpe.getCdUsu());
            // DT_CAD takes the database date-time, not the client clock.
            pstmt.setTimestamp(6, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao bloquear danfe provisório [%s] por divergência de pedido de compra", dpe.getCdCtr()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Header columns of a provisional DANFE, with BLQ = 1 while it has a pending block and
     * CHECKIN = 1 once its receipt was confirmed (addCheckinEntrada). The caller appends the WHERE.
     */
    private StringBuilder getSqlDanfe() {
        // Each call returns a new builder, so callers can append their WHERE without sharing
        // state. The trailing space keeps the appended clause apart from the table alias.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DANFE.CD_CTR, ");
        sql.append("       DANFE.CD_EMP, ");
        sql.append("       DANFE.CD_FILIAL, ");
        sql.append("       DANFE.CD_FORN, ");
        sql.append("       DANFE.NR_NF, ");
        sql.append("       DANFE.VLR_NF, ");
        sql.append("       DANFE.DT_EMIS_NF, ");
        sql.append("       DANFE.DT_CAD, ");
        sql.append("       DANFE.CD_PED_FORN, ");
        sql.append("       DANFE.CD_PED_COMPRA, ");
        sql.append("       DANFE.CD_MOV_OP, ");
        sql.append("       DANFE.NR_AUTORIZADOR, ");
        // The pending-block test matches on CD_CTR alone, while the check-in test below matches
        // company, branch and CD_CTR.
        sql.append("       CASE WHEN EXISTS (SELECT 1 FROM V_EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO_PENDENTE BLQ ");
        sql.append("                         WHERE BLQ.CD_CTR = DANFE.CD_CTR) THEN 1 ELSE 0 END AS BLQ, ");
        sql.append("       CASE WHEN EXISTS (SELECT 1 FROM EST_NF_ENT_DANFE_PROVISORIO_CHECKIN_ENTRADA CHK ");
        sql.append("                         WHERE CHK.CD_EMP = DANFE.CD_EMP ");
        sql.append("                           AND CHK.CD_FILIAL = DANFE.CD_FILIAL ");
        sql.append("                           AND CHK.CD_CTR = DANFE.CD_CTR) THEN 1 ELSE 0 END AS CHECKIN ");
        sql.append("FROM   EST_NF_ENT_DANFE_PROVISORIO DANFE ");
        return sql;
    }

    /**
     * Expects the cursor on a row of getSqlDanfe's column list. CD_PED_COMPRA goes into cdPedido,
     * and every header read here is marked as a DANFE.
     */
    private DanfeProvisorioEtapa setObjetoDanfe(ResultSet rs) throws SQLException {
        DanfeProvisorioEtapa dpe = new DanfeProvisorioEtapa();
        dpe.setCdCtr(rs.getInt("CD_CTR"));
        dpe.setCdEmp(rs.getInt("CD_EMP"));
        dpe.setCdFilial(rs.getInt("CD_FILIAL"));
        dpe.setCdForn(rs.getInt("CD_FORN"));
        dpe.setNrNf(rs.getInt("NR_NF"));
        dpe.setVlrNf(rs.getBigDecimal("VLR_NF"));
        dpe.setDtEmisNf(rs.getDate("DT_EMIS_NF"));
        dpe.setDtCad(rs.getTimestamp("DT_CAD"));
        // The supplier's order reference is read as a string, unlike the numeric purchase order
        // code.
        dpe.setCdPedForn(rs.getString("CD_PED_FORN"));
        dpe.setCdPedido(rs.getInt("CD_PED_COMPRA"));
        dpe.setCdMovOp(rs.getInt("CD_MOV_OP"));
        dpe.setNrAutorizador(rs.getString("NR_AUTORIZADOR"));
        // Only the value 1 sets the flag; the CASE expressions yield 1 or 0.
        dpe.setBlq(rs.getInt("BLQ") == 1);
        dpe.setCheckin(rs.getInt("CHECKIN") == 1);
        dpe.setDanfe(true);
        return dpe;
    }

    /**
     * The supplier's provisional DANFEs in the company whose e-mail flag equals emailEnviado,
     * oldest issue first. An empty list when there are none.
     */
    public List<DanfeProvisorioEtapa> getDanfeByFornecedor(int cdForn, int cdEmp, boolean emailEnviado) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = getSqlDanfe();
            sql.append("WHERE  DANFE.CD_EMP = ? ");
            sql.append("       AND DANFE.CD_FORN = ? ");
            sql.append("       AND DANFE.FLAG_EMAIL_ENVIADO = ? ");
            // Rows with the same issue date are ordered by control code.
            sql.append("ORDER  BY DANFE.DT_EMIS_NF, DANFE.CD_CTR ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdForn);
            // The boolean is stored in the flag column as 1 or 0.
            pstmt.setInt(3, emailEnviado ? 1 : 0);
            resultSet = pstmt.executeQuery();

            // Stays empty when no row matches.
            List<DanfeProvisorioEtapa> danfes = new ArrayList<>();
            while (resultSet.next()) {
                danfes.add(setObjetoDanfe(resultSet));
            }
            return danfes;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar danfes provisórios do fornecedor [%s]", cdForn), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The provisional DANFE with this access key (NR_AUTORIZADOR), or null when there is none.
     */
    public DanfeProvisorioEtapa getDanfeByChave(String nrAutorizador) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = getSqlDanfe();
            sql.append("WHERE  DANFE.NR_AUTORIZADOR = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, nrAutorizador);
            resultSet = pstmt.executeQuery();
            // When several rows share the key, only the first is returned; when none matches, null
            // is returned.
            return resultSet.next() ? setObjetoDanfe(resultSet) : null;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar danfe provisório pela chave [%s]", nrAutorizador), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * True once the receipt of the DANFE was confirmed (addCheckinEntrada).
     */
    public boolean existeCheckinEntrada(DanfeProvisorioEtapa dpe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_CTR FROM EST_NF_ENT_DANFE_PROVISORIO_CHECKIN_ENTRADA ");
            // Uses the same key as the CHECKIN column of getSqlDanfe, so both report the same
            // state.
            sql.append("WHERE  CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, dpe.getCdEmp());
            pstmt.setInt(2, dpe.getCdFilial());
            pstmt.setInt(3, dpe.getCdCtr());
            resultSet = pstmt.executeQuery();
            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao verificar checkin do danfe provisório [%s]", dpe.getCdCtr()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Records the confirmed receipt (check-in) of the DANFE: user, divergence (1/0 from
     * isDiferenca) and movement operation.
     */
    public Resultado addCheckinEntrada(DanfeProvisorioEtapa dpe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_CHECKIN_ENTRADA ");
            // Nothing here checks for an earlier check-in; existeCheckinEntrada is the separate
            // test.
            sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_USU, CHECKIN_DIVERGENCIA, CD_MOV_OP, DT_CAD) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ?, ?, ? )");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, dpe.getCdEmp());
            pstmt.setInt(2, dpe.getCdFilial());
            pstmt.setInt(3, dpe.getCdCtr());
            pstmt.setInt(4, dpe.getCdUsu());
            // Divergence is stored as 1 or 0 from isDiferenca.
            pstmt.setInt(5, dpe.isDiferenca() ? 1 : 0);
            pstmt.setInt(6, dpe.getCdMovOp());
            pstmt.setTimestamp(7, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
            // A failure throws rather than returning an unsuccessful Resultado.
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao gravar confirmação de recebimento do danfe provisório [%s]", dpe.getCdCtr()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Removes the checked quantity of one product of the DANFE (item.cdCtr), so that
     * addProdutoCheckIn can write it again.
     */
    public Resultado DeleteProdutoCheckIn(CheckOutItem item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM EST_NF_ENT_DANFE_PROVISORIO_CHECKIN_ENTRADA_CPL ");
            // Removes every row of that product for the control code. Zero rows is not an error.
            sql.append("WHERE  CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_PROD = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, item.getCdEmp());
            pstmt.setInt(2, item.getCdFilial());
            pstmt.setInt(3, item.getCdCtr());
            pstmt.setInt(4, item.getCdProd());
            pstmt.execute();
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao limpar checkin do produto", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Writes the checked quantity (checkIn) of one product of the DANFE (item.cdCtr).
     */
    public Resultado addProdutoCheckIn(CheckOutItem item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_CHECKIN_ENTRADA_CPL ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_IT_CHECK) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ? )");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, item.getCdEmp());
            pstmt.setInt(2, item.getCdFilial());
            pstmt.setInt(3, item.getCdCtr());
            pstmt.setInt(4, item.getCdProd());
            // The checked quantity is bound as a double.
            pstmt.setDouble(5, item.getCheckIn());
            pstmt.execute();
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar checkin do produto", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Records an access key for which no provisional DANFE was found, with the company, branch
     * and supplier the ChaveNfe carries.
     */
    public Resultado addDanfeNaoEncontrada(ChaveNfe chave) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_DANFE_NAO_ENCONTRADA ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_FORN, NR_AUTORIZADOR, DT_CAD) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ? )");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, chave.getCdEmp());
            pstmt.setInt(2, chave.getCdFilial());
            pstmt.setInt(3, chave.getCdForn());
            // NR_AUTORIZADOR receives whatever ChaveNfe.toString produces, and the error message
            // below formats the same string.
            pstmt.setString(4, chave.toString());
            pstmt.setTimestamp(5, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao gravar danfe não encontrada [%s]", chave), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
