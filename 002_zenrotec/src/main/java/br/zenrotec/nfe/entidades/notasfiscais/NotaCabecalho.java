/*
 * Summarises a note header: company, branch, note code, origin code and name, entry date, note
 * number, value and a flag. Equality and hashing use the company, branch and note code triple, and
 * those three fields form the header's identity. toString shows only the origin for display, while
 * toStringObject dumps most fields for inspection.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.Date;

public class NotaCabecalho extends Entidade {

    private int cdEmp;
    private int cdFilial;
    private int cdNf;
    private int cdOrig;
    private Date dtEnt;
    private String nmOrig;
    private int nrNf;
    private float vlrNf;
    private int flagTipoDadosDare;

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

    public int getCdNf() {
        return cdNf;
    }

    public void setCdNf(int cdNf) {
        this.cdNf = cdNf;
    }

    public int getCdOrig() {
        return cdOrig;
    }

    public void setCdOrig(int cdOrig) {
        this.cdOrig = cdOrig;
    }

    public Date getDtEnt() {
        return dtEnt;
    }

    public void setDtEnt(Date dtEnt) {
        this.dtEnt = dtEnt;
    }

    public String getNmOrig() {
        return nmOrig;
    }

    public void setNmOrig(String nmOrig) {
        this.nmOrig = nmOrig;
    }

    public int getNrNf() {
        return nrNf;
    }

    public void setNrNf(int nrNf) {
        this.nrNf = nrNf;
    }

    public float getVlrNf() {
        return vlrNf;
    }

    public void setVlrNf(float vlrNf) {
        this.vlrNf = vlrNf;
    }

    public int getFlagTipoDadosDare() {
        return flagTipoDadosDare;
    }

    public void setFlagTipoDadosDare(int flagTipoDadosDare) {
        this.flagTipoDadosDare = flagTipoDadosDare;
    }

    /**
     * Renders the origin rather than the note, for example origin 4 named "XYZ" gives "4-XYZ".
     * Distinct headers from the same origin therefore print identically even though equals tells
     * them apart.
     */
    @Override
    public String toString() {
        return this.cdOrig + "-" + this.nmOrig;
    }

    /**
     * Lists every field except flagTipoDadosDare; dtEnt is printed through Date.toString and a
     * null name appears as "null".
     */
    public String toStringObject() {
        return "NotaCabecallho{" + "cdEmp=" + cdEmp + ", cdFilial=" + cdFilial + ", cdNf=" + cdNf + ", cdOrig=" + cdOrig + ", dtEnt=" + dtEnt + ", nmOrig=" + nmOrig + ", nrNf=" + nrNf + ", vlrNf=" + vlrNf + '}';
    }

    /**
     * Mixes the same three fields that equals compares. For example, company 1, branch 2 and note
     * 3 give 238, then 18804, then 1485519.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 79 * hash + this.cdEmp;
        hash = 79 * hash + this.cdFilial;
        hash = 79 * hash + this.cdNf;
        return hash;
    }

    /**
     * Returns false at the first mismatch in the order company, branch, note code. The date,
     * number, value, origin and flag never affect the result, and an instance of a subclass is
     * never equal because of the getClass check.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final NotaCabecalho other = (NotaCabecalho) obj;
        if (this.cdEmp != other.cdEmp) {
            return false;
        }
        if (this.cdFilial != other.cdFilial) {
            return false;
        }
        if (this.cdNf != other.cdNf) {
            return false;
        }
        return true;
    }

}
