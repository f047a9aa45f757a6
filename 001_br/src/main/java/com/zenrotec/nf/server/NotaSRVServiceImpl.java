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
import br.zenrotec.nfe.entidades.notasfiscais.ConversaoEmbalagemItem;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.PedidoRessuprimento;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.SerieNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.api.NotaSRVServiceClient;
import br.zenrotec.nfe.entidades.write.Faturamento;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;
import br.zenrotec.nfe.persistencia.notasfiscais.DanfeProvisorioDao;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.nfe.persistencia.notasfiscais.NotaFiscalDao;
import br.zenrotec.nfe.persistencia.notasfiscais.PedidoDao;
import br.zenrotec.nfe.persistencia.notasfiscais.PendenciaEntradaDao;
import br.zenrotec.nfe.persistencia.read.EmpresaDao;
import br.zenrotec.nfe.persistencia.read.SerieNotaFiscalDao;
import br.zenrotec.nfe.persistencia.read.UsuarioDao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import br.zenrotec.nfel.core.registries.RegistryErro;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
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
		return executar("Erro ao buscar danfes provisórios do fornecedor", conexao -> new DanfeProvisorioDao(conexao).getDanfeByFornecedor(cdFornecedor, cdEmpresa, emailEnviado));
	}

	@Override
	public List<CheckOutItem> getDadosXmlDanfe(DanfeProvisorioEtapa danfe) throws RetornoException {
		// The items to count, one per product (cdCtr = the DANFE's CD_CTR); the counts so far come
		// from getProdCheckTemp. The DANFE is read as the note-writing path reads it
		// (NotaFiscalDao.getNotaFiscal), which records its problems in RegistryErro under
		// danfe.hashCode() (cdCtr/cdEmp/cdFilial/cdForn). That key is cleared before the read, so that
		// errors left by an earlier read of the same DANFE neither skip a step nor show up here, and
		// after it. When no note comes back, its errors are the answer; the errors of a note that
		// did come back (taxation, CFOP, packaging) concern writing the note, not counting its goods,
		// and are raised again when the note is written. Nothing is written here: the user 1 and
		// application "automatico" the read sets on the note go nowhere.
		final int chaveErro = danfe.hashCode();
		RegistryErro.remove(chaveErro);
		try {
			return executar("Erro ao capturar dados do xml danfe provisório", conexao -> {
				NotaFiscal nf = new NotaFiscalDao(conexao).getNotaFiscal(danfe);
				if (nf == null) {
					throw new RetornoException(mensagemErros(RegistryErro.getErros(chaveErro)));
				}
				return itensCheckIn(nf);
			});
		} finally {
			RegistryErro.remove(chaveErro);
		}
	}

	/** The messages of the errors, one a line. */
	static String mensagemErros(List<Erro> erros) {
		StringBuilder sb = new StringBuilder();
		for (Erro erro : erros) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(erro.getMensagem());
		}
		return sb.toString();
	}

	/**
	 * The note's items as items to count, ordered by description: the quantity the XML states
	 * (the sum of the item's lines, before packaging conversion), the XML's packaging (apresEmbCp)
	 * and the product's (apresQtCp), the barcode ("" when none), cdCtr = the DANFE's CD_CTR.
	 */
	static List<CheckOutItem> itensCheckIn(NotaFiscal nf) {
		List<CheckOutItem> itens = new ArrayList<>();
		for (NotaFiscalItem nfi : nf.getNotaFiscalItens()) {
			BigDecimal qtXml = BigDecimal.ZERO;
			for (ConversaoEmbalagemItem cei : nfi.getConversaoEmb()) {
				qtXml = qtXml.add(cei.getQtItem());
			}
			CheckOutItem item = new CheckOutItem();
			item.setCdEmp(nfi.getCdEmp());
			item.setCdFilial(nfi.getCdFilial());
			item.setCdCtr((int) nf.getCdCtrDanfeProvisorio());
			item.setCdProd(nfi.getCdProd());
			item.setDsProd(nfi.getDsProd());
			item.setQtProd(qtXml.intValue());
			item.setCdBarra(nfi.getEan() == null ? "" : nfi.getEan());
			item.setApresEmbCp(nfi.getApresEmbCp().floatValue());
			item.setApresQtCp(nfi.getApresQtCp().floatValue());
			itens.add(item);
		}
		itens.sort(Comparator.comparing(CheckOutItem::getDsProd, Comparator.nullsFirst(Comparator.naturalOrder())));
		return itens;
	}

	@Override
	public NotaFiscalPedido getDadosPedido(DanfeProvisorioEtapa danfe) throws RetornoException {
		// Null when the DANFE has no purchase order.
		return executar("Erro ao buscar pedido do danfe provisório", conexao -> buscarPedidoDanfe(conexao, danfe));
	}

	/**
	 * The DANFE's purchase order, found as the note-writing path finds it (NotaFiscalDao,
	 * addEntradaNotaFiscal): the one the XML names (danfe.cdPedido), replaced by that of its
	 * pre-entry, and when there is none yet, the supplier's (or a linked supplier's) order with the
	 * supplier's order number (danfe.cdPedForn). Null when none is found.
	 */
	private static NotaFiscalPedido buscarPedidoDanfe(ConnectViaServer conexao, DanfeProvisorioEtapa danfe) throws RetornoException {
		NotaFiscal nf = new NotaFiscal();
		nf.setCdEmp(danfe.getCdEmp());
		nf.setCdFilial(danfe.getCdFilial());
		nf.setCdCtrDanfeProvisorio(danfe.getCdCtr());
		nf.setEmitente(new Pessoa(danfe.getCdForn()));
		nf.setNrPedForn(danfe.getCdPedForn());
		nf.setPedido(new NotaFiscalPedido(danfe.getCdPedido()));
		UtilDao ud = new UtilDao(conexao);
		ud.getPreEntrada(nf);
		if (nf.getPedido().getCdPed() == 0) {
			ud.getPedidoByCdPedForn(nf);
		}
		NotaFiscalPedido pedido = nf.getPedido();
		if (pedido.getCdPed() == 0) {
			return null;
		}
		pedido.setCdEmp(danfe.getCdEmp());
		pedido.setCdFilial(danfe.getCdFilial());
		return pedido;
	}

	@Override
	public List<CheckOutItem> getItensPedido(DanfeProvisorioEtapa danfe) throws RetornoException {
		// The items of the DANFE's purchase order (getDadosPedido); empty when it has none.
		return executar("Erro ao buscar itens do pedido do danfe provisório", conexao -> {
			NotaFiscalPedido pedido = buscarPedidoDanfe(conexao, danfe);
			return pedido == null ? new ArrayList<CheckOutItem>() : new PedidoDao(conexao).getItensPedido(pedido);
		});
	}

	@Override
	public CheckOutItem getProdutoByCdProd(CheckOutItem checkOutItem) throws RetornoException {
		// The screen shows getDsProd() of the answer right away, so an unknown code is an error here.
		return executar("Erro ao buscar produto", conexao -> {
			CheckOutItem produto = new NotaFiscalDao(conexao).getProdutoByCdProd(checkOutItem);
			if (produto == null) {
				throw new RetornoException("Produto " + checkOutItem.getCdProd() + " não encontrado!");
			}
			return produto;
		});
	}

	@Override
	public CheckOutItem getProdutoByCdBarra(String codbarra) throws RetornoException {
		// Null when the barcode is unknown: the screen then says "Produto não encontrado!".
		return executar("Erro ao buscar produto pelo código de barras", conexao -> new NotaFiscalDao(conexao).getProdutoByCdBarra(codbarra));
	}

	@Override
	public List<CheckOutItem> getProdCheckTemp(DanfeProvisorioEtapa danfe) throws RetornoException {
		return executar("Erro ao buscar itens já checados", conexao -> new NotaFiscalDao(conexao).getProdCheckTemp(danfe));
	}

	@Override
	public boolean addCheckinTemp(DanfeProvisorioEtapa danfe) throws RetornoException {
		// danfe.checkOutItem carries the product's running total, so its temporary row is replaced,
		// not added to.
		return executar("Erro ao adicionar checagem do produto", conexao -> {
			NotaFiscalDao dao = new NotaFiscalDao(conexao);
			dao.DeleteCheckinTemp(danfe);
			return dao.addCheckinTemp(danfe).getSucesso();
		});
	}

	@Override
	public List<MovimentoOperacao> getNaturezaOperacaoAll(int id) throws RetornoException {
		// id is the user code (FrmCheckInTransferencia.carregaMovimentacao).
		return executar("Erro ao buscar naturezas de movimentação", conexao -> new MovimentoOperacaoDao(conexao).getMovimentoOperacaoByUsuario(id));
	}

	@Override
	public MovimentoOperacao getNaturezaOperacaoByID(DanfeProvisorioEtapa danfe) throws RetornoException {
		// The DANFE's active movement operation (danfe.cdMovOp); null when there is none.
		return executar("Erro ao buscar natureza de movimentação", conexao -> new MovimentoOperacaoDao(conexao).getMovimentoOperacaoByMovimentacao(danfe.getCdMovOp(), false));
	}

	@Override
	public boolean ValidarCheckInEntrada(DanfeProvisorioEtapa danfe) throws RetornoException {
		// True once the DANFE's receipt was confirmed (GravarConfirmacaoDanfeRecebimento): its counts
		// are then final and no longer to be zeroed.
		return executar("Erro ao validar checkin do danfe provisório", conexao -> new DanfeProvisorioDao(conexao).existeCheckinEntrada(danfe));
	}

	@Override
	public boolean addProdutosCheckIn(List<CheckOutItem> modeloCheckIns) throws RetornoException {
		// Final counts (checkIn) of the items of getDadosXmlDanfe (cdEmp, cdFilial, cdCtr of the
		// DANFE), each product's row replaced, all in one transaction.
		return executar("Erro ao gravar produtos do checkin", conexao -> {
			DanfeProvisorioDao dao = new DanfeProvisorioDao(conexao);
			boolean sucesso = true;
			for (CheckOutItem item : modeloCheckIns) {
				dao.DeleteProdutoCheckIn(item);
				sucesso &= dao.addProdutoCheckIn(item).getSucesso();
			}
			return sucesso;
		});
	}

	@Override
	public boolean zerarCheckInItemTemp(DanfeProvisorioEtapa modeloDanfeProvisorios) throws RetornoException {
		// Clears the count of the product in modeloDanfeProvisorios.checkOutItem.
		return executar("Erro ao zerar checkIn do item", conexao -> new NotaFiscalDao(conexao).DeleteCheckinTemp(modeloDanfeProvisorios).getSucesso());
	}

	@Override
	public DanfeProvisorioEtapa getChaveNfe(String chave_acesso) throws RetornoException {
		// The provisional DANFE with this access key; null when there is none.
		return executar("Erro ao buscar danfe provisório pela chave", conexao -> new DanfeProvisorioDao(conexao).getDanfeByChave(chave_acesso));
	}

	@Override
	public boolean checkOutTodosProd(List<CheckOutItem> modeloCheckIns, DanfeProvisorioEtapa modeloDanfeProvisorios) throws RetornoException {
		// Every item counted complete: its temporary row is replaced by its full quantity.
		return executar("Erro ao realizar checkIn de todos os produtos", conexao -> {
			NotaFiscalDao dao = new NotaFiscalDao(conexao);
			boolean sucesso = true;
			for (CheckOutItem item : modeloCheckIns) {
				item.setCheckIn(item.getQtProd());
				modeloDanfeProvisorios.setCheckOutItem(item);
				dao.DeleteCheckinTemp(modeloDanfeProvisorios);
				sucesso &= dao.addCheckinTemp(modeloDanfeProvisorios).getSucesso();
			}
			return sucesso;
		});
	}

	@Override
	public List<PendenciaEntrada> getPendenciaEntrada(int cdEmpresa) throws RetornoException {
		// The desk client passes the branch of the session (the destination of the documents).
		return executar("Erro ao buscar pendências de entrada", conexao -> new PendenciaEntradaDao(conexao).getPendenciaEntrada(cdEmpresa));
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
		return executar("Erro ao buscar dados da nota fiscal", conexao -> {
			PendenciaEntrada dados = new PendenciaEntradaDao(conexao).getDadosNotaCheckInTransf(pendenciaEntrada);
			// The screen reads the answer without a null check.
			if (dados == null) {
				throw new RetornoException("Nota fiscal de transferência não encontrada.");
			}
			return dados;
		});
	}

	@Override
	public List<CheckOutItem> getNotaFiscalTrans(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		// Items of the note (tpDoc 0), of the resupply (1) or of the resupply behind a WMS order (2).
		return executar("Erro ao buscar itens da nota fiscal de transferência", conexao -> new NotaFiscalDao(conexao).getItensNotaFiscalTransf(pendenciaEntrada));
	}

	@Override
	public List<CheckOutItem> getProdCheckTempTransf(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		return executar("Erro ao buscar itens já checados", conexao -> new NotaFiscalDao(conexao).getProdCheckTempTransf(pendenciaEntrada));
	}

	@Override
	public boolean addCheckinTransfTemp(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		// The screen sends the product's running total, so its temporary row is replaced, not added to.
		return executar("Erro ao adicionar checagem do produto", conexao -> {
			NotaFiscalDao dao = new NotaFiscalDao(conexao);
			dao.DeleteCheckinTransfTemp(pendenciaEntrada);
			return dao.addCheckinTransfTemp(pendenciaEntrada).getSucesso();
		});
	}

	@Override
	public boolean zerarCheckInItemTransfTemp(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		return executar("Erro ao zerar checkIn do item", conexao -> new NotaFiscalDao(conexao).DeleteCheckinTransfTemp(pendenciaEntrada).getSucesso());
	}

	@Override
	public boolean checkInTransfTodosProd(List<CheckOutItem> checkOutItem, PendenciaEntrada pendenciaEntrada) throws RetornoException {
		// Every item counted complete: its temporary row is replaced by its full quantity.
		return executar("Erro ao realizar checkIn de todos os produtos", conexao -> {
			NotaFiscalDao dao = new NotaFiscalDao(conexao);
			boolean sucesso = true;
			for (CheckOutItem item : checkOutItem) {
				item.setCheckIn(item.getQtProd());
				pendenciaEntrada.setCheckOutItem(item);
				dao.DeleteCheckinTransfTemp(pendenciaEntrada);
				sucesso &= dao.addCheckinTransfTemp(pendenciaEntrada).getSucesso();
			}
			return sucesso;
		});
	}

	@Override
	public List<PendenciaEntrada> BuscaNotasRessuprimento(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		// pendenciaEntrada.nrDoc carries the resupply's CD_CTR.
		return executar("Erro ao buscar notas do ressuprimento", conexao -> new PendenciaEntradaDao(conexao).BuscaNotasRessuprimento(pendenciaEntrada));
	}

	@Override
	public boolean GravarNotaFiscalTransf(List<PendenciaEntrada> pendenciaEntrada, int InFinalizarPedido) throws RetornoException {
		// One check-in per note (pe.cdCtr = CD_NF of the outgoing note), all in one transaction.
		// A transfer note (tpDoc 0) brings its counted items along: the screen sends them here and
		// never calls addProdutosCheckInTransf for it.
		return executar("Erro ao gravar checkin da nota fiscal de transferência", conexao -> {
			NotaFiscalDao dao = new NotaFiscalDao(conexao);
			boolean sucesso = true;
			for (PendenciaEntrada pe : pendenciaEntrada) {
				if (dao.ValidaNotaFiscalTransf(pe)) {
					throw new RetornoException(String.format("CheckIn da nota fiscal %d da filial %d já realizado.", pe.getCdCtr(), pe.getCdFilialOrg()));
				}
				sucesso &= dao.GravarNotaFiscalTransf(pe).getSucesso();
				if (pe.getTpDoc() == 0 && pe.getCheckOutItens() != null) {
					sucesso &= gravarItensCheckInTransf(new PendenciaEntradaDao(conexao), pe);
				}
			}
			return sucesso;
		});
	}

	@Override
	public boolean addProdutosCheckInTransf(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		return executar("Erro ao gravar produtos do checkin", conexao -> gravarItensCheckInTransf(new PendenciaEntradaDao(conexao), pendenciaEntrada));
	}

	/**
	 * Final counts of pe.checkOutItens (tpDoc 0: per note, otherwise per resupply), each product's
	 * row replaced. Items from getNotaFiscalTrans carry cdCtr but no branch: they get pe's origin.
	 */
	private static boolean gravarItensCheckInTransf(PendenciaEntradaDao dao, PendenciaEntrada pe) throws RetornoException {
		boolean sucesso = true;
		for (CheckOutItem item : pe.getCheckOutItens()) {
			if (item.getCdFilial() == 0) {
				item.setCdFilial(pe.getCdFilialOrg());
			}
			if (item.getCdCtr() == 0) {
				item.setCdCtr(pe.getCdCtr());
			}
			dao.DeleteProdutosCheckIn(item, pe.getTpDoc());
			sucesso &= dao.addProdutosCheckInTransf(item, pe.getTpDoc());
		}
		return sucesso;
	}

	@Override
	public List<PendenciaEntrada> getNotasRessuprimento(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		// The notes of the resupply pe.cdCtr; each answer carries the note's CD_NF in cdCtr.
		return executar("Erro ao buscar notas do ressuprimento", conexao -> new NotaFiscalDao(conexao).getNotasRessuprimento(pendenciaEntrada));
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
		// The items of the pre-invoice (sales order danfe.cdPedido of danfe.cdFilial) to check out,
		// with the quantity checked so far (GravaItensCheckOut).
		return executar("Erro ao buscar itens da pré-fatura", conexao -> new PendenciaEntradaDao(conexao).getItensPedidoVenda(danfe.getCdFilial(), danfe.getCdPedido()));
	}

	@Override
	public boolean GravarDanfeNaoEncontrada(ChaveNfe chaveNfeNaoEncontrada) throws RetornoException {
		// Only a key whose check digit holds has its parts (ChaveNfe(String)); any other is refused.
		if (chaveNfeNaoEncontrada == null || !chaveNfeNaoEncontrada.isValida()) {
			throw new RetornoException("Chave de acesso inválida.");
		}
		return executar("Erro ao gravar danfe não encontrada", conexao -> new DanfeProvisorioDao(conexao).addDanfeNaoEncontrada(chaveNfeNaoEncontrada).getSucesso());
	}

	@Override
	public boolean BuscaCodigoFilialByCnpj(String cpf) throws RetornoException {
		// True when the CNPJ is one of the company's branches.
		return executar("Erro ao buscar filial pelo CNPJ", conexao -> new NotaFiscalDao(conexao).existeFilialByCnpj(cpf));
	}

	@Override
	public void GravarConfirmacaoDanfeRecebimento(DanfeProvisorioEtapa modeloDanfeProvisorios) throws RetornoException {
		// Once per DANFE: user (cdUsu), divergence (diferenca) and movement operation (cdMovOp).
		executar("Erro ao gravar confirmação de recebimento do danfe provisório", conexao -> {
			DanfeProvisorioDao dao = new DanfeProvisorioDao(conexao);
			if (dao.existeCheckinEntrada(modeloDanfeProvisorios)) {
				throw new RetornoException(String.format("Recebimento do danfe provisório %d já confirmado.", modeloDanfeProvisorios.getCdCtr()));
			}
			return dao.addCheckinEntrada(modeloDanfeProvisorios).getSucesso();
		});
	}

	@Override
	public boolean ValidaPedidoVendas(CheckOutItem modeloCheckIns) throws RetornoException {
		// True when the sales order (cdFilial, cdCtr = CD_PED) is still open for check-out.
		return executar("Erro ao validar pedido de venda", conexao -> new PendenciaEntradaDao(conexao).isPedidoVendaPendente(modeloCheckIns));
	}

	@Override
	public boolean GravaItensCheckOut(List<CheckOutItem> modeloCheckIns) throws RetornoException {
		// Sales-order check-out: each item's counted quantity replaces the stored one
		// (EST_PED_VD_CONF_CPL, CD_PED = item.cdCtr).
		return executar("Erro ao gravar itens do check-out", conexao -> {
			PendenciaEntradaDao dao = new PendenciaEntradaDao(conexao);
			boolean sucesso = true;
			for (CheckOutItem item : modeloCheckIns) {
				dao.DeleteProdutosCheckOut(item);
				sucesso &= dao.addProdutosCheckOut(item);
			}
			return sucesso;
		});
	}

	@Override
	public List<CheckOutItem> getPreFaturasPendentes(int cdEmpresa) throws RetornoException {
		return executar("Erro ao buscar pré-faturas pendentes", conexao -> new PendenciaEntradaDao(conexao).getPreFaturasPendentes(cdEmpresa));
	}

	@Override
	public List<PendenciaEntrada> buscaNotaTransfMinuta(int idEmpresa, int cdFilial) throws RetornoException {
		// The client and the DAO pass the minuta in the first slot (named idEmpresa here).
		return executar("Erro ao buscar dados da minuta", conexao -> new PendenciaEntradaDao(conexao).buscaNotaTransfMinuta(idEmpresa, cdFilial));
	}

	@Override
	public Collection<Volume> buscaNotaTransfMinutaItens(PendenciaEntrada pendencia) throws RetornoException {
		// Volumes of the resupply pendencia.cdCtr (origin cdFilialOrg), each with its items.
		return executar("Erro ao buscar itens dos volumes da minuta", conexao -> new PendenciaEntradaDao(conexao).getItensCrossDockin(pendencia));
	}

	@Override
	public List<CheckInLacreLista> buscaNotaTransfMinutaPendentes(int cdFilial) throws RetornoException {
		return executar("Erro ao buscar minutas pendentes", conexao -> new PendenciaEntradaDao(conexao).buscaNotaTransfMinutaPendentes(cdFilial));
	}

	@Override
	public List<Ressuprimento> buscaNotaTransfMinutaPendentesRessuprimento(int idEmpresa, int cdFilial) throws RetornoException {
		// The client sends (filial, minuta) in the (idEmpresa, cdFilial) slots, the DAO's order.
		return executar("Erro ao buscar ressuprimentos da minuta", conexao -> new PendenciaEntradaDao(conexao).buscaNotaTransfMinutaPendentesRessuprimento(idEmpresa, cdFilial));
	}

	@Override
	public int getItensNotaFiscalTransfLacre(int cdFilial, int cdEmpresa, int nrNotaFiscal, int cdSerie) throws RetornoException {
		// No caller; the DAO reads the four slots as (filial, seal code, volume number, product).
		return executar("Erro ao buscar quantidade checada do item", conexao -> new NotaFiscalDao(conexao).getItensNotaFiscalTransfLacre(cdFilial, cdEmpresa, nrNotaFiscal, cdSerie));
	}

	@Override
	public List<CheckOutItem> getProdCheckLacreTemp(Volume volume) throws RetornoException {
		// The volume's items with the quantities counted so far (FrmCheckInItensVolume on open).
		return executar("Erro ao buscar itens checados do volume", conexao -> new NotaFiscalDao(conexao).getProdCheckLacreTemp(volume));
	}

	@Override
	public boolean addCheckinLacreTemp(Volume volume) throws RetornoException {
		// A volume scanned again keeps its one row.
		return executar("Erro ao adicionar checkin do volume", conexao -> {
			PendenciaEntradaDao dao = new PendenciaEntradaDao(conexao);
			return dao.confereCheckInTempVolume(volume) || dao.addCheckInTempVolume(volume);
		});
	}

	@Override
	public boolean addCheckinItensVolumeTemp(Volume volume, CheckOutItem item) throws RetornoException {
		// The client sends the running total of the product: it replaces the stored count.
		// (upsertCheckinItensVolumeTemp's MERGE with untyped parameters does not run on H2.)
		return executar("Erro ao adicionar checkin do item do volume", conexao -> {
			NotaFiscalDao dao = new NotaFiscalDao(conexao);
			dao.DeleteCheckinItensVolumeTemp(volume, item);
			return dao.addCheckinItensVolumeTemp(volume, item).getSucesso();
		});
	}

	@Override
	public boolean GravarNotaLacreTransf(List<PendenciaEntrada> pendenciaEntrada) throws RetornoException {
		return executar("Erro ao gravar checkin dos volumes", conexao -> {
			NotaFiscalDao dao = new NotaFiscalDao(conexao);
			boolean sucesso = true;
			for (PendenciaEntrada pe : pendenciaEntrada) {
				sucesso &= gravarVolumesLacre(dao, pe);
			}
			return sucesso;
		});
	}

	@Override
	public boolean addProdutosCheckInVolume(List<PendenciaEntrada> pendenciaEntrada) throws RetornoException {
		// The counted items of each volume replace what was saved for them.
		return executar("Erro ao gravar checkin dos itens do volume", conexao -> {
			PendenciaEntradaDao dao = new PendenciaEntradaDao(conexao);
			boolean sucesso = true;
			for (PendenciaEntrada pe : pendenciaEntrada) {
				if (pe.getVolumes() == null) {
					continue;
				}
				for (Volume v : pe.getVolumes()) {
					completarVolume(v, pe);
					if (v.getCheckOutItens() == null) {
						continue;
					}
					for (CheckOutItem item : v.getCheckOutItens()) {
						// The minuta's items carry no resupply: it is the volume's.
						if (item.getCdCtr() == 0) {
							item.setCdCtr(v.getCdCtr());
						}
						dao.DeleteProdutosCheckInVolume(v, item);
						sucesso &= dao.addProdutosCheckInVolume(v, item);
					}
				}
			}
			return sucesso;
		});
	}

	@Override
	public PendenciaEntrada getProdutosChekInMinuta(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		// The screen takes filial and resupply from the first item, so an empty list is an error.
		return executar("Erro ao buscar produtos da minuta", conexao -> {
			List<CheckOutItem> itens = new PendenciaEntradaDao(conexao).getProdutosChekInMinuta(pendenciaEntrada);
			if (itens.isEmpty()) {
				throw new RetornoException(String.format("Nenhum produto encontrado nos volumes do ressuprimento %d.", pendenciaEntrada.getCdCtr()));
			}
			pendenciaEntrada.setCheckOutItens(itens);
			return pendenciaEntrada;
		});
	}

	@Override
	public boolean zerarCheckinItensVolumeTemp(Volume volume, CheckOutItem item) throws RetornoException {
		return executar("Erro ao zerar checkin do item do volume", conexao -> new NotaFiscalDao(conexao).DeleteCheckinItensVolumeTemp(volume, item).getSucesso());
	}

	@Override
	public PedidoRessuprimento getPedidoRessuprimento(Integer cdFilial, Integer cdEmpresa, Integer nrPedido) throws RetornoException {
		// The order of the sending branch cdFilial with its items; null when it does not exist.
		if (cdFilial == null || nrPedido == null) {
			throw new RetornoException("Filial e pedido de ressuprimento devem ser informados.");
		}
		return executar("Erro ao buscar pedido de ressuprimento", conexao -> new PendenciaEntradaDao(conexao).getPedidoRessuprimento(cdFilial, nrPedido));
	}

	@Override
	public boolean isRessuprido(int cdFilial, int cdEmpresa, int idRessuprimento) throws RetornoException {
		// Resupplied: a sales order (pre-invoice) was already made from the resupply
		// (EST_PROD_TRANSF_PED_VD), UtilDao.existePreFatura.
		return executar("Erro ao verificar ressuprimento", conexao -> {
			Faturamento faturamento = new Faturamento();
			faturamento.setCdEmp(cdEmpresa);
			faturamento.setCdFilial(cdFilial);
			faturamento.setCdRessuprimento(idRessuprimento);
			return new UtilDao(conexao).existePreFatura(faturamento);
		});
	}

	@Override
	public boolean realizarEntradaUnique(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		// Check-out of a resupply order, in one transaction: the counted quantities (QT_AT) and user,
		// the conference phase, the conference and the release (STS_TRANSF 3). Only an order that
		// is neither released (3) nor cancelled (4) is taken.
		if (pendenciaEntrada == null || pendenciaEntrada.getCheckOutItens() == null) {
			throw new RetornoException("Itens do pedido de ressuprimento não informados.");
		}
		return executar("Erro ao realizar o check-out do ressuprimento", conexao -> {
			PendenciaEntradaDao dao = new PendenciaEntradaDao(conexao);
			PedidoRessuprimento pedido = dao.getPedidoRessuprimento(pendenciaEntrada.getCdFilialOrg(), pendenciaEntrada.getCdCtr());
			if (pedido == null) {
				throw new RetornoException("Pedido de ressuprimento " + pendenciaEntrada.getCdCtr() + " não encontrado.");
			}
			if (pedido.getStsTransf() == 3) {
				throw new RetornoException("O pedido de ressuprimento " + pendenciaEntrada.getCdCtr() + " já foi liberado.");
			}
			if (pedido.getStsTransf() == 4) {
				throw new RetornoException("O pedido de ressuprimento " + pendenciaEntrada.getCdCtr() + " está cancelado.");
			}
			dao.alterarPedidoRessuprimento(pendenciaEntrada);
			// cadastrarFases stores the phase key in pendenciaEntrada for cadastrarRessuprimento.
			dao.cadastrarFases(pendenciaEntrada);
			dao.cadastrarRessuprimento(pendenciaEntrada);
			dao.liberarPedido(pendenciaEntrada);
			return true;
		});
	}

	@Override
	public boolean gravarQtdeVolumeLacre(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		// The volume count of the resupply order (QTDE_VOLUMES) and one seal row per volume.
		if (pendenciaEntrada == null || pendenciaEntrada.getQuantidadeTotalVolume() == null || pendenciaEntrada.getQuantidadeTotalVolume() <= 0) {
			throw new RetornoException("Quantidade de volumes não informada.");
		}
		return executar("Erro ao gravar volumes e lacres do ressuprimento", conexao -> {
			PendenciaEntradaDao dao = new PendenciaEntradaDao(conexao);
			dao.gravarQtdeVolume(pendenciaEntrada);
			if (pendenciaEntrada.getVolumes() != null) {
				for (Volume volume : pendenciaEntrada.getVolumes()) {
					// The seals belong to this order: its sending branch and control number.
					volume.setCdFilialOrig(pendenciaEntrada.getCdFilialOrg());
					volume.setCdCtr(pendenciaEntrada.getCdCtr());
					dao.gravarLacre(volume);
				}
			}
			return true;
		});
	}

	@Override
	public boolean isQtdeVolumeSalva(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		return executar("Erro ao verificar volumes do ressuprimento", conexao -> new PendenciaEntradaDao(conexao).isQtdeVolumeSalva(pendenciaEntrada));
	}

	@Override
	public boolean cancelarRessuprimento(PendenciaEntrada pendenciaEntrada) throws RetornoException {
		// STS_TRANSF 4 for the order (cdFilialOrg, cdCtr).
		return executar("Erro ao cancelar ressuprimento", conexao -> new NotaFiscalDao(conexao).cancelarRessuprimento(pendenciaEntrada));
	}

	@Override
	public boolean gravarNotaLacreTransfBloco(List<PendenciaEntrada> pendencias) throws RetornoException {
		// FrmCheckInLacre's save in one transaction: per resupply its volumes, the check-in of
		// its notes (tpDoc 1, divergence and user from the pendencia) and its products.
		return executar("Erro ao gravar checkin da minuta", conexao -> {
			NotaFiscalDao nfDao = new NotaFiscalDao(conexao);
			PendenciaEntradaDao peDao = new PendenciaEntradaDao(conexao);
			boolean sucesso = true;
			List<PendenciaEntrada> gravadas = new java.util.ArrayList<PendenciaEntrada>();
			for (PendenciaEntrada pe : pendencias) {
				if (gravadas.contains(pe)) {
					continue;
				}
				gravadas.add(pe);
				sucesso &= gravarVolumesLacre(nfDao, pe);
				for (PendenciaEntrada nota : nfDao.getNotasRessuprimento(pe)) {
					nota.setCdUsu(pe.getCdUsu());
					nota.setDiferenca(pe.isDiferenca());
					nota.setTpDoc(1);
					if (nfDao.ValidaNotaFiscalTransf(nota)) {
						throw new RetornoException(String.format("CheckIn da nota fiscal %d da filial %d já realizado.", nota.getCdCtr(), nota.getCdFilialOrg()));
					}
					sucesso &= nfDao.GravarNotaFiscalTransf(nota).getSucesso();
				}
				List<CheckOutItem> itens = peDao.getProdutosChekInMinuta(pe);
				if (!itens.isEmpty()) {
					PendenciaEntrada produtos = new PendenciaEntrada();
					produtos.setCdFilialOrg(itens.get(0).getCdFilial());
					produtos.setCdCtr(itens.get(0).getCdCtr());
					produtos.setTpDoc(1);
					produtos.setCheckOutItens(itens);
					sucesso &= gravarItensCheckInTransf(peDao, produtos);
				}
			}
			return sucesso;
		});
	}

	/** A volume of the minuta carries its resupply, origin and the user who checks it. */
	private static void completarVolume(Volume v, PendenciaEntrada pe) {
		if (v.getCdFilialOrig() == 0) {
			v.setCdFilialOrig(pe.getCdFilialOrg());
		}
		if (v.getCdCtr() == 0) {
			v.setCdCtr(pe.getCdCtr());
		}
		v.setCdUsu(pe.getCdUsu());
	}

	/**
	 * Saves each volume of pe once: as checked in when the screen marked it so, otherwise as not
	 * checked in.
	 */
	private static boolean gravarVolumesLacre(NotaFiscalDao dao, PendenciaEntrada pe) throws RetornoException {
		boolean sucesso = true;
		if (pe.getVolumes() == null) {
			return sucesso;
		}
		for (Volume v : pe.getVolumes()) {
			completarVolume(v, pe);
			if (v.isCheckInVolume()) {
				if (!dao.existeVolumeCheckin(v)) {
					sucesso &= dao.GravarVolumeCheckin(v).getSucesso();
				}
			} else if (!dao.existeVolumeNaoCheckin(v)) {
				sucesso &= dao.GravarVolumeNaoCheckin(v).getSucesso();
			}
		}
		return sucesso;
	}

	@Override
	public boolean isBoqueioSemPedidoCompra(int cdFilial) throws RetornoException {
		// The parameter carries the DANFE's CD_CTR (UtilDao binds it so): true while the DANFE has a
		// pending block for lack of a purchase order.
		return executar("Erro ao verificar bloqueio do danfe provisório", conexao -> new UtilDao(conexao).isBoqueioSemPedidoCompra(cdFilial));
	}

	@Override
	public String getUsuarioBoqueioBloqueioEntrada(int cdUsuario) throws RetornoException {
		// The parameter carries the DANFE's CD_CTR (UtilDao binds it so): the name of the user who
		// blocked it, "" when it has no block.
		return executar("Erro ao buscar usuário do bloqueio do danfe provisório", conexao -> new UtilDao(conexao).getUsuarioBoqueioBloqueioEntrada(cdUsuario));
	}
}
