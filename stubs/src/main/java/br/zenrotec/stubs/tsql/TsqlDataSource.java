/*
 * Stand-in for SQL Server (not part of the product): the DataSource the NF-server's "dataSource" and
 * "dataSourceArquivos" beans (applicationContext.xml) use when their database is the H2 replacement.
 * Its connections hand every SQL text (prepareStatement, prepareCall, Statement.execute*) to Tsql,
 * which rewrites it into a form H2 runs or runs a T-SQL batch statement by statement. On creation it
 * applies db/substitutos-sqlserver.sql (H2 aliases standing in for the SQL Server procedures, table
 * functions and ISNUMERIC; SubstitutosSqlServer).
 */
package br.zenrotec.stubs.tsql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.sql.DataSource;

public final class TsqlDataSource implements DataSource {

    /** The script of the stand-ins, on the class path. */
    static final String SUBSTITUTOS = "db/substitutos-sqlserver.sql";

    private final DataSource alvo;

    private TsqlDataSource(DataSource alvo) {
        this.alvo = alvo;
    }

    /**
     * The data source to use for dataSource: this layer over it when its database is an H2 one
     * (the stand-ins are then created in it), otherwise dataSource itself.
     */
    public static DataSource seH2(DataSource dataSource) throws SQLException, IOException {
        try (Connection con = dataSource.getConnection()) {
            if (!con.getMetaData().getURL().startsWith("jdbc:h2:")) {
                return dataSource;
            }
            aplicarSubstitutos(con);
        }
        return new TsqlDataSource(dataSource);
    }

