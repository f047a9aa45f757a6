/*
 * Drives FaturamentoAutomatico against a database built fresh for each test and checks what one
 * pass of faturarPendentes writes: the note, its items, stock and order status, plus the log
 * records it emits. Every test calls iniciar first, which starts the server context and loads the
 * two orders. The log handler is attached before each test and detached afterwards, before the
 * context is closed. Results are read back through valores, which flattens a query's rows into one
 * space-separated string, so the expected strings depend on column order and ORDER BY.
 */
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
 * TratamentoNotaFiscal.validaItem refuses). The tax rules are the group rules (FLAG_CONS_TRIB_GRUPO)
 * of the SQL Server table function UFD_EST_PROD_TRIB_UF, whose stand-in reads them from
 * SUBSTITUTOS.EST_PROD_TRIB_UF (README).
 */
public class FaturamentoAutomaticoTest {

    /**
     * Stays null until iniciar runs; encerrar checks for null so that cleanup still works if
     * starting the server failed.
     */
    private ServerTestSupport servidor;
    /**
     * Filled by coletor with one entry per record; tests search it for the warning or info lines
     * that the pass logs.
     */
    private final List<String> log = new ArrayList<String>();
    private final Handler coletor = new Handler() {
        @Override
        public void publish(LogRecord registro) {
            // Stores the level name, a space and the raw message, for example "WARNING ...", which
            // is what the startsWith checks below rely on.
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
    void registrarLog() {
        // The handler is attached by logger name, so it also catches records from the scheduled
        // run in comIntervaloOServidorFaturaSozinho.
        Logger.getLogger(FaturamentoAutomatico.class.getName()).addHandler(coletor);
    }

    @AfterEach
    void encerrar() {
        // The handler is removed because the logger lives for the whole JVM and would otherwise
        // keep feeding an earlier test's list.
        Logger.getLogger(FaturamentoAutomatico.class.getName()).removeHandler(coletor);
        if (servidor != null) {
            servidor.close();
        }
    }

    /** The server (its Spring context) on a new database with the two orders. */
    private void iniciar() {
        servidor = ServerTestSupport.iniciar();
        // The config flag selects the group rules, and both products get the same SP rule (ICMS 18
        // %, PIS 1.65 %), so order 1002 differs from 1001 only by its zero price.
        servidor.executar("INSERT INTO PRC_EMP_CONFIG (CD_EMP, CD_CHAVE, VALOR) VALUES (1, 'FLAG_CONS_TRIB_GRUPO', '1')",
                "INSERT INTO SUBSTITUTOS.EST_PROD_TRIB_UF (CD_EMP, CD_PROD, UF, CD_TRIB, PERC_ICMS, CST_PIS, PERC_PIS) VALUES "
                        + "(1, 101, 'SP', 1, 18, 1, 1.65), (1, 102, 'SP', 1, 18, 1, 1.65)",
                "UPDATE PRC_FILIAL SET REGIME_TRIBUTARIO = 4, CD_BC = 341 WHERE CD_EMP = 1 AND CD_FILIAL = 1",
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG, BX_EST) VALUES (5102, 'VENDA', 1, 1, 0, 1)",
                "INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, INSC_EST, CD_CID) VALUES (1, 77, 'CLIENTE TESTE', '529.982.247-25', 'ISENTO', 1)",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 101, 'PRODUTO 101'), (1, 102, 'PRODUTO 102')",
                "INSERT INTO EST_PROD_CPL (CD_EMP, CD_FILIAL, CD_PROD, QT_EST, VLR_CUSTO, VLR_CUSTO_MD) VALUES "
                        + "(1, 1, 101, 10, 6.00, 6.00), (1, 1, 102, 10, 6.00, 6.00)",
                "INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC, DS_TRIB, ICMS) VALUES (1, '000', 'TRIBUTADO', 1)",
                // CFOP 5102 for tax rule 1 on sales (TP_MOV 1) inside the state
                "INSERT INTO GLB_ORIG_DEST_NT_OP (TP_TRANSA, ORIG_DEST, CD_ORIG_DEST) VALUES (1, 0, '5')",
                "INSERT INTO GLB_NT_OP_PROD (CD_NT_OP_PROD, TP_MOV, NR_CFOP_PROD) VALUES (1, 1, 102)",
                "INSERT INTO GLB_NT_OP_TRIB_PROD (CD_EMP, CD_NT_OP_PROD, CD_TRIB) VALUES (1, 1, 1)",
                "INSERT INTO GLB_NT_OP (CD_NT_OP, CD_NT_OP_FC) VALUES (5102, '5.102')",
                "INSERT INTO EST_TRIB_GLB_NT_OP (CD_TRIB, CD_NT_OP) VALUES (1, 5102)",
                "INSERT INTO EST_PED_VD (CD_EMP, CD_FILIAL, CD_PED, CD_CLI, CD_NT_MOV, CD_NF_SERIE, CD_USU, FLAG_FATURAMENTO_AUTOMATICO) VALUES "
                        + "(1, 1, 1001, 77, 5102, 1, 1, 1), (1, 1, 1002, 77, 5102, 1, 1, 1)",
                "INSERT INTO EST_PED_VD_IT (CD_EMP, CD_FILIAL, CD_PED, CD_IT, CD_PROD, QT_IT, VLR_IT, VLR_TOT_IT) VALUES "
                        + "(1, 1, 1001, 1, 101, 2, 10.00, 20.00), (1, 1, 1002, 1, 102, 1, 0.00, 0.00)");
    }

