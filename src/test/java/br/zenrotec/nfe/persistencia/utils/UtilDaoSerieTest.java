package br.zenrotec.nfe.persistencia.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ConnectViaServer;

import com.zenrotec.nf.server.ServerTestSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * UtilDao.getCdNfSerie on the server's data source (replacement database): a numeric series is
 * found by its number without leading zeros (ISNUMERIC / ABS in the SQL), any other by its text.
 */
class UtilDaoSerieTest {

    private ServerTestSupport servidor;
    private ConnectViaServer conexao;

    @BeforeEach
    void iniciar() {
        servidor = ServerTestSupport.iniciar();
        servidor.executar("INSERT INTO EST_NF_SERIE (CD_EMP, CD_NF_SERIE, SERIE) VALUES (1, 2, '002'), (1, 3, 'U')");
        conexao = new ConnectViaServer();
    }

    @AfterEach
    void encerrar() {
        conexao.fecharConexao();
        servidor.close();
    }

    @Test
    void serieNumericaPeloNumeroSemZerosEAsOutrasPeloTexto() throws Exception {
        UtilDao dao = new UtilDao(conexao);

        assertEquals(2, dao.getCdNfSerie("2"));
        assertEquals(3, dao.getCdNfSerie("U"));
        assertThrows(RetornoException.class, () -> dao.getCdNfSerie("002"));
    }
}
