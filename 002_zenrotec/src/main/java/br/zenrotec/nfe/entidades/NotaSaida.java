package br.zenrotec.nfe.entidades;

/**
 * Outgoing order behind a note: order, salesman and payment condition.
 */
public class NotaSaida extends Entidade implements Cloneable {

    private int cdPed;
    private int cdVend;
    private int cdConvPgto;

    public int getCdPed() {
        return cdPed;
    }

    public void setCdPed(int cdPed) {
        this.cdPed = cdPed;
    }

    public int getCdVend() {
        return cdVend;
    }

    public void setCdVend(int cdVend) {
        this.cdVend = cdVend;
    }

    public int getCdConvPgto() {
        return cdConvPgto;
    }

    public void setCdConvPgto(int cdConvPgto) {
        this.cdConvPgto = cdConvPgto;
    }

    /**
     * Shallow copy: the copy shares the field values (strings, BigDecimals, dates) with the
     * original. NotaFiscal.clone copies its parts through this method.
     */
    @Override
    public NotaSaida clone() throws CloneNotSupportedException {
        return (NotaSaida) super.clone();
    }

}
