/*
 * A plain record of three integers whose identity, for equals and hashCode alike, is
 * cdRessuprimento alone; nrVolume and nrFiscal are carried data that neither method reads.
 */
package br.zenrotec.nfe.entidades;

public class Ressuprimento{

    private int cdRessuprimento;
    private int nrVolume;
    private int nrFiscal;

    public int getCdRessuprimento() {
        return cdRessuprimento;
    }

    public void setCdRessuprimento(int cdRessuprimento) {
        this.cdRessuprimento = cdRessuprimento;
    }

    public int getNrVolume() {
        return nrVolume;
    }

    public void setNrVolume(int nrVolume) {
        this.nrVolume = nrVolume;
    }

    public int getNrFiscal() {
        return nrFiscal;
    }

    public void setNrFiscal(int nrFiscal) {
        this.nrFiscal = nrFiscal;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // With cdRessuprimento 7 the hash is 53 * 3 + 7 = 166.
        hash = 53 * hash + this.cdRessuprimento;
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
        final Ressuprimento other = (Ressuprimento) obj;
        // Records differing only in nrVolume or nrFiscal compare equal, so a HashSet keeps just
        // the first one added.
        return this.cdRessuprimento == other.cdRessuprimento;
    }

}
