package com.zenrotec.nf.server;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.gestao.nfe.write.TratamentoNotaFiscal;
import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.persistencia.ConnectViaServer;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemTotal;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;
import br.zenrotec.nfe.persistencia.write.FaturamentoNotaFiscalDao;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Automatic invoicing of the NF-server: every nf.faturamento.intervalo seconds (0: off) one pass
 * turns the orders waiting in V_EST_PED_VD_FATURAMENTO_AUTOMATICO_PENDENTE into outgoing notes.
 * Bean "faturamentoAutomatico" of applicationContext.xml: started (iniciar) and stopped (parar)
 * with the Spring root context.
 * <p>
 * Each order runs in its own transaction (its own ConnectViaServer through
 * NotaSRVServiceImpl.executar) under an error key of its own: its note is built
 * (FaturamentoNotaFiscalDao.getNotaFiscalByPreFatura), skipped when it exists already
 * (existeNotaFiscal), prepared by TratamentoNotaFiscal (preparar), recorded as
 * EntradaNotaSRVService.addNotaFiscal does, and the order is marked invoiced (updateStatusPedido).
 * An order refused or failing is rolled back and logged with the errors recorded for its note; it
 * stays pending and the pass goes on with the next one.
 */
public class FaturamentoAutomatico {

	private static final Logger LOG = Logger.getLogger(FaturamentoAutomatico.class.getName());

	private final NotaSRVServiceImpl execucao = new NotaSRVServiceImpl();

	/** Seconds between the end of a pass and the start of the next; 0 or less: off. */
	private long intervalo;

	private ScheduledExecutorService agendador;

	/** Set by parar: a pass under way stops before its next order. */
	private volatile boolean parado;

	public void setIntervalo(long intervalo) {
		this.intervalo = intervalo;
	}

