/*
 * Gives each DAO test its own in-memory H2 database in MSSQLServer mode, reached through the
 * IConexao methods the DAOs call. The constructor opens a uniquely named database and runs the
 * test's DDL. Every connection getter returns that one connection, and the commit and close hooks
 * do nothing. Only close() shuts it, which discards the in-memory data.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.nfe.core.intefaces.IConexao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A private in-memory H2 database (MSSQLServer mode) behind an IConexao, with only the tables a
 * DAO test creates. Closing it drops the database.
 */
class BancoH2 implements IConexao, AutoCloseable {

    /**
     * Shared across all instances so each database gets a new name, and tests never see each
     * other's tables.
     */
    private static final AtomicInteger CONTADOR = new AtomicInteger();

    private final Connection connection;

    BancoH2(String... ddl) throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:daoteste" + CONTADOR.incrementAndGet() + ";MODE=MSSQLServer");
        executar(ddl);
    }

    void executar(String... comandos) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            for (String comando : comandos) {
                stmt.execute(comando);
            }
        }
    }

    @Override
    public Connection getConexaoPrincipal() {
        // All three getters return the same connection, so rows written through one are visible
        // through the others within the test.
        return connection;
    }

    @Override
    public Connection getConexaoArquivos() {
        return connection;
    }

    @Override
    public Connection getConexaoAutoCommit() {
        return connection;
    }

    /**
     * The DAO-facing close and commit hooks are empty, so a DAO cannot close the shared connection
     * in the middle of a test; the connection keeps JDBC's default auto-commit.
     */
    @Override
    public void fecharConexaoAutoCommit(Connection con) {
    }

    @Override
    public void commit() {
    }

    @Override
    public void commitArquivos() {
    }

    @Override
    public void fecharConexao() {
    }

    @Override
    public void fecharConexaoArquivos() {
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }
}
