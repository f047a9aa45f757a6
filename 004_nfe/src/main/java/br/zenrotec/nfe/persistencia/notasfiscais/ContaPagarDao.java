/*
 * Writes accounts-payable records for supplier invoices into SQL Server tables through the
 * principal connection of the inherited conexao. addPagamento validates a Pagamento and reserves a
 * yearly duplicate control number. It stamps that number and year on every document and fatura,
 * then inserts the note links and one PG_CRED title per fatura. When the faturas carry return
 * values, it also adds a supplier debit linked back to those titles and notes. Keys are generated
 * inside each SQL batch as MAX+1 and read back with a trailing SELECT, so later steps depend on
 * values written into the entities by earlier ones. addPagamentoImposto separately totals retained
 * ISS, PIS and COFINS over service items, and gerarFaturas delegates installment generation to the
 * superclass.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ETipoImposto;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.ISSQN;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoImposto;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDebitoDocumento;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoRecebimentoControle;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Classe de acesso a tabelas de titulos a pagar
 *
 */
public class ContaPagarDao extends ContaReceberPagarDao {

    /**
     * construtor da classe
     *
     * @param conexao
     * @throws RetornoException
     */
    public ContaPagarDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Adiciona um pagamento no sistema,
     * Tabelas afetadas PG_CRED_DUP_NR_CTR, EST_NF_ENT, PG_CRED_NF, PG_CRED
     * e PG_CRED_EST_NF_ENT
     *
     * Havendo valor de devolucao nas faturas tambem
     * e gerado um debito do fornecedor
     *
     * @param p
     * @return
     * @throws RetornoException
     */
    public boolean addPagamento(Pagamento p) throws RetornoException {
        // pdd accumulates the supplier debit while the fatura loop below runs; it is inserted only
        // if its total ends above zero.
        PagamentoDebitoDocumento pdd = new PagamentoDebitoDocumento();
        // A null Pagamento, a null document list or an empty one is rejected before anything is
        // written to the database.
        if (p == null || p.getDocumentos() == null || p.getDocumentos().isEmpty()) {
            throw new RetornoException("Relação de documentos não informada para lançamento de contas a pagar");
        }
        // The totals check runs before any insert; the message shows both totals formatted with
        // Utils.formatoNR so the user can see how far apart they are.
        if (!p.isFaturasValidas()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Valor das faturas não coincidem com o valor do documento\n");
            sb.append("Valor das faturas....: ").append(Utils.formatoNR.format(p.getVlrFaturas())).append("\n");
            sb.append("Valor das documentos.: ").append(Utils.formatoNR.format(p.getVlrDocumentos()));
            throw new RetornoException(sb.toString());
        }
        Collection<DocumentoPagementoRecebimento> documentos = p.getDocumentos();
        // The faturas are validated right after this, before the control number is reserved, and
        // that validation may move their due dates; every insert below uses the adjusted dates.
        Collection<DebitoCredito> faturas = p.getFaturas();
        //Valida as faturas
        validarFatura(faturas);

        //Cria o controle de documento financeiro
        PagamentoRecebimentoControle controle = new PagamentoRecebimentoControle();
        controle.setCdEmp(p.getCdEmp());
        controle.setCdFilial(p.getCdFilial());
        //Define o tipo do documento controle financeiro
        //0 - Duplicata de pagamento
        controle.setTpDoc(0);
        // Must run before the two loops below: it fills controle with the generated NR_DP and ANO
        // that they copy onto each document and fatura.
        addControleDuplicataPagCredito(controle);
        //Atualiza o documento financeiro para este lacamento
        for (DocumentoPagementoRecebimento pcd : documentos) {
            // Every document receives the same control number, year, company and branch, which
            // addPagamentoCreditoNf later writes to PG_CRED_NF.
            pcd.setNrDp(controle.getNrDp());
            pcd.setAno(controle.getAno());
            pcd.setCdEmp(controle.getCdEmp());
            pcd.setCdFilial(controle.getCdFilial());
        }
        //Adiciona a informacao do controle nas faturas
        for (DebitoCredito pc : faturas) {
            // VlrDeb grows by each fatura's return value, so returns of 10.00 and 5.50 add 15.50
            // to it; company, supplier, user and debit date are overwritten on each pass, so the
            // last fatura's values are the ones stored.
            pc.setNrDp(controle.getNrDp());
            pc.setAno(controle.getAno());
            pdd.setVlrDeb(pdd.getVlrDeb().add(pc.getVlrDevolucao()));
            pdd.setCdEmp(pc.getCdEmp());
            pdd.setCdForn(pc.getCodClienteOuFornecedor());
            pdd.setCdUsu(pc.getCdUsu());
            pdd.setDtDeb(pc.getDtCad());
        }
        //Altera a forma de pagamento para aprazo
        alterFormaPagamentoNotaFiscal(documentos, faturas.iterator().next());
        //Adiciona a nota fiscal ao documento financeiro
        addPagamentoCreditoNf(p.getDocumentos());
        //Adiciona as duplicatas apartir dos dados da fatura
        addPagamentoCredito(faturas);
        //Verifica se existem debitos
        //Caso exista efetuar o debito do fornecedor
        if (pdd.getVlrDeb().compareTo(BigDecimal.ZERO) > 0) {
            // By this point the notes were switched to installment payment using the first
            // fatura's due date, and an empty fatura collection would already have thrown
            // NoSuchElementException there. The PG_CRED_NF rows were added, and each fatura
            // received its CD_PG_CRED, which addPagamentoDebitoCredito needs.
            pdd.setDsHist("");
            // Writes the generated CD_DEB_FORN back into pdd; both link inserts that follow read
            // it, so this call must come first.
            addPagamentoDebito(pdd);
            // Links the debit to every fatura's title, including faturas whose own return value is
            // zero.
            addPagamentoDebitoCredito(faturas, pdd.getCdDebForn());
            addPagamentoDebitoNotaFiscal(faturas, pdd.getCdDebForn());
        }
        //Vincula o controle a cada nota fiscal de entrada
        for (DocumentoPagementoRecebimento pcd : documentos) {
            // Only documents that are PagamentoCreditoNotaFiscal get a PG_CRED_EST_NF_ENT row;
            // other document kinds are linked only through PG_CRED_NF.
            if ((Object) pcd instanceof PagamentoCreditoNotaFiscal) {
                PagamentoCreditoNotaFiscal nf = (PagamentoCreditoNotaFiscal) (Object) pcd;
                addControlePagamentoNotaFiscalEntrada(controle, nf.getCdNf());
            }
        }
        // Every failure surfaces as an exception, so this method never returns false.
        return true;
    }

