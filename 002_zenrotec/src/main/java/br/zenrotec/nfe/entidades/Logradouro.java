/*
 * Holds an address with street, city and state descriptions, neighbourhood, postal code, number,
 * complement and reference point, plus numeric codes for company, client and city. Equality and
 * hashing rest on cdCidLogra alone, so objects with the same street code match whatever their
 * other fields. toString and toEndereco format the descriptive parts for display.
 */
package br.zenrotec.nfe.entidades;

public class Logradouro extends Entidade {

    private int cdEmp;
    private int cdLogra;
    private int cdCidLogra;
    private int cdCli;
    private int cdCid;
    private String cep;
    /**
     * The descriptive strings default to empty so that toString and toEndereco print blanks, not
     * "null", for unset parts. cep, complemento and pontoReferencia have no default.
     */
    private String dsCidLogra = "";
    private String dsCid = "";
    private String dsTpLogra = "";
    private String bairro = "";
    private String uf = "";
    private int tipoEndereco;
    private String complemento;
    private String pontoReferencia;
    /**
     * numero starts as "S/N" and keeps that value until setNumero replaces it.
     */
    private String numero = "S/N";

    /**
     * Sets only the identifying code, which is all equals and hashCode read.
     */
    public Logradouro(int cdCidLogra) {
        this.cdCidLogra = cdCidLogra;
    }

    public Logradouro() {
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdLogra() {
        return cdLogra;
    }

    public void setCdLogra(int cdLogra) {
        this.cdLogra = cdLogra;
    }

    public int getCdCidLogra() {
        return cdCidLogra;
    }

    public void setCdCidLogra(int cdCidLogra) {
        this.cdCidLogra = cdCidLogra;
    }

    public int getCdCli() {
        return cdCli;
    }

    public void setCdCli(int cdCli) {
        this.cdCli = cdCli;
    }

    public int getCdCid() {
        return cdCid;
    }

    public void setCdCid(int cdCid) {
        this.cdCid = cdCid;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getDsCidLogra() {
        return dsCidLogra;
    }

    public void setDsCidLogra(String dsCidLogra) {
        this.dsCidLogra = dsCidLogra;
    }

    public String getDsCid() {
        return dsCid;
    }

    public void setDsCid(String dsCid) {
        this.dsCid = dsCid;
    }

    public String getDsTpLogra() {
        return dsTpLogra;
    }

    public void setDsTpLogra(String dsTpLogra) {
        this.dsTpLogra = dsTpLogra;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public int getTipoEndereco() {
        return tipoEndereco;
    }

    public void setTipoEndereco(int tipoEndereco) {
        this.tipoEndereco = tipoEndereco;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getPontoReferencia() {
        return pontoReferencia;
    }

    public void setPontoReferencia(String pontoReferencia) {
        this.pontoReferencia = pontoReferencia;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    @Override
    public String toString() {
        // Type "Rua", street "Flores", bairro "Centro", city "Lins", uf "SP" and code 10 give "Rua
        // Flores, Centro, Lins-SP 10". numero, cep and complemento are never included.
        return this.dsTpLogra + " " + this.dsCidLogra + ", " + this.bairro + ", " + this.dsCid + "-" + this.uf + " " + this.cdCidLogra;
    }

    public String toEndereco() {
        // Produces the same text as toString without the trailing street code.
        return this.dsTpLogra + " " + this.dsCidLogra + ", " + this.bairro + ", " + this.dsCid + "-" + this.uf;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Logradouro other = (Logradouro) obj;
        // Only cdCidLogra is compared, so a new Logradouro() with no code set equals any other
        // instance whose code is 0.
        if (this.cdCidLogra != other.cdCidLogra) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses the same single field as equals. Code 10 gives 17*3+10 = 61.
        hash = 17 * hash + this.cdCidLogra;
        return hash;
    }
}
