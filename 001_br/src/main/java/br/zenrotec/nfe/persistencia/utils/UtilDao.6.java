package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.DadoParaCFOP;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each query takes the main connection and always closes its result set and statement in finally.
 * An SQLException is rethrown as a RetornoException with a message naming the keys searched.
 */
public class UtilDao extends ObjetoDAO {

    /**
     * Loads the branch whose CD_FILIAL equals pessoa.getCodigo() and fills pessoa from that row.
     * Any SQL failure is reported as "not found".
     */
    public void setDestinatarioRemetenteEmitenteFilial(Pessoa pessoa) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            /*Destinatário começa aqui */

            sql.append("SELECT LEFT(A.RZ_FILIAL,60)                        DEST_REMETE, ");
            // Strips '.', '-' and '/' from CGC so the CNPJ is digits only, e.g.
            // "12.345.678/0001-90" becomes "12345678000190".
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC, '.', ''), '-', ''), '/', '') CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_FILILAL                             ENDERECO, ");
            sql.append("       A.BAIRRO                                  BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            sql.append("       COMPLEMENTO AS PONTO_REF, ");
            sql.append("       '' AS NR_END, ");
            sql.append("       A.CD_CID, ");
            // Columns written as literals have no source in PRC_FILIAL, so every branch gets the
            // same fixed value for them.
            sql.append("       0 AS FLAG_VALIDA_NFE, ");
            sql.append("       1 AS FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       0 AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       0 AS TP_SUBS_TRIB, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS PERC_REDU_BASE_PMC, ");
            sql.append("       0 AS PERC_RED, ");
            sql.append("       0 AS RED, ");
            sql.append("       0 AS PERC_IPI_BASE_ICMS, ");
            sql.append("       0 AS BASE_ICMS_DESC, ");
            sql.append("       0 AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       0 AS CONSUMIDOR_FINAL, ");
            sql.append("       CONV_PROD_ENT, ");
            sql.append("       0 AS BASE_IPI_DESC, ");
            sql.append("       0 AS ZONA_FRANCA_MANAUS, ");
            sql.append("       0 AS SUBS_DESC, ");
            sql.append("       0 AS VLR_TAXA_BOLETA, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS FLAG_GERA_PAGAR_NFE, ");
            sql.append("       REGIME_TRIBUTARIO, ");
            sql.append("       2 AS TIPO_PESSOA, ");
            sql.append("       ISNULL(FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, 0) AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, ");
            sql.append("       0 AS CD_COND_PGTO, ");
            sql.append("       0 AS FLAG_IGNORAR_GERA_FINAN, ");
            // The flag is 1 only for REGIME_TRIBUTARIO 1 or 2. Any other value, including NULL,
            // gives 0, because a comparison with NULL is not true.
            sql.append("       CASE  WHEN REGIME_TRIBUTARIO >= 1 AND REGIME_TRIBUTARIO <= 2  THEN 1 ELSE 0 END AS FLAG_MICRO_EMPRESA, ");
            sql.append("       ISNULL(A.PERC_ICMS_SIMPLES_NACIONAL, 0) AS PERC_ICMS_SIMPLES, ");
            sql.append("       ISNULL(ALIQ_ICMS, 0) AS ALIQ_ICMS, ");
            sql.append("       ISNULL(A.EMAIL, '') AS EMAIL, ");
            sql.append("       0 AS FLAG_UTILIZA_TRIB_GERA_DAR, ");
            sql.append("       1 AS FLAG_BASE_IPI_VLR_LIQUIDO ");
            sql.append("FROM   PRC_FILIAL A ");
            // With an INNER JOIN, a branch whose CD_CID has no GLB_CID row returns no row at all.
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("WHERE  A.CD_FILIAL = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pessoa.getCodigo());

            resultSet = pstmt.executeQuery();
            setObjectDestinatarioRemetente(resultSet, pessoa);

        } catch (SQLException ex) {
            throw new RetornoException("Destinatário/Remetente filial não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Uses imposto = false and the note's own error hash.
     */
    public void validarOperacao(NotaFiscal notaFiscal) throws RetornoException {
        this.validarOperacao(notaFiscal, false, notaFiscal.getHashErro());
    }

    /**
     * Uses the note's own error hash.
     */
    public void validarOperacao(NotaFiscal notaFiscal, boolean imposto) throws RetornoException {
        this.validarOperacao(notaFiscal, imposto, notaFiscal.getHashErro());
    }

    /**
     * Copies the note's branch, movement, items and UFs into a DadoParaCFOP and hands it to
     * getCFOP. Both the destination and the issuer must be non-null, since their UF and state
     * registration are read directly.
     */
    public void validarOperacao(INotaTributacao notaFiscal, boolean imposto, int hashErro) throws RetornoException {
        DadoParaCFOP dpcfop = new DadoParaCFOP();
        dpcfop.setCdfilial(notaFiscal.getCdFilial());
        dpcfop.setHashErro(hashErro);
        // The state registration and destination UF come from the destination. The origin UF comes
        // from the issuer.
        dpcfop.setInscEstatualOrigDest(notaFiscal.getDestinatario().getInscEstadual());
        dpcfop.setMovimentoOperacao(notaFiscal.getMovimentoOperacao());
        dpcfop.setProdutos(notaFiscal.getItens());
        dpcfop.setUfDestino(notaFiscal.getDestinatario().getUf());
        dpcfop.setUfOrigem(notaFiscal.getEmitente().getUf());

        this.getCFOP( dpcfop, imposto);
    }

    /**
     * Fills obs7 and obs8 from the standard note observation for the branch and series of company
     * 1, excluding DIFAL observations. When nothing matches, o is left untouched.
     */
    public void getMessageSerieFilial(int cdFilial, int cdSerie, Observacoes o) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT GLB_OBS_NF_PAD.DS_OBS1, ");
            sql.append("       GLB_OBS_NF_PAD.DS_OBS2 ");
            sql.append("FROM   GLB_OBS_NF_PAD_CPL ");
            sql.append("       INNER JOIN GLB_OBS_NF_PAD ");
            sql.append("               ON GLB_OBS_NF_PAD_CPL.CD_OBS = GLB_OBS_NF_PAD.CD_OBS ");
            sql.append("WHERE  GLB_OBS_NF_PAD_CPL.CD_EMP = 1 ");
            sql.append("       AND GLB_OBS_NF_PAD_CPL.CD_FILIAL = ? ");
            sql.append("       AND GLB_OBS_NF_PAD.CD_SERIE = ? ");
            sql.append("       AND GLB_OBS_NF_PAD.FLAG_OBS_DIFAL = 0 ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdSerie);

            resultSet = pstmt.executeQuery();

            // Only the first row is used if several observations match.
            if (resultSet.next()) {
                o.setObs7(resultSet.getString("DS_OBS1"));
                o.setObs8(resultSet.getString("DS_OBS2"));
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Mensagem de série [%s] da filial [%s] não encontrado", cdSerie,  cdFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public int getUsuarioLiberDivergencia(int cdEmp, int cdFilial,  int cdNf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The ISNULL around the scalar subquery makes the outer SELECT return exactly one row.
            // The result is 0 when no release row exists for the company, branch and note.
            sql.append("SELECT ISNULL((SELECT TOP 1 CD_USU FROM EST_NF_SAI_LIBERACAO_ENTRADA WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?), 0) AS CD_USU");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdFilial);
            pstmt.setInt(3, cdNf);

            resultSet = pstmt.executeQuery();
            // The result of next() is not checked because the query above always yields one row.
            resultSet.next();

            return resultSet.getInt("CD_USU");
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao validar liberação de entrada para a transferência [%s] da filial [%s]", cdNf, cdFilial), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }


    public int getUsuarioLiberDivergencia(int cdCtr) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Takes the release with the highest CD_CTR_LIBERACAO for the control code, or 0 when
            // there is none.
            sql.append("SELECT ISNULL((SELECT TOP 1 CD_USU FROM EST_NF_ENT_DANFE_PROVISORIO_LIBERACAO_ENTRADA WHERE CD_CTR = ? ORDER BY CD_CTR_LIBERACAO DESC), 0) AS CD_USU");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdCtr);

            resultSet = pstmt.executeQuery();
            // Always one row, for the same reason as in the overload above.
            resultSet.next();

            return resultSet.getInt("CD_USU");
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao validar liberação de entrada para o danfe [%s]", cdCtr), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns one Lote per transfer lot line of the product in the given branch and resupply
     * (CD_CTR), for company 1 only. An empty list means the transfer has no lot lines for that
     * product.
     */
    public List<Lote> getLoteRessuprimento(int cdFilial, int cdRessup, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Lote> lotes = new ArrayList<>();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ITLOTE.CD_PROD, ");
            sql.append("       ITLOTE.NR_LOTE, ");
            sql.append("       ITLOTE.QTDE_PROD, ");
            sql.append("       ITLOTE.DT_FABR, ");
            sql.append("       ITLOTE.DT_VALID, ");
            // GROUP BY with MAX folds several matching complement rows into one row per transfer
            // lot line. ISNULL gives 0 and 1900-01-01 when there is no complement row at all.
            sql.append("       MAX(ISNULL(CPLLOTE.CD_LOTE, 0))             AS CD_LOTE, ");
            sql.append("       MAX(ISNULL(CPLLOTE.DT_VALID, '01/01/1900')) AS DT_VALID_CPL, ");
            sql.append("       MAX(ISNULL(CPLLOTE.DT_FABR, '01/01/1900'))  AS DT_FABR_CPL ");
            sql.append("FROM   EST_PROD_TRANSF_IT_LOTE ITLOTE ");
            sql.append("       LEFT JOIN EST_PROD_CPL_LOTE CPLLOTE ");
            sql.append("              ON ITLOTE.CD_EMP = CPLLOTE.CD_EMP ");
            sql.append("                 AND ITLOTE.CD_FILIAL = CPLLOTE.CD_FILIAL ");
            sql.append("                 AND ITLOTE.CD_PROD = CPLLOTE.CD_PROD ");
            // Lot numbers are matched case- and accent-insensitively, so a transfer lot and a
            // complement lot that differ only in case or accents still join.
            sql.append("                 AND ITLOTE.NR_LOTE COLLATE sql_latin1_general_cp1_ci_ai = ");
            sql.append("                     CPLLOTE.NR_LOTE COLLATE sql_latin1_general_cp1_ci_ai ");
            sql.append("WHERE  ITLOTE.CD_EMP = 1 ");
            sql.append("       AND ITLOTE.CD_FILIAL = ? ");
            sql.append("       AND ITLOTE.CD_CTR = ? ");
            sql.append("       AND ITLOTE.CD_PROD = ? ");
            sql.append("GROUP  BY ITLOTE.CD_PROD, ");
            sql.append("          ITLOTE.NR_LOTE, ");
            sql.append("          ITLOTE.QTDE_PROD, ");
            sql.append("          ITLOTE.DT_FABR, ");
            sql.append("          ITLOTE.DT_VALID ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdRessup);
            pstmt.setInt(3, cdProd);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Lote l = new Lote();
                // The item code comes from the argument; the WHERE clause guarantees it equals the
                // row's CD_PROD.
                l.setCodigoItem(cdProd);
                l.setCodigoLote(rs.getInt("CD_LOTE"));
                l.setFabricacaoLote(rs.getDate("DT_FABR"));
                // The fallback reads DT_FABR_CPL, which ISNULL turns into 1900-01-01 rather than
                // null. For example, a transfer lot with no manufacture date and no complement row
                // ends up with 1900-01-01, not null.
                if(rs.getDate("DT_FABR") == null)
                    l.setFabricacaoLote(rs.getDate("DT_FABR_CPL"));
                l.setValidadeLote(rs.getDate("DT_VALID"));
                if(rs.getDate("DT_VALID") == null)
                    l.setValidadeLote(rs.getDate("DT_VALID_CPL"));
                l.setNumeroLote(rs.getString("NR_LOTE"));
                l.setQuantidade(rs.getInt("QTDE_PROD"));

                lotes.add(l);
            }

            return lotes;

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar a lote para o produto [%s] no ressuprimento Filial[%s] Ressup[%s] ", cdProd, cdFilial, cdRessup), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }


    @Override
    public Date getDateDB() {
        return super.getDateDB();
    }

    @Override
    public Date getDateDBTIME(int cdFilial) {
        return super.getDateDBTIME(cdFilial);
    }

    @Override
    public Date getDateDBTIME() {
        return super.getDateDBTIME();
    }

    /**
     * Returns the lots reserved on an order item with positive quantity. Because the complement
     * table is LEFT JOINed, a lot with no complement row comes back with null number and dates and
     * code 0.
     */
    public List<Lote> getLotePedido(int cdFilial, int cdPedido, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Lote> lotes = new ArrayList<>();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT CPLLOTE.CD_PROD, ");
            sql.append("       CPLLOTE.NR_LOTE, ");
            sql.append("       ITLOTE.QTDE_PROD, ");
            sql.append("       CPLLOTE.DT_FABR, ");
            sql.append("       CPLLOTE.DT_VALID, ");
            sql.append("       CPLLOTE.CD_LOTE, ");
            sql.append("       CPLLOTE.DT_VALID AS DT_VALID_CPL, ");
            sql.append("       CPLLOTE.DT_FABR  AS DT_FABR_CPL ");
            sql.append("FROM   EST_PED_VD_IT_EST_PROD_CPL_LOTE ITLOTE ");
            sql.append("       LEFT JOIN EST_PROD_CPL_LOTE CPLLOTE ");
            sql.append("              ON ITLOTE.CD_EMP = CPLLOTE.CD_EMP ");
            sql.append("                 AND ITLOTE.CD_FILIAL = CPLLOTE.CD_FILIAL ");
            sql.append("                 AND ITLOTE.CD_PROD = CPLLOTE.CD_PROD ");
            sql.append("                 AND ITLOTE.CD_LOTE = CPLLOTE.CD_LOTE ");
            sql.append("WHERE  ITLOTE.CD_EMP = 1 ");
            sql.append("       AND ITLOTE.CD_FILIAL = ? ");
            sql.append("       AND ITLOTE.CD_PED = ? ");
            sql.append("       AND ITLOTE.CD_PROD = ? ");
            sql.append("       AND ITLOTE.QTDE_PROD > 0 ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdPedido);
            pstmt.setInt(3, cdProd);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Lote l = new Lote();
                l.setCodigoItem(cdProd);
                l.setCodigoLote(rs.getInt("CD_LOTE"));
                l.setFabricacaoLote(rs.getDate("DT_FABR"));
                if(rs.getDate("DT_FABR") == null)
                    l.setFabricacaoLote(rs.getDate("DT_FABR_CPL"));
                l.setValidadeLote(rs.getDate("DT_VALID"));
                if(rs.getDate("DT_VALID") == null)
                    l.setValidadeLote(rs.getDate("DT_VALID_CPL"));
                l.setNumeroLote(rs.getString("NR_LOTE"));
                l.setQuantidade(rs.getInt("QTDE_PROD"));

                lotes.add(l);
            }

            return lotes;

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar a lote para o produto [%s] no ressuprimento Filial[%s] pedido[%s] ", cdProd, cdFilial, cdPedido), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * The INNER JOIN drops note lot lines that have no complement row. CodigoLote is never set on
     * these Lote objects.
     */
    public List<Lote> getLoteEstNfSai(long cdFilial, long cdNfSai, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Lote> lotes = new ArrayList<>();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_PROD_CPL_LOTE.CD_PROD, ");
            sql.append("       EST_PROD_CPL_LOTE.DT_FABR AS DT_FABRIC, ");
            sql.append("       EST_PROD_CPL_LOTE.DT_VALID, ");
            sql.append("       EST_PROD_CPL_LOTE.NR_LOTE, ");
            sql.append("       EST_NF_SAI_IT_EST_PROD_CPL_LOTE.QTDE_PROD ");
            sql.append("FROM   EST_NF_SAI_IT_EST_PROD_CPL_LOTE ");
            sql.append("       INNER JOIN EST_PROD_CPL_LOTE ");
            sql.append("               ON EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = EST_PROD_CPL_LOTE.CD_EMP ");
            sql.append("                  AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = EST_PROD_CPL_LOTE.CD_FILIAL ");
            sql.append("                  AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE = EST_PROD_CPL_LOTE.CD_LOTE ");
            sql.append("WHERE  EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = 1 ");
            sql.append("       AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = ? ");
            sql.append("       AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_NF = ?");
            sql.append("       AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_PROD = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setLong(1, cdFilial);
            pstmt.setLong(2, cdNfSai);
            pstmt.setInt(3, cdProd);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                Lote l = new Lote();
                l.setCodigoItem(cdProd);
                l.setFabricacaoLote(rs.getDate("DT_FABRIC"));
                l.setValidadeLote(rs.getDate("DT_VALID"));
                l.setNumeroLote(rs.getString("NR_LOTE"));
                l.setQuantidade(rs.getInt("QTDE_PROD"));

                lotes.add(l);
            }

            return lotes;

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar a lote para o produto [%s] na Nota de Saída CD_NF[%s] na Filial[%s]  ", cdProd, cdNfSai, cdFilial), ex);

        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * True when INFORMA_LOTE_NFE has at least one row for the UF and product, false when it has
     * none.
     */
    public boolean getLoteNT2021004(String uf, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * ");
            sql.append("FROM INFORMA_LOTE_NFE ");
            sql.append("WHERE  UF = ? ");
            sql.append("    AND CD_PROD = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, uf);
            pstmt.setInt(2, cdProd);

            rs = pstmt.executeQuery();
            if (!rs.next())
                return false;
            else
                return true;


        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar dados na INFORMA_LOTE_NFE para o produto [%s] na Filial[%s]  ", cdProd, uf), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

}
