/*
 * Keeps per-branch product stock and cost rows in EST_PROD_CPL in step with invoices, and records
 * economic-group entry data for incoming invoices. adicionarEstoque and subtrairEstoque give each
 * invoice item a signed quantity and hand them to atualizarEstoqueCustoMedio. That method reads
 * the invoice's movement operation to decide whether to recompute average costs, overwrite the
 * management cost, and move stock, in that order. Each SQL method prepares one statement on the
 * main connection, adds one batch entry per item, runs the batch once, wraps any SQLException in
 * RetornoException and closes the statement in finally.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoEstoque;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.ProdutoComplFilial;
import br.zenrotec.nfe.entidades.ProdutoFilial;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class EstoqueDao extends ObjetoDAO{

    public EstoqueDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Moves stock on the column chosen by the entry's stock type. For example, a column holding 10
     * with quantity 3 becomes 13 under " + ? " and 7 under " - ? ". A quantity already negated by
     * the caller, such as -3 under " + ? ", also gives 7.
     */
    public void movimentaEstoque(ProdutoFilial produtoFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Collection<ProdutoComplFilial> produtoQtdes = produtoFilial.getProdutoQtdes();
            StringBuilder sql = new StringBuilder();
            // The operator is picked once from the ProdutoFilial, so every entry in the batch
            // moves in the same direction.
            String op = produtoFilial.isSubtrairEstoque() ? " - ? " : " + ? ";
            sql.append("UPDATE [DBO].[EST_PROD_CPL] ");
            // The column name is spliced into the SQL text because a column cannot be a bind
            // parameter; only the values are bound.
            sql.append("   SET " .concat(produtoFilial.getTipoEstoque().getColuna()).concat(" = ").concat(produtoFilial.getTipoEstoque().getColuna()).concat(op));
            sql.append(" WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ? ; ");
            pstmt = connection.prepareStatement(sql.toString());
            for (ProdutoComplFilial pq : produtoQtdes) {
                pstmt.setBigDecimal(1, pq.getQtdeProd());
                pstmt.setInt(2, pq.getCdEmp());
                pstmt.setInt(3, pq.getCdFilial());
                pstmt.setInt(4, pq.getCdProd());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar estoque de produtos", ex);
        } finally {
            // Runs in finally so the statement is closed whether the batch succeeds or throws.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    // Média ponderada dos custos; estoque negativo é tratado como zero
    public void calculaCustoMedio(Collection<ProdutoComplFilial> produtoQtdes) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE [DBO].[EST_PROD_CPL] ");
            // Weighted average. The current stock is clamped at zero, so a negative balance adds
            // no weight. For example, 10 in stock at 5 plus 10 received at 7 gives (50 + 70) / 20
            // = 6. With stock at -4, receiving 2 at 8 gives 16 / 2 = 8. The divisor is the clamped
            // stock plus the quantity; when it is zero, the stored cost is kept.
            sql.append("   SET VLR_CUSTO_MD = COALESCE(((VLR_CUSTO_MD * CASE WHEN QT_EST < 0 THEN 0 ELSE QT_EST END)+(? * ?))/NULLIF(CASE WHEN QT_EST < 0 THEN 0 ELSE QT_EST END + ?, 0), VLR_CUSTO_MD) ");
            // The management cost uses the same clamped weighted formula, with its own incoming
            // cost. Both columns read QT_EST before the stock is moved, which is why
            // atualizarEstoqueCustoMedio calls this method before movimentaEstoque.
            sql.append("   ,   VLR_CUSTO_GER = COALESCE(((VLR_CUSTO_GER * CASE WHEN QT_EST < 0 THEN 0 ELSE QT_EST END)+(? * ?))/NULLIF(CASE WHEN QT_EST < 0 THEN 0 ELSE QT_EST END + ?, 0), VLR_CUSTO_GER) ");
            sql.append(" WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ?; ");
            pstmt = connection.prepareStatement(sql.toString());
            // Parameters 1 to 3 feed VLR_CUSTO_MD and 4 to 6 feed VLR_CUSTO_GER. The quantity is
            // bound twice per column: once to weight the incoming cost and once to add to the
            // divisor. With a negative quantity from subtrairEstoque, 10 in stock at 5 and -4 at 5
            // gives (50 - 20) / 6 = 5, while 4 in stock and -4 gives a zero divisor, so the cost
            // is kept.
            for (ProdutoComplFilial pq : produtoQtdes) {
                pstmt.setBigDecimal(1, pq.getVlrCusto());
                pstmt.setBigDecimal(2, pq.getQtdeProd());
                pstmt.setBigDecimal(3, pq.getQtdeProd());
                pstmt.setBigDecimal(4, pq.getVlrCustoGer());
                pstmt.setBigDecimal(5, pq.getQtdeProd());
                pstmt.setBigDecimal(6, pq.getQtdeProd());
                pstmt.setInt(7, pq.getCdEmp());
                pstmt.setInt(8, pq.getCdFilial());
                pstmt.setInt(9, pq.getCdProd());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar novo custo médio", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Overwrites VLR_CUSTO_GER with each item's value, using the company and branch from the
     * invoice and the product from the item. Because the batch runs in order, a product that
     * appears twice ends with the value of its last item.
     */
    public void atualizaCustoGer(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE [DBO].[EST_PROD_CPL] ");
            sql.append("   SET VLR_CUSTO_GER = ?");
            sql.append(" WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ?; ");
            pstmt = connection.prepareStatement(sql.toString());
            Collection<NotaFiscalItem> itensNf = nfe.getNotaFiscalItens();

            for (NotaFiscalItem item : itensNf) {
                pstmt.setBigDecimal(1, item.getVlrCustoGer());
                pstmt.setInt(2, nfe.getCdEmp());
                pstmt.setInt(3, nfe.getCdFilial());
                pstmt.setInt(4, item.getCdProd());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar Custo Gerencial", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Negates every item quantity, so 5 units become -5 before the stock and cost updates.
     */
    public void subtrairEstoque(NotaFiscal nfe) throws RetornoException {
        atualizarEstoqueCustoMedio(nfe, -1);
    }

    public void adicionarEstoque(NotaFiscal nfe) throws RetornoException {
        atualizarEstoqueCustoMedio(nfe, 1);
    }

    /**
     * Builds one entry per item and then applies cost and stock changes only when the invoice's
     * movement operation asks for them.
     */
    private void atualizarEstoqueCustoMedio(NotaFiscal nfe, int fator) throws RetornoException {
        Collection<NotaFiscalItem> itens = nfe.getNotaFiscalItens();
        Collection<ProdutoComplFilial> pqs = new ArrayList<>();
        for (NotaFiscalItem nfi : itens) {
            // The quantity is scaled by fator, for example 5 with fator -1 becomes -5. This signed
            // value reaches both the average-cost formula and the stock move.
            ProdutoComplFilial pq = new ProdutoComplFilial(nfe.getCdEmp(), nfe.getCdFilial(), nfi.getCdProd(),
                    nfi.getQtIt().multiply(new BigDecimal(fator)), nfi.getVlrPrcCusto(), nfi.getVlrCustoGer());
            pqs.add(pq);
        }
        // Built before the gate below, so the stock type is resolved from the operation's code
        // even when nothing is moved.
        ProdutoFilial pf = new ProdutoFilial(ETipoEstoque.fromCode(nfe.getMovimentoOperacao().getTpEstq()), pqs);
        // Proceeds only when atuEst plus bxEst is non-zero, for example 1 + 0 = 1 proceeds and 0 +
        // 0 skips all updates. Values that cancel out, such as 1 + -1, also skip.
        if (nfe.getMovimentoOperacao().getAtuEst() + nfe.getMovimentoOperacao().getBxEst() != 0) {
            // Costs are recomputed only when getTpMovOpTransa is 0 and average costing is enabled.
            // They must run before movimentaEstoque so the formula weights the stock as it was
            // before this invoice.
            if (nfe.getMovimentoOperacao().getTpMovOpTransa() == 0 && nfe.getMovimentoOperacao().isCalcCustoMedio()) {
                calculaCustoMedio(pqs);
                if (nfe.isDanfe()) {
                    atualizaCustoGer(nfe);
                }
            }
            // Stock moves whenever the gate above passes, whether or not costs were recalculated.
            movimentaEstoque(pf);
        }
    }

    /**
     * Records each item's unit cost and item value as the product's cost and purchase value, and
     * stamps the last purchase entry date. GETDATE converted with style 112 gives the date as
     * yyyymmdd text.
     */
    public void atualizarCusto(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            Collection<NotaFiscalItem> itens = nfe.getNotaFiscalItens();

            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE [DBO].[EST_PROD_CPL] ");
            sql.append("   SET VLR_CUSTO = ?, VLR_COMPRA = ?, DT_ULT_ENTR_COMPRA = CONVERT(VARCHAR, GETDATE(), 112)");
            sql.append(" WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PROD = ? ; ");

            pstmt = connection.prepareStatement(sql.toString());
            for (NotaFiscalItem i : itens) {
                // Items whose value is zero or negative are skipped. If every item is skipped, the
                // batch runs with no entries.
                if (i.getVlrIt().compareTo(BigDecimal.ZERO) > 0) {
                    pstmt.setBigDecimal(1, i.getVlrPrcCusto());
                    pstmt.setBigDecimal(2, i.getVlrIt());
                    pstmt.setInt(3, nfe.getCdEmp());
                    pstmt.setInt(4, nfe.getCdFilial());
                    pstmt.setInt(5, i.getCdProd());
                    pstmt.addBatch();
                }
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar dados  de produtos", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * For each item with a positive value, replaces the economic-group entry data for the product
     * and links it to the credit note's invoice number.
     */
    public void addNotaFiscalEntradaItemsGrupoEconomico(NotaFiscal notaFiscalEntrada)
            throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Collection<NotaFiscalItem> items = notaFiscalEntrada.getNotaFiscalItens();
        PagamentoCreditoNotaFiscal cnf = notaFiscalEntrada.getCreditoNotaFiscal();

        try {
            Connection conexaoSAtic = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // T-SQL variables let parameters 1 to 3 be bound once and reused by both deletes and
            // both inserts in the same batch entry.
            sql.append("DECLARE @CD_EMP    INT ; ");
            sql.append("DECLARE @CD_FILIAL INT ; ");
            sql.append("DECLARE @CD_PROD   INT ; ");

            sql.append("SET @CD_EMP    = ?; ");
            sql.append("SET @CD_FILIAL = ?; ");
            sql.append("SET @CD_PROD   = ?; ");

            // The link rows are removed for this company, branch and product.
            sql.append("DELETE FROM EST_PROD_ENT_GRP_ECON_EST_NF_ENT_IT WHERE CD_EMP = @CD_EMP AND CD_FILIAL = @CD_FILIAL AND CD_PROD = @CD_PROD ; ");
            // The group entry rows are removed for the company and product across every branch,
            // since CD_FILIAL is not filtered here.
            sql.append("DELETE FROM EST_PROD_ENT_GRP_ECON WHERE CD_EMP = @CD_EMP AND CD_PROD = @CD_PROD ; ");

            sql.append("INSERT INTO EST_PROD_ENT_GRP_ECON ");
            sql.append("(CD_EMP , ");
            sql.append(" CD_PROD , ");
            sql.append(" VLR_IT , ");
            sql.append(" VLR_ICMS_IT , ");
            sql.append(" VLR_DESC_IT , ");
            sql.append(" PERC_ICMS , ");
            sql.append(" PERC_IVA , ");
            sql.append(" VLR_ICMS_SUBST_IT , ");
            sql.append(" VLR_CUSTO_IT , ");
            sql.append(" ORIG_LANC ) ");
            // Parameters 4 to 10 fill the value columns in order, and ORIG_LANC is always 0 for
            // rows written here.
            sql.append(" VALUES(@CD_EMP, @CD_PROD, ?, ?, ?, ?, ?, ?, ?, 0);");

            sql.append("INSERT INTO EST_PROD_ENT_GRP_ECON_EST_NF_ENT_IT ");
            sql.append("(CD_EMP , ");
            sql.append(" CD_FILIAL , ");
            sql.append(" CD_NF , ");
            sql.append(" CD_PROD) ");
            // Parameter 11 is the invoice number that ties this link row to the group entry.
            sql.append(" VALUES(@CD_EMP, @CD_FILIAL, ?, @CD_PROD);");

            pstmt = conexaoSAtic.prepareStatement(sql.toString());

            // Unlike the other methods, company and branch come from each item rather than from
            // the invoice.
            for (NotaFiscalItem item : items) {
                if (item.getVlrIt().compareTo(BigDecimal.ZERO) > 0) {
                    pstmt.setInt(1, item.getCdEmp());
                    pstmt.setInt(2, item.getCdFilial());
                    pstmt.setInt(3, item.getCdProd());

                    pstmt.setBigDecimal(4, item.getVlrIt());
                    pstmt.setBigDecimal(5, item.getVlrIcmsIt());
                    pstmt.setBigDecimal(6, item.getVlrDesc());
                    pstmt.setBigDecimal(7, item.getAliqIcms());
                    pstmt.setBigDecimal(8, item.getPercIva());
                    pstmt.setBigDecimal(9, item.getVlrIcmsSubs());
                    pstmt.setBigDecimal(10, item.getVlrPrcCusto());

                    // Every item in the batch is linked to the same invoice number from the credit
                    // note.
                    pstmt.setInt(11, cnf.getCdNf());
                    pstmt.addBatch();
                }
            }
            pstmt.executeBatch();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar nota entrada", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
