package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class DarDao extends ObjetoDAO {
    public DarDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Order matters: addDare computes each item's DIFAL and FECOP values and may clear its
     * gerarDifal flag, and both later steps read those values and that flag. Calling them first
     * would write stale values and include items that addDare excludes.
     */
    public void addDareSaida(NotaFiscal nf) throws RetornoException {
        this.addDareItem(this.addDare(nf), nf);
        updateDareItem(nf);
    }

    public void updateMessage(NotaFiscal nf, int obsPosicao, String messagem) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The column name is built from obsPosicao, so 4 targets OBS4. The message is appended
            // with a trailing comma, and a NULL column is treated as empty.
            sql.append("UPDATE EST_NF_SAI SET OBS").append(obsPosicao);
            sql.append("= ISNULL(OBS").append(obsPosicao);
            sql.append(", '') + ? + ',' WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, messagem);
            pstmt.setInt(2, nf.getCdEmp());
            pstmt.setInt(3, nf.getCdFilial());
            // The row is found by the credit note's CD_NF, not by a number on nf itself.
            pstmt.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível inserir mensagem de observação", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    public int addDare(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            // Verifica a quantidade de difal para baixar
            IDifal baseCalculo = (new BaseFactory()).getBaseCalculo(nf.getDestinatario().getUf());
            BigDecimal vlrParaDar = BigDecimal.ZERO;
            BigDecimal vlrFecopTotal = BigDecimal.ZERO;
            
            Collection<NotaFiscalItem> notaFiscalItens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : notaFiscalItens) {
                if (item.isGerarDifal()) {
                    Imposto imposto = item.getImpostoItem(); // Impostos do item
                    if (imposto == null || item.getTributacao() == null) continue;
                    BigDecimal aliqIcmsDest = item.getPercIcmsDestinoDifal();
                    BigDecimal aliqIcmsOrig = item.getPercIcmsOrigemDifal();
                    // Only items whose destination rate is above the origin rate produce DIFAL.
                    // Any other item has its flag cleared here, so no DAR item row or item update
                    // is written for it.
                    if (aliqIcmsDest.compareTo(aliqIcmsOrig) > 0) {
                        // Calcula a base
                        vlrParaDar = vlrParaDar.add(baseCalculo.calculaDifal(item));
                    } else {
                        // Iten não esta na cláusula
                        item.setGerarDifal(false);
                    }

                    // FECOP is summed for every flagged item that has tax data, including one
                    // whose flag was cleared just above.
                    vlrFecopTotal = vlrFecopTotal.add(item.getVlrFecop());
                }
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");
            sql.append("SET @CD_EMP = ? ");
            // The DAR number is the company's highest CD_DAR plus one, or 1 when the company has
            // none yet.
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_SAI_DAR WHERE CD_EMP = @CD_EMP); ");
            sql.append("INSERT INTO [DBO].[EST_NF_SAI_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [UF], ");
            sql.append("             [UF_DESTINO], ");
            sql.append("             [UF_PERC], ");
            sql.append("             [VLR_FECOP]) ");
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            sql.append("SELECT @CD_DAR AS CD_DAR ");
            pstmt = connection.prepareStatement(sql.toString());
            // The first placeholder feeds @CD_EMP, so each later index is one higher than its
            // position in the VALUES list.
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setBigDecimal(4, BigDecimal.ZERO);
            pstmt.setInt(5, nf.getCdUsu());
            // VLR_DAR_DIF and VLR_DAR_RECOLHER both get the DIFAL total, and VLR_DAR gets zero.
            pstmt.setBigDecimal(6, vlrParaDar);
            pstmt.setBigDecimal(7, vlrParaDar);
            // Following the column order, the destination UF goes into UF, 1 into UF_DESTINO and
            // 100 into UF_PERC.
            pstmt.setString(8, nf.getDestinatario().getUf());
            pstmt.setInt(9, 1);
            pstmt.setBigDecimal(10, BigDecimal.valueOf(100));
            pstmt.setBigDecimal(11, vlrFecopTotal);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                // Both notes are appended to OBS4 before the DAR number is returned. The FECOP
                // note is added only when the FECOP total is positive.
                updateMessage(nf, 4, String.format(" Valor ICMS UF destino R$ %s", vlrParaDar));
                if (vlrFecopTotal.compareTo(BigDecimal.ZERO) > 0)
                    updateMessage(nf, 4, String.format(" Valor do fundo de combate a pobreza da UF destino: R$ %s", vlrFecopTotal));
                return rs.getInt("CD_DAR");
            } else {
                throw new SQLException("Não foi possível capturar número de DAR");
            }
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    public void addDareItem(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO [DBO].[EST_NF_SAI_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [CD_IT], ");
            sql.append("             [VLR_FECOP]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                if (item.isGerarDifal()) {
                    Imposto imposto = item.getImpostoItem(); // Impostos do item
                    // The same filter as in addDare, so the inserted rows match the items that
                    // were summed there.
                    if (imposto == null || item.getTributacao() == null) continue;
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setInt(2, nf.getCdFilial());
                    pstmt.setLong(3, nf.getCreditoNotaFiscal().getCdNf());
                    pstmt.setInt(4, item.getCdProd());
                    pstmt.setInt(5, cdDar);
                    pstmt.setBigDecimal(6, item.getBaseIcmsDestinoDifal());
                    pstmt.setBigDecimal(7, imposto.getVlrIcmsSubs());
                    pstmt.setBigDecimal(8, imposto.getVlrBaseIcmsSubs());
                    pstmt.setBigDecimal(9, item.getValorIcmsDestinoDifal());
                    // PERC_ICMS takes the origin rate. The destination rate goes to
                    // PERC_ICMS_DESTINO below.
                    pstmt.setBigDecimal(10, item.getPercIcmsOrigemDifal());
                    pstmt.setBigDecimal(11, imposto.getPercIva());
                    pstmt.setFloat(12, 0);
                    pstmt.setInt(13, item.getTributacao().getCdTrib());
                    pstmt.setInt(14, item.getCdNtOp());
                    pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                    pstmt.setBigDecimal(16, item.getPercIcmsDestinoDifal());
                    pstmt.setBigDecimal(17, imposto.getPercRed());
                    pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                    pstmt.setBigDecimal(19, item.getVlrPmc());
                    pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                    pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                    pstmt.setInt(22, item.getSeqItem());
                    pstmt.setBigDecimal(23, item.getVlrFecop());
                    pstmt.addBatch();
                }
            }

            // Rows are written in one batch. When no item qualifies, the batch is empty.
            pstmt.executeBatch();
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    public void updateDareItem(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("UPDATE EST_NF_SAI_IT SET BASE_ICMS_DESTINO_DIFAL = ? ");
            sql.append(", VALOR_ICMS_DESTINO_DIFAL = ? ");
            sql.append(", VLR_BASE_FECOP = ? ");
            sql.append(", VLR_FECOP = ? ");
            // Rows are matched by product code, not by item sequence.
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? AND CD_PROD = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                if (item.isGerarDifal()) {
                    Imposto imposto = item.getImpostoItem(); // Impostos do item
                    if (imposto == null || item.getTributacao() == null) continue;
                    pstmt.setBigDecimal(1, item.getBaseIcmsDestinoDifal());
                    pstmt.setBigDecimal(2, item.getValorIcmsDestinoDifal());
                    pstmt.setBigDecimal(3, item.getVlrBaseFecop());
                    pstmt.setBigDecimal(4, item.getVlrFecop());
                    pstmt.setInt(5, nf.getCdEmp());
                    pstmt.setInt(6, nf.getCdFilial());
                    pstmt.setLong(7, nf.getCreditoNotaFiscal().getCdNf());
                    pstmt.setInt(8, item.getCdProd());
                    pstmt.addBatch();
                }
            }

            pstmt.executeBatch();
        } catch (SQLException ex) {
            String msg = "Erro ao alterar iten(s) da nota fiscal com os valores de DIFAL - " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Difal em base única
     */
    private class BaseUnica implements IDifal {
        /**
         * Single base: DIFAL = ICMS base × (destination rate − origin rate). For example, base
         * 1000 with 18% and 12% gives 1000 × 0.06 = 60.00.
         */
        @Override
        public BigDecimal calculaDifal(NotaFiscalItem item) {
            BigDecimal baseIcms = item.getImposto().getVlrBaseIcms(); // Sempre irá gerar icms destino o calculo é base
            BigDecimal aliqIcmsDest = item.getPercIcmsDestinoDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal aliqIcmsOrig = item.getPercIcmsOrigemDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            aliqIcmsDest = aliqIcmsDest.subtract(aliqIcmsOrig);
            BigDecimal vlrDifalItem = baseIcms.multiply(aliqIcmsDest).setScale(2, RoundingMode.HALF_EVEN);
            item.setValorIcmsDestinoDifal(vlrDifalItem);
            item.setBaseIcmsDestinoDifal(baseIcms);
            // The FECOP rate is rounded to two decimals after dividing by 100, so 1.5% becomes
            // 0.02 and 0.4% becomes 0.00. When it rounds to zero, the item's FECOP base and value
            // are left unchanged.
            BigDecimal percFecopFuncao = item.getImposto().getPercFecop().divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_EVEN);
            if (percFecopFuncao.compareTo(BigDecimal.ZERO) > 0) {
                // tem fundo de combate a pobreza
                item.setVlrBaseFecop(baseIcms);
                item.setVlrFecop(baseIcms.multiply(percFecopFuncao));
            }
            return vlrDifalItem;
        }
    }

    /**
     * Difal base dupla
     */
    private class BaseDupla implements IDifal {
        /**
         * Double base: the base is (ICMS base − ICMS) / (1 − destination rate), and DIFAL is that
         * base × the destination rate minus the ICMS. For example, (1000 − 120) / 0.82 = 1073.17,
         * 1073.17 × 0.18 = 193.17, and 193.17 − 120 = 73.17. A 100% destination rate divides by
         * zero.
         */
        @Override
        public BigDecimal calculaDifal(NotaFiscalItem item) {
            BigDecimal aliqIcmsDest = item.getPercIcmsDestinoDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal baseIcms = item.getImposto().getVlrBaseIcms();
            baseIcms = baseIcms.subtract(item.getImposto().getVlrIcms());
            baseIcms = baseIcms.divide(BigDecimal.ONE.subtract(aliqIcmsDest), 2, RoundingMode.HALF_EVEN);
            BigDecimal vlrIcmsInternoDestino = baseIcms.multiply(aliqIcmsDest).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal vlrDifalItem = vlrIcmsInternoDestino.subtract(item.getImposto().getVlrIcms());
            item.setValorIcmsDestinoDifal(vlrDifalItem);
            item.setBaseIcmsDestinoDifal(baseIcms);
            BigDecimal percFecopFuncao = item.getImposto().getPercFecop().divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_EVEN);
            if (percFecopFuncao.compareTo(BigDecimal.ZERO) > 0) {
                // tem fundo de combate a pobreza
                item.setVlrBaseFecop(baseIcms);
                item.setVlrFecop(baseIcms.multiply(percFecopFuncao));
            }
            return vlrDifalItem;
        }
    }

    /**
     * Difal base dupla calculado sobre o valor do produto (total + frete - desconto)
     */
    private class BaseDuplaConv implements IDifal {
        /**
         * Double base on the product value (total + freight − discount). For example, 1000 at 12%
         * gives 120. Then (1000 − 120) / 0.82 = 1073.1707, 1073.1707 × 0.18 = 193.17, and 193.17 −
         * 120 = 73.17. The base keeps four decimals.
         */
        @Override
        public BigDecimal calculaDifal(NotaFiscalItem item) {
            BigDecimal aliqInterna = item.getPercIcmsDestinoDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal aliqInterestadual = item.getPercIcmsOrigemDifal().divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            BigDecimal vlrProd = item.getVlrTotalProd().add(item.getVlrFreteIt()).subtract(item.getVlrDesc());
            // This product is left unrounded. Only the final difference is scaled to two decimals.
            BigDecimal vlrICMSDest = vlrProd.multiply(aliqInterestadual);
            BigDecimal baseCalcInterna = vlrProd.subtract(vlrICMSDest);
            BigDecimal calc = (new BigDecimal(1)).subtract(aliqInterna).setScale(4, RoundingMode.HALF_EVEN);
            BigDecimal baseDifal = baseCalcInterna.divide(calc, 4, RoundingMode.HALF_EVEN);
            BigDecimal vlrInternaIcms = baseDifal.multiply(aliqInterna).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal vlrDifalItem = vlrInternaIcms.subtract(vlrICMSDest).setScale(2, RoundingMode.HALF_EVEN);
            item.setValorIcmsDestinoDifal(vlrDifalItem);
            item.setBaseIcmsDestinoDifal(baseDifal);
            BigDecimal percFecopFuncao = item.getImposto().getPercFecop().divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_EVEN);
            if (percFecopFuncao.compareTo(BigDecimal.ZERO) > 0) {
                // tem fundo de combate a pobreza
                item.setVlrBaseFecop(baseDifal);
                item.setVlrFecop(baseDifal.multiply(percFecopFuncao));
            }
            return vlrDifalItem;
        }
    }

    private interface IDifal {
        BigDecimal calculaDifal(NotaFiscalItem item);
    }

    /**
     * The UF lists are read from company 1's parameters, whatever the invoice's company is. A
     * match is a substring test on the parameter text, and the double-base list is checked first,
     * so it wins when a UF is in both.
     */
    private class BaseFactory {
        public IDifal getBaseCalculo(String uf) throws RetornoException {
            CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
            String baseDubla = cpa.getParamEmpresa(1, "DIFAL_UF_BASE_DUPLA");
            if (baseDubla.contains(uf)) {
                return new BaseDupla();
            } else {
                String baseDuplaConv = cpa.getParamEmpresa(1, "DIFAL_UF_BASE_DUPLA_CONV");
                return baseDuplaConv.contains(uf) ? new BaseDuplaConv() : new BaseUnica();
            }
        }
    }
}
