/*
 * Lists payment methods, each with its numeric code and description. A static map, filled once
 * when the class loads, indexes the constants by code for constant-time lookup in fromCode.
 * toString renders code and description together.
 */
package br.zenrotec.nfe.core.enums;

import java.util.HashMap;
import java.util.Map;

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
     * Map from codigo to constant. If two constants shared a code, the one later in values() would
     * replace the earlier one.
     */
    private static final Map<Integer, EMoeda> map = new HashMap<Integer, EMoeda>();

    static {
        // Runs after all constants are built, because enum constants initialise before the rest of
        // the static body.
        for (EMoeda moeda: EMoeda.values()) {
            map.put(moeda.getCdMoeda(), moeda);
        }
    }
    
    private EMoeda(int codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public int getCdMoeda() {
        return this.codigo;
    }

    public String getDescricao() {
        return this.descricao;
    }

    /**
     * Looks up by codigo, not ordinal. Here the two coincide (0–17), but lookups keep working if
     * constants are reordered. Unknown codes such as 18 give null.
     */
    public static EMoeda fromCode(int code) {
        return map.get(code);
    }
    
    @Override
    public String toString(){
        // Gives code then description, for example "15 - Pagamento Instantâneo (PIX)".
        return getCdMoeda() + " - " + getDescricao();
    }
}
