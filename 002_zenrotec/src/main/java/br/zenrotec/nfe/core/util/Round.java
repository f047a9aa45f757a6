/*
 * Rounds BigDecimal values to two, three or four decimal places through one shared helper that
 * uses banker's rounding.
 */
package br.zenrotec.nfe.core.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Round {

    public static BigDecimal round2(BigDecimal valor) {
        return arrendonda(valor, 2);
    }

    public static BigDecimal round3(BigDecimal valor) {
        return arrendonda(valor, 3);
    }

    public static BigDecimal round4(BigDecimal valor) {
        return arrendonda(valor, 4);
    }

    /**
     * HALF_EVEN sends an exact half to the even neighbour, so 2.345 becomes 2.34 and 2.355 becomes
     * 2.36. Shorter values are padded, so 1.5 becomes 1.50.
     */
    private static BigDecimal arrendonda(BigDecimal valor, int casas) {
        return valor.setScale(casas, RoundingMode.HALF_EVEN);
    }
}
