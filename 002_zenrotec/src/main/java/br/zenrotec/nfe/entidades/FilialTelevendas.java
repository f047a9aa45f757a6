/*
 * Describes a branch by company code, branch code, store name, two nullable flags and the code of
 * a centralizing store. Equality and hashing rest on the pair cdEmp and cdFilial only, and
 * toString gives a short branch-store label.
 */
package br.zenrotec.nfe.entidades;

public class FilialTelevendas {

    private int cdEmp;
    private int cdFilial;
    private String loja;
    /**
     * These flags are Boolean wrappers, so they are null until set, and unboxing an unset flag
     * into a boolean throws NullPointerException.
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
        // Branch 12 with store "Centro" gives "12-Centro". A null loja prints as "null".
        return cdFilial + "-" + loja;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The exact class is compared, so an instance of a subclass never equals a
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
        int hash = 7;
        // Mixes only the two fields equals compares, so equal objects hash alike. For cdEmp 1 and
        // cdFilial 2: (83*7+1)*83+2 = 48308.
        hash = 83 * hash + this.cdEmp;
        hash = 83 * hash + this.cdFilial;
        return hash;
    }
}
