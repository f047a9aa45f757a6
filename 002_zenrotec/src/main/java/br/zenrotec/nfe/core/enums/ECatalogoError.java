/*
 * Catalogue of numbered error reasons, each pairing an int code with a Portuguese description.
 * Codes are grouped by stage, and the leading digits are shared within a block: 100xxx movement,
 * 101xxx PIS/COFINS, and so on up to 109xxx for basic data. 999000 holds the remaining case and 0
 * means uncategorized. fromCode maps a stored code back to its constant, so code values rather
 * than ordinals are the stable key; they must stay unique, and reordering constants is harmless.
 */
package br.zenrotec.nfe.core.enums;

public enum ECatalogoError {

	/**
	 * The only constant with code 0; fromCode(0) returns it, which differs from the null returned
	 * for an unknown code.
	 */
	NAO_DEFINIDO(0, "Não categorizado"),

	// Etapa movimentacao
	MOV_NAO_HABILITA_AUTO(100001, "Movimentação não habilitada para entrada automática"),
	/**
	 * Movement codes continue from 100001 on the line above through 100013 with no gap.
	 */
	MOV_SAIDA_PARA_ENTRA(100002, "Movimentação de saída selecionada para entrada de nota"),
	MOV_TRANSF_NAO_INFORMADA(100003, "Movimentação de entrada de tranfrência nao informada"),
	MOV_TRANSF_INVALIDA_OU_INATIVA(100004, "Movimentação de entrada de tranfrência informada inativa ou inválida"),
	MOV_TRANSF_GROUP_ECON_INVALIDA_OU_INATIVA(100005, "Movimentação de entrada de tranfrência entre grupo econômico informada inativa ou inválida"),
	MOV_COMPRA_INVALIDA_OU_INATIVA(100006, "Movimentação de entrada de compra informada inativa ou inválida"),
	MOV_IMPORT_ARQ_NOTA_FISCAL_INATIVA(100007, "Movimentação de entrada de compra de importação de arquivo de nota é inválida"),
	MOV_SAIDA_NAO_INFORMADA(100008, "Movimentação de saída não informada"),
	MOV_SERIE_NAO_ENCONTRADA(100009, "Movimentação número de série não encontrada"),
	MOV_DESTINATARIO_REMETENTE_NAO_ENCONTRADO(100010, "Movimentação Destinatário ou Remente não encontrado"),
	MOV_MENSAGEM_NAO_ENCONTRADA(100011, "Movimentação mensagem não encontrada"),
	MOV_NAO_ENCONTRADA(100012, "Movimentação não encontrada"),
	MOV_EXIGE_PEDIDO_COMPRA(100013, "Movimentação exige pedido de compra"),

	// Etapa imposto PIS/COFINS
	PIS_COFINS_PARAM_NAO_ENCONTRADO(101000, "Parâmetro de imposto não encontrado para validação de PIS/COFINS"),
	/**
	 * This block starts at a code ending in 000 (101000), while the movement block began at
	 * 100001; both numbering starts appear in this enum.
	 */
	PIS_CST_NAO_ENCONTRADO(101001, "CST PIS não encontrado"),
	PIS_VALOR_BASE_PIS(101002, "Valor de base PIS com valor negativo"),
	COFINS_CST_NAO_ENCONTRADO(101003, "CST PIS não encontrado"),
	COFINS_VALOR_BASE_COFINS(101004, "Valor de base PIS com valor negativo"),

	// Etapa imposto TRIBUTACAO
	TRIB_NAO_ENCOTRADO_PARA_PRODUTO(102000, "Tributação não encontrada para produto"),
	TRIB_SEM_CLASSF_PARA_GERACAO(102001, "Tributação sem classificação para geração de tributos"),
	/**
	 * No constant has 102002, so fromCode(102002) returns null; numbering resumes here at 102003.
	 */
	TRIB_COM_VALOR_NEGATIVO(102003, "Tributação com valor negativo"),
	TRIB_VLR_BASE_ICMS_MAIOR_VLR_PROD(102004, "Tributação com valor de base icms maior que valor produto"),
	TRIB_SEM_VLR_SUBST_GERAR_DAR(102005, "Tributação sem valor de substituição para gerar DAR"),
	TRIB_REGIME_TRIBUTARIO_INCOMPATIVEL(102006, "Tributação regime tributário incompatível"),
	TRIB_ALIQUOTA_SIMPLES_NACIONAL_NAO_ENCONTRADA(102007, "Tributação aliquota simples nacional nao encontrada"),
	TRIB_CODIGD_BENEFICIO_ICMS_DESONERADO_NAO_INF(102008, "Tributação código de Benefício de ICMS desonerado não informado"),

