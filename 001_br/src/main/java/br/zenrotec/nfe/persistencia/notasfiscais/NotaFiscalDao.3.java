package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ETipoHistorico;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.intefaces.IProcessaGravaErroExtra;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;
import br.zenrotec.nfe.entidades.notasfiscais.Pedido;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.ValoresItem;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Persists an incoming (entrada) invoice and everything tied to it: numbering control, items,
 * lots, costs, orders, payables and stock. Each step prints how long it took.
 */
public class NotaFiscalDao extends ObjetoDAO {

    /**
     * Runs the steps in a fixed order. Later steps read values that earlier ones put on nfe, such
     * as the PIS/COFINS data, the lots, the recalculated item costs and the generated invoices. A
     * RetornoException from any step stops the remaining ones.
     */
    private void addEntradaNotaFiscal(NotaFiscal nfe) throws RetornoException {
        // Every helper gets the same inherited conexao, so all writes of this method go through
        // one connection.
        NotaFiscalEntradaDao entradaDao = new NotaFiscalEntradaDao(conexao);
        EstoqueDao estoqueDao = new EstoqueDao(conexao);
        PedidoDao pedidoDao = new PedidoDao(conexao);
        ContaPagarDao contaPagarDao = new ContaPagarDao(conexao);
        UtilDao ud = new UtilDao(conexao);
        CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
        NotaFiscalTrasferenciaDao nftd = new NotaFiscalTrasferenciaDao(conexao);
        long startTimeLocal, endTimeLocal;

        if (nfe.isControlaNrNota()) {
            // Elapsed time is printed in seconds with three decimals. For example, 1534 ms becomes
            // (1534 / 1000f) and prints as "[1.534]".
            startTimeLocal = System.currentTimeMillis();

            // Runs before the swap below, so the numbering control sees the parties as they came
            // in.
            entradaDao.addContro(nfe);

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para adicionar o controle de numeração para a NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));

