/*
 * Document kinds with explicit codes that are not positional: NOTA_FISCAL is 0 and PRE_FATURA is
 * 3.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoDocumentoFiscal {

    NOTA_FISCAL(0, "Processar nota fiscal"),
    PRE_FATURA(3, "Processar pré-fatura");

    private final int code;
    private final String descricao;

    ETipoDocumentoFiscal(int code, String descricao) {
        this.code = code;
        this.descricao = descricao;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // E.g. PRE_FATURA prints as 3 - Processar pré-fatura.
        return code + " - " + descricao;
    }

    public static ETipoDocumentoFiscal fromCode(int code) {
        for (ETipoDocumentoFiscal item : ETipoDocumentoFiscal.values()) {
            // Matches the stored code, not the ordinal, so fromCode(1) returns null while
            // fromCode(3) returns PRE_FATURA.
            if (item.getCode() == code) return item;
        }

        return null;
    }

}