	// Etapa DANFE
	DANFE_NAO_ENCONTRADO(103000, "DANFE provisório não encontrado"),

	// Etapa CFOP
	CFOP_TRIBUTACAO_NAO_INFORMADA(104000, "Tributação não informada para montagem de CFOP"),
	/**
	 * CFOP codes run from 104000 to 104007 without gaps, and the database failure below sits apart
	 * at 104900.
	 */
	CFOP_MONTAGEM_PRIMEIRA_PARTE(104001, "Erro ao montar a primeira parte da montagem de CFOP"),
	CFOP_INSC_EST_NAO_ENCONTRADA(104002, "Erro ao montar a primeira parte da montagem de CFOP"),
	CFOP_NENHUM_ITEM_COM_TRIBUTACAO_NAO_INFORMADA(104003, "Nenhum item com tributação encontrado para montagem de CFOP"),
	CFOP_NAO_CADASTRADO(104004, "CFOP não cadastrado"),
	CFOP_NAO_LIBERADO_PARA_OPERACAO(104005, "CFOP não liberado para operação"),
	CFOP_FALHA_NA_MONTAGEM(104006, "CFOP falha na montagem"),
	CFOP_VINCULO_MOVIMENTACAO(104007, "CFOP não vinculado com a movimentação"),
	/**
	 * Because it lies outside the 1040xx sequence, a range such as 104000..104099 would not
	 * include it.
	 */
	CFOP_DATABASE_FALHA(104900, "CFOP processo de banco"),

	// Etapa NOTA FISCAL
	NOTA_NAO_ENCONTRADA(105000, "Nota fiscal não encontrada com os parâmetros fornecidos"),
	NOTA_ITEM_NAO_GERA_IMPOSTO(105001, "Nota fiscal item não gera imposto"),
	NOTA_NFE_INVALIDA_SEFAZ_ORIGEM(105002, "Nota fiscal ELETRONICA invalida na sefaz"),
	NOTA_VALOR_RESSARCIMENTO(105003, "Nota fiscal extra ressarcimento valores divergentes"),
	NOTA_VALOR_ADJUDICACAO(105004, "Nota fiscal extra adjudicação valores divergentes"),
	NOTA_VALOR_DIVERGENTE_TOTAL(105005, "Nota fiscal valor total divergente"),
	NOTA_VALOR_DIVERGENTE_TOTAL_PRODUDO(105006, "Nota fiscal valor total dos produtos divergente"),
	NOTA_VALOR_DIVERGENTE_TOTAL_BASE_ICMS(105007, "Nota fiscal valor total da base de icms divergente"),
	NOTA_VALOR_DIVERGENTE_TOTAL_ICMS(105008, "Nota fiscal valor total do icms divergente"),
	NOTA_VALOR_DIVERGENTE_TOTAL_BASE_ICMS_SUBS(105009, "Nota fiscal valor total da base de icms substituição divergente"),
	NOTA_VALOR_DIVERGENTE_TOTAL_ICMS_SUBS(105010, "Nota fiscal valor total do icms substituição divergente"),
	NOTA_VALOR_DIVERGENTE_TOTAL_FRETE(105011, "Nota fiscal valor total do frete divergente"),
	NOTA_VALOR_DIVERGENTE_TOTAL_IPI(105012, "Nota fiscal valor total do ipi divergente"),
	NOTA_VALOR_DIVERGENTE_TOTAL_OUTROS(105013, "Nota fiscal valor total das outras despesas divergente"),
	/**
	 * Nota fiscal codes skip 105014: the code after 105013 is 105015, and fromCode(105014) yields
	 * null.
	 */
	NOTA_VALOR_DIVERGENTE_FATURA(105015, "Nota fiscal valor total diverge do total das faturas"),
	NOTA_ITEM_SEM_NACIMENTO(105016, "Nota fiscal valor total diverge do total das faturas"),
	NOTA_VALOR_DIVERGENTE_TOTAL_FECOP_ST(105017, "Nota fiscal valor total do FECOP Subt. divergente"),

