/*
 * Carries one fiscal note's header values, parties, linked records and item list, and derives
 * totals and checks from them. Most members are plain accessors, and several collection and pedido
 * getters create an empty object on first read, so callers can add to them without a null check.
 * getNotaFiscalItemTotal folds the items into a NotaFiscalItemTotal, and
 * isIcmsDesoneradoAbatidoNoVlrTotal compares that sum with the credit's vlrNf using
 * vlrTotalDifEntrada as the tolerance. Other item loops give the DARE/DIFAL checks and sums and
 * the tax totals. clone() rebuilds the linked objects and item lists so the copy can be changed on
 * its own, and getValorSaldoTelevendas sums a note's televendas payments by currency type.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.enums.EMoeda;
import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marks the class as an XML root element for JAXB; by default JAXB binds public getter/setter
 * pairs, so renaming one side of a pair changes the XML mapping.
 */
@XmlRootElement
public class NotaFiscal extends EmpFilial implements INotaTributacao, Cloneable {

    /**
     * Stays null until getDevolucaoNfeChaveReferencias creates an empty list; clone() does not
     * rebuild it, so a copy keeps whatever super.clone() placed here.
     */
    private Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias;

    /**
     * Supplies vlrNf, the note's total, to vlrTotalDocumento and
     * isIcmsDesoneradoAbatidoNoVlrTotal; only the first checks it for null.
     */
    private PagamentoCreditoNotaFiscal creditoNotaFiscal;
    /**
     * Read through getPedido, which creates an empty NotaFiscalPedido when this is null, so that
     * getter never returns null.
     */
    private NotaFiscalPedido pedido;
    private Transportadora transportadora;
    private NotaSaida notaSaida;
    private NotaNfeInfo nfeInfo;
    private MovimentoOperacao movimentoOperacao;
    private Pessoa destinatario;
    private Pessoa emitente;
    private Observacoes observacoes;
    private ECdNfToVinculo cdNfToVinculo;
    private Collection<DebitoCredito> faturas;
    /**
     * The item list behind getItens, getNotaFiscalItemTotal and the tax total loops;
     * getNotaFiscalItens creates it on demand, but some loops below read this field directly.
     */
    private Collection<NotaFiscalItem> notaFiscalItens;

    private int hashErro;
    /**
     * Starts at 55, not the int default of 0; setModNota overwrites it.
     */
    private int modNota = 55;
    /**
     * Money fields start as zero with scale 2 (0.00); scale does not change compareTo, but it does
     * change equals and the printed form, and vlrEncgFin, percIcmsEncgFin, the ressarcimento and
     * adj values, the three Fecop values and vlrIcmsSubstitutoCab start at plain ZERO with scale
     * 0.
     */
    private BigDecimal vlrFrete = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private BigDecimal vlrOutros = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private BigDecimal vlrTotProd = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private int cdNtOp;
    private Icms icms;
    private BigDecimal vlrDesc = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private BigDecimal vlrIpi = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private BigDecimal vlrIsentas = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private BigDecimal vlrEstorno = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private int nrConhTransp;
    private int dev;
    private int cob;
    private int stsNf;
    private String hist = "";
    private String hist2 = "";
    private int cdVal;
    private int tpNf;
    private int cdNfSaida;
    private int tpDevNf;
    private int impNf;
    private int origLanc;
    private int cdNfProd;
    private int cdUsu;
    private Date dtCad;
    private Date dtUltAlt;
    private BigDecimal nfIpiBaseCalc = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private BigDecimal vlrEncgFin = BigDecimal.ZERO;
    private BigDecimal percIcmsEncgFin = BigDecimal.ZERO;
    private int encgTrib;
    private int tpLanc;
    private String hrEmiNf;
    private int cdNfSerie;
    private boolean notaNFE;
    private boolean nfeValidada;
    private BigDecimal vlrDescCab = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private String infDesconto = "";
    private Date dtEntradaEst;
    private int percIpiFrete;
    private BigDecimal vlrPercIpiFrete = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private BigDecimal pgtoVistaPrazo = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private int flagRateioDif;
    private int nrSeloSaida;
    private int nrFormulario;
    private int cdMtCancel;
    private int flagNGerarDar;
    private String nrPedForn;
    private int ignorarGeracaoFinan;
    private int flagDesacordo;
    private int cdUsuLiberouDesacordo;
    private int cdUsuLiberouCustoVariacao;
    private int flagNfProdTotalBruto;
    private int cdMtDevVd;
    private Date dtContabilizar;
    private int freteIncideBaseIcms;
    private long cdCtrDanfeProvisorio;
    private long cdCtrPreEntrada;
    private long cdFilialNfSai;
    private boolean danfe;
    private boolean geraDare;
    /**
     * Tolerance for isIcmsDesoneradoAbatidoNoVlrTotal: a gap between the note total and the item
     * sum counts only when it is strictly greater than this value, so with the default a gap of
     * 0.009 or less is ignored.
     */
    private BigDecimal vlrTotalDifEntrada = new BigDecimal("0.009");
    private BigDecimal vlrPis = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private BigDecimal vlrConfins = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
    private boolean existeServico;
    private boolean integracao;
    private boolean tpTransfVendaGrupo;
    private String cdPedWms = "";
    private int cdRessup;
    private boolean ctrLoteFilial;
    private int flagPrioridade;
    private String aplicativo = "";
    private String versaoAplicativo = "";
    private String ipServidor = "";
    private boolean naoRecalcularImposto;
    /**
     * These four values feed isRessarcimentoIcms, isAdjucacaoIcms and isValidaCabecalhoItens; the
     * setters accept null, and a null here makes those checks throw NullPointerException.
     */
    private BigDecimal vlrRessarcimentoBaseSubst = BigDecimal.ZERO;
    private BigDecimal vlrRessarcimentoIcmsSubst = BigDecimal.ZERO;
    private BigDecimal vlrAdjBaseIcms = BigDecimal.ZERO;
    private BigDecimal vlrAdjIcms = BigDecimal.ZERO;
    private boolean controlaNrNota;
    private boolean flagIcmsRetidoCalculado;
    private boolean flagLiberaEntradaSemPedido;
    private ETipoSubstituicao eTipoSubstituicaoSimulacao;
    private Collection<ItemVinculoNota> itemVinculoNota;
    private Collection<PagamentoTelevendas> pagamentoTelevendas;
    private boolean flagGrpEcon;
    private boolean xmlTransf;
    private boolean flagFreteBaseIcms;
    private boolean notaEmRegimeSimplesNacional;
    private BigDecimal vlrFecopSt = BigDecimal.ZERO;
    private BigDecimal vlrFecopStRet = BigDecimal.ZERO;
    private BigDecimal vlrFecop = BigDecimal.ZERO;
    private int flagNaoAbaterIcmsDesonerado;
    private int flagIcmsSubstPagoAnterior = 0;
    private boolean flagNaoBarrarPbmCriticasEntrada = false;
    private boolean flagNaoBarrarErrosNotaFiscal = false;
    /**
     * Boxed Integer, unlike the other int codes, so setRegimeTributario(null) is possible and
     * callers that unbox it must handle null.
     */
    private Integer regimeTributario = 0;
    private boolean abaterIcmsDesoneradoValorNotaFiscal = false;
    private boolean flagReposicaoPbm = false;
    /**
     * The only money field with no initial value; it stays null until setVlrSubsidioMarketplace is
     * called.
     */
    private BigDecimal vlrSubsidioMarketplace;
    private boolean aplicarDescontoIcmsDesoneradoTotalNf = false;
    private int tpRessarcAdjudicacao = 0;
    /**
     * Read and written by two accessor pairs,
     * getCdCtrRessarcAdjudicacao/setCdCtrRessarcAdjudicacao and
     * getCdCtrRessarcAjudicacao/setCdCtrRessarcAjudicacao, which share this one field.
     */
    private int cdCtrRessarcAjudicacao = 0;
    private boolean validaValoresPeloImposto = false;
    private String cpfCnpjEntrega = "";
    private BigDecimal vlrIcmsSubstitutoCab = BigDecimal.ZERO;
    private boolean cte = false;
    private String tpNfDebito = "";

