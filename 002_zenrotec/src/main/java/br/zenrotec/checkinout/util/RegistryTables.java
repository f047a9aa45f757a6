/*
 * Returns one shared TableItensPedido kept in the inherited registry map, creating it on the first
 * request so every later caller gets the same model instance.
 */
package br.zenrotec.checkinout.util;

import br.zenrotec.nfe.core.tablemodels.TableItensPedido;
import br.zenrotec.nfel.core.registries.RegistryGlobal;

public class RegistryTables extends RegistryGlobal {

    public static TableItensPedido getTableItensPedido() {
        String key = TableItensPedido.class.getSimpleName();
        if (!map.containsKey(key)) {
            map.put(key, new TableItensPedido());
        }
        
        return (TableItensPedido) map.get(key);
    }

}
