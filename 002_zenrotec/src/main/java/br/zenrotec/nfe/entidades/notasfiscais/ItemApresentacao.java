/*
 * Stores packaging quantities, a unit text, a code type and two flags for one item as mutable
 * fields. No conversion between quantities is done here, so whatever reads these values applies
 * the flags. The four quantities read zero, tpCod reads 0, dsUn reads null and both flags read
 * false until set.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

/**
 * Packaging (apresentação) of an item: unit, package contents and conversion flags.
 */
public class ItemApresentacao extends Entidade {

    /**
     * The setters accept null, so the zero start values hold only until a null is set.
     */
    private BigDecimal qtdeItem = BigDecimal.ZERO;
    private BigDecimal apresEmbCp = BigDecimal.ZERO;
    private BigDecimal apresQtCp = BigDecimal.ZERO;
    private BigDecimal apresQtCad = BigDecimal.ZERO;
    /**
     * tpCod is an unchecked int; any value may be stored.
     */
    private int tpCod;
    private String dsUn;
    /**
     * The two flags are independent booleans: nothing here stops both being true at once, so a
     * caller that treats them as exclusive must check that itself.
     */
    private boolean flagNaoConverterEmbalagem;
    private boolean flagConversaoPorLitro;

    public BigDecimal getQtdeItem() {
        return qtdeItem;
    }

    public void setQtdeItem(BigDecimal qtdeItem) {
        this.qtdeItem = qtdeItem;
    }

    public BigDecimal getApresEmbCp() {
        return apresEmbCp;
    }

    public void setApresEmbCp(BigDecimal apresEmbCp) {
        this.apresEmbCp = apresEmbCp;
    }

    public BigDecimal getApresQtCp() {
        return apresQtCp;
    }

    public void setApresQtCp(BigDecimal apresQtCp) {
        this.apresQtCp = apresQtCp;
    }

    public BigDecimal getApresQtCad() {
        return apresQtCad;
    }

    public void setApresQtCad(BigDecimal apresQtCad) {
        this.apresQtCad = apresQtCad;
    }

    public int getTpCod() {
        return tpCod;
    }

    public void setTpCod(int tpCod) {
        this.tpCod = tpCod;
    }

    public String getDsUn() {
        return dsUn;
    }

    public void setDsUn(String dsUn) {
        this.dsUn = dsUn;
    }

    public boolean isFlagNaoConverterEmbalagem() {
        return flagNaoConverterEmbalagem;
    }

    public void setFlagNaoConverterEmbalagem(boolean flagNaoConverterEmbalagem) {
        this.flagNaoConverterEmbalagem = flagNaoConverterEmbalagem;
    }

    public boolean isFlagConversaoPorLitro() {
        return flagConversaoPorLitro;
    }

    public void setFlagConversaoPorLitro(boolean flagConversaoPorLitro) {
        this.flagConversaoPorLitro = flagConversaoPorLitro;
    }

}
