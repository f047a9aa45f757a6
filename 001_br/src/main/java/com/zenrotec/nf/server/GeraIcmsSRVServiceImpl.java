package com.zenrotec.nf.server;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.gestao.nfe.write.TratamentoNotaFiscal;
import br.zenrotec.nfe.core.util.XmlParser;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.api.GeraIcmsSRVServiceClient;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.notasfiscais.DarDao;
import br.zenrotec.nfe.persistencia.notasfiscais.NotaFiscalDao;
import br.zenrotec.nfel.core.registries.RegistryErro;

import com.zenrotec.nf.server.icms.GerarImposto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jws.WebService;

/**
 * GeraIcmsSRVService: tax generation (GerarImposto) and the state tax guides (DAR) of incoming
 * and outgoing notes, published at /NF-server/services/GeraIcmsSRVService (WEB-INF/sun-jaxws.xml).
 * Each call runs through NotaSRVServiceImpl.executar: its own ConnectViaServer shared by the DAOs,
 * commit() when the operation returns, fecharConexao() (rolling back what was not committed) in
 * finally. Problems the tax engine records in RegistryErro stop the call with a RetornoException
 * whose message is the error list in XML (XmlParser.listToXml), and nothing is written but the
 * hold-back of an incoming note so refused.
 */
@WebService(serviceName = "GeraIcmsSRVService",
		portName = "GeraIcmsSRVServicePort",
		targetNamespace = "http://server.nf.zenrotec.com/",
		endpointInterface = "br.zenrotec.nfe.entidades.notasfiscais.api.GeraIcmsSRVServiceClient")
public class GeraIcmsSRVServiceImpl implements GeraIcmsSRVServiceClient {

	/** DARE mode of GerarImposto for incoming notes (any value above 0). */
	private static final int GERAR_DARE = 1;

	/**
	 * Error keys (NotaFiscal.hashErro) handed out to the notes of one call. Negative, so they never
	 * meet the (positive) keys of EntradaNotaSRVService in RegistryErro.
	 */
	private static final AtomicInteger CHAVE_ERRO = new AtomicInteger();

	private final NotaSRVServiceImpl execucao = new NotaSRVServiceImpl();

	/**
	 * The outgoing note of the company and branch waiting for its DIFAL guide
	 * (DarDao.getNotaFiscalSaidaPendenteDare): its taxes (TratamentoNotaFiscal.setImposto), then the
	 * guide with its items and the DIFAL/FECOP values written back to the note's items
	 * (DarDao.addDareSaida). Returns the note with its taxes, or null when no note waits.
	 */
	@Override
	public NotaFiscal geraImpostoNotaSaida(int cdEmpresa, int cdFilial) throws RetornoException {
		final int chaveErro = CHAVE_ERRO.decrementAndGet();
		try {
			return execucao.executar("Erro ao gerar imposto da nota fiscal de saída", conexao -> {
				DarDao darDao = new DarDao(conexao);
				NotaFiscal nf = darDao.getNotaFiscalSaidaPendenteDare(chaveErro, cdEmpresa, cdFilial);
				if (nf == null) {
					return null;
				}
				verificarErros(chaveErro);
				new TratamentoNotaFiscal(conexao).setImposto(nf);
				verificarErros(chaveErro);
				setDifalItens(nf);
				darDao.addDareSaida(nf);
				return nf;
			});
		} finally {
			RegistryErro.remove(chaveErro);
		}
	}

	/**
	 * The first incoming note of the company and branch waiting for tax generation
	 * (NotaFiscalDao.getNotaGeracaoImposto), loaded for DARE (getNotaFiscalEntrada), its taxes in
	 * DARE mode with the company's FLAG_TIPO_BASE_GERACAO_DARE (GerarImposto.getImposto), its DAR
	 * (addDare), and its pending row removed (deletePendenciaGerarDare), all in one transaction.
	 * Returns the note with its taxes, or null when none waits. A note refused for validation is
	 * held back (validarNotaEntrada).
	 */
	@Override
	public NotaFiscal geraImpostoNotaEntrada(int cdEmpresa, int cdFilial) throws RetornoException {
		final int chaveErro = CHAVE_ERRO.decrementAndGet();
		try {
			return execucao.executar("Erro ao gerar imposto da nota fiscal de entrada", conexao -> {
				NotaFiscalDao dao = new NotaFiscalDao(conexao);
				List<NotaCabecalho> pendentes = getNotasDaFilial(dao.getNotaGeracaoImposto(), cdEmpresa, cdFilial);
				if (pendentes.isEmpty()) {
					return null;
				}
				NotaCabecalho pendente = pendentes.get(0);
				NotaFiscal nf = dao.getNotaFiscalEntrada(chaveErro, pendente.getCdFilial(), pendente.getCdNf(), true);
				validarNotaEntrada(nf, pendente, chaveErro);
				nf.setHashErro(chaveErro);
				new GerarImposto(conexao).getImposto(nf, GERAR_DARE, pendente.getFlagTipoDadosDare());
				validarNotaEntrada(nf, pendente, chaveErro);
				dao.addDare(nf);
				dao.deletePendenciaGerarDare(nf);
				return nf;
			});
		} finally {
			RegistryErro.remove(chaveErro);
		}
	}

