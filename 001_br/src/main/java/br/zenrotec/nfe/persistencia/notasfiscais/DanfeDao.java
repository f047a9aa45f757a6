/*
 * Records the links between an incoming note and the supplier's DANFE. The first is a validation
 * row keyed by company, branch, supplier (the note's issuer), note number and series. The second
 * is a link to the provisional DANFE, keyed by CD_CTR. The third copies return quantities from the
 * items of the provisional DANFE. addDanfeFornValid checks with a SELECT and then inserts with
 * flag 0. addDanfeFornValidFornValid updates to flag 1 and inserts with flag 1 only when no row
 * was updated. Each statement runs on the main connection, releases its cursors in finally, and
 * wraps SQLException in RetornoException.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Ties an incoming note to the supplier's DANFE it was entered from: the provisional DANFE of the
 * check-in, its return quantities, and the validation record of the supplier's DANFE.
 */
public class DanfeDao extends ObjetoDAO {

    public DanfeDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Records the supplier's DANFE (supplier, number, series) as received by the branch, not yet
     * validated. An existing record is kept.
     */
    public void addDanfeFornValid(NotaFiscal nfe) throws RetornoException {
        // The check and the insert are separate statements. When the row exists, its flag and
        // CD_NF stay as they were.
        if (this.existeDanfeFornValid(nfe)) {
            return;
        }
        // Flag 0 marks the record as received but not validated. The insert also stores this
        // note's CD_NF.
        this.inserirDanfeFornValid(nfe, 0);
    }

    /**
     * Marks the supplier's DANFE as validated by this incoming note, creating the record when the
     * DANFE has none yet.
     */
    public void addDanfeFornValidFornValid(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        int alterados;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Also overwrites CD_NF with this note's code, replacing any code the row held before.
            sql.append("UPDATE EST_NF_ENT_DANFE_FORN_VALID ");
            sql.append("SET    FLAG_VALIDADO = 1, ");
            sql.append("       CD_NF = ? ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_FORN = ? ");
            sql.append("       AND NR_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cnf.getCdNf());
            pstmt.setInt(2, nfe.getCdEmp());
            pstmt.setInt(3, nfe.getCdFilial());
            // The supplier key is the issuer's code, the same key that existeDanfeFornValid and
            // inserirDanfeFornValid use.
            pstmt.setInt(4, nfe.getEmitente().getCodigo());
            pstmt.setInt(5, cnf.getNrNf());
            pstmt.setInt(6, nfe.getCdNfSerie());
            alterados = pstmt.executeUpdate();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao validar danfe do fornecedor - NF %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

        // Zero updated rows means no record exists for that key, so one is created already
        // validated. When several rows match, the update sets every one of them.
        if (alterados == 0) {
            this.inserirDanfeFornValid(nfe, 1);
        }
    }

    /**
     * Links the incoming note to the provisional DANFE it was checked in from.
     */
    public void addDanfeProvisorio(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_CTR, ");
            sql.append("             CD_NF) ");
            sql.append("VALUES      (?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            // CD_CTR is bound as a long, taken from the note's provisional DANFE control code.
            pstmt.setLong(3, nfe.getCdCtrDanfeProvisorio());
            pstmt.setInt(4, nfe.getCreditoNotaFiscal().getCdNf());
            // No existing link is checked first, so a second call for the same note attempts a
            // second row.
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao vincular nota fiscal de entrada %s ao danfe provisório [%s]",
                    nfe.getCreditoNotaFiscal().getNrNf(), nfe.getCdCtrDanfeProvisorio()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Carries the return quantities noted on the provisional DANFE's items over to the incoming
     * note's items, as returns still to be issued (QTDE_PROD, with nothing generated yet).
     */
    public void addDanfeProvisorioDevolucao(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_PROD, ");
            sql.append("             QTDE_PROD, ");
            sql.append("             QTDE_PROD_DEVO_GERADA, ");
            sql.append("             DT_DEVOLUCAO) ");
            // INSERT…SELECT writes one row per product and sums the return quantities of all item
            // lines of that product. For example, product 10 with lines of 2 and 3 gives QTDE_PROD
            // 5. Lines at zero or below are skipped, and a DANFE with no such line inserts nothing
            // and raises no error.
            sql.append("SELECT ?, ?, ?, ITENS.CD_PROD, SUM(ITENS.QTDE_DEVOLUCAO), 0, ? ");
            sql.append("FROM   EST_NF_ENT_DANFE_PROVISORIO_ITENS ITENS ");
            sql.append("WHERE  ITENS.CD_CTR = ? ");
            sql.append("       AND ITENS.QTDE_DEVOLUCAO > 0 ");
            sql.append("GROUP  BY ITENS.CD_PROD ");

            pstmt = connection.prepareStatement(sql.toString());
            // Parameters follow the placeholder order: the four SELECT constants first, then the
            // CD_CTR of the WHERE.
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, nfe.getCreditoNotaFiscal().getCdNf());
            // DT_DEVOLUCAO takes the database date, not the note's issue date.
            pstmt.setDate(4, super.toSqlDate(super.getDateDB()));
            pstmt.setLong(5, nfe.getCdCtrDanfeProvisorio());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao adicionar devolução do danfe provisório [%s] na nota de entrada %s",
                    nfe.getCdCtrDanfeProvisorio(), nfe.getCreditoNotaFiscal().getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Uses the same five-column key as the update in addDanfeFornValidFornValid.
     */
    private boolean existeDanfeFornValid(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT 1 FROM EST_NF_ENT_DANFE_FORN_VALID ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_FORN = ? ");
            sql.append("       AND NR_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, nfe.getEmitente().getCodigo());
            pstmt.setInt(4, cnf.getNrNf());
            pstmt.setInt(5, nfe.getCdNfSerie());
            resultSet = pstmt.executeQuery();
            // True as soon as one row exists.
            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao verificar danfe do fornecedor - NF %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * flagValidado is 0 when called from addDanfeFornValid and 1 from the fallback of
     * addDanfeFornValidFornValid.
     */
    private void inserirDanfeFornValid(NotaFiscal nfe, int flagValidado) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_DANFE_FORN_VALID ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_FORN, ");
            sql.append("             NR_NF, ");
            sql.append("             CD_NF_SERIE, ");
            sql.append("             DT_EMI_NF, ");
            sql.append("             VLR_NF, ");
            sql.append("             CD_NF, ");
            sql.append("             FLAG_VALIDADO, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfe.getCdEmp());
            pstmt.setInt(2, nfe.getCdFilial());
            pstmt.setInt(3, nfe.getEmitente().getCodigo());
            pstmt.setInt(4, cnf.getNrNf());
            pstmt.setInt(5, nfe.getCdNfSerie());
            // DT_EMI_NF is the note's issue date, while DT_CAD is the database date-time at
            // insert.
            pstmt.setDate(6, super.toSqlDate(cnf.getDtEmiNf()));
            pstmt.setBigDecimal(7, cnf.getVlrNf());
            pstmt.setInt(8, cnf.getCdNf());
            pstmt.setInt(9, flagValidado);
            pstmt.setTimestamp(10, super.toTimestamp(super.getDateDBTIME()));
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao registrar danfe do fornecedor - NF %s", cnf.getNrNf()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
