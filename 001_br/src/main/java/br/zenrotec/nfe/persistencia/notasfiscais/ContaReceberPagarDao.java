/*
 * Builds the installments (DebitoCredito) of a note in memory from one of three sources: the
 * partner's registered payment condition, an even marketplace split, or the bank slips of the
 * order. gerarFaturas reads the partner's condition code, loads its installments through
 * getCondicaoPagamento and passes them to doGerarFatura. doGerarFatura, doGerarFaturaByMarketPlace
 * and doGerarFaturaByBoletos fill the common fields through novaFatura. They round to 2 places and
 * hand the rounding remainder to somarResiduoPrimeiraParcela, which puts it on installment one.
 * The two queries use the main connection from conexao and close their cursors in finally blocks;
 * nothing is written to the database here.
 */
package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.CondicaoPagamento;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicata;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoDuplicataBoleto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Installment (fatura) generation shared by receivables (ContaReceberDao) and payables
 * (ContaPagarDao). The faturas are built in memory; the subclasses write them.
 */
public class ContaReceberPagarDao extends ObjetoDAO {

    /**
     * The percentage base: the sum that doGerarFatura requires, the divisor of each installment
     * value, and the share of the cash condition.
     */
    private static final BigDecimal CEM = new BigDecimal("100");

    public ContaReceberPagarDao(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Faturas from the payment condition registered for the note's partner: the issuer of an
     * incoming note, the recipient of an outgoing one. tabelaParceiro and colunaParceiro are the
     * partner's table and key column (RC_CLI/CD_CLI or PG_FORN/CD_FORN), fixed by the subclasses.
     * A partner without a payment condition, or a condition without installments, gives an empty
     * collection.
     */
    public Collection<DebitoCredito> gerarFaturas(NotaFiscal nfe, String tabelaParceiro, String colunaParceiro) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Pessoa parceiro = this.getParceiro(nfe);
        // Stays 0 when the partner has no row, and the check after the query turns that into an
        // empty result.
        int cdCondPgto = 0;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Table and column names cannot be bound; both come from the subclasses, never from
            // the note.
            sql.append("SELECT CD_COND_PGTO ");
            sql.append("FROM   ").append(tabelaParceiro).append(" ");
            sql.append("WHERE  ").append(colunaParceiro).append(" = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            // The bound key is the code of whichever party getParceiro picks, so an incoming note
            // looks up its issuer and any other note its recipient.
            pstmt.setInt(1, parceiro.getCodigo());
            resultSet = pstmt.executeQuery();
            // Only the first matching row is read.
            if (resultSet.next()) {
                cdCondPgto = resultSet.getInt("CD_COND_PGTO");
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar condição de pagamento do parceiro [%s] em %s", parceiro.getCodigo(), tabelaParceiro), ex);
        } finally {
            // Runs whether the query succeeded or threw, so the statement and result set are
            // released on both paths.
            super.fecharCursores(resultSet, pstmt);
        }

        // Covers both a missing row and a NULL CD_COND_PGTO, since JDBC getInt returns 0 for SQL
        // NULL.
        if (cdCondPgto <= 0) {
            return new ArrayList<>();
        }

        Collection<CondicaoPagamento> condicoes = this.getCondicaoPagamento(nfe.getCdEmp(), cdCondPgto);
        if (condicoes.isEmpty()) {
            return new ArrayList<>();
        }

        // The base of the split is the note's total value, vlrNf.
        return this.doGerarFatura(nfe, nfe.getCreditoNotaFiscal().getVlrNf(), condicoes);
    }

    /**
     * Installments of one payment condition, in installment order. Empty when the condition has
     * none.
     */
    public Collection<CondicaoPagamento> getCondicaoPagamento(int cdEmp, int cdCondPgto) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Collection<CondicaoPagamento> condicoes = new ArrayList<>();

        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_EMP, ");
            sql.append("       CD_COND_PGTO, ");
            sql.append("       PARC, ");
            sql.append("       QTDE_DIAS, ");
            sql.append("       PERC_PARC ");
            sql.append("FROM   GLB_COND_PGTO_PARC ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_COND_PGTO = ? ");
            // This order is the order in which doGerarFatura numbers the faturas. The numbers come
            // from list position, not from PARC, so gaps in PARC do not show in the installments.
            sql.append("ORDER  BY PARC ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdEmp);
            pstmt.setInt(2, cdCondPgto);
            resultSet = pstmt.executeQuery();

            while (resultSet.next()) {
                CondicaoPagamento cp = new CondicaoPagamento();
                cp.setCdEmp(resultSet.getInt("CD_EMP"));
                cp.setCdCondPgto(resultSet.getInt("CD_COND_PGTO"));
                cp.setParc(resultSet.getInt("PARC"));
                cp.setQtdeDias(resultSet.getInt("QTDE_DIAS"));
                // Read as BigDecimal so that doGerarFatura can add the percentages and compare
                // them with 100 exactly.
                cp.setPercParc(resultSet.getBigDecimal("PERC_PARC"));
                condicoes.add(cp);
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar parcelas da condição de pagamento [%s]", cdCondPgto), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

        return condicoes;
    }

    /**
     * Cash payment: one installment of 100% due on the issue date.
     */
    public CondicaoPagamento getCondicaoPagamentoAvista() {
        // Company and condition code are left unset. On the path that succeeds, doGerarFatura
        // reads only the percentage and the days.
        CondicaoPagamento cp = new CondicaoPagamento();
        cp.setParc(1);
        cp.setQtdeDias(0);
        cp.setPercParc(CEM);
        return cp;
    }

    /**
     * One fatura per installment: the installment's percentage of valor (2 places, HALF_EVEN),
     * due qtdeDias after the note's issue date. The rounding remainder goes to the first
     * installment. The percentages must add up to 100.
     */
    public Collection<DebitoCredito> doGerarFatura(NotaFiscal nfe, BigDecimal valor, Collection<CondicaoPagamento> condicoes) throws RetornoException {
        List<DebitoCredito> faturas = new ArrayList<>();
        // Returns before the note is read, so a null or empty condition gives an empty list and no
        // error.
        if (condicoes == null || condicoes.isEmpty()) {
            return faturas;
        }

        BigDecimal totalPerc = BigDecimal.ZERO;
        for (CondicaoPagamento cp : condicoes) {
            totalPerc = totalPerc.add(cp.getPercParc());
        }
        // compareTo ignores scale, so 100.00 passes where equals would fail. Percentages of 33.33
        // + 33.33 + 33.34 pass, while three of 33.33 give 99.99 and throw. The message names the
        // condition code of the first installment.
        if (totalPerc.compareTo(CEM) != 0) {
            throw new RetornoException(String.format("Condição de pagamento [%s] com percentuais somando %s, esperado 100",
                    condicoes.iterator().next().getCdCondPgto(), totalPerc.toPlainString()));
        }

        Date dtEmissao = this.getDtEmissao(nfe);
        // Rounds the total before splitting, so the installments and the remainder are all
        // computed on the same 2-place amount.
        BigDecimal total = valor.setScale(2, RoundingMode.HALF_EVEN);
        BigDecimal soma = BigDecimal.ZERO;
        // Read once, so every fatura of this call gets the same registration date.
        Date dtCad = super.getDateDB();

        for (CondicaoPagamento cp : condicoes) {
            Calendar vencimento = Calendar.getInstance();
            vencimento.setTime(dtEmissao);
            // Calendar.add carries across month and year ends, so 10 days after an issue on the
            // 25th of December falls in January.
            vencimento.add(Calendar.DAY_OF_YEAR, cp.getQtdeDias());
            // Example: total 10.00 with 33.33/33.33/33.34 gives 3.333→3.33, 3.333→3.33 and
            // 3.334→3.33. That sums to 9.99 and leaves 0.01 for the first installment.
            BigDecimal vlrParcela = total.multiply(cp.getPercParc()).divide(CEM, 2, RoundingMode.HALF_EVEN);
            soma = soma.add(vlrParcela);
            // The installment number is the position in the result, starting at 1.
            faturas.add(this.novaFatura(nfe, faturas.size() + 1, vencimento.getTime(), vlrParcela, dtEmissao, dtCad));
        }

        // The remainder can be negative as well as positive; either way it is added to the first
        // fatura.
        this.somarResiduoPrimeiraParcela(faturas, total.subtract(soma));
        return faturas;
    }

    /**
     * Marketplace sale: the value split evenly into the duplicate's number of installments (at
     * least one), due every 30 days after the issue date; the history names the acquirer.
     */
    public Collection<DebitoCredito> doGerarFaturaByMarketPlace(NotaFiscal nfe, BigDecimal valor, PagamentoDuplicata duplicata) throws RetornoException {
        List<DebitoCredito> faturas = new ArrayList<>();
        // A count of zero or below becomes a single installment.
        int qtdeParc = Math.max(1, duplicata.getQtdeParc());
        Date dtEmissao = this.getDtEmissao(nfe);
        Date dtCad = super.getDateDB();
        BigDecimal total = valor.setScale(2, RoundingMode.HALF_EVEN);
        // Example: 100.00 in 3 parts gives 33.33 each. The remainder is 100.00 − 99.99 = 0.01, so
        // the first installment becomes 33.34.
        BigDecimal vlrParcela = total.divide(new BigDecimal(qtdeParc), 2, RoundingMode.HALF_EVEN);

        for (int i = 1; i <= qtdeParc; i++) {
            Calendar vencimento = Calendar.getInstance();
            vencimento.setTime(dtEmissao);
            // Installment i falls due i×30 days after issue: 30, 60, 90 and so on. None falls on
            // the issue date itself.
            vencimento.add(Calendar.DAY_OF_YEAR, i * 30);
            DebitoCredito dc = this.novaFatura(nfe, i, vencimento.getTime(), vlrParcela, dtEmissao, dtCad);
            dc.setHist("MARKETPLACE " + duplicata.getAdquirente());
            faturas.add(dc);
        }

        // The same rule as doGerarFatura: the rounding remainder of the even split goes to
        // installment one.
        this.somarResiduoPrimeiraParcela(faturas, total.subtract(vlrParcela.multiply(new BigDecimal(qtdeParc))));
        return faturas;
    }

    /**
     * One fatura per bank slip already issued for the order, in the order given: the value split
     * evenly, due on the slip's due date, carrying its "nosso número", bar code and document
     * number.
     */
    public Collection<DebitoCredito> doGerarFaturaByBoletos(NotaFiscal nfe, BigDecimal valor, PagamentoDuplicata duplicata) throws RetornoException {
        List<DebitoCredito> faturas = new ArrayList<>();
        Collection<PagamentoDuplicataBoleto> boletos = duplicata.getBoletos();
        // No slips means no faturas. The duplicate's installment count is not consulted here.
        if (boletos.isEmpty()) {
            return faturas;
        }
        Date dtEmissao = this.getDtEmissao(nfe);
        Date dtCad = super.getDateDB();
        BigDecimal total = valor.setScale(2, RoundingMode.HALF_EVEN);
        // The value is divided evenly by the number of slips. No per-slip amount is read.
        BigDecimal vlrParcela = total.divide(new BigDecimal(boletos.size()), 2, RoundingMode.HALF_EVEN);

        for (PagamentoDuplicataBoleto boleto : boletos) {
            int parcela = faturas.size() + 1;
            Date dtVencto = boleto.getDtVencto();
            // A slip without a due date gets the marketplace spacing instead: its position ×30
            // days after issue.
            if (dtVencto == null) {
                Calendar vencimento = Calendar.getInstance();
                vencimento.setTime(dtEmissao);
                vencimento.add(Calendar.DAY_OF_YEAR, parcela * 30);
                dtVencto = vencimento.getTime();
            }
            DebitoCredito dc = this.novaFatura(nfe, parcela, dtVencto, vlrParcela, dtEmissao, dtCad);
            // Overrides the BANCARIA collection that novaFatura sets.
            dc.setCob(EPagamentoFormaCobranca.BOLETO);
            if (boleto.getNossoNumero() != null) {
                dc.setNrBoleta(boleto.getNossoNumero());
            }
            if (boleto.getCodigoBarras() != null) {
                dc.setCdBarrasBoleta(boleto.getCodigoBarras());
            }
            // A null or blank document number keeps the nrDoc that novaFatura generated; any other
            // value replaces it, trimmed.
            if (boleto.getNumeroDocumento() != null && !boleto.getNumeroDocumento().trim().isEmpty()) {
                dc.setNrDoc(boleto.getNumeroDocumento().trim());
            }
            faturas.add(dc);
        }

        // The even-split remainder goes to the first slip's fatura, as in the other generators.
        this.somarResiduoPrimeiraParcela(faturas, total.subtract(vlrParcela.multiply(new BigDecimal(boletos.size()))));
        return faturas;
    }

    /**
     * The partner of the note: the issuer of an incoming note (tpMovOpTransa 0), otherwise the
     * recipient.
     */
    private Pessoa getParceiro(NotaFiscal nfe) {
        // Only the value 0 selects the issuer; every other value selects the recipient.
        if (nfe.getMovimentoOperacao().getTpMovOpTransa() == 0) {
            return nfe.getEmitente();
        }
        return nfe.getDestinatario();
    }

    /**
     * Falls back to the database date when the note has no issue date. The result serves both as
     * the base of the due dates and as dtEmis.
     */
    private Date getDtEmissao(NotaFiscal nfe) {
        Date dtEmissao = nfe.getCreditoNotaFiscal().getDtEmiNf();
        return dtEmissao != null ? dtEmissao : super.getDateDB();
    }

    /**
     * Does nothing for an empty list or a zero remainder.
     */
    private void somarResiduoPrimeiraParcela(List<DebitoCredito> faturas, BigDecimal residuo) {
        if (!faturas.isEmpty() && residuo.compareTo(BigDecimal.ZERO) != 0) {
            DebitoCredito primeira = faturas.get(0);
            primeira.setVlrDp(primeira.getVlrDp().add(residuo));
            // The balance is reset to the new value, so a fresh fatura keeps balance equal to
            // value after the adjustment.
            primeira.setSldDp(primeira.getVlrDp());
        }
    }

    /**
     * A fatura of the note in the layout of the other generators: title "NF-nn", document
     * "filial.serie.parceiro.nf.vencimento.parcela".
     */
    private DebitoCredito novaFatura(NotaFiscal nfe, int parcela, Date dtVencto, BigDecimal vlrParcela, Date dtEmissao, Date dtCad) {
        PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
        Pessoa parceiro = this.getParceiro(nfe);
        DebitoCredito dc = new DebitoCredito();

        String titulo = cnf.getNrNf() + "-" + Utils.padLeft(2, parcela);
        // Example: branch 1, series 2, partner 345, note 678, installment 1 gives
        // "0001.002.00000345.000000678.<due date via df_YYYYMMDD>.01". The %0Nd patterns pad but
        // never cut, so a longer code widens its field.
        String nrDoc = String.format("%04d.%03d.%08d.%09d.%s.%02d",
                nfe.getCdFilial(),
                nfe.getCdNfSerie(),
                parceiro.getCodigo(),
                cnf.getNrNf(),
                Utils.df_YYYYMMDD.format(dtVencto),
                parcela
        );

        dc.setParc(parcela);
        dc.setDtVencto(dtVencto);
        dc.setVlrDp(vlrParcela);
        dc.setSldDp(vlrParcela);
        // Each fatura carries the value of the whole note, not its own share.
        dc.setVlrNf(cnf.getVlrNf());
        dc.setCdNf(cnf.getCdNf());
        dc.setNrDoc(nrDoc);
        dc.setNrTit(titulo);
        dc.setCdEmp(nfe.getCdEmp());
        dc.setCdFilial(nfe.getCdFilial());
        dc.setCodClienteOuFornecedor(parceiro.getCodigo());
        dc.setDtCad(dtCad);
        dc.setCdUsu(nfe.getCdUsu());
        dc.setDtEmis(dtEmissao);
        // The default collection; doGerarFaturaByBoletos replaces it with BOLETO.
        dc.setCob(EPagamentoFormaCobranca.BANCARIA);
        dc.setOrigLanc(0);
        return dc;
    }
}
