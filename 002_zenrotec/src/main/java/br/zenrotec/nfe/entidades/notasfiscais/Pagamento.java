/*
 * Holds a document's faturas and checks that their getVlrDp values add up to getVlrDocumentos from
 * the parent Documento.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;
import java.util.Collection;

public class Pagamento extends Documento {


    private Collection<DebitoCredito> faturas;


    public BigDecimal getVlrFaturas() {
        BigDecimal total = BigDecimal.ZERO;
        for (final DebitoCredito fat : this.faturas) {
            total = total.add(fat.getVlrDp());
        }
        return total;
    }

    public boolean isFaturasValidas() {
        // Uses compareTo, so 10.0 and 10.00 match. Empty faturas sum to zero, and null faturas
        // throw NullPointerException in the loop.
        return getVlrFaturas().compareTo(getVlrDocumentos()) == 0;
    }

    public Collection<DebitoCredito> getFaturas() {
        return faturas;
    }

    public void setFaturas(Collection<DebitoCredito> faturas) {
        this.faturas = faturas;
    }

}
