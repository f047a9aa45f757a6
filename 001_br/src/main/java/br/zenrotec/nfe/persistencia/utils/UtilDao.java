package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoHistorico;
import br.zenrotec.nfe.core.enums.ETipoTributacao;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.TipoTributacaoConsulta;
import br.zenrotec.nfe.entidades.notasfiscais.DadoParaCFOP;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class UtilDao extends ObjetoDAO {
    /**
     * Counts rows by jumping to the last row and reading its row number, then rewinds to before
     * the first row so the caller can iterate from the start. This needs a scrollable ResultSet.
     * Any SQLException, for example on a forward-only cursor, makes it return -1. An empty result
     * gives 0.
     */
    public static int getResultSetSize (ResultSet resultSet){
        int size = -1;

        try {
            resultSet.last();
            size = resultSet.getRow();
            resultSet.beforeFirst();
        }
        catch(SQLException e) {
            // On failure the cursor may be left wherever the error stopped it, not rewound.
            return size;
        }

        return size;
    }

    public UtilDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    public int getHitoricoByTipo(ETipoHistorico th) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // TP_HIST is matched against the enum's ordinal, so reordering or inserting
            // ETipoHistorico constants changes which history is looked up. The company is fixed at
            // CD_EMP = 1.
            sql.append("SELECT TOP 1 CD_HIST FROM CTB_HIST WHERE CD_EMP = 1 AND TP_HIST = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, th.ordinal());

            resultSet = pstmt.executeQuery();

            // A missing history is treated as an error rather than returned as a sentinel value.
            if(resultSet.next()){
                return resultSet.getInt("CD_HIST");
            }else{
                throw new RetornoException("Não foi possível encontrar o histórico do tipo "+th.ordinal());
            }

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível encontrar o histórico do tipo "+th.ordinal(), ex);
        } finally {
            // Closes only the result set and statement, on return and on throw alike. The
            // connection from getConexaoPrincipal stays open.
            super.fecharCursores(resultSet, pstmt);
        }
    }
    public boolean isBoqueioSemPedidoCompra(int cdDanfeProfisorio) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Only the existence of a row matters. TIPO_BLQ is fixed at 3.
            sql.append("SELECT * FROM V_EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO_PENDENTE WHERE CD_CTR = ? AND TIPO_BLQ = 3 " );
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdDanfeProfisorio);

            resultSet = pstmt.executeQuery();

            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível verificar se existe bloqueio da nota", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }
    /**
     * Returns an empty collection, never null, when the product has no barcodes. The company is
     * fixed at CD_EMP = 1.
     */
    public Collection<ProdutoCdBarra> getCodigoBarra(int cdProd) throws RetornoException{
        Collection<ProdutoCdBarra> barras = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_BARRA ");
            sql.append("FROM   EST_PROD_CD_BARRA ");
            sql.append("WHERE  CD_EMP = 1 AND CD_PROD = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdProd);

            resultSet = pstmt.executeQuery();
            while(resultSet.next()){
                barras.add(new ProdutoCdBarra(resultSet.getString("CD_BARRA")));
            }

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar código barra", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

        return barras;
    }

    public String getUsuarioBoqueioBloqueioEntrada(int cdDanfeProfisorio) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // TOP 1 without ORDER BY, so if several blocks exist for the same CD_CTR, any one of
            // their users may be returned.
            sql.append("SELECT TOP 1 GLB_USU.NM_USU ");
            sql.append("FROM   EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO ");
            sql.append("       INNER JOIN GLB_USU ");
            sql.append("               ON EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO.CD_USU = GLB_USU.CD_USU ");
            sql.append("WHERE  EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO.CD_CTR = ?" );
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdDanfeProfisorio);

            resultSet = pstmt.executeQuery();

            // No block row yields an empty string, which callers cannot tell apart from a user
            // with an empty name.
            if(!resultSet.next())
                return "";

            return resultSet.getString("NM_USU");
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível verificar se usuário do bloqueio da nota", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Fills the order code and pre-entry control into nf instead of returning them. When no row
     * matches, nf is left unchanged. nf.getPedido() must not be null. Only the first row is used.
     */
    public void getPreEntrada(NotaFiscal nf) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_NF_ENT_PRE_ENTRADA.CD_PED, ");
            sql.append("       EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT_PRE_ENTRADA.CD_CTR_PRE_ENTRADA ");
            sql.append("FROM   EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT_PRE_ENTRADA ");
            sql.append("       INNER JOIN EST_NF_ENT_PRE_ENTRADA ");
            sql.append("               ON EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT_PRE_ENTRADA.CD_EMP = ");
            sql.append("                             EST_NF_ENT_PRE_ENTRADA.CD_EMP ");
            sql.append("                  AND ");
            sql.append("       EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT_PRE_ENTRADA.CD_CTR_PRE_ENTRADA = ");
            sql.append("       EST_NF_ENT_PRE_ENTRADA.CD_CTR_PRE_ENTRADA ");
            sql.append("WHERE  EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT_PRE_ENTRADA.CD_CTR = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setLong(1, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            if(resultSet.next()){
                nf.getPedido().setCdPed(resultSet.getInt("CD_PED"));
                nf.setCdCtrPreEntrada(resultSet.getLong("CD_CTR_PRE_ENTRADA"));
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar número do pedido e pré-fatura para do danfe nr %s",  nf.getCdCtrDanfeProvisorio()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void getPedidoByCdPedForn(NotaFiscal nf) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            // With no supplier order number there is nothing to match, so nf is left untouched.
            if(null == nf.getNrPedForn() || nf.getNrPedForn().isEmpty())
                return;

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_PED ");
            sql.append("FROM   EST_PED_CP ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            // The emitter code is bound twice. It matches orders of the supplier itself or of any
            // supplier linked to it in V_PG_FORN_VINCULADO.
            sql.append("       AND ( CD_FORN = ? ");
            sql.append("              OR CD_FORN IN(SELECT CD_FORN_VINCULADO ");
            sql.append("                            FROM   V_PG_FORN_VINCULADO ");
            sql.append("                            WHERE  CD_FORN = ?) ) ");
            sql.append("       AND CD_PED_FORN = ?  " );

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getEmitente().getCodigo());
            pstmt.setInt(4, nf.getEmitente().getCodigo());
            pstmt.setString(5, nf.getNrPedForn());

            resultSet = pstmt.executeQuery();

            // Only the first matching order is taken. With no match, the order code in nf keeps
            // its previous value.
            if(resultSet.next()){
                nf.getPedido().setCdPed(resultSet.getInt("CD_PED"));
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar número do pedido para pedido do fornecedor nr %s", nf.getNrPedForn()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public boolean isCreditoBloqueiaVencimento(Date date) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 DT_VENCTO ");
            sql.append("  FROM PG_CRED_VENCTO_BLQ ");
            // True if any blocked due date falls on or after the given date, not only on the same
            // date.
            sql.append(" WHERE DT_VENCTO >= ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setTimestamp(1, super.toTimestamp(date));

            resultSet = pstmt.executeQuery();

            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe bloqueio para data de vencimento", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Defaults to the non-Simples Nacional regime.
     */
    public Tributacao getTributacao(TipoTributacaoConsulta tt) throws RetornoException{
        return this.getTributacao(tt, false);
    }

    public Tributacao getTributacao(TipoTributacaoConsulta tt, boolean simpleNacional) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Tributacao t = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 [CD_TRIB] ");
            sql.append("      ,[CD_TRIB_FC] ");
            sql.append("      ,[DS_TRIB] ");
            sql.append("      ,[HIST] ");
            sql.append("      ,[ICMS] ");
            sql.append("      ,[SUBS_TRIB] ");
            sql.append("      ,[ICMS_RD] ");
            sql.append("      ,[SUBS_TRIB_ANT] ");
            sql.append("      ,[ISENTO] ");
            sql.append("      ,[DT_CAD] ");
            sql.append("      ,[CD_USU] ");
            sql.append("      ,[DT_ULT_ALT] ");
            sql.append("      ,[TIPO_REGIME_EMPRESA] ");
            sql.append("      ,[CD_TRIB_DEVOLUCAO] ");
            sql.append("      ,[FLAG_VLR_SUBST_TOTAL_PROD] ");
            sql.append("      ,ISNULL([FLAG_GERAR_ICMS_SUBS_DARE], 0) AS FLAG_GERAR_ICMS_SUBS_DARE ");
            sql.append("      ,ISNULL([FLAG_OUTROS], 0) AS FLAG_OUTROS ");
            sql.append("      ,ISNULL([FLAG_CTRL_ICMS_ST_RET], 0) AS FLAG_CTRL_ICMS_ST_RET ");
            sql.append("      ,[ICMS_DESONERADO] ");
            sql.append("      ,[ICMS_DIFERIDO] ");
            sql.append("  FROM [dbo].[EST_TRIB] ");
            sql.append(" WHERE ");
            // A column name cannot be a bind parameter, so it is appended from the enum's
            // getColuna. Only the code value is bound.
            sql.append(tt.getTipoTributacao().getColuna());
            sql.append(" = ? ");
            // This condition and the second parameter below must stay in step. Both depend on the
            // same CD_TRIB_FC check, or the statement will have an unbound or extra parameter.
            if(tt.getTipoTributacao().equals(ETipoTributacao.CD_TRIB_FC)){
                sql.append("      AND [TIPO_REGIME_EMPRESA] = ? ");
            }

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, tt.getCodigoTritacao());
            if(tt.getTipoTributacao().equals(ETipoTributacao.CD_TRIB_FC)){
                // Simples Nacional maps to TIPO_REGIME_EMPRESA 1, anything else to 0.
                pstmt.setInt(2, simpleNacional ? 1 : 0);
            }


            rs = pstmt.executeQuery();
            // Returns null when no tax row matches.
            if(rs.next()){
                t = setObjetoTributacao(rs);
            }

            return t;

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível encontrar a tributação para o códgio " + tt.getCodigoTritacao(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    public void getCFOP(DadoParaCFOP dpcfop) throws RetornoException {
        // Delegates with the flag set to false.
        this.getCFOP(dpcfop, false);
    }

}
