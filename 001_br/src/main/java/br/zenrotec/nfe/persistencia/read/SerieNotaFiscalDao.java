/*
 * Lists a company's note series from EST_NF_SERIE as code and trimmed series text, ordered by
 * code, and wraps any SQLException in a RetornoException that carries the driver's message.
 */
package br.zenrotec.nfe.persistencia.read;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.SerieNotaFiscal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fiscal note series (EST_NF_SERIE).
 */
public class SerieNotaFiscalDao extends ObjetoDAO {

    public SerieNotaFiscalDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Every series of the company, ordered by code.
     */
    public List<SerieNotaFiscal> getSeries(int cdEmp) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_NF_SERIE, ");
            sql.append("       SERIE ");
            sql.append("FROM   EST_NF_SERIE ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("ORDER  BY CD_NF_SERIE ");
            pstmt = connection.prepareStatement(sql.toString());
            // The company is the only filter and no branch is involved, so every branch of the
            // company sees the same series.
            pstmt.setInt(1, cdEmp);
            resultSet = pstmt.executeQuery();
            // The list stays empty when the company has no series, so callers get an empty list,
            // never null.
            List<SerieNotaFiscal> series = new ArrayList<SerieNotaFiscal>();
            while (resultSet.next()) {
                SerieNotaFiscal serie = new SerieNotaFiscal();
                serie.setCdNfSerie(resultSet.getInt("CD_NF_SERIE"));
                // A NULL series stays null. Otherwise the stored text is trimmed, so a padded
                // value such as "1  " becomes "1".
                serie.setSerie(resultSet.getString("SERIE") == null ? null : resultSet.getString("SERIE").trim());
                series.add(serie);
            }
            return series;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar séries de nota fiscal.\nMotivo:%s", ex.getMessage()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
