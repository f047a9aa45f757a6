package br.zenrotec.nfe.core.events;

import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacao;

import java.util.EventObject;

/**
 * Event whose source is the ErroValidacao that raised it; listeners read it through getSource().
 */
public class LogEvent extends EventObject
{

    /**
     * Creates a new instance of LogEvent
     *
     * @param source the validation error that raised the event
     */
    public LogEvent(ErroValidacao source)
    {
        super(source);
    }

}
