/*
 * Holds a single value, PENDENTE; fromCode(0) returns it, every other code returns null, and
 * toString gives 0 - Pendente.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoPedido {

    PENDENTE("Pendente");

    private final String valor;

    ETipoPedido(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        return ordinal() + " - " + valor;
    }

    public static ETipoPedido fromCode(int code) {
        for (ETipoPedido item : ETipoPedido.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        return null;
    }

}
