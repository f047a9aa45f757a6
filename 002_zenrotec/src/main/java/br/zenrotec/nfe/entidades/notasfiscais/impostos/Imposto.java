/*
 * Carries the tax figures of one item: 44 BigDecimal amounts and rates, the strings cst and hist,
 * four gerar* flags and the int tpGuiaDare, each with a plain getter and setter. No method
 * computes or checks anything. Every setter stores exactly what it receives, and no setter touches
 * another field, so whoever fills the object must keep related amounts, rates and flags
 * consistent. Amounts keep the scale they were given, since no rounding happens here.
 */
package br.zenrotec.nfe.entidades.notasfiscais.impostos;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

/**
 * Tax result of one item, filled by the tax engine (GerarImposto) or read back from the note.
 * Every BigDecimal starts at BigDecimal.ZERO, because the engine compares and adds them right
 * after new Imposto().
 */
public class Imposto extends Entidade {

    /**
     * Kept as a BigDecimal so fractional quantities stay exact decimals, e.g. 1.5 units is stored
     * as 1.5 rather than a binary approximation.
     */
    private BigDecimal qtProd = BigDecimal.ZERO;
    private BigDecimal vlrProd = BigDecimal.ZERO;
    private BigDecimal percDesconto = BigDecimal.ZERO;
    private BigDecimal vlrDesconto = BigDecimal.ZERO;
    /**
     * Not derived here: setting qtProd to 2 and vlrProd to 10 leaves vlrTotalProd at whatever was
     * last set, ZERO on a new object, until a caller sets it.
     */
    private BigDecimal vlrTotalProd = BigDecimal.ZERO;
    private BigDecimal vlrCustoProd = BigDecimal.ZERO;
    private BigDecimal vlrIpi = BigDecimal.ZERO;
    private BigDecimal aliqIcms = BigDecimal.ZERO;
    private BigDecimal percRed = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcms = BigDecimal.ZERO;
    private BigDecimal vlrIcms = BigDecimal.ZERO;
    private BigDecimal percIcmsOP = BigDecimal.ZERO;
    private BigDecimal vlrIcmsOP = BigDecimal.ZERO;
    private BigDecimal percDiferimento = BigDecimal.ZERO;
    private BigDecimal vlrIcmsDiferimento = BigDecimal.ZERO;
    /**
     * The difal rates are stored whether or not gerarDifal is set, and nothing here clears them
     * when the flag is false, so a reader has to check the flag before using them.
     */
    private BigDecimal percIcmsOrigemDifal = BigDecimal.ZERO;
    private BigDecimal percIcmsDestinoDifal = BigDecimal.ZERO;
    /**
     * Each fecop group (rate, base and value, here and in the St, Ret and destination fields) is a
     * separate set of fields with no shared state; filling one group leaves the others at their
     * previous values.
     */
    private BigDecimal percFecop = BigDecimal.ZERO;
    private BigDecimal vlrBaseFecop = BigDecimal.ZERO;
    private BigDecimal vlrFecop = BigDecimal.ZERO;
    private BigDecimal vlrBaseFecopDestino = BigDecimal.ZERO;
    private BigDecimal percIva = BigDecimal.ZERO;
    private BigDecimal vlrPmc = BigDecimal.ZERO;
    private BigDecimal percRedPmc = BigDecimal.ZERO;
    private BigDecimal percRedSubs = BigDecimal.ZERO;
    private BigDecimal percIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrIcmsSubs = BigDecimal.ZERO;
    private BigDecimal percFecopSt = BigDecimal.ZERO;
    private BigDecimal vlrBaseFecopSt = BigDecimal.ZERO;
    private BigDecimal vlrFecopSt = BigDecimal.ZERO;
    private BigDecimal vlrDarFecop = BigDecimal.ZERO;
    private BigDecimal percIcmsRet = BigDecimal.ZERO;
    private BigDecimal vlrBaseIcmsRetido = BigDecimal.ZERO;
    private BigDecimal vlrIcmsRetido = BigDecimal.ZERO;
    private BigDecimal percFecopRet = BigDecimal.ZERO;
    private BigDecimal vlrBaseFecopRet = BigDecimal.ZERO;
    private BigDecimal vlrFecopRet = BigDecimal.ZERO;
    private BigDecimal vlrIsentas = BigDecimal.ZERO;
    private BigDecimal vlrOutros = BigDecimal.ZERO;
    private BigDecimal vlrAcresSubsProduto = BigDecimal.ZERO;
    private BigDecimal vlrImpostoReaCE = BigDecimal.ZERO;
    private BigDecimal vlrSuframa = BigDecimal.ZERO;
    private BigDecimal vlrIcmsDiferencaDare = BigDecimal.ZERO;
    /**
     * Unlike the amounts, cst and hist have no initializer, so they read null on a new object
     * until they are set.
     */
    private String cst;
    private String hist;
    /**
     * The four flags start false and the int tpGuiaDare starts at 0, which are Java's defaults for
     * fields without an initializer.
     */
    private boolean gerarDifal;
    private boolean gerarDar;
    private boolean gerarDarFecop;
    private boolean gerarDareFecopSt;
    private int tpGuiaDare;

