/*
 * Party kind keyed by ordinal, in the same order as the origin and destination table enums: 0
 * client, 1 supplier, 2 branch.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoPessoa {

    CLIENTE("Cliente"),
    FORNECEDOR("Fornecedor"),
    FILIAL("Filial");

    private final String valor;

    ETipoPessoa(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        // E.g. FILIAL prints as 2 - Filial.
        return ordinal() + " - " + valor;
    }

    public static ETipoPessoa fromCode(int code) {
        for (ETipoPessoa item : ETipoPessoa.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        return null;
    }

}
