/*
 * Holds one fiscal note as a mutable bean: header amounts and flags, the parties and transport,
 * linked payment and order data, and its item list, and JAXB can marshal it as an XML root
 * element. Most members are plain accessors, and several getters create an empty collection or
 * order on first read, so callers can add to them without a null check. The derived methods all
 * work from the items: getNotaFiscalItemTotal sums them into a NotaFiscalItemTotal,
 * isIcmsDesoneradoAbatidoNoVlrTotal compares that sum with the credited note value within the
 * vlrTotalDifEntrada tolerance, and other loops add up DIFAL, substitution, FECOP and effective
 * ICMS values. clone builds a deep copy of the related objects and lists it names, and
 * getValorSaldoTelevendas totals the televendas payments of a given note by currency type.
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

@XmlRootElement
public class NotaFiscal extends EmpFilial implements INotaTributacao, Cloneable {

    /**
     * Created empty on first read by its getter; the setter can put null back, and the next read
     * then creates a fresh empty list.
     */
    private Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias;
    /**
     * Its getVlrNf is the note value returned by vlrTotalDocumento and compared against the item
     * totals in isIcmsDesoneradoAbatidoNoVlrTotal.
     */
    private PagamentoCreditoNotaFiscal creditoNotaFiscal;
    /**
     * getPedido creates an empty NotaFiscalPedido the first time it finds this null, so reads
     * through the getter never return null.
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
    /**
     * Has no setter; the field is only ever assigned an ArrayList here, either by getFaturas on
     * first read or by clone, and addFaturas appends to it.
     */
    private Collection<DebitoCredito> faturas;
    /**
     * Reached through getNotaFiscalItens, which creates it lazily, but the total methods near the
     * end of the class iterate the field itself, so the list must already exist before they are
     * called.
     */
    private Collection<NotaFiscalItem> notaFiscalItens;
    /**
     * Plain storage for the value read and written through the overridden getHashErro and
     * setHashErro; nothing in this class computes it.
     */
    private int hashErro;

    @Override
    public boolean isIgnorarValidacao() {
        // True as soon as any positive user code is stored as having released the cost variation;
        // with the default 0 the result is false, and a code of 15 gives true.
        return (this.cdUsuLiberouCustoVariacao > 0);
    }

    public boolean isFlagIcmsRetidoCalculado() {
        return flagIcmsRetidoCalculado;
    }

    public void setFlagIcmsRetidoCalculado(boolean flagIcmsRetidoCalculado) {
        this.flagIcmsRetidoCalculado = flagIcmsRetidoCalculado;
    }

    public boolean isRessarcimentoIcms() {
        // Adds the substitution base and the substitution ICMS of the refund and tests the sum, so
        // opposite values cancel out: 10 and -10 give 0 and the result is false, while 10 and 0
        // give true.
        return (vlrRessarcimentoBaseSubst.add(vlrRessarcimentoIcmsSubst).compareTo(BigDecimal.ZERO) > 0);
    }

    public boolean isAdjucacaoIcms() {
        // Same rule as isRessarcimentoIcms applied to the adjudication base and ICMS: true only
        // when their sum is above zero.
        return (vlrAdjBaseIcms.add(vlrAdjIcms).compareTo(BigDecimal.ZERO) > 0);
    }

    public boolean isValidaCabecalhoItens() {
        // True only when all four refund and adjudication amounts add up to exactly zero, as they
        // do with their ZERO defaults. This is not the plain negation of the two checks above: a
        // refund of 5 with an adjudication of -5 sums to 0, so this returns true while
        // isRessarcimentoIcms also returns true.
        return (vlrRessarcimentoBaseSubst.add(vlrRessarcimentoIcmsSubst).add(vlrAdjBaseIcms).add(vlrAdjIcms)).compareTo(BigDecimal.ZERO) == 0;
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
        // Builds a new list typed as Item on each call, so adding to or removing from the result
        // does not change the note's own item list, but the elements are the same NotaFiscalItem
        // objects and changes made to them are visible here.
        Collection<Item> itens = new ArrayList<>();

        for (NotaFiscalItem item : getNotaFiscalItens()) {
            itens.add(item);
        }

        return itens;
    }

    public Collection<NotaFiscalItem> getNotaFiscalItens() {
        // Lazy creation keeps callers such as getItens and getNotaFiscalItemTotal from seeing a
        // null list; an empty list simply yields no items and zero totals.
        if (notaFiscalItens == null) {
            notaFiscalItens = new ArrayList<NotaFiscalItem>();
        }
        return notaFiscalItens;
    }

    public void setNotaFiscalItens(Collection<NotaFiscalItem> notaFiscalItens) {
        this.notaFiscalItens = notaFiscalItens;
    }

    public boolean isMovimentacao() {
        // Only tests whether a movement operation has been set; none of its contents are looked
        // at.
        return getMovimentoOperacao() != null;
    }
    /**
     * Defaults to 55 unless a caller sets another model number.
     */
    private int modNota = 55;
    /**
     * The monetary defaults start as zero with scale 2, so they read as 0.00; a setter stores
     * whatever BigDecimal it receives without rescaling, so the scale after a set depends on the
     * caller.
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
    /**
     * These two start as plain BigDecimal.ZERO with scale 0, unlike the 0.00 defaults around them.
     */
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
    private int cdMtCancel; // 1 - forçar cancelamento
    private int flagNGerarDar; // 1 - não gerar
    private String nrPedForn;
    private int ignorarGeracaoFinan; // 1 = ignorar processo.
    private int flagDesacordo;
    private int cdUsuLiberouDesacordo;
    private int cdUsuLiberouCustoVariacao;
    private int flagNfProdTotalBruto;
    private int cdMtDevVd;
    private Date dtContabilizar;
    private int freteIncideBaseIcms; // 1 incide o frete na base do icms
    private long cdCtrDanfeProvisorio;
    private long cdCtrPreEntrada;
    private long cdFilialNfSai;
    private boolean danfe;
    private boolean geraDare;
    /**
     * Tolerance for isIcmsDesoneradoAbatidoNoVlrTotal: a difference only counts when it is
     * strictly greater than 0.009, so a gap of 0.01 counts and a gap of 0.009 does not.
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
     * These four refund and adjudication amounts start at ZERO and are the only inputs of
     * isRessarcimentoIcms, isAdjucacaoIcms and isValidaCabecalhoItens.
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
     * Boxed Integer that starts at 0; unlike the int fields it can be set to null through its
     * setter.
     */
    private Integer regimeTributario = 0;
    private boolean abaterIcmsDesoneradoValorNotaFiscal = false;
    private boolean flagReposicaoPbm = false;
    /**
     * No default is given, so this stays null until it is set, unlike most other amounts in the
     * class.
     */
    private BigDecimal vlrSubsidioMarketplace;
    private boolean aplicarDescontoIcmsDesoneradoTotalNf = false;
    private int tpRessarcAdjudicacao = 0;
    /**
     * Both the getCdCtrRessarcAdjudicacao and getCdCtrRessarcAjudicacao accessor pairs read and
     * write this one field.
     */
    private int cdCtrRessarcAjudicacao = 0;
    /**
     * Chooses which branch getNotaFiscalItemTotal takes: false sums the tax values stored on each
     * item, true sums them from each item's getImposto result.
     */
    private boolean validaValoresPeloImposto = false;
    private String cpfCnpjEntrega = "";
    private BigDecimal vlrIcmsSubstitutoCab = BigDecimal.ZERO;
    private boolean cte = false;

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

    /**
     * Creates and keeps an empty order on first access, so later calls return that same instance
     * until setPedido replaces it.
     */
    public NotaFiscalPedido getPedido() {
        if (pedido == null) {
            pedido = new NotaFiscalPedido();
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
        // Lazily created so addFaturas can append without a null check.
        if (faturas == null) faturas = new ArrayList<>();
        return faturas;
    }

    /**
     * Appends the given entries after any already present, in the iteration order of the argument;
     * entries already in the list are neither replaced nor removed.
     */
    public void addFaturas(Collection<DebitoCredito> faturas) {
        getFaturas().addAll(faturas);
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

    public void setVlrRessarcimentoIcmsSubst(
        BigDecimal vlrRessarcimentoIcmsSubst) {
        this.vlrRessarcimentoIcmsSubst = vlrRessarcimentoIcmsSubst;
    }

    public boolean isFlagLiberaEntradaSemPedido() {
        return flagLiberaEntradaSemPedido;
    }

    public void setFlagLiberaEntradaSemPedido(boolean flagLiberaEntradaSemPedido) {
        this.flagLiberaEntradaSemPedido = flagLiberaEntradaSemPedido;
    }

    public Collection<DevolucaoNfeChaveReferencia> getDevolucaoNfeChaveReferencias() {
        // Same lazy creation as the other collection getters: a null field is replaced by an empty
        // list that is kept and returned.
        if (devolucaoNfeChaveReferencias == null) {
            devolucaoNfeChaveReferencias = new ArrayList<>();
        }
        return devolucaoNfeChaveReferencias;
    }

    public void setDevolucaoNfeChaveReferencias(
        Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias) {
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
        // Creates and keeps an empty list when the field is null, so later reads return that same
        // list.
        if (itemVinculoNota == null) itemVinculoNota = new ArrayList<>();
        return itemVinculoNota;
    }

    public void setItemVinculoNota(Collection<ItemVinculoNota> itemVinculoNota) {
        this.itemVinculoNota = itemVinculoNota;
    }

    public Collection<PagamentoTelevendas> getPagamentoTelevendas() {
        // Lazily created; getValorSaldoTelevendas iterates this list on the note passed to it.
        if (pagamentoTelevendas == null) pagamentoTelevendas = new ArrayList<>();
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

    /**
     * Requires both the movement operation and the credit record to be set, since both are
     * dereferenced without a check. It adds up the item totals for ICMS substitution, products,
     * freight, other expenses, IPI and FECOP ST, then takes away the item discounts. It returns
     * true only when the note value differs from that sum by more than the tolerance, and that
     * difference also differs from the total ICMS exemption by more than the tolerance.
     */
    public boolean isIcmsDesoneradoAbatidoNoVlrTotal() {
        NotaFiscalItemTotal nfTotais = getNotaFiscalItemTotal();
        BigDecimal totalItens = nfTotais.getVlrTotalIcmsSubsItem()
            .add(nfTotais.getVlrTotalItem())
            .add(nfTotais.getVlrTotalFreteItItem())
            .add(nfTotais.getVlrTotalOutrasDespesasItem())
            .add(nfTotais.getVlrTotalIpiItem())
            .add(nfTotais.getVlrTotalFecopSt())
            .subtract(nfTotais.getVlrTotalDescontoItem());
        // For movement type 66 the substitution ICMS added just above is taken back out, so the
        // comparison with the note value leaves it out.
        if (this.getMovimentoOperacao().getTpMov() == 66) {
            totalItens = totalItens.subtract(nfTotais.getVlrTotalIcmsSubsItem());
        }
        // abs makes the check symmetric, so a note value above or below the item sum by the same
        // amount gives the same result.
        BigDecimal diff = this.getCreditoNotaFiscal().getVlrNf().subtract(totalItens).abs();
        // Worked numbers with the 0.009 tolerance: a note value of 1000 against an item sum of
        // 1000 gives a diff of 0, so false. A value of 950 against 1000 with 50 exempted gives a
        // diff of 50 and |50 - 50| = 0, so false. A value of 900 with 50 exempted gives a diff of
        // 100 and |100 - 50| = 50, so true.
        return (diff.compareTo(getVlrTotalDifEntrada()) > 0) && (diff.subtract(nfTotais.getVlrTotalDesoneracao()).abs().compareTo(getVlrTotalDifEntrada()) > 0);
    }

    /**
     * Stops at the first item flagged for DIFAL and returns true; a note with no items returns
     * false.
     */
    public boolean isItemForDareDifal() {
        Collection<Item> itens = this.getItens();
        for (Item iten : itens) {
            if (iten.isGerarDifal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds product total minus discount for each item flagged for DIFAL; for example, flagged
     * items of 100 with 10 off and 50 with none give 140. With no flagged items the result is an
     * unscaled ZERO.
     */
    public BigDecimal getValorDareDifal() {
        Collection<Item> itens = this.getItens();
        BigDecimal vlr = BigDecimal.ZERO;
        for (Item iten : itens) {
            if (iten.isGerarDifal()) {
                BigDecimal subtract = iten.getVlrTotalProd().subtract(iten.getVlrDesc());
                vlr = vlr.add(subtract);
            }
        }
        return vlr;
    }

    /**
     * Like isItemForDareDifal, but an item flagged for either DAR or DIFAL is enough to return
     * true.
     */
    public boolean isItemForDare() {
        Collection<Item> itens = this.getItens();
        for (Item iten : itens) {
            if (iten.isGerarDar() || iten.isGerarDifal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds each item to two places with HALF_EVEN before adding, so the sum of rounded values
     * can differ from the rounded sum: two items of 0.005 each round to 0.00 and total 0.00,
     * whereas adding first would give 0.01. This reads the item field directly, so the item list
     * must already be present.
     */
    public BigDecimal getTotalVlrIcmsDesonerado() {
        BigDecimal total = BigDecimal.ZERO;
        for (NotaFiscalItem item : this.notaFiscalItens) {
            total = total.add(item.getVlrIcmsDesonerado().setScale(2, RoundingMode.HALF_EVEN));
        }
        return total;
    }

    /**
     * Items without an impostoItem are skipped, and each substitution value is rounded to four
     * places with HALF_EVEN before being added.
     */
    public BigDecimal totalVlrIcmsSubs() {
        BigDecimal total = BigDecimal.ZERO;
        for (NotaFiscalItem item : this.notaFiscalItens) {
            if (item.getImpostoItem() != null) {
                Imposto i = item.getImpostoItem();
                total = total.add(i.getVlrIcmsSubs().setScale(4, RoundingMode.HALF_EVEN));
            }
        }
        return total;
    }

    /**
     * Adds each item's effective ICMS base without rounding; items with no tributacao add nothing.
     */
    public BigDecimal getTotalVlrBaseCalcEfet() {
        BigDecimal ret = BigDecimal.ZERO;
        for (NotaFiscalItem item : this.notaFiscalItens) {
            if (item.getTributacao() != null) {
                ret = ret.add(item.getTributacao().getParamImposto().getVlrEfetBaseIcms());
            }
        }
        return ret;
    }

    /**
     * Same loop as getTotalVlrBaseCalcEfet, but it adds the effective ICMS value instead of the
     * base.
     */
    public BigDecimal getTotalVlrEfetIcms() {
        BigDecimal ret = BigDecimal.ZERO;
        for (NotaFiscalItem item : this.notaFiscalItens) {
            if (item.getTributacao() != null) {
                ret = ret.add(item.getTributacao().getParamImposto().getVlrEfetIcms());
            }
        }
        return ret;
    }

    /**
     * Only items that have an impostoItem and whose tax parameters ask for a FECOP ST DAR are
     * counted, each rounded to four places. Any item that has an impostoItem must also have a
     * tributacao, because it is read without a check.
     */
    public BigDecimal totalVlrFecopSt() {
        BigDecimal total = BigDecimal.ZERO;
        for (NotaFiscalItem item : this.notaFiscalItens) {
            if (item.getImpostoItem() != null) {
                Imposto i = item.getImpostoItem();
                if (item.getTributacao().getParamImposto().isGerarDarFecopSt()) {
                    total = total.add(i.getVlrFecopSt().setScale(4, RoundingMode.HALF_EVEN));
                }
            }
        }
        return total;
    }

    /**
     * Returns a new accumulator on every call, so the result never carries totals from an earlier
     * call and does not follow later item changes. Freight, other expenses, discounts and the
     * exemption amounts come from the item fields in both branches; only the ICMS, substitution,
     * IPI and FECOP figures switch source.
     */
    public NotaFiscalItemTotal getNotaFiscalItemTotal() {
        NotaFiscalItemTotal total = new NotaFiscalItemTotal();
        // With validaValoresPeloImposto false, the ICMS, substitution, IPI and FECOP figures come
        // from the values stored on the item itself.
        if (!isValidaValoresPeloImposto()) {
            for (NotaFiscalItem item : getNotaFiscalItens()) {
                // Only items with indTotal equal to 1 add to the product total, while every item's
                // discount is still added. For example, items of 100 (indTotal 1) and 30 (indTotal
                // 0), each with a discount of 5, give a product total of 100 and a discount total
                // of 10.
                if (item.getIndTotal() == 1) {
                    total.addVlrTotalItem(item.getVlrTotalProd());
                }
                total.addVlrTotalDescontoItem(item.getVlrDesc());
                total.addVlrTotalBaseIcmsItem(item.getVlrBaseIcms());
                total.addVlrTotalIcmsItItem(item.getVlrIcmsIt());
                total.addVlrTotalBaseSubsItem(item.getVlrBaseSubs());
                total.addVlrTotalIcmsSubsItem(item.getVlrIcmsSubs());
                total.addVlrTotalFreteItItem(item.getVlrFreteIt());
                total.addVlrTotalOutrasDespesasItem(item.getVlrOutrasDespesas());
                total.addVlrTotalIpiItem(item.getVlrIpi());
                // Every item adds its exempted ICMS to the overall exemption, whatever its
                // abatement flag.
                total.addVlrTotalDesoneracao(item.getVlrIcmsDesonerado());
                // Items marked with 1 for abatement also add their exemption to a separate checked
                // total and increase the count of checked items, so both the full and the checked
                // figures are available.
                if (item.getAbaterIcmsDesoneradoItem() == 1) {
                    total.addVlrTotalDesoneracaoChecado(item.getVlrIcmsDesonerado());
                    total.addTotalItensDesoneradosChecado();
                }
                total.addVlrTotalFecop(item.getVlrFecop());
                total.addVlrTotalFecopStRet(item.getVlrFecopStRet());
                total.addVlrTotalFecopSt(item.getVlrFecopSt());
            }
        } else {
            // Same accumulation as above, but the tax figures are read from item.getImposto().
            // That object must exist for every item on this path, since it is used without a null
            // check.
            for (NotaFiscalItem item : getNotaFiscalItens()) {
                if (item.getIndTotal() == 1) {
                    total.addVlrTotalItem(item.getVlrTotalProd());
                }
                total.addVlrTotalDescontoItem(item.getVlrDesc());
                total.addVlrTotalBaseIcmsItem(item.getImposto().getVlrBaseIcms());
                total.addVlrTotalIcmsItItem(item.getImposto().getVlrIcms());
                total.addVlrTotalBaseSubsItem(item.getImposto().getVlrBaseIcmsSubs());
                total.addVlrTotalIcmsSubsItem(item.getImposto().getVlrIcmsSubs());
                total.addVlrTotalFreteItItem(item.getVlrFreteIt());
                total.addVlrTotalOutrasDespesasItem(item.getVlrOutrasDespesas());
                total.addVlrTotalIpiItem(item.getImposto().getVlrIpi());
                total.addVlrTotalDesoneracao(item.getVlrIcmsDesonerado());
                if (item.getAbaterIcmsDesoneradoItem() == 1) {
                    total.addVlrTotalDesoneracaoChecado(item.getVlrIcmsDesonerado());
                    total.addTotalItensDesoneradosChecado();
                }
                total.addVlrTotalFecop(item.getImposto().getVlrFecop());
                // On this path the retained FECOP ST total is taken from the imposto's
                // getVlrFecopRet.
                total.addVlrTotalFecopStRet(item.getImposto().getVlrFecopRet());
                total.addVlrTotalFecopSt(item.getImposto().getVlrFecopSt());
            }
        }

        return total;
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

    public void setTpRessarcAdjudicacao(int tpRessarcimento) {
        this.tpRessarcAdjudicacao = tpRessarcimento;
    }

    /**
     * Reads the same field as getCdCtrRessarcAjudicacao below; the two accessor pairs differ only
     * in spelling.
     */
    public int getCdCtrRessarcAdjudicacao() {
        return cdCtrRessarcAjudicacao;
    }

    public void setCdCtrRessarcAdjudicacao(int cdCtrRessarcimento) {
        this.cdCtrRessarcAjudicacao = cdCtrRessarcimento;
    }

    /**
     * Same field as getCdCtrRessarcAdjudicacao above, so a value set through either pair is
     * visible through both.
     */
    public int getCdCtrRessarcAjudicacao() {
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

    @Override
    public String toString() {
        // Delegates entirely to the EmpFilial implementation and adds nothing of its own.
        return super.toString();
    }

    @Override
    public BigDecimal vlrTotalDocumento() {
        if (this.getCreditoNotaFiscal() != null) {
            return this.getCreditoNotaFiscal().getVlrNf();
        }
        return BigDecimal.ZERO;
    }

    /**
     * Starts from super.clone and then replaces each related object or list named below with a
     * clone of its own, so changing those in the copy leaves the original alone. Fields not
     * reassigned here, such as devolucaoNfeChaveReferencias, pagamentoTelevendas, the dates and
     * the amounts, keep whatever super.clone gave the copy.
     */
    @Override
    public NotaFiscal clone() {
        try {
            NotaFiscal nf = (NotaFiscal) super.clone();
            if (icms != null) {
                nf.icms = icms.clone();
            }
            if (creditoNotaFiscal != null) {
                nf.creditoNotaFiscal = creditoNotaFiscal.clone();
            }
            if (pedido != null) {
                nf.pedido = pedido.clone();
            }
            if (observacoes != null) {
                nf.observacoes = observacoes.clone();
            }
            if (this.transportadora != null) {
                nf.transportadora = this.transportadora.clone();
            }
            if (this.faturas != null) {
                // A new list is built so that adding or removing in the copy leaves the original's
                // list alone, and each entry is cloned in the same order.
                nf.faturas = new ArrayList<>();
                for (DebitoCredito pagamentoCredito : this.faturas) {
                    nf.faturas.add(pagamentoCredito.clone());
                }
            }
            if (this.nfeInfo != null) {
                nf.nfeInfo = this.nfeInfo.clone();
            }
            if (this.notaSaida != null) {
                nf.notaSaida = this.notaSaida.clone();
            }

            if (this.movimentoOperacao != null) {
                nf.movimentoOperacao = this.movimentoOperacao.clone();
            }

            if (this.notaFiscalItens != null) {
                // Items are cloned one by one into a new list, so edits to the copy's items or to
                // its list do not reach the original.
                nf.notaFiscalItens = new ArrayList<>();
                for (NotaFiscalItem fiscalItem : this.notaFiscalItens) {
                    nf.notaFiscalItens.add(fiscalItem.clone());
                }
            }
            if (this.itemVinculoNota != null) {
                nf.itemVinculoNota = new ArrayList<>();
                for (ItemVinculoNota ivn : this.itemVinculoNota) {
                    nf.itemVinculoNota.add(ivn.clone());
                }
            }
            if (this.emitente != null) {
                nf.emitente = this.emitente.clone();
            }
            if (this.destinatario != null) {
                nf.destinatario = this.destinatario.clone();
            }
            return nf;
        } catch (CloneNotSupportedException ex) {
            // On CloneNotSupportedException this returns the same instance rather than a copy, so
            // a caller cannot count on getting a distinct object.
            return this;
        }
    }

    /**
     * Works on the payments of the nfe argument, not on this note. It adds the full paid amount
     * for cheques paid now or later, NCC, store credit, PIX and card, but card only when
     * isVendaEcommerce is false. Convênio counts only when isTeleGeraDupPagConvenio is true, and
     * cash adds the amount paid minus the change. For example, cash of 100 with 20 change plus a
     * card payment of 50 gives 130, or 80 for an e-commerce sale.
     */
    public BigDecimal getValorSaldoTelevendas(NotaFiscal nfe, boolean isVendaEcommerce, boolean isTeleGeraDupPagConvenio) {
        BigDecimal vlrDinheiroCartaoChequeNccValecompra = BigDecimal.ZERO;
        // Recomputed for each payment inside the loop, so a convênio payment seen earlier does not
        // make a later payment of another type count.
        boolean teleGeraDupPagConvenio = false;
        for (PagamentoTelevendas pagamentoTelevenda : nfe.getPagamentoTelevendas()) {
            // True only when this payment's currency is convênio and the caller enabled
            // isTeleGeraDupPagConvenio, which is why convênio amounts are excluded by default.
            teleGeraDupPagConvenio = EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.CONVENIO) && isTeleGeraDupPagConvenio;
            if (EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.CHEQUE_APRAZO) ||
                EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.CHEQUE_AVISTA) ||
                (!isVendaEcommerce && EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.CARTAO)) ||
                EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.NCC) ||
                EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.VALE_COMPRA) ||
                EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.PIX) ||
                teleGeraDupPagConvenio) {
                vlrDinheiroCartaoChequeNccValecompra = vlrDinheiroCartaoChequeNccValecompra.add(pagamentoTelevenda.getVlrPag());
            }
            // Cash is not among the types in the test above, so each cash payment is added once
            // here, net of its change; a payment of 50 with 50 change adds nothing.
            if (EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.DINHEIRO)) {
                vlrDinheiroCartaoChequeNccValecompra = vlrDinheiroCartaoChequeNccValecompra.add(pagamentoTelevenda.getVlrPag().subtract(pagamentoTelevenda.getVlrTroco()));
            }
        }
        // Payments whose currency is not among the types tested above add nothing, and an empty
        // payment list returns an unscaled ZERO.
        return vlrDinheiroCartaoChequeNccValecompra;
    }

    public boolean isCte() {
        return cte;
    }

    public void setCte(boolean cte) {
        this.cte = cte;
    }
}
