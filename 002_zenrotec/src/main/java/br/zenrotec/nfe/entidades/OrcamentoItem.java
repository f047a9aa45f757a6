/*
 * Represents one line of a quote with identifying codes, quantity, unit and total values, discount
 * data, seller codes, batch and prescription details, barcodes and the linked product.
 * getOrcamentoProduto creates an empty OrcamentoProduto on first access, so equals and hashCode
 * can compare items by product code without null checks. Items with the same product code are
 * equal whatever their quantities or prices. A HashSet therefore keeps one line per product.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.entidades.notasfiscais.ProdutoCdBarra;

import java.util.Collection;
import java.util.List;

public class OrcamentoItem extends Entidade {

    private int cdEmp;
    private int cdFilial;
    private int cdOrc;
    private int cdOrcItem;
    private int cdItem;
    private int qtdeItem;
    private float vlrIt;
    private float vlrTotIt;
    private float vlrDesc;
    private float percDesc;
    private int tpDesconto;
    private String dsDesconto;
    private int cdVend;
    private int cdVendLib;
    private float percDescTotal;
    /**
     * liberaVdConv is the only numeric field with a non-zero default, 1. Every other int and float
     * starts at 0.
     */
    private int liberaVdConv = 1;
    private String numeroProtocoloManipulado;
    /**
     * lotesDisponiveis is a single string and lotesDisponiveisNaFilial is a list. Each is set and
     * read on its own, and the class never derives one from the other.
     */
    private String lotesDisponiveis;
    /**
     * The lists, the barcode collection and receita have no default, so their getters return null
     * until set. The stored references are handed out as they are, so callers share them.
     */
    private List<LoteDisponivel> lotesDisponiveisNaFilial;
    private List<Lote> lotes;
    private Receita receita;
    private Collection<ProdutoCdBarra> produtoCdBarra;
    private OrcamentoProduto orcamentoProduto;
    private boolean controlaLote;
    private boolean faltaEstoque;

    public OrcamentoItem() {
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public int getCdOrc() {
        return cdOrc;
    }

    public void setCdOrc(int cdOrc) {
        this.cdOrc = cdOrc;
    }

    public int getCdOrcItem() {
        return cdOrcItem;
    }

    public void setCdOrcItem(int cdOrcItem) {
        this.cdOrcItem = cdOrcItem;
    }

    public int getQtdeItem() {
        return qtdeItem;
    }

    public void setQtdeItem(int qtdeItem) {
        this.qtdeItem = qtdeItem;
    }

    public float getVlrIt() {
        return vlrIt;
    }

    public void setVlrIt(float vlrIt) {
        this.vlrIt = vlrIt;
    }

    public float getVlrTotIt() {
        return vlrTotIt;
    }

    public void setVlrTotIt(float vlrTotIt) {
        this.vlrTotIt = vlrTotIt;
    }

    public float getVlrDesc() {
        return vlrDesc;
    }

    public void setVlrDesc(float vlrDesc) {
        this.vlrDesc = vlrDesc;
    }

    public float getPercDesc() {
        return percDesc;
    }

    public void setPercDesc(float percDesc) {
        this.percDesc = percDesc;
    }

    public int getCdVend() {
        return cdVend;
    }

    public void setCdVend(int cdVend) {
        this.cdVend = cdVend;
    }

    public int getCdVendLib() {
        return cdVendLib;
    }

    public void setCdVendLib(int cdVendLib) {
        this.cdVendLib = cdVendLib;
    }

    public float getPercDescTotal() {
        return percDescTotal;
    }

    public void setPercDescTotal(float percDescTotal) {
        this.percDescTotal = percDescTotal;
    }

    public OrcamentoProduto getOrcamentoProduto() {
        // With lazy creation this getter never returns null. Calling it on an item without a
        // product stores a new empty one, so even equals or hashCode can change this object's
        // state.
        if (orcamentoProduto == null) {
            orcamentoProduto = new OrcamentoProduto();
        }
        return orcamentoProduto;
    }

    /**
     * Unlike the getter, the setter accepts null. The next getOrcamentoProduto call then creates a
     * new empty product in its place.
     */
    public void setOrcamentoProduto(OrcamentoProduto orcamentoProduto) {
        this.orcamentoProduto = orcamentoProduto;
    }

    public int getLiberaVdConv() {
        return liberaVdConv;
    }

    public void setLiberaVdConv(int liberaVdConv) {
        this.liberaVdConv = liberaVdConv;
    }

    public String getNumeroProtocoloManipulado() {
        return numeroProtocoloManipulado;
    }

    public void setNumeroProtocoloManipulado(String numeroProtocoloManipulado) {
        this.numeroProtocoloManipulado = numeroProtocoloManipulado;
    }

    public List<Lote> getLotes() {
        return lotes;
    }

    public void setLotes(List<Lote> lotes) {
        this.lotes = lotes;
    }

    public int getTpDesconto() {
        return tpDesconto;
    }

    public void setTpDesconto(int tpDesconto) {
        this.tpDesconto = tpDesconto;
    }

    public String getDsDesconto() {
        return dsDesconto;
    }

    public void setDsDesconto(String dsDesconto) {
        this.dsDesconto = dsDesconto;
    }

    public Receita getReceita() {
        return receita;
    }

    public void setReceita(Receita receita) {
        this.receita = receita;
    }

    public String getLotesDisponiveis() {
        return lotesDisponiveis;
    }

    public void setLotesDisponiveis(String lotesDisponiveis) {
        this.lotesDisponiveis = lotesDisponiveis;
    }

    public List<LoteDisponivel> getLotesDisponiveisNaFilial() {
        return lotesDisponiveisNaFilial;
    }

    public void setLotesDisponiveisNaFilial(List<LoteDisponivel> lotesDisponiveisNaFilial) {
        this.lotesDisponiveisNaFilial = lotesDisponiveisNaFilial;
    }

    public Collection<ProdutoCdBarra> getProdutoCdBarra() {
        return produtoCdBarra;
    }

    public void setProdutoCdBarra(Collection<ProdutoCdBarra> produtoCdBarra) {
        this.produtoCdBarra = produtoCdBarra;
    }

    public boolean isControlaLote() {
        return controlaLote;
    }

    public void setControlaLote(boolean controlaLote) {
        this.controlaLote = controlaLote;
    }

    public boolean isFaltaEstoque() {
        return faltaEstoque;
    }

    public void setFaltaEstoque(boolean faltaEstoque) {
        this.faltaEstoque = faltaEstoque;
    }

    public int getCdItem() {
        return cdItem;
    }

    public void setCdItem(int cdItem) {
        this.cdItem = cdItem;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null and accepts subclasses of OrcamentoItem.
        if (!(obj instanceof OrcamentoItem)) {
            return false;
        }
        OrcamentoItem other = (OrcamentoItem) obj;
        // Only product codes are compared; cdOrcItem, quantity and values are ignored. Two lines
        // of the same quote for the same product count as equal.
        if (getOrcamentoProduto().getCdProd() != other.getOrcamentoProduto().getCdProd()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses the same product code as equals; code 5 gives 97*3+5 = 296. Changing the product of
        // an item already in a hashed collection leaves it stored under its old hash.
        hash = 97 * hash + getOrcamentoProduto().getCdProd();
        return hash;
    }
}
