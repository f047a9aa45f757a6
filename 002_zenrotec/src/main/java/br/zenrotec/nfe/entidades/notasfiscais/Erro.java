package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.intefaces.IProcessaGravaErroExtra;
import br.zenrotec.nfe.entidades.Entidade;

import javax.xml.bind.annotation.XmlTransient;

/**
 * One validation error of a note: its catalogue code and message. aceitaLiberacao tells whether
 * the note may still be released with this error (false unless a constructor sets it).
 * An error may carry a callback that writes an extra record for it.
 */
public class Erro extends Entidade {

    private ECatalogoError catalogoError;
    private String mensagem;
    private boolean aceitaLiberacao;
    private IProcessaGravaErroExtra<?> processaGravaErroExtra;

    public Erro() {
    }

    public Erro(ECatalogoError catalogoError, String mensagem) {
        this(catalogoError, mensagem, false);
    }

    public Erro(ECatalogoError catalogoError, String mensagem, boolean aceitaLiberacao) {
        this.catalogoError = catalogoError;
        this.mensagem = mensagem;
        this.aceitaLiberacao = aceitaLiberacao;
    }

    public Erro(ECatalogoError catalogoError, IProcessaGravaErroExtra<?> processaGravaErroExtra, String mensagem) {
        this(catalogoError, mensagem, false);
        this.processaGravaErroExtra = processaGravaErroExtra;
    }

    public ECatalogoError getCatalogoError() {
        return catalogoError;
    }

    public void setCatalogoError(ECatalogoError catalogoError) {
        this.catalogoError = catalogoError;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public boolean isAceitaLiberacao() {
        return aceitaLiberacao;
    }

    public void setAceitaLiberacao(boolean aceitaLiberacao) {
        this.aceitaLiberacao = aceitaLiberacao;
    }

    /**
     * Null unless the error was built with a callback. Not part of the XML form.
     */
    @XmlTransient
    public IProcessaGravaErroExtra<?> getProcessaGravaErroExtra() {
        return processaGravaErroExtra;
    }

}
