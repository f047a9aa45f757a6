/*
 * Error categories, each with a text describing the kind of failure recorded under it; the numeric
 * code is the ordinal, from 0 for RESSUPRIMENTO to 7 for ENTRADA_CTE.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoError {

    RESSUPRIMENTO("Grava erro do ressuprimento ao gerar pedido de venda"),
    ENTRADA_DANFE("Grava erro do danfe na entrada de nota fiscal"),
    GERACAO_IMPOSTO("Grava erro ao calcular impostos de uma nota (DARE, etc)"),
    TRANSFERENCIA("Grava erro ao gravar nota de transferência entre filiais"),
    PEDIDO_VENDA("Grava erro ao gerar nota fiscal de saida"),
    VALIDACAO_IMPOSTO_DANFE("Grava erro ao gerar validação de imposto do danfe provisório"),
    IMPORTACAO_XML("Grava erro ao importar XML já autorizado"),
    ENTRADA_CTE("Grava erro ao de entrada de CTE");

    private final String info;

    ETipoError(String info) {
        this.info = info;
    }

    @Override
    public String toString() {
        // E.g. GERACAO_IMPOSTO prints as 2 followed by its text; new categories must go at the end
        // so existing codes keep their meaning.
        return ordinal() + " - " + this.info;
    }

    public static ETipoError fromCode(int code) {
        for (ETipoError item : ETipoError.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        // Reached for codes outside 0 to 7.
        return null;
    }

}