    /**
     * The interface check is derived, not stored: any user code above zero turns it on, and 0 or a
     * negative code leaves it off.
     */
    @Override
    public boolean isIgnorarValidacao() {
        return cdUsuLiberouCustoVariacao > 0;
    }

    public boolean isFlagIcmsRetidoCalculado() {
        return flagIcmsRetidoCalculado;
    }

    public void setFlagIcmsRetidoCalculado(boolean flagIcmsRetidoCalculado) {
        this.flagIcmsRetidoCalculado = flagIcmsRetidoCalculado;
    }

    public boolean isRessarcimentoIcms() {
        // Adds the two values before comparing, so a positive and an equal negative value cancel:
        // base 10 and ICMS -10 sum to 0 and give false.
        return vlrRessarcimentoBaseSubst.add(vlrRessarcimentoIcmsSubst).compareTo(BigDecimal.ZERO) > 0 ;
    }

    public boolean isAdjucacaoIcms() {
        // Same sum-then-compare rule as isRessarcimentoIcms, applied to the two adj values.
        return vlrAdjBaseIcms.add(vlrAdjIcms).compareTo(BigDecimal.ZERO) > 0 ;
    }

    public boolean isValidaCabecalhoItens() {
        // True only when all four values sum to exactly zero, as they do with the defaults; it is
        // not simply the negation of the two checks above, since ressarcimento 5 with adj -5 also
        // sums to 0 and gives true.
        return vlrRessarcimentoBaseSubst.add(vlrRessarcimentoIcmsSubst).add(vlrAdjBaseIcms).add(vlrAdjIcms).compareTo(BigDecimal.ZERO) == 0;
    }

    public boolean isControlaNrNota() {
        return controlaNrNota;
    }

    public void setControlaNrNota(boolean controlaNrNota) {
        this.controlaNrNota = controlaNrNota;
    }

    public BigDecimal getVlrAdjBaseIcms() {
        return vlrAdjBaseIcms;
    }

    public void setVlrAdjBaseIcms(BigDecimal vlrAdjBaseIcms) {
        this.vlrAdjBaseIcms = vlrAdjBaseIcms;
    }

    public BigDecimal getVlrAdjIcms() {
        return vlrAdjIcms;
    }

    public void setVlrAdjIcms(BigDecimal vlrAdjIcms) {
        this.vlrAdjIcms = vlrAdjIcms;
    }

    public ECdNfToVinculo getCdNfToVinculo() {
        return cdNfToVinculo;
    }

    public void setCdNfToVinculo(ECdNfToVinculo cdNfToVinculo) {
        this.cdNfToVinculo = cdNfToVinculo;
    }

    public String getIpServidor() {
        return ipServidor;
    }

    public void setIpServidor(String ipServidor) {
        this.ipServidor = ipServidor;
    }

    @Override
    public int getHashErro() {
        return hashErro;
    }

    @Override
    public void setHashErro(int hashErro) {
        this.hashErro = hashErro;
    }

    @Override
    public MovimentoOperacao getMovimentoOperacao() {
        return movimentoOperacao;
    }

    public void setMovimentoOperacao(MovimentoOperacao movimentoOperacao) {
        this.movimentoOperacao = movimentoOperacao;
    }

    @Override
    public Pessoa getDestinatario() {
        return destinatario;
    }

    public void setDestinatario(Pessoa destinatario) {
        this.destinatario = destinatario;
    }

    @Override
    public Pessoa getEmitente() {
        return emitente;
    }

    public void setEmitente(Pessoa emitente) {
        this.emitente = emitente;
    }

    @Override
    public Collection<Item> getItens() {
        // Builds a new raw ArrayList on each call, so adding to or removing from the result leaves
        // notaFiscalItens untouched, while the elements are the same NotaFiscalItem objects;
        // reading through getNotaFiscalItens also creates that list if it was null.
        Collection collection = new ArrayList();
        for(NotaFiscalItem notaFiscalItem : this.getNotaFiscalItens()) {
            collection.add(notaFiscalItem);
        }
        return collection;
    }

    public Collection<NotaFiscalItem> getNotaFiscalItens() {
        // Creates the list on first read, so this getter never returns null unless
        // setNotaFiscalItens(null) is followed by a direct field read.
        if(notaFiscalItens==null){
            notaFiscalItens=new ArrayList<>();
        }
        return notaFiscalItens;
    }

    public void setNotaFiscalItens(Collection<NotaFiscalItem> notaFiscalItens) {
        this.notaFiscalItens = notaFiscalItens;
    }

    public boolean isMovimentacao(){
        // True whenever a MovimentoOperacao has been set; isIcmsDesoneradoAbatidoNoVlrTotal calls
        // getTpMov on it without this check, so that method needs this to be true.
        return this.getMovimentoOperacao()!= null;
    }

    public boolean isCtrLoteFilial() {
        return ctrLoteFilial;
    }

    public void setCtrLoteFilial(boolean ctrLoteFilial) {
        this.ctrLoteFilial = ctrLoteFilial;
    }

    public String getCdPedWms() {
        return cdPedWms;
    }

    public void setCdPedWms(String cdPedWms) {
        this.cdPedWms = cdPedWms;
    }

    public int getCdRessup() {
        return cdRessup;
    }

    public void setCdRessup(int cdRessup) {
        this.cdRessup = cdRessup;
    }

    public int getFlagPrioridade() {
        return flagPrioridade;
    }

    public void setFlagPrioridade(int flagPrioridade) {
        this.flagPrioridade = flagPrioridade;
    }

    public boolean isTpTransfVendaGrupo() {
        return tpTransfVendaGrupo;
    }

    public void setTpTransfVendaGrupo(boolean tpTransfVendaGrupo) {
        this.tpTransfVendaGrupo = tpTransfVendaGrupo;
    }

