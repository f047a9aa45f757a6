/*
 * Holds one sales order as a JAXB root element: header codes, dates and amounts, the emitting and
 * receiving parties, carrier, observations and the list of order items. Through INotaTributacao it
 * exposes its items as plain Item objects, its total and its freight-in-ICMS-base flag. setCdPed
 * copies the order number into every item already attached, so attach the items with
 * setPedidoItens before assigning the order number. Two orders are equal when company code,
 * emitente and cdPed all match, and hashCode uses the same three values.
 */
package br.zenrotec.nfe.entidades.write;

import br.zenrotec.nfe.core.enums.ESituacaoPedido;
import br.zenrotec.nfe.core.enums.ETipoPedido;
import br.zenrotec.nfe.core.intefaces.INotaItemTributacao;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.EmpFilial;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * PEDIDO DE VENDA
 */
@XmlRootElement
public class PedidoVenda extends EmpFilial implements INotaTributacao {

    /**
     * Error hash read and written only through the interface overrides getHashErro and
     * setHashErro; nothing in this class computes it.
     */
    private int hashErro;
    private int cdPed;
    private int cdVend;
    private Date dtEmiPed;
    /**
     * The BigDecimal amount fields start at BigDecimal.ZERO rather than null, so a newly built
     * order reads as zero amounts until a setter replaces them.
     */
    private BigDecimal vlrTotPed = BigDecimal.ZERO;
    private int cdCondPgto;
    private String nmComprador;
    private String nmTransp;
    private int frete;
    private String obs;
    private int cdUsu;
    private ESituacaoPedido stsPed;
    private Date dtFat;
    private BigDecimal vlrTotProd = BigDecimal.ZERO;
    private BigDecimal vlrDesc = BigDecimal.ZERO;
    private Date dtValid;
    private Date dtCad;
    private Date dtUltAtu;
    private Date dtBx;
    private int tpBx;
    private Date horaCad;
    private ETipoPedido tpPed;
    private BigDecimal vlrFrete = BigDecimal.ZERO;
    /**
     * Default template kept unformatted here: it holds the literal token {nrPed} plus two %s
     * slots, and nothing in this class fills them.
     */
    private String obsNf1 = "REF.PRE-FATURA.: {nrPed} ROTA.: %s FILIAL.: %s";
    private String obsNf2;
    private String obsNf9;
    private int przEntrg;
    private int przVld;
    private int cob;
    private BigDecimal qtVol = BigDecimal.ZERO;
    private BigDecimal pesoVol = BigDecimal.ZERO;
    private BigDecimal pesoLiqVol = BigDecimal.ZERO;
    private Date dtGravacao;
    private int bloqFaturamento;
    private BigDecimal vlrIcmsSubs = BigDecimal.ZERO;
    private BigDecimal vlrIcmsRetido = BigDecimal.ZERO;
    private BigDecimal vlrOutrosIt = BigDecimal.ZERO;
    private boolean flagValidTrib;
    private String xmlPedido;
    private boolean flagRealizarFat;
    private MovimentoOperacao movimentoOperacao;
    private Pessoa destinatario;
    private Pessoa emitente;
    /**
     * Starts as an empty ArrayList because getItens and setCdPed iterate it directly; a null here
     * makes both throw NullPointerException.
     */
    private Collection<PedidoVendaItem> pedidoItens = new ArrayList<>();
    private Transportadora transportadora;
    private String aplicativo;
    private String versaoAplicativo;
    private String idServidor;
    private boolean ignorarValidacao;
    private String dsRota;
    private boolean flagFreteBaseIcms;
    /**
     * Left null until first read; getObservacoes creates it on demand.
     */
    private Observacoes observacoes;

    @Override
    public boolean isIgnorarValidacao() {
        return ignorarValidacao;
    }

    public void setIgnorarValidacao(boolean ignorarValidacao) {
        this.ignorarValidacao = ignorarValidacao;
    }

    public String getIdServidor() {
        return idServidor;
    }

