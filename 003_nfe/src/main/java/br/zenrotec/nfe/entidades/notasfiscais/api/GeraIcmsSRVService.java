/*
 * Declares web methods that build tax results for outgoing or incoming notes of a company and
 * branch, list incoming note headers, and save a note. Each method may throw RetornoException.
 */
package br.zenrotec.nfe.entidades.notasfiscais.api;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;

import java.util.List;

import javax.jws.WebMethod;

public interface GeraIcmsSRVService {

	@WebMethod
	NotaFiscal geraImpostoNotaSaida(int cdEmpresa, int cdFilial) throws RetornoException;

	@WebMethod
	NotaFiscal geraImpostoNotaEntrada(int cdEmpresa, int cdFilial) throws RetornoException;
	
	@WebMethod
	List<NotaCabecalho> getNotaEntrada(int cdEmpresa, int cdFilial) throws RetornoException;
	
	/**
	 * Returns only a success flag, not the saved note.
	 */
	@WebMethod
	boolean salvarDare(NotaFiscal notaFiscal) throws RetornoException;
}
