/*
 * Pairs each destination kind of an outgoing invoice (client, supplier, branch) with a table name
 * and the name of that table's key column.
 */
package br.zenrotec.nfe.core.enums;

public enum ETabelaEstNfSaiDestino {

    CLIENTE(0, "EST_NF_SAI_RC_CLI", "CD_CLI"),
    FORNECEDOR(1, "EST_NF_SAI_PG_FORN", "CD_FORN"),
    FILIAL(2, "EST_NF_SAI_PRC_FILIAL", "CD_FILIAL_DEST");

    private final String coluna;
    /**
     * Equals the ordinal for every constant, so fromCode, which matches ordinals, and getCode
     * agree; a code different from the constant's position would make them disagree.
     */
    private final int code;
    private final String tabela;

    ETabelaEstNfSaiDestino(int code, String tabela, String coluna) {
        this.coluna = coluna;
        this.code = code;
        this.tabela = tabela;
    }

    public String getColuna() {
        return coluna;
    }

    public int getCode() {
        return code;
    }

    public String getTabela() {
        return tabela;
    }

    /**
     * E.g. fromCode(1) gives FORNECEDOR, table EST_NF_SAI_PG_FORN, column CD_FORN; codes past 2
     * give null.
     */
    public static ETabelaEstNfSaiDestino fromCode(int code) {
        for (ETabelaEstNfSaiDestino item : ETabelaEstNfSaiDestino.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        return null;
    }

}
