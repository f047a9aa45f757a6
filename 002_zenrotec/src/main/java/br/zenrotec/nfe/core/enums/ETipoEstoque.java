/*
 * Stock kinds, each tied to the name of the quantity column that holds it; fromCode picks by
 * ordinal, e.g. 1 gives FLUTUANTE with column QT_EST_FLUT.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoEstoque {

    COMERCIALIZACAO("QT_EST"),
    FLUTUANTE("QT_EST_FLUT"),
    EM_TERCEIRO("QT_EST_EM_TERC"),
    DE_TERCEIRO("QT_EST_DE_TERC");

    private final String coluna;

    ETipoEstoque(String coluna) {
        this.coluna = coluna;
    }

    public String getColuna() {
        return coluna;
    }

    public static ETipoEstoque fromCode(int code) {
        for (ETipoEstoque item : ETipoEstoque.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        // Reached for codes outside 0 to 3.
        return null;
    }

}
