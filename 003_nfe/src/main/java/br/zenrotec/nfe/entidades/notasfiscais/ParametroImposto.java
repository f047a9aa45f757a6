/*
 * Holds one set of tax parameters and computed tax figures as a mutable bean: key codes,
 * percentage rates, bases, amounts and flags for ICMS, PIS, COFINS, FECOP and related items. Data
 * enters only through the setters and leaves through the getters, and no method reads one field to
 * derive another, so rates, bases and amounts stay consistent only if callers keep them so.
 * BigDecimal fields start at BigDecimal.ZERO and a few String and Integer fields start non-null.
 * Only the four "Efet" setters replace a null argument with zero.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

/**
 * No constructor is declared here, so a new instance keeps every field at the initial value
 * written beside it until a setter runs; no call order is required between setters.
 */
public class ParametroImposto extends Entidade {
	
	/**
	 * These key fields get only Java defaults: 0 for each int and null for uf, so a getter called
	 * before its setter returns 0 or null, not an error.
	 */
	private int cdEmp;
    private int cdFilial;
    private int cdProd;
    private int cdTrib;
    private String uf;
    private int tpMov;
    private int tpTransa;    
     
    /**
     * Each BigDecimal field starts at BigDecimal.ZERO, so an unset amount reads as zero; test it
     * with compareTo rather than equals, because new BigDecimal("0.00").equals(BigDecimal.ZERO) is
     * false while compareTo gives 0.
     */
    private BigDecimal percRed = BigDecimal.ZERO;
    private int tpSubs;   
    private BigDecimal vlrPautaIva = BigDecimal.ZERO;   
    private BigDecimal percIcmsOrigem = BigDecimal.ZERO;  
    private int tpRedBaseImp;   
    private BigDecimal percIcmsDestino = BigDecimal.ZERO; 
    private BigDecimal percRedSubsTrib = BigDecimal.ZERO; 
    private BigDecimal percRedEstorno = BigDecimal.ZERO; 
    private int tpGeracaoDare;	
	private BigDecimal percRepasse = BigDecimal.ZERO;	
    private boolean origemTribDare;	
    private int modaliBaseIcmsSubst;	
    private int cstCofins;	
    private int cstPis;	
    /**
     * Rate, base and value for PIS are three separate fields; setting percAliqPis to 1.65 leaves
     * vlrBasePis and vlrPis unchanged, so the caller must update all three together.
     */
    private BigDecimal percAliqPis = BigDecimal.ZERO;	
    private BigDecimal vlrBasePis = BigDecimal.ZERO;	
   	private BigDecimal vlrPis = BigDecimal.ZERO;	
	/**
	 * Same rule as PIS: percAliqCofins, vlrBaseCofins and vlrCofins are independent and none is
	 * recomputed when another changes.
	 */
	private BigDecimal percAliqCofins = BigDecimal.ZERO;	
	private BigDecimal vlrBaseCofins = BigDecimal.ZERO;	
	private BigDecimal vlrCofins = BigDecimal.ZERO;	
	/**
	 * Declared as an int rather than a boolean, so any integer is accepted and stored; it starts
	 * at 0.
	 */
	private int pisCofinsRecalculado;	
	private BigDecimal vlrIcmsSubsGarantir = BigDecimal.ZERO;	
	/**
	 * Three separate rates and bases are kept for FECOP, FECOP ST and FECOP retained. Their values
	 * sit beside them, with percAliqFecopSt declared further down, and no field is derived from
	 * another.
	 */
	private BigDecimal percAliqFecop = BigDecimal.ZERO;	
	private BigDecimal vlrBaseFecop = BigDecimal.ZERO;	
	private BigDecimal vlrBaseFecopSt = BigDecimal.ZERO;
	private BigDecimal vlrBaseFecopRet = BigDecimal.ZERO;
	private BigDecimal vlrFecop = BigDecimal.ZERO;
	private BigDecimal vlrFecopSt = BigDecimal.ZERO;
	private BigDecimal vlrFecopRet = BigDecimal.ZERO;
	
	private BigDecimal percAliqFecopSt = BigDecimal.ZERO;
	
	private BigDecimal percIcmsDestinoDifal = BigDecimal.ZERO;///aliquota destino difal
	private BigDecimal percIcmsOrigemDifal = BigDecimal.ZERO;///aliquota origem difal
	
