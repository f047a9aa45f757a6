/*
 * Stand-ins (not part of the product) for objects that live in the SQL Server database, not in the
 * project: its stored procedures, table functions and the built-in ISNUMERIC, which H2 lacks. Each is
 * an H2 alias (db/substitutos-sqlserver.sql, applied by TsqlDataSource) with the parameters the DAOs
 * pass and the result columns they read. The procedures change nothing and UFD_MONTAR_CFOP finds
 * nothing. The two tax functions read the rules a user puts in their own tables (schema SUBSTITUTOS,
 * created by the same script): UFD_EST_PROD_TRIB_UF the group rule of EST_PROD_TRIB_UF, with the
 * amounts worked out from the item it is sent and the rule's rates; UFD_EST_PROD_TRIB_PIS_COFINS the
 * CSTs and rates of EST_PROD_TRIB_PIS_COFINS on the base it is sent. Each base is given only where
 * its rate is above 0; the amounts they have nothing to work from (retained ICMS, cost) are 0.
 */
package br.zenrotec.stubs.tsql;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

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

    private static final BigDecimal CEM = BigDecimal.valueOf(100);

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

    /**
     * UFD_EST_PROD_TRIB_UF(17 arguments): the rule of SUBSTITUTOS.EST_PROD_TRIB_UF for the company,
     * product and state (none: no row), TP_MOV and TP_TRANSA as asked, and the amounts of the item
     * (quantity x unit value less the discount %) at the rule's rates, as GerarImposto takes them:
     * ICMS base with freight when FLAG_FRETE_BASE_ICMS, reduced to PERC_RED % (0: none); on it the ICMS
     * of the operation (PERC_ICMS), its deferred part (PERC_DIFERIMENTO) and FECOP; FECOP ST on the ST base of TP_SUBS (0 MVA: with
     * IPI and freight, PERC_RED_SUBS_TRIB %, plus VLR_PAUTA_IVA %; 1 pauta per unit; 3 and 4 pauta
     * per unit at PERC_RED_SUBS_TRIB %; 2 none); PIS/COFINS on the base UtilDao.setPisCofins sends
     * (net value, IPI and freight); the effective ICMS (base less PERC_EFET_RED_BASE_CALC %); the
     * desonerated ICMS when ICMS_DESONERADO (full ICMS, less the reduced one when PERC_RED is set).
     */
    public static ResultSet ufdEstProdTribUf(Connection con, Integer cdEmp, Integer cdFilial, Integer cdMovOp, Integer cdDestOrig,
            Integer cdProd, Integer gerarDare, Integer tpMov, Integer tpMovOpTransa, BigDecimal qtIt, BigDecimal vlrIt,
            BigDecimal percDesc, BigDecimal percIpi, BigDecimal vlrFreteUnit, BigDecimal vlrOutros, Integer tipoOperacao,
            BigDecimal aliqIcmsEntrada, String uf) throws SQLException {
        SimpleResultSet rs = resultado(COLUNAS_TRIB_UF);
        if (soColunas(con)) {
            return rs;
        }
        Map<String, Object> v = new HashMap<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM SUBSTITUTOS.EST_PROD_TRIB_UF WHERE CD_EMP = ? AND CD_PROD = ? AND UF = ?")) {
            ps.setInt(1, cdEmp);
            ps.setInt(2, cdProd);
            ps.setString(3, uf);
            try (ResultSet regra = ps.executeQuery()) {
                if (!regra.next()) {
                    return rs;
                }
                ResultSetMetaData md = regra.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    v.put(md.getColumnName(i), regra.getObject(i));
                }
            }
        }
        v.put("TP_MOV", tpMov);
        v.put("TP_TRANSA", tpMovOpTransa);
        BigDecimal liquido = pct(qtIt.multiply(vlrIt), CEM.subtract(percDesc));
        BigDecimal frete = qtIt.multiply(vlrFreteUnit);
        BigDecimal comIpiFrete = liquido.add(pct(liquido, percIpi)).add(frete);
        BigDecimal red = ate100(d(v, "PERC_RED"));
        BigDecimal baseIcms = pct(((Integer) v.get("FLAG_FRETE_BASE_ICMS")) == 1 ? liquido.add(frete) : liquido, red);
        BigDecimal icmsOp = pct(baseIcms, d(v, "PERC_ICMS"));
        v.put("VLR_ICMS_OP", icmsOp);
        v.put("VLR_DIFERIMENTO", pct(icmsOp, d(v, "PERC_DIFERIMENTO")));
        valores(v, "VLR_BASE_FECOP", "VLR_FECOP", baseIcms, d(v, "PERC_ALIQ_FECOP"));
        BigDecimal redSt = ate100(d(v, "PERC_RED_SUBS_TRIB"));
        BigDecimal pauta = d(v, "VLR_PAUTA_IVA");
        BigDecimal baseSt;
        switch ((Integer) v.get("TP_SUBS")) {
            case 0:
                baseSt = pct(pct(comIpiFrete, redSt), CEM.add(pauta));
                break;
            case 1:
                baseSt = qtIt.multiply(pauta);
                break;
            case 3:
            case 4:
                baseSt = pct(qtIt.multiply(pauta), redSt);
                break;
            default:
                baseSt = BigDecimal.ZERO;
        }
        valores(v, "VLR_BASE_FECOP_SUBS", "VLR_FECOP_ST", baseSt, d(v, "PERC_ALIQ_FECOP_ST"));
        valores(v, "VLR_BASE_PIS", "VLR_PIS", comIpiFrete, d(v, "PERC_PIS"));
        valores(v, "VLR_BASE_COFINS", "VLR_COFINS", comIpiFrete, d(v, "PERC_COFINS"));
        valores(v, "VLR_EFET_BASE_ICMS", "VLR_EFET_ICMS", pct(liquido, CEM.subtract(d(v, "PERC_EFET_RED_BASE_CALC"))), d(v, "ALIQ_EFET_ICMS"));
        if (((Integer) v.get("ICMS_DESONERADO")) == 1) {
            BigDecimal cheio = pct(liquido, d(v, "PERC_ICMS"));
            v.put("VLR_ICMS_DESONERADO", d(v, "PERC_RED").signum() > 0 ? cheio.subtract(icmsOp) : cheio);
        }
        Object[] linha = new Object[COLUNAS_TRIB_UF.length];
        for (int i = 0; i < linha.length; i++) {
            String[] nt = COLUNAS_TRIB_UF[i].split(":");
            linha[i] = v.getOrDefault(nt[0], nt[1].equals("I") ? (Object) 0 : nt[1].equals("D") ? BigDecimal.ZERO : "");
        }
        rs.addRow(linha);
        return rs;
    }

    /** UFD_MONTAR_CFOP(emp, filial, movOp, trib, destOrig, 0, 0, 0): its columns are read by no caller. */
    public static ResultSet ufdMontarCfop(Integer cdEmp, Integer cdFilial, Integer cdMovOp, Integer cdTrib,
            Integer cdDestOrig, Integer p6, Integer p7, Integer p8) {
        return resultado("CFOP:I");
    }

    /**
     * UFD_EST_PROD_TRIB_PIS_COFINS(emp, filial, movOp, prod, ntOp, base, regime, cdNf, 0, icms): the
     * CSTs and rates of SUBSTITUTOS.EST_PROD_TRIB_PIS_COFINS for the company and product, PIS and
     * COFINS at those rates on the base it is sent; without a row, one row of zeros (no PIS/COFINS).
     */
    public static ResultSet ufdEstProdTribPisCofins(Connection con, Integer cdEmp, Integer cdFilial, Integer cdMovOp, Integer cdProd,
            Integer cdNtOp, BigDecimal vlrBase, Integer regime, Integer cdNf, Integer p9, BigDecimal vlrIcms) throws SQLException {
        SimpleResultSet rs = resultado(COLUNAS_PIS_COFINS);
        if (soColunas(con)) {
            return rs;
        }
        Map<String, Object> v = new HashMap<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT CD_CST_COFINS, CD_CST_PIS, PERC_COFINS, PERC_PIS FROM SUBSTITUTOS.EST_PROD_TRIB_PIS_COFINS WHERE CD_EMP = ? AND CD_PROD = ?")) {
            ps.setInt(1, cdEmp);
            ps.setInt(2, cdProd);
            try (ResultSet regra = ps.executeQuery()) {
                if (regra.next()) {
                    v.put("CD_CST_COFINS", regra.getInt(1));
                    v.put("CD_CST_PIS", regra.getInt(2));
                    v.put("PERC_COFINS", regra.getBigDecimal(3));
                    v.put("PERC_PIS", regra.getBigDecimal(4));
                }
            }
        }
        valores(v, "VLR_BASE_COFINS", "VLR_COFINS", vlrBase, d(v, "PERC_COFINS"));
        valores(v, "VLR_BASE_PIS", "VLR_PIS", vlrBase, d(v, "PERC_PIS"));
        rs.addRow(v.getOrDefault("CD_CST_COFINS", 0), v.getOrDefault("CD_CST_PIS", 0), d(v, "PERC_COFINS"), d(v, "PERC_PIS"),
                v.get("VLR_BASE_COFINS"), v.get("VLR_BASE_PIS"), v.get("VLR_COFINS"), v.get("VLR_PIS"));
        return rs;
    }

    /** valor x perc / 100, at the scale of the result columns (4). */
    private static BigDecimal pct(BigDecimal valor, BigDecimal perc) {
        return valor.multiply(perc).movePointLeft(2).setScale(4, RoundingMode.HALF_EVEN);
    }

    /** A reduction kept as the % of the base that stays: 0 means none (100). */
    private static BigDecimal ate100(BigDecimal perc) {
        return perc.signum() > 0 ? perc : CEM;
    }

    /** The rate or amount of the row, 0 when it has none. */
    private static BigDecimal d(Map<String, Object> v, String coluna) {
        Object o = v.get(coluna);
        return o == null ? BigDecimal.ZERO : (BigDecimal) o;
    }

    /** Base and value of a tax at the rate: both 0 without a rate. */
    private static void valores(Map<String, Object> v, String colBase, String colValor, BigDecimal base, BigDecimal perc) {
        v.put(colBase, perc.signum() > 0 ? base.setScale(4, RoundingMode.HALF_EVEN) : BigDecimal.ZERO);
        v.put(colValor, pct(base, perc));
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
