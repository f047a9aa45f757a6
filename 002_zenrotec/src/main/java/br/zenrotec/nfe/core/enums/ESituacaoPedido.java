/*
 * Order status keyed by ordinal 0 to 5; fromCode returns null outside that range.
 */
package br.zenrotec.nfe.core.enums;

public enum ESituacaoPedido {

    PENDENTE("Pendente"),
    FATURADO("Faturado"),
    CANCELADO("Cancelado"),
    CONSIGNADO("Consignado"),
    /**
     * Shares the label Faturado with FATURADO; only the ordinal prefix from toString tells them
     * apart, 1 - Faturado versus 4 - Faturado.
     */
    FATURADO_1("Faturado"),
    BLOQUEADO("Bloqueado");

    private final String valor;

    ESituacaoPedido(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        return ordinal() + " - " + valor;
    }

    public static ESituacaoPedido fromCode(int code) {
        for (ESituacaoPedido item : ESituacaoPedido.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        return null;
    }

}
