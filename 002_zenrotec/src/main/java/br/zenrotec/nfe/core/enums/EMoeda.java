/*
 * Payment types, each with a numeric code and display text; a static map built once from values()
 * gives constant-time lookup by code.
 */
package br.zenrotec.nfe.core.enums;

import java.util.HashMap;
import java.util.Map;

// Enum como será feita a negociação do financeiro
public enum EMoeda {

	DINHEIRO(0, "Dinheiro"),
	CHEQUE_AVISTA(1, "Cheque Avista"),
	CHEQUE_APRAZO(2, "Cheque a Prazo"),
	CARTAO(3, "Cartão"),
	CONVENIO(4, "Convênio"),
	CREDIARIO(5, "Crediario"),
	VALE_COMPRA(6, "Vale Compra"),
	DUPLICATA(7, "Duplicata"),
	NCC(8, "NCC"),
	PBM(9, "PBM"),
	OUTRA(10, "Outra"),
	TRANSFER(11, "Transferência Bancária"),
	DEPOSIT(12, "Deposito"),
	CARTAO_LINX_PROMO(13, "Cartão Linx Promo"),
	DEPOSITO_BANCARIO(14, "Depósito Bancário"),
	PIX(15, "Pagamento Instantâneo (PIX)"),
	TRANSF_BANCARIA_CARTEIRA_DIGITAL(16, "Transferência Bancária, Carteira Digital"),
	V_COMPRA_FIDEL_CASHBACK_CRED_VIRT(17, "Programa de fidelidade, Cashback, Crédito Virtual");

	private final int codigo;
	private final String descricao;
	/**
	 * Declared before the static block, so it exists when the loop fills it.
	 */
	private static final Map<Integer, EMoeda> map = new HashMap<>();

	static {
		// Keys are the codigo values, which here equal the ordinals, but lookup never uses the
		// ordinal, so reordering the constants keeps their codes.
		for (EMoeda moeda : EMoeda.values())
			map.put(moeda.getCdMoeda(), moeda);
	}

	EMoeda(int codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	public int getCdMoeda() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	/**
	 * Returns null for codes not listed, e.g. 18 or -1.
	 */
	public static EMoeda fromCode(int code) {
		return map.get(code);
	}

	@Override
	public String toString() {
		// E.g. PIX prints as "15 - Pagamento Instantâneo (PIX)".
		return codigo + " - " + descricao;
	}

}
