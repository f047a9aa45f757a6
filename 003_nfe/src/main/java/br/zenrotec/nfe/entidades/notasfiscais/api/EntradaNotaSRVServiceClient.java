/*
 * Binds the note-entry contract to a web-service target namespace, adding no operations.
 */
package br.zenrotec.nfe.entidades.notasfiscais.api;

import javax.jws.WebService;

@WebService(targetNamespace = "http://server.nf.zenrotec.com/")
public interface EntradaNotaSRVServiceClient extends EntradaNotaSRVService {

}