	/**
	 * The incoming notes of the company and branch waiting for tax generation
	 * (NotaFiscalDao.getNotaGeracaoImposto: entered in the last 90 days, no validation error).
	 */
	@Override
	public List<NotaCabecalho> getNotaEntrada(int cdEmpresa, int cdFilial) throws RetornoException {
		return execucao.executar("Erro ao buscar notas fiscais de entrada para geração de imposto",
				conexao -> getNotasDaFilial(new NotaFiscalDao(conexao).getNotaGeracaoImposto(), cdEmpresa, cdFilial));
	}

	/**
	 * Records the DAR of an incoming note whose taxes are already on its items
	 * (NotaFiscalDao.addDare): header, items, and the cost recalculation of the note.
	 */
	@Override
	public boolean salvarDare(NotaFiscal notaFiscal) throws RetornoException {
		if (notaFiscal == null) {
			throw new RetornoException("Nota fiscal não informada.");
		}
		return execucao.executar("Erro ao gravar DAR", conexao -> {
			new NotaFiscalDao(conexao).addDare(notaFiscal);
			return true;
		});
	}

	/** getNotaGeracaoImposto reads company 1 and every branch: keep those of the caller's. */
	static List<NotaCabecalho> getNotasDaFilial(List<NotaCabecalho> notas, int cdEmpresa, int cdFilial) {
		List<NotaCabecalho> daFilial = new ArrayList<>();
		for (NotaCabecalho nc : notas) {
			if (nc.getCdEmp() == cdEmpresa && nc.getCdFilial() == cdFilial) {
				daFilial.add(nc);
			}
		}
		return daFilial;
	}

	/**
	 * DarDao reads the DIFAL data (flag, destination and origin rates) from the item, while
	 * GerarImposto leaves them on the item's Imposto: copy them over.
	 */
	static void setDifalItens(NotaFiscal nf) {
		for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
			Imposto imposto = item.getImpostoItem();
			if (imposto != null) {
				item.setGerarDifal(imposto.isGerarDifal());
				item.setPercIcmsDestinoDifal(imposto.getPercIcmsDestinoDifal());
				item.setPercIcmsOrigemDifal(imposto.getPercIcmsOrigemDifal());
			}
		}
	}

	/**
	 * Refuses the pending incoming note when it was not found or errors were recorded for it, after
	 * holding it back (NotaFiscalDao.addErroValidacaoGerarDare) in a transaction of its own, which
	 * the refused call's rollback leaves in place: the next call serves the branch's next note.
	 */
	private void validarNotaEntrada(NotaFiscal nf, NotaCabecalho pendente, int chaveErro) throws RetornoException {
		if (nf == null || !RegistryErro.getErros(chaveErro).isEmpty()) {
			execucao.executar("Erro ao reter nota fiscal de entrada com erros de validação", conexao -> {
				new NotaFiscalDao(conexao).addErroValidacaoGerarDare(pendente);
				return null;
			});
		}
		verificarErros(chaveErro);
		if (nf == null) {
			throw new RetornoException(String.format("Nota fiscal (CONTROLE %s) de entrada não encontrada para filial %s", pendente.getCdNf(), pendente.getCdFilial()));
		}
	}

	private static void verificarErros(int chaveErro) throws RetornoException {
		List<Erro> erros = RegistryErro.getErros(chaveErro);
		if (!erros.isEmpty()) {
			throw new RetornoException(XmlParser.listToXml(erros));
		}
	}
}
