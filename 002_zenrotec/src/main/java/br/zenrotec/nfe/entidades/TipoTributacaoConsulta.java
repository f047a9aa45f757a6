/*
 * Pairs a taxation type with a code string as a comparable value: equals and hashCode both cover
 * the two fields and tolerate nulls, so instances serve as hash keys while unchanged, and toString
 * shows them as type - code.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.nfe.core.enums.ETipoTributacao;

public class TipoTributacaoConsulta {

    private ETipoTributacao tipoTributacao;
    private String codigoTritacao;

    public TipoTributacaoConsulta(ETipoTributacao tipoTributacao, String codigoTritacao) {
        this.tipoTributacao = tipoTributacao;
        this.codigoTritacao = codigoTritacao;
    }

    public TipoTributacaoConsulta() {
    }

    public ETipoTributacao getTipoTributacao() {
        return tipoTributacao;
    }

    public void setTipoTributacao(ETipoTributacao tipoTributacao) {
        this.tipoTributacao = tipoTributacao;
    }

    public String getCodigoTritacao() {
        return codigoTritacao;
    }

    public void setCodigoTritacao(String codigoTritacao) {
        this.codigoTritacao = codigoTritacao;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 61 * hash + (this.tipoTributacao != null ? this.tipoTributacao.hashCode() : 0);
        hash = 61 * hash + (this.codigoTritacao != null ? this.codigoTritacao.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TipoTributacaoConsulta other = (TipoTributacaoConsulta) obj;
        // Reference comparison is enough for enum constants, which are singletons; two null types
        // also match.
        if (this.tipoTributacao != other.tipoTributacao) {
            return false;
        }
        // Both null match, one null does not, otherwise String.equals decides, case-sensitively.
        if ((this.codigoTritacao == null) ? (other.codigoTritacao != null) : !this.codigoTritacao.equals(other.codigoTritacao)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // A null field prints as the text null, for example null - 01.
        return tipoTributacao + " - " + codigoTritacao;
    }

}