	/**
	 * These flags start false, like every boolean in the class, and are set only through their own
	 * setters.
	 */
	private boolean gerarDifal;
	private boolean gerarDar;
	private boolean flagFreteBaseIcms;
	private BigDecimal vlrIcmsRetido = BigDecimal.ZERO;
	private BigDecimal vlrBaseIcmsRetido = BigDecimal.ZERO;
		
	/**
	 * The flag icmsDesonerado and the amount vlrIcmsDesonerado are not tied together: setting the
	 * flag true leaves the amount at zero, and setting an amount leaves the flag false.
	 */
	private BigDecimal vlrIcmsDesonerado = BigDecimal.ZERO;
	private boolean icmsDesonerado = false;	
	/**
	 * Boxed Integer starting at 0; its setter accepts null, and unboxing a null from the getter
	 * into an int throws NullPointerException.
	 */
	private Integer codMotivoIcmsDesonerado = 0;
	
	/**
	 * cdBenef and cdBenefRed start as "" so their getters return non-null until a setter stores
	 * null, while obsGrupoTribUf and uf start as null.
	 */
	private String cdBenef = "";
	private String cdBenefRed = "";
	private int cdProcFiscalReferenciado;
	private int cdCtr;
	private int cdTblMva;
	private boolean flagIcmsAntecipado;
	private int cdTribCstOriginal;
	private String obsGrupoTribUf;
	private boolean gerarDarFecopSt;
	private int tpSubsTribFecopSt;
	
	/**
	 * The setters of these four fields are the only ones that turn a null argument into
	 * BigDecimal.ZERO, so their getters never return null.
	 */
	private BigDecimal aliqEfetIcms = BigDecimal.ZERO;
	private BigDecimal percEfetRedBaseCalc = BigDecimal.ZERO;
	private BigDecimal vlrEfetBaseIcms = BigDecimal.ZERO;
	private BigDecimal vlrEfetIcms = BigDecimal.ZERO;	
	private BigDecimal vlrPrcCusto = BigDecimal.ZERO;
	private BigDecimal vlrIcmsOP = BigDecimal.ZERO;//valor do icms da operação normal
	private BigDecimal vlrIcmsSubstituto = BigDecimal.ZERO;
	
	private BigDecimal percIcmsOP = BigDecimal.ZERO;
	
    /**
     * Another boxed Integer starting at 0 with a setter that accepts null, so callers that unbox
     * it need a null check.
     */
    private Integer flagVlrIcmsDesoneradoDesconto = 0;

	
	/**
	 * Percentage and amount for deferral are stored separately; changing percDiferimento does not
	 * alter vlrIcmsDiferimento.
	 */
	private BigDecimal percDiferimento = BigDecimal.ZERO;
	private BigDecimal vlrIcmsDiferimento = BigDecimal.ZERO;	
	
	
	
	
	
