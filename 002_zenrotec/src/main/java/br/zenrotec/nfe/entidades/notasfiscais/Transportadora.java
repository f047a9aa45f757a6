/*
 * Holds the transport data of one note in plain fields, read and written only through getters and
 * setters, and copied with clone. No method computes or checks a value. The three quantity fields
 * begin at zero, so code that adds to them never meets null on a new object. clone makes a
 * field-by-field copy through Object.clone, which implementing Cloneable permits.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;

/**
 * Carrier block of a note: the carrier, freight type, vehicle and volumes.
 * pesoBrt and pesoLiq start at BigDecimal.ZERO, because item weights are added to them.
 */
public class Transportadora extends Entidade implements Cloneable {

    private Pessoa transportadora;
    private int tpFrete;
    private String espcieVol;
    private String mcVol;
    /**
     * Starts at zero like the two weights, so a new block reports zero volumes rather than null.
     */
    private BigDecimal qtVol = BigDecimal.ZERO;
    private BigDecimal pesoBrt = BigDecimal.ZERO;
    private BigDecimal pesoLiq = BigDecimal.ZERO;
    private String placaVeic;
    private String placaUf;

    public Pessoa getTransportadora() {
        return transportadora;
    }

    public void setTransportadora(Pessoa transportadora) {
        this.transportadora = transportadora;
    }

    public int getTpFrete() {
        return tpFrete;
    }

    public void setTpFrete(int tpFrete) {
        this.tpFrete = tpFrete;
    }

    public String getEspcieVol() {
        return espcieVol;
    }

    public void setEspcieVol(String espcieVol) {
        this.espcieVol = espcieVol;
    }

    public String getMcVol() {
        return mcVol;
    }

    public void setMcVol(String mcVol) {
        this.mcVol = mcVol;
    }

    public BigDecimal getQtVol() {
        return qtVol;
    }

    public void setQtVol(BigDecimal qtVol) {
        this.qtVol = qtVol;
    }

    public BigDecimal getPesoBrt() {
        return pesoBrt;
    }

    /**
     * There is no null check: a null here replaces the zero start, and adding an item weight to
     * the value read back would then throw NullPointerException.
     */
    public void setPesoBrt(BigDecimal pesoBrt) {
        this.pesoBrt = pesoBrt;
    }

    public BigDecimal getPesoLiq() {
        return pesoLiq;
    }

    public void setPesoLiq(BigDecimal pesoLiq) {
        this.pesoLiq = pesoLiq;
    }

    public String getPlacaVeic() {
        return placaVeic;
    }

    public void setPlacaVeic(String placaVeic) {
        this.placaVeic = placaVeic;
    }

    public String getPlacaUf() {
        return placaUf;
    }

    public void setPlacaUf(String placaUf) {
        this.placaUf = placaUf;
    }

    /**
     * Shallow copy: the copy refers to the same carrier Pessoa as the original.
     */
    @Override
    public Transportadora clone() throws CloneNotSupportedException {
        // The BigDecimal and String fields are shared as well, but both types are immutable, so a
        // setter called on the copy leaves the original's values unchanged.
        return (Transportadora) super.clone();
    }

}
