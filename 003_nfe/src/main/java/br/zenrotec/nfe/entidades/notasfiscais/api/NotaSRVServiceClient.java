package br.zenrotec.nfe.entidades.notasfiscais.api;

import javax.jws.WebService;

/**
 * Interface cliente responsável somente por fornecer o valor do targetNameSpace.
 */
@WebService(targetNamespace = "http://server.nf.zenrotec.com/")
public interface NotaSRVServiceClient extends NotaSRVService{

}
