/*
 * Holds the data of one invoice item: quantities, prices, discounts, freight and expenses, plus
 * the tax bases, rates and values the tax steps fill in (ICMS, substitution, FECOP, DIFAL, IPI,
 * deferral, IBS/CBS reversals). Most members are plain getters and setters, and the few with logic
 * set the rules a caller must keep. setTributacao copies the current cdProd into the Tributacao,
 * so cdProd has to be set first. getImpostoItem chooses between imposto and impostoDare from the
 * tributacao's parameters. The lot checks compare qtIt with the summed lot quantities, and four
 * setters round to two decimals.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.core.intefaces.INotaItemTributacao;
import br.zenrotec.nfe.entidades.notasfiscais.ItemApresentacao;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;

public class Item implements INotaItemTributacao {

    /**
     * Most BigDecimal fields start at BigDecimal.ZERO, so their getters return zero rather than
     * null until set. The setters take whatever is passed, null included, so a field can still
     * hold null after a setter call.
     */
    protected BigDecimal qtEst = BigDecimal.ZERO; // quantidade em estoque
    protected BigDecimal vlrTotalProd = BigDecimal.ZERO;
    protected BigDecimal percIpi = BigDecimal.ZERO;

    protected BigDecimal vlrIpi = BigDecimal.ZERO;

    /**
     * qtIt is the item quantity that isQtdeLoteValido and isQtdeLoteMaiorQueItens compare with the
     * sum of lot quantities, so both checks fail with a NullPointerException if it was set to
     * null.
     */
    protected BigDecimal qtIt = BigDecimal.ZERO;
    protected BigDecimal vlrIt = BigDecimal.ZERO;
    protected BigDecimal vlrDesc = BigDecimal.ZERO;
    protected BigDecimal percDesc = BigDecimal.ZERO;
    protected BigDecimal vlrPmc = BigDecimal.ZERO;
    protected BigDecimal vlrPmpf = BigDecimal.ZERO;
    protected BigDecimal percReduBaseSubs = BigDecimal.ZERO; //Redução da base de subst. trib.
    protected BigDecimal percIva = BigDecimal.ZERO; //Iva 
    protected BigDecimal vlrIsento = BigDecimal.ZERO;
    protected BigDecimal vlrOutros = BigDecimal.ZERO;
    protected BigDecimal vlrIcmsIt = BigDecimal.ZERO; // Vl Icms calculado do item
    protected BigDecimal aliqIcms = BigDecimal.ZERO; // Aliquota ICMS
    protected BigDecimal aliqIcmsInterno = BigDecimal.ZERO; // Aliq Icms Interno
    /**
     * The boolean flags default to false, so an item taxes normally and ignores PMC control until
     * told otherwise.
     */
    protected boolean flagNaoGerarImposto; // Não gerar imposto
    protected boolean ctrPmc; // Controle de PMC
    protected boolean flagIgnorarPmcSubst; // Ignorar valor do pmc para subst trib
    protected BigDecimal percReduBaseIcms = BigDecimal.ZERO;
    protected BigDecimal vlrBaseSubs = BigDecimal.ZERO;
    protected BigDecimal vlrIcmsRet = BigDecimal.ZERO;
    protected BigDecimal vlrFreteIt = BigDecimal.ZERO;

    protected BigDecimal vlrPrcCusto = BigDecimal.ZERO; // Preço de Custo
    protected BigDecimal vlrBaseIcms = BigDecimal.ZERO;
    protected BigDecimal vlrIcmsSubs = BigDecimal.ZERO;
    protected BigDecimal vlrPrcCustoAnt = BigDecimal.ZERO;
    protected BigDecimal vlrBaseIcmsRet = BigDecimal.ZERO;
    protected BigDecimal vlrIcmsOP = BigDecimal.ZERO;
    protected BigDecimal vlrBaseIcmsOP = BigDecimal.ZERO;
    protected BigDecimal percIcmsOP = BigDecimal.ZERO;
    protected BigDecimal percIcmsRet = BigDecimal.ZERO;
    protected BigDecimal percIvaRet = BigDecimal.ZERO;
    protected BigDecimal percDiferimento = BigDecimal.ZERO; // Percentual diferimento ICMS Item
    protected BigDecimal vlrIcmsDiferimento = BigDecimal.ZERO; // Valor diferimento ICMS Item
    /**
     * Kept at scale 2 by its setter, which rounds HALF_EVEN, unlike the plain value fields above
     * that store the given scale unchanged.
     */
    protected BigDecimal vlrIcmsDesonerado = BigDecimal.ZERO; // Icms Desonerado
    protected BigDecimal aliqIcmsEntrada = BigDecimal.ZERO;
    protected BigDecimal vlrBaseFecopSt = BigDecimal.ZERO;
    protected BigDecimal percFecopSt = BigDecimal.ZERO;
    /**
     * Rounded to scale 2 by setVlrFecopSt; the base and percentage beside it are stored as given.
     */
    protected BigDecimal vlrFecopSt = BigDecimal.ZERO;
    protected BigDecimal vlrBaseFecopStRet = BigDecimal.ZERO;
    protected BigDecimal percFecopStRet = BigDecimal.ZERO;
    /**
     * Also rounded to scale 2 by its setter, while the retained base and percentage are not.
     */
    protected BigDecimal vlrFecopStRet = BigDecimal.ZERO;

    protected BigDecimal vlrBaseFecop = BigDecimal.ZERO; // Base Fecop
    protected BigDecimal percFecop = BigDecimal.ZERO;    // Percentual Fecop
    /**
     * The same two-decimal HALF_EVEN rounding applies here through setVlrFecop.
     */
    protected BigDecimal vlrFecop = BigDecimal.ZERO;     // Valor Fecop

    /**
     * The int codes default to 0 until a setter runs, so 0 also means "not set".
     */
    protected int tpProd; // Tipo Num do Produto
    protected int tpUnid;  // Tipo da Unidade do Produto
    protected int icmsDesoneradoMotivo;
    protected boolean icmsDesonerado;

    /**
     * The benefit codes start as empty strings rather than null, but their setters accept null.
     */
    protected String cdBenef = "";     // Codigo de beneficio IDE115
    protected String cdBenefRed = "";  // Codigo de beneficio IDE115Red

    /**
     * Receives cdProd when set through setTributacao; a later setCdProd call does not reach it.
     */
    protected Tributacao tributacao; // Tribuacao referente a natureza de operacao e produto
    /**
     * Together with impostoDare, one of the two tax results that getImpostoItem chooses from.
     */
    protected Imposto imposto;

    protected Imposto impostoDare;

    /**
     * The only value used by equals and hashCode. Changing it while the item sits in a HashSet or
     * is a HashMap key leaves it in the wrong bucket, where lookups no longer find it.
     */
    protected int cdProd;
    protected String dsProd;
    /**
     * Starts as an empty list; its setter can replace it with null, and the getter then builds a
     * new empty list.
     */
    protected Collection<String> processoGeracaoImpostos = new ArrayList<>();
    /**
     * Unlike processoGeracaoImpostos this starts as null: getLotes creates it on demand, while
     * getQtdeItensLote reads it directly and treats null as zero lots.
     */
    protected Collection<Lote> lotes;
    protected Receita receita;
    protected int cfop;
    protected int cfopSaida;
    protected int cdNtOp;

    protected ItemApresentacao itemApres;
    protected BigDecimal vlrOutrasDespesas = BigDecimal.ZERO;
    protected BigDecimal percDescFinan = BigDecimal.ZERO;
    protected BigDecimal vlrDescFinan = BigDecimal.ZERO;
    /**
     * Unit, product type, NCM and substitution type all start null or 0 and are only ever filled
     * by their setters.
     */
    protected String un;
    protected boolean controleSngpc;
    protected boolean ctrLoteProd;
    protected String ncm;
    protected BigDecimal vlrCustoAcerto = BigDecimal.ZERO;
    protected ETipoSubstituicao tipoSubstituicao; // Tipo de substituição
    
    /**
     * These four DIFAL values have no initializer and start as null, unlike most BigDecimal
     * fields, so callers must handle null before doing arithmetic on them.
     */
    protected BigDecimal percIcmsDestinoDifal;
    protected BigDecimal percIcmsOrigemDifal;
    protected BigDecimal baseIcmsDestinoDifal;
    protected BigDecimal valorIcmsDestinoDifal;
    protected boolean gerarDifal;
    protected boolean gerarDar;

    /**
     * Operation type starts explicitly at 0.
     */
    protected int tipoOperacao = 0;
    protected boolean flagOrigProdNfEnt;

    protected BigDecimal vlrIcmsSubstituto = BigDecimal.ZERO; // Valor Icms Substituto

    private int cdTribEntrada;
    /**
     * A long starting at 0; set only through setProtIcmsSt.
     */
    private long protIcmsSt = 0;
    private int deduzStPisCofins = 0;  // 0 = Não / 1 = Sim

    /**
     * An int flag rather than a boolean; it is only stored and returned here, so which values mean
     * what is decided by its callers.
     */
    private int flagVlrIcmsDesoneradoDesconto;

    /**
     * Defaults to zero like the other quantity fields and is only read and written through its
     * accessors.
     */
    protected BigDecimal qtItIndTotalZero = BigDecimal.ZERO;

    /**
     * IBS and CBS reversal values, both starting at zero and held as given by their setters.
     */
    private BigDecimal vlrIbsEstornado = BigDecimal.ZERO;
    private BigDecimal vlrCbsEstornado = BigDecimal.ZERO;
    
    public ETipoSubstituicao getTipoSubstituicao() {
        return tipoSubstituicao;
    }

    public void setTipoSubstituicao(ETipoSubstituicao tipoSubstituicao) {
        this.tipoSubstituicao = tipoSubstituicao;
    }

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public BigDecimal getVlrDescFinan() {
        return vlrDescFinan;
    }

    public void setVlrDescFinan(BigDecimal vlrDescFinan) {
        this.vlrDescFinan = vlrDescFinan;
    }

    public BigDecimal getPercDescFinan() {
        return percDescFinan;
    }

    public void setPercDescFinan(BigDecimal percDescFinan) {
        this.percDescFinan = percDescFinan;
    }

    public BigDecimal getVlrOutrasDespesas() {
        return vlrOutrasDespesas;
    }

    public void setVlrOutrasDespesas(BigDecimal vlrOutrasDespesas) {
        this.vlrOutrasDespesas = vlrOutrasDespesas;
    }

    public ItemApresentacao getItemApres() {
        return itemApres;
    }

    public void setItemApres(ItemApresentacao itemApres) {
        this.itemApres = itemApres;
    }

    @Override
    public String getDsProd() {
        return dsProd;
    }

    public void setDsProd(String dsProd) {
        this.dsProd = dsProd;
    }

    @Override
    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    @Override
    public Tributacao getTributacao() {
        return tributacao;
    }

    /**
     * The copy of cdProd happens once, at this call. With setCdProd(10) first, the Tributacao gets
     * 10; calling setTributacao first passes whatever cdProd holds then (0 on a new item), and a
     * later setCdProd does not update it. A null tributacao is stored and skips the copy.
     */
    public void setTributacao(Tributacao tributacao) {
        this.tributacao = tributacao;
        if (this.tributacao != null) {
            this.tributacao.setCdProd(cdProd);
        }
    }

    @Override
    public Imposto getImposto() {
        return imposto;
    }

    public void setImposto(Imposto imposto) {
        this.imposto = imposto;
    }

    @Override
    public Imposto getImpostoDare() {
        return impostoDare;
    }

    public void setImpostoDare(Imposto impostoDare) {
        this.impostoDare = impostoDare;
    }

    /**
     * The list made here is kept in the field, so items added through the returned collection
     * remain part of the item.
     */
    public Collection<Lote> getLotes() {
        if (lotes == null) {
            lotes = new ArrayList<>();
        }
        return lotes;
    }

    /**
     * Passing null puts the item back into the lazy state, where the next getLotes call builds a
     * new empty list.
     */
    public void setLotes(Collection<Lote> lotes) {
        this.lotes = lotes;
    }

    /**
     * Reads the lotes field directly, not through getLotes(), and gives 0 while lotes is null.
     * With an empty collection the sum is 0.
     */
    public int getQtdeItensLote() {
        int i = 0;
        if (lotes == null) {
            return i;
        }
        // Each lot adds its int quantity; lots of 3 and 2 give 5.
        for (Lote lote : lotes) {
            i += lote.getQuantidade();
        }
        return i;
    }

    /**
     * compareTo ignores scale, so qtIt 5.00 matches a lot sum of 5. With no lots the sum is 0, so
     * the check passes only when qtIt is zero.
     */
    public boolean isQtdeLoteValido() {
        return qtIt.compareTo(new BigDecimal(getQtdeItensLote())) == 0;
    }

    /**
     * True when qtIt is less than or equal to the lot sum: qtIt 4 with lots totalling 5 gives
     * true, 5 with 5 gives true, 6 with 5 gives false.
     */
    public boolean isQtdeLoteMaiorQueItens() {
        return qtIt.compareTo(new BigDecimal(getQtdeItensLote())) <= 0;
    }

    public Receita getReceita() {
        return receita;
    }

    public void setReceita(Receita receita) {
        this.receita = receita;
    }

    public int getTpUnid() {
        return this.tpUnid;
    }

    public void setTpUnid(int tpUnid) {
        this.tpUnid = tpUnid;
    }

    public int getTpProd() {
        return tpProd;
    }

    public void setTpProd(int tpProd) {
        this.tpProd = tpProd;
    }

    public BigDecimal getQtEst() {
        return qtEst;
    }

    public void setQtEst(BigDecimal qtEst) {
        this.qtEst = qtEst;
    }

    public BigDecimal getVlrPrcCusto() {
        return vlrPrcCusto;
    }

    public void setVlrPrcCusto(BigDecimal vlrPrcCusto) {
        this.vlrPrcCusto = vlrPrcCusto;
    }

    public BigDecimal getVlrBaseIcms() {
        return vlrBaseIcms;
    }

    public void setVlrBaseIcms(BigDecimal vlrBaseIcms) {
        this.vlrBaseIcms = vlrBaseIcms;
    }

    public BigDecimal getVlrIcmsSubs() {
        return vlrIcmsSubs;
    }

    public void setVlrIcmsSubs(BigDecimal vlrIcmsSubs) {
        this.vlrIcmsSubs = vlrIcmsSubs;
    }

    public BigDecimal getVlrPrcCustoAnt() {
        return vlrPrcCustoAnt;
    }

    /**
     * Stores the given value as the previous cost price, leaving vlrPrcCusto unchanged.
     */
    public void setVlrPrcCustoAnt(BigDecimal vlrPrcCusto) {
        this.vlrPrcCustoAnt = vlrPrcCusto;
    }

    public BigDecimal getVlrFreteIt() {
        return vlrFreteIt;
    }

    public void setVlrFreteIt(BigDecimal vlrFreteIt) {
        this.vlrFreteIt = vlrFreteIt;
    }

    public BigDecimal getVlrBaseSubs() {
        return vlrBaseSubs;
    }

    public void setVlrBaseSubs(BigDecimal vlrBaseSubs) {
        this.vlrBaseSubs = vlrBaseSubs;
    }

    public BigDecimal getVlrIcmsRet() {
        return vlrIcmsRet;
    }

    public void setVlrIcmsRet(BigDecimal vlrIcmsRet) {
        this.vlrIcmsRet = vlrIcmsRet;
    }

    public BigDecimal getPercReduBaseIcms() {
        return percReduBaseIcms;
    }

    public void setPercReduBaseIcms(BigDecimal percReduBaseIcms) {
        this.percReduBaseIcms = percReduBaseIcms;
    }

    public BigDecimal getVlrIcmsIt() {
        return vlrIcmsIt;
    }

    public void setVlrIcmsIt(BigDecimal vlrIcmsIt) {
        this.vlrIcmsIt = vlrIcmsIt;
    }

    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public BigDecimal getAliqIcmsInterno() {
        return aliqIcmsInterno;
    }

    public void setAliqIcmsInterno(BigDecimal aliqIcmsInterno) {
        this.aliqIcmsInterno = aliqIcmsInterno;
    }

    public BigDecimal getVlrIsento() {
        return vlrIsento;
    }

    public void setVlrIsento(BigDecimal vlrIsento) {
        this.vlrIsento = vlrIsento;
    }

    public BigDecimal getVlrOutros() {
        return vlrOutros;
    }

    public void setVlrOutros(BigDecimal vlrOutros) {
        this.vlrOutros = vlrOutros;
    }

    public boolean isFlagIgnorarPmcSubst() {
        return flagIgnorarPmcSubst;
    }

    public void setFlagIgnorarPmcSubst(boolean flagIgnorarPmcSubst) {
        this.flagIgnorarPmcSubst = flagIgnorarPmcSubst;
    }

    public BigDecimal getVlrPmc() {
        return vlrPmc;
    }

    public void setVlrPmc(BigDecimal vlrPmc) {
        this.vlrPmc = vlrPmc;
    }

    public BigDecimal getVlrPmpf() {
        return vlrPmpf;
    }

    public void setVlrPmpf(BigDecimal vlrPmpf) {
        this.vlrPmpf = vlrPmpf;
    }

    public BigDecimal getVlrTotalProd() {
        return vlrTotalProd;
    }

    public void setVlrTotalProd(BigDecimal vlrTotalProd) {
        this.vlrTotalProd = vlrTotalProd;
    }

    public BigDecimal getPercIpi() {
        return percIpi;
    }

    public void setPercIpi(BigDecimal percIpi) {
        this.percIpi = percIpi;
    }

    public BigDecimal getQtIt() {
        return qtIt;
    }

    public void setQtIt(BigDecimal qtIt) {
        this.qtIt = qtIt;
    }

    public BigDecimal getVlrIt() {
        return vlrIt;
    }

    public void setVlrIt(BigDecimal vlrIt) {
        this.vlrIt = vlrIt;
    }

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public BigDecimal getPercDesc() {
        return percDesc;
    }

    public void setPercDesc(BigDecimal percDesc) {
        this.percDesc = percDesc;
    }

    public boolean isFlagNaoGerarImposto() {
        return flagNaoGerarImposto;
    }

    public void setFlagNaoGerarImposto(boolean flagNaoGerarImposto) {
        this.flagNaoGerarImposto = flagNaoGerarImposto;
    }

    public boolean isCtrPmc() {
        return ctrPmc;
    }

    public void setCtrPmc(boolean ctrPmc) {
        this.ctrPmc = ctrPmc;
    }

    public BigDecimal getPercReduBaseSubs() {
        return percReduBaseSubs;
    }

    public void setPercReduBaseSubs(BigDecimal percReduBaseSubs) {
        this.percReduBaseSubs = percReduBaseSubs;
    }

    public BigDecimal getPercIva() {
        return percIva;
    }

    public void setPercIva(BigDecimal percIva) {
        this.percIva = percIva;
    }

    // Usa o imposto DARE quando a tributação tem origem DARE
    public Imposto getImpostoItem() {
        // Falls back to imposto when tributacao or its parameters are null. When
        // isOrigemTribDare() is true it returns impostoDare, which is null if setImpostoDare was
        // never called.
        if (tributacao != null) {
            if (tributacao.getParamImposto() != null) {
                return tributacao.getParamImposto().isOrigemTribDare() ? impostoDare : imposto;
            }
        }
        return imposto;
    }

    @Override
    public Collection<String> getProcessoGeracaoImpostos() {
        // Needed because setProcessoGeracaoImpostos accepts null; the rebuilt list is stored so
        // later additions are kept.
        if (null == processoGeracaoImpostos) {
            processoGeracaoImpostos = new ArrayList<>();
        }
        return processoGeracaoImpostos;
    }

    public void setProcessoGeracaoImpostos(Collection<String> processoGeracaoImpostos) {
        this.processoGeracaoImpostos = processoGeracaoImpostos;
    }

    public int getCfop() {
        return cfop;
    }

    public void setCfop(int cfop) {
        this.cfop = cfop;
    }

    public int getCdNtOp() {
        return cdNtOp;
    }

    public void setCdNtOp(int cdNtOp) {
        this.cdNtOp = cdNtOp;
    }

    public BigDecimal getVlrBaseIcmsRet() {
        return vlrBaseIcmsRet;
    }

    public void setVlrBaseIcmsRet(BigDecimal vlrBaseIcmsRet) {
        this.vlrBaseIcmsRet = vlrBaseIcmsRet;
    }

    public BigDecimal getVlrIcmsOP() {
        return vlrIcmsOP;
    }

    public void setVlrIcmsOP(BigDecimal vlrIcmsOP) {
        this.vlrIcmsOP = vlrIcmsOP;
    }

    public BigDecimal getVlrBaseIcmsOP() {
        return vlrBaseIcmsOP;
    }

    public void setVlrBaseIcmsOP(BigDecimal vlrBaseIcmsOP) {
        this.vlrBaseIcmsOP = vlrBaseIcmsOP;
    }

    public BigDecimal getPercIcmsOP() {
        return percIcmsOP;
    }

    public void setPercIcmsOP(BigDecimal percIcmsOP) {
        this.percIcmsOP = percIcmsOP;
    }

    public BigDecimal getPercIcmsRet() {
        return percIcmsRet;
    }

    public void setPercIcmsRet(BigDecimal percIcmsRet) {
        this.percIcmsRet = percIcmsRet;
    }

    public BigDecimal getPercIvaRet() {
        return percIvaRet;
    }

    public void setPercIvaRet(BigDecimal percIvaRet) {
        this.percIvaRet = percIvaRet;
    }

    public boolean isControleSngpc() {
        return controleSngpc;
    }

    public void setControleSngpc(boolean controleSngpc) {
        this.controleSngpc = controleSngpc;
    }

    public boolean isCtrLoteProd() {
        return ctrLoteProd;
    }

    public void setCtrLoteProd(boolean ctrLoteProd) {
        this.ctrLoteProd = ctrLoteProd;
    }

    public String getNcm() {
        return ncm;
    }

    public void setNcm(String ncm) {
        this.ncm = ncm;
    }

    public BigDecimal getVlrCustoAcerto() {
        return vlrCustoAcerto;
    }

    public void setVlrCustoAcerto(BigDecimal vlrCustoAcerto) {
        this.vlrCustoAcerto = vlrCustoAcerto;
    }

    public BigDecimal getVlrIcmsDesonerado() {
        return vlrIcmsDesonerado;
    }

    /**
     * Rounds HALF_EVEN to two decimals: 10.125 becomes 10.12 and 10.135 becomes 10.14. A null
     * argument throws NullPointerException from setScale instead of being stored.
     */
    public void setVlrIcmsDesonerado(BigDecimal decimal) {
        this.vlrIcmsDesonerado = decimal.setScale(2, RoundingMode.HALF_EVEN);
    }

    public int getIcmsDesoneradoMotivo() {
        return icmsDesoneradoMotivo;
    }

    public void setIcmsDesoneradoMotivo(int icmsDesoneradoMotivo) {
        this.icmsDesoneradoMotivo = icmsDesoneradoMotivo;
    }

    public String getCdBenef() {
        return cdBenef;
    }

    public void setCdBenef(String cdBenef) {
        this.cdBenef = cdBenef;
    }

    public String getCdBenefRed() {
        return cdBenefRed;
    }

    public void setCdBenefRed(String cdBenefRed) {
        this.cdBenefRed = cdBenefRed;
    }

    public int getCfopSaida() {
        return cfopSaida;
    }

    public void setCfopSaida(int cfopSaida) {
        this.cfopSaida = cfopSaida;
    }

    public BigDecimal getPercIcmsDestinoDifal() {
        return percIcmsDestinoDifal;
    }

    public void setPercIcmsDestinoDifal(BigDecimal percIcmsDestinoDifal) {
        this.percIcmsDestinoDifal = percIcmsDestinoDifal;
    }

    public BigDecimal getPercIcmsOrigemDifal() {
        return percIcmsOrigemDifal;
    }

    public void setPercIcmsOrigemDifal(BigDecimal percIcmsOrigemDifal) {
        this.percIcmsOrigemDifal = percIcmsOrigemDifal;
    }

    public boolean isGerarDifal() {
        return gerarDifal;
    }

    public void setGerarDifal(boolean gerarDifal) {
        this.gerarDifal = gerarDifal;
    }

    public boolean isGerarDar() {
        return gerarDar;
    }

    public void setGerarDar(boolean gerarDar) {
        this.gerarDar = gerarDar;
    }

    @Override
    public int hashCode() {
        // The result is 97 * 7 + cdProd, i.e. 679 + cdProd; cdProd 10 gives 689. It depends only
        // on cdProd, matching equals.
        int hash = 7;
        hash = 97 * hash + this.cdProd;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The exact class must match, so an instance of a subclass is never equal to a plain Item
        // even with the same cdProd.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Item other = (Item) obj;
        // Only the product code is compared; quantity, price and tax values play no part, so two
        // lines of the same product collapse into one inside a Set.
        if (this.cdProd != other.cdProd) {
            return false;
        }
        return true;
    }

    public BigDecimal getPercDiferimento() {
        return percDiferimento;
    }

    public void setPercDiferimento(BigDecimal percDiferimento) {
        this.percDiferimento = percDiferimento;
    }

    public BigDecimal getVlrIcmsDiferimento() {
        return vlrIcmsDiferimento;
    }

    public void setVlrIcmsDiferimento(BigDecimal vlrIcmsDiferimento) {
        this.vlrIcmsDiferimento = vlrIcmsDiferimento;
    }

    public BigDecimal getVlrIpi() {
        return vlrIpi;
    }

    public void setVlrIpi(BigDecimal vlrIpi) {
        this.vlrIpi = vlrIpi;
    }

    public int getTipoOperacao() {
        return tipoOperacao;
    }

    public void setTipoOperacao(int tipoOperacao) {
        this.tipoOperacao = tipoOperacao;
    }

    public BigDecimal getAliqIcmsEntrada() {
        return aliqIcmsEntrada;
    }

    public void setAliqIcmsEntrada(BigDecimal aliqIcmsEntrada) {
        this.aliqIcmsEntrada = aliqIcmsEntrada;
    }

    public BigDecimal getVlrBaseFecopSt() {
        return vlrBaseFecopSt;
    }

    public void setVlrBaseFecopSt(BigDecimal vlrBaseFecopSt) {
        this.vlrBaseFecopSt = vlrBaseFecopSt;
    }

    public BigDecimal getPercFecopSt() {
        return percFecopSt;
    }

    public void setPercFecopSt(BigDecimal percFecopSt) {
        this.percFecopSt = percFecopSt;
    }

    public BigDecimal getVlrFecopSt() {
        return vlrFecopSt;
    }

    /**
     * Same HALF_EVEN two-decimal rounding as setVlrIcmsDesonerado, and null throws
     * NullPointerException here too.
     */
    public void setVlrFecopSt(BigDecimal decimal) {
        this.vlrFecopSt = decimal.setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrBaseFecopStRet() {
        return vlrBaseFecopStRet;
    }

    public void setVlrBaseFecopStRet(BigDecimal vlrBaseFecopStRet) {
        this.vlrBaseFecopStRet = vlrBaseFecopStRet;
    }

    public BigDecimal getPercFecopStRet() {
        return percFecopStRet;
    }

    public void setPercFecopStRet(BigDecimal percFecopStRet) {
        this.percFecopStRet = percFecopStRet;
    }

    public BigDecimal getVlrFecopStRet() {
        return vlrFecopStRet;
    }

    /**
     * Rounds the retained FECOP ST value to two decimals, HALF_EVEN; 1.005 becomes 1.00.
     */
    public void setVlrFecopStRet(BigDecimal decimal) {
        this.vlrFecopStRet = decimal.setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrBaseFecop() {
        return vlrBaseFecop;
    }

    public void setVlrBaseFecop(BigDecimal vlrBaseFecop) {
        this.vlrBaseFecop = vlrBaseFecop;
    }

    public BigDecimal getPercFecop() {
        return percFecop;
    }

    public void setPercFecop(BigDecimal percFecop) {
        this.percFecop = percFecop;
    }

    public BigDecimal getVlrFecop() {
        return vlrFecop;
    }

    /**
     * Rounds to two decimals HALF_EVEN; 3.4567 becomes 3.46. Null input fails in setScale.
     */
    public void setVlrFecop(BigDecimal decimal) {
        this.vlrFecop = decimal.setScale(2, RoundingMode.HALF_EVEN);
    }

    public boolean isIcmsDesonerado() {
        return icmsDesonerado;
    }

    public void setIcmsDesonerado(boolean icmsDesonerado) {
        this.icmsDesonerado = icmsDesonerado;
    }

    public BigDecimal getBaseIcmsDestinoDifal() {
        return baseIcmsDestinoDifal;
    }

    public void setBaseIcmsDestinoDifal(BigDecimal baseIcmsDestinoDifal) {
        this.baseIcmsDestinoDifal = baseIcmsDestinoDifal;
    }

    public BigDecimal getValorIcmsDestinoDifal() {
        return valorIcmsDestinoDifal;
    }

    public void setValorIcmsDestinoDifal(BigDecimal valorIcmsDestinoDifal) {
        this.valorIcmsDestinoDifal = valorIcmsDestinoDifal;
    }

    public boolean isFlagOrigProdNfEnt() {
        return flagOrigProdNfEnt;
    }

    public void setFlagOrigProdNfEnt(boolean flagOrigProdNfEnt) {
        this.flagOrigProdNfEnt = flagOrigProdNfEnt;
    }

    public BigDecimal getVlrIcmsSubstituto() {
        return vlrIcmsSubstituto;
    }

    /**
     * Stored as given, without the rounding the FECOP and desonerated setters apply.
     */
    public void setVlrIcmsSubstituto(BigDecimal vlrIcmsSubstituto) {
        this.vlrIcmsSubstituto = vlrIcmsSubstituto;
    }

    public int getCdTribEntrada() {
        return cdTribEntrada;
    }

    public void setCdTribEntrada(int cdTribEntrada) {
        this.cdTribEntrada = cdTribEntrada;
    }

    public long getProtIcmsSt() {
        return protIcmsSt;
    }

    public void setProtIcmsSt(long protIcmsSt) {
        this.protIcmsSt = protIcmsSt;
    }

    public int getDeduzStPisCofins() {
        return deduzStPisCofins;
    }

    /**
     * No check is made here, so values other than the 0 and 1 described at the field are stored as
     * passed.
     */
    public void setDeduzStPisCofins(int deduzStPisCofins) {
        this.deduzStPisCofins = deduzStPisCofins;
    }

    public int getFlagVlrIcmsDesoneradoDesconto() {
        return flagVlrIcmsDesoneradoDesconto;
    }

    public void setFlagVlrIcmsDesoneradoDesconto(int flagVlrIcmsDesoneradoDesconto) {
        this.flagVlrIcmsDesoneradoDesconto = flagVlrIcmsDesoneradoDesconto;
    }

    public BigDecimal getQtItIndTotalZero() {
        return qtItIndTotalZero;
    }

    /**
     * Stored without scale change; starts at zero like qtIt.
     */
    public void setQtItIndTotalZero(BigDecimal qtItIndTotalZero) {
        this.qtItIndTotalZero = qtItIndTotalZero;
    }

    public BigDecimal getVlrIbsEstornado() {
        return vlrIbsEstornado;
    }

    /**
     * Stored as given; no rounding and no null check.
     */
    public void setVlrIbsEstornado(BigDecimal vlrIbsEstornado) {
        this.vlrIbsEstornado = vlrIbsEstornado;
    }

    public BigDecimal getVlrCbsEstornado() {
        return vlrCbsEstornado;
    }

    /**
     * Stored as given, matching setVlrIbsEstornado.
     */
    public void setVlrCbsEstornado(BigDecimal vlrCbsEstornado) {
        this.vlrCbsEstornado = vlrCbsEstornado;
    }
    
}
