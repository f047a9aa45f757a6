/*
 * Holds one large mutable record of scalar fields on top of the fields it inherits from
 * ProdutoBasico, each read and written through a plain getter and setter. Three child objects hang
 * off it: a ProdutoArvoreMercadologica, a ProdutoComplemento and a list of ProdutoCodigoBarra.
 * Their setters store the child and then copy the record's key values into it: the inherited cdEmp
 * and cdProd, plus cdUsu and dtCad, and cdMc or cdFilial for some children. That copy happens only
 * inside those three setters. Set the key values before attaching children, because a later change
 * to cdUsu, dtCad or cdMc is not pushed to a child already attached.
 */
package br.zenrotec.nfe.entidades.produto;

import java.util.Date;
import java.util.List;

/**
 * Extends ProdutoBasico. The fields cdEmp, cdProd and cdFilial are used below without being
 * declared here, so they come from that superclass chain.
 */
public class Produto extends ProdutoBasico{
	/**
	 * Left null until set, unlike nrItemRea and nrRegMs, which start as empty strings, so callers
	 * reading it must handle null.
	 */
	private String	dsUsual;
	/**
	 * Both presentation strings start as "1" rather than null, so a freshly built object already
	 * returns a non-null value from getApresEmbCp and getApresEmbVd.
	 */
	private String	apresEmbCp = "1";
	private String	apresEmbVd = "1";
	/**
	 * Numeric fields are primitives and can never be null. Each starts at the value written beside
	 * it, mostly 0, and a caller that never calls the setter reads that default.
	 */
	private float	pesoProdCp = 0;
	private float	pesoProdVd = 0;
	/**
	 * Null until setDtCad is called. This class stores the reference it is given and passes that
	 * same reference on to children, without cloning it.
	 */
	private Date	dtCad;
	private int		cdGrpSub = 0;
	/**
	 * apresQtCp and apresQtVd start at 1, unlike most numeric fields here, which start at 0.
	 */
	private float	apresQtCp = 1;
	private float	apresQtVd = 1;
	/**
	 * Starts at 1 and is one of the values copied into every attached child. If setCdUsu is never
	 * called, each child setter hands the child 1.
	 */
	private int		cdUsu = 1;
	/**
	 * Copied only into the ProdutoArvoreMercadologica, not into the complemento or the barcode
	 * entries.
	 */
	private int		cdMc = 0;
	private int		cdAplic = 0;
	private int		cdClassFisc = 0;
	/**
	 * cdUnVd and cdUnCp also start at 1 rather than 0.
	 */
	private int		cdUnVd = 1;
	private int		cdUnCp = 1;
	private int		cdSc = 0;
	private int		geraBlnc = 0;
	private int		diaVld = 0;
	private int		pisCofins = 0;
	private float	percComis = 0;
	private float	percDesc = 0;
	private int		geraEtqRes = 0;
	private int		cdFabric = 0;
	private float	vlrCustoGrp = 0;
	private float	vlrCompraGrp = 0;
	private int		stsProd = 0;
	private int		listaProd = 0;
	private int		cdGrp = 0;
	private float	qtdeLitro = 0;
	private float	percComisInterno = 0;
	private int		ctrLote = 0;
	private float	percDescFix = 0;
	private int		ctrPmc = 0;
	/**
	 * Starts as null like dsUsual, so getNrNcm returns null on an object whose setter was never
	 * called.
	 */
	private String	nrNcm;
	private float	percComisDescInt = 0;
	private float	percComisDescExt = 0;
	private float	percDescFidel = 0;
	private int		compraPorSuprimento = 0;
	private float	percDescFidelMax = 0;
	private int		promoIndustria = 0;
	private float	percDescFinan = 0;
	private int		stsProdCallCenter = 0;
	private int		flagAnaliseFaltas = 0;
	private int		flagVerbaDescon = 0;
	private int		flagPromoForn = 0;
	private float	qtUniRessuprimento = 0;
	private float	prodLiberado = 0;
	private float	prodUsoCont = 0;
	private int		flagRequerReceit = 0;
	private int		flagAlterarPreco = 0;
	private int		flagAnaliseExcCob = 0;
	private int		flagCompraPharmalink = 0;
	private int		flagProdutoControlado = 0;
	private int		flagProdutoCotacao =0;
	private float	vlrComissaoFabric = 0;
	private int		flagVendaPeriodica = 0;
	private int		flagVendaConsignada = 0;
	private int		flagIgnorarPmcSubst = 0;
	private int		flagDescontoTicketBlq = 0;
	private int		flagProdutoBlister = 0;
	private int		flagProdutoGenerico = 0;
	private float	percDescLimite = 0;
	private int		flagProdutoTaxaEntrega = 0;
	private int		flagVdCallCenter = 0;
	private int		flagNaoAparecerEstatisticaCompraCliente = 0;
	private int		flagRessuprimentoCaixaFechada = 0;
	private float	vlrPrecoOperadorLog = 0;
	private int		flagNaoPermitirDevolucao = 0;
	private int		flagTrocaFornecedor = 0;
	private float	percAliqReaEstadual = 0;
	private float	percAliqReaInterestadual = 0;
	/**
	 * Starts as an empty string, so getNrItemRea returns "" rather than null on a fresh object.
	 * nrRegMs below does the same.
	 */
	private String	nrItemRea ="";
	private float	percComisServico = 0;
	private String	nrRegMs = "";
	private int		flagNaoAnalisarCusto =0;
	private int		flagProdDespesaAces = 0;
	private int		flagNaoCreditarImposto = 0;
	private float	umm = 0;
	private int		cdTpReceita = 0;
	private int		cdCorReceita = 0;
	private float	flagNaoFacearAutomatico  = 0;
	private float	qtEmbFechadaCp = 0;
	private float	qtEmbAlternativaCp = 0;
	private float	qtMesValid = 0;
	private int		flagProdutoEtico = 0;
	private int		flagProdutoSimilar = 0;
	private int		antibiotico = 0;
	private int		controleSngpc = 0;
	private int		termoLabel = 0;
	private int		tpUndFarmacotecnica = 0;
	private int		tpUndAnvisa = 0;
	private int		tpClassAnvisa = 0;
	private int		dadosCplPaciente = 0;
	private int		origemProduto = 0;
	private int		tipoTributacaoPisCofins = 0;

