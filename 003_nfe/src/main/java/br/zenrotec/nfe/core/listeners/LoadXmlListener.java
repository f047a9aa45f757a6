/*
 * Listener receiving LoadXmlEvent instances, each sourced from an ElementoXml, through its message
 * method.
 */
package br.zenrotec.nfe.core.listeners;

import br.zenrotec.nfe.core.events.LoadXmlEvent;

import java.util.EventListener;

public interface LoadXmlListener extends EventListener{
    
    public void message(LoadXmlEvent event);
    
}
