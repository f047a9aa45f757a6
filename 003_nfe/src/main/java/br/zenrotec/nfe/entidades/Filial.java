/*
 * Serializable bean, through Entidade, for a branch identified by cdEmp and cdFilial, with plain
 * getters and setters and no validation. It does not override equals or hashCode, so two instances
 * are equal only when they are the same object, unlike FilialTelevendas. toString gives a short
 * code-and-name label. It refers back to an Empresa, and Empresa can in turn refer to Filial, so
 * both sides of that link must be set by the caller.
 */
package br.zenrotec.nfe.entidades;

/**
 * Representa a entidade Filial do banco de dados.
 *
 */
public class Filial extends Entidade {

    private int cdEmp;
    /**
     * Fixed serialVersionUID for Java serialization; changing it makes instances serialized
     * earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private int cdFilial;
    /**
     * Two fields in one declaration, both null until their setters run.
     */
    private String nomeFantasia, cnpj;
    private String rzFilial;
    private String endFililal;
    private String nmUsuFarmaciaPopular;
    private String senhaUsuFarmaciaPopular;
    private String cnpjFarmaciaPopular;
    private boolean flagDescVlr;
    private double vlrVendDesc;
    private double percDescVenda;
    private int blqDescPgtoPrazo;
    private String senhaUsuPharmaLink;
    /**
     * setEmpresa does not add this branch to the company's filiais or set its filial, so the
     * caller keeps both sides consistent.
     */
    private Empresa empresa;
    private boolean deposito;

    public Filial() {
        super();
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getBlqDescPgtoPrazo() {
        return blqDescPgtoPrazo;
    }

    public void setBlqDescPgtoPrazo(int blqDescPgtoPrazo) {
        this.blqDescPgtoPrazo = blqDescPgtoPrazo;
    }

    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getCnpjFarmaciaPopular() {
        return cnpjFarmaciaPopular;
    }

    public void setCnpjFarmaciaPopular(String cnpjFarmaciaPopular) {
        this.cnpjFarmaciaPopular = cnpjFarmaciaPopular;
    }

    public Empresa getEmpresa() {
        return empresa;
    }

    public void setEmpresa(Empresa empresa) {
        this.empresa = empresa;
    }

    /**
     * The getter keeps the field's spelling endFililal, so the bean property is named endFililal
     * and renaming either side changes that name.
     */
    public String getEndFililal() {
        return endFililal;
    }

    public void setEndFililal(String endFililal) {
        this.endFililal = endFililal;
    }

    public boolean isFlagDescVlr() {
        return flagDescVlr;
    }

    public void setFlagDescVlr(boolean flagDescVlr) {
        this.flagDescVlr = flagDescVlr;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public String getNmUsuFarmaciaPopular() {
        return nmUsuFarmaciaPopular;
    }

    public void setNmUsuFarmaciaPopular(String nmUsuFarmaciaPopular) {
        this.nmUsuFarmaciaPopular = nmUsuFarmaciaPopular;
    }

    public String getNomeFantasia() {
        return nomeFantasia;
    }

    public void setNomeFantasia(String nomeFantasia) {
        this.nomeFantasia = nomeFantasia;
    }

    public double getPercDescVenda() {
        return percDescVenda;
    }

    public void setPercDescVenda(double percDescVenda) {
        this.percDescVenda = percDescVenda;
    }

    public String getRzFilial() {
        return rzFilial;
    }

    public void setRzFilial(String rzFilial) {
        this.rzFilial = rzFilial;
    }

    public String getSenhaUsuFarmaciaPopular() {
        return senhaUsuFarmaciaPopular;
    }

    public void setSenhaUsuFarmaciaPopular(String senhaUsuFarmaciaPopular) {
        this.senhaUsuFarmaciaPopular = senhaUsuFarmaciaPopular;
    }

    public String getSenhaUsuPharmaLink() {
        return senhaUsuPharmaLink;
    }

    public void setSenhaUsuPharmaLink(String senhaUsuPharmaLink) {
        this.senhaUsuPharmaLink = senhaUsuPharmaLink;
    }

    public double getVlrVendDesc() {
        return vlrVendDesc;
    }

    public void setVlrVendDesc(double vlrVendDesc) {
        this.vlrVendDesc = vlrVendDesc;
    }

    @Override
    public String toString() {
        // Example: cdFilial 12 and nomeFantasia "Centro" give "12 - Centro"; with no name set it
        // gives "12 - null".
        return cdFilial + " - " + nomeFantasia;
    }

    /**
     * deposito defaults to false until setDeposito is called.
     */
    public boolean isDeposito() {
        return deposito;
    }

    public void setDeposito(boolean deposito) {
        this.deposito = deposito;
    }
}
