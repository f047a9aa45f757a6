package br.zenrotec.nfe.entidades.notasfiscais.api;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.AcessoSistema;
import br.zenrotec.nfe.entidades.CheckInLacreLista;
import br.zenrotec.nfe.entidades.Empresa;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.entidades.ParAplicacao;
import br.zenrotec.nfe.entidades.ParEmpresa;
import br.zenrotec.nfe.entidades.Ressuprimento;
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

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;

/**
 * Serviço para gerenciar as notas fiscais do sistema
 */
public interface NotaSRVService {

	@WebMethod
	String upper(String val);


	@WebMethod
	String getVersao();

	/**
	 * A java.util.Date always holds a time of day, so the type does not truncate this value; take
	 * that into account when comparing days.
	 */
	@WebMethod
	Date getDataBanco();

	@WebMethod
	Date getDataHoraBanco();

	@WebMethod
	String getVersaoAplicativo();

	@WebMethod
	Empresa getEmpresa(int id, int idEmp) throws RetornoException;

	/**
	 * It takes a whole Filial, while getParEmpresa takes a numeric code.
	 */
	@WebMethod
	ParAplicacao getParAplicacao(Filial value) throws RetornoException;

	@WebMethod
	ParEmpresa getParEmpresa(int cdEmpresa) throws RetornoException;

	/**
	 * The returned AcessoSistema is the value logout takes later, and the client version string
	 * travels with the login call.
	 */
	@WebMethod
	AcessoSistema login(AcessoSistema acessoSistema, int cdFilial, String versao, boolean impostoMes) throws RetornoException;

	@WebMethod
	void logout(AcessoSistema acessoSistema) throws RetornoException;

	@WebMethod
	Filial getFilialUsuario(int cdUsuario)throws RetornoException;

	@WebMethod
	Pessoa getFornecedor(int cdFornecedor)throws RetornoException;


    /**EXIBIR DANFE PROVISORIOS POR FORNECEDOR*/
	@WebMethod
	List<DanfeProvisorioEtapa> getDanfeByFornecedor(int cdFornecedor, int cdEmpresa, boolean emailEnviado)throws RetornoException;

    /**PEGA OS DADOS DE UMA NFE */
	@WebMethod
	List<CheckOutItem> getDadosXmlDanfe (DanfeProvisorioEtapa danfe)throws RetornoException;
	/**PEGA OS DADOS DE UM PEDIDO*/
	@WebMethod
	NotaFiscalPedido getDadosPedido (DanfeProvisorioEtapa danfe )throws RetornoException;
	/**PEGA TODOS OS ITENS DE UM PEDIDO*/
	@WebMethod
	List<CheckOutItem> getItensPedido (DanfeProvisorioEtapa danfe)throws RetornoException;

	/**AO INFORMAR O CODIGO DO PRODUTO É TRAZIDO Á LOCALIZAÇÃO DO PRÓPRIO */
	@WebMethod
	CheckOutItem getProdutoByCdProd(CheckOutItem checkOutItem)throws RetornoException;

	/**AO INFORMAR O CODIGO DA BARRA É TRAZIDO O ITEM*/
	@WebMethod
	CheckOutItem getProdutoByCdBarra(String codbarra)throws RetornoException;

    /**FILTRA OS PRODUTOS QUE JÁ FORAM CHEKADOS PARA EXIBIR NA TELA*/
	@WebMethod
	List<CheckOutItem> getProdCheckTemp (DanfeProvisorioEtapa danfe)throws RetornoException;

	/**ADICIONA OS PRODUTOS JÁ CHECKADOS NA LISTAGEM TEMPORÁRIA */
	@WebMethod
	boolean addCheckinTemp (DanfeProvisorioEtapa danfe)throws RetornoException;

	/**BUSCA A NATUREZA DA OPERAÇÃO */
	@WebMethod
	List<MovimentoOperacao> getNaturezaOperacaoAll(int id)throws RetornoException;
	/**
	 * It looks up by the DanfeProvisorioEtapa passed in, not by an int id as
	 * getNaturezaOperacaoAll does.
	 */
	@WebMethod
	MovimentoOperacao getNaturezaOperacaoByID (DanfeProvisorioEtapa  danfe)throws RetornoException;
	/**VALIDAR SE PODE ZERAR METODO*/
	@WebMethod
	boolean ValidarCheckInEntrada (DanfeProvisorioEtapa danfe)throws RetornoException;