    /**
     * Cria controle de duplicada de pagamento para um documento
     *
     * @param controle
     * @throws RetornoException
     */
    private void addControleDuplicataPagCredito(PagamentoRecebimentoControle controle) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_FILIAL INT ");
            sql.append("DECLARE @NF_DP INT ");
            sql.append("DECLARE @ANO INT ");
            sql.append("SET @CD_EMP = ? ");
            sql.append("SET @CD_FILIAL = ? ");
            // The year comes from the database server clock and is part of the key, so numbering
            // restarts for each new year.
            sql.append("SET @ANO = DATEPART(YEAR, GETDATE()) ");
            // The next number is the highest NR_DP for this company, branch, year and TP_DOC 0,
            // plus one; with no rows COALESCE yields 0, so the result is 1.
            sql.append("SET @NF_DP = (SELECT COALESCE(MAX(NR_DP), 0) + 1 FROM PG_CRED_DUP_NR_CTR WHERE CD_EMP = @CD_EMP AND CD_FILIAL = @CD_FILIAL AND ANO = @ANO AND TP_DOC = 0) ");
            // The first number of a year is replaced by the two-digit year times 100000 plus 1:
            // with @ANO%100 equal to 7 it becomes 700001, and later calls continue 700002, 700003
            // from that maximum.
            sql.append("IF  @NF_DP = 1  ");
            sql.append("    SET @NF_DP = ((@ANO%100) * 100000 ) + 1 ");
            sql.append("INSERT INTO [DBO].[PG_CRED_DUP_NR_CTR] (CD_EMP,CD_FILIAL,NR_DP, ANO, TP_DOC) ");
            // The inserted TP_DOC comes from the third parameter, while the lookup above always
            // counts TP_DOC 0 rows; addPagamento sets tpDoc to 0, so both agree on that path.
            sql.append("VALUES (@CD_EMP, @CD_FILIAL, @NF_DP, @ANO, ?); SELECT @NF_DP NF_DP, @ANO ANO; ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, controle.getCdEmp());
            pstmt.setInt(2, controle.getCdFilial());
            pstmt.setInt(3, controle.getTpDoc());
            resultSet = pstmt.executeQuery();
            // If no row comes back, controle keeps whatever NR_DP and ANO it already held.
            if (resultSet.next()) {
                controle.setNrDp(resultSet.getInt("NF_DP"));
                controle.setAno(resultSet.getInt("ANO"));
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível criar controle de duplicata de pagamento", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Valida se os dados das faturas estao corretos para a
     * inclusao, respeitando as regras do lancamento
     *
     * @param faturas
     * @throws RetornoException
     */
    private void validarFatura(Collection<DebitoCredito> faturas) throws RetornoException {
        UtilDao ud = new UtilDao(this.conexao);
        CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        // dtLimite starts at the database date rather than the local clock and is then pushed
        // forward by the configured number of days.
        Calendar dtLimite = Calendar.getInstance();
        dtLimite.setTime(super.getDateDB());
        // hoje keeps an unshifted copy of the database date to anchor recalculated due dates.
        Calendar hoje = (Calendar) dtLimite.clone();
        // Company parameter: value 1 makes each due date be recomputed from the database date, and
        // the default 0 leaves due dates as entered.
        int gerarFinanDtEnt = cpa.getParamEmpresa(1, "FLAG_GERAR_FINANCEIRO_APARTIR_DT_ENT", Integer.valueOf(0)).intValue();
        // Maximum number of days ahead a due date may fall, default 365; a due date exactly at the
        // limit passes because only after() is refused.
        int flagPermiteDtVencVaior = cpa.getParamEmpresa(1, "FLAG_PERMITE_DT_VENC_MAIOR", Integer.valueOf(365)).intValue();
        dtLimite.add(Calendar.DAY_OF_YEAR, flagPermiteDtVencVaior);
        for (DebitoCredito pc : faturas) {
            // Checks run in this order and the first failure aborts the whole call, so later
            // faturas are not examined once one is bad; the title number comes first because later
            // messages append it.
            if (pc.getNrTit() == null || pc.getNrTit().isEmpty()) {
                throw new RetornoException("Número do título não informado na fatura ");
            }
            if (pc.getDtEmis() == null) {
                throw new RetornoException("Data de emissão não informado na fatura ".concat(pc.getNrTit()));
            }
            if (pc.getDtVencto() == null) {
                throw new RetornoException("Data de vencimento nvo informado na fatura ".concat(pc.getNrTit()));
            }
            if (gerarFinanDtEnt == 1) {
                long time = pc.getDtEmis().getTime();
                long time1 = pc.getDtVencto().getTime();
                // Whole days between emission and due date, by integer division of milliseconds by
                // 86400000; an interval of 30.9 days truncates to 30.
                int dia = (int) ((time1 - time) / (1000 * 60 * 60 * 24));
                // Each offset is added to a fresh copy of hoje. Intervals of 30 and 60 days give
                // due dates 30 and 60 days after the database date.
                Calendar vencto = (Calendar) hoje.clone();
                vencto.add(Calendar.DAY_OF_YEAR, dia);
                pc.setDtVencto(vencto.getTime());
            }
            // Runs after the possible rebase, so the blocked-date lookup in UtilDao sees the
            // adjusted due date.
            if (ud.isCreditoBloqueiaVencimento(pc.getDtVencto())) {
                throw new RetornoException(String.format("Data de vencimento %s bloqueado para o lançamento\nPor favor entre em contaco com setor financeiro", Utils.formatoDataSimples.format(pc.getDtVencto())));
            }
            //Regras do negocio
            if (pc.getDtVencto().after(dtLimite.getTime())) {
                throw new RetornoException(String.format("Data de vencimento %s excede o limite máximo de lan\ufffdamento\nPor favor entre em contaco com setor financeiro", Utils.formatoDataSimples.format(pc.getDtVencto())));
            }
            // Zero is treated as missing for the company, branch, installment, supplier and
            // history codes.
            if (pc.getCdEmp() == 0) {
                throw new RetornoException("Cdigo da empresa não informado na fatura ".concat(pc.getNrTit()));
            }
            if (pc.getCdFilial() == 0) {
                throw new RetornoException("Código da filial não informado na fatura ".concat(pc.getNrTit()));
            }
            if (pc.getParc() == 0) {
                throw new RetornoException("Número da parcela não informado na fatura ".concat(pc.getNrTit()));
            }
            if (pc.getCodClienteOuFornecedor() == 0) {
                throw new RetornoException("Código do fornecedor não informado na fatura ".concat(pc.getNrTit()));
            }
            // Only a value equal to zero is refused; compareTo ignores scale, so 0.00 is refused
            // as well.
            if (pc.getVlrDp().compareTo(BigDecimal.ZERO) == 0) {
                throw new RetornoException("Valor não informado na fatura ".concat(pc.getNrTit()));
            }
            // Equal emission and due dates pass, and only an emission strictly later fails; with
            // the rebase active this compares the original emission date with the new due date.
            if (pc.getDtEmis().after(pc.getDtVencto())) {
                throw new RetornoException(String.format("Data de emissão não pode ser superiror a data de vencimento\nTítulo [%s]\nEmissão [%s]\nVencimento [%s]", pc.getNrTit(), Utils.formatoDataSimples.format(pc.getDtEmis()), Utils.formatoDataSimples.format(pc.getDtVencto())));
            }
            if (pc.getCob() == null) {
                throw new RetornoException("Forma de cobrança não informado na fatura ".concat(pc.getNrTit()));
            }
            if (pc.getCdHist() == 0) {
                throw new RetornoException("Histórico não informado na fatura ".concat(pc.getNrTit()));
            }
        }
    }

    /**
     * Adiciona uma duplicata para o cdNf
     *
     * @param fatura
     * @throws RetornoException
     */
    private void addPagamentoCredito(DebitoCredito fatura) throws RetornoException {
        // Wraps the single fatura in a one-element list so it takes the same insert path and also
        // gets its CD_PG_CRED written back.
        Collection<DebitoCredito> faturas = new ArrayList<>();
        faturas.add(fatura);
        addPagamentoCredito(faturas);
    }

    private void addPagamentoCredito(Collection<DebitoCredito> faturas) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_FILIAL INT ");
            sql.append("DECLARE @CD_PG_CRED INT ");
            sql.append("SET @CD_EMP = ? ");
            sql.append("SET @CD_FILIAL = ? ");
            // Each execution computes its own key as the highest CD_PG_CRED for the company and
            // branch plus one, so faturas in one loop get consecutive keys, e.g. 41, 42, 43 after
            // an existing maximum of 40.
            sql.append("SET @CD_PG_CRED = (SELECT COALESCE(MAX(CD_PG_CRED), 0) + 1 FROM PG_CRED WHERE CD_EMP = @CD_EMP AND CD_FILIAL = @CD_FILIAL) ");
            sql.append("INSERT INTO [DBO].[PG_CRED] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_PG_CRED], ");
            sql.append("             [CD_NF], ");
            sql.append("             [NR_DP], ");
            sql.append("             [ANO], ");
            sql.append("             [PARC], ");
            sql.append("             [CD_FORN], ");
            sql.append("             [VLR_DP], ");
            sql.append("             [DT_EMIS], ");
            sql.append("             [DT_VENCTO], ");
            sql.append("             [SLD_DP], ");
            sql.append("             [STS_DP], ");
            sql.append("             [COB], ");
            sql.append("             [NR_BOLETA], ");
            sql.append("             [ORIG_LANC], ");
            sql.append("             [CD_HIST], ");
            sql.append("             [HIST], ");
            sql.append("             [NR_DOC], ");
            sql.append("             [CD_BC], ");
            sql.append("             [VLR_NF], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [CHQ_LANC], ");
            sql.append("             [V_NF], ");
            sql.append("             [TP_DP], ");
            sql.append("             [VLR_DESC], ");
            sql.append("             [VLR_JUROS], ");
            sql.append("             [NR_TIT], ");
            sql.append("             [VLR_DESP_OUTR], ");
            sql.append("             [VLR_DEVOLUCAO], ");
            sql.append("             [ST_CHK]) ");
            // VLR_DP and SLD_DP are rounded to two decimals by the server, so 100.456 is stored as
            // 100.46; the other amounts are stored exactly as bound.
            sql.append("VALUES     (@CD_EMP, @CD_FILIAL, @CD_PG_CRED, ?, ?, ?, ?, ?, ROUND(?,2), ?, ?, ROUND(?,2), ?, ?, ?, ");
            sql.append("            ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?); SELECT @CD_PG_CRED CD_PG_CRED");
            pstmt = connection.prepareStatement(sql.toString());
            // The statement is executed once per fatura rather than batched because each execution
            // returns its generated key.
            for (DebitoCredito pc : faturas) {
                pstmt.setInt(1, pc.getCdEmp());//CD_EMP
                pstmt.setInt(2, pc.getCdFilial());//CD_FILIAL
                pstmt.setInt(3, pc.getCdNf());//CD_NF
                pstmt.setInt(4, pc.getNrDp());//NR_DP
                pstmt.setInt(5, pc.getAno());//ANO
                pstmt.setInt(6, pc.getParc());//PARC
                pstmt.setInt(7, pc.getCodClienteOuFornecedor());//CD_FORN
                pstmt.setBigDecimal(8, pc.getVlrDp());//VLR_DP
                pstmt.setDate(9, super.toSqlDate(pc.getDtEmis()));//DT_EMIS
                pstmt.setDate(10, super.toSqlDate(pc.getDtVencto()));//DT_VENCTO
                pstmt.setBigDecimal(11, pc.getSldDp());//SLD_DP
                pstmt.setInt(12, pc.getStsDp());//STS_DP
                // COB is stored as the enum ordinal, so reordering the enum's constants would
                // change the meaning of stored values.
                pstmt.setInt(13, pc.getCob().ordinal());//COB
                pstmt.setString(14, pc.getNrBoleta());//NR_BOLETA
                pstmt.setInt(15, pc.getOrigLanc());//ORIG_LANC
                pstmt.setInt(16, pc.getCdHist());//CD_HIST
                pstmt.setString(17, pc.getHist());//HIST
                pstmt.setString(18, Utils.limitarTamanhoStr(pc.getNrDoc(), 60));//NR_DOC
                pstmt.setInt(19, pc.getCdBc());//CD_BC
                pstmt.setBigDecimal(20, pc.getVlrNf());//VLR_NF
                // DT_CAD is the database date at insert time, not the fatura's own registration
                // date.
                pstmt.setDate(21, super.toSqlDate(super.getDateDB()));//DT_CAD
                pstmt.setInt(22, pc.getCdUsu());//CD_USU
                pstmt.setInt(23, pc.getChqLanc());//CHQ_LANC
                pstmt.setInt(24, pc.getvNf());
                pstmt.setInt(25, pc.getTpDupl());//TP_DP
                pstmt.setBigDecimal(26, pc.getVlrDesc());//VLR_DESC
                pstmt.setBigDecimal(27, pc.getVlrJuros());//VLR_JUROS
                pstmt.setString(28, pc.getNrTit());//NR_TIT
                pstmt.setBigDecimal(29, pc.getVlrDespOutr());
                pstmt.setBigDecimal(30, pc.getVlrDevolucao());
                pstmt.setInt(31, pc.getStChk());
                resultSet = pstmt.executeQuery();
                resultSet.next();
                // The returned key goes into codDocumento, where addPagamentoDebitoCredito reads
                // it to link the supplier debit.
                pc.setCodDocumento(resultSet.getInt("CD_PG_CRED"));
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar dados no pagamento de crédito", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Adiciona o vinculo do documento com a nota fiscal
     * na tabela PG_CRED_NF
     *
     * @param documentos
     * @throws RetornoException
     */
    private void addPagamentoCreditoNf(Collection<DocumentoPagementoRecebimento> documentos) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[PG_CRED_NF] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [NR_NF], ");
            sql.append("             [NR_DP], ");
            sql.append("             [ANO], ");
            sql.append("             [DT_EMI_NF], ");
            sql.append("             [VLR_NF], ");
            sql.append("             [CD_NF]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            // One batched insert per document; NR_DP and ANO must already hold the control values
            // that addPagamento copied in.
            for (DocumentoPagementoRecebimento pcd : documentos) {
                pstmt.setInt(1, pcd.getCdEmp());//CD_EMP
                pstmt.setInt(2, pcd.getCdFilial());//CD_FILIAL
                pstmt.setInt(3, pcd.getNrNf());//NR_NF
                pstmt.setInt(4, pcd.getNrDp());//NR_DP
                pstmt.setInt(5, pcd.getAno());//ANO
                pstmt.setDate(6, super.toSqlDate(pcd.getDtEmiNf()));//DT_EMI_NF
                pstmt.setBigDecimal(7, pcd.getVlrNf());//VLR_NF
                pstmt.setInt(8, pcd.getCdNf());//CD_NF
                pstmt.addBatch();
            }
            // An empty collection never reaches this point from addPagamento, which rejects empty
            // document lists first.
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar vinculo do documento", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Vincula o controle de duplicata de pagamento
     * a nota fiscal de entrada na tabela PG_CRED_EST_NF_ENT
     *
     * @param pagamentoControle
     * @param cdNf
     * @throws RetornoException
     */
    private void addControlePagamentoNotaFiscalEntrada(PagamentoRecebimentoControle pagamentoControle, int cdNf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[PG_CRED_EST_NF_ENT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [NR_DP], ");
            sql.append("             [ANO]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?) ");
            pstmt = connection.prepareStatement(sql.toString());
            // Company and branch come from the control record rather than the note, so the link
            // uses the payment's company and branch.
            pstmt.setInt(1, pagamentoControle.getCdEmp());
            pstmt.setInt(2, pagamentoControle.getCdFilial());
            pstmt.setInt(3, cdNf);
            pstmt.setInt(4, pagamentoControle.getNrDp());
            pstmt.setInt(5, pagamentoControle.getAno());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar vinculo da nota fiscal com o pedido", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Inserts one PG_DEB_FORN row for the supplier debit held in pdd and stores the generated
     * CD_DEB_FORN back into it for the two link methods below.
     */
    private void addPagamentoDebito(PagamentoDebitoDocumento pdd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DEB_FORN INT ");
            sql.append("SET @CD_EMP = ? ");
            // Unlike PG_CRED, this key is numbered per company only, without branch; an empty
            // table gives 1.
            sql.append("SET @CD_DEB_FORN = (SELECT COALESCE(MAX(CD_DEB_FORN), 0) + 1 FROM PG_DEB_FORN WHERE CD_EMP = @CD_EMP) ");
            sql.append("INSERT INTO [DBO].[PG_DEB_FORN] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_DEB_FORN], ");
            sql.append("             [CD_FORN], ");
            sql.append("             [DT_DEB], ");
            sql.append("             [VLR_DEB], ");
            sql.append("             [CD_USU], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [DS_HIST]) ");
            sql.append("VALUES      (@CD_EMP, @CD_DEB_FORN, ?, ?, ?, ?, ?, ?); SELECT @CD_DEB_FORN CD_DEB_FORN; ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pdd.getCdEmp());
            pstmt.setInt(2, pdd.getCdForn());
            // DT_DEB is the last fatura's registration date copied in addPagamento, while DT_CAD
            // is the current database date.
            pstmt.setTimestamp(3, super.toTimestamp(pdd.getDtDeb()));
            pstmt.setBigDecimal(4, pdd.getVlrDeb());
            pstmt.setInt(5, pdd.getCdUsu());
            pstmt.setTimestamp(6, super.toTimestamp(super.getDateDB()));
            pstmt.setString(7, pdd.getDsHist());
            resultSet = pstmt.executeQuery();
            resultSet.next();
            pdd.setCdDebForn(resultSet.getInt("CD_DEB_FORN"));
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar débito do fornecedor", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Links one supplier debit to each fatura's title in PG_DEB_FORN_PG_CRED as a batch; each
     * fatura's codDocumento must already hold its CD_PG_CRED.
     */
    private void addPagamentoDebitoCredito(Collection<DebitoCredito> pdcds, int cdDebForn) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[PG_DEB_FORN_PG_CRED] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_DEB_FORN], ");
            sql.append("             [CD_PG_CRED]) ");
            sql.append("VALUES      (?, ?, ?, ?) ; ");
            pstmt = connection.prepareStatement(sql.toString());
            //CD_EMP, CD_FILIAL, CD_DEB_FORN, CD_PG_CRED
            for (DebitoCredito pdcd : pdcds) {
                pstmt.setInt(1, pdcd.getCdEmp());
                pstmt.setInt(2, pdcd.getCdFilial());
                pstmt.setInt(3, cdDebForn);
                pstmt.setInt(4, pdcd.getCodDocumento());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar débito do fornecedor", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Links the debit to the note of each fatura in PG_DEB_FORN_EST_NF_ENT, one row per fatura, so
     * two faturas of the same note give two rows with the same CD_NF.
     */
    private void addPagamentoDebitoNotaFiscal(Collection<DebitoCredito> pdnfs, int cdDebForn) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[PG_DEB_FORN_EST_NF_ENT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_DEB_FORN], ");
            sql.append("             [CD_NF]) ");
            sql.append("VALUES      (?, ?, ?, ?) ; ");
            pstmt = connection.prepareStatement(sql.toString());
            //CD_EMP, CD_FILIAL, CD_DEB_FORN, CD_NF
            for (DebitoCredito pdnf : pdnfs) {
                pstmt.setInt(1, pdnf.getCdEmp());
                pstmt.setInt(2, pdnf.getCdFilial());
                pstmt.setInt(3, cdDebForn);
                pstmt.setInt(4, pdnf.getCdNf());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar débito do fornecedor", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Efetuar o calculo dos impostos retidos da nota fiscal
     * para os itens de servico
     * COFINS
     * PIS
     * ISS
     *
     * @param nfe
     * @throws RetornoException
     */
    void addPagamentoImposto(NotaFiscal nfe) throws RetornoException {
        // Only taxes whose summed value ends above zero are added to this list and inserted.
        Collection<PagamentoCreditoImposto> pcis = new ArrayList<PagamentoCreditoImposto>();
        PagamentoCreditoImposto pis = new PagamentoCreditoImposto(ETipoImposto.PIS);
        PagamentoCreditoImposto cof = new PagamentoCreditoImposto(ETipoImposto.COFINS);
        PagamentoCreditoImposto iss = new PagamentoCreditoImposto(ETipoImposto.ISS);
        Collection<NotaFiscalItem> itens = nfe.getNotaFiscalItens();
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        for (NotaFiscalItem item : itens) {
            // Items that are not service items add nothing to any of the three totals.
            if (!item.isProdutoServico()) {
                continue;
            }
            ISSQN issqn = item.getIssqn();
            // Bases and values accumulate across items; two service items with ISS values of 5.00
            // and 3.00 give an ISS total of 8.00.
            iss.setVlrBase(iss.getVlrBase().add(issqn.getValorBaseCalculo()));
            iss.setVlrImp(iss.getVlrImp().add(issqn.getValorIssqn()));
            iss.setPercImp(iss.getPercImp().add(issqn.getPercAliquota()));
            
            pis.setVlrBase(pis.getVlrBase().add(item.getVlrBasePis()));
            pis.setVlrImp(pis.getVlrImp().add(item.getVlrPis()));
            pis.setPercImp(pis.getPercImp().add(item.getPercAliqPis()));

            cof.setVlrBase(cof.getVlrBase().add(item.getVlrBaseCofins()));
            cof.setVlrImp(cof.getVlrImp().add(item.getVlrCofins()));
            cof.setPercImp(cof.getPercImp().add(item.getPercAliqCofins()));
        }
        // Rows are queued in the order ISS, PIS, COFINS; a tax summing to zero or less gets no
        // row.
        if (iss.getVlrImp().compareTo(BigDecimal.ZERO) > 0) {
            pcis.add(iss);
        }
        if (pis.getVlrImp().compareTo(BigDecimal.ZERO) > 0) {
            pcis.add(pis);
        }
        if (cof.getVlrImp().compareTo(BigDecimal.ZERO) > 0) {
            pcis.add(cof);
        }
        for (PagamentoCreditoImposto pci : pcis) {
            pci.setCdEmp(nfe.getCdEmp());
            pci.setCdFilial(nfe.getCdFilial());
            pci.setCdUsu(nfe.getCdUsu());
            // The registration time comes from the database for the note's branch.
            pci.setDtCad(super.getDateDBTIME(nfe.getCdFilial()));
            // All queued rows point to the note of nfe's credit record, not to individual items.
            pci.setCdNf(cnf.getCdNf());
            // Runs one lookup per queued tax, so there are at most three queries.
            setCdImposto(pci);
        }
        // With no positive tax the batch holds no statements and no row is inserted.
        addCreditoImposto(pcis);
    }

    /**
     * Recupera o id do imposto que sera utilizado nesta retencao
     * @param pci 
     */
    private void setCdImposto(PagamentoCreditoImposto pci) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TOP 1 CD_CTR ");
            sql.append("FROM   GLB_IMPOSTOS ");
            sql.append("WHERE  TIPO_IMPOSTO = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            // The tax type is sent as its getIndece value, and the first CD_CTR returned is taken;
            // with no matching row cdImp is left as it was.
            pstmt.setInt(1, pci.getTipoImposto().getIndece());
            resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                pci.setCdImp( resultSet.getInt("CD_CTR"));
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar débito do fornecedor", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Adiciona todos os impostos da nota fiscal
     * 
     * @param pcis
     * @throws RetornoException 
     */
    private void addCreditoImposto(Collection<PagamentoCreditoImposto> pcis) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_RETENCAO_IMPOSTO ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_IMP, ");
            sql.append("             VLR_BASE, ");
            sql.append("             PERC_IMP, ");
            sql.append("             VLR_IMP, ");
            sql.append("             CD_USU, ");
            sql.append("             DT_CAD) ");
            sql.append("VALUES      (?,?,?,?,?,?,?,?,?) ");
            pstmt = connection.prepareStatement(sql.toString()); 
            // One batched insert per tax; CD_IMP must have been filled by setCdImposto beforehand.
            for (PagamentoCreditoImposto pci : pcis) {
                pstmt.setInt(1, pci.getCdEmp());//CD_EMP
                pstmt.setInt(2, pci.getCdFilial());//CD_FILIAL
                pstmt.setInt(3, pci.getCdNf());//CD_NF
                pstmt.setInt(4, pci.getCdImp());//CD_IMP
                pstmt.setBigDecimal(5, pci.getVlrBase());//VLR_BASE
                pstmt.setBigDecimal(6, pci.getPercImp());//PERC_IMP
                pstmt.setBigDecimal(7, pci.getVlrImp());//VLR_IMP
                pstmt.setInt(8, pci.getCdUsu());//CD_USU
                pstmt.setDate(9, super.toSqlDate(pci.getDtCad()));//DT_CAD
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar rentenção de impostos da nota fiscal", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Atualiza a nota para que a mesma seja lancada aprazo
     * 
     * @param documentos
     * @param fatura
     * @throws RetornoException 
     */
    private void alterFormaPagamentoNotaFiscal(Collection<DocumentoPagementoRecebimento> documentos, DebitoCredito fatura) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE [DBO].[EST_NF_ENT] ");
            // Sets the flag to 1 on each matching note; notes issued on or after the given due
            // date keep their current value.
            sql.append("        SET  [PGTO_VISTA_PRAZO] = 1 ");
            sql.append("      WHERE  ");
            sql.append("             [CD_EMP] = ? AND ");
            sql.append("             [CD_FILIAL] = ? AND ");
            // The leading spaces of the next fragment keep AND separated from the date column in
            // the concatenated SQL.
            sql.append("             [CD_NF] = ? AND");
            //Somente notas emitidas antes do vencimento
            sql.append("             [DT_EMI_NF] < ? ");
            pstmt = connection.prepareStatement(sql.toString());
            // Every document is compared against the same due date, the one from the fatura passed
            // in, which addPagamento takes as the first fatura of its collection.
            for (DocumentoPagementoRecebimento pcd : documentos) {
                pstmt.setInt(1, pcd.getCdEmp());//CD_EMP
                pstmt.setInt(2, pcd.getCdFilial());//CD_FILIAL
                pstmt.setInt(3, pcd.getCdNf());//CD_NF
                pstmt.setDate(4, super.toSqlDate(fatura.getDtVencto()));
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar se a nota é a vista ou aprazo", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Efetua o calculo das parcelas
     * @param nfe
     * @return
     * @throws RetornoException 
     */
    public Collection<DebitoCredito> gerarFaturas(NotaFiscal nfe) throws RetornoException {
        // Delegates to the inherited three-argument gerarFaturas, passing the names PG_FORN and
        // CD_FORN.
        return gerarFaturas(nfe, "PG_FORN", "CD_FORN");
    }

}