    @Test
    void passagemFaturaOPedidoValidoERegistraARecusaDoOutro() {
        iniciar();
        // This is the number of notes written: 1, because 1002 is refused and not invoiced.
        assertEquals(1, new FaturamentoAutomatico().faturarPendentes());

        // 1001: one note, taxed by its rule (ICMS 18 %, PIS 20.00 x 1.65 %), CFOP 5102, stock
        // lowered, order invoiced
        assertEquals("1 1001 77 20.00 3.60", valores("SELECT CD_NF, CD_PED, CD_CLI, VLR_NF, VLR_ICMS FROM EST_NF_SAI"));
        // ICMS 20.00 x 18 % = 3.60; PIS 20.00 x 1.65 % = 0.33, which is exact with no rounding.
        assertEquals("101 2.000 5102 3.60 0.33", valores("SELECT CD_PROD, QT_IT, CFOP, VLR_ICMS_IT, VLR_PIS FROM EST_NF_SAI_IT"));
        // Stock of product 101 goes from 10 - 2 to 8; product 102 stays at 10 because its order
        // was never invoiced.
        assertEquals("101 8.0000 102 10.0000", valores("SELECT CD_PROD, QT_EST FROM EST_PROD_CPL ORDER BY CD_PROD"));
        // 1002: refused, logged with its errors, still pending
        assertEquals("1001 1 1002 0", valores("SELECT CD_PED, STS_PED FROM EST_PED_VD ORDER BY CD_PED"));
        // log::toString supplies the collected log as the failure message.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("WARNING") && l.contains("[1002]")
                && l.contains("PRODUTO_SEM_VALOR_DE_VENDA")), log::toString);
    }

    @Test
    void pedidoComNotaJaGravadaEIgnorado() {
        iniciar();
        // Note 50 already points at order 1001, so the pass must treat that order as invoiced.
        servidor.executar("INSERT INTO EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, NF_NF, CD_PED) VALUES (1, 1, 50, 500, 1001)");

        // The result is zero: 1001 is skipped for its existing note and 1002 is still refused.
        assertEquals(0, new FaturamentoAutomatico().faturarPendentes());

        // No new note is written; only the preinserted note 50 is present.
        assertEquals("50", valores("SELECT CD_NF FROM EST_NF_SAI"));
        // Order 1001 keeps status 0, so an existing note does not make the pass mark the order as
        // invoiced.
        assertEquals("1001 0 1002 0", valores("SELECT CD_PED, STS_PED FROM EST_PED_VD ORDER BY CD_PED"));
        // The info record names both the order and the note it already has.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("INFO") && l.contains("[1001]") && l.contains("[50]")), log::toString);
    }

    @Test
    void comIntervaloOServidorFaturaSozinho() throws Exception {
        // the bean faturamentoAutomatico of applicationContext.xml, started with the context
        System.setProperty("nf.faturamento.intervalo", "1");
        try {
            iniciar();
        } finally {
            System.clearProperty("nf.faturamento.intervalo");
        }
        // Polls up to 100 times 100 ms, about 10 s, until order 1001 shows status 1; if that never
        // happens, the assertions below report it.
        for (int i = 0; i < 100 && !valores("SELECT STS_PED FROM EST_PED_VD WHERE CD_PED = 1001").equals("1"); i++) {
            Thread.sleep(100);
        }
        assertEquals("1001 1 1002 0", valores("SELECT CD_PED, STS_PED FROM EST_PED_VD ORDER BY CD_PED"));
        // A single note row exists at this point, and it belongs to 1001.
        assertEquals("1001", valores("SELECT CD_PED FROM EST_NF_SAI"));
    }

    /** The values of the query's rows, separated by spaces. */
    private String valores(String sql) {
        // Each call opens its own connection from the context's dataSource, the same database the
        // service writes to.
        try (Connection con = servidor.getDataSource().getConnection();
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            StringBuilder sb = new StringBuilder();
            int colunas = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                for (int i = 1; i <= colunas; i++) {
                    // Values of all rows are joined with single spaces and row boundaries are not
                    // marked; a SQL NULL appears as the text null.
                    sb.append(sb.length() > 0 ? " " : "").append(rs.getString(i));
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            // Checked errors are wrapped in an unchecked exception, so callers such as the loop
            // condition need no throws clause.
            throw new IllegalStateException(ex);
        }
    }
}