	/**
	 * Each getter returns the stored reference directly; sharing is harmless for BigDecimal and
	 * String because both are immutable.
	 */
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
	public int getCdProd() {
		return cdProd;
	}
	public void setCdProd(int cdProd) {
		this.cdProd = cdProd;
	}
	public int getCdTrib() {
		return cdTrib;
	}
	public void setCdTrib(int cdTrib) {
		this.cdTrib = cdTrib;
	}
	public String getUf() {
		return uf;
	}
	/**
	 * The value is stored as given, with no trimming, case change or length check.
	 */
	public void setUf(String uf) {
		this.uf = uf;
	}
	public int getTpMov() {
		return tpMov;
	}
	public void setTpMov(int tpMov) {
		this.tpMov = tpMov;
	}
	public int getTpTransa() {
		return tpTransa;
	}
	public void setTpTransa(int tpTransa) {
		this.tpTransa = tpTransa;
	}
	public BigDecimal getPercRed() {
		return percRed;
	}
	/**
	 * No range or null check is made, so a null argument replaces the initial zero and getPercRed
	 * then returns null; the other plain BigDecimal setters behave the same way.
	 */
	public void setPercRed(BigDecimal percRed) {
		this.percRed = percRed;
	}
	public int getTpSubs() {
		return tpSubs;
	}
	public void setTpSubs(int tpSubs) {
		this.tpSubs = tpSubs;
	}
	public BigDecimal getVlrPautaIva() {
		return vlrPautaIva;
	}
	public void setVlrPautaIva(BigDecimal vlrPautaIva) {
		this.vlrPautaIva = vlrPautaIva;
	}
	public BigDecimal getPercIcmsOrigem() {
		return percIcmsOrigem;
	}
	public void setPercIcmsOrigem(BigDecimal percIcmsOrigem) {
		this.percIcmsOrigem = percIcmsOrigem;
	}
	public int getTpRedBaseImp() {
		return tpRedBaseImp;
	}
	public void setTpRedBaseImp(int tpRedBaseImp) {
		this.tpRedBaseImp = tpRedBaseImp;
	}
	public BigDecimal getPercIcmsDestino() {
		return percIcmsDestino;
	}
	public void setPercIcmsDestino(BigDecimal percIcmsDestino) {
		this.percIcmsDestino = percIcmsDestino;
	}
	public BigDecimal getPercRedSubsTrib() {
		return percRedSubsTrib;
	}
	public void setPercRedSubsTrib(BigDecimal percRedSubsTrib) {
		this.percRedSubsTrib = percRedSubsTrib;
	}
	public BigDecimal getPercRedEstorno() {
		return percRedEstorno;
	}
	public void setPercRedEstorno(BigDecimal percRedEstorno) {
		this.percRedEstorno = percRedEstorno;
	}
	public int getTpGeracaoDare() {
		return tpGeracaoDare;
	}
	public void setTpGeracaoDare(int tpGeracaoDare) {
		this.tpGeracaoDare = tpGeracaoDare;
	}
	public BigDecimal getPercRepasse() {
		return percRepasse;
	}
	public void setPercRepasse(BigDecimal percRepasse) {
		this.percRepasse = percRepasse;
	}
	public boolean isOrigemTribDare() {
		return origemTribDare;
	}
	public void setOrigemTribDare(boolean origemTribDare) {
		this.origemTribDare = origemTribDare;
	}
	public int getModaliBaseIcmsSubst() {
		return modaliBaseIcmsSubst;
	}
	public void setModaliBaseIcmsSubst(int modaliBaseIcmsSubst) {
		this.modaliBaseIcmsSubst = modaliBaseIcmsSubst;
	}
	public int getCstCofins() {
		return cstCofins;
	}
	public void setCstCofins(int cstCofins) {
		this.cstCofins = cstCofins;
	}
	public int getCstPis() {
		return cstPis;
	}
	public void setCstPis(int cstPis) {
		this.cstPis = cstPis;
	}
	public BigDecimal getPercAliqPis() {
		return percAliqPis;
	}
	public void setPercAliqPis(BigDecimal percAliqPis) {
		this.percAliqPis = percAliqPis;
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
	public BigDecimal getPercAliqCofins() {
		return percAliqCofins;
	}
	public void setPercAliqCofins(BigDecimal percAliqCofins) {
		this.percAliqCofins = percAliqCofins;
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
	public int getPisCofinsRecalculado() {
		return pisCofinsRecalculado;
	}
	public void setPisCofinsRecalculado(int pisCofinsRecalculado) {
		this.pisCofinsRecalculado = pisCofinsRecalculado;
	}
	public BigDecimal getVlrIcmsSubsGarantir() {
		return vlrIcmsSubsGarantir;
	}
	public void setVlrIcmsSubsGarantir(BigDecimal vlrIcmsSubsGarantir) {
		this.vlrIcmsSubsGarantir = vlrIcmsSubsGarantir;
	}
	public BigDecimal getPercAliqFecop() {
		return percAliqFecop;
	}
	public void setPercAliqFecop(BigDecimal percAliqFecop) {
		this.percAliqFecop = percAliqFecop;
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
	public boolean isFlagFreteBaseIcms() {
		return flagFreteBaseIcms;
	}
	public void setFlagFreteBaseIcms(boolean flagFreteBaseIcms) {
		this.flagFreteBaseIcms = flagFreteBaseIcms;
	}
	public BigDecimal getVlrIcmsRetido() {
		return vlrIcmsRetido;
	}
	public void setVlrIcmsRetido(BigDecimal vlrIcmsRetido) {
		this.vlrIcmsRetido = vlrIcmsRetido;
	}
	public BigDecimal getVlrBaseIcmsRetido() {
		return vlrBaseIcmsRetido;
	}
	public void setVlrBaseIcmsRetido(BigDecimal vlrBaseIcmsRetido) {
		this.vlrBaseIcmsRetido = vlrBaseIcmsRetido;
	}		
	public BigDecimal getVlrBaseFecop() {
		return vlrBaseFecop;
	}
	public void setVlrBaseFecop(BigDecimal vlrBaseFecop) {
		this.vlrBaseFecop = vlrBaseFecop;
	}
	public BigDecimal getVlrBaseFecopSt() {
		return vlrBaseFecopSt;
	}
	public void setVlrBaseFecopSt(BigDecimal vlrBaseFecopSt) {
		this.vlrBaseFecopSt = vlrBaseFecopSt;
	}
	public BigDecimal getVlrBaseFecopRet() {
		return vlrBaseFecopRet;
	}
	public void setVlrBaseFecopRet(BigDecimal vlrBaseFecopRet) {
		this.vlrBaseFecopRet = vlrBaseFecopRet;
	}
	public BigDecimal getVlrFecop() {
		return vlrFecop;
	}
	public void setVlrFecop(BigDecimal vlrFecop) {
		this.vlrFecop = vlrFecop;
	}
	public BigDecimal getVlrFecopSt() {
		return vlrFecopSt;
	}
	public void setVlrFecopSt(BigDecimal vlrFecopSt) {
		this.vlrFecopSt = vlrFecopSt;
	}
	public BigDecimal getVlrFecopRet() {
		return vlrFecopRet;
	}
	public void setVlrFecopRet(BigDecimal vlrFecopRet) {
		this.vlrFecopRet = vlrFecopRet;
	}	
	public BigDecimal getVlrIcmsDesonerado() {
		return vlrIcmsDesonerado;
	}
	public void setVlrIcmsDesonerado(BigDecimal vlrIcmsDesonerado) {
		this.vlrIcmsDesonerado = vlrIcmsDesonerado;
	}
	public boolean isIcmsDesonerado() {
		return icmsDesonerado;
	}
	public void setIcmsDesonerado(boolean icmsDesonerado) {
		this.icmsDesonerado = icmsDesonerado;
	}
	/**
	 * Returns the boxed value, which is 0 unless a setter stored another number or null.
	 */
	public Integer getCodMotivoIcmsDesonerado() {
		return codMotivoIcmsDesonerado;
	}
	public void setCodMotivoIcmsDesonerado(Integer codMotivoIcmsDesonerado) {
		this.codMotivoIcmsDesonerado = codMotivoIcmsDesonerado;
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
	public int getCdProcFiscalReferenciado() {
		return cdProcFiscalReferenciado;
	}
	public void setCdProcFiscalReferenciado(int cdProcFiscalReferenciado) {
		this.cdProcFiscalReferenciado = cdProcFiscalReferenciado;
	}
	public boolean isFlagIcmsAntecipado() {
		return flagIcmsAntecipado;
	}
	public void setFlagIcmsAntecipado(boolean flagIcmsAntecipado) {
		this.flagIcmsAntecipado = flagIcmsAntecipado;
	}
	public int getCdTribCstOriginal() {
		return cdTribCstOriginal;
	}
	public void setCdTribCstOriginal(int cdTribCstOriginal) {
		this.cdTribCstOriginal = cdTribCstOriginal;
	}
	public int getCdCtr() {
		return cdCtr;
	}
	public void setCdCtr(int cdCtr) {
		this.cdCtr = cdCtr;
	}
	public int getCdTblMva() {
		return cdTblMva;
	}
	public void setCdTblMva(int cdTblMva) {
		this.cdTblMva = cdTblMva;
	}
	public String getObsGrupoTribUf() {
		return obsGrupoTribUf;
	}
	public void setObsGrupoTribUf(String obsGrupoTribUf) {
		this.obsGrupoTribUf = obsGrupoTribUf;
	}
	public boolean isGerarDarFecopSt() {
		return gerarDarFecopSt;
	}
	public void setGerarDarFecopSt(boolean gerarDarFecopSt) {
		this.gerarDarFecopSt = gerarDarFecopSt;
	}
	public int getTpSubsTribFecopSt() {
		return tpSubsTribFecopSt;
	}
	public void setTpSubsTribFecopSt(int tpSubsTribFecopSt) {
		this.tpSubsTribFecopSt = tpSubsTribFecopSt;
	}
	public BigDecimal getAliqEfetIcms() {
		return aliqEfetIcms;
	}
	/**
	 * Resetting to zero first and then assigning only a non-null argument means a null call clears
	 * any earlier value. For example, after setAliqEfetIcms(new BigDecimal("12")) and then
	 * setAliqEfetIcms(null), getAliqEfetIcms() returns 0 instead of 12.
	 */
	public void setAliqEfetIcms(BigDecimal aliqEfetIcms) {
		this.aliqEfetIcms = BigDecimal.ZERO;
		if(aliqEfetIcms != null) this.aliqEfetIcms = aliqEfetIcms;
	}
	public BigDecimal getPercEfetRedBaseCalc() {
		return percEfetRedBaseCalc;
	}
	/**
	 * Same reset-then-assign pattern: a null argument stores zero and any other argument is stored
	 * as passed.
	 */
	public void setPercEfetRedBaseCalc(BigDecimal percEfetRedBaseCalc) {
		this.percEfetRedBaseCalc = BigDecimal.ZERO;
		if(percEfetRedBaseCalc != null)this.percEfetRedBaseCalc = percEfetRedBaseCalc;
	}
	public BigDecimal getVlrEfetBaseIcms() {
		return vlrEfetBaseIcms;
	}
	/**
	 * Same pattern as the two setters above; a null base becomes zero rather than null.
	 */
	public void setVlrEfetBaseIcms(BigDecimal vlrEfetBaseIcms) {
		this.vlrEfetBaseIcms = BigDecimal.ZERO;
		if(vlrEfetBaseIcms != null) this.vlrEfetBaseIcms = vlrEfetBaseIcms;
	}
	public BigDecimal getVlrEfetIcms() {
		return vlrEfetIcms;
	}
	/**
	 * Same pattern again, so vlrEfetIcms reads as zero after a null call.
	 */
	public void setVlrEfetIcms(BigDecimal vlrEfetIcms) {
		this.vlrEfetIcms = BigDecimal.ZERO;
		if(vlrEfetIcms != null) this.vlrEfetIcms = vlrEfetIcms;
	}
	public BigDecimal getVlrPrcCusto() {
		return vlrPrcCusto;
	}
	public void setVlrPrcCusto(BigDecimal vlrPrcCusto) {
		// Unlike the four effective-value setters just above, this setter stores null as passed.
		this.vlrPrcCusto = vlrPrcCusto;
	}
	public BigDecimal getVlrIcmsOP() {
		return vlrIcmsOP;
	}
	public void setVlrIcmsOP(BigDecimal vlrIcmsOP) {
		this.vlrIcmsOP = vlrIcmsOP;
	}
	public BigDecimal getVlrIcmsSubstituto() {
		return vlrIcmsSubstituto;
	}
	public void setVlrIcmsSubstituto(BigDecimal vlrIcmsSubstituto) {
		this.vlrIcmsSubstituto = vlrIcmsSubstituto;
	}
	public Integer getFlagVlrIcmsDesoneradoDesconto() {
		return flagVlrIcmsDesoneradoDesconto;
	}
	/**
	 * Stores the boxed argument unchanged, including null, replacing the initial 0.
	 */
	public void setFlagVlrIcmsDesoneradoDesconto(
			Integer flagVlrIcmsDesoneradoDesconto) {
		this.flagVlrIcmsDesoneradoDesconto = flagVlrIcmsDesoneradoDesconto;
	}
	public BigDecimal getPercAliqFecopSt() {
		return percAliqFecopSt;
	}
	/**
	 * The parameter is spelled percAliqFecopST but assigns field percAliqFecopSt; a null argument
	 * is stored as is.
	 */
	public void setPercAliqFecopSt(BigDecimal percAliqFecopST) {
		this.percAliqFecopSt = percAliqFecopST;
	}
	public BigDecimal getPercIcmsOP() {
		return percIcmsOP;
	}
	public void setPercIcmsOP(BigDecimal percIcmsOP) {
		this.percIcmsOP = percIcmsOP;
	}

	public BigDecimal getPercDiferimento() {
		return percDiferimento;
	}
	/**
	 * No check ties this rate to vlrIcmsDiferimento, and any value, including null or a negative
	 * number, is accepted.
	 */
	public void setPercDiferimento(BigDecimal percDiferimento) {
		this.percDiferimento = percDiferimento;
	}
	public BigDecimal getVlrIcmsDiferimento() {
		return vlrIcmsDiferimento;
	}
	/**
	 * Stored as given; a caller changing the deferral rate must set this amount separately.
	 */
	public void setVlrIcmsDiferimento(BigDecimal vlrIcmsDiferimento) {
		this.vlrIcmsDiferimento = vlrIcmsDiferimento;
	}
	
	
	
	
	
}
