/*
 * Pairs each origin kind of an incoming invoice (client, supplier, branch) with a table name and
 * the name of that table's key column.
 */
package br.zenrotec.nfe.core.enums;

public enum ETabelaEstNfEntOrigem {

    CLIENTE(0, "EST_NF_ENT_RC_CLI", "CD_CLI"),
    FORNECEDOR(1, "EST_NF_ENT_PG_FORN", "CD_FORN"),
    FILIAL(2, "EST_NF_ENT_PRC_FILIAL", "CD_FILIAL_ORIG");

    private final String coluna;
    /**
     * Equals the ordinal for every constant, so fromCode, which matches ordinals, and getCode
     * agree; a code different from the constant's position would make them disagree.
     */
    private final int code;
    private final String tabela;

    ETabelaEstNfEntOrigem(int code, String tabela, String coluna) {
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
     * E.g. fromCode(2) gives FILIAL, table EST_NF_ENT_PRC_FILIAL, column CD_FILIAL_ORIG; codes
     * past 2 give null.
     */
    public static ETabelaEstNfEntOrigem fromCode(int code) {
        for (ETabelaEstNfEntOrigem item : ETabelaEstNfEntOrigem.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        return null;
    }

}
