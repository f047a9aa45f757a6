/*
 * Yes/no flag stored as 0 for NAO and 1 for SIM, following declaration order.
 */
package br.zenrotec.nfe.core.enums;

public enum ESimNao {
    NAO("Não"),
    SIM("Sim");

    private String spec;

    ESimNao(String spec) {
        this.spec = spec;
    }

    @Override
    public String toString() {
        // Prints only the label without an ordinal prefix, e.g. Sim.
        return spec;
    }

    public static ESimNao fromCode(int code) {
        for (ESimNao item : ESimNao.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        return null;
    }
}
