package br.zenrotec.nfe.entidades;

/**
 * A user's session on a client: the login screen fills the user, the client adds its IP, and the
 * server's login returns it with the company and branch the session works in.
 */
public class AcessoSistema extends Entidade {

    private static final long serialVersionUID = 1L;

    private Usuario usuario;
    private String ip;
    private int cdEmp;
    private int cdFilial;

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getCdEmp() {
        return cdEmp;
    }

    public void setCdEmp(int cdEmp) {
        this.cdEmp = cdEmp;
    }

    public int getCdFilial() {
        return cdFilial;
    }

    public void setCdFilial(int cdFilial) {
        this.cdFilial = cdFilial;
    }
}
