/*
 * Typed lookup of the service client that App stores in the inherited shared map under the simple
 * name NotaSRVService; returns null when none is registered.
 */
package br.zenrotec.checkinout.registries;

import br.zenrotec.nfe.entidades.notasfiscais.api.NotaSRVService;
import br.zenrotec.nfel.core.registries.RegistryGlobal;

public class RegistryNotaFiscal extends RegistryGlobal {

    public static NotaSRVService getServerNota() {
        String key = NotaSRVService.class.getSimpleName();
        if (map.containsKey(key)) {
            return (NotaSRVService) map.get(key);
        }
        return null;
    }
}
