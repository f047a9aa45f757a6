/*
 * Same five regimes and labels as ERegimeTributario, in the same order, so a given ordinal names
 * the matching regime in both enums; reordering either one breaks that match.
 */
package br.zenrotec.nfe.core.enums;

public enum ERegimeTributarioFilial {

    NAO_DEFINIDO("Não definido"),
    SIMPLES_NACIONAL("Simples Nacional"),
    SIMPLES_NACIONAL_EXCESSO("Simples Nacional - Excesso"),
    LUCRO_PRESUMIDO("Lucro Presumido"),
    LUCRO_REAL("Lucro Real");

    private final String valor;

    ERegimeTributarioFilial(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        return ordinal() + " - " + valor;
    }

    public static ERegimeTributarioFilial fromCode(int code) {
        for (ERegimeTributarioFilial item : ERegimeTributarioFilial.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        // Null when no constant has that ordinal, e.g. fromCode(5).
        return null;
    }

}
