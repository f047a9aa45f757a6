/*
 * Base for code and description pairs: equality and hash rest on cdTipo alone, and toString
 * returns dsTipo, which is the text a Swing combo shows for each item.
 */
package br.zenrotec.nfe.entidades.no_db;

public abstract class Tipo implements ITipo{
    
    protected int cdTipo;
    protected String dsTipo;

    public Tipo(int cdTipo, String dsTipo) {
        this.cdTipo = cdTipo;
        this.dsTipo = dsTipo;
    }

    public Tipo() {
    }
    
    @Override
    public int getCdTipo() {
        return cdTipo;
    }

    @Override
    public void setCdTipo(int cdTipo) {
        this.cdTipo = cdTipo;
    }

    @Override
    public String getDsTipo() {
        return dsTipo;
    }

    @Override
    public void setDsTipo(String dsTipo) {
        this.dsTipo = dsTipo;
    }
    
    @Override
    public String toString() {
        return dsTipo;
    }
    
    
    @Override
    public int hashCode() {
        int hash = 7;
        // The hash uses only cdTipo, matching equals; cdTipo 3 gives 71*7+3 = 500.
        hash = 71 * hash + this.cdTipo;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so instances of two different subclasses with the same cdTipo
        // are not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Tipo other = (Tipo) obj;
        if (this.cdTipo != other.cdTipo) {
            return false;
        }
        return true;
    }
    
}
