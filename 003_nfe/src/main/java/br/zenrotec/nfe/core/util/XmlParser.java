/*
 * Serializes objects to XML text with JAXB, either a collection wrapped in ErroValidacaoJAXB or
 * any object bound by its runtime class.
 */
package br.zenrotec.nfe.core.util;

import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacaoJAXB;

import java.io.StringWriter;
import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class XmlParser {

    public static String listToXml(Collection v) {
        try {
            ErroValidacaoJAXB erroValidacaoJAXB = new ErroValidacaoJAXB(v);
            StringWriter sw = new StringWriter();
            JAXBContext context = JAXBContext.newInstance(ErroValidacaoJAXB.class);
            Marshaller m = context.createMarshaller();
            // Fragment mode omits the XML declaration, so the result can be embedded in other XML.
            m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            m.marshal(erroValidacaoJAXB, sw);
            return sw.toString();
        } catch (JAXBException ex) {
            // Any JAXB failure yields an empty string instead of an exception.
            return "";
        }
    }
    
    public static String toXml(Object v) {
        try {
            StringWriter sw = new StringWriter();
            // The context is built from the runtime class on each call; a null argument throws
            // NullPointerException here.
            JAXBContext context = JAXBContext.newInstance(v.getClass());
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            m.marshal(v, sw);
            return sw.toString();
        } catch (JAXBException ex) {
            return "";
        }
    }

}
