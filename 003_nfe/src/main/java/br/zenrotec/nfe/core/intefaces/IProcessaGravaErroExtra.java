package br.zenrotec.nfe.core.intefaces;

import br.zenrotec.core.exececao.RetornoException;

/**
 * Single-method generic hook receiving an IConexao and a T, which may throw RetornoException.
 */
public interface IProcessaGravaErroExtra<T> {
    void gravarErroExtra(IConexao conexao, T t) throws RetornoException;
}
