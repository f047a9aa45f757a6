/*
 * Reads sales orders that are waiting to be invoiced automatically and rebuilds each one as a
 * NotaFiscal, with items, taxes, carrier, observations, prescriptions, return links and payments,
 * and then marks the order as invoiced. getListaPreFatura returns stubs that carry only company,
 * branch and order code, which is exactly the key that getNotaFiscalByPreFatura, existeNotaFiscal
 * and updateStatusPedido read back from the NotaFiscal they receive. getNotaFiscalByPreFatura
 * builds the header and items from one view, then runs several helper queries in a fixed order
 * that add data to the same NotaFiscal object. Every query here uses the principal connection of
 * the IConexao held by ObjetoDAO and closes its cursors in a finally block. SQL and date parsing
 * failures are rethrown as RetornoException.
 */
package br.zenrotec.nfe.persistencia.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Medico;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.ProdutoComplFilial;
import br.zenrotec.nfe.entidades.Receita;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.ItemVinculoNota;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCartao;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCheque;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoConvenio;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCrediario;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicataBoleto;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoNcc;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoPix;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoValeCompra;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DAO with no state of its own: every method opens its statements on the connection inherited from
 * ObjetoDAO, so two calls share whatever transaction state that connection carries.
 */
public class FaturamentoNotaFiscalDao extends ObjetoDAO {

    /**
     * Passes the connection holder up to ObjetoDAO; all later queries read it through
     * super.conexao, so it must already be usable when a method is called.
     */
    public FaturamentoNotaFiscalDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Returns at most ten pending orders as NotaFiscal stubs, ready to be passed one by one to
     * getNotaFiscalByPreFatura. If the view has no rows, the list comes back empty rather than
     * null, so a caller can loop over it without a null check.
     */
    public List<NotaFiscal> getListaPreFatura() throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            // TOP 10 caps each call at ten orders, so a backlog is drained over repeated calls
            // rather than all at once.
            sql.append("    TOP 10 * ");
            sql.append(" FROM ");
            sql.append("    V_EST_PED_VD_FATURAMENTO_AUTOMATICO_PENDENTE ");
            sql.append(" WHERE ");
            // The filters are fixed in the SQL text: company 1 only, plus rows whose TP_TRANSF and
            // NF_COMPARTILHADA are both 0. Orders that fall outside these filters are never
            // returned by this method.
            sql.append("    CD_EMP = 1 ");
            sql.append("    AND TP_TRANSF = 0 ");
            sql.append("    AND NF_COMPARTILHADA = 0 ");
            // Rows with a higher FLAG_PRIORIDADE come first, then the highest branch code, then
            // the oldest order code within that branch. Together with TOP 10, this order decides
            // which ten orders a call picks up.
            sql.append(" ORDER BY ");
            sql.append("    FLAG_PRIORIDADE DESC,");
            sql.append("    CD_FILIAL DESC,");
            sql.append("    CD_PED ASC");

            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();

