/*
 * Serializable bean, through Entidade, holding company data behind plain getters and setters with
 * no validation. It refers to one Filial, a list of Filial and a ParEmpresa, each stored as the
 * reference passed in.
 */
package br.zenrotec.nfe.entidades;

import java.util.List;

public class Empresa extends Entidade {

    /**
     * Fixed serialVersionUID for the Java serialization that Entidade enables; changing it makes
     * instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private int cdEmp;
    private String rzEmp;
    private String nmFant;
    private String cgcEmp;
    /**
     * filial and filiais are independent fields: nothing here keeps filial inside filiais or sets
     * Filial.empresa back to this company.
     */
    private Filial filial;
    private List<Filial> filiais;
    /**
     * Declared int rather than boolean, like descontoVerbaEmPrecoDeOferta, so both default to 0
     * and accept any int.
     */
    private int flagNumrCartaoFidelidade;
    private int descontoVerbaEmPrecoDeOferta;
    private boolean flagTransfOrc;
    private String ufEmpresa;
    private ParEmpresa parEmpresa;
    /**
     * A double, so the amount is binary floating point, unlike the BigDecimal used in
     * CreditoIcmsSt.
     */
    private double vlrCobraTaxaTele;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public String getCgcEmp() {
        return cgcEmp;
    }

    public void setCgcEmp(String cgcEmp) {
        this.cgcEmp = cgcEmp;
    }

    public int getDescontoVerbaEmPrecoDeOferta() {
        return descontoVerbaEmPrecoDeOferta;
    }

    public void setDescontoVerbaEmPrecoDeOferta(int descontoVerbaEmPrecoDeOferta) {
        this.descontoVerbaEmPrecoDeOferta = descontoVerbaEmPrecoDeOferta;
    }

    public List<Filial> getFiliais() {
        return filiais;
    }

    /**
     * The list is stored as given, not copied, so later changes made by the caller show through
     * getFiliais.
     */
    public void setFiliais(List<Filial> filiais) {
        this.filiais = filiais;
    }

    public Filial getFilial() {
        return filial;
    }

    public void setFilial(Filial filial) {
        this.filial = filial;
    }

    public int getFlagNumrCartaoFidelidade() {
        return flagNumrCartaoFidelidade;
    }

    public void setFlagNumrCartaoFidelidade(int flagNumrCartaoFidelidade) {
        this.flagNumrCartaoFidelidade = flagNumrCartaoFidelidade;
    }

    public boolean isFlagTransfOrc() {
        return flagTransfOrc;
    }

    public void setFlagTransfOrc(boolean flagTransfOrc) {
        this.flagTransfOrc = flagTransfOrc;
    }

    public String getNmFant() {
        return nmFant;
    }

    public void setNmFant(String nmFant) {
        this.nmFant = nmFant;
    }

    public ParEmpresa getParEmpresa() {
        return parEmpresa;
    }

    public void setParEmpresa(ParEmpresa parEmpresa) {
        this.parEmpresa = parEmpresa;
    }

    public String getRzEmp() {
        return rzEmp;
    }

    public void setRzEmp(String rzEmp) {
        this.rzEmp = rzEmp;
    }

    public String getUfEmpresa() {
        return ufEmpresa;
    }

    public void setUfEmpresa(String ufEmpresa) {
        this.ufEmpresa = ufEmpresa;
    }

    public double getVlrCobraTaxaTele() {
        return vlrCobraTaxaTele;
    }

    public void setVlrCobraTaxaTele(double vlrCobraTaxaTele) {
        this.vlrCobraTaxaTele = vlrCobraTaxaTele;
    }
}
