/*
 * Mutable bean for one invoice entry record: company, branch, supplier and control codes, the
 * invoice number, value and dates, a group of boolean stage flags, and links to a CheckOutItem, an
 * order and a movement code. Each field is reached through a plain getter or setter with no
 * validation, so callers alone keep the flags consistent with each other. Hashing and equality use
 * only cdCtr, cdEmp, cdFilial and cdForn, while toString prints a dash-joined label that also
 * carries nrNf. The money fields start at BigDecimal.ZERO instead of null, so a new instance can
 * be summed at once.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;
import java.util.Date;

public class DanfeProvisorioEtapa extends Entidade {

    private int      cdCtr;

    private int      cdEmp;

    private int      cdFilial;

    private int      cdForn;

    private int      nrNf;

    /**
     * Starts at BigDecimal.ZERO, not null; setVlrNf stores whatever it is given, null included,
     * and replaces that default.
     */
    private BigDecimal vlrNf = BigDecimal.ZERO;

    private Date   dtEmisNf;

    private Date   dtCad;

    private String   cdPedForn;

    // flags entrada etapa
    private boolean  checkin;

    private boolean  blq;

    private boolean  lib;

    private boolean  pendente;

    private boolean  entrada;

    private boolean  erros;

    private boolean  danfe;

    private String   nmFant;

    /**
     * Also starts at zero, so reading it before any setter runs gives 0 rather than null.
     */
    private BigDecimal percAtendPbm = BigDecimal.ZERO;

    /**
     * Kept by reference: the getter hands out the same CheckOutItem instance, so changes made
     * through it show up here.
     */
    private CheckOutItem checkOutItem;

    private int cdUsu;

    private boolean diferenca;
    
    private String nrAutorizador;

    private boolean FlagEntrarNfSemVincPedido;
    
    private boolean divergenciaPedido;
    /**
     * The explicit 0 for tipoBloqueio and cdPedido matches the int default, so a new instance
     * reports both as 0 until set.
     */
    private int tipoBloqueio = 0;
    private int cdPedido = 0;
    private int cdMovOp;
    private boolean flagNaoRealizarProcAutomatico;
    // valor total das diferencas de entrada
    private BigDecimal vlrTotalDifEntrada = BigDecimal.ZERO;
    private boolean cte;
    
    public int getCdMovOp() {
        return cdMovOp;
    }

    public void setCdMovOp(int cdMovOp) {
        this.cdMovOp = cdMovOp;
    }

    public int getCdPedido() {
        return cdPedido;
    }

    public void setCdPedido(int cdPedido) {
        this.cdPedido = cdPedido;
    }

    public int getTipoBloqueio() {
        return tipoBloqueio;
    }

    public void setTipoBloqueio(int tipoBloqueio) {
        this.tipoBloqueio = tipoBloqueio;
    }

    public boolean isDivergenciaPedido() {
        return divergenciaPedido;
    }

    public void setDivergenciaPedido(boolean divergenciaPedido) {
        this.divergenciaPedido = divergenciaPedido;
    }

    public boolean isFlagEntrarNfSemVincPedido() {
        return FlagEntrarNfSemVincPedido;
    }

    public void setFlagEntrarNfSemVincPedido(boolean FlagEntrarNfSemVincPedido) {
        this.FlagEntrarNfSemVincPedido = FlagEntrarNfSemVincPedido;
    }
    
    public String getNrAutorizador() {
        return nrAutorizador;
    }

    public void setNrAutorizador(String nrAutorizador) {
        this.nrAutorizador = nrAutorizador;
    }

    public boolean isDiferenca() {
        return diferenca;
    }

    public void setDiferenca(boolean diferenca) {
        this.diferenca = diferenca;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }    

    public CheckOutItem getCheckOutItem() { return checkOutItem; }

    public void setCheckOutItem(CheckOutItem checkOutItem) { this.checkOutItem = checkOutItem; }

    public BigDecimal getPercAtendPbm() {
        return percAtendPbm;
    }

    public void setPercAtendPbm(BigDecimal percAtendPbm) {
        this.percAtendPbm = percAtendPbm;
    }

    public void setNmFant(String nmFant) {
        this.nmFant = nmFant;
    }

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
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

    public int getCdForn() {
        return cdForn;
    }

    public void setCdForn(int cdForn) {
        this.cdForn = cdForn;
    }

    public int getNrNf() {
        return nrNf;
    }

    public void setNrNf(int nrNf) {
        this.nrNf = nrNf;
    }

    public BigDecimal getVlrNf() {
        return vlrNf;
    }

    public void setVlrNf(BigDecimal vlrNf) {

        this.vlrNf = vlrNf;
    }

    public Date getDtEmisNf() {
        return dtEmisNf;
    }

    public void setDtEmisNf(Date dtEmisNf) {
        this.dtEmisNf = dtEmisNf;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public String getCdPedForn() {
        return cdPedForn;
    }

    public void setCdPedForn(String cdPedForn) {
        this.cdPedForn = cdPedForn;
    }

    public boolean isCheckin() {
        return checkin;
    }

    public void setCheckin(boolean checkin) {
        this.checkin = checkin;
    }

    public boolean isBlq() {
        return blq;
    }

    public void setBlq(boolean blq) {
        this.blq = blq;
    }

    public boolean isLib() {
        return lib;
    }

    public void setLib(boolean lib) {
        this.lib = lib;
    }

    public boolean isPendente() {
        return pendente;
    }

    public void setPendente(boolean pendente) {
        this.pendente = pendente;
    }

    public boolean isEntrada() {
        return entrada;
    }

    public void setEntrada(boolean entrada) {
        this.entrada = entrada;
    }

    public boolean isErros() {
        return erros;
    }

    public void setErros(boolean erros) {
        this.erros = erros;
    }

    public boolean isDanfe() {
        return danfe;
    }

    public void setDanfe(boolean danfe) {
        this.danfe = danfe;
    }

    public boolean isFlagNaoRealizarProcAutomatico() {
        return flagNaoRealizarProcAutomatico;
    }

    public void setFlagNaoRealizarProcAutomatico(boolean flagNaoRealizarProcAutomatico) {
        this.flagNaoRealizarProcAutomatico = flagNaoRealizarProcAutomatico;
    }
    
    public BigDecimal getVlrTotalDifEntrada() {
        return vlrTotalDifEntrada;
    }

    public void setVlrTotalDifEntrada(BigDecimal vlrTotalDifEntrada) {
        this.vlrTotalDifEntrada = vlrTotalDifEntrada;
    }

    public boolean isCte() {
        return cte;
    }

    public void setCte(boolean cte) {
        this.cte = cte;
    }

    /**
     * Transforma a chave composta "cdCtr/cdEmp/CdFilial/cdForn/nrNf" em uma string legivel ("cdCtr-cdFilial-cdForn-nrNf")
     */
    public String toString() {
        // Example: cdCtr=1, cdFilial=2, cdForn=3, nrNf=45 gives "1-2-3-45"; cdEmp is not printed,
        // so records from two companies can show the same label.
        return cdCtr + "-" + cdFilial + "-" + cdForn + "-" + nrNf;
    }

    /**
     * Folds the same four codes that equals compares, starting from 5 and multiplying by 17 at
     * each step, so equal objects get equal hashes. Example: cdCtr=1, cdEmp=2, cdFilial=3,
     * cdForn=4 gives 86, then 1464, then 24891, then 423151. Large codes can make the int wrap,
     * which does no harm to a hash.
     */
    @Override
    public int hashCode() {
        // nrNf and the flags are left out, so changing them does not move the object inside a
        // HashSet or HashMap, but changing any of the four key codes does.
        int hash = 5;
        hash = 17 * hash + this.cdCtr;
        hash = 17 * hash + this.cdEmp;
        hash = 17 * hash + this.cdFilial;
        hash = 17 * hash + this.cdForn;
        return hash;
    }

    /**
     * Two records are equal when they are the exact same class and match on cdCtr, cdEmp, cdFilial
     * and cdForn. Records that differ only in nrNf, values, dates or flags count as equal, and a
     * subclass instance never equals a plain instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final DanfeProvisorioEtapa other = (DanfeProvisorioEtapa) obj;
        if (this.cdCtr != other.cdCtr) return false;
        if (this.cdEmp != other.cdEmp) return false;
        if (this.cdFilial != other.cdFilial) return false;
        if (this.cdForn != other.cdForn) return false;
        return true;
    }
}
