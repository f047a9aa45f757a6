/*
 * Lists tax regimes. Their numeric codes are the ordinals: fromCode(1) is SIMPLES_NACIONAL and 4
 * is LUCRO_REAL, and out-of-range values give null. Constant order is therefore part of the stored
 * format.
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
    
    /**
     * Obter o regime tributario informado em formato texto
     *
     * @return codigo e descricao do regime tributario
     */
    @Override
    public String toString() {
        // Prefixes the ordinal, so SIMPLES_NACIONAL prints as "1 - Simples Nacional".
        return ordinal() + " - " + valor;
    }
    
    public static ERegimeTributario fromCode(int code) {
        for (ERegimeTributario b : ERegimeTributario.values()) {
            if (b.ordinal() == code) {
                return b;
            }
        }
        return null;
    }
}
