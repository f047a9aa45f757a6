package com.zenrotec.nf.server;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ConnectViaServer;
import br.zenrotec.nfe.entidades.AcessoSistema;
import br.zenrotec.nfe.entidades.CheckInLacreLista;
import br.zenrotec.nfe.entidades.Empresa;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.ParAplicacao;
import br.zenrotec.nfe.entidades.ParEmpresa;
import br.zenrotec.nfe.entidades.Ressuprimento;
import br.zenrotec.nfe.entidades.Usuario;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.ChaveNfe;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.PedidoRessuprimento;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.SerieNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.api.NotaSRVServiceClient;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.nfe.persistencia.notasfiscais.NotaFiscalDao;
import br.zenrotec.nfe.persistencia.read.EmpresaDao;
import br.zenrotec.nfe.persistencia.read.SerieNotaFiscalDao;
import br.zenrotec.nfe.persistencia.read.UsuarioDao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.WebServiceException;

/**
 * NotaSRVService: the check-in/check-out operations of the desk client, published at
 * /NF-server/services/NotaSRVService (WEB-INF/sun-jaxws.xml).
 * Each call runs on its own ConnectViaServer: the DAOs share its connection, commit() on success,
 * fecharConexao() (rolling back what was not committed) in finally. Errors reach the client as
 * RetornoException. Operations in the order of the interface, one method each.
 */
@WebService(serviceName = "NotaSRVService",
		portName = "NotaSRVServicePort",
		targetNamespace = "http://server.nf.zenrotec.com/",
		endpointInterface = "br.zenrotec.nfe.entidades.notasfiscais.api.NotaSRVServiceClient")
public class NotaSRVServiceImpl implements NotaSRVServiceClient {

	/** Company configuration keys (PRC_EMP_CONFIG) behind ParEmpresa; "1" turns a flag on. */
	static final String PAR_BLOQUEIA_EXIBICAO_VOLUME_CHECKIN_LACRE = "BLOQUEIA_EXIBICAO_VOLUME_CHECKIN_LACRE";
	static final String PAR_FLAG_NAO_ACEITA_CHECKIN_ENTRADA_COM_DIVERGENCIA = "FLAG_NAO_ACEITA_CHECKIN_ENTRADA_COM_DIVERGENCIA";
	static final String PAR_CHECAR_MINUTA_PRODUTO_CONTROLADO = "CHECAR_MINUTA_PRODUTO_CONTROLADO";

	/** The work of one service call on its connection. */
	interface Operacao<T> {
		T executar(ConnectViaServer conexao) throws RetornoException;
	}

	/**
	 * Runs op on a new ConnectViaServer, commits when it returns and closes the connection in any
	 * case. Unchecked errors are passed on as RetornoException with the given message.
	 */
	<T> T executar(String mensagemErro, Operacao<T> op) throws RetornoException {
		ConnectViaServer conexao = new ConnectViaServer();
		try {
			T resultado = op.executar(conexao);
			conexao.commit();
			return resultado;
		} catch (RuntimeException ex) {
			throw new RetornoException(mensagemErro + ".\nMotivo:" + ex.getMessage(), ex);
		} finally {
			conexao.fecharConexao();
		}
	}

