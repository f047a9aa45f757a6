/*
 * Event whose source is an ElementoXml, handed to LoadXmlListener.message implementations.
 */
package br.zenrotec.nfe.core.events;

import br.zenrotec.nfe.entidades.ElementoXml;

import java.util.EventObject;

public class LoadXmlEvent extends EventObject {

    public LoadXmlEvent(ElementoXml source) {
        super(source);

    }
}