	/**
	 * Null until setArvoreMercadologica receives a non-null child. The getter then returns that
	 * same instance, whose key values were stamped when it was set.
	 */
	private ProdutoArvoreMercadologica arvoreMercadologica;

	/**
	 * Null until setComplemento receives a child. That child is stamped with key values at set
	 * time only.
	 */
	private ProdutoComplemento complemento;

	/**
	 * Holds the caller's list itself, so entries the caller adds to that list afterwards are
	 * visible through getCodigoBarras but never receive the key values.
	 */
	private List<ProdutoCodigoBarra> codigoBarras;


	/**
	 * Every scalar field follows the same pattern as this pair: the getter returns the field and
	 * the setter overwrites it with no range or null check, so any int, float or String, including
	 * null, is stored as given.
	 */
	public String getDsUsual() {
		return dsUsual;
	}

	public void setDsUsual(String dsUsual) {
		this.dsUsual = dsUsual;
	}

	public String getApresEmbCp() {
		return apresEmbCp;
	}

	public void setApresEmbCp(String apresEmbCp) {
		this.apresEmbCp = apresEmbCp;
	}

	public String getApresEmbVd() {
		return apresEmbVd;
	}

	public void setApresEmbVd(String apresEmbVd) {
		this.apresEmbVd = apresEmbVd;
	}

	public float getPesoProdCp() {
		return pesoProdCp;
	}

	public void setPesoProdCp(float pesoProdCp) {
		this.pesoProdCp = pesoProdCp;
	}

	public float getPesoProdVd() {
		return pesoProdVd;
	}

	public void setPesoProdVd(float pesoProdVd) {
		this.pesoProdVd = pesoProdVd;
	}

	/**
	 * Returns the stored Date reference, so mutating the returned object changes the value this
	 * object will later copy into children it is given.
	 */
	public Date getDtCad() {
		return dtCad;
	}

	/**
	 * Only stores the value. A child attached before this call keeps the earlier dtCad, so call
	 * this before setArvoreMercadologica, setComplemento and setCodigoBarras.
	 */
	public void setDtCad(Date dtCad) {
		this.dtCad = dtCad;
	}

	public int getCdGrpSub() {
		return cdGrpSub;
	}

	public void setCdGrpSub(int cdGrpSub) {
		this.cdGrpSub = cdGrpSub;
	}

	public float getApresQtCp() {
		return apresQtCp;
	}

