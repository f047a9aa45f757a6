/*
 * Invoice model, each constant holding its two-digit model number as a string.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoNota {

    NFE("55"),
    NFCE("65");

    private final String valor;

    ETipoNota(String valor) {
        this.valor = valor;
    }

    /**
     * Returns the model number, 55 or 65.
     */
    public String getColuna() {
        return valor;
    }

    /**
     * Looks up by ordinal, not model number, so fromCode(0) is NFE and fromCode(55) returns null.
     */
    public static ETipoNota fromCode(int code) {
        for (ETipoNota item : ETipoNota.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        return null;
    }

}
