/*
 * Contract for three JDBC connection sources. The principal and the files connections each have
 * their own commit and close, while auto-commit connections are obtained one at a time and closed
 * by passing each back.
 */
package br.zenrotec.nfe.core.intefaces;

import br.zenrotec.core.exececao.RetornoException;

import java.sql.Connection;

public interface IConexao {

    public void commit();

    public void fecharConexao();

    public Connection getConexaoPrincipal() throws RetornoException;

    public void commitArquivos();

    public void fecharConexaoArquivos();

    public Connection getConexaoArquivos() throws RetornoException;

    public Connection getConexaoAutoCommit() throws RetornoException;

    public void fecharConexaoAutoCommit(Connection con);
}