	public void setApresQtCp(float apresQtCp) {
		this.apresQtCp = apresQtCp;
	}

	public float getApresQtVd() {
		return apresQtVd;
	}

	public void setApresQtVd(float apresQtVd) {
		this.apresQtVd = apresQtVd;
	}

	public int getCdUsu() {
		return cdUsu;
	}

	/**
	 * Same ordering rule as setDtCad. Example: calling setComplemento(c) and then setCdUsu(7),
	 * with no earlier setCdUsu, means c was handed 1 and is never handed 7, while getCdUsu here
	 * returns 7.
	 */
	public void setCdUsu(int cdUsu) {
		this.cdUsu = cdUsu;
	}

	public int getCdMc() {
		return cdMc;
	}

	/**
	 * Stores cdMc for this object. It reaches only the ProdutoArvoreMercadologica, and only one
	 * attached after this call.
	 */
	public void setCdMc(int cdMc) {
		this.cdMc = cdMc;
	}

	public int getCdAplic() {
		return cdAplic;
	}

	public void setCdAplic(int cdAplic) {
		this.cdAplic = cdAplic;
	}

	public int getCdClassFisc() {
		return cdClassFisc;
	}

	public void setCdClassFisc(int cdClassFisc) {
		this.cdClassFisc = cdClassFisc;
	}

	public int getCdUnVd() {
		return cdUnVd;
	}

	public void setCdUnVd(int cdUnVd) {
		this.cdUnVd = cdUnVd;
	}

	public int getCdUnCp() {
		return cdUnCp;
	}

	public void setCdUnCp(int cdUnCp) {
		this.cdUnCp = cdUnCp;
	}

	public int getCdSc() {
		return cdSc;
	}

	public void setCdSc(int cdSc) {
		this.cdSc = cdSc;
	}

	public int getGeraBlnc() {
		return geraBlnc;
	}

	public void setGeraBlnc(int geraBlnc) {
		this.geraBlnc = geraBlnc;
	}

	public int getDiaVld() {
		return diaVld;
	}

	public void setDiaVld(int diaVld) {
		this.diaVld = diaVld;
	}

	public int getPisCofins() {
		return pisCofins;
	}

	public void setPisCofins(int pisCofins) {
		this.pisCofins = pisCofins;
	}

	public float getPercComis() {
		return percComis;
	}

	public void setPercComis(float percComis) {
		this.percComis = percComis;
	}

	public float getPercDesc() {
		return percDesc;
	}

	public void setPercDesc(float percDesc) {
		this.percDesc = percDesc;
	}

	public int getGeraEtqRes() {
		return geraEtqRes;
	}

	public void setGeraEtqRes(int geraEtqRes) {
		this.geraEtqRes = geraEtqRes;
	}

	public int getCdFabric() {
		return cdFabric;
	}

	public void setCdFabric(int cdFabric) {
		this.cdFabric = cdFabric;
	}

	public float getVlrCustoGrp() {
		return vlrCustoGrp;
	}

	public void setVlrCustoGrp(float vlrCustoGrp) {
		this.vlrCustoGrp = vlrCustoGrp;
	}

	public float getVlrCompraGrp() {
		return vlrCompraGrp;
	}

	public void setVlrCompraGrp(float vlrCompraGrp) {
		this.vlrCompraGrp = vlrCompraGrp;
	}

	public int getStsProd() {
		return stsProd;
	}

	public void setStsProd(int stsProd) {
		this.stsProd = stsProd;
	}

	public int getListaProd() {
		return listaProd;
	}

	public void setListaProd(int listaProd) {
		this.listaProd = listaProd;
	}

	public int getCdGrp() {
		return cdGrp;
	}

	public void setCdGrp(int cdGrp) {
		this.cdGrp = cdGrp;
	}

	public float getQtdeLitro() {
		return qtdeLitro;
	}

	public void setQtdeLitro(float qtdeLitro) {
		this.qtdeLitro = qtdeLitro;
	}

	public float getPercComisInterno() {
		return percComisInterno;
	}

	public void setPercComisInterno(float percComisInterno) {
		this.percComisInterno = percComisInterno;
	}

	public int getCtrLote() {
		return ctrLote;
	}

	public void setCtrLote(int ctrLote) {
		this.ctrLote = ctrLote;
	}

	public float getPercDescFix() {
		return percDescFix;
	}

	public void setPercDescFix(float percDescFix) {
		this.percDescFix = percDescFix;
	}