    public PagamentoCreditoNotaFiscal getCreditoNotaFiscal() {
        return creditoNotaFiscal;
    }

    public void setCreditoNotaFiscal(PagamentoCreditoNotaFiscal creditoNotaFiscal) {
        this.creditoNotaFiscal = creditoNotaFiscal;
    }

    public boolean isNfeValidada() {
        return nfeValidada;
    }

    public void setNfeValidada(boolean nfeValidada) {
        this.nfeValidada = nfeValidada;
    }

    public boolean isNotaNFE() {
        return notaNFE;
    }

    public void setNotaNFE(boolean notaNFE) {
        this.notaNFE = notaNFE;
    }

    public boolean isIntegracao() {
        return integracao;
    }

    public void setIntegracao(boolean integracao) {
        this.integracao = integracao;
    }

    public boolean isExisteServico() {
        return existeServico;
    }

    public void setExisteServico(boolean existeServico) {
        this.existeServico = existeServico;
    }

    public int getModNota() {
        return modNota;
    }

    public void setModNota(int modNota) {
        this.modNota = modNota;
    }

    public boolean isDanfe() {
        return danfe;
    }

    public void setDanfe(boolean danfe) {
        this.danfe = danfe;
    }

    public BigDecimal getVlrFrete() {
        return vlrFrete;
    }

    public void setVlrFrete(BigDecimal vlrFrete) {
        this.vlrFrete = vlrFrete;
    }

    public BigDecimal getVlrOutros() {
        return vlrOutros;
    }

    public void setVlrOutros(BigDecimal vlrOutros) {
        this.vlrOutros = vlrOutros;
    }

    public BigDecimal getVlrTotProd() {
        return vlrTotProd;
    }

    public void setVlrTotProd(BigDecimal vlrTotProd) {
        this.vlrTotProd = vlrTotProd;
    }

    public int getCdNtOp() {
        return cdNtOp;
    }

    public void setCdNtOp(int cdNtOp) {
        this.cdNtOp = cdNtOp;
    }

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public BigDecimal getVlrIpi() {
        return vlrIpi;
    }

    public void setVlrIpi(BigDecimal vlrIpi) {
        this.vlrIpi = vlrIpi;
    }

    public BigDecimal getVlrIsentas() {
        return vlrIsentas;
    }

    public void setVlrIsentas(BigDecimal vlrIsentas) {
        this.vlrIsentas = vlrIsentas;
    }

    public BigDecimal getVlrEstorno() {
        return vlrEstorno;
    }

    public void setVlrEstorno(BigDecimal vlrEstorno) {
        this.vlrEstorno = vlrEstorno;
    }

    public int getNrConhTransp() {
        return nrConhTransp;
    }

    public void setNrConhTransp(int nrConhTransp) {
        this.nrConhTransp = nrConhTransp;
    }

    public int getDev() {
        return dev;
    }

    public void setDev(int dev) {
        this.dev = dev;
    }

    public int getCob() {
        return cob;
    }

    public void setCob(int cob) {
        this.cob = cob;
    }

    public int getStsNf() {
        return stsNf;
    }

    public void setStsNf(int stsNf) {
        this.stsNf = stsNf;
    }

    public String getHist() {
        return hist;
    }

    public void setHist(String hist) {
        this.hist = hist;
    }

    public String getHist2() {
        return hist2;
    }

    public void setHist2(String hist2) {
        this.hist2 = hist2;
    }

    public int getCdVal() {
        return cdVal;
    }

    public void setCdVal(int cdVal) {
        this.cdVal = cdVal;
    }

    public int getTpNf() {
        return tpNf;
    }

    public void setTpNf(int tpNf) {
        this.tpNf = tpNf;
    }

    public int getCdNfSaida() {
        return cdNfSaida;
    }

    public void setCdNfSaida(int cdNfSaida) {
        this.cdNfSaida = cdNfSaida;
    }

    public int getTpDevNf() {
        return tpDevNf;
    }

    public void setTpDevNf(int tpDevNf) {
        this.tpDevNf = tpDevNf;
    }

    public int getImpNf() {
        return impNf;
    }

    public void setImpNf(int impNf) {
        this.impNf = impNf;
    }

    public int getOrigLanc() {
        return origLanc;
    }

    public void setOrigLanc(int origLanc) {
        this.origLanc = origLanc;
    }

    public int getCdNfProd() {
        return cdNfProd;
    }

