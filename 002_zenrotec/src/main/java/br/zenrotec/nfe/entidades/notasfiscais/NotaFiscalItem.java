/*
 * Holds one line of a fiscal invoice as a mutable object built on Item. It adds invoice keys,
 * PIS/COFINS and ICMS amounts, packaging and lot data, and links to ISSQN, IBS/CBS and ICMS ST
 * credit records. Nearly all members are plain accessors that store and return values without
 * checks or derivation. The few computed values are read-only: the PMC total multiplies two
 * inherited amounts, and the two retained-ICMS totals sum quantity-weighted entries of the ST
 * credit collection. Identity in equals and hashCode rests only on the product code and the
 * indTotal flag, so two lines for the same product with the same flag count as one item.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.ProdutoComplFilial;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

/**
 * Declaring Cloneable lets a super.clone chain that reaches Object.clone copy the object instead
 * of throwing CloneNotSupportedException.
 */
public class NotaFiscalItem extends Item implements Cloneable {

    //Numero da nota fiscal
    private int cdEmp, cdFilial, cdNf;
    private String ean;
    private int qtEstAnt;
    private int numItemPed;
    private int seqItem;
    private int cdSigla;
    /**
     * Each BigDecimal field starts at zero except qt4media, so a new item can be summed before its
     * setters run; the setters store whatever they are given, null included, with no check.
     */
    private BigDecimal qtEmb = BigDecimal.ZERO;
    private int pisCofins;
    private int cdCtrCotVigente;
    private BigDecimal vlrProdFrete = BigDecimal.ZERO;
    private int listaProd;
    private BigDecimal vlrBasePis = BigDecimal.ZERO, vlrPis = BigDecimal.ZERO, percAliqPis = BigDecimal.ZERO;
    private BigDecimal vlrBaseCofins = BigDecimal.ZERO, vlrCofins = BigDecimal.ZERO, percAliqCofins = BigDecimal.ZERO;
    private int cdSitOperaSimplesNacio;
    private int modaliBaseIcmsSubst, modaliBaseIcms;
    private BigDecimal vlrCredBaseSn = BigDecimal.ZERO, vlrCredIcmsSn = BigDecimal.ZERO;
    private int pisCofinsRecalculado;
    private int cstPis, cstCofins;
    private BigDecimal vlrImpostoRea = BigDecimal.ZERO;
    private int cdUsuLiberouValidadeLote;
    private Date dtEnt;
    private ProdutoComplFilial produtoCompl;
    private boolean prodLiberado;
    private boolean flagNaoCreditarImposto;
    private BigDecimal apresEmbCp = BigDecimal.ZERO;
    private BigDecimal apresQtCp = BigDecimal.ZERO;
    private boolean subsTrib;
    private boolean subsTribAnt;
    private int tipoTributacaoPisCofins;
    /**
     * Left null until setIssqn is called; unlike the BigDecimal amounts, nothing in this class
     * creates a default instance.
     */
    private ISSQN issqn;
    private boolean produtoServico = false;
    /**
     * Starts at one, the only BigDecimal field not zeroed, so multiplying by it on a fresh item
     * leaves the other factor unchanged.
     */
    private BigDecimal qt4media = BigDecimal.ONE;
    private BigDecimal custoSemAbatimento = BigDecimal.ZERO;
    private BigDecimal vlrRessarcimentoIcms = BigDecimal.ZERO;
    private BigDecimal vlrCustoGer = BigDecimal.ZERO;
    private BigDecimal vlrCustoProdOrig = BigDecimal.ZERO;
    private boolean ctrLoteProd;
    private BigDecimal vlrProdPed = BigDecimal.ZERO;
    private boolean flagUsarEmbDanfe = false;
    /**
     * Both collections start null; the two retained-ICMS totals treat a null creditoIcmsST as
     * empty and return zero, while the getters return null as is.
     */
    private Collection<ConversaoEmbalagemItem> conversaoEmb;
    private Collection<CreditoIcmsSubstTributaria> creditoIcmsST;
    private boolean flagPermiteRessarcimentoIcms;
    private String obsContribuinte;// observação contribuinte
    private String obsFisco;// observação fisco

    private int abaterIcmsDesoneradoItem;
    
