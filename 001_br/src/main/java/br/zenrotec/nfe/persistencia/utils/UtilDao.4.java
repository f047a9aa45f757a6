package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EOrigemTributacao;
import br.zenrotec.nfe.core.enums.ERegimeTributarioCST;
import br.zenrotec.nfe.core.enums.ETipoTributacao;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.TipoTributacaoConsulta;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.TributacaoMessage;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * These are data access helpers that pick a tax rule for each invoice item and read entry invoice
 * headers and company tolerance values.
 */
public class UtilDao extends ObjetoDAO {

    /**
     * This assigns a Tributacao to every item. Exactly one of three paths runs: group rule,
     * supplier rule followed by a second pass, or DARE and then state or interstate rules.
     */
    public void setTributacaoItens(INotaTributacao nf, boolean tribForn, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Collection<Item> itens = nf.getItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa pessoaTributo = nf.getEmitente();
        Pessoa emitente = nf.getEmitente();
        Pessoa destinatario = nf.getDestinatario();

        // When tpMovOpTransa is 1, taxes are looked up with the recipient's UF and code; otherwise
        // the issuer's are used. The emitente and destinatario are kept apart for the same-state
        // test below.
        if (mo.getTpMovOpTransa() == 1) {
            pessoaTributo = nf.getDestinatario();
        }

        if (flagConsTribGrupo) {

            for (Item nfi : itens) {
                // The item's rule is overwritten even when the lookup returns null, which removes
                // any earlier rule.
                nfi.setTributacao(getTributacaoFuncao(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), gerarDareZFM));
                if (null != nfi.getTributacao() && null != nfi.getTributacao().getParamImposto()) {
					
					CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
										
					// This applies only when tpMovOpTransa is 0 and existeParamFilialEquals
					// matches FLAG_RESPEITAR_IMPOSTO_DANFE with "0" for this branch. In that case,
					// an item that already has a positive desonerated ICMS value keeps its own
					// values and only gets the flag set. The parameter's frete flag and benefit
					// codes are not applied to it.
					if(nf.getMovimentoOperacao().getTpMovOpTransa() == 0 && 
						cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "FLAG_RESPEITAR_IMPOSTO_DANFE","0")){
						
						if(nfi.getVlrIcmsDesonerado().compareTo(BigDecimal.ZERO) > 0){
							nfi.setIcmsDesonerado(true);
						} else {
							// This flag is held on the invoice, not the item, so each item
							// overwrites it and the last item with a parameter decides it.
							nf.setFlagFreteBaseIcms(nfi.getTributacao().getParamImposto().isFlagFreteBaseIcms());
							nfi.setIcmsDesonerado(nfi.getTributacao().getParamImposto().isIcmsDesonerado());
							// The value is scaled to 4 places with HALF_EVEN. For example, 1.23445
							// becomes 1.2344 and 1.23455 becomes 1.2346.
							nfi.setVlrIcmsDesonerado(nfi.getTributacao().getParamImposto().getVlrIcmsDesonerado().setScale(4, RoundingMode.HALF_EVEN));
							nfi.setIcmsDesoneradoMotivo(nfi.getTributacao().getParamImposto().getCodMotivoIcmsDesonerado());
							nfi.setCdBenef(nfi.getTributacao().getParamImposto().getCdBenef());
							nfi.setCdBenefRed(nfi.getTributacao().getParamImposto().getCdBenefRed());
						}
					}
					else 
					{
						nf.setFlagFreteBaseIcms(nfi.getTributacao().getParamImposto().isFlagFreteBaseIcms());
						nfi.setIcmsDesonerado(nfi.getTributacao().getParamImposto().isIcmsDesonerado());
						nfi.setVlrIcmsDesonerado(nfi.getTributacao().getParamImposto().getVlrIcmsDesonerado().setScale(4, RoundingMode.HALF_EVEN));
						nfi.setIcmsDesoneradoMotivo(nfi.getTributacao().getParamImposto().getCodMotivoIcmsDesonerado());
						nfi.setCdBenef(nfi.getTributacao().getParamImposto().getCdBenef());
						nfi.setCdBenefRed(nfi.getTributacao().getParamImposto().getCdBenefRed());						
					}

                    Observacoes observacoes = nf.getObservacoes();
                    String obsGrupoTribUf = nfi.getTributacao().getParamImposto().getObsGrupoTribUf();

                    // The group observation is appended to obs12, after a space, only when obs12
                    // does not already contain it. This way items that share a group add the text
                    // once.
                    if (observacoes != null && !observacoes.getObs12().contains(obsGrupoTribUf)) {
                        observacoes.setObs12(observacoes.getObs12() + " " + obsGrupoTribUf);
                    }
                }
            }

        } else if (tribForn) {

            for (Item nfi : itens) {
                nfi.setTributacao(getTributacaoFornecedor(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDareZFM));
            }

            // The recursive call always lands in the last branch, because flagConsTribGrupo is
            // false whenever this branch runs. That branch skips items already marked tribForn, so
            // only items without a supplier rule get the state or interstate rule.
            setTributacaoItens(nf, false, flagConsTribGrupo, gerarDareZFM);

        } else {

            // The DARE lookup runs only when tpMovOpTransa is 0 and destOrig is 1, and only if the
            // taxed party's TpSubsTrib is neither 0 nor 2.
            if (mo.getTpMovOpTransa() == 0 && mo.getDestOrig() == 1) {

                if ((0 != pessoaTributo.getTpSubsTrib()) && (2 != pessoaTributo.getTpSubsTrib())) {

                    for (Item nfi : itens) {

                        if ((nfi.getTributacao() != null && nfi.getTributacao().isTribForn())) {
                            continue;
                        }

                        nfi.setTributacao(getTributacaoInterestadualDare(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDareZFM));
                    }
                }
            }

            // State and interstate lookups run only when gerarDareZFM is 0.
            if (gerarDareZFM == 0) {

                for (Item nfi : itens) {

                    // An item is kept as it is if it holds a supplier rule or a parameter with a
                    // nonzero cdTrib. This keeps a rule found by the DARE lookup above, because
                    // that lookup attaches its parameter to the Tributacao.
                    if ((nfi.getTributacao() != null && nfi.getTributacao().isTribForn()) || (nfi.getTributacao() != null && nfi.getTributacao().getParamImposto() != null && nfi.getTributacao().getParamImposto().getCdTrib() != 0)) {
                        continue;
                    }

                    // The two parties' UFs are compared case-insensitively, not pessoaTributo's.
                    // The lookups below still filter by pessoaTributo's UF and code.
                    if (emitente.getUf().equalsIgnoreCase(destinatario.getUf())) {
                        nfi.setTributacao(getTributacaoEstadual(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDareZFM));
                    } else {
                        nfi.setTributacao(getTributacaoInterestadual(nf.getCdEmp(), nf.getCdFilial(), nfi, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDareZFM));

                        if (nfi.getTributacao() != null) {
                            // Each interstate item gets its message from EST_TRIB_OBS_INTER, keyed
                            // by cdTrib and the taxed party's UF.
                            nfi.getTributacao().setMessagemInterEstadual(getObsTributacao(nfi.getTributacao().getCdTrib(), pessoaTributo.getUf()));
                        }
                    }
                }
            }
        }
    }

    private Tributacao setObjetoTributacao(ResultSet rs) throws SQLException {
        Tributacao t = new Tributacao();
        t.setCdTrib(rs.getInt("CD_TRIB"));
        t.setCdTribFc(rs.getString("CD_TRIB_FC"));
        t.setDsTrib(rs.getString("DS_TRIB"));
        t.setMessagemPadrao(new TributacaoMessage(rs.getString("HIST")));
        t.setIcms(rs.getInt("ICMS"));
        t.setSubsTrib(rs.getInt("SUBS_TRIB"));
        t.setIcmsRd(rs.getInt("ICMS_RD"));
        t.setSubsTribAnt(rs.getInt("SUBS_TRIB_ANT"));
        t.setIsento(rs.getInt("ISENTO"));
        t.setIcms(rs.getInt("ICMS"));
        t.setTipoRegimeEmpresa(ERegimeTributarioCST.fromCode(rs.getInt("TIPO_REGIME_EMPRESA")));
        t.setCdTribDevolucao(rs.getInt("CD_TRIB_DEVOLUCAO"));
        // Any positive value makes this flag true, while the flags below are true only for exactly
        // 1.
        t.setFlagVlrSubstTotalProd(rs.getInt("FLAG_VLR_SUBST_TOTAL_PROD") > 0);
        t.setFlagGerarIcmsSubsDare(rs.getInt("FLAG_GERAR_ICMS_SUBS_DARE") == 1);
        t.setFlagOutros(rs.getInt("FLAG_OUTROS") == 1);
        t.setFlagCtrlIcmsStRet(rs.getInt("FLAG_CTRL_ICMS_ST_RET") == 1);
        t.setIcmsDesonerado(rs.getInt("ICMS_DESONERADO") == 1);
        t.setDiferimento(rs.getInt("ICMS_DIFERIDO") == 1);

        return t;
    }

    /**
     * This looks up the Tributacao by the parameter's cdTrib and attaches the parameter to it. It
     * returns null when no rule matches.
     */
    private Tributacao getTribucaoByTributacaoCompl(ParametroImposto tc) throws RetornoException {
        Tributacao tributacao = getTributacao(new TipoTributacaoConsulta(ETipoTributacao.CD_TRIB, String.valueOf(tc.getCdTrib())));

        if (tributacao != null) {
            tributacao.setParamImposto(tc);
        }

        return tributacao;
    }

    /**
     * The result always has tipo 1 and the given UF. Its message is set from the first matching
     * row, and it is left unset when no row exists.
     */
    private TributacaoMessage getObsTributacao(int cdTrib, String uf) throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();

            TributacaoMessage tm = new TributacaoMessage();

            tm.setTipo(1);
            tm.setUf(uf);

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT HIST ");
            sql.append("FROM   EST_TRIB_OBS_INTER ");
            sql.append("WHERE  CD_TRIB = ? ");
            sql.append("       AND UF = ? ");

            
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, cdTrib);
            pstmt.setString(2, uf);

            rs = pstmt.executeQuery();

            if (rs.next()) {
				tm.setMessage(rs.getString("HIST"));
            }

            return tm;

        } catch (SQLException ex) {

            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Histórico para tributação  \" %s \" e uf \" %s \" não encontrado", cdTrib, uf));

            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }


    /**
     * The query is fixed to CD_EMP 1 whatever the caller's company is. An empty result is turned
     * into a RetornoException, so an empty list is never returned.
     */
    public List<NotaCabecalho> getNotasByNrNf(int cdFilial, int cdNrNota) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<NotaCabecalho> ncs = new ArrayList<NotaCabecalho>();

        try {

            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT DISTINCT V_EST_NF_ENT_CAB.CD_EMP, ");
            sql.append("                V_EST_NF_ENT_CAB.CD_NF, ");
            sql.append("                V_EST_NF_ENT_CAB.CD_FILIAL, ");
            sql.append("                V_EST_NF_ENT_CAB.NR_NF, ");
            sql.append("                V_EST_NF_ENT_CAB.CD_ORIG, ");
            sql.append("                V_EST_NF_ENT_CAB.NM_ORIG, ");
            sql.append("                V_EST_NF_ENT_CAB.DT_ENT, ");
            sql.append("                V_EST_NF_ENT_CAB.VLR_NF ");
            sql.append("FROM   V_EST_NF_ENT_CAB ");
            sql.append("WHERE  V_EST_NF_ENT_CAB.CD_EMP = 1 ");
            sql.append("       AND V_EST_NF_ENT_CAB.CD_FILIAL = ? ");
            sql.append("       AND V_EST_NF_ENT_CAB.NR_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdNrNota);

            rs = pstmt.executeQuery();

            while (rs.next()) {

                NotaCabecalho nc = new NotaCabecalho();

                nc.setCdEmp(rs.getInt("CD_EMP"));
                nc.setCdFilial(rs.getInt("CD_FILIAL"));
                nc.setCdNf(rs.getInt("CD_NF"));
                nc.setCdOrig(rs.getInt("CD_ORIG"));
                nc.setDtEnt(rs.getDate("DT_ENT"));
                nc.setNrNf(rs.getInt("NR_NF"));
                // VLR_NF is read as a float.
                nc.setVlrNf(rs.getFloat("VLR_NF"));
                nc.setNmOrig(rs.getString("NM_ORIG"));

                ncs.add(nc);
            }

            if (ncs.size() <= 0) {
                throw new SQLException("Nenhum registro encontrado");
            }

            return ncs;

        } catch (SQLException ex) {
			String msg = "Nota fiscal %s de entrada não encontrada para filial %s";
            throw new RetornoException(String.format(msg, cdNrNota, cdFilial), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

	/**
	 * Retorna o valor limite de tolerância de diferença na entrada da empresa
	 *
	 * @param cdEmp código da empresa
	 * @return limite de tolerancia do valor.
	 * @throws RetornoException
	 */
	public BigDecimal getVlrTotalDifEntrada(int cdEmp) throws RetornoException {

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {

			Connection connection = conexao.getConexaoPrincipal();

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ISNULL(VLR_TOL_DIF_ENT, 0.009) VLR_TOL_DIF_ENT ");
			sql.append("FROM   PRC_EMP ");
			sql.append("WHERE  CD_EMP = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdEmp);

			resultSet = pstmt.executeQuery();

			// The fallback comes from the double 0.009, so it has the double's binary digits and
			// scale. It is not the three-digit value the ISNULL default in the query gives.
			return (resultSet.next()) ? resultSet.getBigDecimal("VLR_TOL_DIF_ENT") : new BigDecimal(0.009);

		} catch (SQLException ex) {
			// Every SQL failure here is reported with this message.
			throw new RetornoException("Nota fiscal não encontrada!", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	//TRIBUTAÇÃO AUTOMÁTICA -------------------------------------------------------------------------------------------
    private Tributacao getTributacaoFuncao(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, int gerarDareZFM) throws RetornoException {

        Tributacao tributacao = null;
        // The origin is null and the group flag is true. The rule found is marked tribForn, so
        // later passes leave it alone.
        ParametroImposto tc = getTributacaoCompl(null, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, true, gerarDareZFM);

        if (tc != null) {
			
            tributacao = getTribucaoByTributacaoCompl(tc);
            if (tributacao != null) {
                tributacao.setTribForn(true);
            }
        }

        return tributacao;
    }

    private Tributacao getTributacaoFornecedor(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Tributacao tributacao = null;
        ParametroImposto tc = getTributacaoCompl(EOrigemTributacao.FORNECEDOR_TRIB, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, flagConsTribGrupo, gerarDareZFM);

        if (tc != null) {
            tributacao = getTribucaoByTributacaoCompl(tc);
            if (tributacao != null) {
                tributacao.setTribForn(true);
            }
        }

        return tributacao;
    }

    private Tributacao getTributacaoEstadual(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Tributacao tributacao = null;

        ParametroImposto tc = getTributacaoCompl(EOrigemTributacao.ESTADUAL, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, flagConsTribGrupo, gerarDareZFM);

        if (tc != null) {
            tributacao = getTribucaoByTributacaoCompl(tc);
        }

        return tributacao;
    }

    private Tributacao getTributacaoInterestadual(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Tributacao tributacao = null;
        ParametroImposto tc = getTributacaoCompl(EOrigemTributacao.INTERESTADUAL, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, flagConsTribGrupo, gerarDareZFM);

        if (tc != null) {
            tributacao = getTribucaoByTributacaoCompl(tc);
        }

        return tributacao;
    }

    private Tributacao getTributacaoInterestadualDare(int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDareZFM) throws RetornoException {

        Tributacao tributacao = null;

        ParametroImposto tc = getTributacaoCompl(EOrigemTributacao.INTERESTADUAL_DAR, cdEmp, cdFilial, nfi, mo, ufTributo, codigoDestOrigem, flagConsTribGrupo, gerarDareZFM);
        if (tc != null) {
            tributacao = getTribucaoByTributacaoCompl(tc);
        }

        return tributacao;
    }

    /**
     * The query fills UF with '' and both DARE columns with 0, so it returns the same columns as
     * the interstate query. Its parameters, in order, are CD_EMP, CD_PROD, TP_MOV, TP_TRANSA and
     * CD_FILIAL.
     */
    private StringBuilder getSqlEstadual(EOrigemTributacao ot) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CD_EMP, ");
        sql.append("       CD_FILIAL, ");
        sql.append("       CD_PROD, ");
        sql.append("       CD_TRIB, ");
        sql.append("       TP_MOV, ");
        sql.append("       TP_TRANSA, ");
        sql.append("       ISNULL(PERC_RED, 0) AS PERC_RED, ");
        sql.append("       TP_SUBS, ");
        sql.append("       ISNULL(VLR_PAUTA_IVA, 0) AS VLR_PAUTA_IVA, ");
        sql.append("       ISNULL(PERC_ICMS, 0) AS PERC_ICMS, ");
        sql.append("       TP_RED_BASE_IMP, ");
        sql.append("       ISNULL(PERC_ICMS_EST, 0) AS PERC_ICMS_EST, ");
        sql.append("       ISNULL(PERC_RED_SUBS_TRIB, 0) AS PERC_RED_SUBS_TRIB, ");
        sql.append("       ISNULL(PERC_RED_ESTORNO, 0) AS PERC_RED_ESTORNO, ");
        sql.append("       ISNULL(PERC_REPASSE, 0) AS PERC_REPASSE, ");
        sql.append("       '' AS UF, ");
        sql.append("       0 AS TP_GERACAO_DARE, ");
        sql.append("       0 AS MODALI_BASE_ICMS_SUBST ");
        // The table name comes from the enum and is concatenated into the statement rather than
        // bound.
        sql.append("FROM ").append(ot.getTabela()).append(" ");
        sql.append("WHERE  CD_EMP = ? ");
        sql.append("       AND CD_PROD = ? ");
        sql.append("       AND TP_MOV = ? ");
        sql.append("       AND TP_TRANSA = ? ");
        sql.append("       AND CD_FILIAL = ? ");

        return sql;
    }

    private StringBuilder getSqlInterestadual(EOrigemTributacao ot) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CD_EMP, ");
        sql.append("       CD_FILIAL, ");
        sql.append("       CD_PROD, ");
        sql.append("       CD_TRIB, ");
        sql.append("       TP_MOV, ");
        sql.append("       TP_TRANSA, ");
        sql.append("       ISNULL(PERC_RED, 0) AS PERC_RED, ");
        sql.append("       TP_SUBS, ");
        sql.append("       UF, ");
        sql.append("       ISNULL(VLR_PAUTA_IVA, 0) AS VLR_PAUTA_IVA, ");
        sql.append("       ISNULL(PERC_ICMS, 0) AS PERC_ICMS, ");
        sql.append("       TP_RED_BASE_IMP, ");
        sql.append("       ISNULL(PERC_ICMS_EST, 0) AS PERC_ICMS_EST, ");
        sql.append("       ISNULL(PERC_RED_SUBS_TRIB, 0) AS PERC_RED_SUBS_TRIB, ");
        sql.append("       ISNULL(PERC_RED_ESTORNO, 0) AS PERC_RED_ESTORNO, ");
        sql.append("       ISNULL(PERC_REPASSE, 0) AS PERC_REPASSE, ");
        sql.append("       0 AS TP_GERACAO_DARE, ");
        sql.append("       0 AS MODALI_BASE_ICMS_SUBST ");
        sql.append("FROM ").append(ot.getTabela()).append(" ");
        sql.append("WHERE  CD_EMP = ? ");
        sql.append("       AND CD_PROD = ? ");
        sql.append("       AND TP_MOV = ? ");
        sql.append("       AND TP_TRANSA = ? ");
        sql.append("       AND CD_FILIAL = ? ");
        // UF is the sixth parameter and comes after the five used by the state query.
        sql.append("       AND UF = ? ");

        return sql;
    }

}
