/*
 * Product list kind keyed by ordinal; toString shows it as e.g. 3 - Não usa lista.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoListaProduto {

    POSITIVA("Positiva"),
    NEGATIVA("Negativa"),
    NEUTRA("Neutra"),
    NAO_USA_LISTA("Não usa lista");

    private final String valor;

    ETipoListaProduto(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        return ordinal() + " - " + valor;
    }

    public static ETipoListaProduto fromCode(int code) {
        for (ETipoListaProduto item : ETipoListaProduto.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        // Reached for codes outside 0 to 3.
        return null;
    }

}
