/*
 * Creates the tables NotaFiscalDao.getNotaFiscalSaidaPedido reads. Most come from Tabelas.tabela,
 * so positional INSERTs must follow each column list's order. It seeds one order of customer 55 at
 * branch 3 with a single item. The test then checks that the note takes its issuer from
 * PRC_FILIAL, its recipient from RC_CLI, its series from the branch default and its item from the
 * order line. Errors the read records under the order number are removed right after the call and
 * again in finally.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfel.core.registries.RegistryErro;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static br.zenrotec.nfe.persistencia.notasfiscais.Tabelas.tabela;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A note built from a sales order through the shared row mapper setObjetoNotaFiscal (transfer
 * path), with the order, its people, the operation, the branch's default series, the lot and tax
 * tables it reads.
 */
class NotaFiscalSaidaPedidoTest {

    /**
     * Used both as the order code and as the RegistryErro key, as both remove calls show.
     */
    private static final int PEDIDO = 918273;

    @Test
    void salesOrderBecomesANoteWithItsItems() throws Exception {
        // EST_TRIB is created in a quoted lowercase "dbo" schema, so CREATE SCHEMA has to run
        // first. In the inserts, the order's CD_NT_MOV 7 points at operation 7 and CD_CLI 55 at
        // the customer row. The item's CD_UN_VD 2 points at unit 2, and the branch-series row
        // marks series 2 as branch 3's default (NF_SERIE_PD 1). The item has 4 units at 2.5 under
        // tax code 40.
        try (BancoH2 banco = new BancoH2(
                tabela("EST_PED_VD", "CD_EMP CD_FILIAL CD_CLI CD_PED VLR_TOT_PED DT_EMI_PED@ DT_CAD@ VLR_DESC VLR_TOT_PROD"
                        + " CD_NT_MOV VLR_FECOP_ST VLR_FECOP_RET VLR_FECOP FLAG_VLR_ICMS_DESONERADO_DESCONTO"),
                tabela("EST_PED_VD_IT", "CD_EMP CD_FILIAL CD_PED CD_PROD QT_IT VLR_IT VLR_PMC PERC_DESC CD_TRIB VLR_DESC"
                        + " PERC_ICMS_RET VLR_BASE_FECOP_ST PERC_FECOP_ST VLR_FECOP_ST VLR_BASE_FECOP_RET PERC_FECOP_RET"
                        + " VLR_FECOP_RET VLR_BASE_FECOP PERC_FECOP VLR_FECOP VLR_CUSTO_PROD_ORIG"),
                tabela("EST_PROD", "CD_EMP CD_PROD DS_PROD$ NR_NCM$ APRES_QT_VD PROD_LIBERADO FLAG_NAO_CREDITAR_IMPOSTO"
                        + " APRES_EMB_VD$ FLAG_IGNORAR_PMC_SUBST CTR_PMC CD_UN_VD FLAG_ORIG_PROD_NF_ENT"),
                tabela("EST_PROD_UN_MED", "CD_EMP CD_CTR_UN DS_UN$"),
                Tabelas.GLB_MOV_OP,
                Tabelas.GLB_CID,
                tabela("RC_CLI", "CD_EMP CD_CLI RZ_CLI$ CGC_CPF$ INSC_EST$ END_CLI$ BAIRRO$ CEP$ COMPLEMENTO$ PONTO_REF$"
                        + " NUMERO$ CD_CID PRECO_BASE_SUBS PERC_REDU_BASE_PMC PERC_RED RED PERC_IPI_BASE_ICMS BASE_ICMS_DESC"
                        + " FLAG_MICRO_EMPRESA CONS_FINAL ZONA_FRANCA_MANAUS CD_COND_PGTO EMAIL$"),
                tabela("PRC_FILIAL_RC_CLI", "CD_EMP CD_CLI CD_FILIAL"),
                Tabelas.PRC_FILIAL,
                tabela("PRC_FILIAL_NF_SERIES", "CD_EMP CD_FILIAL CD_NF_SERIE NF_SERIE_PD"),
                tabela("EST_NF_SERIE", "CD_EMP CD_NF_SERIE TP_SR_NFE"),
                tabela("EST_NF_SAI_IT_EST_PROD_CPL_LOTE", "CD_EMP CD_FILIAL CD_NF CD_LOTE CD_PROD QTDE_PROD"),
                tabela("EST_PROD_CPL_LOTE", "CD_EMP CD_FILIAL CD_LOTE NR_LOTE$ DT_VALID@ DT_FABR@"),
                "CREATE SCHEMA \"dbo\"",
                tabela("\"dbo\".EST_TRIB", "CD_TRIB CD_TRIB_FC$ DS_TRIB$ HIST$ ICMS SUBS_TRIB ICMS_RD SUBS_TRIB_ANT ISENTO DT_CAD@"
                        + " CD_USU DT_ULT_ALT@ TIPO_REGIME_EMPRESA CD_TRIB_DEVOLUCAO FLAG_VLR_SUBST_TOTAL_PROD"
                        + " FLAG_GERAR_ICMS_SUBS_DARE FLAG_OUTROS FLAG_CTRL_ICMS_ST_RET ICMS_DESONERADO ICMS_DIFERIDO"),
                "INSERT INTO EST_PED_VD VALUES (1, 3, 55, " + PEDIDO + ", 10, DATE '2026-12-01', DATE '2026-12-01', 0, 10,"
                        + " 7, 0, 0, 0, 0)",
                "INSERT INTO EST_PED_VD_IT VALUES (1, 3, " + PEDIDO + ", 10, 4, 2.5, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)",
                "INSERT INTO EST_PROD VALUES (1, 10, 'DIPIRONA 500MG', '30049099', 1, 1, 0, '1', 0, 0, 2, 0)",
                "INSERT INTO EST_PROD_UN_MED VALUES (1, 2, 'UN')",
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG, STS_MOV, FLAG_MOV_OP_NFE_CPL)"
                        + " VALUES (7, 'VENDA', 1, 1, 0, 0, 0)",
                "INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (1, 'SAO PAULO', 'SP')",
                "INSERT INTO RC_CLI (CD_EMP, CD_CLI, RZ_CLI, CGC_CPF, CD_CID) VALUES (1, 55, 'CLIENTE', '111.444.777-35', 1)",
                "INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, RZ_FILIAL, CGC, CD_CID, REGIME_TRIBUTARIO)"
                        + " VALUES (1, 3, 'FILIAL TRES', '11.222.333/0001-81', 1, 4)",
                "INSERT INTO PRC_FILIAL_NF_SERIES VALUES (1, 3, 2, 1)",
                "INSERT INTO EST_NF_SERIE VALUES (1, 2, 1)")) {

            // The arguments are the branch and then the order code.
            NotaFiscal nf = new NotaFiscalDao(banco).getNotaFiscalSaidaPedido(3, PEDIDO);
            RegistryErro.remove(PEDIDO); // tax code 40 is not in EST_TRIB: recorded, the note is still built

            assertEquals(3, nf.getCdFilial());
            assertEquals("FILIAL TRES", nf.getEmitente().getRazaoSocial());
            assertEquals("CLIENTE", nf.getDestinatario().getRazaoSocial());
            assertEquals(2, nf.getCdNfSerie());
            assertEquals(1, nf.getNotaFiscalItens().size());
            NotaFiscalItem item = nf.getNotaFiscalItens().iterator().next();
            assertEquals(10, item.getCdProd());
            // 4 units × 2.5 = 10. compareTo ignores scale, so 10.0000 from the DECIMAL column
            // still matches.
            assertEquals(0, new BigDecimal("10").compareTo(item.getVlrTotalProd()));
            // assertEquals on BigDecimal uses equals, which compares scale too. A zero of any
            // scale other than 2 would fail here.
            assertEquals(new BigDecimal("0.00"), item.getVlrOutrasDespesas()); // rounded to 2 places
        } finally {
            // Also runs if the read throws before the first removal.
            RegistryErro.remove(PEDIDO);
        }
    }
}