    public void setCdNfProd(int cdNfProd) {
        this.cdNfProd = cdNfProd;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public Date getDtUltAlt() {
        return dtUltAlt;
    }

    public void setDtUltAlt(Date dtUltAlt) {
        this.dtUltAlt = dtUltAlt;
    }

    public BigDecimal getNfIpiBaseCalc() {
        return nfIpiBaseCalc;
    }

    public void setNfIpiBaseCalc(BigDecimal nfIpiBaseCalc) {
        this.nfIpiBaseCalc = nfIpiBaseCalc;
    }

    public BigDecimal getVlrEncgFin() {
        return vlrEncgFin;
    }

    public void setVlrEncgFin(BigDecimal vlrEncgFin) {
        this.vlrEncgFin = vlrEncgFin;
    }

    public BigDecimal getPercIcmsEncgFin() {
        return percIcmsEncgFin;
    }

    public void setPercIcmsEncgFin(BigDecimal percIcmsEncgFin) {
        this.percIcmsEncgFin = percIcmsEncgFin;
    }

    public int getEncgTrib() {
        return encgTrib;
    }

    public void setEncgTrib(int encgTrib) {
        this.encgTrib = encgTrib;
    }

    public int getTpLanc() {
        return tpLanc;
    }

    public void setTpLanc(int tpLanc) {
        this.tpLanc = tpLanc;
    }

    public NotaFiscalPedido getPedido() {
        // Creating the pedido here means getPedido().x never fails on null, but it also leaves a
        // non-null pedido behind, which clone() then copies.
        if(pedido==null){
            pedido= new NotaFiscalPedido();
        }
        return pedido;
    }

    public void setPedido(NotaFiscalPedido pedido) {
        this.pedido = pedido;
    }

    public String getHrEmiNf() {
        return hrEmiNf;
    }

    public void setHrEmiNf(String hrEmiNf) {
        this.hrEmiNf = hrEmiNf;
    }

    public int getCdNfSerie() {
        return cdNfSerie;
    }

    public void setCdNfSerie(int cdNfSerie) {
        this.cdNfSerie = cdNfSerie;
    }

    public BigDecimal getVlrDescCab() {
        return vlrDescCab;
    }

    public void setVlrDescCab(BigDecimal vlrDescCab) {
        this.vlrDescCab = vlrDescCab;
    }

    public String getInfDesconto() {
        return infDesconto;
    }

    public void setInfDesconto(String infDesconto) {
        this.infDesconto = infDesconto;
    }

    @Override
    public Observacoes getObservacoes() {
        return observacoes;
    }

    public void setObservacoes(Observacoes observacoes) {
        this.observacoes = observacoes;
    }

    public Date getDtEntradaEst() {
        return dtEntradaEst;
    }

    public void setDtEntradaEst(Date dtEntradaEst) {
        this.dtEntradaEst = dtEntradaEst;
    }

    public int getPercIpiFrete() {
        return percIpiFrete;
    }

    public void setPercIpiFrete(int percIpiFrete) {
        this.percIpiFrete = percIpiFrete;
    }

    public BigDecimal getVlrPercIpiFrete() {
        return vlrPercIpiFrete;
    }

    public void setVlrPercIpiFrete(BigDecimal vlrPercIpiFrete) {
        this.vlrPercIpiFrete = vlrPercIpiFrete;
    }

    public BigDecimal getPgtoVistaPrazo() {
        return pgtoVistaPrazo;
    }

    public void setPgtoVistaPrazo(BigDecimal pgtoVistaPrazo) {
        this.pgtoVistaPrazo = pgtoVistaPrazo;
    }

    public int getFlagRateioDif() {
        return flagRateioDif;
    }

    public void setFlagRateioDif(int flagRateioDif) {
        this.flagRateioDif = flagRateioDif;
    }

    public int getNrSeloSaida() {
        return nrSeloSaida;
    }

    public void setNrSeloSaida(int nrSeloSaida) {
        this.nrSeloSaida = nrSeloSaida;
    }

    public int getNrFormulario() {
        return nrFormulario;
    }

    public void setNrFormulario(int nrFormulario) {
        this.nrFormulario = nrFormulario;
    }

    public int getCdMtCancel() {
        return cdMtCancel;
    }

    public void setCdMtCancel(int cdMtCancel) {
        this.cdMtCancel = cdMtCancel;
    }

    public int getFlagNGerarDar() {
        return flagNGerarDar;
    }

    public void setFlagNGerarDar(int flagNGerarDar) {
        this.flagNGerarDar = flagNGerarDar;
    }

    public String getNrPedForn() {
        return nrPedForn;
    }

    public void setNrPedForn(String nrPedForn) {
        this.nrPedForn = nrPedForn;
    }

    public int getIgnorarGeracaoFinan() {
        return ignorarGeracaoFinan;
    }

    public void setIgnorarGeracaoFinan(int ignorarGeracaoFinan) {
        this.ignorarGeracaoFinan = ignorarGeracaoFinan;
    }

    public int getFlagDesacordo() {
        return flagDesacordo;
    }

    public void setFlagDesacordo(int flagDesacordo) {
        this.flagDesacordo = flagDesacordo;
    }

    public int getCdUsuLiberouDesacordo() {
        return cdUsuLiberouDesacordo;
    }

    public void setCdUsuLiberouDesacordo(int cdUsuLiberouDesacordo) {
        this.cdUsuLiberouDesacordo = cdUsuLiberouDesacordo;
    }

    public int getCdUsuLiberouCustoVariacao() {
        return cdUsuLiberouCustoVariacao;
    }

    public void setCdUsuLiberouCustoVariacao(int cdUsuLiberouCustoVariacao) {
        this.cdUsuLiberouCustoVariacao = cdUsuLiberouCustoVariacao;
    }

    public int getFlagNfProdTotalBruto() {
        return flagNfProdTotalBruto;
    }

    public void setFlagNfProdTotalBruto(int flagNfProdTotalBruto) {
        this.flagNfProdTotalBruto = flagNfProdTotalBruto;
    }

    public int getCdMtDevVd() {
        return cdMtDevVd;
    }

    public void setCdMtDevVd(int cdMtDevVd) {
        this.cdMtDevVd = cdMtDevVd;
    }

    public Date getDtContabilizar() {
        return dtContabilizar;
    }

    public void setDtContabilizar(Date dtContabilizar) {
        this.dtContabilizar = dtContabilizar;
    }

    public int getFreteIncideBaseIcms() {
        return freteIncideBaseIcms;
    }

    public void setFreteIncideBaseIcms(int freteIncideBaseIcms) {
        this.freteIncideBaseIcms = freteIncideBaseIcms;
    }

    
    public Transportadora getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Transportadora transportadora) {
        this.transportadora = transportadora;
    }

    public String getAplicativo() {
        return aplicativo;
    }

    public void setAplicativo(String aplicativo) {
        this.aplicativo = aplicativo;
    }

    public String getVersaoAplicativo() {
        return versaoAplicativo;
    }

    public void setVersaoAplicativo(String versaoAplicativo) {
        this.versaoAplicativo = versaoAplicativo;
    }

    public long getCdCtrDanfeProvisorio() {
        return cdCtrDanfeProvisorio;
    }

    public void setCdCtrDanfeProvisorio(long cdCtrDanfeProvisorio) {
        this.cdCtrDanfeProvisorio = cdCtrDanfeProvisorio;
    }

    public long getCdCtrPreEntrada() {
        return cdCtrPreEntrada;
    }

    public void setCdCtrPreEntrada(long cdCtrPreEntrada) {
        this.cdCtrPreEntrada = cdCtrPreEntrada;
    }

    public Collection<DebitoCredito> getFaturas() {
        // faturas is created here when null, so it is an ArrayList unless replaced by
        // setFaturas or clone().
        if(faturas == null) {
            faturas = new ArrayList();
        }
        return faturas;
    }

    public void addFaturas(Collection<DebitoCredito> colectionDebitoCredito ){
        // Appends to the existing list, creating it first if needed, so repeated calls add up;
        // setFaturas, by contrast, replaces the list.
        getFaturas().addAll(colectionDebitoCredito);
    }

    /**
     * Replaces the list: after several calls the note holds only the faturas of the last one.
     * A null argument leaves getFaturas() to start a new empty list.
     */
    public void setFaturas(Collection<DebitoCredito> faturas) {
        this.faturas = faturas;
    }

    public boolean isGeraDare() {
        return geraDare;
    }

    public void setGeraDare(boolean geraDare) {
        this.geraDare = geraDare;
    }

    public BigDecimal getVlrTotalDifEntrada() {
        return vlrTotalDifEntrada;
    }

    public void setVlrTotalDifEntrada(BigDecimal vlrTotalDifEntrada) {
        this.vlrTotalDifEntrada = vlrTotalDifEntrada;
    }

    public BigDecimal getVlrPis() {
        return vlrPis;
    }

    public void setVlrPis(BigDecimal vlrPis) {
        this.vlrPis = vlrPis;
    }

    public BigDecimal getVlrConfins() {
        return vlrConfins;
    }

    public void setVlrConfins(BigDecimal vlrConfins) {
        this.vlrConfins = vlrConfins;
    }

    public Icms getIcms() {
        return icms;
    }

    public void setIcms(Icms icms) {
        this.icms = icms;
    }

    public NotaSaida getNotaSaida() {
        return notaSaida;
    }

    public void setNotaSaida(NotaSaida notaSaida) {
        this.notaSaida = notaSaida;
    }

