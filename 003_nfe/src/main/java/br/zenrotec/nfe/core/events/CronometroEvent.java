/*
 * Event object carrying a Tempo as its source, delivered to CronometroListener implementations.
 */
package br.zenrotec.nfe.core.events;

import br.zenrotec.nfe.entidades.Tempo;

import java.util.EventObject;

public class CronometroEvent extends EventObject {

    public CronometroEvent(Tempo source) {
        super(source);
    }
}
