/*
 * Choice between two tax columns whose names equal the constant names; fromCode(0) gives
 * CD_TRIB_FC, fromCode(1) gives CD_TRIB, and getColuna returns that column name.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoTributacao {

    CD_TRIB_FC("CD_TRIB_FC"),
    CD_TRIB("CD_TRIB");

    private final String coluna;

    ETipoTributacao(String coluna) {
        this.coluna = coluna;
    }

    public String getColuna() {
        return coluna;
    }

    public static ETipoTributacao fromCode(int code) {
        for (ETipoTributacao item : ETipoTributacao.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        return null;
    }

}
