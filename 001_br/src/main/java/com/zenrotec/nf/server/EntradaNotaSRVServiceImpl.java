package com.zenrotec.nf.server;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.Log;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;
import br.zenrotec.nfe.entidades.notasfiscais.api.EntradaNotaSRVServiceClient;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;
import br.zenrotec.nfe.persistencia.notasfiscais.ContaPagarDao;
import br.zenrotec.nfe.persistencia.notasfiscais.NotaFiscalDao;
import br.zenrotec.nfe.persistencia.write.LogDao;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;

/**
 * EntradaNotaSRVService: writing of incoming and outgoing fiscal notes, their cancellation and
 * payables, published at /NF-server/services/EntradaNotaSRVService (WEB-INF/sun-jaxws.xml).
 * Each call runs through NotaSRVServiceImpl.executar: its own ConnectViaServer shared by the DAOs,
 * commit() when the operation returns, fecharConexao() (rolling back what was not committed) in
 * finally. The urlPath arguments are used by no DAO and are ignored.
 */
@WebService(serviceName = "EntradaNotaSRVService",
		portName = "EntradaNotaSRVServicePort",
		targetNamespace = "http://server.nf.zenrotec.com/",
		endpointInterface = "br.zenrotec.nfe.entidades.notasfiscais.api.EntradaNotaSRVServiceClient")
public class EntradaNotaSRVServiceImpl implements EntradaNotaSRVServiceClient {

	/**
	 * Error keys (NotaFiscal.hashErro) handed out to the notes of addNotaFiscal, one per call, and
	 * of the automatic invoicing (FaturamentoAutomatico), one per order.
	 */
	private static final AtomicInteger CHAVE_ERRO = new AtomicInteger();

	/** An NF-e access key: exactly 44 digits, not part of a longer run of digits. */
	private static final Pattern CHAVE_ACESSO = Pattern.compile("(?<![0-9])[0-9]{44}(?![0-9])");

	private final NotaSRVServiceImpl execucao = new NotaSRVServiceImpl();

	/**
	 * Records the note (NotaFiscalDao.addNotaFiscal: incoming when the operation's tpMovOpTransa is
	 * 0, outgoing otherwise) and returns it with its codes set. The note gets an error key of its
	 * own for this call. Nothing is committed unless the DAO recorded the note and left no error
	 * in RegistryErro; those errors are then thrown as a RetornoException whose message is the
	 * error list in XML (XmlParser.listToXml, root erroValidacaoJAXB). The key is cleared when the
	 * call ends.
	 */
	@Override
	public NotaFiscal addNotaFiscal(NotaFiscal notaFiscal, String urlPath) throws RetornoException {
		if (notaFiscal == null || notaFiscal.getMovimentoOperacao() == null) {
			throw new RetornoException("Nota fiscal ou movimentação não informada.");
		}
		final int chaveErro = novaChaveErro();
		notaFiscal.setHashErro(chaveErro);
		try {
			return execucao.executar("Erro ao gravar nota fiscal", conexao -> {
				gravarNotaFiscal(conexao, notaFiscal);
				return notaFiscal;
			});
		} finally {
			RegistryErro.remove(chaveErro);
		}
	}

	/** A new error key, unique in this server process. */
	static int novaChaveErro() {
		return CHAVE_ERRO.incrementAndGet();
	}

	/**
	 * Records the note on conexao (NotaFiscalDao.addNotaFiscal) without committing. Throws the
	 * errors recorded under the note's key (XmlParser.listToXml) when there are any or when the DAO
	 * did not record it; the caller's transaction is then rolled back.
	 */
	static void gravarNotaFiscal(IConexao conexao, NotaFiscal notaFiscal) throws RetornoException {
		boolean gravada = new NotaFiscalDao(conexao).addNotaFiscal(notaFiscal);
		List<Erro> erros = RegistryErro.getErros(notaFiscal.getHashErro());
		if (!gravada || !erros.isEmpty()) {
			throw new RetornoException(XmlParser.listToXml(erros));
		}
	}

	/**
	 * Cancels the note whose access key is in arquivo (a file name, path or the XML of the
	 * cancellation): the first run of exactly 44 digits, as in chNFe. Returns the note found
	 * (branch, and CD_NF in creditoNotaFiscal), or null when none.
	 */
	@Override
	public NotaFiscal cancelaNFE(String arquivo, String urlPath) throws RetornoException {
		final String chave = getChaveAcesso(arquivo);
		if (chave == null) {
			throw new RetornoException("Chave de acesso da NF-e não encontrada no arquivo informado.");
		}
		return execucao.executar("Erro ao cancelar nota fiscal", conexao -> new NotaFiscalDao(conexao).cancelaNotaFiscal(chave));
	}

	/** The first run of exactly 44 digits in arquivo, or null. */
	static String getChaveAcesso(String arquivo) {
		if (arquivo == null) {
			return null;
		}
		Matcher m = CHAVE_ACESSO.matcher(arquivo);
		return m.find() ? m.group() : null;
	}

	@Override
	public boolean addPagamento(Pagamento pgto) throws RetornoException {
		return execucao.executar("Erro ao gravar contas a pagar", conexao -> new ContaPagarDao(conexao).addPagamento(pgto));
	}

	@Override
	public void addLog(Log log) throws RetornoException {
		if (log == null) {
			throw new RetornoException("Log não informado.");
		}
		execucao.executar("Erro ao gravar log", conexao -> {
			new LogDao(conexao).addLog(log);
			return null;
		});
	}

	@Override
	public boolean isAtivo() {
		// Answers as long as the service is published; no database needed.
		return true;
	}

	/**
	 * The branch parameter (PRC_FILIAL_CONFIG); objeto, as text, when the key is not set.
	 */
	@Override
	public String getParamFilialByChave(int cdEmpresa, int cdFilial, String identificador, Object objeto) throws RetornoException {
		return execucao.executar("Erro ao buscar parâmetro da filial",
				conexao -> new CadastraParAplicacao(conexao).getParamFilial(cdEmpresa, cdFilial, identificador, objeto == null ? null : String.valueOf(objeto)));
	}

	/**
	 * The company parameter (PRC_EMP_CONFIG); objeto, as text, when the key is not set.
	 */
	@Override
	public String getParamEmpresaByChave(int cdEmpresa, String identificador, Object objeto) throws RetornoException {
		return execucao.executar("Erro ao buscar parâmetro da empresa",
				conexao -> new CadastraParAplicacao(conexao).getParamEmpresa(cdEmpresa, identificador, objeto == null ? null : String.valueOf(objeto)));
	}

	@Override
	public List<Log> getFilesReprocessar() throws RetornoException {
		return execucao.executar("Erro ao buscar logs a reprocessar", conexao -> new LogDao(conexao).getLogsPendentes());
	}

	@Override
	public boolean finalizarLogErro(int idLog) throws RetornoException {
		return execucao.executar("Erro ao finalizar log", conexao -> new LogDao(conexao).finalizarLog(idLog));
	}

}