            // The mapping runs while the statement is still open; the finally block closes the
            // cursor only after the list has been fully built.
            List<NotaFiscal> fs = setListaPreFatura(resultSet);
            return fs;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao buscar lista de pré-faturas", ex);
        } finally {
            // Closing the cursors in finally releases the result set and statement on both paths,
            // whether the query succeeds or throws an SQLException that is wrapped as
            // RetornoException.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Turns each row into a bare NotaFiscal that holds only CD_EMP, CD_FILIAL and a NotaSaida with
     * CD_PED. These three values are the key that every later per-order query binds, so the stub
     * is complete enough for the rest of the flow.
     */
    private List<NotaFiscal> setListaPreFatura(ResultSet rs) throws SQLException {
        List<NotaFiscal> fs = new ArrayList<>();

        while (rs.next()) {
            NotaFiscal f = new NotaFiscal();
            f.setCdEmp(rs.getInt("CD_EMP"));
            f.setCdFilial(rs.getInt("CD_FILIAL"));
            NotaSaida saida = new NotaSaida();
            saida.setCdPed(rs.getInt("CD_PED"));

            f.setNotaSaida(saida);
            fs.add(f);
        }

        return fs;
    }

    /**
     * Loads the full invoice for the order identified by the stub's company, branch and NotaSaida
     * order code, so the stub's getNotaSaida() must be non-null. Returns null when the view has no
     * row for that key. The stub's getHashErro() value is passed along as the key under which
     * duplicate-item errors are registered.
     */
    public NotaFiscal getNotaFiscalByPreFatura(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT  [CD_EMP] ");
            sql.append("       ,[CD_FILIAL] ");
            sql.append("       ,[CTR_LOTE_FILIAL] ");
            sql.append("       ,[CD_NF] ");
            sql.append("       ,[CD_PED] ");
            sql.append("       ,[CD_CLI] ");
            sql.append("       ,[DT_EMI_NF] ");
            sql.append("       ,[NF_NF] ");
            sql.append("       ,[CD_NF_SERIE] ");
            sql.append("       ,[VLR_NF_CAB] ");
            sql.append("       ,[VLR_ICMS_CAB] ");
            sql.append("       ,[VLR_FRETE_CAB] ");
            sql.append("       ,[VLR_OUTROS_CAB] ");
            sql.append("       ,[VLR_BASE_ICMS_CAB] ");
            sql.append("       ,[ALIQ_ICMS_CAB] ");
            sql.append("       ,[VLR_TOT_PROD_CAB] ");
            sql.append("       ,[CD_NT_MOV] ");
            sql.append("       ,[VLR_DESC_CAB] ");
            sql.append("       ,[VLR_BASE_ICMS_SUBS] ");
            sql.append("       ,[VLR_ICMS_SUBS_CAB] ");
            sql.append("       ,[VLR_IPI_CAB] ");
            sql.append("       ,[DT_CAD] ");
            sql.append("       ,[DEV] ");
            sql.append("       ,[CD_VEND] ");
            sql.append("       ,[CD_COND_PGTO] ");
            sql.append("       ,[COB] ");
            sql.append("       ,[STS_NF] ");
            sql.append("       ,[TP_NF] ");
            sql.append("       ,[OBS1] ");
            sql.append("       ,[OBS2] ");
            sql.append("       ,[OBS3] ");
            sql.append("       ,[OBS4] ");
            sql.append("       ,[OBS5] ");
            sql.append("       ,[OBS6] ");
            sql.append("       ,[OBS7] ");
            sql.append("       ,[OBS8] ");
            sql.append("       ,[OBS9] ");
            sql.append("       ,[OBS10] ");
            sql.append("       ,[OBS11] ");
            sql.append("       ,[CD_TRANSP] ");
            sql.append("       ,[QT_VOL] ");
            sql.append("       ,[ESP_VOL] ");
            sql.append("       ,[MC_VOL] ");
            sql.append("       ,[NR_VOL] ");
            sql.append("       ,[PESO_VOL] ");
            sql.append("       ,[PESO_LIQ_VOL] ");
            sql.append("       ,[TP_FRETE] ");
            sql.append("       ,[TP_DEV_NF] ");
            sql.append("       ,[DT_CANCEL] ");
            sql.append("       ,[VLR_ISENTAS_CAB] ");
            sql.append("       ,[VLR_OUTRAS_CAB] ");
            sql.append("       ,[CD_NF_ENT] ");
            sql.append("       ,[CD_USU] ");
            sql.append("       ,[VLR_PROD_ICMS_SUBS_CAB] ");
            sql.append("       ,[DT_ULT_ALT] ");
            sql.append("       ,[LANC_EFETU] ");
            sql.append("       ,[NM_COMPRADOR] ");
            sql.append("       ,[VLR_BASE_ICMS_IT_CAB] ");
            sql.append("       ,[NF_PROD_SERV] ");
            sql.append("       ,[HR_EMI_NF] ");
            sql.append("       ,[VLR_DESC_CORPO] ");
            sql.append("       ,[INF_DESCONTO] ");
            sql.append("       ,[DS_TRANSP] ");
            sql.append("       ,[PLACA_VEIC] ");
            sql.append("       ,[PLACA_UF] ");
            sql.append("       ,[CGC_CPF_TRANSP] ");
            sql.append("       ,[ENDE_TRANSP] ");
            sql.append("       ,[DS_CID_TRANSF] ");
            sql.append("       ,[UF_TRANSP] ");
            sql.append("       ,[INSC_EST_TRANSP] ");
            sql.append("       ,[VLR_ISSQN_CAB] ");
            sql.append("       ,[VLR_SERVICO_CAB] ");
            sql.append("       ,[PERC_ISSQN_CAB] ");
            sql.append("       ,[VLR_SULFRAMA_CAB] ");
            sql.append("       ,[PEND_ENTRADA] ");
            sql.append("       ,[NR_SELO_SAIDA] ");
            sql.append("       ,[CD_MT_CANCEL] ");
            sql.append("       ,[NR_FORMULARIO] ");
            sql.append("       ,[CD_MOT_EMIS_NF] ");
            sql.append("       ,[QT_CX_VOL] ");
            sql.append("       ,[R_E_C_N_O_] ");
            sql.append("       ,[FLAG_NF_PROD_TOTAL_BRUTO] ");
            sql.append("       ,[FLAG_IGNORAR_CONTROL] ");
            sql.append("       ,[VLR_BASE_ICMS_RET_CAB] ");
            sql.append("       ,[VLR_ICMS_RET_CAB] ");
            sql.append("       ,[NF_MANUAL] ");
            sql.append("       ,[BAIRRO_DESTINATARIO] ");
            sql.append("       ,[BAIRRO_EMITENTE] ");
            sql.append("       ,[CEP_DESTINATARIO] ");
            sql.append("       ,[CEP_EMITENTE] ");
            sql.append("       ,[CIDADE_DESTINATARIO] ");
            sql.append("       ,[CIDADE_EMITENTE] ");
            sql.append("       ,[CNPJ_DESTINATARIO] ");
            sql.append("       ,[CNPJ_EMITENTE] ");
            sql.append("       ,[END_DESTINATARIO] ");
            sql.append("       ,[END_EMITENTE] ");
            sql.append("       ,[INSC_ESTADUAL_DESTINATARIO] ");
            sql.append("       ,[INSC_ESTADUAL_EMITENTE] ");
            sql.append("       ,[NT_OPERACAO] ");
            sql.append("       ,[RZ_DESTINATARIO] ");
            sql.append("       ,[RZ_EMITENTE] ");
            sql.append("       ,[RZ_TRANSPORTADOR] ");
            sql.append("       ,[UF_DESTINATARIO] ");
            sql.append("       ,[UF_EMITENTE] ");
            sql.append("       ,[APLICATIVO] ");
            sql.append("       ,[VERSAO_APLICATIVO] ");
            sql.append("       ,[CD_CID_TRANSP] ");
            sql.append("       ,[CD_CID_EMITENTE] ");
            sql.append("       ,[CD_CID_DESTINATARIO] ");
            sql.append("       ,[CD_NT_OP_TRANSF_ENTRADA] ");
            sql.append("       ,[FLAG_NOTA_INTEGRACAO] ");
            sql.append("       ,[XML_NOTA] ");
            sql.append("       ,[XPED_NOTA_FISCAL] ");
            sql.append("       ,[NFE_REJEITADA] ");
            sql.append("       ,[CD_PED_WMS] ");
            sql.append("       ,[CD_RESSUP] ");
            sql.append("       ,[FLAG_NAO_CALCULAR_IMPOSTO] ");
            sql.append("       ,[VLR_RESSARCIMENTO_BASE_SUBST] ");
            sql.append("       ,[VLR_RESSARCIMENTO_ICMS_SUBST] ");
            sql.append("       ,[VLR_ADJ_BASE_ICMS] ");
            sql.append("       ,[VLR_ADJ_ICMS] ");
            sql.append("       ,[CD_NF_ENT] ");
            sql.append("       ,[CD_NF_SAI] ");
            sql.append("       ,[EMAIL_TRANSP] ");
            sql.append("       ,[CD_BC] ");
            sql.append("       ,[NR_AUTORIZADOR] ");
            sql.append("       ,[NR_ECF] ");
            sql.append("       ,[CD_CX] ");
            sql.append("       ,[MODELO] ");
            sql.append("       ,[FLAG_FRETE_BASE_ICMS] ");
            sql.append("       ,[NR_END_DESTINATARIO] ");
            sql.append("       ,[PONTO_REF_DESTINATARIO] ");
            sql.append("       ,[VLR_FECOP_ST] ");
            sql.append("       ,[VLR_FECOP_RET] ");
            sql.append("       ,[VLR_FECOP] ");
            sql.append("       ,[FLAG_NAO_ABATER_ICMS_DESONERADO] ");
            sql.append("       ,[VLR_SUBSIDIO_MARKETPLACE] ");
            sql.append("       ,[TIPO_RESSARC_ADJUDICACAO] ");
            sql.append("       ,[CD_CTR_RESSARC_ADJUDICACAO] ");
            sql.append("       ,[CD_PROD] ");
            sql.append("       ,[DS_PROD] ");
            sql.append("       ,[VLR_IT] ");
            sql.append("       ,[QT_IT] ");
            sql.append("       ,[VLR_ICMS_IT] ");
            sql.append("       ,[ALIQ_ICMS_IT] ");
            sql.append("       ,[CD_TRIB] ");
            sql.append("       ,[DS_UN] ");
            sql.append("       ,[TP_UN] ");
            sql.append("       ,[PERC_IPI] ");
            sql.append("       ,[VLR_CUSTO] ");
            sql.append("       ,[VLR_BASE_SUBS_IT] ");
            sql.append("       ,[VLR_ICMS_SUBS_IT] ");
            sql.append("       ,[QT_EST_ANT] ");
            sql.append("       ,[CD_NT_OP] ");
            sql.append("       ,[VLR_BASE_ICMS_IT] ");
            sql.append("       ,[VLR_PROD_PED_IT] ");
            sql.append("       ,[VLR_TOT_IT] ");
            sql.append("       ,[VLR_SUFRAMA_IT] ");
            sql.append("       ,[VLR_ISENTO_IT] ");
            sql.append("       ,[VLR_OUTROS_IT] ");
            sql.append("       ,[PERC_DESC_IT] ");
            sql.append("       ,[VLR_DESC_IT] ");
            sql.append("       ,[PERC_DESC_CTR] ");
            sql.append("       ,[PERC_COMI] ");
            sql.append("       ,[PERC_COMI_CTR] ");
            sql.append("       ,[CD_IT] ");
            sql.append("       ,[PIS_COFINS] ");
            sql.append("       ,[PERC_REDU_BASE_SUBS_IT] ");
            sql.append("       ,[PERC_REDU_BASE_ICMS_IT] ");
            sql.append("       ,[VLR_PROD_FRETE_IT] ");
            sql.append("       ,[LISTA_PROD] ");
            sql.append("       ,[VLR_BASE_PIS_IT] ");
            sql.append("       ,[VLR_PIS_IT] ");
            sql.append("       ,[PERC_ALIQ_PIS_IT] ");
            sql.append("       ,[VLR_BASE_COFINS_IT] ");
            sql.append("       ,[VLR_COFINS_IT] ");
            sql.append("       ,[PERC_ALIQ_COFINS_IT] ");
            sql.append("       ,[VLR_BASE_ICMS_RET_IT] ");
            sql.append("       ,[VLR_ICMS_RET_IT] ");
            sql.append("       ,[VLR_PMC] ");
            sql.append("       ,[VLR_OUTROS_DESPESAS_IT] ");
            sql.append("       ,[CD_SIT_OPERA_SIMPLES_NACIO] ");
            sql.append("       ,[MODALI_BASE_ICMS_SUBST] ");
            sql.append("       ,[MODALI_BASE_ICMS] ");
            sql.append("       ,[VLR_CRED_BASE_SN_IT] ");
            sql.append("       ,[VLR_CRED_ICMS_SN_IT] ");
            sql.append("       ,[CST_COFINS] ");
            sql.append("       ,[CST_PIS] ");
            sql.append("       ,[PIS_COFINS_RECALCULADO] ");
            sql.append("       ,[ALIQ_ICMS_INTERNO] ");
            sql.append("       ,[PERC_IVA] ");
            sql.append("       ,[VLR_CUSTO_MD] ");
            sql.append("       ,[TP_PROD] ");
            sql.append("       ,[TIPO_TRIBUTACAO_PIS_COFINS] ");
            sql.append("       ,[FLAG_EXCECAO_PIS_COFINS] ");
            sql.append("       ,[SIGLA_EXCECAO_PIS_COFINS] ");
            sql.append("       ,[XPED_IT] ");
            sql.append("       ,[CTR_LOTE_PROD] ");
            // ISNULL turns a missing item order number into 0, so the getInt call in doSetItens
            // always receives a defined value for N_ITEM_PED.
            sql.append("       ,ISNULL(N_ITEM_PED, 0) N_ITEM_PED ");
            sql.append("       ,[NR_NCM] ");
            sql.append("       ,[VLR_IPI_IT] ");
            sql.append(
                    "       ,[VLR_CUSTO_GER] ");
            sql.append("       ,[CONTROLE_SNGPC] ");
            sql.append("       ,[VLR_CUSTO_ACERTO] ");
            sql.append("       ,[VLR_ICMS_DESONERADO] ");
            sql.append("       ,[ICMS_DESONERADO_MOTIVO] ");
            sql.append("       ,[PERC_ICMS_DESTINO_DIFAL] ");
            sql.append("       ,[PERC_ICMS_ORIGEM_DIFAL] ");
            sql.append("       ,[GERAR_DIFAL] ");
            sql.append("       ,[PESO_PROD_VD] ");
            sql.append("       ,[PESO_PROD_VD_LIQ] ");
            sql.append("       ,[VLR_BASE_ICMS_OP] ");
            sql.append("       ,[VLR_ICMS_OP] ");
            sql.append("       ,[PERC_ICMS_OP] ");
            sql.append("       ,[PERC_DIFERIMENTO] ");
            sql.append("       ,[VLR_ICMS_DIFERIMENTO] ");
            sql.append("       ,[TIPO_OPERACAO] ");
            sql.append("       ,[ALIQ_ICMS_ENTRADA] ");
            sql.append("       ,[IT_VLR_BASE_FECOP_ST] ");
            sql.append("       ,[IT_VLR_FECOP_ST] ");
            sql.append("       ,[IT_PERC_FECOP_ST] ");
            sql.append("       ,[IT_PERC_FECOP] ");
            sql.append("       ,[IT_VLR_BASE_FECOP] ");
            sql.append("       ,[IT_VLR_FECOP] ");
            sql.append("       ,[IT_VLR_BASE_FECOP_RET] ");
            sql.append("       ,[IT_VLR_FECOP_RET] ");
            sql.append("       ,[IT_PERC_FECOP_RET] ");
            sql.append("       ,[IT_PERC_ICMS_RET] ");
            sql.append("       ,[IT_VLR_CUSTO_PROD_ORIG] ");
            sql.append("       ,[CD_BENEF] ");
            sql.append("       ,[CD_BENEF_RED] ");
            sql.append("       ,[FLAG_VLR_ICMS_DESONERADO_DESCONTO] ");
            sql.append("       ,[IT_CD_TRIB_ENTRADA] ");
            sql.append(
                    "       ,[OBSERVACOES_FISCAIS_CONTRIBUINTE] ");
            sql.append("       ,[OBS_FISCO] ");
            sql.append("       ,[DEST_CPF_CNPJ_ENTREGA] ");
            sql.append("       ,[VLR_ICMS_SUBSTITUTO] ");
            sql.append(
                    "       ,[VLR_ICMS_SUBSTITUTO_CAB] ");
            sql.append("       ,[IT_FLAG_VLR_ICMS_DESONERADO_DESCONTO] ");
            // The view returns one row per item, and each row repeats the header columns;
            // setNotaFiscalByPrefatura reads the header from the first row only and the item
            // columns from every row.
            sql.append("FROM   [DBO].[V_EST_PED_VD_FATURAMENTO_AUTOMATICO]");
            sql.append("WHERE  [CD_EMP] = ? AND ");
            sql.append("       [CD_FILIAL] = ? AND ");
            // Ordering by CD_IT fixes the item order, and that order becomes the 1-based sequence
            // number given to each item in setNotaFiscalByPrefatura.
            sql.append("       [CD_PED] = ? ORDER BY CD_IT ASC");

            pstmt = connection.prepareStatement(sql.toString());
            // The three parameters are bound in the same order as the placeholders: company,
            // branch, then order code from the stub's NotaSaida.
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            rs = pstmt.executeQuery();

            // The key for error registration is the stub's hash, not one taken from the new
            // NotaFiscal, so errors stay tied to the object the caller holds.
            return setNotaFiscalByPrefatura(rs, nf.getHashErro());

        } catch (SQLException ex) {
            // The error message includes the branch and order code, and the catch block reads them
            // from the stub, which is still available there.
            throw new RetornoException(String.format("Erro ao buscar pré-fatura na Filial[%s] Pré-fatura [%s]", nf.getCdFilial(), nf.getNotaSaida().getCdPed()), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Builds the NotaFiscal from an unread result set, so it consumes the first row itself. It
     * returns null when there are no rows. Otherwise it fills the header from the first row, loads
     * every row as an item, and then calls the helpers for prescriptions, return links, reference
     * keys and payments. A ParseException from any date column is rethrown as RetornoException,
     * while an SQLException propagates to the caller.
     */
    private NotaFiscal setNotaFiscalByPrefatura(ResultSet rs, int keyHashCode) throws SQLException, RetornoException {
        NotaFiscal nf = null;
        // Records whether the header carries a gross weight. It must be set before the item loop,
        // because doSetItens uses it to decide whether to add up per-item weights.
        boolean isTemPesoCabecalho = false;
        try {
            UtilDao ud = new UtilDao(conexao);
            NotaFiscalItem nfi;
            Observacoes observacoes;
            PagamentoCreditoNotaFiscal fiscal;

            // This single next() both detects an empty result and moves to the first row, which
            // the do-while loop below then processes as the first item.
            if (rs.next()) {
                nf = new NotaFiscal();
                // The invoice is always flagged to validate its values against the taxes, whatever
                // the view contains.
                nf.setValidaValoresPeloImposto(true);
                Collection<NotaFiscalItem> items = new ArrayList<>();
                observacoes = new Observacoes();

                fiscal = new PagamentoCreditoNotaFiscal();
                // DT_EMI_NF is parsed with Utils.df_YYYYMMDD, and the same parsed date serves as
                // both the credit-note emission date and the stock entry date of the invoice. A
                // string in any other format raises ParseException, which ends the whole load.
                fiscal.setDtEmiNf(Utils.df_YYYYMMDD.parse(rs.getString("DT_EMI_NF")));
                fiscal.setCdBc(rs.getInt("CD_BC"));
                nf.setDtEntradaEst(Utils.df_YYYYMMDD.parse(rs.getString("DT_EMI_NF")));

                NotaSaida notaSaida = new NotaSaida();
                notaSaida.setCdPed(rs.getInt("CD_PED"));
                notaSaida.setCdVend(rs.getInt("CD_VEND"));
                notaSaida.setCdConvPgto(rs.getInt("CD_COND_PGTO"));

                // The NotaFiscalPedido is built from the order code that was just read into
                // notaSaida, so that line must come before this one.
                NotaFiscalPedido nfp = new NotaFiscalPedido(notaSaida.getCdPed());
                nf.setPedido(nfp);

                // The reference key taken from the header row prefers the authorizer number. The
                // ECF branch is only checked when that number is empty, so each row adds at most
                // one reference. Example: NR_AUTORIZADOR empty and NR_ECF 3 gives one reference
                // with ECF 3 plus its CD_CX and MODELO.
                if (!rs.getString("NR_AUTORIZADOR").isEmpty()) {
                    DevolucaoNfeChaveReferencia dncr = new DevolucaoNfeChaveReferencia(rs.getInt("CD_EMP"), rs.getInt("CD_FILIAL"));
                    dncr.setNrAutorizador(rs.getString("NR_AUTORIZADOR"));
                    nf.getDevolucaoNfeChaveReferencias().add(dncr);
                } else if (rs.getInt("NR_ECF") > 0) {
                    DevolucaoNfeChaveReferencia dncr = new DevolucaoNfeChaveReferencia(rs.getInt("CD_EMP"), rs.getInt("CD_FILIAL"));
                    dncr.setNrEcf(rs.getInt("NR_ECF"));
                    dncr.setCdCx(rs.getInt("CD_CX"));
                    dncr.setModelo(rs.getString("MODELO"));
                    nf.getDevolucaoNfeChaveReferencias().add(dncr);
                }

                nf.setCdEmp(rs.getInt("CD_EMP"));
                nf.setCdFilial(rs.getInt("CD_FILIAL"));
                nf.setEmitente(new Pessoa(rs.getInt("CD_FILIAL")));
                nf.setDestinatario(new Pessoa(rs.getInt("CD_CLI")));
                // The recipient's address is copied only when END_DESTINATARIO is not blank after
                // trimming; otherwise the recipient Pessoa holds only the client code from CD_CLI.
                // Each copied field is trimmed.
                if (!rs.getString("END_DESTINATARIO").trim().isEmpty()) {
                    nf.getDestinatario().setEndereco(rs.getString("END_DESTINATARIO").trim());
                    nf.getDestinatario().setBairro(rs.getString("BAIRRO_DESTINATARIO").trim());
                    nf.getDestinatario().setNumero(rs.getString("NR_END_DESTINATARIO").trim());
                    nf.getDestinatario().setComplemento(rs.getString("PONTO_REF_DESTINATARIO").trim());
                    nf.getDestinatario().setCidade(rs.getString("CIDADE_DESTINATARIO").trim());
                    nf.getDestinatario().setUf(rs.getString("UF_DESTINATARIO").trim());
                    nf.getDestinatario().setCep(rs.getString("CEP_DESTINATARIO").trim());
                    nf.getDestinatario().setCodigoCidade(rs.getInt("CD_CID_DESTINATARIO"));
                }

                nf.setNotaSaida(notaSaida);
                nf.setCreditoNotaFiscal(fiscal);
                nf.setCdNfSerie(rs.getInt("CD_NF_SERIE"));
                nf.setMovimentoOperacao(new MovimentoOperacao(rs.getInt("CD_NT_MOV")));
                nf.setDtCad(Utils.df_YYYYMMDD.parse(rs.getString("DT_CAD")));
                nf.setCdUsu(rs.getInt("CD_USU"));
                nf.setHrEmiNf(rs.getString("HR_EMI_NF"));
                nf.setCdPedWms(rs.getString("CD_PED_WMS"));
                nf.setCdRessup(rs.getInt("CD_RESSUP"));
                nf.setCtrLoteFilial(rs.getBoolean("CTR_LOTE_FILIAL"));
                nf.setFlagNfProdTotalBruto(rs.getInt("FLAG_NF_PROD_TOTAL_BRUTO"));
                // The application name is the fixed text "Automatico". The version and server IP
                // come from UtilVersion instead of from the view.
                nf.setAplicativo("Automatico");
                nf.setVersaoAplicativo(UtilVersion.getVersao());
                nf.setIpServidor(UtilVersion.getIPServidor());
                // The flag columns are read as integers, and only the value 1 counts as true, so
                // any other value, 0 included, means false.
                nf.setNaoRecalcularImposto(rs.getInt("FLAG_NAO_CALCULAR_IMPOSTO") == 1);
                nf.setVlrRessarcimentoBaseSubst(rs.getBigDecimal("VLR_RESSARCIMENTO_BASE_SUBST"));
                nf.setVlrRessarcimentoIcmsSubst(rs.getBigDecimal("VLR_RESSARCIMENTO_ICMS_SUBST"));
                nf.setVlrAdjBaseIcms(rs.getBigDecimal("VLR_ADJ_BASE_ICMS"));
                nf.setVlrAdjIcms(rs.getBigDecimal("VLR_ADJ_ICMS"));
                nf.setFlagFreteBaseIcms(rs.getInt("FLAG_FRETE_BASE_ICMS") == 1);
                nf.setVlrFecop(rs.getBigDecimal("VLR_FECOP"));
                nf.setVlrFecopSt(rs.getBigDecimal("VLR_FECOP_ST"));
                nf.setVlrFecopStRet(rs.getBigDecimal("VLR_FECOP_RET"));
                nf.setFlagNaoAbaterIcmsDesonerado(rs.getInt("FLAG_NAO_ABATER_ICMS_DESONERADO"));
                nf.setVlrSubsidioMarketplace(rs.getBigDecimal("VLR_SUBSIDIO_MARKETPLACE"));
                nf.setAplicarDescontoIcmsDesoneradoTotalNf(rs.getBoolean("FLAG_VLR_ICMS_DESONERADO_DESCONTO"));
                nf.setNrPedForn(rs.getString("XPED_NOTA_FISCAL"));
                // The link type depends on CD_NF_ENT. When it is positive, the link is
                // EST_NF_ENT_NF_SAI carrying that code; otherwise it is EST_NF_SAI_NF_ENT carrying
                // CD_NF_SAI, which may itself be 0. Example: CD_NF_ENT 0 and CD_NF_SAI 88 selects
                // the second constant with value 88.
                if (rs.getInt("CD_NF_ENT") > 0) {
                    ECdNfToVinculo vinculo = ECdNfToVinculo.EST_NF_ENT_NF_SAI;
                    vinculo.setValue(rs.getInt("CD_NF_ENT"));
                    nf.setCdNfToVinculo(vinculo);
                } else {
                    ECdNfToVinculo vinculo = ECdNfToVinculo.EST_NF_SAI_NF_ENT;
                    vinculo.setValue(rs.getInt("CD_NF_SAI"));
                    nf.setCdNfToVinculo(vinculo);
                }
                nf.setVlrIpi(rs.getBigDecimal("VLR_IPI_CAB"));
                nf.setVlrFrete(rs.getBigDecimal("VLR_FRETE_CAB"));
                // The refund type and control code are stored here, before the observations are
                // filled, because the OBS2 branch below reads them back from nf.
                nf.setTpRessarcAdjudicacao(rs.getInt("TIPO_RESSARC_ADJUDICACAO"));
                nf.setCdCtrRessarcAdjudicacao(rs.getInt("CD_CTR_RESSARC_ADJUDICACAO"));
                nf.setCpfCnpjEntrega(rs.getString("DEST_CPF_CNPJ_ENTREGA"));
                // The empty item collection and the Observacoes object are attached now and filled
                // afterwards; the loop and the OBS setters change the same instances that nf
                // already holds.
                nf.setNotaFiscalItens(items);
                nf.setObservacoes(observacoes);
                nf.setVlrIcmsSubstitutoCab(rs.getBigDecimal("VLR_ICMS_SUBSTITUTO_CAB"));

                observacoes.setObs1(rs.getString("OBS1"));
                // When the refund type is non-zero, OBS2 gets a space and the text from
                // buscaNfDevRessarcAdjudicacao appended. Example: OBS2 "DEV" with linked NF 123,
                // series "1" gives "DEV NR.: 123 SERIE: 1". If no linked note is found, only "DEV
                // " with a trailing space remains.
                if (nf.getTpRessarcAdjudicacao() == 0) {
                    observacoes.setObs2(rs.getString("OBS2"));
                } else {
                    observacoes.setObs2(rs.getString("OBS2") + " " + this.buscaNfDevRessarcAdjudicacao(nf));
                }
                observacoes.setObs5(rs.getString("OBS5"));
                observacoes.setObs3(rs.getString("OBS3"));
                observacoes.setObs4(rs.getString("OBS4"));
                observacoes.setObs9(rs.getString("OBS9"));
                observacoes.setObs7(rs.getString("OBS7"));
                // Called after OBS1 to OBS9 are set. It receives the same Observacoes instance
                // that nf holds, so anything it writes ends up on the invoice.
                ud.getMessageSerieFilial(nf.getCdFilial(), nf.getCdNfSerie(), nf.getObservacoes());

                Transportadora transportadora = new Transportadora();
                Pessoa pessoaTransp = new Pessoa(rs.getInt("CD_TRANSP"));
                transportadora.setTransportadora(pessoaTransp);
                transportadora.setTpFrete(rs.getInt("TP_FRETE"));
                nf.setTransportadora(transportadora);

                // The carrier lookup may fail; that failure is logged at INFO and ignored, so an
                // order whose carrier is not registered still loads.
                try {
                    ud.setDestinatarioRemetenteFornecedor(pessoaTransp);
                } catch (RetornoException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.INFO, "Transportadora nao cadastrada", ex);
                }
                // These setters run after the lookup, so the carrier name, CNPJ, address, city,
                // UF, state registration and email from the view replace whatever the lookup put
                // in those fields.
                pessoaTransp.setRazaoSocial(rs.getString("DS_TRANSP"));
                pessoaTransp.setCnpj(rs.getString("CGC_CPF_TRANSP"));
                pessoaTransp.setEndereco(rs.getString("ENDE_TRANSP"));
                pessoaTransp.setCidade(rs.getString("DS_CID_TRANSF"));
                pessoaTransp.setUf(rs.getString("UF_TRANSP"));
                pessoaTransp.setInscEstadual(rs.getString("INSC_EST_TRANSP"));
                pessoaTransp.setEmail(rs.getString("EMAIL_TRANSP"));

                // Species and brand of volumes are fixed texts and do not depend on the order; the
                // volume count, plate and plate UF come from the view.
                transportadora.setEspcieVol("VOLUMES");
                transportadora.setMcVol("DIVERSAS");
                transportadora.setQtVol(rs.getBigDecimal("QT_VOL"));
                transportadora.setTpFrete(rs.getInt("TP_FRETE"));
                transportadora.setPlacaVeic(rs.getString("PLACA_VEIC"));
                transportadora.setPlacaUf(rs.getString("PLACA_UF"));

                // Only a header PESO_VOL greater than zero counts as a header weight. In that case
                // gross and net weight come from the header and the per-item sum is skipped. A
                // zero value leaves the weights to be added up from the items.
                if (rs.getBigDecimal("PESO_VOL").compareTo(BigDecimal.ZERO) > 0) {
                    isTemPesoCabecalho = true;
                    transportadora.setPesoBrt(rs.getBigDecimal("PESO_VOL"));
                    transportadora.setPesoLiq(rs.getBigDecimal("PESO_LIQ_VOL"));
                }

                // The resupply note is written into OBS6 only when CD_RESSUP is positive. Example:
                // resupply 45 with WMS order "W9" gives "  -  RESSUPRIMENTO:  NR.:  45     WMS:
                // W9".
                if (nf.getCdRessup() > 0) {
                    observacoes.setObs6(String.format("  -  RESSUPRIMENTO:  NR.:  %s     WMS: %s",
                            nf.getCdRessup(), nf.getCdPedWms()));
                }

                // A do-while is used because the first row was already consumed by the rs.next()
                // above; a plain while would skip the first item.
                do {
                    nfi = doSetItens(rs, isTemPesoCabecalho, transportadora);

                    // Item repetido na view: registra o erro, mas o item ainda entra na lista
                    if (items.contains(nfi)) {
                        RegistryErro.setErrorForChave(keyHashCode,
                                new Erro(ECatalogoError.PRODUTO_ITEM_DUPLICADO,
                                        String.format("Produto [%s] duplicado provável motivo é configuração de tributação", nfi)));
                    }

                    // The sequence is the collection size before the add plus one, so items are
                    // numbered 1, 2, 3 in view order. A duplicate item still takes the next
                    // number; for example, a repeated third row becomes item 3.
                    nfi.setSeqItem(items.size() + 1);
                    items.add(nfi);
                } while (rs.next());
                // These calls come after the loop because setReceitas matches rows against the
                // loaded items. They add return links and reference keys, and payments are loaded
                // last. An exception in any of them aborts the whole load.
                this.setReceitas(nf);
                this.setVinculoDevolucao(nf);
                this.setVinculoChaveReferencia(nf);
                doSetPagamentos(nf);
            }

            // nf is still null here when the view returned no rows, and that null reaches the
            // caller of getNotaFiscalByPreFatura.
            return nf;

        } catch (ParseException ex) {
            throw new RetornoException("Erro na conversão de datas", ex);
        }
    }

    /**
     * Each payment query appends PagamentoTelevendas entries to the same list on nf, so the final
     * list is ordered by these calls: money first, then card, NCC, cheque, duplicata, crediário,
     * convênio, vale compra, PBM and Pix. The first exception stops the calls that follow it.
     */
    private void doSetPagamentos(NotaFiscal nf) throws RetornoException {
        setDadosPagamentoDinheiro(nf);
        setDadosPagamentoCartao(nf);
        setDadosPagamentoNcc(nf);
        setDadosPagamentoCheque(nf);
        setDadosPagamentoDuplicata(nf);
        setDadosPagamentoCrediario(nf);
        setDadosPagamentoConvenio(nf);
        setDadosPagamentoValeCompra(nf);
        setDadosPagamentoPBM(nf);
        setDadosPagamentoPix(nf);
    }

    /**
     * Maps the current row to one item, including its tax data, without moving the cursor. As a
     * side effect, it adds the item's weight to the shared Transportadora when the header had no
     * weight.
     */
    private NotaFiscalItem doSetItens(ResultSet rs, boolean isTemPesoCabecalho, Transportadora transportadora) throws SQLException {
        NotaFiscalItem nfi = new NotaFiscalItem();

        ProdutoComplFilial complFilial = new ProdutoComplFilial();
        // The average branch cost goes into a new ProdutoComplFilial for each item, which is
        // attached to that item below.
        complFilial.setVlrCustoMedioFilial(rs.getBigDecimal("VLR_CUSTO_MD"));

        nfi.setCdEmp(rs.getInt("CD_EMP"));
        nfi.setCdFilial(rs.getInt("CD_FILIAL"));
        nfi.setCdProd(rs.getInt("CD_PROD"));
        nfi.setDsProd(rs.getString("DS_PROD"));
        nfi.setVlrIt(rs.getBigDecimal("VLR_IT"));
        nfi.setQtIt(rs.getBigDecimal("QT_IT"));
        nfi.setTributacao(new Tributacao(rs.getInt("CD_TRIB")));
        nfi.setProdutoCompl(complFilial);
        nfi.setQtEstAnt(rs.getInt("QT_EST_ANT"));
        // QT_EST_ANT is read twice: as an int for the earlier-stock quantity and as a BigDecimal
        // for the stock quantity.
        nfi.setQtEst(rs.getBigDecimal("QT_EST_ANT"));
        nfi.setVlrTotalProd(rs.getBigDecimal("VLR_TOT_IT"));
        nfi.setUn(rs.getString("DS_UN"));
        nfi.setPisCofins(rs.getInt("PIS_COFINS"));
        nfi.setListaProd(rs.getInt("LISTA_PROD"));
        nfi.setTpProd(rs.getInt("TP_PROD"));
        nfi.setTpUnid(rs.getInt("TP_UN"));
        nfi.setTipoTributacaoPisCofins(rs.getInt("TIPO_TRIBUTACAO_PIS_COFINS"));
        nfi.setCtrLoteProd(rs.getBoolean("CTR_LOTE_PROD"));
        nfi.setVlrProdPed(rs.getBigDecimal("VLR_PROD_PED_IT"));

        nfi.setVlrCustoGer(rs.getBigDecimal("VLR_CUSTO_GER"));
        nfi.setVlrIpi(rs.getBigDecimal("VLR_IPI_IT"));
        nfi.setPercIpi(rs.getBigDecimal("PERC_IPI"));
        nfi.setPercDesc(rs.getBigDecimal("PERC_DESC_IT"));
        nfi.setVlrDesc(rs.getBigDecimal("VLR_DESC_IT"));
        nfi.setVlrPrcCusto(rs.getBigDecimal("VLR_CUSTO"));
        nfi.setModaliBaseIcms(rs.getInt("MODALI_BASE_ICMS"));
        nfi.setModaliBaseIcmsSubst(rs.getInt("MODALI_BASE_ICMS_SUBST"));
        nfi.setControleSngpc(rs.getInt("CONTROLE_SNGPC") == 1);
        nfi.setNcm(rs.getString("NR_NCM"));
        nfi.setVlrCustoAcerto(rs.getBigDecimal("VLR_CUSTO_ACERTO"));
        nfi.setVlrIcmsDesonerado(rs.getBigDecimal("VLR_ICMS_DESONERADO"));
        nfi.setIcmsDesoneradoMotivo(rs.getInt("ICMS_DESONERADO_MOTIVO"));
        // VLR_PROD_FRETE_IT feeds both freight setters, so the item freight and the product
        // freight hold the same value.
        nfi.setVlrFreteIt(rs.getBigDecimal("VLR_PROD_FRETE_IT"));
        nfi.setVlrProdFrete(rs.getBigDecimal("VLR_PROD_FRETE_IT"));
        nfi.setVlrOutrasDespesas(rs.getBigDecimal("VLR_OUTROS_DESPESAS_IT"));
        nfi.setVlrBaseIcmsOP(rs.getBigDecimal("VLR_BASE_ICMS_OP"));
        nfi.setVlrIcmsOP(rs.getBigDecimal("VLR_ICMS_OP"));
        nfi.setPercIcmsOP(rs.getBigDecimal("PERC_ICMS_OP"));
        nfi.setPercDiferimento(rs.getBigDecimal("PERC_DIFERIMENTO"));
        nfi.setVlrIcmsDiferimento(rs.getBigDecimal("VLR_ICMS_DIFERIMENTO"));
        nfi.setVlrBaseIcmsRet(rs.getBigDecimal("VLR_BASE_ICMS_RET_IT"));
        nfi.setVlrIcmsRet(rs.getBigDecimal("VLR_ICMS_RET_IT"));
        nfi.setTipoOperacao(rs.getInt("TIPO_OPERACAO"));
        nfi.setAliqIcmsEntrada(rs.getBigDecimal("ALIQ_ICMS_ENTRADA"));
        nfi.setPercIcmsRet(rs.getBigDecimal("IT_PERC_ICMS_RET"));
        nfi.setVlrCustoProdOrig(rs.getBigDecimal("IT_VLR_CUSTO_PROD_ORIG"));
        nfi.setCdBenef(rs.getString("CD_BENEF"));
        nfi.setCdBenefRed(rs.getString("CD_BENEF_RED"));
        nfi.setNumItemPed(rs.getInt("N_ITEM_PED"));
        // The entry date is not read from the view; it comes from the base class's getDateDB and
        // is fetched once for each item.
        nfi.setDtEnt(super.getDateDB());
        nfi.setCdTribEntrada(rs.getInt("IT_CD_TRIB_ENTRADA"));
        nfi.setObsContribuinte(rs.getString("OBSERVACOES_FISCAIS_CONTRIBUINTE"));
        nfi.setObsFisco(rs.getString("OBS_FISCO"));
        // ALIQ_ICMS_INTERNO is used twice: as the item's internal rate here, and as the
        // substitution rate on the Imposto below.
        nfi.setAliqIcmsInterno(rs.getBigDecimal("ALIQ_ICMS_INTERNO"));
        nfi.setVlrIcmsSubstituto(rs.getBigDecimal("VLR_ICMS_SUBSTITUTO"));
        nfi.setFlagVlrIcmsDesoneradoDesconto(rs.getInt("IT_FLAG_VLR_ICMS_DESONERADO_DESCONTO"));

        // Sem peso informado no cabeçalho, acumula o peso de cada item
        if (!isTemPesoCabecalho) {
            // Without a header weight, each item adds its unit weight times its quantity to the
            // carrier totals. Example: 3 units at 0.5 and 2 units at 1.2 add 1.5 + 2.4 = 3.9 gross
            // on top of the starting value. The item quantity must already be set at this point,
            // which the setQtIt line above guarantees.
            transportadora.setPesoBrt(transportadora.getPesoBrt().add(rs.getBigDecimal("PESO_PROD_VD").multiply(nfi.getQtIt())));
            transportadora.setPesoLiq(transportadora.getPesoLiq().add(rs.getBigDecimal("PESO_PROD_VD_LIQ").multiply(nfi.getQtIt())));
        }

        // The Imposto is attached to the item before it is filled, so the item sees every value
        // set below; its IPI value is copied from the item rather than read from the row again.
        Imposto imposto = new Imposto();
        nfi.setImposto(imposto);
        imposto.setVlrIpi(nfi.getVlrIpi());
        imposto.setAliqIcms(rs.getBigDecimal("ALIQ_ICMS_IT"));
        imposto.setVlrIcms(rs.getBigDecimal("VLR_ICMS_IT"));
        imposto.setPercIva(rs.getBigDecimal("PERC_IVA"));
        imposto.setVlrIsentas(rs.getBigDecimal("VLR_ISENTO_IT"));
        imposto.setVlrBaseIcmsSubs(rs.getBigDecimal("VLR_BASE_SUBS_IT"));
        imposto.setVlrIcmsSubs(rs.getBigDecimal("VLR_ICMS_SUBS_IT"));
        imposto.setPercRed(rs.getBigDecimal("PERC_REDU_BASE_ICMS_IT"));
        imposto.setPercRedSubs(rs.getBigDecimal("PERC_REDU_BASE_SUBS_IT"));
        imposto.setVlrBaseIcmsRetido(rs.getBigDecimal("VLR_BASE_ICMS_RET_IT"));
        // The ICMS substitution rate is taken from the internal ICMS rate column, not from a
        // separate substitution column.
        imposto.setPercIcmsSubs(rs.getBigDecimal("ALIQ_ICMS_INTERNO"));
        imposto.setVlrBaseIcms(rs.getBigDecimal("VLR_BASE_ICMS_IT"));
        imposto.setVlrIcmsRetido(rs.getBigDecimal("VLR_ICMS_RET_IT"));
        imposto.setPercIcmsDestinoDifal(rs.getBigDecimal("PERC_ICMS_DESTINO_DIFAL"));
        imposto.setPercIcmsOrigemDifal(rs.getBigDecimal("PERC_ICMS_ORIGEM_DIFAL"));
        imposto.setGerarDifal(rs.getInt("GERAR_DIFAL") == 1);
        imposto.setPercIcmsRet(rs.getBigDecimal("IT_PERC_ICMS_RET"));
        imposto.setPercFecop(rs.getBigDecimal("IT_PERC_FECOP"));
        imposto.setVlrBaseFecop(rs.getBigDecimal("IT_VLR_BASE_FECOP"));
        imposto.setVlrFecop(rs.getBigDecimal("IT_VLR_FECOP"));
        imposto.setPercFecopRet(rs.getBigDecimal("IT_PERC_FECOP_RET"));
        imposto.setVlrBaseFecopRet(rs.getBigDecimal("IT_VLR_BASE_FECOP_RET"));
        imposto.setVlrFecopRet(rs.getBigDecimal("IT_VLR_FECOP_RET"));
        imposto.setPercFecopSt(rs.getBigDecimal("IT_PERC_FECOP_ST"));
        imposto.setVlrBaseFecopSt(rs.getBigDecimal("IT_VLR_BASE_FECOP_ST"));
        imposto.setVlrFecopSt(rs.getBigDecimal("IT_VLR_FECOP_ST"));

        // Para CST 60 os valores de FECOP ST são zerados
        if (imposto.getCst() != null && imposto.getCst().contains("60")) {
            imposto.setPercFecopSt(BigDecimal.ZERO);
            imposto.setVlrBaseFecopSt(BigDecimal.ZERO);
            imposto.setVlrFecopSt(BigDecimal.ZERO);
        }

        return nfi;
    }

    /**
     * Sets STS_PED to 1 in EST_PED_VD for the order key carried by the NotaFiscal. The updated row
     * count is not checked, so a key that matches no order raises no error.
     */
    public void updateStatusPedido(NotaFiscal f) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            // Company, branch and order code are bound as parameters, the same key used by the
            // load queries, so the update hits the same order that was loaded.
            sql.append("UPDATE EST_PED_VD SET STS_PED = 1 WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, f.getCdEmp());
            pstmt.setInt(2, f.getCdFilial());
            pstmt.setInt(3, f.getNotaSaida().getCdPed());
            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Erro ao alterar status de pré-fatura para faturado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns the CD_NF of an existing output note for the order, or 0. The value 0 means either
     * that no note was found or that no query was run, because the operation's TpMovOpTransa is 0.
     * getMovimentoOperacao() must be non-null.
     */
    public int existeNotaFiscal(NotaFiscal f) throws RetornoException {
        // The lookup runs only when the movement operation's TpMovOpTransa is non-zero; otherwise
        // the method returns 0 at once without touching the database.
        if (f.getMovimentoOperacao().getTpMovOpTransa() != 0) {
            PreparedStatement pstmt = null;
            ResultSet resultSet = null;
            try {
                Connection connection = super.conexao.getConexaoPrincipal();
                StringBuilder sql = new StringBuilder();

                sql.append("SELECT CD_NF FROM EST_NF_SAI  WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_PED = ? ");

                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, f.getCdEmp());
                pstmt.setInt(2, f.getCdFilial());
                pstmt.setInt(3, f.getNotaSaida().getCdPed());

                resultSet = pstmt.executeQuery();

                // No matching row means no note exists yet, and the method reports that as 0.
                if (resultSet.next() == false) {
                    return 0;
                }

                // When several notes share the order key, only the CD_NF of the first returned row
                // is reported, since the query has no ORDER BY.
                return resultSet.getInt("CD_NF");

            } catch (SQLException ex) {
                throw new RetornoException(String.format("Erro ao validar existência de nota fiscal para pré-fartura [%s] filial [%s]", f.getNotaSaida().getCdPed(), f.getCdFilial()), ex);
            } finally {
                super.fecharCursores(resultSet, pstmt);
            }
        }
        return 0;

    }

    /**
     * Attaches prescriptions from EST_PED_VD_IT_RECEITA to the loaded items that match by product.
     * Prescription rows with no matching item are dropped silently.
     */
    private void setReceitas(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            // The cast to List depends on the collection having been built as an ArrayList in
            // setNotaFiscalByPrefatura; indexOf and get below need list access.
            List<NotaFiscalItem> notaFiscalItens = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * ");
            sql.append("FROM   EST_PED_VD_IT_RECEITA ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PED = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                Receita r = new Receita();
                r.setNumeroReceita(resultSet.getLong("NR_RECEITA"));
                r.setDataReceita(resultSet.getDate("DT_RECEITA"));
                r.setMedicoReceita(new Medico(resultSet.getInt("CD_MEDICO_REC")));

                // A probe item built only from CD_PROD is looked up through NotaFiscalItem
                // equality. indexOf returns the first equal item, so when a product appears twice,
                // only its first item gets the prescription. A later prescription row for the same
                // product replaces the earlier one.
                NotaFiscalItem i = new NotaFiscalItem(resultSet.getInt("CD_PROD"));
                if (notaFiscalItens.contains(i)) {
                    notaFiscalItens.get(notaFiscalItens.indexOf(i)).setReceita(r);
                }
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar as receita vinculadas para pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Adds one ItemVinculoNota for each row of EST_NF_ENT_EST_PED_VD_EST_PROD for the order. It
     * takes company, branch and order from nf, and the entry note, product and quantity from the
     * row.
     */
    private void setVinculoDevolucao(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * ");
            sql.append("FROM   EST_NF_ENT_EST_PED_VD_EST_PROD ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PED = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                ItemVinculoNota ivn = new ItemVinculoNota();
                ivn.setCdEmp(nf.getCdEmp());
                ivn.setCdFilial(nf.getCdFilial());
                ivn.setCdPed(nf.getNotaSaida().getCdPed());
                // The row's CD_NF column is stored as the entry note code of the link.
                ivn.setCdNfEnt(resultSet.getInt("CD_NF"));
                ivn.setCdProd(resultSet.getInt("CD_PROD"));
                ivn.setQtIt(resultSet.getBigDecimal("QT_IT"));
                nf.getItemVinculoNota().add(ivn);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar vinculo de item(ns) da(s) nota(s) de entrada vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Adds reference keys from EST_PED_VD_DEVOLUCAO_NFE_CHAVE_REFERENCIA to those already taken
     * from the view's header row. A key is skipped when the list already contains an equal
     * DevolucaoNfeChaveReferencia.
     */
    private void setVinculoChaveReferencia(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * ");
            sql.append("FROM   EST_PED_VD_DEVOLUCAO_NFE_CHAVE_REFERENCIA ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_PED = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());

            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                DevolucaoNfeChaveReferencia dncr = new DevolucaoNfeChaveReferencia(resultSet.getInt("CD_EMP"), resultSet.getInt("CD_FILIAL"));
                // The same rule as for the header row applies: the authorizer number wins, and the
                // ECF data is used only when that number is empty and NR_ECF is positive. Rows
                // that meet neither condition add nothing.
                if (!resultSet.getString("NR_AUTORIZADOR").isEmpty()) {
                    dncr.setNrAutorizador(resultSet.getString("NR_AUTORIZADOR"));
                    if (!nf.getDevolucaoNfeChaveReferencias().contains(dncr)) {
                        nf.getDevolucaoNfeChaveReferencias().add(dncr);
                    }
                } else if (resultSet.getInt("NR_ECF") > 0) {
                    dncr.setNrEcf(resultSet.getInt("NR_ECF"));
                    dncr.setCdCx(resultSet.getInt("CD_CX"));
                    dncr.setModelo(resultSet.getString("MODELO"));
                    if (!nf.getDevolucaoNfeChaveReferencias().contains(dncr)) {
                        nf.getDevolucaoNfeChaveReferencias().add(dncr);
                    }
                }
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar vinculo de chave de referência(s) da(s) nota(s) de entrada vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads card payments. The join keeps only payment rows that have a matching row in
     * EST_PED_VD_PAG_CARTAO, and each matching row becomes one PagamentoTelevendas holding one
     * PagamentoCartao.
     */
    private void setDadosPagamentoCartao(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            PagamentoTelevendas pt;
            PagamentoCartao cartao;

            StringBuilder sql = new StringBuilder();

            sql.append(" SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA, ");
            sql.append("        B.CD_TIPO_CARTAO, B.NR_CARTAO, B.CD_SEGURANCA, B.VALIDADE, B.NR_AUTORIZACAO, B.PARCELA, B.TRN_POS, B.NSU, B.BANDEIRA ");
            sql.append("   FROM EST_PED_VD_PAG A INNER JOIN  ");
            // The inner join links the payment and card tables through CD_CTR = PAG_CD_CTR, so
            // payments without card detail are not returned here.
            sql.append("        EST_PED_VD_PAG_CARTAO B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append("  WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                cartao = new PagamentoCartao();
                cartao.setCdTipoCartao(resultSet.getInt("CD_TIPO_CARTAO"));
                cartao.setNrCartao(resultSet.getString("NR_CARTAO"));
                cartao.setCdSeguranca(resultSet.getString("CD_SEGURANCA"));
                cartao.setValidade(resultSet.getString("VALIDADE"));
                cartao.setNrAutorizacao(resultSet.getString("NR_AUTORIZACAO"));
                cartao.setQtdeParc(resultSet.getInt("PARCELA"));
                cartao.setTrnPos(resultSet.getInt("TRN_POS"));
                cartao.setNsu(resultSet.getString("NSU"));
                cartao.setBandeira(resultSet.getString("BANDEIRA"));

                // The card detail is attached to its own PagamentoTelevendas before that entry is
                // added to the invoice's shared payment list.
                pt.addPagamento(cartao);

                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento em cartão vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads crediário payments by joining the payment, crediário detail and sales model
     * RC_MDL_VENDA on company and model. A crediário row whose model does not exist in
     * RC_MDL_VENDA is dropped by the inner join.
     */
    private void setDadosPagamentoCrediario(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            PagamentoTelevendas pt;
            PagamentoCrediario pagamentoCrediario;

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA, ");
            sql.append("       B.CD_EMP, B.CD_MDL_VD, B.PARCELA,");
            // MES_VENCTO is replaced by the derived value DIA_VENCTO + MES_VENCTO * DIA_VENCTO,
            // and that value becomes the first due value. Example: day 10 and month 2 give 10 + 2
            // * 10 = 30, while DIA_VENCTO 10 is kept as the next due day.
            sql.append("       C.DIA_VENCTO, C.DIA_VENCTO + C.MES_VENCTO * C.DIA_VENCTO AS MES_VENCTO, ");
            sql.append("       C.PERC_JUROS_MULTA, C.PERC_JUROS_ATRASO, C.TP_FECHA, A.CD_TIPO_MOEDA");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_CREDIARIO B ON A.CD_CTR = B.PAG_CD_CTR INNER JOIN");
            sql.append("       RC_MDL_VENDA C ON B.CD_EMP = C.CD_EMP AND B.CD_MDL_VD = C.CD_MDL_VD ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                pagamentoCrediario = new PagamentoCrediario();
                pagamentoCrediario.setCdEmp(resultSet.getInt("CD_EMP"));
                pagamentoCrediario.setQtdeParc(resultSet.getInt("PARCELA"));
                // PERC_JUROS_ATRASO fills the interest rate and PERC_JUROS_MULTA fills the fine
                // rate; the two column names are easy to swap by mistake.
                pagamentoCrediario.setPercJuro(resultSet.getBigDecimal("PERC_JUROS_ATRASO"));
                pagamentoCrediario.setPercMulta(resultSet.getBigDecimal("PERC_JUROS_MULTA"));
                pagamentoCrediario.setPrimeroVenc(resultSet.getInt("MES_VENCTO"));
                pagamentoCrediario.setDiaProximoVenc(resultSet.getInt("DIA_VENCTO"));
                // Immediate closing is true only when TP_FECHA equals 4; any other value leaves it
                // false.
                pagamentoCrediario.setFechamentoImediato(resultSet.getInt("TP_FECHA") == 4);
                pt.addPagamento(pagamentoCrediario);

                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento em CREDIÁRIO vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads convênio payments with the same three-table join as crediário, also recording CD_CONV.
     * Here MES_VENCTO is used exactly as stored, with no derived calculation.
     */
    private void setDadosPagamentoConvenio(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            PagamentoTelevendas pt;
            PagamentoConvenio pagamentoConvenio;

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA, ");
            sql.append("       B.CD_EMP, B.CD_CONV, B.CD_MDL_VD, B.PARCELA,");
            sql.append("       C.MES_VENCTO, C.PERC_JUROS_MULTA, C.PERC_JUROS_ATRASO");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_CONVENIO B ON A.CD_CTR = B.PAG_CD_CTR INNER JOIN");
            sql.append("       RC_MDL_VENDA C ON B.CD_EMP = C.CD_EMP AND B.CD_MDL_VD = C.CD_MDL_VD ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                pagamentoConvenio = new PagamentoConvenio();
                pagamentoConvenio.setCdEmp(resultSet.getInt("CD_EMP"));
                pagamentoConvenio.setQtdeParc(resultSet.getInt("PARCELA"));
                pagamentoConvenio.setCdConv(resultSet.getInt("CD_CONV"));
                pagamentoConvenio.setPercJuro(resultSet.getBigDecimal("PERC_JUROS_ATRASO"));
                pagamentoConvenio.setPercMulta(resultSet.getBigDecimal("PERC_JUROS_MULTA"));
                pagamentoConvenio.setPrimeroVenc(resultSet.getInt("MES_VENCTO"));

                pt.addPagamento(pagamentoConvenio);
                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento em CONVÊNIO vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads NCC payments; the only detail kept on each PagamentoNcc is the CD_CTR_NCC control code
     * from the joined table.
     */
    private void setDadosPagamentoNcc(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            PagamentoTelevendas pt;
            PagamentoNcc pagamentoNcc;

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, B.CD_CTR_NCC, A.CD_TIPO_MOEDA ");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_NCC B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                pagamentoNcc = new PagamentoNcc();
                pagamentoNcc.setCdCtrNcc(resultSet.getInt("CD_CTR_NCC"));
                pt.addPagamento(pagamentoNcc);
                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento em NCC vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads cheque payments from EST_PED_VD_PAG_CHEQUE: CMC7, CPF, cheque and due dates, year, and
     * month/year fields, each cheque as its own PagamentoTelevendas.
     */
    private void setDadosPagamentoCheque(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            PagamentoTelevendas pt;
            PagamentoCheque pagamentoCheque;

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA, ");
            sql.append("       B.DT_CHEQUE, B.CPF, B.CMC7, B.ANO_CHQ, B.DT_VENCTO, B.MES_ANO_CNT_CHQ");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_CHEQUE B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                pagamentoCheque = new PagamentoCheque();
                pagamentoCheque.setCmc7(resultSet.getString("CMC7"));
                pagamentoCheque.setCpf(resultSet.getString("CPF"));
                pagamentoCheque.setDtCheque(resultSet.getDate("DT_CHEQUE"));
                pagamentoCheque.setDtVencto(resultSet.getDate("DT_VENCTO"));
                pagamentoCheque.setAnoChq(resultSet.getString("ANO_CHQ"));
                pagamentoCheque.setMesAnoCntCqh(resultSet.getString("MES_ANO_CNT_CHQ"));
                pt.addPagamento(pagamentoCheque);
                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento em NCC vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads duplicata payments and, for each row, runs a second query that fetches its bank slips.
     * A duplicata with N rows therefore costs 1 + N queries on the same connection.
     */
    private void setDadosPagamentoDuplicata(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            PagamentoTelevendas pt;
            PagamentoDuplicata pagamentoDuplicata;

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, ");
            sql.append("       B.CD_EMP, B.CD_COND_PGTO, B.PARCELA, A.CD_TIPO_MOEDA, B.CD_CTR AS CD_CTR_DUPLICATA, ");
            sql.append("       B.ADQUIRENTE ");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_DUPLICATA B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                pagamentoDuplicata = new PagamentoDuplicata();
                pagamentoDuplicata.setCdEmp(resultSet.getInt("CD_EMP"));
                pagamentoDuplicata.setQtdeParc(resultSet.getInt("PARCELA"));
                pagamentoDuplicata.setCdCondPgto(resultSet.getInt("CD_COND_PGTO"));
                pagamentoDuplicata.setAdquirente(resultSet.getString("ADQUIRENTE"));
                // The bank slips are fetched through the alias CD_CTR_DUPLICATA, which is
                // B.CD_CTR, while the outer result set is still open and positioned on this row.
                pagamentoDuplicata.setBoletos(this.getDadosPagamentoDuplicataDuplicata(resultSet.getInt("CD_CTR_DUPLICATA")));
                pt.addPagamento(pagamentoDuplicata);
                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento em duplicata vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns the bank slips for one duplicata control code. When none exist, it returns an empty
     * collection, never null.
     */
    private Collection<PagamentoDuplicataBoleto> getDadosPagamentoDuplicataDuplicata(int cdCtrDuplicata) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Collection<PagamentoDuplicataBoleto> boletos = new ArrayList<>();

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ADQUIRENTE, NOSSO_NUMERO, NUMERO_DOCUMENTO, CODIGO_BARRAS, DT_CAD, DT_VENCTO ");
            sql.append("  FROM EST_PED_VD_PAG_DUPLICATA_BOLETO ");
            sql.append(" WHERE PAG_DUPLICATA_CD_CTR = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdCtrDuplicata);
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                PagamentoDuplicataBoleto duplicataBoleto = new PagamentoDuplicataBoleto();
                duplicataBoleto.setAdquirente(resultSet.getString("ADQUIRENTE"));
                duplicataBoleto.setNossoNumero(resultSet.getString("NOSSO_NUMERO"));
                duplicataBoleto.setNumeroDocumento(resultSet.getString("NUMERO_DOCUMENTO"));
                duplicataBoleto.setCodigoBarras(resultSet.getString("CODIGO_BARRAS"));
                duplicataBoleto.setDtCad(resultSet.getDate("DT_CAD"));
                duplicataBoleto.setDtVencto(resultSet.getDate("DT_VENCTO"));
                boletos.add(duplicataBoleto);
            }

            return boletos;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao buscar dados de pagamento em Boleto vinculados a Duplicata vinculadas á pré-fartura [%s] filial [%s]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads payments that have no detail table: rows whose CD_TIPO_MOEDA is 0 or null become
     * PagamentoTelevendas entries with no attached detail object.
     */
    private void setDadosPagamentoDinheiro(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            PagamentoTelevendas pt;
            StringBuilder sql = new StringBuilder();

            sql.append(" SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, A.CD_TIPO_MOEDA ");
            sql.append("   FROM EST_PED_VD_PAG A ");
            sql.append("  WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");
            // COALESCE maps a null CD_TIPO_MOEDA to 0, so payment rows with no currency type are
            // picked up here too.
            sql.append("          AND COALESCE(A.CD_TIPO_MOEDA,0) = 0");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));
                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento em cartão vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads vale compra payments; the code CD_VALE_COMPRA is read as text and TP_ORIGEM as an
     * integer.
     */
    private void setDadosPagamentoValeCompra(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            PagamentoTelevendas pt;
            PagamentoValeCompra pvc;

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT A.CD_ORC_PAG, A.CD_TIPO_PAG, A.VLR_PAG, A.VLR_TROCO, ");
            sql.append("       B.CD_VALE_COMPRA, B.TP_ORIGEM, A.CD_TIPO_MOEDA ");
            sql.append("  FROM EST_PED_VD_PAG A INNER JOIN ");
            sql.append("       EST_PED_VD_PAG_VALE_COMPRA B ON A.CD_CTR = B.PAG_CD_CTR ");
            sql.append(" WHERE A.CD_EMP = ? AND A.CD_FILIAL = ? AND A.CD_PED = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                pvc = new PagamentoValeCompra();
                pvc.setCdValeCompra(resultSet.getString("CD_VALE_COMPRA"));
                pvc.setTpOrigem(resultSet.getInt("TP_ORIGEM"));
                pt.addPagamento(pvc);

                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento em Vale Compra vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads only payment rows with CD_TIPO_MOEDA equal to 9. No detail table is joined, so each
     * entry carries only the general payment fields.
     */
    private void setDadosPagamentoPBM(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT PAG.CD_ORC_PAG ");
            sql.append("     , PAG.CD_TIPO_PAG ");
            sql.append("     , PAG.VLR_PAG ");
            sql.append("     , PAG.VLR_TROCO ");
            sql.append("     , PAG.CD_TIPO_MOEDA ");
            sql.append("FROM   EST_PED_VD_PAG PAG ");
            sql.append("WHERE  PAG.CD_EMP = ? ");
            sql.append("   AND PAG.CD_FILIAL = ? ");
            sql.append("   AND PAG.CD_PED = ? ");
            // The value 9 is fixed in the SQL text rather than bound as a parameter, so choosing a
            // different currency type means changing this query.
            sql.append("   AND PAG.CD_TIPO_MOEDA = 9");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento em cartão vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Loads Pix payments, keeping the transaction number, bank code and acquirer CNPJ from
     * EST_PED_VD_PAG_PIX on each PagamentoPix.
     */
    private void setDadosPagamentoPix(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT ");
            sql.append("\tA.CD_ORC_PAG, ");
            sql.append("\tA.CD_TIPO_PAG, ");
            sql.append("\tA.VLR_PAG, ");
            sql.append("\tA.VLR_TROCO, ");
            sql.append("\tA.CD_TIPO_MOEDA, ");
            sql.append("\tB.NR_TRANSACAO, ");
            sql.append("\tB.CD_BANCO, ");
            sql.append("\tB.CNPJ_ADQUIRENTE ");
            sql.append("FROM ");
            sql.append("\tEST_PED_VD_PAG A ");
            sql.append("INNER JOIN EST_PED_VD_PAG_PIX B ON ");
            sql.append("\tA.CD_CTR = B.PAG_CD_CTR ");
            sql.append("WHERE ");
            sql.append("\tA.CD_EMP = ? ");
            sql.append("\tAND A.CD_FILIAL = ? ");
            sql.append("\tAND A.CD_PED = ?");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getNotaSaida().getCdPed());
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                PagamentoTelevendas pt = new PagamentoTelevendas();
                pt.setCdOrcPag(resultSet.getInt("CD_ORC_PAG"));
                pt.setCdTipoPag(resultSet.getInt("CD_TIPO_PAG"));
                pt.setVlrPag(resultSet.getBigDecimal("VLR_PAG"));
                pt.setVlrTroco(resultSet.getBigDecimal("VLR_TROCO"));
                pt.setCdTipoMoeda(resultSet.getInt("CD_TIPO_MOEDA"));

                PagamentoPix pagamentoPix = new PagamentoPix();
                pagamentoPix.setNrTransacao(resultSet.getString("NR_TRANSACAO"));
                pagamentoPix.setCdBanco(resultSet.getString("CD_BANCO"));
                pagamentoPix.setCnpjAdquirente(resultSet.getString("CNPJ_ADQUIRENTE"));

                pt.addPagamento(pagamentoPix);
                nf.getPagamentoTelevendas().add(pt);
            }

        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de pagamento pix vinculadas à pré-fatura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns the text that setNotaFiscalByPrefatura appends to OBS2 when a refund type is set. It
     * finds the output note and its series linked to the refund control code through
     * EST_PED_VD_DEV_RESSARCIMENTO.
     */
    private String buscaNfDevRessarcAdjudicacao(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("select ens.NF_NF, NFS.SERIE from EST_PED_VD_DEV_RESSARCIMENTO epvdr ");
            sql.append("    inner join EST_NF_SAI ens on ");
            sql.append("\tens.CD_EMP = epvdr.CD_EMP and ");
            sql.append("\tens.CD_FILIAL = epvdr.CD_FILIAL and ");
            sql.append("\tens.CD_PED = epvdr.CD_PED ");
            sql.append("    inner join EST_NF_SERIE NFS on ");
            sql.append("\tNFS.CD_EMP = ens.CD_EMP AND ");
            sql.append("\tNFS.CD_NF_SERIE = ens.CD_NF_SERIE ");
            // The filter uses the control code stored on nf and only rows with TIPO = 0, so the
            // control code must be set on nf before this method is called.
            sql.append("where epvdr.CD_EMP = ? and epvdr.CD_FILIAL = ? and epvdr.CD_CTR = ? and epvdr.TIPO = 0");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCdCtrRessarcAdjudicacao());

            resultSet = pstmt.executeQuery();

            // Only the first matching row is used. Its number and series are formatted as, for
            // example, "NR.: 123 SERIE: 1".
            if (resultSet.next()) {
                return "NR.: " + resultSet.getInt("NF_NF") + " SERIE: " + resultSet.getString("SERIE");
            }

            // An empty string, instead of null, means no linked note was found, so the OBS2
            // concatenation never inserts the text "null".
            return "";
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar dados de NF e Série vinculadas á pré-fartura [%s] filial [%s]", nf.getNotaSaida().getCdPed(), nf.getCdFilial()), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
