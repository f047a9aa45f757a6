/*
 * Tax regime values identified by position: fromCode and toString both use the ordinal, so the
 * constants must keep their order for stored codes to map back to the same regime.
 */
package br.zenrotec.nfe.core.enums;

public enum ERegimeTributario {

    NAO_DEFINIDO("Não definido"),
    SIMPLES_NACIONAL("Simples Nacional"),
    SIMPLES_NACIONAL_EXCESSO("Simples Nacional - Excesso"),
    LUCRO_PRESUMIDO("Lucro Presumido"),
    LUCRO_REAL("Lucro Real");

    private final String valor;

    ERegimeTributario(String valor) {
        this.valor = valor;
    }

    @Override
    public String toString() {
        // Prefixes the ordinal, e.g. LUCRO_PRESUMIDO prints as 3 - Lucro Presumido.
        return ordinal() + " - " + valor;
    }

    public static ERegimeTributario fromCode(int code) {
        for (ERegimeTributario item : ERegimeTributario.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        // Reached for codes outside 0 to 4, negatives included.
        return null;
    }

}