    public NotaNfeInfo getNfeInfo() {
        return nfeInfo;
    }

    public void setNfeInfo(NotaNfeInfo nfeInfo) {
        this.nfeInfo = nfeInfo;
    }

    public boolean isNaoRecalcularImposto() {
        return naoRecalcularImposto;
    }

    public void setNaoRecalcularImposto(boolean naoRecalcularImposto) {
        this.naoRecalcularImposto = naoRecalcularImposto;
    }

    public BigDecimal getVlrRessarcimentoBaseSubst() {
        return vlrRessarcimentoBaseSubst;
    }

    public void setVlrRessarcimentoBaseSubst(BigDecimal vlrRessarcimentoBaseSubst) {
        this.vlrRessarcimentoBaseSubst = vlrRessarcimentoBaseSubst;
    }

    public BigDecimal getVlrRessarcimentoIcmsSubst() {
        return vlrRessarcimentoIcmsSubst;
    }

    public void setVlrRessarcimentoIcmsSubst(BigDecimal vlrRessarcimentoIcmsSubst) {
        this.vlrRessarcimentoIcmsSubst = vlrRessarcimentoIcmsSubst;
    }

    public boolean isFlagLiberaEntradaSemPedido() {
        return flagLiberaEntradaSemPedido;
    }

    public void setFlagLiberaEntradaSemPedido(boolean flagLiberaEntradaSemPedido) {
        this.flagLiberaEntradaSemPedido = flagLiberaEntradaSemPedido;
    }

    public Collection<DevolucaoNfeChaveReferencia> getDevolucaoNfeChaveReferencias() {

        // Created on first read like the other collection getters; clone() leaves this list as
        // super.clone() set it.
        if(devolucaoNfeChaveReferencias == null) {

            devolucaoNfeChaveReferencias = new ArrayList();

        }

        return devolucaoNfeChaveReferencias;
    }


    public void setDevolucaoNfeChaveReferencias(Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias) {
        this.devolucaoNfeChaveReferencias = devolucaoNfeChaveReferencias;
    }

    public ETipoSubstituicao geteTipoSubstituicaoSimulacao() {
        return eTipoSubstituicaoSimulacao;
    }

    public void seteTipoSubstituicaoSimulacao(ETipoSubstituicao eTipoSubstituicaoSimulacao) {
        this.eTipoSubstituicaoSimulacao = eTipoSubstituicaoSimulacao;
    }

    public boolean isFlagGrpEcon() {
        return flagGrpEcon;
    }

    public void setFlagGrpEcon(boolean flagGrpEcon) {
        this.flagGrpEcon = flagGrpEcon;
    }

    public boolean isXmlTransf() {
        return xmlTransf;
    }

    public void setXmlTransf(boolean xmlTransf) {
        this.xmlTransf = xmlTransf;
    }

    public Collection<ItemVinculoNota> getItemVinculoNota() {
        // Created on first read; clone() gives the copy its own list of cloned ItemVinculoNota
        // objects when this is non-null.
        if(itemVinculoNota == null) {
            itemVinculoNota = new ArrayList();
        }
        return itemVinculoNota;
    }

    public void setItemVinculoNota(Collection<ItemVinculoNota> itemVinculoNota) {
        this.itemVinculoNota = itemVinculoNota;
    }

    public Collection<PagamentoTelevendas> getPagamentoTelevendas() {
        // Created on first read; getValorSaldoTelevendas iterates this list, so a note with no
        // payments yields zero there.
        if(pagamentoTelevendas == null){
            pagamentoTelevendas = new ArrayList();
        }
        return pagamentoTelevendas;
    }

    public void setPagamentoTelevendas(Collection<PagamentoTelevendas> pagamentoTelevendas) {
        this.pagamentoTelevendas = pagamentoTelevendas;
    }

    public boolean isNotaEmRegimeSimplesNacional() {
        return notaEmRegimeSimplesNacional;
    }

    public void setNotaEmRegimeSimplesNacional(boolean notaEmRegimeSimplesNacional) {
        this.notaEmRegimeSimplesNacional = notaEmRegimeSimplesNacional;
    }

    public BigDecimal getVlrFecopSt() {
        return vlrFecopSt;
    }

    public void setVlrFecopSt(BigDecimal vlrFecopSt) {
        this.vlrFecopSt = vlrFecopSt;
    }

    public BigDecimal getVlrFecopStRet() {
        return vlrFecopStRet;
    }

    public void setVlrFecopStRet(BigDecimal vlrFecopStRet) {
        this.vlrFecopStRet = vlrFecopStRet;
    }

    public BigDecimal getVlrFecop() {
        return vlrFecop;
    }

    public void setVlrFecop(BigDecimal vlrFecop) {
        this.vlrFecop = vlrFecop;
    }

    public int getFlagNaoAbaterIcmsDesonerado() {
        return flagNaoAbaterIcmsDesonerado;
    }

    public void setFlagNaoAbaterIcmsDesonerado(int flagNaoAbaterIcmsDesonerado) {
        this.flagNaoAbaterIcmsDesonerado = flagNaoAbaterIcmsDesonerado;
    }

    public long getCdFilialNfSai() {
        return cdFilialNfSai;
    }

    public void setCdFilialNfSai(long cdFilialNfSai) {
        this.cdFilialNfSai = cdFilialNfSai;
    }

    public int getFlagIcmsSubstPagoAnterior() {
        return flagIcmsSubstPagoAnterior;
    }

    public void setFlagIcmsSubstPagoAnterior(int flagIcmsSubstPagoAnterior) {
        this.flagIcmsSubstPagoAnterior = flagIcmsSubstPagoAnterior;
    }

    public boolean isFlagNaoBarrarPbmCriticasEntrada() {
        return flagNaoBarrarPbmCriticasEntrada;
    }

    public void setFlagNaoBarrarPbmCriticasEntrada(boolean flagNaoBarrarPbmCriticasEntrada) {
        this.flagNaoBarrarPbmCriticasEntrada = flagNaoBarrarPbmCriticasEntrada;
    }

    public boolean isFlagNaoBarrarErrosNotaFiscal() {
        return flagNaoBarrarErrosNotaFiscal;
    }

    public void setFlagNaoBarrarErrosNotaFiscal(boolean flagNaoBarrarErrosNotaFiscal) {
        this.flagNaoBarrarErrosNotaFiscal = flagNaoBarrarErrosNotaFiscal;
    }

    @Override
    public boolean isFlagFreteBaseIcms() {
        return flagFreteBaseIcms;
    }

    @Override
    public void setFlagFreteBaseIcms(boolean flagFreteBaseIcms) {
        this.flagFreteBaseIcms = flagFreteBaseIcms;
    }

    public Integer getRegimeTributario() {
        return regimeTributario;
    }

    public void setRegimeTributario(Integer regimeTributario) {
        this.regimeTributario = regimeTributario;
    }

    public boolean isAbaterIcmsDesoneradoValorNotaFiscal() {
        return abaterIcmsDesoneradoValorNotaFiscal;
    }

