package com.zenrotec.nf.server;

import br.zenrotec.core.exececao.RetornoException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * geraImpostoNotaSaida on the H2 replacement database. The group tax rules
 * (FLAG_CONS_TRIB_GRUPO) come from the SQL Server table function UFD_EST_PROD_TRIB_UF; here a
 * stand-in reads them from a test table and records what it was asked. On H2 the job ends at the
 * DAR insert, a T-SQL batch (DarDao.addDare, issue 13): once that runs, this test must instead
 * find the DAR rows (DIFAL 1000.00 x (18 % - 12 %) = 60.00, FECOP 20.00).
 */
public class GeraIcmsSRVServiceImplTest {

    /** The rule columns UtilDao.getTributacaoCompl reads from the table function, all numeric. */
    private static final String[] COLUNAS_REGRA = {"TP_GERACAO_DARE", "TP_MOV", "TP_TRANSA", "PERC_RED", "TP_SUBS",
            "VLR_PAUTA_IVA", "PERC_ICMS", "TP_RED_BASE_IMP", "PERC_ICMS_EST", "PERC_RED_SUBS_TRIB", "PERC_RED_ESTORNO",
            "PERC_REPASSE", "MODALI_BASE_ICMS_SUBST", "VLR_BASE_RET", "VLR_ICMS_RET", "CD_PROC_FISCAL_REFERENCIADO",
            "ALIQ_EFET_ICMS", "PERC_EFET_RED_BASE_CALC", "VLR_EFET_BASE_ICMS", "VLR_EFET_ICMS", "FLAG_FRETE_BASE_ICMS",
            "PERC_ALIQ_FECOP", "VLR_BASE_FECOP", "VLR_BASE_FECOP_SUBS", "VLR_BASE_FECOP_RET", "VLR_FECOP", "VLR_FECOP_ST",
            "VLR_FECOP_RET", "GERAR_DAR", "PERC_ICMS_DESTINO_DIFAL", "PERC_ICMS_ORIGEM_DIFAL", "GERAR_DIFAL",
            "VLR_ICMS_SUBS_GARANTIR", "CST_COFINS", "CST_PIS", "PERC_COFINS", "PERC_PIS", "VLR_BASE_COFINS",
            "VLR_BASE_PIS", "VLR_COFINS", "VLR_PIS", "ICMS_DESONERADO", "FLAG_ICMS_ANTECIPADO", "CD_TRIB_CST_ORIGINAL",
            "CD_CTR", "CD_TBL_MVA", "GERAR_DARE_FECOP_ST", "TP_SUBS_TRIB_FECOP_ST", "VLR_CUSTO", "VLR_ICMS_OP",
            "VLR_ICMS_SUBSTITUTO", "PERC_ALIQ_FECOP_ST", "PERC_DIFERIMENTO", "VLR_DIFERIMENTO"};

    /** "product:UF" of each call of the stand-in. */
    private static final List<String> REGRAS_PEDIDAS = new ArrayList<>();

    private ServerTestSupport servidor;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        StringBuilder regra = new StringBuilder("CREATE TABLE REGRA_UF_TESTE (CD_EMP INT DEFAULT 1, CD_PROD INT, CD_TRIB INT, "
                + "UF VARCHAR(2) DEFAULT '', OBS_GRUPO_TRIB_NF VARCHAR(60) DEFAULT ''");
        for (String coluna : COLUNAS_REGRA) {
            regra.append(", ").append(coluna).append(" DECIMAL(15,4) DEFAULT 0");
        }
        servidor.executar(regra.append(")").toString(),
                "CREATE ALIAS UFD_EST_PROD_TRIB_UF FOR '" + GeraIcmsSRVServiceImplTest.class.getName() + ".regraDoGrupo'",
                "INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_CONS_TRIB_GRUPO', '1')",
                "UPDATE PRC_FILIAL SET REGIME_TRIBUTARIO = 4 WHERE CD_EMP = 1 AND CD_FILIAL = 1",
                "INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (2, 'BELO HORIZONTE', 'MG')",
                "INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID, CONS_FINAL) VALUES "
                        + "(1, 400, 'CONSUMIDOR SP', '111.444.777-35', 1, 1), (1, 500, 'CONSUMIDOR MG', '529.982.247-25', 2, 1)",
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG) VALUES (5102, 'VENDA', 1, 1, 0)",
                "INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC, DS_TRIB, ICMS) VALUES (1, '000', 'TRIBUTADO', 1)",
                "INSERT INTO REGRA_UF_TESTE (CD_PROD, CD_TRIB, PERC_ICMS, PERC_ALIQ_FECOP, VLR_BASE_FECOP, VLR_FECOP, "
                        + "GERAR_DIFAL, PERC_ICMS_DESTINO_DIFAL, PERC_ICMS_ORIGEM_DIFAL) VALUES (10, 1, 12, 2, 1000, 20, 1, 18, 12)",
                // An earlier sale inside the state, then the interstate one: 10 x 100.00.
                "INSERT INTO EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, NF_NF, CD_CLI, CD_NT_MOV, CD_USU, VLR_NF) VALUES "
                        + "(1, 1, 1, 101, 400, 5102, 1, 1000), (1, 1, 2, 102, 500, 5102, 1, 1000)",
                "INSERT INTO EST_NF_SAI_RC_CLI (CD_EMP, CD_FILIAL, CD_NF, CD_CLI) VALUES (1, 1, 1, 400), (1, 1, 2, 500)",
                "INSERT INTO EST_NF_SAI_IT (CD_EMP, CD_FILIAL, CD_NF, CD_IT, CD_PROD, QT_IT, VLR_IT, VLR_TOT_IT) VALUES "
                        + "(1, 1, 1, 1, 10, 10, 100, 1000), (1, 1, 2, 1, 10, 10, 100, 1000)");
        REGRAS_PEDIDAS.clear();
    }

    @AfterEach
    void encerrar() {
        servidor.close();
    }

    @Test
    void geraImpostoNotaSaidaCalculaAInterestadualEParaNoDar() throws Exception {
        GeraIcmsSRVServiceImpl service = new GeraIcmsSRVServiceImpl();

        RetornoException ex = assertThrows(RetornoException.class, () -> service.geraImpostoNotaSaida(1, 1));

        // The sale to MG was picked, its rule asked with the consumer's state, its taxes computed
        // without error, and the job reached the DAR of note 102.
        assertEquals(List.of("10:MG"), REGRAS_PEDIDAS);
        assertTrue(ex.getMessage().contains("Erro ao adicionar DAR da nota fiscal 102"), ex::getMessage);
        assertNull(new GeraIcmsSRVServiceImpl().geraImpostoNotaSaida(1, 2), "branch 2 has no note waiting");
    }

    /** Stand-in for the table function: the test table's rule of the product. */
    public static ResultSet regraDoGrupo(Connection con, int cdEmp, int cdFilial, int cdMovOp, int destOrig, int cdProd,
            int gerarDare, int tpMov, int tpMovOpTransa, BigDecimal qt, BigDecimal vlrIt, BigDecimal percDesc,
            BigDecimal percIpi, BigDecimal vlrFrete, BigDecimal vlrOutros, int tipoOperacao, BigDecimal aliqIcmsEntrada,
            String uf) throws SQLException {
        if (!con.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            REGRAS_PEDIDAS.add(cdProd + ":" + uf);
        }
        PreparedStatement pstmt = con.prepareStatement("SELECT * FROM REGRA_UF_TESTE WHERE CD_PROD = ?");
        pstmt.setInt(1, cdProd);
        return pstmt.executeQuery();
    }
}
