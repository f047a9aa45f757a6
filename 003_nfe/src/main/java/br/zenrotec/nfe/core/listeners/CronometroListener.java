/*
 * Listener contract notified through cronometrado with a CronometroEvent whose source is a Tempo.
 */
package br.zenrotec.nfe.core.listeners;

import br.zenrotec.nfe.core.events.CronometroEvent;

import java.util.EventListener;

public interface CronometroListener extends EventListener{
    
    public void cronometrado(CronometroEvent event);
    
}
