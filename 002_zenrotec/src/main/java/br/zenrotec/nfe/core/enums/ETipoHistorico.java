/*
 * History categories coded by declaration position, 0 for COMPRAS up to 8 for GLOSA_CONVENIO;
 * fromCode returns null for anything else.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoHistorico {

    COMPRAS,
    RECEBER,
    PAGAR,
    CONV,
    VENDAS,
    FRETE_CP,
    GERA_DAR,
    CAIXA_CONSOLIDACAO,
    GLOSA_CONVENIO;

    public static ETipoHistorico fromCode(int code) {
        for (ETipoHistorico item : ETipoHistorico.values()) {
            if (item.ordinal() == code) return item;
        }

        return null;
    }

}
