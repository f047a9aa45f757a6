package br.zenrotec.nfel.core.registries;

import br.zenrotec.nfe.entidades.AcessoSistema;
import br.zenrotec.nfe.entidades.ParEmpresa;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The client's process-wide registry: objects stored under a name (by convention the simple name
 * of their class). Subclasses add typed readers over the same map.
 */
public class RegistryGlobal {

    /** Accepts null values, e.g. a parameter object the server did not return. */
    protected static Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

    public static void setRegistro(String chave, Object valor) {
        map.put(chave, valor);
    }

    public static Object getRegistro(String chave) {
        return map.get(chave);
    }

    /** The session that login returned, or null before login. */
    public static AcessoSistema getAcessoSistema() {
        return (AcessoSistema) map.get(AcessoSistema.class.getSimpleName());
    }

    /** The branch of the logged-in session. Throws NullPointerException before login. */
    public static int getCdFilial() {
        return getAcessoSistema().getCdFilial();
    }

    public static ParEmpresa getParamEmpresa() {
        return (ParEmpresa) map.get(ParEmpresa.class.getSimpleName());
    }
}