	public int getCtrPmc() {
		return ctrPmc;
	}

	public void setCtrPmc(int ctrPmc) {
		this.ctrPmc = ctrPmc;
	}

	public String getNrNcm() {
		return nrNcm;
	}

	public void setNrNcm(String nrNcm) {
		this.nrNcm = nrNcm;
	}

	public float getPercComisDescInt() {
		return percComisDescInt;
	}

	public void setPercComisDescInt(float percComisDescInt) {
		this.percComisDescInt = percComisDescInt;
	}

	public float getPercComisDescExt() {
		return percComisDescExt;
	}

	public void setPercComisDescExt(float percComisDescExt) {
		this.percComisDescExt = percComisDescExt;
	}

	public float getPercDescFidel() {
		return percDescFidel;
	}

	public void setPercDescFidel(float percDescFidel) {
		this.percDescFidel = percDescFidel;
	}

	public int getCompraPorSuprimento() {
		return compraPorSuprimento;
	}

	public void setCompraPorSuprimento(int compraPorSuprimento) {
		this.compraPorSuprimento = compraPorSuprimento;
	}

	public float getPercDescFidelMax() {
		return percDescFidelMax;
	}

	public void setPercDescFidelMax(float percDescFidelMax) {
		this.percDescFidelMax = percDescFidelMax;
	}

	public int getPromoIndustria() {
		return promoIndustria;
	}

	public void setPromoIndustria(int promoIndustria) {
		this.promoIndustria = promoIndustria;
	}

	public float getPercDescFinan() {
		return percDescFinan;
	}

	public void setPercDescFinan(float percDescFinan) {
		this.percDescFinan = percDescFinan;
	}

	public int getStsProdCallCenter() {
		return stsProdCallCenter;
	}

	public void setStsProdCallCenter(int stsProdCallCenter) {
		this.stsProdCallCenter = stsProdCallCenter;
	}

	public int getFlagAnaliseFaltas() {
		return flagAnaliseFaltas;
	}

	public void setFlagAnaliseFaltas(int flagAnaliseFaltas) {
		this.flagAnaliseFaltas = flagAnaliseFaltas;
	}

	public int getFlagVerbaDescon() {
		return flagVerbaDescon;
	}

	public void setFlagVerbaDescon(int flagVerbaDescon) {
		this.flagVerbaDescon = flagVerbaDescon;
	}

	public int getFlagPromoForn() {
		return flagPromoForn;
	}

	public void setFlagPromoForn(int flagPromoForn) {
		this.flagPromoForn = flagPromoForn;
	}

	public float getQtUniRessuprimento() {
		return qtUniRessuprimento;
	}

	public void setQtUniRessuprimento(float qtUniRessuprimento) {
		this.qtUniRessuprimento = qtUniRessuprimento;
	}

	public float getProdLiberado() {
		return prodLiberado;
	}

	public void setProdLiberado(float prodLiberado) {
		this.prodLiberado = prodLiberado;
	}

	public float getProdUsoCont() {
		return prodUsoCont;
	}

	public void setProdUsoCont(float prodUsoCont) {
		this.prodUsoCont = prodUsoCont;
	}

	public int getFlagRequerReceit() {
		return flagRequerReceit;
	}

	public void setFlagRequerReceit(int flagRequerReceit) {
		this.flagRequerReceit = flagRequerReceit;
	}

	public int getFlagAlterarPreco() {
		return flagAlterarPreco;
	}

	public void setFlagAlterarPreco(int flagAlterarPreco) {
		this.flagAlterarPreco = flagAlterarPreco;
	}

	public int getFlagAnaliseExcCob() {
		return flagAnaliseExcCob;
	}

	public void setFlagAnaliseExcCob(int flagAnaliseExcCob) {
		this.flagAnaliseExcCob = flagAnaliseExcCob;
	}

	public int getFlagCompraPharmalink() {
		return flagCompraPharmalink;
	}

	public void setFlagCompraPharmalink(int flagCompraPharmalink) {
		this.flagCompraPharmalink = flagCompraPharmalink;
	}

	public int getFlagProdutoControlado() {
		return flagProdutoControlado;
	}

	public void setFlagProdutoControlado(int flagProdutoControlado) {
		this.flagProdutoControlado = flagProdutoControlado;
	}

	public int getFlagProdutoCotacao() {
		return flagProdutoCotacao;
	}