    public void setAbaterIcmsDesoneradoValorNotaFiscal(boolean abaterIcmsDesoneradoValorNotaFiscal) {
        this.abaterIcmsDesoneradoValorNotaFiscal = abaterIcmsDesoneradoValorNotaFiscal;
    }

    public BigDecimal getVlrSubsidioMarketplace() {
        return vlrSubsidioMarketplace;
    }

    public void setVlrSubsidioMarketplace(BigDecimal vlrSubsidioMarketplace) {
        this.vlrSubsidioMarketplace = vlrSubsidioMarketplace;
    }

    // True when the note's total differs from the items' sum beyond the tolerance,
    // both with and without the exempted ICMS taken off
    public boolean isIcmsDesoneradoAbatidoNoVlrTotal(){

        // Recomputed on every call from the current items; whether the tax values come from the
        // items or from their Imposto depends on validaValoresPeloImposto.
        NotaFiscalItemTotal notaFiscalItemTotal = getNotaFiscalItemTotal();
        // The item sum is ST + product total + freight + other costs + IPI + FecopSt - discount;
        // for example 10 + 100 + 5 + 0 + 5 + 0 - 0 = 120.
        BigDecimal vlrSoma = notaFiscalItemTotal.getVlrTotalIcmsSubsItem().add(notaFiscalItemTotal.getVlrTotalItem())
                                      .add(notaFiscalItemTotal.getVlrTotalFreteItItem())
                                      .add(notaFiscalItemTotal.getVlrTotalOutrasDespesasItem())
                                      .add(notaFiscalItemTotal.getVlrTotalIpiItem())
                                      .add(notaFiscalItemTotal.getVlrTotalFecopSt())
                                      .subtract(notaFiscalItemTotal.getVlrTotalDescontoItem());
        // For movement type 66 the ST amount added above is taken back out, so with the example
        // the sum drops from 120 to 110.
        if(getMovimentoOperacao().getTpMov() == 66) {
            vlrSoma = vlrSoma.subtract(notaFiscalItemTotal.getVlrTotalIcmsSubsItem());
        }
        // Absolute gap between the credit's vlrNf and the item sum; a credit must be set, because
        // getCreditoNotaFiscal is dereferenced here. With vlrNf 108 and sum 120 the gap is 12.
        BigDecimal vlrAcumuladoTotalNotaCalculo = getCreditoNotaFiscal().getVlrNf().subtract(vlrSoma).abs();
        // Both conditions must exceed the tolerance: with a gap of 12 and an exempted ICMS of 12,
        // the second check sees |12 - 12| = 0, which is not above 0.009, so the result is false.
        return vlrAcumuladoTotalNotaCalculo.compareTo(this.getVlrTotalDifEntrada()) > 0
               && vlrAcumuladoTotalNotaCalculo.subtract(notaFiscalItemTotal.getVlrTotalDesoneracao()).abs().compareTo(this.getVlrTotalDifEntrada()) > 0;
    }


    public boolean isItemForDareDifal() {
        // Stops at the first item that generates DIFAL; an empty item list returns false.
        for (Item item : this.getItens()) {
            if (item.isGerarDifal()) return true;
        }

        return false;
    }

    public BigDecimal getValorDareDifal(){
        Collection<Item> itens = this.getItens();
        BigDecimal vlrTotal  = BigDecimal.ZERO;
        // Iterates a fresh copy from getItens, so the item list itself is not changed.
        for (Item item : itens) {
            if (item.isGerarDifal()){
                // Each DIFAL item adds its net value: items of 100 with discount 10 and 50 with no
                // discount give 90 + 50 = 140, and items without DIFAL add nothing.
                vlrTotal = vlrTotal.add(item.getVlrTotalProd().subtract(item.getVlrDesc())) ;
            }
        }
        return vlrTotal;
    }

    public boolean isItemForDare() {
        // Broader than isItemForDareDifal: an item counts if it generates DAR or DIFAL, so any
        // item true there is also true here.
        for (Item item : this.getItens()) {
            if(item.isGerarDar() || item.isGerarDifal()){
                return true;
            }
        }
        return false;
    }


    public BigDecimal getTotalVlrIcmsDesonerado() {
        BigDecimal vlrTotalIcmsDesonerado =  BigDecimal.ZERO;
        // Iterates the field directly, not getNotaFiscalItens, so the item list must already exist
        // when this is called.
        for(NotaFiscalItem notaFiscalItem: notaFiscalItens ) {
            // Each item is rounded to 2 places half-even before summing: two items of 0.005 round
            // to 0.00 each and total 0.00, while summing first would give 0.01.
            vlrTotalIcmsDesonerado = vlrTotalIcmsDesonerado.add(notaFiscalItem.getVlrIcmsDesonerado().setScale(2, RoundingMode.HALF_EVEN));
        }

        return vlrTotalIcmsDesonerado;
    }

    public BigDecimal totalVlrIcmsSubs() {
        BigDecimal vlrTotalIcmsSubst =  BigDecimal.ZERO;
        // Reads the field directly like getTotalVlrIcmsDesonerado, so the item list must already
        // exist.
        for(NotaFiscalItem notaFiscalItem: notaFiscalItens ) {
            // Items without an Imposto are skipped; each other item's ST value is rounded to 4
            // places half-even before it is added.
            if(notaFiscalItem.getImpostoItem()!=null){
                vlrTotalIcmsSubst = vlrTotalIcmsSubst.add(notaFiscalItem.getImpostoItem().getVlrIcmsSubs().setScale(4, RoundingMode.HALF_EVEN));
            }
        }

        return vlrTotalIcmsSubst;
    }

    public BigDecimal getTotalVlrBaseCalcEfet() {
        BigDecimal total =  BigDecimal.ZERO;
        for(NotaFiscalItem notaFiscalItem: notaFiscalItens ) {
            // Items without a tributacao are skipped; for the others, getParamImposto() is
            // dereferenced without a check, so it must be set.
            if(notaFiscalItem.getTributacao()!=null){
                total = total.add(notaFiscalItem.getTributacao().getParamImposto().getVlrEfetBaseIcms());
            }
        }

        return total;
    }

    public BigDecimal getTotalVlrEfetIcms() {
        BigDecimal total =  BigDecimal.ZERO;
        for(NotaFiscalItem notaFiscalItem: notaFiscalItens ) {
            // Same skip rule as getTotalVlrBaseCalcEfet, summing the effective ICMS value, with no
            // rounding applied.
            if(notaFiscalItem.getTributacao()!=null){
                total = total.add(notaFiscalItem.getTributacao().getParamImposto().getVlrEfetIcms());
            }
        }

        return total;
    }
    
