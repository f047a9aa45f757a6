/*
 * Holds stock and price data for one product at one company branch: quantities, several cost
 * values, a table price and two status flags. The constructors chain so that every BigDecimal
 * field starts at zero and each longer constructor overwrites only the values it receives.
 * toString prints the product code and quantity.
 */
package br.zenrotec.nfe.entidades;

import java.math.BigDecimal;

public class ProdutoComplFilial {

    private int cdEmp;
    private int cdFilial;
    private int cdProd;
    private BigDecimal qtdeProd;
    private BigDecimal vlrCusto;
    private BigDecimal vlrCustoGer;
    /**
     * The two status flags are primitives and default to false in every constructor.
     */
    private boolean stsProdEmp;
    private boolean stsProdFilial;
    private BigDecimal vlrTabela;
    private BigDecimal vlrCustoFilial;
    private BigDecimal vlrCustoMedioFilial;
    private BigDecimal qtdeProdFilial;

    public ProdutoComplFilial() {
        // With zero defaults the getters return BigDecimal.ZERO rather than null, unless a setter
        // or constructor argument later passes null.
        qtdeProd = BigDecimal.ZERO;
        vlrCusto = BigDecimal.ZERO;
        vlrCustoGer = BigDecimal.ZERO;
        vlrTabela = BigDecimal.ZERO;
        vlrCustoFilial = BigDecimal.ZERO;
        vlrCustoMedioFilial = BigDecimal.ZERO;
        qtdeProdFilial = BigDecimal.ZERO;
    }

    public ProdutoComplFilial(int cdEmp, int cdFilial, int cdProd, BigDecimal qtdeProd) {
        // this() runs first so that fields not taken as parameters keep their zero defaults. A
        // null qtdeProd argument still overwrites the zero.
        this();
        this.cdEmp = cdEmp;
        this.cdFilial = cdFilial;
        this.cdProd = cdProd;
        this.qtdeProd = qtdeProd;
    }

    public ProdutoComplFilial(int cdEmp, int cdFilial, int cdProd,
            BigDecimal qtdeProd, BigDecimal vlrCusto, BigDecimal vlrCustoGer) {

        // Delegates to the four-argument constructor, so vlrTabela, vlrCustoFilial,
        // vlrCustoMedioFilial and qtdeProdFilial remain ZERO.
        this(cdEmp, cdFilial, cdProd, qtdeProd);
        this.vlrCusto = vlrCusto;
        this.vlrCustoGer = vlrCustoGer;
    }

    public BigDecimal getVlrCustoGer() {
        return vlrCustoGer;
    }

    public void setVlrCustoGer(BigDecimal vlrCustoGer) {
        this.vlrCustoGer = vlrCustoGer;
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

    public int getCdProd() {
        return cdProd;
    }

    public void setCdProd(int cdProd) {
        this.cdProd = cdProd;
    }

    public BigDecimal getQtdeProd() {
        return qtdeProd;
    }

    public void setQtdeProd(BigDecimal qtdeProd) {
        this.qtdeProd = qtdeProd;
    }

    public BigDecimal getVlrCusto() {
        return vlrCusto;
    }

    public void setVlrCusto(BigDecimal vlrCusto) {
        this.vlrCusto = vlrCusto;
    }

    public boolean isStsProdEmp() {
        return stsProdEmp;
    }

    public void setStsProdEmp(boolean stsProdEmp) {
        this.stsProdEmp = stsProdEmp;
    }

    public boolean isStsProdFilial() {
        return stsProdFilial;
    }

    public void setStsProdFilial(boolean stsProdFilial) {
        this.stsProdFilial = stsProdFilial;
    }

    public BigDecimal getVlrTabela() {
        return vlrTabela;
    }

    public void setVlrTabela(BigDecimal vlrTabela) {
        this.vlrTabela = vlrTabela;
    }

    public BigDecimal getVlrCustoFilial() {
        return vlrCustoFilial;
    }

    public void setVlrCustoFilial(BigDecimal vlrCustoFilial) {
        this.vlrCustoFilial = vlrCustoFilial;
    }

    public BigDecimal getVlrCustoMedioFilial() {
        return vlrCustoMedioFilial;
    }

    public void setVlrCustoMedioFilial(BigDecimal vlrCustoMedioFilial) {
        this.vlrCustoMedioFilial = vlrCustoMedioFilial;
    }

    public BigDecimal getQtdeProdFilial() {
        return qtdeProdFilial;
    }

    public void setQtdeProdFilial(BigDecimal qtdeProdFilial) {
        this.qtdeProdFilial = qtdeProdFilial;
    }

    @Override
    public String toString() {
        // Product 42 with quantity 3.50 prints "42=>3.50", keeping the BigDecimal scale. A null
        // quantity prints "42=>null".
        return cdProd + "=>" + qtdeProd;
    }
}
