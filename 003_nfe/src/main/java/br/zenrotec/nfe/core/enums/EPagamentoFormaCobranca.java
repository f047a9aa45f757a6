/*
 * Lists billing forms. fromCode resolves by ordinal, so 0 is BANCARIA and 4 is BOLETO, and other
 * values give null.
 */
package br.zenrotec.nfe.core.enums;

public enum  EPagamentoFormaCobranca {

    BANCARIA,
    CARTEIRA,
    CHEQUE,
    OUTROS,
    BOLETO;

    public static EPagamentoFormaCobranca fromCode(int code) {
        for (EPagamentoFormaCobranca b : EPagamentoFormaCobranca.values()) {
            if (b.ordinal() == code) {
                return b;
            }
        }
        return null;
    }
}
