/*
 * Replenishment kinds coded by position, 0 AUTOMATICO to 4 DESOVA_CROSSDOCKING; fromCode gives
 * null outside that range.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoRessuprimento {

    AUTOMATICO,
    LIBERACAO_SOLICITACAO,
    GRUPO_ESPECIAL,
    SIMPLES_REMESSA,
    DESOVA_CROSSDOCKING;

    public static ETipoRessuprimento fromCode(int code) {
        for (ETipoRessuprimento item : ETipoRessuprimento.values()) {
            if (item.ordinal() == code) return item;
        }

        return null;
    }

}