    /**
     * Field initializers run before this empty body, so every new Imposto already holds zero
     * amounts, false flags, a 0 tpGuiaDare and null strings.
     */
    public Imposto() {
    }

    /**
     * Returns the stored reference. Since BigDecimal is immutable, a caller cannot change the
     * item's quantity through it and must call setQtProd with a new value.
     */
    public BigDecimal getQtProd() {
        return qtProd;
    }

    /**
     * There is no null check: null replaces the zero start, and calling add or multiply on the
     * value read back would then throw NullPointerException.
     */
    public void setQtProd(BigDecimal qtProd) {
        this.qtProd = qtProd;
    }

    /**
     * A new object returns the shared BigDecimal.ZERO constant itself; sharing it between objects
     * has no effect on either, because it cannot change.
     */
    public BigDecimal getVlrProd() {
        return vlrProd;
    }

    public void setVlrProd(BigDecimal vlrProd) {
        this.vlrProd = vlrProd;
    }

    public BigDecimal getPercDesconto() {
        return percDesconto;
    }

    /**
     * Stored as given, with no link to vlrDesconto; setting one leaves the other unchanged.
     */
    public void setPercDesconto(BigDecimal percDesconto) {
        this.percDesconto = percDesconto;
    }

    public BigDecimal getVlrDesconto() {
        return vlrDesconto;
    }

    public void setVlrDesconto(BigDecimal vlrDesconto) {
        this.vlrDesconto = vlrDesconto;
    }

    public BigDecimal getVlrTotalProd() {
        return vlrTotalProd;
    }

    public void setVlrTotalProd(BigDecimal vlrTotalProd) {
        this.vlrTotalProd = vlrTotalProd;
    }

    public BigDecimal getVlrCustoProd() {
        return vlrCustoProd;
    }

    public void setVlrCustoProd(BigDecimal vlrCustoProd) {
        this.vlrCustoProd = vlrCustoProd;
    }

    public BigDecimal getVlrIpi() {
        return vlrIpi;
    }

    public void setVlrIpi(BigDecimal vlrIpi) {
        this.vlrIpi = vlrIpi;
    }

    /**
     * A zero read back may differ in scale from BigDecimal.ZERO: ZERO.equals(new
     * BigDecimal("0.00")) is false while compareTo gives 0, so a test for zero has to use
     * compareTo or signum.
     */
    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public BigDecimal getPercRed() {
        return percRed;
    }

    /**
     * There is no range check: any BigDecimal, negative or large, is stored as given.
     */
    public void setPercRed(BigDecimal percRed) {
        this.percRed = percRed;
    }

    public BigDecimal getVlrBaseIcms() {
        return vlrBaseIcms;
    }

    public void setVlrBaseIcms(BigDecimal vlrBaseIcms) {
        this.vlrBaseIcms = vlrBaseIcms;
    }

    public BigDecimal getVlrIcms() {
        return vlrIcms;
    }

    /**
     * The scale is kept as given: 12.5 and 12.50 are stored as different BigDecimal values, and no
     * rounding to cents is applied here.
     */
    public void setVlrIcms(BigDecimal vlrIcms) {
        this.vlrIcms = vlrIcms;
    }

    public BigDecimal getPercIcmsOP() {
        return percIcmsOP;
    }

    public void setPercIcmsOP(BigDecimal percIcmsOP) {
        this.percIcmsOP = percIcmsOP;
    }

    public BigDecimal getVlrIcmsOP() {
        return vlrIcmsOP;
    }