	/**REALIZA O CHEKIN*/
	@WebMethod
	boolean addProdutosCheckIn (List<CheckOutItem> modeloCheckIns)throws RetornoException;

	/**EXCLUIR AS CHAVES EXISTENTES**/
	@WebMethod
	boolean zerarCheckInItemTemp (DanfeProvisorioEtapa modeloDanfeProvisorios)throws RetornoException;

	/**BUSCA A CHAVE PELA DANFE*/
	@WebMethod
	DanfeProvisorioEtapa getChaveNfe (String chave_acesso)throws RetornoException;

	/**REALIZA O CHEKIN*/
	@WebMethod
	boolean checkOutTodosProd (List<CheckOutItem> modeloCheckIns, DanfeProvisorioEtapa modeloDanfeProvisorios)throws RetornoException;

	@WebMethod
	List<PendenciaEntrada> getPendenciaEntrada (int cdEmpresa)throws RetornoException;

	@WebMethod
	List<Filial> getFiliaisUsu (int cdUsu)throws RetornoException;

	/**
	 * It takes no filter, so this signature does not scope the result to an empresa or filial.
	 */
	@WebMethod
	List<SerieNotaFiscal> getSerieNotaFiscal ()throws RetornoException;

	/**BUSCA OS DADOS DE UMA NOTA DE CHECKIN DE TRANFERENCIA*/
	@WebMethod
	PendenciaEntrada getDadosNotaCheckInTransf(PendenciaEntrada pendenciaEntrada) throws RetornoException;

	/**BUSCA OS DADOS TODOS OS PRODUTOS DE UMA TRANSFERENCIA*/
	@WebMethod
	List<CheckOutItem> getNotaFiscalTrans (PendenciaEntrada pendenciaEntrada)throws RetornoException;

	/**FILTRA OS PRODUTOS QUE JÁ FORAM CHEKADOS PARA EXIBIR NA TELA*/
	@WebMethod
	List<CheckOutItem> getProdCheckTempTransf (PendenciaEntrada pendenciaEntrada)throws RetornoException;

	/**ADICIONA OS PRODUTOS JÁ CHECKADOS NA LISTAGEM TEMPORÁRIA */
	@WebMethod
	boolean addCheckinTransfTemp (PendenciaEntrada pendenciaEntrada)throws RetornoException;

	/**EXCLUIR AS CHAVES EXISTENTES **/
	@WebMethod
	boolean zerarCheckInItemTransfTemp (PendenciaEntrada pendenciaEntrada)throws RetornoException;

	/**REALIZA O CHEKIN*/
	@WebMethod
	boolean checkInTransfTodosProd (List<CheckOutItem> checkOutItem, PendenciaEntrada pendenciaEntrada)throws RetornoException;

	/**BUSCA AS NOTAS DE ACORDO COM O PEDIDO DE RESSUPRIMENTO **/
	@WebMethod
	List<PendenciaEntrada> BuscaNotasRessuprimento (PendenciaEntrada pendenciaEntrada)throws RetornoException;

	/**GRAVA A NOTA DE ACORDO COM A CHECAGEM **/
	@WebMethod
	boolean GravarNotaFiscalTransf (List <PendenciaEntrada> pendenciaEntrada, int InFinalizarPedido)throws RetornoException;

	/**REALIZA O CHECKIN PARA TRANSFERENCIA*/
	@WebMethod
	boolean addProdutosCheckInTransf (PendenciaEntrada pendenciaEntrada)throws RetornoException;


	/**
	 * It has the same parameter and result types as BuscaNotasRessuprimento but is published under
	 * a different operation name.
	 */
	@WebMethod
	List<PendenciaEntrada> getNotasRessuprimento (PendenciaEntrada pendenciaEntrada)throws RetornoException;

	@WebMethod
	Filial getFilial (int id)throws RetornoException;

	/**TRAZ TODOS OS ITENS DA NOTA **/
	@WebMethod
	List<CheckOutItem> getItensNotaFiscalSaida(DanfeProvisorioEtapa danfe)throws RetornoException;

	@WebMethod
	boolean GravarDanfeNaoEncontrada(ChaveNfe chaveNfeNaoEncontrada)throws RetornoException;

	/**
	 * It answers only true or false; no code is returned despite the method name.
	 */
	@WebMethod
	boolean  BuscaCodigoFilialByCnpj(String cpf)throws RetornoException;

