/*
 * Groups state abbreviations into three base kinds for DIFAL and finds the group a given state
 * belongs to.
 */
package br.zenrotec.nfe.core.enums;

import java.util.Arrays;

public enum UFBaseDifal {

    BASE_UNICA("AP", "CE", "DF", "ES", "MA", "MT", "MS", "RN", "RS", "RR", "SP"),
    BASE_DUPLA("AC", "AL", "BA", "GO", "MG", "PR", "PA", "PE", "SC"),
    BASE_DUPLA_CONV("AM", "PB", "PI", "RJ", "RO", "SE", "TO");

    private final String[] ufs;

    UFBaseDifal(String... ufs) {
        this.ufs = ufs;
    }

    public String[] getUfs() {
        return ufs;
    }

    /**
     * Searches all constants, whichever one it is called on; matching is exact and case-sensitive,
     * so sp is not found. E.g. findBaseByUf("PR") gives BASE_DUPLA.
     */
    public UFBaseDifal findBaseByUf(String UF) {
        for (UFBaseDifal item : UFBaseDifal.values()) {
            if (Arrays.asList(item.getUfs()).contains(UF)) {
                return item;
            }
        }

        // An unknown, lowercase or null state ends in this exception rather than a null result,
        // unlike the fromCode lookups.
        throw new RuntimeException(String.format("UF [%s] informada não encontrada", UF));
    }

}
