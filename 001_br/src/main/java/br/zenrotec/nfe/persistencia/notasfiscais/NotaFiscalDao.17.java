package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NaturezaOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The private checks change the note in place and report problems through RegistryErro under the
 * note's error key, rather than throwing.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /**
	 * Recupera codigo sequencia da none fiscal no banco de dados
	 *
	 * @param nf
	 * @return
	 * @throws RetornoException
	 */
	public int getCdNf(NotaFiscal nf) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
		try {
			Connection connection = this.conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT CD_NF ");
			sql.append("FROM   EST_NF_ENT E ");
			sql.append("WHERE  E.CD_EMP = ? ");
			sql.append("       AND E.NR_NF = ? ");
			sql.append("       AND E.CD_FORN = ? ");
			sql.append("       AND E.CD_FILIAL = ? ");
			sql.append("       AND E.DT_EMI_NF = ? ");
			sql.append("       AND E.CD_NF_SERIE = ? ");
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, nf.getCdEmp());
			pstmt.setInt(2, cnf.getNrNf());
			// The emitter's code is matched against CD_FORN, and the number and date come from the
			// credit note.
			pstmt.setInt(3, nf.getEmitente().getCodigo());
			pstmt.setInt(4, nf.getCdFilial());
			pstmt.setDate(5, super.toSqlDate(cnf.getDtEmiNf()));
			pstmt.setInt(6, nf.getCdNfSerie());
			resultSet = pstmt.executeQuery();
			// With no matching row the result is 0. With several rows, only the first returned is
			// used.
			if (!resultSet.next()) {
				return 0;
			}
			return resultSet.getInt("CD_NF");
		} catch (SQLException ex) {
			String msg = "Erro ao capturar CD_NF da nota fiscal [%s] para destinatário [%s]";
			throw new RetornoException(String.format(msg, cnf.getNrNf(),
					nf.getDestinatario().getRazaoSocial()), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Ajusta as diferenças de valores de despesas com outros para todos os
	 * itens da nota
	 *
	 * @param nf
	 */
	private void ajustaVlrOutrasDespesas(NotaFiscal nf) {
		// ###########################################
		// AJUSTA VALOR OUTRAS DESPESAS ENTRE A NOTA E OS ITENS
		// ###########################################
		BigDecimal vlrOutr = nf.getVlrOutros();
		BigDecimal vlrOutrItem = BigDecimal.ZERO.setScale(2,
				RoundingMode.HALF_EVEN);
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem item : itens) {
			vlrOutrItem = vlrOutrItem.add(item.getVlrOutrasDespesas());
		}
		// The whole difference goes to a single item. A positive gap goes to the first item. A
		// negative gap goes to the first item whose value covers it, so no item drops below zero.
		// If no item covers it, nothing changes. For example, a note at 5.00 with items 2.00 and
		// 4.00 turns the first item into 1.00.
		BigDecimal vlrDiff = vlrOutr.subtract(vlrOutrItem);
		if (vlrDiff.compareTo(BigDecimal.ZERO) != 0) {
			for (NotaFiscalItem item : itens) {
				if (vlrDiff.compareTo(BigDecimal.ZERO) > 0) {
					item.setVlrOutrasDespesas(item.getVlrOutrasDespesas().add(
							vlrDiff));
					break;
				} else if (item.getVlrOutrasDespesas().compareTo(
						vlrDiff.abs()) >= 0) {
					item.setVlrOutrasDespesas(item.getVlrOutrasDespesas().add(
							vlrDiff));
					break;
				}
			}
		}
	}

	/**
	 * Realiza a validação da fatura da nota
	 *
	 * @param nf
	 * @throws RetornoException
	 */
	private void validaFatura(NotaFiscal nf) throws RetornoException {
		validaFatura(nf, false);
	}

	/**
	 * Realiza a validação da fatura da nota
	 *
	 * @param nf
	 * @throws RetornoException
	 */
	private void validaFatura(NotaFiscal nf, boolean isValidaTaxaBoleto)
			throws RetornoException {
		BigDecimal vlrTotalFaturas = BigDecimal.ZERO;
		BigDecimal vlrTotalDesconto = BigDecimal.ZERO;
		BigDecimal vlrTotalTaxaBoleta = BigDecimal.ZERO;
		Collection<DebitoCredito> faturas = nf.getFaturas();
		if ((faturas == null) || faturas.isEmpty()) {
			return;
		}
		PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
		// ############################################
		// ## VALIDA AS FATURAS
		// ## os valores da nota são:
		// ## TNF = Total da Nota Fiscal
		// ## TDS = Total desconto
		// ## TBL = Total Taxa Boleto
		// ## TDP = Total Duplicata
		// ## TNF + TBL = TDP
		// ############################################
		if (isValidaTaxaBoleto) {
			vlrTotalTaxaBoleta = nf.getEmitente().getVlrTaxaBoleta()
					.multiply(new BigDecimal(faturas.size()));
		}
		BigDecimal vlrTotalDocumento = cnf.getVlrNf().add(vlrTotalTaxaBoleta);
		for (DebitoCredito fatura : faturas) {
			vlrTotalFaturas = vlrTotalFaturas.add(fatura.getVlrDp());
			vlrTotalDesconto = vlrTotalDesconto.add(fatura.getVlrDesc());
		}
		// Totals are compared exactly, with no tolerance. A first pass without the boleto fee that
		// does not match retries once with the fee per invoice added; only that second pass
		// registers the divergence error.
		BigDecimal auxValue = vlrTotalDocumento.subtract(vlrTotalFaturas);
		if (auxValue.compareTo(BigDecimal.ZERO) != 0) {
			if (!isValidaTaxaBoleto) {
				this.validaFatura(nf, true);
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("Valor total da Nota divergente do valor total de faturas")
					.append("\n");
			sb.append("Valor total Nota .......TNF: ")
					.append(Utils.formatoNR.format(cnf.getVlrNf()))
					.append("\n");
			sb.append("Valor total Duplicata ..TDP: ")
					.append(Utils.formatoNR.format(vlrTotalFaturas))
					.append("\n");
			sb.append("Valor total Desconto ...TDS: ").append(Utils.formatoNR.format(vlrTotalDesconto)).append("\n");
			sb.append("Valor Total Tx Bolteos .TBL: ").append(Utils.formatoNR.format(vlrTotalTaxaBoleta)).append("\n");
			sb.append("Diferença ..............: ").append(Utils.formatoNR.format(auxValue)).append("\n");
			sb.append("Cálculo TNF + TBL = TDP");
			RegistryErro.setErrorForChave(nf.getHashErro(),
					new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_FATURA, sb
							.toString()));
		} else {
			// The discount is split evenly at the scale of the summed discounts, and the rounding
			// leftover goes to the first invoice. For example, 10.00 over 3 invoices gives 3.33
			// each, and the first gets 3.34.
			BigDecimal vlrRateioDesconto = vlrTotalDesconto.divide(
					new BigDecimal(faturas.size()), RoundingMode.HALF_EVEN);
			BigDecimal vlrSaldoDesconto = vlrTotalDesconto;
			for (DebitoCredito fatura : faturas) {
				// SldDp keeps the gross invoice value before the fee is taken off. For example,
				// with a 2.50 fee, 52.50 becomes VlrDp 50.00, VlrDespOutr 2.50 and SldDp 52.50.
				fatura.setSldDp(fatura.getVlrDp());
				if (isValidaTaxaBoleto) {
					fatura.setVlrDp(fatura.getVlrDp().subtract(nf.getEmitente().getVlrTaxaBoleta()));
					fatura.setVlrDespOutr(nf.getEmitente().getVlrTaxaBoleta());
				} else {
					fatura.setVlrDp(fatura.getVlrDp());
				}
				fatura.setVlrDesc(vlrRateioDesconto);
				vlrSaldoDesconto = vlrSaldoDesconto.subtract(vlrRateioDesconto);
			}
			DebitoCredito fatura = faturas.iterator().next();
			fatura.setVlrDesc(fatura.getVlrDesc().add(vlrSaldoDesconto));
		}
	}

	/**
	 * Realiza a validação dos lotes dos itens da nota
	 *
	 * @param nf
	 * @throws RetornoException
	 */
	private void validaLote(NotaFiscal nf) throws RetornoException {
		validaLote(nf, false);
	}

	/**
	 * Realiza a validação dos lotes dos itens da nota
	 *
	 * @param nf
	 * @throws RetornoException
	 */
	private void validaLote(NotaFiscal nf, boolean isValidaDiasValidadeLote)
			throws RetornoException {
		MovimentoOperacao movimentoOperacao = nf.getMovimentoOperacao();
		// Either flag skips every lot check for the note.
		if (movimentoOperacao.isFlagNaoValidaLoteProduto() || nf.isIgnorarValidacao()) {
			return;
		}
		UtilDao ud = new UtilDao(this.conexao);
		CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
		Calendar calendarAtual = Calendar.getInstance();
		calendarAtual.setTime(ud.getDateDB());
		Calendar calendarFab = (Calendar) calendarAtual.clone();

		int qtdeDiasMaximaFabricacao = cpa.getParamEmpresa(1,
				"QTDE_ANOS_MAXIMA_FABRICACAO_LOTE", 4);
		// The parameter is read as a number of years, default 4, counted back from the database
		// date.
		calendarFab.add(Calendar.YEAR, (qtdeDiasMaximaFabricacao * -1));

		int qtdeDiasMinimoValidade = cpa.getParamEmpresa(1,
				"QTDE_DIAS_MINIMA_VALIDADE_LOTE", 0);
		boolean flagNaoValidaVenctoLote = movimentoOperacao
				.isFlagNaoValidaVenctoLote();

		// Operation type 1 always checks lot validity dates, whatever the caller passed.
		if (nf.getMovimentoOperacao().getTpMovOpTransa() == 1) {
			isValidaDiasValidadeLote = true;
		}
		calendarAtual.add(Calendar.DAY_OF_YEAR, -qtdeDiasMinimoValidade);
		// Dates are compared as integers parsed from df_YYYYMMDD, so that format must give digits
		// only, year first.
		int diaLimitFab = Integer.parseInt(Utils.df_YYYYMMDD.format(calendarFab.getTime()));
		int diaLimitAtual = Integer.parseInt(Utils.df_YYYYMMDD.format(calendarAtual.getTime()));
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem pvi : itens) {
			Collection<Lote> lotes = pvi.getLotes();
			if ((lotes == null) || lotes.isEmpty()) {
				continue;
			}
			boolean flagTpInSaidaValidaLote = movimentoOperacao.getTpMovOpTransa() == 1 &&
					pvi.isQtdeLoteMaiorQueItens();
			boolean flagTpInEntradaValidaLote = movimentoOperacao.getTpMovOpTransa() == 0 &&
					pvi.isQtdeLoteValido();
			// Only types 1 and 0 can pass the quantity check. Any other type always registers this
			// error, and the item's lots are not checked one by one.
			if (!flagTpInSaidaValidaLote && !flagTpInEntradaValidaLote) {
				RegistryErro.setErrorForChave(
						nf.getHashErro(),
						new Erro(
								ECatalogoError.PRODUTO_LOTE_DIVERGENCIA_QTDE,
								String
										.format(
												"Produto [%s-%s] com controle de lote - Quantidade de somatória do(s) produto(s) no(s) lote(s) [%d] é diferente da quantidade na Nota Fiscal [%d]",
												pvi.getCdProd(),
												pvi.getDsProd(),
												pvi.getQtdeItensLote(),
												pvi.getQtIt().intValue()),
								true));
				continue;
			}
			for (Lote lote : lotes) {
				int diaFab = 0;
				int diaVenc = 0;
				boolean erro = false;
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("Produto [%s-%s] com divergência no lote informado\n", pvi.getCdProd(), pvi.getDsProd()));
				sb.append(String.format("Controle de lote código [%s]\n", lote.getCodigoLote()));
				sb.append(String.format("Controle de lote número [%s]\n", lote.getNumeroLote()));
				if (lote.getFabricacaoLote() == null) {
					erro = true;
					sb.append(String.format("Data de fabricação do lote não informado\n"));
				} else {
					diaFab = Integer.parseInt(Utils.df_YYYYMMDD.format(
									lote.getFabricacaoLote()));
				}
				if ((lote.getNumeroLote() == null) || lote.getNumeroLote().isEmpty()) {
					erro = true;
					sb.append("Número do lote não informado\n");
				}
				// diaFab stays 0 when the date is missing. That case is already reported, so the
				// range test skips it. diaVenc below works the same way.
				if (!flagNaoValidaVenctoLote && (diaFab > 0) && (diaFab < diaLimitFab)) {
					erro = true;
					sb.append(String.format("Fabricação [%s] fora do período esperado menor que [%s]\n",
									Utils.formatoDataSimples.format(lote.getFabricacaoLote()),
									 Utils.formatoDataSimples.format(calendarFab.getTime())));
				}
				if (isValidaDiasValidadeLote && !flagNaoValidaVenctoLote) {
					if (lote.getValidadeLote() == null) {
						erro = true;
						sb.append("Data de validade do lote não informado\n");
					} else {
						diaVenc = Integer.parseInt(Utils.df_YYYYMMDD
								.format(lote.getValidadeLote()));
					}
					if ((diaVenc > 0) && (diaVenc < diaLimitAtual)) {
						erro = true;
						sb.append("Data de validade do lote do produto abaixo do tempo minimo permitido\n");
						sb.append(String.format("Validade [%s] fora do período esperado maior que [%s]\n",
										Utils.formatoDataSimples
												.format(lote
														.getValidadeLote()),
										Utils.formatoDataSimples
												.format(calendarAtual
														.getTime())));
					}
				}
				if (erro) {
					// The cut drops the trailing line break. The buffer always holds the header
					// lines, so it is never empty.
					RegistryErro.setErrorForChave(
							nf.getHashErro(),
							new Erro(ECatalogoError.PRODUTO_LOTE_INVALIDO,
									sb.toString().substring(0,
											sb.toString().length() - 1), true));
				}
			}
		}
	}

	/**
	 * Verifica se a soma das quantidades dos lotes é igual à quantidade do
	 * produto
	 *
	 * @param lotes Collection de Lote
	 * @param qtdeProduto
	 * @return
	 */
	public boolean isQtdeLoteIgual(Collection<Lote> lotes, int qtdeProduto) {
		int i = 0;
		for (Lote lote : lotes) {
			i += lote.getQuantidade();
		}
		// An empty collection matches only a product quantity of 0.
		return (i == qtdeProduto);
	}

	/**
	 * Cancela as solicitações de ressuprimento originadas deste pedido de
	 * compra
	 *
	 * @param pedido
	 * @return
	 * @throws RetornoException
	 */
	public boolean cancelarRessuprimento(PendenciaEntrada pedido)
			throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = this.conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE EST_PROD_TRANSF SET STS_TRANSF = 4 WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? ");
			pstmt = connection.prepareStatement(sql.toString());
			// CD_EMP is fixed to 1. Every transfer row of that branch and CD_CTR gets status 4.
			pstmt.setInt(1, 1);
			pstmt.setInt(2, pedido.getCdFilialOrg());
			pstmt.setInt(3, pedido.getCdCtr());
			pstmt.execute();
			// The result is always true. A failure is only reported by the exception.
			return true;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao cancelar ressuprimento:", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	private void validaSimplesNacional(NotaFiscal nf) {
		if (nf.getEmitente().isMicroEmpresa()) {
			Collection<Item> itens = nf.getItens();
			Icms icms = nf.getIcms();
			for (Item iten : itens) {
				Tributacao tributacao = iten.getTributacao();
				if (tributacao.getIcms() == 1) {
					// Item base is product total minus discount, and ICMS is base times rate over
					// 100 at scale 4. For example, 200.00 at 1.25 gives 2.5000. Values add onto
					// the note totals, so a second run would double them.
					if (nf.getEmitente().getPercIcmsSimples().compareTo(BigDecimal.ZERO) > 0) {
						iten.setVlrBaseIcms(iten.getVlrTotalProd().subtract(iten.getVlrDesc()));
						iten.setAliqIcms(nf.getEmitente().getPercIcmsSimples());
						iten.setVlrIcmsIt(iten.getVlrBaseIcms()
										.multiply(iten.getAliqIcms())
										.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN));
						icms.setVlrBaseIcms(icms.getVlrBaseIcms().add(iten.getVlrBaseIcms()));
						icms.setVlrIcms(icms.getVlrIcms().add(iten.getVlrIcmsIt()));
					}else {
						StringBuilder sb = new StringBuilder();
						sb.append("Emitente   [%s] optante pelo Simples nacional sem percentual de ICMS informado no cadastro\n")
								.append("Produto    [%s]\n")
								.append("Tributação [%s]");
						RegistryErro.setErrorForChave(nf.getHashErro(),
								new Erro(ECatalogoError.TRIB_ALIQUOTA_SIMPLES_NACIONAL_NAO_ENCONTRADA,
										String.format(sb.toString(),
												nf.getEmitente(), iten, tributacao)));
						// A missing rate registers one error and stops the loop, so later items
						// are left unchanged.
						break;
					}
				}
			}
		}
	}

	private void validarNaoCreditoImposto(NotaFiscal nf) {
		if (nf.getMovimentoOperacao().isFlagNaoCreditaImposto()) {
			Collection<Item> itens = nf.getItens();
			Icms icms = nf.getIcms();
			for (Item iten : itens) {
				// Order matters: VlrOutros and the note totals must read the item base and ICMS
				// before they are zeroed below.
				iten.setVlrOutros(iten.getVlrBaseIcms());
				icms.setVlrIcms(icms.getVlrIcms().subtract(iten.getVlrIcmsIt()));
				icms.setVlrBaseIcms(icms.getVlrBaseIcms().subtract(iten.getVlrOutros()));
				iten.setVlrIcmsIt(BigDecimal.ZERO);
				iten.setVlrBaseIcms(BigDecimal.ZERO);
			}
		}
	}

	private void adicionaVlrIcmsDesoneradoNoCusto(NotaFiscal nf) {
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem item : itens) {
			if (item.getVlrIcmsDesonerado().compareTo(BigDecimal.ZERO) > 0) {
				// Desonerated ICMS is spread per unit onto the cost. For example, 12.00 over 3
				// units adds 4.0000. A zero quantity makes divide throw ArithmeticException.
				BigDecimal vlrDesoneradoIt = item.getVlrIcmsDesonerado().divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN);
				item.setVlrPrcCusto(item.getVlrPrcCusto().add(vlrDesoneradoIt));
			}
		}
	}

	private void validarCFOPEntrada(NotaFiscal nf) throws RetornoException {
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		MovimentoOperacao mo = nf.getMovimentoOperacao();
		UtilDao ud = new UtilDao(this.conexao);
		StringBuilder sb = new StringBuilder();
		sb.append("CFOP [%s] cadastrado na operação [%s] não está vinculado com a naturaza de movimentação [%s] ");
		Collection<Integer> inClause = new HashSet<>();
		for (NotaFiscalItem item : itens) {
			// The set keeps each CFOP once, so the lookup query gets each code a single time.
			inClause.add(item.getCfopSaida());
		}
		List<NaturezaOperacao> naturezaOperacoes = (List<NaturezaOperacao>) ud.getCdNaturezaOperacaoCFOP(inClause);
		for (NotaFiscalItem item : itens) {
			NaturezaOperacao naturezaOperacao = new NaturezaOperacao(item.getCfopSaida());
			// contains and indexOf depend on NaturezaOperacao equality matching on the CFOP given
			// to the constructor.
			if (!naturezaOperacoes.contains(naturezaOperacao)) {
				RegistryErro.setErrorForChave(nf.getHashErro(),
						new Erro(ECatalogoError.CFOP_NAO_CADASTRADO,
								String.format("CFOP [%s] informado não cadastrado", item.getCfopSaida())));
				// An unregistered CFOP skips the link check. The link check runs one query per
				// item, not per distinct CFOP.
				continue;
			}
			NaturezaOperacao no = naturezaOperacoes.get(naturezaOperacoes.indexOf(naturezaOperacao));
			if (!ud.isVincNaturezaOpMovimentoOp(mo.getCdMovOp(),
					no.getCdNtOp())) {
				RegistryErro.setErrorForChave(nf.getHashErro(),
						new Erro(ECatalogoError.CFOP_VINCULO_MOVIMENTACAO,
								String.format(sb.toString(), no.getCfop(),
										no.getCdNtOp(), mo)));
			}
		}
	}

	private void VerificarTribucaoStRetido(NotaFiscal notaFiscal) {
		Collection<NotaFiscalItem> notaFiscalItens = notaFiscal.getNotaFiscalItens();
		for (NotaFiscalItem item : notaFiscalItens) {
			if (item.isFlagPermiteRessarcimentoIcms()) {
				Tributacao tributacao = item.getTributacao();
				// Retained ST values are filled only when the retained base is still zero and an
				// ST base exists, so values already set are kept.
				if (tributacao != null && tributacao.isFlagCtrlIcmsStRet() && (
						item.getVlrBaseIcmsRet().compareTo(BigDecimal.ZERO) == 0) && (
						item.getVlrBaseSubs().compareTo(BigDecimal.ZERO)) > 0) {
					item.setVlrBaseIcmsRet(item.getVlrBaseSubs());
					item.setVlrIcmsRet(item.getVlrIcmsSubs());
				}
			}
		}
	}

	private void addReceitaItens(NotaFiscal nf) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = this.conexao.getConexaoPrincipal();
			Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO [EST_NF_SAI_IT_RECEITA] ");
			sql.append("            ([CD_EMP], ");
			sql.append("             [CD_FILIAL], ");
			sql.append("             [CD_NF], ");
			sql.append("             [CD_PROD], ");
			sql.append("             [CD_IT], ");
			sql.append("             [CD_MEDICO_REC], ");
			sql.append("             [NR_RECEITA], ");
			sql.append("             [DT_RECEITA]) ");
			sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?) ");
			pstmt = connection.prepareStatement(sql.toString());
			for (NotaFiscalItem item : itens) {
				if (item.getReceita() != null) {
					pstmt.setInt(1, nf.getCdEmp());
					pstmt.setInt(2, nf.getCdFilial());
					// CD_NF must already be set on the credit note before this runs. Items without
					// a prescription add nothing to the batch.
					pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
					pstmt.setInt(4, item.getCdProd());
					pstmt.setInt(5, item.getSeqItem());
					pstmt.setInt(6, item.getReceita().getMedicoReceita().getCdCtr());
					pstmt.setLong(7, item.getReceita().getNumeroReceita());
					pstmt.setDate(8, super.toSqlDate(item.getReceita().getDataReceita()));
					pstmt.addBatch();
				}
			}
			pstmt.executeBatch();
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao incluir receita nos itens", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

}
