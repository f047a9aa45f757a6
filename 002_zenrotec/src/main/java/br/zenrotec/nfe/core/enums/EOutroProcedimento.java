/*
 * Procedures identified by fixed numeric codes that are not contiguous.
 */
package br.zenrotec.nfe.core.enums;

public enum EOutroProcedimento {
	PERMITE_REMOVER_TAXA_ENTREGA(19),
	PERMITE_VD_CRED_SEM_LIMITE(90),
	PERMITE_VD_CRED_CLI_BLOQ(91),
	PERMITE_VD_CONVE_LIMITE_UTRAPASSADO(93),
	PERMITE_VD_CONVE_CLI_BLOQ(94);
	
	private int code;

	private EOutroProcedimento(int code){
		this.code = code;
	}

	public int getCode() {
		return code;
	}
	
	/**
	 * Matches on the code field, not the ordinal: 91 gives PERMITE_VD_CRED_CLI_BLOQ, while 92 or 0
	 * gives null.
	 */
	public static EOutroProcedimento fromCode(int code) {
		for (EOutroProcedimento item : EOutroProcedimento.values())
			if (item.code == code)
				return item;
		return null;
	}
}
