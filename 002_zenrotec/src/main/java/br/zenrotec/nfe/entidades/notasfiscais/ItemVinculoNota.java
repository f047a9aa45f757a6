/*
 * Links a product quantity to a company, branch, order and incoming-note code. Identity is defined
 * by only four of its fields: company, branch, order and incoming note. As a result, two instances
 * that differ only in product or quantity are equal and hash the same, so a HashSet keeps only one
 * of them.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

public class ItemVinculoNota extends Entidade implements Cloneable {

    private int cdEmp;
    private int cdFilial;
    private int cdPed;
    private int cdNfEnt;
    private int cdProd;
    private BigDecimal qtIt;

    /**
     * Stores each argument as given; qtIt is kept as the same BigDecimal reference the caller
     * passed, with no null check.
     */
    public ItemVinculoNota(int cdEmp, int cdFilial, int cdPed, int cdNfEnt, int cdProd, BigDecimal qtIt) {
        this.cdEmp = cdEmp;
        this.cdFilial = cdFilial;
        this.cdPed = cdPed;
        this.cdNfEnt = cdNfEnt;
        this.cdProd = cdProd;
        this.qtIt = qtIt;
    }

    /**
     * Leaves every int code at 0 and qtIt null until the setters are called.
     */
    public ItemVinculoNota() {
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

    public int getCdPed() {
        return cdPed;
    }

    public void setCdPed(int cdPed) {
        this.cdPed = cdPed;
    }

    public int getCdNfEnt() {
        return cdNfEnt;
    }

    public void setCdNfEnt(int cdNfEnt) {
        this.cdNfEnt = cdNfEnt;
    }

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public BigDecimal getQtIt() {
        return qtIt;
    }

    public void setQtIt(BigDecimal qtIt) {
        this.qtIt = qtIt;
    }
    
    
    /**
     * Mixes the same four fields that equals compares, which keeps hashCode consistent with
     * equals. For example, with all four set to 1 the steps give 302, 12987, 558442 and finally
     * 24013007, and large codes simply wrap in int arithmetic.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 43 * hash + this.cdEmp;
        hash = 43 * hash + this.cdFilial;
        hash = 43 * hash + this.cdPed;
        hash = 43 * hash + this.cdNfEnt;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ItemVinculoNota other = (ItemVinculoNota) obj;
        // cdProd and qtIt are deliberately absent from this comparison, so items with the same
        // four keys match whatever product or quantity they hold.
        return this.cdEmp == other.cdEmp && this.cdFilial == other.cdFilial
                && this.cdPed == other.cdPed && this.cdNfEnt == other.cdNfEnt;
    }

    /**
     * A shallow Object.clone narrowed to this type; the copy shares the qtIt reference, which is
     * harmless because BigDecimal is immutable.
     */
    @Override
    protected ItemVinculoNota clone() throws CloneNotSupportedException {
        return (ItemVinculoNota) super.clone();
    }

    
}
