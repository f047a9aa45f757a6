/*
 * Branch record whose identity is the pair cdEmp and cdFilial: equals and hashCode use only these
 * two, so instances differing only in loja or the flags are equal and replace each other as set
 * elements or map keys. toString gives cdFilial, a dash and loja. It does not extend Entidade, so
 * it is not Serializable.
 */
package br.zenrotec.nfe.entidades;

public class FilialTelevendas {

    private int cdEmp;
    private int cdFilial;
    private String loja;
    /**
     * Boolean wrappers start as null, so unboxing getFilialPolo or getCentralizadora before they
     * are set throws NullPointerException.
     */
    private Boolean filialPolo;
    private Boolean centralizadora;
    private int lojaCentralizadora;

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

    public String getLoja() {
        return loja;
    }

    public void setLoja(String loja) {
        this.loja = loja;
    }

    public Boolean getFilialPolo() {
        return filialPolo;
    }

    public void setFilialPolo(Boolean filialPolo) {
        this.filialPolo = filialPolo;
    }

    public Boolean getCentralizadora() {
        return centralizadora;
    }

    public void setCentralizadora(Boolean centralizadora) {
        this.centralizadora = centralizadora;
    }

    public int getLojaCentralizadora() {
        return lojaCentralizadora;
    }

    public void setLojaCentralizadora(int lojaCentralizadora) {
        this.lojaCentralizadora = lojaCentralizadora;
    }

    @Override
    public String toString() {
        return cdFilial + "-" + loja;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing getClass means an instance of a subclass never equals a plain
        // FilialTelevendas.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FilialTelevendas other = (FilialTelevendas) obj;
        if (this.cdEmp != other.cdEmp) {
            return false;
        }
        if (this.cdFilial != other.cdFilial) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: cdEmp 1 and cdFilial 2 give 83*7+1 = 582, then 83*582+2 = 48308; large values
        // wrap silently on int overflow.
        int hash = 7;
        hash = 83 * hash + this.cdEmp;
        hash = 83 * hash + this.cdFilial;
        return hash;
    }

}
