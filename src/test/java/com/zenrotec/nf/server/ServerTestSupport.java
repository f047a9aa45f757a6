package com.zenrotec.nf.server;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Test support for the NF-server services: a fresh in-memory H2 database (MSSQLServer mode) with
 * db/schema.sql and stubs/db/seed.sql, loaded through the server's own applicationContext.xml and
 * registered as the current web application context, so ContextLoader.getCurrentWebApplicationContext()
 * (GerenteConexao, ConnectViaServer) finds "dataSource" and "dataSourceArquivos".
 *
 * <pre>
 * private ServerTestSupport servidor;
 * &#64;BeforeEach void iniciar() { servidor = ServerTestSupport.iniciar(); }
 * &#64;AfterEach void encerrar() { servidor.close(); }
 * ... servidor.getNotaService().login(...);  servidor.executar("INSERT INTO ...");
 * </pre>
 */
public class ServerTestSupport implements AutoCloseable {

    private static final AtomicInteger CONTADOR = new AtomicInteger();

    private final MockServletContext servletContext;
    private final XmlWebApplicationContext context;
    private final ContextLoader contextLoader;

    private ServerTestSupport() {
        String url = "jdbc:h2:mem:nfteste" + CONTADOR.incrementAndGet()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("nf.db.url", url);
        settings.put("nf.db.init", "true");
        settings.put("nf.db.seed", new File("stubs/db/seed.sql").getAbsoluteFile().toURI().toString());

        servletContext = new MockServletContext();
        context = new XmlWebApplicationContext();
        context.setConfigLocation("classpath:applicationContext.xml");
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("teste", settings));
        contextLoader = new ContextLoader(context);
        contextLoader.initWebApplicationContext(servletContext);
    }

    /** A new empty database with schema and seed, registered as the current web context. */
    public static ServerTestSupport iniciar() {
        return new ServerTestSupport();
    }

    public NotaSRVServiceImpl getNotaService() {
        return new NotaSRVServiceImpl();
    }

    public DataSource getDataSource() {
        return context.getBean("dataSource", DataSource.class);
    }

    /** Runs SQL statements (test data) in auto-commit mode. */
    public void executar(String... comandos) {
        try (Connection con = getDataSource().getConnection(); Statement stmt = con.createStatement()) {
            con.setAutoCommit(true);
            for (String comando : comandos) {
                stmt.execute(comando);
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Closes the context (and the in-memory database with its pools) and unregisters it. */
    @Override
    public void close() {
        contextLoader.closeWebApplicationContext(servletContext);
    }
}
