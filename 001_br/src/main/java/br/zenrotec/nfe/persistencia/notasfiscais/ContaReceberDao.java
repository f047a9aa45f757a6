/*
 * Writes accounts-receivable records for issued invoices and builds the installment lists that
 * feed them. addRecebimento is the entry point: it validates the receipt, reserves a duplicate
 * number per company, branch and year, inserts one RC_DEB row per installment, then links the
 * invoices to that number. The gerar* methods turn a NotaFiscal plus one televendas payment into
 * DebitoCredito or PagamentoCrediarioParcela objects with split values and computed due dates. The
 * add* payment methods record how each installment was paid, several of them branching on the
 * branch parameter ALTERA_FLUXO_NFE_GERAR_FINANCEIRO. They need the installment's codDocumento,
 * which exists only after addRecebimentoDebito has inserted it.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EMoeda;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.entidades.RcVdConv;
import br.zenrotec.nfe.entidades.notasfiscais.CondicaoPagamento;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCartao;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCheque;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoConvenio;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCrediario;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCrediarioParcela;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoNcc;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoRecebimentoControle;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoValeCompra;
import br.zenrotec.nfe.entidades.notasfiscais.Recebimento;
import br.zenrotec.nfe.persistencia.read.VendaTelevendasDao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Uses the parent's connection provider, cursor closing, date conversion, database clock and
 * invoice-generation helpers. The class has no fields of its own, so each call works only from its
 * arguments and the database.
 */
public class ContaReceberDao extends ContaReceberPagarDao {

    /**
     * The connection provider goes to the parent, and every statement here obtains its connection
     * through super.conexao.getConexaoPrincipal().
     */
    public ContaReceberDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Order matters here: validation, then number reservation, then installment inserts, then
     * invoice links. The shared nrDp/ano pair set in between is what ties RC_DEB,
     * RC_DEB_EST_NF_SAI and RC_DEB_NF rows together. Nothing is inserted if either validation
     * fails.
     */
    public boolean addRecebimento(Recebimento r) throws RetornoException {
        // A null receipt, a null document list and an empty document list all fail the same way,
        // before any query runs.
        if (r == null || r.getDocumentos() == null || r.getDocumentos().isEmpty()) {
            throw new RetornoException("Relação de documentos não informada para lançamento de contas a receber");
        }
        // The comparison itself lives in Recebimento; this branch only builds a two-line message
        // showing both totals in Utils.formatoNR so the user can see the difference.
        if (!r.isFaturasValidas()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Valor das faturas não coincidem com o valor do documento").append("\n");
            sb.append("Valor das faturas....: ").append(Utils.formatoNR.format(r.getVlrFaturas())).append("\n");
            sb.append("Valor das documentos.: ").append(Utils.formatoNR.format(r.getVlrDocumentos()));
            throw new RetornoException(sb.toString());
        }

        /* Relacao de documentos */
        final Collection<DocumentoPagementoRecebimento> documentos = r.getDocumentos();
        /* Relação de faturas */
        final Collection<DebitoCredito> faturas = r.getFaturas();

        // Runs before the control number is reserved, so a rejected due date leaves no
        // RC_DEB_DUP_NR_CTR row behind.
        this.validarFatura(faturas);

        /* Controla o número da fatura */
        PagamentoRecebimentoControle controle = new PagamentoRecebimentoControle();
        controle.setCdEmp(r.getCdEmp());
        controle.setCdFilial(r.getCdFilial());
        // Type 0 keeps the inserted TP_DOC consistent with the literal TP_DOC = 0 filter used in
        // the MAX lookup of addControleDuplicataRecebDebito.
        controle.setTpDoc(0);

        // Fills controle.nrDp and controle.ano, which the two loops below copy, so this call must
        // come before them.
        this.addControleDuplicataRecebDebito(controle);

        /* Passa o número da fatura para a relação de faturas */
        faturas.forEach((pc) -> {
            // Every installment of the receipt gets the same number and year; installments are
            // then told apart only by their PARC value and their own CD_RC_DEB.
            pc.setNrDp(controle.getNrDp());
            pc.setAno(controle.getAno());
        });

        /* Persiste a fatura de recebimento/débito, e relaciona a NFE com o código da fatura */
        this.addRecebimentoDebito(faturas);

        /* Monta o numero do pagamento para vincular o pagamento e documentos */
        documentos.forEach((pcd) -> {
            // Each document's own company and branch are overwritten with the control's values, so
            // the link rows always land under the receipt's company and branch.
            pcd.setNrDp(controle.getNrDp());
            pcd.setAno(controle.getAno());
            pcd.setCdEmp(controle.getCdEmp());
            pcd.setCdFilial(controle.getCdFilial());
        });

        // Both link inserts run after the installments exist and reuse the nrDp/ano just assigned;
        // the NF_SAI link goes first, then the RC_DEB_NF detail row.
        this.addRecebimentoDebitoNfSai(r.getDocumentos());
        this.addRecebimentoDebitoNf(r.getDocumentos());
        // Always true when it returns; every failure path throws RetornoException instead.
        return true;
    }