	/** For the operations whose contract declares no RetornoException: the failure becomes a SOAP fault. */
	<T> T executarSemRetornoException(String mensagemErro, Operacao<T> op) {
		try {
			return executar(mensagemErro, op);
		} catch (RetornoException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
	}

	@Override
	public String upper(String val) {
		// Connection test of the desk client (ConexaoCheckInOut): no database.
		return val == null ? null : val.toUpperCase();
	}

	@Override
	public String getVersao() {
		return UtilVersion.getVersao();
	}

	@Override
	public Date getDataBanco() {
		return executarSemRetornoException("Erro ao obter a data do banco de dados", conexao -> new UtilDao(conexao).getDateDB());
	}

	@Override
	public Date getDataHoraBanco() {
		return executarSemRetornoException("Erro ao obter a data e hora do banco de dados", conexao -> new UtilDao(conexao).getDateDBTIME());
	}

	@Override
	public String getVersaoAplicativo() {
		// Server and desk client are built from one tree and carry the same application.version.
		return UtilVersion.getVersao();
	}

	@Override
	public Empresa getEmpresa(int id, int idEmp) throws RetornoException {
		// The desk client passes (cdEmp, cdFilial of the session) (App.java).
		return executar("Erro ao buscar empresa", conexao -> new EmpresaDao(conexao).getEmpresa(id, idEmp));
	}

	@Override
	public ParAplicacao getParAplicacao(Filial value) throws RetornoException {
		if (value == null) {
			throw new RetornoException("Filial não informada.");
		}
		// ParAplicacao holds no parameter yet: the client only keeps it in its registry.
		return new ParAplicacao();
	}

	@Override
	public ParEmpresa getParEmpresa(int cdEmpresa) throws RetornoException {
		return executar("Erro ao buscar parâmetros da empresa", conexao -> {
			CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
			ParEmpresa parEmpresa = new ParEmpresa();
			parEmpresa.setBloqueiaExibicaoVolumeCheckinLacre(cpa.existeParamEquals(cdEmpresa, PAR_BLOQUEIA_EXIBICAO_VOLUME_CHECKIN_LACRE, "1"));
			parEmpresa.setFlagNaoAceitaCheckinEntradaComDivergencia(cpa.existeParamEquals(cdEmpresa, PAR_FLAG_NAO_ACEITA_CHECKIN_ENTRADA_COM_DIVERGENCIA, "1"));
			parEmpresa.setChecarMinutaProdutoControlado(cpa.existeParamEquals(cdEmpresa, PAR_CHECAR_MINUTA_PRODUTO_CONTROLADO, "1"));
			return parEmpresa;
		});
	}

	@Override
	public AcessoSistema login(AcessoSistema acessoSistema, int cdFilial, String versao, boolean impostoMes) throws RetornoException {
		// The desk client sends (cdUsu, senha) in the (cdFilial, versao) slots (Util.executaLogon);
		// the Usuario inside acessoSistema carries the same code and password, and is what is checked.
		return executar("Erro ao efetuar login", conexao -> {
			if (acessoSistema == null || acessoSistema.getUsuario() == null) {
				throw new RetornoException("Usuário não informado.");
			}
			Usuario informado = acessoSistema.getUsuario();
			Usuario usuario = new UsuarioDao(conexao).getUsuario(informado.getCdUsu());
			if (usuario == null || usuario.getSenha() == null || !usuario.getSenha().equals(informado.getSenha())) {
				throw new RetornoException("Usuário ou senha inválidos.");
			}
			if (!usuario.isStatus()) {
				throw new RetornoException("Usuário inativo.");
			}
			usuario.setSenha(null);
			AcessoSistema acesso = new AcessoSistema();
			acesso.setUsuario(usuario);
			acesso.setIp(acessoSistema.getIp());
			acesso.setCdEmp(usuario.getCdEmp());
			acesso.setCdFilial(usuario.getCdFilial());
			return acesso;
		});
	}

	@Override
	public void logout(AcessoSistema acessoSistema) throws RetornoException {
		// The server keeps no session state, so there is nothing to release.
	}

	@Override
	public Filial getFilialUsuario(int cdUsuario) throws RetornoException {
		return executar("Erro ao buscar filial do usuário", conexao -> new EmpresaDao(conexao).getFilialUsuario(cdUsuario));
	}

	@Override
	public Pessoa getFornecedor(int cdFornecedor) throws RetornoException {
		// Null when the supplier does not exist.
		return executar("Erro ao buscar fornecedor", conexao -> {
			Pessoa fornecedor = new Pessoa(cdFornecedor);
			new UtilDao(conexao).setDestinatarioRemetenteFornecedor(fornecedor);
			return fornecedor.getRazaoSocial() == null ? null : fornecedor;
		});
	}

	@Override
	public List<DanfeProvisorioEtapa> getDanfeByFornecedor(int cdFornecedor, int cdEmpresa, boolean emailEnviado) throws RetornoException {
		throw new RetornoException("getDanfeByFornecedor não implementado");
	}

	@Override
	public List<CheckOutItem> getDadosXmlDanfe(DanfeProvisorioEtapa danfe) throws RetornoException {
		throw new RetornoException("getDadosXmlDanfe não implementado");
	}

	@Override
	public NotaFiscalPedido getDadosPedido(DanfeProvisorioEtapa danfe) throws RetornoException {
		throw new RetornoException("getDadosPedido não implementado");
	}

	@Override
	public List<CheckOutItem> getItensPedido(DanfeProvisorioEtapa danfe) throws RetornoException {
		throw new RetornoException("getItensPedido não implementado");
	}

	@Override
	public CheckOutItem getProdutoByCdProd(CheckOutItem checkOutItem) throws RetornoException {
		throw new RetornoException("getProdutoByCdProd não implementado");
	}

	@Override
	public CheckOutItem getProdutoByCdBarra(String codbarra) throws RetornoException {
		throw new RetornoException("getProdutoByCdBarra não implementado");
	}

	@Override
	public List<CheckOutItem> getProdCheckTemp(DanfeProvisorioEtapa danfe) throws RetornoException {
		throw new RetornoException("getProdCheckTemp não implementado");
	}

	@Override
	public boolean addCheckinTemp(DanfeProvisorioEtapa danfe) throws RetornoException {
		throw new RetornoException("addCheckinTemp não implementado");
	}

	@Override
	public List<MovimentoOperacao> getNaturezaOperacaoAll(int id) throws RetornoException {
		// id is the user code (FrmCheckInTransferencia.carregaMovimentacao).
		return executar("Erro ao buscar naturezas de movimentação", conexao -> new MovimentoOperacaoDao(conexao).getMovimentoOperacaoByUsuario(id));
	}

	@Override
	public MovimentoOperacao getNaturezaOperacaoByID(DanfeProvisorioEtapa danfe) throws RetornoException {
		throw new RetornoException("getNaturezaOperacaoByID não implementado");
	}

	@Override
	public boolean ValidarCheckInEntrada(DanfeProvisorioEtapa danfe) throws RetornoException {
		throw new RetornoException("ValidarCheckInEntrada não implementado");
	}

	@Override
	public boolean addProdutosCheckIn(List<CheckOutItem> modeloCheckIns) throws RetornoException {
		throw new RetornoException("addProdutosCheckIn não implementado");
	}

	@Override
	public boolean zerarCheckInItemTemp(DanfeProvisorioEtapa modeloDanfeProvisorios) throws RetornoException {
		throw new RetornoException("zerarCheckInItemTemp não implementado");
	}

	@Override
	public DanfeProvisorioEtapa getChaveNfe(String chave_acesso) throws RetornoException {
		throw new RetornoException("getChaveNfe não implementado");
	}

	@Override
	public boolean checkOutTodosProd(List<CheckOutItem> modeloCheckIns, DanfeProvisorioEtapa modeloDanfeProvisorios) throws RetornoException {
		throw new RetornoException("checkOutTodosProd não implementado");
	}

	@Override
	public List<PendenciaEntrada> getPendenciaEntrada(int cdEmpresa) throws RetornoException {
		throw new RetornoException("getPendenciaEntrada não implementado");
	}

	@Override
	public List<Filial> getFiliaisUsu(int cdUsu) throws RetornoException {
		return executar("Erro ao buscar filiais do usuário", conexao -> new EmpresaDao(conexao).getFiliaisUsuario(cdUsu));
	}

	@Override
	public List<SerieNotaFiscal> getSerieNotaFiscal() throws RetornoException {
		// Company 1, as in the other statements of the check-in path.
		return executar("Erro ao buscar séries de nota fiscal", conexao -> new SerieNotaFiscalDao(conexao).getSeries(1));
	}

	@Override
	public PendenciaEntrada getDadosNotaCheckInTransf(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("getDadosNotaCheckInTransf não implementado");
	}

	@Override
	public List<CheckOutItem> getNotaFiscalTrans(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("getNotaFiscalTrans não implementado");
	}

	@Override
	public List<CheckOutItem> getProdCheckTempTransf(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("getProdCheckTempTransf não implementado");
	}

	@Override
	public boolean addCheckinTransfTemp(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("addCheckinTransfTemp não implementado");
	}

	@Override
	public boolean zerarCheckInItemTransfTemp(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("zerarCheckInItemTransfTemp não implementado");
	}

	@Override
	public boolean checkInTransfTodosProd(List<CheckOutItem> checkOutItem, PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("checkInTransfTodosProd não implementado");
	}

	@Override
	public List<PendenciaEntrada> BuscaNotasRessuprimento(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("BuscaNotasRessuprimento não implementado");
	}

	@Override
	public boolean GravarNotaFiscalTransf(List<PendenciaEntrada> pendenciaEntrada, int InFinalizarPedido) throws RetornoException {
		throw new RetornoException("GravarNotaFiscalTransf não implementado");
	}

	@Override
	public boolean addProdutosCheckInTransf(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("addProdutosCheckInTransf não implementado");
	}

	@Override
	public List<PendenciaEntrada> getNotasRessuprimento(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("getNotasRessuprimento não implementado");
	}

	@Override
	public Filial getFilial(int id) throws RetornoException {
		return executar("Erro ao buscar filial", conexao -> {
			// NotaFiscalDao.getFilial fills only the name.
			Filial filial = new NotaFiscalDao(conexao).getFilial(id);
			filial.setCdFilial(id);
			return filial;
		});
	}

	@Override
	public List<CheckOutItem> getItensNotaFiscalSaida(DanfeProvisorioEtapa danfe) throws RetornoException {
		throw new RetornoException("getItensNotaFiscalSaida não implementado");
	}

	@Override
	public boolean GravarDanfeNaoEncontrada(ChaveNfe chaveNfeNaoEncontrada) throws RetornoException {
		throw new RetornoException("GravarDanfeNaoEncontrada não implementado");
	}

	@Override
	public boolean BuscaCodigoFilialByCnpj(String cpf) throws RetornoException {
		throw new RetornoException("BuscaCodigoFilialByCnpj não implementado");
	}

	@Override
	public void GravarConfirmacaoDanfeRecebimento(DanfeProvisorioEtapa modeloDanfeProvisorios) throws RetornoException {
		throw new RetornoException("GravarConfirmacaoDanfeRecebimento não implementado");
	}

	@Override
	public boolean ValidaPedidoVendas(CheckOutItem modeloCheckIns) throws RetornoException {
		throw new RetornoException("ValidaPedidoVendas não implementado");
	}

	@Override
	public boolean GravaItensCheckOut(List<CheckOutItem> modeloCheckIns) throws RetornoException {
		throw new RetornoException("GravaItensCheckOut não implementado");
	}

	@Override
	public List<CheckOutItem> getPreFaturasPendentes(int cdEmpresa) throws RetornoException {
		throw new RetornoException("getPreFaturasPendentes não implementado");
	}

	@Override
	public List<PendenciaEntrada> buscaNotaTransfMinuta(int idEmpresa, int cdFilial) throws RetornoException {
		throw new RetornoException("buscaNotaTransfMinuta não implementado");
	}

	@Override
	public Collection<Volume> buscaNotaTransfMinutaItens(PendenciaEntrada pendencia) throws RetornoException {
		throw new RetornoException("buscaNotaTransfMinutaItens não implementado");
	}

	@Override
	public List<CheckInLacreLista> buscaNotaTransfMinutaPendentes(int cdFilial) throws RetornoException {
		throw new RetornoException("buscaNotaTransfMinutaPendentes não implementado");
	}

	@Override
	public List<Ressuprimento> buscaNotaTransfMinutaPendentesRessuprimento(int idEmpresa, int cdFilial) throws RetornoException {
		throw new RetornoException("buscaNotaTransfMinutaPendentesRessuprimento não implementado");
	}

	@Override
	public int getItensNotaFiscalTransfLacre(int cdFilial, int cdEmpresa, int nrNotaFiscal, int cdSerie) throws RetornoException {
		throw new RetornoException("getItensNotaFiscalTransfLacre não implementado");
	}

	@Override
	public List<CheckOutItem> getProdCheckLacreTemp(Volume volume) throws RetornoException {
		throw new RetornoException("getProdCheckLacreTemp não implementado");
	}

	@Override
	public boolean addCheckinLacreTemp(Volume volume) throws RetornoException {
		throw new RetornoException("addCheckinLacreTemp não implementado");
	}

	@Override
	public boolean addCheckinItensVolumeTemp(Volume volume, CheckOutItem item) throws RetornoException {
		throw new RetornoException("addCheckinItensVolumeTemp não implementado");
	}

	@Override
	public boolean GravarNotaLacreTransf(List<PendenciaEntrada> pendenciaEntrada) throws RetornoException {
		throw new RetornoException("GravarNotaLacreTransf não implementado");
	}

	@Override
	public boolean addProdutosCheckInVolume(List<PendenciaEntrada> pendenciaEntrada) throws RetornoException {
		throw new RetornoException("addProdutosCheckInVolume não implementado");
	}

	@Override
	public PendenciaEntrada getProdutosChekInMinuta(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("getProdutosChekInMinuta não implementado");
	}

	@Override
	public boolean zerarCheckinItensVolumeTemp(Volume volume, CheckOutItem item) throws RetornoException {
		throw new RetornoException("zerarCheckinItensVolumeTemp não implementado");
	}

	@Override
	public PedidoRessuprimento getPedidoRessuprimento(Integer cdFilial, Integer cdEmpresa, Integer nrPedido) throws RetornoException {
		throw new RetornoException("getPedidoRessuprimento não implementado");
	}

	@Override
	public boolean isRessuprido(int cdFilial, int cdEmpresa, int idRessuprimento) throws RetornoException {
		throw new RetornoException("isRessuprido não implementado");
	}

	@Override
	public boolean realizarEntradaUnique(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("realizarEntradaUnique não implementado");
	}

	@Override
	public boolean gravarQtdeVolumeLacre(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("gravarQtdeVolumeLacre não implementado");
	}

	@Override
	public boolean isQtdeVolumeSalva(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("isQtdeVolumeSalva não implementado");
	}

	@Override
	public boolean cancelarRessuprimento(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		throw new RetornoException("cancelarRessuprimento não implementado");
	}

	@Override
	public boolean gravarNotaLacreTransfBloco(List<PendenciaEntrada> pendencias) throws RetornoException {
		throw new RetornoException("gravarNotaLacreTransfBloco não implementado");
	}

	@Override
	public boolean isBoqueioSemPedidoCompra(int cdFilial) throws RetornoException {
		throw new RetornoException("isBoqueioSemPedidoCompra não implementado");
	}

	@Override
	public String getUsuarioBoqueioBloqueioEntrada(int cdUsuario) throws RetornoException {
		throw new RetornoException("getUsuarioBoqueioBloqueioEntrada não implementado");
	}
}
