package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoClassificaoOrigemDestino;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.CreditoIcmsSt;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.TribCFOP;
import br.zenrotec.nfe.entidades.notasfiscais.ValoresItem;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds direct JDBC access for tax and cost lookups and procedure calls on the main connection.
 * Every method closes its cursors in finally and wraps SQLException in RetornoException.
 */
public class UtilDao extends ObjetoDAO {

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
            // Each "IN ( 2, ? )" and "IN ( 3, ? )" pair also accepts rows holding that fixed
            // value, so such rows match whatever is bound to the placeholder.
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
            // ORIG_DEST is matched against the enum constant's position in its declaration, not
            // its name, so reordering or inserting constants in ETipoClassificaoOrigemDestino
            // changes which rows this query finds.
            pstmt.setInt(6, tcod.ordinal());
            rs = pstmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            // With no ORDER BY, only the first row the server returns is used when several match.
            // The returned code is the input cdTribEntrada, which equals CD_TRIB because of the
            // filter.
            return new TribCFOP(cdTribEntrada, rs.getInt("NR_CFOP_PROD"));

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível encontrar  NR_CFOP_PROD pelo CD_TRIB = " + cdTribEntrada, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

    }

    public BigDecimal buscaNovoIva(ParametroImposto paramImposto, BigDecimal aliqIcms) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {

            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            // ISNULL turns a null MVA into 0, and a missing row also returns 0, so a caller cannot
            // tell "no rate configured" from "rate of zero".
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
            // The ICMS rate must equal ALIQ_OPER exactly for a row to match.
            pstmt.setBigDecimal(3, aliqIcms);

            resultSet = pstmt.executeQuery();

            // TOP 1 without ORDER BY reads one matching row and does not fix which one.
            return resultSet.next() ? resultSet.getBigDecimal("PERC_IVA") : new BigDecimal(0);

        } catch (SQLException ex) {
            throw new RetornoException("Não encontrado IVA para a Alíquota informada!", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    public Integer existeDareDestinoTransf(Integer cdEmp, Integer cdCli, Integer cdProd, Integer cdPessoaOrig, Integer cdTrib, Integer tpMov) throws RetornoException, SQLException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        Connection connection = this.conexao.getConexaoPrincipal();

        StringBuilder sql = new StringBuilder();

        try {

            // This is one T-SQL batch. The six placeholders are the SET statements below, so they
            // are bound in the order EMP, CLI, PROD, PESSOA_ORIG, TRIB, TP_MOV.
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
            // For any movement type other than 10, @CD_CLI is replaced by the first filial linked
            // to that client, or 0 when none is linked. For type 10, the given code is already
            // used as the filial.
            sql.append(" IF @TP_MOV <> 10 ");
            sql.append(" BEGIN ");
            sql.append(" \tSET @CD_CLI = COALESCE((SELECT TOP 1 CD_FILIAL FROM PRC_FILIAL_RC_CLI WHERE CD_EMP = @CD_EMP AND CD_CLI = @CD_CLI), 0) ");
            sql.append(" END ");
            sql.append(" IF @TP_MOV = 10 ");
            sql.append(" BEGIN ");
            // The config key depends on the movement type. A missing config row or a non-numeric
            // VALOR both give 0, and MOV.CD_MOV_OP is then compared with 0.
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
            // The two branches differ only in their extra conditions. The first requires movement
            // DARE generation, the person's ST flags, a DARE type other than 3 and a matching UF.
            // The second requires the anticipated-ICMS flag and a destination CST of at least 0. A
            // match in either gives 1.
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
            // Joining on 1 = 1 pairs every row with every EST_TRIB_DARE_GERACAO row, which only
            // the CD_TRIB condition below narrows.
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
            // Both sides are forced to one case-insensitive collation, so the UF comparison does
            // not depend on each column's own collation.
            sql.append(" \t\tAND GLB_CID.UF COLLATE SQL_Latin1_General_CP1_CI_AS = DAR.UF COLLATE SQL_Latin1_General_CP1_CI_AS ");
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
            // The Integer arguments are unboxed here, so a null argument throws
            // NullPointerException before the query runs.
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
     * Runs the cost recalculation procedure for one entry invoice of a filial. The other arguments
     * are fixed values and empty strings.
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
            // cdFilial fills the first %d and cdNF the second. Both are integer types, so the
            // format does not fail.
            throw new RetornoException(String.format(sb.toString(), cdFilial, cdNF), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }

    }

    /**
     * Returns the stored values of one entry invoice item, or null when the item does not exist.
     * Any column that is SQL NULL comes back as a null BigDecimal.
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
     * Reserves an ICMS ST credit for the item and returns its protocol and the amount to deduct,
     * or null when the procedure returns no row. The protocol is what the cancel and confirm
     * methods below expect.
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

            // executeQuery requires the procedure to return a result set, and only its first row
            // is read.
            rs = pstmt.executeQuery();

            if (!rs.next()) {
                return credIcmsSt;
            }

            credIcmsSt = new CreditoIcmsSt();
            // getLong returns 0 for a SQL NULL protocol.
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
     * Cancels a reservation made by doReservaCreditoIcmsSt, identified by its protocol.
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
     * Confirms a reservation made by doReservaCreditoIcmsSt, identified by its protocol.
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
     * Unlike the other lookups, an unknown filial raises an error instead of returning a default.
     * The query does not filter by CD_EMP, and only the first row is read.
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
