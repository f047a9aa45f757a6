/*
 * Taxes numbered from 1 through the indece field rather than by ordinal.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoImposto {

    PIS(1),
    COFINS(2),
    CPMF(3),
    IRRF(4),
    CSLL(5),
    INSS(6),
    ISS(7);

    private final int indece;

    ETipoImposto(int indece) {
        this.indece = indece;
    }

    public int getIndece() {
        return indece;
    }

    public static ETipoImposto fromCode(int code) {
        for (ETipoImposto item : ETipoImposto.values()) {
            // Compares indece, so fromCode(1) is PIS, fromCode(7) is ISS and fromCode(0) is null.
            if (item.indece == code) return item;
        }

        return null;
    }

}
