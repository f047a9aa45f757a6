/*
 * Builds new JDBC connections from the Spring beans "dataSource" and "dataSourceArquivos", which
 * it looks up in the current web application context. Both methods follow the same steps:
 * read-committed isolation, then auto-commit switched off so the caller controls commits. A
 * SQLException is wrapped in RetornoException together with its message.
 */
package br.zenrotec.nfe.core.persistencia;

import br.zenrotec.core.exececao.RetornoException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public class GerenteConexao {

    public static Connection getConexaoPrincipal() throws RetornoException {
        try {
            WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
            // The bean name must match the Spring configuration, or getBean throws an unchecked
            // exception that this catch block does not wrap.
            DataSource dataSourcePrincipal = (DataSource) context.getBean("dataSource");
            Connection connection = dataSourcePrincipal.getConnection();
            // Read committed means each statement sees only data that other transactions have
            // already committed.
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            //informar para o BD que o servidor é quem vai controlar o commit
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
            }
            return connection;
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possóvel abrir nova conexão com o banco de dados da matriz.\nMotivo:" + ex.getMessage(), ex);
        }
    }

    public static Connection getConexaoArquivos() throws RetornoException {
        try {
            WebApplicationContext context = ContextLoader.getCurrentWebApplicationContext();
            // Same steps as getConexaoPrincipal, with a different bean name and message.
            DataSource dataSourceArquivos = (DataSource) context.getBean("dataSourceArquivos");
            Connection connection = dataSourceArquivos.getConnection();
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            //informar para o BD que o servidor é quem vai controlar o commit
            if (connection.getAutoCommit()) {
                connection.setAutoCommit(false);
            }
            return connection;
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possóvel abrir nova conexão com o banco de dados Arquivos.\nMotivo:" + ex.getMessage(), ex);
        }
    }

}