            // inverte emitente e destinatário
            Pessoa aux = nfe.getDestinatario();
            // From here on, emitente and destinatario are swapped. The header insert, the emitente
            // flags read for the order requirement and the payables, and every later step see the
            // inverted parties.
            nfe.setDestinatario(nfe.getEmitente());
            nfe.setEmitente(aux);
        }

        // obs1 and obs2 are copied, not moved, into obs4 and obs5 before the header is written, so
        // the header carries both copies.
        if (nfe.isAdjucacaoIcms()) {
            Observacoes observacoes = nfe.getObservacoes();
            observacoes.setObs4(observacoes.getObs1());
            observacoes.setObs5(observacoes.getObs2());
        }

        startTimeLocal = System.currentTimeMillis();

        // Later steps copy getCreditoNotaFiscal().getCdNf() into linked records such as
        // references, orders and cost recalculation. Keep them after this insert.
        entradaDao.add(nfe);

        endTimeLocal = System.currentTimeMillis();
        System.out.println(String.format("Tempo gasto para adicionar o cabeçalho da nota - NF de Entrada %d: [%.3f] segundos",
                nfe.getCreditoNotaFiscal().getNrNf(),
                ((endTimeLocal - startTimeLocal) / 1000f)));

        if (nfe.isControlaNrNota()) {
            startTimeLocal = System.currentTimeMillis();

            entradaDao.addControEstNfEnt(nfe);

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para vinculo de controle de numeração de NFe com nota de entrada - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));

            // A null collection skips this block. An empty one writes nothing.
            if (nfe.getDevolucaoNfeChaveReferencias() != null) {
                startTimeLocal = System.currentTimeMillis();

                Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias = nfe.getDevolucaoNfeChaveReferencias();
                for (DevolucaoNfeChaveReferencia dncr : devolucaoNfeChaveReferencias) {
                    dncr.setCdNf(nfe.getCreditoNotaFiscal().getCdNf());
                    entradaDao.addDevolucaoNfeChaveReferencia(dncr);
                }

                endTimeLocal = System.currentTimeMillis();
                System.out.println(String.format("Tempo gasto para cadastrar NR AUTORIZADOR - NF de Entrada %d: [%.3f] segundos",
                        nfe.getCreditoNotaFiscal().getNrNf(),
                        ((endTimeLocal - startTimeLocal) / 1000f)));
            }

            // The adjudication link needs a positive cdNfSaida. With 0 or less it is skipped even
            // when the flag is set.
            if (nfe.isAdjucacaoIcms() && nfe.getCdNfSaida() > 0) {
                startTimeLocal = System.currentTimeMillis();

                entradaDao.addAdjudicacaoControle(nfe);

                endTimeLocal = System.currentTimeMillis();
                System.out.println(String.format("Tempo gasto para vincular NFs com adjudicação de ICMS - NF de Entrada %d: [%.3f] segundos",
                        nfe.getCreditoNotaFiscal().getNrNf(),
                        ((endTimeLocal - startTimeLocal) / 1000f)));
            }

            // This branch calls getPedido() with no null check, so a numbered note must always
            // carry a pedido object. A cdPed of 0 means there is no order to link.
            if (nfe.getPedido().getCdPed() > 0) {
                startTimeLocal = System.currentTimeMillis();
                NotaFiscalPedido pedido = nfe.getPedido();
                pedido.setCdEmp(nfe.getCdEmp());
                pedido.setCdFilial(nfe.getCdFilial());
                pedido.setCdNf(nfe.getCreditoNotaFiscal().getCdNf());
                entradaDao.vincularPedido(pedido);

                endTimeLocal = System.currentTimeMillis();
                System.out.println(String.format("Tempo gasto para vincular NF com a Pre Fatura - NF de Entrada %d: [%.3f] segundos",
                        nfe.getCreditoNotaFiscal().getNrNf(),
                        ((endTimeLocal - startTimeLocal) / 1000f)));
            }
        }
        startTimeLocal = System.currentTimeMillis();
        entradaDao.vincularOrigem(nfe);

        endTimeLocal = System.currentTimeMillis();
        System.out.println(String.format("Tempo gasto para vincular origem destino - NF de Entrada %d: [%.3f] segundos",
                nfe.getCreditoNotaFiscal().getNrNf(),
                ((endTimeLocal - startTimeLocal) / 1000f)));

        startTimeLocal = System.currentTimeMillis();
        entradaDao.addItens(nfe);

        endTimeLocal = System.currentTimeMillis();
        System.out.println(String.format("Tempo gasto para gravar Itens da NF - NF de Entrada %d: [%.3f] segundos",
                nfe.getCreditoNotaFiscal().getNrNf(),
                ((endTimeLocal - startTimeLocal) / 1000f)));

        startTimeLocal = System.currentTimeMillis();
        // setPisCofins fills the values on nfe first, then the update writes them to the items.
        // Both must run after addItens.
        ud.setPisCofins(nfe);
        entradaDao.updatePisCofinsItens(nfe);

        endTimeLocal = System.currentTimeMillis();
        System.out.println(String.format("Tempo gasto para buscar PIS/COFINS - NF de Entrada %d: [%.3f] segundos",
                nfe.getCreditoNotaFiscal().getNrNf(),
                ((endTimeLocal - startTimeLocal) / 1000f)));

        // The retained ICMS-ST control runs only when the branch parameter equals exactly "1".
        if (cpa.existeParamFilialEquals(nfe.getCdEmp(), nfe.getCdFilial(), "FLAG_CTRL_ICMS_ST_RET", "1")) {
            startTimeLocal = System.currentTimeMillis();

            entradaDao.addCreditoSubsTrib(nfe);

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para cadastrar controle de ICMS retido - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
        }

        // Lots are copied from the outgoing note only for plain entries, meaning none of danfe,
        // integration, ICMS adjudication or numbering control. This must run before
        // addLotesEntrada, which writes item lots.
        if (!nfe.isDanfe() && !nfe.isIntegracao() && !nfe.isAdjucacaoIcms() && !nfe.isControlaNrNota()) {

            Collection<Item> itens = nfe.getItens();

            startTimeLocal = System.currentTimeMillis();

            for (Item item : itens) {
                item.setLotes(ud.getLoteEstNfSai(nfe.getCdFilialNfSai(), nfe.getCdCtrDanfeProvisorio(), item.getCdProd()));
            }

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para buscar lotes dos produtos - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
        }

        startTimeLocal = System.currentTimeMillis();
        addLotesEntrada(nfe);

        endTimeLocal = System.currentTimeMillis();
        System.out.println(String.format("Tempo gasto para gravar lotes dos Itens na NF - NF de Entrada %d: [%.3f] segundos",
                nfe.getCreditoNotaFiscal().getNrNf(),
                ((endTimeLocal - startTimeLocal) / 1000f)));

        if (nfe.isIntegracao()) {
            startTimeLocal = System.currentTimeMillis();

            DanfeDao danfeDao = new DanfeDao(conexao);
            danfeDao.addDanfeFornValid(nfe);
            danfeDao.addDanfeFornValidFornValid(nfe);

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para vincular Danfe Validação - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
        }

        // Cost updates run only for tpTransa 0. The per-group adjustment also needs tpMov 0 and
        // the branch flag not set to "1".
        if (nfe.getMovimentoOperacao().getTpTransa() == 0) {
            startTimeLocal = System.currentTimeMillis();

            estoqueDao.atualizarCusto(nfe);

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para atualizar Custo - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));

            if (nfe.getMovimentoOperacao().getTpMov() == 0
                    && !cpa.existeParamFilialEquals(nfe.getCdEmp(), nfe.getCdFilial(), "FLAG_NAO_AJUSTAR_CUSTO_GRUPO", "1", true)) {
                
                startTimeLocal = System.currentTimeMillis();
                
                estoqueDao.addNotaFiscalEntradaItemsGrupoEconomico(nfe);
                
                endTimeLocal = System.currentTimeMillis();
                System.out.println(String.format("Tempo gasto para atualizar Custo por Grupo - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
            }
        }

        if (nfe.isDanfe()) {
            // Unless entry without an order is allowed, the order comes first from the pre-entry
            // and then from the supplier order number.
            if (!nfe.isFlagLiberaEntradaSemPedido()) {
                startTimeLocal = System.currentTimeMillis();

                ud.getPreEntrada(nfe);

                endTimeLocal = System.currentTimeMillis();
                System.out.println(String.format("Tempo gasto para buscar Pedido da Danfe - NF de Entrada %d: [%.3f] segundos",
                            nfe.getCreditoNotaFiscal().getNrNf(),
                            ((endTimeLocal - startTimeLocal) / 1000f)));

                // The fallback runs only when no order was found and nrPedForn is non-empty. A
                // fresh NotaFiscalPedido replaces any pedido with cdPed 0 before the lookup fills
                // it.
                if ((nfe.getPedido() == null || nfe.getPedido().getCdPed() == 0)
                        && null != nfe.getNrPedForn() && !nfe.getNrPedForn().isEmpty()) {
                    startTimeLocal = System.currentTimeMillis();
                    nfe.setPedido(new NotaFiscalPedido());
                    ud.getPedidoByCdPedForn(nfe);

                    endTimeLocal = System.currentTimeMillis();
                    System.out.println(String.format("Tempo gasto para buscar Pedido de Fornecedor - NF de Entrada %d: [%.3f] segundos",
                            nfe.getCreditoNotaFiscal().getNrNf(),
                            ((endTimeLocal - startTimeLocal) / 1000f)));
                }

                if (nfe.getPedido() != null && nfe.getPedido().getCdPed() > 0) {

                    startTimeLocal = System.currentTimeMillis();
                    setDadosPedido(nfe);
                    pedidoDao.addNotaFiscalPedido(nfe.getPedido());

                    Pedido pedido = pedidoDao.getNotaFiscalPedido(nfe.getPedido());

                    // A cross-docking pending item is created only when the order's flagGerarCross
                    // is exactly 1.
                    if (pedido.getFlagGerarCross() == 1) {
                        pedidoDao.addPedidoPendenciaCrossDocking(nfe);
                    }

                    endTimeLocal = System.currentTimeMillis();
                    System.out.println(String.format("Tempo gasto para vincular NF com pedido de compra - NF de Entrada %d: [%.3f] segundos",
                            nfe.getCreditoNotaFiscal().getNrNf(),
                            ((endTimeLocal - startTimeLocal) / 1000f)));
                } else {
                    // A missing order does not throw here. The error is registered under the
                    // note's error hash and processing continues. It is skipped when either the
                    // partner or the movement waives the order requirement.
                    if (!nfe.getEmitente().isFlagEntradaNFSemVincPedido()
                            && !nfe.getMovimentoOperacao().isFlagNaoExigePedidoCompras()) {
                        RegistryErro.setErrorForChave(
                                nfe.getHashErro(),
                                new Erro(ECatalogoError.MOV_EXIGE_PEDIDO_COMPRA,
                                        new IProcessaGravaErroExtra<DanfeProvisorioEtapa>() {

                                    @Override
                                    public void gravarErroExtra(IConexao conexao, DanfeProvisorioEtapa entidade) throws RetornoException {
                                        // With a null connection, the divergence record is not
                                        // written and only the registered error remains.
                                        if (conexao != null) {
                                            DanfeProvisorioDao dpd = new DanfeProvisorioDao(conexao);
                                            dpd.addDivergenciaPedido(entidade);
                                        }
                                    }
                                }, String.format("Movimentação [%s] exige pedido de compras, o qual não foi encontrado para o xped informado no danfe", nfe.getMovimentoOperacao())));
                    }
                }

                if (nfe.getCdCtrPreEntrada() > 0) {
                    startTimeLocal = System.currentTimeMillis();

                    PreEntradaDao preEntradaDao = new PreEntradaDao(conexao);
                    preEntradaDao.addPreEntrada(nfe);

                    endTimeLocal = System.currentTimeMillis();
                    System.out.println(String.format("Tempo gasto para vincular a nota fiscal de entrada a pre-entrada - NF de Entrada %d: [%.3f] segundos",
                            nfe.getCreditoNotaFiscal().getNrNf(),
                            ((endTimeLocal - startTimeLocal) / 1000f)));
                }
            }

            // The provisional DANFE links run only with a positive control code, whether or not an
            // order was required.
            if (nfe.getCdCtrDanfeProvisorio() > 0) {
                startTimeLocal = System.currentTimeMillis();

                DanfeDao danfeDao = new DanfeDao(conexao);
                danfeDao.addDanfeProvisorio(nfe);
                danfeDao.addDanfeFornValidFornValid(nfe);
                danfeDao.addDanfeProvisorioDevolucao(nfe);

                endTimeLocal = System.currentTimeMillis();
                System.out.println(String.format("Tempo gasto para vincular a nota fiscal com a Danfe - NF de Entrada %d: [%.3f] segundos",
                        nfe.getCreditoNotaFiscal().getNrNf(),
                        ((endTimeLocal - startTimeLocal) / 1000f)));
            }

            startTimeLocal = System.currentTimeMillis();
            // Costs are recalculated only after the order, pre-entry and DANFE links are written,
            // because those steps run first.
            doRecalcularCusto(nfe.getCdEmp(), nfe.getCdFilial(), nfe.getCreditoNotaFiscal().getCdNf());

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para calcular custo dos itens - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));

            Collection<NotaFiscalItem> itensNf = nfe.getNotaFiscalItens();

            startTimeLocal = System.currentTimeMillis();

            // Reloads the recalculated costs into the in-memory items. The cost validation and
            // stock steps below then use these values. An item with no stored values keeps what it
            // had.
            for (NotaFiscalItem item : itensNf) {
                ValoresItem valores = ud.buscaCustoItem(nfe.getCdEmp(), nfe.getCdFilial(), nfe.getCreditoNotaFiscal().getCdNf(), item.getCdProd());

                if (valores != null) {
                    item.setVlrPrcCusto(valores.getVlrPrcCusto());
                    item.setVlrPrcCustoAnt(valores.getVlrCustoAntRecalc());
                    item.setVlrDescFinan(valores.getVlrDescFinan());
                    item.setVlrCustoGer(valores.getVlrCustoGer());
                    item.setVlrBaseIcms(valores.getVlrBaseIcms());
                    item.setVlrIcmsIt(valores.getVlrIcmsIt());
                }
            }

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para buscar valores de custo atualizados - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
        } else if (!nfe.isIntegracao() && !nfe.isAdjucacaoIcms() && !nfe.isControlaNrNota()) {
            startTimeLocal = System.currentTimeMillis();

            nftd.vincularNotaSaidaTransf(nfe);

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para vincular a nota fiscal com a Tansf. - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
        }

        // Payables are written only when destOrig and geraDpPg are both 1 and the partner does not
        // ignore financial generation.
        if (nfe.getMovimentoOperacao().getDestOrig() == 1 && nfe.getMovimentoOperacao().getGeraDpPg() == 1
                && !nfe.getEmitente().isFlagIgnorarGeraFinan()) {
            // Invoices are generated from the supplier's payment condition only when the XML
            // brought none and the partner allows it.
            if ((nfe.getFaturas() == null || nfe.getFaturas().isEmpty()) && nfe.getEmitente().isFlagGeraPagarNfe()) {
                startTimeLocal = System.currentTimeMillis();

                nfe.setFaturas(contaPagarDao.gerarFaturas(nfe));

                endTimeLocal = System.currentTimeMillis();
                System.out.println(String.format("Tempo gasto para gerar faturas - NF de Entrada %d: [%.3f] segundos",
                        nfe.getCreditoNotaFiscal().getNrNf(),
                        ((endTimeLocal - startTimeLocal) / 1000f)));

                // If generation still yields nothing, the entry aborts here. No cost validation,
                // stock or XML step runs after this.
                if (nfe.getFaturas() == null || nfe.getFaturas().isEmpty()) {
                    throw new RetornoException("Xml sem contas a pagar e condição de pagamento no cadastro fornecedor não informado para geração de contas a pagar automático.");
                }

            }

            if (nfe.getFaturas() != null && !nfe.getFaturas().isEmpty()) {
                Collection<DebitoCredito> faturas = nfe.getFaturas();

                startTimeLocal = System.currentTimeMillis();

                int cdHist = ud.getHitoricoByTipo(ETipoHistorico.COMPRAS);
                int cdBc = ud.buscarCdBcPorFilial(nfe.getCdFilial());

                // Every invoice gets the purchase history code. The branch's bank is used only
                // where the invoice has cdBc 0.
                for (DebitoCredito fatura : faturas) {
                    fatura.setCdHist(cdHist);

                    if (fatura.getCdBc() == 0) {
                        fatura.setCdBc(cdBc);
                    }
                }

                // One payment ties this note's credit document to all of its invoices.
                Pagamento pagamento = new Pagamento();
                List<DocumentoPagementoRecebimento> documentos = new ArrayList<>();

                pagamento.setCdEmp(nfe.getCdEmp());
                pagamento.setCdFilial(nfe.getCdFilial());

                documentos.add(nfe.getCreditoNotaFiscal());
                pagamento.setDocumentos(documentos);
                pagamento.setFaturas(faturas);
                contaPagarDao.addPagamento(pagamento);
                endTimeLocal = System.currentTimeMillis();
                System.out.println(String.format("Tempo gasto para gravar contas a receber (faturas) - NF de Entrada %d: [%.3f] segundos",
                        nfe.getCreditoNotaFiscal().getNrNf(),
                        ((endTimeLocal - startTimeLocal) / 1000f)));
            }
        }

        // Tax withholding payables are written only for notes flagged as having services.
        if (nfe.isExisteServico()) {
            startTimeLocal = System.currentTimeMillis();

            contaPagarDao.addPagamentoImposto(nfe);

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para gravar rentenção de impostos da nota fiscal - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
        }

        // Cost validation runs only for tpMovOpTransa 0 with average costing, when neither the
        // movement nor the note disables the check.
        if (nfe.getMovimentoOperacao().getTpMovOpTransa() == 0 && nfe.getMovimentoOperacao().isCalcCustoMedio()
                && !nfe.getMovimentoOperacao().isFlagNaoAnalisarCustoNaEntrada()
                && !nfe.isFlagNaoBarrarErrosNotaFiscal()) {
            startTimeLocal = System.currentTimeMillis();

            validarVendaCusto(nfe);

            endTimeLocal = System.currentTimeMillis();
            System.out.println(String.format("Tempo gasto para validar custo dos itens - NF de Entrada %d: [%.3f] segundos",
                    nfe.getCreditoNotaFiscal().getNrNf(),
                    ((endTimeLocal - startTimeLocal) / 1000f)));
        }

        startTimeLocal = System.currentTimeMillis();

        // Stock and cost adjustment runs after the costs were recalculated and validated above.
        estoqueDao.adicionarEstoque(nfe);

        endTimeLocal = System.currentTimeMillis();
        System.out.println(String.format("Tempo gasto para ajusta estoque e custo - NF de Entrada %d: [%.3f] segundos",
                nfe.getCreditoNotaFiscal().getNrNf(),
                ((endTimeLocal - startTimeLocal) / 1000f)));

        doEnviarNotaIntegracaoManufatura(nfe);

        // Utils.saveXml is a static switch shared by every caller. It decides whether the XML is
        // stored.
        if (Utils.saveXml) {
            entradaDao.addXmlNota(nfe);

        }
    }

}
