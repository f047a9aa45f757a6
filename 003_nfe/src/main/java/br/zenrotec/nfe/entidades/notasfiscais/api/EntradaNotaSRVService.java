/*
 * Declares the operations for bringing fiscal notes in: adding or cancelling a note against a URL
 * path, recording payments and logs, reading parameters by key, and listing logs to reprocess and
 * then closing each by id. Every method except isAtivo can throw RetornoException.
 */
package br.zenrotec.nfe.entidades.notasfiscais.api;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.entidades.Log;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;

import java.util.List;

public interface EntradaNotaSRVService {

	NotaFiscal addNotaFiscal(NotaFiscal notaFiscal, String urlPath) throws RetornoException;

	NotaFiscal cancelaNFE(String arquivo, String urlPath) throws RetornoException;

	boolean addPagamento(Pagamento pgto) throws RetornoException;

	void addLog(Log log) throws RetornoException;

	boolean isAtivo();

	/**
	 * Unlike getParamEmpresaByChave, this also takes a branch code; both pass an untyped object
	 * along with the key.
	 */
	String getParamFilialByChave(int cdEmpresa, int cdFilial, String identificador, Object objeto) throws RetornoException;

	String getParamEmpresaByChave(int cdEmpresa, String identificador, Object objeto) throws RetornoException;

	List<Log> getFilesReprocessar() throws RetornoException;

	boolean finalizarLogErro(int idLog) throws  RetornoException;

}
