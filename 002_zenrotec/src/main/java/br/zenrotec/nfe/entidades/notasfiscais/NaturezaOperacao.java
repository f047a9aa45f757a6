package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

/**
 * Nature of operation (GLB_NT_OP) with its CFOP. Equality and hash code are by cfop only, so
 * a NaturezaOperacao(cfop) finds the registered one in a list.
 */
public class NaturezaOperacao extends Entidade {

    private int cdNtOp;
    private int cfop;
    private int deduzStPisCofins;

    public NaturezaOperacao() {
    }

    public NaturezaOperacao(int cfop) {
        this.cfop = cfop;
    }

    public int getCdNtOp() {
        return cdNtOp;
    }

    public void setCdNtOp(int cdNtOp) {
        this.cdNtOp = cdNtOp;
    }

    public int getCfop() {
        return cfop;
    }

    public void setCfop(int cfop) {
        this.cfop = cfop;
    }

    public int getDeduzStPisCofins() {
        return deduzStPisCofins;
    }

    public void setDeduzStPisCofins(int deduzStPisCofins) {
        this.deduzStPisCofins = deduzStPisCofins;
    }

    @Override
    public int hashCode() {
        return cfop;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return cfop == ((NaturezaOperacao) obj).cfop;
    }

}
