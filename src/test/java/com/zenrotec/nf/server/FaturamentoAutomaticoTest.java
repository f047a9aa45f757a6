package com.zenrotec.nf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One pass of the automatic invoicing on the replacement database: two pending orders of branch 1,
 * 1001 (2 x 10.00 of product 101) and 1002 (product 102 without a price, which
 * TratamentoNotaFiscal.validaItem refuses).
 */
class FaturamentoAutomaticoTest {

    private ServerTestSupport servidor;
    private final List<String> log = new ArrayList<String>();
    private final Handler coletor = new Handler() {
        @Override
        public void publish(LogRecord registro) {
            log.add(registro.getLevel() + " " + registro.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        servidor.executar(
                "UPDATE PRC_FILIAL SET REGIME_TRIBUTARIO = 4, CD_BC = 341 WHERE CD_EMP = 1 AND CD_FILIAL = 1",
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG, BX_EST) VALUES (5102, 'VENDA', 1, 1, 0, 1)",
                "INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID) VALUES (1, 77, 'CLIENTE TESTE', '529.982.247-25', 1)",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 101, 'PRODUTO 101'), (1, 102, 'PRODUTO 102')",
                "INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, QT_EST) VALUES (1, 1, 101, 10), (1, 1, 102, 10)",
                "INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC, DS_TRIB, ICMS) VALUES (1, '000', 'TRIBUTADO', 1)",
                "INSERT INTO EST_PROD_CPL_TRIB_EST (CD_EMP, CD_FILIAL, CD_PROD, TP_MOV, TP_TRANSA, CD_TRIB, PERC_ICMS) VALUES "
                        + "(1, 1, 101, 1, 1, 1, 18), (1, 1, 102, 1, 1, 1, 18)",
                "INSERT INTO EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED, CD_CLI, CD_NT_MOV, CD_NF_SERIE, CD_USU, FLAG_FATURAMENTO_AUTOMATICO) VALUES "
                        + "(1, 1, 1001, 77, 5102, 1, 1, 1), (1, 1, 1002, 77, 5102, 1, 1, 1)",
                "INSERT INTO EST_PED_VD_IT (CD_EMP, CD_FILIAL, CD_PED, CD_IT, CD_PROD, QT_IT, VLR_IT, VLR_TOT_IT) VALUES "
                        + "(1, 1, 1001, 1, 101, 2, 10.00, 20.00), (1, 1, 1002, 1, 102, 1, 0.00, 0.00)");
        Logger.getLogger(FaturamentoAutomatico.class.getName()).addHandler(coletor);
    }

    @AfterEach
    void encerrar() {
        Logger.getLogger(FaturamentoAutomatico.class.getName()).removeHandler(coletor);
        servidor.close();
    }

    @Test
    void passagemFaturaOPedidoValidoERegistraARecusaDoOutro() {
        assertEquals(1, new FaturamentoAutomatico().faturarPendentes());

        assertEquals("1001 77 20.00", valores("SELECT CD_PED, CD_CLI, VLR_NF FROM EST_NF_SAI"));
        assertEquals("101 2.000", valores("SELECT CD_PROD, QT_IT FROM EST_NF_SAI_IT"));
        assertEquals("1001 1 1002 0", valores("SELECT CD_PED, STS_PED FROM EST_PED_VD ORDER BY CD_PED"));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("WARNING") && l.contains("[1002]")
                && l.contains("PRODUTO_SEM_VALOR_DE_VENDA")), log::toString);
    }

    @Test
    void pedidoComNotaJaGravadaEIgnorado() {
        servidor.executar("INSERT INTO EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, NF_NF, CD_PED) VALUES (1, 1, 50, 500, 1001)");

        assertEquals(0, new FaturamentoAutomatico().faturarPendentes());

        assertEquals("50", valores("SELECT CD_NF FROM EST_NF_SAI"));
        assertEquals("1001 0 1002 0", valores("SELECT CD_PED, STS_PED FROM EST_PED_VD ORDER BY CD_PED"));
    }

    /** The values of the query's rows, separated by spaces. */
    private String valores(String sql) {
        try (Connection con = servidor.getDataSource().getConnection();
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            int colunas = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= colunas; i++) {
                    sb.append(sb.length() > 0 ? " " : "").append(rs.getString(i));
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}