	// Etapa PREFATURA
	PREFATURA_NAO_ENCONTRADA(106000, "Pre-fatura não encontrado"),
	PREFATURA_SEM_ITEM(106001, "Pre-fatura sem item para geração de nota fiscal"),
	PREFATURA_DT_VALIDA(106002, "Pre-fatura sem parâmetro para validade de prefatura"),

	// Etapa PRODUTO
	PRODUTO_NAO_ENCONTRADO(107000, "Produto não encontrado"),
	/**
	 * Product codes run without gaps from 107000 to 107015.
	 */
	PRODUTO_QTDE_NAO_INFORMADA(107001, "Produto quantidade não informada"),
	PRODUTO_SEM_VALOR_DE_VENDA(107002, "Produto sem valor de venda informado"),
	PRODUTO_VLR_TOT_IT_DIVER_TOT_PEDIDO(107003, "Produto valor total do item diferente do total do pedido"),
	PRODUTO_CONTROLE_PMC_SEM_VALOR(107004, "Produto com controle PMC sem valor definido"),
	PRODUTO_CONTROLE_LOTE_SEM_LOTE(107005, "Produto com controle de lote sem lote informado"),
	PRODUTO_LOTE_DIVERGENCIA_QTDE(107006, "Produto com controle de lote com divergência na quantidade"),
	PRODUTO_LOTE_INVALIDO(107007, "Produto com controle de lote com lote inválido"),
	PRODUTO_VLR_IT_MAIOR_PMC(107008, "Produto com valor de item mairo que PMC"),
	PRODUTO_ITEM_DUPLICADO(107009, "Produto item duplicado"),
	PRODUTO_QTDE_ESTOQUE_INSUFICIENTE(107010, "Produto com quantidade de estoque insuficiente"),
	PRODUTO_SEM_VALOR_DE_CUSTO(107011, "Produto sem valor de custo informado ou menor que zero"),
	PRODUTO_VARIACAO_CUSTO(107012, "Produto com variação de custo"),
	PRODUTO_CUSTO_SUPERIOR_PRECO_TABELA(107013, "Produto com custo superior a preço de tabela"),
	PRODUTO_INATIVO(107014, "Produto inativo"),
	PRODUTO_FRACIONADO_PROIBIDO(107015, "Produto fracionado proibido"),

	// Etapa FATURA
	FATURA_NAO_ENCONTRADO(108000, "Fatura não encontrado"),
	FATURA_COND_PGTO_NAO_ENCONTRADA(108001, "Fatura condição de pagmetno não encontrada"),
	FATURA_PORTADOR_FINANCEIRO_NAO_CONFIG(108002, "Fatura condição de pagmetno não encontrada"),

	// Etapa BÁSICO
	BASICO_NAO_DEFINIDO(109000, "Dados básico não definido"),
	BASICO_CPF_NAO_INFORMADO(109001, "Dados básico CPF não informado"),
	BASICO_CPF_INVALIDO(109002, "Dados básico CPF inválido"),

	// Demais exceções
	NAO_TRATAR_NOTA_COMPELMENTAR(999000, "Processo de entrada de nota complementar não implementado");

	/**
	 * Key used by fromCode; it must be unique across constants because the scan returns the first
	 * match.
	 */
	private final int code;
	/**
	 * Display text only; unlike code, nothing requires it to be unique, so it cannot identify a
	 * constant.
	 */
	private final String descricao;

	ECatalogoError(int code, String descricao) {
		this.code = code;
		this.descricao = descricao;
	}

	public int getCode() {
		return code;
	}

	public String getDescricao() {
		return descricao;
	}

	/**
	 * Walks values() in declaration order and returns the constant whose code matches, e.g.
	 * fromCode(107009) gives PRODUTO_ITEM_DUPLICADO. An unknown code gives null, which callers
	 * must check before dereferencing. Each call copies the values array and scans it, while
	 * EMoeda uses a prebuilt map.
	 */
	public static ECatalogoError fromCode(int code) {
		for (ECatalogoError item : ECatalogoError.values())
			if (item.getCode() == code)
				return item;
		return null;
	}

}
