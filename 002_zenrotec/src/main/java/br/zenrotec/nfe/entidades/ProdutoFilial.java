/*
 * Groups per-branch product quantities with a stock type and a flag that says whether stock is to
 * be subtracted. The one-argument constructor sets the stock type to ETipoEstoque.COMERCIALIZACAO,
 * and subtrairEstoque stays false until set.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.core.enums.ETipoEstoque;

import java.util.Collection;

public class ProdutoFilial extends Entidade {

    private boolean subtrairEstoque;
    private ETipoEstoque tipoEstoque;
    /**
     * The collection is stored as passed in, not copied, so later changes made through the
     * caller's reference show here.
     */
    private Collection<ProdutoComplFilial> produtoQtdes;

    public boolean isSubtrairEstoque() {
        return subtrairEstoque;
    }

    public void setSubtrairEstoque(boolean subtrairEstoque) {
        this.subtrairEstoque = subtrairEstoque;
    }

    public ProdutoFilial(ETipoEstoque tipoEstoque, Collection<ProdutoComplFilial> produtoQtdes) {
        this.tipoEstoque = tipoEstoque;
        this.produtoQtdes = produtoQtdes;
    }

    public ProdutoFilial(Collection<ProdutoComplFilial> produtoQtdes) {
        this(ETipoEstoque.COMERCIALIZACAO, produtoQtdes);
    }

    public ETipoEstoque getTipoEstoque() {
        return tipoEstoque;
    }

    public void setTipoEstoque(ETipoEstoque tipoEstoque) {
        this.tipoEstoque = tipoEstoque;
    }

    public Collection<ProdutoComplFilial> getProdutoQtdes() {
        return produtoQtdes;
    }

    public void setProdutoQtdes(Collection<ProdutoComplFilial> produtoQtdes) {
        this.produtoQtdes = produtoQtdes;
    }
}