    /**
     * Defaults to 1 and is one of the two keys used by equals and hashCode, so items built through
     * either constructor share it until setIndTotal changes it.
     */
    private int indTotal = 1;

    private NotaFiscalItemIbsCbs ibsCbs;

    /**
     * Sets the product code, the other equality key, through the inherited setter after the
     * superclass constructor; all other fields keep their declared defaults.
     */
    public NotaFiscalItem(int cdProd) {
        super();
        this.setCdProd(cdProd);
    }

    /**
     * Leaves the product code at whatever Item's defaults give it until setCdProd is called.
     */
    public NotaFiscalItem() {
    }

    /**
     * @return the vlrProdPed
     */
    public BigDecimal getVlrProdPed() {
        return vlrProdPed;
    }

    /**
     * @param vlrProdPed the vlrProdPed to set
     */
    public void setVlrProdPed(BigDecimal vlrProdPed) {
        this.vlrProdPed = vlrProdPed;
    }

    /**
     * @return the vlrCustoGer
     */
    public BigDecimal getVlrCustoGer() {
        return vlrCustoGer;
    }

    /**
     * @param vlrCustoGer the vlrCustoGer to set
     */
    public void setVlrCustoGer(BigDecimal vlrCustoGer) {
        this.vlrCustoGer = vlrCustoGer;
    }

    /**
     * @return the ctrLoteProd
     */
    @Override
    public boolean isCtrLoteProd() {
        // Overrides the inherited accessor to read this class's own field, so the value comes from
        // the overriding setter below and not from any state kept in Item.
        return ctrLoteProd;
    }

    /**
     * @param ctrLoteProd the ctrLoteProd to set
     */
    @Override
    public void setCtrLoteProd(boolean ctrLoteProd) {
        this.ctrLoteProd = ctrLoteProd;
    }

    public int getTipoTributacaoPisCofins() {
        return tipoTributacaoPisCofins;
    }

    public void setTipoTributacaoPisCofins(int tipoTributacaoPisCofins) {
        this.tipoTributacaoPisCofins = tipoTributacaoPisCofins;
    }

    public boolean isProdutoServico() {
        return produtoServico;
    }

    /**
     * @return the qt4media
     */
    public BigDecimal getQt4media() {
        return qt4media;
    }

    /**
     * @param qt4media the qt4media to set
     */
    public void setQt4media(BigDecimal qt4media) {
        this.qt4media = qt4media;
    }

    public void setProdutoServico(boolean produtoServico) {
        this.produtoServico = produtoServico;
    }

    /**
     * @return the issqn
     */
    public ISSQN getIssqn() {
        return issqn;
    }

