package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.Objects;

/**
 * Legal text attached to a tributação (standard or interstate, per UF).
 * Equality and hash code are by message only, so a set keeps each text once.
 */
public class TributacaoMessage extends Entidade {

    private String message;
    private int tipo;
    private String uf;

    public TributacaoMessage() {
    }

    public TributacaoMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(message);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(message, ((TributacaoMessage) obj).message);
    }

}
