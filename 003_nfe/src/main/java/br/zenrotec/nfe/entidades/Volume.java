/*
 * Models one Volume as a mutable bean extending Entidade, carrying lacre and volume numbers plus
 * an optional list of CheckOutItem entries that addItemCheckOut creates on first use.
 * isProdutoControlado and isItemChecado take their answers from that list alone, so both return
 * false until an item is added or a list is set. Equality and hashing use only numeroVolume, and
 * clone copies the object through super.clone.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.core.enums.ETipoRessuprimento;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Volume extends Entidade implements Cloneable {

    private int cdCtr;
    private int cdEmp;
    private int cdFilialOrig;

    private String numeroLacre;
    private Integer codigoLacre;
    private Integer numeroVolume;
    private boolean checkInVolume;
    private Integer tipoVolume;
    private Integer quantidadeVolume;
    /**
     * Defaults to AUTOMATICO, so getTipoRessuprimento returns null only if setTipoRessuprimento is
     * given null.
     */
    private ETipoRessuprimento tipoRessuprimento = ETipoRessuprimento.AUTOMATICO;
    /**
     * Stays null until addItemCheckOut or setCheckOutItens runs, so callers must check for null.
     * The getter hands back the stored list itself, and changes made through it show up in this
     * Volume.
     */
    private List<CheckOutItem> checkOutItens;
    private int cdUsu;

    private Date dtIni;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public Date getDtIni() {
        return dtIni;
    }

    public void setDtIni(Date dtIni) {
        this.dtIni = dtIni;
    }

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdFilialOrig() {
        return cdFilialOrig;
    }

    public void setCdFilialOrig(int cdFilialOrig) {
        this.cdFilialOrig = cdFilialOrig;
    }

    public String getNumeroLacre() {
        return numeroLacre;
    }

    public void setNumeroLacre(String numeroLacre) {
        this.numeroLacre = numeroLacre;
    }

    public Integer getCodigoLacre() {
        return codigoLacre;
    }

    public void setCodigoLacre(Integer codigoLacre) {
        this.codigoLacre = codigoLacre;
    }

    public Integer getNumeroVolume() {
        return numeroVolume;
    }

    public void setNumeroVolume(Integer numeroVolume) {
        this.numeroVolume = numeroVolume;
    }

    public boolean isCheckInVolume() {
        return checkInVolume;
    }

    public void setCheckInVolume(boolean checkInVolume) {
        this.checkInVolume = checkInVolume;
    }

    public Integer getTipoVolume() {
        return tipoVolume;
    }

    public void setTipoVolume(Integer tipoVolume) {
        this.tipoVolume = tipoVolume;
    }

    public Integer getQuantidadeVolume() {
        return quantidadeVolume;
    }

    public void setQuantidadeVolume(Integer quantidadeVolume) {
        this.quantidadeVolume = quantidadeVolume;
    }

    /**
     * Null and empty lists both give false; one or more items give true, whether or not they are
     * validated.
     */
    public boolean isProdutoControlado() {
        return checkOutItens != null && !checkOutItens.isEmpty();
    }

    public List<CheckOutItem> getCheckOutItens() {
        return checkOutItens;
    }

    public void setCheckOutItens(List<CheckOutItem> checkOutItens) {
        this.checkOutItens = checkOutItens;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    /**
     * A null numeroVolume hashes as 0, giving 159; numeroVolume 10 gives 53 * 3 + 10 = 169.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.numeroVolume != null ? this.numeroVolume.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Volume other = (Volume) obj;
        // Equal only when this numeroVolume is non-null and equals the other's; while it is null
        // the result is false whatever obj is. Set numeroVolume before putting a Volume in a
        // collection that relies on equals.
        return this.numeroVolume != null && this.numeroVolume.equals(other.numeroVolume);
    }

    public boolean addItemCheckOut(CheckOutItem e) {
        // Creating the list lazily lets callers add items without calling setCheckOutItens first;
        // a list passed to that setter is appended to directly.
        if (checkOutItens == null) {
            checkOutItens = new ArrayList<>();
        }
        return checkOutItens.add(e);
    }

    public boolean isItemChecado() {
        // Returns false at the first item whose getValidou() is 0, so validou values 1, 1, 0 give
        // false and 1, 2 give true; a null or empty list gives false, not true.
        if (checkOutItens != null && !checkOutItens.isEmpty()) {
            for (CheckOutItem i : checkOutItens) {
                if (i.getValidou() == 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The copy comes from super.clone; with Object's field-by-field copy the clone shares the same
     * checkOutItens list and dtIni Date, so an item added through either object is seen by both.
     */
    @Override
    public Volume clone() throws CloneNotSupportedException {
        return (Volume) super.clone();
    }

    public ETipoRessuprimento getTipoRessuprimento() {
        return tipoRessuprimento;
    }

    public void setTipoRessuprimento(ETipoRessuprimento tipoRessuprimento) {
        this.tipoRessuprimento = tipoRessuprimento;
    }

}
