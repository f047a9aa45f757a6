/*
 * Gives the ICMS contract a web-service target namespace, declaring nothing new.
 */
package br.zenrotec.nfe.entidades.notasfiscais.api;

import javax.jws.WebService;

@WebService(targetNamespace = "http://server.nf.zenrotec.com/")
public interface GeraIcmsSRVServiceClient extends GeraIcmsSRVService{

}
