/*
 * Scope of an operation coded by ordinal: 0 ESTADUAL, 1 INTERESTADUAL, 2 INTENACIONAL; fromCode
 * returns null for any other code.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoClassificaoOrigemDestino {

    ESTADUAL,
    INTERESTADUAL,
    INTENACIONAL;

    public static ETipoClassificaoOrigemDestino fromCode(int code) {
        for (ETipoClassificaoOrigemDestino item : ETipoClassificaoOrigemDestino.values()) {
            if (item.ordinal() == code) return item;
        }

        return null;
    }

}
