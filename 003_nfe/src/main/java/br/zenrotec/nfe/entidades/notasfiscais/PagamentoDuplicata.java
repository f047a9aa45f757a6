/*
 * Describes a PagamentoDuplicata payment as an IPagamentoDocumento: condition, count and
 * adquirente values plus a collection of PagamentoDuplicataBoleto entries.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IPagamentoDocumento;

import java.util.ArrayList;
import java.util.Collection;

public class PagamentoDuplicata implements IPagamentoDocumento {

    private int cdEmp;
    private int cdCondPgto;
    private int qtdeParc;
    private String adquirente;

    /**
     * Package-private, unlike the other fields, so code in this package can read it directly and
     * see null where getBoletos would not.
     */
    Collection<PagamentoDuplicataBoleto> boletos;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdCondPgto() {
        return cdCondPgto;
    }

    public void setCdCondPgto(int cdCondPgto) {
        this.cdCondPgto = cdCondPgto;
    }

    public int getQtdeParc() {
        return qtdeParc;
    }

    public void setQtdeParc(int qtdeParc) {
        this.qtdeParc = qtdeParc;
    }

    /**
     * Creates an empty ArrayList on the first call when none was set, so callers can add boletos
     * straight to the returned collection; later calls return that same instance.
     */
    public Collection<PagamentoDuplicataBoleto> getBoletos() {
        if (null == this.boletos) {
            this.boletos = new ArrayList<>();
        }
        return boletos;
    }

    public void setBoletos(Collection<PagamentoDuplicataBoleto> boletos) {
        this.boletos = boletos;
    }

    public String getAdquirente() {
        return adquirente;
    }

    public void setAdquirente(String adquirente) {
        this.adquirente = adquirente;
    }

}
