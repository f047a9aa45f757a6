/*
 * Describes the link tables that relate one invoice to another: the table name, the column holding
 * the starting invoice code and the column holding the linked invoice code. Callers pick a
 * constant to choose both the table and the direction of the lookup.
 */
package br.zenrotec.nfe.core.enums;

/*
*  Classe responsavel por limitar os tipos de buscas de ligação entre notas de entrada e saida
*/
public enum ECdNfToVinculo {   
    /**
     * In each constant, the table name equals the constant's own name. Columns are given as the
     * source column first, then the linked column.
     */
    EST_NF_ENT_NF_SAI("EST_NF_ENT_NF_SAI", "CD_NF_SAI", "CD_NF_ENT"),
    EST_NF_SAI_EST_NF_SAI("EST_NF_SAI_EST_NF_SAI", "CD_NF", "CD_NF_RELACIONADA"),
    EST_NF_SAI_NF_ENT("EST_NF_SAI_NF_ENT", "CD_NF_ENT", "CD_NF_SAI");
    
    private final String colunaCdNf;
    private final String colunaCdNfVinculo;
    private final String tabela;    
    /**
     * Mutable state on an enum singleton: a value set through setValue is shared by every user of
     * that constant across the JVM. It starts at 0.
     */
    private int value;

    /**
     * The parameter order is table, source column, linked column.
     */
    ECdNfToVinculo(String tabela, String colunaCdNf, String colunaCdNfVinculo) {
        this.colunaCdNf = colunaCdNf;
        this.colunaCdNfVinculo = colunaCdNfVinculo;
        this.tabela = tabela;
    }

    public String getColunaCdNf() {
        return colunaCdNf;
    }
    
    public String getColunaCdNfVinculo() {
        return colunaCdNfVinculo;
    }
    
    public String getTabela(){
        return tabela;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
