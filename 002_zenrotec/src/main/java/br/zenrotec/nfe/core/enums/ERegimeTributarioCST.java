/*
 * Two-value regime choice keyed by ordinal: 0 is NORMAL and 1 is SIMPLES_NACIONAL, and toString
 * renders e.g. 1 - Simples Nacional.
 */
package br.zenrotec.nfe.core.enums;

public enum ERegimeTributarioCST {

    NORMAL("Normal"),
    SIMPLES_NACIONAL("Simples Nacional");

    private final String valor;

    ERegimeTributarioCST(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        return ordinal() + " - " + valor;
    }

    public static ERegimeTributarioCST fromCode(int code) {
        for (ERegimeTributarioCST item : ERegimeTributarioCST.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        // Any code other than 0 or 1 ends here.
        return null;
    }

}