    public void setIdServidor(String idServidor) {
        this.idServidor = idServidor;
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

    /**
     * Builds a new raw ArrayList on every call and copies each PedidoVendaItem into it, widening
     * the element type to Item. Adding to or removing from the returned collection leaves
     * pedidoItens unchanged, but the items themselves are shared, so changes made through them are
     * visible here.
     */
    @Override
    public Collection<Item> getItens() {
        Collection s = new ArrayList<Item>();

        for (PedidoVendaItem i : pedidoItens) {
            s.add(i);
        }

        return s;
    }

    public Collection<PedidoVendaItem> getPedidoItens() {
        return pedidoItens;
    }

    public void setPedidoItens(Collection<PedidoVendaItem> pedidoItens) {
        this.pedidoItens = pedidoItens;
    }

    public int getCdPed() {
        return cdPed;
    }

    /**
     * Stores the order number and then pushes it down to every item currently in pedidoItens. An
     * item added later keeps its own cdPed, so callers must set the items first or call this
     * again.
     */
    public void setCdPed(int cdPed) {
        this.cdPed = cdPed;

        if (getItens() == null) {
            return;
        }

        /**
         * SETA O CDPED EM TODOS OS ITENS
         */
        for (INotaItemTributacao i : getItens()) {
            PedidoVendaItem pedItem = (PedidoVendaItem) i;
            pedItem.setCdPed(cdPed);
        }
    }

    public int getCdVend() {
        return cdVend;
    }

    public void setCdVend(int cdVend) {
        this.cdVend = cdVend;
    }

    public Date getDtEmiPed() {
        return dtEmiPed;
    }

    public void setDtEmiPed(Date dtEmiPed) {
        this.dtEmiPed = dtEmiPed;
    }

    public BigDecimal getVlrTotPed() {
        return vlrTotPed;
    }

    public void setVlrTotPed(BigDecimal vlrTotPed) {
        this.vlrTotPed = vlrTotPed;
    }

    public int getCdCondPgto() {
        return cdCondPgto;
    }

    public void setCdCondPgto(int cdCondPgto) {
        this.cdCondPgto = cdCondPgto;
    }

    public String getNmComprador() {
        return nmComprador;
    }

    public void setNmComprador(String nmComprador) {
        this.nmComprador = nmComprador;
    }

    public String getNmTransp() {
        return nmTransp;
    }

    public void setNmTransp(String nmTransp) {
        this.nmTransp = nmTransp;
    }

    public int getFrete() {
        return frete;
    }

    public void setFrete(int frete) {
        this.frete = frete;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public ESituacaoPedido getStsPed() {
        return stsPed;
    }

    public void setStsPed(ESituacaoPedido stsPed) {
        this.stsPed = stsPed;
    }

    public Date getDtFat() {
        return dtFat;
    }

    public void setDtFat(Date dtFat) {
        this.dtFat = dtFat;
    }

    public BigDecimal getVlrTotProd() {
        return vlrTotProd;
    }

    public void setVlrTotProd(BigDecimal vlrTotProd) {
        this.vlrTotProd = vlrTotProd;
    }

    public BigDecimal getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(BigDecimal vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public Date getDtValid() {
        return dtValid;
    }

    public void setDtValid(Date dtValid) {
        this.dtValid = dtValid;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public Date getDtUltAtu() {
        return dtUltAtu;
    }

    public void setDtUltAtu(Date dtUltAtu) {
        this.dtUltAtu = dtUltAtu;
    }

    public Date getDtBx() {
        return dtBx;
    }

    public void setDtBx(Date dtBx) {
        this.dtBx = dtBx;
    }

    public int getTpBx() {
        return tpBx;
    }

    public void setTpBx(int tpBx) {
        this.tpBx = tpBx;
    }

    public Date getHoraCad() {
        return horaCad;
    }

    public void setHoraCad(Date horaCad) {
        this.horaCad = horaCad;
    }

    public ETipoPedido getTpPed() {
        return tpPed;
    }

    public void setTpPed(ETipoPedido tpPed) {
        this.tpPed = tpPed;
    }

    public BigDecimal getVlrFrete() {
        return vlrFrete;
    }

    public void setVlrFrete(BigDecimal vlrFrete) {
        this.vlrFrete = vlrFrete;
    }

    public String getObsNf1() {
        return obsNf1;
    }

    public void setObsNf1(String obsNf1) {
        this.obsNf1 = obsNf1;
    }

    public String getObsNf2() {
        return obsNf2;
    }

    public void setObsNf2(String obsNf2) {
        this.obsNf2 = obsNf2;
    }

    public String getObsNf9() {
        return obsNf9;
    }

    public void setObsNf9(String obsNf9) {
        this.obsNf9 = obsNf9;
    }

    public int getPrzEntrg() {
        return przEntrg;
    }

    public void setPrzEntrg(int przEntrg) {
        this.przEntrg = przEntrg;
    }

    public int getPrzVld() {
        return przVld;
    }

    public void setPrzVld(int przVld) {
        this.przVld = przVld;
    }

    public int getCob() {
        return cob;
    }

    public void setCob(int cob) {
        this.cob = cob;
    }

    public BigDecimal getQtVol() {
        return qtVol;
    }

    public void setQtVol(BigDecimal qtVol) {
        this.qtVol = qtVol;
    }

    public Date getDtGravacao() {
        return dtGravacao;
    }

    public void setDtGravacao(Date dtGravacao) {
        this.dtGravacao = dtGravacao;
    }

    public int getBloqFaturamento() {
        return bloqFaturamento;
    }

    public void setBloqFaturamento(int bloqFaturamento) {
        this.bloqFaturamento = bloqFaturamento;
    }

    public BigDecimal getVlrIcmsSubs() {
        return vlrIcmsSubs;
    }

    public void setVlrIcmsSubs(BigDecimal vlrIcmsSubs) {
        this.vlrIcmsSubs = vlrIcmsSubs;
    }

    public BigDecimal getVlrIcmsRetido() {
        return vlrIcmsRetido;
    }

    public void setVlrIcmsRetido(BigDecimal vlrIcmsRetido) {
        this.vlrIcmsRetido = vlrIcmsRetido;
    }

    public BigDecimal getVlrOutrosIt() {
        return vlrOutrosIt;
    }

    public void setVlrOutrosIt(BigDecimal vlrOutrosIt) {
        this.vlrOutrosIt = vlrOutrosIt;
    }

    public boolean isFlagValidTrib() {
        return flagValidTrib;
    }

    public void setFlagValidTrib(boolean flagValidTrib) {
        this.flagValidTrib = flagValidTrib;
    }

    public String getXmlPedido() {
        return xmlPedido;
    }

    public void setXmlPedido(String xmlPedido) {
        this.xmlPedido = xmlPedido;
    }

    public boolean isFlagRealizarFat() {
        return flagRealizarFat;
    }

    public void setFlagRealizarFat(boolean flagRealizarFat) {
        this.flagRealizarFat = flagRealizarFat;
    }

    public Transportadora getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Transportadora transportadora) {
        this.transportadora = transportadora;
    }

    public String getDsRota() {
        return dsRota;
    }

    public void setDsRota(String dsRota) {
        this.dsRota = dsRota;
    }

    public BigDecimal getPesoVol() {
        return pesoVol;
    }

    public void setPesoVol(BigDecimal pesoVol) {
        this.pesoVol = pesoVol;
    }

    public BigDecimal getPesoLiqVol() {
        return pesoLiqVol;
    }

    public void setPesoLiqVol(BigDecimal pesoLiqVol) {
        this.pesoLiqVol = pesoLiqVol;
    }

    /**
     * Combines the same three values equals compares, so equal orders share a hash. Example with
     * cdEmp 1, no emitente and cdPed 10: 59*7+1 = 414, then 59*414+0 = 24426, then 59*24426+10 =
     * 1441144. Changing any of the three while the order sits in a hashed collection strands it
     * under its old hash.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 59 * hash + this.getCdEmp();
        hash = 59 * hash + (this.getEmitente() != null ? this.getEmitente().hashCode() : 0);
        hash = 59 * hash + this.cdPed;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PedidoVenda other = (PedidoVenda) obj;
        if (this.getCdEmp() != other.getCdEmp()) {
            return false;
        }
        // Treats two null emitentes as equal and skips equals when both references are the same
        // object; otherwise it compares them with the Pessoa equals method.
        if (this.getEmitente() != other.getEmitente() && (this.getEmitente() == null || !this.getEmitente().equals(other.getEmitente()))) {
            return false;
        }
        if (this.cdPed != other.cdPed) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the order number is printed, so orders from different companies with the same cdPed
        // print alike.
        return String.valueOf(this.cdPed);
    }

    /**
     * Reports vlrTotProd as the document total, not vlrTotPed, so freight, discount and the other
     * header amounts are not added here.
     */
    @Override
    public BigDecimal vlrTotalDocumento() {
        return this.getVlrTotProd();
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
    public boolean isFlagFreteBaseIcms() {
        return flagFreteBaseIcms;
    }

    @Override
    public void setFlagFreteBaseIcms(boolean flagFreteBaseIcms) {
        this.flagFreteBaseIcms = flagFreteBaseIcms;
    }

    public void setObservacoes(Observacoes observacoes) {
        this.observacoes = observacoes;
    }

    /**
     * Never returns null: a missing instance, including one cleared through setObservacoes(null),
     * is replaced by a new Observacoes that is stored and returned on later calls.
     */
    @Override
    public Observacoes getObservacoes() {
        if (observacoes == null) {
            observacoes = new Observacoes();
        }

        return observacoes;
    }

}
