/*
 * Runs at bean start-up: Spring hands in the data source, the script locations and its resource
 * loader, then calls afterPropertiesSet. That method opens one connection, asks the JDBC metadata
 * whether any table exists, and if none does, runs executarScript for the schema and then for the
 * seed. executarScript loads each script through the resource loader, splits it with lerComandos
 * and executes the statements one by one on a single Statement. Any failure rolls back the whole
 * run and propagates, so the bean fails to start.
 */
package com.zenrotec.nf.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Creates the replacement database at start: when the data source's schema holds no table yet,
 * runs the schema script and then, when a location is set, the seed script, in one transaction.
 * A database that already has tables is left as it is.
 */
public class InicializadorBancoDados implements InitializingBean, ResourceLoaderAware {

    private static final Logger LOG = Logger.getLogger(InicializadorBancoDados.class.getName());

    private DataSource dataSource;
    private String schema;
    private String seed;
    /**
     * Defaults to true, so only an explicit setHabilitado(false) skips both the table check and
     * the scripts.
     */
    private boolean habilitado = true;
    private ResourceLoader resourceLoader;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** Location of the DDL script, e.g. classpath:db/schema.sql. */
    public void setSchema(String schema) {
        this.schema = schema;
    }

    /** Location of the seed script (e.g. file:stubs/db/seed.sql); empty for none. */
    public void setSeed(String seed) {
        this.seed = seed;
    }

    public void setHabilitado(boolean habilitado) {
        this.habilitado = habilitado;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (!habilitado) {
            return;
        }
        try (Connection con = dataSource.getConnection()) {
            if (possuiTabelas(con)) {
                LOG.info("Banco de dados já criado; schema não aplicado");
                return;
            }
            // The prior auto-commit mode is kept so the finally block can hand the connection back
            // as it was received.
            boolean autoCommit = con.getAutoCommit();
            con.setAutoCommit(false);
            try {
                executarScript(con, schema);
                // A null, empty or whitespace-only seed location runs no seed; a set one is
                // trimmed before lookup.
                if (seed != null && !seed.trim().isEmpty()) {
                    executarScript(con, seed.trim());
                }
                con.commit();
            } catch (SQLException | IOException | RuntimeException ex) {
                // Rolls back every statement of both scripts run so far, then rethrows the same
                // exception.
                con.rollback();
                throw ex;
            } finally {
                con.setAutoCommit(autoCommit);
            }
        }
    }

    private boolean possuiTabelas(Connection con) throws SQLException {
        // The "%" pattern matches any table name in the connection's current catalog and schema,
        // and one row is enough to count as created.
        try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), con.getSchema(), "%", new String[] {"TABLE"})) {
            return rs.next();
        }
    }

    private void executarScript(Connection con, String local) throws IOException, SQLException {
        // Spring sets the resource loader before afterPropertiesSet, so it is available here.
        Resource resource = resourceLoader.getResource(local);
        if (!resource.exists()) {
            throw new IOException("Script de banco de dados não encontrado: " + local);
        }
        List<String> comandos = lerComandos(resource);
        try (Statement stmt = con.createStatement()) {
            for (String comando : comandos) {
                try {
                    stmt.execute(comando);
                } catch (SQLException ex) {
                    // Adds the script location to the message and keeps the driver's exception as
                    // the cause.
                    throw new SQLException("Erro no script " + local + ": " + ex.getMessage(), ex);
                }
            }
        }
        LOG.info(String.format("Script %s aplicado (%d comandos)", local, comandos.size()));
    }

    /**
     * Splits a script into statements: lines starting with "--" are skipped, a statement ends with
     * a line that ends with ';'.
     */
    static List<String> lerComandos(Resource resource) throws IOException {
        List<String> comandos = new ArrayList<String>();
        StringBuilder atual = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8))) {
            String linha;
            while ((linha = reader.readLine()) != null) {
                String limpa = linha.trim();
                if (limpa.isEmpty() || limpa.startsWith("--")) {
                    continue;
                }
                // The untrimmed line is kept, so a statement spread over several lines keeps its
                // layout.
                atual.append(linha).append('\n');
                if (limpa.endsWith(";")) {
                    String comando = atual.toString().trim();
                    // Only the final ';' is dropped: "CREATE TABLE t (" then "id INT);" gives
                    // "CREATE TABLE t (\nid INT)". A ';' that is not at the end of a line does not
                    // split a statement.
                    comandos.add(comando.substring(0, comando.length() - 1));
                    atual.setLength(0);
                }
            }
        }
        // A last statement with no closing ';' is still returned and run.
        if (atual.toString().trim().length() > 0) {
            comandos.add(atual.toString().trim());
        }
        return comandos;
    }
}
