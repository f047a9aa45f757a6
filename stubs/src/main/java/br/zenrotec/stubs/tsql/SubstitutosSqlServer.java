/*
 * Stand-ins (not part of the product) for objects that live in the SQL Server database, not in the
 * project: its stored procedures, table functions and the built-in ISNUMERIC, which H2 lacks. Each is
 * an H2 alias (db/substitutos-sqlserver.sql, applied by TsqlDataSource) with the parameters the DAOs
 * pass and the result columns they read. They hold no tax or cost rule: the procedures change
 * nothing, the table functions find nothing, except UFD_EST_PROD_TRIB_PIS_COFINS, whose one row of
 * zeros (no PIS/COFINS) UtilDao.setPisCofins needs to run.
 */
package br.zenrotec.stubs.tsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public final class SubstitutosSqlServer {

    private SubstitutosSqlServer() {
    }

    /** The columns UtilDao.getTributacaoCompl reads from UFD_EST_PROD_TRIB_UF. */
    private static final String[] COLUNAS_TRIB_UF = {
        "CD_EMP:I", "CD_PROD:I", "CD_TRIB:I", "UF:S", "TP_GERACAO_DARE:I", "TP_MOV:I", "TP_TRANSA:I", "PERC_RED:D",
        "TP_SUBS:I", "VLR_PAUTA_IVA:D", "PERC_ICMS:D", "TP_RED_BASE_IMP:I", "PERC_ICMS_EST:D", "PERC_RED_SUBS_TRIB:D",
        "PERC_RED_ESTORNO:D", "PERC_REPASSE:D", "MODALI_BASE_ICMS_SUBST:I", "VLR_BASE_RET:D", "VLR_ICMS_RET:D",
        "CD_PROC_FISCAL_REFERENCIADO:I", "ALIQ_EFET_ICMS:D", "PERC_EFET_RED_BASE_CALC:D", "VLR_EFET_BASE_ICMS:D",
        "VLR_EFET_ICMS:D", "FLAG_FRETE_BASE_ICMS:I", "PERC_ALIQ_FECOP:D", "VLR_BASE_FECOP:D", "VLR_BASE_FECOP_SUBS:D",
        "VLR_BASE_FECOP_RET:D", "VLR_FECOP:D", "VLR_FECOP_ST:D", "VLR_FECOP_RET:D", "GERAR_DAR:I",
        "PERC_ICMS_DESTINO_DIFAL:D", "PERC_ICMS_ORIGEM_DIFAL:D", "GERAR_DIFAL:I", "VLR_ICMS_SUBS_GARANTIR:D",
        "CST_COFINS:I", "CST_PIS:I", "PERC_COFINS:D", "PERC_PIS:D", "VLR_BASE_COFINS:D", "VLR_BASE_PIS:D",
        "VLR_COFINS:D", "VLR_PIS:D", "ICMS_DESONERADO:I", "VLR_ICMS_DESONERADO:D", "MOTIVO_DESONERADO_ICMS:I",
        "CD_BENEF:S", "CD_BENEF_RED:S", "FLAG_VLR_ICMS_DESONERADO_DESCONTO:I", "FLAG_ICMS_ANTECIPADO:I",
        "CD_TRIB_CST_ORIGINAL:I", "CD_CTR:I", "CD_TBL_MVA:I", "OBS_GRUPO_TRIB_NF:S", "GERAR_DARE_FECOP_ST:I",
        "TP_SUBS_TRIB_FECOP_ST:I", "VLR_CUSTO:D", "VLR_ICMS_OP:D", "VLR_ICMS_SUBSTITUTO:D", "PERC_ALIQ_FECOP_ST:D",
        "PERC_DIFERIMENTO:D", "VLR_DIFERIMENTO:D"};

    /** The columns UtilDao.setPisCofins reads from UFD_EST_PROD_TRIB_PIS_COFINS. */
    private static final String[] COLUNAS_PIS_COFINS = {
        "CD_CST_COFINS:I", "CD_CST_PIS:I", "PERC_COFINS:D", "PERC_PIS:D", "VLR_BASE_COFINS:D", "VLR_BASE_PIS:D",
        "VLR_COFINS:D", "VLR_PIS:D"};

    private static SimpleResultSet resultado(String... colunas) {
        SimpleResultSet rs = new SimpleResultSet();
        for (String c : colunas) {
            String[] nt = c.split(":");
            switch (nt[1]) {
                case "I":
                    rs.addColumn(nt[0], Types.INTEGER, 10, 0);
                    break;
                case "L":
                    rs.addColumn(nt[0], Types.BIGINT, 19, 0);
                    break;
                case "D":
                    rs.addColumn(nt[0], Types.DECIMAL, 19, 4);
                    break;
                default:
                    rs.addColumn(nt[0], Types.VARCHAR, 255, 0);
            }
        }
        return rs;
    }

    /** H2 first calls a table function only to learn its columns. */
    private static boolean soColunas(Connection con) throws SQLException {
        return con.getMetaData().getURL().equals("jdbc:columnlist:connection");
    }

    /** P_EST_NF_ENT_IT_RECALCULO_CUSTO(emp, filial, 0, 0, 1, '', '', '', cdNf): no recalculation. */
    public static void recalculoCusto(Integer cdEmp, Integer cdFilial, Integer p3, Integer p4, Integer p5, String p6,
            String p7, String p8, Long cdNf) {
        // the entry items keep the cost the note-writing path stored
    }

    /** P_RESERVA_CREDITO_ICMS_ST_PIS_COFINS(emp, filial, 2, cdNf, qt, cdProd): no credit to reserve. */
    public static ResultSet reservaCreditoIcmsSt(Integer cdEmp, Integer cdFilial, Integer tipo, Integer cdNf,
            Integer qtIt, Integer cdProd) {
        return resultado("PROT_ICMS_ST:L", "VLR_DEDUZIR:D");
    }

    /** P_CANCELA_RESERVA_CREDITO_ICMS_ST_PIS_COFINS(protocol): nothing reserved, nothing to cancel. */
    public static void cancelaReservaCreditoIcmsSt(Long protocolo) {
        // no reservation is ever made
    }

    /** P_CONFIRMACAO_CREDITO_ICMS_ST_PIS_COFINS(protocol): nothing reserved, nothing to confirm. */
    public static void confirmaReservaCreditoIcmsSt(Long protocolo) {
        // no reservation is ever made
    }

    /** UFD_EST_PROD_TRIB_UF(17 arguments): no group tax rule found. */
    public static ResultSet ufdEstProdTribUf(Integer cdEmp, Integer cdFilial, Integer cdMovOp, Integer cdDestOrig,
            Integer cdProd, Integer gerarDare, Integer tpMov, Integer tpMovOpTransa, BigDecimal qtIt, BigDecimal vlrIt,
            BigDecimal percDesc, BigDecimal percIpi, BigDecimal vlrFreteUnit, BigDecimal vlrOutros, Integer tipoOperacao,
            BigDecimal aliqIcmsEntrada, String uf) {
        return resultado(COLUNAS_TRIB_UF);
    }

    /** UFD_MONTAR_CFOP(emp, filial, movOp, trib, destOrig, 0, 0, 0): its columns are read by no caller. */
    public static ResultSet ufdMontarCfop(Integer cdEmp, Integer cdFilial, Integer cdMovOp, Integer cdTrib,
            Integer cdDestOrig, Integer p6, Integer p7, Integer p8) {
        return resultado("CFOP:I");
    }

    /**
     * UFD_EST_PROD_TRIB_PIS_COFINS(emp, filial, movOp, prod, ntOp, base, regime, cdNf, 0, icms): one
     * row without PIS/COFINS (CSTs 0, rates, bases and values 0).
     */
    public static ResultSet ufdEstProdTribPisCofins(Connection con, Integer cdEmp, Integer cdFilial, Integer cdMovOp, Integer cdProd,
            Integer cdNtOp, BigDecimal vlrBase, Integer regime, Integer cdNf, Integer p9, BigDecimal vlrIcms) throws SQLException {
        SimpleResultSet rs = resultado(COLUNAS_PIS_COFINS);
        if (!soColunas(con)) {
            rs.addRow(0, 0, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
        }
        return rs;
    }

    /** ISNUMERIC(x): 1 when x is a number or a text that reads as one, else 0. */
    public static int isNumeric(String valor) {
        if (valor == null || valor.trim().isEmpty()) {
            return 0;
        }
        try {
            new BigDecimal(valor.trim());
            return 1;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
