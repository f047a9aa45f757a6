package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacao;

import java.util.Date;

/**
 * Classe de encapsulamento de um erro do sistema.
 *
 */
public class ErroAdmin extends Entidade {

    private int codigo;
    private int numero;
    private int severidade;
    private int estado;
    /**
     * Text fields default to empty strings, so an error built with the empty constructor has
     * non-null rotina, mensagem and Sistema. SistemaVersao has no default and starts null.
     */
    private String rotina = "";
    private int linha;
    private String mensagem = "";
    private Date dtErro;
    /**
     * The field name is capitalised. Bean tools derive the property name sistema from getSistema,
     * not from the field.
     */
    private String Sistema = "";
    private String SistemaVersao;
    private int stsErro;
    private int cdUsu;
    /**
     * Null unless setErroValidacao is called; no constructor sets it.
     */
    private ErroValidacao erroValidacao;

    /**
     * Construtor vazio.
     */
    public ErroAdmin() {
    }

    /**
     * Construtor com campos necessários.
     *
     * @param rotina o campo {@code rotina}.
     * @param mensagem o campo {@code mensagem}.
     * @param Sistema o campo {@code sistema}.
     */
    public ErroAdmin(String rotina, String mensagem, String Sistema) {
        // Fields not passed here keep their defaults: zero for the int codes, null for dtErro and
        // SistemaVersao.
        this.rotina = rotina;
        this.mensagem = mensagem;
        this.Sistema = Sistema;
    }

    /**
     * Retorna o {@code codigo} deste objeto.
     *
     * @return o {@code codigo} deste objeto.
     */
    public int getCodigo() {
        return codigo;
    }

    /**
     * Define o {@code codigo} deste objeto.
     *
     * @param codigo o {@code codigo} deste objeto.
     */
    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    /**
     * Retorna a {@code numero} deste objeto.
     *
     * @return o {@code numero} deste objeto.
     */
    public int getNumero() {
        return numero;
    }

    /**
     * Define o {@code numero} deste objeto.
     *
     * @param numero a {@code numero} deste objeto.
     */
    public void setNumero(int numero) {
        this.numero = numero;
    }

    /**
     * Retorna a {@code seveidade} deste objeto.
     *
     * @return a {@code seveidade} deste objeto.
     */
    public int getSeveridade() {
        return severidade;
    }

    /**
     * Define a {@code severidade} deste objeto.
     *
     * @param severidade a {@code seveidade} deste objeto.
     */
    public void setSeveridade(int severidade) {
        this.severidade = severidade;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    /**
     * Retorna a {@code rotina} deste objeto.
     *
     * @return a {@code rotina} deste objeto.
     */
    public String getRotina() {
        return rotina;
    }

    /**
     * Define a {@code rotina} deste objeto.
     *
     * @param rotina a {@code rotina} deste objeto.
     */
    public void setRotina(String rotina) {
        this.rotina = rotina;
    }

    /**
     * Retorna a {@code linha} deste objeto.
     *
     * @return o {@code linha} deste objeto.
     */
    public int getLinha() {
        return linha;
    }

    /**
     * Define a {@code linha} deste objeto.
     *
     * @param linha a {@code linha} deste objeto.
     */
    public void setLinha(int linha) {
        this.linha = linha;
    }

    /**
     * Retorna a {@code mensagem} deste objeto.
     *
     * @return a {@code mensagem} deste objeto.
     */
    public String getMensagem() {
        return mensagem;
    }

    /**
     * Define a {@code mensagem} deste objeto.
     *
     * @param mensagem a {@code mensagem} deste objeto.
     */
    public void setMensagem(String mensagem) {
        // Accepts null, which replaces the empty-string default. The same holds for setRotina and
        // setSistema.
        this.mensagem = mensagem;
    }

    /**
     * Retorna a {@code data} deste objeto.
     *
     * @return a {@code data} deste objeto.
     */
    public Date getDtErro() {
        // Returns the held Date instance, not a copy, so changing it changes this error's date.
        return dtErro;
    }

    /**
     * Define a {@code data} deste objeto.
     *
     * @param dtErro a {@code data} deste objeto.
     */
    public void setDtErro(Date dtErro) {
        // Stores the caller's Date instance; later changes to that object show through getDtErro.
        this.dtErro = dtErro;
    }

    /**
     * Retorna a {@code Sistema} deste objeto.
     *
     * @return a {@code Sistema} deste objeto.
     */
    public String getSistema() {
        return Sistema;
    }

    /**
     * Define a {@code Sistema} deste objeto.
     *
     * @param Sistema a {@code Sistema} deste objeto.
     */
    public void setSistema(String Sistema) {
        this.Sistema = Sistema;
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
