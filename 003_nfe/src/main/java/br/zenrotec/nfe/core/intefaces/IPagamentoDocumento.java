package br.zenrotec.nfe.core.intefaces;

/**
 * Marker interface with no methods; implementing it adds no behavior.
 */
public interface IPagamentoDocumento {

}
