package br.zenrotec.nfel.core.registries;

import br.zenrotec.nfe.entidades.AcessoSistema;
import br.zenrotec.nfe.entidades.Usuario;

/**
 * Holds the login request the login screen fills (user code and password) before it is sent to
 * the server.
 */
public class RegistryConfig {

    private static AcessoSistema acessoSistema;

    /** Always the same instance, created on first use with an empty Usuario to fill. */
    public static synchronized AcessoSistema getAcessoSistema() {
        if (acessoSistema == null) {
            acessoSistema = new AcessoSistema();
            acessoSistema.setUsuario(new Usuario());
        }
        return acessoSistema;
    }
}
