package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.gestao.nfe.write.TratamentoNotaFiscal;
import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.enums.EMoeda;
import br.zenrotec.nfe.core.enums.ETipoHistorico;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;
import br.zenrotec.nfe.entidades.notasfiscais.Recebimento;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NotaFiscalDao extends ObjetoDAO {

	private void addSaidaNotaFiscal(NotaFiscal nf) throws RetornoException {
		NotaFiscalSaidaDao saidaDao = new NotaFiscalSaidaDao(this.conexao);
		EstoqueDao estoqueDao = new EstoqueDao(this.conexao);
		ContaReceberDao contaReceberDao = new ContaReceberDao(this.conexao);
		CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
		TratamentoNotaFiscal tp = new TratamentoNotaFiscal(this.conexao);
		DarDao darDao = new DarDao(this.conexao);

		// This runs before the header and items are written, so the retained ICMS values it sets
		// on the items are already in place when addItens stores them.
		if (cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "FLAG_CTRL_ICMS_ST_RET", "1")) {
			long startTimeLocal = System.currentTimeMillis();
			this.buscarCreditoIcms(nf);
			long endTimeLocal = System.currentTimeMillis();
			// Elapsed milliseconds divided by 1000, so 1534 ms prints as 1.534 seconds.
			System.out.println(String.format("Tempo gasto para buscar os dados de credito de ICMS da pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		}

		long startTimeLocal = System.currentTimeMillis();
		saidaDao.addContro(nf);
		long endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar o controle de numeração para a pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		saidaDao.add(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar o cabeçalho da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		tp.validaRegraCreditoIcmsSt(nf);

		if (nf.getDevolucaoNfeChaveReferencias() != null) {
			Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias = nf.getDevolucaoNfeChaveReferencias();
			for (DevolucaoNfeChaveReferencia dncr : devolucaoNfeChaveReferencias) {
				// The references get the cdNf held by getCreditoNotaFiscal at this point, after
				// the header insert above.
				dncr.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
				saidaDao.addDevolucaoNfeChaveReferencia(dncr);

			}
		}

		startTimeLocal = System.currentTimeMillis();
		saidaDao.vincularDestino(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para vincular destino - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		saidaDao.addItens(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar os itens da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		saidaDao.verificaNFVendaCalculoMediaF(nf);

		if (nf.isItemForDareDifal()) {
			startTimeLocal = System.currentTimeMillis();
			darDao.addDareSaida(nf);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para adição do DARE - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		}

		startTimeLocal = System.currentTimeMillis();
		saidaDao.addDebitoSubsTrib(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar débito de ST - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		this.addLotesSaida(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar os lotes da nota- pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		this.addReceitaItens(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adiconar as receitas da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		estoqueDao.subtrairEstoque(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para subtrair estoque - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		if (nf.getNfeInfo() != null) {
			startTimeLocal = System.currentTimeMillis();
			saidaDao.addNfeLote(nf);
			saidaDao.addNfe(nf);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para adicionar informações de NFe - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		}

		// A link kind whose value is zero or less counts as no link.
		if (nf.getCdNfToVinculo() != null && nf.getCdNfToVinculo().getValue() > 0) {
			saidaDao.vincNotaSaida(nf);
			// This runs only when getItemVinculoNota is empty, and the block below only when it is
			// not, so addCreditoFornecedor is called at most once per note.
			if (nf.getCdNfToVinculo().equals(ECdNfToVinculo.EST_NF_ENT_NF_SAI) && nf.getItemVinculoNota().isEmpty()) { // Nota Fiscal de Devolução
				saidaDao.vincularDevolucao(nf);
				saidaDao.addCreditoFornecedor(nf);
			}
		}

		if (!nf.getItemVinculoNota().isEmpty()) {
			this.addItensVunculadoEntrada(nf);
			saidaDao.addCreditoFornecedor(nf);
		}

		final int vendaTelevendas = saidaDao.getVendaTelevendas(nf);
		final boolean isFaturamentoExterno = saidaDao.isFaturamentoExterno(vendaTelevendas);
		// Integration notes skip both the order link and the pendency.
		if (!nf.isIntegracao()) {
			if (nf.getPedido() != null && nf.getPedido().getCdPed() > 0) {
				startTimeLocal = System.currentTimeMillis();
				NotaFiscalPedido pedido = nf.getPedido();
				pedido.setCdEmp(nf.getCdEmp());
				pedido.setCdFilial(nf.getCdFilial());
				pedido.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
				saidaDao.vincPedidoNotaSaida(pedido);
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para vincular pré-fatura com a NF de Saída %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
			}

			if (!isFaturamentoExterno) {
				startTimeLocal = System.currentTimeMillis();
				saidaDao.addPendencia(nf);
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para adicionar pendência da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
			}
		}

		// The integration parameter takes precedence over Televendas. External billing never takes
		// the Televendas path and falls through to gerarContasReceber.
		if (cpa.existeParamEquals(nf.getCdEmp(), "UTILIZA_INTEGRACAO_GERAR_PREFATURA", "1")) {
			this.gerarContasReceber(nf, contaReceberDao);
		} else if (!isFaturamentoExterno && (vendaTelevendas > 0 || !nf.getPagamentoTelevendas().isEmpty())) {
			startTimeLocal = System.currentTimeMillis();
			this.doGerarRecebimentoTelevendas(nf, contaReceberDao, saidaDao, vendaTelevendas);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para adicionar recebimento televendas - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		} else {
			this.gerarContasReceber(nf, contaReceberDao);
		}

		if (Utils.saveXml) {
			saidaDao.addXmlNota(nf);
		}

		// This runs last, after every earlier write has been issued on this connection. It throws
		// if the Televendas order is no longer at a valid stage.
		if (vendaTelevendas > 0 && !saidaDao.isNotaPendenteEmissao(vendaTelevendas) && !saidaDao.isFaturamentoExterno(vendaTelevendas)) {
			if (saidaDao.isEtapaValida(vendaTelevendas)) {
				startTimeLocal = System.currentTimeMillis();
				saidaDao.addNFVendaEtapaTelevendas(vendaTelevendas, nf.getCdUsu());
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para adicionar a etapa do televendas - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
			} else {
				throw new RetornoException("Etapa do pedido no Televendas alterada por favor verifique.");
			}
		}
	}

	/**
	 * Verifica se deve lançar o as contas a receber
	 */
	private void gerarContasReceber(NotaFiscal nf, final ContaReceberDao contaReceberDao) throws RetornoException {
		// Receivables are created only for destOrig 0 with geraDp 1. If no faturas are present,
		// they are built from the customer's payment condition, and an empty result is an error.
		if (nf.getMovimentoOperacao().getDestOrig() == 0 && nf.getMovimentoOperacao().getGeraDp() == 1) {
			if (nf.getFaturas() == null || nf.getFaturas().isEmpty()) {
				nf.setFaturas(contaReceberDao.gerarFaturas(nf));
				if (nf.getFaturas() == null || nf.getFaturas().isEmpty()) {
					throw new RetornoException("Condição de pagamento no cadastro de cliente não informado para geração de contas a receber automático.");
				}
			}
			long startTimeLocal = System.currentTimeMillis();
			this.doGravaFatura(nf);
			long endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para gerar contas a receber - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		}
	}

	private void doGerarRecebimentoTelevendas(NotaFiscal nf, final ContaReceberDao contaReceberDao, final NotaFiscalSaidaDao saidaDao, final int cdOrc) throws RetornoException {
		boolean isVendaEcommerce = saidaDao.isVendaOrigemEcommerce(cdOrc);
		CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
		boolean teleGeraDupPagConvenio = cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "TELE_GERA_DUPLICATA_PAG_CONVENIO", "1");

		if (!nf.getPagamentoTelevendas().isEmpty()) {

			// Each branch below calls setFaturas in turn, so when several payment types are
			// present, the list from the latest call is what doGravaFatura records. Convênio, and
			// crediário without immediate closing, add only pendencies and never set faturas.
			PagamentoTelevendas ptConvenio = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.CONVENIO);
			if (ptConvenio != null) {
				contaReceberDao.addPendenciaConvenio(nf, ptConvenio);
			}

			PagamentoTelevendas ptCrediario = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.CREDIARIO);
			if (ptCrediario != null) {
				String alteraFluxo = cpa.getParamFilial(nf.getCdEmp(), nf.getCdFilial(), "ALTERA_FLUXO_NFE_GERAR_FINANCEIRO");
				if (alteraFluxo != null && alteraFluxo.equals("1")) {
					nf.setFaturas(contaReceberDao.gerarFaturasCrediario(nf, ptCrediario));
				} else {
					if (ptCrediario.getDocumentoCrediario().isFechamentoImediato()) {
						nf.setFaturas(contaReceberDao.gerarFaturasCrediario(nf, ptCrediario));
					} else {
						// Se não for fechamento imediato gera pendencia crediario
						contaReceberDao.addPendenciaCrediario(nf, ptCrediario);
					}
				}
			}

			// Contas a receber Duplicata
			if (contaReceberDao.getPagamentoByMoeda(nf, EMoeda.DUPLICATA) != null) {
				nf.setFaturas(contaReceberDao.gerarFaturasDuplicata(nf, contaReceberDao.getPagamentoByMoeda(nf, EMoeda.DUPLICATA)));
			}

			PagamentoTelevendas ptPbm = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.PBM);
			if (ptPbm != null) {
				nf.setFaturas(contaReceberDao.gerarFaturaPbm(nf, ptPbm));
			}

			PagamentoTelevendas ptCartao = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.CARTAO);
			// Card payments produce faturas only for e-commerce sales.
			if (ptCartao != null && isVendaEcommerce) {
				nf.setFaturas((contaReceberDao.gerarFaturasCartao(nf, ptCartao)));
			}

			// The remaining balance depends on whether the sale came from e-commerce and on
			// TELE_GERA_DUPLICATA_PAG_CONVENIO. Any positive remainder replaces the faturas built
			// above with receivables for that remainder.
			if (nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio).compareTo(BigDecimal.ZERO) > 0) {
				// Gera faturas para o restante se houver
				nf.setFaturas(contaReceberDao.gerarFaturasRecebiveisPDV(nf, nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio), isVendaEcommerce));
				this.doGravaFatura(nf);
			} else if (!nf.getFaturas().isEmpty()) {
				this.doGravaFatura(nf);
			}
		} else {
			// Inclui recebimento vinculado a nota fiscal de saida
			Collection<DocumentoPagementoRecebimento> duplicatasPedidoAnterior = saidaDao.getDuplicatasPedidoAnterior(nf);
			// Duplicatas from a previous order are stamped with the new note's number, value and
			// emission date before both recebimento inserts.
			if (!duplicatasPedidoAnterior.isEmpty()) {
				// Update cd_nf nr_nf vlr_nf e dt_emi_nf
				for (DocumentoPagementoRecebimento dpr : duplicatasPedidoAnterior) {
					dpr.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
					dpr.setNrNf(nf.getCreditoNotaFiscal().getNrNf());
					dpr.setVlrNf(nf.getCreditoNotaFiscal().getVlrNf());
					dpr.setDtEmiNf(nf.getCreditoNotaFiscal().getDtEmiNf());
				}
				contaReceberDao.addRecebimentoDebitoNfSai(duplicatasPedidoAnterior);
				contaReceberDao.addRecebimentoDebitoNf(duplicatasPedidoAnterior);
			} else if (nf.getMovimentoOperacao().getDestOrig() == 0 && nf.getMovimentoOperacao().getGeraDp() == 1) {
				if (nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio).compareTo(BigDecimal.ZERO) > 0) {
					// Gera faturas para o restante se houver
					nf.setFaturas(contaReceberDao.gerarFaturasRecebiveisPDV(nf, nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio), isVendaEcommerce));
					this.doGravaFatura(nf);
				} else if (!nf.getFaturas().isEmpty()) {
					this.doGravaFatura(nf);
				}
			}
		}
	}

	/**
	 * This does nothing when there are no faturas. Otherwise every fatura gets the VENDAS history
	 * code and the bank of the credit document, and all of them are tied to that single document.
	 */
	private void doGravaFatura(NotaFiscal nf) throws RetornoException {
		final ContaReceberDao contaReceberDao = new ContaReceberDao(this.conexao);
		if (nf.getFaturas() != null && !nf.getFaturas().isEmpty()) {
			Collection<DebitoCredito> faturas = nf.getFaturas();
			UtilDao ud = new UtilDao(this.conexao);
			int cdHist = ud.getHitoricoByTipo(ETipoHistorico.VENDAS);
			for (DebitoCredito pc : faturas) {
				pc.setCdHist(cdHist);
				pc.setCdBc(nf.getCreditoNotaFiscal().getCdBc());
			}
			Recebimento r = new Recebimento();
			List<DocumentoPagementoRecebimento> c = new ArrayList<DocumentoPagementoRecebimento>();
			r.setCdEmp(nf.getCdEmp());
			r.setCdFilial(nf.getCdFilial());
			c.add(nf.getCreditoNotaFiscal());
			r.setDocumentos(c);
			r.setFaturas(faturas);
			contaReceberDao.addRecebimento(r);
		}
	}

	private void buscarCreditoIcms(NotaFiscal nf) throws RetornoException {
		NotaFiscalSaidaDao saidaDao = new NotaFiscalSaidaDao(this.conexao);
		UtilDao utilDao = new UtilDao(this.conexao);
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		BigDecimal totalIcms = BigDecimal.ZERO;
		BigDecimal totalBase = BigDecimal.ZERO;

		// The totals cover every item, not only flagged ones, so unflagged items still add their
		// current retained values. Both getters must return non-null, since BigDecimal.add throws
		// on null. For example, items retaining 10.00 and 5.50 give a total of 15.50.
		for (NotaFiscalItem item : itens) {
			item.setCdEmp(nf.getCdEmp());
			item.setCdFilial(nf.getCdFilial());
			if (item.getTributacao() != null && item.getTributacao().isFlagCtrlIcmsStRet()) {
				item.setCreditoIcmsST(saidaDao.getCreditoIcmsSubstTributaria(item));
				// When subsTribAnt is 1, the item totals overwrite the retained ICMS value and
				// base used in the sums below.
				if (item.getTributacao().getSubsTribAnt() == 1) {
					item.setVlrIcmsRet(item.getTotalIcmsRetido());
					item.setVlrBaseIcmsRet(item.getTotalBaseIcmsRetido());
				}
			}
			totalIcms = totalIcms.add(item.getVlrIcmsRet());
			totalBase = totalBase.add(item.getVlrBaseIcmsRet());
		}

		// The retained-ICMS message is added only when the summed value is positive.
		if (totalIcms.compareTo(BigDecimal.ZERO) > 0) {
			utilDao.incluirMensagemIcmsRetido(nf, totalIcms, totalBase);
		}
	}

	/**
	 * Only items that carry lots are passed on, after the system lots for the whole note.
	 */
	public void addLotesEntrada(NotaFiscal nf) throws RetornoException {
		NotaFiscalEntradaDao entradaDao = new NotaFiscalEntradaDao(this.conexao);
		entradaDao.addLotesSistema(nf);
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem item : itens) {
			if (item.getLotes() != null && !item.getLotes().isEmpty()) {
				entradaDao.addLotes(item);
			}
		}
	}

	/**
	 * Unlike entry, every item is passed on here, with or without lots.
	 */
	public void addLotesSaida(NotaFiscal nf) throws RetornoException {
		NotaFiscalSaidaDao saidaDao = new NotaFiscalSaidaDao(this.conexao);
		saidaDao.addLotesSistema(nf);
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem notaTribItem : itens) {
			saidaDao.addLotes(notaTribItem);
		}
	}
}
