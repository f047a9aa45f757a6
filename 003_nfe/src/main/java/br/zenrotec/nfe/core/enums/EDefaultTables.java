/*
 * Lists lookup tables that share a code/description shape and builds a query that resolves a
 * description pattern to its code. The table name comes from name(), so renaming a constant
 * changes the queried table.
 */
package br.zenrotec.nfe.core.enums;

public enum EDefaultTables {   
    EST_MC("CD_MC", "DS_MC"),
    EST_ARV_MERC_LINHA("CD_ARV_MERC_LINHA", "DS_ARV_MERC_LINHA"),
    EST_ARV_MERC_CONSUMO("CD_ARV_MERC_CONSUMO", "DS_ARV_MERC_CONSUMO"),
    EST_GRP_EXPO("CD_GRP_EXPO", "DS_GRP_EXPO");
    
    private final String colunaID;
    private final String colunaWHERE;

    EDefaultTables(String colunaID, String colunaWHERE) {
        this.colunaID = colunaID;
        this.colunaWHERE = colunaWHERE;
    }    
   
    public String getSQL(){
        StringBuilder sql = new StringBuilder();
        sql.append("DECLARE @CODIGO INT; ")
                .append("SET @CODIGO = COALESCE((SELECT TOP 1 ")
                .append(colunaID)
                .append(" FROM ").append(name())
                .append(" WHERE ").append(colunaWHERE)
                .append(" LIKE ?),0); ")
                .append("SELECT @CODIGO AS CODIGO;");
        
        return sql.toString();
    }
    
    /**
     * Matches by ordinal, so 0 is EST_MC and 3 is EST_GRP_EXPO. Reordering the constants changes
     * what stored numbers mean, and anything outside 0–3 gives null.
     */
    public static EDefaultTables fromCode(int code) {
        for (EDefaultTables b : EDefaultTables.values()) {
            if (b.ordinal() == code) {
                return b;
            }
        }
        return null;
    }    
}
