package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.ConversaoEmbalagemItem;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.ItemApresentacao;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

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

public class NotaFiscalDao extends ObjetoDAO {

    public void calculaCusto(NotaFiscal nf) throws RetornoException {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa pessoa = nf.getDestinatario();
        CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);

        ERegimeTributarioFilial regimeTributario = pessoa.getRegimeTributario();
        boolean isFlagValorCustoDevolucaoCompraIgualEntrada = cpa.existeParamFilialEquals(1, nf.getCdFilial(), "FLAG_VALOR_CUSTO_DEVOLUCAO_COMPRA_IGUAL_ENTRADA", "1");
        boolean deduzRessacimento = false;

        // When tpMovOpTransa is 1 the regime comes from the emitter instead of the recipient, and
        // the ressarcimento flag is read only in the other case.
        if (mo.getTpMovOpTransa() == 1) {
            //Prepara código da filial para efetuar calculo usando regime tributario desta filial
            pessoa = nf.getEmitente();
            regimeTributario = pessoa.getRegimeTributario();
        } else {
            deduzRessacimento = cpa.existeParamFilialEquals(nf.getCdEmp(), pessoa.getCodigo(), "FLAG_GERA_RESSARCIMENTO_ICMS_ST_RET", "1");
        }

        // Regime costing is skipped only when the note asks not to recalculate and the filial flag
        // is also set.
        if (!nf.isNaoRecalcularImposto() || !isFlagValorCustoDevolucaoCompraIgualEntrada) {
            if (regimeTributario.equals(ERegimeTributarioFilial.SIMPLES_NACIONAL)
                    || regimeTributario.equals(ERegimeTributarioFilial.SIMPLES_NACIONAL_EXCESSO)) {
                calculaCustoSimples(nf);
            } else if (regimeTributario.equals(ERegimeTributarioFilial.LUCRO_PRESUMIDO)) {
                calculaCustoLucroPresumido(nf, deduzRessacimento);
            } else if (regimeTributario.equals(ERegimeTributarioFilial.LUCRO_REAL)) {
                calculaCustoLucroReal(nf, deduzRessacimento);
            } else if (pessoa.getTipoPessoa().equals(ETipoPessoa.FILIAL)) {
                RegistryErro.setErrorForChave(
                        nf.getHashErro(),
                        new Erro(
                                ECatalogoError.TRIB_REGIME_TRIBUTARIO_INCOMPATIVEL,
                                "Filial sem configuração de regime tributário"
                        )
                );
                return;
            }
        }

        // This runs after the regime branch, so it subtracts from whatever unit cost that branch
        // left; a negative result is clamped to zero by the loop below.
        if (mo.getTpMovOpTransa() == 0) {
            abaterVlrIcmsDesoneradoNoCusto(nf);
        }

