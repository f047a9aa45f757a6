/*
 * Names the permission procedures by their numeric codes, which are fixed and not contiguous: 19,
 * 90, 91, 93 and 94. fromCode compares against those codes, not ordinals, so for example 92 or 1
 * gives null.
 */
package br.zenrotec.nfe.core.enums;

public enum EOutroProcedimento {    
    PERMITE_REMOVER_TAXA_ENTREGA(19),
    PERMITE_VD_CRED_SEM_LIMITE (90), 
    PERMITE_VD_CRED_CLI_BLOQ(91),
    PERMITE_VD_CONVE_LIMITE_UTRAPASSADO(93),
    PERMITE_VD_CONVE_CLI_BLOQ(94);
    
    private int code;      
    
    private EOutroProcedimento(int code) {
        this.code = code;
    }    

    public int getCode() {
        return code;
    }
    
    public static EOutroProcedimento fromCode(int code) {
        for (EOutroProcedimento b : EOutroProcedimento.values()) {
            if (b.code == code) {
                return b;
            }
        }
        return null;
    }
}
