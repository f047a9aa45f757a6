/*
 * Rounds BigDecimal values to 2, 3 or 4 decimal places with banker's rounding.
 */
package br.zenrotec.nfe.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Round
{

    public static BigDecimal round2(BigDecimal v)
    {
        return arrendonda(v, 2);
    }

    public static BigDecimal round3(BigDecimal v)
    {
        return arrendonda(v, 3);
    }
    
    public static BigDecimal round4(BigDecimal v)
    {
        return arrendonda(v, 4);
    }

    private static BigDecimal arrendonda(BigDecimal v, int casas)
    {
        BigDecimal retorno = v;
        // HALF_EVEN sends ties to the even digit: 2.345 gives 2.34 and 2.355 gives 2.36. A null v
        // throws NullPointerException.
        return (retorno.setScale((casas), RoundingMode.HALF_EVEN));
    }
}
