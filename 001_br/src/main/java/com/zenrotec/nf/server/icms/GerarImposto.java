/*
 * Computes per-item tax values for a fiscal document (IPI, own ICMS, ICMS substitution, FECOP,
 * retained ICMS) and then checks them. A public getImposto overload reads company and branch
 * parameters into instance flags, optionally reloads each item's taxation rule through UtilDao,
 * and hands control to ProcessaImposto. ProcessaImposto makes three passes over the items. The
 * first gives each taxed item a new Imposto, picks one generator from the rule's flags, and then
 * applies the DARE, SUFRAMA and Simples Nacional overrides in that order. The second fills cost
 * values, and the third records consistency errors under the document's error hash. The nf field
 * and the three flags are instance state reassigned by getImposto, so the private methods assume
 * it ran first, and one instance should not process two documents concurrently.
 */
package com.zenrotec.nf.server.icms;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ESimNao;
import br.zenrotec.nfe.core.enums.ETipoPrecoBaseIcmsSubstituicao;
import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;
import br.zenrotec.nfe.persistencia.notasfiscais.NotaFiscalDao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class GerarImposto {
    /**
     * Document being processed. getImposto assigns it, and every private step reads it instead of
     * taking the document as a parameter.
     */
    private INotaTributacao nf;
    /**
     * True when FLAG_CONS_TRIB_GRUPO is "1" at company level or, failing that, at branch level. It
     * is passed to UtilDao when the item taxation is loaded.
     */
    private boolean flagConsTribGrupo = false;
    /**
     * True when the company parameter FILIAL_OPTANTE_SIMPLES_NACIONAL is "1". When set,
     * ProcessaImposto calls geraFilialSimples for every taxed item after the other adjustments.
     */
    private boolean isFlagFilialSimples = false;
    /**
     * Connection handed to every DAO and parameter reader this class creates, including those
     * created per item inside geraSubsTrib.
     */
    private final IConexao viaServer;
    /**
     * True when FLAG_VINCULO_GRUPO_MVA_POR_NCM is "1". When set, geraSubsTrib skips the MVA
     * refresh that flagTipoDadosDare 1 would otherwise trigger, though items originating from an
     * incoming note still get it.
     */
    private boolean flagVinculoGrupoMvaPorNcm = false;

    public GerarImposto(IConexao c) {
        viaServer = c;
    }

    /**
     * Default entry: no DARE generation, data type 0, and taxation is reloaded from the database
     * for every item.
     */
    public void getImposto(INotaTributacao nf) throws RetornoException {
        getImposto(nf, 0, 0, true);
    }

    /**
     * Same as the default entry, but with caller-chosen DARE generation and DARE data type.
     */
    public void getImposto(INotaTributacao nf, int gerarDare, int flagTipoDadosDare) throws RetornoException {
        getImposto(nf, gerarDare, flagTipoDadosDare, true);
    }

    /**
     * DARE data type fixed at 0, so geraSubsTrib computes own ICMS from the taxation parameters
     * rather than from the item's stored values.
     */
    public void getImposto(INotaTributacao nf, int gerarDare) throws RetornoException {
        getImposto(nf, gerarDare, 0, true);
    }

    /**
     * Keeps the Tributacao already attached to each item instead of reloading it. Items that carry
     * none are then reported by ProcessaImposto as lacking taxation.
     */
    public void getImpostoComTribExistente(INotaTributacao nf) throws RetornoException {
        getImposto(nf, 0, 0, false);
    }

    /**
     * Parameters are read again on every call and the flags are reassigned, not merged, so a
     * parameter change takes effect on the next document. gerarDare is passed raw to
     * setTributacaoItens but only as a positive/non-positive switch to ProcessaImposto.
     */
    public void getImposto(INotaTributacao nf, int gerarDare, int flagTipoDadosDare, boolean isPegarTributacao) throws RetornoException {
        //pegar tributação de todos os itens
        UtilDao ud = new UtilDao(viaServer);
        CadastraParAplicacao cpa = new CadastraParAplicacao(viaServer);
        // Each parameter is read with "0" as the default when absent. Only the exact text "1"
        // enables a flag, and any other stored value counts as disabled.
        String paramEmpresa = cpa.getParamEmpresa(1, "FILIAL_OPTANTE_SIMPLES_NACIONAL", "0");
        isFlagFilialSimples = paramEmpresa.equals("1");
        paramEmpresa = cpa.getParamEmpresa(1, "FLAG_CONS_TRIB_GRUPO", "0");
        flagConsTribGrupo = paramEmpresa.equals("1");
        // The branch value is consulted only when the company value is not "1". A company-level
        // "1" therefore wins, and a branch cannot switch it off.
        if (!flagConsTribGrupo) {
            paramEmpresa = cpa.getParamFilial(1, nf.getCdFilial(), "FLAG_CONS_TRIB_GRUPO", "0");
            flagConsTribGrupo = paramEmpresa.equals("1");
        }
        paramEmpresa = cpa.getParamEmpresa(1, "FLAG_VINCULO_GRUPO_MVA_POR_NCM", "0");
        flagVinculoGrupoMvaPorNcm = paramEmpresa.equals("1");
        // Stored before loading taxation and before ProcessaImposto because both the DAO call and
        // the private generators work on this field.
        this.nf = nf;
        if (isPegarTributacao) {
            ud.setTributacaoItens(this.nf, flagConsTribGrupo, gerarDare);
        }
        // Any positive gerarDare means DARE mode; zero or negative means normal generation.
        ProcessaImposto(nf.getHashErro(), (gerarDare > 0 ? true : false), flagTipoDadosDare);
    }

    /**
     * Runs three passes over the same item collection: generate, cost, validate. A
     * RetornoException thrown by geraIcms or geraSubsTrib (directly or through getVlrSubstPmc or
     * geraSubsTribAnt) aborts the whole document. Other problems are registered with RegistryErro
     * under hashCodeError, and processing continues with the next item.
     */
    private void ProcessaImposto(int hashCodeError, boolean isGerarDare, int flagTipoDadosDare) throws RetornoException {
        Collection<Item> itens = nf.getItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        // The party whose SUFRAMA status is checked below: the recipient for movement type 0 (the
        // branch later commented as entrada), the issuer otherwise.
        Pessoa geradorImposto = mo.getTpMovOpTransa() == 0 ? nf.getDestinatario() : nf.getEmitente();
        for (Item prod : itens) {
            Collection<String> procGeracao = prod.getProcessoGeracaoImpostos();
            // Items lacking a taxation rule or its parameters go to the else branch and are not
            // given a new Imposto.
            if (prod.getTributacao() != null && prod.getTributacao().getParamImposto() != null) {
                // Items flagged not to generate tax are only logged to standard output on incoming
                // movements, but registered as an error otherwise. Either way setImposto is
                // skipped, so the item keeps whatever Imposto it already had.
                if (prod.isFlagNaoGerarImposto() == true) {
                    if (mo.getTpMovOpTransa() == 0) {
                        System.out.println(String.format("%s Produto %s definido para não gerar imposto", Utils.formatoDataHoraSimples.format(new Date()), prod));
                    } else {
                        RegistryErro.setErrorForChave(hashCodeError, new Erro(ECatalogoError.NOTA_ITEM_NAO_GERA_IMPOSTO, String.format("Produto %s definido para não gerar imposto", prod)));
                    }
                    continue;
                }
                Tributacao t = prod.getTributacao();
                ParametroImposto paramImposto = t.getParamImposto();
                // A fresh Imposto replaces the previous one before any calculation, so values from
                // an earlier run on the same document are not carried over.
                Imposto imposto = new Imposto();
                prod.setImposto(imposto);
                // procGeracao accumulates a human-readable trace of the calculation. The
                // negative-substitution error later embeds this whole trace.
                procGeracao.add(String.format("Tributação utilizada %s", t));
                //IPI
                BigDecimal vlrForIPI = BigDecimal.ZERO;
                // IPI base is the gross total only for incoming documents whose issuer does not
                // use the net value; otherwise discount is subtracted. Example: total 1000,
                // discount 100, IPI 10% gives 100.00 in the first case and 90.00 otherwise.
                if (mo.getTpMovOpTransa() == 0 && !nf.getEmitente().isFlagBaseIpiVlrLiquido()) {
                    vlrForIPI = prod.getVlrTotalProd();
                } else {
                    vlrForIPI = prod.getVlrTotalProd().subtract(prod.getVlrDesc());
                }
                // The item's own IPI value is kept when its percentage is zero or negative. A
                // positive percentage replaces it with base × percentage / 100, rounded to 2
                // places half-even.
                imposto.setVlrIpi(prod.getVlrIpi());
                if (prod.getPercIpi().compareTo(BigDecimal.ZERO) > 0) {
                    imposto.setVlrIpi(vlrForIPI.multiply(prod.getPercIpi()).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN));
                }
                imposto.setQtProd(prod.getQtIt());
                imposto.setPercIcmsDestinoDifal(paramImposto.getPercIcmsDestinoDifal());
                imposto.setPercIcmsOrigemDifal(paramImposto.getPercIcmsOrigemDifal());
                imposto.setGerarDifal(paramImposto.isGerarDifal());
                imposto.setGerarDar(paramImposto.isGerarDar());
                // Initialised empty so the history is non-null even when the rule carries no
                // interstate message.
                imposto.setHist("");                
                procGeracao.add(String.format("Valor do IPI %.4f = %.4f * %.4f / %.4f", imposto.getVlrIpi(), prod.getVlrTotalProd(), prod.getPercIpi(), 100.0));
                procGeracao.add(String.format("Quantidade de produto %.2f", prod.getQtIt()));
                procGeracao.add(String.format("Valor do produto %.4f", prod.getVlrIt()));
                procGeracao.add(String.format("Valor do desconto %.4f", prod.getVlrDesc()));
                procGeracao.add(String.format("Valor total do produto %.4f", prod.getVlrTotalProd()));
                if (t.getMessagemInterEstadual() != null) {
                    imposto.setHist(t.getMessagemInterEstadual().getMessage());
                }
                imposto.setVlrProd(prod.getVlrIt());
                imposto.setPercDesconto(prod.getPercDesc());
                imposto.setVlrDesconto(prod.getVlrDesc());
                imposto.setVlrTotalProd(prod.getVlrTotalProd());
                // CST taken from the taxation code. geraSubsTrib checks it for "60" to clear the
                // FECOP ST fields.
                imposto.setCst(prod.getTributacao().getCdTribFc());
                procGeracao.add(String.format("Tributação marcada ICMS %s", ESimNao.fromCode(t.getIcms())));
                procGeracao.add(String.format("Tributação marcada Substuição Tributária %s", ESimNao.fromCode(t.getSubsTrib())));
                procGeracao.add(String.format("Tributação marcada Isento %s", ESimNao.fromCode(t.getIsento())));
                procGeracao.add(String.format("Tributação marcada Substuição Tributária Anterior %s", ESimNao.fromCode(t.getSubsTribAnt())));
                procGeracao.add(String.format("Tributação marcada FlagGerarIcmsSubsDare %s", ESimNao.fromCode(t.isFlagGerarIcmsSubsDare() ? 1 : 0)));
                procGeracao.add(String.format("Tributação marcada FlagOutros %s", ESimNao.fromCode(t.isFlagOutros() ? 1 : 0)));
                // In DARE mode, items originating from an incoming note preload the item's ICMS
                // rate. It survives only where the chosen generator does not set the rate itself.
                if (isGerarDare == true) {
                    if (prod.isFlagOrigProdNfEnt() == true) {
                        imposto.setAliqIcms(prod.getAliqIcms());
                    }
                }
                //Primeiro verifica os dados Referentes a ICMS
                if (t.getIcms() == 1) {
                    geraIcms(prod, imposto);
                    // With deferral, operation ICMS and deferred ICMS are copied from the
                    // parameters rounded to 2 places. When operation ICMS is positive, the item
                    // ICMS becomes operation minus deferred. Example: operation 180.00, deferred
                    // 60.00 gives ICMS 120.00.
                    if (t.isDiferimento() == true) {
                        imposto.setVlrIcmsOP(paramImposto.getVlrIcmsOP().setScale(2, RoundingMode.HALF_EVEN));
                        imposto.setPercDiferimento(paramImposto.getPercDiferimento());
                        imposto.setVlrIcmsDiferimento(paramImposto.getVlrIcmsDiferimento().setScale(2, RoundingMode.HALF_EVEN));
                        // Uses the rate geraIcms has just stored, so this line must stay after
                        // that call.
                        imposto.setPercIcmsOP(imposto.getAliqIcms());
                        if (paramImposto.getVlrIcmsOP().compareTo(BigDecimal.ZERO) > 0) {
                            imposto.setVlrIcms(imposto.getVlrIcmsOP().subtract(imposto.getVlrIcmsDiferimento()));
                        }
                    }
                } else if (t.getSubsTrib() == 1) {
                    geraSubsTrib(prod, imposto, flagTipoDadosDare);
                } else if (t.getIsento() == 1) {
                    geraIsento(prod, imposto);
                } else if (t.getSubsTribAnt() == 1) {
                    // Outside DARE mode, or when the rule does not ask for DARE substitution, the
                    // item is handled as previous substitution. Only when both hold is it
                    // recalculated as ordinary substitution.
                    if (!isGerarDare || t.isFlagGerarIcmsSubsDare() == false) {
                        geraSubsTribAnt(prod, imposto, flagTipoDadosDare);
                    } else {
                        procGeracao.add(String.format("Gerando Substuição Tributária >> SubsTribAnt - Sim, FlagGerarIcmsSubsDare - Sim"));
                        geraSubsTrib(prod, imposto, flagTipoDadosDare);
                    }
                } else if (t.isFlagOutros() == true) {
                    procGeracao.add(String.format("Gerando Outros Valores >> SubsTribAnt - Sim, FlagGerarIcmsSubsDare - Não, FlagOutros - Sim"));
                    geraOutrosValores(prod, imposto);
                }else if(!t.isIcmsDesonerado() && !t.isDiferimento()){
                    StringBuilder sb = new StringBuilder();
                    sb.append("Tributação do produto (").append(prod).append(") não possui classificação para geração de tributos.").append("\n");
                    sb.append("Tributação.: ").append(t);
                    RegistryErro.setErrorForChave(hashCodeError, new Erro(ECatalogoError.TRIB_SEM_CLASSF_PARA_GERACAO, sb.toString()));
                }

                // DARE adjustments run only for NotaFiscal instances flagged to generate DARE.
                // They run after the main generator so they can overwrite its results.
                if (nf instanceof NotaFiscal) {
                    if (((NotaFiscal) nf).isGeraDare()) {
                        geraDare(prod, imposto);
                    }
                }
                // SUFRAMA applies when destOrig is 0 and the party chosen above is
                // SUFRAMA-registered. It must follow ICMS generation because it moves the computed
                // ICMS into the SUFRAMA field.
                if (mo.getDestOrig() == 0 && geradorImposto.isSuframa()) {
                    //Caso seja para geração do tributo no suframa 
                    geraSuframa(prod, imposto);
                }
                //se a filial é optante pelo Simples Nacional 
                //zerar todos os impostos
                if (isFlagFilialSimples == true) {
                    // Runs last among the overrides, zeroing own ICMS and IPI fields.
                    // geraFilialSimples leaves the substitution base and value untouched.
                    geraFilialSimples(prod, imposto);
                }

                // For reduction type 3 with the stored reduction exactly 100, base and ICMS are
                // recomputed from the gross total at 4 places. geraIcms stores only reductions
                // below 100, while geraSubsTrib also stores 100. Example: total 500, rate 12 gives
                // base 500 and ICMS 60.0000.
                if (paramImposto.getTpRedBaseImp() == 3) {
                    if (imposto.getPercRed().compareTo(new BigDecimal(100)) == 0) {
                        imposto.setVlrBaseIcms(prod.getVlrTotalProd());
                        imposto.setVlrIcms(imposto.getVlrBaseIcms().multiply(imposto.getAliqIcms()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                    }
                }
                // On incoming items marked not to credit tax, own base and ICMS are zeroed, but
                // only when there is no substitution base. Items with substitution keep their own
                // ICMS.
                if ((prod instanceof NotaFiscalItem) && (mo.getTpMovOpTransa() == 0) && ((NotaFiscalItem) prod).isFlagNaoCreditarImposto() && (imposto.getVlrBaseIcmsSubs().compareTo(BigDecimal.ZERO) == 0)) {
                    imposto.setVlrBaseIcms(BigDecimal.ZERO);
                    imposto.setVlrIcms(BigDecimal.ZERO);
                }
                //se flag marcado na parametrização.
                if (paramImposto.isOrigemTribDare()) {
                    prod.setImpostoDare(imposto);
                    prod.setImposto(new Imposto());
                }
            } else {
                // Missing taxation follows the same split as the no-tax flag: logged and traced
                // for incoming movements, registered as an error otherwise.
                if (mo.getTpMovOpTransa() == 0) {
                    prod.getProcessoGeracaoImpostos().add(String.format("Produto %s não tem tributação ou parâmetros para gerar imposto", prod));
                    System.out.println(String.format("%s Produto %s não tem tributação para gerar imposto", Utils.formatoDataHoraSimples.format(new Date()), prod));
                } else {
                    RegistryErro.setErrorForChave(hashCodeError, new Erro(ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO, String.format("Produto %s não tem tributação ou parâmetros para gerar imposto", prod)));
                }
            }
        }

        /*
        *Calcular o custo da nota fiscal após a alimentação dos dados de impostos
         */
        if (nf instanceof NotaFiscal) {
            // For non-incoming documents, NotaFiscalDao.calculaCusto computes item costs first and
            // the loop copies them into each Imposto. Copying before the DAO call would store the
            // previous cost.
            if (nf.getMovimentoOperacao().getTpMovOpTransa() != 0) {
                //Calular configuração do custo
                NotaFiscalDao dao = new NotaFiscalDao(viaServer);
                dao.calculaCusto((NotaFiscal) nf);
                for (Item prod : itens) {
                    // Items for which getImpostoItem returns null are skipped in this pass and the
                    // next.
                    Imposto impostoItem = prod.getImpostoItem();
                    if (impostoItem != null) {
                        impostoItem.setVlrCustoProd(prod.getVlrPrcCusto());
                    }
                }
            } else {
                for (Item prod : itens) {
                    Imposto impostoItem = prod.getImpostoItem();
                    if (impostoItem != null) {
                        //no caso de entrada o custo já vem calculado do gerador da nota de entrada
                        if (prod.getTributacao() != null) {
                            // Incoming cost comes from the taxation parameters when a rule is
                            // attached, and from the item otherwise.
                            impostoItem.setVlrCustoProd(prod.getTributacao().getParamImposto().getVlrPrcCusto());
                        } else {
                            impostoItem.setVlrCustoProd(prod.getVlrPrcCusto());
                        }
                    }
                }
            }
        }

        /**
         * Verificação das informações geradas.
         */
        for (Item prod : itens) {
            Imposto impostoItem = prod.getImpostoItem();
            if (impostoItem != null) {
                Tributacao t = prod.getTributacao();
                // Reductions of 100 or more mean "no reduction" and are cleared to zero for
                // output. geraSubsTrib stores 100 when nothing applies, and the type-3 check above
                // runs before this clearing so it still sees 100.
                if (impostoItem.getPercRed().compareTo(BigDecimal.valueOf(100)) >= 0) {
                    impostoItem.setPercRed(BigDecimal.ZERO);
                }
                if (impostoItem.getPercRedSubs().compareTo(BigDecimal.valueOf(100)) >= 0) {
                    impostoItem.setPercRedSubs(BigDecimal.ZERO);
                }
                if (impostoItem.getPercRedPmc().compareTo(BigDecimal.valueOf(100)) >= 0) {
                    impostoItem.setPercRedPmc(BigDecimal.ZERO);
                }
                /**
                 * Verificar campo individualmente
                 */
                if (impostoItem.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) < 0
                        && t != null && t.getParamImposto() != null) {
                    ParametroImposto paramImposto = t.getParamImposto();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Produto %s \n");
                    sb.append("Com tributação [%s] está com valor de ICMS Substituição menor que (0) Zero \n");
                    sb.append(StringUtils.join(prod.getProcessoGeracaoImpostos().toArray(), "\n").replaceAll("%", ""));
                    // For substitution type 3 the base came from the parameter's pauta value used
                    // as PMC, so the message points at the PMC. Other types point at the
                    // substitution reduction and the pauta/MVA value.
                    if (paramImposto.getTpSubs() == 3) {
                        sb.append("\nValor do produto [%s], \nvalor PMC do produto [%s], \nVerifique o valor de PMC do produto");
                        RegistryErro.setErrorForChave(hashCodeError, new Erro(ECatalogoError.TRIB_COM_VALOR_NEGATIVO, String.format(sb.toString(), prod, t, prod.getVlrIt(), prod.getVlrPmc())));
                    } else {
                        sb.append("\nVerifique Percentual Redução de substituição tributária [%s] e percentual de Pauta ou IVA [%s]");
                        RegistryErro.setErrorForChave(hashCodeError, new Erro(ECatalogoError.TRIB_COM_VALOR_NEGATIVO, String.format(sb.toString(), prod, t, paramImposto.getPercRedSubsTrib(), paramImposto.getVlrPautaIva())));
                    }
                }
                // Item total, discount and ICMS base are rounded with Round.round2 and written
                // back before the comparison, so the check uses the stored precision.
                prod.setVlrTotalProd(Round.round2(prod.getVlrTotalProd()));
                prod.setVlrDesc(Round.round2(prod.getVlrDesc()));
                impostoItem.setVlrBaseIcms(Round.round2(impostoItem.getVlrBaseIcms()));
                // Upper limit for the ICMS base is total minus discount, plus item freight when
                // freight enters the base. Example: total 100.00, discount 10.00, freight 5.00
                // with the flag set gives 95.00, so a base of 96.00 is reported.
                BigDecimal aux = prod.getVlrTotalProd().subtract(prod.getVlrDesc());
                if (nf.isFlagFreteBaseIcms()) {
                    aux = aux.add(prod.getVlrFreteIt());
                }
                if (impostoItem.getVlrBaseIcms().compareTo(aux) > 0
                        && t != null && t.getParamImposto() != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Produto %s \n");
                    sb.append("Com tributação [%s] está com valor de BASE ICMS [%s] maior que o valor do produto de [%s]");
                    RegistryErro.setErrorForChave(hashCodeError, new Erro(ECatalogoError.TRIB_VLR_BASE_ICMS_MAIOR_VLR_PROD, String.format(sb.toString(), prod, t, impostoItem.getVlrBaseIcms().setScale(2, RoundingMode.HALF_EVEN), aux)));
                }
            }
        }
    }


    /**
     * Computes own ICMS: base = (total − discount [+ freight]) × reduction / 100 and ICMS = base ×
     * rate / 100, each at 4 places half-even. Example: total 1000, discount 100, no freight,
     * reduction 61.11, rate 18 gives base 549.9900, ICMS 98.9982 and "outros" 350.01. A zero rate
     * throws and aborts the document.
     */
    private void geraIcms(Item prod, Imposto imposto) throws RetornoException {
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Tributacao t = prod.getTributacao();
        ParametroImposto paramImposto = t.getParamImposto();
        BigDecimal vlrTotalProd = prod.getVlrTotalProd().subtract(prod.getVlrDesc());
        // A reduction of zero or less means none, represented as 100 so the base equals the full
        // value.
        BigDecimal vlrPercRed = (paramImposto.getPercRed().compareTo(BigDecimal.ZERO) > 0 ? paramImposto.getPercRed() : new BigDecimal(100));
        BigDecimal vlrIcmsAux = paramImposto.getPercIcmsOrigem();
        Pessoa emitente = nf.getEmitente();
        // For incoming documents from a micro-enterprise issuer, the issuer's Simples rate
        // replaces the parameter's origin rate.
        if (mo.getTpMovOpTransa() == 0
                && emitente.isMicroEmpresa()) {
            vlrIcmsAux = emitente.getPercIcmsSimples();
        }
        // The zero-rate check runs after the micro-enterprise substitution, so a micro-enterprise
        // issuer without a Simples rate also throws. The message then names the supplier
        // registration.
        if (vlrIcmsAux.compareTo(BigDecimal.ZERO) == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Não foi encontrado percentual de ICMS para geração de tributos").append("\n");
            if (mo.getTpMovOpTransa() == 0) {
                sb.append(String.format("no cadastro de fornecedor.....: [%s]", emitente)).append("\n");
                sb.append("Regine micro-empresa").append("\n");
            }
            sb.append("Produto.......: ").append(prod).append("\n");
            sb.append("Tributação....: ").append(t).append("\n");
            sb.append("Movimentação..: ").append(mo);
            throw new RetornoException(sb.toString());
        }
        // Freight joins the value after the rate check and before the base is taken, so it is also
        // reduced and counted in "outros".
        if (nf.isFlagFreteBaseIcms()) {
            vlrTotalProd = vlrTotalProd.add(prod.getVlrFreteIt());
        }
        imposto.setVlrBaseIcms(vlrTotalProd.multiply(vlrPercRed).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
        
        // FECOP base defaults to the ICMS base. Only outgoing movements replace it below.
        imposto.setVlrBaseFecop(imposto.getVlrBaseIcms());
        
        imposto.setVlrIcms(imposto.getVlrBaseIcms().multiply(vlrIcmsAux).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
        imposto.setAliqIcms(vlrIcmsAux);
        
        // On outgoing movements, a positive FECOP rate copies the precomputed FECOP base and value
        // from the parameters, rounded to 2 places; otherwise the FECOP base is zeroed. Incoming
        // movements keep the ICMS base.
        if(mo.getTpMovOpTransa() == 1){//saida            
            if(paramImposto.getPercAliqFecop().compareTo(BigDecimal.ZERO) > 0){
                imposto.setPercFecop(paramImposto.getPercAliqFecop());
                imposto.setVlrBaseFecop(paramImposto.getVlrBaseFecop().setScale(2, RoundingMode.HALF_EVEN));
                imposto.setVlrFecop(paramImposto.getVlrFecop().setScale(2, RoundingMode.HALF_EVEN));
                imposto.setVlrBaseFecopDestino(paramImposto.getVlrBaseFecop().setScale(2, RoundingMode.HALF_EVEN));
            }else{
                imposto.setVlrBaseFecop(BigDecimal.ZERO);//Percentual informado fica 0 (zero) base do fecp                
            }
            
        }
        
        // The reduction is recorded only when it actually reduces, so geraIcms never stores 100.
        if (vlrPercRed.compareTo(new BigDecimal(100)) < 0) {
            imposto.setPercRed(vlrPercRed);
        }
        // "Outros" is the portion of the value outside the base. It is zero without reduction and
        // includes freight when the freight flag is set.
        imposto.setVlrOutros(vlrTotalProd.subtract(imposto.getVlrBaseIcms()));
    }

    /**
     * Computes own ICMS and then, when the movement allows it, substitution ICMS by substitution
     * type. The starting value always includes item freight and is read from imposto's total and
     * discount, which lets geraSubsTribAnt feed adjusted figures. It also writes into the shared
     * ParametroImposto (modality, pauta/MVA), so later readers of that object see the changes.
     */
    private void geraSubsTrib(Item prod, Imposto imposto, int flagTipoDadosDare) throws RetornoException {
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Tributacao t = prod.getTributacao();
        ParametroImposto paramImposto = t.getParamImposto();
        Pessoa destinatario = nf.getDestinatario();
        Pessoa emitente = nf.getEmitente();
        Collection<String> procGeracao = prod.getProcessoGeracaoImpostos();
        procGeracao.add(String.format("Aliquota de icms vindo dos parâmetros de tributação do produto %f", paramImposto.getPercIcmsOrigem()));
        BigDecimal vlrTotalProd = imposto.getVlrTotalProd().subtract(imposto.getVlrDesconto()).add(prod.getVlrFreteIt());
        BigDecimal vlrTotalProdIcms = vlrTotalProd;
        BigDecimal vlrTotalProdIcmsSubs = vlrTotalProd;
        procGeracao.add(String.format("Valor total do produto para tributação %.4f", vlrTotalProd));
        procGeracao.add(String.format("Valor total do produto icms %.4f", vlrTotalProd));
        // Reduction precedence: product parameter, then issuer, then 100 (none).
        BigDecimal percRed = new BigDecimal(100);
        if (paramImposto.getPercRed().compareTo(BigDecimal.ZERO) > 0) {
            percRed = paramImposto.getPercRed();
            procGeracao.add(String.format("Percentual de redução pelo parâmetros da tributação no produto %.4f", percRed));
        } else if (emitente.getPercRed().compareTo(BigDecimal.ZERO) > 0) {
            percRed = emitente.getPercRed();
            procGeracao.add(String.format("Percentual de redução pelo parâmetros da tributação no emitente %.4f", percRed));
        }
        // A substitution reduction of zero or less means none (100).
        BigDecimal vlrPercRedSubs = (paramImposto.getPercRedSubsTrib().compareTo(BigDecimal.ZERO) > 0 ? paramImposto.getPercRedSubsTrib() : new BigDecimal(100));
        procGeracao.add(String.format("Percentual de red da subst pelo parâmetros da tributação no produto %.4f", paramImposto.getPercRedSubsTrib()));
        procGeracao.add(String.format("Percentual de red da subst pelo parâmetros da tributação no produto validando se é zero %.4f", vlrPercRedSubs));
        // Stores values up to and including 100. ProcessaImposto later turns 100 into zero.
        if (percRed.compareTo(new BigDecimal(100)) <= 0) {
            imposto.setPercRed(percRed);
        }
        if (vlrPercRedSubs.compareTo(new BigDecimal(100)) <= 0) {
            imposto.setPercRedSubs(vlrPercRedSubs);
        }
        // With a non-zero DARE data type, an issuer not using taxation for DAR, and no
        // micro-enterprise status, own ICMS is copied from the values already on the item instead
        // of being computed.
        if (!(flagTipoDadosDare == 0) && !(emitente.isFlagUtilizarTribGeraDar())
                && !emitente.isMicroEmpresa()) {
            imposto.setAliqIcms(prod.getAliqIcms());
            imposto.setVlrBaseIcms(prod.getVlrBaseIcms());
            imposto.setVlrIcms(prod.getVlrIcmsIt());
                if(emitente.isMicroEmpresa()){
                    if(emitente.getPercRed().compareTo(BigDecimal.ZERO) > 0){
                        imposto.setVlrBaseIcms(vlrTotalProdIcms.multiply(emitente.getPercRed()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                    }
                    imposto.setAliqIcms(emitente.getPercIcmsSimples());
                }
        }else if (emitente.isMicroEmpresa()) {
            if (flagTipoDadosDare == 0 || emitente.isFlagUtilizarTribGeraDar()) {
                imposto.setAliqIcms(paramImposto.getPercIcmsOrigem());
                imposto.setVlrBaseIcms(vlrTotalProdIcms.multiply(percRed).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                imposto.setVlrIcms(imposto.getVlrBaseIcms().multiply(paramImposto.getPercIcmsOrigem()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
            } else {
                imposto.setAliqIcms(prod.getAliqIcms());
                imposto.setVlrBaseIcms(prod.getVlrBaseIcms());
                imposto.setVlrIcms(prod.getVlrIcmsIt());
                if (emitente.getPercRed().compareTo(BigDecimal.ZERO) > 0) {
                    imposto.setVlrBaseIcms(vlrTotalProdIcms.multiply(emitente.getPercRed()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                }
            }
        }else {
            // Ordinary case. Example: value 1000, reduction 100, origin rate 12 gives base
            // 1000.0000 and ICMS 120.0000.
            imposto.setAliqIcms(paramImposto.getPercIcmsOrigem());
            imposto.setVlrBaseIcms(vlrTotalProdIcms.multiply(percRed).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
            imposto.setVlrIcms(imposto.getVlrBaseIcms().multiply(paramImposto.getPercIcmsOrigem()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
        }
        
        // On outgoing movements with a FECOP rate, the FECOP destination base starts as the own
        // ICMS base. The FECOP ST block below can overwrite it.
        if(mo.getTpMovOpTransa() == 1){//saida
            if(paramImposto.getPercAliqFecop().compareTo(BigDecimal.ZERO) > 0){
                imposto.setVlrBaseFecopDestino(imposto.getVlrBaseIcms());
            }
        }
        procGeracao.add(String.format("Moviventação gera icms subst %s", ESimNao.fromCode(mo.getGeraIcmsSubs())));
        // Substitution is computed only when the movement's geraIcmsSubs is 0. Otherwise Imposto
        // keeps only own ICMS, and the FECOP ST handling inside this block is skipped too.
        if (mo.getGeraIcmsSubs() == 0) {
            imposto.setPercIcmsSubs(paramImposto.getPercIcmsDestino());
            imposto.setPercIva(paramImposto.getVlrPautaIva());
            imposto.setVlrPmc(prod.getVlrPmc());
            procGeracao.add(String.format("Valor Base para calculo ICMS (%.4f * %.4f /100)", vlrTotalProdIcms, percRed));
            procGeracao.add(String.format("Percentagem ICMS destino (%.4f)", paramImposto.getPercIcmsDestino()));
            procGeracao.add(String.format("Valor Pauta ou IVA ou PMC (%.4f)", paramImposto.getVlrPautaIva()));
            procGeracao.add(String.format("Valor PMC do produto (%.4f)", prod.getVlrPmc()));
            procGeracao.add(String.format("Base para calculo ICMS (%.4f * %.4f /100)", imposto.getVlrBaseIcms(), paramImposto.getPercIcmsOrigem()));
            procGeracao.add(String.format("Valor ICMS origem (%.4f)", imposto.getVlrIcms()));
            procGeracao.add(String.format("Tipo de substituição %s", ETipoSubstituicao.fromCode(paramImposto.getTpSubs())));
            // The substitution type chooses the base: 0 MVA or PMC, 1 per-unit pauta times
            // quantity, 2 a value-driven amount, 3 PMC taken from the pauta field, and 4 PMPF
            // taken from the pauta field. Any other code leaves the substitution fields as they
            // were.
            switch (paramImposto.getTpSubs()) {
                case 0://MVA
                    // Modality 4 is written into the shared parameters and switched to 0 on the
                    // PMC path.
                    paramImposto.setModaliBaseIcmsSubst(4);//Percentual de margem de valor adicionado
                    procGeracao.add(String.format("Produto controla PMC %s", ESimNao.fromCode(prod.isCtrPmc() ? 1 : 0)));
                    procGeracao.add(String.format("Tipo de preço base Icms subst emitente - %s", emitente.getTipoPrecoBaseIcmsSubs()));
                    // The PMC path is taken only when the product controls PMC and the issuer's
                    // base price type is one of the two PRECO_MAXIMO_CONS values.
                    if (prod.isCtrPmc()
                            && (emitente.getTipoPrecoBaseIcmsSubs().equals(ETipoPrecoBaseIcmsSubstituicao.PRECO_MAXIMO_CONS)
                            || emitente.getTipoPrecoBaseIcmsSubs().equals(ETipoPrecoBaseIcmsSubstituicao.PRECO_MAXIMO_CONS_RESP))) {
                        paramImposto.setModaliBaseIcmsSubst(0);
                        imposto.setPercIva(BigDecimal.ZERO);
                        // Validates the PMC and may set the item's base reduction. It returns
                        // nothing and can throw, aborting the document.
                        getVlrSubstPmc(prod, vlrTotalProdIcms);
                        
                        procGeracao.add(String.format("Percentual de red. base PMC emitente (%.4f)", emitente.getPercReduBasePmc()));
                        procGeracao.add(String.format("Percentual de red. base PMC emitente caso ZERO transforma para 100"));
                        // The PMC reduction comes from the issuer by default and from the
                        // product's substitution reduction for PRECO_MAXIMO_CONS_RESP. Zero or
                        // less means 100.
                        BigDecimal percRedPmc = (emitente.getPercReduBasePmc().compareTo(BigDecimal.ZERO) > 0 ? emitente.getPercReduBasePmc() : new BigDecimal(100));
                        if (emitente.getTipoPrecoBaseIcmsSubs().equals(ETipoPrecoBaseIcmsSubstituicao.PRECO_MAXIMO_CONS_RESP)) {
                            procGeracao.add(String.format("Tipo de preço base Icms subst emitente == %s", ETipoPrecoBaseIcmsSubstituicao.PRECO_MAXIMO_CONS_RESP));
                            procGeracao.add(String.format("Percentual de red. base PMC produto (%.4f)", paramImposto.getPercRedSubsTrib()));
                            percRedPmc = (paramImposto.getPercRedSubsTrib().compareTo(BigDecimal.ZERO) > 0 ? paramImposto.getPercRedSubsTrib() : new BigDecimal(100));
                        }
                        // Base = PMC × quantity, reduced only when below 100. Example: PMC 20,
                        // quantity 10, reduction 90 gives 200 and then 180.0000.
                        vlrTotalProdIcmsSubs = prod.getVlrPmc().multiply(prod.getQtIt());
                        procGeracao.add(String.format("Valor da base de icms subst (%.4f * %.4f)", prod.getVlrPmc(), prod.getQtIt()));
                        if (percRedPmc.compareTo(new BigDecimal(100)) < 0) {
                            imposto.setPercRedSubs(percRedPmc);
                            imposto.setPercRedPmc(percRedPmc);
                            procGeracao.add(String.format("Percentual de red. subst (%.4f)", percRedPmc));
                            procGeracao.add(String.format("Percentual de red. PMC (%.4f)", percRedPmc));
                            vlrTotalProdIcmsSubs = vlrTotalProdIcmsSubs.multiply(percRedPmc).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN);
                        }
                    } else {
                        // For non-micro-enterprise issuers, the MVA is refreshed through
                        // UtilDao.buscaNovoIva using the item's ICMS rate, and the result
                        // overwrites the parameter's pauta/MVA value.
                        if (!emitente.isMicroEmpresa()){
                            if (flagTipoDadosDare == 1 && !flagVinculoGrupoMvaPorNcm) {
                                UtilDao ud = new UtilDao(viaServer);
                                BigDecimal novoIva = ud.buscaNovoIva(paramImposto, prod.getAliqIcms());
                                paramImposto.setVlrPautaIva(novoIva);
                            } else if (prod.isFlagOrigProdNfEnt()) {
                                UtilDao ud = new UtilDao(viaServer);
                                BigDecimal novoIva = ud.buscaNovoIva(paramImposto, prod.getAliqIcms());
                                paramImposto.setVlrPautaIva(novoIva);
                            }
                        }                         
                        imposto.setPercIva(paramImposto.getVlrPautaIva());
                        procGeracao.add(String.format("Destinatário não abate desconto %s",ESimNao.fromCode(destinatario.isSubstNaoAbateDesconto() ? 1 : 0)));
                        // When the issuer does not deduct discount, the base restarts from the
                        // gross total plus freight.
                        if (emitente.isSubstNaoAbateDesconto()) {
                            vlrTotalProdIcmsSubs = prod.getVlrTotalProd().add(prod.getVlrFreteIt());
                            procGeracao.add(String.format("Valor para calculo (%.4f)", vlrTotalProdIcmsSubs));
                        }
                        // Other expenses are added, then IPI unless the issuer ignores it, then
                        // the substitution reduction, then the MVA. Example: value 1000, IPI 100,
                        // no reduction, MVA 40 gives 1100 and then 1540.0000. A substitution rate
                        // of 18 gives 277.20, minus own ICMS 120, for a value of 157.2000.
                        vlrTotalProdIcmsSubs = vlrTotalProdIcmsSubs.add(prod.getVlrOutrasDespesas());
                        if (!emitente.isIgnorarIpiBaseSubst()) {
                            vlrTotalProdIcmsSubs = vlrTotalProdIcmsSubs.add(imposto.getVlrIpi());
                        }
                        procGeracao.add(String.format("Valor para calculo (%.4f)", vlrTotalProdIcmsSubs));
                        procGeracao.add(String.format("Valor da base de icms subst (%.4f * %.4f / 100)", vlrTotalProdIcmsSubs, vlrPercRedSubs));
                        vlrTotalProdIcmsSubs = vlrTotalProdIcmsSubs.multiply(vlrPercRedSubs).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN);
                        procGeracao.add(String.format("Valor da base de icms subst (%.4f) ", vlrTotalProdIcmsSubs));
                        procGeracao.add(String.format("Valor da base de icms subst (%.4f + ( %.4f * %.4f / 100))", vlrTotalProdIcmsSubs, vlrTotalProdIcmsSubs, imposto.getPercIva()));
                        vlrTotalProdIcmsSubs = vlrTotalProdIcmsSubs.add((vlrTotalProdIcmsSubs.multiply(imposto.getPercIva()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN)));
                        procGeracao.add(String.format("Valor da base de icms subst (%.4f)", vlrTotalProdIcmsSubs));
                    }
                    imposto.setVlrBaseIcmsSubs(vlrTotalProdIcmsSubs);
                    // Substitution value is base × substitution rate / 100 minus own ICMS. It goes
                    // negative when own ICMS exceeds the gross substitution amount, which the
                    // outgoing rule below and ProcessaImposto handle.
                    imposto.setVlrIcmsSubs(imposto.getVlrBaseIcmsSubs().multiply(imposto.getPercIcmsSubs()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN).subtract(imposto.getVlrIcms()));
                    procGeracao.add(String.format("Valor do icms subst (%.4f * %.4f / %.4f)", imposto.getVlrBaseIcmsSubs(), imposto.getPercIcmsSubs(), 100.0));
                    procGeracao.add(String.format("Valor do icms subst (%.4f)", imposto.getVlrBaseIcmsSubs().multiply(imposto.getPercIcmsSubs()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN)));
                    procGeracao.add(String.format("Valor do icms subst %.4f == %.4f * %.4f / %.4f - %.4f", imposto.getVlrIcmsSubs(), imposto.getVlrBaseIcmsSubs(), imposto.getPercIcmsSubs(), 100.0, imposto.getVlrIcms()));
                    break;
                // Type 1 multiplies quantity by the per-unit pauta held in percIva. Example:
                // quantity 10, pauta 5.00, rate 18 gives base 50 and 9.0000 minus own ICMS.
                case 1:
                    imposto.setVlrBaseIcmsSubs(vlrTotalProdIcmsSubs);
                    paramImposto.setModaliBaseIcmsSubst(5);
                    imposto.setVlrBaseIcmsSubs(prod.getQtIt().multiply(imposto.getPercIva()));
                    imposto.setVlrIcmsSubs(imposto.getVlrBaseIcmsSubs().multiply(imposto.getPercIcmsSubs()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN).subtract(imposto.getVlrIcms()));
                    break;
                // Type 2 sets the substitution value to value × percIva / 100, raises it to the
                // guaranteed per-unit minimum × quantity when that is larger, and back-computes
                // the base as (substitution + own ICMS) / rate × 100. A rate of zero or less
                // throws.
                case 2:
                    procGeracao.add(String.format("Percentual de imcs subst (%.4f) ", imposto.getPercIcmsSubs()));
                    if(imposto.getPercIcmsSubs().compareTo(BigDecimal.ZERO) > 0){
                        imposto.setVlrIcmsSubs(vlrTotalProdIcmsSubs.multiply(imposto.getPercIva()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN));
                        imposto.setVlrBaseIcmsSubs(vlrTotalProdIcmsSubs);
                        paramImposto.setModaliBaseIcmsSubst(5);
			if(paramImposto.getVlrIcmsSubsGarantir().compareTo(BigDecimal.ZERO)>0 && imposto.getVlrIcmsSubs().compareTo(paramImposto.getVlrIcmsSubsGarantir().multiply(prod.getQtIt()))< 0) {
                            imposto.setVlrIcmsSubs(paramImposto.getVlrIcmsSubsGarantir().multiply(prod.getQtIt()));
			}
                        if(imposto.getVlrIpi().compareTo(BigDecimal.ZERO) > 0){
                            imposto.setVlrBaseIcmsSubs(vlrTotalProdIcmsSubs.multiply(imposto.getVlrIpi()));
                        }               	
                        // Example for type 2: value 1000, percIva 5 gives 50, and a minimum of 6 ×
                        // 10 units raises it to 60. With own ICMS 120 and rate 18, (180 / 18) ×
                        // 100 gives a base of 1000.0000. Division runs before multiplication at 4
                        // places.
                        imposto.setVlrBaseIcmsSubs((imposto.getVlrIcmsSubs().add(imposto.getVlrIcms())).divide(imposto.getPercIcmsSubs(), 4, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100)));                                                
			break;
                    }else{
                        throw new RetornoException(String.format("Percentual de imcs subst não informado "));
                    }
                // Type 3 stores the pauta as the item's PMC, reduces it per unit and multiplies by
                // quantity. Example: pauta 25, no reduction, quantity 4, rate 18 gives base 100
                // and 18 minus own ICMS.
                case 3:
                    imposto.setPercIva(BigDecimal.ZERO);
                    paramImposto.setModaliBaseIcmsSubst(0);
                    prod.setVlrPmc(paramImposto.getVlrPautaIva());
                    procGeracao.add(String.format("Valor PMC do produto (%.4f)", prod.getVlrPmc()));
                    vlrTotalProdIcmsSubs = prod.getVlrPmc();
                    procGeracao.add(String.format("Valor da base de icms subst (%.4f) ", vlrTotalProdIcmsSubs));
                    procGeracao.add(String.format("Valor da base de icms subst (%.4f + ( %.4f * %.4f / 100))", vlrTotalProdIcmsSubs, vlrTotalProdIcmsSubs, vlrPercRedSubs));
                    vlrTotalProdIcmsSubs = vlrTotalProdIcmsSubs.multiply(vlrPercRedSubs).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN);//Produto Unitário
                    procGeracao.add(String.format("Valor total da base de icms subst (%.4f * %.4f) ", vlrTotalProdIcmsSubs, prod.getQtIt()));
                    imposto.setVlrBaseIcmsSubs(vlrTotalProdIcmsSubs.multiply(prod.getQtIt()));
                    procGeracao.add(String.format("Valor de icms subst ((%.4f * %.4f / 100) - %.4f)  ", imposto.getVlrBaseIcmsSubs(), imposto.getPercIcmsSubs(), imposto.getVlrIcms()));
                    imposto.setVlrIcmsSubs(imposto.getVlrBaseIcmsSubs().multiply(imposto.getPercIcmsSubs()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN).subtract(imposto.getVlrIcms()));
                    procGeracao.add(String.format("Valor de icms subst %.4f  ", imposto.getVlrIcmsSubs()));
                    // The shared parameter's pauta is zeroed after use, so anything reading it
                    // later from the same ParametroImposto sees zero.
                    paramImposto.setVlrPautaIva(BigDecimal.ZERO);
                    break;
                // Type 4 works like type 3, but stores the pauta as the item's PMPF and leaves the
                // parameter's pauta in place.
                case 4:
                    imposto.setPercIva(BigDecimal.ZERO);
                    prod.setVlrPmpf(paramImposto.getVlrPautaIva());
                    paramImposto.setModaliBaseIcmsSubst(0);
                    vlrTotalProdIcmsSubs = paramImposto.getVlrPautaIva();
                    procGeracao.add(String.format("Valor da base de icms subst (%.4f) ", vlrTotalProdIcmsSubs));
                    procGeracao.add(String.format("Valor da base de icms subst (%.4f + ( %.4f * %.4f / 100))", vlrTotalProdIcmsSubs, vlrTotalProdIcmsSubs, vlrPercRedSubs));
                    vlrTotalProdIcmsSubs = vlrTotalProdIcmsSubs.multiply(vlrPercRedSubs).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN);//Produto Unitário
                    procGeracao.add(String.format("Valor total da base de icms subst (%.4f * %.4f) ", vlrTotalProdIcmsSubs, prod.getQtIt()));
                    imposto.setVlrBaseIcmsSubs(vlrTotalProdIcmsSubs.multiply(prod.getQtIt()));
                    procGeracao.add(String.format("Valor de icms subst ((%.4f * %.4f / 100) - %.4f)  ", imposto.getVlrBaseIcmsSubs(), imposto.getPercIcmsSubs(), imposto.getVlrIcms()));
                    imposto.setVlrIcmsSubs(imposto.getVlrBaseIcmsSubs().multiply(imposto.getPercIcmsSubs()).divide(new BigDecimal(100), 4, RoundingMode.HALF_EVEN).subtract(imposto.getVlrIcms()));
                    procGeracao.add(String.format("Valor de icms subst %.4f  ", imposto.getVlrIcmsSubs()));
                    break;
            }
            // A negative substitution value on outgoing movements is zeroed only when the branch
            // parameter ZERAR_VLR_ICMS_ST_NEGATIVO_NF_SAIDA is "1". The parameter is read only
            // when a negative value occurs.
            if(mo.getTpMovOpTransa() == 1){//Saida e caso total do icms substituição ficar negativo enviar 0 (zero) parametrizado pela filial
                if(imposto.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) < 0){
                    CadastraParAplicacao cpa = new CadastraParAplicacao(viaServer);
                    String zerarVlrIcmsStNegativoNfSaida = cpa.getParamFilial(1, nf.getCdFilial(), "ZERAR_VLR_ICMS_ST_NEGATIVO_NF_SAIDA", "0");
                    if(zerarVlrIcmsStNegativoNfSaida.equals("1")){
                        imposto.setVlrIcmsSubs(BigDecimal.ZERO);
                    }
                }
            }
            
            // A positive FECOP ST value in the parameters turns on the DAR FECOP flag and copies
            // the FECOP figures rounded to 2 places. A CST containing "60" then clears the ST
            // FECOP base, value and rate but keeps the DAR value. The destination base is taken
            // from the possibly cleared ST base.
            if(paramImposto.getVlrFecopSt().compareTo(BigDecimal.ZERO)>0){                    
                imposto.setGerarDarFecop(true);
                imposto.setVlrDarFecop(paramImposto.getVlrFecopSt().setScale(2, RoundingMode.HALF_EVEN));
                
                imposto.setVlrBaseFecopSt(paramImposto.getVlrBaseFecopSt().setScale(2, RoundingMode.HALF_EVEN));
                imposto.setVlrFecopSt(paramImposto.getVlrFecopSt().setScale(2, RoundingMode.HALF_EVEN));
                imposto.setPercFecopSt(paramImposto.getPercAliqFecopSt());                    
                if(imposto.getCst() != null && imposto.getCst().contains("60")){
                    imposto.setVlrBaseFecopSt(BigDecimal.ZERO);
                    imposto.setVlrFecopSt(BigDecimal.ZERO);
                    imposto.setPercFecopSt(BigDecimal.ZERO);
                }                                                         
                imposto.setVlrBaseFecop(paramImposto.getVlrBaseFecop().setScale(2, RoundingMode.HALF_EVEN));
                imposto.setVlrFecop(paramImposto.getVlrFecop().setScale(2, RoundingMode.HALF_EVEN));
                imposto.setPercFecop(paramImposto.getPercAliqFecop());
                imposto.setVlrBaseFecopDestino(imposto.getVlrBaseFecopSt().setScale(2, RoundingMode.HALF_EVEN));
            }
            // Checked independently of the previous block. It sets the DARE FECOP ST flag, copies
            // the same ST figures with the same "60" clearing, and records the guide type.
            if(paramImposto.isGerarDarFecopSt()){
                imposto.setGerarDareFecopSt(true);
                imposto.setVlrBaseFecopSt(paramImposto.getVlrBaseFecopSt().setScale(2, RoundingMode.HALF_EVEN));
                imposto.setVlrFecopSt(paramImposto.getVlrFecopSt().setScale(2, RoundingMode.HALF_EVEN));
                imposto.setPercFecopSt(paramImposto.getPercAliqFecopSt());
                if(imposto.getCst() != null && imposto.getCst().contains("60")){
                    imposto.setVlrBaseFecopSt(BigDecimal.ZERO);
                    imposto.setVlrFecopSt(BigDecimal.ZERO);
                    imposto.setPercFecopSt(BigDecimal.ZERO);
                }
                imposto.setTpGuiaDare(paramImposto.getTpSubsTribFecopSt());
            }            
        }
    }

    /**
     * Zeroes own and substitution ICMS and books the net value as exempt. Example: total 200,
     * discount 20 gives an exempt value of 180.
     */
    private void geraIsento(Item prod, Imposto imposto) {
        imposto.setAliqIcms(BigDecimal.ZERO);
        imposto.setVlrBaseIcms(BigDecimal.ZERO);
        imposto.setVlrIcms(BigDecimal.ZERO);
        imposto.setVlrBaseIcmsSubs(BigDecimal.ZERO);
        imposto.setVlrIcmsSubs(BigDecimal.ZERO);
        imposto.setVlrAcresSubsProduto(BigDecimal.ZERO);
        imposto.setVlrIsentas(prod.getVlrTotalProd().subtract(prod.getVlrDesc()));
    }

    /**
     * Handles previously substituted goods in three ways chosen from the movement's retained-ICMS
     * flags. With neither flag, every ICMS field is zeroed and the net value goes to "outros".
     * Incoming movements with reimbursement back out the merchandise price and reuse geraSubsTrib.
     * Other movements with reimbursement copy retained values from the parameters. When only the
     * retained flag is set, nothing is written here.
     */
    private void geraSubsTribAnt(Item prod, Imposto imposto, int flagTipoDadosDare) throws RetornoException {
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        if (mo.getFlagGerarIcmsRetido() == 0 && mo.isFlagGerarIcmsRetidoParaRessarcimento() == false) {
            imposto.setAliqIcms(BigDecimal.ZERO);
            imposto.setVlrBaseIcms(BigDecimal.ZERO);
            imposto.setVlrIcms(BigDecimal.ZERO);
            imposto.setVlrBaseIcmsSubs(BigDecimal.ZERO);
            imposto.setVlrIcmsSubs(BigDecimal.ZERO);
            imposto.setVlrAcresSubsProduto(BigDecimal.ZERO);
            imposto.setVlrBaseIcmsRetido(BigDecimal.ZERO);
            imposto.setVlrIcmsRetido(BigDecimal.ZERO);
            imposto.setVlrOutros(prod.getVlrTotalProd().subtract(prod.getVlrDesc()));
            imposto.setVlrImpostoReaCE(BigDecimal.ZERO);
        } else if (mo.getTpMovOpTransa() == 0 && mo.isFlagGerarIcmsRetidoParaRessarcimento() == true) {
            //calcular o ICMS SUBS como se fosse outra tributação
            Tributacao tributacao = prod.getTributacao();
            ParametroImposto paramImposto = tributacao.getParamImposto();
            BigDecimal vlrPautaIva = paramImposto.getVlrPautaIva();
            BigDecimal vlrItTotal = prod.getVlrTotalProd();
            BigDecimal vlrDesconto = imposto.getVlrDesconto();
            // Net value here is total minus discount plus other expenses, taken from the item
            // rather than from Imposto.
            BigDecimal vlrItTotalLiq = vlrItTotal.subtract(prod.getVlrDesc()).add(prod.getVlrOutrasDespesas());
            BigDecimal aliq = paramImposto.getPercIcmsDestino();
            //preço da mercadoria: valor líquido / (100 + (aliq. ICMS subst * MVA ou pauta / 100)) * 100
            BigDecimal precoMerc = vlrItTotalLiq.divide(BigDecimal.valueOf(100).add(aliq.multiply(vlrPautaIva).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN)), 4, RoundingMode.HALF_EVEN).multiply(BigDecimal.valueOf(100));
            // Both Imposto and item totals are set temporarily to the backed-out price, and
            // discount is zeroed, because geraSubsTrib reads these fields. They are restored right
            // after the call, so the order of these lines matters.
            imposto.setVlrTotalProd(precoMerc);
            prod.setVlrTotalProd(precoMerc);
            imposto.setVlrDesconto(BigDecimal.ZERO);//desconto já calculado em cima do total
            geraSubsTrib(prod, imposto, flagTipoDadosDare);
            imposto.setVlrDesconto(vlrDesconto);
            prod.setVlrTotalProd(vlrItTotal);
            imposto.setVlrTotalProd(vlrItTotal);
            // Operation and retained figures are copied to the item before the Imposto fields are
            // zeroed below, which would otherwise lose them.
            prod.setVlrBaseIcmsOP(imposto.getVlrBaseIcms());//base icms operação
            prod.setVlrIcmsOP(imposto.getVlrIcms());//valor icms operação
            prod.setPercIcmsOP(imposto.getAliqIcms());//percentual icms operação
            prod.setPercIcmsRet(imposto.getPercIcmsSubs());//percentual utilizado para base icms Retido
            imposto.setVlrBaseIcmsRetido(imposto.getVlrBaseIcmsSubs());
            imposto.setVlrIcmsRetido(imposto.getVlrIcmsSubs());
            // When the rate used differs from the parameter's origin rate, a positive difference
            // is moved from the operation rate to the retained rate, and both values are
            // recomputed at 2 places. Example: used 20, origin 18 gives a difference of 2, an
            // operation rate of 18, and a retained rate of substitution rate + 2.
            if (paramImposto.getPercIcmsOrigem().compareTo(imposto.getAliqIcms()) != 0) {
                //nesse caso, a alíquota vem do convênio onde não possui alíquota intermediaria
                //para calcular a operação e o retido, somo esse valor ao retido e retiro da operacao
                BigDecimal percFecopRet = imposto.getAliqIcms().subtract(paramImposto.getPercIcmsOrigem());
                if (percFecopRet.compareTo(BigDecimal.ZERO) > 0) {
                    prod.setPercIcmsOP(imposto.getAliqIcms().subtract(percFecopRet));
                    prod.setPercIcmsRet(imposto.getPercIcmsSubs().add(percFecopRet));

                    prod.setVlrIcmsOP(imposto.getVlrBaseIcms().multiply(prod.getPercIcmsOP()).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN));
                    imposto.setVlrIcmsRetido(imposto.getVlrBaseIcmsSubs().multiply(prod.getPercIcmsRet()).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN));
                }
            }
            // The MVA is saved on the item before the Imposto ICMS and substitution fields are
            // cleared, so this item carries these figures only as operation and retained values.
            prod.setPercIvaRet(imposto.getPercIva());
            imposto.setVlrIcmsSubs(BigDecimal.ZERO);
            imposto.setAliqIcms(BigDecimal.ZERO);
            imposto.setVlrIcms(BigDecimal.ZERO);
            imposto.setPercIva(BigDecimal.ZERO);
            imposto.setVlrBaseIcms(BigDecimal.ZERO);
            imposto.setVlrBaseIcmsSubs(BigDecimal.ZERO);
            imposto.setPercRed(BigDecimal.ZERO);
            imposto.setPercIcmsSubs(BigDecimal.ZERO);
            imposto.setPercRedSubs(BigDecimal.ZERO);
        } else if (mo.isFlagGerarIcmsRetidoParaRessarcimento() == true) {
            Tributacao tributacao = prod.getTributacao();
            ParametroImposto paramImposto = tributacao.getParamImposto();
            if (paramImposto.getVlrIcmsRetido().compareTo(BigDecimal.ZERO) > 0 && paramImposto.getVlrBaseIcmsRetido().compareTo(BigDecimal.ZERO) > 0) {
                //quando é substituição anterior
                imposto.setVlrIcmsRetido(paramImposto.getVlrIcmsRetido());
                imposto.setVlrBaseIcmsRetido(paramImposto.getVlrBaseIcmsRetido());
                // Retained FECOP is base × FECOP rate / 100 at 2 places. Example: base 500, rate 2
                // gives 10.00.
                if(paramImposto.getPercAliqFecop().compareTo(BigDecimal.ZERO) > 0){
                    imposto.setPercFecopRet(paramImposto.getPercAliqFecop());
                    imposto.setVlrBaseFecopRet(imposto.getVlrBaseIcmsRetido());
                    imposto.setVlrFecopRet(imposto.getVlrBaseFecopRet().multiply(imposto.getPercFecopRet()).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN));
                }
            }
            imposto.setVlrIcmsSubs(BigDecimal.ZERO);
            imposto.setAliqIcms(BigDecimal.ZERO);
            imposto.setVlrIcms(BigDecimal.ZERO);
            imposto.setPercIva(BigDecimal.ZERO);
            imposto.setVlrBaseIcms(BigDecimal.ZERO);
            imposto.setVlrBaseIcmsSubs(BigDecimal.ZERO);
            imposto.setPercRed(BigDecimal.ZERO);
            imposto.setPercIcmsSubs(BigDecimal.ZERO);
            imposto.setPercRedSubs(BigDecimal.ZERO);
        }
    }

    /**
     * Zeroes own, substitution and retained ICMS and books the net value (total minus discount) as
     * "outros".
     */
    private void geraOutrosValores(Item prod, Imposto imposto) {
        nf.getMovimentoOperacao();
        imposto.setAliqIcms(BigDecimal.ZERO);
        imposto.setVlrBaseIcms(BigDecimal.ZERO);
        imposto.setVlrIcms(BigDecimal.ZERO);
        imposto.setVlrBaseIcmsSubs(BigDecimal.ZERO);
        imposto.setVlrIcmsSubs(BigDecimal.ZERO);
        imposto.setVlrAcresSubsProduto(BigDecimal.ZERO);
        imposto.setVlrBaseIcmsRetido(BigDecimal.ZERO);
        imposto.setVlrIcmsRetido(BigDecimal.ZERO);
        imposto.setVlrOutros(prod.getVlrTotalProd().subtract(prod.getVlrDesc()));
        imposto.setVlrImpostoReaCE(BigDecimal.ZERO);
    }

    /**
     * DARE override, applied after the main generator. A micro-enterprise recipient has its ICMS
     * and substitution fields zeroed, with the net value moved to "outros". Otherwise the same
     * zeroing happens only when the rule has a positive code and DARE generation type 0 or 2; any
     * other case leaves Imposto unchanged.
     */
    private void geraDare(Item prod, Imposto imposto) {
        Pessoa destinatario = nf.getDestinatario();
        Tributacao t = prod.getTributacao();
        ParametroImposto paramImposto = t.getParamImposto();
        if (destinatario.isMicroEmpresa()) {
            imposto.setAliqIcms(BigDecimal.ZERO);
            imposto.setVlrBaseIcms(BigDecimal.ZERO);
            imposto.setVlrIcms(BigDecimal.ZERO);
            imposto.setVlrBaseIcmsSubs(BigDecimal.ZERO);
            imposto.setVlrIcmsSubs(BigDecimal.ZERO);
            imposto.setVlrAcresSubsProduto(BigDecimal.ZERO);
            imposto.setVlrIsentas(BigDecimal.ZERO);
            imposto.setPercIva(BigDecimal.ZERO);
            imposto.setVlrOutros(prod.getVlrTotalProd().subtract(prod.getVlrDesc()));
            imposto.setVlrImpostoReaCE(BigDecimal.ZERO);
        } else if (paramImposto.getCdTrib() > 0 && (paramImposto.getTpGeracaoDare() == 0 || paramImposto.getTpGeracaoDare() == 2)) {
            // The substitution value is captured before being zeroed so type-3 rules can keep it
            // per unit. Example: substitution 36.00, quantity 12 gives 3.0000.
            BigDecimal vlrIcmsSubsAnt = imposto.getVlrIcmsSubs();
            imposto.setAliqIcms(BigDecimal.ZERO);
            imposto.setVlrBaseIcms(BigDecimal.ZERO);
            imposto.setVlrIcms(BigDecimal.ZERO);
            imposto.setVlrBaseIcmsSubs(BigDecimal.ZERO);
            imposto.setVlrIcmsSubs(BigDecimal.ZERO);
            imposto.setVlrAcresSubsProduto(BigDecimal.ZERO);
            imposto.setVlrIsentas(BigDecimal.ZERO);
            imposto.setPercIva(BigDecimal.ZERO);
            imposto.setVlrOutros(prod.getVlrTotalProd().subtract(prod.getVlrDesc()));
            imposto.setVlrImpostoReaCE(BigDecimal.ZERO);
            if (paramImposto.getTpSubs() == 3) {
                imposto.setVlrImpostoReaCE(vlrIcmsSubsAnt.divide(prod.getQtIt(), 4, RoundingMode.HALF_EVEN));
            }
        }
    }

    /**
     * Moves the computed ICMS into the SUFRAMA value and zeroes base, ICMS, substitution, exempt
     * and "outros". The ICMS rate is left as it was.
     */
    private void geraSuframa(Item prod, Imposto imposto) {
        imposto.setVlrSuframa(imposto.getVlrIcms());//é o que se gera o imposto
        imposto.setVlrBaseIcms(BigDecimal.ZERO);
        imposto.setVlrIcms(BigDecimal.ZERO);
        imposto.setVlrBaseIcmsSubs(BigDecimal.ZERO);
        imposto.setVlrIcmsSubs(BigDecimal.ZERO);
        imposto.setVlrIsentas(BigDecimal.ZERO);
        imposto.setVlrOutros(BigDecimal.ZERO);
        imposto.setVlrImpostoReaCE(BigDecimal.ZERO);
    }

    /**
     * Zeroes rate, own ICMS, IPI and the related fields for a Simples Nacional branch.
     * Substitution base and value are not touched.
     */
    private void geraFilialSimples(Item prod, Imposto imposto) {
        imposto.setAliqIcms(BigDecimal.ZERO);
        imposto.setVlrBaseIcms(BigDecimal.ZERO);
        imposto.setVlrIcms(BigDecimal.ZERO);
        imposto.setVlrIpi(BigDecimal.ZERO);
        imposto.setVlrAcresSubsProduto(BigDecimal.ZERO);
        imposto.setVlrIsentas(BigDecimal.ZERO);
        imposto.setVlrOutros(BigDecimal.ZERO);
        imposto.setPercIva(BigDecimal.ZERO);
        imposto.setVlrImpostoReaCE(BigDecimal.ZERO);
    }

    /**
     * Gerar dados referentes ao PMC
     *
     * @param prod
     * @param vlrTotalProdIcms
     * @throws RetornoException
     */
    private void getVlrSubstPmc(Item prod, BigDecimal vlrTotalProdIcms) throws RetornoException {
        /**
         * Verificações feitas para substituição Tributária pelo PMC se o
         * preço base subs do destinatario da nota fiscal é 1 ou 3 e o
         * produto não está marcado para ignorar o PMC. Se tais critérios
         * conferem, valida o PMC do produto e informa o percentual de redução
         * de base do destinatário.
         */
        Pessoa destinatario = nf.getDestinatario();
        Tributacao t = prod.getTributacao();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Collection<String> procGeracao = prod.getProcessoGeracaoImpostos();
        procGeracao.add(String.format("Preço base subs do destinatário (1 ou 3) %d", destinatario.getPrecoBaseSubs()));
        procGeracao.add(String.format("Produto marcado FlagIgnorarPmcSubst %s", ESimNao.fromCode(prod.isFlagIgnorarPmcSubst() ? 1 : 0)));
        procGeracao.add(String.format("Produto valor pmc %.4f", prod.getVlrPmc()));
        procGeracao.add(String.format("Percentual de red. base PMC destinatário %.4f", destinatario.getPercReduBasePmc()));
        // PMC checks run only when the recipient's base-price setting is 1 or 3 and the product is
        // not marked to ignore PMC. Otherwise the method changes nothing.
        if ((destinatario.getPrecoBaseSubs() == 1 || destinatario.getPrecoBaseSubs() == 3)
                && (!prod.isFlagIgnorarPmcSubst())) {
            // A missing or non-positive PMC throws, aborting the whole document.
            if (prod.getVlrPmc().compareTo(BigDecimal.ZERO) <= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("Produto sem preço máximo ao consumidor (PMC) definido").append("\n");
                sb.append("Produto.......: ").append(prod).append("\n");
                sb.append("Tributação....: ").append(t).append("\n");
                sb.append("Movimentação..: ").append(mo);
                throw new RetornoException(sb.toString());
            }
            // Throws when the operation value is at least PMC × quantity. Example: PMC 20,
            // quantity 10 gives 200, so a value of 210 throws and 190 passes.
            if (vlrTotalProdIcms.compareTo(prod.getVlrPmc().multiply(prod.getQtIt())) >= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("Produto sem preço máximo ao consumidor (PMC) igual ou menor que o preço de compra").append("\n");
                sb.append("Produto.......: ").append(prod).append("\n");
                sb.append("Tributação....: ").append(t).append("\n");
                sb.append("Movimentação..: ").append(mo);
                throw new RetornoException(sb.toString());
            }
            //apenas passar o percentual de redução que vem do cadastro do destinatário
            //Percentual de redução de base
            if (destinatario.getPercReduBasePmc().compareTo(BigDecimal.ZERO) > 0) {
                // Sets the item's substitution base reduction only when the recipient's value is
                // positive. Nothing is returned to geraSubsTrib.
                prod.setPercReduBaseSubs(destinatario.getPercReduBasePmc());
            }
        }
    }

    /**
     * Método responsável por zerar os impostos do produto. O que é zerado
     * → VlrIcmsIt; → AliqIcms; → AliqIcmsInterno; → PercReduBaseIcms; →
     * PercReduBaseSubs; → VlrIcmsRet; → VlrBaseSubs; → PercIva; → VlrIsento;
     * → VlrOutros. O custo passa a ser o frete somado ao custo do imposto DARE.
     *
     * @param prod
     */
    private void doZeraImpostoProduto(Item prod) {
        prod.setVlrIcmsIt(BigDecimal.ZERO);
        prod.setAliqIcms(BigDecimal.ZERO);
        prod.setAliqIcmsInterno(BigDecimal.ZERO);
        prod.setPercReduBaseIcms(BigDecimal.ZERO);
        prod.setPercReduBaseSubs(BigDecimal.ZERO);
        prod.setVlrIcmsRet(BigDecimal.ZERO);
        prod.setVlrBaseSubs(BigDecimal.ZERO);
        // Cost becomes item freight plus the DARE Imposto's product cost, so the item must already
        // carry a DARE Imposto.
        prod.setVlrPrcCusto(prod.getVlrFreteIt().add(prod.getImpostoDare().getVlrCustoProd()));
        prod.setPercIva(BigDecimal.ZERO);
        prod.setVlrIsento(BigDecimal.ZERO);
        prod.setVlrOutros(BigDecimal.ZERO);
    }

    /**
     * Copies the item's ICMS rate and value into its current Imposto, the reverse of the direction
     * ProcessaImposto writes.
     */
    private void setImpostoNota(Item prod) {
        Imposto i = prod.getImposto();
        i.setAliqIcms(prod.getAliqIcms());
        i.setVlrIcms(prod.getVlrIcmsIt());
    }
}
