/*
 * Immutable holder of five int keys: the constructor sets them once and getters read them, and
 * with no setters a different value needs a new instance.
 */
package br.zenrotec.nfe.entidades;

public class AuditoriaXmlSap {
    
    private int cdCtr;
    private int cdEmp;
    private int cdFilial;
    private int cdNf;
    private int sapXmlID;

    /**
     * The parameter is spelled cdCTr, unlike the field, and is stored in cdCtr.
     */
    public AuditoriaXmlSap(int cdCTr, int cdEmp, int cdFilial, int cdNf, int sapXmlID) {
        this.cdCtr = cdCTr;
        this.cdEmp = cdEmp;
        this.cdFilial = cdFilial;
        this.cdNf = cdNf;
        this.sapXmlID = sapXmlID;
    }

    public int getCdCtr() {
        return cdCtr;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public int getCdNf() {
        return cdNf;
    }

    public int getSapXmlID() {
        return sapXmlID;
    }            
}
