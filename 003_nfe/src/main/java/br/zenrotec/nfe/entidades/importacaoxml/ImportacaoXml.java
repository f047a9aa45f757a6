/*
 * Mutable bean for one row of the XML import queue. It carries the invoice's identifying text (id,
 * type, number, series), the raw JSON and a numeric status, and has no behaviour. Unlike the
 * entities, it does not extend Entidade.
 */
package br.zenrotec.nfe.entidades.importacaoxml;

/**
 * One row of the XML-import queue (INTEGRACAO_XML): the invoice key, its JSON and the status.
 */
public class ImportacaoXml {

    private String id;
    private String nfeType;
    private String number;
    private String nfeSerie;
    /**
     * The JSON is kept as raw text; nothing in this class parses or checks it.
     */
    private String json;
    /**
     * A new instance starts with status 0; this class defines no meaning for the codes.
     */
    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNfeType() {
        return nfeType;
    }

    public void setNfeType(String nfeType) {
        this.nfeType = nfeType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNfeSerie() {
        return nfeSerie;
    }

    public void setNfeSerie(String nfeSerie) {
        this.nfeSerie = nfeSerie;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