    public void setVlrIcmsOP(BigDecimal vlrIcmsOP) {
        this.vlrIcmsOP = vlrIcmsOP;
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

    public BigDecimal getPercIcmsOrigemDifal() {
        return percIcmsOrigemDifal;
    }

    public void setPercIcmsOrigemDifal(BigDecimal percIcmsOrigemDifal) {
        this.percIcmsOrigemDifal = percIcmsOrigemDifal;
    }

    public BigDecimal getPercIcmsDestinoDifal() {
        return percIcmsDestinoDifal;
    }

    public void setPercIcmsDestinoDifal(BigDecimal percIcmsDestinoDifal) {
        this.percIcmsDestinoDifal = percIcmsDestinoDifal;
    }

    public BigDecimal getPercFecop() {
        return percFecop;
    }

    public void setPercFecop(BigDecimal percFecop) {
        this.percFecop = percFecop;
    }

    public BigDecimal getVlrBaseFecop() {
        return vlrBaseFecop;
    }

    public void setVlrBaseFecop(BigDecimal vlrBaseFecop) {
        this.vlrBaseFecop = vlrBaseFecop;
    }

    public BigDecimal getVlrFecop() {
        return vlrFecop;
    }

    public void setVlrFecop(BigDecimal vlrFecop) {
        this.vlrFecop = vlrFecop;
    }

    public BigDecimal getVlrBaseFecopDestino() {
        return vlrBaseFecopDestino;
    }

    public void setVlrBaseFecopDestino(BigDecimal vlrBaseFecopDestino) {
        this.vlrBaseFecopDestino = vlrBaseFecopDestino;
    }

    public BigDecimal getPercIva() {
        return percIva;
    }

    public void setPercIva(BigDecimal percIva) {
        this.percIva = percIva;
    }

    public BigDecimal getVlrPmc() {
        return vlrPmc;
    }

    public void setVlrPmc(BigDecimal vlrPmc) {
        this.vlrPmc = vlrPmc;
    }

    public BigDecimal getPercRedPmc() {
        return percRedPmc;
    }

    public void setPercRedPmc(BigDecimal percRedPmc) {
        this.percRedPmc = percRedPmc;
    }

    public BigDecimal getPercRedSubs() {
        return percRedSubs;
    }

    public void setPercRedSubs(BigDecimal percRedSubs) {
        this.percRedSubs = percRedSubs;
    }

    public BigDecimal getPercIcmsSubs() {
        return percIcmsSubs;
    }

    public void setPercIcmsSubs(BigDecimal percIcmsSubs) {
        this.percIcmsSubs = percIcmsSubs;
    }

    public BigDecimal getVlrBaseIcmsSubs() {
        return vlrBaseIcmsSubs;
    }

    public void setVlrBaseIcmsSubs(BigDecimal vlrBaseIcmsSubs) {
        this.vlrBaseIcmsSubs = vlrBaseIcmsSubs;
    }

    public BigDecimal getVlrIcmsSubs() {
        return vlrIcmsSubs;
    }

    public void setVlrIcmsSubs(BigDecimal vlrIcmsSubs) {
        this.vlrIcmsSubs = vlrIcmsSubs;
    }

    public BigDecimal getPercFecopSt() {
        return percFecopSt;
    }

    public void setPercFecopSt(BigDecimal percFecopSt) {
        this.percFecopSt = percFecopSt;
    }

    public BigDecimal getVlrBaseFecopSt() {
        return vlrBaseFecopSt;
    }

    public void setVlrBaseFecopSt(BigDecimal vlrBaseFecopSt) {
        this.vlrBaseFecopSt = vlrBaseFecopSt;
    }

    public BigDecimal getVlrFecopSt() {
        return vlrFecopSt;
    }

    public void setVlrFecopSt(BigDecimal vlrFecopSt) {
        this.vlrFecopSt = vlrFecopSt;
    }

    public BigDecimal getVlrDarFecop() {
        return vlrDarFecop;
    }

    public void setVlrDarFecop(BigDecimal vlrDarFecop) {
        this.vlrDarFecop = vlrDarFecop;
    }

    public BigDecimal getPercIcmsRet() {
        return percIcmsRet;
    }

    public void setPercIcmsRet(BigDecimal percIcmsRet) {
        this.percIcmsRet = percIcmsRet;
    }

    public BigDecimal getVlrBaseIcmsRetido() {
        return vlrBaseIcmsRetido;
    }

    public void setVlrBaseIcmsRetido(BigDecimal vlrBaseIcmsRetido) {
        this.vlrBaseIcmsRetido = vlrBaseIcmsRetido;
    }

    public BigDecimal getVlrIcmsRetido() {
        return vlrIcmsRetido;
    }

    public void setVlrIcmsRetido(BigDecimal vlrIcmsRetido) {
        this.vlrIcmsRetido = vlrIcmsRetido;
    }

    public BigDecimal getPercFecopRet() {
        return percFecopRet;
    }

    public void setPercFecopRet(BigDecimal percFecopRet) {
        this.percFecopRet = percFecopRet;
    }

    public BigDecimal getVlrBaseFecopRet() {
        return vlrBaseFecopRet;
    }

    public void setVlrBaseFecopRet(BigDecimal vlrBaseFecopRet) {
        this.vlrBaseFecopRet = vlrBaseFecopRet;
    }

    public BigDecimal getVlrFecopRet() {
        return vlrFecopRet;
    }

    public void setVlrFecopRet(BigDecimal vlrFecopRet) {
        this.vlrFecopRet = vlrFecopRet;
    }

    public BigDecimal getVlrIsentas() {
        return vlrIsentas;
    }

    public void setVlrIsentas(BigDecimal vlrIsentas) {
        this.vlrIsentas = vlrIsentas;
    }

    /**
     * Starts at zero like every amount, so it can be added into a running sum straight after
     * construction, e.g. ZERO.add(new BigDecimal("3.20")) gives 3.20.
     */
    public BigDecimal getVlrOutros() {
        return vlrOutros;
    }

    public void setVlrOutros(BigDecimal vlrOutros) {
        this.vlrOutros = vlrOutros;
    }

    public BigDecimal getVlrAcresSubsProduto() {
        return vlrAcresSubsProduto;
    }

    public void setVlrAcresSubsProduto(BigDecimal vlrAcresSubsProduto) {
        this.vlrAcresSubsProduto = vlrAcresSubsProduto;
    }

    public BigDecimal getVlrImpostoReaCE() {
        return vlrImpostoReaCE;
    }

    public void setVlrImpostoReaCE(BigDecimal vlrImpostoReaCE) {
        this.vlrImpostoReaCE = vlrImpostoReaCE;
    }

    public BigDecimal getVlrSuframa() {
        return vlrSuframa;
    }

    public void setVlrSuframa(BigDecimal vlrSuframa) {
        this.vlrSuframa = vlrSuframa;
    }

    public BigDecimal getVlrIcmsDiferencaDare() {
        return vlrIcmsDiferencaDare;
    }

    public void setVlrIcmsDiferencaDare(BigDecimal vlrIcmsDiferencaDare) {
        this.vlrIcmsDiferencaDare = vlrIcmsDiferencaDare;
    }

    public String getCst() {
        return cst;
    }

    /**
     * Stored with no length or format check. Being a String, it keeps leading zeros exactly, e.g.
     * "00" stays "00" where an int would hold 0.
     */
    public void setCst(String cst) {
        this.cst = cst;
    }

    /**
     * May return null; a caller that appends it to a message with string concatenation gets the
     * text "null".
     */
    public String getHist() {
        return hist;
    }

    public void setHist(String hist) {
        this.hist = hist;
    }

    /**
     * Named isGerarDifal rather than getGerarDifal, the JavaBeans form for a boolean, so
     * bean-based tools see a property called gerarDifal.
     */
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

    public boolean isGerarDarFecop() {
        return gerarDarFecop;
    }

    /**
     * Independent of vlrDarFecop: a nonzero amount does not set this flag, and a true flag does
     * not fill the amount.
     */
    public void setGerarDarFecop(boolean gerarDarFecop) {
        this.gerarDarFecop = gerarDarFecop;
    }

    public boolean isGerarDareFecopSt() {
        return gerarDareFecopSt;
    }

    /**
     * Independent of tpGuiaDare; changing one leaves the other as it was.
     */
    public void setGerarDareFecopSt(boolean gerarDareFecopSt) {
        this.gerarDareFecopSt = gerarDareFecopSt;
    }

    public int getTpGuiaDare() {
        return tpGuiaDare;
    }

    /**
     * There is no range check: any int, including a negative one, is stored, and 0 is what a new
     * object holds.
     */
    public void setTpGuiaDare(int tpGuiaDare) {
        this.tpGuiaDare = tpGuiaDare;
    }

}
