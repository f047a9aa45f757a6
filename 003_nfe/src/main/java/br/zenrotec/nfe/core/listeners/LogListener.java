/*
 * Listener whose saveLog receives a LogEvent wrapping an ErroValidacao.
 */
package br.zenrotec.nfe.core.listeners;

import br.zenrotec.nfe.core.events.LogEvent;

import java.util.EventListener;

public interface LogListener extends EventListener{
    
    public void saveLog(LogEvent event);
    
}