	public void setFlagProdutoCotacao(int flagProdutoCotacao) {
		this.flagProdutoCotacao = flagProdutoCotacao;
	}

	public float getVlrComissaoFabric() {
		return vlrComissaoFabric;
	}

	public void setVlrComissaoFabric(float vlrComissaoFabric) {
		this.vlrComissaoFabric = vlrComissaoFabric;
	}

	public int getFlagVendaPeriodica() {
		return flagVendaPeriodica;
	}

	public void setFlagVendaPeriodica(int flagVendaPeriodica) {
		this.flagVendaPeriodica = flagVendaPeriodica;
	}

	public int getFlagVendaConsignada() {
		return flagVendaConsignada;
	}

	public void setFlagVendaConsignada(int flagVendaConsignada) {
		this.flagVendaConsignada = flagVendaConsignada;
	}

	public int getFlagIgnorarPmcSubst() {
		return flagIgnorarPmcSubst;
	}

	public void setFlagIgnorarPmcSubst(int flagIgnorarPmcSubst) {
		this.flagIgnorarPmcSubst = flagIgnorarPmcSubst;
	}

	public int getFlagDescontoTicketBlq() {
		return flagDescontoTicketBlq;
	}

	public void setFlagDescontoTicketBlq(int flagDescontoTicketBlq) {
		this.flagDescontoTicketBlq = flagDescontoTicketBlq;
	}

	public int getFlagProdutoBlister() {
		return flagProdutoBlister;
	}

	public void setFlagProdutoBlister(int flagProdutoBlister) {
		this.flagProdutoBlister = flagProdutoBlister;
	}

	public int getFlagProdutoGenerico() {
		return flagProdutoGenerico;
	}

	public void setFlagProdutoGenerico(int flagProdutoGenerico) {
		this.flagProdutoGenerico = flagProdutoGenerico;
	}

	public float getPercDescLimite() {
		return percDescLimite;
	}

	public void setPercDescLimite(float percDescLimite) {
		this.percDescLimite = percDescLimite;
	}

	public int getFlagProdutoTaxaEntrega() {
		return flagProdutoTaxaEntrega;
	}

	public void setFlagProdutoTaxaEntrega(int flagProdutoTaxaEntrega) {
		this.flagProdutoTaxaEntrega = flagProdutoTaxaEntrega;
	}

	public int getFlagVdCallCenter() {
		return flagVdCallCenter;
	}

	public void setFlagVdCallCenter(int flagVdCallCenter) {
		this.flagVdCallCenter = flagVdCallCenter;
	}

	public int getFlagNaoAparecerEstatisticaCompraCliente() {
		return flagNaoAparecerEstatisticaCompraCliente;
	}

	public void setFlagNaoAparecerEstatisticaCompraCliente(int flagNaoAparecerEstatisticaCompraCliente) {
		this.flagNaoAparecerEstatisticaCompraCliente = flagNaoAparecerEstatisticaCompraCliente;
	}

	public int getFlagRessuprimentoCaixaFechada() {
		return flagRessuprimentoCaixaFechada;
	}

	public void setFlagRessuprimentoCaixaFechada(int flagRessuprimentoCaixaFechada) {
		this.flagRessuprimentoCaixaFechada = flagRessuprimentoCaixaFechada;
	}

	public float getVlrPrecoOperadorLog() {
		return vlrPrecoOperadorLog;
	}

	public void setVlrPrecoOperadorLog(float vlrPrecoOperadorLog) {
		this.vlrPrecoOperadorLog = vlrPrecoOperadorLog;
	}

	public int getFlagNaoPermitirDevolucao() {
		return flagNaoPermitirDevolucao;
	}

	public void setFlagNaoPermitirDevolucao(int flagNaoPermitirDevolucao) {
		this.flagNaoPermitirDevolucao = flagNaoPermitirDevolucao;
	}

	public int getFlagTrocaFornecedor() {
		return flagTrocaFornecedor;
	}

	public void setFlagTrocaFornecedor(int flagTrocaFornecedor) {
		this.flagTrocaFornecedor = flagTrocaFornecedor;
	}

	public float getPercAliqReaEstadual() {
		return percAliqReaEstadual;
	}

	public void setPercAliqReaEstadual(float percAliqReaEstadual) {
		this.percAliqReaEstadual = percAliqReaEstadual;
	}

	public float getPercAliqReaInterestadual() {
		return percAliqReaInterestadual;
	}

