package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.ProdutoComplFilial;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Reads provisional Danfe and transfer data (lots and invoices) and checks incoming item costs
 * against the product's registered cost. Statements and result sets are closed here; the main
 * connection is not.
 */
public class NotaFiscalDao
        extends ObjetoDAO {

    /**
     * Lots of a transfer are read from the sending branch's outgoing note, so the branch comes
     * from getCdFilialNfSai and the note code from getCdCtrDanfeProvisorio. An empty result gives
     * an empty list, never null.
     */
    private List<Lote> getLotesSaidaTransf(NotaFiscal nf)
            throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP, ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL, ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE, ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_PROD, ");
            sql.append("	EST_PROD_CPL_LOTE.NR_LOTE, ");
            sql.append("	EST_PROD_CPL_LOTE.DT_VALID, ");
            sql.append("	EST_PROD_CPL_LOTE.DT_FABR, ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.QTDE_PROD ");
            sql.append(" FROM ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE ");
            sql.append("	INNER JOIN EST_PROD_CPL_LOTE ON ");
            sql.append("		EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = EST_PROD_CPL_LOTE.CD_EMP ");
            sql.append("		AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = EST_PROD_CPL_LOTE.CD_FILIAL ");
            sql.append("		AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE = EST_PROD_CPL_LOTE.CD_LOTE ");
            sql.append(" WHERE ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = ? ");
            sql.append("	AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = ? ");
            sql.append("	AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setLong(2, nf.getCdFilialNfSai());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoLotesSaida(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar os lotes da saída de transferência", ex);
        } finally {
            // In finally so the cursors close on both the return path and the exception path.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Reads columns by name, so any query feeding this method must alias its columns to these
     * names. No rows gives an empty list.
     */
    private List<Lote> setObjetoLotesSaida(ResultSet rs)
            throws SQLException {

        List<Lote> lotesSaida = new ArrayList<>();

        while (rs.next()) {
            Lote lote = new Lote();

            lote.setCodigoEmp(rs.getInt("CD_EMP"));
            lote.setCodigoFilial(rs.getInt("CD_FILIAL"));
            lote.setCodigoLote(rs.getInt("CD_LOTE"));
            lote.setCodigoItem(rs.getInt("CD_PROD"));
            lote.setNumeroLote(rs.getString("NR_LOTE"));
            lote.setValidadeLote(rs.getDate("DT_VALID"));
            lote.setFabricacaoLote(rs.getDate("DT_FABR"));
            lote.setQuantidade(rs.getInt("QTDE_PROD"));

            lotesSaida.add(lote);
        }

        return lotesSaida;
    }

    /**
     * Same row shape as setObjetoLotesSaida, but the date and quantity columns have other names,
     * so the mapping is done inline instead of reusing it.
     */
    private List<Lote> getLotesEntradaDanfe(NotaFiscal nf)
            throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        List<Lote> retorno = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("	DANFE.CD_EMP, DANFE.CD_FILIAL, ");
            // This query has no lot code. JDBC getInt returns 0 for SQL NULL, so every lot read
            // here has codigoLote 0.
            sql.append("        NULL as CD_LOTE,");
            sql.append("	ITENS.CD_PROD, LOTE.NR_LOTE, LOTE.DT_VALID, ");
            sql.append("	LOTE.DT_FABRIC, LOTE.LOTE_QLOTE");
            sql.append(" FROM ");
            sql.append("	EST_NF_ENT_DANFE_PROVISORIO DANFE");
            sql.append("    INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS ITENS ");
            sql.append("	ON DANFE.CD_CTR = ITENS.CD_CTR");
            sql.append("    INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS_LOTE LOTE ");
            sql.append("	ON ITENS.CD_CTR = LOTE.CD_CTR_DANFE AND ITENS.CD_CTR_IT = LOTE.CD_CTR_IT");
            sql.append(" WHERE ");
            sql.append("	DANFE.CD_EMP = ? ");
            sql.append("	AND DANFE.CD_FILIAL = ? ");
            sql.append("	AND DANFE.CD_CTR = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setLong(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            retorno = new ArrayList<>();

            while (resultSet.next()) {
                Lote lote = new Lote();

                lote.setCodigoEmp(resultSet.getInt("CD_EMP"));
                lote.setCodigoFilial(resultSet.getInt("CD_FILIAL"));
                lote.setCodigoLote(resultSet.getInt("CD_LOTE"));
                lote.setCodigoItem(resultSet.getInt("CD_PROD"));
                lote.setNumeroLote(resultSet.getString("NR_LOTE"));
                lote.setValidadeLote(resultSet.getDate("DT_VALID"));
                lote.setFabricacaoLote(resultSet.getDate("DT_FABRIC"));
                lote.setQuantidade(resultSet.getInt("LOTE_QLOTE"));

                retorno.add(lote);
            }
            return retorno;
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar os lotes de Danfe Provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    private Collection<DebitoCredito> getFaturas(NotaFiscal nf)
            throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // The parcel number comes from the title control code, and COB is always 0 for
            // provisional Danfe invoices.
            sql.append("SELECT CD_CTR_TITULO AS PARC, NR_TITULO, DT_VENCTO, VLR_TITULO, VLR_DESC, 0 AS COB,  ");
            // Original value falls back to the title value when it is null or not positive. For
            // example, VLR_ORIGINAL NULL and VLR_TITULO 150.00 gives 150.00.
            sql.append(" CASE WHEN ISNULL(VLR_ORIGINAL,0) > 0 THEN ISNULL(VLR_ORIGINAL,0) ELSE VLR_TITULO END AS VLR_ORIGINAL ");
            sql.append("  FROM EST_NF_ENT_DANFE_PROVISORIO_DUPLICATA ");
            sql.append("WHERE  CD_CTR = ?  ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setLong(1, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoFaturas(resultSet, nf);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar faturas do danfe provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns rows in the same shape as getFaturas so setObjetoFaturas can map both. Discount and
     * original value are fixed at 0 here.
     */
    private Collection<DebitoCredito> getFaturasTransf(NotaFiscal nf)
            throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT RC_DEB_EST_NF_SAI.CD_NF AS NR_TITULO, ");
            sql.append("       RC_DEB.PARC, ");
            sql.append("       RC_DEB.DT_VENCTO, ");
            sql.append("       RC_DEB.VLR_DP           AS VLR_TITULO, ");
            sql.append("       RC_DEB.COB, ");
            sql.append("       0                       AS VLR_DESC, ");
            sql.append("       0                       AS VLR_ORIGINAL ");
            sql.append("FROM   RC_DEB_EST_NF_SAI ");
            sql.append("       INNER JOIN RC_DEB_DUP_NR_CTR ");
            sql.append("               ON RC_DEB_EST_NF_SAI.CD_EMP = RC_DEB_DUP_NR_CTR.CD_EMP ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.CD_FILIAL = RC_DEB_DUP_NR_CTR.CD_FILIAL ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.NR_DP = RC_DEB_DUP_NR_CTR.NR_DP ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.ANO = RC_DEB_DUP_NR_CTR.ANO ");
            sql.append("       INNER JOIN RC_DEB ");
            sql.append("               ON RC_DEB_DUP_NR_CTR.CD_EMP = RC_DEB.CD_EMP ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.CD_FILIAL = RC_DEB.CD_FILIAL ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.NR_DP = RC_DEB.NR_DP ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.ANO = RC_DEB.ANO ");
            sql.append("WHERE  RC_DEB_EST_NF_SAI.CD_EMP = 1 ");
            sql.append("       AND RC_DEB_EST_NF_SAI.CD_FILIAL = ? ");
            sql.append("       AND RC_DEB_EST_NF_SAI.CD_NF = ? ");
            // Parcels come back in PARC order.
            sql.append("ORDER  BY RC_DEB.PARC ");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setLong(1, nf.getCdFilialNfSai());
            pstmt.setLong(2, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoFaturas(resultSet, nf);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar faturas do danfe provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Problems are registered under nf.getHashErro() rather than thrown, so every item is checked
     * in one pass. Only a database failure raises RetornoException.
     */
    public void validarVendaCusto(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<NotaFiscalItem> items = (List<NotaFiscalItem>) nf.getNotaFiscalItens();

        List<Integer> cdProd = new ArrayList<>();
        for (NotaFiscalItem nfi : items) {
            // Items with a value of zero or less are left out of the query and get no checks at
            // all.
            if (nfi.getVlrIt().compareTo(BigDecimal.ZERO) > 0 ) {
                cdProd.add(nfi.getCdProd());
            }
        }

        // Códigos separados por vírgula para a cláusula IN
        String toString = Arrays.toString(cdProd.toArray());
        // Arrays.toString gives "[12, 34]"; without brackets this becomes "12, 34".
        toString = toString.replace("[", "").replace("]", "");

        CadastraParAplicacao cpa = new CadastraParAplicacao(super.conexao);
        // The last argument is the fallback value, so the limit defaults to 40, read as a
        // percentage.
        BigDecimal barrarCustoVariacao = new BigDecimal(cpa.getParamEmpresa(1, "VLR_CUSTO_PERC_ACIMA_BARRAR", "40"));

        // parseBoolean returns true only for "true", ignoring case; any other text turns the
        // table-price check off. parseInt throws on a non-numeric cost type.
        Boolean validaPrecoVendaCusto = Boolean.parseBoolean(cpa.getParamFilial(1, nf.getCdFilial(), "FLAG_VALIDA_PRECO_ENTRADA", "false"));
        Integer tipoCustoValidar = Integer.parseInt(cpa.getParamEmpresa(1, "TIPO_VALOR_CUSTO_PARA_VARIACAO_ENTRADA", "0"));

        // Stops before the query because an empty list would produce "in ()". The parameters above
        // have already been read by this point.
        if (cdProd.isEmpty()) {
            return;
        }

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_PROD.CD_EMP, ");
            sql.append("       EST_PROD.CD_PROD, ");
            sql.append("       EST_PROD_CPL.CD_FILIAL, ");
            sql.append("       EST_PROD.STS_PROD     AS STS_PROD_EMP, ");
            sql.append("       EST_PROD_CPL.STS_PROD AS STS_PROD_FILIAL, ");
            sql.append("       EST_PROD_PRECO.VLR_TABELA, ");
            sql.append("       EST_PROD_CPL.VLR_CUSTO, ");
            sql.append("       EST_PROD_CPL.VLR_CUSTO_MD, ");
            sql.append("       EST_PROD_CPL.QT_EST, ");
            sql.append("       ISNULL(EST_PROD_CPL.VLR_CUSTO_GER,0) AS VLR_CUSTO_GER ");
            sql.append("FROM   EST_PROD ");
            sql.append("       LEFT OUTER JOIN EST_PROD_CPL ");
            sql.append("                    ON EST_PROD.CD_EMP = EST_PROD_CPL.CD_EMP ");
            sql.append("                       AND EST_PROD.CD_PROD = EST_PROD_CPL.CD_PROD ");
            sql.append("       LEFT OUTER JOIN EST_PROD_PRECO ");
            sql.append("                    ON EST_PROD_CPL.CD_EMP = EST_PROD_PRECO.CD_EMP ");
            sql.append("                       AND EST_PROD_CPL.CD_FILIAL = EST_PROD_PRECO.CD_FILIAL ");
            sql.append("                       AND EST_PROD_CPL.CD_PROD = EST_PROD_PRECO.CD_PROD ");
            sql.append("WHERE  EST_PROD_CPL.CD_EMP = ? ");
            sql.append("       AND EST_PROD_CPL.CD_FILIAL = ? ");
            // Products flagged to skip cost analysis return no row, so they also skip the
            // inactive-product checks.
            sql.append("       AND ISNULL(EST_PROD.FLAG_NAO_ANALISAR_CUSTO, 0) = 0 ");
            sql.append("       AND EST_PROD_CPL.CD_PROD in (").append(toString).append(") ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());

            rs = pstmt.executeQuery();

            while (rs.next()) {
                ProdutoComplFilial pcf = new ProdutoComplFilial();
                pcf.setCdEmp(rs.getInt("CD_EMP"));
                pcf.setCdFilial(rs.getInt("CD_FILIAL"));
                pcf.setCdProd(rs.getInt("CD_PROD"));
                // Status 0 means active.
                pcf.setStsProdEmp(rs.getInt("STS_PROD_EMP") == 0);
                pcf.setStsProdFilial(rs.getInt("STS_PROD_FILIAL") == 0);
                pcf.setVlrTabela(rs.getBigDecimal("VLR_TABELA"));
                pcf.setVlrCustoFilial(rs.getBigDecimal("VLR_CUSTO"));
                pcf.setVlrCustoMedioFilial(rs.getBigDecimal("VLR_CUSTO_MD"));
                pcf.setQtdeProdFilial(rs.getBigDecimal("QT_EST"));
                pcf.setVlrCustoGer(rs.getBigDecimal("VLR_CUSTO_GER"));

                // The lookup item carries only the product code. indexOf returns the first match,
                // so only the first item with that code receives the data and the checks.
                NotaFiscalItem iTmp = new NotaFiscalItem(pcf.getCdProd());
                if (items.contains(iTmp)) {
                    iTmp = items.get(items.indexOf(iTmp));
                    iTmp.setProdutoCompl(pcf);

                    /**
                     * Quando a nota não é Danfe, os produtos são sempre considerados ativos.
                     */
                    if (!nf.isDanfe()) {
                        pcf.setStsProdEmp(true);
                        pcf.setStsProdFilial(true);
                    }

                    if (pcf.isStsProdEmp()) {
                        if (pcf.isStsProdFilial()) {
                            // These flags skip the cost checks only. The inactive-product errors
                            // in the else branches still apply.
                            if (nf.isFlagNaoBarrarPbmCriticasEntrada() || nf.isIgnorarValidacao()) {
                                continue;
                            }

                            // Items without a positive cost on the note are not compared.
                            if (iTmp.getVlrPrcCusto().compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal custoUtilizado;
                                final StringBuilder tipoCustoValidarMensagem = new StringBuilder();
                                // 1 selects average cost, 2 selects managerial cost, and any other
                                // value selects the last cost.
                                switch (tipoCustoValidar) {
                                    case 1:
                                        custoUtilizado = pcf.getVlrCustoMedioFilial();
                                        tipoCustoValidarMensagem.append("Custo médio");
                                        break;
                                    case 2:
                                        custoUtilizado = pcf.getVlrCustoGer();
                                        tipoCustoValidarMensagem.append("Custo gerencial");
                                        break;
                                    default:
                                        custoUtilizado = pcf.getVlrCustoFilial();
                                        tipoCustoValidarMensagem.append("Último custo");
                                }

                                // A positive registered cost is required because it is the divisor
                                // below. Zero or negative skips the variation and table-price
                                // checks.
                                if (custoUtilizado.compareTo(BigDecimal.ZERO) > 0) {
                                    boolean novoCustoSuperior = iTmp.getVlrPrcCusto().compareTo(custoUtilizado) >= 0;
                                    boolean variacaoSuperiorLimit = false;
                                    BigDecimal variacaoCusto = null;
                                    boolean VariacaoPositiva = true;

                                    // Both branches subtract the smaller cost from the larger, so
                                    // variacaoCusto is never negative.
                                    if (novoCustoSuperior) {
                                        BigDecimal diffCusto = iTmp.getVlrPrcCusto().subtract(custoUtilizado).setScale(4, RoundingMode.HALF_EVEN);
                                        // Worked example: registered cost 10.00 and note cost
                                        // 12.00 give 2.0000 / 10.00 = 0.2000, and 0.2000 × 100 =
                                        // 20.0000 (percent).
                                        variacaoCusto = diffCusto.divide(custoUtilizado, 4, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100));
                                    } else {
                                        BigDecimal diffCusto = custoUtilizado.subtract(iTmp.getVlrPrcCusto()).setScale(4, RoundingMode.HALF_EVEN);
                                        variacaoCusto = diffCusto.divide(custoUtilizado, 4, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100));
                                    }
                                    // Strictly greater than the limit: with a 40 limit and cost
                                    // 10.00, a note cost of 14.00 (40.0000) passes and 14.01
                                    // (40.1000) is blocked.
                                    variacaoSuperiorLimit = variacaoCusto.abs().compareTo(barrarCustoVariacao) > 0;
                                    VariacaoPositiva = variacaoCusto.compareTo(BigDecimal.ZERO) >= 0;

                                    if (variacaoSuperiorLimit) {
                                        StringBuilder msgError = new StringBuilder();
                                        // The limit is printed negated when the variation is
                                        // negative.
                                        msgError.append(String.format("Variação de custo do produto %s à %s", VariacaoPositiva ? "superior" : "inferior", barrarCustoVariacao.multiply(new BigDecimal(VariacaoPositiva ? 1 : -1)))).append("\n");
                                        msgError.append(String.format("Tipo de validação              : %s", tipoCustoValidarMensagem.toString())).append("\n");
                                        msgError.append(String.format("Produto.                       : %s", iTmp)).append("\n");
                                        msgError.append(String.format("Custo anterior                 : R$ %s", custoUtilizado)).append("\n");
                                        msgError.append(String.format("Custo novo                     : R$ %s", iTmp.getVlrPrcCusto())).append("\n");
                                        msgError.append(String.format("Variação de                    :    %s", variacaoCusto)).append("\n");
                                        msgError.append(String.format("Quantidade produto convertido  :    %s", iTmp.getQtIt())).append("\n");
                                        msgError.append(String.format("Quantidade embalagem           :    %s", iTmp.getQtEmb()));

                                        RegistryErro.setErrorForChave(
                                                nf.getHashErro(),
                                                new Erro(
                                                        ECatalogoError.PRODUTO_VARIACAO_CUSTO,
                                                        msgError.toString(), true
                                                )
                                        );
                                    } else {
                                        // The table-price check runs only when the variation is
                                        // within the limit, so one item never gets both errors.
                                        if (validaPrecoVendaCusto) {
                                            if (iTmp.getVlrPrcCusto().compareTo(pcf.getVlrTabela()) > 0) {
                                                RegistryErro.setErrorForChave(
                                                        nf.getHashErro(),
                                                        new Erro(
                                                                ECatalogoError.PRODUTO_CUSTO_SUPERIOR_PRECO_TABELA,
                                                                String.format("Produto %s com preço '%f' de custo superior ao preço de tabela '%f'", iTmp, iTmp.getVlrPrcCusto(), pcf.getVlrTabela()), true
                                                        )
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Reached only for Danfe notes, because other notes force both status
                            // flags to active.
                            RegistryErro.setErrorForChave(
                                    nf.getHashErro(),
                                    new Erro(ECatalogoError.PRODUTO_INATIVO,
                                            String.format("Produto %s inativo/bloqueado na filial %d", iTmp, iTmp.getCdFilial())));
                        }
                    } else {
                        RegistryErro.setErrorForChave(
                                nf.getHashErro(),
                                new Erro(ECatalogoError.PRODUTO_INATIVO,
                                        String.format("Produto %s inativo/bloqueado na empresa", iTmp)));
                    }
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possivel validar custo do produto", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }
}
