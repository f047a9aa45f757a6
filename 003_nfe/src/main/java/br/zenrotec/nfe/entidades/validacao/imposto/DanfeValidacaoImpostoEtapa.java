/*
 * Records one tax-validation step for a supplier invoice: control, company, branch and supplier
 * codes, invoice number and value, issue date and registration date. Identity is defined by the
 * five int codes alone, so equals and hashCode let collections treat records with the same codes
 * as one.
 */
package br.zenrotec.nfe.entidades.validacao.imposto;

import br.zenrotec.nfe.entidades.Entidade;

import java.math.BigDecimal;
import java.util.Date;

public class DanfeValidacaoImpostoEtapa extends Entidade {

    private int cdCtr;
    private int cdEmp;
    private int cdFilial;
    private int cdForn;
    private int nrNf;
    private BigDecimal vlrNf;
    private Date dtEmisNf;
    private Date dtCad;

    public int getCdCtr() {
        return cdCtr;
    }

    public void setCdCtr(int cdCtr) {
        this.cdCtr = cdCtr;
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

    public int getCdForn() {
        return cdForn;
    }

    public void setCdForn(int cdForn) {
        this.cdForn = cdForn;
    }

    public int getNrNf() {
        return nrNf;
    }

    public void setNrNf(int nrNf) {
        this.nrNf = nrNf;
    }

    public BigDecimal getVlrNf() {
        return vlrNf;
    }

    public void setVlrNf(BigDecimal vlrNf) {
        this.vlrNf = vlrNf;
    }

    public Date getDtEmisNf() {
        return dtEmisNf;
    }

    public void setDtEmisNf(Date dtEmisNf) {
        this.dtEmisNf = dtEmisNf;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 97 and adds the next code: with cdCtr 5, the first step gives 97
        // * 3 + 5 = 296. Larger values overflow int and wrap silently, which still gives equal
        // hashes for equal codes.
        int hash = 3;
        hash = 97 * hash + this.cdCtr;
        hash = 97 * hash + this.cdEmp;
        hash = 97 * hash + this.cdFilial;
        hash = 97 * hash + this.cdForn;
        hash = 97 * hash + this.nrNf;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The exact-class check means a subclass instance is never equal to a
        // DanfeValidacaoImpostoEtapa, even with the same codes.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DanfeValidacaoImpostoEtapa other = (DanfeValidacaoImpostoEtapa) obj;
        if (this.cdCtr != other.cdCtr) {
            return false;
        }
        if (this.cdEmp != other.cdEmp) {
            return false;
        }
        if (this.cdFilial != other.cdFilial) {
            return false;
        }
        if (this.cdForn != other.cdForn) {
            return false;
        }
        // vlrNf, dtEmisNf and dtCad are not compared, so two records that differ only in value or
        // dates are equal and a HashSet keeps just one of them.
        if (this.nrNf != other.nrNf) {
            return false;
        }
        return true;
    }

}
