/*
 * Price bases for substitution tax, coded by ordinal 0 to 3, each with a display text that can be
 * replaced at run time.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoPrecoBaseIcmsSubstituicao {

    PRECO_NOTA_FICAL("Preço Nota fiscal"),
    PRECO_MAXIMO_CONS("Preço Máximo ao consumidor (PMC)"),
    REPASSE_CRED_DEB("Repasse de valor sem crédito e débito de ICMS"),
    /**
     * The trailing comma before the semicolon is allowed by Java and adds no constant.
     */
    PRECO_MAXIMO_CONS_RESP("Preço máximo consumidor (PMC)respeitando redução do cadastro produto"),;

    private String descricao;


    ETipoPrecoBaseIcmsSubstituicao(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    /**
     * Replaces the text on the shared constant, so the change shows in getDescricao and toString
     * for every holder of that constant.
     */
    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        // No spaces around the dash, e.g. 1-Preço Máximo ao consumidor (PMC).
        return ordinal() + "-" + this.descricao;
    }

    public static ETipoPrecoBaseIcmsSubstituicao fromCode(int code) {
        for (ETipoPrecoBaseIcmsSubstituicao item : ETipoPrecoBaseIcmsSubstituicao.values()) {
            if (item.ordinal() == code) return item;
        }

        return null;
    }
}
