/*
 * Extends Documento with DebitoCredito entries and checks that their getVlrDp values sum to
 * getVlrDocumentos.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import java.math.BigDecimal;
import java.util.Collection;

public class Recebimento extends Documento
{

 
    private Collection<DebitoCredito> faturas;

    /**
     * Requires faturas to be set first; an empty collection sums to zero.
     */
    public BigDecimal getVlrFaturas()
    {
        BigDecimal vlrFaturas = BigDecimal.ZERO;
        for (DebitoCredito df : faturas)
        {
            vlrFaturas = vlrFaturas.add(df.getVlrDp());
        }
        return vlrFaturas;
    }

    public boolean isFaturasValidas()
    {
        // compareTo ignores scale, so 10.0 and 10.00 count as equal.
        return getVlrFaturas().compareTo(getVlrDocumentos()) == 0;
    }

    public Collection<DebitoCredito> getFaturas()
    {
        return faturas;
    }

    public void setFaturas(Collection<DebitoCredito> faturas)
    {
        this.faturas = faturas;
    }
}
