/*
 * Runs the database lookups and a few writes needed while building fiscal notes. Almost every
 * method takes the main connection from the inherited conexao, prepares its own statement, reads
 * only the rows it needs and closes cursor and statement in finally through fecharCursores. Tax
 * assignment runs from setTributacaoItens or setTributacaoItem through the private getTributacao*
 * helpers into getTributacaoCompl, which returns a ParametroImposto; getTribucaoByTributacaoCompl
 * turns that into a Tributacao attached to the item. CFOP assembly runs from validarOperacao into
 * getCFOP, which records problems in RegistryErro under the note's error hash instead of throwing.
 * Most SQL failures are rethrown as RetornoException with a Portuguese message, but the
 * version-control methods only print and return.
 */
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
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoClassificaoOrigemDestino;
import br.zenrotec.nfe.core.enums.ETipoNota;
import br.zenrotec.nfe.core.enums.ETipoSerie;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NaturezaOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.TribCFOP;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;
import java.util.HashSet;
import java.util.List;
import br.zenrotec.nfe.core.enums.EOrigemTributacao;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import java.math.BigDecimal;
import java.math.RoundingMode;
import br.zenrotec.nfe.core.enums.ERegimeTributarioCST;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.TributacaoMessage;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;
import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.enums.ETipoPrecoBaseIcmsSubstituicao;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.write.Faturamento;
import br.zenrotec.nfe.entidades.CreditoIcmsSt;
import br.zenrotec.nfe.entidades.notasfiscais.ValoresItem;
import java.sql.CallableStatement;

/**
 * Extends ObjetoDAO to reuse its conexao field, fecharCursores, toTimestamp and date helpers. It
 * declares no fields of its own, so calls share no state except the connection supplied to the
 * constructor.
 */
public class UtilDao extends ObjetoDAO {
    /**
     * Counts rows by moving to the last row and reading its number, then rewinds to before the
     * first row so the caller can still iterate from the start. This needs a scrollable result
     * set. An empty set gives 0 from getRow. If last() throws, -1 is returned; if only
     * beforeFirst() throws, the count already read is returned but the cursor stays on the last
     * row.
     */
    public static int getResultSetSize (ResultSet resultSet){
        int size = -1;

        try {
            resultSet.last();
            size = resultSet.getRow();
            resultSet.beforeFirst();
        }
        catch(SQLException e) {
            return size;
        }

        return size;
    }

