/*
 * Mutable bean for one payable or receivable installment: company and branch, document and invoice
 * codes, installment number, year, counterpart code, value, balance, due and issue dates, billing
 * method, and a list of related PagamentoTelevendas. Fields are set and read through plain
 * accessors with no checks. Money fields start at BigDecimal.ZERO and most text fields start at an
 * empty string, so new instances can be summed or printed without null checks. Identity for
 * hashing and equality is the triple cdEmp, cdFilial and codDocumento. Copies are made with a
 * shallow clone.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class DebitoCredito extends Entidade implements Cloneable {

	/**
	 * The key and core fields are protected so subclasses can read them directly; the rest are
	 * private and reached only through accessors.
	 */
	protected int cdEmp;
	protected int cdFilial;
	protected int codDocumento;
	protected int cdNf;
	protected int nrDp;
	protected int ano;
	protected int parc;
	protected int codClienteOuFornecedor;
	/**
	 * Starts at zero, as do the other BigDecimal amounts below, so arithmetic on a new instance
	 * does not hit null unless a setter stores null.
	 */
	protected BigDecimal vlrDp = BigDecimal.ZERO;
	protected Date dtVencto;
	protected BigDecimal sldDp = BigDecimal.ZERO;
	protected Date dtEmis;
	protected EPagamentoFormaCobranca cob;
	private int stsDp;
	/**
	 * Text fields such as nrBoleta, cdBarrasBoleta, hist, nrDoc and nrFatura start as empty
	 * strings.
	 */
	private String nrBoleta = "";
	private int cdHist;
	private int origLanc;
	private String cdBarrasBoleta = "";
	private String hist = "";
	private String nrDoc = "";
	private int cdBc;
	private Date dtCad;
	private Date dtUltAlt;
	private int cdUsu;
	private BigDecimal vlrDesc = BigDecimal.ZERO;
	private int tpDupl;
	/**
	 * Unlike the other text fields, nrTit has no initializer and stays null until set.
	 */
	private String nrTit;
	private String nrFatura = "";
	private BigDecimal vlrJuros = BigDecimal.ZERO;
	private BigDecimal vlrDespOutr = BigDecimal.ZERO;
	private BigDecimal vlrDevolucao = BigDecimal.ZERO;
	private BigDecimal vlrNf = BigDecimal.ZERO;
	private int chqLanc;
	private int vNf;
	private int stChk;
	private int stsNf;
	private int impBol;
	private BigDecimal vlrComisCartao = BigDecimal.ZERO;
	private int tipoDupBanco;
	private int impBolWeb;
	private Date dtProrrog;
	private BigDecimal percJuros = BigDecimal.ZERO;
	private BigDecimal percMulta = BigDecimal.ZERO;
	private BigDecimal vlrImp = BigDecimal.ZERO;
        private BigDecimal vlrGlosa = BigDecimal.ZERO;
	/**
	 * Created lazily by its getter, so a new instance does not allocate the list until it is first
	 * used.
	 */
	private Collection<PagamentoTelevendas> pagamentoTelevendas;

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

	public int getCodDocumento() {
		return codDocumento;
	}

	public void setCodDocumento(int codDocumento) {
		this.codDocumento = codDocumento;
	}

	public int getCdNf() {
		return cdNf;
	}

	public void setCdNf(int cdNf) {
		this.cdNf = cdNf;
	}

	public int getNrDp() {
		return nrDp;
	}

	public void setNrDp(int nrDp) {
		this.nrDp = nrDp;
	}

	public int getAno() {
		return ano;
	}

	public void setAno(int ano) {
		this.ano = ano;
	}

	public int getParc() {
		return parc;
	}

	public void setParc(int parc) {
		this.parc = parc;
	}

	public int getCodClienteOuFornecedor() {
		return codClienteOuFornecedor;
	}

	public void setCodClienteOuFornecedor(int codClienteOuFornecedor) {
		this.codClienteOuFornecedor = codClienteOuFornecedor;
	}

	public BigDecimal getVlrDp() {
		return vlrDp;
	}

	public void setVlrDp(BigDecimal vlrDp) {
		this.vlrDp = vlrDp;
	}

	public Date getDtVencto() {
		return dtVencto;
	}

	public void setDtVencto(Date dtVencto) {
		this.dtVencto = dtVencto;
	}

	public BigDecimal getSldDp() {
		return sldDp;
	}

	public void setSldDp(BigDecimal sldDp) {
		this.sldDp = sldDp;
	}

	public Date getDtEmis() {
		return dtEmis;
	}

	public void setDtEmis(Date dtEmis) {
		this.dtEmis = dtEmis;
	}

	public EPagamentoFormaCobranca getCob() {
		return cob;
	}

	public void setCob(EPagamentoFormaCobranca cob) {
		this.cob = cob;
	}

	public int getStsDp() {
		return stsDp;
	}

	public void setStsDp(int stsDp) {
		this.stsDp = stsDp;
	}

	public String getNrBoleta() {
		return nrBoleta;
	}

	public void setNrBoleta(String nrBoleta) {
		this.nrBoleta = nrBoleta;
	}

	public int getCdHist() {
		return cdHist;
	}

	public void setCdHist(int cdHist) {
		this.cdHist = cdHist;
	}

	public int getOrigLanc() {
		return origLanc;
	}

	public void setOrigLanc(int origLanc) {
		this.origLanc = origLanc;
	}

	public String getCdBarrasBoleta() {
		return cdBarrasBoleta;
	}

	public void setCdBarrasBoleta(String cdBarrasBoleta) {
		this.cdBarrasBoleta = cdBarrasBoleta;
	}

	public String getHist() {
		return hist;
	}

	public void setHist(String hist) {
		this.hist = hist;
	}

	public String getNrDoc() {
		return nrDoc;
	}

	public void setNrDoc(String nrDoc) {
		this.nrDoc = nrDoc;
	}

	public int getCdBc() {
		return cdBc;
	}

	public void setCdBc(int cdBc) {
		this.cdBc = cdBc;
	}

	public Date getDtCad() {
		return dtCad;
	}

	public void setDtCad(Date dtCad) {
		this.dtCad = dtCad;
	}

	public Date getDtUltAlt() {
		return dtUltAlt;
	}

	public void setDtUltAlt(Date dtUltAlt) {
		this.dtUltAlt = dtUltAlt;
	}

	public int getCdUsu() {
		return cdUsu;
	}

	public void setCdUsu(int cdUsu) {
		this.cdUsu = cdUsu;
	}

	public BigDecimal getVlrDesc() {
		return vlrDesc;
	}

	public void setVlrDesc(BigDecimal vlrDesc) {
		this.vlrDesc = vlrDesc;
	}

	public int getTpDupl() {
		return tpDupl;
	}

	public void setTpDupl(int tpDupl) {
		this.tpDupl = tpDupl;
	}

	public String getNrTit() {
		return nrTit;
	}

	public void setNrTit(String nrTit) {
		this.nrTit = nrTit;
	}

	public String getNrFatura() {
		return nrFatura;
	}

	public void setNrFatura(String nrFatura) {
		this.nrFatura = nrFatura;
	}

	public BigDecimal getVlrJuros() {
		return vlrJuros;
	}

	public void setVlrJuros(BigDecimal vlrJuros) {
		this.vlrJuros = vlrJuros;
	}

	public BigDecimal getVlrDespOutr() {
		return vlrDespOutr;
	}

	public void setVlrDespOutr(BigDecimal vlrDespOutr) {
		this.vlrDespOutr = vlrDespOutr;
	}

	public BigDecimal getVlrDevolucao() {
		return vlrDevolucao;
	}

	public void setVlrDevolucao(BigDecimal vlrDevolucao) {
		this.vlrDevolucao = vlrDevolucao;
	}

	public BigDecimal getVlrNf() {
		return vlrNf;
	}

	public void setVlrNf(BigDecimal vlrNf) {
		this.vlrNf = vlrNf;
	}

	public int getChqLanc() {
		return chqLanc;
	}

	public void setChqLanc(int chqLanc) {
		this.chqLanc = chqLanc;
	}

	public int getvNf() {
		return vNf;
	}

	public void setvNf(int vNf) {
		this.vNf = vNf;
	}

	public int getStChk() {
		return stChk;
	}

	public void setStChk(int stChk) {
		this.stChk = stChk;
	}

	public int getStsNf() {
		return stsNf;
	}

	public void setStsNf(int stsNf) {
		this.stsNf = stsNf;
	}

	public int getImpBol() {
		return impBol;
	}

	public void setImpBol(int impBol) {
		this.impBol = impBol;
	}

	public BigDecimal getVlrComisCartao() {
		return vlrComisCartao;
	}

	public void setVlrComisCartao(BigDecimal vlrComisCartao) {
		this.vlrComisCartao = vlrComisCartao;
	}

	public int getTipoDupBanco() {
		return tipoDupBanco;
	}

	public void setTipoDupBanco(int tipoDupBanco) {
		this.tipoDupBanco = tipoDupBanco;
	}

	public int getImpBolWeb() {
		return impBolWeb;
	}

	public void setImpBolWeb(int impBolWeb) {
		this.impBolWeb = impBolWeb;
	}

	public Date getDtProrrog() {
		return dtProrrog;
	}

	public void setDtProrrog(Date dtProrrog) {
		this.dtProrrog = dtProrrog;
	}

	public BigDecimal getPercJuros() {
		return percJuros;
	}

	public void setPercJuros(BigDecimal percJuros) {
		this.percJuros = percJuros;
	}

	public BigDecimal getPercMulta() {
		return percMulta;
	}

	public void setPercMulta(BigDecimal percMulta) {
		this.percMulta = percMulta;
	}

	public BigDecimal getVlrImp() {
		return vlrImp;
	}

	public void setVlrImp(BigDecimal vlrImp) {
		this.vlrImp = vlrImp;
	}

    public BigDecimal getVlrGlosa() {
        return vlrGlosa;
    }

    public void setVlrGlosa(BigDecimal vlrGlosa) {
        this.vlrGlosa = vlrGlosa;
    }

	/**
	 * Creates an empty ArrayList on first access or after the field is set to null, so callers
	 * never get null back.
	 */
	public Collection<PagamentoTelevendas> getPagamentoTelevendas() {
		if (pagamentoTelevendas == null) {
			pagamentoTelevendas = new ArrayList<PagamentoTelevendas>();
		}
		return pagamentoTelevendas;
	}

	public void setPagamentoTelevendas(
			Collection<PagamentoTelevendas> pagamentoTelevendas) {
		this.pagamentoTelevendas = pagamentoTelevendas;
	}

	/**
	 * Goes through the getter so the list exists before adding. Returns the collection's add
	 * result, which is true for the default ArrayList; if a Set was passed to the setter, a
	 * duplicate returns false.
	 */
	public boolean addPagamentoTelevendas(PagamentoTelevendas pagamentoTelevendas) {
		return this.getPagamentoTelevendas().add(pagamentoTelevendas);
	}

	/**
	 * Uses the same three fields as equals, with multiplier 97 and seed 5. Example: cdEmp=1,
	 * cdFilial=2, codDocumento=3 gives 486, then 47144, then 4572971. Overflow wraps silently,
	 * which is harmless for hashing.
	 */
	public int hashCode() {
		return 97 * (97 * (97 * 5 + cdEmp) + cdFilial) + codDocumento;
	}	
	
	/**
	 * Equal only for the exact same class with matching cdEmp, cdFilial and codDocumento.
	 * Installments that differ only in nrDp, parc or any amount count as equal, so a HashSet keeps
	 * just one of them.
	 */
	public boolean equals(final Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final DebitoCredito other = (DebitoCredito) obj;
		if (this.cdEmp != other.cdEmp)
			return false;
		if (this.cdFilial != other.cdFilial)
			return false;
		if (this.codDocumento != other.codDocumento)
			return false;
		return true;
	}

	/**
	 * Example: nrDp=7, cdEmp=1, cdFilial=2, codDocumento=3 gives "7 - 1-2-3".
	 */
	public String toString() {
		return this.nrDp + " - " + cdEmp + "-" + cdFilial + "-" + codDocumento;
	}

	/**
	 * Narrows the return type and delegates to the superclass clone. With the Object.clone
	 * behavior, fields are copied by reference, so the copy shares the Date objects and the
	 * pagamentoTelevendas collection with the source.
	 */
	@Override
	protected DebitoCredito clone() throws CloneNotSupportedException {
		return (DebitoCredito) super.clone();
	}
	
}
