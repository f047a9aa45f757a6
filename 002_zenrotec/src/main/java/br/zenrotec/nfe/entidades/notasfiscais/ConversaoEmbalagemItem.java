package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Lote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 * Objeto usado para fazer a conversao de quantidades do produto
 * <p/>
 */
public class ConversaoEmbalagemItem {
    
    private boolean                    usarDanfe;
    private BigDecimal                 qtApreDanfe;
    private BigDecimal                 qtItem;
    private BigDecimal                 qtCalculado;
    // deprecated, usar o List<Lote> lotes = new ArrayList<Lote>()
    private Lote                       lote;
    private List<Lote>                 lotes;
    

    public ConversaoEmbalagemItem(boolean usarDanfe, BigDecimal qtApreDanfe, BigDecimal qtItem) {
        this.usarDanfe = usarDanfe;
        this.qtApreDanfe = qtApreDanfe;
        this.qtItem = qtItem;
        // Both constructors start with an empty list, so addLote can be called right away.
        this.lotes = new ArrayList<Lote>();
    }

    public ConversaoEmbalagemItem() {
        this.lotes = new ArrayList<Lote>();
    }

    public boolean isUsarDanfe() {
        return usarDanfe;
    }

    public void setUsarDanfe(boolean usarDanfe) {
        this.usarDanfe = usarDanfe;
    }

    public BigDecimal getQtApreDanfe() {
        return qtApreDanfe;
    }

    public void setQtApreDanfe(BigDecimal qtApreDanfe) {
        this.qtApreDanfe = qtApreDanfe;
    }

    public BigDecimal getQtItem() {
        return qtItem;
    }

    public void setQtItem(BigDecimal qtItem) {
        this.qtItem = qtItem;
    }

    public BigDecimal getQtCalculado() {
        return qtCalculado;
    }

    public void setQtCalculado(BigDecimal qtCalculado) {
        this.qtCalculado = qtCalculado;
    }

    /**
     * @deprecated usar o addLote(lote)
     */
    @Deprecated
    public Lote getLote() {
        return lote;
    }

    /**
     * @deprecated usar o addLote(lote)
     */
    @Deprecated
    public void setLote(Lote lote) {
        this.lote = lote;
    }

    /**
     * Adiciona um lote a lista de lotes do item
     * @param lote
     */
    public void addLote(Lote lote) {
        lotes.add(lote);
    }

    /**
     * Atualiza a qtd dos lotes inseridos, devido a conversao da qtd.
     * A qtd do lote sera multiplicada pelo valor da embalagem e convertida para inteiro
     * @param embalagem
     */
    public void ajustaLote(BigDecimal embalagem) {
        // lotes is null only after setLotes(null); both constructors create a list. In that case
        // the method does nothing. A null embalagem throws once any lot exists.
        if (lotes != null) {
            for(Lote lote1 : lotes) {
                // intValue drops the fraction toward zero, so embalagem 2.5 on a quantity of 3
                // stores 7. Results beyond int range keep only the low 32 bits. Each call
                // multiplies again, so calling twice applies the factor twice.
                lote1.setQuantidade(embalagem.multiply(BigDecimal.valueOf(lote1.getQuantidade())).intValue());
            }
        }
    }

    public List<Lote> getLotes() {
        return lotes;
    }

    public void setLotes(List<Lote> lotes) {
        // Keeps the given list itself, so addLote and ajustaLote change the caller's list.
        this.lotes = lotes;
    }
}