    public BigDecimal totalVlrFecopSt() {
        BigDecimal vlrTotalFectopSt =  BigDecimal.ZERO;
        for(NotaFiscalItem notaFiscalItem: notaFiscalItens ) {

            // Only items that have an Imposto are read; for those, getTributacao() and its
            // getParamImposto() are dereferenced without a null check.
            if(notaFiscalItem.getImpostoItem() != null){
                Imposto imposto = notaFiscalItem.getImpostoItem();
                // FecopSt is counted only for items whose tax parameters enable DAR generation for
                // FecopSt; each counted value is rounded to 4 places half-even, e.g. 1.23456 adds
                // 1.2346.
                if(notaFiscalItem.getTributacao().getParamImposto().isGerarDarFecopSt()){
                    vlrTotalFectopSt = vlrTotalFectopSt.add(imposto.getVlrFecopSt().setScale(4, RoundingMode.HALF_EVEN));
                }
            }
        }

        return vlrTotalFectopSt;
    }


    public NotaFiscalItemTotal getNotaFiscalItemTotal() {
        // Returns a fresh accumulator each call, so the totals reflect the items at the moment of
        // the call and are never cached.
        NotaFiscalItemTotal notaFiscalItemTotal = new NotaFiscalItemTotal();
        // With validaValoresPeloImposto false (the default), ICMS, ST, IPI and Fecop values come
        // from the item's own fields; the else branch reads them from getImposto(), which must
        // then be non-null on every item.
        if(!this.isValidaValoresPeloImposto()) {
            for (NotaFiscalItem notaFiscalItem : this.getNotaFiscalItens()) {
                // Only items flagged with indTotal 1 add their product value to the total;
                // discount, freight and the other amounts below are added for every item whatever
                // the flag.
                if (notaFiscalItem.getIndTotal() == 1) {
                    notaFiscalItemTotal.addVlrTotalItem(notaFiscalItem.getVlrTotalProd());
                }
                notaFiscalItemTotal.addVlrTotalDescontoItem(notaFiscalItem.getVlrDesc());
                notaFiscalItemTotal.addVlrTotalBaseIcmsItem(notaFiscalItem.getVlrBaseIcms());
                notaFiscalItemTotal.addVlrTotalIcmsItItem(notaFiscalItem.getVlrIcmsIt());
                notaFiscalItemTotal.addVlrTotalBaseSubsItem(notaFiscalItem.getVlrBaseSubs());
                notaFiscalItemTotal.addVlrTotalIcmsSubsItem(notaFiscalItem.getVlrIcmsSubs());
                notaFiscalItemTotal.addVlrTotalFreteItItem(notaFiscalItem.getVlrFreteIt());
                notaFiscalItemTotal.addVlrTotalOutrasDespesasItem(notaFiscalItem.getVlrOutrasDespesas());
                notaFiscalItemTotal.addVlrTotalIpiItem(notaFiscalItem.getVlrIpi());
                notaFiscalItemTotal.addVlrTotalDesoneracao(notaFiscalItem.getVlrIcmsDesonerado());
                // Items flagged with 1 also go into a separate exempted-ICMS total and bump its
                // count, while addVlrTotalDesoneracao above always receives the value; items of 4
                // and 6 with only the first flagged give 10 overall, 4 flagged and a count of 1.
                if (notaFiscalItem.getAbaterIcmsDesoneradoItem() == 1) {
                    notaFiscalItemTotal.addVlrTotalDesoneracaoChecado(notaFiscalItem.getVlrIcmsDesonerado());
                    notaFiscalItemTotal.addTotalItensDesoneradosChecado();
                }
                notaFiscalItemTotal.addVlrTotalFecop(notaFiscalItem.getVlrFecop());
                notaFiscalItemTotal.addVlrTotalFecopStRet(notaFiscalItem.getVlrFecopStRet());
                notaFiscalItemTotal.addVlrTotalFecopSt(notaFiscalItem.getVlrFecopSt());
            }
        }else{
            // Same loop as above except that base ICMS, ICMS, ST base, ST, IPI, Fecop, FecopRet
            // and FecopSt are read from getImposto(); discount, freight, other costs and exempted
            // ICMS still come from the item.
            for (NotaFiscalItem notaFiscalItem : this.getNotaFiscalItens()) {
                if (notaFiscalItem.getIndTotal() == 1) {
                    notaFiscalItemTotal.addVlrTotalItem(notaFiscalItem.getVlrTotalProd());
                }
                notaFiscalItemTotal.addVlrTotalDescontoItem(notaFiscalItem.getVlrDesc());
                notaFiscalItemTotal.addVlrTotalBaseIcmsItem(notaFiscalItem.getImposto().getVlrBaseIcms());
                notaFiscalItemTotal.addVlrTotalIcmsItItem(notaFiscalItem.getImposto().getVlrIcms());
                notaFiscalItemTotal.addVlrTotalBaseSubsItem(notaFiscalItem.getImposto().getVlrBaseIcmsSubs());
                notaFiscalItemTotal.addVlrTotalIcmsSubsItem(notaFiscalItem.getImposto().getVlrIcmsSubs());
                notaFiscalItemTotal.addVlrTotalFreteItItem(notaFiscalItem.getVlrFreteIt());
                notaFiscalItemTotal.addVlrTotalOutrasDespesasItem(notaFiscalItem.getVlrOutrasDespesas());
                notaFiscalItemTotal.addVlrTotalIpiItem(notaFiscalItem.getImposto().getVlrIpi());
                notaFiscalItemTotal.addVlrTotalDesoneracao(notaFiscalItem.getVlrIcmsDesonerado());
                if (notaFiscalItem.getAbaterIcmsDesoneradoItem() == 1) {
                    notaFiscalItemTotal.addVlrTotalDesoneracaoChecado(notaFiscalItem.getVlrIcmsDesonerado());
                    notaFiscalItemTotal.addTotalItensDesoneradosChecado();
                }
                notaFiscalItemTotal.addVlrTotalFecop(notaFiscalItem.getImposto().getVlrFecop());
                notaFiscalItemTotal.addVlrTotalFecopStRet(notaFiscalItem.getImposto().getVlrFecopRet());
                notaFiscalItemTotal.addVlrTotalFecopSt(notaFiscalItem.getImposto().getVlrFecopSt());
            }
        }
        return notaFiscalItemTotal;
    }

    public boolean isFlagReposicaoPbm() {
        return flagReposicaoPbm;
    }

    public void setFlagReposicaoPbm(boolean flagReposicaoPbm) {
        this.flagReposicaoPbm = flagReposicaoPbm;
    }

    public boolean isAplicarDescontoIcmsDesoneradoTotalNf() {
        return aplicarDescontoIcmsDesoneradoTotalNf;
    }

    public void setAplicarDescontoIcmsDesoneradoTotalNf(boolean aplicarDescontoIcmsDesoneradoTotalNf) {
        this.aplicarDescontoIcmsDesoneradoTotalNf = aplicarDescontoIcmsDesoneradoTotalNf;
    }

    public int getTpRessarcAdjudicacao() {
        return tpRessarcAdjudicacao;
    }

    public void setTpRessarcAdjudicacao(int tpRessarcAdjudicacao) {
        this.tpRessarcAdjudicacao = tpRessarcAdjudicacao;
    }