    /**
     * @param issqn the issqn to set
     */
    public void setIssqn(ISSQN issqn) {
        this.issqn = issqn;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public int getQtEstAnt() {
        return qtEstAnt;
    }

    public void setQtEstAnt(int qtEstAnt) {
        this.qtEstAnt = qtEstAnt;
    }

    public int getNumItemPed() {
        return numItemPed;
    }

    public void setNumItemPed(int numItemPed) {
        this.numItemPed = numItemPed;
    }

    public int getSeqItem() {
        return seqItem;
    }

    public void setSeqItem(int seqItem) {
        this.seqItem = seqItem;
    }

    public int getCdSigla() {
        return cdSigla;
    }

    public void setCdSigla(int cdSigla) {
        this.cdSigla = cdSigla;
    }

    public BigDecimal getQtEmb() {
        return qtEmb;
    }

    public void setQtEmb(BigDecimal qtEmb) {
        this.qtEmb = qtEmb;
    }

    public int getPisCofins() {
        return pisCofins;
    }

    public void setPisCofins(int pisCofins) {
        this.pisCofins = pisCofins;
    }

    public int getCdCtrCotVigente() {
        return cdCtrCotVigente;
    }

    public void setCdCtrCotVigente(int cdCtrCotVigente) {
        this.cdCtrCotVigente = cdCtrCotVigente;
    }

    public BigDecimal getVlrProdFrete() {
        return vlrProdFrete;
    }

    public void setVlrProdFrete(BigDecimal vlrProdFrete) {
        this.vlrProdFrete = vlrProdFrete;
    }

    public int getListaProd() {
        return listaProd;
    }

    public void setListaProd(int listaProd) {
        this.listaProd = listaProd;
    }

    public BigDecimal getVlrBasePis() {
        return vlrBasePis;
    }

    public void setVlrBasePis(BigDecimal vlrBasePis) {
        this.vlrBasePis = vlrBasePis;
    }

    public BigDecimal getVlrPis() {
        return vlrPis;
    }

    public void setVlrPis(BigDecimal vlrPis) {
        this.vlrPis = vlrPis;
    }

    public BigDecimal getPercAliqPis() {
        return percAliqPis;
    }

    public void setPercAliqPis(BigDecimal percAliqPis) {
        this.percAliqPis = percAliqPis;
    }

    public BigDecimal getVlrBaseCofins() {
        return vlrBaseCofins;
    }

    public void setVlrBaseCofins(BigDecimal vlrBaseCofins) {
        this.vlrBaseCofins = vlrBaseCofins;
    }

    public BigDecimal getVlrCofins() {
        return vlrCofins;
    }

    public void setVlrCofins(BigDecimal vlrCofins) {
        this.vlrCofins = vlrCofins;
    }

    public BigDecimal getPercAliqCofins() {
        return percAliqCofins;
    }

    public void setPercAliqCofins(BigDecimal percAliqCofins) {
        this.percAliqCofins = percAliqCofins;
    }

    public int getCdSitOperaSimplesNacio() {
        return cdSitOperaSimplesNacio;
    }

    public void setCdSitOperaSimplesNacio(int cdSitOperaSimplesNacio) {
        this.cdSitOperaSimplesNacio = cdSitOperaSimplesNacio;
    }

    public int getModaliBaseIcmsSubst() {
        return modaliBaseIcmsSubst;
    }

    public void setModaliBaseIcmsSubst(int modaliBaseIcmsSubst) {
        this.modaliBaseIcmsSubst = modaliBaseIcmsSubst;
    }

    public int getModaliBaseIcms() {
        return modaliBaseIcms;
    }

    public void setModaliBaseIcms(int modaliBaseIcms) {
        this.modaliBaseIcms = modaliBaseIcms;
    }

    public BigDecimal getVlrCredBaseSn() {
        return vlrCredBaseSn;
    }

    public void setVlrCredBaseSn(BigDecimal vlrCredBaseSn) {
        this.vlrCredBaseSn = vlrCredBaseSn;
    }

    public BigDecimal getVlrCredIcmsSn() {
        return vlrCredIcmsSn;
    }

    public void setVlrCredIcmsSn(BigDecimal vlrCredIcmsSn) {
        this.vlrCredIcmsSn = vlrCredIcmsSn;
    }

    public int getPisCofinsRecalculado() {
        return pisCofinsRecalculado;
    }

    public void setPisCofinsRecalculado(int pisCofinsRecalculado) {
        this.pisCofinsRecalculado = pisCofinsRecalculado;
    }

    public int getCstPis() {
        return cstPis;
    }

    public void setCstPis(int cstPis) {
        this.cstPis = cstPis;
    }

    public int getCstCofins() {
        return cstCofins;
    }

    public void setCstCofins(int cstCofins) {
        this.cstCofins = cstCofins;
    }

    public BigDecimal getVlrImpostoRea() {
        return vlrImpostoRea;
    }

    public void setVlrImpostoRea(BigDecimal vlrImpostoRea) {
        this.vlrImpostoRea = vlrImpostoRea;
    }

    public int getCdUsuLiberouValidadeLote() {
        return cdUsuLiberouValidadeLote;
    }

    public void setCdUsuLiberouValidadeLote(int cdUsuLiberouValidadeLote) {
        this.cdUsuLiberouValidadeLote = cdUsuLiberouValidadeLote;
    }

    public Date getDtEnt() {
        return dtEnt;
    }

    public void setDtEnt(Date dtEnt) {
        this.dtEnt = dtEnt;
    }

    /**
     * @return the produtoCompl
     */
    public ProdutoComplFilial getProdutoCompl() {
        return produtoCompl;
    }

    /**
     * @param produtoCompl the produtoCompl to set
     */
    public void setProdutoCompl(ProdutoComplFilial produtoCompl) {
        this.produtoCompl = produtoCompl;
    }

    public boolean isProdLiberado() {
        return prodLiberado;
    }

    public void setProdLiberado(boolean prodLiberado) {
        this.prodLiberado = prodLiberado;
    }

    public boolean isFlagNaoCreditarImposto() {
        return flagNaoCreditarImposto;
    }

    public void setFlagNaoCreditarImposto(boolean flagNaoCreditarImposto) {
        this.flagNaoCreditarImposto = flagNaoCreditarImposto;
    }

    public BigDecimal getApresEmbCp() {
        return apresEmbCp;
    }

    public void setApresEmbCp(BigDecimal apresEmbCp) {
        this.apresEmbCp = apresEmbCp;
    }

    public BigDecimal getApresQtCp() {
        return apresQtCp;
    }

    public void setApresQtCp(BigDecimal apresQtCp) {
        this.apresQtCp = apresQtCp;
    }

    public BigDecimal getVlrTotalPmc() {
        // Computed on each call and never stored: quantity times the PMC unit value, both read
        // from Item. For a quantity of 3 and a PMC of 10.50 it returns 31.50. If either getter
        // returns null, the multiplication throws NullPointerException.
        return getQtIt().multiply(getVlrPmc());
    }

    public boolean isSubsTrib() {
        return subsTrib;
    }

    public void setSubsTrib(boolean subsTrib) {
        this.subsTrib = subsTrib;
    }

    public boolean isSubsTribAnt() {
        return subsTribAnt;
    }

    public void setSubsTribAnt(boolean subsTribAnt) {
        this.subsTribAnt = subsTribAnt;
    }

    public boolean isFlagUsarEmbDanfe() {
        return flagUsarEmbDanfe;
    }

    public void setFlagUsarEmbDanfe(boolean flagUsarEmbDanfe) {
        this.flagUsarEmbDanfe = flagUsarEmbDanfe;
    }

    public Collection<ConversaoEmbalagemItem> getConversaoEmb() {
        return conversaoEmb;
    }

    public void setConversaoEmb(Collection<ConversaoEmbalagemItem> conversaoEmb) {
        this.conversaoEmb = conversaoEmb;
    }

    /**
     * @return the creditoIcmsST
     */
    public Collection<CreditoIcmsSubstTributaria> getCreditoIcmsST() {
        return creditoIcmsST;
    }

    /**
     * @param creditoIcmsST the creditoIcmsST to set
     */
    public void setCreditoIcmsST(Collection<CreditoIcmsSubstTributaria> creditoIcmsST) {
        this.creditoIcmsST = creditoIcmsST;
    }

    /**
     * <p><b>RETORNA O TOTAL DE IMPOSTO RETIDO DE DEVOLUÇÃO.</b></p>
     */
    public BigDecimal getTotalIcmsRetido() {
        // Starts from zero, so an item with a null or empty credit collection reports zero instead
        // of null.
        BigDecimal total = BigDecimal.ZERO;
        // The null check lets callers ask for the total before any ST credit entries have been
        // attached.
        if (this.creditoIcmsST != null) {
            for (CreditoIcmsSubstTributaria nota : this.creditoIcmsST) {
                // Each entry adds its per-unit ST value times its own quantity. Entries of 2.00 ×
                // 3 and 1.50 × 2 give 6.00 + 3.00 = 9.00. The scale of the sum follows BigDecimal
                // add and multiply rules, and no rounding happens here.
                total = total.add(
                        nota.getVlrIcmsST().multiply(nota.getQtIt())
                );
            }
        }
        return total;
    }

    /**
     * <p><b>RETORNA O TOTAL DA BASE DE IMPOSTO RETIDO DE DEVOLUÇÃO.</b></p>
     */
    public BigDecimal getTotalBaseIcmsRetido() {
        // Mirrors getTotalIcmsRetido but walks the per-unit ST base, so a null collection likewise
        // yields zero.
        BigDecimal totalBase = BigDecimal.ZERO;
        if (this.creditoIcmsST != null) {
            for (CreditoIcmsSubstTributaria nota : this.creditoIcmsST) {
                // Weights each base by the entry's quantity; a base of 20.00 with quantity 3
                // contributes 60.00 to the total.
                totalBase = totalBase.add(
                        nota.getVlrBaseIcmsST().multiply(nota.getQtIt())
                );
            }
        }
        return totalBase;
    }

    /**
     * @return the flagPermiteRessarcimentoIcms
     */
    public boolean isFlagPermiteRessarcimentoIcms() {
        return flagPermiteRessarcimentoIcms;
    }

    /**
     * @param flagPermiteRessarcimentoIcms the flagPermiteRessarcimentoIcms to
     * set
     */
    public void setFlagPermiteRessarcimentoIcms(boolean flagPermiteRessarcimentoIcms) {
        this.flagPermiteRessarcimentoIcms = flagPermiteRessarcimentoIcms;
    }

    public BigDecimal getCustoSemAbatimento() {
        return custoSemAbatimento;
    }

    public void setCustoSemAbatimento(BigDecimal custoSemAbatimento) {
        this.custoSemAbatimento = custoSemAbatimento;
    }

    public BigDecimal getVlrRessarcimentoIcms() {
        return vlrRessarcimentoIcms;
    }

    public void setVlrRessarcimentoIcms(BigDecimal vlrRessarcimentoIcms) {
        this.vlrRessarcimentoIcms = vlrRessarcimentoIcms;
    }

    /**
     * @return the vlrCustoProdOrig
     */
    public BigDecimal getVlrCustoProdOrig() {
        return vlrCustoProdOrig;
    }

    /**
     * @param vlrCustoProdOrig the vlrCustoProdOrig to set
     */
    public void setVlrCustoProdOrig(BigDecimal vlrCustoProdOrig) {
        this.vlrCustoProdOrig = vlrCustoProdOrig;
    }

    public String getObsContribuinte() {
        return obsContribuinte;
    }

    public void setObsContribuinte(String obsContribuinte) {
        this.obsContribuinte = obsContribuinte;
    }

    public String getObsFisco() {
        return obsFisco;
    }

    public void setObsFisco(String obsFisco) {
        this.obsFisco = obsFisco;
    }

    /**
     * @return the abaterIcmsDesoneradoItem
     */
    public int getAbaterIcmsDesoneradoItem() {
        return abaterIcmsDesoneradoItem;
    }

    /**
     * @param abaterIcmsDesoneradoItem the abaterIcmsDesoneradoItem to set
     */
    public void setAbaterIcmsDesoneradoItem(int abaterIcmsDesoneradoItem) {
        this.abaterIcmsDesoneradoItem = abaterIcmsDesoneradoItem;
    }

    public NotaFiscalItemIbsCbs getIbsCbs() {
        return ibsCbs;
    }

    public void setIbsCbs(NotaFiscalItemIbsCbs ibsCbs) {
        this.ibsCbs = ibsCbs;
    }

    public int getIndTotal() {
        return indTotal;
    }

    /**
     * indTotal feeds hashCode and equals, so changing it while the item sits in a hash-based set
     * or map changes the hash that lookups compute for it.
     */
    public void setIndTotal(int indTotal) {
        this.indTotal = indTotal;
    }

    @Override
    public int hashCode() {
        // Combines the same two keys that equals compares, which keeps equal items on equal
        // hashes. With cdProd 100 and indTotal 1: 7 × 23 + 100 = 261, then 261 × 23 + 1 = 6004.
        int hash = 7;
        hash = 23 * hash + this.getCdProd();
        hash = 23 * hash + this.getIndTotal();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing runtime classes means an instance of a subclass is never equal to a plain
        // NotaFiscalItem, even when both keys match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NotaFiscalItem other = (NotaFiscalItem) obj;
        // Amounts, quantities, sequence numbers and invoice keys are ignored, so two lines of the
        // same product with the same indTotal collapse into one entry in a set or map.
        return this.getCdProd() == other.getCdProd()
                && this.getIndTotal() == other.getIndTotal();
    }

    @Override
    public String toString() {
        // Reads the inherited dsProd field directly; product 100 with description "X" renders as
        // "100-X", and an unset description prints as "100-null".
        return getCdProd() + "-" + this.dsProd;
    }
        
    @Override
    protected NotaFiscalItem clone() throws CloneNotSupportedException {
        // Narrows the return type so callers need no cast, but keeps protected access, so only
        // this package and subclasses can call it; field copying is left entirely to the
        // superclass clone.
        return (NotaFiscalItem) super.clone();
    }

}
