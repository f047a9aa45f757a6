/*
 * Each constant names the table that holds one origin of taxation data.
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

	/**
	 * Resolves by declaration position: 0 gives ESTADUAL, 3 gives FORNECEDOR_TRIB and any other
	 * value gives null, so reordering changes which table a stored number selects.
	 */
	public static EOrigemTributacao fromCode(int code) {
		for (EOrigemTributacao item : EOrigemTributacao.values())
			if (item.ordinal() == code)
				return item;
		return null;
	}

}