    public int getCdCtrRessarcAdjudicacao() {
        // Reads the same field as getCdCtrRessarcAjudicacao, so either getter sees a value set
        // through either setter.
        return cdCtrRessarcAjudicacao;
    }

    public void setCdCtrRessarcAdjudicacao(int cdCtrRessarcAjudicacao) {
        this.cdCtrRessarcAjudicacao = cdCtrRessarcAjudicacao;
    }

    public int getCdCtrRessarcAjudicacao() {
        // Second name for the same field as getCdCtrRessarcAdjudicacao.
        return cdCtrRessarcAjudicacao;
    }

    public void setCdCtrRessarcAjudicacao(int cdCtrRessarcAjudicacao) {
        this.cdCtrRessarcAjudicacao = cdCtrRessarcAjudicacao;
    }

    public boolean isValidaValoresPeloImposto() {
        return validaValoresPeloImposto;
    }

    public void setValidaValoresPeloImposto(boolean validaValoresPeloImposto) {
        this.validaValoresPeloImposto = validaValoresPeloImposto;
    }

    public String getCpfCnpjEntrega() {
        return cpfCnpjEntrega;
    }

    public void setCpfCnpjEntrega(String cpfCnpjEntrega) {
        this.cpfCnpjEntrega = cpfCnpjEntrega;
    }

    public BigDecimal getVlrIcmsSubstitutoCab() {
        return vlrIcmsSubstitutoCab;
    }

    public void setVlrIcmsSubstitutoCab(BigDecimal vlrIcmsSubstitutoCab) {
        this.vlrIcmsSubstitutoCab = vlrIcmsSubstitutoCab;
    }

    public boolean isCte() {
        return cte;
    }

    public void setCte(boolean cte) {
        this.cte = cte;
    }

    public String getTpNfDebito() {
        return tpNfDebito;
    }

    public void setTpNfDebito(String tpNfDebito) {
        this.tpNfDebito = tpNfDebito;
    }

    @Override
    public String toString() {
        // Adds nothing to the parent's text, so none of this class's fields appear in it.
        return super.toString();
    }

    @Override
    public BigDecimal vlrTotalDocumento() {
        // Without a credit the document total is zero rather than null, so callers can add or
        // compare the result directly.
        if(getCreditoNotaFiscal()!=null){
            return getCreditoNotaFiscal().getVlrNf();
        }

        return BigDecimal.ZERO;
    }

    @Override
    public NotaFiscal clone(){
        try{
            // Starts from super.clone(), which copies the fields; each block below then swaps a
            // shared reference for its own copy, and fields not reassigned here stay as that first
            // copy left them.
            NotaFiscal sc = (NotaFiscal) super.clone();

            if(this.icms!=null)
                sc.icms = this.icms.clone();

            if(this.creditoNotaFiscal!=null)
                sc.creditoNotaFiscal = this.creditoNotaFiscal.clone();
            if(this.pedido!=null)
                sc.pedido =  this.pedido.clone();
            if(this.observacoes!=null)
                sc.observacoes = this.observacoes.clone();
            if(this.transportadora!=null)
                sc.transportadora = this.transportadora.clone();
            if(this.faturas!=null){
                // A new list of cloned entries, so adding, removing or editing faturas on the copy
                // leaves the original's list alone; a null list stays null in the copy.
                sc.faturas = new ArrayList<DebitoCredito>();
                for(DebitoCredito d : this.faturas)
                    sc.faturas.add(d.clone());
            }
            if(this.nfeInfo!=null)
                sc.nfeInfo = this.nfeInfo.clone();
            if(this.notaSaida!=null)
                sc.notaSaida = this.notaSaida.clone();
            if(this.movimentoOperacao!=null)
                sc.movimentoOperacao = this.movimentoOperacao.clone();
            if(this.notaFiscalItens!=null){
                // Items are cloned one by one into a new ArrayList, so total methods run on the
                // copy read its own items.
                sc.notaFiscalItens = new ArrayList<NotaFiscalItem>();
                for(NotaFiscalItem nfi : this.notaFiscalItens)
                    sc.notaFiscalItens.add(nfi.clone());
            }
            if(this.itemVinculoNota!=null){
                sc.itemVinculoNota = new ArrayList<ItemVinculoNota>();
                for(ItemVinculoNota nfi : this.itemVinculoNota)
                    sc.itemVinculoNota.add(nfi.clone());
            }
            if(this.emitente!=null)
                sc.emitente = this.emitente.clone();
            if(this.destinatario!=null)
                sc.destinatario = this.destinatario.clone();
            // The copy has its own icms, credit, pedido, observations, carrier, faturas, NFe info,
            // NotaSaida, movement, items, item links, emitter and recipient whenever those were
            // non-null in the original.
            return sc;
        }catch(CloneNotSupportedException e){
            return this;
        }
    }



    // Sums the televendas payments that count toward the balance; cash counts net of change
    public BigDecimal getValorSaldoTelevendas(final NotaFiscal nf, boolean flagCartao, boolean flagConvenio) {

        // Reads payments from the nf argument, not from this object; totalPagamentosCartao is
        // declared but nothing in this method changes or reads it.
        BigDecimal valor = BigDecimal.ZERO;
        int totalPagamentosCartao = 0;
        // The lazy getter yields an empty list when no payments were set, so the result is then
        // zero.
        for (PagamentoTelevendas p : nf.getPagamentoTelevendas()) {

            // A convenio payment counts only when flagConvenio is true.
            boolean considerarConvenio = (EMoeda.fromCode(p.getCdTipoMoeda()).equals(EMoeda.CONVENIO) && flagConvenio);
            // Cheques, NCC, vale compra and PIX always add their full value; card adds only when
            // flagCartao is false, and any other currency type adds nothing here.
            if (EMoeda.fromCode(p.getCdTipoMoeda()).equals(EMoeda.CHEQUE_APRAZO) || EMoeda.fromCode(p.getCdTipoMoeda()).equals(EMoeda.CHEQUE_AVISTA) || (!flagCartao && EMoeda.fromCode(p.getCdTipoMoeda()).equals(EMoeda.CARTAO)) || EMoeda.fromCode(p.getCdTipoMoeda()).equals(EMoeda.NCC) || EMoeda.fromCode(p.getCdTipoMoeda()).equals(EMoeda.VALE_COMPRA) || EMoeda.fromCode(p.getCdTipoMoeda()).equals(EMoeda.PIX) || considerarConvenio) {
                valor = valor.add(p.getVlrPag());
            }
            // Cash adds the amount paid less change, so a cash payment of 100 with change 20 adds
            // 80; with a PIX of 50 and a card of 30 while flagCartao is true, the result is 80 +
            // 50 = 130.
            if (EMoeda.fromCode(p.getCdTipoMoeda()).equals(EMoeda.DINHEIRO)) {
                valor = valor.add(p.getVlrPag().subtract(p.getVlrTroco()));
            }

        }
        return valor;
    }

}
