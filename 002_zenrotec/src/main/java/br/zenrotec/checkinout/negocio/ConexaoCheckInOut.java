/*
 * Creates and caches one NotaSRVService client for the whole process. getInstancia returns the
 * cached client if there is one; otherwise it builds one for the given host and keeps it only if a
 * probe call succeeds. Once a client is cached, later calls ignore their host argument.
 */
package br.zenrotec.checkinout.negocio;

import br.zenrotec.nfe.entidades.notasfiscais.api.NotaSRVService;
import br.zenrotec.nfe.entidades.notasfiscais.api.NotaSRVServiceClient;
import br.zenrotec.util.WebServiceFactory;

public class ConexaoCheckInOut {

    private static NotaSRVServiceClient chekInOut;

    /**
     * Passes a null host, which becomes part of the service URL if no client is cached yet.
     */
    public static NotaSRVService getInstancia() throws Exception {
        return getInstancia(null);
    }

    public static NotaSRVService getInstancia(final String host) throws Exception {
        if (chekInOut != null) {
            return chekInOut;
        }

        setEndpointAddress(host);

        if (chekInOut == null) {
            throw new Exception("NAO FOI POSSOVEL ESTABELECER CONEXAO COM SERVIDOR.");
        }

        return chekInOut;
    }

    private static void setEndpointAddress(String host) throws Exception {
        try {
            String serviceName = "NotaSRVService";
            String portName = "NotaSRVServicePort";
            String url = "http://" + host + "/NF-server/services/NotaSRVService?wsdl";
            chekInOut = WebServiceFactory.createService(NotaSRVServiceClient.class, serviceName, url, portName);

            try {
                String teste = "teste";
                // The probe sends a fixed word to upper and expects it back in upper case; a
                // different reply or any exception clears the field, which makes getInstancia
                // throw.
                if (chekInOut.upper(teste).equals(teste.toUpperCase())) {
                    return;
                }
                chekInOut = null;
            } catch (Exception e) {
                chekInOut = null;
            }

        } catch (Exception ex) {
            throw ex;
        }
    }
}
