package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoClassificaoOrigemDestino;
import br.zenrotec.nfe.core.enums.ETipoNota;
import br.zenrotec.nfe.core.enums.ETipoSerie;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.DadoParaCFOP;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NaturezaOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.TribCFOP;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class UtilDao extends ObjetoDAO {

    /**
     * Works out a CFOP and natureza for each item. Lookup failures are recorded under dpcfop's
     * error key and the method carries on; only SQLException is thrown, wrapped in
     * RetornoException. When imposto is true, the check that every item has a tributacao is
     * skipped.
     */
    public void getCFOP(DadoParaCFOP dpcfop, boolean imposto) throws RetornoException {
        String cfop;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        TribCFOP tribCFOP;

        Collection<Item> t = dpcfop.getProdutos();
        MovimentoOperacao mo = dpcfop.getMovimentoOperacao();
        // 0-Contribuinte; 1-Isento
        int tipoContribuite = 0;
        ETipoClassificaoOrigemDestino tcod = ETipoClassificaoOrigemDestino.ESTADUAL;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            // se nao for para obter apenas o imposto obrigatorio informar impostos
            if (!imposto) {
                for (Item nfi : t) {
                    if ((nfi.getTributacao() == null) || (nfi.getTributacao().getCdTrib() == 0)) {
                        RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO, String.format("Captura do CFOP - Tributação do produto %d nao informada ou não cadastrada", nfi.getCdProd())));
                    }
                }
            }

            // classificacao de origem/destino que define a primeira parte do CFOP
            if (mo.getTpMov() == 28) {
                // Movement type 28 is always treated as in-state, whatever the UFs or the import
                // flag say.
                tcod = ETipoClassificaoOrigemDestino.ESTADUAL;
            } else if (mo.getFlagMovImportacao() == 0) {
                // The UFs are compared ignoring case. Same UFs leave tcod at its initial ESTADUAL.
                if (!dpcfop.getUfDestino().equalsIgnoreCase(dpcfop.getUfOrigem())) {
                    tcod = ETipoClassificaoOrigemDestino.INTERESTADUAL;
                }
            } else {
                tcod = ETipoClassificaoOrigemDestino.INTENACIONAL;
            }
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_ORIG_DEST ");
            sql.append("FROM   GLB_ORIG_DEST_NT_OP ");
            sql.append("WHERE  TP_TRANSA = ? ");
            sql.append("       AND ORIG_DEST = ? ");
            sql.append("       AND STS = 0 ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, mo.getTpMovOpTransa());
            // The enum ordinal is written as the database code, so reordering
            // ETipoClassificaoOrigemDestino constants changes what this query and the second one
            // match.
            pstmt.setInt(2, tcod.ordinal()); // 0-Estadual;1-Interestadual;2-Internacional
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_MONTAGEM_PRIMEIRA_PARTE, "Não foi possãvel a montagem da primeira parte do Código Fiscal de Operaçõo (CFOP). [GLB_ORIG_DEST_NT_OP]"));
            } else {
                // A blank or missing registration records an error and skips the rest of the CFOP
                // lookup.
                if ((dpcfop.getInscEstatualOrigDest() == null) || dpcfop.getInscEstatualOrigDest().trim().equals("")) {
                    RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_INSC_EST_NAO_ENCONTRADA, "Inscrição estadual do destinatário ou origem não informado"));
                } else {
                    // Verificando se o destinatário é isento do ICMS
                    if (dpcfop.getInscEstatualOrigDest().equalsIgnoreCase("isento")) {
                        // Only the text "isento", in any case, marks the party as exempt. This
                        // value is sent as TP_DEST_CONTRIBUINTE.
                        tipoContribuite = 1;
                    }

                    List<TribCFOP> tribCFOPs = new ArrayList<>();

                    // Read before rs is closed just below.
                    cfop = rs.getString("CD_ORIG_DEST");

                    // Closed here because both variables are reassigned for the second query, and
                    // the finally block closes only the last pair.
                    rs.close();
                    pstmt.close();

                    int cdTipoRamoAtividade = getTipoRamoAtividadeFilial(dpcfop.getCdfilial());
                    StringBuilder inClause = new StringBuilder();
                    // The HashSet drops repeated tributacoes only when Tributacao's equals and
                    // hashCode treat them as equal.
                    Collection<Tributacao> listTrib = new HashSet<>();
                    for (Item nfi : t) {
                        if (nfi.getTributacao() != null) {
                            listTrib.add(nfi.getTributacao());
                        }
                    }

                    for (Tributacao t1 : listTrib) {
                        // Tax codes are ints, so they go straight into the IN list text.
                        inClause.append(t1.getCdTrib()).append(", ");
                    }
                    if (inClause.length() == 0) {
                        RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_NENHUM_ITEM_COM_TRIBUTACAO_NAO_INFORMADA, "Nao encontrado nenhum item com tributação para montagem de CFOP na Nota Fiscal"));
                    } else {
                        // Removes the trailing ", ", e.g. "10, 20, " becomes "10, 20".
                        inClause = inClause.delete(inClause.length() - 2, inClause.length());

                        sql = new StringBuilder();
                        sql.append("SELECT GLB_NT_OP_TRIB_PROD.CD_TRIB, GLB_NT_OP_PROD.NR_CFOP_PROD ");
                        sql.append("FROM   GLB_NT_OP_PROD ");
                        sql.append("       INNER JOIN GLB_NT_OP_TRIB_PROD ");
                        sql.append("               ON GLB_NT_OP_PROD.CD_NT_OP_PROD = ");
                        sql.append("                  GLB_NT_OP_TRIB_PROD.CD_NT_OP_PROD ");
                        sql.append("WHERE  GLB_NT_OP_TRIB_PROD.CD_EMP = 1 ");
                        sql.append("       AND GLB_NT_OP_TRIB_PROD.CD_TRIB IN (%s) ");
                        sql.append("       AND GLB_NT_OP_PROD.TP_MOV = ? ");
                        // Each IN pairs a fixed value (2, or 3 for ORIG_DEST) with the computed
                        // one, so rows holding the fixed value match any request.
                        sql.append("       AND GLB_NT_OP_PROD.TP_MOV_OP_TRANSA IN ( 2, ? ) ");
                        sql.append("       AND GLB_NT_OP_PROD.STS = 0 ");
                        sql.append("       AND GLB_NT_OP_PROD.TP_EMP IN( 2, ? ) ");
                        sql.append("       AND GLB_NT_OP_PROD.TP_DEST_CONTRIBUINTE IN ( 2, ? ) ");
                        sql.append("       AND GLB_NT_OP_PROD.ORIG_DEST IN ( 3, ? ) ");

                        // Only the %s is filled in by format. The five ? placeholders are bound
                        // below in the order they appear.
                        pstmt = connection.prepareStatement(String.format(sql.toString(), inClause));
                        pstmt.clearParameters();
                        pstmt.setInt(1, mo.getTpMov());
                        pstmt.setInt(2, mo.getTpMovOpTransa());
                        pstmt.setInt(3, cdTipoRamoAtividade);
                        pstmt.setInt(4, tipoContribuite);
                        pstmt.setInt(5, tcod.ordinal());//0-Estadual;1-Interestadual;2-Internacional

                        rs = pstmt.executeQuery();

                        while (rs.next()) {
                            tribCFOPs.add(new TribCFOP(rs.getInt("CD_TRIB"), rs.getInt("NR_CFOP_PROD")));
                        }

                        for (TribCFOP cFOP : tribCFOPs) {
                            // The CFOP is the first-part text followed by the second-part digits,
                            // e.g. "5" and 102 give "5102", which is parsed to 5102.
                            inClause = new StringBuilder(cfop).append(cFOP.getCfop());
                            int cdNaturezaOperacaoCFOP = 0;
                            // If the CFOP is not registered, the error is recorded and cdNtOp
                            // stays 0.
                            try {
                                NaturezaOperacao cdNaturezaOperacaoCFOP1 = getCdNaturezaOperacaoCFOP(Integer.parseInt(inClause.toString()));
                                cdNaturezaOperacaoCFOP = cdNaturezaOperacaoCFOP1.getCdNtOp();
                                cFOP.setDeduzStPisCofins(cdNaturezaOperacaoCFOP1.getDeduzStPisCofins());
                            } catch (RetornoException ignored) {
                                RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_NAO_CADASTRADO, ignored.getMessage()));
                            }
                            cFOP.setCdNtOp(cdNaturezaOperacaoCFOP);

                            if (!isCFOPLiberado(cFOP.getCdTrib(), cFOP.getCdNtOp())) {
                                Tributacao get = getTributacaoForList(listTrib, new Tributacao(cFOP.getCdTrib()));
                                StringBuilder sb = new StringBuilder();
                                sb.append("Não foi possível a montagem do Código Fiscal de Operação (CFOP),").append('\n');
                                sb.append("CFOP [%s] não está liberado para a tributação CD_TRIB [%s]").append('\n');
                                sb.append("Tipo movimentacao..: [%s]");
                                RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_NAO_LIBERADO_PARA_OPERACAO, String.format(sb.toString(), inClause, get, mo)));
                            }
                        }

                        for (Item nfi : t) {
                            if (nfi.getTributacao() != null) {
                                // Verifica se foi montado CFOP para a tributacao do item
                                tribCFOP = new TribCFOP(nfi.getTributacao().getCdTrib());
                                if (tribCFOPs.contains(tribCFOP)) {
                                    // An item with an entry tax code tries the return CFOP first
                                    // and falls back to the regular match when none is found.
                                    if (nfi.getCdTribEntrada() > 0) {
                                        tribCFOP = buscaCfopDevolucao(nfi.getCdTribEntrada(), mo, cdTipoRamoAtividade, tipoContribuite, tcod);
                                        if (tribCFOP != null) {
                                            inClause = new StringBuilder(cfop).append(tribCFOP.getCfop());
                                            int cdNaturezaOperacaoCFOP = 0;
                                            try {
                                                NaturezaOperacao cdNaturezaOperacaoCFOP1 = getCdNaturezaOperacaoCFOP(Integer.parseInt(inClause.toString()));
                                                cdNaturezaOperacaoCFOP = cdNaturezaOperacaoCFOP1.getCdNtOp();
                                                tribCFOP.setDeduzStPisCofins(cdNaturezaOperacaoCFOP1.getDeduzStPisCofins());
                                            } catch (RetornoException ignored) {
                                                RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_NAO_CADASTRADO, ignored.getMessage()));
                                            }
                                            tribCFOP.setCdNtOp(cdNaturezaOperacaoCFOP);
                                        } else {
                                            tribCFOP = tribCFOPs.get(tribCFOPs.indexOf(tribCFOP));
                                        }
                                    } else {
                                        tribCFOP = tribCFOPs.get(tribCFOPs.indexOf(tribCFOP));
                                    }
                                    // Builds the dotted form and then strips non-digits, e.g. "5"
                                    // + "." + 102 gives "5.102" and then 5102.
                                    String cfopx = cfop + "." + Integer.toString(tribCFOP.getCfop());
                                    // An item keeps its previous CFOP and natureza when no
                                    // natureza was found, because cdNtOp is still 0 in that case.
                                    if (tribCFOP.getCdNtOp() > 0) {
                                        nfi.setCdNtOp(tribCFOP.getCdNtOp());
                                        nfi.setCfop(Integer.parseInt(cfopx.replaceAll("\\D", "")));
                                        nfi.setDeduzStPisCofins(tribCFOP.getDeduzStPisCofins());
                                    }
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("Não foi possível a montagem do Código Fiscal de Operação (CFOP),").append('\n');
                                    sb.append("para a tributação requisitada ==> ").append(nfi.getTributacao()).append('\n');
                                    sb.append("Código do produto..: ").append(Utils.padLeft(8, nfi.getCdProd())).append("-").append(nfi.getDsProd()).append('\n');
                                    // TP_FILIAL 0 prints as Comercio and any other value as
                                    // Industria.
                                    sb.append("Tipo filial........: ").append((cdTipoRamoAtividade == 0 ? "Comercio" : "Industria")).append('\n');
                                    sb.append("Tipo movimentacao..: ").append(mo.getCdMovOp()).append("-").append(mo.getDsMovOp()).append('\n');
                                    sb.append("Tipo origem\\destinatario: ").append((tcod.ordinal() == 0 ? "Estadual" : tcod.ordinal() == 1 ? "InterEstadual" : "Internacional")).append('\n');
                                    sb.append("Contribuinte Icms..: ").append((tipoContribuite == 0 ? "Sim" : "Não"));
                                    RegistryErro.setErrorForChave(dpcfop.getHashErro(), new Erro(ECatalogoError.CFOP_FALHA_NA_MONTAGEM, sb.toString()));
                                }
                            }
                        }
                    }

                }
            }
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar a tributação para o códgio [%s]", ex.getMessage()), ex);
        } finally {
            // Closes only the last cursor and statement. On paths that never reach the second
            // query, that is the first pair.
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Returns 0 when the branch has no row. The company code is fixed at 1.
     */
    public int getTipoRamoAtividadeFilial(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT PRC_FILIAL.TP_FILIAL ");
            sql.append("FROM   PRC_FILIAL ");
            sql.append("WHERE  PRC_FILIAL.CD_EMP = 1 ");
            sql.append("       AND PRC_FILIAL.CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            rs = pstmt.executeQuery();
            return (rs.next() ? rs.getInt("TP_FILIAL") : 0);
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Não foi possível encontrar a tipo do ramo de atividade da filial %d", cdFilial), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * True when any row links this tax code to the natureza.
     */
    public boolean isCFOPLiberado(int cdTrib, int cdNtOp) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_TRIB_GLB_NT_OP.CD_TRIB ");
            sql.append("FROM   EST_TRIB_GLB_NT_OP ");
            sql.append("WHERE  EST_TRIB_GLB_NT_OP.CD_TRIB = ?");
            sql.append("   AND EST_TRIB_GLB_NT_OP.CD_NT_OP = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdTrib);
            pstmt.setInt(2, cdNtOp);

            rs = pstmt.executeQuery();
            return rs.next();
        } catch (SQLException ex) {
            throw new RetornoException("Consultar validação de tributação e cfop", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * The collection overload throws when nothing matches, so an unregistered CFOP comes back as
     * RetornoException rather than null. With no ORDER BY, which match comes first is not fixed.
     */
    public NaturezaOperacao getCdNaturezaOperacaoCFOP(int cfop) throws RetornoException {
        Collection<Integer> cfops = new ArrayList<>();
        cfops.add(cfop);
        Collection<NaturezaOperacao> cdNaturezaOperacaoCFOP = getCdNaturezaOperacaoCFOP(cfops);
        if (!cdNaturezaOperacaoCFOP.isEmpty()) {
            return cdNaturezaOperacaoCFOP.iterator().next();
        }
        return null;
    }

    public Collection<NaturezaOperacao> getCdNaturezaOperacaoCFOP(Collection<Integer> cfop) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Collection<NaturezaOperacao> naturezaOperacaoes = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Built before the query so the empty-result path and the SQL-error path report the same
        // text. The codes print in collection form, e.g. [5102].
        sb.append(String.format("CFOP \" %s \" não encontrado", cfop)).append('\n');
        sb.append("Solicite ao Depto contábil o cadastramento do código fiscal de operação").append('\n');
        sb.append("ou entre em contato com o setor de suporte técnico!");

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder inClause = new StringBuilder();
            for (Integer t1 : cfop) {
                // Codes are quoted because they are compared with the text of CD_NT_OP_FC with its
                // dots removed, e.g. '5102' matches a stored "5.102".
                inClause.append("'").append(t1).append("', ");
            }
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT GLB_NT_OP.CD_NT_OP, REPLACE(GLB_NT_OP.CD_NT_OP_FC, '.', '') CD_NT_OP_FC, ");
            sql.append(" CASE ");
            // Gives 1 when any of the seven deduction flags is positive, with NULL counted as 0.
            sql.append(" WHEN (ISNULL(FLAG_DEDUZ_ICMS_RET_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_FCP_BASE_PIS_COFINS_SAIDA, 0) +  ");
            sql.append("       ISNULL(FLAG_DEDUZ_FCP_RET_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_ICMS_EFET_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_ICMS_ST_DARE_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_ICMS_ST_BASE_PIS_COFINS_SAIDA, 0) + ");
            sql.append("       ISNULL(FLAG_DEDUZ_FCP_ST_BASE_PIS_COFINS_SAIDA, 0)) > 0 ");
            sql.append(" THEN 1 ");
            sql.append(" ELSE 0 ");
            sql.append(" END AS DEDUZ_ST_PIS_COFINS ");
            sql.append("FROM   GLB_NT_OP ");
            // Needs at least one code, because the trailing ", " is cut off without checking the
            // length.
            sql.append("WHERE  REPLACE(GLB_NT_OP.CD_NT_OP_FC, '.', '') IN (").append(inClause.delete(inClause.length() - 2, inClause.length()).toString()).append(")");
            sql.append("       AND GLB_NT_OP.STS_NT_OP = 0 ");
            pstmt = connection.prepareStatement(sql.toString());
            rs = pstmt.executeQuery();

            while (rs.next()) {
                NaturezaOperacao no = new NaturezaOperacao();
                no.setCdNtOp(rs.getInt("CD_NT_OP"));
                no.setCfop(rs.getInt("CD_NT_OP_FC"));
                no.setDeduzStPisCofins(rs.getInt("DEDUZ_ST_PIS_COFINS"));
                naturezaOperacaoes.add(no);
            }
            // An empty result is an error rather than an empty collection.
            if (naturezaOperacaoes.isEmpty()) {
                throw new RetornoException(sb.toString());
            }
            return naturezaOperacaoes;
        } catch (SQLException ex) {
            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * True when a link row exists between the movement and the natureza.
     */
    public boolean isVincNaturezaOpMovimentoOp(int cdMovOp, int cdNtOp) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM GLB_MOV_OP_GLB_NT_OP WHERE CD_MOV_OP = ? AND CD_NT_OP = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdMovOp);
            pstmt.setInt(2, cdNtOp);

            rs = pstmt.executeQuery();
            return rs.next();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao validar movimentação e operação", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Defaults to a product series on an NFe.
     */
    public int getCdNfSerie(String serie) throws RetornoException {
        return getCdNfSerie(serie, ETipoSerie.PRODUTO, ETipoNota.NFE);
    }
}
