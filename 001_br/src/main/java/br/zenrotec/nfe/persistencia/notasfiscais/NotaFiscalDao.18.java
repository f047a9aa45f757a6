package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.ItemVinculoNota;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;

/**
 * DAO for fiscal notes on SQL Server (T-SQL: ISNULL, SCOPE_IDENTITY, IF NOT EXISTS). Each method
 * takes the main connection, turns any SQLException into a RetornoException and closes its
 * statements in finally.
 */
public class NotaFiscalDao extends ObjetoDAO {

    public void vincularDevolucaoAdd(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            Date dateDB = super.getDateDB();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_PROD, ");
            sql.append("             QTDE_PROD, ");
            sql.append("             QTDE_PROD_DEVO_GERADA, ");
            sql.append("             DT_DEVOLUCAO) ");
            // QTDE_PROD is fixed at 0. Only the generated return quantity comes from the item.
            sql.append("VALUES     (?, ?, ?, ?, 0, ?, ?) ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, item.getCdEmp());
            ps.setInt(2, item.getCdFilial());
            ps.setInt(3, cdNf);
            ps.setInt(4, item.getCdProd());
            ps.setBigDecimal(5, item.getQtIt());
            ps.setDate(6, super.toSqlDate(dateDB));
            ps.execute();
        } catch (SQLException ex) {
            // 547: violação de restrição no SQL Server (produto ausente na nota de entrada)
            if (ex.getErrorCode() == 547) {
                throw new RetornoException(String.format("Erro ao adicionar vinculo devolução com Nota de Entrada\n"
                        + "Produto devolvido[%s] não encontrado na nota de entrada", item));
            } else {
                throw new RetornoException(String.format("Erro ao adicionar vinculo devolução com Nota de Entrada\n"
                        + "Produto devolvido[%s]", item), ex);
            }
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void vincularDevolucaoUpdate(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            Date dateDB = super.getDateDB();

            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE EST_NF_ENT_IT_DEVOLUCAO ");
            // The quantity is replaced, not accumulated. If no row matches, nothing changes and no
            // error is raised.
            sql.append("SET    QTDE_PROD_DEVO_GERADA = ?, ");
            sql.append("       DT_DEVOLUCAO = ? ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND CD_PROD = ? ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setBigDecimal(1, item.getQtIt());
            ps.setDate(2, super.toSqlDate(dateDB));
            ps.setInt(3, item.getCdEmp());
            ps.setInt(4, item.getCdFilial());
            ps.setInt(5, cdNf);
            ps.setInt(6, item.getCdProd());
            ps.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar vinculo devolução com Nota de Entrada CD_NF[" + cdNf + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public boolean existeVincularDevolucao(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT 1 FROM EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND CD_PROD = ? ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, item.getCdEmp());
            ps.setInt(2, item.getCdFilial());
            ps.setInt(3, cdNf);
            ps.setInt(4, item.getCdProd());
            resultSet = ps.executeQuery();
            // Only existence matters; the row contents are never read.
            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe vinculo devolução com Nota de Entrada CD_NF[" + cdNf + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void addItensVunculadoEntrada(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            // Vincula a nota de saída às notas de entrada dos itens informados
            Collection<ItemVinculoNota> itemVinculoNota = nf.getItemVinculoNota();

            StringBuilder sql = new StringBuilder();
            // The guard makes each entry/outgoing pair insert at most once. Items that repeat an
            // entry note inside the same batch add no second link.
            sql.append("IF NOT EXISTS (SELECT CD_EMP FROM EST_NF_ENT_NF_SAI WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF_SAI = ? AND CD_NF_ENT = ?) ");
            sql.append("BEGIN ");
            sql.append("INSERT INTO [EST_NF_ENT_NF_SAI] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF_SAI], ");
            sql.append("             [CD_NF_ENT]) ");
            sql.append("VALUES      (?, ?, ?, ?) ");
            sql.append("END ");

            pstmt = connection.prepareStatement(sql.toString());
            // An empty item collection gives empty batches and no rows.
            for (ItemVinculoNota item : itemVinculoNota) {
                // Parameters 1-4 feed the NOT EXISTS test and 5-8 feed the INSERT, so both sets
                // must carry the same values.
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(4, item.getCdNfEnt());

                pstmt.setInt(5, item.getCdEmp());
                pstmt.setInt(6, item.getCdFilial());
                pstmt.setInt(7, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(8, item.getCdNfEnt());
                pstmt.addBatch();

            }
            pstmt.executeBatch();
            // Closed here because pstmt is reassigned below. The finally block only reaches the
            // second statement.
            pstmt.close();

            sql = new StringBuilder();
            // Unlike the link above, this insert has no existence check, so each call writes one
            // row per item.
            sql.append("INSERT INTO [EST_NF_ENT_NF_SAI_EST_PROD] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF_ENT], ");
            sql.append("             [CD_NF_SAI], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [QT_IT]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.clearBatch();
            for (ItemVinculoNota item : itemVinculoNota) {
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                pstmt.setInt(3, item.getCdNfEnt());
                pstmt.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(5, item.getCdProd());
                pstmt.setBigDecimal(6, item.getQtIt());
                pstmt.addBatch();
            }
            pstmt.executeBatch();

            // This pass must come after both batches above, since it overwrites each item's
            // company and branch with the note's own. The links above were written with the item's
            // original values.
            for (ItemVinculoNota item : itemVinculoNota) {
                item.setCdEmp(nf.getCdEmp());
                item.setCdFilial(nf.getCdFilial());
                // The entry note code, not the outgoing note code, is the CD_NF of the return row.
                // Existing rows are overwritten with the item's quantity, not added to.
                if (this.existeVincularDevolucao(item.getCdNfEnt(), item)) {
                    this.vincularDevolucaoUpdate(item.getCdNfEnt(), item);
                } else {
                    this.vincularDevolucaoAdd(item.getCdNfEnt(), item);
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir receita nos itens", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    public void deletePendenciaGerarDare(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM EST_NF_ENT_DAR_PEND ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // CD_NF is matched against getCdCtrDanfeProvisorio(), while the error message reports
            // the credit note's CD_NF.
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao excluir nota de entrada da NFe CD_NF[" + cnf.getCdNf() + "] da pendênica de geração de dare", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }


    private void doEnviarNotaIntegracaoManufatura(NotaFiscal nfe) throws RetornoException {
        CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        // Integration runs only when UTILIZA_... equals "1" and FILIAL_... is not "0", and the
        // note has at least one insumo item.
        if (cpa.existeParamEquals(nfe.getCdEmp(), "UTILIZA_INTREGRACAO_PRODUCAO_TERCEIROS", "1")) {
            if (!cpa.existeParamEquals(nfe.getCdEmp(), "FILIAL_INTREGRACAO_PRODUCAO_TERCEIROS", "0")) {
                if (this.existeItemInsumo(nfe)) {
                    long startTimeLocal = System.currentTimeMillis();
                    this.addNotaFiscalPendenciaIntegracao(nfe);
                    long endTimeLocal = System.currentTimeMillis();
                    // Elapsed time goes to stdout in seconds. For example, 1250 ms prints as
                    // 1.250.
                    System.out.println(String.format("Tempo gasto para adicionar nota fiscal para pendencia de integracao com manufatura - NF de Entrada %d: [%.3f] segundos",
                            nfe.getCreditoNotaFiscal().getNrNf(), ((endTimeLocal - startTimeLocal) / 1000.0f)));
                }
            }
        }
    }

    public boolean existeItemInsumo(NotaFiscal nfe) throws RetornoException {
        // Returns at the first insumo item. An empty item list gives false.
        for (NotaFiscalItem nfi : nfe.getNotaFiscalItens()) {
            // tipo de produto 1 => Insumo
            if (nfi.getTpProd() == 1) {
                return true;
            }
        }
        return false;
    }

    public void addNotaFiscalPendenciaIntegracao(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        PreparedStatement pstmt1 = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_PEND_ENV_INTEGRACAO] ");
            sql.append("            ([DTHR_CAD], ");
            sql.append("             [NR_NF], ");
            sql.append("             [DTHR_ENT], ");
            sql.append("             [CD_FORN], ");
            sql.append("             [RZ_FORN], ");
            sql.append("             [CNPJ], ");
            sql.append("             [STS_PROCESSO]) ");
            // New pending rows start with STS_PROCESSO 0.
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, 0) ");

            pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            pstmt.setTimestamp(1, super.toTimestamp(super.getDateDBTIME()));
            pstmt.setInt(2, nfe.getCreditoNotaFiscal().getNrNf());
            pstmt.setTimestamp(3, super.toTimestamp(nfe.getDtEntradaEst()));
            pstmt.setInt(4, nfe.getEmitente().getCodigo());
            pstmt.setString(5, nfe.getEmitente().getRazaoSocial());
            pstmt.setString(6, nfe.getEmitente().getCnpj());
            pstmt.executeUpdate();
            resultSet = pstmt.getGeneratedKeys();

            // Without a generated key the item rows are skipped and no error is raised. The header
            // row stays.
            if (resultSet.next()) {
                int cdCtr = resultSet.getInt(1); // este ID será chave estrangeira da tabela abaixo

                StringBuilder sql1 = new StringBuilder();
                sql1.append("INSERT INTO [DBO].[EST_NF_ENT_PEND_ENV_INTEGRACAO_ITEM] ");
                sql1.append("            ([ID_CTR], ");
                sql1.append("             [CD_PROD], ");
                sql1.append("             [EAN], ");
                sql1.append("             [DS_PROD], ");
                sql1.append("             [QTDE], ");
                sql1.append("             [VLR_CUSTO]) ");
                sql1.append("VALUES      (?, ?, ?, ?, ?, ?) ");

                pstmt1 = connection.prepareStatement(sql1.toString());
                for (NotaFiscalItem nfi : nfe.getNotaFiscalItens()) {
                    // Only insumo items (tpProd 1) are sent. A note with none leaves a header with
                    // no items.
                    if (nfi.getTpProd() == 1) {
                        pstmt1.setInt(1, cdCtr);
                        pstmt1.setInt(2, nfi.getCdProd());
                        pstmt1.setString(3, nfi.getEan());
                        pstmt1.setString(4, nfi.getDsProd());
                        // Quantity is rounded to 4 places and cost to 2 with banker's rounding.
                        // For example, 1.23456 becomes 1.2346 and 10.125 becomes 10.12.
                        pstmt1.setBigDecimal(5, nfi.getQtIt().setScale(4, RoundingMode.HALF_EVEN));
                        pstmt1.setBigDecimal(6, nfi.getVlrPrcCusto().setScale(2, RoundingMode.HALF_EVEN));
                        pstmt1.addBatch();
                    }
                }
                pstmt1.executeBatch();
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar nota fiscal para pendencia de integracao com manufatura", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt, pstmt1);
        }
    }

    private void doRecalcularCusto(int cdEmp, int cdFilial, long cdNf) throws RetornoException {
        UtilDao ud = new UtilDao(this.conexao);
        // Recalculation is delegated entirely to UtilDao for this company, branch and note.
        ud.doExecRecalcVlrCusto(cdEmp, cdFilial, cdNf);

    }

    public void updatePendSoluc(NotaFiscal nf, String tabela, int pendSoluc) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // tabela goes straight into the SQL text. It must name a table that has the
            // PEND_SOLUC, CD_EMP, CD_FILIAL and CD_NF columns.
            sql.append("UPDATE " + tabela);
            sql.append(" SET    PEND_SOLUC = ? ");
            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, pendSoluc);
            ps.setInt(2, nf.getCdEmp());
            ps.setInt(3, nf.getCdFilial());
            // Rows are keyed by the credit note's CD_NF, so getCreditoNotaFiscal() must not be
            // null.
            ps.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
            ps.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar pendência de solução -  CD_FILIAL[" + nf.getCdFilial() + "] - CD_NF[" + nf.getCreditoNotaFiscal().getCdNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public int doGetNfSaida(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int valueReturn = 0;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // ISNULL around the subquery always yields exactly one row, with 0 when no outgoing
            // note matches. A subquery that matches more than one row raises an SQL error instead.
            sql.append("SELECT ISNULL((SELECT CD_NF FROM EST_NF_SAI ");
            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND NF_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ?), 0) AS CD_NF ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, nf.getCdEmp());
            ps.setInt(2, nf.getCdFilial());
            ps.setInt(3, nf.getCreditoNotaFiscal().getNrNf());
            ps.setInt(4, nf.getCdNfSerie());
            resultSet = ps.executeQuery();
            if (resultSet.next()) {
                valueReturn = resultSet.getInt("CD_NF");
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe NF de saída já cadastrada NF_NF[" + nf.getCreditoNotaFiscal().getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
        return valueReturn;
    }

    public int doGetNfEntrada(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int valueReturn = 0;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // Same pattern as doGetNfSaida. The result is 0 when the entry note does not exist.
            // Here the number column is NR_NF, not NF_NF.
            sql.append("SELECT ISNULL((SELECT CD_NF FROM EST_NF_ENT ");
            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND NR_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ?), 0 ) AS CD_NF ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, nf.getCdEmp());
            ps.setInt(2, nf.getCdFilial());
            ps.setInt(3, nf.getCreditoNotaFiscal().getNrNf());
            ps.setInt(4, nf.getCdNfSerie());
            resultSet = ps.executeQuery();
            if (resultSet.next()) {
                valueReturn = resultSet.getInt("CD_NF");
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe Nota de Entrada NR_NF[" + nf.getCreditoNotaFiscal().getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
        return valueReturn;
    }

    public int addEstNfNfeLote(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO NFE..EST_NF_NFE_LOTE ");
            sql.append("            (CD_LOTE, ");
            sql.append("             CNPJ, ");
            sql.append("             STS_LOTE, ");
            sql.append("             DH_RECIBO, ");
            sql.append("             QTDE_NOTAS, ");
            sql.append("             QTDE_AUTH, ");
            sql.append("             UF, ");
            sql.append("             IP) ");
            // STS_LOTE starts at 2 and both counters at 0. DH_RECIBO keeps only the first 10
            // characters of style 120, i.e. year-month-day with no time.
            sql.append("VALUES     (?,?,2,CONVERT(VARCHAR(10), GETDATE(), 120),0,0,?,?); ");
            // SCOPE_IDENTITY returns the identity made by this INSERT in this scope, so identities
            // created by triggers are not returned.
            sql.append("SELECT SCOPE_IDENTITY() ID_LOTE;");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfeInfo.getCdNfeLote());
            pstmt.setString(2, nf.getEmitente().getCnpj());
            pstmt.setString(3, nf.getEmitente().getUf());
            pstmt.setString(4, UtilVersion.getIPServidor());
            resultSet = pstmt.executeQuery();
            // A missing row yields 0, so callers must treat 0 as "no lot" before passing it to
            // addEstNfNfeLoteNota.
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt("ID_LOTE");
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar lote para NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void addEstNfNfeLoteNota(NotaFiscal nf, int idLote, byte[] xml) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO NFE..EST_NF_NFE_LOTE_NOTA ");
            sql.append("            (ID_LOTE, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             TP_MOV, ");
            sql.append("             CHAVE_NFE, ");
            sql.append("             STS_NOTA, ");
            sql.append("             DS_MOTIVO, ");
            sql.append("             NNF, ");
            sql.append("             ARQ_XML) ");
            // STS_NOTA is always written as 1. DS_MOTIVO receives the numeric cStat.
            sql.append("VALUES     (?,?,?,?,?,1,?,?,?); ");

            pstmt = connection.prepareStatement(sql.toString());
            // idLote is the ID_LOTE returned by addEstNfNfeLote.
            pstmt.setInt(1, idLote);
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, cnf.getCdNf());
            pstmt.setInt(4, nf.getMovimentoOperacao().getTpMov());
            pstmt.setString(5, nfeInfo.getNrAutorizador());
            pstmt.setInt(6, nfeInfo.getcStat());
            pstmt.setInt(7, cnf.getNrNf());
            pstmt.setBytes(8, xml);
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar lote Nota para NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
