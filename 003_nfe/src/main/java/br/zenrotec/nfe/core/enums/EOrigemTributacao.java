/*
 * Maps each taxation origin to the table its rules are read from. fromCode resolves a stored
 * number by ordinal: 0 is ESTADUAL through 3 is FORNECEDOR_TRIB, and anything else gives null.
 * Reordering the constants therefore changes the meaning of stored numbers.
 */
package br.zenrotec.nfe.core.enums;

public enum EOrigemTributacao {
    ESTADUAL("EST_PROD_CPL_TRIB_EST"),
    INTERESTADUAL("EST_PROD_CPL_TRIB_INTER"),
    INTERESTADUAL_DAR("EST_PROD_CPL_TRIB_INTER_DAR"),
    FORNECEDOR_TRIB("EST_PROD_PRC_REGIAO_FISCAL_TRIB_FORN");

    private final String tabela;    

    EOrigemTributacao(String tabela) {
        this.tabela = tabela;
    }

    public String getTabela() {
        return tabela;
    }   
    
    public static EOrigemTributacao fromCode(int code) {
        for (EOrigemTributacao b : EOrigemTributacao.values()) {
            if (b.ordinal() == code) {
                return b;
            }
        }
        return null;
    }
}
