package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.EOrigemTributacao;
import br.zenrotec.nfe.core.enums.ETipoNota;
import br.zenrotec.nfe.core.enums.ETipoSerie;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UtilDao extends ObjetoDAO {

    /**
     * pega o ID da Serie pelo número da serie, filtrando pelo tipo de serie,
     * pelo modelo da nota e por TP_SR_NFE = 1
     *
     * @param serie
     * @param tipoSerie
     * @param tipoNota
     * @return CD_NF_SERIE encontrado
     * @throws RetornoException
     */
    public int getCdNfSerie(String serie, br.zenrotec.nfe.core.enums.ETipoSerie tipoSerie, ETipoNota tipoNota) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // TOP 1 has no ORDER BY, so if several series match, which CD_NF_SERIE comes back is
            // not fixed.
            sql.append("SELECT TOP 1 EST_NF_SERIE.CD_NF_SERIE ");
            sql.append("FROM   EST_NF_SERIE ");
            // Numeric series are compared after ABS and a cast back to text, so a stored '001'
            // matches the argument '1'. Callers must pass numeric series without leading zeros;
            // non-numeric series must match exactly.
            sql.append("WHERE  ? = CASE WHEN ISNUMERIC(EST_NF_SERIE.SERIE) = 1 THEN CAST(ABS(EST_NF_SERIE.SERIE) AS VARCHAR) ");
            sql.append("WHEN ISNUMERIC(EST_NF_SERIE.SERIE) = 0 THEN EST_NF_SERIE.SERIE END ");
            // Column names cannot be bound as parameters, so the column chosen by the series type
            // is appended to the SQL text.
            sql.append("AND EST_NF_SERIE.".concat(tipoSerie.getColuna()).concat(" = 1 "));
            sql.append("AND EST_NF_SERIE.COD_MODELO = '".concat(tipoNota.getColuna()).concat("'"));
            sql.append("AND EST_NF_SERIE.TP_SR_NFE = 1");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, serie);
            rs = pstmt.executeQuery();
            // An empty result is raised as SQLException so that the catch below wraps it in the
            // same "not found" RetornoException.
            if (!rs.next()) {
                throw new SQLException("Nenhum registro retornado");
            }
            return rs.getInt("CD_NF_SERIE");
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Serie \" %s \" não encontrado para o tipo NFE", serie));
            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * @param cdFilial
     * @return array com [0] Serie [1] TpSerie
     * @throws RetornoException
     */
    public int[] getCdNfSeriePadraoFilial(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ps.CD_NF_SERIE, s.TP_SR_NFE ");
            sql.append("  FROM PRC_FILIAL_NF_SERIES ps ");
            sql.append(" INNER JOIN EST_NF_SERIE s ON ");
            sql.append("    ps.CD_EMP = s.CD_EMP AND ps.CD_NF_SERIE = s.CD_NF_SERIE ");
            // The company is fixed at CD_EMP = 1.
            sql.append(" WHERE ps.CD_EMP = 1 AND ps.CD_FILIAL = ? AND ps.NF_SERIE_PD = 1");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            rs = pstmt.executeQuery();
            // No row is reported directly as RetornoException. Only the first default series is
            // returned; existeMultiplaSeriePadraoFilial detects duplicates.
            if (!rs.next()) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("Serie padrão para filial \" %s \" não encontrado", cdFilial));
                throw new RetornoException(sb.toString());
            }
            return new int[]{rs.getInt("CD_NF_SERIE"), rs.getInt("TP_SR_NFE")};
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Serie padrão para filial \" %s \" não encontrado", cdFilial));
            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Verifica se a filial possui mais de uma serie padrão
     *
     * @param cdFilial
     * @return true se houver mais de uma serie padrão
     * @throws RetornoException
     */
    public boolean existeMultiplaSeriePadraoFilial(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT count(1) count_nf_serie ");
            sql.append("  FROM PRC_FILIAL_NF_SERIES ps ");
            sql.append(" INNER JOIN EST_NF_SERIE s ON ");
            sql.append("    ps.CD_EMP = s.CD_EMP AND ps.CD_NF_SERIE = s.CD_NF_SERIE ");
            sql.append(" WHERE ps.CD_EMP = 1 AND ps.CD_FILIAL = ? AND ps.NF_SERIE_PD = 1");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            rs = pstmt.executeQuery();
            // COUNT always yields one row, so this branch returns false only if the driver returns
            // none.
            if (!rs.next()) {
                return false;
            }
            // True only for two or more default series; exactly one gives false.
            return rs.getInt("count_nf_serie") > 1;
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Serie padrão para filial \" %s \" não encontrado", cdFilial));
            throw new RetornoException(sb.toString(), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Reads the tax parameters for one item. With flagConsTribGrupo it calls the
     * UFD_EST_PROD_TRIB_UF table function with 17 arguments; otherwise it runs the query chosen by
     * the tax origin.
     */
    public ParametroImposto getTributacaoCompl(EOrigemTributacao ot, int cdEmp, int cdFilial, Item nfi, MovimentoOperacao mo, String ufTributo, int codigoDestOrigem, boolean flagConsTribGrupo, int gerarDare) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        StringBuilder sql;
        ParametroImposto imposto = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            if (flagConsTribGrupo) {
                StringBuilder aux = new StringBuilder();
                aux.append("select * from UFD_EST_PROD_TRIB_UF(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                sql = aux;
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, cdEmp);
                pstmt.setInt(2, cdFilial);
                pstmt.setInt(3, mo.getCdMovOp());
                pstmt.setInt(4, codigoDestOrigem);
                pstmt.setInt(5, nfi.getCdProd());
                pstmt.setInt(6, gerarDare);
                pstmt.setInt(7, mo.getTpMov());
                pstmt.setInt(8, mo.getTpMovOpTransa());
                pstmt.setBigDecimal(9, nfi.getQtIt());
                pstmt.setBigDecimal(10, nfi.getVlrIt());
                pstmt.setBigDecimal(11, nfi.getPercDesc());
                pstmt.setBigDecimal(12, nfi.getPercIpi());
                // Sends freight per unit, not per item line. The quotient keeps the freight
                // value's scale: 10.00 / 4 gives 2.50, and 10.00 / 3 gives 3.33 with half-even
                // rounding.
                pstmt.setBigDecimal(13, nfi.getVlrFreteIt().divide(nfi.getQtIt(), RoundingMode.HALF_EVEN));
                pstmt.setBigDecimal(14, nfi.getVlrOutros());
                pstmt.setInt(15, nfi.getTipoOperacao());
                pstmt.setBigDecimal(16, nfi.getAliqIcmsEntrada());
                pstmt.setString(17, ufTributo.trim());
                // Sem percentual de IPI informado, deriva o percentual a partir do valor do IPI
                if (nfi.getPercIpi().compareTo(BigDecimal.ZERO) == 0) {
                    if (nfi.getVlrIpi().compareTo(BigDecimal.ZERO) > 0) {
                        // Overwrites parameter 12 set above, so the derived percentage wins. The
                        // quotient keeps the scale of the IPI value: 15.00 / 100.00 gives 0.15,
                        // times 100 gives 15.00, and that is stored as 15.0000.
                        pstmt.setBigDecimal(12, nfi.getVlrIpi().divide(nfi.getVlrTotalProd(), RoundingMode.HALF_EVEN).multiply(new BigDecimal(100)).setScale(4, RoundingMode.HALF_EVEN));
                    }
                }
            } else {
                // The default case covers FORNECEDOR_TRIB and any other origin.
                switch (ot) {
                    case ESTADUAL:
                        sql = getSqlEstadual(ot);
                        break;
                    case INTERESTADUAL:
                        sql = getSqlInterestadual(ot);
                        break;
                    case INTERESTADUAL_DAR:
                        sql = getSqlInterestadualDare(ot);
                        break;
                    default:
                        sql = getSqlFornecedorTrib(ot);
                        break;
                }
                pstmt = connection.prepareStatement(sql.toString());
                pstmt.setInt(1, cdEmp);
                pstmt.setInt(2, nfi.getCdProd());
                pstmt.setInt(3, mo.getTpMov());
                pstmt.setInt(4, mo.getTpMovOpTransa());
                // Parameter 5 is the destination/origin code for FORNECEDOR_TRIB and the branch
                // for ESTADUAL. The two interstate queries take the branch plus the trimmed UF as
                // parameter 6.
                if (ot.equals(EOrigemTributacao.ESTADUAL) || ot.equals(EOrigemTributacao.FORNECEDOR_TRIB)) {
                    if (ot.equals(EOrigemTributacao.FORNECEDOR_TRIB)) {
                        pstmt.setInt(5, codigoDestOrigem);
                    } else {
                        pstmt.setInt(5, cdFilial);
                    }
                } else {
                    pstmt.setInt(5, cdFilial);
                    pstmt.setString(6, ufTributo.trim());
                }
            }
            rs = pstmt.executeQuery();

            if (rs.next()) {
                imposto = new ParametroImposto();

                imposto.setCdEmp(rs.getInt("CD_EMP"));
                imposto.setCdProd(rs.getInt("CD_PROD"));
                imposto.setCdTrib(rs.getInt("CD_TRIB"));
                // The branch comes from the argument, not from the returned row.
                imposto.setCdFilial(cdFilial);

                imposto.setUf(rs.getString("UF"));
                imposto.setTpGeracaoDare(rs.getInt("TP_GERACAO_DARE"));
                // Marks the DARE origin from the caller's argument, not from the database.
                imposto.setOrigemTribDare(gerarDare > 0);
                imposto.setTpMov(rs.getInt("TP_MOV"));
                imposto.setTpTransa(rs.getInt("TP_TRANSA"));
                imposto.setPercRed(rs.getBigDecimal("PERC_RED"));
                imposto.setTpSubs(rs.getInt("TP_SUBS"));
                imposto.setVlrPautaIva(rs.getBigDecimal("VLR_PAUTA_IVA"));
                imposto.setPercIcmsOrigem(rs.getBigDecimal("PERC_ICMS"));
                imposto.setTpRedBaseImp(rs.getInt("TP_RED_BASE_IMP"));
                imposto.setPercIcmsDestino(rs.getBigDecimal("PERC_ICMS_EST"));
                imposto.setPercRedSubsTrib(rs.getBigDecimal("PERC_RED_SUBS_TRIB"));
                imposto.setPercRedEstorno(rs.getBigDecimal("PERC_RED_ESTORNO"));
                imposto.setPercRepasse(rs.getBigDecimal("PERC_REPASSE"));
                imposto.setModaliBaseIcmsSubst(rs.getInt("MODALI_BASE_ICMS_SUBST"));
                imposto.setVlrBaseIcmsRetido(rs.getBigDecimal("VLR_BASE_RET"));
                imposto.setVlrIcmsRetido(rs.getBigDecimal("VLR_ICMS_RET"));
                imposto.setCdProcFiscalReferenciado(rs.getInt("CD_PROC_FISCAL_REFERENCIADO"));
                imposto.setAliqEfetIcms(rs.getBigDecimal("ALIQ_EFET_ICMS"));
                imposto.setPercEfetRedBaseCalc(rs.getBigDecimal("PERC_EFET_RED_BASE_CALC"));
                imposto.setVlrEfetBaseIcms(rs.getBigDecimal("VLR_EFET_BASE_ICMS"));
                imposto.setVlrEfetIcms(rs.getBigDecimal("VLR_EFET_ICMS"));
                // The FECOP, DIFAL, PIS/COFINS and related columns are read only on the
                // table-function path. On the other path these fields keep the defaults of
                // ParametroImposto.
                if (flagConsTribGrupo) {
                    imposto.setFlagFreteBaseIcms(rs.getInt("FLAG_FRETE_BASE_ICMS") == 1);
                    imposto.setPercAliqFecop(rs.getBigDecimal("PERC_ALIQ_FECOP"));
                    imposto.setVlrBaseFecop(rs.getBigDecimal("VLR_BASE_FECOP"));
                    imposto.setVlrBaseFecopSt(rs.getBigDecimal("VLR_BASE_FECOP_SUBS"));
                    imposto.setVlrBaseFecopRet(rs.getBigDecimal("VLR_BASE_FECOP_RET"));
                    imposto.setVlrFecop(rs.getBigDecimal("VLR_FECOP"));
                    imposto.setVlrFecopSt(rs.getBigDecimal("VLR_FECOP_ST"));
                    imposto.setVlrFecopRet(rs.getBigDecimal("VLR_FECOP_RET"));
                    imposto.setGerarDar(rs.getInt("GERAR_DAR") == 1);
                    imposto.setPercIcmsDestinoDifal(rs.getBigDecimal("PERC_ICMS_DESTINO_DIFAL"));
                    imposto.setPercIcmsOrigemDifal(rs.getBigDecimal("PERC_ICMS_ORIGEM_DIFAL"));
                    imposto.setGerarDifal(rs.getInt("GERAR_DIFAL") == 1);
                    imposto.setVlrIcmsSubsGarantir(rs.getBigDecimal("VLR_ICMS_SUBS_GARANTIR"));
                    imposto.setCstCofins(rs.getInt("CST_COFINS"));
                    imposto.setCstPis(rs.getInt("CST_PIS"));
                    imposto.setPercAliqCofins(rs.getBigDecimal("PERC_COFINS"));
                    imposto.setPercAliqPis(rs.getBigDecimal("PERC_PIS"));
                    imposto.setVlrBaseCofins(rs.getBigDecimal("VLR_BASE_COFINS"));
                    imposto.setVlrBasePis(rs.getBigDecimal("VLR_BASE_PIS"));
                    imposto.setVlrCofins(rs.getBigDecimal("VLR_COFINS"));
                    imposto.setVlrPis(rs.getBigDecimal("VLR_PIS"));
                    // Flags the PIS/COFINS values as recalculated (2) when the sum of the two CSTs
                    // is positive.
                    if (rs.getInt("CST_PIS") + rs.getInt("CST_COFINS") > 0) {
                        imposto.setPisCofinsRecalculado(2);//Indicar que recalculou
                    }
                    imposto.setIcmsDesonerado(rs.getBoolean("ICMS_DESONERADO"));
                    // Desoneration amount, reason and benefit codes are read only when
                    // ICMS_DESONERADO is set.
                    if (imposto.isIcmsDesonerado()) {
                        imposto.setVlrIcmsDesonerado(rs.getBigDecimal("VLR_ICMS_DESONERADO"));
                        imposto.setCodMotivoIcmsDesonerado(rs.getInt("MOTIVO_DESONERADO_ICMS"));
                        imposto.setCdBenef(rs.getString("CD_BENEF"));
                        imposto.setCdBenefRed(rs.getString("CD_BENEF_RED"));
                        imposto.setFlagVlrIcmsDesoneradoDesconto(rs.getInt("FLAG_VLR_ICMS_DESONERADO_DESCONTO"));
                    }
                    imposto.setFlagIcmsAntecipado(rs.getBoolean("FLAG_ICMS_ANTECIPADO"));
                    imposto.setCdTribCstOriginal(rs.getInt("CD_TRIB_CST_ORIGINAL"));
                    imposto.setCdCtr(rs.getInt("CD_CTR"));
                    imposto.setCdTblMva(rs.getInt("CD_TBL_MVA"));
                    imposto.setObsGrupoTribUf(rs.getString("OBS_GRUPO_TRIB_NF"));

                    imposto.setGerarDarFecopSt(rs.getInt("GERAR_DARE_FECOP_ST") == 1);
                    imposto.setTpSubsTribFecopSt(rs.getInt("TP_SUBS_TRIB_FECOP_ST"));

                    imposto.setVlrPrcCusto(rs.getBigDecimal("VLR_CUSTO"));
                    imposto.setVlrIcmsOP(rs.getBigDecimal("VLR_ICMS_OP"));

                    imposto.setVlrIcmsSubstituto(rs.getBigDecimal("VLR_ICMS_SUBSTITUTO"));
                    imposto.setPercAliqFecopSt(rs.getBigDecimal("PERC_ALIQ_FECOP_ST"));
                    imposto.setPercDiferimento(rs.getBigDecimal("PERC_DIFERIMENTO"));
                    imposto.setVlrIcmsDiferimento(rs.getBigDecimal("VLR_DIFERIMENTO"));

                }
            }
            // Returns null when the query yields no row. Only the first row is used.
            return imposto;
        } catch (SQLException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("Parâmetro da tributação não encontrado\n");
            sb.append("Filial %d : Produto %d : Movimento %d : Transação %s");
            throw new RetornoException(String.format(sb.toString(), cdFilial, nfi.getCdProd(), mo.getTpMov(), mo.getTpMovOpTransa()), ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * DestOrig 1 makes the lookup start with the supplier-based tax.
     */
    public void setTributacaoItens(INotaTributacao nf, boolean flagConsTribGrupo, int gerarDare) throws RetornoException {
        if (nf.getMovimentoOperacao().getDestOrig() == 1) {
            setTributacaoItens(nf, true, flagConsTribGrupo, gerarDare);
        } else {
            setTributacaoItens(nf, false, flagConsTribGrupo, gerarDare);
        }
    }

    /**
     * Este metodo deve ser usado somente para heranca de tributacao
     *
     * @param nf
     * @param flagConsTribGrupo
     * @throws RetornoException
     */
    public void setTributacaoItens(INotaTributacao nf, boolean flagConsTribGrupo) throws RetornoException {
        // Always starts with the supplier-based tax and passes gerarDare as 0.
        setTributacaoItens(nf, true, flagConsTribGrupo, 0);
    }

    public void setTributacaoItem(INotaTributacao nf, Item item, boolean flagConsTribGrupo, int gerarDare) throws RetornoException {
        if (nf.getMovimentoOperacao().getDestOrig() == 1) {
            setTributacaoItem(nf, item, true, flagConsTribGrupo, gerarDare);
        } else {
            setTributacaoItem(nf, item, false, flagConsTribGrupo, gerarDare);
        }
    }

    /**
     * Resolves the item's tax in order: supplier-based, then DARE, then state or interstate. Each
     * later step runs only if the earlier one left no usable tax.
     */
    public void setTributacaoItem(INotaTributacao nf, Item item, boolean tribForn, boolean flagConsTribGrupo, int gerarDare) throws RetornoException {
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa pessoaTributo = nf.getEmitente();
        Pessoa emitente = nf.getEmitente();
        Pessoa destinatario = nf.getDestinatario();
        // When the transaction type is 1, the recipient's UF and code drive the lookup. Otherwise
        // the emitter's are used.
        if (mo.getTpMovOpTransa() == 1) {
            pessoaTributo = nf.getDestinatario();
        }
        // Asks for the supplier-based tax first, then re-enters with tribForn false. The second
        // pass replaces that result unless it is marked isTribForn, and it never recurses again.
        if (tribForn) {//Tenta fazer a herança pela tributacao do fornecedor
            item.setTributacao(getTributacaoFornecedor(nf.getCdEmp(), nf.getCdFilial(), item, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDare));
            setTributacaoItem(nf, item, false, flagConsTribGrupo, gerarDare);
        } else {
            // The DARE lookup runs only for transaction type 0 with DestOrig 1, and only when the
            // taxed person's TpSubsTrib is neither 0 nor 2. A supplier-based tax already on the
            // item is kept.
            if (mo.getTpMovOpTransa() == 0 && mo.getDestOrig() == 1) {
                if (0 != pessoaTributo.getTpSubsTrib() && 2 != pessoaTributo.getTpSubsTrib()) {
                    if (item.getTributacao() == null || !item.getTributacao().isTribForn()) {
                        item.setTributacao(getTributacaoInterestadualDare(nf.getCdEmp(), nf.getCdFilial(), item, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDare));
                    }
                }
            }
            if (item.getTributacao() == null || !item.getTributacao().isTribForn()) {
                // Falls back to the state or interstate rule when there is no tax yet, no
                // parameter, or the parameter's CD_TRIB is 0.
                if (item.getTributacao() == null || item.getTributacao().getParamImposto() == null || item.getTributacao().getParamImposto().getCdTrib() == 0) {
                    // The state or interstate choice compares emitter and recipient UF, ignoring
                    // case. It does not use pessoaTributo, so it is the same whichever side is
                    // taxed.
                    if (emitente.getUf().equalsIgnoreCase(destinatario.getUf())) {
                        item.setTributacao(getTributacaoEstadual(nf.getCdEmp(), nf.getCdFilial(), item, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDare));
                    } else {
                        item.setTributacao(getTributacaoInterestadual(nf.getCdEmp(), nf.getCdFilial(), item, mo, pessoaTributo.getUf(), pessoaTributo.getCodigo(), flagConsTribGrupo, gerarDare));
                        if (item.getTributacao() != null) {
                            // The interstate note is looked up from the tax code and the taxed
                            // person's UF, and only when a tax was found.
                            item.getTributacao().setMessagemInterEstadual(getObsTributacao(item.getTributacao().getCdTrib(), pessoaTributo.getUf()));
                        }
                    }
                }
            }
        }
    }

}
