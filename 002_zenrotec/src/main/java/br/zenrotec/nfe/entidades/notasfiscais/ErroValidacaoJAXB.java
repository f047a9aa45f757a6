package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.entidades.Entidade;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root that wraps a bare list of errors so XmlParser.listToXml can marshal it.
 */
@XmlRootElement
public class ErroValidacaoJAXB extends Entidade {

    private Collection<Erro> erros;

    /**
     * For JAXB.
     */
    public ErroValidacaoJAXB() {
    }

    public ErroValidacaoJAXB(Collection<Erro> erros) {
        this.erros = erros;
    }

    @XmlElement
    public Collection<Erro> getErros() {
        return erros;
    }

    public void setErros(Collection<Erro> erros) {
        this.erros = erros;
    }

}
