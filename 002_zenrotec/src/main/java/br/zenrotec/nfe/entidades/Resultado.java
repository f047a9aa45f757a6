/*
 * Carries the outcome of a data operation: the success flag and message inherited from
 * ResultadoEM, plus SQL text, affected-row count, error code, result type, origin label, a
 * timestamp, a ResultSet and the causing exception. Each constructor runs iniciaVar first and then
 * overwrites only the values it receives, so anything not passed keeps the defaults set there.
 * Apart from iniciaVar the class only stores and returns values.
 */
package br.zenrotec.nfe.entidades;

import java.sql.ResultSet;
import java.util.Date;

public class Resultado extends ResultadoEM{

    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    private String sql;
    private int afetados;
    private int codigoErro;
    private int tipoResultado;
    private Date ultHoraTrab;
    private String origem;
    /**
     * Held by reference and never closed by this class; whoever reads it through getResultSet
     * decides when to close it.
     */
    private ResultSet resultSet = null;
    private Exception errOriginal;

    public Resultado() {
        iniciaVar();
    }

    public Resultado(Boolean sucesso, int tipoResultado, String origem) {
        // iniciaVar must run before the assignments, since it resets sucesso and origem and would
        // otherwise overwrite the arguments.
        iniciaVar();
        this.sucesso = sucesso;
        this.tipoResultado = tipoResultado;
        this.origem = origem;
    }

    public Resultado(Boolean sucesso, String origem) {
        iniciaVar();
        this.sucesso = sucesso;
        this.origem = origem;
    }

    public Resultado(int tipoResultado, String origem) {
        iniciaVar();
        this.tipoResultado = tipoResultado;
        this.origem = origem;
    }

    public Resultado(String origem) {
        iniciaVar();
        this.origem = origem;
    }

    public Resultado(Boolean sucesso) {
        iniciaVar();
        this.sucesso = sucesso;
    }

    /**
     * Leaves tipoResultado, resultSet and id untouched, so after the no-argument constructor they
     * stay 0, null and 0 while codigoErro starts at -1.
     */
    private void iniciaVar() {
        sucesso = false;
        sql = "";
        afetados = 0;
        ultHoraTrab = null;
        origem = "";
        errOriginal = null;
        codigoErro = -1;
        mensagem = "";
    }

    public int getAfetados() {
        return afetados;
    }

    public void setAfetados(int afetados) {
        this.afetados = afetados;
    }

    public int getCodigoErro() {
        return codigoErro;
    }

    public void setCodigoErro(int codigoErro) {
        this.codigoErro = codigoErro;
    }

    public Exception getErrOriginal() {
        return errOriginal;
    }

    public void setErrOriginal(Exception errOriginal) {
        this.errOriginal = errOriginal;
    }

    public String getOrigem() {
        return origem;
    }

    public void setOrigem(String origem) {
        this.origem = origem;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public int getTipoResultado() {
        return tipoResultado;
    }

    public void setTipoResultado(int tipoResultado) {
        this.tipoResultado = tipoResultado;
    }

    public Date getUltHoraTrab() {
        return ultHoraTrab;
    }

    public void setUltHoraTrab(Date ultHoraTrab) {
        this.ultHoraTrab = ultHoraTrab;
    }

}
