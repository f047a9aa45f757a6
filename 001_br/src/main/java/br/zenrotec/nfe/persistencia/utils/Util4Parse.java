package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.NotaSaida;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NaturezaOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Completes a note read from an XML file (codes by document, CFOP, bar code and series) before
 * it is written by NotaFiscalDao.addNotaFiscalAjuste. Problems are registered in RegistryErro
 * under the note's error key, which stops addNotaFiscal.
 */
public class Util4Parse extends ObjetoDAO {

    public Util4Parse(IConexao conexao) throws RetornoException {
        super(conexao);
    }

    /**
     * Loads the note's movement from its code and gives each item the natureza of operation of
     * its CFOP (the note takes the first item's).
     */
    public void setNaturezaOperacao(NotaFiscal nf) throws RetornoException {
        int cdMovOp = nf.getMovimentoOperacao() != null ? nf.getMovimentoOperacao().getCdMovOp() : 0;
        MovimentoOperacao mo = new MovimentoOperacaoDao(this.conexao).getMovimentoOperacaoByMovimentacao(cdMovOp, false);
        if (mo == null) {
            RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.MOV_NAO_ENCONTRADA,
                    String.format("Movimentação [%s] não encontrada", cdMovOp)));
            return;
        }
        nf.setMovimentoOperacao(mo);

        Collection<Integer> cfops = new LinkedHashSet<>();
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            if (item.getCfop() > 0) {
                cfops.add(item.getCfop());
            }
        }
        if (cfops.isEmpty()) {
            return;
        }

        Map<Integer, Integer> naturezaPorCfop = new HashMap<>();
        for (NaturezaOperacao no : new UtilDao(this.conexao).getCdNaturezaOperacaoCFOP(cfops)) {
            naturezaPorCfop.put(no.getCfop(), no.getCdNtOp());
        }
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            Integer cdNtOp = naturezaPorCfop.get(item.getCfop());
            if (cdNtOp == null) {
                RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.CFOP_NAO_CADASTRADO,
                        String.format("CFOP [%s] do produto [%s] não cadastrado", item.getCfop(), item.getDsProd())));
                continue;
            }
            item.setCdNtOp(cdNtOp);
            if (nf.getCdNtOp() == 0) {
                nf.setCdNtOp(cdNtOp);
            }
        }
    }

    /**
     * The note's ICMS totals (base, ICMS, ST base, ST) become the sums of its items'.
     */
    public void ajusteIcms(NotaFiscal nf) {
        BigDecimal vlrBaseIcms = BigDecimal.ZERO;
        BigDecimal vlrIcms = BigDecimal.ZERO;
        BigDecimal vlrBaseIcmsSubs = BigDecimal.ZERO;
        BigDecimal vlrIcmsSubs = BigDecimal.ZERO;
        for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
            vlrBaseIcms = vlrBaseIcms.add(valor(item.getVlrBaseIcms()));
            vlrIcms = vlrIcms.add(valor(item.getVlrIcmsIt()));
            vlrBaseIcmsSubs = vlrBaseIcmsSubs.add(valor(item.getVlrBaseSubs()));
            vlrIcmsSubs = vlrIcmsSubs.add(valor(item.getVlrIcmsSubs()));
        }
        Icms icms = nf.getIcms() != null ? nf.getIcms() : new Icms();
        icms.setVlrBaseIcms(vlrBaseIcms);
        icms.setVlrIcms(vlrIcms);
        icms.setVlrBaseIcmsSubs(vlrBaseIcmsSubs);
        icms.setVlrIcmsSubs(vlrIcmsSubs);
        nf.setIcms(icms);
    }

    /**
     * Finds the parties' codes by their CPF/CNPJ: the branch (recipient of an incoming note,
     * issuer of an outgoing one) in PRC_FILIAL, which also sets the note's branch, and the other
     * party in the table of the movement's destOrig (customer, supplier or branch).
     */
    public void setCdEmitenteDestinatarioByCnpjCpf(NotaFiscal nf) throws RetornoException {
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        boolean entrada = mo.getTpMovOpTransa() == 0;
        Pessoa filial = entrada ? nf.getDestinatario() : nf.getEmitente();
        Pessoa parceiro = entrada ? nf.getEmitente() : nf.getDestinatario();

        int cdFilial = this.getCodigoByCnpj("PRC_FILIAL", "CD_FILIAL", "CGC", filial.getCnpj());
        if (cdFilial > 0) {
            filial.setCodigo(cdFilial);
            nf.setCdFilial(cdFilial);
        } else {
            this.registrarPessoaNaoEncontrada(nf, filial, "filial");
        }

        int codigo;
        switch (mo.getDestOrig()) {
            case 0:
                codigo = this.getCodigoByCnpj("RC_CLI", "CD_CLI", "CGC_CPF", parceiro.getCnpj());
                break;
            case 1:
                codigo = this.getCodigoByCnpj("PG_FORN", "CD_FORN", "CGC_CPF", parceiro.getCnpj());
                break;
            case 2:
                codigo = this.getCodigoByCnpj("PRC_FILIAL", "CD_FILIAL", "CGC", parceiro.getCnpj());
                break;
            default:
                throw new RetornoException("Origem não reconhecida");
        }
        if (codigo > 0) {
            parceiro.setCodigo(codigo);
        } else {
            this.registrarPessoaNaoEncontrada(nf, parceiro, entrada ? "emitente" : "destinatário");
        }
    }

    /**
     * The note carries the series number of the document; it becomes the series code
     * (UtilDao.getCdNfSerie). A note without a series takes the branch's default series
     * (UtilDao.getCdNfSeriePadraoFilial).
     */
    public void setSerie(NotaFiscal nf) throws RetornoException {
        UtilDao ud = new UtilDao(this.conexao);
        if (nf.getCdNfSerie() > 0) {
            nf.setCdNfSerie(ud.getCdNfSerie(String.valueOf(nf.getCdNfSerie())));
        } else {
            int[] seriePadrao = ud.getCdNfSeriePadraoFilial(nf.getCdFilial());
            nf.setCdNfSerie(seriePadrao[0]);
            nf.setNotaNFE(seriePadrao[1] == 1);
        }
    }

    /**
     * Items without a product code take it from their bar code (EST_PROD_CD_BARRA).
     */
    public void setCdProdutos(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_PROD ");
            sql.append("FROM   EST_PROD_CD_BARRA ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_BARRA = ? ");
            pstmt = connection.prepareStatement(sql.toString());

            for (NotaFiscalItem item : nf.getNotaFiscalItens()) {
                if (item.getCdProd() > 0) {
                    continue;
                }
                String ean = item.getEan() != null ? item.getEan().trim() : "";
                int cdProd = 0;
                if (!ean.isEmpty()) {
                    pstmt.setInt(1, nf.getCdEmp());
                    pstmt.setString(2, ean);
                    resultSet = pstmt.executeQuery();
                    if (resultSet.next()) {
                        cdProd = resultSet.getInt("CD_PROD");
                    }
                    resultSet.close();
                    resultSet = null;
                }
                if (cdProd > 0) {
                    item.setCdProd(cdProd);
                } else {
                    RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.PRODUTO_NAO_ENCONTRADO,
                            String.format("Produto [%s] código de barras [%s] não cadastrado", item.getDsProd(), ean)));
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao buscar código dos produtos pelo código de barras", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * An outgoing note gets what the outgoing path reads without checking: an order key
     * (NotaSaida, none), an order link (NotaFiscalPedido, none), its issue date and time.
     * Incoming notes are left as they are.
     */
    public void setDadosSaida(NotaFiscal nf) {
        if (nf.getMovimentoOperacao().getTpMovOpTransa() == 0) {
            return;
        }
        if (nf.getNotaSaida() == null) {
            nf.setNotaSaida(new NotaSaida());
        }
        if (nf.getPedido() == null) {
            nf.setPedido(new NotaFiscalPedido());
        }
        if (nf.getCreditoNotaFiscal().getDtEmiNf() == null) {
            nf.getCreditoNotaFiscal().setDtEmiNf(super.getDateDB());
        }
        if (nf.getHrEmiNf() == null || nf.getHrEmiNf().isEmpty()) {
            nf.setHrEmiNf(Utils.formatoHoraSimples.format(super.getDateDBTIME()));
        }
    }

    /**
     * The code of the row of the table whose document, digits only, is the given one; 0 when
     * none is.
     */
    private int getCodigoByCnpj(String tabela, String colunaCodigo, String colunaDocumento, String documento) throws RetornoException {
        String digitos = documento != null ? documento.replaceAll("\\D", "") : "";
        if (digitos.isEmpty()) {
            return 0;
        }
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // Table and columns are fixed by the callers above, never taken from the note.
            sql.append("SELECT ").append(colunaCodigo).append(" AS CODIGO ");
            sql.append("FROM   ").append(tabela).append(" ");
            sql.append("WHERE  REPLACE(REPLACE(REPLACE(").append(colunaDocumento).append(", '.', ''), '-', ''), '/', '') = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, digitos);
            resultSet = pstmt.executeQuery();
            return resultSet.next() ? resultSet.getInt("CODIGO") : 0;
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar código pelo CPF/CNPJ [%s] em %s", documento, tabela), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void registrarPessoaNaoEncontrada(NotaFiscal nf, Pessoa pessoa, String papel) {
        RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(ECatalogoError.MOV_DESTINATARIO_REMETENTE_NAO_ENCONTRADO,
                String.format("CPF/CNPJ [%s] do %s não cadastrado", pessoa.getCnpj(), papel)));
    }

    private static BigDecimal valor(BigDecimal valor) {
        return valor != null ? valor : BigDecimal.ZERO;
    }
}