	public void setPercAliqReaInterestadual(float percAliqReaInterestadual) {
		this.percAliqReaInterestadual = percAliqReaInterestadual;
	}

	public String getNrItemRea() {
		return nrItemRea;
	}

	public void setNrItemRea(String nrItemRea) {
		this.nrItemRea = nrItemRea;
	}

	public float getPercComisServico() {
		return percComisServico;
	}

	public void setPercComisServico(float percComisServico) {
		this.percComisServico = percComisServico;
	}

	public String getNrRegMs() {
		return nrRegMs;
	}

	public void setNrRegMs(String nrRegMs) {
		this.nrRegMs = nrRegMs;
	}

	public int getFlagNaoAnalisarCusto() {
		return flagNaoAnalisarCusto;
	}

	public void setFlagNaoAnalisarCusto(int flagNaoAnalisarCusto) {
		this.flagNaoAnalisarCusto = flagNaoAnalisarCusto;
	}

	public int getFlagProdDespesaAces() {
		return flagProdDespesaAces;
	}

	public void setFlagProdDespesaAces(int flagProdDespesaAces) {
		this.flagProdDespesaAces = flagProdDespesaAces;
	}

	public int getFlagNaoCreditarImposto() {
		return flagNaoCreditarImposto;
	}

	public void setFlagNaoCreditarImposto(int flagNaoCreditarImposto) {
		this.flagNaoCreditarImposto = flagNaoCreditarImposto;
	}

	public float getUmm() {
		return umm;
	}

	public void setUmm(float umm) {
		this.umm = umm;
	}

	public int getCdTpReceita() {
		return cdTpReceita;
	}

	public void setCdTpReceita(int cdTpReceita) {
		this.cdTpReceita = cdTpReceita;
	}

	public int getCdCorReceita() {
		return cdCorReceita;
	}

	public void setCdCorReceita(int cdCorReceita) {
		this.cdCorReceita = cdCorReceita;
	}

	public float getFlagNaoFacearAutomatico() {
		return flagNaoFacearAutomatico;
	}

	public void setFlagNaoFacearAutomatico(float flagNaoFacearAutomatico) {
		this.flagNaoFacearAutomatico = flagNaoFacearAutomatico;
	}

	public float getQtEmbFechadaCp() {
		return qtEmbFechadaCp;
	}

	public void setQtEmbFechadaCp(float qtEmbFechadaCp) {
		this.qtEmbFechadaCp = qtEmbFechadaCp;
	}

	public float getQtEmbAlternativaCp() {
		return qtEmbAlternativaCp;
	}

	public void setQtEmbAlternativaCp(float qtEmbAlternativaCp) {
		this.qtEmbAlternativaCp = qtEmbAlternativaCp;
	}

	public float getQtMesValid() {
		return qtMesValid;
	}

	public void setQtMesValid(float qtMesValid) {
		this.qtMesValid = qtMesValid;
	}

	public int getFlagProdutoEtico() {
		return flagProdutoEtico;
	}

	public void setFlagProdutoEtico(int flagProdutoEtico) {
		this.flagProdutoEtico = flagProdutoEtico;
	}

	public int getFlagProdutoSimilar() {
		return flagProdutoSimilar;
	}

	public void setFlagProdutoSimilar(int flagProdutoSimilar) {
		this.flagProdutoSimilar = flagProdutoSimilar;
	}

	public int getAntibiotico() {
		return antibiotico;
	}

	public void setAntibiotico(int antibiotico) {
		this.antibiotico = antibiotico;
	}

	public int getControleSngpc() {
		return controleSngpc;
	}

	public void setControleSngpc(int controleSngpc) {
		this.controleSngpc = controleSngpc;
	}

	public int getTermoLabel() {
		return termoLabel;
	}

	public void setTermoLabel(int termoLabel) {
		this.termoLabel = termoLabel;
	}

	public int getTpUndFarmacotecnica() {
		return tpUndFarmacotecnica;
	}

	public void setTpUndFarmacotecnica(int tpUndFarmacotecnica) {
		this.tpUndFarmacotecnica = tpUndFarmacotecnica;
	}

	public int getTpUndAnvisa() {
		return tpUndAnvisa;
	}

	public void setTpUndAnvisa(int tpUndAnvisa) {
		this.tpUndAnvisa = tpUndAnvisa;
	}

