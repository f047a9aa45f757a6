/*
 * Minimal product record carrying company, branch and product codes and a description; it is
 * Serializable and does not extend Entidade. Its fields are protected, so subclasses and classes
 * in the same package can reach them directly without going through the setters.
 */
package br.zenrotec.nfe.entidades.produto;

import java.io.Serializable;

public class ProdutoBasico implements Serializable {

    protected int cdEmp;
    protected int cdFilial;
    protected int cdProd;
    protected String dsProd;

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

    public String getDsProd() {
        return dsProd;
    }

    public void setDsProd(String dsProd) {
        this.dsProd = dsProd;
    }

}
