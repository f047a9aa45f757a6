/*
 * Holds one error record from the admin services as a mutable bean. It carries numeric identifiers
 * and the position of the failure, the routine and message text, when and in which system it
 * occurred, a status, a user code and an optional attached ErroValidacao. It is filled either
 * field by field through the setters or with the three-text-field constructor.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacao;

import java.util.Date;

/**
 * Classe que contém informações de ERRO originado dentro dos serviços Admin.
 */
public class ErroAdmin extends Entidade {

    private int codigo;
    private int numero;
    private int severidade;
    private int estado;
    /**
     * rotina, mensagem and Sistema start as empty strings, so an object from the no-argument
     * constructor returns "" rather than null for them. SistemaVersao, dtErro and erroValidacao
     * start as null.
     */
    private String rotina = "";
    private int linha;
    private String mensagem = "";
    private Date dtErro;
    private String Sistema = "";
    private String SistemaVersao;
    private int stsErro;
    private int cdUsu;
    private ErroValidacao erroValidacao;

    public ErroAdmin() {
    }

    /**
     * Sets only the three text fields, leaving every int at 0 and the date, version and validation
     * error null. Passing null here replaces the empty-string defaults with null.
     */
    public ErroAdmin(String rotina, String mensagem, String sistema) {
        this.rotina = rotina;
        this.mensagem = mensagem;
        this.Sistema = sistema;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public int getSeveridade() {
        return severidade;
    }

    public void setSeveridade(int severidade) {
        this.severidade = severidade;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getRotina() {
        return rotina;
    }

    public void setRotina(String rotina) {
        this.rotina = rotina;
    }

    public int getLinha() {
        return linha;
    }

    public void setLinha(int linha) {
        this.linha = linha;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public Date getDtErro() {
        return dtErro;
    }

    public void setDtErro(Date dtErro) {
        this.dtErro = dtErro;
    }

    public String getSistema() {
        return Sistema;
    }

    public void setSistema(String sistema) {
        this.Sistema = sistema;
    }

    public ErroValidacao getErroValidacao() {
        return erroValidacao;
    }

    public void setErroValidacao(ErroValidacao erroValidacao) {
        this.erroValidacao = erroValidacao;
    }

    public String getSistemaVersao() {
        return SistemaVersao;
    }

    public void setSistemaVersao(String SistemaVersao) {
        this.SistemaVersao = SistemaVersao;
    }

    public int getStsErro() {
        return stsErro;
    }

    public void setStsErro(int stsErro) {
        this.stsErro = stsErro;
    }

    public int getCdUsu() {
        return cdUsu;
    }

    public void setCdUsu(int cdUsu) {
        this.cdUsu = cdUsu;
    }
}
