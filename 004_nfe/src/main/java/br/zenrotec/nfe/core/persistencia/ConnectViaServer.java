/*
 * Keeps one main connection and one files connection for a unit of work, each opened on its first
 * get call and reused after that. Each connection has a flag that is set only when its commit
 * succeeds. The expected order is get, then the database work, then commit, then the matching
 * close method. A close method rolls back work that was never committed, closes the connection and
 * resets both the field and the flag, so the next get opens a new connection. Auto-commit
 * connections are separate: every call opens a new one, and the caller closes it.
 */
package br.zenrotec.nfe.core.persistencia;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectViaServer implements IConexao {

    /**
     * Stays null until the first getConexaoPrincipal call, and goes back to null in fecharConexao.
     */
    private Connection conexaoPrincipal = null;
    /**
     * Set true only by a successful commit. While it is true, fecharConexao skips the rollback,
     * and fecharConexao sets it back to false afterwards.
     */
    private boolean connectionCommited = false;
    private Connection conexaoArquivos = null;
    private boolean connectionCommitedArq = false;

    @Override
    public Connection getConexaoPrincipal() throws RetornoException {
        if (conexaoPrincipal == null) {
            // GerenteConexao hands back the connection with auto-commit off, so changes made
            // through it stay pending until commit.
            this.conexaoPrincipal = GerenteConexao.getConexaoPrincipal();
        }
        return conexaoPrincipal;
    }
    
    @Override
    public void fecharConexao() {
        if (conexaoPrincipal != null) {
            try {
                // The nested try means a rollback error is only printed, and the finally block
                // still closes the connection whether the rollback succeeds, fails or is skipped.
                try{
                    //efetuar rollback para desfazer operações não finalizadas
                    if(!connectionCommited)
                        this.conexaoPrincipal.rollback();
                }catch (SQLException ex) {
                    System.out.println("Erro ao efetuar rollback");
                    ex.printStackTrace(System.out);
                }
            }finally{//fechar conexão
                try{
                    this.conexaoPrincipal.close();
                }catch (SQLException ex) {
                    System.out.println("Erro ao fechar conexao");
                    ex.printStackTrace(System.out);
                }
            }
        }
        //Limpar referências
        this.connectionCommited = false;
        // These resets also run when no connection was ever opened, so calling this method twice
        // is harmless.
        this.conexaoPrincipal = null;
    }

    @Override
    public void commit() {
        // If no connection has been opened yet, there is nothing to commit and the call does
        // nothing.
        if (conexaoPrincipal != null) {
            try {
                //concretizar alterações no banco de dados
                this.conexaoPrincipal.commit();
                this.connectionCommited = true;
            } catch (SQLException ex) {
                // Commit errors are printed and rethrown unchecked, so the caller can tell that
                // the commit failed.
                System.out.println("Erro ao fazer commit");
                ex.printStackTrace(System.out);
                throw new IllegalStateException("Erro ao fazer commit: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public Connection getConexaoArquivos() throws RetornoException {
        // Opened from the files data source and tracked apart from the main connection, so
        // committing or closing one never touches the other.
        if (conexaoArquivos == null) {
            this.conexaoArquivos = GerenteConexao.getConexaoArquivos();
        }
        return conexaoArquivos;
    }

    public void commitArquivos() {
        if (conexaoArquivos != null) {
            try {
                //concretizar alterações no banco de dados
                this.conexaoArquivos.commit();
                // Only the files flag changes here, so fecharConexao can still roll back pending
                // work on the main connection.
                this.connectionCommitedArq = true;
            } catch (SQLException ex) {
                System.out.println("Erro ao fazer commit Arquivos");
                ex.printStackTrace(System.out);
                throw new IllegalStateException("Erro ao fazer commit Arquivos: " + ex.getMessage(), ex);
            }
        }
    }

    public void fecharConexaoArquivos() {
        // Follows the same rollback-then-close order as fecharConexao, but uses the files
        // connection and its own flag.
        if (conexaoArquivos != null) {
            try {
                try{
                    //efetuar rollback para desfazer operações não finalizadas
                    if(!connectionCommitedArq)
                        this.conexaoArquivos.rollback();
                }catch (SQLException ex) {
                    System.out.println("Erro ao efetuar rollback Arquivos");
                    ex.printStackTrace(System.out);
                }
            }finally{//fechar conexão
                try{
                    this.conexaoArquivos.close();
                }catch (SQLException ex) {
                    System.out.println("Erro ao fechar conexao Arquivos");
                    ex.printStackTrace(System.out);
                }
            }
        }
        //Limpar referências
        this.connectionCommitedArq = false;
        this.conexaoArquivos = null;
    }

    /**
     * Opens a new connection from the main data source in auto-commit mode, apart from the main
     * connection of this instance. The caller closes it with fecharConexaoAutoCommit.
     */
    @Override
    public Connection getConexaoAutoCommit() throws RetornoException {
        // This is a new connection and is never stored in a field, so fecharConexao does not close
        // it.
        Connection connection = GerenteConexao.getConexaoPrincipal();
        try {
            // GerenteConexao turned auto-commit off, so it is turned back on here and each
            // statement commits on its own.
            connection.setAutoCommit(true);
            return connection;
        } catch (SQLException ex) {
            try {
                // If switching fails, the new connection is closed before the exception is thrown
                // so it is not left open.
                connection.close();
            } catch (SQLException ex2) {
                ex2.printStackTrace(System.out);
            }
            throw new RetornoException("Não foi possível abrir conexão auto commit com o banco de dados.\nMotivo:" + ex.getMessage(), ex);
        }
    }

    @Override
    public void fecharConexaoAutoCommit(Connection con) {
        // A null argument is accepted and ignored.
        if (con != null) {
            try {
                con.close();
            } catch (SQLException ex) {
                System.out.println("Erro ao fechar conexao auto commit");
                ex.printStackTrace(System.out);
            }
        }
    }

}
