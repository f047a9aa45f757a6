/*
 * Holds one product item with identifiers, quantities, barcodes, and order and check-in data, all
 * set and read through plain accessors. The barcode collection is created lazily by its getter, so
 * adding a barcode never meets a null collection. Two items are equal when their cdProd matches.
 * With different cdProd, they are equal when this item's first barcode is found among the other's
 * barcodes. hashCode uses cdProd alone.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class CheckOutItem extends Entidade {

    private int cdEmp;
    private int cdCtr;
    private int cdProd;
    private String dsProd;
    private int qtProd;
    private double checkIn;
    private float apresQtCp;
    private float apresEmbCp;
    private String cdBarra;
    private float prodVinc;
    private int cdUsu;
    /**
     * The setters store Date references as passed, so later changes to the caller's Date object
     * also change this item.
     */
    private Date dtCad;
    // Campos referentes ao processo da pré-NF                         
    private float qtItPed;
    private float qtItNf;
    private float qtItDf;
    /**
     * Stays null until the getter, addProdutoCdBarra or the setter assigns it. equals reads the
     * field directly, so an item whose barcodes were never touched counts as having none.
     */
    private Collection<ProdutoCdBarra> produtoCdBarra;
    private String origRessup;
    private int validou;
    private int cdFilial;
    // Campos referentes ao processo de check-in
    private String dsPrt; // Comprador
    private String dsGvt; // Gerência de vendas
    private int stsPedido; // Status do pedido
    private Date dtEmiPed;
    private int preConf;
    private String destinatario;
    private String tpMovimentacao;
    /**
     * A boxed Double, unlike the primitive quantities, so it can be null, and unboxing it
     * unchecked throws NullPointerException.
     */
    private Double vlrTotPreFatura;
    private boolean produtoControlado;
    private PendenciaEntrada pendenciaEntrada;
    private boolean enviaSngpc;
    private int cdCtrFases;

    public boolean isProdutoControlado() {
        return produtoControlado;
    }

    public void setProdutoControlado(boolean produtoControlado) {
        this.produtoControlado = produtoControlado;
    }

    public String getDestinatario() {
        return destinatario;
    }

    public void setDestinatario(String destinatario) {
        this.destinatario = destinatario;
    }

    public String getTpMovimentacao() {
        return tpMovimentacao;
    }

    public void setTpMovimentacao(String tpMovimentacao) {
        this.tpMovimentacao = tpMovimentacao;
    }

    public Double getVlrTotPreFatura() {
        return vlrTotPreFatura;
    }

    public void setVlrTotPreFatura(Double vlrTotPreFatura) {
        this.vlrTotPreFatura = vlrTotPreFatura;
    }

    public int getPreConf() {
        return preConf;
    }

    public void setPreConf(int preConf) {
        this.preConf = preConf;
    }

    public Date getDtEmiPed() {
        return dtEmiPed;
    }

    public void setDtEmiPed(Date dtEmiPed) {
        this.dtEmiPed = dtEmiPed;
    }

    public String getDsPrt() {
        return dsPrt;
    }

    public void setDsPrt(String dsPrt) {
        this.dsPrt = dsPrt;
    }

    public String getDsGvt() {
        return dsGvt;
    }

    public void setDsGvt(String dsGvt) {
        this.dsGvt = dsGvt;
    }

    public int getStsPedido() {
        return stsPedido;
    }

    public void setStsPedido(int stsPedido) {
        this.stsPedido = stsPedido;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public int getValidou() {
        return validou;
    }

    public void setValidou(int validou) {
        this.validou = validou;
    }

    public String getOrigRessup() {
        return origRessup;
    }

    public void setOrigRessup(String origRessup) {
        this.origRessup = origRessup;
    }

    /**
     * On the first call with no collection set, creates and keeps an empty ArrayList, so later
     * calls and equals see that same list. A collection given to the setter is used as is.
     */
    public Collection<ProdutoCdBarra> getProdutoCdBarra() {
        if (produtoCdBarra == null) {
            produtoCdBarra = new ArrayList<>();
        }
        return produtoCdBarra;
    }

    public void setProdutoCdBarra(Collection<ProdutoCdBarra> produtoCdBarra) {
        this.produtoCdBarra = produtoCdBarra;
    }

    /**
     * Goes through the getter so the lazy list exists first, and returns the collection's add
     * result, which for the default ArrayList is always true.
     */
    public boolean addProdutoCdBarra(ProdutoCdBarra produtoCdBarra) {
        return this.getProdutoCdBarra().add(produtoCdBarra);
    }

    public float getQtItPed() {
        return qtItPed;
    }

    public void setQtItPed(float qtItPed) {
        this.qtItPed = qtItPed;
    }

    public float getQtItNf() {
        return qtItNf;
    }

    public void setQtItNf(float qtItNf) {
        this.qtItNf = qtItNf;
    }

    public float getQtItDf() {
        return qtItDf;
    }

    public void setQtItDf(float qtItDf) {
        this.qtItDf = qtItDf;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
    }

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public String getDsProd() {
        return dsProd;
    }

    public void setDsProd(String dsProd) {
        this.dsProd = dsProd;
    }

    public int getQtProd() {
        return qtProd;
    }

    public void setQtProd(int qtProd) {
        this.qtProd = qtProd;
    }

    public double getCheckIn() {
        return checkIn;
    }

    public void setCheckIn(double checkIn) {
        this.checkIn = checkIn;
    }

    public float getApresQtCp() {
        return apresQtCp;
    }

    public void setApresQtCp(float apresQtCp) {
        this.apresQtCp = apresQtCp;
    }

    public float getApresEmbCp() {
        return apresEmbCp;
    }

    public void setApresEmbCp(float apresEmbCp) {
        this.apresEmbCp = apresEmbCp;
    }

    public String getCdBarra() {
        return cdBarra;
    }

    public void setCdBarra(String cdBarra) {
        this.cdBarra = cdBarra;
    }

    public float getProdVinc() {
        return prodVinc;
    }

    public void setProdVinc(float prodVinc) {
        this.prodVinc = prodVinc;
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

    public PendenciaEntrada getPendenciaEntrada() {
        return pendenciaEntrada;
    }

    public void setPendenciaEntrada(PendenciaEntrada pendenciaEntrada) {
        this.pendenciaEntrada = pendenciaEntrada;
    }

    public boolean isEnviaSngpc() {
        return enviaSngpc;
    }

    public void setEnviaSngpc(boolean enviaSngpc) {
        this.enviaSngpc = enviaSngpc;
    }
    
    public int getCdCtrFases() {
        return cdCtrFases;
    }

    public void setCdCtrFases(int cdCtrFases) {
        this.cdCtrFases = cdCtrFases;
    }
    
    @Override
    public String toString() {
        // Joins code and description with a dash: cdProd 123 and dsProd "X" give "123-X".
        return cdProd + "-" + dsProd;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Only cdProd goes into the hash; cdProd 10 gives 79*5+10 = 405.
        hash = 79 * hash + this.cdProd;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class check, so a subclass instance never equals a CheckOutItem.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CheckOutItem other = (CheckOutItem) obj;
        if (this.cdProd != other.cdProd) {
            // Produtos diferentes ainda são iguais se compartilham o primeiro código de barras
            if (other.produtoCdBarra != null && this.produtoCdBarra != null && !this.produtoCdBarra.isEmpty()) {
                // Only the first barcode in this item's iteration order is looked up. contains
                // relies on ProdutoCdBarra.equals, and this item's other barcodes are never
                // checked.
                ProdutoCdBarra produtoBarras = this.produtoCdBarra.iterator().next();
                return other.produtoCdBarra.contains(produtoBarras);
            }
            return false;
        }
        // A matching cdProd is enough; barcodes and all other fields are ignored in that case.
        return true;
    }
}
