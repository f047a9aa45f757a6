package br.zenrotec.nfe.core.enums;

public enum ETipoSubstituicao {

    IVA,
    PAUTA,
    CARGA_TRIB,
    PMC,
    PMPF;

    public static ETipoSubstituicao fromCode(int code) {
        for (ETipoSubstituicao item : ETipoSubstituicao.values()) {
            if (item.ordinal() == code) return item;
        }

        return null;
    }

}
