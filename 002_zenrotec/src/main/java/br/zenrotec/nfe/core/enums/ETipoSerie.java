/*
 * Series kind for products or services, each naming the column that holds its series type;
 * fromCode(1) gives SERVICO with column TP_SR_SERV, and codes past 1 give null.
 */
package br.zenrotec.nfe.core.enums;

public enum ETipoSerie {

    PRODUTO("TP_SR_PROD"),
    SERVICO("TP_SR_SERV");

    private final String coluna;

    ETipoSerie(String coluna) {
        this.coluna = coluna;
    }

    public String getColuna() {
        return coluna;
    }

    public static ETipoSerie fromCode(int code) {
        for (ETipoSerie item : ETipoSerie.values()) {
            if (item.ordinal() == code) {
                return item;
            }
        }

        return null;
    }

}
