package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

/**
 * Link between a note and the order (pedido) it belongs to.
 */
public class NotaFiscalPedido extends Entidade implements Cloneable {

    private int cdEmp;
    private int cdFilial;
    private int cdNf;
    private int cdPed;

    public NotaFiscalPedido() {
    }

    public NotaFiscalPedido(int cdPed) {
        this.cdPed = cdPed;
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

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

    public int getCdPed() {
        return cdPed;
    }

    public void setCdPed(int cdPed) {
        this.cdPed = cdPed;
    }

    /**
     * Shallow copy: the copy shares the field values (strings, BigDecimals, dates) with the
     * original. NotaFiscal.clone copies its parts through this method.
     */
    @Override
    public NotaFiscalPedido clone() throws CloneNotSupportedException {
        return (NotaFiscalPedido) super.clone();
    }

}
