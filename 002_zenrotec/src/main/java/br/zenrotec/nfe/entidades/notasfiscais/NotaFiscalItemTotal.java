/*
 * Keeps running totals for a note, built up one item at a time. Each add method adds the given
 * amount to the current total and then rescales the result to two decimal places with
 * RoundingMode.HALF_EVEN. Rounding happens after every addition rather than once at the end, so
 * the totals depend on the scale of the amounts passed in. One counter tracks how many items were
 * added to the checked desoneracao total. Two fields also have setters that overwrite the total
 * instead of adding to it.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NotaFiscalItemTotal extends Entidade {

    // campos do item
    private BigDecimal vlrTotalItem = BigDecimal.ZERO;
    /**
     * Every total starts as BigDecimal.ZERO with scale 0, so before the first add a getter returns
     * 0 rather than 0.00. compareTo treats the two as equal, but equals does not.
     */
    private BigDecimal vlrTotalDescontoItem = BigDecimal.ZERO;
    private BigDecimal vlrTotalBaseIcmsItem = BigDecimal.ZERO;
    private BigDecimal vlrTotalIcmsItItem = BigDecimal.ZERO;
    private BigDecimal vlrTotalBaseSubsItem = BigDecimal.ZERO;
    private BigDecimal vlrTotalIcmsSubsItem = BigDecimal.ZERO;
    private BigDecimal vlrTotalFreteItItem = BigDecimal.ZERO;
    private BigDecimal vlrTotalOutrasDespesasItem = BigDecimal.ZERO;
    private BigDecimal vlrTotalIpiItem = BigDecimal.ZERO;
    private BigDecimal vlrTotalDesoneracao = BigDecimal.ZERO;
    private BigDecimal vlrTotalDesoneracaoChecado = BigDecimal.ZERO;
    private int totalItensDesoneradosChecado = 0;
    private BigDecimal vlrTotalFecop = BigDecimal.ZERO;
    private BigDecimal vlrTotalFecopStRet = BigDecimal.ZERO;
    private BigDecimal vlrTotalFecopSt = BigDecimal.ZERO;

    public BigDecimal getVlrTotalItem() {
        return vlrTotalItem;
    }

    public void addVlrTotalItem(BigDecimal vlrTotalItem) {
        // Rounding the running sum on each call drops sub-cent amounts. Adding 0.005 twice gives
        // 0.005 -> 0.00 and then 0.005 -> 0.00 again, ending at 0.00 instead of 0.01. HALF_EVEN
        // sends exact halves to the even digit, so 0.125 -> 0.12 and 0.135 -> 0.14. A null
        // argument makes BigDecimal.add throw NullPointerException.
        this.vlrTotalItem = this.vlrTotalItem.add(vlrTotalItem).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalDescontoItem() {
        return vlrTotalDescontoItem;
    }

    public void addVlrTotalDescontoItem(BigDecimal vlrTotalDescontoItem) {
        this.vlrTotalDescontoItem = this.vlrTotalDescontoItem.add(vlrTotalDescontoItem).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalBaseIcmsItem() {
        return vlrTotalBaseIcmsItem;
    }

    public void addVlrTotalBaseIcmsItem(BigDecimal vlrTotalBaseIcmsItem) {
        this.vlrTotalBaseIcmsItem = this.vlrTotalBaseIcmsItem.add(vlrTotalBaseIcmsItem).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalIcmsItItem() {
        return vlrTotalIcmsItItem;
    }

    public void addVlrTotalIcmsItItem(BigDecimal vlrTotalIcmsItItem) {
        this.vlrTotalIcmsItItem = this.vlrTotalIcmsItItem.add(vlrTotalIcmsItItem).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalBaseSubsItem() {
        return vlrTotalBaseSubsItem;
    }

    public void addVlrTotalBaseSubsItem(BigDecimal vlrTotalBaseSubsItem) {
        this.vlrTotalBaseSubsItem = this.vlrTotalBaseSubsItem.add(vlrTotalBaseSubsItem).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalIcmsSubsItem() {
        return vlrTotalIcmsSubsItem;
    }

    public void addVlrTotalIcmsSubsItem(BigDecimal vlrTotalIcmsSubsItem) {
        this.vlrTotalIcmsSubsItem = this.vlrTotalIcmsSubsItem.add(vlrTotalIcmsSubsItem).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalFreteItItem() {
        return vlrTotalFreteItItem;
    }

    public void addVlrTotalFreteItItem(BigDecimal vlrTotalFreteItItem) {
        this.vlrTotalFreteItItem = this.vlrTotalFreteItItem.add(vlrTotalFreteItItem).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalOutrasDespesasItem() {
        return vlrTotalOutrasDespesasItem;
    }

    public void addVlrTotalOutrasDespesasItem(BigDecimal vlrTotalOutrasDespesasItem) {
        this.vlrTotalOutrasDespesasItem = this.vlrTotalOutrasDespesasItem.add(vlrTotalOutrasDespesasItem).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalIpiItem() {
        return vlrTotalIpiItem;
    }

    public void addVlrTotalIpiItem(BigDecimal vlrTotalIpiItem) {
        this.vlrTotalIpiItem = this.vlrTotalIpiItem.add(vlrTotalIpiItem).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalDesoneracao() {
        return vlrTotalDesoneracao;
    }

    public void addVlrTotalDesoneracao(BigDecimal vlrTotalDesoneracao) {
        this.vlrTotalDesoneracao = this.vlrTotalDesoneracao.add(vlrTotalDesoneracao).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalDesoneracaoChecado() {
        return vlrTotalDesoneracaoChecado;
    }

    public void addVlrTotalDesoneracaoChecado(BigDecimal vlrTotalDesoneracaoChecado) {
        this.vlrTotalDesoneracaoChecado = this.vlrTotalDesoneracaoChecado.add(vlrTotalDesoneracaoChecado).setScale(2, RoundingMode.HALF_EVEN);
    }

    public int getTotalItensDesoneradosChecado() {
        return totalItensDesoneradosChecado;
    }

    /**
     * Takes no amount and adds exactly one. It is not tied to addVlrTotalDesoneracaoChecado, so
     * callers must call both for each checked item to keep the count and the value consistent.
     */
    public void addTotalItensDesoneradosChecado() {
        this.totalItensDesoneradosChecado++;
    }

    public BigDecimal getVlrTotalFecop() {
        return vlrTotalFecop;
    }

    public void addVlrTotalFecop(BigDecimal vlrTotalFecop) {
        this.vlrTotalFecop = this.vlrTotalFecop.add(vlrTotalFecop).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalFecopStRet() {
        return vlrTotalFecopStRet;
    }

    /**
     * Replaces the accumulated total without rescaling, so a value like 1.234 keeps three decimals
     * until the next add rescales the sum. Passing null makes that next add throw
     * NullPointerException.
     */
    public void setVlrTotalFecopStRet(BigDecimal vlrTotalFecopStRet) {
        this.vlrTotalFecopStRet = vlrTotalFecopStRet;
    }

    public void addVlrTotalFecopStRet(BigDecimal vlrTotalFecopStRet) {
        this.vlrTotalFecopStRet = this.vlrTotalFecopStRet.add(vlrTotalFecopStRet).setScale(2, RoundingMode.HALF_EVEN);
    }

    public BigDecimal getVlrTotalFecopSt() {
        return vlrTotalFecopSt;
    }

    public void setVlrTotalFecopSt(BigDecimal vlrTotalFecopSt) {
        this.vlrTotalFecopSt = vlrTotalFecopSt;
    }

    public void addVlrTotalFecopSt(BigDecimal vlrTotalFecopSt) {
        // Applies the same add-and-round rule as the other totals, on top of whatever
        // setVlrTotalFecopSt last stored.
        this.vlrTotalFecopSt = this.vlrTotalFecopSt.add(vlrTotalFecopSt).setScale(2, RoundingMode.HALF_EVEN);
    }
}
