package tmpdanfe2;

import br.zenrotec.nfe.core.persistencia.ConnectViaServer;
import br.zenrotec.nfe.entidades.notasfiscais.*;
import br.zenrotec.nfe.persistencia.notasfiscais.NotaFiscalDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import com.zenrotec.nf.server.ServerTestSupport;
import org.junit.jupiter.api.Test;

class TmpDanfe2Test {
    @Test
    void ver() throws Exception {
        ServerTestSupport s = ServerTestSupport.iniciar();
        s.executar(
                "INSERT INTO PG_FORN (CD_FORN, RZ_FORN, CGC_CPF, CD_CID) VALUES (50, 'FORNECEDOR TESTE LTDA', '11222333000181', 1)",
                "INSERT INTO EST_PROD (CD_EMP, CD_PROD, DS_PROD) VALUES (1, 10, 'DIPIRONA 500MG'), (1, 20, 'PARACETAMOL 750MG')",
                "INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, DS_MOV_OP_USUAL, TP_MOV_OP_TRANSA, TP_MOV, DEST_ORIG, STS_MOV) VALUES (2, 'ENTRADA POR COMPRA', 'COMPRA', 0, 0, 1, 0)",
                "INSERT INTO EST_NF_ENT_DANFE_PROVISORIO (CD_EMP, CD_FILIAL, CD_CTR, CD_FORN, NR_NF, SERIE, VLR_NF, VLR_PROD_TOT, DT_EMIS_NF, CD_PED_FORN, CD_MOV_OP, NR_AUTORIZADOR) VALUES (1, 1, 100, 50, 1234, '1', 150.00, 150.00, '2024-01-10', 'PF-77', 2, 'x')",
                "INSERT INTO EST_NF_ENT_DANFE_PROVISORIO_ITENS (CD_CTR, CD_CTR_IT, CD_PROD, DS_PROD, QTDE_PROD, CD_BARRA, APRES_QT_CP, IND_TOTAL, CFOP, VLR_PROD_TOTAL) VALUES "
                        + "(100, 1, 10, 'DIPIRONA 500MG', 6, '7891234567895', 1, 1, '5102', 60.00), "
                        + "(100, 2, 20, 'PARACETAMOL 750MG', 4, NULL, 12, 1, '5102', 60.00), "
                        + "(100, 3, 10, 'DIPIRONA 500MG', 2, '7891234567895', 1, 1, '5102', 30.00)",
                "INSERT INTO EST_PROD_UN_MED VALUES (1, 1, 'UN')",
                "UPDATE EST_PROD SET CD_UN_VD = 1, APRES_EMB_CP = '1', APRES_QT_CP = 1",
                "INSERT INTO EST_PROD_FORN (CD_EMP, CD_FORN, CD_PROD, APRES_EMB_CP, APRES_QT_CP) VALUES (1, 50, 20, 12, 1)",
                "INSERT INTO EST_TRIB (CD_TRIB, CD_TRIB_FC, DS_TRIB, ICMS, TIPO_REGIME_EMPRESA) VALUES (1, '000', 'TRIBUTADA INTEGRALMENTE', 1, 0)",
                "UPDATE PRC_FILIAL SET INSC_EST = '111222333444'",
                "INSERT INTO GLB_ORIG_DEST_NT_OP (TP_TRANSA, ORIG_DEST, CD_ORIG_DEST) VALUES (0, 0, '1')",
                "INSERT INTO GLB_NT_OP_PROD (CD_NT_OP_PROD, TP_MOV, NR_CFOP_PROD) VALUES (1, 0, 102)",
                "INSERT INTO GLB_NT_OP_TRIB_PROD (CD_EMP, CD_NT_OP_PROD, CD_TRIB) VALUES (1, 1, 1)",
                "INSERT INTO GLB_NT_OP (CD_NT_OP, CD_NT_OP_FC) VALUES (1102, '1.102')",
                "INSERT INTO EST_TRIB_GLB_NT_OP (CD_TRIB, CD_NT_OP) VALUES (1, 1102)",
                "INSERT INTO PRC_FILIAL_CONFIG VALUES (1, 1, 'FLAG_CTRL_ICMS_ST_RET', '1'), (1, 1, 'FLAG_RESPEITAR_IMPOSTO_DANFE', '0')");
        DanfeProvisorioEtapa d = s.getNotaService().getDanfeByFornecedor(50, 1, false).get(0);
        ConnectViaServer c = new ConnectViaServer();
        try {
            NotaFiscal nf = new NotaFiscalDao(c).getNotaFiscal(d);
            System.out.println("NF=" + nf);
            for (NotaFiscalItem i : nf.getNotaFiscalItens()) System.out.println("ITEM " + i.getCdProd() + " qt=" + i.getQtIt() + " emb=" + i.getQtEmb() + " un=" + i.getUn() + " trib=" + i.getTributacao() + " cfop=" + i.getCfop() + " imposto=" + i.getImposto());
            for (Erro e : RegistryErro.getErros(d.hashCode())) System.out.println("ERRO " + e.getCatalogoError() + ": " + e.getMensagem());
        } finally { c.fecharConexao(); s.close(); }
    }
}