    private void addControleDuplicataRecebDebito(PagamentoRecebimentoControle controle) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_FILIAL INT ");
            sql.append("DECLARE @NF_DP INT ");
            sql.append("DECLARE @ANO INT ");
            sql.append("SET @CD_EMP = ? ");
            sql.append("SET @CD_FILIAL = ? ");
            // The year comes from the database server clock, not from the JVM, so numbering
            // follows the server's calendar.
            sql.append("SET @ANO = DATEPART(YEAR, GETDATE()) ");
            // The + 1 after COALESCE means an empty table gives exactly 1, which is the value the
            // IF below tests for to start a new yearly series.
            sql.append("SET @NF_DP = (SELECT COALESCE(MAX(NR_DP), 0) + 1 FROM RC_DEB_DUP_NR_CTR WHERE CD_EMP = @CD_EMP AND CD_FILIAL = @CD_FILIAL AND ANO = @ANO AND TP_DOC = 0) ");
            sql.append("IF  @NF_DP = 1  ");
            // Only the first number of a series is rebuilt with the two-digit year prefix; later
            // numbers are plain MAX + 1 and keep that prefix as long as they stay under the next
            // 100000 block.
            sql.append("    SET @NF_DP = ((@ANO%100) * 100000 ) + 1 ");
            sql.append("INSERT INTO [DBO].[RC_DEB_DUP_NR_CTR] (CD_EMP,CD_FILIAL,NR_DP, ANO, TP_DOC) ");
            // The MAX lookup filters on the literal TP_DOC = 0 while the inserted TP_DOC comes
            // from parameter 3. The trailing SELECT is what makes executeQuery return the chosen
            // number and year as a row.
            sql.append("VALUES (@CD_EMP, @CD_FILIAL, @NF_DP, @ANO, ?); SELECT @NF_DP NF_DP, @ANO ANO; ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, controle.getCdEmp());
            pstmt.setInt(2, controle.getCdFilial());
            pstmt.setInt(3, controle.getTpDoc());
            resultSet = pstmt.executeQuery();
            // If no row comes back, controle keeps whatever nrDp and ano it already had, and no
            // error is raised here.
            if (resultSet.next()) {
                controle.setNrDp(resultSet.getInt("NF_DP"));
                controle.setAno(resultSet.getInt("ANO"));
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível criar controle de duplicata de crédito", ex);
        } finally {
            // Closes the result set and statement whether or not the insert succeeded; the
            // SQLException is wrapped with a fixed message and its cause kept.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Inserts one link row per document into RC_DEB_EST_NF_SAI, keyed by company, branch, nrDp,
     * ano and the invoice code. All rows go in as a single JDBC batch. Callers must set nrDp and
     * ano first, as addRecebimento does.
     */
    public void addRecebimentoDebitoNfSai(Collection<DocumentoPagementoRecebimento> documentos) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[RC_DEB_EST_NF_SAI] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [NR_DP], ");
            sql.append("             [ANO], ");
            sql.append("             [CD_NF]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            for (DocumentoPagementoRecebimento pcd : documentos) {
                pstmt.setInt(1, pcd.getCdEmp());
                pstmt.setInt(2, pcd.getCdFilial());
                pstmt.setInt(3, pcd.getNrDp());
                pstmt.setInt(4, pcd.getAno());
                pstmt.setInt(5, pcd.getCdNf());
                pstmt.addBatch();
            }
            // One executeBatch sends all rows; a failing row surfaces as SQLException and is
            // reported with the generic link message below.
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar vinculo do documento", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Inserts one RC_DEB_NF row per document with the invoice number, emission date and value,
     * also as a single batch. It uses the same nrDp/ano key as the NF_SAI links, so the two tables
     * can be joined on it.
     */
    public void addRecebimentoDebitoNf(Collection<DocumentoPagementoRecebimento> documentos) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[RC_DEB_NF] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [NR_DP], ");
            sql.append("             [ANO], ");
            sql.append("             [NR_NF], ");
            sql.append("             [CD_FILIAL_VD], ");
            sql.append("             [DT_EMI_NF], ");
            sql.append("             [VLR_NF]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            for (DocumentoPagementoRecebimento pcd : documentos) {
                pstmt.setInt(1, pcd.getCdEmp());
                pstmt.setInt(2, pcd.getCdFilial());
                pstmt.setInt(3, pcd.getNrDp());
                pstmt.setInt(4, pcd.getAno());
                pstmt.setInt(5, pcd.getNrNf());
                // CD_FILIAL_VD receives the same branch value as CD_FILIAL.
                pstmt.setInt(6, pcd.getCdFilial());
                pstmt.setDate(7, super.toSqlDate(pcd.getDtEmiNf()));
                // The value is rounded to two decimals with banker's rounding, e.g. 10.125 becomes
                // 10.12 and 10.135 becomes 10.14. A null getVlrNf() would throw before the insert.
                pstmt.setBigDecimal(8, pcd.getVlrNf().setScale(2, RoundingMode.HALF_EVEN));
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar vinculo do documento", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Rejects the whole set of installments at the first bad one. The checks run in this order:
     * due date blocked by UtilDao, due date past the allowed horizon, missing company code,
     * missing branch code. Nothing is written here; only queries run.
     */
    private void validarFatura(Collection<DebitoCredito> faturas) throws RetornoException {
        UtilDao ud = new UtilDao(super.conexao);
        CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        int flagPermiteDtVencVaior;
        Calendar dtLimite = Calendar.getInstance();
        // The horizon starts from the database date returned by getDateDB, not from the JVM clock.
        dtLimite.setTime(super.getDateDB());
        // The number of days allowed ahead is read from the parameter FLAG_PERMITE_DT_VENC_MAIOR
        // for company code 1, with 365 passed as the third argument. It does not use the
        // installment's own company.
        flagPermiteDtVencVaior = cpa.getParamEmpresa(
                1,
                "FLAG_PERMITE_DT_VENC_MAIOR", 365);
        dtLimite.add(Calendar.DAY_OF_YEAR, flagPermiteDtVencVaior);

        for (DebitoCredito pc : faturas) {
            // The blocking rule is evaluated per due date by UtilDao.isCreditoBloqueiaVencimento;
            // the message shows the date in Utils.formatoDataSimples.
            if (ud.isCreditoBloqueiaVencimento(pc.getDtVencto())) {
                throw new RetornoException(String.format(
                        "Data de vencimento %s bloqueado para o lançamento\n"
                                + "Por favor entre em contaco com setor financeiro",
                        Utils.formatoDataSimples.format(pc.getDtVencto())
                ));
            }
            // The comparison is strictly after the limit, so a due date exactly at the limit
            // instant passes. Example: DB date plus 365 days is accepted, plus 366 is rejected.
            if (pc.getDtVencto().after(dtLimite.getTime())) {
                throw new RetornoException(String.format(
                        "Data de vencimento %s excede o limite máximo de lan"
                                + "\ufffdamento\n"
                                + "Por favor entre em contaco com setor financeiro",
                        Utils.formatoDataSimples.format(pc.getDtVencto())
                ));
            }

            // A zero code is treated as not informed; the invoice number is appended to the
            // message to identify which installment failed.
            if (pc.getCdEmp() == 0) {
                throw new RetornoException("Cdigo da empresa não informado na fatura ".concat(pc.getNrFatura()));
            }
            if (pc.getCdFilial() == 0) {
                throw new RetornoException("Código da filial não informado na fatura ".concat(pc.getNrFatura()));
            }
        }
    }

    /**
     * Wraps a single installment in a list so it goes through the same insert and payment-link
     * path as a batch.
     */
    private void addRecebimentoDebito(DebitoCredito fatura) throws RetornoException {
        Collection<DebitoCredito> faturas = new ArrayList<>();
        faturas.add(fatura);
        addRecebimentoDebito(faturas);
    }

    /**
     * Inserts each installment into RC_DEB as a separate statement execution, because each needs
     * its own CD_RC_DEB back. That code is stored as codDocumento, which the payment-link methods
     * later write as CD_RC_DEB. If the installment carries televendas payments, they are linked
     * right away, plus a nosso número row when a boleto number exists.
     */
    private void addRecebimentoDebito(Collection<DebitoCredito> faturas) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int index;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_FILIAL INT ");
            sql.append("DECLARE @CD_RC_DEB INT ");
            sql.append("SET @CD_EMP = ? ");
            sql.append("SET @CD_FILIAL = ? ");
            // CD_RC_DEB is MAX + 1 within company and branch only, across all years, unlike the
            // yearly duplicate number. Example: with existing codes up to 41 for that branch, the
            // new row gets 42.
            sql.append("SET @CD_RC_DEB = (SELECT COALESCE(MAX(CD_RC_DEB), 0) + 1 FROM RC_DEB WHERE CD_EMP = @CD_EMP AND CD_FILIAL = @CD_FILIAL) ");
            sql.append("INSERT INTO [DBO].[RC_DEB] ");
            sql.append("           ([CD_EMP] ");
            sql.append("           ,[CD_FILIAL] ");
            sql.append("           ,[CD_RC_DEB] ");
            sql.append("           ,[CD_NF] ");
            sql.append("           ,[NR_DP] ");
            sql.append("           ,[ANO] ");
            sql.append("           ,[PARC] ");
            sql.append("           ,[CD_CLI] ");
            sql.append("           ,[VLR_DP] ");
            sql.append("           ,[DT_VENCTO] ");
            sql.append("           ,[SLD_DP] ");
            sql.append("           ,[STS_DP] ");
            sql.append("           ,[DT_DP] ");
            sql.append("           ,[COB] ");
            sql.append("           ,[NR_BOLETA] ");
            sql.append("           ,[CD_HIST] ");
            sql.append("           ,[ORIG_LANC] ");
            sql.append("           ,[CD_BARRAS_BOLETA] ");
            sql.append("           ,[STS_NF] ");
            sql.append("           ,[NR_DOC] ");
            sql.append("           ,[HIST] ");
            sql.append("           ,[CD_BC] ");
            sql.append("           ,[TP_DUPL] ");
            sql.append("           ,[CD_USU] ");
            sql.append("           ,[IMP_BOL] ");
            sql.append("           ,[VLR_COMIS_CARTAO] ");
            sql.append("           ,[TIPO_DUP_BANCO] ");
            sql.append("           ,[VLR_DESC] ");
            sql.append("           ,[DT_CAD] ");
            sql.append("           ,[IMP_BOL_WEB] ");
            sql.append("           ,[PERC_JUROS] ");
            sql.append("           ,[PERC_MULTA] ");
            sql.append("           ,[VLR_IMP] ");
            sql.append("           ,[VLR_GLOSA]) ");
            // VLR_DP and SLD_DP go through ROUND(?,2) in SQL, so extra decimals in the BigDecimal
            // are rounded by the server rather than in Java.
            sql.append("VALUES     (@CD_EMP, @CD_FILIAL, @CD_RC_DEB, ?, ?, ?, ?, ?, ROUND(?,2), ?, ROUND(?,2), ?, ?, ?, ");
            sql.append("            ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); SELECT @CD_RC_DEB CD_RC_DEB");
            pstmt = connection.prepareStatement(sql.toString());
            for (DebitoCredito pc : faturas) {
                // Reset per installment so the parameters always start at 1. Indexes 1 and 2 feed
                // the SET of @CD_EMP and @CD_FILIAL; from 3 on they follow the column list from
                // CD_NF, so a new column needs its setter at the matching position.
                index = 1;
                pstmt.setInt(index++, pc.getCdEmp());
                pstmt.setInt(index++, pc.getCdFilial());
                pstmt.setInt(index++, pc.getCdNf());
                pstmt.setInt(index++, pc.getNrDp());
                pstmt.setInt(index++, pc.getAno());
                pstmt.setInt(index++, pc.getParc());
                pstmt.setInt(index++, pc.getCodClienteOuFornecedor());
                pstmt.setBigDecimal(index++, pc.getVlrDp());
                pstmt.setDate(index++, super.toSqlDate(pc.getDtVencto()));
                pstmt.setBigDecimal(index++, pc.getSldDp());
                pstmt.setInt(index++, pc.getStsDp());
                pstmt.setDate(index++, super.toSqlDate(pc.getDtEmis()));
                // Stores the enum's ordinal, so COB values depend on the declaration order of
                // EPagamentoFormaCobranca.
                pstmt.setInt(index++, pc.getCob().ordinal());
                pstmt.setString(index++, pc.getNrBoleta());
                pstmt.setInt(index++, pc.getCdHist());
                pstmt.setInt(index++, pc.getOrigLanc());
                pstmt.setString(index++, pc.getCdBarrasBoleta());
                pstmt.setInt(index++, pc.getStsNf());
                pstmt.setString(index++, pc.getNrDoc());
                pstmt.setString(index++, pc.getHist());
                pstmt.setInt(index++, pc.getCdBc());
                pstmt.setInt(index++, pc.getTpDupl());
                pstmt.setInt(index++, pc.getCdUsu());
                pstmt.setInt(index++, pc.getImpBol());
                pstmt.setBigDecimal(index++, pc.getVlrComisCartao());
                pstmt.setInt(index++, pc.getTipoDupBanco());
                pstmt.setBigDecimal(index++, pc.getVlrDesc());
                // DT_CAD is the database date at insert time; any dtCad already set on the object,
                // as the gerar* methods do, is not used for this column.
                pstmt.setDate(index++, super.toSqlDate(super.getDateDB()));
                pstmt.setInt(index++, pc.getImpBolWeb());
                pstmt.setBigDecimal(index++, pc.getPercJuros());
                pstmt.setBigDecimal(index++, pc.getPercMulta());
                pstmt.setBigDecimal(index++, pc.getVlrImp());
                pstmt.setBigDecimal(index++, pc.getVlrGlosa());
                // The batch ends with SELECT @CD_RC_DEB, so the result set holds exactly the code
                // just inserted.
                resultSet = pstmt.executeQuery();
                resultSet.next();
                // Must be set before the linking calls below, because every RC_DEB_PAG and nosso
                // número row they write uses codDocumento as CD_RC_DEB.
                pc.setCodDocumento(resultSet.getInt("CD_RC_DEB"));
                // Installments without televendas payments, as built for crediário or card, get
                // only the RC_DEB row here.
                if (!pc.getPagamentoTelevendas().isEmpty()) {
                    this.addVinculoFormaPagamentoTelevendas(pc);
                    // The nosso número row is written only inside this branch, so a boleto number
                    // on an installment without televendas payments is stored only in
                    // RC_DEB.NR_BOLETA.
                    if (StringUtils.isNotBlank(pc.getNrBoleta())) {
                        this.addNossoNumeroOrigemTelevendas(pc);
                    }
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar dados no recebimento de debito", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Records a convênio pending sale from the televendas payment: one RcVdConv, with value and
     * installment count from the payment, sent to VendaConvenioDao.incluirVendaConvenio as a
     * single-item list. A null payment writes nothing.
     */
    public void addPendenciaConvenio(NotaFiscal nfe, PagamentoTelevendas pt) throws RetornoException {
        VendaConvenioDao convenioDao = new VendaConvenioDao(conexao);

        if (pt != null) {
            PagamentoConvenio pc = pt.getDocumentoConvenio();
            List<RcVdConv> c = new ArrayList<>();
            RcVdConv rcVdConv = new RcVdConv();
            rcVdConv.setCdConv(pc.getCdConv());
            rcVdConv.setVlrConv(pt.getVlrPag());
            rcVdConv.setParc(pc.getQtdeParc());
            rcVdConv.setCdEmp(nfe.getCdEmp());
            rcVdConv.setCdFilial(nfe.getCdFilial());
            // Register 0 and ECF number set to the credit invoice's cdNf, since this sale comes
            // from an invoice rather than a till; the application tag TELEVENDAS marks the source.
            rcVdConv.setCdCx(0);
            rcVdConv.setNrEcf(nfe.getCreditoNotaFiscal().getCdNf());
            rcVdConv.setCdCli(nfe.getDestinatario().getCodigo());
            // The sale date is stored as a text formatted with Utils.formatoDataSimples, while the
            // closing, registration and update dates below receive the same emission date as Date
            // objects.
            rcVdConv.setDtVd(Utils.formatoDataSimples.format(nfe.getCreditoNotaFiscal().getDtEmiNf()));
            rcVdConv.setDtFecha(nfe.getCreditoNotaFiscal().getDtEmiNf());
            rcVdConv.setStFechvdConv(0);
            rcVdConv.setDtCad(nfe.getCreditoNotaFiscal().getDtEmiNf());
            rcVdConv.setDtAtual(nfe.getCreditoNotaFiscal().getDtEmiNf());
            rcVdConv.setTpLanc(0);
            rcVdConv.setNrAutorizacao("");
            rcVdConv.setAplicacao("TELEVENDAS");
            c.add(rcVdConv);
            convenioDao.incluirVendaConvenio(c);
        }
    }

    /**
     * Returns the first televendas payment on the invoice whose currency code maps to the
     * requested EMoeda, or null when none matches. Later payments of the same type are ignored.
     */
    public PagamentoTelevendas getPagamentoByMoeda(NotaFiscal nfe, EMoeda tipo) {
        for (PagamentoTelevendas pagamentoTelevenda : nfe.getPagamentoTelevendas()) {
            if (EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(tipo)) {
                return pagamentoTelevenda;
            }
        }
        return null;
    }

    /**
     * Builds one RC_DEB installment per crediário parcel from a televendas payment. Values come
     * from an even split with the rounding remainder on the first parcel, and due dates from the
     * invoice emission date. A null payment returns an empty list.
     */
    public Collection<DebitoCredito> gerarFaturasCrediario(NotaFiscal nfe, PagamentoTelevendas pt) throws RetornoException {
        Collection<DebitoCredito> pcs = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        if (pt != null) {
            /*
             * Gera uma fatura por parcela do crediário, com vencimentos a cada 30 dias
             * a partir do primeiro vencimento da condição de pagamento
             */
            PagamentoCrediario pc = pt.getDocumentoCrediario();

            // The parcel count is turned into a BigDecimal so it can divide the payment value at
            // two-decimal scale.
            BigDecimal qtParc = new BigDecimal(pc.getQtdeParc());

            // Zero or negative parcel counts are rejected here, which also prevents a division by
            // zero in the split below.
            if (qtParc.compareTo(BigDecimal.ZERO) <= 0) {
                throw new RetornoException(String.format(
                        "Erro ao gerar parcelamento de fatura pois condição de "
                                + "pagamento crediário não tem parcela definida"));
            }

            // All amounts and dates below come from the invoice's credit data (emission date,
            // number, value and code), not from the payment.
            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            /* Divide o valor do pagamento pelo numero de parcelas */
            BigDecimal valorParcela = pt.getVlrPag().divide(qtParc, 2, RoundingMode.HALF_EVEN);
            /* Recupera o saldo */
            BigDecimal valorSaldo = pt.getVlrPag().subtract(valorParcela.multiply(qtParc));

            // Split example: 100.00 in 3 parcels gives 33.33 each, with a remainder of 100.00 -
            // 99.99 = 0.01, so the parcels are 33.34, 33.33, 33.33. The remainder can be negative:
            // 200.00 / 3 rounds to 66.67, and 200.00 - 200.01 = -0.01 gives 66.66, 66.67, 66.67.
            for (int i = 0; i < pc.getQtdeParc(); i++) {
                /* Parte da data de emissao para calcular o vencimento de acordo com numero da parcela */
                calendar.setTime(cnf.getDtEmiNf());
                DebitoCredito dc = new DebitoCredito();
                // Parcel numbers run from 1 in insertion order, because the list grows by one each
                // iteration.
                int parcela = pcs.size() + 1;

                // Due date is emission + i * 30 + first-due offset. With an offset of 10 and 3
                // parcels, the dates are emission +10, +40 and +70 days; the calendar is reset
                // above, so the additions do not accumulate.
                calendar.add(Calendar.DAY_OF_YEAR, i * 30 + pc.getPrimeroVenc());
                /* Monta titulo, com nota + sequencia com 2 digitos */
                String titulo = cnf.getNrNf() + "-" + Utils.padLeft(2, pcs.size() + 1);
                /* Monta o documento */
                String nrDoc = String.format("%04d.%03d.%08d.%09d.%s.%02d",
                        nfe.getCdFilial(),
                        nfe.getCdNfSerie(),
                        nfe.getDestinatario().getCodigo(),
                        cnf.getNrNf(),
                        Utils.df_YYYYMMDD.format(calendar.getTime()),
                        parcela
                );

                // NR_DOC joins branch, series, recipient code, invoice number, due date and
                // parcel, zero-padded, e.g. 0003.001.00001234.000005678.<due date as yyyyMMdd>.01.
                dc.setParc(parcela);
                dc.setDtVencto(calendar.getTime());
                /* Seta o valor da parcela, apenas a primeira recebe o saldo do arredondamento */
                dc.setVlrDp(valorParcela.add(valorSaldo));
                dc.setVlrNf(cnf.getVlrNf());
                dc.setCdNf(cnf.getCdNf());
                dc.setNrDoc(nrDoc);
                dc.setNrTit(titulo);
                dc.setCdEmp(nfe.getCdEmp());
                dc.setCdFilial(nfe.getCdFilial());
                dc.setCodClienteOuFornecedor(nfe.getDestinatario().getCodigo());
                // For movement type 0 the installment is assigned to the emitter instead of the
                // recipient.
                if (nfe.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                    dc.setCodClienteOuFornecedor(nfe.getEmitente().getCodigo());
                }
                dc.setDtCad(super.getDateDB());
                // User 1 and DT_CAD are set on the object, but addRecebimentoDebito takes DT_CAD
                // from the database date at insert time.
                dc.setCdUsu(1);
                dc.setDtEmis(cnf.getDtEmiNf());
                // The balance starts equal to the parcel value, so the installment opens fully
                // unpaid.
                dc.setSldDp(dc.getVlrDp());
                dc.setCob(EPagamentoFormaCobranca.fromCode(0));
                // Origin 11 marks these as crediário installments, while the PBM installment uses
                // origin 0.
                dc.setOrigLanc(11);
                pcs.add(dc);
                /* Zera o saldo pois já foi acrescentado na primeira parcela da operação */
                valorSaldo = BigDecimal.ZERO;
            }
        }
        return pcs;
    }

    /**
     * Builds the crediário parcel records for RC_CREDIARIO_PARC with the same value split as
     * gerarFaturasCrediario. Each parcel closes 30 days after the previous one and falls due 30
     * days after its own closing. A null payment returns an empty list.
     */
    public Collection<PagamentoCrediarioParcela> gerarParcelasCrediario(NotaFiscal nfe, PagamentoTelevendas pt) throws RetornoException {
        Collection<PagamentoCrediarioParcela> pcs = new ArrayList<>();
        Calendar dtVencto;
        Calendar dtFecha = Calendar.getInstance();
        if (pt != null) {
            PagamentoCrediario pc = pt.getDocumentoCrediario();

            BigDecimal qtParc = new BigDecimal(pc.getQtdeParc());
            // Same guard as the invoice version: a parcel count of zero or less aborts before
            // dividing.
            if (qtParc.compareTo(BigDecimal.ZERO) <= 0) {
                throw new RetornoException(String.format(
                        "Erro ao gerar parcelamento de fatura pois condição de pagamento crediário não tem parcela definida"));
            }

            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            BigDecimal valorParcela = pt.getVlrPag().divide(qtParc, 2, RoundingMode.HALF_EVEN);
            BigDecimal valorSaldo = pt.getVlrPag().subtract(valorParcela.multiply(qtParc));

            // Example with 3 parcels: parcel 1 closes on the emission date and is due at +30;
            // parcel 2 closes at +30 and is due at +60; parcel 3 closes at +60 and is due at +90.
            for (int i = 0; i < pc.getQtdeParc(); i++) {
                // A new Calendar each round keeps the due date independent from the previous
                // iteration's value.
                dtVencto = Calendar.getInstance();
                // Reset to the emission date every round, so the i * 30 offset below is measured
                // from emission rather than accumulated.
                dtFecha.setTime(cnf.getDtEmiNf());
                PagamentoCrediarioParcela dc = new PagamentoCrediarioParcela();
                int parcela = pcs.size() + 1;
                //Define a data de fechamento como data de emissão + 30 dias por parcela anterior
                dtFecha.add(Calendar.DAY_OF_YEAR, i * 30);
                //Define a data de vencimento como data de fechamento + 30 dias 
                dtVencto.setTime(dtFecha.getTime());
                dtVencto.add(Calendar.DAY_OF_YEAR, +30);
                // Here the date part of the document number is the closing date, whereas the
                // invoice-based generators use the due date.
                String nrDoc = String.format("%04d.%03d.%08d.%09d.%s.%02d",
                        nfe.getCdFilial(),
                        nfe.getCdNfSerie(),
                        nfe.getDestinatario().getCodigo(),
                        cnf.getNrNf(),
                        Utils.df_YYYYMMDD.format(dtFecha.getTime()),
                        parcela
                );
                dc.setCdCli(nfe.getDestinatario().getCodigo());
                dc.setCdEmp(nfe.getCdEmp());
                dc.setCdFilial(nfe.getCdFilial());
                dc.setCdTpLanc(0);
                dc.setCdUsu(nfe.getCdUsu());
                // The sale code is the credit invoice's code; addPendenciaCrediario later writes
                // it as CD_NF in the NF_SAI link table.
                dc.setCdVd(nfe.getCreditoNotaFiscal().getCdNf());
                dc.setCgcCpf(nfe.getDestinatario().getCnpj());
                // Database date with time; registration, consolidation and posting dates all share
                // this single value.
                dc.setDtCad(super.getDateDBTIME());
                dc.setDtConsd(dc.getDtCad());
                //Define data de fechamento baseada na data de emissão e no número da parcela
                dc.setDtFechaCred(dtFecha.getTime());
                dc.setDtLancCred(dc.getDtCad());
                dc.setDtVenctoCred(dtVencto.getTime());
                dc.setNrFatura(nrDoc);
                dc.setParcCred(parcela);
                dc.setParcMntPdvErro(0);
                dc.setQtParcVdCred(pc.getQtdeParc());
                // The first parcel's balance absorbs the rounding remainder, and the value is
                // copied from the balance, so both start equal.
                dc.setSldParcCred(valorParcela.add(valorSaldo));
                dc.setStsLancCred(0);
                dc.setVlrParcCred(dc.getSldParcCred());
                pcs.add(dc);
                valorSaldo = BigDecimal.ZERO;
            }
        }
        return pcs;
    }

    /**
     * Builds duplicata installments through one of three inherited generators. Explicit boletos
     * win; otherwise a blank acquirer uses the payment condition looked up by company and
     * condition code, and a filled acquirer uses the marketplace generator. A null payment returns
     * an empty list.
     */
    public Collection<DebitoCredito> gerarFaturasDuplicata(NotaFiscal nfe, PagamentoTelevendas pt) throws RetornoException {
        Collection<DebitoCredito> pcs = new ArrayList<>();

        if (pt != null) {
            PagamentoDuplicata duplicata = pt.getDocumentoDuplicata();
            Collection<CondicaoPagamento> condicaoPagamento = new ArrayList<>();
            // Boletos are checked first, so a duplicata carrying both boletos and an acquirer
            // follows the boleto path.
            if (duplicata.getBoletos().isEmpty()) {
                if (StringUtils.isBlank(duplicata.getAdquirente())) {
                    condicaoPagamento.addAll(this.getCondicaoPagamento(duplicata.getCdEmp(), duplicata.getCdCondPgto()));
                    pcs = this.doGerarFatura(nfe, pt.getVlrPag(), condicaoPagamento);
                } else {
                    pcs = this.doGerarFaturaByMarketPlace(nfe, pt.getVlrPag(), duplicata);
                }
            } else {
                pcs = this.doGerarFaturaByBoletos(nfe, pt.getVlrPag(), duplicata);
            }

            // Attaching the payment to every generated installment lets addRecebimentoDebito link
            // each one; DUPLICATA is recorded through addPagamentoDinheiro.
            for (DebitoCredito pc : pcs) {
                pc.addPagamentoTelevendas(pt);
            }
        }
        return pcs;
    }

    /**
     * Builds a single à vista installment for the given value and attaches to it the televendas
     * payments that are settled at the point of sale. Payments of any other kind, such as
     * DUPLICATA or PIX, are left off this installment.
     */
    public Collection<DebitoCredito> gerarFaturasRecebiveisPDV(NotaFiscal nfe, BigDecimal valor, boolean isVendaEcommerce) throws RetornoException {
        Collection<DebitoCredito> creditos;
        Collection<CondicaoPagamento> condicaoPagamento = new ArrayList<CondicaoPagamento>();
        condicaoPagamento.add(this.getCondicaoPagamentoAvista());
        creditos = this.doGerarFatura(nfe, valor, condicaoPagamento);
        // Only the first generated installment receives payments. An empty result from
        // doGerarFatura makes next() throw NoSuchElementException.
        DebitoCredito duplicataAvista = creditos.iterator().next();
        CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
        for (PagamentoTelevendas pagamentoTelevenda : nfe.getPagamentoTelevendas()) {

            // The branch parameter is read only for convênio payments, because the && stops before
            // the query when the currency is not CONVENIO.
            boolean teleGeraDupPagConvenio = EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.CONVENIO) && cpa.existeParamFilialEquals(nfe.getCdEmp(), nfe.getCdFilial(), "TELE_GERA_DUPLICATA_PAG_CONVENIO", "1");

            // Card payments attach only when the sale is not e-commerce; cash, both cheque types,
            // NCC, vale compra, PBM and, when enabled, convênio always attach.
            if (EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.DINHEIRO)
                    || EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.CHEQUE_APRAZO)
                    || EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.CHEQUE_AVISTA)
                    || (!isVendaEcommerce && EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.CARTAO))
                    || EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.NCC)
                    || EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.VALE_COMPRA)
                    || EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda()).equals(EMoeda.PBM)
                    || teleGeraDupPagConvenio) {
                duplicataAvista.addPagamentoTelevendas(pagamentoTelevenda);
            }
        }
        return creditos;
    }

    /**
     * Builds one PBM installment for the full payment value, due 30 days after emission and
     * charged to the PBM convênio client found by VendaTelevendasDao. A null payment returns an
     * empty list.
     */
    public Collection<DebitoCredito> gerarFaturaPbm(NotaFiscal nfe, PagamentoTelevendas pt) throws RetornoException {
        Collection<DebitoCredito> pcs = new ArrayList<>();

        // Verifica se há condicionante para gerar fatura
        if (pt != null) {
            DebitoCredito dc = new DebitoCredito();

            Calendar dataVencimento = Calendar.getInstance();
            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            int parcela = 1;
            VendaTelevendasDao vendaTelevendasDao = new VendaTelevendasDao(conexao);

            //Define a data de vencimento para a data de emissão + 30 dias
            dataVencimento.setTime(cnf.getDtEmiNf());
            // Single due date: emission + 30 days, with no rounding split because there is only
            // one parcel.
            dataVencimento.add(Calendar.DAY_OF_YEAR, 30);

            /* Monta titulo, com nota + sequencia com 2 digitos */
            String titulo = cnf.getNrNf() + "-" + Utils.padLeft(2, 1);
            // The date part of the document number is the due date, and the parcel is always 01.
            String nrDoc = String.format("%04d.%03d.%08d.%09d.%s.%02d",
                    nfe.getCdFilial(),
                    nfe.getCdNfSerie(),
                    nfe.getDestinatario().getCodigo(),
                    cnf.getNrNf(),
                    Utils.df_YYYYMMDD.format(dataVencimento.getTime()),
                    parcela
            );

            /* Fatura única com o valor total do pagamento PBM */
            dc.setParc(parcela);
            dc.setDtVencto(dataVencimento.getTime());
            dc.setVlrDp(pt.getVlrPag());
            dc.setVlrNf(cnf.getVlrNf());
            dc.setCdNf(cnf.getCdNf());
            dc.setNrDoc(nrDoc);
            dc.setNrTit(titulo);
            dc.setCdEmp(nfe.getCdEmp());
            dc.setCdFilial(nfe.getCdFilial());
            int cdEmp = nfe.getCdEmp();
            int cdFilial = nfe.getCdFilial();
            int cdOrcPag = pt.getCdOrcPag();
            // The client is looked up from company, branch and the payment's order code, instead
            // of coming from the invoice recipient as in the other generators.
            int codigoClienteConvenioPBM = vendaTelevendasDao.findCdCliConvenioPBM(cdEmp, cdFilial, cdOrcPag);
            dc.setCodClienteOuFornecedor(codigoClienteConvenioPBM);
            dc.setDtCad(super.getDateDB());
            dc.setCdUsu(1);
            dc.setDtEmis(cnf.getDtEmiNf());
            dc.setSldDp(dc.getVlrDp());
            // Bank collection and origin 0, unlike the crediário installments, which use code 0
            // and origin 11.
            dc.setCob(EPagamentoFormaCobranca.BANCARIA);
            dc.setOrigLanc(0);
            // Adds the payment directly to the installment's list, with the same effect as
            // addPagamentoTelevendas in the other generators.
            dc.getPagamentoTelevendas().add(pt);
            pcs.add(dc);
        }
        return pcs;
    }

    /**
     * Delegates to the parent's generic generator with the receivable-side client table RC_CLI and
     * key column CD_CLI.
     */
    public Collection<DebitoCredito> gerarFaturas(NotaFiscal nfe) throws RetornoException {
        return gerarFaturas(nfe, "RC_CLI", "CD_CLI");
    }

    /**
     * Records a card payment against an installment. With ALTERA_FLUXO_NFE_GERAR_FINANCEIRO equal
     * to "1", only the RC_DEB_PAG_CARTAO detail is inserted, using the control code already on the
     * payment. Otherwise an RC_DEB_PAG row is inserted first, and its returned key becomes that
     * control code.
     */
    public void addPagamentoCartao(DebitoCredito pc, PagamentoTelevendas pt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PreparedStatement pstmt2 = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
            String alteraFluxo = cpa.getParamFilial(pc.getCdEmp(), pc.getCdFilial(), "ALTERA_FLUXO_NFE_GERAR_FINANCEIRO");
            // A missing parameter (null) counts the same as any value other than "1" and takes the
            // second branch.
            if (alteraFluxo != null && alteraFluxo.equals("1")) {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO [dbo].[RC_DEB_PAG_CARTAO] ");
                sql.append("            ([PAG_CD_CTR], ");
                sql.append("             [CD_EMP], ");
                sql.append("             [CD_FILIAL], ");
                sql.append("             [CD_RC_DEB], ");
                sql.append("             [CD_ORC_PAG], ");
                sql.append("             [VLR_PAG], ");
                sql.append("             [PARCELA], ");
                sql.append("             [NR_CARTAO], ");
                sql.append("             [CD_SEGURANCA], ");
                sql.append("             [VALIDADE], ");
                sql.append("             [NR_AUTORIZACAO], ");
                sql.append("             [QTDE_PARC], ");
                sql.append("             [TRN_POS], ");
                sql.append("             [CPF], ");
                sql.append("             [CRYPTO_GESTAO], ");
                sql.append("             [NSU], ");
                sql.append("             [BANDEIRA]) ");
                sql.append("VALUES      (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                PagamentoCartao cartao = pt.getDocumentoCartao();
                pstmt2 = connection.prepareStatement(sql.toString());
                // In this branch pt.getCdCtr() is used as it arrives; nothing here sets it.
                pstmt2.setInt(1, pt.getCdCtr());
                pstmt2.setInt(2, pc.getCdEmp());
                pstmt2.setInt(3, pc.getCdFilial());
                pstmt2.setInt(4, pc.getCodDocumento());//fatura com débito, gerado em addRecebimentoDebito, id da fatura
                pstmt2.setInt(5, pt.getCdOrcPag());
                pstmt2.setBigDecimal(6, pt.getVlrPag());
                // The card's installment count fills both PARCELA and QTDE_PARC.
                pstmt2.setInt(7, cartao.getQtdeParc());
                pstmt2.setString(8, cartao.getNrCartao());
                pstmt2.setString(9, cartao.getCdSeguranca());
                pstmt2.setString(10, cartao.getValidade());
                pstmt2.setString(11, cartao.getNrAutorizacao());
                pstmt2.setInt(12, cartao.getQtdeParc());
                pstmt2.setInt(13, cartao.getTrnPos());
                // CPF is written as an empty string and CRYPTO_GESTAO as the constant 1 in both
                // branches.
                pstmt2.setString(14, "");
                pstmt2.setInt(15, 1);
                pstmt2.setString(16, cartao.getNsu());
                pstmt2.setString(17, cartao.getBandeira());
                pstmt2.execute();
            } else {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO [dbo].[RC_DEB_PAG] ");
                sql.append(" (CD_EMP, CD_FILIAL, CD_RC_DEB, CD_ORC_PAG, CD_TIPO_PAG, CD_TIPO_MOEDA, VLR_PAG, VLR_TROCO)");
                sql.append("VALUES(?,?,?,?,?,?,?,?)");

                // Generated keys are requested so the new RC_DEB_PAG control code can be read back
                // and shared with the detail row.
                pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
                pstmt.setInt(1, pc.getCdEmp());
                pstmt.setInt(2, pc.getCdFilial());
                pstmt.setInt(3, pc.getCodDocumento());
                // An order code of 0 is stored as SQL NULL rather than 0.
                if (pt.getCdOrcPag() != 0) {
                    pstmt.setInt(4, pt.getCdOrcPag());
                } else {
                    pstmt.setNull(4, Types.INTEGER);
                }
                pstmt.setInt(5, pt.getCdTipoPag());
                pstmt.setInt(6, pt.getCdTipoMoeda());
                pstmt.setBigDecimal(7, pt.getVlrPag());
                pstmt.setBigDecimal(8, pt.getVlrTroco());
                // The first column of the returned row is taken as the payment control code and
                // stored on pt, so later calls see it too.
                resultSet = pstmt.executeQuery();
                // If no key row comes back, the card detail is skipped without an error.
                if (resultSet.next()) {
                    pt.setCdCtr(resultSet.getInt(1));
                    sql = new StringBuilder();
                    sql.append("INSERT INTO [dbo].[RC_DEB_PAG_CARTAO] ");
                    sql.append("            ([PAG_CD_CTR], ");
                    sql.append("             [CD_EMP], ");
                    sql.append("             [CD_FILIAL], ");
                    sql.append("             [CD_RC_DEB], ");
                    sql.append("             [CD_ORC_PAG], ");
                    sql.append("             [VLR_PAG], ");
                    sql.append("             [PARCELA], ");
                    sql.append("             [NR_CARTAO], ");
                    sql.append("             [CD_SEGURANCA], ");
                    sql.append("             [VALIDADE], ");
                    sql.append("             [NR_AUTORIZACAO], ");
                    sql.append("             [QTDE_PARC], ");
                    sql.append("             [TRN_POS], ");
                    sql.append("             [CPF], ");
                    sql.append("             [CRYPTO_GESTAO], ");
                    sql.append("             [NSU], ");
                    sql.append("             [BANDEIRA]) ");
                    sql.append("VALUES      (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    PagamentoCartao cartao = pt.getDocumentoCartao();
                    pstmt2 = connection.prepareStatement(sql.toString());
                    pstmt2.setInt(1, pt.getCdCtr());
                    pstmt2.setInt(2, pc.getCdEmp());
                    pstmt2.setInt(3, pc.getCdFilial());
                    pstmt2.setInt(4, pc.getCodDocumento());//fatura com débito, gerado em addRecebimentoDebito, id da fatura
                    pstmt2.setInt(5, pt.getCdOrcPag());
                    pstmt2.setBigDecimal(6, pt.getVlrPag());
                    pstmt2.setInt(7, cartao.getQtdeParc());
                    pstmt2.setString(8, cartao.getNrCartao());
                    pstmt2.setString(9, cartao.getCdSeguranca());
                    pstmt2.setString(10, cartao.getValidade());
                    pstmt2.setString(11, cartao.getNrAutorizacao());
                    pstmt2.setInt(12, cartao.getQtdeParc());
                    pstmt2.setInt(13, cartao.getTrnPos());
                    pstmt2.setString(14, "");
                    pstmt2.setInt(15, 1);
                    pstmt2.setString(16, cartao.getNsu());
                    pstmt2.setString(17, cartao.getBandeira());
                    pstmt2.execute();
                }
            }
        } catch (SQLException ex) {
            RetornoException retornoException = new RetornoException("Erro ao incluir vinculo de pagamento cartão do pedido televendas com nota fiscal", ex);
            throw retornoException;
        } finally {
            super.fecharCursores(pstmt2, resultSet, pstmt);
        }
    }

    /**
     * Records a cash-type payment (cash, duplicata or PIX) as a single RC_DEB_PAG row. When
     * ALTERA_FLUXO_NFE_GERAR_FINANCEIRO is "1", nothing at all is written.
     */
    public void addPagamentoDinheiro(DebitoCredito pc, PagamentoTelevendas pt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
            String alteraFluxo = cpa.getParamFilial(pc.getCdEmp(), pc.getCdFilial(), "ALTERA_FLUXO_NFE_GERAR_FINANCEIRO");
            if (alteraFluxo == null || !alteraFluxo.equals("1")) {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO [dbo].[RC_DEB_PAG] ");
                sql.append(" (CD_EMP, CD_FILIAL, CD_RC_DEB, CD_ORC_PAG, CD_TIPO_PAG, CD_TIPO_MOEDA, VLR_PAG, VLR_TROCO)");
                sql.append("VALUES(?,?,?,?,?,?,?,?)");
                // No generated key is requested, so the payment's control code is left unchanged.
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, pc.getCdEmp());
                pstmt.setInt(2, pc.getCdFilial());
                pstmt.setInt(3, pc.getCodDocumento());
                // Same rule as the other payment rows: an order code of 0 becomes NULL.
                if (pt.getCdOrcPag() != 0) {
                    pstmt.setInt(4, pt.getCdOrcPag());
                } else {
                    pstmt.setNull(4, Types.INTEGER);
                }
                pstmt.setInt(5, pt.getCdTipoPag());
                pstmt.setInt(6, pt.getCdTipoMoeda());
                pstmt.setBigDecimal(7, pt.getVlrPag());
                pstmt.setBigDecimal(8, pt.getVlrTroco());
                pstmt.execute();
            }
        } catch (SQLException ex) {
            RetornoException retornoException = new RetornoException("Erro ao incluir vinculo de pagamento dinheiro do pedido televendas com nota fiscal", ex);
            throw retornoException;
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Records a cheque payment with the same two-branch pattern as the card: with the parameter at
     * "1" only RC_DEB_PAG_CHEQUE is inserted, under the existing control code. Otherwise the
     * general RC_DEB_PAG row comes first and its key links the cheque detail.
     */
    public void addPagamentoCheque(DebitoCredito pc, PagamentoTelevendas pt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PreparedStatement pstmt2 = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
            String alteraFluxo = cpa.getParamFilial(pc.getCdEmp(), pc.getCdFilial(), "ALTERA_FLUXO_NFE_GERAR_FINANCEIRO");
            if (alteraFluxo != null && alteraFluxo.equals("1")) {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO [dbo].[RC_DEB_PAG_CHEQUE] ");
                sql.append("            ([PAG_CD_CTR], ");
                sql.append("             [CPF], ");
                sql.append("             [CMC7], ");
                sql.append("             [DT_CHEQUE], ");
                sql.append("             [DT_VENCTO], ");
                sql.append("             [ANO_CHQ], ");
                sql.append("             [MES_ANO_CNT_CHQ]) ");
                sql.append("VALUES      (?,?,?,?,?,?,?)");
                PagamentoCheque cheque = pt.getDocumentoCheque();
                pstmt2 = connection.prepareStatement(sql.toString());
                // In the "1" branch the detail row depends on pt already holding a control code
                // from an earlier step.
                pstmt2.setInt(1, pt.getCdCtr());
                pstmt2.setString(2, cheque.getCpf());
                pstmt2.setString(3, cheque.getCmc7());
                pstmt2.setDate(4, super.toSqlDate(cheque.getDtCheque()));
                pstmt2.setDate(5, super.toSqlDate(cheque.getDtVencto()));
                pstmt2.setString(6, cheque.getAnoChq());
                // The getter name getMesAnoCntCqh is used as it stands; its value fills
                // MES_ANO_CNT_CHQ.
                pstmt2.setString(7, cheque.getMesAnoCntCqh());
                pstmt2.execute();
            } else {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO [dbo].[RC_DEB_PAG] ");
                sql.append(" (CD_EMP, CD_FILIAL, CD_RC_DEB, CD_ORC_PAG, CD_TIPO_PAG, CD_TIPO_MOEDA, VLR_PAG, VLR_TROCO)");
                sql.append("VALUES(?,?,?,?,?,?,?,?)");
                pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
                pstmt.setInt(1, pc.getCdEmp());
                pstmt.setInt(2, pc.getCdFilial());
                pstmt.setInt(3, pc.getCodDocumento());
                if (pt.getCdOrcPag() != 0) {
                    pstmt.setInt(4, pt.getCdOrcPag());
                } else {
                    pstmt.setNull(4, Types.INTEGER);
                }
                pstmt.setInt(5, pt.getCdTipoPag());
                pstmt.setInt(6, pt.getCdTipoMoeda());
                pstmt.setBigDecimal(7, pt.getVlrPag());
                pstmt.setBigDecimal(8, pt.getVlrTroco());
                resultSet = pstmt.executeQuery();
                // The cheque row is written only when the RC_DEB_PAG insert returns a key row.
                if (resultSet.next()) {
                    pt.setCdCtr(resultSet.getInt(1));
                    sql = new StringBuilder();
                    sql.append("INSERT INTO [dbo].[RC_DEB_PAG_CHEQUE] ");
                    sql.append("            ([PAG_CD_CTR], ");
                    sql.append("             [CPF], ");
                    sql.append("             [CMC7], ");
                    sql.append("             [DT_CHEQUE], ");
                    sql.append("             [DT_VENCTO], ");
                    sql.append("             [ANO_CHQ], ");
                    sql.append("             [MES_ANO_CNT_CHQ]) ");
                    sql.append("VALUES      (?,?,?,?,?,?,?)");
                    PagamentoCheque cheque = pt.getDocumentoCheque();
                    pstmt2 = connection.prepareStatement(sql.toString());
                    pstmt2.setInt(1, pt.getCdCtr());
                    pstmt2.setString(2, cheque.getCpf());
                    pstmt2.setString(3, cheque.getCmc7());
                    pstmt2.setDate(4, super.toSqlDate(cheque.getDtCheque()));
                    pstmt2.setDate(5, super.toSqlDate(cheque.getDtVencto()));
                    pstmt2.setString(6, cheque.getAnoChq());
                    pstmt2.setString(7, cheque.getMesAnoCntCqh());
                    pstmt2.execute();
                }
            }
        } catch (SQLException ex) {
            RetornoException retornoException = new RetornoException("Erro ao incluir vinculo de pagamento cheque do pedido televendas com nota fiscal", ex);
            throw retornoException;
        } finally {
            super.fecharCursores(pstmt2, resultSet, pstmt);
        }
    }

    /**
     * Records an NCC payment with the same two-branch pattern. The detail row stores only the
     * control code and the NCC control code taken from the payment's NCC document.
     */
    public void addPagamentoNCC(DebitoCredito pc, PagamentoTelevendas pt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PreparedStatement pstmt2 = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
            String alteraFluxo = cpa.getParamFilial(pc.getCdEmp(), pc.getCdFilial(), "ALTERA_FLUXO_NFE_GERAR_FINANCEIRO");
            // With the parameter at "1", no RC_DEB_PAG row is written here and the existing
            // control code on pt is reused.
            if (alteraFluxo != null && alteraFluxo.equals("1")) {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO [dbo].[RC_DEB_PAG_NCC] ");
                sql.append("            ([PAG_CD_CTR], ");
                sql.append("             [CD_CTR_NCC] ) ");
                sql.append("VALUES      (?,?)");
                PagamentoNcc ncc = pt.getDocumentoNcc();
                pstmt2 = connection.prepareStatement(sql.toString());
                pstmt2.setInt(1, pt.getCdCtr());
                pstmt2.setInt(2, ncc.getCdCtrNcc());
                pstmt2.execute();
            } else {
                StringBuilder sql = new StringBuilder();
                sql.append("INSERT INTO [dbo].[RC_DEB_PAG] ");
                sql.append(" (CD_EMP, CD_FILIAL, CD_RC_DEB, CD_ORC_PAG, CD_TIPO_PAG, CD_TIPO_MOEDA, VLR_PAG, VLR_TROCO)");
                sql.append("VALUES(?,?,?,?,?,?,?,?)");

                pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
                pstmt.setInt(1, pc.getCdEmp());
                pstmt.setInt(2, pc.getCdFilial());
                pstmt.setInt(3, pc.getCodDocumento());
                if (pt.getCdOrcPag() != 0) {
                    pstmt.setInt(4, pt.getCdOrcPag());
                } else {
                    pstmt.setNull(4, Types.INTEGER);
                }
                pstmt.setInt(5, pt.getCdTipoPag());
                pstmt.setInt(6, pt.getCdTipoMoeda());
                pstmt.setBigDecimal(7, pt.getVlrPag());
                pstmt.setBigDecimal(8, pt.getVlrTroco());
                resultSet = pstmt.executeQuery();
                // The generated key becomes the payment's control code and then PAG_CD_CTR of the
                // NCC row.
                if (resultSet.next()) {
                    pt.setCdCtr(resultSet.getInt(1));
                    sql = new StringBuilder();
                    sql.append("INSERT INTO [dbo].[RC_DEB_PAG_NCC] ");
                    sql.append("            ([PAG_CD_CTR], ");
                    sql.append("             [CD_CTR_NCC] ) ");
                    sql.append("VALUES      (?,?)");
                    PagamentoNcc ncc = pt.getDocumentoNcc();
                    pstmt2 = connection.prepareStatement(sql.toString());
                    pstmt2.setInt(1, pt.getCdCtr());
                    pstmt2.setInt(2, ncc.getCdCtrNcc());
                    pstmt2.execute();
                }
            }
        } catch (SQLException ex) {
            RetornoException retornoException = new RetornoException("Erro ao incluir vinculo de pagamento NCC do pedido televendas com nota fiscal", ex);
            throw retornoException;
        } finally {
            super.fecharCursores(pstmt2, resultSet, pstmt);
        }
    }

    /**
     * Sends each televendas payment on the installment to the writer for its currency. Both cheque
     * types share one writer, and cash, duplicata and PIX share the plain payment writer.
     * codDocumento must already be set.
     */
    private void addVinculoFormaPagamentoTelevendas(DebitoCredito pc) throws RetornoException {
        for (PagamentoTelevendas pagamentoTelevenda : pc.getPagamentoTelevendas()) {
            // The code is mapped to EMoeda for every payment; the order of payments on the
            // installment decides the order of the inserts.
            switch (EMoeda.fromCode(pagamentoTelevenda.getCdTipoMoeda())) {
                case CHEQUE_AVISTA:
                case CHEQUE_APRAZO:
                    this.addPagamentoCheque(pc, pagamentoTelevenda);
                    break;
                case DINHEIRO:
                case DUPLICATA:
                case PIX:
                    this.addPagamentoDinheiro(pc, pagamentoTelevenda);
                    break;
                case CARTAO:
                    this.addPagamentoCartao(pc, pagamentoTelevenda);
                    break;
                case NCC:
                    this.addPagamentoNCC(pc, pagamentoTelevenda);
                    break;
                case VALE_COMPRA:
                    this.addPagamentoValeComrpa(pc, pagamentoTelevenda);
                    break;
                // Any other currency, such as CONVENIO or PBM, writes no payment row here.
                default:
                    break;
            }
        }
    }

    /**
     * Generates the crediário parcels and inserts each into RC_CREDIARIO_PARC, then links it to
     * the invoice in RC_CREDIARIO_PARC_EST_NF_SAI using the key just returned. A null payment
     * yields no parcels, so nothing is inserted.
     */
    public void addPendenciaCrediario(NotaFiscal nf, PagamentoTelevendas ptCrediario) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PreparedStatement pstmt2 = null;
        int index;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            // The parcels are rebuilt here from the invoice and payment, so they follow the same
            // split and dates as gerarParcelasCrediario.
            Collection<PagamentoCrediarioParcela> crediarioParcelas = this.gerarParcelasCrediario(nf, ptCrediario);
            StringBuilder sql = new StringBuilder();

            sql.append("INSERT INTO RC_CREDIARIO_PARC ");
            sql.append("    (CD_EMP,CD_FILIAL,PARC_CRED,DT_LANC_CRED,DT_FECHA_CRED,VLR_PARC_CRED,STS_LANC_CRED, ");
            sql.append("    CD_USU,DT_CAD,CD_TP_LANC,QT_PARC_VD_CRED,DT_VENCTO_CRED,SLD_PARC_CRED, ");
            sql.append("    DT_CONSD,PARC_MNT_PDV_ERRO,CD_CLI,CD_VD,NR_FATURA,CGC_CPF) ");
            sql.append("VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ");

            pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            // The link statement is prepared once and reused for every parcel; only its four
            // parameters change each round.
            pstmt2 = connection.prepareStatement("INSERT INTO RC_CREDIARIO_PARC_EST_NF_SAI (CD_EMP, CD_FILIAL, CD_NF, CD_CTR) VALUES(?,?,?,?)");
            for (PagamentoCrediarioParcela pcp : crediarioParcelas) {
                index = 1;
                pstmt.setInt(index++, pcp.getCdEmp());
                pstmt.setInt(index++, pcp.getCdFilial());
                pstmt.setInt(index++, pcp.getParcCred());
                pstmt.setDate(index++, super.toSqlDate(pcp.getDtLancCred()));
                pstmt.setDate(index++, super.toSqlDate(pcp.getDtFechaCred()));
                pstmt.setBigDecimal(index++, pcp.getVlrParcCred());
                pstmt.setInt(index++, pcp.getStsLancCred());
                pstmt.setInt(index++, pcp.getCdUsu());
                pstmt.setTimestamp(index++, super.toTimestamp(pcp.getDtCad()));
                pstmt.setInt(index++, pcp.getCdTpLanc());
                pstmt.setInt(index++, pcp.getQtParcVdCred());
                pstmt.setDate(index++, super.toSqlDate(pcp.getDtVenctoCred()));
                pstmt.setBigDecimal(index++, pcp.getSldParcCred());
                pstmt.setTimestamp(index++, super.toTimestamp(pcp.getDtConsd()));
                pstmt.setInt(index++, pcp.getParcMntPdvErro());
                pstmt.setInt(index++, pcp.getCdCli());
                pstmt.setInt(index++, pcp.getCdVd());
                pstmt.setString(index++, pcp.getNrFatura());
                pstmt.setString(index++, pcp.getCgcCpf());
                // The first column of the returned row is taken as the parcel's control code and
                // stored on it before being used in the link row.
                resultSet = pstmt.executeQuery();
                if (resultSet.next()) {
                    pcp.setCdCtr(resultSet.getInt(1));
                    pstmt2.setInt(1, pcp.getCdEmp());
                    pstmt2.setInt(2, pcp.getCdFilial());
                    // The invoice code written to the link table is the parcel's sale code, which
                    // gerarParcelasCrediario set from the credit invoice's cdNf.
                    pstmt2.setInt(3, pcp.getCdVd());
                    pstmt2.setInt(4, pcp.getCdCtr());
                    pstmt2.execute();
                } else {
                    // This RetornoException is not an SQLException, so it leaves the method with
                    // this message rather than the generic one below. Parcels inserted before it
                    // stay as they are as far as this method is concerned.
                    throw new RetornoException("Nao foi possivel inserir registro de parcela de crediário");
                }
            }

        } catch (SQLException ex) {
            RetornoException retornoException = new RetornoException("Erro ao incluir vinculo de pagamento crediário com nota fiscal", ex);
            throw retornoException;
        } finally {
            super.fecharCursores(pstmt2, resultSet, pstmt);
        }
    }

    /**
     * Records a vale compra payment with no parameter branch: always an RC_DEB_PAG row, then an
     * RC_DEB_PAG_VALE_COMPRA row carrying the voucher code and origin type under the returned key.
     */
    private void addPagamentoValeComrpa(DebitoCredito pc, PagamentoTelevendas pt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PreparedStatement pstmt2 = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [dbo].[RC_DEB_PAG] ");
            sql.append(" (CD_EMP, CD_FILIAL, CD_RC_DEB, CD_ORC_PAG, CD_TIPO_PAG, CD_TIPO_MOEDA, VLR_PAG, VLR_TROCO)");
            sql.append("VALUES(?,?,?,?,?,?,?,?)");

            pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            pstmt.setInt(1, pc.getCdEmp());
            pstmt.setInt(2, pc.getCdFilial());
            pstmt.setInt(3, pc.getCodDocumento());
            if (pt.getCdOrcPag() != 0) {
                pstmt.setInt(4, pt.getCdOrcPag());
            } else {
                pstmt.setNull(4, Types.INTEGER);
            }
            pstmt.setInt(5, pt.getCdTipoPag());
            pstmt.setInt(6, pt.getCdTipoMoeda());
            pstmt.setBigDecimal(7, pt.getVlrPag());
            pstmt.setBigDecimal(8, pt.getVlrTroco());
            // The returned key is stored on the payment as its control code before the voucher row
            // uses it.
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                pt.setCdCtr(resultSet.getInt(1));
                sql = new StringBuilder();
                sql.append("INSERT INTO [dbo].[RC_DEB_PAG_VALE_COMPRA] ");
                sql.append("            ([PAG_CD_CTR], ");
                sql.append("             [CD_VALE_COMPRA], ");
                sql.append("             [TP_ORIGEM] ) ");
                sql.append("VALUES      (?,?,?)");
                PagamentoValeCompra pvc = pt.getDocumentoValeCompra();
                pstmt2 = connection.prepareStatement(sql.toString());
                pstmt2.setInt(1, pt.getCdCtr());
                // The voucher code is written as text, while the origin type is an integer.
                pstmt2.setString(2, pvc.getCdValeCompra());
                pstmt2.setInt(3, pvc.getTpOrigem());
                pstmt2.execute();
            }
        } catch (SQLException ex) {
            RetornoException retornoException = new RetornoException("Erro ao incluir vinculo de pagamento Vale Compra do pedido televendas com nota fiscal", ex);
            throw retornoException;
        } finally {
            super.fecharCursores(pstmt2, resultSet, pstmt);
        }
    }

    /**
     * Stores the installment's boleto number as its nosso número, keyed by company, branch and the
     * RC_DEB code. It is called only from addRecebimentoDebito, after codDocumento has been set.
     */
    private void addNossoNumeroOrigemTelevendas(DebitoCredito pc) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO RC_DEB_NOSSO_NUMERO ");
            sql.append("(CD_EMP, CD_FILIAL, CD_RC_DEB, NOSSO_NUMERO, DT_CAD, CD_USU)");
            sql.append("VALUES(?,?,?,?,?,?)");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pc.getCdEmp());
            pstmt.setInt(2, pc.getCdFilial());
            pstmt.setInt(3, pc.getCodDocumento());
            pstmt.setString(4, pc.getNrBoleta());
            // Registration date is the database date, and the user is the one on the installment
            // (1 for the generators in this class).
            pstmt.setDate(5, super.toSqlDate(super.getDateDB()));
            pstmt.setInt(6, pc.getCdUsu());
            pstmt.executeUpdate();
        } catch (SQLException ex) {
            RetornoException retornoException = new RetornoException("Erro ao incluir vinculo de pagamento boleto do pedido televendas com nota fiscal", ex);
            throw retornoException;
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Builds card installments with the same split as crediário but with due dates counted from
     * the current JVM time rather than the invoice emission. The first is due 30 days ahead and
     * each next one 30 days later. A null payment returns an empty list.
     */
    public Collection<DebitoCredito> gerarFaturasCartao(NotaFiscal nfe, PagamentoTelevendas pt) throws RetornoException {
        Collection<DebitoCredito> pcs = new ArrayList<DebitoCredito>();
        Calendar calendar = Calendar.getInstance();
        if (pt != null) {

            PagamentoCartao pc = pt.getDocumentoCartao();
            BigDecimal qtParc = new BigDecimal(pc.getQtdeParc());

            // Zero or negative parcel counts are rejected before the division below.
            if (qtParc.compareTo(BigDecimal.ZERO) <= 0) {
                throw new RetornoException(
                        String.format(
                                "Erro ao gerar parcelamento de fatura pois condição de "
                                        + "pagamento cartão não tem parcela definida"
                        ));
            }

            PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
            /* Divide o valor do pagamento pelo numero de parcelas */
            BigDecimal valorParcela = pt.getVlrPag().divide(qtParc, 2, RoundingMode.HALF_EVEN);
            /* Recupera o saldo */
            BigDecimal valorSaldo = pt.getVlrPag().subtract(valorParcela.multiply(qtParc));
            /* Primeiro vencimento 30 dias a partir de hoje */
            calendar.setTime(new Date());
            // new Date() reads the application server clock, while validarFatura measures its
            // limit from the database date.
            calendar.add(Calendar.DAY_OF_YEAR, 30);

            // Example: 3 parcels of a 100.00 payment are due at +30, +60 and +90 days from now,
            // with values 33.34, 33.33 and 33.33.
            for (int i = 0; i < pc.getQtdeParc(); i++) {
                DebitoCredito dc = new DebitoCredito();
                int parcela = pcs.size() + 1;
                /* Monta titulo, com nota + sequencia com 2 digitos */
                String titulo = cnf.getNrNf() + "-" + Utils.padLeft(2, pcs.size() + 1);
                // The document number carries the parcel's due date, which changes each round
                // because the calendar advances at the end of the loop.
                String nrDoc = String.format("%04d.%03d.%08d.%09d.%s.%02d",
                        nfe.getCdFilial(),
                        nfe.getCdNfSerie(),
                        nfe.getDestinatario().getCodigo(),
                        cnf.getNrNf(),
                        Utils.df_YYYYMMDD.format(calendar.getTime()),
                        parcela
                );
                dc.setParc(parcela);
                dc.setDtVencto(calendar.getTime());
                dc.setVlrDp(valorParcela.add(valorSaldo));
                dc.setVlrNf(cnf.getVlrNf());
                dc.setCdNf(cnf.getCdNf());
                dc.setNrDoc(nrDoc);
                dc.setNrTit(titulo);
                dc.setCdEmp(nfe.getCdEmp());
                dc.setCdFilial(nfe.getCdFilial());
                dc.setCodClienteOuFornecedor(nfe.getDestinatario().getCodigo());
                // As in the crediário generator, movement type 0 assigns the installment to the
                // emitter instead of the recipient.
                if (nfe.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                    dc.setCodClienteOuFornecedor(nfe.getEmitente().getCodigo());
                }
                dc.setDtCad(super.getDateDB());
                dc.setCdUsu(1);
                dc.setDtEmis(cnf.getDtEmiNf());
                dc.setSldDp(dc.getVlrDp());
                // Collection code 0, as in the crediário installments; origin is not set here,
                // unlike the crediário and PBM generators.
                dc.setCob(EPagamentoFormaCobranca.fromCode(0));
                pcs.add(dc);
                /* Zera o saldo pois já foi acrescentado na primeira parcela da operação */
                valorSaldo = BigDecimal.ZERO;
                // The calendar is never reset inside the loop, so the 30-day steps accumulate from
                // the first due date.
                calendar.add(Calendar.DAY_OF_YEAR, 30);
            }
        }
        return pcs;
    }

}
