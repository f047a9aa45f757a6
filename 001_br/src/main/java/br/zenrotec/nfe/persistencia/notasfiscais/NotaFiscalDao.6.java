package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoTributacao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.TipoTributacaoConsulta;
import br.zenrotec.nfe.entidades.notasfiscais.ConversaoEmbalagemItem;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Data access for fiscal notes. It builds a NotaFiscal from a joined result set in which every row
 * carries the header columns (C_) plus one item's columns (I_), using the connection inherited
 * from ObjetoDAO.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Returns null when the result set has no rows; no error is recorded in that case. Every other
     * null return first records an Erro under hashCodeErro through RegistryErro, so callers read
     * the cause from the registry. On success all remaining rows are consumed.
     */
    private NotaFiscal setObjetoNotaFiscal(int hashCodeErro, ResultSet rs, boolean isDanfe, boolean processandoDare) throws SQLException, RetornoException {
        NotaFiscal nf = null;
        if (rs.next()) {
            // The tax-table column differs for DANFE imports. It is part of every tax lookup key
            // and appears in the "not found" message.
            ETipoTributacao tt = ETipoTributacao.CD_TRIB;
            if (isDanfe) {
                tt = ETipoTributacao.CD_TRIB_FC;
            }
            nf = new NotaFiscal();
            PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
            nf.setCreditoNotaFiscal(cnf);
            nf.setDanfe(isDanfe);
            UtilDao ud = new UtilDao(conexao);
            MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);
            CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);

            MovimentoOperacao mo;
            if(!nf.isDanfe()) {
                // Transfers need an entry operation nature on the row. Zero stops before any
                // operation lookup is attempted.
                if (rs.getInt("C_CD_NT_MOV_ENTRADA") == 0) {
                    RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_TRANSF_NAO_INFORMADA,
                            String.format("Erro ao capturar movimentação operação\nNatureza [%s] para filial [%s].",
                                    rs.getInt("C_CD_NT_MOV_ENTRADA"),
                                    rs.getInt("C_CD_EMITENTE"))));
                    return null;
                }
                mo = operacaoDao.getMovimentoOperacaoByMovimentacao(rs.getInt("C_CD_NT_MOV_ENTRADA"), processandoDare);
                nf.setCdFilialNfSai(rs.getInt("C_CD_FILIAL_NF_SAI"));
            }else {
                // A CRT value of 1 marks the note as Simples Nacional. This flag is only set on
                // the DANFE path and later gates the Simples tax lookup.
                nf.setNotaEmRegimeSimplesNacional(rs.getInt("C_CRT") == 1);
                mo = operacaoDao.getMovimentoOperacaoByMovimentacao(rs.getInt("C_CD_MOV_OP"), processandoDare);
            }
            nf.setTpTransfVendaGrupo(rs.getBoolean("C_TP_TRANSF_VENDA_GRUPO"));
            // A missing operation, or one with code 0, is fatal. For transfers, the message names
            // the filial parameter that must be configured, and which one depends on whether this
            // is an intra-group sale.
            if(mo == null || mo.getCdMovOp() == 0){
                if(nf.isDanfe()){
                    RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_COMPRA_INVALIDA_OU_INATIVA,
                            "Natureza de movimentação não informada no checkin de entrada"));
                    return null;
                }else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Natureza da movimentação %s não informada no parâmetro da filial %s\n");
                    sb.append("Parâmetro filial : %s\n");
                    sb.append("Módulo GestãoConfig, menu: Cadastros especiais >> Configurações >> Filiais");

                    if (!nf.isTpTransfVendaGrupo()) {
                        RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_TRANSF_INVALIDA_OU_INATIVA,
                                String.format(sb.toString(), "da transferência", rs.getInt("C_CD_FILIAL"), "CD_MOV_OP_TRANSF_FILIAIS_ENT")));
                        return null;
                    } else {
                        RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_TRANSF_GROUP_ECON_INVALIDA_OU_INATIVA,
                                String.format(sb.toString(), "da venda entre grupo econômico", rs.getInt("C_CD_FILIAL"), "CD_MOV_OP_VENDA_GRP_ECON_ENT")));
                        return null;
                    }
                }
            }
            nf.setMovimentoOperacao(mo);
            nf.setCdEmp(rs.getInt("C_CD_EMP"));
            nf.setCdFilial(rs.getInt("C_CD_FILIAL"));
            nf.setEmitente(new Pessoa(rs.getInt("C_CD_EMITENTE")));
            nf.setDestinatario(new Pessoa(rs.getInt("C_CD_DESTINATARIO")));
            nf.setFlagIcmsRetidoCalculado(rs.getBoolean("C_FLAG_ICMS_RETIDO_CALCULADO"));
            nf.setFlagLiberaEntradaSemPedido(rs.getInt("C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO") == 1);
            nf.setFlagGrpEcon(rs.getInt("C_FLAG_GRP_ECON") == 1);
            nf.setXmlTransf(rs.getInt("C_XML_TRANSF") == 1);
            ud.setDadosPessoas(nf);
            if (isDanfe) {
                // A DANFE import that is not an XML transfer requires an operation whose
                // destination/origin type is 1. Otherwise the import is rejected.
                if(!nf.isXmlTransf() && mo.getDestOrig() != 1){
                    StringBuilder sb = new StringBuilder();
                    sb.append("A Natureza de operação escolhida é inválida para a importação de aquivo de nota fiscal.\n");
                    sb.append("Verifique se o tipo de Destino/Origem da Natureza de Operação é um Fornecedor.");
                    RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.MOV_IMPORT_ARQ_NOTA_FISCAL_INATIVA,
                            String.format(sb.toString(),
                                    "da venda entre grupo econômico",
                                    rs.getInt("C_CD_FILIAL"),
                                    "CD_MOV_OP_VENDA_GRP_ECON_ENT")));
                    return null;
                }
                nf.setCdNfSerie(ud.getCdNfSerie(rs.getString("C_SERIE")));
                nf.setNotaNFE(true);
                nf.setNfeValidada(true);
                nf.setFlagReposicaoPbm(rs.getInt("FLAG_REPOSICAO_PBM") == 1);
            } else {
                nf.setNfeValidada(rs.getInt("C_NFE_VALIDADA") == 1);
                // The row's series is used only for operation transaction type 0 with a positive
                // series code. Otherwise the filial default applies, where index 0 is the series
                // code and index 1 equal to 1 means NF-e.
                if (mo.getTpMovOpTransa() == 0 && rs.getInt("C_CD_NF_SERIE") > 0) {
                    nf.setCdNfSerie(rs.getInt("C_CD_NF_SERIE"));
                    nf.setNotaNFE(rs.getInt("C_TP_SR_NFE") == 1);
                } else {
                    int[] cdNfSeriePadraoFilial = ud.getCdNfSeriePadraoFilial(nf.getCdFilial());
                    nf.setCdNfSerie(cdNfSeriePadraoFilial[0]);
                    nf.setNotaNFE(cdNfSeriePadraoFilial[1] == 1);
                }
            }
            nf.setVlrFecopSt(rs.getBigDecimal("C_VLR_FECOP_ST"));
            nf.setVlrFecopStRet(rs.getBigDecimal("C_VLR_FECOP_ST_RET"));
            nf.setVlrFecop(rs.getBigDecimal("C_VLR_FECOP"));
            Icms icms = new Icms();
            icms.setVlrBaseIcms(rs.getBigDecimal("C_VLR_BASE_ICMS"));
            icms.setVlrIcms(rs.getBigDecimal("C_VLR_ICMS"));
            icms.setVlrBaseIcmsSubs(rs.getBigDecimal("C_VLR_BASE_ICMS_SUBS"));
            icms.setVlrIcmsSubs(rs.getBigDecimal("C_VLR_ICMS_SUBS"));
            nf.setIcms(icms);
            nf.setCdCtrDanfeProvisorio(rs.getInt("C_CD_CTR"));
            cnf.setNrNf(rs.getInt("C_NR_NF"));
            cnf.setVlrNf(rs.getBigDecimal("C_VLR_NF"));
            cnf.setDtEmiNf(rs.getDate("C_DT_EMIS_NF"));
            nf.setDtCad(rs.getDate("C_DT_CAD"));
            // With no entry date on the row, the database date is used. Items later copy this
            // value as their entry date.
            if (rs.getDate("C_DT_ENT") != null) {
                nf.setDtEntradaEst(rs.getDate("C_DT_ENT"));
            } else {
                nf.setDtEntradaEst(super.getDateDB());
            }
            nf.setVlrTotProd(rs.getBigDecimal("C_VLR_TOT_PROD"));
            nf.setCtrLoteFilial(rs.getInt("C_CTR_LOTE_FILIAL") == 1);
            nf.setVlrIpi(rs.getBigDecimal("C_VLR_IPI"));
            nf.setVlrDesc(rs.getBigDecimal("C_VLR_DESC"));
            nf.setVlrFrete(rs.getBigDecimal("C_VLR_FRETE"));
            nf.setVlrOutros(rs.getBigDecimal("C_VLR_OUTROS"));
            nf.setHist("");
            nf.setHist2("");
            nf.setCdUsu(1);
            nf.setTpNf(999);
            nf.setDtCad(super.getDateDB());
            nf.setHrEmiNf(Utils.formatoHoraSimples.format(super.getDateDBTIME()));
            nf.setInfDesconto("");
            nf.setObservacoes(new Observacoes());
            if (rs.getString("C_CD_PED_FORN") != null && !rs.getString("C_CD_PED_FORN").isEmpty()) {
                nf.setNrPedForn(rs.getString("C_CD_PED_FORN"));
            }
            nf.setFlagNfProdTotalBruto(1);
            nf.setDtContabilizar(super.getDateDB());
            nf.setAplicativo("automatico");
            nf.setVersaoAplicativo(UtilVersion.getVersao());
            nf.setIpServidor(UtilVersion.getIPServidor());
            // Invoices are loaded only for operation transaction type 0. Other types leave the
            // note's invoices unset.
            if (mo.getTpMovOpTransa() == 0) {
                if (isDanfe) {
                    nf.setFaturas(getFaturas(nf));
                } else {
                    nf.setFaturas(getFaturasTransf(nf));
                }
            }
            // An order reference is attached only for a positive purchase order code.
            if (rs.getInt("C_CD_PED_COMPRA") > 0) {
                NotaFiscalPedido nfp = new NotaFiscalPedido();
                nfp.setCdEmp(nf.getCdEmp());
                nfp.setCdFilial(nf.getCdFilial());
                nfp.setCdPed(rs.getInt("C_CD_PED_COMPRA"));
                nf.setPedido(nfp);
            }
            nf.setFlagNaoAbaterIcmsDesonerado(rs.getInt("FLAG_NAO_ABATER_ICMS_DESONERADO"));
            nf.setFlagIcmsSubstPagoAnterior(rs.getInt("FLAG_ICMS_SUBST_PAGO_ANTERIOR"));
            // This flag is true only for the value 2, unlike the neighbouring flags, which test
            // for 1.
            nf.setFlagNaoBarrarPbmCriticasEntrada(rs.getInt("FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA") == 2);
            nf.setFlagNaoBarrarErrosNotaFiscal(rs.getInt("FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE") == 1);
            nf.setAplicarDescontoIcmsDesoneradoTotalNf(rs.getBoolean("C_FLAG_VLR_ICMS_DESONERADO_DESCONTO"));
            nf.setNotaFiscalItens(new ArrayList<>());
            // Items are added through this reference. It relies on the getter returning the list
            // just set above, so that the note ends up holding them.
            List<NotaFiscalItem> items = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
            Collection<TipoTributacaoConsulta> listTrib = new HashSet<>();
            Pessoa emitente = nf.getEmitente();
            List<Lote> lotesSaida = new ArrayList<>();
            List<Lote> lotesEntrada = new ArrayList<>();

            // Batches are fetched once, before the row loop. Only one of the two lists is filled,
            // depending on whether this is a transfer or a DANFE.
            if (!isDanfe) { //lotes P/ transferência
                lotesSaida = getLotesSaidaTransf(nf);
            } else { //lotes para danfe
                lotesEntrada = getLotesEntradaDanfe(nf);
            }
            // A do-while loop is used because the header check already advanced to the first row.
            // That row is also the first item row and must not be skipped.
            do {
                NotaFiscalItem nfi = new NotaFiscalItem();
                Lote lote = null;
                nfi.setCdProd(rs.getInt("I_CD_PROD"));

                //Lotes para transferência
                if (!isDanfe && lotesSaida != null && !lotesSaida.isEmpty()) {
                    for (Lote l : lotesSaida) {
                        if (l.getCodigoItem() == nfi.getCdProd()) {
                            nfi.getLotes().add(lote);
                        }
                    }
                }
                nfi.setConversaoEmb(new ArrayList<>());

                boolean usarEmbDanfe = rs.getInt("I_FLAG_USAR_EMB_DANFE") == 1;

                // At this point only the product code and an empty packaging list are set on nfi.
                // A row equal to an already collected item is merged into it and no new item is
                // created.
                if (items.contains(nfi)) {
                    nfi = items.get(items.indexOf(nfi));
                    boolean conversaoExiste = false;

                    ConversaoEmbalagemItem ceiCorrespondente = null;
                    for (ConversaoEmbalagemItem i : nfi.getConversaoEmb()) {
                        // Packagings match by presentation quantity, compared with compareTo so
                        // that 10 and 10.00 are equal, and by the same DANFE flag. A match adds
                        // this row's quantity to it.
                        if (i.getQtApreDanfe().compareTo(rs.getBigDecimal("I_APRES_EMB_CP")) == 0 && i.isUsarDanfe() == usarEmbDanfe) {
                            i.setQtItem(i.getQtItem().add(rs.getBigDecimal("I_QTDE_PROD")));
                            conversaoExiste = true;
                            ceiCorrespondente = i;
                            break;
                        }
                    }
                    if (!conversaoExiste) {
                        ceiCorrespondente = new ConversaoEmbalagemItem();
                        ceiCorrespondente.setQtItem(rs.getBigDecimal("I_QTDE_PROD"));
                        ceiCorrespondente.setQtApreDanfe(rs.getBigDecimal("I_APRES_EMB_CP"));
                        ceiCorrespondente.setUsarDanfe(usarEmbDanfe);
                        nfi.getConversaoEmb().add(ceiCorrespondente);
                    }
                    // On a merge the item's existing batches are pushed into the matching
                    // packaging. A batch already present there gets the item-level quantity
                    // instead of being added twice.
                    if (lotesEntrada != null && !lotesEntrada.isEmpty()) {
                        for (Lote l : nfi.getLotes()) {
                            if (nfi.getCdProd() == l.getCodigoItem()) {
                                if (ceiCorrespondente.getLotes().contains(l)) {
                                    List<Lote> lotesEmbalagem = ceiCorrespondente.getLotes();
                                    Lote get = lotesEmbalagem.get(lotesEmbalagem.indexOf(l));
                                    get.setQuantidade(l.getQuantidade());
                                } else {
                                    ceiCorrespondente.addLote(l);
                                }
                            }
                        }
                    }
                    // Counts the rows merged into this item. After the loop, an item with a count
                    // above one gets its unit price recomputed, because the unit prices summed
                    // below are not a price.
                    nfi.setQt4media(nfi.getQt4media().add(BigDecimal.ONE));
                    nfi.setVlrIt(nfi.getVlrIt().add(rs.getBigDecimal("I_VLR_PROD_UNIT")));
                    // A row with no other-expense value of its own receives a share of the
                    // header's other expenses. This applies only for non-complementary operations
                    // and while the filial parameter is "0". The item total used is the one
                    // accumulated before this row's total is added below. Example: header 10.00,
                    // item so far 30, note products 120 gives 2.5000. A note product total of zero
                    // throws ArithmeticException here.
                    if(rs.getBigDecimal("I_VLR_OUTRAS_DESPESAS").compareTo(BigDecimal.ZERO) <= 0){
                        if(mo.getFlagMovOpNfeCpl() == 0){
                            String gerarDespesaItem = cpa.getParamFilial(nf.getCdEmp(), nf.getCdFilial(), "FLAG_NAO_GERAR_OUTRAS_DESPESAS_ITENS_SEM_DESTAQUE_XML", "0");
                            if(gerarDespesaItem.equals("0")){
                                nfi.setVlrOutrasDespesas(nfi.getVlrOutrasDespesas().add(nf.getVlrOutros().multiply(nfi.getVlrTotalProd()).divide(nf.getVlrTotProd(),4, RoundingMode.HALF_EVEN)));
                            }
                        }
                    }else {
                        nfi.setVlrOutrasDespesas(nfi.getVlrOutrasDespesas().add(rs.getBigDecimal("I_VLR_OUTRAS_DESPESAS")));
                    }
                    nfi.setQtIt(nfi.getQtIt().add(rs.getBigDecimal("I_QTDE_PROD")));
                    // Item totals are kept at scale 4 with HALF_EVEN rounding on both the create
                    // and merge paths, so the sums stay comparable.
                    nfi.setVlrTotalProd(nfi.getVlrTotalProd().add(rs.getBigDecimal("I_VLR_PROD_TOTAL").setScale(4,RoundingMode.HALF_EVEN)));
                    nfi.setVlrDesc(nfi.getVlrDesc().add(rs.getBigDecimal("I_VLR_PROD_DESC")));
                    nfi.setVlrDescFinan(nfi.getVlrDescFinan().add(rs.getBigDecimal("I_VLR_DESC_FINAN")));
                    nfi.setVlrBaseIcms(nfi.getVlrBaseIcms().add(rs.getBigDecimal("I_VLR_PROD_BASE_ICMS")));
                    nfi.setVlrBaseSubs(nfi.getVlrBaseSubs().add(rs.getBigDecimal("I_VLR_PROD_BASE_ST")));
                    nfi.setVlrIcmsSubs(nfi.getVlrIcmsSubs().add(rs.getBigDecimal("I_VLR_PROD_ICMS_ST")));
                    nfi.setVlrIcmsIt(nfi.getVlrIcmsIt().add(rs.getBigDecimal("I_VLR_PROD_ICMS")));
                    nfi.setVlrIpi(nfi.getVlrIpi().add(rs.getBigDecimal("I_VLR_PROD_IPI")));
                    nfi.setVlrFreteIt(nfi.getVlrFreteIt().add(rs.getBigDecimal("I_VLR_PROD_FRETE")));
                    nfi.setVlrBasePis(nfi.getVlrBasePis().add(rs.getBigDecimal("I_VLR_BASE_PIS")));
                    nfi.setVlrPis(nfi.getVlrPis().add(rs.getBigDecimal("I_VLR_PIS")));
                    // The Simples credit base is accumulated only when the issuer is not a micro
                    // company. The Simples ICMS credit right below is always accumulated.
                    if (!emitente.isMicroEmpresa()) {
                        nfi.setVlrCredBaseSn(nfi.getVlrCredBaseSn().add(rs.getBigDecimal("I_VLR_CRED_BASE_SN")));
                    }
                    nfi.setVlrCredIcmsSn(nfi.getVlrCredIcmsSn().add(rs.getBigDecimal("I_VLR_CRED_ICMS_SN")));
                    nfi.setVlrIcmsRet(nfi.getVlrIcmsRet().add(rs.getBigDecimal("I_VLR_ICMS_RET")));
                    nfi.setVlrBaseIcmsRet(nfi.getVlrBaseIcmsRet().add(rs.getBigDecimal("I_VLR_BASE_ICMS_RET")));
                    nfi.setVlrBaseCofins(nfi.getVlrBaseCofins().add(rs.getBigDecimal("I_VLR_BASE_COFINS")));
                    nfi.setVlrCofins(nfi.getVlrCofins().add(rs.getBigDecimal("I_VLR_COFINS")));
                    nfi.setVlrCustoGer(nfi.getVlrCustoGer().add(rs.getBigDecimal("I_VLR_CUSTO_GERENCIAL_TRANSF")));
                    // Cost is replaced, not summed, and only by a positive row value. Exempt and
                    // other values below are likewise replaced with the latest row's value.
                    if(rs.getBigDecimal("I_VLR_CUSTO_IT").compareTo(BigDecimal.ZERO) > 0){
                        nfi.setVlrPrcCusto(rs.getBigDecimal("I_VLR_CUSTO_IT"));
                    }
                    nfi.setVlrIcmsDesonerado(nfi.getVlrIcmsDesonerado().add(rs.getBigDecimal("I_VLR_ICMS_DESONERADO")));
                    nfi.setVlrIcmsOP(nfi.getVlrIcmsOP().add(rs.getBigDecimal("I_VLR_ICMS_OP")));
                    nfi.setVlrIcmsDiferimento(nfi.getVlrIcmsDiferimento().add(rs.getBigDecimal("I_VLR_ICMS_DIFERIMENTO")));
                    nfi.setVlrBaseFecop(nfi.getVlrBaseFecop().add(rs.getBigDecimal("I_VLR_BASE_FECOP")));
                    nfi.setVlrBaseFecopSt(nfi.getVlrBaseFecopSt().add(rs.getBigDecimal("I_VLR_BASE_FECOP_ST")));
                    nfi.setVlrBaseFecopStRet(nfi.getVlrBaseFecopStRet().add(rs.getBigDecimal("I_VLR_BASE_FECOP_ST_RET")));
                    nfi.setVlrFecop(nfi.getVlrFecop().add(rs.getBigDecimal("I_VLR_FECOP")));
                    nfi.setVlrFecopSt(nfi.getVlrFecopSt().add(rs.getBigDecimal("I_VLR_FECOP_ST")));
                    nfi.setVlrFecopStRet(nfi.getVlrFecopStRet().add(rs.getBigDecimal("I_VLR_FECOP_ST_RET")));
                    nfi.setFlagOrigProdNfEnt(rs.getInt("I_FLAG_ORIG_PROD_NF_ENT") == 1);
                    nfi.setVlrIcmsSubstituto(nfi.getVlrIcmsSubstituto().add(rs.getBigDecimal("I_VLR_ICMS_SUBSTITUTO")));
                    nfi.setVlrIsento(rs.getBigDecimal("I_VLR_ISENTO_IT"));
                    nfi.setVlrOutros(rs.getBigDecimal("I_VLR_OUTROS_IT"));
                } else {
                    nfi.setLotes(new ArrayList<>());

                    ConversaoEmbalagemItem cei = new ConversaoEmbalagemItem();
                    cei.setQtItem(rs.getBigDecimal("I_QTDE_PROD"));
                    cei.setQtApreDanfe(rs.getBigDecimal("I_APRES_EMB_CP"));
                    cei.setUsarDanfe(usarEmbDanfe);

                    // Entry batches for the same product are collapsed into one batch per item
                    // with summed quantity. A batch also goes to the packaging only when its
                    // quantity equals the packaging quantity truncated to an int, so 12.7 matches
                    // a batch of 12.
                    if (lotesEntrada != null && !lotesEntrada.isEmpty()) {
                        for (Lote l : lotesEntrada) {
                            if (nfi.getCdProd() == l.getCodigoItem()) {
                                if (nfi.getLotes().contains(l)) {
                                    List<Lote> lotesItem = (List<Lote>) nfi.getLotes();
                                    Lote get = lotesItem.get(lotesItem.indexOf(l));
                                    get.setQuantidade(get.getQuantidade() + l.getQuantidade());
                                } else {
                                    nfi.getLotes().add(l);
                                    if (l.getQuantidade() == cei.getQtItem().intValue()) {
                                        cei.addLote((l));
                                    }
                                }
                            }
                        }
                    }
                    nfi.getConversaoEmb().add(cei);
                    // The tax key is the row code passed through padLeft with width 3. For DANFE
                    // the origin is prefixed as origin*100 + code, so origin 1 with code 60 gives
                    // 160. A micro-company issuer uses its Simples operation situation code
                    // instead.
                    TipoTributacaoConsulta ttc = new TipoTributacaoConsulta(tt, Utils.padLeft(3, rs.getInt("I_CD_TRIB")));
                    Tributacao tributacao = new Tributacao(rs.getInt("I_CD_TRIB"));
                    if (isDanfe) {
                        ttc = new TipoTributacaoConsulta(tt, Utils.padLeft(3, (rs.getInt("I_ORIGEM") * 100) + rs.getInt("I_CD_TRIB")));
                        tributacao = new Tributacao(Utils.padLeft(3, (rs.getInt("I_ORIGEM") * 100) + rs.getInt("I_CD_TRIB")));
                        if (nf.getEmitente().isMicroEmpresa()) {
                            ttc = new TipoTributacaoConsulta(tt, Utils.padLeft(3, rs.getInt("I_CD_SIT_OPERA_SIMPLES_NACIO")));
                            tributacao = new Tributacao(Utils.padLeft(3, rs.getInt("I_CD_SIT_OPERA_SIMPLES_NACIO")));
                        }
                    }
                    nfi.setVlrBaseFecop(rs.getBigDecimal("I_VLR_BASE_FECOP"));
                    nfi.setVlrBaseFecopSt(rs.getBigDecimal("I_VLR_BASE_FECOP_ST"));
                    nfi.setVlrBaseFecopStRet(rs.getBigDecimal("I_VLR_BASE_FECOP_ST_RET"));
                    nfi.setVlrFecop(rs.getBigDecimal("I_VLR_FECOP"));
                    nfi.setVlrFecopSt(rs.getBigDecimal("I_VLR_FECOP_ST"));
                    nfi.setVlrFecopStRet(rs.getBigDecimal("I_VLR_FECOP_ST_RET"));
                    nfi.setPercFecop(rs.getBigDecimal("I_PERC_FECOP"));
                    nfi.setPercFecopSt(rs.getBigDecimal("I_PERC_FECOP_ST"));
                    nfi.setPercFecopStRet(rs.getBigDecimal("I_PERC_FECOP_ST_RET"));
                    nfi.setTributacao(tributacao);
                    // The set collapses equal keys, so each distinct tax is looked up once after
                    // the loop.
                    listTrib.add(ttc);
                    // A zero control code falls back to the item's position, counting from 1 in
                    // order of first appearance.
                    if (rs.getInt("I_CD_CTR_IT") == 0) {
                        nfi.setSeqItem(items.size() + 1);
                    } else {
                        nfi.setSeqItem(rs.getInt("I_CD_CTR_IT"));
                    }
                    nfi.setCdEmp(rs.getInt("C_CD_EMP"));
                    nfi.setCdFilial(rs.getInt("C_CD_FILIAL"));
                    nfi.setDsProd(rs.getString("I_DS_PROD"));
                    nfi.setUn(rs.getString("I_UNID"));
                    nfi.setVlrIt(rs.getBigDecimal("I_VLR_PROD_UNIT"));
                    nfi.setVlrTotalProd(rs.getBigDecimal("I_VLR_PROD_TOTAL").setScale(4, RoundingMode.HALF_EVEN));
                    nfi.setPercDesc(rs.getBigDecimal("I_PERC_PROD_DESC"));
                    nfi.setVlrDesc(rs.getBigDecimal("I_VLR_PROD_DESC"));
                    nfi.setProdLiberado(rs.getInt("I_PROD_LIBERADO") == 1);
                    nfi.setFlagNaoCreditarImposto(rs.getInt("I_FLAG_NAO_CREDITAR_IMPOSTO") == 1);
                    nfi.setVlrIsento(rs.getBigDecimal("I_VLR_ISENTO_IT"));
                    nfi.setVlrOutros(rs.getBigDecimal("I_VLR_OUTROS_IT"));
                    nfi.setVlrOutrasDespesas(rs.getBigDecimal("I_VLR_OUTRAS_DESPESAS"));
                    nfi.getVlrOutrasDespesas().setScale(2,RoundingMode.HALF_EVEN);
                    nfi.setVlrBaseIcms(rs.getBigDecimal("I_VLR_PROD_BASE_ICMS"));
                    nfi.setAliqIcms(rs.getBigDecimal("I_PERC_PROD_ICMS"));
                    nfi.setVlrIcmsIt(rs.getBigDecimal("I_VLR_PROD_ICMS"));
                    nfi.setVlrPmc(rs.getBigDecimal("I_VLR_PROD_PMC"));
                    nfi.setVlrBaseSubs(rs.getBigDecimal("I_VLR_PROD_BASE_ST"));
                    nfi.setVlrIcmsSubs(rs.getBigDecimal("I_VLR_PROD_ICMS_ST"));
                    nfi.setVlrIpi(rs.getBigDecimal("I_VLR_PROD_IPI"));
                    nfi.setPercIpi(rs.getBigDecimal("I_PERC_PROD_IPI"));
                    nfi.setPercIva(rs.getBigDecimal("I_PERC_PROD_IVA_ST"));
                    nfi.setTpProd(rs.getInt("I_TP_PROD"));
                    nfi.setEan(rs.getString("I_CD_BARRA"));
                    nfi.setPercReduBaseIcms(rs.getBigDecimal("I_PERC_PROD_RED_BASE_ICMS"));
                    nfi.setPercReduBaseSubs(rs.getBigDecimal("I_PERC_PROD_RED_BASE_ST"));
                    nfi.setVlrFreteIt(rs.getBigDecimal("I_VLR_PROD_FRETE"));
                    nfi.setVlrBasePis(rs.getBigDecimal("I_VLR_BASE_PIS"));
                    nfi.setVlrPis(rs.getBigDecimal("I_VLR_PIS"));
                    nfi.setPercAliqPis(rs.getBigDecimal("I_PERC_ALIQ_PIS"));
                    nfi.setCdSitOperaSimplesNacio(rs.getInt("I_CD_SIT_OPERA_SIMPLES_NACIO"));
                    nfi.setModaliBaseIcms(rs.getInt("I_MODALI_BASE_ICMS"));
                    nfi.setModaliBaseIcmsSubst(rs.getInt("I_MODALI_BASE_ICMS_SUBST"));
                    nfi.setVlrCredBaseSn(rs.getBigDecimal("I_VLR_CRED_BASE_SN"));
                    nfi.setVlrCredIcmsSn(rs.getBigDecimal("I_VLR_CRED_ICMS_SN"));
                    nfi.setVlrIcmsRet(rs.getBigDecimal("I_VLR_ICMS_RET"));
                    nfi.setVlrBaseIcmsRet(rs.getBigDecimal("I_VLR_BASE_ICMS_RET"));
                    nfi.setVlrBaseCofins(rs.getBigDecimal("I_VLR_BASE_COFINS"));
                    nfi.setVlrCofins(rs.getBigDecimal("I_VLR_COFINS"));
                    nfi.setPercAliqCofins(rs.getBigDecimal("I_PERC_ALIQ_COFINS"));
                    nfi.setQtIt(rs.getBigDecimal("I_QTDE_PROD"));
                    nfi.setNcm(rs.getString("I_NCM"));
                    nfi.setApresEmbCp(rs.getBigDecimal("I_APRES_EMB_CP"));
                    nfi.setApresQtCp(rs.getBigDecimal("I_APRES_QT_CP"));
                    nfi.setFlagIgnorarPmcSubst(rs.getInt("I_FLAG_IGNORAR_PMC_SUBST") == 1);
                    nfi.setDtEnt(nf.getDtEntradaEst());
                    nfi.setCtrPmc(rs.getInt("I_CTR_PMC") == 1);
                    nfi.setFlagNaoGerarImposto(rs.getInt("I_FLAG_N_GERAR_DAR") == 1);
                    nfi.setSubsTrib(rs.getInt("I_SUBS_TRIB") == 1);
                    nfi.setSubsTribAnt(rs.getInt("I_SUBS_TRIB_ANT") == 1);
                    nfi.setVlrDescFinan(rs.getBigDecimal("I_VLR_DESC_FINAN"));
                    nfi.setPercDescFinan(rs.getBigDecimal("I_PERC_DESC_FINAN"));
                    nfi.setVlrCustoGer(rs.getBigDecimal("I_VLR_CUSTO_GERENCIAL_TRANSF"));
                    nfi.setFlagPermiteRessarcimentoIcms(rs.getInt("I_FLAG_PERMITE_RESSARCIMENTO_ICMS") == 1);

                    nfi.setVlrCustoAcerto(rs.getBigDecimal("I_VLR_CUSTO_ACERTO"));
                    nfi.setVlrIcmsDesonerado(rs.getBigDecimal("I_VLR_ICMS_DESONERADO"));
                    nfi.setIcmsDesoneradoMotivo(rs.getInt("I_ICMS_DESONERADO_MOTIVO"));
                    nfi.setAliqIcmsInterno(rs.getBigDecimal("I_PERC_PROD_ICMS_ST"));
                    nfi.setPercDiferimento(rs.getBigDecimal("I_PERC_DIFERIMENTO"));
                    nfi.setVlrIcmsOP(rs.getBigDecimal("I_VLR_ICMS_OP"));
                    nfi.setVlrIcmsDiferimento(rs.getBigDecimal("I_VLR_ICMS_DIFERIMENTO"));
                    nfi.setPercIcmsRet(rs.getBigDecimal("I_PERC_ICMS_RET"));
                    nfi.setCdBenef(rs.getString("I_CD_BENEF"));
                    nfi.setCdBenefRed(rs.getString("I_CD_BENEF_RED"));
                    nfi.setVlrCustoProdOrig(rs.getBigDecimal("I_VLR_CUSTO_PROD_ORIG"));
                    nfi.setVlrPrcCusto(rs.getBigDecimal("I_VLR_CUSTO_IT"));
                    // CFOP defaults to 0. Non-digits are stripped first, so "5.152" becomes 5152.
                    // Text with no digits fails parsing and leaves the default, and in that case
                    // the exit CFOP is not set.
                    int cfopAux = 0;
                    nfi.setCfop(cfopAux);
                    try {
                        nfi.setCfop(Integer.parseInt(rs.getString("I_CFOP").replaceAll("\\D", "")));
                        nfi.setCfopSaida(Integer.parseInt(rs.getString("I_CFOP").replaceAll("\\D", "")));
                    } catch (NumberFormatException nfe) {}
                    nfi.setFlagOrigProdNfEnt(rs.getInt("I_FLAG_ORIG_PROD_NF_ENT") == 1);
                    nfi.setVlrIcmsSubstituto(rs.getBigDecimal("I_VLR_ICMS_SUBSTITUTO"));
                    nfi.setAbaterIcmsDesoneradoItem(rs.getInt("I_ABATER_ICMS_DESONERADO_ITEM"));

                    items.add(nfi);
                }
            } while (rs.next());

            // Lookups that return null are dropped here. Items carrying such a tax are then
            // reported as not found below.
            List<Tributacao> tributacoes = new ArrayList<>();
            for (TipoTributacaoConsulta ttc : listTrib) {
                // The Simples table is used only when the issuer is a micro company and the note
                // is in the Simples regime.
                Tributacao tributacao = ud.getTributacao(ttc, nf.getEmitente().isMicroEmpresa() && nf.isNotaEmRegimeSimplesNacional());
                if (tributacao != null) {
                    tributacoes.add(tributacao);
                }
            }
            // Derived prices and percentages are computed only for non-complementary operations.
            if (mo.getFlagMovOpNfeCpl() == 0) {
                for (NotaFiscalItem nfi : items) {
                    if (nfi.getQt4media().compareTo(BigDecimal.ONE) > 0) {
                        // Averages the merged rows to 8 decimals. Example: rows of 2 totalling
                        // 20.00 and 3 totalling 36.00 give 56/5 = 11.20000000.
                        nfi.setVlrIt(nfi.getVlrTotalProd().divide(nfi.getQtIt(), 8, RoundingMode.HALF_EVEN));
                    }
                    // Without an informed FECOP rate, the rate is derived from value and base as a
                    // whole number with HALF_EVEN rounding. Value 1.50 on base 100 gives 2, and
                    // 2.50 also gives 2. The two blocks below apply the same rule to ST and
                    // retained ST.
                    if (nfi.getVlrBaseFecop().compareTo(BigDecimal.ZERO) > 0 && nfi.getPercFecop().compareTo(BigDecimal.ZERO) <= 0) {
                        //Sem aliquota FECOP informada, calcula a partir do valor e da base
                        nfi.setPercFecop(nfi.getVlrFecop().multiply(BigDecimal.valueOf(100)).divide(nfi.getVlrBaseFecop(), 0, RoundingMode.HALF_EVEN));
                    }
                    if (nfi.getVlrBaseFecopSt().compareTo(BigDecimal.ZERO) > 0 && nfi.getPercFecopSt().compareTo(BigDecimal.ZERO) <= 0) {
                        nfi.setPercFecopSt(nfi.getVlrFecopSt().multiply(BigDecimal.valueOf(100)).divide(nfi.getVlrBaseFecopSt(), 0, RoundingMode.HALF_EVEN));
                    }
                    if (nfi.getVlrBaseFecopStRet().compareTo(BigDecimal.ZERO) > 0 && nfi.getPercFecopStRet().compareTo(BigDecimal.ZERO) <= 0) {
                        nfi.setPercFecopStRet(nfi.getVlrFecopStRet().multiply(BigDecimal.valueOf(100)).divide(nfi.getVlrBaseFecopStRet(), 0, RoundingMode.HALF_EVEN));
                    }
                    if (nfi.getVlrTotalProd().compareTo(BigDecimal.ZERO) > 0) {
                        // Discount percent at scale 4, for example 5 off 200 gives 2.5000.
                        nfi.setPercDesc(nfi.getVlrDesc().multiply(new BigDecimal(100)).divide(nfi.getVlrTotalProd(), 4, RoundingMode.HALF_EVEN));
                        if (nfi.getVlrTotalProd().subtract(nfi.getVlrDesc()).compareTo(BigDecimal.ZERO) > 0) {
                            // The financial discount percent is taken over the total minus the
                            // discount plus ICMS ST. Example: total 200, discount 5, ST 15 and
                            // financial discount 21 give 2100/210 = 10.0000.
                            nfi.setPercDescFinan(nfi.getVlrDescFinan().multiply(new BigDecimal(100)).divide(
                                    nfi.getVlrTotalProd().subtract(nfi.getVlrDesc()).add(nfi.getVlrIcmsSubs()), 4, RoundingMode.HALF_EVEN));
                        }
                    }
                }
            }
            // A tax that was not found records an error but does not abort. The item keeps a null
            // tax, and the note is still returned.
            for (NotaFiscalItem nfi : items) {
                if (tributacoes.contains(nfi.getTributacao())) {
                    nfi.setTributacao(tributacoes.get(tributacoes.indexOf(nfi.getTributacao())));
                } else {
                    RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO,
                            String.format("Não encontrado o cadastro da tributação [%s][%s] para o produto [%s]",
                                    tt.getColuna(), nfi.getTributacao(), nfi.getCdProd())));
                    nfi.setTributacao(null);
                }
            }
            if(mo.getFlagMovOpNfeCpl() == 0) {
                // When header other expenses exceed the items' sum, they are redistributed by each
                // item's share of the product total at scale 2, replacing the per-item values.
                // Example: 10.00 with an item of 30 out of 120 gives 2.50. A note with a zero
                // product total is rejected instead.
                if (nf.getVlrOutros().compareTo(nf.getNotaFiscalItemTotal().getVlrTotalOutrasDespesasItem()) > 0) {
                    for (NotaFiscalItem nfi : items) {
                        if(nf.getVlrTotProd().compareTo(BigDecimal.ZERO) > 0) {
                            nfi.setVlrOutrasDespesas(nf.getVlrOutros().multiply(nfi.getVlrTotalProd()).divide(nf.getVlrTotProd(), 2, RoundingMode.HALF_EVEN));
                        }else {
                            RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.NAO_TRATAR_NOTA_COMPELMENTAR, String.format("Nota fiscal com o produto [%s] sem valor total de item", nfi)));
                            return null;
                        }
                    }
                }
            }
        }
        return nf;
    }
}
