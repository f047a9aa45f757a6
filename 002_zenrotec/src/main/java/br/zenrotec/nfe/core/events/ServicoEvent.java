package br.zenrotec.nfe.core.events;

import br.zenrotec.nfe.entidades.notasfiscais.api.EntradaNotaSRVServiceClient;

import java.util.EventObject;

/**
 * Event whose source is the EntradaNotaSRVServiceClient that raised it; listeners get it back
 * through getSource().
 */
public class ServicoEvent extends EventObject
{



    /**
     * Creates a new instance of ServicoEvent
     *
     * @param source the service client that raised the event
     */
    public ServicoEvent(EntradaNotaSRVServiceClient source)
    {
        super(source);
    }

}
