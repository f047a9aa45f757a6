/*
 * Stand-in for SQL Server (not part of the product): the T-SQL forms the DAOs send, made to run on
 * the H2 replacement database (MSSQLServer mode). Used only through TsqlDataSource.
 *
 * - Every SQL text is rewritten: [dbo]. / dbo. prefixes and the database of NFE..T names are
 *   dropped (one database), CONVERT(type, value, 112|120) becomes CAST(FORMATDATETIME(...) AS type),
 *   DATEPART(part, x) becomes EXTRACT(part FROM x), (a | b) becomes BITOR(a, b), ABS of a text column, ROUND of a bare
 *   parameter, the bare parameters of * and / and a bare parameter after GETDATE() - get a number cast, COLLATE name is dropped, UPDATE alias SET ... FROM t alias JOIN ...
 *   becomes UPDATE t alias SET ... WHERE alias._ROWID_ IN (SELECT alias._ROWID_ FROM ...).
 *   DDL (CREATE, ALTER, DROP) is passed on untouched.
 * - A text that is one plain statement goes to H2 as it is then. A T-SQL batch (DECLARE @v,
 *   SET @v =, SELECT @v = ..., IF [NOT] EXISTS / IF cond ... [ELSE ...], BEGIN ... END, RAISERROR,
 *   several statements, OUTER APPLY over table functions) is run here statement by statement on the
 *   same connection: the variables are H2 session variables (@v), each statement gets the bound
 *   parameters it holds, the last SELECT's result set is the batch's result.
 */
package br.zenrotec.stubs.tsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.h2.tools.SimpleResultSet;

final class Tsql {

    static final int ESPACO = 0, PALAVRA = 1, DELIMITADA = 2, VARIAVEL = 3, PARAMETRO = 4, TEXTO = 5, NUMERO = 6, SIMBOLO = 7;

    /** Words that start a statement of a batch (outside parentheses and CASE ... END). */
    private static final Set<String> INICIOS = new HashSet<>(Arrays.asList(
            "DECLARE", "SET", "IF", "ELSE", "BEGIN", "END", "RAISERROR", "SELECT", "INSERT", "UPDATE", "DELETE", "MERGE"));

    /** CONVERT styles used by the DAOs, as FORMATDATETIME patterns. */
    private static final Map<String, String> ESTILOS = new HashMap<>();

    static {
        ESTILOS.put("112", "yyyyMMdd");
        ESTILOS.put("120", "yyyy-MM-dd HH:mm:ss");
    }

    private Tsql() {
    }

    /** Sets a bound value on statement ps at position indice. */
    interface Parametro {
        void aplicar(PreparedStatement ps, int indice) throws SQLException;
    }

    static final class Tok {
        final int tipo;
        final String texto;
        /** PARAMETRO: the position of this ? in the text given (1..n); 0 for a value of the layer. */
        int param;
        Object valor;

        Tok(int tipo, String texto) {
            this.tipo = tipo;
            this.texto = texto;
        }

        boolean eh(String palavra) {
            return tipo == PALAVRA && texto.equalsIgnoreCase(palavra);
        }

        boolean simbolo(String s) {
            return tipo == SIMBOLO && texto.equals(s);
        }

        boolean nome() {
            return tipo == PALAVRA || tipo == DELIMITADA;
        }

        String valorNome() {
            return tipo == DELIMITADA ? texto.substring(1, texto.length() - 1) : texto;
        }
    }

    /** What a SQL text becomes: one statement for H2 (sql), or a batch run by Execucao. */
    static final class Plano {
        final String sql;
        final List<No> lote;

        Plano(String sql, List<No> lote) {
            this.sql = sql;
            this.lote = lote;
        }

        boolean direto() {
            return lote == null;
        }
    }

    static final int COMANDO = 0, BLOCO = 1, DECLARE = 2, SET = 3, SELECT_ATRIB = 4, IF = 5, RAISERROR = 6;

    static final class No {
        final int tipo;
        List<Tok> toks;
        String var;
        String tipoVar;
        List<No> entao;
        List<No> senao;

        No(int tipo) {
            this.tipo = tipo;
        }
    }

    // ------------------------------------------------------------------ plan

    static Plano planejar(String sql) {
        List<Tok> toks = lexer(sql, true);
        int p = prox(toks, -1);
        if (p < 0 || toks.get(p).eh("CREATE") || toks.get(p).eh("ALTER") || toks.get(p).eh("DROP")) {
            return new Plano(sql, null);
        }
        List<Tok> r = reescrever(toks);
        List<No> nos = new Parser(r).bloco(false);
        if (nos.size() == 1 && nos.get(0).tipo == COMANDO && indiceApply(nos.get(0).toks) < 0) {
            return new Plano(juntar(atualizacaoComFrom(r)), null);
        }
        return new Plano(null, nos);
    }

    // ------------------------------------------------------------------ tokens