	/** Starts the passes (the first one intervalo seconds from now); does nothing when off. */
	public synchronized void iniciar() {
		if (agendador != null) {
			return;
		}
		if (intervalo <= 0) {
			LOG.info("Faturamento automático desligado (nf.faturamento.intervalo = " + intervalo + ").");
			return;
		}
		parado = false;
		agendador = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "faturamento-automatico");
			t.setDaemon(true);
			return t;
		});
		// With a fixed delay a pass never overlaps the previous one.
		agendador.scheduleWithFixedDelay(this::executarPasso, intervalo, intervalo, TimeUnit.SECONDS);
		LOG.info("Faturamento automático iniciado: uma passagem a cada " + intervalo + " segundo(s).");
	}

	/** Stops the passes: a pass under way finishes the order it is on (waits up to 30 s). */
	public synchronized void parar() {
		parado = true;
		if (agendador == null) {
			return;
		}
		agendador.shutdown();
		try {
			if (!agendador.awaitTermination(30, TimeUnit.SECONDS)) {
				agendador.shutdownNow();
			}
		} catch (InterruptedException ex) {
			agendador.shutdownNow();
			Thread.currentThread().interrupt();
		}
		agendador = null;
		LOG.info("Faturamento automático parado.");
	}

	/** A failing pass must not end the schedule (an exception would cancel the next passes). */
	private void executarPasso() {
		try {
			faturarPendentes();
		} catch (RuntimeException ex) {
			LOG.log(Level.SEVERE, "Faturamento automático: erro na passagem", ex);
		}
	}

	/**
	 * One pass: each order of getListaPreFatura (at most 10, priority first) in its own
	 * transaction. Returns how many were invoiced.
	 */
	int faturarPendentes() {
		List<NotaFiscal> pendentes;
		try {
			pendentes = execucao.executar("Erro ao buscar pré-faturas pendentes", conexao -> new FaturamentoNotaFiscalDao(conexao).getListaPreFatura());
		} catch (RetornoException ex) {
			LOG.log(Level.SEVERE, "Faturamento automático: " + ex.getMessage(), ex);
			return 0;
		}
		int faturadas = 0;
		for (NotaFiscal pendente : pendentes) {
			if (parado) {
				break;
			}
			if (faturar(pendente)) {
				faturadas++;
			}
		}
		return faturadas;
	}

	/**
	 * Invoices one order (pendente: its key) in its own transaction. False when its note exists
	 * already, or when it was refused or failed (logged with the errors recorded for its note).
	 */
	boolean faturar(NotaFiscal pendente) {
		final int chaveErro = EntradaNotaSRVServiceImpl.novaChaveErro();
		pendente.setHashErro(chaveErro);
		try {
			return execucao.executar("Erro ao faturar pré-fatura", conexao -> faturar(conexao, pendente));
		} catch (RetornoException ex) {
			List<Erro> erros = RegistryErro.getErros(chaveErro);
			StringBuilder sb = new StringBuilder(String.format("Faturamento automático: pré-fatura [%s] da filial [%s] não faturada",
					pendente.getNotaSaida().getCdPed(), pendente.getCdFilial()));
			for (Erro erro : erros) {
				sb.append("\n  ").append(erro.getCatalogoError()).append(": ").append(erro.getMensagem());
			}
			// Refused: the exception only carries these errors (gravarNotaFiscal). Otherwise a step
			// failed, possibly after some errors were recorded: its message and trace go too.
			if (!erros.isEmpty() && XmlParser.listToXml(erros).equals(ex.getMessage())) {
				LOG.warning(sb.toString());
			} else {
				LOG.log(Level.WARNING, sb.append("\n  Motivo: ").append(ex.getMessage()).toString(), ex);
			}
			return false;
		} finally {
			RegistryErro.remove(chaveErro);
		}
	}

	private boolean faturar(ConnectViaServer conexao, NotaFiscal pendente) throws RetornoException {
		FaturamentoNotaFiscalDao faturamentoDao = new FaturamentoNotaFiscalDao(conexao);
		TratamentoNotaFiscal tratamento = new TratamentoNotaFiscal(conexao);

		NotaFiscal nf = faturamentoDao.getNotaFiscalByPreFatura(pendente);
		if (nf == null) {
			throw new RetornoException("Pré-fatura sem itens em V_EST_PED_VD_FATURAMENTO_AUTOMATICO.");
		}
		nf.setHashErro(pendente.getHashErro());
		// The view gives the movement's code only; existeNotaFiscal and every step below need the
		// whole movement (direction, type, destination/origin, messages).
		nf.setMovimentoOperacao(tratamento.getMovimentacao(nf.getMovimentoOperacao().getCdMovOp()));
		tratamento.validacaoMovimentacao(nf);
		if (nf.getMovimentoOperacao() == null) {
			throw new RetornoException("Movimentação da pré-fatura não encontrada ou inativa.");
		}

		int cdNf = faturamentoDao.existeNotaFiscal(nf);
		if (cdNf != 0) {
			LOG.info(String.format("Faturamento automático: pré-fatura [%s] da filial [%s] já tem a nota fiscal [%s]; ignorada.",
					nf.getNotaSaida().getCdPed(), nf.getCdFilial(), cdNf));
			return false;
		}

		preparar(conexao, tratamento, nf);
		EntradaNotaSRVServiceImpl.gravarNotaFiscal(conexao, nf);
		faturamentoDao.updateStatusPedido(nf);
		LOG.info(String.format("Faturamento automático: pré-fatura [%s] da filial [%s] faturada, nota fiscal [%s].",
				nf.getNotaSaida().getCdPed(), nf.getCdFilial(), nf.getCreditoNotaFiscal().getCdNf()));
		return true;
	}

	/**
	 * TratamentoNotaFiscal's preparation of the outgoing note, in the order its methods need: the
	 * parties are swapped (entry movements) before they are loaded, and loaded before anything
	 * reads them (taxes, regime, payment condition, UFs for CFOP and lots); the item totals are
	 * rounded (validaItem) before the taxes are computed on them; the checks that read the tax
	 * rule (tributação, its parameters, PMC, ICMS relief, CFOP, messages) and the adjustments of
	 * the computed tax (IPI, other expenses of a return) run after setImposto; the DIFAL
	 * observation is written after the movement's, so it wins on obs7/obs8; the order's lots are
	 * loaded before they are checked. The header totals follow the computed items (totalizar).
	 * validaRegraCreditoIcmsSt runs inside addNotaFiscal. The checks record their findings under
	 * the note's error key; addNotaFiscal then writes nothing.
	 */
	private void preparar(ConnectViaServer conexao, TratamentoNotaFiscal tratamento, NotaFiscal nf) throws RetornoException {
		tratamento.ajustaDestOrig(nf);
		tratamento.setPessoa(nf);
		tratamento.validacaoCondicaoPagamento(nf);
		tratamento.validaNotaExtra(nf);
		tratamento.validaPortadorFinanceiro(nf);
		// QT_EST_ANT of the view is the stock the quantity is checked against.
		tratamento.validaItem(nf, true);

		tratamento.setImposto(nf);
		if (isConsTribGrupo(conexao, nf.getCdFilial())) {
			// With the group rules setImposto leaves PIS/COFINS to the rule's parameters.
			for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
				tratamento.setValoresPisCofins(item);
			}
		}
		tratamento.calcularIPI(nf);
		if (isDevolucao(nf)) {
			tratamento.removerVlrOutrasDespesasDevolucao(nf);
		}
		totalizar(nf);
		tratamento.validaItemTributacao(nf);
		tratamento.validaItemTributacaoPisCofins(nf);
		tratamento.validaValorPMC(nf);
		tratamento.validaDesonerado(nf);
		tratamento.validaCFOP(nf);

		tratamento.setMensagemMovimentacao(nf);
		tratamento.validaInfoDifal(nf);
		tratamento.setMesagemTributacao(nf);

		tratamento.buscaLote(nf);
		tratamento.validaLotes(nf);
	}

	/**
	 * The note's totals from its items as computed (the view gives none): the sums that
	 * NotaFiscalDao.validarDadosNota checks the header against, and the note's value = ICMS ST +
	 * products + freight + other expenses + IPI + FECOP ST - discount (without the ICMS ST for
	 * movement type 66).
	 */
	private static void totalizar(NotaFiscal nf) {
		NotaFiscalItemTotal total = nf.getNotaFiscalItemTotal();
		Icms icms = new Icms();
		icms.setVlrBaseIcms(total.getVlrTotalBaseIcmsItem());
		icms.setVlrIcms(total.getVlrTotalIcmsItItem());
		icms.setVlrBaseIcmsSubs(total.getVlrTotalBaseSubsItem());
		icms.setVlrIcmsSubs(total.getVlrTotalIcmsSubsItem());
		nf.setIcms(icms);
		nf.setVlrTotProd(total.getVlrTotalItem());
		nf.setVlrDesc(total.getVlrTotalDescontoItem());
		nf.setVlrFrete(total.getVlrTotalFreteItItem());
		nf.setVlrOutros(total.getVlrTotalOutrasDespesasItem());
		nf.setVlrIpi(total.getVlrTotalIpiItem());
		nf.setVlrFecop(total.getVlrTotalFecop());
		nf.setVlrFecopSt(total.getVlrTotalFecopSt());
		nf.setVlrFecopStRet(total.getVlrTotalFecopStRet());
		BigDecimal vlrNf = total.getVlrTotalItem().add(total.getVlrTotalFreteItItem()).add(total.getVlrTotalOutrasDespesasItem())
				.add(total.getVlrTotalIpiItem()).add(total.getVlrTotalFecopSt()).subtract(total.getVlrTotalDescontoItem());
		if (nf.getMovimentoOperacao().getTpMov() != 66) {
			vlrNf = vlrNf.add(total.getVlrTotalIcmsSubsItem());
		}
		nf.getCreditoNotaFiscal().setVlrNf(vlrNf);
	}

	/** FLAG_CONS_TRIB_GRUPO "1" for the company or the branch, as setImposto reads it. */
	private static boolean isConsTribGrupo(ConnectViaServer conexao, int cdFilial) throws RetornoException {
		CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
		return cpa.getParamEmpresa(1, "FLAG_CONS_TRIB_GRUPO", "0").equals("1")
				|| cpa.getParamFilial(1, cdFilial, "FLAG_CONS_TRIB_GRUPO", "0").equals("1");
	}

	/** A return as addNotaFiscal writes it: linked to an incoming note, or item by item. */
	private static boolean isDevolucao(NotaFiscal nf) {
		return (nf.getCdNfToVinculo() == ECdNfToVinculo.EST_NF_ENT_NF_SAI && nf.getCdNfToVinculo().getValue() > 0)
				|| !nf.getItemVinculoNota().isEmpty();
	}
}
