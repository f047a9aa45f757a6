/*
 * Turns JAXB-annotated objects into XML fragment strings. listToXml first wraps a collection of
 * errors in ErroValidacaoJAXB, and toXml marshals any object by its runtime class. Both build a
 * new JAXBContext on every call and return an empty string when JAXB fails.
 */
package br.zenrotec.nfe.core.util;

import br.zenrotec.nfe.entidades.notasfiscais.ErroValidacaoJAXB;

import java.io.StringWriter;
import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class XmlParser {

    public static String listToXml(Collection erros) {
        try {
            ErroValidacaoJAXB gramatical = new ErroValidacaoJAXB(erros);
            StringWriter erroWriter = new StringWriter();
            JAXBContext context = JAXBContext.newInstance(ErroValidacaoJAXB.class);
            Marshaller marshaller = context.createMarshaller();
            // JAXB_FRAGMENT leaves out the XML declaration, so the returned text can be placed
            // inside a larger document.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            marshaller.marshal(gramatical, erroWriter);
            return erroWriter.toString();
        } catch (JAXBException e) {
            // Callers get "" as the failure signal, and the exception details are dropped.
            return "";
        }
    }

    public static String toXml(Object obj) {
        try {
            StringWriter erroWriter = new StringWriter();
            // The context is built from the runtime class, so a null obj throws
            // NullPointerException here. A class JAXB cannot bind ends in the empty-string return.
            JAXBContext context = JAXBContext.newInstance(obj.getClass());
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            marshaller.marshal(obj, erroWriter);
            return erroWriter.toString();
        } catch (JAXBException e) {
            return "";
        }
    }
}
