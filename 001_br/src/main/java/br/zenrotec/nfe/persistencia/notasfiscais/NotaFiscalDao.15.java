package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data access for entry notes: simulated DAR items, the notes waiting for tax generation, and the
 * seal/volume check-in tables for transfers. Every method takes the main connection from conexao,
 * and statements are released through fecharCursores.
 */
public class NotaFiscalDao extends ObjetoDAO{

    
    /**
     * Writes one row per item into EST_NF_ENT_DAR_IT_SIMULADO for all substitution groups in the
     * map. All rows go in a single batch, sent once after both loops end.
     */
    public void addDareItemSimulado(int cdDar, final NotaFiscal nf, final Map<ETipoSubstituicao, Collection<NotaFiscalItem>> mapSimulacaoSub) throws RetornoException {
        PreparedStatement pstmt = null;
        int cdIt = 0;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            final Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT_SIMULADO] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [CD_IT], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [TP_SUBS]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            
            pstmt = connection.prepareStatement( sql.toString() );
            // The map key is not stored. TP_SUBS comes from each item's own getTipoSubstituicao(),
            // not from the group the item sits in.
            for(Map.Entry<ETipoSubstituicao, Collection<NotaFiscalItem>> entrySet : mapSimulacaoSub.entrySet()){
                Collection<NotaFiscalItem> itens = entrySet.getValue();
                for(NotaFiscalItem item : itens){
                    Imposto imposto = item.getImpostoItem();
                    if(imposto != null && item.getTributacao() != null){
                        // CD_IT is numbered only over items that are written, starting at 1 on
                        // every call and running across all groups. For example, three items with
                        // the second lacking tax data get CD_IT 1 and 2.
                        cdIt++;

                        pstmt.setInt(1, nf.getCdEmp());
                        pstmt.setInt(2, cdDar);
                        pstmt.setInt(3, cdIt);
                        pstmt.setInt(4, nf.getCdFilial());
                        // The CD_NF column receives the provisional DANFE control number, not the
                        // note number.
                        pstmt.setLong(5, nf.getCdCtrDanfeProvisorio());
                        pstmt.setInt(6, item.getCdProd());
                        pstmt.setBigDecimal(7, imposto.getVlrBaseIcms());
                        // Only the ICMS-ST value, the ST base and the ICMS value go through
                        // Round.round2. The other amounts are stored exactly as the item holds
                        // them.
                        pstmt.setBigDecimal(8, Round.round2(imposto.getVlrIcmsSubs()));
                        pstmt.setBigDecimal(9, Round.round2(imposto.getVlrBaseIcmsSubs()));
                        pstmt.setBigDecimal(10, Round.round2(imposto.getVlrIcms()));
                        pstmt.setBigDecimal(11, imposto.getAliqIcms());
                        pstmt.setBigDecimal(12, imposto.getPercIva());
                        pstmt.setFloat(13, 0);
                        pstmt.setInt(14, item.getTributacao().getCdTrib());

                        pstmt.setInt(15, item.getCdNtOp());
                        pstmt.setBigDecimal(16, imposto.getVlrCustoProd());
                        pstmt.setBigDecimal(17, item.getTributacao().getParamImposto().getPercIcmsDestino());
                        pstmt.setBigDecimal(18, imposto.getPercRed());
                        pstmt.setBigDecimal(19, imposto.getPercRedSubs());
                        pstmt.setBigDecimal(20, item.getVlrPmc());
                        pstmt.setBigDecimal(21, item.getVlrBaseIcmsRet());
                        pstmt.setBigDecimal(22, item.getVlrIcmsRet());
                        // The enum ordinal is stored, so reordering or inserting constants in
                        // ETipoSubstituicao changes the meaning of rows already saved.
                        pstmt.setInt(23, item.getTipoSubstituicao().ordinal());
                        pstmt.addBatch();
                    }
                }
            }
            pstmt.executeBatch();
            

        } catch (SQLException ex) {
            // cnf is read before the try, so the error message can still show the note number.
            String msg = "Erro ao adicionar iten(s) do DAR de simulação da nota fiscal "+cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }
    
    /**
     * Uses a 90-day window.
     */
    public List<NotaCabecalho> getNotaGeracaoImposto() throws RetornoException {
        return getNotaGeracaoImposto(90);
    }
    
    /**
     * Lists, for company 1, pending DAR notes that have no row in the validation-error table. Each
     * note carries the company's FLAG_TIPO_BASE_GERACAO_DARE setting.
     */
    public List<NotaCabecalho> getNotaGeracaoImposto(int dias) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<NotaCabecalho> ncs = new ArrayList<NotaCabecalho>();
        try {
            final Connection connection = conexao.getConexaoPrincipal();
            // Zero or negative windows fall back to 90 days.
            dias = dias < 1 ? 90 : dias;
            final StringBuilder sql = new StringBuilder();
            // At most 200 notes are returned per call.
            sql.append( "SELECT TOP 200 DAR.CD_EMP, ");
            sql.append( "               DAR.CD_FILIAL, ");
            sql.append( "               DAR.CD_NF, ");
            // Companies without the config key get flag 0.
            sql.append( "               COALESCE(rspardARE.VALOR, 0) AS FLAG_TIPO_DADOS_DARE ");
            sql.append( "FROM   EST_NF_ENT_DAR_PEND DAR ");
            // This LEFT JOIN, together with ERRO.CD_NF IS NULL below, keeps only notes with no
            // validation errors.
            sql.append( "       LEFT JOIN EST_NF_ENT_DAR_ERROS_VALIDACAO ERRO ");
            sql.append( "              ON DAR.CD_EMP = ERRO.CD_EMP ");
            sql.append( "                 AND DAR.CD_FILIAL = ERRO.CD_FILIAL ");
            sql.append( "                 AND DAR.CD_NF = ERRO.CD_NF ");
            sql.append( "       LEFT OUTER JOIN (SELECT CD_EMP, ");
            sql.append( "                               VALOR ");
            sql.append( "                        FROM   PRC_EMP_CONFIG ");
            sql.append( "                        WHERE  CD_CHAVE = 'FLAG_TIPO_BASE_GERACAO_DARE') rspardARE ");
            sql.append( "                    ON DAR.CD_EMP = rspardARE.CD_EMP ");
            sql.append( "WHERE  DAR.CD_EMP = 1 AND ERRO.CD_NF IS NULL ");
            // Style 112 converts the date to yyyymmdd and drops the time, so the window starts at
            // midnight. With dias = 90, entries from 00:00 ninety days ago onward qualify.
            sql.append("       AND DAR.DT_ENT >= CONVERT(CHAR(10), Getdate() - ?, 112) ");

            pstmt = connection.prepareStatement( sql.toString() );
            pstmt.setInt(1, dias);
            rs = pstmt.executeQuery();
            while(rs.next()){
                NotaCabecalho nc = new NotaCabecalho();
                nc.setCdEmp(rs.getInt("CD_EMP"));
                nc.setCdFilial(rs.getInt("CD_FILIAL"));
                nc.setCdNf(rs.getInt("CD_NF"));
                nc.setFlagTipoDadosDare(rs.getInt("FLAG_TIPO_DADOS_DARE"));
                ncs.add(nc);
            }
            return ncs;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao consultar as notas para geração de imposto", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }
    
    /**
     * Returns the quantity held in the temporary check-in table for one product in one volume and
     * seal of company 1. When no row exists, it returns 0.
     */
    public int getItensNotaFiscalTransfLacre(int cdFilial, int cdLacre, int nrVolume, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT QTDE_ITEM ");
            sql.append("FROM   EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP ");
            sql.append("WHERE  CD_EMP = 1 ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_LACRE = ? ");
            sql.append("       AND NR_VOLUME = ? ");
            sql.append("       AND CD_PROD = ? ");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdLacre);
            pstmt.setInt(3, nrVolume);
            pstmt.setInt(4, cdProd);
           
            resultSet = pstmt.executeQuery();
            if(!resultSet.next()){
                return 0;
            }
            // Only the first matching row is read.
            return resultSet.getInt("QTDE_ITEM");
            
            
        } catch (SQLException ex) {
            String msg = "Erro ao capturar quantidade de item da trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
        
    }
    
    
    
    /**
     * Reads the result set to its end, one CheckOutItem per row. The caller keeps ownership of rs
     * and closes it.
     */
    private List<CheckOutItem> setNotaFiscalTransfLacre(ResultSet rs) throws SQLException {
        List<CheckOutItem> itens = new ArrayList<CheckOutItem>();
        while (rs.next()) {

            CheckOutItem item = new CheckOutItem();
            item.setCdCtr(rs.getInt("CD_NF"));
            item.setCdProd(rs.getInt("CD_PROD"));
            // A null barcode becomes an empty string, so callers never see null there.
            item.setCdBarra((rs.getString("CD_BARRA") == null) ? "" : rs.getString("CD_BARRA"));
            item.setDsProd(rs.getString("DS_PROD"));
            item.setQtProd(rs.getInt("QT_IT"));
            item.setProdutoControlado( rs.getBoolean("FLAG_PRODUTO_CONTROLADO") );
            item.setOrigRessup(rs.getString("ORIG_RESSUP"));
            item.setCheckIn(rs.getInt("QT_IT_CHECKIN"));

            itens.add(item);
        }
        return itens;
    }
    
    /**
     * Removes the temporary check-in rows for one product in one volume and seal. The filter has
     * no CD_EMP, so the match does not depend on the company.
     */
    public Resultado DeleteCheckinItensVolumeTemp(Volume v, CheckOutItem chk) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" DELETE FROM  EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP WHERE CD_FILIAL = ? AND NR_VOLUME = ? AND CD_PROD = ? AND CD_LACRE = ?");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, v.getCdFilialOrig() );
            pstmt.setInt(2, v.getNumeroVolume() );
            pstmt.setInt(3, chk.getCdProd() );
            pstmt.setInt(4, v.getCodigoLacre() );
            pstmt.execute();
            
            // Success is reported even when no row was deleted.
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao limpar checkout temporario", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    
    /**
     * Always inserts a new row, with CD_CTR taken from nextCodItem before the statement runs. Use
     * upsertCheckinItensVolumeTemp when the product may already be recorded for this volume and
     * seal.
     */
    public Resultado addCheckinItensVolumeTemp(Volume v, CheckOutItem chk) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
       // Each call consumes a new number, which is computed from the table's current maximum.
       int cdCtr = nextCodItem();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) ");
            sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?) " );
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, cdCtr);
            pstmt.setInt(4, chk.getCdProd() );
            pstmt.setDouble(5, chk.getCheckIn() );
            pstmt.setInt(6, v.getNumeroVolume() );
            pstmt.setInt(7, v.getCodigoLacre() );
            pstmt.execute();
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar checkout temporario", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * Inserts the product into the temporary check-in table, or replaces its quantity when it
     * already exists for the same filial, volume, product and seal.
     */
    public Resultado upsertCheckinItensVolumeTemp(Volume v, CheckOutItem chk) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // The number is used only on the insert branch. A matched row keeps its existing CD_CTR.
        int cdCtr = nextCodItem();
        
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            
            sql.append("MERGE INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP AS TARGET ");
            sql.append("USING (SELECT ? AS CD_EMP, ? AS CD_FILIAL, ? AS CD_CTR, ? AS CD_PROD, ? AS QTDE_ITEM, ? AS NR_VOLUME, ? AS CD_LACRE) AS SOURCE ");
            sql.append("ON (TARGET.CD_FILIAL = SOURCE.CD_FILIAL AND ");
            sql.append("     TARGET.NR_VOLUME = SOURCE.NR_VOLUME AND ");
            sql.append("     TARGET.CD_PROD = SOURCE.CD_PROD AND ");
            sql.append("     TARGET.CD_LACRE = SOURCE.CD_LACRE) ");
            sql.append("WHEN MATCHED THEN ");
            // The quantity is overwritten with the new check-in value, not added to the old one.
            sql.append("    UPDATE SET QTDE_ITEM = SOURCE.QTDE_ITEM ");
            sql.append("WHEN NOT MATCHED THEN ");
            sql.append("    INSERT (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) ");
            // SQL Server requires a MERGE statement to end with a semicolon.
            sql.append("    VALUES (SOURCE.CD_EMP, SOURCE.CD_FILIAL, SOURCE.CD_CTR, SOURCE.CD_PROD, SOURCE.QTDE_ITEM, SOURCE.NR_VOLUME, SOURCE.CD_LACRE);");
            
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, cdCtr);
            pstmt.setInt(4, chk.getCdProd() );
            pstmt.setDouble(5, chk.getCheckIn() );
            pstmt.setInt(6, v.getNumeroVolume() );
            pstmt.setInt(7, v.getCodigoLacre() );
            pstmt.executeUpdate();
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao realizar upsert no checkin temporário", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * True when a check-in row already exists in company 1 for this filial, note control number
     * and seal.
     */
    public boolean ValidaNotaLacreTransf(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_EMP FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
            sql.append("WHERE  CD_EMP = 1 AND    CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, v.getCdFilialOrig() );
            pstmt.setInt(2, v.getCdCtr() );
            pstmt.setInt(3, v.getCodigoLacre() );
            resultSet = pstmt.executeQuery();
            return resultSet.next();
        } catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    //-------------------Grava na EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA
    public  Resultado GravarVolumeCheckin(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_USU, CD_LACRE, NR_VOLUME) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, v.getCdCtr() );
            pstmt.setInt(4, v.getCdUsu() );
            pstmt.setInt(5, v.getCodigoLacre() );
            pstmt.setInt(6, v.getNumeroVolume() );
            pstmt.execute();
              
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    //valida e volume/nota estão repetidos
    
    public  boolean existeVolumeCheckin(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, v.getCdCtr() );
            pstmt.setInt(4, v.getCodigoLacre() );
            resultSet = pstmt.executeQuery();
            return resultSet.next();
        } catch (SQLException ex) {
            // The message is shared with the insert methods even though this method only reads.
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    //-------------------Grava na EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA
    public  Resultado GravarVolumeNaoCheckin(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_USU, CD_LACRE, NR_VOLUME) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, v.getCdCtr() );
            pstmt.setInt(4, v.getCdUsu() );
            pstmt.setInt(5, v.getCodigoLacre() );
            pstmt.setInt(6, v.getNumeroVolume() );
            pstmt.execute();
              
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    //valida e volume/nota estão repetidos
    
    public  boolean existeVolumeNaoCheckin(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, v.getCdCtr() );
            pstmt.setInt(4, v.getCodigoLacre() );
            resultSet = pstmt.executeQuery();
            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    
    /**
     * Next CD_CTR for the temporary check-in table. It is the maximum over the whole table plus
     * one, across all companies and filiais. An empty table gives 1; a maximum of 41 gives 42.
     */
    public int nextCodItem() throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT coalesce( Max(CD_CTR), 0) + 1 as ultcod FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP ");
       
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();
            
            int cod = (resultSet.next()? resultSet.getInt("ultcod") : 1);
            
            return cod;

        } catch (SQLException e) {
            return 0;

        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
}
