/*
 * Builds lookup SQL for a few tables whose names equal the constant names, each with an id column
 * and a description column searched with LIKE.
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

	public String getSQL() {
		StringBuilder sql = new StringBuilder();
		sql.append("DECLARE @CODIGO INT; ")
			.append("SET @CODIGO = COALESCE((SELECT TOP 1 ")
			.append(colunaID)
			.append( " FROM ")
			.append(name())
			.append(" WHERE ").append(colunaWHERE).append(" LIKE ?),0); ")
			.append("SELECT @CODIGO AS CODIGO;");
		return sql.toString();
	}

	/**
	 * Maps by declaration position: 0 gives EST_MC, 3 gives EST_GRP_EXPO and any other value gives
	 * null, so reordering the constants changes this mapping.
	 */
	public static EDefaultTables fromCode(int code) {
		for (EDefaultTables item : EDefaultTables.values())
			if (item.ordinal() == code)
				return item;
		return null;
	}

}