    public UtilDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Returns the first history code of company 1 whose TP_HIST equals the enum's ordinal. Because
     * the ordinal is the stored value, reordering or inserting ETipoHistorico constants changes
     * which rows match. A missing row and an SQL failure both end in RetornoException with the
     * same message naming the ordinal.
     */
    public int getHitoricoByTipo(ETipoHistorico th) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 CD_HIST FROM CTB_HIST WHERE CD_EMP = 1 AND TP_HIST = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, th.ordinal());

            resultSet = pstmt.executeQuery();

            if(resultSet.next()){
                return resultSet.getInt("CD_HIST");
            }else{
                throw new RetornoException("Não foi possível encontrar o histórico do tipo "+th.ordinal());
            }

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível encontrar o histórico do tipo "+th.ordinal(), ex);
        } finally {
            // Runs on every exit, including the early return and the throw inside try, so the
            // statement is never left open by this method.
            super.fecharCursores(resultSet, pstmt);
        }
    }
    /**
     * Returns true when the pending-block view has at least one row for this control code with
     * TIPO_BLQ 3. No column is read; the mere presence of a row decides the answer, and an empty
     * result gives false.
     */
    public boolean isBoqueioSemPedidoCompra(int cdDanfeProfisorio) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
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
     * Collects every barcode of the product for company 1 in query order. A product without
     * barcodes gives an empty list, never null, so callers can iterate without a check.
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

    /**
     * Returns the user name linked to a block on this provisional control code, or an empty string
     * when no block row exists. With several block rows TOP 1 has no ORDER BY, so the database
     * picks which user is returned.
     */
    public String getUsuarioBoqueioBloqueioEntrada(int cdDanfeProfisorio) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 GLB_USU.NM_USU ");
            sql.append("FROM   EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO ");
            sql.append("       INNER JOIN GLB_USU ");
            sql.append("               ON EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO.CD_USU = GLB_USU.CD_USU ");
            sql.append("WHERE  EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO.CD_CTR = ?" );
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdDanfeProfisorio);

            resultSet = pstmt.executeQuery();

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
     * Fills the note's order code and pre-entry control from the link between the provisional
     * DANFE and its pre-entry record. Only the first matching row is used. With no link the note
     * is left unchanged, and nf.getPedido() must already be non-null because setCdPed is called on
     * it directly.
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

    /**
     * Resolves the supplier's own order number to the internal order code. A match counts when the
     * order belongs to the emitter itself or to any supplier that V_PG_FORN_VINCULADO links to the
     * emitter. Without a match the note keeps whatever order code it had.
     */
    public void getPedidoByCdPedForn(NotaFiscal nf) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            // A null or empty supplier order number returns before any query runs, leaving the
            // note untouched.
            if(null == nf.getNrPedForn() || nf.getNrPedForn().isEmpty())
                return;

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_PED ");
            sql.append("FROM   EST_PED_CP ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND ( CD_FORN = ? ");
            sql.append("              OR CD_FORN IN(SELECT CD_FORN_VINCULADO ");
            sql.append("                            FROM   V_PG_FORN_VINCULADO ");
            sql.append("                            WHERE  CD_FORN = ?) ) ");
            sql.append("       AND CD_PED_FORN = ?  " );

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // The emitter code is bound twice: parameter 3 matches CD_FORN directly and parameter
            // 4 feeds the linked-supplier subquery.
            pstmt.setInt(3, nf.getEmitente().getCodigo());
            pstmt.setInt(4, nf.getEmitente().getCodigo());
            pstmt.setString(5, nf.getNrPedForn());

            resultSet = pstmt.executeQuery();

            if(resultSet.next()){
                nf.getPedido().setCdPed(resultSet.getInt("CD_PED"));
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar número do pedido para pedido do fornecedor nr %s", nf.getNrPedForn()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns true when PG_CRED_VENCTO_BLQ holds any blocked due date on or after the given date.
     * Only existence matters; the date found is not read.
     */
    public boolean isCreditoBloqueiaVencimento(Date date) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 DT_VENCTO ");
            sql.append("  FROM PG_CRED_VENCTO_BLQ ");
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
     * Queries with the simplified-regime flag off. The flag only matters for lookups by
     * CD_TRIB_FC, where regime 0 is then required.
     */
    public Tributacao getTributacao(TipoTributacaoConsulta tt) throws RetornoException{
        return this.getTributacao(tt, false);
    }

    /**
     * Reads one EST_TRIB row and maps it through setObjetoTributacao. The WHERE column comes from
     * the enum inside the consultation object, so the same method serves lookups by internal code
     * and by CD_TRIB_FC. It returns null when no row matches, and SQL errors become
     * RetornoException naming the requested code.
     */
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
            // The column name is appended as text, because placeholders can only carry values;
            // getColuna of the enum is the only source of that text.
            sql.append(tt.getTipoTributacao().getColuna());
            sql.append(" = ? ");
            // Lookups by CD_TRIB_FC also filter on company regime, so one code can resolve to
            // different rows for simplified and normal companies. The second placeholder exists
            // only in this case, and the binding below repeats the same test so the parameter
            // count always matches the SQL.
            if(tt.getTipoTributacao().equals(ETipoTributacao.CD_TRIB_FC)){
                sql.append("      AND [TIPO_REGIME_EMPRESA] = ? ");
            }

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, tt.getCodigoTritacao());
            if(tt.getTipoTributacao().equals(ETipoTributacao.CD_TRIB_FC)){
                // The boolean becomes 1 for simplified regime and 0 otherwise, the values compared
                // with TIPO_REGIME_EMPRESA.
                pstmt.setInt(2, simpleNacional ? 1 : 0);
            }


            rs = pstmt.executeQuery();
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

    /**
     * Runs CFOP assembly with imposto false, which also reports every item lacking a registered
     * tax before assembly starts.
     */
    public void getCFOP(DadoParaCFOP dpcfop) throws RetornoException {
        this.getCFOP(dpcfop, false);
    }

    /**
     * Builds each item's CFOP from two parts. A prefix comes from GLB_ORIG_DEST_NT_OP, chosen by
     * transaction type and the origin/destination class. A suffix comes from GLB_NT_OP_PROD,
     * chosen per tax code. Problems are recorded in RegistryErro under dpcfop.getHashErro() and do
     * not stop other items. Only SQL failures throw. Items that resolve get cdNtOp, cfop and the
     * PIS/COFINS deduction flag set.
     */
    public void getCFOP(DadoParaCFOP dpcfop, boolean imposto) throws RetornoException {
        String cfop;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        TribCFOP tribCFOP;

        Collection<Item> t = dpcfop.getProdutos();
        MovimentoOperacao mo = dpcfop.getMovimentoOperacao();
        // 0-Contribuinte; 1-Isento
        int tipoContribuite = 0;
        ETipoClassificaoOrigemDestino tcod = ETipoClassificaoOrigemDestino.ESTADUAL;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            // se nao for para obter apenas o imposto obrigatorio informar impostos
            if (!imposto) {
                // Only reports items with no tax or tax code 0; processing continues, and an item
                // that has a Tributacao object still takes part in the steps below.
                for (Item nfi : t) {
                    if ((nfi.getTributacao() == null) || (nfi.getTributacao().getCdTrib() == 0)) {
                        RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO, String.format("Captura do CFOP - Tributação do produto %d nao informada ou não cadastrada", nfi.getCdProd())));
                    }
                }
            }

            // classificacao de origem/destino que define a primeira parte do CFOP
            if (mo.getTpMov() == 28) {
                // Movement type 28 is always classified as state-internal, whatever the two UFs
                // are.
                tcod = ETipoClassificaoOrigemDestino.ESTADUAL;
            } else if (mo.getFlagMovImportacao() == 0) {
                // For non-import movements the class becomes interstate only when the UFs differ,
                // compared ignoring case; equal UFs keep the initial ESTADUAL.
                if (!dpcfop.getUfDestino().equalsIgnoreCase(dpcfop.getUfOrigem())) {
                    tcod = ETipoClassificaoOrigemDestino.INTERESTADUAL;
                }
            } else {
                // Movements flagged as import are classified international, the third ordinal the
                // queries use.
                tcod = ETipoClassificaoOrigemDestino.INTENACIONAL;
            }
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_ORIG_DEST ");
            sql.append("FROM   GLB_ORIG_DEST_NT_OP ");
            sql.append("WHERE  TP_TRANSA = ? ");
            sql.append("       AND ORIG_DEST = ? ");
            sql.append("       AND STS = 0 ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, mo.getTpMovOpTransa());
            pstmt.setInt(2, tcod.ordinal()); // 0-Estadual;1-Interestadual;2-Internacional
            rs = pstmt.executeQuery();
            // Without an active prefix row the error is recorded and nothing further runs, so no
            // item receives a CFOP.
            if (!rs.next()) {
                RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_MONTAGEM_PRIMEIRA_PARTE, "Não foi possãvel a montagem da primeira parte do Código Fiscal de Operaçõo (CFOP). [GLB_ORIG_DEST_NT_OP]"));
            } else {
                // A null or blank state registration stops assembly for every item. The literal
                // "isento", in any case, switches tipoContribuite to 1, which changes the
                // TP_DEST_CONTRIBUINTE filter of the suffix query.
                if ((dpcfop.getInscEstatualOrigDest() == null) || dpcfop.getInscEstatualOrigDest().trim().equals("")) {
                    RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_INSC_EST_NAO_ENCONTRADA, "Inscrição estadual do destinatário ou origem não informado"));
                } else {
                    // Verificando se o destinatário é isento do ICMS
                    if (dpcfop.getInscEstatualOrigDest().equalsIgnoreCase("isento")) {
                        tipoContribuite = 1;
                    }

                    List<TribCFOP> tribCFOPs = new ArrayList<>();

                    // The prefix is read before the cursor and statement are closed, because both
                    // variables are reused for the suffix query. The finally block then closes
                    // only the last pair assigned.
                    cfop = rs.getString("CD_ORIG_DEST");

                    rs.close();
                    pstmt.close();

                    // Branch activity type used as the TP_EMP filter; in the error text below 0
                    // prints as "Comercio" and any other value as "Industria".
                    int cdTipoRamoAtividade = getTipoRamoAtividadeFilial(dpcfop.getCdfilial());
                    StringBuilder inClause = new StringBuilder();
                    // A HashSet keeps each tax once, as judged by Tributacao equals and hashCode,
                    // so the IN list carries no repeated codes from items sharing a tax.
                    Collection<Tributacao> listTrib = new HashSet<>();
                    for (Item nfi : t) {
                        if (nfi.getTributacao() != null) {
                            listTrib.add(nfi.getTributacao());
                        }
                    }

                    // Each code is followed by ", ". For taxes 10 and 20 this gives "10, 20, ",
                    // and the cut below removes the last two characters to leave "10, 20".
                    for (Tributacao t1 : listTrib) {
                        inClause.append(t1.getCdTrib()).append(", ");
                    }
                    // Empty only when no item carries a Tributacao object; then the error is
                    // recorded and no suffix is looked up.
                    if (inClause.length() == 0) {
                        RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_NENHUM_ITEM_COM_TRIBUTACAO_NAO_INFORMADA, "Nao encontrado nenhum item com tributação para montagem de CFOP na Nota Fiscal"));
                    } else {
                        inClause = inClause.delete(inClause.length() - 2, inClause.length());

                        sql = new StringBuilder();
                        sql.append("SELECT GLB_NT_OP_TRIB_PROD.CD_TRIB, GLB_NT_OP_PROD.NR_CFOP_PROD ");
                        sql.append("FROM   GLB_NT_OP_PROD ");
                        sql.append("       INNER JOIN GLB_NT_OP_TRIB_PROD ");
                        sql.append("               ON GLB_NT_OP_PROD.CD_NT_OP_PROD = ");
                        sql.append("                  GLB_NT_OP_TRIB_PROD.CD_NT_OP_PROD ");
                        sql.append("WHERE  GLB_NT_OP_TRIB_PROD.CD_EMP = 1 ");
                        // The %s is filled with the code list by String.format just before
                        // preparing; every other condition is a bound value. In each IN pair the
                        // constant also matches, so rows stored with 2 (or 3 for ORIG_DEST) apply
                        // whatever value is bound.
                        sql.append("       AND GLB_NT_OP_TRIB_PROD.CD_TRIB IN (%s) ");
                        sql.append("       AND GLB_NT_OP_PROD.TP_MOV = ? ");
                        sql.append("       AND GLB_NT_OP_PROD.TP_MOV_OP_TRANSA IN ( 2, ? ) ");
                        sql.append("       AND GLB_NT_OP_PROD.STS = 0 ");
                        sql.append("       AND GLB_NT_OP_PROD.TP_EMP IN( 2, ? ) ");
                        sql.append("       AND GLB_NT_OP_PROD.TP_DEST_CONTRIBUINTE IN ( 2, ? ) ");
                        sql.append("       AND GLB_NT_OP_PROD.ORIG_DEST IN ( 3, ? ) ");

                        pstmt = connection.prepareStatement(String.format(sql.toString(), inClause));
                        pstmt.clearParameters();
                        pstmt.setInt(1, mo.getTpMov());
                        pstmt.setInt(2, mo.getTpMovOpTransa());
                        pstmt.setInt(3, cdTipoRamoAtividade);
                        pstmt.setInt(4, tipoContribuite);
                        pstmt.setInt(5, tcod.ordinal());//0-Estadual;1-Interestadual;2-Internacional

                        rs = pstmt.executeQuery();

                        // Each row pairs a tax code with a suffix, and one tax may return several
                        // rows. Later lookups by indexOf take the first pair equal to the probe.
                        while (rs.next()) {
                            tribCFOPs.add(new TribCFOP(rs.getInt("CD_TRIB"), rs.getInt("NR_CFOP_PROD")));
                        }

                        // Resolves and checks every returned pair. The full code is the prefix
                        // text followed by the suffix digits: prefix "5" and suffix 102 give
                        // "5102", parsed to 5102 and looked up as a nature of operation. A failed
                        // lookup is recorded as CFOP_NAO_CADASTRADO and leaves cdNtOp at 0.
                        for (TribCFOP cFOP : tribCFOPs) {
                            inClause = new StringBuilder(cfop).append(cFOP.getCfop());
                            int cdNaturezaOperacaoCFOP = 0;
                            try {
                                // Only RetornoException is caught; a prefix that does not parse as
                                // an integer raises NumberFormatException out of the method.
                                NaturezaOperacao cdNaturezaOperacaoCFOP1 = getCdNaturezaOperacaoCFOP(Integer.parseInt(inClause.toString()));
                                cdNaturezaOperacaoCFOP = cdNaturezaOperacaoCFOP1.getCdNtOp();
                                cFOP.setDeduzStPisCofins(cdNaturezaOperacaoCFOP1.getDeduzStPisCofins());
                            } catch (RetornoException ignored) {
                                RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_NAO_CADASTRADO, ignored.getMessage()));
                            }
                            cFOP.setCdNtOp(cdNaturezaOperacaoCFOP);

                            // A pair whose nature of operation is not released for its tax in
                            // EST_TRIB_GLB_NT_OP gets an error showing the full code, the matching
                            // Tributacao from the item set (null if absent) and the movement.
                            if (!isCFOPLiberado(cFOP.getCdTrib(), cFOP.getCdNtOp())) {
                                Tributacao get = getTributacaoForList(listTrib, new Tributacao(cFOP.getCdTrib()));
                                StringBuilder sb = new StringBuilder();
                                sb.append("Não foi possível a montagem do Código Fiscal de Operação (CFOP),").append('\n');
                                sb.append("CFOP [%s] não está liberado para a tributação CD_TRIB [%s]").append('\n');
                                sb.append("Tipo movimentacao..: [%s]");
                                RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_NAO_LIBERADO_PARA_OPERACAO, String.format(sb.toString(), inClause, get, mo)));
                            }
                        }

                        // Second pass: assigns each item the pair found for its own tax. contains
                        // and indexOf compare against a probe built from the tax code alone, using
                        // TribCFOP.equals.
                        for (Item nfi : t) {
                            if (nfi.getTributacao() != null) {
                                // Verifica se foi montado CFOP para a tributacao do item
                                tribCFOP = new TribCFOP(nfi.getTributacao().getCdTrib());
                                if (tribCFOPs.contains(tribCFOP)) {
                                    // Items with a positive entry tax code first try the suffix
                                    // configured for that entry tax through buscaCfopDevolucao.
                                    // When none is configured they fall back to the pair found for
                                    // their own tax.
                                    if (nfi.getCdTribEntrada() > 0) {
                                        tribCFOP = buscaCfopDevolucao(nfi.getCdTribEntrada(), mo, cdTipoRamoAtividade, tipoContribuite, tcod);
                                        if (tribCFOP != null) {
                                            // The pair from buscaCfopDevolucao is new, so its
                                            // nature of operation is resolved here the same way as
                                            // in the first pass.
                                            inClause = new StringBuilder(cfop).append(tribCFOP.getCfop());
                                            int cdNaturezaOperacaoCFOP = 0;
                                            try {
                                                NaturezaOperacao cdNaturezaOperacaoCFOP1 = getCdNaturezaOperacaoCFOP(Integer.parseInt(inClause.toString()));
                                                cdNaturezaOperacaoCFOP = cdNaturezaOperacaoCFOP1.getCdNtOp();
                                                tribCFOP.setDeduzStPisCofins(cdNaturezaOperacaoCFOP1.getDeduzStPisCofins());
                                            } catch (RetornoException ignored) {
                                                RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_NAO_CADASTRADO, ignored.getMessage()));
                                            }
                                            tribCFOP.setCdNtOp(cdNaturezaOperacaoCFOP);
                                        } else {
                                            // indexOf cannot return -1 here, because contains was
                                            // checked above.
                                            tribCFOP = tribCFOPs.get(tribCFOPs.indexOf(tribCFOP));
                                        }
                                    } else {
                                        tribCFOP = tribCFOPs.get(tribCFOPs.indexOf(tribCFOP));
                                    }
                                    // The dotted text is stripped of every non-digit: prefix "5"
                                    // and suffix 102 give "5.102", then 5102. The item is updated
                                    // only when a nature of operation was resolved (cdNtOp above
                                    // 0); otherwise it keeps its previous CFOP fields.
                                    String cfopx = cfop + "." + Integer.toString(tribCFOP.getCfop());
                                    if (tribCFOP.getCdNtOp() > 0) {
                                        nfi.setCdNtOp(tribCFOP.getCdNtOp());
                                        nfi.setCfop(Integer.parseInt(cfopx.replaceAll("\\D", "")));
                                        nfi.setDeduzStPisCofins(tribCFOP.getDeduzStPisCofins());
                                    }
                                } else {
                                    // No suffix exists for the item's tax. The error lists the
                                    // tax, the product code padded to 8 characters with its
                                    // description, branch type, movement, classification and
                                    // contributor status.
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Não foi possível a montagem do Código Fiscal de Operação (CFOP),").append('\n');
                                    sb.append("para a tributação requisitada ==> ").append(nfi.getTributacao()).append('\n');
                                    sb.append("Código do produto..: ").append(Utils.padLeft(8, nfi.getCdProd())).append("-").append(nfi.getDsProd()).append('\n');
                                    sb.append("Tipo filial........: ").append((cdTipoRamoAtividade == 0 ? "Comercio" : "Industria")).append('\n');
                                    sb.append("Tipo movimentacao..: ").append(mo.getCdMovOp()).append("-").append(mo.getDsMovOp()).append('\n');
                                    sb.append("Tipo origem\\destinatario: ").append((tcod.ordinal() == 0 ? "Estadual" : tcod.ordinal() == 1 ? "InterEstadual" : "Internacional")).append('\n');
                                    sb.append("Contribuinte Icms..: ").append((tipoContribuite == 0 ? "Sim" : "Não"));
                                    RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_FALHA_NA_MONTAGEM, sb.toString()));
                                }
                            }
                        }
                    }

                }
            }
        } catch (SQLException ex) {
            // The message carries the driver's text, so the cause shows without unwrapping.
            throw new RetornoException(String.format("Não foi possível encontrar a tributação para o códgio [%s]", ex.getMessage()), ex);
        } finally {
            // Closes whichever cursor and statement were assigned last; the first pair was already
            // closed before the suffix query.
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Returns TP_FILIAL of company 1's branch, or 0 when the branch row is missing, so an unknown
     * branch is treated like type 0.
     */
    public int getTipoRamoAtividadeFilial(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT PRC_FILIAL.TP_FILIAL ");
            sql.append("FROM   PRC_FILIAL ");
            sql.append("WHERE  PRC_FILIAL.CD_EMP = 1 ");
            sql.append("       AND PRC_FILIAL.CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            rs = pstmt.executeQuery();
            return (rs.next() ? rs.getInt("TP_FILIAL") : 0);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar a tipo do ramo de atividade da filial %d", cdFilial), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Returns true when EST_TRIB_GLB_NT_OP has a row pairing the tax with the nature of operation;
     * any such row counts.
     */
    public boolean isCFOPLiberado(int cdTrib, int cdNtOp) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_TRIB_GLB_NT_OP.CD_TRIB ");
            sql.append("FROM   EST_TRIB_GLB_NT_OP ");
            sql.append("WHERE  EST_TRIB_GLB_NT_OP.CD_TRIB = ?");
            sql.append("   AND EST_TRIB_GLB_NT_OP.CD_NT_OP = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdTrib);
            pstmt.setInt(2, cdNtOp);

            rs = pstmt.executeQuery();
            return rs.next();
        } catch (SQLException ex) {
            throw new RetornoException("Consultar validação de tributação e cfop", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Wraps the code in a one-item list and returns the first match. The collection version throws
     * when nothing matches, so a missing code reaches the caller as RetornoException carrying the
     * registration message.
     */
    public NaturezaOperacao getCdNaturezaOperacaoCFOP(int cfop) throws RetornoException {
        Collection<Integer> cfops = new ArrayList<>();
        cfops.add(cfop);
        Collection<NaturezaOperacao> cdNaturezaOperacaoCFOP = getCdNaturezaOperacaoCFOP(cfops);
        if (!cdNaturezaOperacaoCFOP.isEmpty()) {
            return cdNaturezaOperacaoCFOP.iterator().next();
        }
        return null;
    }

    /**
     * Finds active natures of operation whose CD_NT_OP_FC, with dots removed, is in the given
     * list, so a stored "5.102" matches 5102. DEDUZ_ST_PIS_COFINS is 1 when any of the seven
     * deduction flags is set, with nulls counted as 0. An empty result throws, asking for the code
     * to be registered.
     */
    public Collection<NaturezaOperacao> getCdNaturezaOperacaoCFOP(Collection<Integer> cfop) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Collection<NaturezaOperacao> naturezaOperacaoes = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Built before the query so the not-found path and the SQL-error path share it; it prints
        // the whole collection, for example "[5102]".
        sb.append(String.format("CFOP \" %s \" não encontrado", cfop)).append('\n');
        sb.append("Solicite ao Depto contábil o cadastramento do código fiscal de operação").append('\n');
        sb.append("ou entre em contato com o setor de suporte técnico!");

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder inClause = new StringBuilder();
            // Each code is quoted because it is compared with a text column: [5102, 6102] becomes
            // "'5102', '6102'" once the trailing ", " is cut in the WHERE line.
            for (Integer t1 : cfop) {
                inClause.append("'").append(t1).append("', ");
            }
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT GLB_NT_OP.CD_NT_OP, REPLACE(GLB_NT_OP.CD_NT_OP_FC, '.', '') CD_NT_OP_FC, ");
            sql.append(" CASE ");
            sql.append(" WHEN (ISNULL(FLAG_DEDUZ_ICMS_RET_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_FCP_BASE_PIS_COFINS_SAIDA, 0) +  ");
            sql.append("       ISNULL(FLAG_DEDUZ_FCP_RET_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_ICMS_EFET_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_ICMS_ST_DARE_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_ICMS_ST_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_FCP_ST_BASE_PIS_COFINS_SAIDA, 0)) > 0 ");
            sql.append(" THEN 1 ");
            sql.append(" ELSE 0 ");
            sql.append(" END AS DEDUZ_ST_PIS_COFINS ");
            sql.append("FROM   GLB_NT_OP ");
            sql.append("WHERE  REPLACE(GLB_NT_OP.CD_NT_OP_FC, '.', '') IN (").append(inClause.delete(inClause.length() - 2, inClause.length()).toString()).append(")");
            sql.append("       AND GLB_NT_OP.STS_NT_OP = 0 ");
            pstmt = connection.prepareStatement(sql.toString());
            rs = pstmt.executeQuery();

            while (rs.next()) {
                NaturezaOperacao no = new NaturezaOperacao();
                no.setCdNtOp(rs.getInt("CD_NT_OP"));
                no.setCfop(rs.getInt("CD_NT_OP_FC"));
                no.setDeduzStPisCofins(rs.getInt("DEDUZ_ST_PIS_COFINS"));
                naturezaOperacaoes.add(no);
            }
            if (naturezaOperacaoes.isEmpty()) {
                throw new RetornoException(sb.toString());
            }
            return naturezaOperacaoes;
        } catch (SQLException ex) {
            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Returns true when GLB_MOV_OP_GLB_NT_OP links the movement operation to the nature of
     * operation; only existence is checked.
     */
    public boolean isVincNaturezaOpMovimentoOp(int cdMovOp, int cdNtOp) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM GLB_MOV_OP_GLB_NT_OP WHERE CD_MOV_OP = ? AND CD_NT_OP = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdMovOp);
            pstmt.setInt(2, cdNtOp);

            rs = pstmt.executeQuery();
            return rs.next();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao validar movimentação e operação", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Looks up the series among product series of model NFE.
     */
    public int getCdNfSerie(String serie) throws RetornoException {
        return getCdNfSerie(serie, ETipoSerie.PRODUTO, ETipoNota.NFE);
    }

    /**
     * pega o ID da Serie pelo número da serie, filtrando pelo tipo de serie,
     * pelo modelo da nota e por TP_SR_NFE = 1
     *
     * @param serie
     * @param tipoSerie
     * @param tipoNota
     * @return CD_NF_SERIE encontrado
     * @throws RetornoException
     */
    public int getCdNfSerie(String serie, br.zenrotec.nfe.core.enums.ETipoSerie tipoSerie, ETipoNota tipoNota) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 EST_NF_SERIE.CD_NF_SERIE ");
            sql.append("FROM   EST_NF_SERIE ");
            // Numeric series are compared after ABS and a cast back to text, so a stored "001"
            // equals the argument "1"; non-numeric series must match as stored.
            sql.append("WHERE  ? = CASE WHEN ISNUMERIC(EST_NF_SERIE.SERIE) = 1 THEN CAST(ABS(EST_NF_SERIE.SERIE) AS VARCHAR) ");
            sql.append("WHEN ISNUMERIC(EST_NF_SERIE.SERIE) = 0 THEN EST_NF_SERIE.SERIE END ");
            // The series-type column and the model code come from the enums and are concatenated
            // into the SQL text. The series must be flagged 1 in that column and have TP_SR_NFE 1.
            sql.append("AND EST_NF_SERIE.".concat(tipoSerie.getColuna()).concat(" = 1 "));
            sql.append("AND EST_NF_SERIE.COD_MODELO = '".concat(tipoNota.getColuna()).concat("'"));
            sql.append("AND EST_NF_SERIE.TP_SR_NFE = 1");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, serie);
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                // A missing row is turned into SQLException so both it and real SQL errors reach
                // the caller as the same "not found" RetornoException.
                throw new SQLException("Nenhum registro retornado");
            }
            return rs.getInt("CD_NF_SERIE");
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Serie \" %s \" não encontrado para o tipo NFE", serie));
            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * @param cdFilial
     * @return array com [0] Serie [1] TpSerie
     * @throws RetornoException
     */
    public int[] getCdNfSeriePadraoFilial(int cdFilial) throws RetornoException {
        // Returns the first default series of company 1's branch with its TP_SR_NFE; with several
        // defaults no ORDER BY fixes which one, and existeMultiplaSeriePadraoFilial detects that
        // case.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ps.CD_NF_SERIE, s.TP_SR_NFE ");
            sql.append("  FROM PRC_FILIAL_NF_SERIES ps ");
            sql.append(" INNER JOIN EST_NF_SERIE s ON ");
            sql.append("    ps.CD_EMP = s.CD_EMP AND ps.CD_NF_SERIE = s.CD_NF_SERIE ");
            sql.append(" WHERE ps.CD_EMP = 1 AND ps.CD_FILIAL = ? AND ps.NF_SERIE_PD = 1");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("Serie padrão para filial \" %s \" não encontrado", cdFilial));
                // Thrown inside try but not an SQLException, so it passes the catch untouched and
                // reaches the caller directly.
                throw new RetornoException(sb.toString());
            }
            return new int[]{rs.getInt("CD_NF_SERIE"), rs.getInt("TP_SR_NFE")};
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Serie padrão para filial \" %s \" não encontrado", cdFilial));
            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Verifica se a filial possui mais de uma serie padrão
     *
     * @param cdFilial
     * @return true se houver mais de uma serie padrão
     * @throws RetornoException
     */
    public boolean existeMultiplaSeriePadraoFilial(int cdFilial) throws RetornoException {
        // COUNT always returns one row, so the method is false for 0 or 1 default series and true
        // only from 2 upward.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT count(1) count_nf_serie ");
            sql.append("  FROM PRC_FILIAL_NF_SERIES ps ");
            sql.append(" INNER JOIN EST_NF_SERIE s ON ");
            sql.append("    ps.CD_EMP = s.CD_EMP AND ps.CD_NF_SERIE = s.CD_NF_SERIE ");
            sql.append(" WHERE ps.CD_EMP = 1 AND ps.CD_FILIAL = ? AND ps.NF_SERIE_PD = 1");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                return false;
            }
            return rs.getInt("count_nf_serie") > 1;
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Serie padrão para filial \" %s \" não encontrado", cdFilial));
            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Returns the tax parameters for one item, from the first row only, or null when none. In
     * grouped mode (flagConsTribGrupo) it calls the table function UFD_EST_PROD_TRIB_UF with 17
     * inputs built from branch, movement and item values, and ot is not used, so it may be null.
     * Otherwise it runs one of four queries chosen by ot against ot.getTabela().
     */
    public ParametroImposto getTributacaoCompl(EOrigemTributacao ot, int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDare) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuilder sql;
        ParametroImposto imposto = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            if (flagConsTribGrupo) {
                StringBuilder aux = new StringBuilder();
                aux.append("select * from UFD_EST_PROD_TRIB_UF(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                sql = aux;
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, cdEmp);
                pstmt.setInt(2, cdFilial);
                pstmt.setInt(3, mo.getCdMovOp());
                pstmt.setInt(4, codigoDestOrigem);
                pstmt.setInt(5, nfi.getCdProd());
                pstmt.setInt(6, gerarDare);
                pstmt.setInt(7, mo.getTpMov());
                pstmt.setInt(8, mo.getTpMovOpTransa());
                pstmt.setBigDecimal(9, nfi.getQtIt());
                pstmt.setBigDecimal(10, nfi.getVlrIt());
                pstmt.setBigDecimal(11, nfi.getPercDesc());
                pstmt.setBigDecimal(12, nfi.getPercIpi());
                // Freight per unit: total item freight divided by quantity, rounded HALF_EVEN at
                // the freight's scale, so 10.00 over 3 gives 3.33. A zero quantity raises
                // ArithmeticException, which is not caught here.
                pstmt.setBigDecimal(13, nfi.getVlrFreteIt().divide(nfi.getQtIt(), RoundingMode.HALF_EVEN));
                pstmt.setBigDecimal(14, nfi.getVlrOutros());
                pstmt.setInt(15, nfi.getTipoOperacao());
                pstmt.setBigDecimal(16, nfi.getAliqIcmsEntrada());
                pstmt.setString(17, ufTributo.trim());
                // Sem percentual de IPI informado, deriva o percentual a partir do valor do IPI
                if (nfi.getPercIpi().compareTo(BigDecimal.ZERO) == 0) {
                    // Only a positive IPI value triggers the derivation; with zero percentage and
                    // zero value parameter 12 stays 0. A zero vlrTotalProd would make the division
                    // throw.
                    if (nfi.getVlrIpi().compareTo(BigDecimal.ZERO) > 0) {
                        // Overwrites parameter 12 set above, so the derived percentage wins. The
                        // quotient is taken at scale 6: 5.25 / 100.00 gives 0.052500, times 100
                        // gives 5.25, and that is stored as 5.2500.
                        pstmt.setBigDecimal(12, nfi.getVlrIpi().divide(nfi.getVlrTotalProd(), 6, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100)).setScale(4, RoundingMode.HALF_EVEN));
                    }
                }
            } else {
                // The default branch covers FORNECEDOR_TRIB and any other constant of the enum.
                switch (ot) {
                    case ESTADUAL:
                        sql = getSqlEstadual(ot);
                        break;
                    case INTERESTADUAL:
                        sql = getSqlInterestadual(ot);
                        break;
                    case INTERESTADUAL_DAR:
                        sql = getSqlInterestadualDare(ot);
                        break;
                    default:
                        sql = getSqlFornecedorTrib(ot);
                        break;
                }
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, cdEmp);
                pstmt.setInt(2, nfi.getCdProd());
                pstmt.setInt(3, mo.getTpMov());
                pstmt.setInt(4, mo.getTpMovOpTransa());
                // Parameter 5 is the supplier code for FORNECEDOR_TRIB, matched against CD_FORN,
                // and the branch code for the state query. The two interstate queries bind the
                // branch too and add the trimmed UF as parameter 6.
                if (ot.equals(EOrigemTributacao.ESTADUAL) || ot.equals(EOrigemTributacao.FORNECEDOR_TRIB)) {
                    if (ot.equals(EOrigemTributacao.FORNECEDOR_TRIB)) {
                        pstmt.setInt(5, codigoDestOrigem);
                    } else {
                        pstmt.setInt(5, cdFilial);
                    }
                } else {
                    pstmt.setInt(5, cdFilial);
                    pstmt.setString(6, ufTributo.trim());
                }
            }
            rs = pstmt.executeQuery();

            // Base columns exist in all five query forms; the per-origin SQL fills absent ones
            // with constants. The grouped-only columns are read just when the function was used,
            // since the plain queries lack them.
            if (rs.next()) {
                imposto = new ParametroImposto();

                imposto.setCdEmp(rs.getInt("CD_EMP"));
                imposto.setCdProd(rs.getInt("CD_PROD"));
                imposto.setCdTrib(rs.getInt("CD_TRIB"));
                // The branch comes from the argument, not the row; the supplier query does not
                // select CD_FILIAL at all.
                imposto.setCdFilial(cdFilial);

                imposto.setUf(rs.getString("UF"));
                imposto.setTpGeracaoDare(rs.getInt("TP_GERACAO_DARE"));
                // Records whether a DARE generation code above 0 was passed in; it is not a
                // database value.
                imposto.setOrigemTribDare(gerarDare > 0);
                imposto.setTpMov(rs.getInt("TP_MOV"));
                imposto.setTpTransa(rs.getInt("TP_TRANSA"));
                imposto.setPercRed(rs.getBigDecimal("PERC_RED"));
                imposto.setTpSubs(rs.getInt("TP_SUBS"));
                imposto.setVlrPautaIva(rs.getBigDecimal("VLR_PAUTA_IVA"));
                imposto.setPercIcmsOrigem(rs.getBigDecimal("PERC_ICMS"));
                imposto.setTpRedBaseImp(rs.getInt("TP_RED_BASE_IMP"));
                imposto.setPercIcmsDestino(rs.getBigDecimal("PERC_ICMS_EST"));
                imposto.setPercRedSubsTrib(rs.getBigDecimal("PERC_RED_SUBS_TRIB"));
                imposto.setPercRedEstorno(rs.getBigDecimal("PERC_RED_ESTORNO"));
                imposto.setPercRepasse(rs.getBigDecimal("PERC_REPASSE"));
                imposto.setModaliBaseIcmsSubst(rs.getInt("MODALI_BASE_ICMS_SUBST"));
                imposto.setVlrBaseIcmsRetido(rs.getBigDecimal("VLR_BASE_RET"));
                imposto.setVlrIcmsRetido(rs.getBigDecimal("VLR_ICMS_RET"));
                imposto.setCdProcFiscalReferenciado(rs.getInt("CD_PROC_FISCAL_REFERENCIADO"));
                imposto.setAliqEfetIcms(rs.getBigDecimal("ALIQ_EFET_ICMS"));
                imposto.setPercEfetRedBaseCalc(rs.getBigDecimal("PERC_EFET_RED_BASE_CALC"));
                imposto.setVlrEfetBaseIcms(rs.getBigDecimal("VLR_EFET_BASE_ICMS"));
                imposto.setVlrEfetIcms(rs.getBigDecimal("VLR_EFET_ICMS"));
                if (flagConsTribGrupo) {
                    imposto.setFlagFreteBaseIcms(rs.getInt("FLAG_FRETE_BASE_ICMS") == 1);
                    imposto.setPercAliqFecop(rs.getBigDecimal("PERC_ALIQ_FECOP"));
                    imposto.setVlrBaseFecop(rs.getBigDecimal("VLR_BASE_FECOP"));
                    imposto.setVlrBaseFecopSt(rs.getBigDecimal("VLR_BASE_FECOP_SUBS"));
                    imposto.setVlrBaseFecopRet(rs.getBigDecimal("VLR_BASE_FECOP_RET"));
                    imposto.setVlrFecop(rs.getBigDecimal("VLR_FECOP"));
                    imposto.setVlrFecopSt(rs.getBigDecimal("VLR_FECOP_ST"));
                    imposto.setVlrFecopRet(rs.getBigDecimal("VLR_FECOP_RET"));
                    imposto.setGerarDar(rs.getInt("GERAR_DAR") == 1);
                    imposto.setPercIcmsDestinoDifal(rs.getBigDecimal("PERC_ICMS_DESTINO_DIFAL"));
                    imposto.setPercIcmsOrigemDifal(rs.getBigDecimal("PERC_ICMS_ORIGEM_DIFAL"));
                    imposto.setGerarDifal(rs.getInt("GERAR_DIFAL") == 1);
                    imposto.setVlrIcmsSubsGarantir(rs.getBigDecimal("VLR_ICMS_SUBS_GARANTIR"));
                    imposto.setCstCofins(rs.getInt("CST_COFINS"));
                    imposto.setCstPis(rs.getInt("CST_PIS"));
                    imposto.setPercAliqCofins(rs.getBigDecimal("PERC_COFINS"));
                    imposto.setPercAliqPis(rs.getBigDecimal("PERC_PIS"));
                    imposto.setVlrBaseCofins(rs.getBigDecimal("VLR_BASE_COFINS"));
                    imposto.setVlrBasePis(rs.getBigDecimal("VLR_BASE_PIS"));
                    imposto.setVlrCofins(rs.getBigDecimal("VLR_COFINS"));
                    imposto.setVlrPis(rs.getBigDecimal("VLR_PIS"));
                    // Any nonzero PIS or COFINS CST marks the parameters as recalculated with 2,
                    // the same rule setPisCofins applies to items.
                    if (rs.getInt("CST_PIS") + rs.getInt("CST_COFINS") > 0) {
                        imposto.setPisCofinsRecalculado(2);//Indicar que recalculou
                    }
                    imposto.setIcmsDesonerado(rs.getBoolean("ICMS_DESONERADO"));
                    // The desonerated amount, reason and benefit codes are read only when the flag
                    // is set; otherwise those fields keep the ParametroImposto defaults.
                    if (imposto.isIcmsDesonerado()) {
                        imposto.setVlrIcmsDesonerado(rs.getBigDecimal("VLR_ICMS_DESONERADO"));
                        imposto.setCodMotivoIcmsDesonerado(rs.getInt("MOTIVO_DESONERADO_ICMS"));
                        imposto.setCdBenef(rs.getString("CD_BENEF"));
                        imposto.setCdBenefRed(rs.getString("CD_BENEF_RED"));
                        imposto.setFlagVlrIcmsDesoneradoDesconto(rs.getInt("FLAG_VLR_ICMS_DESONERADO_DESCONTO"));
                    }
                    imposto.setFlagIcmsAntecipado(rs.getBoolean("FLAG_ICMS_ANTECIPADO"));
                    imposto.setCdTribCstOriginal(rs.getInt("CD_TRIB_CST_ORIGINAL"));
                    imposto.setCdCtr(rs.getInt("CD_CTR"));
                    imposto.setCdTblMva(rs.getInt("CD_TBL_MVA"));
                    imposto.setObsGrupoTribUf(rs.getString("OBS_GRUPO_TRIB_NF"));

                    imposto.setGerarDarFecopSt(rs.getInt("GERAR_DARE_FECOP_ST") == 1);
                    imposto.setTpSubsTribFecopSt(rs.getInt("TP_SUBS_TRIB_FECOP_ST"));

                    imposto.setVlrPrcCusto(rs.getBigDecimal("VLR_CUSTO"));
                    imposto.setVlrIcmsOP(rs.getBigDecimal("VLR_ICMS_OP"));

                    imposto.setVlrIcmsSubstituto(rs.getBigDecimal("VLR_ICMS_SUBSTITUTO"));
                    imposto.setPercAliqFecopSt(rs.getBigDecimal("PERC_ALIQ_FECOP_ST"));
                    imposto.setPercDiferimento(rs.getBigDecimal("PERC_DIFERIMENTO"));
                    imposto.setVlrIcmsDiferimento(rs.getBigDecimal("VLR_DIFERIMENTO"));

                }
            }
            return imposto;
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("Parâmetro da tributação não encontrado\n");
            // SQL errors report branch, product, movement type and transaction type so the missing
            // parameter row can be located.
            sb.append("Filial %d : Produto %d : Movimento %d : Transação %s");
            throw new RetornoException(String.format(sb.toString(), cdFilial, nfi.getCdProd(), mo.getTpMov(), mo.getTpMovOpTransa()), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Movements whose DestOrig is 1 (supplier, as setDadosPessoas labels it) first try
     * supplier-specific taxes; any other value goes straight to the generic path.
     */
    public void setTributacaoItens(INotaTributacao nf, boolean flagConsTribGrupo, int gerarDare) throws RetornoException {
        if (nf.getMovimentoOperacao().getDestOrig() == 1) {
            setTributacaoItens(nf, true, flagConsTribGrupo, gerarDare);
        } else {
            setTributacaoItens(nf, false, flagConsTribGrupo, gerarDare);
        }
    }

    /**
     * Este metodo deve ser usado somente para heranca de tributacao
     *
     * @param nf
     * @param flagConsTribGrupo
     * @throws RetornoException
     */
    public void setTributacaoItens(INotaTributacao nf, boolean flagConsTribGrupo) throws RetornoException {
        // Always forces the supplier path with DARE code 0.
        setTributacaoItens(nf, true, flagConsTribGrupo, 0);
    }

    /**
     * Same dispatch as the list version, for a single item.
     */
    public void setTributacaoItem(INotaTributacao nf, Item item, boolean flagConsTribGrupo, int gerarDare) throws RetornoException {
        if (nf.getMovimentoOperacao().getDestOrig() == 1) {
            setTributacaoItem(nf, item, true, flagConsTribGrupo, gerarDare);
        } else {
            setTributacaoItem(nf, item, false, flagConsTribGrupo, gerarDare);
        }
    }

    /**
     * Resolves one item. The tax person is the emitter unless TpMovOpTransa is 1, in which case it
     * is the recipient. In supplier mode it sets the supplier tax, possibly null, and recurses
     * once with tribForn false; later steps skip items whose tax is marked tribForn.
     */
    public void setTributacaoItem(INotaTributacao nf, Item item, boolean tribForn, boolean flagConsTribGrupo, int gerarDare) throws RetornoException {
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa pessoaTributo = nf.getEmitente();
        Pessoa emitente = nf.getEmitente();
        Pessoa destinatario = nf.getDestinatario();
        if (mo.getTpMovOpTransa() == 1) {
            pessoaTributo = nf.getDestinatario();
        }
        if (tribForn) {//Tenta fazer a herança pela tributacao do fornecedor
            item.setTributacao(getTributacaoFornecedor(nf.getCdEmp(), nf.getCdFilial(), item, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDare));
            setTributacaoItem(nf, item, false, flagConsTribGrupo, gerarDare);
        } else {
            // On entries (TpMovOpTransa 0) from supplier origin where the tax person's
            // substitution type is neither 0 nor 2, the interstate DARE lookup replaces any
            // non-supplier tax, and may set null.
            if (mo.getTpMovOpTransa() == 0 && mo.getDestOrig() == 1) {
                if (0 != pessoaTributo.getTpSubsTrib() && 2 != pessoaTributo.getTpSubsTrib()) {
                    if (item.getTributacao() == null || !item.getTributacao().isTribForn()) {
                        item.setTributacao(getTributacaoInterestadualDare(nf.getCdEmp(), nf.getCdFilial(), item, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDare));
                    }
                }
            }
            if (item.getTributacao() == null || !item.getTributacao().isTribForn()) {
                // Falls back only when the item has no parameters or a parameter with tax code 0.
                // Equal emitter and recipient UFs, ignoring case, choose the state lookup;
                // different UFs choose interstate. Unlike setTributacaoItens, this fallback does
                // not depend on the DARE code being 0.
                if (item.getTributacao() == null || item.getTributacao().getParamImposto() == null || item.getTributacao().getParamImposto().getCdTrib() == 0) {
                    if (emitente.getUf().equalsIgnoreCase(destinatario.getUf())) {
                        item.setTributacao(getTributacaoEstadual(nf.getCdEmp(), nf.getCdFilial(), item, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDare));
                    } else {
                        item.setTributacao(getTributacaoInterestadual(nf.getCdEmp(), nf.getCdFilial(), item, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDare));
                        if (item.getTributacao() != null) {
                            // Interstate taxes carry the observation text registered for the tax
                            // person's UF, or an empty message object when none exists.
                            item.getTributacao().setMessagemInterEstadual(getObsTributacao(item.getTributacao().getCdTrib(), pessoaTributo.getUf()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves taxes for every item in one of three exclusive modes. Grouped mode sets each item
     * from the table function and copies desonerated ICMS data. Supplier mode sets supplier taxes,
     * then reruns in generic mode. Generic mode applies the DARE lookup and then, only when
     * gerarDareZFM is 0, the state or interstate fallback.
     */
    public void setTributacaoItens(INotaTributacao nf, boolean tribForn, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Collection<Item> itens = nf.getItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa pessoaTributo = nf.getEmitente();
        Pessoa emitente = nf.getEmitente();
        Pessoa destinatario = nf.getDestinatario();

        if (mo.getTpMovOpTransa() == 1) {
            pessoaTributo = nf.getDestinatario();
        }

        if (flagConsTribGrupo) {

            for (Item nfi : itens) {
                // Overwrites any earlier tax, with null when the function returns no row or the
                // code has no EST_TRIB row; only items with parameters get the extra copying
                // below.
                nfi.setTributacao(getTributacaoFuncao(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), gerarDareZFM));
                if (null != nfi.getTributacao() && null != nfi.getTributacao().getParamImposto()) {
					
					// A new CadastraParAplicacao is created per item on the same connection, and
					// the branch parameter is consulted again for each item.
					CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
										
					// On entries where existeParamFilialEquals reports
					// FLAG_RESPEITAR_IMPOSTO_DANFE as "0", an item already carrying a positive
					// desonerated amount keeps it and is only flagged desonerated. Every other
					// case takes all values from the parameters.
					if(nf.getMovimentoOperacao().getTpMovOpTransa() == 0 && 
						cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "FLAG_RESPEITAR_IMPOSTO_DANFE","0")){
						
						if(nfi.getVlrIcmsDesonerado().compareTo(BigDecimal.ZERO) > 0){
							nfi.setIcmsDesonerado(true);
						} else {
							// The note-level freight flag is overwritten per item, so the last
							// item with parameters decides it.
							nf.setFlagFreteBaseIcms(nfi.getTributacao().getParamImposto().isFlagFreteBaseIcms());
							nfi.setIcmsDesonerado(nfi.getTributacao().getParamImposto().isIcmsDesonerado());
							// Scaled to 4 places with HALF_EVEN, so 1.23456 becomes 1.2346 and
							// 1.23455 becomes 1.2346 (5 rounds toward the even 6).
							nfi.setVlrIcmsDesonerado(nfi.getTributacao().getParamImposto().getVlrIcmsDesonerado().setScale(4, RoundingMode.HALF_EVEN));
							nfi.setIcmsDesoneradoMotivo(nfi.getTributacao().getParamImposto().getCodMotivoIcmsDesonerado());
							nfi.setCdBenef(nfi.getTributacao().getParamImposto().getCdBenef());
							nfi.setCdBenefRed(nfi.getTributacao().getParamImposto().getCdBenefRed());
						}
					}
					else 
					{
						nf.setFlagFreteBaseIcms(nfi.getTributacao().getParamImposto().isFlagFreteBaseIcms());
						nfi.setIcmsDesonerado(nfi.getTributacao().getParamImposto().isIcmsDesonerado());
						nfi.setVlrIcmsDesonerado(nfi.getTributacao().getParamImposto().getVlrIcmsDesonerado().setScale(4, RoundingMode.HALF_EVEN));
						nfi.setIcmsDesoneradoMotivo(nfi.getTributacao().getParamImposto().getCodMotivoIcmsDesonerado());
						nfi.setCdBenef(nfi.getTributacao().getParamImposto().getCdBenef());
						nfi.setCdBenefRed(nfi.getTributacao().getParamImposto().getCdBenefRed());						
					}

                    Observacoes observacoes = nf.getObservacoes();
                    String obsGrupoTribUf = nfi.getTributacao().getParamImposto().getObsGrupoTribUf();

                    // Appends the group observation to obs12 after a space unless obs12 already
                    // contains it, so items sharing a group text add it once. obs12 must be
                    // non-null for contains to run.
                    if (observacoes != null && !observacoes.getObs12().contains(obsGrupoTribUf)) {
                        observacoes.setObs12(observacoes.getObs12() + " " + obsGrupoTribUf);
                    }
                }
            }

        } else if (tribForn) {

            // Items without a supplier row get null here; the generic rerun below then fills them.
            for (Item nfi : itens) {
                nfi.setTributacao(getTributacaoFornecedor(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDareZFM));
            }

            // The rerun with tribForn false keeps supplier-found items, because its loops skip
            // taxes marked tribForn.
            setTributacaoItens(nf, false, flagConsTribGrupo, gerarDareZFM);

        } else {

            // The DARE step applies only to entries from supplier origin whose tax person has a
            // substitution type other than 0 and 2.
            if (mo.getTpMovOpTransa() == 0 && mo.getDestOrig() == 1) {

                if ((0 != pessoaTributo.getTpSubsTrib()) && (2 != pessoaTributo.getTpSubsTrib())) {

                    for (Item nfi : itens) {

                        if ((nfi.getTributacao() != null && nfi.getTributacao().isTribForn())) {
                            continue;
                        }

                        nfi.setTributacao(getTributacaoInterestadualDare(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDareZFM));
                    }
                }
            }

            // The state or interstate fallback runs only with DARE code 0. Items with a supplier
            // tax, or with parameters carrying a nonzero tax code, are skipped, so a DARE result
            // found above is kept.
            if (gerarDareZFM == 0) {

                for (Item nfi : itens) {

                    if ((nfi.getTributacao() != null && nfi.getTributacao().isTribForn()) || (nfi.getTributacao() != null && nfi.getTributacao().getParamImposto() != null && nfi.getTributacao().getParamImposto().getCdTrib() != 0)) {
                        continue;
                    }

                    if (emitente.getUf().equalsIgnoreCase(destinatario.getUf())) {
                        nfi.setTributacao(getTributacaoEstadual(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDareZFM));
                    } else {
                        nfi.setTributacao(getTributacaoInterestadual(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDareZFM));

                        if (nfi.getTributacao() != null) {
                            nfi.getTributacao().setMessagemInterEstadual(getObsTributacao(nfi.getTributacao().getCdTrib(), pessoaTributo.getUf()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the columns selected by getTributacao. The nullable flags were wrapped in ISNULL(…, 0)
     * in the query, so the == 1 tests give false for nulls, while FLAG_VLR_SUBST_TOTAL_PROD counts
     * any positive value as true.
     */
    private Tributacao setObjetoTributacao(ResultSet rs) throws SQLException {
        Tributacao t = new Tributacao();
        t.setCdTrib(rs.getInt("CD_TRIB"));
        t.setCdTribFc(rs.getString("CD_TRIB_FC"));
        t.setDsTrib(rs.getString("DS_TRIB"));
        t.setMessagemPadrao(new TributacaoMessage(rs.getString("HIST")));
        t.setIcms(rs.getInt("ICMS"));
        t.setSubsTrib(rs.getInt("SUBS_TRIB"));
        t.setIcmsRd(rs.getInt("ICMS_RD"));
        t.setSubsTribAnt(rs.getInt("SUBS_TRIB_ANT"));
        t.setIsento(rs.getInt("ISENTO"));
        t.setIcms(rs.getInt("ICMS"));
        // The numeric regime is converted through ERegimeTributarioCST.fromCode, so its accepted
        // codes govern this field.
        t.setTipoRegimeEmpresa(ERegimeTributarioCST.fromCode(rs.getInt("TIPO_REGIME_EMPRESA")));
        t.setCdTribDevolucao(rs.getInt("CD_TRIB_DEVOLUCAO"));
        t.setFlagVlrSubstTotalProd(rs.getInt("FLAG_VLR_SUBST_TOTAL_PROD") > 0);
        t.setFlagGerarIcmsSubsDare(rs.getInt("FLAG_GERAR_ICMS_SUBS_DARE") == 1);
        t.setFlagOutros(rs.getInt("FLAG_OUTROS") == 1);
        t.setFlagCtrlIcmsStRet(rs.getInt("FLAG_CTRL_ICMS_ST_RET") == 1);
        t.setIcmsDesonerado(rs.getInt("ICMS_DESONERADO") == 1);
        t.setDiferimento(rs.getInt("ICMS_DIFERIDO") == 1);

        return t;
    }

    /**
     * Loads the full tax row for the parameter's code and attaches the parameter to it. When the
     * code has no EST_TRIB row the result is null and the parameters are dropped with it.
     */
    private Tributacao getTribucaoByTributacaoCompl(ParametroImposto tc) throws RetornoException {
        Tributacao tributacao = getTributacao(new TipoTributacaoConsulta(ETipoTributacao.CD_TRIB, String.valueOf(tc.getCdTrib())));

        if (tributacao != null) {
            tributacao.setParamImposto(tc);
        }

        return tributacao;
    }

    /**
     * Always returns a message object with type 1 and the UF set. The text stays unset when no
     * observation row exists for this tax and UF.
     */
    private TributacaoMessage getObsTributacao(int cdTrib, String uf) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();

            TributacaoMessage tm = new TributacaoMessage();

            tm.setTipo(1);
            tm.setUf(uf);

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT HIST ");
            sql.append("FROM   EST_TRIB_OBS_INTER ");
            sql.append("WHERE  CD_TRIB = ? ");
            sql.append("       AND UF = ? ");

            
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, cdTrib);
            pstmt.setString(2, uf);

            rs = pstmt.executeQuery();

            if (rs.next()) {
				tm.setMessage(rs.getString("HIST"));
            }

            return tm;

        } catch (SQLException ex) {

            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Histórico para tributação  \" %s \" e uf \" %s \" não encontrado", cdTrib, uf));

            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }


    /**
     * Returns every distinct entry-note header of company 1 with this branch and number; several
     * notes can share a number when origins differ. An empty result is raised as SQLException so
     * the caller gets a "not found" RetornoException instead of an empty list.
     */
    public List<NotaCabecalho> getNotasByNrNf(int cdFilial, int cdNrNota) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<NotaCabecalho> ncs = new ArrayList<NotaCabecalho>();

        try {

            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT DISTINCT V_EST_NF_ENT_CAB.CD_EMP, ");
            sql.append("                V_EST_NF_ENT_CAB.CD_NF, ");
            sql.append("                V_EST_NF_ENT_CAB.CD_FILIAL, ");
            sql.append("                V_EST_NF_ENT_CAB.NR_NF, ");
            sql.append("                V_EST_NF_ENT_CAB.CD_ORIG, ");
            sql.append("                V_EST_NF_ENT_CAB.NM_ORIG, ");
            sql.append("                V_EST_NF_ENT_CAB.DT_ENT, ");
            sql.append("                V_EST_NF_ENT_CAB.VLR_NF ");
            sql.append("FROM   V_EST_NF_ENT_CAB ");
            sql.append("WHERE  V_EST_NF_ENT_CAB.CD_EMP = 1 ");
            sql.append("       AND V_EST_NF_ENT_CAB.CD_FILIAL = ? ");
            sql.append("       AND V_EST_NF_ENT_CAB.NR_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdNrNota);

            rs = pstmt.executeQuery();

            while (rs.next()) {

                NotaCabecalho nc = new NotaCabecalho();

                nc.setCdEmp(rs.getInt("CD_EMP"));
                nc.setCdFilial(rs.getInt("CD_FILIAL"));
                nc.setCdNf(rs.getInt("CD_NF"));
                nc.setCdOrig(rs.getInt("CD_ORIG"));
                nc.setDtEnt(rs.getDate("DT_ENT"));
                nc.setNrNf(rs.getInt("NR_NF"));
                nc.setVlrNf(rs.getFloat("VLR_NF"));
                nc.setNmOrig(rs.getString("NM_ORIG"));

                ncs.add(nc);
            }

            if (ncs.size() <= 0) {
                throw new SQLException("Nenhum registro encontrado");
            }

            return ncs;

        } catch (SQLException ex) {
			String msg = "Nota fiscal %s de entrada não encontrada para filial %s";
            throw new RetornoException(String.format(msg, cdNrNota, cdFilial), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

	/**
	 * Retorna o valor limite de tolerância de diferença na entrada da empresa
	 *
	 * @param cdEmp código da empresa
	 * @return limite de tolerancia do valor.
	 * @throws RetornoException
	 */
	public BigDecimal getVlrTotalDifEntrada(int cdEmp) throws RetornoException {

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {

			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			// The ISNULL default covers a company row whose column is null; the Java fallback
			// below covers a missing company row.
			sql.append("SELECT ISNULL(VLR_TOL_DIF_ENT, 0.009) VLR_TOL_DIF_ENT ");
			sql.append("FROM   PRC_EMP ");
			sql.append("WHERE  CD_EMP = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdEmp);

			resultSet = pstmt.executeQuery();

			// The fallback is the exact three-digit value 0.009, the same value the ISNULL default
			// in the query gives.
			return (resultSet.next()) ? resultSet.getBigDecimal("VLR_TOL_DIF_ENT") : new BigDecimal("0.009");

		} catch (SQLException ex) {
			// Any SQL failure here is reported as a note-not-found message, whatever the actual
			// cause.
			throw new RetornoException("Nota fiscal não encontrada!", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	//TRIBUTAÇÃO AUTOMÁTICA -------------------------------------------------------------------------------------------
    private Tributacao getTributacaoFuncao(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, int gerarDareZFM) throws RetornoException {

        // Grouped lookup: passes a null origin and flagConsTribGrupo true, so getTributacaoCompl
        // calls UFD_EST_PROD_TRIB_UF. The result is marked tribForn, which makes the later generic
        // steps leave it alone.
        Tributacao tributacao = null;
        ParametroImposto tc = getTributacaoCompl(null, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, true, gerarDareZFM);

        if (tc != null) {
			
            tributacao = getTribucaoByTributacaoCompl(tc);
            if (tributacao != null) {
                tributacao.setTribForn(true);
            }
        }

        return tributacao;
    }

    /**
     * Supplier lookup keyed by codigoDestOrigem as CD_FORN. The result is marked tribForn so the
     * DARE and state/interstate steps do not replace it.
     */
    private Tributacao getTributacaoFornecedor(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Tributacao tributacao = null;
        ParametroImposto tc = getTributacaoCompl(EOrigemTributacao.FORNECEDOR_TRIB, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, flagConsTribGrupo, gerarDareZFM);

        if (tc != null) {
            tributacao = getTribucaoByTributacaoCompl(tc);
            if (tributacao != null) {
                tributacao.setTribForn(true);
            }
        }

        return tributacao;
    }

    /**
     * State lookup by branch; the result is not marked tribForn.
     */
    private Tributacao getTributacaoEstadual(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Tributacao tributacao = null;

        ParametroImposto tc = getTributacaoCompl(EOrigemTributacao.ESTADUAL, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, flagConsTribGrupo, gerarDareZFM);

        if (tc != null) {
            tributacao = getTribucaoByTributacaoCompl(tc);
        }

        return tributacao;
    }

    /**
     * Interstate lookup by branch and the tax person's UF; not marked tribForn.
     */
    private Tributacao getTributacaoInterestadual(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Tributacao tributacao = null;
        ParametroImposto tc = getTributacaoCompl(EOrigemTributacao.INTERESTADUAL, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, flagConsTribGrupo, gerarDareZFM);

        if (tc != null) {
            tributacao = getTribucaoByTributacaoCompl(tc);
        }

        return tributacao;
    }

    /**
     * Interstate DARE lookup by branch and UF; not marked tribForn, so a later state/interstate
     * step skips it only through its nonzero parameter tax code.
     */
    private Tributacao getTributacaoInterestadualDare(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Tributacao tributacao = null;

        ParametroImposto tc = getTributacaoCompl(EOrigemTributacao.INTERESTADUAL_DAR, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, flagConsTribGrupo, gerarDareZFM);
        if (tc != null) {
            tributacao = getTribucaoByTributacaoCompl(tc);
        }

        return tributacao;
    }

    /**
     * Columns the state table lacks are filled with constants, an empty UF and zeros for DARE,
     * retained and effective values, so the shared mapping finds every column it reads. The five
     * placeholders end with the branch code.
     */
    private StringBuilder getSqlEstadual(EOrigemTributacao ot) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CD_EMP, ");
        sql.append("       CD_FILIAL, ");
        sql.append("       CD_PROD, ");
        sql.append("       CD_TRIB, ");
        sql.append("       TP_MOV, ");
        sql.append("       TP_TRANSA, ");
        sql.append("       ISNULL(PERC_RED, 0) AS PERC_RED, ");
        sql.append("       TP_SUBS, ");
        sql.append("       ISNULL(VLR_PAUTA_IVA, 0) AS VLR_PAUTA_IVA, ");
        sql.append("       ISNULL(PERC_ICMS, 0) AS PERC_ICMS, ");
        sql.append("       TP_RED_BASE_IMP, ");
        sql.append("       ISNULL(PERC_ICMS_EST, 0) AS PERC_ICMS_EST, ");
        sql.append("       ISNULL(PERC_RED_SUBS_TRIB, 0) AS PERC_RED_SUBS_TRIB, ");
        sql.append("       ISNULL(PERC_RED_ESTORNO, 0) AS PERC_RED_ESTORNO, ");
        sql.append("       ISNULL(PERC_REPASSE, 0) AS PERC_REPASSE, ");
        sql.append("       '' AS UF, ");
        sql.append("       0 AS TP_GERACAO_DARE, ");
        sql.append("       0 AS VLR_BASE_RET, 0 AS VLR_ICMS_RET, 0 AS CD_PROC_FISCAL_REFERENCIADO, 0 AS ALIQ_EFET_ICMS, 0 AS PERC_EFET_RED_BASE_CALC, 0 AS VLR_EFET_BASE_ICMS, 0 AS VLR_EFET_ICMS, ");
        sql.append("       0 AS MODALI_BASE_ICMS_SUBST ");
        sql.append("FROM ").append(ot.getTabela()).append(" ");
        sql.append("WHERE  CD_EMP = ? ");
        sql.append("       AND CD_PROD = ? ");
        sql.append("       AND TP_MOV = ? ");
        sql.append("       AND TP_TRANSA = ? ");
        sql.append("       AND CD_FILIAL = ? ");

        return sql;
    }

    /**
     * Like the state query but reads the real UF column and adds a sixth placeholder matching it.
     */
    private StringBuilder getSqlInterestadual(EOrigemTributacao ot) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CD_EMP, ");
        sql.append("       CD_FILIAL, ");
        sql.append("       CD_PROD, ");
        sql.append("       CD_TRIB, ");
        sql.append("       TP_MOV, ");
        sql.append("       TP_TRANSA, ");
        sql.append("       ISNULL(PERC_RED, 0) AS PERC_RED, ");
        sql.append("       TP_SUBS, ");
        sql.append("       UF, ");
        sql.append("       ISNULL(VLR_PAUTA_IVA, 0) AS VLR_PAUTA_IVA, ");
        sql.append("       ISNULL(PERC_ICMS, 0) AS PERC_ICMS, ");
        sql.append("       TP_RED_BASE_IMP, ");
        sql.append("       ISNULL(PERC_ICMS_EST, 0) AS PERC_ICMS_EST, ");
        sql.append("       ISNULL(PERC_RED_SUBS_TRIB, 0) AS PERC_RED_SUBS_TRIB, ");
        sql.append("       ISNULL(PERC_RED_ESTORNO, 0) AS PERC_RED_ESTORNO, ");
        sql.append("       ISNULL(PERC_REPASSE, 0) AS PERC_REPASSE, ");
        sql.append("       0 AS TP_GERACAO_DARE, ");
        sql.append("       0 AS VLR_BASE_RET, 0 AS VLR_ICMS_RET, 0 AS CD_PROC_FISCAL_REFERENCIADO, 0 AS ALIQ_EFET_ICMS, 0 AS PERC_EFET_RED_BASE_CALC, 0 AS VLR_EFET_BASE_ICMS, 0 AS VLR_EFET_ICMS, ");
        sql.append("       0 AS MODALI_BASE_ICMS_SUBST ");
        sql.append("FROM ").append(ot.getTabela()).append(" ");
        sql.append("WHERE  CD_EMP = ? ");
        sql.append("       AND CD_PROD = ? ");
        sql.append("       AND TP_MOV = ? ");
        sql.append("       AND TP_TRANSA = ? ");
        sql.append("       AND CD_FILIAL = ? ");
        sql.append("       AND UF = ? ");

        return sql;
    }

    /**
     * Same shape as the interstate query but reads TP_GERACAO_DARE from the table, with null as 0.
     */
    private StringBuilder getSqlInterestadualDare(EOrigemTributacao ot) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CD_EMP, ");
        sql.append("       CD_FILIAL, ");
        sql.append("       CD_PROD, ");
        sql.append("       CD_TRIB, ");
        sql.append("       TP_MOV, ");
        sql.append("       TP_TRANSA, ");
        sql.append("       ISNULL(PERC_RED,0) AS PERC_RED, ");
        sql.append("       UF, ");
        sql.append("       TP_SUBS, ");
        sql.append("       ISNULL(VLR_PAUTA_IVA,0) AS VLR_PAUTA_IVA, ");
        sql.append("       ISNULL(PERC_ICMS,0) AS PERC_ICMS, ");
        sql.append("       TP_RED_BASE_IMP, ");
        sql.append("       ISNULL(PERC_ICMS_EST,0) AS PERC_ICMS_EST, ");
        sql.append("       ISNULL(PERC_RED_SUBS_TRIB,0) AS PERC_RED_SUBS_TRIB, ");
        sql.append("       ISNULL(TP_GERACAO_DARE,0) AS TP_GERACAO_DARE, ");
        sql.append("       ISNULL(PERC_RED_ESTORNO,0) AS PERC_RED_ESTORNO, ");
        sql.append("       ISNULL(PERC_REPASSE,0) AS PERC_REPASSE , ");
        sql.append("       0 AS VLR_BASE_RET, 0 AS VLR_ICMS_RET, 0 AS CD_PROC_FISCAL_REFERENCIADO, 0 AS ALIQ_EFET_ICMS, 0 AS PERC_EFET_RED_BASE_CALC, 0 AS VLR_EFET_BASE_ICMS, 0 AS VLR_EFET_ICMS, ");
        sql.append("       0 AS MODALI_BASE_ICMS_SUBST ");
        sql.append("FROM ").append(ot.getTabela()).append(" ");
        sql.append("WHERE  CD_EMP = ? ");
        sql.append("       AND CD_PROD = ? ");
        sql.append("       AND TP_MOV = ? ");
        sql.append("       AND TP_TRANSA = ? ");
        sql.append("       AND CD_FILIAL = ? ");
        sql.append("       AND UF = ? ");
        return sql;
    }

    /**
     * Filters by CD_FORN instead of CD_FILIAL and, unlike the other three forms, does not wrap
     * percentages in ISNULL, so a null column reaches the mapping as a null BigDecimal.
     */
    private StringBuilder getSqlFornecedorTrib(EOrigemTributacao ot) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CD_EMP, ");
        sql.append("       CD_PROD, ");
        sql.append("       CD_TRIB, ");
        sql.append("       TP_MOV, ");
        sql.append("       TP_TRANSA, ");
        sql.append("       PERC_RED, ");
        sql.append("       TP_SUBS, ");
        sql.append("       VLR_PAUTA_IVA, ");
        sql.append("       PERC_ICMS, ");
        sql.append("       TP_RED_BASE_IMP, ");
        sql.append("       PERC_ICMS_EST, ");
        sql.append("       PERC_RED_SUBS_TRIB, ");
        sql.append("       PERC_RED_ESTORNO, ");
        sql.append("       PERC_REPASSE , ");
        sql.append("       '' AS UF, ");
        sql.append("       0 AS TP_GERACAO_DARE , ");
        sql.append("       0 AS VLR_BASE_RET, 0 AS VLR_ICMS_RET, 0 AS CD_PROC_FISCAL_REFERENCIADO, 0 AS ALIQ_EFET_ICMS, 0 AS PERC_EFET_RED_BASE_CALC, 0 AS VLR_EFET_BASE_ICMS, 0 AS VLR_EFET_ICMS, ");
        sql.append("       0 AS MODALI_BASE_ICMS_SUBST ");
        sql.append("FROM ").append(ot.getTabela()).append(" ");
        sql.append("WHERE  CD_EMP = ? ");
        sql.append("       AND CD_PROD = ? ");
        sql.append("       AND TP_MOV = ? ");
        sql.append("       AND TP_TRANSA = ? ");
        sql.append("       AND CD_FORN = ? ");
        return sql;
    }

    /**
     * Loads counterpart and branch data into the note's people. On entries the branch is the
     * recipient and the counterpart the emitter; on exits it is the reverse. The counterpart comes
     * from the client, supplier or branch table according to DestOrig. An unknown DestOrig throws,
     * while an invalid counterpart is only recorded in RegistryErro.
     */
    public void setDadosPessoas(INotaTributacao pnf) throws RetornoException {
        MovimentoOperacao movimentoOperacao = pnf.getMovimentoOperacao();
        MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);
        // The reloaded movement replaces only the local variable; pnf keeps its own movement
        // instance.
        movimentoOperacao = operacaoDao.getMovimentoOperacaoByMovimentacao(movimentoOperacao.getCdMovOp(), true);
        Pessoa pessoaFilial;
        Pessoa pessoa;
        if (movimentoOperacao.getTpMovOpTransa() == 0) {//Entrada
            pessoaFilial = pnf.getDestinatario();
            pessoa = pnf.getEmitente();
        } else {//Saida
            pessoa = pnf.getDestinatario();
            pessoaFilial = pnf.getEmitente();
        }

        switch (movimentoOperacao.getDestOrig()) {
            case 0://Cliente

                setDestinatarioRemetenteCliente(pessoa);
                break;
            case 1://Fornecedor

                setDestinatarioRemetenteFornecedor(pessoa);
                break;
            case 2://Filial

                setDestinatarioRemetenteEmitenteFilial(pessoa);
                break;
            default:
                throw new RetornoException("Origem não reconhecida");
        }

        // The branch side is always loaded from PRC_FILIAL, after the counterpart.
        setDestinatarioRemetenteEmitenteFilial(pessoaFilial);
        if (null == pessoa || !pessoa.isPessoaValida()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Destinatário ou Remente [%s] não encontrado sem Razão social ou CPF/CNPJ ou Código de cidade não configurado\n");
            sb.append("Para o destino origem informado na movimentação [%s]");
            RegistryErro.setErrorForChave(pnf.getHashErro(), new Erro(ECatalogoError.MOV_DESTINATARIO_REMETENTE_NAO_ENCONTRADO, String.format(sb.toString(), pessoa.getCodigo(), movimentoOperacao)));
        }
    }

    /**
     * Obtem os dados do destinatário/Remetente do cliente
     */
    public void setDestinatarioRemetenteCliente(Pessoa pessoa) throws RetornoException {
        // Selects the column set setObjectDestinatarioRemetente reads, with constants where
        // clients have no data. The document number is stripped of ".", "-" and "/", so
        // "12.345/6-7" becomes "1234567".
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT LEFT(A.RZ_CLI, 60)   DEST_REMETE, ");
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '')    CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_CLI    ENDERECO, ");
            sql.append("       A.BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            sql.append("       A.COMPLEMENTO +' '+ A.PONTO_REF AS PONTO_REF, ");
            sql.append("       A.NUMERO AS NR_END, ");
            sql.append("       A.CD_CID, ");
            sql.append("       0 AS FLAG_VALIDA_NFE, ");
            sql.append("       1 AS FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       0 AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       0 AS IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       0 AS TP_SUBS_TRIB, ");
            sql.append("       ISNULL(PRECO_BASE_SUBS,0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(PERC_REDU_BASE_PMC,0) AS PERC_REDU_BASE_PMC, ");
            sql.append("       ISNULL(A.PERC_RED,0) AS PERC_RED, ");
            sql.append("       ISNULL(RED,0) AS RED, ");
            sql.append("       ISNULL(PERC_IPI_BASE_ICMS,0) AS PERC_IPI_BASE_ICMS, ");
            sql.append("       ISNULL(BASE_ICMS_DESC,0) AS BASE_ICMS_DESC, ");
            sql.append("       ISNULL(FLAG_MICRO_EMPRESA,0) AS FLAG_MICRO_EMPRESA, ");
            sql.append("       0 AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       ISNULL(CONS_FINAL,0) AS CONSUMIDOR_FINAL, ");
            sql.append("       0 AS CONV_PROD_ENT, ");
            sql.append("       0 AS BASE_IPI_DESC, ");
            sql.append("       ISNULL(ZONA_FRANCA_MANAUS,0) AS ZONA_FRANCA_MANAUS, ");
            sql.append("       0 AS SUBS_DESC, ");
            sql.append("       0 AS VLR_TAXA_BOLETA, ");
            // PRECO_BASE_SUBS is selected twice; a lookup by label returns the first column, the
            // ISNULL value.
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS FLAG_GERA_PAGAR_NFE, ");
            // The regime comes from a branch linked to the client through PRC_FILIAL_RC_CLI, or 0
            // without a link. With several linked branches the client row repeats, and only the
            // first row is read.
            sql.append("       COALESCE(D.REGIME_TRIBUTARIO, 0) AS REGIME_TRIBUTARIO, ");
            sql.append("       0 AS TIPO_PESSOA, ");
            sql.append("       0 AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, ");
            sql.append("       A.CD_COND_PGTO, ");
            sql.append("       0 AS FLAG_IGNORAR_GERA_FINAN, ");
            sql.append("       0 AS PERC_ICMS_SIMPLES, ");
            sql.append("       0 AS ALIQ_ICMS, ");
            sql.append("       ISNULL(A.EMAIL, '') AS EMAIL, ");
            sql.append("       0 AS FLAG_UTILIZA_TRIB_GERA_DAR, ");
            sql.append("       1 AS FLAG_BASE_IPI_VLR_LIQUIDO ");
            sql.append("FROM   RC_CLI A ");
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("       LEFT JOIN PRC_FILIAL_RC_CLI C ON A.CD_EMP = C.CD_EMP AND A.CD_CLI = C.CD_CLI ");
            sql.append("       LEFT JOIN PRC_FILIAL D ON C.CD_EMP = D.CD_EMP AND C.CD_FILIAL = D.CD_FILIAL ");
            sql.append("WHERE  A.CD_CLI = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pessoa.getCodigo());
            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, pessoa);

        } catch (SQLException ex) {
            throw new RetornoException("Destinatário/Remetente cliente não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Reads only the first row; with no row the person is left untouched, which the validity check
     * in setDadosPessoas then reports. Address fields, including UF, are filled only when the
     * person has no address yet, so an address already on the note is kept whole. Every other
     * field is always overwritten.
     */
    private void setObjectDestinatarioRemetente(ResultSet rs, Pessoa pessoa) throws SQLException {
        if (rs.next()) {
            pessoa.setRazaoSocial(rs.getString("DEST_REMETE"));
            pessoa.setCnpj(rs.getString("CNPJ"));
            pessoa.setInscEstadual(rs.getString("INSC_EST"));

            if (pessoa.getEndereco() == null || pessoa.getEndereco().trim().isEmpty()) {
                pessoa.setEndereco(rs.getString("ENDERECO"));
                pessoa.setBairro(rs.getString("BAIRRO"));
                pessoa.setCep(rs.getString("CEP"));
                pessoa.setCidade(rs.getString("DS_CID"));
                pessoa.setUf(rs.getString("UF"));
                pessoa.setComplemento(rs.getString("PONTO_REF"));
                pessoa.setNumero(rs.getString("NR_END"));
                pessoa.setCodigoCidade(rs.getInt("CD_CID"));
            }

            pessoa.setValidaNfe(rs.getInt("FLAG_VALIDA_NFE") == 1);
            pessoa.setIcmsSubstPagoAnterior(rs.getInt("FLAG_ICMS_SUBST_PAGO_ANTERIOR") == 1);
            pessoa.setFlagEntradaNFSemVincPedido(rs.getInt("FLAG_ENTRAR_NF_SEM_VINC_PEDIDO") == 1);
            pessoa.setIgnoraImpostoNfEnt(rs.getInt("IGNORA_IMPOSTO_NF_ENT") == 1);
            pessoa.setTpSubsTrib(rs.getInt("TP_SUBS_TRIB"));
            pessoa.setPrecoBaseSubs(rs.getInt("PRECO_BASE_SUBS"));
            pessoa.setPercReduBasePmc(rs.getBigDecimal("PERC_REDU_BASE_PMC"));
            pessoa.setPercRed(rs.getBigDecimal("PERC_RED"));
            pessoa.setRed(rs.getBigDecimal("RED"));
            pessoa.setPercIpiBaseIcms(rs.getBigDecimal("PERC_IPI_BASE_ICMS"));
            pessoa.setBaseIcmsDesc(rs.getBigDecimal("BASE_ICMS_DESC"));
            pessoa.setIgnorarIpiBaseSubst(rs.getInt("IGNORAR_IPI_BASE_SUBST") == 1);
            pessoa.setConsumidorFinal(rs.getInt("CONSUMIDOR_FINAL") == 1);
            pessoa.setBaseIpiDesc(rs.getBigDecimal("BASE_IPI_DESC"));
            pessoa.setSuframa(rs.getInt("ZONA_FRANCA_MANAUS") == 1);
            pessoa.setSubstNaoAbateDesconto(rs.getInt("SUBS_DESC") == 1);
            pessoa.setVlrTaxaBoleta(rs.getBigDecimal("VLR_TAXA_BOLETA"));
            pessoa.setFlagGeraPagarNfe(rs.getInt("FLAG_GERA_PAGAR_NFE") == 1);
            pessoa.setTipoPessoa(ETipoPessoa.fromCode(rs.getInt("TIPO_PESSOA")));
            pessoa.setRegimeTributario(ERegimeTributarioFilial.fromCode(rs.getInt("REGIME_TRIBUTARIO")));
            // The same PRECO_BASE_SUBS value feeds both the integer setter above and this enum
            // conversion.
            pessoa.setTipoPrecoBaseIcmsSubs(ETipoPrecoBaseIcmsSubstituicao.fromCode(rs.getInt("PRECO_BASE_SUBS")));
            pessoa.setFlagTipoGeracaoCustoIcmsCredito(rs.getInt("FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO"));
            pessoa.setCdCondPgto(rs.getInt("CD_COND_PGTO"));
            pessoa.setFlagIgnorarGeraFinan(rs.getInt("FLAG_IGNORAR_GERA_FINAN") == 1);
            pessoa.setMicroEmpresa(rs.getInt("FLAG_MICRO_EMPRESA") == 1);
            pessoa.setPercIcmsSimples(rs.getBigDecimal("PERC_ICMS_SIMPLES"));
            pessoa.setAliqIcms(rs.getBigDecimal("ALIQ_ICMS"));
            pessoa.setEmail(rs.getString("EMAIL"));
            pessoa.setFlagUtilizarTribGeraDar(rs.getInt("FLAG_UTILIZA_TRIB_GERA_DAR") == 1);
            pessoa.setFlagBaseIpiVlrLiquido(rs.getInt("FLAG_BASE_IPI_VLR_LIQUIDO") == 1);
        }
    }

    /**
     * Obtem os dados do destinatário/Remetente do fornecedor
     */
    public void setDestinatarioRemetenteFornecedor(Pessoa pessoa) throws RetornoException {
        // The supplier query reads real substitution, micro-company, IPI, boleto and financial
        // flags, and fixes TIPO_PESSOA at 1.
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT LEFT(A.RZ_FORN, 60)     DEST_REMETE, ");
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '')     CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_FORN    ENDERECO, ");
            sql.append("       A.BAIRRO_FORN BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            sql.append("       COMPLE_END AS PONTO_REF, ");
            sql.append("       NR_END_FORN AS NR_END, ");
            sql.append("       A.CD_CID, ");
            sql.append("       A.FLAG_VALIDA_NFE, ");
            sql.append("       A.FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       ISNULL(FLAG_ENTRAR_NF_SEM_VINC_PEDIDO,0) AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       0 as IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       TP_SUBS_TRIB, ");
            sql.append("       ISNULL(PRECO_BASE_SUBS,0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(PERC_REDU_BASE_PMC,0) AS PERC_REDU_BASE_PMC, ");
            sql.append("       ISNULL(PERC_RED,0) AS PERC_RED, ");
            sql.append("       ISNULL(RED,0) AS RED, ");
            sql.append("       ISNULL(PERC_IPI_BASE_ICMS,0) AS PERC_IPI_BASE_ICMS, ");
            sql.append("       ISNULL(BASE_ICMS_DESC,0) AS BASE_ICMS_DESC, ");
            sql.append("       ISNULL(FLAG_FORN_MICRO_EMPRESA,0) AS FLAG_MICRO_EMPRESA, ");
            sql.append("       ISNULL(IGNORAR_IPI_BASE_SUBST,0) AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       0 AS CONSUMIDOR_FINAL, ");
            sql.append("       0 AS CONV_PROD_ENT, ");
            sql.append("       ISNULL(BASE_IPI_DESC,0) AS BASE_IPI_DESC, ");
            sql.append("       0 AS ZONA_FRANCA_MANAUS, ");
            sql.append("       ISNULL(SUBS_DESC, 0) AS SUBS_DESC, ");
            sql.append("       ISNULL(VLR_TAXA_BOLETA, 0) AS VLR_TAXA_BOLETA, ");
            sql.append("       ISNULL(PRECO_BASE_SUBS, 0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(FLAG_GERA_PAGAR_NFE, 0) AS FLAG_GERA_PAGAR_NFE, ");
            sql.append("       0 AS REGIME_TRIBUTARIO, ");
            sql.append("       1 AS TIPO_PESSOA, ");
            sql.append("       0 AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, ");
            sql.append("       A.CD_COND_PGTO, ");
            sql.append("       ISNULL(A.FLAG_IGNORAR_GERA_FINAN, 0) AS FLAG_IGNORAR_GERA_FINAN, ");
            sql.append("       ISNULL(A.PERC_ICMS_SIMPLES, 0) AS PERC_ICMS_SIMPLES, ");
            sql.append("       0 AS ALIQ_ICMS, ");
            sql.append("       ISNULL(A.EMAIL, '') AS EMAIL, ");
            sql.append("       ISNULL(A.FLAG_UTILIZA_TRIB_GERA_DAR, 0) AS FLAG_UTILIZA_TRIB_GERA_DAR, ");
            sql.append("       FLAG_BASE_IPI_VLR_LIQUIDO ");
            sql.append("FROM   PG_FORN A ");
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("WHERE  A.CD_FORN = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pessoa.getCodigo());
            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, pessoa);

        } catch (SQLException ex) {
            throw new RetornoException("Destinatário/Remetente fornecedor não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * The branch query fixes TIPO_PESSOA at 2 and NR_END empty, and derives FLAG_MICRO_EMPRESA as
     * 1 when REGIME_TRIBUTARIO is 1 or 2.
     */
    public void setDestinatarioRemetenteEmitenteFilial(Pessoa pessoa) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            /*Destinatário começa aqui */

            sql.append("SELECT LEFT(A.RZ_FILIAL,60)                        DEST_REMETE, ");
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC, '.', ''), '-', ''), '/', '') CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_FILILAL                             ENDERECO, ");
            sql.append("       A.BAIRRO                                  BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            sql.append("       COMPLEMENTO AS PONTO_REF, ");
            sql.append("       '' AS NR_END, ");
            sql.append("       A.CD_CID, ");
            sql.append("       0 AS FLAG_VALIDA_NFE, ");
            sql.append("       1 AS FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       0 AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       0 AS TP_SUBS_TRIB, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS PERC_REDU_BASE_PMC, ");
            sql.append("       0 AS PERC_RED, ");
            sql.append("       0 AS RED, ");
            sql.append("       0 AS PERC_IPI_BASE_ICMS, ");
            sql.append("       0 AS BASE_ICMS_DESC, ");
            sql.append("       0 AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       0 AS CONSUMIDOR_FINAL, ");
            sql.append("       CONV_PROD_ENT, ");
            sql.append("       0 AS BASE_IPI_DESC, ");
            sql.append("       0 AS ZONA_FRANCA_MANAUS, ");
            sql.append("       0 AS SUBS_DESC, ");
            sql.append("       0 AS VLR_TAXA_BOLETA, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS FLAG_GERA_PAGAR_NFE, ");
            sql.append("       REGIME_TRIBUTARIO, ");
            sql.append("       2 AS TIPO_PESSOA, ");
            sql.append("       ISNULL(FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, 0) AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, ");
            sql.append("       0 AS CD_COND_PGTO, ");
            sql.append("       0 AS FLAG_IGNORAR_GERA_FINAN, ");
            sql.append("       CASE  WHEN REGIME_TRIBUTARIO >= 1 AND REGIME_TRIBUTARIO <= 2  THEN 1 ELSE 0 END AS FLAG_MICRO_EMPRESA, ");
            sql.append("       ISNULL(A.PERC_ICMS_SIMPLES_NACIONAL, 0) AS PERC_ICMS_SIMPLES, ");
            sql.append("       ISNULL(ALIQ_ICMS, 0) AS ALIQ_ICMS, ");
            sql.append("       ISNULL(A.EMAIL, '') AS EMAIL, ");
            sql.append("       0 AS FLAG_UTILIZA_TRIB_GERA_DAR, ");
            sql.append("       1 AS FLAG_BASE_IPI_VLR_LIQUIDO ");
            sql.append("FROM   PRC_FILIAL A ");
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("WHERE  A.CD_FILIAL = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pessoa.getCodigo());

            resultSet = pstmt.executeQuery();
            setObjectDestinatarioRemetente(resultSet, pessoa);

        } catch (SQLException ex) {
            throw new RetornoException("Destinatário/Remetente filial não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Full validation using the note's own error hash.
     */
    public void validarOperacao(NotaFiscal notaFiscal) throws RetornoException {
        this.validarOperacao(notaFiscal, false, notaFiscal.getHashErro());
    }

    /**
     * Lets the caller skip the missing-tax report by passing imposto true.
     */
    public void validarOperacao(NotaFiscal notaFiscal, boolean imposto) throws RetornoException {
        this.validarOperacao(notaFiscal, imposto, notaFiscal.getHashErro());
    }

    /**
     * Packs the note into DadoParaCFOP and runs getCFOP. The state registration and destination UF
     * always come from the recipient and the origin UF from the emitter, whatever the movement
     * direction. Errors are recorded under the given hash.
     */
    public void validarOperacao(INotaTributacao notaFiscal, boolean imposto, int hashErro) throws RetornoException {
        DadoParaCFOP dpcfop = new DadoParaCFOP();
        dpcfop.setCdfilial(notaFiscal.getCdFilial());
        dpcfop.setHashErro(hashErro);
        dpcfop.setInscEstatualOrigDest(notaFiscal.getDestinatario().getInscEstadual());
        dpcfop.setMovimentoOperacao(notaFiscal.getMovimentoOperacao());
        dpcfop.setProdutos(notaFiscal.getItens());
        dpcfop.setUfDestino(notaFiscal.getDestinatario().getUf());
        dpcfop.setUfOrigem(notaFiscal.getEmitente().getUf());

        this.getCFOP( dpcfop, imposto);
    }

    /**
     * Sets obs7 and obs8 from the first non-DIFAL standard observation for branch and series; with
     * no row the observations are left untouched.
     */
    public void getMessageSerieFilial(int cdFilial, int cdSerie, Observacoes o) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT GLB_OBS_NF_PAD.DS_OBS1, ");
            sql.append("       GLB_OBS_NF_PAD.DS_OBS2 ");
            sql.append("FROM   GLB_OBS_NF_PAD_CPL ");
            sql.append("       INNER JOIN GLB_OBS_NF_PAD ");
            sql.append("               ON GLB_OBS_NF_PAD_CPL.CD_OBS = GLB_OBS_NF_PAD.CD_OBS ");
            sql.append("WHERE  GLB_OBS_NF_PAD_CPL.CD_EMP = 1 ");
            sql.append("       AND GLB_OBS_NF_PAD_CPL.CD_FILIAL = ? ");
            sql.append("       AND GLB_OBS_NF_PAD.CD_SERIE = ? ");
            sql.append("       AND GLB_OBS_NF_PAD.FLAG_OBS_DIFAL = 0 ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdSerie);

            resultSet = pstmt.executeQuery();

            if (resultSet.next()) {
                o.setObs7(resultSet.getString("DS_OBS1"));
                o.setObs8(resultSet.getString("DS_OBS2"));
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Mensagem de série [%s] da filial [%s] não encontrado", cdSerie,  cdFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * ISNULL around the subquery guarantees one row, so next() is called without a check; 0 means
     * no release user was found.
     */
    public int getUsuarioLiberDivergencia(int cdEmp, int cdFilial,  int cdNf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ISNULL((SELECT TOP 1 CD_USU FROM EST_NF_SAI_LIBERACAO_ENTRADA WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?), 0) AS CD_USU");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdNf);

            resultSet = pstmt.executeQuery();
            resultSet.next();

            return resultSet.getInt("CD_USU");
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao validar liberação de entrada para a transferência [%s] da filial [%s]", cdNf, cdFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }


    /**
     * Returns the user of the latest release for the provisional control, taken as the highest
     * CD_CTR_LIBERACAO, or 0 when none exists.
     */
    public int getUsuarioLiberDivergencia(int cdCtr) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ISNULL((SELECT TOP 1 CD_USU FROM EST_NF_ENT_DANFE_PROVISORIO_LIBERACAO_ENTRADA WHERE CD_CTR = ? ORDER BY CD_CTR_LIBERACAO DESC), 0) AS CD_USU");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdCtr);

            resultSet = pstmt.executeQuery();
            resultSet.next();

            return resultSet.getInt("CD_USU");
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao validar liberação de entrada para o danfe [%s]", cdCtr), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Joins transfer lots to the lot catalog by lot number, ignoring case and accents. GROUP BY
     * collapses several catalog matches: MAX takes the highest code and dates, with 1900-01-01
     * standing for missing catalog dates. The item's own dates win; catalog dates are used only
     * when the item date is null.
     */
    public List<Lote> getLoteRessuprimento(int cdFilial, int cdRessup, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Lote> lotes = new ArrayList<>();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ITLOTE.CD_PROD, ");
            sql.append("       ITLOTE.NR_LOTE, ");
            sql.append("       ITLOTE.QTDE_PROD, ");
            sql.append("       ITLOTE.DT_FABR, ");
            sql.append("       ITLOTE.DT_VALID, ");
            // CD_LOTE is 0 when no catalog lot matches the number.
            sql.append("       MAX(ISNULL(CPLLOTE.CD_LOTE, 0))             AS CD_LOTE, ");
            sql.append("       MAX(ISNULL(CPLLOTE.DT_VALID, '01/01/1900')) AS DT_VALID_CPL, ");
            sql.append("       MAX(ISNULL(CPLLOTE.DT_FABR, '01/01/1900'))  AS DT_FABR_CPL ");
            sql.append("FROM   EST_PROD_TRANSF_IT_LOTE ITLOTE ");
            sql.append("       LEFT JOIN EST_PROD_CPL_LOTE CPLLOTE ");
            sql.append("              ON ITLOTE.CD_EMP = CPLLOTE.CD_EMP ");
            sql.append("                 AND ITLOTE.CD_FILIAL = CPLLOTE.CD_FILIAL ");
            sql.append("                 AND ITLOTE.CD_PROD = CPLLOTE.CD_PROD ");
            sql.append("                 AND ITLOTE.NR_LOTE COLLATE sql_latin1_general_cp1_ci_ai = ");
            sql.append("                     CPLLOTE.NR_LOTE COLLATE sql_latin1_general_cp1_ci_ai ");
            sql.append("WHERE  ITLOTE.CD_EMP = 1 ");
            sql.append("       AND ITLOTE.CD_FILIAL = ? ");
            sql.append("       AND ITLOTE.CD_CTR = ? ");
            sql.append("       AND ITLOTE.CD_PROD = ? ");
            sql.append("GROUP  BY ITLOTE.CD_PROD, ");
            sql.append("          ITLOTE.NR_LOTE, ");
            sql.append("          ITLOTE.QTDE_PROD, ");
            sql.append("          ITLOTE.DT_FABR, ");
            sql.append("          ITLOTE.DT_VALID ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdRessup);
            pstmt.setInt(3, cdProd);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Lote l = new Lote();
                l.setCodigoItem(cdProd);
                l.setCodigoLote(rs.getInt("CD_LOTE"));
                l.setFabricacaoLote(rs.getDate("DT_FABR"));
                if(rs.getDate("DT_FABR") == null)
                    l.setFabricacaoLote(rs.getDate("DT_FABR_CPL"));
                l.setValidadeLote(rs.getDate("DT_VALID"));
                if(rs.getDate("DT_VALID") == null)
                    l.setValidadeLote(rs.getDate("DT_VALID_CPL"));
                l.setNumeroLote(rs.getString("NR_LOTE"));
                // Quantity is read as an integer, so any fractional part is dropped.
                l.setQuantidade(rs.getInt("QTDE_PROD"));

                lotes.add(l);
            }

            return lotes;

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar a lote para o produto [%s] no ressuprimento Filial[%s] Ressup[%s] ", cdProd, cdFilial, cdRessup), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }


    @Override
    public Date getDateDB() {
        return super.getDateDB();
    }

    @Override
    public Date getDateDBTIME(int cdFilial) {
        return super.getDateDBTIME(cdFilial);
    }

    @Override
    public Date getDateDBTIME() {
        return super.getDateDBTIME();
    }

    /**
     * Joins by lot code rather than number and keeps only lots with positive quantity. Both date
     * columns come from the same catalog columns, so the fallback yields the same value, and with
     * no catalog row the dates, code and number are null.
     */
    public List<Lote> getLotePedido(int cdFilial, int cdPedido, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Lote> lotes = new ArrayList<>();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT CPLLOTE.CD_PROD, ");
            sql.append("       CPLLOTE.NR_LOTE, ");
            sql.append("       ITLOTE.QTDE_PROD, ");
            sql.append("       CPLLOTE.DT_FABR, ");
            sql.append("       CPLLOTE.DT_VALID, ");
            sql.append("       CPLLOTE.CD_LOTE, ");
            sql.append("       CPLLOTE.DT_VALID AS DT_VALID_CPL, ");
            sql.append("       CPLLOTE.DT_FABR  AS DT_FABR_CPL ");
            sql.append("FROM   EST_PED_VD_IT_EST_PROD_CPL_LOTE ITLOTE ");
            sql.append("       LEFT JOIN EST_PROD_CPL_LOTE CPLLOTE ");
            sql.append("              ON ITLOTE.CD_EMP = CPLLOTE.CD_EMP ");
            sql.append("                 AND ITLOTE.CD_FILIAL = CPLLOTE.CD_FILIAL ");
            sql.append("                 AND ITLOTE.CD_PROD = CPLLOTE.CD_PROD ");
            sql.append("                 AND ITLOTE.CD_LOTE = CPLLOTE.CD_LOTE ");
            sql.append("WHERE  ITLOTE.CD_EMP = 1 ");
            sql.append("       AND ITLOTE.CD_FILIAL = ? ");
            sql.append("       AND ITLOTE.CD_PED = ? ");
            sql.append("       AND ITLOTE.CD_PROD = ? ");
            sql.append("       AND ITLOTE.QTDE_PROD > 0 ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdPedido);
            pstmt.setInt(3, cdProd);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Lote l = new Lote();
                l.setCodigoItem(cdProd);
                l.setCodigoLote(rs.getInt("CD_LOTE"));
                l.setFabricacaoLote(rs.getDate("DT_FABR"));
                if(rs.getDate("DT_FABR") == null)
                    l.setFabricacaoLote(rs.getDate("DT_FABR_CPL"));
                l.setValidadeLote(rs.getDate("DT_VALID"));
                if(rs.getDate("DT_VALID") == null)
                    l.setValidadeLote(rs.getDate("DT_VALID_CPL"));
                l.setNumeroLote(rs.getString("NR_LOTE"));
                l.setQuantidade(rs.getInt("QTDE_PROD"));

                lotes.add(l);
            }

            return lotes;

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar a lote para o produto [%s] no ressuprimento Filial[%s] pedido[%s] ", cdProd, cdFilial, cdPedido), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Returns the lots tied to an exit note's product. The inner join drops lots without a catalog
     * row, and the lot code is not set on the returned objects.
     */
    public List<Lote> getLoteEstNfSai(long cdFilial, long cdNfSai, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Lote> lotes = new ArrayList<>();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_PROD_CPL_LOTE.CD_PROD, ");
            sql.append("       EST_PROD_CPL_LOTE.DT_FABR AS DT_FABRIC, ");
            sql.append("       EST_PROD_CPL_LOTE.DT_VALID, ");
            sql.append("       EST_PROD_CPL_LOTE.NR_LOTE, ");
            sql.append("       EST_NF_SAI_IT_EST_PROD_CPL_LOTE.QTDE_PROD ");
            sql.append("FROM   EST_NF_SAI_IT_EST_PROD_CPL_LOTE ");
            sql.append("       INNER JOIN EST_PROD_CPL_LOTE ");
            sql.append("               ON EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = EST_PROD_CPL_LOTE.CD_EMP ");
            sql.append("                  AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = EST_PROD_CPL_LOTE.CD_FILIAL ");
            sql.append("                  AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE = EST_PROD_CPL_LOTE.CD_LOTE ");
            sql.append("WHERE  EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = 1 ");
            sql.append("       AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = ? ");
            sql.append("       AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_NF = ?");
            sql.append("       AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_PROD = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setLong(1, cdFilial);
            pstmt.setLong(2, cdNfSai);
            pstmt.setInt(3, cdProd);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Lote l = new Lote();
                l.setCodigoItem(cdProd);
                l.setFabricacaoLote(rs.getDate("DT_FABRIC"));
                l.setValidadeLote(rs.getDate("DT_VALID"));
                l.setNumeroLote(rs.getString("NR_LOTE"));
                l.setQuantidade(rs.getInt("QTDE_PROD"));

                lotes.add(l);
            }

            return lotes;

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar a lote para o produto [%s] na Nota de Saída CD_NF[%s] na Filial[%s]  ", cdProd, cdNfSai, cdFilial), ex);

        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Returns true when INFORMA_LOTE_NFE has any row for the UF and product, false otherwise.
     */
    public boolean getLoteNT2021004(String uf, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * ");
            sql.append("FROM INFORMA_LOTE_NFE ");
            sql.append("WHERE  UF = ? ");
            sql.append("    AND CD_PROD = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, uf);
            pstmt.setInt(2, cdProd);

            rs = pstmt.executeQuery();
            if (!rs.next())
                return false;
            else
                return true;


        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar dados na INFORMA_LOTE_NFE para o produto [%s] na Filial[%s]  ", cdProd, uf), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Adds the first exit-note code and the first entry-note code linked to the order, each 0 when
     * absent, so any positive sum means a note exists. The note's notaSaida must be non-null.
     */
    public boolean existeNotaFiscal(NotaFiscal f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("   COALESCE(( SELECT TOP 1 CD_NF FROM EST_NF_SAI_PED_VD WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ?), 0) + ");
            sql.append("   COALESCE(( SELECT TOP 1 CD_NF FROM EST_NF_ENT_PED_VD WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ?), 0) AS EXISTE_NOTA");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getNotaSaida().getCdPed());
            pstmt.setInt(4, f.getCdEmp());
            pstmt.setInt(5, f.getCdFilial());
            pstmt.setInt(6, f.getNotaSaida().getCdPed());

            rs = pstmt.executeQuery();

            if (rs.next()) {
                return (rs.getInt("EXISTE_NOTA") > 0) ? true : false;
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível verificar pendência ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
        return false;
    }

    /**
     * Deletes every pendency row of the order; when no row exists nothing happens and no error is
     * raised.
     */
    public void removePendencia(NotaFiscal f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM EST_PED_VD_PENDENCIA WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getNotaSaida().getCdPed());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível remover pendência ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Returns true when EST_PROD_TRANSF_PED_VD has a row whose control equals the resupply code,
     * false otherwise.
     */
    public boolean existePreFatura(Faturamento f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("   COALESCE(( SELECT TOP 1 CD_CTR FROM EST_PROD_TRANSF_PED_VD WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ?), 0) AS EXISTE_PRE_FATURA");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getCdRessuprimento());

            rs = pstmt.executeQuery();

            if (rs.next()) {
                return (rs.getInt("EXISTE_PRE_FATURA") > 0) ? true : false;
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível verificar pendência ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
        return false;
    }

    /**
     * Deletes every transfer pendency row of the resupply; no row is not an error.
     */
    public void removePendenciaPreFatura(Faturamento f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM EST_PROD_TRANSF_PENDENCIA WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getCdRessuprimento());

            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível remover pendência ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * First reads the branch regime, defaulting to 0, and stores it on the note. It then prepares
     * one statement and reruns it per item with a tax, filling PIS/COFINS CST, rates, bases and
     * values from the first row. Items without a tax or without a row keep their values.
     */
    public void setPisCofins(NotaFiscal f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Integer regimeTributario = 0;
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            MovimentoOperacao mo = f.getMovimentoOperacao();
            Collection<NotaFiscalItem> notaFiscalItens = f.getNotaFiscalItens();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 COALESCE(REGIME_TRIBUTARIO, 0) AS REGIME_TRIBUTARIO FROM PRC_FILIAL WHERE CD_EMP = ? AND CD_FILIAL = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());

            rs = pstmt.executeQuery();

            if (rs.next()) {
                regimeTributario = rs.getInt("REGIME_TRIBUTARIO");
            }
            f.setRegimeTributario(regimeTributario);
            // Closes the first pair before the statement variable is reused; rs is cleared so the
            // finally block does not see the old cursor.
            super.fecharCursores(rs, pstmt);
            rs = null;

            sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT = ?;");
            sql.append("DECLARE @CD_FILIAL INT = ?;");
            sql.append("DECLARE @CD_MOV_OP INT = ?;");
            sql.append("DECLARE @CD_DEST_ORIG INT = ?;");
            sql.append("DECLARE @CD_PROD INT = ?;");
            sql.append("DECLARE @VLR_BASE_IMPOSTO MONEY = ?;");
            sql.append("DECLARE @CD_TRIB INT = ?;");

            sql.append("SELECT CD_CST_COFINS CST_COFINS, CD_CST_PIS CST_PIS, PERC_COFINS, PERC_PIS, VLR_BASE_COFINS,VLR_BASE_PIS, VLR_COFINS, VLR_PIS FROM EST_TRIB T ");
            sql.append("			OUTER APPLY UFD_MONTAR_CFOP(@CD_EMP,@CD_FILIAL,@CD_MOV_OP,CD_TRIB,@CD_DEST_ORIG,0,0,0)  A ");
            // Besides the seven DECLARE placeholders, this call holds three more: 8 is the regime,
            // 9 the credit-note code and 10 the ICMS value.
            sql.append("			OUTER APPLY UFD_EST_PROD_TRIB_PIS_COFINS(@CD_EMP,@CD_FILIAL,@CD_MOV_OP,@CD_PROD,CD_NT_OP,@VLR_BASE_IMPOSTO,?,?,0,?) B ");
            sql.append("WHERE T.CD_TRIB = @CD_TRIB;");

            pstmt = connection.prepareStatement(sql.toString());

            for (NotaFiscalItem nfi : notaFiscalItens) {

                Tributacao tributacao = nfi.getTributacao();
                if (tributacao != null) {
                    pstmt.setInt(1, f.getCdEmp());
                    pstmt.setInt(2, f.getCdFilial());
                    pstmt.setInt(3, mo.getCdMovOp());
                    pstmt.setInt(4, f.getDestinatario().getCodigo());
                    pstmt.setInt(5, nfi.getCdProd());
                    // Base: product total plus IPI, freight and other expenses, minus discount;
                    // 100.00 + 5.00 + 3.00 + 2.00 − 10.00 gives 100.00.
                    pstmt.setBigDecimal(6, nfi.getVlrTotalProd().add(nfi.getVlrIpi()).add(nfi.getVlrFreteIt()).add(nfi.getVlrOutrasDespesas()).subtract(nfi.getVlrDesc()));
                    pstmt.setInt(7, tributacao.getCdTrib());
                    pstmt.setInt(8, regimeTributario);
                    // Entries pass the credit note's code and zero ICMS and need
                    // getCreditoNotaFiscal non-null. Exits pass code 0 and the ICMS from the tax
                    // item when present, else the item's own ICMS.
                    if (f.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                        pstmt.setInt(9, f.getCreditoNotaFiscal().getCdNf());
                        pstmt.setBigDecimal(10, BigDecimal.ZERO);
                    } else {
                        pstmt.setInt(9, 0);
                        if (nfi.getImpostoItem() != null) {
                            pstmt.setBigDecimal(10, nfi.getImpostoItem().getVlrIcms());

                        } else {
                            pstmt.setBigDecimal(10, nfi.getVlrIcmsIt());

                        }
                    }

                    rs = pstmt.executeQuery();

                    if (rs.next()) {

                        nfi.setCstCofins(rs.getInt("CST_COFINS"));
                        nfi.setCstPis(rs.getInt("CST_PIS"));
                        nfi.setPercAliqCofins(rs.getBigDecimal("PERC_COFINS"));
                        nfi.setPercAliqPis(rs.getBigDecimal("PERC_PIS"));
                        nfi.setVlrBaseCofins(Round.round2(rs.getBigDecimal("VLR_BASE_COFINS")));
                        nfi.setVlrBasePis(Round.round2(rs.getBigDecimal("VLR_BASE_PIS")));
                        nfi.setVlrCofins(Round.round2(rs.getBigDecimal("VLR_COFINS")));
                        nfi.setVlrPis(Round.round2(rs.getBigDecimal("VLR_PIS")));

                        if ((rs.getInt("CST_PIS") + rs.getInt("CST_COFINS")) > 0) {
                            nfi.setPisCofinsRecalculado(2);
                        }

                        ParametroImposto paramImposto = tributacao.getParamImposto();

                        // Creates parameters when the tax has none, so the CSTs are always stored
                        // on the tax as well as the item.
                        if (paramImposto == null) {
                            paramImposto = new ParametroImposto();
                            tributacao.setParamImposto(paramImposto);
                        }

                        paramImposto.setCstPis(nfi.getCstPis());
                        paramImposto.setCstCofins(nfi.getCstCofins());
                    }
                }
            }

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adiquirir PIS COFINS ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

    }

    /**
     * Returns the stored element equal to the probe rather than the probe itself, so messages
     * print the full tax data. Returns null when absent.
     */
    private Tributacao getTributacaoForList(Collection<Tributacao> listTrib, Tributacao tributacao) {

        if (listTrib.contains(tributacao)) {
            for (Tributacao listTrib1 : listTrib) {
                if (listTrib1.equals(tributacao)) {
                    return listTrib1;
                }
            }
        }
        return null;
    }

    /**
     * Returns the two texts of the first DIFAL observation for branch, movement type and series.
     * The list is empty when none matches and may contain nulls.
     */
    public List<String> getObservacaoDifal(int cdFilial, int cdTpTransa, int cdSerie) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<String> obs = new ArrayList<>();
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT GLB_OBS_NF_PAD.DS_OBS1, ");
            sql.append("       GLB_OBS_NF_PAD.DS_OBS2 ");
            sql.append("FROM   GLB_OBS_NF_PAD ");
            sql.append("       INNER JOIN GLB_OBS_NF_PAD_CPL ");
            sql.append("               ON GLB_OBS_NF_PAD.CD_EMP = GLB_OBS_NF_PAD_CPL.CD_EMP ");
            sql.append("                  AND GLB_OBS_NF_PAD.CD_OBS = GLB_OBS_NF_PAD_CPL.CD_OBS ");
            sql.append("WHERE  GLB_OBS_NF_PAD.CD_EMP = 1 ");
            sql.append("       AND GLB_OBS_NF_PAD.FLAG_OBS_DIFAL = 1 ");
            sql.append("       AND GLB_OBS_NF_PAD_CPL.CD_FILIAL = ?");
            sql.append("       AND GLB_OBS_NF_PAD.TP_MOV = ? ");
            sql.append("       AND GLB_OBS_NF_PAD.CD_SERIE = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdTpTransa);
            pstmt.setInt(3, cdSerie);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                obs.add(rs.getString("DS_OBS1"));
                obs.add(rs.getString("DS_OBS2"));
            }

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível recuperar observação de Difal ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
        return obs;
    }

    /**
     * Returns the control code of the NF-SERVER row for this version, or 0 when absent. SQL errors
     * are printed and also give 0 instead of throwing.
     */
    public long isVersionRegistred(String version) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_CTR FROM PRC_SISTEMAS_CTR_VERSAO WHERE SISTEMA = 'NF-SERVER' AND VERSAO = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, version);
            rs = pstmt.executeQuery();
            return rs.next() ? rs.getLong("CD_CTR") : 0;

        } catch (SQLException ex) {
            System.out.println(String.format("Não foi possível recuperar controle de versão para [%s] [%s]", version, ex.getMessage()));
            return 0;
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Stamps the login time with the database clock; failures are only printed.
     */
    public void updateVersionRegistred(long cdCtr) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE PRC_SISTEMAS_CTR_VERSAO SET DT_HR_LOGIN = GETDATE() WHERE CD_CTR = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setLong(1, cdCtr);
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            System.out.println(String.format("Não foi possível alterar dados de controle da versão para [%s] [%s]", cdCtr, ex.getMessage()));
        } finally {
            super.fecharCursores(pstmt);
        }
    }

    /**
     * Takes the next code as MAX(CD_CTR) + 1, or 1 on an empty table, and inserts with user 1 and
     * the fixed machine and system names. Failures are only printed.
     */
    public void insertVersionRegistred(String ip, String version) throws RetornoException {
        PreparedStatement pstmt = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" DECLARE @CD_CTR INT ");
            sql.append(" SET @CD_CTR = (SELECT COALESCE((SELECT MAX(CD_CTR) + 1 FROM PRC_SISTEMAS_CTR_VERSAO), 1)) ");
            sql.append(" INSERT INTO PRC_SISTEMAS_CTR_VERSAO (CD_CTR, CD_USU, DT_HR_LOGIN, END_IP, MAQUINA, SISTEMA, VERSAO) ");
            sql.append(" VALUES(@CD_CTR, 1, GETDATE(), ?, 'SERVIDOR NF', 'NF-SERVER', ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, ip);
            pstmt.setString(2, version);
            pstmt.executeUpdate();

        } catch (SQLException ex) {
            System.out.println(String.format("Não foi possível inserir dados de controle da versão para [%s] [%s]", version, ex.getMessage()));
        } finally {
            super.fecharCursores(pstmt);
        }
    }

    /**
     * Método que inclui a mensagem do VALOR DO ICMS RETIDO referente a subs
     * tributária
     */
    public void incluirMensagemIcmsRetido(NotaFiscal nf, BigDecimal totalIcms, BigDecimal totalBase) {
        // Formats both totals to 2 places with HALF_EVEN, so 12.345 becomes 12.34. The message
        // goes into the first empty slot from obs1 to obs11, and is dropped when all are filled or
        // the note has no observations.
        Observacoes o = nf.getObservacoes();
        String msg = String.format("BASE DE CALCULO DO ICMS-ST RETIDO: R$ %s\nVALOR DO ICMS-ST RETIDO: R$ %s",
                Utils.formatoNR.format(totalBase.setScale(2, RoundingMode.HALF_EVEN)),
                Utils.formatoNR.format(totalIcms.setScale(2, RoundingMode.HALF_EVEN)));

        if (o != null) {
            if (o.getObs1() == null || o.getObs1().isEmpty()) {
                o.setObs1(msg);
            } else if (o.getObs2() == null || o.getObs2().isEmpty()) {
                o.setObs2(msg);
            } else if (o.getObs3() == null || o.getObs3().isEmpty()) {
                o.setObs3(msg);
            } else if (o.getObs4() == null || o.getObs4().isEmpty()) {
                o.setObs4(msg);
            } else if (o.getObs5() == null || o.getObs5().isEmpty()) {
                o.setObs5(msg);
            } else if (o.getObs6() == null || o.getObs6().isEmpty()) {
                o.setObs6(msg);
            } else if (o.getObs7() == null || o.getObs7().isEmpty()) {
                o.setObs7(msg);
            } else if (o.getObs8() == null || o.getObs8().isEmpty()) {
                o.setObs8(msg);
            } else if (o.getObs9() == null || o.getObs9().isEmpty()) {
                o.setObs9(msg);
            } else if (o.getObs10() == null || o.getObs10().isEmpty()) {
                o.setObs10(msg);
            } else if (o.getObs11() == null || o.getObs11().isEmpty()) {
                o.setObs11(msg);
            }
        }
    }

    //verifica se o produto pertence ao grupo de ICMS antecipado
    //e se o CST de destino difere do CST atual do item
    public boolean precisaConverterCST(NotaFiscal nf, NotaFiscalItem nfi) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {

            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT TOP(1) MOV.CD_TRIB_CST_DEST ");
            sql.append(" FROM EST_PROD_EST_TRIB_CONF_GRP VINC ");
            sql.append("   INNER JOIN EST_TRIB_CONF_GRP GRP ON GRP.CD_CTR = VINC.CD_CTR ");
            sql.append("   INNER JOIN EST_TRIB_CONF_GRP_CPL MOV ON MOV.CD_CTR = GRP.CD_CTR ");
            sql.append(" WHERE GRP.FLAG_ICMS_ANTECIPADO = 1 ");
            sql.append("   AND CD_TRIB_CST_DEST IS NOT NULL ");
            sql.append("   AND VINC.CD_PROD = ? ");
            sql.append("   AND MOV.UF = ? ");
            sql.append("   AND MOV.TP_MOV = ? ");
            sql.append("   AND MOV.CD_TRIB_CST = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfi.getCdProd());
            pstmt.setString(2, nf.getEmitente().getUf());
            pstmt.setInt(3, nf.getMovimentoOperacao().getTpMov());
            // The CST is the tax's CD_TRIB_FC without its first character: "010" binds as "10" and
            // parses to 10 for the comparison. A non-numeric remainder raises
            // NumberFormatException.
            pstmt.setString(4, nfi.getTributacao().getCdTribFc().substring(1));

            int cdTrib = Integer.parseInt(nfi.getTributacao().getCdTribFc().substring(1));

            rs = pstmt.executeQuery();

            if (rs.next()) {
                // True only when the group defines a destination CST that differs from the current
                // one; no row gives false below.
                return rs.getInt("CD_TRIB_CST_DEST") != cdTrib;
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível verificar se o item pertence ao grupo de ICMS Antecipado ", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

        return false;

    }

    /**
     * Applies the same filters as getCFOP's suffix query to a single entry tax. It takes the first
     * row only, returns null when none, and the pair carries the entry tax code.
     */
    private TribCFOP buscaCfopDevolucao(int cdTribEntrada, MovimentoOperacao mo, int cdTipoRamoAtividade, int tipoContribuite, ETipoClassificaoOrigemDestino tcod) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql;

            sql = new StringBuilder();
            sql.append("SELECT GLB_NT_OP_TRIB_PROD.CD_TRIB, GLB_NT_OP_PROD.NR_CFOP_PROD ");
            sql.append("FROM   GLB_NT_OP_PROD ");
            sql.append("       INNER JOIN GLB_NT_OP_TRIB_PROD ");
            sql.append("               ON GLB_NT_OP_PROD.CD_NT_OP_PROD = ");
            sql.append("                  GLB_NT_OP_TRIB_PROD.CD_NT_OP_PROD ");
            sql.append("WHERE  GLB_NT_OP_TRIB_PROD.CD_EMP = 1 ");
            sql.append("       AND GLB_NT_OP_TRIB_PROD.CD_TRIB = ? ");
            sql.append("       AND GLB_NT_OP_PROD.TP_MOV = ? ");
            sql.append("       AND GLB_NT_OP_PROD.TP_MOV_OP_TRANSA IN ( 2, ? ) ");
            sql.append("       AND GLB_NT_OP_PROD.STS = 0 ");
            sql.append("       AND GLB_NT_OP_PROD.TP_EMP IN( 2, ? ) ");
            sql.append("       AND GLB_NT_OP_PROD.TP_DEST_CONTRIBUINTE IN ( 2, ? ) ");
            sql.append("       AND GLB_NT_OP_PROD.ORIG_DEST IN ( 3, ? ) ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.clearParameters();
            pstmt.setInt(1, cdTribEntrada);
            pstmt.setInt(2, mo.getTpMov());
            pstmt.setInt(3, mo.getTpMovOpTransa());
            pstmt.setInt(4, cdTipoRamoAtividade);
            pstmt.setInt(5, tipoContribuite);
            pstmt.setInt(6, tcod.ordinal());
            rs = pstmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            return new TribCFOP(cdTribEntrada, rs.getInt("NR_CFOP_PROD"));

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível encontrar  NR_CFOP_PROD pelo CD_TRIB = " + cdTribEntrada, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

    }

    /**
     * Returns the MVA rate for the group control, the parameters' UF as destination and the given
     * operation rate, or 0 at scale 0 when no row matches.
     */
    public BigDecimal buscaNovoIva(ParametroImposto paramImposto, BigDecimal aliqIcms) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append(" SELECT TOP 1 ISNULL( B.ALIQ_MVA,0) PERC_IVA ");
            sql.append(" FROM EST_TRIB_ALIQ_MVA_EST_TRIB_CONF_GRP A ");
            sql.append("   INNER JOIN EST_TRIB_ALIQ_MVA_CPL B ON A.CD_EMP = B.CD_EMP ");
            sql.append("     AND A.CD_TBL_MVA = B.CD_TBL_MVA ");
            sql.append("   INNER JOIN EST_TRIB_OPER_MVA C ON ");
            sql.append("     B.CD_OPER_MVA = C.CD_OPER_MVA ");
            sql.append(" WHERE A.CD_CTR = ? ");
            sql.append("   AND UF_DEST = ? ");
            sql.append("   AND ALIQ_OPER = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, paramImposto.getCdCtr());
            pstmt.setString(2, paramImposto.getUf());
            pstmt.setBigDecimal(3, aliqIcms);

            resultSet = pstmt.executeQuery();

            return resultSet.next() ? resultSet.getBigDecimal("PERC_IVA") : new BigDecimal(0);

        } catch (SQLException ex) {
            throw new RetornoException("Não encontrado IVA para a Alíquota informada!", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Returns 1 when the product has DARE generation at the transfer destination, else 0. When
     * TP_MOV is not 10, the client is first replaced by its linked branch (0 if none). The entry
     * movement code then comes from that branch's configuration, under
     * CD_MOV_OP_TRANSF_FILIAIS_ENT for 10 and CD_MOV_OP_VENDA_GRP_ECON_ENT otherwise, with
     * non-numeric values as 0.
     */
    public Integer existeDareDestinoTransf(Integer cdEmp, Integer cdCli, Integer cdProd, Integer cdPessoaOrig, Integer cdTrib, Integer tpMov) throws RetornoException, SQLException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        // The connection is obtained outside the try, so a failure here propagates directly
        // instead of being wrapped by the catch below.
        Connection connection = this.conexao.getConexaoPrincipal();

        StringBuilder sql = new StringBuilder();

        try {

            sql.append(" DECLARE @CD_EMP INT ");
            sql.append(" DECLARE @CD_CLI INT ");
            sql.append(" DECLARE @CD_PROD INT ");
            sql.append(" DECLARE @CD_PESSOA_ORIG INT ");
            sql.append(" DECLARE @CD_TRIB INT ");
            sql.append(" DECLARE @TP_MOV INT ");
            sql.append(" DECLARE @CD_MOV_OP_ENT INT ");
            sql.append(" SET @CD_EMP = ? ");
            sql.append(" SET @CD_CLI = ? ");
            sql.append(" SET @CD_PROD = ? ");
            sql.append(" SET @CD_PESSOA_ORIG = ? ");
            sql.append(" SET @CD_TRIB = ? ");
            sql.append(" SET @TP_MOV = ? ");
            sql.append(" IF @TP_MOV <> 10 ");
            sql.append(" BEGIN ");
            sql.append(" \tSET @CD_CLI = COALESCE((SELECT TOP 1 CD_FILIAL FROM PRC_FILIAL_RC_CLI WHERE CD_EMP = @CD_EMP AND CD_CLI = @CD_CLI), 0) ");
            sql.append(" END ");
            sql.append(" IF @TP_MOV = 10 ");
            sql.append(" BEGIN ");
            sql.append(" \tSET @CD_MOV_OP_ENT = COALESCE((SELECT  ");
            sql.append(" \t\tCASE WHEN ISNUMERIC(VALOR) = 1 THEN ");
            sql.append(" \t\t\tCAST(VALOR AS INT) ");
            sql.append(" \t\tELSE ");
            sql.append(" \t\t\t0 ");
            sql.append(" \t\tEND ");
            sql.append("     FROM  ");
            sql.append(" \t\tPRC_FILIAL_CONFIG ");
            sql.append("     WHERE ");
            sql.append(" \t\tCD_EMP = @CD_EMP ");
            sql.append(" \t\tAND CD_CHAVE = 'CD_MOV_OP_TRANSF_FILIAIS_ENT' ");
            sql.append(" \t\tAND CD_FILIAL = @CD_CLI), 0) ");
            sql.append(" END ELSE ");
            sql.append(" BEGIN ");
            sql.append(" \tSET @CD_MOV_OP_ENT = COALESCE((SELECT  ");
            sql.append(" \t\tCASE WHEN ISNUMERIC(VALOR) = 1 THEN ");
            sql.append(" \t\t\tCAST(VALOR AS INT) ");
            sql.append(" \t\tELSE ");
            sql.append(" \t\t\t0 ");
            sql.append(" \t\tEND ");
            sql.append("     FROM  ");
            sql.append(" \t\tPRC_FILIAL_CONFIG ");
            sql.append("     WHERE ");
            sql.append(" \t\tCD_EMP = @CD_EMP ");
            sql.append(" \t\tAND CD_CHAVE = 'CD_MOV_OP_VENDA_GRP_ECON_ENT' ");
            sql.append(" \t\tAND CD_FILIAL = @CD_CLI), 0) ");
            sql.append(" END ");
            sql.append(" IF EXISTS ( ");
            sql.append(" \tSELECT ");
            sql.append(" \t\t* ");
            sql.append(" \tFROM ");
            sql.append(" \t\tV_EST_PROD_CPL_TRIB_INTER_DAR DAR ");
            sql.append(" \t\tINNER JOIN \tGLB_MOV_OP MOV ON ");
            sql.append(" \t\t\tDAR.TP_MOV = MOV.TP_MOV ");
            sql.append(" \t\tINNER JOIN V_GLB_PESSOA GLB_PESSOA ON ");
            sql.append(" \t\t\tDAR.CD_EMP = GLB_PESSOA.CD_EMP AND ");
            sql.append(" \t\t\tMOV.DEST_ORIG= GLB_PESSOA.DEST_ORIG ");
            sql.append(" \t\tINNER JOIN GLB_CID ON ");
            sql.append(" \t\t\tGLB_PESSOA.CD_CID = GLB_CID.CD_CID ");
            // Joined on 1 = 1, this table is restricted only by the CD_TRIB condition in the WHERE
            // clause.
            sql.append(" \t\tINNER JOIN EST_TRIB_DARE_GERACAO ON ");
            sql.append(" \t\t\t1 = 1 ");
            sql.append(" \tWHERE ");
            sql.append(" \t\tDAR.CD_EMP = @CD_EMP ");
            sql.append(" \t\tAND DAR.CD_FILIAL = @CD_CLI ");
            sql.append(" \t\tAND DAR.CD_PROD = @CD_PROD ");
            sql.append(" \t\tAND GLB_PESSOA.CD_PESSOA = @CD_PESSOA_ORIG ");
            sql.append(" \t\tAND EST_TRIB_DARE_GERACAO.CD_TRIB = @CD_TRIB ");
            sql.append(" \t\tAND MOV.CD_MOV_OP = @CD_MOV_OP_ENT ");
            sql.append(" \t\tAND MOV.TP_MOV_OP_TRANSA = 0 ");
            sql.append(" \t\tAND MOV.FLAG_GERA_DARE = 1 ");
            sql.append(" \t\tAND GLB_PESSOA.SUBS_TRIB = 1 ");
            sql.append(" \t\tAND GLB_PESSOA.TP_SUBS_TRIB = 1 ");
            sql.append(" \t\tAND DAR.TP_GERACAO_DARE <> 3 ");
            sql.append(" \t\tAND GLB_CID.UF COLLATE SQL_Latin1_General_CP1_CI_AS = DAR.UF COLLATE SQL_Latin1_General_CP1_CI_AS ");
            // The second arm matches products under anticipated ICMS with a destination CST,
            // without the DARE-movement and substitution checks of the first arm; a match in
            // either arm yields 1.
            sql.append(" \tUNION ");
            sql.append(" \tSELECT ");
            sql.append(" \t\t* ");
            sql.append(" \tFROM ");
            sql.append(" \t\tV_EST_PROD_CPL_TRIB_INTER_DAR DAR ");
            sql.append(" \t\tINNER JOIN \tGLB_MOV_OP MOV ON ");
            sql.append(" \t\t\tDAR.TP_MOV = MOV.TP_MOV\t ");
            sql.append(" \t\tINNER JOIN V_GLB_PESSOA GLB_PESSOA ON ");
            sql.append(" \t\t\tDAR.CD_EMP = GLB_PESSOA.CD_EMP AND ");
            sql.append(" \t\t\tMOV.DEST_ORIG= GLB_PESSOA.DEST_ORIG ");
            sql.append(" \t\tINNER JOIN GLB_CID ON ");
            sql.append(" \t\t\tGLB_PESSOA.CD_CID = GLB_CID.CD_CID ");
            sql.append(" \t\tINNER JOIN EST_TRIB_DARE_GERACAO ON ");
            sql.append(" \t\t\t1 = 1 ");
            sql.append(" \tWHERE ");
            sql.append(" \t\tDAR.CD_EMP = @CD_EMP ");
            sql.append(" \t\tAND DAR.CD_FILIAL = @CD_CLI ");
            sql.append(" \t\tAND DAR.CD_PROD = @CD_PROD ");
            sql.append(" \t\tAND GLB_PESSOA.CD_PESSOA = @CD_PESSOA_ORIG ");
            sql.append(" \t\tAND EST_TRIB_DARE_GERACAO.CD_TRIB = @CD_TRIB ");
            sql.append(" \t\tAND MOV.CD_MOV_OP = @CD_MOV_OP_ENT ");
            sql.append(" \t\tAND MOV.TP_MOV_OP_TRANSA = 0 ");
            sql.append(" \t\tAND DAR.FLAG_ICMS_ANTECIPADO = 1 ");
            sql.append(" \t\tAND DAR.CD_TRIB_CST_DEST >= 0) ");
            sql.append(" BEGIN ");
            sql.append(" \tSELECT 1 AS RESULT ");
            sql.append(" END ELSE ");
            sql.append(" BEGIN ");
            sql.append(" \tSELECT 0 AS RESULT");
            sql.append(" END ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdCli);
            pstmt.setInt(3, cdProd);
            pstmt.setInt(4, cdPessoaOrig);
            pstmt.setInt(5, cdTrib);
            pstmt.setInt(6, tpMov);

            resultSet = pstmt.executeQuery();

            if(resultSet.next())
                return resultSet.getInt("RESULT");
            else
                return 0;

        } catch (SQLException ex) {
                        throw new RetornoException("Erro ao consultar se o produto possui DARE no destino da transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    /**
     * Calls the cost-recalculation procedure for one entry note, passing fixed values for
     * parameters 3 to 8 and the note code last; nothing is read back.
     */
    public void doExecRecalcVlrCusto(int cdEmp, int cdFilial, long cdNF) throws RetornoException{

        CallableStatement pstmt = null;
        ResultSet rs = null;

        try {

            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql;

            sql = new StringBuilder();
            sql.append("{call P_EST_NF_ENT_IT_RECALCULO_CUSTO(?,?,?,?,?,?,?,?,?)}");

            pstmt = connection.prepareCall(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, 0);
            pstmt.setInt(4, 0);
            pstmt.setInt(5, 1);
            pstmt.setString(6, "");
            pstmt.setString(7, "");
            pstmt.setString(8, "");
            pstmt.setLong(9, cdNF);

            pstmt.execute();

        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("Erro ao executar procedure de recalculo de custo - P_EST_NF_ENT_IT_RECALCULO_CUSTO\n");
            sb.append("Filial %d : CdNF %d ");
            throw new RetornoException(String.format(sb.toString(), cdFilial, cdNF), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

    }

    /**
     * Returns the stored cost and ICMS values of one entry-note item, or null when no item row
     * matches.
     */
    public ValoresItem buscaCustoItem(int cdEmp, int cdFilial, int cdNf, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql;

            sql = new StringBuilder();

            sql.append("SELECT VLR_PRC_CUSTO");
            sql.append(", VLR_CUSTO_ANT_RECALC");
            sql.append(", VLR_DESC_FINAN");
            sql.append(", VLR_CUSTO_GER");
            sql.append(", VLR_CUSTO_SEM_ST");
            sql.append(", VLR_BASE_ICMS");
            sql.append(", VLR_ICMS_IT ");
            sql.append("FROM EST_NF_ENT_IT ");
            sql.append(" WHERE CD_EMP = ? ");
            sql.append("   and CD_FILIAL = ? ");
            sql.append("   and CD_NF = ? ");
            sql.append("   and CD_PROD = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.clearParameters();
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdNf);
            pstmt.setInt(4, cdProd);
            rs = pstmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            ValoresItem valores = new ValoresItem();

            valores.setVlrPrcCusto(rs.getBigDecimal("VLR_PRC_CUSTO"));
            valores.setVlrCustoAntRecalc(rs.getBigDecimal("VLR_CUSTO_ANT_RECALC"));
            valores.setVlrDescFinan(rs.getBigDecimal("VLR_DESC_FINAN"));
            valores.setVlrCustoGer(rs.getBigDecimal("VLR_CUSTO_GER"));
            valores.setVlrCustoSemSt(rs.getBigDecimal("VLR_CUSTO_SEM_ST"));
            valores.setVlrBaseIcms(rs.getBigDecimal("VLR_BASE_ICMS"));
            valores.setVlrIcmsIt(rs.getBigDecimal("VLR_ICMS_IT"));

            return valores;

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível encontrar os valores do item - CD_FILIAL: " + cdFilial + " - CD_NF: " + cdNf + " - CD_PROD: " + cdProd, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Reserves ICMS-ST credit through a procedure, passing the fixed value 2 as third argument. It
     * returns the protocol and the amount to deduct, or null when the procedure returns no row.
     * The protocol is what the cancel and confirm methods take.
     */
    public CreditoIcmsSt doReservaCreditoIcmsSt(int cdEmp, int cdFilial, int cdNf, int qtIt, int cdProd) throws RetornoException {
        CallableStatement pstmt = null;
        ResultSet rs = null;
        CreditoIcmsSt credIcmsSt = null;

        try {

            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql;

            sql = new StringBuilder();

            sql.append("{call P_RESERVA_CREDITO_ICMS_ST_PIS_COFINS(?,?,?,?,?,?)}");

            pstmt = connection.prepareCall(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, 2);
            pstmt.setInt(4, cdNf);
            pstmt.setInt(5, qtIt);
            pstmt.setInt(6, cdProd);

            rs = pstmt.executeQuery();

            if (!rs.next()) {
                return credIcmsSt;
            }

            credIcmsSt = new CreditoIcmsSt();
            credIcmsSt.setProtIcmsSt(rs.getLong("PROT_ICMS_ST"));
            credIcmsSt.setVlrDeduzir(rs.getBigDecimal("VLR_DEDUZIR"));

            return credIcmsSt;

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível reservar credito de Icms St do item - CD_FILIAL: " + cdFilial + " - CD_PED: " + cdNf + " - CD_PROD: " + cdProd, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Cancels a reservation by its protocol; the local credit object is never used.
     */
    public void doCancelaReservaCreditoIcmsSt(long protIcmsSt) throws RetornoException {
        CallableStatement pstmt = null;
        ResultSet rs = null;
        CreditoIcmsSt credIcmsSt = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql;
            sql = new StringBuilder();
            sql.append("{call P_CANCELA_RESERVA_CREDITO_ICMS_ST_PIS_COFINS(?)}");
            pstmt = connection.prepareCall(sql.toString());
            pstmt.setLong(1, protIcmsSt);
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível cancelar a reserva credito de Icms St - PROTOCOLO: " + protIcmsSt, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Confirms a reservation by its protocol; the local credit object is never used.
     */
    public void doConfirmaReservaCreditoIcmsSt(long protIcmsSt) throws RetornoException {
        CallableStatement pstmt = null;
        ResultSet rs = null;
        CreditoIcmsSt credIcmsSt = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql;
            sql = new StringBuilder();
            sql.append("{call P_CONFIRMACAO_CREDITO_ICMS_ST_PIS_COFINS(?)}");
            pstmt = connection.prepareCall(sql.toString());
            pstmt.setLong(1, protIcmsSt);
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível confirmar a reserva de credito de Icms St - PROTOCOLO: " + protIcmsSt, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Returns CD_BC of the branch without filtering by company. A missing branch raises
     * RetornoException directly; SQL errors are wrapped with a similar message.
     */
    public int buscarCdBcPorFilial(int cdFilial) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_BC FROM PRC_FILIAL WHERE CD_FILIAL = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            resultSet = pstmt.executeQuery();

            if(resultSet.next())
                return resultSet.getInt("CD_BC");
            else
                throw new RetornoException("Não foi possível encontrar o CD_BC da filial " + cdFilial);


        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível encontrar o o CD_BC da filial " + cdFilial, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