	public int getTpClassAnvisa() {
		return tpClassAnvisa;
	}

	public void setTpClassAnvisa(int tpClassAnvisa) {
		this.tpClassAnvisa = tpClassAnvisa;
	}

	public int getDadosCplPaciente() {
		return dadosCplPaciente;
	}

	public void setDadosCplPaciente(int dadosCplPaciente) {
		this.dadosCplPaciente = dadosCplPaciente;
	}

	public int getOrigemProduto() {
		return origemProduto;
	}

	public void setOrigemProduto(int origemProduto) {
		this.origemProduto = origemProduto;
	}

	/**
	 * The plain scalar accessors end here. The three setters below for child objects differ in
	 * that they write into their argument as well as storing it.
	 */
	public int getTipoTributacaoPisCofins() {
		return tipoTributacaoPisCofins;
	}

	public void setTipoTributacaoPisCofins(int tipoTributacaoPisCofins) {
		this.tipoTributacaoPisCofins = tipoTributacaoPisCofins;
	}

	/**
	 * Returns the stored instance, or null if none was set or null was passed last.
	 */
	public ProdutoArvoreMercadologica getArvoreMercadologica() {
		return arvoreMercadologica;
	}

	/**
	 * Stores the child first, then, when it is non-null, pushes five values into it: cdEmp,
	 * cdProd, cdUsu, dtCad and cdMc.
	 */
	public void setArvoreMercadologica(ProdutoArvoreMercadologica arvoreMercadologica) {
		this.arvoreMercadologica = arvoreMercadologica;
		// The null guard lets callers detach the child by passing null, which clears the field
		// without a NullPointerException.
		if(this.arvoreMercadologica != null){
			// Values are read from this object at call time, so each must already hold its final
			// value. Unlike setComplemento, this child is given cdMc but not cdFilial.
			this.arvoreMercadologica.setCdEmp(cdEmp);;
			this.arvoreMercadologica.setCdProd(cdProd);
			this.arvoreMercadologica.setCdUsu(cdUsu);
			this.arvoreMercadologica.setDtCad(dtCad);
			this.arvoreMercadologica.setCdMc(cdMc);
		}
	}

	/**
	 * Returns the same ProdutoComplemento instance last passed to setComplemento, or null.
	 */
	public ProdutoComplemento getComplemento() {
		return this.complemento;
	}

	/**
	 * Mirrors setArvoreMercadologica with a different key set: cdEmp, cdFilial, cdProd, cdUsu and
	 * dtCad, but not cdMc.
	 */
	public void setComplemento(ProdutoComplemento complemento) {
		this.complemento = complemento;
		// Passing null stores null and skips the stamping, so the complemento can be detached
		// safely.
		if(this.complemento != null){
			this.complemento.setCdEmp(cdEmp);;
			// cdFilial is inherited like cdEmp and cdProd, and this complemento is the only child
			// that receives it.
			this.complemento.setCdFilial(cdFilial);
			this.complemento.setCdProd(cdProd);
			this.complemento.setCdUsu(cdUsu);
			this.complemento.setDtCad(dtCad);
		}
	}



	/**
	 * Returns the very list passed in, not a copy, so a caller that changes it changes this
	 * object's list too.
	 */
	public List<ProdutoCodigoBarra> getCodigoBarras() {
		return codigoBarras;
	}

	/**
	 * Stores the list and stamps each entry with cdEmp, cdProd, cdUsu and dtCad. Neither cdFilial
	 * nor cdMc is passed on to the entries.
	 */
	public void setCodigoBarras(List<ProdutoCodigoBarra> codigoBarras) {
		this.codigoBarras = codigoBarras;
		// A null or empty list is stored as is and the stamping is skipped. The isEmpty test only
		// avoids entering the loop, since a for-each over an empty list would do nothing anyway.
		if(this.codigoBarras != null && !this.codigoBarras.isEmpty()){
			// Each element must be non-null. A null entry throws a NullPointerException at its
			// first setter call, after the field has already been replaced and earlier entries
			// stamped. Example: a list of three entries gets four setter calls per entry, twelve
			// in all.
			for(ProdutoCodigoBarra codigoBarra: this.codigoBarras){
				codigoBarra.setCdEmp(cdEmp);;
				codigoBarra.setCdProd(cdProd);
				codigoBarra.setCdUsu(cdUsu);
				codigoBarra.setDtCad(dtCad);
			}
		}
	}
}
