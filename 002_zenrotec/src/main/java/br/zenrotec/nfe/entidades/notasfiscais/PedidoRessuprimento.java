/*
 * Holds a resupply order's header fields and its item list as mutable state with plain accessors;
 * the ints read 0 and nmFantDest reads null until set.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.ArrayList;
import java.util.List;

/**
 * A resupply order (a transfer from the sending branch), the result of the service operation
 * getPedidoRessuprimento: its control number, receiving branch, status and items.
 */
public class PedidoRessuprimento extends Entidade {

    private static final long serialVersionUID = 1L;

    /**
     * cdCtr is an unchecked int, 0 until set.
     */
    private int cdCtr;
    private int cdFilialDest;
    private String nmFantDest;
    /**
     * stsTransf is an unchecked int.
     */
    private int stsTransf;
    /**
     * The list starts empty rather than null, and getCheckOutItens returns the live list, so
     * callers may add items to it directly; setCheckOutItens swaps in the caller's list itself,
     * null included.
     */
    private List<CheckOutItem> checkOutItens = new ArrayList<CheckOutItem>();

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdFilialDest() {
        return cdFilialDest;
    }

    public void setCdFilialDest(int cdFilialDest) {
        this.cdFilialDest = cdFilialDest;
    }

    public String getNmFantDest() {
        return nmFantDest;
    }

    public void setNmFantDest(String nmFantDest) {
        this.nmFantDest = nmFantDest;
    }

    public int getStsTransf() {
        return stsTransf;
    }

    public void setStsTransf(int stsTransf) {
        this.stsTransf = stsTransf;
    }

    public List<CheckOutItem> getCheckOutItens() {
        return checkOutItens;
    }

    public void setCheckOutItens(List<CheckOutItem> checkOutItens) {
        this.checkOutItens = checkOutItens;
    }
}
