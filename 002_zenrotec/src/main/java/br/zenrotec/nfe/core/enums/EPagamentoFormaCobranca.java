/*
 * Billing forms numbered only by declaration order: fromCode(0) is BANCARIA, fromCode(4) is BOLETO
 * and anything else gives null, so inserting a constant shifts the codes of those after it.
 */
package br.zenrotec.nfe.core.enums;

public enum EPagamentoFormaCobranca {
	
	BANCARIA,
	CARTEIRA,
	CHEQUE,
	OUTROS,
	BOLETO;
	
	public static EPagamentoFormaCobranca fromCode(int code) {
		for (EPagamentoFormaCobranca item : EPagamentoFormaCobranca.values())
			if (item.ordinal() == code)
				return item;
		return null;
	}
}
