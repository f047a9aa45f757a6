/*
 * Checks that EstoqueDao.subtrairEstoque, on an outgoing note whose operation lowers stock and
 * recalculates average cost, takes the quantity off the product's stock row. It also checks that
 * the row's average and general costs are left unchanged when the whole stock goes out. The stock
 * table lives in schema DBO, and the result is read back as text of the three columns.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Stock and average cost of a note's items. */
class EstoqueDaoTest {

    @Test
    void exitTakingTheWholeStockKeepsTheAverageCost() throws Exception {
        // The table lives in schema DBO, so the schema is created before the table.
        try (BancoH2 banco = new BancoH2("CREATE SCHEMA DBO",
                "CREATE TABLE DBO.EST_PROD_CPL (CD_EMP INT, CD_FILIAL INT, CD_PROD INT, QT_EST DECIMAL(18,4), VLR_CUSTO_MD DECIMAL(18,4), VLR_CUSTO_GER DECIMAL(18,4))",
                "INSERT INTO DBO.EST_PROD_CPL VALUES (1, 1, 10, 5, 8, 9)")) {
            MovimentoOperacao mo = new MovimentoOperacao(7);
            mo.setBxEst(1);
            mo.setCalcCustoMedio(true);
            NotaFiscalItem item = new NotaFiscalItem(10);
            item.setQtIt(new BigDecimal("5"));
            item.setVlrPrcCusto(new BigDecimal("8"));
            item.setVlrCustoGer(new BigDecimal("9"));
            NotaFiscal nf = new NotaFiscal();
            nf.setCdEmp(1);
            nf.setCdFilial(1);
            nf.setMovimentoOperacao(mo);
            nf.getNotaFiscalItens().add(item);

            // The item takes all 5 units, leaving a quantity of 0 from which no new average can be
            // spread over remaining units.
            new EstoqueDao(banco).subtrairEstoque(nf);

            try (Statement stmt = banco.getConexaoPrincipal().createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT QT_EST, VLR_CUSTO_MD, VLR_CUSTO_GER FROM DBO.EST_PROD_CPL")) {
                rs.next();
                // DECIMAL(18,4) columns read as strings carry four decimals, hence 0.0000 rather
                // than 0.
                assertEquals("0.0000 8.0000 9.0000", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
            }
        }
    }
}
