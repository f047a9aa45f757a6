/*
 * Event whose source is an ErroValidacao, passed to LogListener.saveLog implementations for
 * recording.
 */
package br.zenrotec.nfe.core.events;

import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacao;

import java.util.EventObject;

public class LogEvent extends EventObject{

    public LogEvent(ErroValidacao source) {
        super(source);
    }
    
}