        for (NotaFiscalItem item : itens) {
            // Zero or negative costs are forced to zero; the error is registered only outside
            // integration and when validation is not ignored.
            if (item.getVlrPrcCusto().compareTo(BigDecimal.ZERO) <= 0) {
                item.setVlrPrcCusto(BigDecimal.ZERO);
                if (!nf.isIntegracao() && !nf.isIgnorarValidacao()) {
                    RegistryErro.setErrorForChave(
                            nf.getHashErro(),
                            new Erro(
                                    ECatalogoError.PRODUTO_SEM_VALOR_DE_CUSTO,
                                    String.format("Protudo %s com valor de custo menor ou igual a zero", item),
                                    true)
                    );
                }
            }
            if (nf.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                if (item.getVlrPrcCusto().compareTo(BigDecimal.ZERO) > 0) {

                    // General cost is the unit cost minus the financial discount at scale 4, e.g.
                    // 10.50 - 0.25 = 10.2500; for other transaction types vlrCustoGer is left
                    // untouched.
                    item.setVlrCustoGer(item.getVlrPrcCusto()
                            .subtract(item.getVlrDescFinan())
                            .setScale(4, RoundingMode.HALF_EVEN));

                } else {
                    // Reached only with a cost of exactly zero, since negative costs were clamped
                    // above.
                    item.setVlrCustoGer(BigDecimal.ZERO);

                }
            }
        }
    }

    private void abaterVlrIcmsDesoneradoNoCusto(NotaFiscal nf) {
        // A flag of 0 means the exempted ICMS is deducted.
        if (nf.getFlagNaoAbaterIcmsDesonerado() == 0) {
            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                if (item.getVlrIcmsDesonerado().compareTo(BigDecimal.ZERO) > 0) {
                    // Per-unit share of the exempted ICMS, e.g. 3.00 over quantity 4 gives 0.7500
                    // off the unit cost; a zero quantity throws ArithmeticException.
                    BigDecimal vlrDesoneradoIt = item.getVlrIcmsDesonerado().divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN);
                    item.setVlrPrcCusto(item.getVlrPrcCusto().subtract(vlrDesoneradoIt));
                }
            }
        }
    }

    private void validarValorItem(NotaFiscal nf) throws RetornoException {
        Collection<NotaFiscalItem> items = nf.getNotaFiscalItens();
        for (NotaFiscalItem item : items) {
            if (!(nf.isIgnorarValidacao())) {
                // The item is flagged only when the declared total exceeds quantity times unit
                // price by at least the threshold.
                if (item.getVlrTotalProd().subtract(
                        item.getQtIt().multiply(
                                item.getVlrIt())).compareTo(new BigDecimal(0.01)) >= 0) {
                    RegistryErro.setErrorForChave(
                            nf.getHashErro(),
                            new Erro(ECatalogoError.PRODUTO_VLR_TOT_IT_DIVER_TOT_PEDIDO,
                                    String.format("Protudo %s com quantidade vezes o valor unitário divergente do valor total.\nQtde  %f\nVlr U %f\nVlr T %f\nVlr N %f", item, item.getQtIt(), item.getVlrIt(), item.getQtIt().multiply(item.getVlrIt()), item.getVlrTotalProd()),
                                    true)
                    );
                }
            }

            //Marcar tributadao quano nota de entrada entre esdado, não gerar imposto
            if (nf.isDanfe()
                    && nf.getEmitente().getUf().equalsIgnoreCase(nf.getDestinatario().getUf())
                    && !nf.getEmitente().isFlagUtilizarTribGeraDar()) {
                // This marking runs even when validation is ignored, and only for items with
                // current or prior tax substitution.
                Tributacao t = item.getTributacao();
                if (t.getSubsTribAnt() == 1 || t.getSubsTrib() == 1) {
                    item.setFlagNaoGerarImposto(true);
                }

            }

        }
    }

    private void processarConversaoEmbalagem(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT APRES_EMB_CP, ");
            sql.append("       APRES_QT_CP AS APRES_QT_CAD, ");
            // Here APRES_QT_CP is packaging times quantity and APRES_QT_CAD the registered
            // quantity alone; the supplier query returns the same shapes.
            sql.append("       ( APRES_EMB_CP *APRES_QT_CP)  AS APRES_QT_CP , ");
            sql.append("       0 TP_COD, ");
            sql.append("       0 AS FLAG_NAO_CONVERTER_EMBALAGEM, ");
            sql.append("       0 AS FLAG_TIPO_CONVERSAO, ");
            sql.append("       DS_UN ");
            sql.append("FROM   EST_PROD ");
            sql.append("INNER JOIN EST_PROD_UN_MED ON ");
            sql.append("EST_PROD.CD_EMP = EST_PROD_UN_MED.CD_EMP AND ");
            sql.append("EST_PROD.CD_UN_VD = EST_PROD_UN_MED.CD_CTR_UN ");
            sql.append("WHERE  EST_PROD.CD_EMP = ? ");
            sql.append("       AND EST_PROD.CD_PROD = ? ");
            sql.append("UNION ALL ");
            sql.append("SELECT CONVERT(VARCHAR(10), EST_PROD_FORN.APRES_EMB_CP), ");
            sql.append("       EST_PROD_FORN.APRES_QT_CP , ");
            sql.append("       EST_PROD_FORN.APRES_EMB_CP * EST_PROD_FORN.APRES_QT_CP , ");
            sql.append("       1, ");
            sql.append("       ISNULL(PG_FORN.FLAG_NAO_CONVERTER_EMBALAGEM, 0), ");
            sql.append("       ISNULL(EST_PROD_FORN.FLAG_TIPO_CONVERSAO, 0), ");
            sql.append("       DS_UN ");
            sql.append("FROM   EST_PROD_FORN ");
            sql.append("       INNER JOIN PG_FORN ON ");
            sql.append("       EST_PROD_FORN.CD_EMP = PG_FORN.CD_EMP AND ");
            sql.append("       EST_PROD_FORN.CD_FORN = PG_FORN.CD_FORN ");
            sql.append("       INNER JOIN EST_PROD ON ");
            sql.append("       EST_PROD_FORN.CD_EMP = EST_PROD.CD_EMP AND ");
            sql.append("       EST_PROD_FORN.CD_PROD = EST_PROD.CD_PROD ");
            sql.append("       INNER JOIN EST_PROD_UN_MED ON ");
            sql.append("       EST_PROD.CD_EMP = EST_PROD_UN_MED.CD_EMP AND ");
            sql.append("       EST_PROD.CD_UN_VD = EST_PROD_UN_MED.CD_CTR_UN ");
            sql.append("WHERE  EST_PROD_FORN.CD_EMP = ? ");
            sql.append("       AND EST_PROD_FORN.CD_PROD = ? ");
            sql.append("       AND EST_PROD_FORN.CD_FORN = ? ");
            // TP_COD DESC puts the supplier row (TP_COD 1) ahead of the product's own row (TP_COD
            // 0), and only the first row is read, so the supplier packaging wins whenever it
            // exists and the product packaging is the fallback.
            sql.append("ORDER BY TP_COD DESC ");
            pstmt = connection.prepareStatement(sql.toString());

            for (NotaFiscalItem item : itens) {
                Collection<ConversaoEmbalagemItem> embalagemItems = item.getConversaoEmb();
                BigDecimal qtIt = BigDecimal.ZERO;
                BigDecimal qtEmb = BigDecimal.ZERO;
                for (ConversaoEmbalagemItem embalagemItem : embalagemItems) {
                    // DANFE presentation quantities are applied directly without querying the
                    // database.
                    if (embalagemItem.isUsarDanfe()) {
                        qtIt = qtIt.add(embalagemItem.getQtItem().multiply(embalagemItem.getQtApreDanfe()));
                        qtEmb = qtEmb.add(embalagemItem.getQtApreDanfe());
                        embalagemItem.ajustaLote(embalagemItem.getQtApreDanfe());
                    } else {
                        pstmt.setInt(1, nf.getCdEmp());
                        pstmt.setInt(2, item.getCdProd());
                        pstmt.setInt(3, nf.getCdEmp());
                        pstmt.setInt(4, item.getCdProd());
                        pstmt.setInt(5, nf.getEmitente().getCodigo());

                        resultSet = pstmt.executeQuery();
                        if (resultSet.next()) {
                            ItemApresentacao ia = new ItemApresentacao();
                            ia.setQtdeItem(embalagemItem.getQtItem());
                            ia.setFlagNaoConverterEmbalagem(resultSet.getBoolean("FLAG_NAO_CONVERTER_EMBALAGEM"));
                            ia.setApresEmbCp(resultSet.getBigDecimal("APRES_QT_CP"));
                            ia.setApresQtCp(resultSet.getBigDecimal("APRES_QT_CP"));
                            ia.setApresQtCad(resultSet.getBigDecimal("APRES_QT_CAD"));
                            ia.setTpCod(resultSet.getInt("TP_COD"));
                            ia.setFlagConversaoPorLitro(resultSet.getBoolean("FLAG_TIPO_CONVERSAO"));
                            ia.setDsUn(resultSet.getString("DS_UN"));
                            item.setItemApres(ia);
                            item.setUn(ia.getDsUn());
                            if (!ia.isFlagNaoConverterEmbalagem()) {
                                BigDecimal qtCp = ia.getApresQtCp();
                                // A zero factor is taken as 1 so the division cannot fail and the
                                // quantity is not wiped out.
                                qtCp = qtCp.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtCp;
                                // Per-litre conversion divides, e.g. 10 units with factor 20 add
                                // 0.5000 to the quantity and 0.0500 to the packaging count;
                                // otherwise it multiplies, e.g. 10 × 12 = 120 and packaging grows
                                // by 12.
                                if (ia.isFlagConversaoPorLitro()) {
                                    qtIt = qtIt.add(embalagemItem.getQtItem().divide(qtCp, 4, RoundingMode.HALF_EVEN));
                                    qtEmb = qtEmb.add(BigDecimal.ONE.divide(qtCp, 4, RoundingMode.HALF_EVEN));

                                } else {
                                    qtIt = qtIt.add(embalagemItem.getQtItem().multiply(qtCp));
                                    qtEmb = qtEmb.add(qtCp);
                                }
                                embalagemItem.ajustaLote(qtCp);
                            } else {
                                qtIt = qtIt.add(embalagemItem.getQtItem());
                                qtEmb = qtEmb.add(BigDecimal.ONE);
                                item.setUn(ia.getDsUn());
                            }
                        } else {
                            // Without a packaging row the quantity is kept as is and counts as one
                            // packaging.
                            qtIt = qtIt.add(embalagemItem.getQtItem());
                            qtEmb = qtEmb.add(BigDecimal.ONE);
                        }
                    }
                }
                // Unit value is recomputed from the total over the converted quantity at 8
                // decimals, e.g. 120.00 / 120 = 1.00000000; a zero total quantity registers an
                // error and leaves the item's quantities unchanged.
                if (qtIt.compareTo(BigDecimal.ZERO) > 0) {
                    item.setQtEmb(qtEmb);
                    item.setQtIt(qtIt);
                    item.setVlrIt(item.getVlrTotalProd()
                            .divide(qtIt, 8, RoundingMode.HALF_EVEN));
                } else {
                    RegistryErro.setErrorForChave(
                            nf.getHashErro(),
                            new Erro(
                                    ECatalogoError.PRODUTO_QTDE_NAO_INFORMADA,
                                    String.format(
                                            "Protudo %s com conversão de embalarem incorreta Qtde de item(ns) após conversão %f com embalagem %f",
                                            item,
                                            qtIt,
                                            qtEmb
                                    ),
                                    false
                            )
                    );
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível alterar embalagem do produto", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void validarTributacao(NotaFiscal nf) throws RetornoException {

        // destOrig 1 starts with the supplier tribution table.
        if (nf.getMovimentoOperacao().getDestOrig() == 1) {
            validarTributacao(nf, true);
        } else {
            validarTributacao(nf, false);
        }
    }

    private void validarTributacao(NotaFiscal nf, boolean tribForn) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();

            String ufEmitente = nf.getEmitente().getUf();
            String ufDestinatario = nf.getDestinatario().getUf();
            // The item collection must be a List, or this cast throws ClassCastException.
            List<NotaFiscalItem> itens = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
            List<Tributacao> nftas = new ArrayList<>();
            List<Integer> cdProd = new ArrayList<>();

            // Items already marked tribForn are left out of the IN list, which is what narrows the
            // fallback pass to unmatched products.
            for (NotaFiscalItem nif : itens) {
                if (!nif.getTributacao().isTribForn()) {
                    cdProd.add(nif.getCdProd());
                }
            }

            String toString = Arrays.toString(cdProd.toArray());
            toString = toString.replace("[", "").replace("]", "");
            boolean error = false;
            StringBuilder msgError = new StringBuilder();

            // With tribForn the supplier table is used; otherwise the intra-state table when
            // emitter and recipient share a UF, compared case-insensitively, and the interstate
            // table when they differ.
            String table = "EST_PROD_PRC_REGIAO_FISCAL_TRIB_FORN";
            if (!tribForn) {
                table = "EST_PROD_CPL_TRIB_EST";
                if (!ufEmitente.equalsIgnoreCase(ufDestinatario)) {
                    table = "EST_PROD_CPL_TRIB_INTER";
                }
            }
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TRIB.CD_PROD, ");
            sql.append("       EST_TRIB.CD_TRIB, ");
            // Null tribution columns are read as 0, so absent settings compare as zero.
            sql.append("       ISNULL(EST_TRIB.CD_TRIB_FC, 0)    AS CD_TRIB_FC, ");
            sql.append("       ISNULL(EST_TRIB.ICMS, 0)          AS ICMS, ");
            sql.append("       ISNULL(EST_TRIB.SUBS_TRIB, 0)     AS SUBS_TRIB, ");
            sql.append("       ISNULL(EST_TRIB.ICMS_RD, 0)       AS ICMS_RD, ");
            sql.append("       ISNULL(EST_TRIB.SUBS_TRIB_ANT, 0) AS SUBS_TRIB_ANT, ");
            sql.append("       ISNULL(EST_TRIB.ISENTO, 0)        AS ISENTO ");
            sql.append("FROM   ").append(table).append(" TRIB");
            sql.append("       INNER JOIN EST_TRIB ");
            sql.append("               ON TRIB.CD_TRIB = EST_TRIB.CD_TRIB ");
            sql.append("WHERE  TRIB.CD_EMP = ? ");
            sql.append("       AND TRIB.CD_FILIAL = ? ");
            sql.append("       AND TRIB.CD_PROD IN (").append(toString).append(") ");
            sql.append("       AND TRIB.TP_MOV = ? ");
            sql.append("       AND TRIB.TP_TRANSA = ? ");
            if (tribForn) {
                sql.append("       AND TRIB.CD_FORN = ? ");
            }
            pstmt = connection.prepareStatement(sql.toString());
            MovimentoOperacao mo = nf.getMovimentoOperacao();
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, mo.getTpMov());
            pstmt.setInt(4, mo.getTpMovOpTransa());
            if (tribForn) {
                pstmt.setInt(5, nf.getEmitente().getCodigo());
            }

            rs = pstmt.executeQuery();

            while (rs.next()) {
                Tributacao nfta = new Tributacao();
                nfta.setCdProd(rs.getInt("CD_PROD"));
                nfta.setCdTrib(rs.getInt("CD_TRIB"));
                nfta.setCdTribFc(Utils.padLeft(3, rs.getInt("CD_TRIB_FC")));
                nfta.setIcms(rs.getInt("ICMS"));
                nfta.setSubsTrib(rs.getInt("SUBS_TRIB"));
                nfta.setIcmsRd(rs.getInt("ICMS_RD"));
                nfta.setSubsTribAnt(rs.getInt("SUBS_TRIB_ANT"));
                nfta.setIsento(rs.getInt("ISENTO"));
                nftas.add(nfta);
            }

            for (Tributacao tAux : nftas) {
                NotaFiscalItem iTmp = new NotaFiscalItem(tAux.getCdProd());
                // The probe item holds only the product code, so contains and indexOf rely on
                // NotaFiscalItem equality for that code; indexOf returns the first matching item
                // only.
                if (itens.contains(iTmp)) {
                    Tributacao t = itens.get(itens.indexOf(iTmp)).getTributacao();
                    // msgError is never cleared, so each registered error text also carries the
                    // lines of earlier mismatching products.
                    if ((!t.equals(tAux))) {
                        error = true;
                        msgError.append("Produto com tributação na nota fiscal diferente ou não compatível (configuração) com o cadastro do complemento de produtos.").append("\n");
                        msgError.append(String.format("Produto               : %s", iTmp)).append("\n");
                        msgError.append(String.format("NCM                   : %s", iTmp.getNcm())).append("\n");
                        msgError.append(String.format("Tributação cadastro   : %s", tAux.getCdTribFc())).append("\n");
                        msgError.append(String.format("Tributação nota fiscal: %s", t.getCdTribFc())).append("\n");
                        RegistryErro.setErrorForChave(
                                nf.getHashErro(),
                                new Erro(
                                        ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO,
                                        msgError.toString()
                                )
                        );
                    } else {
                        t.setTribForn(true);
                    }
                }
            }

            // Any mismatch ends validation here, so the fallback pass never runs once an error was
            // registered.
            if (error) {
                return;
            }
            // A supplier pass that did not return a row for every item falls back to the state
            // tables; items matched here already have tribForn set, so the second pass queries
            // only the rest, and because it runs with tribForn false it never recurses again.
            if (!tribForn || nftas.size() == itens.size()) {
                return;
            }
            validarTributacao(nf, false);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível alterar embalagem do produto", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

}
