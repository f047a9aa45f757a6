package br.zenrotec.util;

import br.zenrotec.nfe.core.config.ArquivoConfiguracao;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Reads and writes a system's start-up configuration as XML in the user's home directory, in a
 * file named after the system, e.g. ~/checkInOut.xml.
 */
public class ArquivoInicializacao {

    static File arquivo(String sistema) {
        return new File(System.getProperty("user.home"), sistema + ".xml");
    }

    /** The saved configuration, or null when none was saved yet. */
    public static ArquivoConfiguracao lerArquivoConfiguracao(String sistema) throws JAXBException {
        File arquivo = arquivo(sistema);
        if (!arquivo.isFile()) {
            return null;
        }
        return (ArquivoConfiguracao) JAXBContext.newInstance(ArquivoConfiguracao.class)
                .createUnmarshaller().unmarshal(arquivo);
    }

    public static void gravarArquivoConfiguracao(ArquivoConfiguracao config, String sistema) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(ArquivoConfiguracao.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(config, arquivo(sistema));
    }
}