    private static void aplicarSubstitutos(Connection con) throws SQLException, IOException {
        List<String> comandos = new ArrayList<>();
        InputStream in = TsqlDataSource.class.getClassLoader().getResourceAsStream(SUBSTITUTOS);
        if (in == null) {
            throw new IOException("Script não encontrado no classpath: " + SUBSTITUTOS);
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder atual = new StringBuilder();
            String linha;
            while ((linha = r.readLine()) != null) {
                String l = linha.trim();
                if (l.isEmpty() || l.startsWith("--")) {
                    continue;
                }
                atual.append(linha).append('\n');
                if (l.endsWith(";")) {
                    comandos.add(atual.substring(0, atual.lastIndexOf(";")));
                    atual.setLength(0);
                }
            }
        }
        boolean autoCommit = con.getAutoCommit();
        con.setAutoCommit(true);
        try (Statement st = con.createStatement()) {
            for (String c : comandos) {
                st.execute(c);
            }
        } finally {
            con.setAutoCommit(autoCommit);
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        return conexao(alvo.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return conexao(alvo.getConnection(username, password));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return alvo.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        alvo.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        alvo.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return alvo.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return alvo.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(alvo) ? iface.cast(alvo) : alvo.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(alvo) || alvo.isWrapperFor(iface);
    }

    // ------------------------------------------------------------------ proxies

    static Connection conexao(Connection real) {
        return (Connection) Proxy.newProxyInstance(TsqlDataSource.class.getClassLoader(), new Class<?>[] {Connection.class},
                new Conexao(real));
    }

    private static Object invocar(Method m, Object alvo, Object[] args) throws Throwable {
        try {
            return m.invoke(alvo, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    /** Connection: the SQL text of prepareStatement, prepareCall and createStatement goes through Tsql. */
    private static final class Conexao implements InvocationHandler {
        private final Connection real;

        Conexao(Connection real) {
            this.real = real;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String nome = m.getName();
            if ((nome.equals("prepareStatement") || nome.equals("prepareCall")) && args[0] instanceof String) {
                Tsql.Plano plano = plano((String) args[0]);
                if (plano.direto()) {
                    Object[] a = args.clone();
                    a[0] = plano.sql;
                    return invocar(m, real, a);
                }
                if (nome.equals("prepareCall")) {
                    // Unlike a SQL Server driver, a CallableStatement cannot be made for a
                    // multi-statement T-SQL text: prepareCall throws
                    // SQLFeatureNotSupportedException instead.
                    throw new SQLFeatureNotSupportedException("T-SQL batch in prepareCall: " + args[0]);
                }
                return Proxy.newProxyInstance(TsqlDataSource.class.getClassLoader(), new Class<?>[] {PreparedStatement.class},
                        new Lote(real, (Connection) proxy, plano));
            }
            if (nome.equals("createStatement")) {
                Statement st = (Statement) invocar(m, real, args);
                return Proxy.newProxyInstance(TsqlDataSource.class.getClassLoader(), new Class<?>[] {Statement.class},
                        new Comando(real, st, (Connection) proxy));
            }
            if (nome.equals("nativeSQL")) {
                Tsql.Plano plano = plano((String) args[0]);
                return plano.direto() ? plano.sql : args[0];
            }
            if (nome.equals("unwrap") || nome.equals("isWrapperFor")) {
                Class<?> c = (Class<?>) args[0];
                if (c.isInstance(real)) {
                    return nome.equals("unwrap") ? real : Boolean.TRUE;
                }
            }
            return invocar(m, real, args);
        }
    }

    /** Tsql's plan for sql; a text it cannot read goes to H2 as it is, for H2 to answer. */
    static Tsql.Plano plano(String sql) {
        try {
            return Tsql.planejar(sql);
        } catch (RuntimeException ex) {
            return new Tsql.Plano(sql, null);
        }
    }

    /** Statement: the text of each execute* / addBatch goes through Tsql; a batch runs here. */
    private static final class Comando implements InvocationHandler {
        private final Connection real;
        private final Statement st;
        private final Connection proxy;
        private Tsql.Execucao execucao;

        Comando(Connection real, Statement st, Connection proxy) {
            this.real = real;
            this.st = st;
            this.proxy = proxy;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] args) throws Throwable {
            String nome = m.getName();
            if ((nome.startsWith("execute") || nome.equals("addBatch")) && args != null && args.length > 0 && args[0] instanceof String) {
                Tsql.Plano plano = plano((String) args[0]);
                if (plano.direto()) {
                    Object[] a = args.clone();
                    a[0] = plano.sql;
                    fechar();
                    return invocar(m, st, a);
                }
                if (nome.equals("addBatch")) {
                    // Unlike JDBC's Statement.addBatch, a multi-statement text cannot be queued:
                    // it throws SQLFeatureNotSupportedException at once, rather than running later
                    // in executeBatch.
                    throw new SQLFeatureNotSupportedException("T-SQL batch in Statement.addBatch: " + args[0]);
                }
                fechar();
                execucao = new Tsql.Execucao(real, new HashMap<>());
                execucao.rodar(plano.lote);
                return resultado(nome, execucao);
            }
            if (execucao != null && (nome.equals("getResultSet") || nome.equals("getUpdateCount") || nome.equals("getMoreResults"))) {
                return depois(nome, execucao);
            }
            if (nome.equals("close")) {
                fechar();
            }
            if (nome.equals("getConnection")) {
                return proxy;
            }
            return invocar(m, st, args);
        }

        private void fechar() throws SQLException {
            if (execucao != null) {
                execucao.close();
                execucao = null;
            }
        }
    }

    /** What execute, executeQuery or executeUpdate gives back after a batch ran. */
    static Object resultado(String metodo, Tsql.Execucao ex) throws SQLException {
        if (metodo.equals("executeQuery")) {
            if (ex.getResultSet() == null) {
                throw new SQLException("The statement did not return a result set.");
            }
            return ex.getResultSet();
        }
        if (metodo.startsWith("executeUpdate") || metodo.startsWith("executeLarge")) {
            int c = Math.max(ex.getContagem(), 0);
            return metodo.startsWith("executeLarge") ? (Object) (long) c : (Object) c;
        }
        return ex.getResultSet() != null;
    }

    static Object depois(String metodo, Tsql.Execucao ex) {
        switch (metodo) {
            case "getResultSet":
                return ex.getResultSet();
            case "getUpdateCount":
                return ex.getResultSet() != null ? -1 : ex.getContagem();
            default:
                // Unlike JDBC, getMoreResults after a batch always returns false, and it does not
                // close the current result set. JDBC's getMoreResults would move to the next
                // result and close the current one.
                return Boolean.FALSE;
        }
    }

    /**
     * PreparedStatement of a T-SQL batch: the set* calls are kept by position and replayed on the
     * statements of the batch that hold those positions; addBatch/executeBatch run it once per set.
     */
    private static final class Lote implements InvocationHandler {
        private final Connection real;
        private final Connection proxy;
        private final Tsql.Plano plano;
        private Map<Integer, Tsql.Parametro> params = new HashMap<>();
        private final List<Map<Integer, Tsql.Parametro>> lotes = new ArrayList<>();
        private Tsql.Execucao execucao;
        private boolean fechado;

        Lote(Connection real, Connection proxy, Tsql.Plano plano) {
            this.real = real;
            this.proxy = proxy;
            this.plano = plano;
        }

        @Override
        public Object invoke(Object p, Method m, Object[] args) throws Throwable {
            String nome = m.getName();
            if (m.getDeclaringClass() == PreparedStatement.class && nome.startsWith("set") && args != null && args.length >= 2
                    && m.getParameterTypes()[0] == int.class) {
                final Object[] copia = args.clone();
                params.put((Integer) args[0], (ps, indice) -> {
                    Object[] a = copia.clone();
                    a[0] = indice;
                    try {
                        m.invoke(ps, a);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause() instanceof SQLException ? (SQLException) ex.getCause() : new SQLException(ex.getCause());
                    } catch (IllegalAccessException ex) {
                        throw new SQLException(ex);
                    }
                });
                return null;
            }
            switch (nome) {
                case "clearParameters":
                    params.clear();
                    return null;
                case "addBatch":
                    if (args != null && args.length > 0) {
                        throw new SQLFeatureNotSupportedException("addBatch(String) on a PreparedStatement");
                    }
                    lotes.add(params);
                    params = new HashMap<>(params);
                    return null;
                case "clearBatch":
                    lotes.clear();
                    return null;
                case "executeBatch":
                case "executeLargeBatch": {
                    int[] r = new int[lotes.size()];
                    try {
                        for (int i = 0; i < r.length; i++) {
                            try (Tsql.Execucao ex = new Tsql.Execucao(real, lotes.get(i))) {
                                ex.rodar(plano.lote);
                                r[i] = ex.getContagem() < 0 ? Statement.SUCCESS_NO_INFO : ex.getContagem();
                            }
                        }
                    } finally {
                        lotes.clear();
                    }
                    if (nome.equals("executeLargeBatch")) {
                        long[] l = new long[r.length];
                        for (int i = 0; i < r.length; i++) {
                            l[i] = r[i];
                        }
                        return l;
                    }
                    return r;
                }
                case "execute":
                case "executeQuery":
                case "executeUpdate":
                case "executeLargeUpdate":
                    if (args != null && args.length > 0) {
                        throw new SQLException(nome + "(String) on a PreparedStatement");
                    }
                    fechar();
                    execucao = new Tsql.Execucao(real, params);
                    execucao.rodar(plano.lote);
                    return resultado(nome, execucao);
                case "getResultSet":
                case "getUpdateCount":
                case "getMoreResults":
                    return execucao == null ? (nome.equals("getUpdateCount") ? -1 : nome.equals("getMoreResults") ? Boolean.FALSE : null)
                            : depois(nome, execucao);
                case "close":
                    fechar();
                    fechado = true;
                    return null;
                case "isClosed":
                    return fechado;
                case "getConnection":
                    return proxy;
                case "getWarnings":
                    // Warnings are never collected here, so getWarnings returns null even if the
                    // H2 statements that ran raised warnings.
                    return null;
                case "clearWarnings":
                // These calls are accepted but ignored, unlike JDBC: setMaxRows does not limit
                // rows, and setQueryTimeout does not bound execution time.
                case "setFetchSize":
                case "setQueryTimeout":
                case "setMaxRows":
                case "setEscapeProcessing":
                case "setPoolable":
                case "closeOnCompletion":
                    return null;
                case "isWrapperFor":
                    // isWrapperFor always returns false here. unwrap reaches the default branch
                    // and throws SQLFeatureNotSupportedException.
                    return Boolean.FALSE;
                case "hashCode":
                    return System.identityHashCode(p);
                case "equals":
                    return p == args[0];
                case "toString":
                    return "TsqlDataSource batch statement";
                default:
                    // Any other Statement or PreparedStatement method throws here, for example
                    // getMetaData or getParameterMetaData, which a JDBC driver would answer.
                    throw new SQLFeatureNotSupportedException("T-SQL batch statement: " + nome);
            }
        }

        private void fechar() throws SQLException {
            if (execucao != null) {
                execucao.close();
                execucao = null;
            }
        }
    }
}