    static List<Tok> lexer(String sql, boolean numerarParametros) {
        List<Tok> r = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        int params = 0;
        while (i < n) {
            char c = sql.charAt(i);
            int ini = i;
            int tipo;
            if (Character.isWhitespace(c)) {
                while (i < n && Character.isWhitespace(sql.charAt(i))) {
                    i++;
                }
                tipo = ESPACO;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
                tipo = ESPACO;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int f = sql.indexOf("*/", i + 2);
                i = f < 0 ? n : f + 2;
                tipo = ESPACO;
            } else if (c == '\'' || ((c == 'N' || c == 'n') && i + 1 < n && sql.charAt(i + 1) == '\'')) {
                i = c == '\'' ? i + 1 : i + 2;
                while (i < n) {
                    if (sql.charAt(i) == '\'') {
                        if (i + 1 < n && sql.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    i++;
                }
                tipo = TEXTO;
            } else if (c == '[' || c == '"') {
                // The identifier ends at the first closing ']' or '"', so an escaped ']]' or '""'
                // inside it is not handled, unlike SQL Server, where it stands for one such
                // character.
                int f = sql.indexOf(c == '[' ? ']' : '"', i + 1);
                i = f < 0 ? n : f + 1;
                tipo = DELIMITADA;
            } else if (c == '@') {
                i++;
                while (i < n && (parteNome(sql.charAt(i)) || sql.charAt(i) == '@')) {
                    i++;
                }
                tipo = VARIAVEL;
            } else if (c == '?') {
                i++;
                tipo = PARAMETRO;
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                tipo = NUMERO;
            } else if (Character.isLetter(c) || c == '_' || c == '#') {
                while (i < n && parteNome(sql.charAt(i))) {
                    i++;
                }
                tipo = PALAVRA;
            } else {
                i++;
                if (i < n && "<>!".indexOf(c) >= 0 && "=>".indexOf(sql.charAt(i)) >= 0) {
                    i++;
                }
                tipo = SIMBOLO;
            }
            Tok t = new Tok(tipo, sql.substring(ini, i));
            if (tipo == PARAMETRO && numerarParametros) {
                t.param = ++params;
            }
            r.add(t);
        }
        return r;
    }

    private static boolean parteNome(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
    }

    /** Tokens of a fixed piece of SQL (no parameters). */
    static List<Tok> frag(String sql) {
        return lexer(sql, false);
    }

    static Tok valor(Object v) {
        Tok t = new Tok(PARAMETRO, "?");
        t.valor = v;
        return t;
    }

    @SafeVarargs
    static List<Tok> concat(List<Tok>... partes) {
        List<Tok> r = new ArrayList<>();
        for (List<Tok> p : partes) {
            r.addAll(p);
        }
        return r;
    }

    static String juntar(List<Tok> toks) {
        StringBuilder sb = new StringBuilder();
        for (Tok t : toks) {
            sb.append(t.texto);
        }
        return sb.toString();
    }

    /** Index of the next token after i that is not white space, or -1. */
    static int prox(List<Tok> t, int i) {
        for (int j = i + 1; j < t.size(); j++) {
            if (t.get(j).tipo != ESPACO) {
                return j;
            }
        }
        return -1;
    }

    static boolean simbolo(List<Tok> t, int i, String s) {
        return i >= 0 && i < t.size() && t.get(i).simbolo(s);
    }

    /** Index of the ')' that closes the '(' at abre. */
    static int fecha(List<Tok> t, int abre) {
        int nivel = 0;
        for (int j = abre; j < t.size(); j++) {
            if (t.get(j).simbolo("(")) {
                nivel++;
            } else if (t.get(j).simbolo(")") && --nivel == 0) {
                return j;
            }
        }
        return t.size() - 1;
    }

    /** The comma-separated parts of t[de, ate) at parenthesis level 0. */
    static List<List<Tok>> partes(List<Tok> t, int de, int ate) {
        List<List<Tok>> r = new ArrayList<>();
        List<Tok> atual = new ArrayList<>();
        int nivel = 0;
        for (int j = de; j < ate; j++) {
            Tok k = t.get(j);
            if (k.simbolo("(")) {
                nivel++;
            } else if (k.simbolo(")")) {
                nivel--;
            } else if (k.simbolo(",") && nivel == 0) {
                r.add(atual);
                atual = new ArrayList<>();
                continue;
            }
            atual.add(k);
        }
        r.add(atual);
        return r;
    }

    /** Index of the first token from de on, at parenthesis level 0, that is the word w; -1. */
    static int indicePalavra(List<Tok> t, int de, String w) {
        int nivel = 0;
        for (int j = de; j < t.size(); j++) {
            Tok k = t.get(j);
            if (k.simbolo("(")) {
                nivel++;
            } else if (k.simbolo(")")) {
                nivel--;
            } else if (nivel == 0 && k.eh(w)) {
                return j;
            }
        }
        return -1;
    }

    static List<Tok> semEspacoNasPontas(List<Tok> t) {
        int a = 0;
        int b = t.size();
        while (a < b && (t.get(a).tipo == ESPACO || t.get(a).simbolo(";"))) {
            a++;
        }
        while (b > a && (t.get(b - 1).tipo == ESPACO || t.get(b - 1).simbolo(";"))) {
            b--;
        }
        return new ArrayList<>(t.subList(a, b));
    }

    // ------------------------------------------------------------------ rewrites of the text

    static List<Tok> reescrever(List<Tok> t) {
        List<Tok> out = new ArrayList<>();
        for (int i = 0; i < t.size(); i++) {
            Tok k = t.get(i);
            int p1 = prox(t, i);
            int p2 = p1 < 0 ? -1 : prox(t, p1);
            // NFE..EST_NF_NFE_LOTE: the replacement is one database
            if (k.nome() && simbolo(t, p1, ".") && simbolo(t, p2, ".") && p2 == p1 + 1) {
                i = p2;
                continue;
            }
            // [dbo].T, dbo.T
            if (k.nome() && k.valorNome().equalsIgnoreCase("dbo") && simbolo(t, p1, ".") && !anterior(out, ".")) {
                i = p1;
                continue;
            }
            // x COLLATE SQL_Latin1_General_CP1_CI_AS
            if (k.eh("COLLATE") && p1 >= 0) {
                i = p1;
                continue;
            }
            // (? * ?): H2 gives two bare parameters of a product NUMERIC scale 0, and a quotient of it
            // loses its decimals; SQL Server types them by their values. GETDATE() - ?: H2 cannot
            // subtract an untyped parameter from a timestamp; a number it subtracts as days, as SQL Server does
            if (k.tipo == PARAMETRO && (simbolo(t, p1, "*") || simbolo(t, p1, "/") || anterior(out, "*") || anterior(out, "/") || aposGetdateMenos(out))) {
                out.addAll(concat(frag("CAST("), Arrays.asList(k), frag(" AS DECFLOAT)")));
                continue;
            }
            // (a | b): H2 has no bitwise operator, only BITOR(a, b)
            if (k.simbolo("(")) {
                List<Tok> bitor = ouBitABit(t, i, fecha(t, i));
                if (bitor != null) {
                    out.addAll(bitor);
                    i = fecha(t, i);
                    continue;
                }
            }
            if (k.tipo == PALAVRA && simbolo(t, p1, "(")) {
                int f = fecha(t, p1);
                List<Tok> subst = funcao(k.texto.toUpperCase(Locale.ROOT), t, p1, f);
                if (subst != null) {
                    out.addAll(subst);
                    i = f;
                    continue;
                }
            }
            out.add(k);
        }
        return out;
    }

    /** BITOR(a, b) for the parenthesis (a | b) at t[abre, fecha], or null when it holds no single |. */
    private static List<Tok> ouBitABit(List<Tok> t, int abre, int fecha) {
        int barra = -1;
        int nivel = 0;
        for (int j = abre + 1; j < fecha; j++) {
            Tok k = t.get(j);
            if (k.simbolo("(")) {
                nivel++;
            } else if (k.simbolo(")")) {
                nivel--;
            } else if (k.simbolo("|") && nivel == 0) {
                if (barra >= 0) {
                    return null;
                }
                barra = j;
            }
        }
        if (barra < 0) {
            return null;
        }
        return concat(frag("BITOR("), reescrever(t.subList(abre + 1, barra)), frag(","),
                reescrever(t.subList(barra + 1, fecha)), frag(")"));
    }

    /** Whether the last token of out that is not white space is the symbol s. */
    private static boolean anterior(List<Tok> out, String s) {
        for (int j = out.size() - 1; j >= 0; j--) {
            if (out.get(j).tipo != ESPACO) {
                return out.get(j).simbolo(s);
            }
        }
        return false;
    }

    /** Whether out ends with GETDATE() - (white space aside). */
    private static boolean aposGetdateMenos(List<Tok> out) {
        List<Tok> fim = new ArrayList<>();
        for (int j = out.size() - 1; j >= 0 && fim.size() < 4; j--) {
            if (out.get(j).tipo != ESPACO) {
                fim.add(out.get(j));
            }
        }
        return fim.size() == 4 && fim.get(0).simbolo("-") && fim.get(1).simbolo(")") && fim.get(2).simbolo("(") && fim.get(3).eh("GETDATE");
    }

    /** The H2 form of a call name(args) at t[abre, fecha], or null to keep it. */
    private static List<Tok> funcao(String nome, List<Tok> t, int abre, int fecha) {
        if (!nome.equals("CONVERT") && !nome.equals("DATEPART") && !nome.equals("ABS") && !nome.equals("ROUND")) {
            return null;
        }
        List<List<Tok>> args = new ArrayList<>();
        for (List<Tok> a : partes(t, abre + 1, fecha)) {
            args.add(reescrever(a));
        }
        switch (nome) {
            case "CONVERT":
                // CONVERT(CHAR(10), GETDATE(), 112) -> CAST(FORMATDATETIME(GETDATE(), 'yyyyMMdd') AS CHAR(10))
                if (args.size() == 3) {
                    String padrao = ESTILOS.get(juntar(args.get(2)).trim());
                    if (padrao != null) {
                        return concat(frag("CAST(FORMATDATETIME("), args.get(1), frag(", '" + padrao + "') AS "), args.get(0), frag(")"));
                    }
                }
                return null;
            case "DATEPART":
                // DATEPART(YEAR, GETDATE()) -> EXTRACT(YEAR FROM GETDATE())
                return args.size() == 2 ? concat(frag("EXTRACT("), args.get(0), frag(" FROM "), args.get(1), frag(")")) : null;
            case "ABS":
                // SQL Server takes ABS of a text as a number (ABS(EST_NF_SERIE.SERIE)); H2 does not
                return args.size() == 1 ? concat(frag("ABS(CAST("), args.get(0), frag(" AS DECFLOAT))")) : null;
            default:
                // ROUND(?, 2): H2 needs the parameter's type
                if (args.size() == 2 && semEspacoNasPontas(args.get(0)).size() == 1 && semEspacoNasPontas(args.get(0)).get(0).tipo == PARAMETRO) {
                    return concat(frag("ROUND(CAST("), args.get(0), frag(" AS DECFLOAT),"), args.get(1), frag(")"));
                }
                return null;
        }
    }

    /**
     * UPDATE IT SET IT.C = 1 FROM T IT LEFT JOIN X ON ... WHERE cond ->
     * UPDATE T IT SET IT.C = 1 WHERE IT._ROWID_ IN (SELECT IT._ROWID_ FROM T IT LEFT JOIN X ON ... WHERE cond).
     * Any other statement is returned as it is.
     */
    static List<Tok> atualizacaoComFrom(List<Tok> t) {
        int u = prox(t, -1);
        if (u < 0 || !t.get(u).eh("UPDATE")) {
            return t;
        }
        int alvo = prox(t, u);
        int set = indicePalavra(t, alvo + 1, "SET");
        int from = set < 0 ? -1 : indicePalavra(t, set + 1, "FROM");
        if (from < 0) {
            return t;
        }
        int where = indicePalavra(t, from + 1, "WHERE");
        int fim = t.size();
        List<Tok> origem = t.subList(from + 1, where < 0 ? fim : where);
        String apelido = t.get(alvo).valorNome();
        Tok tabela = null;
        for (int j = 0; j < origem.size(); j++) {
            Tok k = origem.get(j);
            if (k.nome() && k.valorNome().equalsIgnoreCase(apelido)) {
                int ant = j - 1;
                while (ant >= 0 && origem.get(ant).tipo == ESPACO) {
                    ant--;
                }
                if (ant >= 0 && origem.get(ant).eh("AS")) {
                    ant--;
                    while (ant >= 0 && origem.get(ant).tipo == ESPACO) {
                        ant--;
                    }
                }
                tabela = ant >= 0 && origem.get(ant).nome() && !origem.get(ant).eh("JOIN") && !origem.get(ant).eh("FROM") ? origem.get(ant) : k;
                break;
            }
        }
        if (tabela == null) {
            return t;
        }
        List<Tok> r = concat(frag("UPDATE "), Arrays.asList(tabela), frag(" " + apelido + " "), t.subList(set, from),
                frag(" WHERE " + apelido + "._ROWID_ IN (SELECT " + apelido + "._ROWID_ FROM "), semEspacoNasPontas(origem));
        if (where >= 0) {
            r.addAll(frag(" "));
            r.addAll(semEspacoNasPontas(t.subList(where, fim)));
        }
        r.addAll(frag(")"));
        return r;
    }

    /** Index of OUTER APPLY / CROSS APPLY at level 0 in a statement, or -1. */
    static int indiceApply(List<Tok> t) {
        return indicePalavra(t, 0, "APPLY");
    }

    // ------------------------------------------------------------------ batch parser

    static final class Parser {
        private final List<Tok> t;
        private int i;

        Parser(List<Tok> t) {
            this.t = t;
        }

        private Tok olhar() {
            while (i < t.size() && t.get(i).tipo == ESPACO) {
                i++;
            }
            return i < t.size() ? t.get(i) : null;
        }

        List<No> bloco(boolean ateEnd) {
            List<No> r = new ArrayList<>();
            while (true) {
                Tok k = olhar();
                if (k == null) {
                    if (ateEnd) {
                        throw new IllegalArgumentException("T-SQL: END esperado");
                    }
                    return r;
                }
                if (k.simbolo(";")) {
                    i++;
                    continue;
                }
                if (ateEnd && k.eh("END")) {
                    i++;
                    return r;
                }
                r.add(comando());
            }
        }

        private List<No> um(No n) {
            List<No> r = new ArrayList<>();
            r.add(n);
            return r;
        }

        No comando() {
            Tok k = olhar();
            int ini = i;
            if (k.eh("BEGIN")) {
                i++;
                No n = new No(BLOCO);
                n.entao = bloco(true);
                return n;
            }
            if (k.eh("IF")) {
                i++;
                int f = fim(i, "IF");
                No n = new No(IF);
                n.toks = new ArrayList<>(t.subList(i, f));
                i = f;
                n.entao = um(comando());
                int salvo = i;
                Tok s = olhar();
                while (s != null && s.simbolo(";")) {
                    i++;
                    s = olhar();
                }
                if (s != null && s.eh("ELSE")) {
                    i++;
                    n.senao = um(comando());
                } else {
                    i = salvo;
                }
                return n;
            }
            if (k.eh("DECLARE")) {
                i++;
                int f = fim(i, "DECLARE");
                No bloco = new No(BLOCO);
                bloco.entao = new ArrayList<>();
                for (List<Tok> d : partes(t, i, f)) {
                    List<Tok> dd = semEspacoNasPontas(d);
                    No n = new No(DECLARE);
                    n.var = dd.get(0).texto;
                    int igual = -1;
                    for (int j = 1; j < dd.size(); j++) {
                        if (dd.get(j).simbolo("=")) {
                            igual = j;
                            break;
                        }
                    }
                    List<Tok> tipo = dd.subList(1, igual < 0 ? dd.size() : igual);
                    n.tipoVar = juntar(semEspacoNasPontas(tipo)).trim();
                    if (n.tipoVar.regionMatches(true, 0, "AS ", 0, 3)) {
                        n.tipoVar = n.tipoVar.substring(3).trim();
                    }
                    n.toks = igual < 0 ? null : new ArrayList<>(dd.subList(igual + 1, dd.size()));
                    bloco.entao.add(n);
                }
                i = f;
                return bloco;
            }
            if (k.eh("SET")) {
                int v = prox(t, i);
                if (v >= 0 && t.get(v).tipo == VARIAVEL && simbolo(t, prox(t, v), "=")) {
                    int f = fim(i + 1, "SET");
                    No n = new No(SET);
                    n.var = t.get(v).texto;
                    n.toks = new ArrayList<>(t.subList(prox(t, v) + 1, f));
                    i = f;
                    return n;
                }
            }
            if (k.eh("RAISERROR")) {
                int abre = prox(t, i);
                int f = fecha(t, abre);
                No n = new No(RAISERROR);
                n.toks = new ArrayList<>(t.subList(abre + 1, f));
                i = f + 1;
                return n;
            }
            int f = fim(i + 1, k.texto.toUpperCase(Locale.ROOT));
            List<Tok> corpo = new ArrayList<>(t.subList(ini, f));
            i = f;
            int v = prox(corpo, 0);
            boolean atrib = k.eh("SELECT") && v >= 0 && corpo.get(v).tipo == VARIAVEL && simbolo(corpo, prox(corpo, v), "=");
            No n = new No(atrib ? SELECT_ATRIB : COMANDO);
            n.toks = corpo;
            return n;
        }

        /** Index of the token that ends the statement of kind tipo whose body starts at de. */
        private int fim(int de, String tipo) {
            int nivel = 0;
            int nivelCase = 0;
            boolean values = false;
            boolean select = false;
            boolean set = false;
            Tok anterior = null;
            for (int j = de; j < t.size(); j++) {
                Tok k = t.get(j);
                if (k.tipo == ESPACO) {
                    continue;
                }
                if (k.simbolo("(")) {
                    nivel++;
                } else if (k.simbolo(")")) {
                    nivel--;
                } else if (nivel == 0) {
                    if (k.simbolo(";")) {
                        return j;
                    }
                    if (k.tipo == PALAVRA && !tipo.equals("MERGE")) {
                        String w = k.texto.toUpperCase(Locale.ROOT);
                        if (w.equals("CASE")) {
                            nivelCase++;
                        } else if (w.equals("END") && nivelCase > 0) {
                            nivelCase--;
                        } else if (nivelCase == 0 && INICIOS.contains(w) && !continua(w, tipo, anterior, values, select, set)) {
                            return j;
                        }
                        if (w.equals("VALUES")) {
                            values = true;
                        } else if (w.equals("SELECT")) {
                            select = true;
                        } else if (w.equals("SET")) {
                            set = true;
                        }
                    }
                }
                anterior = k;
            }
            return t.size();
        }

        private boolean continua(String w, String tipo, Tok anterior, boolean values, boolean select, boolean set) {
            if (w.equals("SELECT")) {
                if (anterior != null && (anterior.eh("UNION") || anterior.eh("ALL") || anterior.eh("EXCEPT") || anterior.eh("INTERSECT"))) {
                    return true;
                }
                return tipo.equals("INSERT") && !values && !select;
            }
            if (w.equals("SET")) {
                return tipo.equals("UPDATE") && !set;
            }
            if (w.equals("UPDATE")) {
                return anterior != null && anterior.eh("FOR");
            }
            return false;
        }
    }

    // ------------------------------------------------------------------ batch execution

    /** Runs a batch on one connection with the parameters bound by the caller. */
    static final class Execucao implements AutoCloseable {
        private final Connection con;
        private final Map<Integer, Parametro> params;
        private final Map<String, String> tipos = new HashMap<>();
        private ResultSet rs;
        private Statement rsStmt;
        private int contagem = -1;

        Execucao(Connection con, Map<Integer, Parametro> params) {
            this.con = con;
            this.params = params;
        }

        /** The last SELECT's result set, or null. */
        ResultSet getResultSet() {
            return rs;
        }

        /** The last update count of an INSERT, UPDATE, DELETE or MERGE; -1 if none ran. */
        int getContagem() {
            return contagem;
        }

        void rodar(List<No> nos) throws SQLException {
            for (No n : nos) {
                rodar(n);
            }
        }

        private void rodar(No n) throws SQLException {
            switch (n.tipo) {
                case BLOCO:
                    rodar(n.entao);
                    break;
                case DECLARE:
                    // The variables are H2 session variables, so one that is set keeps its value
                    // into later batches on the same connection, and an undeclared one reads as
                    // NULL. In SQL Server a variable lives only in its batch and must be declared.
                    tipos.put(n.var.toUpperCase(Locale.ROOT), n.tipoVar);
                    executar(concat(frag("SET " + n.var + " = "), comTipo(n.var, n.toks == null ? frag("NULL") : n.toks)));
                    break;
                case SET:
                    executar(concat(frag("SET " + n.var + " = "), comTipo(n.var, n.toks)));
                    break;
                case IF:
                    if (condicao(n.toks)) {
                        rodar(n.entao);
                    } else if (n.senao != null) {
                        rodar(n.senao);
                    }
                    break;
                case RAISERROR:
                    raiserror(n.toks);
                    break;
                case SELECT_ATRIB:
                    atribuir(n.toks);
                    break;
                default:
                    if (indiceApply(n.toks) >= 0) {
                        new Apply(this).rodar(n.toks);
                    } else {
                        executar(atualizacaoComFrom(n.toks));
                    }
            }
        }

        private List<Tok> comTipo(String var, List<Tok> expr) {
            String tipo = tipos.get(var.toUpperCase(Locale.ROOT));
            return tipo == null ? expr : concat(frag("CAST("), expr, frag(" AS " + tipo + ")"));
        }

        private boolean condicao(List<Tok> cond) throws SQLException {
            try (PreparedStatement ps = preparar(concat(frag("SELECT CASE WHEN "), cond, frag(" THEN 1 ELSE 0 END")));
                    ResultSet r = ps.executeQuery()) {
                return r.next() && r.getInt(1) == 1;
            }
        }

        /** SELECT @a = x, @b = y FROM ...: the values of the last row go into @a and @b. */
        private void atribuir(List<Tok> t) throws SQLException {
            int sel = prox(t, -1);
            int from = indicePalavra(t, sel + 1, "FROM");
            int fimLista = from < 0 ? t.size() : from;
            List<String> vars = new ArrayList<>();
            List<Tok> consulta = new ArrayList<>(frag("SELECT "));
            for (List<Tok> item : partes(t, sel + 1, fimLista)) {
                List<Tok> it = semEspacoNasPontas(item);
                if (!vars.isEmpty()) {
                    consulta.addAll(frag(", "));
                }
                vars.add(it.get(0).texto);
                consulta.addAll(it.subList(prox(it, 0) + 1, it.size()));
            }
            if (from >= 0) {
                consulta.addAll(frag(" "));
                consulta.addAll(t.subList(from, t.size()));
            }
            Object[] ultima = null;
            try (PreparedStatement ps = preparar(consulta); ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    ultima = new Object[vars.size()];
                    for (int j = 0; j < ultima.length; j++) {
                        ultima[j] = r.getObject(j + 1);
                    }
                }
            }
            if (ultima != null) {
                for (int j = 0; j < vars.size(); j++) {
                    List<Tok> v = new ArrayList<>();
                    v.add(valor(ultima[j]));
                    executar(concat(frag("SET " + vars.get(j) + " = "), comTipo(vars.get(j), v)));
                }
            }
        }

        /** RAISERROR(msg, severity, state, args...): severity above 10 ends the batch with the message. */
        private void raiserror(List<Tok> t) throws SQLException {
            List<List<Tok>> args = partes(t, 0, t.size());
            List<Tok> consulta = new ArrayList<>(frag("SELECT "));
            for (int j = 0; j < args.size(); j++) {
                if (j > 0) {
                    consulta.addAll(frag(", "));
                }
                consulta.addAll(args.get(j));
            }
            Object[] v = new Object[args.size()];
            try (PreparedStatement ps = preparar(consulta); ResultSet r = ps.executeQuery()) {
                r.next();
                for (int j = 0; j < v.length; j++) {
                    v[j] = r.getObject(j + 1);
                }
            }
            StringBuilder msg = new StringBuilder();
            // Flags, width and precision after '%' are skipped and never applied, and '%%' is not
            // reduced to one '%', unlike SQL Server, which pads or truncates by them and prints
            // '%%' as '%'.
            String formato = String.valueOf(v[0]);
            int arg = 3;
            for (int j = 0; j < formato.length(); j++) {
                char c = formato.charAt(j);
                if (c == '%' && j + 1 < formato.length()) {
                    int k = j + 1;
                    while (k < formato.length() && "-+ #0123456789.l".indexOf(formato.charAt(k)) >= 0) {
                        k++;
                    }
                    if (k < formato.length() && "sdiuxXo".indexOf(formato.charAt(k)) >= 0) {
                        // An argument that is present but NULL prints as "null" here; only a
                        // missing argument gives "(null)", the text SQL Server prints for NULL.
                        msg.append(arg < v.length ? String.valueOf(v[arg++]) : "(null)");
                        j = k;
                        continue;
                    }
                }
                msg.append(c);
            }
            int severidade = v.length > 1 && v[1] != null ? ((Number) v[1]).intValue() : 16;
            // At severity 10 or below nothing is reported here, where SQL Server sends the message
            // as information. Above 10 this throw ends the whole batch, whereas SQL Server outside
            // TRY...CATCH returns the error and goes on with the next statement.
            if (severidade > 10) {
                throw new SQLException(msg.toString(), "42000", 50000);
            }
        }

        PreparedStatement preparar(List<Tok> t) throws SQLException {
            PreparedStatement ps = con.prepareStatement(juntar(t));
            try {
                int local = 0;
                for (Tok k : t) {
                    if (k.tipo != PARAMETRO) {
                        continue;
                    }
                    local++;
                    if (k.param == 0) {
                        ps.setObject(local, k.valor);
                    } else {
                        Parametro p = params.get(k.param);
                        if (p == null) {
                            throw new SQLException("Parameter \"#" + k.param + "\" is not set", "07001");
                        }
                        p.aplicar(ps, local);
                    }
                }
                return ps;
            } catch (SQLException | RuntimeException ex) {
                ps.close();
                throw ex;
            }
        }

        /** Runs one statement; a result set becomes the batch's result. */
        void executar(List<Tok> t) throws SQLException {
            PreparedStatement ps = preparar(t);
            boolean consulta;
            try {
                consulta = ps.execute();
            } catch (SQLException ex) {
                ps.close();
                throw ex;
            }
            if (consulta) {
                resultado(ps.getResultSet(), ps);
            } else {
                int c = ps.getUpdateCount();
                ps.close();
                if (!juntar(t).trim().regionMatches(true, 0, "SET", 0, 3)) {
                    contagem = c;
                }
            }
        }

        void resultado(ResultSet novo, Statement dono) throws SQLException {
            fecharResultado();
            rs = novo;
            rsStmt = dono;
        }

        private void fecharResultado() throws SQLException {
            if (rsStmt != null) {
                rsStmt.close();
            } else if (rs != null) {
                rs.close();
            }
            rs = null;
            rsStmt = null;
        }

        @Override
        public void close() throws SQLException {
            fecharResultado();
        }
    }

    /**
     * SELECT list FROM base alias OUTER APPLY F(args) A OUTER APPLY G(args) B [WHERE cond]: H2 has
     * no lateral join, so each row of the base is taken with the rows each function gives for it
     * (none: NULLs for OUTER, the row dropped for CROSS), and the list and condition are evaluated
     * over those values.
     */
    static final class Apply {
        private final Execucao ex;

        Apply(Execucao ex) {
            this.ex = ex;
        }

        /** One table of the FROM, by its alias, with the values of one row. */
        static final class Escopo {
            final String apelido;
            final List<String> colunas;
            final List<String> tipos;
            final List<Object> valores;

            Escopo(String apelido, List<String> colunas, List<String> tipos, List<Object> valores) {
                this.apelido = apelido;
                this.colunas = colunas;
                this.tipos = tipos;
                this.valores = valores;
            }
        }

        void rodar(List<Tok> t) throws SQLException {
            int sel = prox(t, -1);
            int from = indicePalavra(t, sel + 1, "FROM");
            int where = indicePalavra(t, from + 1, "WHERE");
            int fim = where < 0 ? t.size() : where;
            List<Tok> lista = t.subList(sel + 1, from);
            // the base table and the APPLY clauses
            List<Integer> applies = new ArrayList<>();
            for (int j = indicePalavra(t, from + 1, "APPLY"); j >= 0 && j < fim; j = indicePalavra(t, j + 1, "APPLY")) {
                applies.add(j);
            }
            int primeiroApply = antes(t, applies.get(0));
            List<Tok> base = semEspacoNasPontas(t.subList(from + 1, primeiroApply));
            String apelidoBase = base.get(base.size() - 1).valorNome();
            List<List<Escopo>> linhas = new ArrayList<>();
            List<Tok> consultaBase = concat(frag("SELECT * FROM "), base);
            PreparedStatement psBase;
            try {
                // the condition, when it names only the base's columns, leaves out rows early
                psBase = where < 0 ? ex.preparar(consultaBase) : ex.preparar(concat(consultaBase, frag(" "), semEspacoNasPontas(t.subList(where, t.size()))));
            } catch (SQLException semFiltro) {
                psBase = ex.preparar(consultaBase);
            }
            try (ResultSet r = psBase.executeQuery()) {
                List<String> cols = colunas(r.getMetaData());
                List<String> tipos = tipos(r.getMetaData());
                while (r.next()) {
                    List<Escopo> l = new ArrayList<>();
                    l.add(new Escopo(apelidoBase, cols, tipos, valores(r, cols.size())));
                    linhas.add(l);
                }
            } finally {
                psBase.close();
            }
            for (int a = 0; a < applies.size(); a++) {
                int ap = applies.get(a);
                boolean outer = t.get(antes(t, ap)).eh("OUTER");
                int fimApply = a + 1 < applies.size() ? antes(t, applies.get(a + 1)) : fim;
                List<Tok> chamada = semEspacoNasPontas(t.subList(ap + 1, fimApply));
                int abre = prox(chamada, 0);
                int fecha = fecha(chamada, abre);
                String funcao = chamada.get(0).texto;
                List<List<Tok>> args = partes(chamada, abre + 1, fecha);
                String apelido = chamada.get(chamada.size() - 1).valorNome();
                List<List<Escopo>> novas = new ArrayList<>();
                for (List<Escopo> l : linhas) {
                    Object[] valoresArgs = avaliar(args, l);
                    List<Tok> consulta = new ArrayList<>(frag("SELECT * FROM " + funcao + "("));
                    for (int j = 0; j < valoresArgs.length; j++) {
                        if (j > 0) {
                            consulta.addAll(frag(", "));
                        }
                        consulta.add(valor(valoresArgs[j]));
                    }
                    consulta.addAll(frag(")"));
                    try (PreparedStatement ps = ex.preparar(consulta); ResultSet r = ps.executeQuery()) {
                        List<String> cols = colunas(r.getMetaData());
                        List<String> tipos = tipos(r.getMetaData());
                        boolean algum = false;
                        while (r.next()) {
                            algum = true;
                            List<Escopo> n = new ArrayList<>(l);
                            n.add(new Escopo(apelido, cols, tipos, valores(r, cols.size())));
                            novas.add(n);
                        }
                        if (!algum && outer) {
                            List<Escopo> n = new ArrayList<>(l);
                            n.add(new Escopo(apelido, cols, tipos, Arrays.asList(new Object[cols.size()])));
                            novas.add(n);
                        }
                    }
                }
                linhas = novas;
            }
            SimpleResultSet resultado = new SimpleResultSet();
            boolean colunas = false;
            for (List<Escopo> l : linhas) {
                // The select list runs once per combined row, against that row alone, so
                // aggregates and DISTINCT see one row at a time, unlike SQL Server, where they
                // span all rows of the APPLY.
                List<Tok> consulta = concat(frag("SELECT "), lista, frag(" "), derivadas(l));
                if (where >= 0) {
                    consulta.addAll(frag(" "));
                    consulta.addAll(semEspacoNasPontas(t.subList(where, t.size())));
                }
                try (PreparedStatement ps = ex.preparar(consulta); ResultSet r = ps.executeQuery()) {
                    ResultSetMetaData md = r.getMetaData();
                    if (!colunas) {
                        for (int j = 1; j <= md.getColumnCount(); j++) {
                            resultado.addColumn(md.getColumnLabel(j), md.getColumnType(j), md.getPrecision(j), md.getScale(j));
                        }
                        colunas = true;
                    }
                    while (r.next()) {
                        resultado.addRow(valores(r, md.getColumnCount()).toArray());
                    }
                }
            }
            ex.resultado(resultado, null);
        }

        /** The values of the arguments for one row: SELECT arg1, arg2 ... FROM (the row's tables). */
        private Object[] avaliar(List<List<Tok>> args, List<Escopo> l) throws SQLException {
            List<Tok> consulta = new ArrayList<>(frag("SELECT "));
            for (int j = 0; j < args.size(); j++) {
                if (j > 0) {
                    consulta.addAll(frag(", "));
                }
                consulta.addAll(args.get(j));
            }
            consulta.addAll(frag(" "));
            consulta.addAll(derivadas(l));
            try (PreparedStatement ps = ex.preparar(consulta); ResultSet r = ps.executeQuery()) {
                r.next();
                return valores(r, args.size()).toArray();
            }
        }

        /** FROM (SELECT CAST(? AS type) AS "C1", ...) T, (SELECT ...) A: the row's values under their aliases. */
        private static List<Tok> derivadas(List<Escopo> l) {
            List<Tok> r = new ArrayList<>(frag("FROM "));
            for (int e = 0; e < l.size(); e++) {
                Escopo esc = l.get(e);
                r.addAll(frag(e > 0 ? ", (SELECT " : "(SELECT "));
                for (int j = 0; j < esc.colunas.size(); j++) {
                    if (j > 0) {
                        r.addAll(frag(", "));
                    }
                    r.addAll(frag("CAST("));
                    r.add(valor(esc.valores.get(j)));
                    r.addAll(frag(" AS " + esc.tipos.get(j) + ") AS \"" + esc.colunas.get(j) + "\""));
                }
                r.addAll(frag(") \"" + esc.apelido + "\""));
            }
            return r;
        }

        private static List<String> colunas(ResultSetMetaData md) throws SQLException {
            List<String> r = new ArrayList<>();
            for (int j = 1; j <= md.getColumnCount(); j++) {
                r.add(md.getColumnLabel(j));
            }
            return r;
        }

        /** The H2 types of the columns, for CAST. */
        private static List<String> tipos(ResultSetMetaData md) throws SQLException {
            List<String> r = new ArrayList<>();
            for (int j = 1; j <= md.getColumnCount(); j++) {
                String nome = md.getColumnTypeName(j);
                if (nome.equals("NUMERIC") || nome.equals("DECIMAL")) {
                    nome = "NUMERIC(" + md.getPrecision(j) + "," + md.getScale(j) + ")";
                } else if (nome.contains("CHAR")) {
                    nome = nome + "(" + md.getPrecision(j) + ")";
                }
                r.add(nome);
            }
            return r;
        }

        private static List<Object> valores(ResultSet r, int n) throws SQLException {
            List<Object> v = new ArrayList<>();
            for (int j = 1; j <= n; j++) {
                v.add(r.getObject(j));
            }
            return v;
        }

        /** Index of the token before apply that is not white space (OUTER or CROSS). */
        private static int antes(List<Tok> t, int apply) {
            int j = apply - 1;
            while (j >= 0 && t.get(j).tipo == ESPACO) {
                j--;
            }
            return j;
        }
    }
}
