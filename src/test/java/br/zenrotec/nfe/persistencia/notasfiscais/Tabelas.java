/*
 * Keeps the CREATE TABLE statements shared by several NotaFiscalDao tests. Each is built by tabela
 * from a space-separated column list, using suffixes to choose the type. Other tests call tabela
 * directly for tables only they use.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

/** DDL of the tables the NotaFiscalDao tests create in their BancoH2, with only the columns read. */
final class Tabelas {

    /**
     * Built once when the class loads. Numeric columns left out of an INSERT's column list get 0;
     * text and date columns left out stay NULL.
     */
    static final String GLB_MOV_OP = tabela("GLB_MOV_OP", "CD_MOV_OP DS_MOV_OP$ DS_MOV_OP_USUAL$ TP_MOV_OP_TRANSA TP_MOV"
            + " TP_TRANSA DEST_ORIG STS_MOV CFOP$ BX_EST ATU_EST TP_ESTQ GERA_DP GERA_DP_PG GERA_ICMS_SUBS CALC_CUSTO_MEDIO"
            + " FLAG_MOV_IMPORTACAO FLAG_MOV_OP_NFE_CPL FLAG_GERAR_ICMS_RETIDO FLAG_NAO_EXIGE_PEDIDO_COMPRAS"
            + " FLAG_GERAR_ICMS_RETIDO_PARA_RESSARCIMENTO FLAG_NAO_VALIDA_VENCTO_LOTE FLAG_NAO_ANALISAR_CUSTO_NA_ENTRADA"
            + " FLAG_NAO_CREDITA_IMPOSTO FLAG_NAO_VALIDA_LOTE_PRODUTO FLAG_RESPEITAR_TRIB_CAD_XML");

    static final String GLB_CID = tabela("GLB_CID", "CD_CID DS_CID$ UF$");

    static final String PRC_FILIAL = tabela("PRC_FILIAL", "CD_EMP CD_FILIAL RZ_FILIAL$ CGC$ INSC_EST$ END_FILILAL$ BAIRRO$"
            + " CEP$ COMPLEMENTO$ CD_CID IGNORA_IMPOSTO_NF_ENT CONV_PROD_ENT REGIME_TRIBUTARIO"
            + " FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO PERC_ICMS_SIMPLES_NACIONAL ALIQ_ICMS EMAIL$");

    static final String PRC_EMP_CONFIG = tabela("PRC_EMP_CONFIG", "CD_EMP CD_CHAVE$ VALOR$");

    private Tabelas() {
    }

    /** CREATE TABLE with DECIMAL columns (default 0); a name ending in $ is text, @ a date. */
    static String tabela(String nome, String colunas) {
        // For example, tabela("T", "A B$ C@") gives CREATE TABLE T (A DECIMAL(18,4) DEFAULT 0, B
        // VARCHAR(100), C DATE).
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(nome).append(" (");
        for (String coluna : colunas.split(" ")) {
            if (coluna.endsWith("$")) {
                // The suffix character is cut off before the type is appended.
                sql.append(coluna, 0, coluna.length() - 1).append(" VARCHAR(100), ");
            } else if (coluna.endsWith("@")) {
                sql.append(coluna, 0, coluna.length() - 1).append(" DATE, ");
            } else {
                sql.append(coluna).append(" DECIMAL(18,4) DEFAULT 0, ");
            }
        }
        // Drops the trailing ", " left by the last column before closing the list.
        return sql.substring(0, sql.length() - 2) + ")";
    }
}
