/*
 * Event wrapping an EntradaNotaSRVServiceClient as its source, received by
 * ServicoListener.servicoInciado implementations.
 */
package br.zenrotec.nfe.core.events;

import br.zenrotec.nfe.entidades.notasfiscais.api.EntradaNotaSRVServiceClient;

import java.util.EventObject;

public class ServicoEvent extends EventObject {

    public ServicoEvent(EntradaNotaSRVServiceClient source) {
        super(source);
    }
}
