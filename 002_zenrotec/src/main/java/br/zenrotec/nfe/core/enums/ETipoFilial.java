/*
 * Branch kind by ordinal: 0 COMERCIO, 1 INDUSTRIA; any other code gives null from fromCode.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoFilial {

    COMERCIO,
    INDUSTRIA;

    public static ETipoFilial fromCode(int code) {
        for (ETipoFilial item : ETipoFilial.values()) {
            if (item.ordinal() == code) return item;
        }

        return null;
    }

}