	/**
	 * It returns nothing, so failures reach the caller only as RetornoException.
	 */
	@WebMethod
	void GravarConfirmacaoDanfeRecebimento(DanfeProvisorioEtapa modeloDanfeProvisorios)throws RetornoException;


	@WebMethod
	boolean ValidaPedidoVendas(CheckOutItem modeloCheckIns)throws RetornoException;

	@WebMethod
	boolean GravaItensCheckOut(List<CheckOutItem> modeloCheckIns)throws RetornoException;

	@WebMethod
	List<CheckOutItem> getPreFaturasPendentes(int cdEmpresa)throws RetornoException;

    /**
     * Empresa comes before filial here, while getItensNotaFiscalTransfLacre,
     * getPedidoRessuprimento and isRessuprido take filial first; all are numeric, so swapped
     * arguments still compile.
     */
    @WebMethod
    List<PendenciaEntrada> buscaNotaTransfMinuta(int idEmpresa, int cdFilial)throws RetornoException;

    /**
     * The result is typed as Collection, not List, so the contract gives callers no ordering or
     * index access.
     */
    @WebMethod
    Collection<Volume>buscaNotaTransfMinutaItens(PendenciaEntrada pendencia)throws RetornoException;

    @WebMethod
    List<CheckInLacreLista> buscaNotaTransfMinutaPendentes(int cdFilial)throws RetornoException;

    @WebMethod
    List<Ressuprimento> buscaNotaTransfMinutaPendentesRessuprimento(int idEmpresa, int cdFilial)throws RetornoException;

    /**
     * It returns a single int rather than a list of items.
     */
    @WebMethod
    int getItensNotaFiscalTransfLacre (int cdFilial, int cdEmpresa, int nrNotaFiscal, int cdSerie) throws  RetornoException;

    @WebMethod
    List<CheckOutItem> getProdCheckLacreTemp (Volume volume) throws  RetornoException;

    @WebMethod
    boolean addCheckinLacreTemp (Volume volume) throws  RetornoException;

    /**
     * It takes the same Volume and item pair as zerarCheckinItensVolumeTemp.
     */
    @WebMethod
    boolean addCheckinItensVolumeTemp (Volume volume, CheckOutItem item) throws RetornoException;

    @WebMethod
    boolean GravarNotaLacreTransf (List<PendenciaEntrada> pendenciaEntrada)throws RetornoException;

    @WebMethod
    boolean addProdutosCheckInVolume (List<PendenciaEntrada> pendenciaEntrada) throws  RetornoException;

    @WebMethod
    PendenciaEntrada getProdutosChekInMinuta (PendenciaEntrada pendenciaEntrada) throws  RetornoException;

    @WebMethod
    boolean zerarCheckinItensVolumeTemp (Volume volume, CheckOutItem item)throws  RetornoException;

    /**
     * These parameters are boxed Integer, unlike the int ones elsewhere, so a caller can pass null
     * here.
     */
    @WebMethod
    PedidoRessuprimento getPedidoRessuprimento(Integer cdFilial, Integer cdEmpresa, Integer nrPedido) throws RetornoException;

    @WebMethod
    boolean isRessuprido(int cdFilial, int cdEmpresa, int idRessuprimento) throws RetornoException;

    @WebMethod
    boolean realizarEntradaUnique(PendenciaEntrada pendenciaEntrada)throws RetornoException;

    @WebMethod
    boolean gravarQtdeVolumeLacre(PendenciaEntrada pendenciaEntrada) throws  RetornoException;

    @WebMethod
    boolean isQtdeVolumeSalva(PendenciaEntrada pendenciaEntrada)throws  RetornoException;

    @WebMethod
    boolean cancelarRessuprimento(PendenciaEntrada pendenciaEntrada) throws RetornoException;

    /**
     * It takes the same argument type as GravarNotaLacreTransf, so both receive the whole list of
     * pendencies in one call.
     */
    @WebMethod
    boolean gravarNotaLacreTransfBloco(List<PendenciaEntrada> pendencias) throws RetornoException;

    /**
     * This name is published with this exact spelling, as is getUsuarioBoqueioBloqueioEntrada, so
     * keep both names unless every caller changes too.
     */
    @WebMethod
    boolean isBoqueioSemPedidoCompra (int cdFilial) throws RetornoException;

    @WebMethod
    String getUsuarioBoqueioBloqueioEntrada (int cdUsuario) throws RetornoException;

}
