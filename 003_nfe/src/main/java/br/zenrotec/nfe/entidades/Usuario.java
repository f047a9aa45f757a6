/*
 * Holds one Usuario record as a mutable bean extending Entidade: ints, Boolean flags, Strings,
 * Dates and references to Empresa, Filial and Logradouro. Each field is read and written through a
 * plain getter and setter with no checks, so any call order works. Identity rests on cdUsu alone:
 * equals and hashCode both read only that field, and toString renders it zero-padded beside nmUsu.
 * Unset primitives read as 0 or false and unset references as null, except nmUsu, which starts
 * empty.
 */
package br.zenrotec.nfe.entidades;

import java.util.Date;

public class Usuario extends Entidade {

    private int cdUsu;
    /**
     * Starting empty instead of null keeps toString from printing the word null: an unnamed record
     * with cdUsu 42 renders as "00000042 - ".
     */
    private String nmUsu = "";
    /**
     * master and dba are Boolean wrappers, so they stay null until set; unboxing getMaster() or
     * getDba() into a boolean before then throws NullPointerException.
     */
    private Boolean master;
    private Boolean dba;
    private Empresa empresaAtual;
    private Filial filialAtual;
    private int cdCargo;
    private String senha;
    private int usuTele;
    private int diasTrocarSenha;
    private int percDesc;
    private int cdVendedor;
    private Date dtUltSenha;
    private Date dtCad;
    private String usuUltAlt;
    private Logradouro logradouro;
    /**
     * Primitive, so a new record reads false from isStatus() until setStatus is called.
     */
    private boolean status;
    private String cel;
    private String tel;
    private int selecao;
    private Date dtUltAlt;
    private int cdFunc;
    private int cdEmp;
    private int cdFilial;

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdFunc() {
        return cdFunc;
    }

    public void setCdFunc(int cdFunc) {
        this.cdFunc = cdFunc;
    }

    public Date getDtUltAlt() {
        return dtUltAlt;
    }

    public void setDtUltAlt(Date dtUltAlt) {
        this.dtUltAlt = dtUltAlt;
    }

    public int getSelecao() {
        return selecao;
    }

    public void setSelecao(int selecao) {
        this.selecao = selecao;
    }

    public Date getDtCad() {
        return dtCad;
    }

    public void setDtCad(Date dtCad) {
        this.dtCad = dtCad;
    }

    public String getUsuUltAlt() {
        return usuUltAlt;
    }

    public void setUsuUltAlt(String usuUltAlt) {
        this.usuUltAlt = usuUltAlt;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getCel() {
        return cel;
    }

    public void setCel(String cel) {
        this.cel = cel;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public Logradouro getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(Logradouro logradouro) {
        this.logradouro = logradouro;
    }

    public int getCdCargo() {
        return cdCargo;
    }

    public void setCdCargo(int cdCargo) {
        this.cdCargo = cdCargo;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }

    public int getCdVendedor() {
        return cdVendedor;
    }

    public void setCdVendedor(int cdVendedor) {
        this.cdVendedor = cdVendedor;
    }

    public Boolean getDba() {
        return dba;
    }

    public void setDba(Boolean dba) {
        this.dba = dba;
    }

    public int getDiasTrocarSenha() {
        return diasTrocarSenha;
    }

    public void setDiasTrocarSenha(int diasTrocarSenha) {
        this.diasTrocarSenha = diasTrocarSenha;
    }

    public Date getDtUltSenha() {
        return dtUltSenha;
    }

    public void setDtUltSenha(Date dtUltSenha) {
        this.dtUltSenha = dtUltSenha;
    }

    public Empresa getEmpresaAtual() {
        return empresaAtual;
    }

    public void setEmpresaAtual(Empresa empresaAtual) {
        this.empresaAtual = empresaAtual;
    }

    public Filial getFilialAtual() {
        return filialAtual;
    }

    public void setFilialAtual(Filial filialAtual) {
        this.filialAtual = filialAtual;
    }

    public Boolean getMaster() {
        return master;
    }

    public void setMaster(Boolean master) {
        this.master = master;
    }

    public String getNmUsu() {
        return nmUsu;
    }

    public void setNmUsu(String nmUsu) {
        this.nmUsu = nmUsu;
    }

    public int getPercDesc() {
        return percDesc;
    }

    public void setPercDesc(int percDesc) {
        this.percDesc = percDesc;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public int getUsuTele() {
        return usuTele;
    }

    public void setUsuTele(int usuTele) {
        this.usuTele = usuTele;
    }

    /**
     * Mixes in cdUsu only, matching equals: cdUsu 7 gives 53 * 3 + 7 = 166. Changing cdUsu while
     * the object is in a HashSet or is a HashMap key leaves it in the wrong bucket, so set cdUsu
     * before storing the object.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + this.cdUsu;
        return hash;
    }

    /**
     * Two records with the same cdUsu are equal whatever their other fields hold, including two
     * fresh objects that both still have cdUsu 0. The getClass comparison means an instance of a
     * subclass is never equal to a plain Usuario.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Usuario other = (Usuario) obj;
        if (this.cdUsu != other.cdUsu) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // %08d pads cdUsu with leading zeros to eight characters: cdUsu 42 and nmUsu "Ana" give
        // "00000042 - Ana". A value wider than eight digits prints in full, and a negative one
        // keeps its sign inside the width, so -5 gives "-0000005".
        return String.format("%08d", cdUsu) + " - " + nmUsu;
    }

}
