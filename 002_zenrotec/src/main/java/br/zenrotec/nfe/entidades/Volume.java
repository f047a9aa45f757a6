/*
 * Describes a volume record: company, branch of origin, seal, volume number, type and quantity,
 * replenishment type, the responsible user and a list of CheckOutItem rows. The list is created
 * lazily by addItemCheckOut and read by isProdutoControlado and isItemChecado, which treat null
 * and empty the same. Identity for equals and hashCode is numeroVolume alone.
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
     * Defaults to AUTOMATICO, so a volume never given a type still reports one.
     */
    private ETipoRessuprimento tipoRessuprimento = ETipoRessuprimento.AUTOMATICO;
    /**
     * Null until setCheckOutItens or the first addItemCheckOut; setCheckOutItens stores the
     * caller's list itself, so later changes by either side are shared.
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

    public boolean isProdutoControlado() {
        // True once any item is present, whatever its validation state.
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

    @Override
    public int hashCode() {
        int hash = 3;
        // With numeroVolume 7 the hash is 53 * 3 + 7 = 166; null counts as 0, giving 159.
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
        // A null numeroVolume makes the result false for every argument, the same instance
        // included, so such a volume is not found by List.contains or indexOf.
        return this.numeroVolume != null && this.numeroVolume.equals(other.numeroVolume);
    }

    public boolean addItemCheckOut(CheckOutItem item) {
        boolean add;
        if (checkOutItens == null) {
            checkOutItens = new ArrayList<>();
        }
        // ArrayList.add always returns true, so this result is true for any item, null included.
        add = checkOutItens.add(item);

        return add;
    }

    public boolean isItemChecado() {
        if (checkOutItens != null && !checkOutItens.isEmpty()) {
            for (CheckOutItem item : checkOutItens) {
                // One unvalidated item fails the whole volume: validou values 1, 1, 0 give false,
                // while 1, 1, 1 give true.
                if (item.getValidou() == 0) {
                    return false;
                }
            }
            return true;
        } else {
            // With no items the volume counts as unchecked.
            return false;
        }
    }

    @Override
    public Volume clone() throws CloneNotSupportedException {
        // Nothing here deep-copies checkOutItens, so unless the superclass does, the clone and the
        // original share one list.
        return (Volume) super.clone();
    }

    public ETipoRessuprimento getTipoRessuprimento() {
        return tipoRessuprimento;
    }

    public void setTipoRessuprimento(ETipoRessuprimento tipoRessuprimento) {
        this.tipoRessuprimento = tipoRessuprimento;
    }

}
