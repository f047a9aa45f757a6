/*
 * Holds the settings of one system installation: company code, print settings, extension number,
 * check-out type, server address, a time-out and a branch. The @XmlRootElement annotation lets
 * JAXB write and read it as an XML document root, with its properties mapped through the
 * getter/setter pairs. Field initialisers supply the defaults used when no stored configuration
 * can be read. InicializacaoSistema loads, adjusts and saves it.
 */
package br.zenrotec.nfe.core.config;

import br.zenrotec.nfe.entidades.FilialTelevendas;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ArquivoConfiguracao {

    private FilialTelevendas filialTelevendas;
    /**
     * Defaults to 15000. After loading, InicializacaoSistema replaces any value below 2000 with
     * 15000, so a stored 500 comes back as 15000.
     */
    private int timeOut = 15000;
    /**
     * Not taken from the stored file in practice: initSistema always overwrites it with the
     * address passed by the caller.
     */
    private String servidorInicalizacao;
    private int cdEmp = 1;
    private String impressoraTexto;
    private int quantidadeVias = 1;
    private int ramal;
    private int tipoCheckOut = 0;

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public FilialTelevendas getFilialTelevendas() {
        return filialTelevendas;
    }

    public void setFilialTelevendas(FilialTelevendas filialTelevendas) {
        this.filialTelevendas = filialTelevendas;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public String getServidorInicalizacao() {
        return servidorInicalizacao;
    }

    public void setServidorInicalizacao(String servidorInicalizacao) {
        this.servidorInicalizacao = servidorInicalizacao;
    }

    public String getImpressoraTexto() {
        return impressoraTexto;
    }

    public void setImpressoraTexto(String impressoraTexto) {
        this.impressoraTexto = impressoraTexto;
    }

    public int getQuantidadeVias() {
        return quantidadeVias;
    }

    public void setQuantidadeVias(int quantidadeVias) {
        this.quantidadeVias = quantidadeVias;
    }

    public int getRamal() {
        return ramal;
    }

    public void setRamal(int ramal) {
        this.ramal = ramal;
    }

    public int getTipoCheckOut() {
        return tipoCheckOut;
    }

    public void setTipoCheckOut(int tipoCheckOut) {
        this.tipoCheckOut = tipoCheckOut;
    }
}
