/*
 * Prepares and checks an outgoing invoice (NotaFiscal) before it is issued: it fills in taxes,
 * parties, lots and observation text, and runs a series of validations over the note and its
 * items. Each public method takes the note, reads or changes its fields, and, for validations,
 * records problems with RegistryErro under the note's error hash instead of throwing. Because
 * errors are recorded and the loop goes on, one call can register several errors for the same
 * note. Database work goes through DAO objects created on each call from the shared connection.
 * Some steps depend on earlier ones: validaLotes reads the lots that buscaLote stores on each
 * item, and most checks read the movement operation and item taxation set beforehand.
 */
package br.zenrotec.gestao.nfe.write;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.ERegimeTributarioCST;
import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.entidades.CreditoIcmsSt;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.ParametroImposto;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import br.zenrotec.nfe.entidades.notasfiscais.TributacaoMessage;
import br.zenrotec.nfe.persistencia.notasfiscais.CadastraParAplicacao;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.Utils;

import com.zenrotec.nf.server.icms.GerarImposto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only the connection; every method builds its own UtilDao, CadastraParAplicacao or other
 * DAO from it, so no state is carried between calls apart from what is written into the
 * NotaFiscal.
 */
public class TratamentoNotaFiscal {

	private final IConexao conexao;

	public TratamentoNotaFiscal(IConexao conexao) {
		this.conexao = conexao;
	}

	/**
	 * Computes the note's taxes first, then decides whether PIS/COFINS is set by UtilDao. The
	 * company parameter FLAG_CONS_TRIB_GRUPO is read first and the branch parameter only when the
	 * company value is not "1"; setPisCofins runs only when neither equals "1". Both reads default
	 * to "0", so a missing parameter leads to setPisCofins running.
	 */
	public void setImposto(NotaFiscal f) throws RetornoException {
		CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
		UtilDao ud = new UtilDao(conexao);
		GerarImposto gerarImposto = new GerarImposto(conexao);
		gerarImposto.getImposto(f);
		String paramEmpresa = cpa.getParamEmpresa(1, "FLAG_CONS_TRIB_GRUPO", "0");
		boolean flagConsTribGrupo = paramEmpresa.equals("1");
		if(!flagConsTribGrupo){
			paramEmpresa=cpa.getParamFilial(1, f.getCdFilial(), "FLAG_CONS_TRIB_GRUPO", "0");
			flagConsTribGrupo = paramEmpresa.equals("1");
		}
		if(!flagConsTribGrupo){
			ud.setPisCofins(f);
		}
	}

	public void setPessoa(NotaFiscal f) throws RetornoException {
		UtilDao ud = new UtilDao(conexao);
		ud.setDadosPessoas(f);
	}

	/**
	 * The movement code is passed with false as the second argument to the DAO lookup; the result
	 * may be whatever the DAO returns for an unknown code.
	 */
	public MovimentoOperacao getMovimentacao(int mo) throws RetornoException {
		MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);
		return operacaoDao.getMovimentoOperacaoByMovimentacao(mo,false);
	}
	
	/**
	 * An error is raised only when the recipient has condition code 0 and the note is a
	 * sale/transfer within the group; any other note with code 0 passes. The recipient's name
	 * fills the %s in the message.
	 */
	public void validacaoCondicaoPagamento(NotaFiscal f){
		StringBuilder sb = new StringBuilder();
		sb.append("Condição de pagamento para fornecedor %s não encontrado\n");
		sb.append("Configurar no cadastro de fornecedores");
		if(f.getDestinatario().getCdCondPgto()==0){
			if(f.isTpTransfVendaGrupo()){
				RegistryErro.setErrorForChave(
					f.getHashErro(),
					new Erro(ECatalogoError.FATURA_COND_PGTO_NAO_ENCONTRADA, String.format(sb.toString(), f.getDestinatario().getRazaoSocial()))
				);
			}
		}
	}
	
	/**
	 * Each pair is flagged when its base is zero or negative and the tax value differs from that
	 * base. For example, a base of 0 with a tax of 5 registers an error, while a base of 0 with a
	 * tax of 0 does not. The two checks are independent, so both errors can be registered for one
	 * note.
	 */
	public void validaNotaExtra(NotaFiscal f){
		if(f.getVlrRessarcimentoBaseSubst().compareTo(BigDecimal.ZERO) <= 0 && 
				f.getVlrRessarcimentoIcmsSubst().compareTo(f.getVlrRessarcimentoBaseSubst()) != 0){
			StringBuilder sb = new StringBuilder();
			sb.append("Erro nos valores de ressarcimento\n");
			sb.append("Valor base icms subst ... : %s ");
			sb.append("Valor icms subst ........ : %s ");
			RegistryErro.setErrorForChave(
				f.getHashErro(),
				new Erro(ECatalogoError.NOTA_VALOR_RESSARCIMENTO, String.format(sb.toString(), f.getVlrRessarcimentoBaseSubst(), f.getVlrRessarcimentoIcmsSubst()))
			);
		}
		if(f.getVlrAdjBaseIcms().compareTo(BigDecimal.ZERO) <= 0 && 
				f.getVlrAdjIcms().compareTo(f.getVlrAdjBaseIcms()) != 0){
			StringBuilder sb = new StringBuilder();
			sb.append("Erro nos valores de adjucação\n");
			sb.append("Valor base icms subst ... : %s ");
			sb.append("Valor icms subst ........ : %s ");
			RegistryErro.setErrorForChave(
				f.getHashErro(),
				new Erro(ECatalogoError.NOTA_VALOR_ADJUDICACAO, String.format(sb.toString(), f.getVlrAdjBaseIcms(), f.getVlrAdjIcms()))
			);
		}
	}
	
	/**
	 * Walks every item once; the fraction check and the description cut apply to all notes, while
	 * quantity, value, stock, total and PMC checks run only when the note's
	 * ressarcimento/adjudicação type is 0.
	 */
	public void validaItem(NotaFiscal f, boolean isValidaEstoque){
		Collection<NotaFiscalItem> itens = f.getNotaFiscalItens();
		for (NotaFiscalItem vendaItem : itens) {
			// A non-zero remainder modulo 1 means a fractional quantity; for example 2.5 leaves
			// 0.5, and this is refused only for unit type 0.
			if( (vendaItem.getQtIt().remainder(BigDecimal.ONE)).compareTo(BigDecimal.ZERO) != 0 && vendaItem.getTpUnid() == 0 ){
				RegistryErro.setErrorForChave(
						f.getHashErro(),
						new Erro(ECatalogoError.PRODUTO_FRACIONADO_PROIBIDO, String.format("Quantidade para produto [%s] na filial [%s] não aceita processamento fracionado.", vendaItem.getCdProd(), f.getCdFilial()))
				);				
			}
			// The description is shortened in place to its first 50 characters, so later messages
			// and output see the cut text.
			if(vendaItem.getDsProd().length() > 50){
				vendaItem.setDsProd(vendaItem.getDsProd().substring(0, 50));
			}
			if(f.getTpRessarcAdjudicacao()==0){
				if (vendaItem.getQtIt().compareTo(BigDecimal.ZERO) <= 0) {
					RegistryErro.setErrorForChave(
						f.getHashErro(),
						new Erro(ECatalogoError.PRODUTO_QTDE_NAO_INFORMADA, String.format("Não informado quantidade para produto [%s] na filial [%s].", vendaItem.getCdProd(), f.getCdFilial()))
					);
				}
				if (vendaItem.getVlrIt().compareTo(BigDecimal.ZERO) <= 0 ) {
					RegistryErro.setErrorForChave(
						f.getHashErro(),
						new Erro(ECatalogoError.PRODUTO_SEM_VALOR_DE_VENDA, String.format("Não encontrado valor para produto [%s] na filial [%s].", vendaItem.getCdProd(), f.getCdFilial()))
					);
				}			
				// Stock is checked only when the caller asks for it, and equal stock and quantity
				// are accepted.
				if( isValidaEstoque && vendaItem.getQtEst().compareTo(vendaItem.getQtIt()) < 0 ){
					RegistryErro.setErrorForChave(
						f.getHashErro(),
						new Erro(ECatalogoError.PRODUTO_QTDE_ESTOQUE_INSUFICIENTE, String.format("Produto [%s] com estoque insuficiente Qtd Estoque[%s] Qtd Venda [%s].", vendaItem.getCdProd(), vendaItem.getQtEst(), vendaItem.getQtIt()))
					);
				}
				// Both sides are brought to two decimals with HALF_EVEN before comparing. For
				// example, quantity 3 × price 1.335 = 4.005, which rounds to 4.00, so a stored
				// total of 4.01 is reported. The stored total is also overwritten with its rounded
				// value, even when no error is raised.
				BigDecimal auxItem = vendaItem.getQtIt().multiply(vendaItem.getVlrIt()).setScale(2, RoundingMode.HALF_EVEN);
				vendaItem.setVlrTotalProd(vendaItem.getVlrTotalProd().setScale(2, RoundingMode.HALF_EVEN));
				if(auxItem.compareTo(vendaItem.getVlrTotalProd()) != 0){
					StringBuilder sb = new StringBuilder();
					sb.append("Valor total do item não conferem com o total do pedido").append("\n");
					sb.append("Valor         item = %s ").append("\n");
					sb.append("Quantidade    item = %s ").append("\n");
					sb.append("Valor Total   item = %s ").append("\n");
					sb.append("Valor total pedido = %s ");
					RegistryErro.setErrorForChave(
							f.getHashErro(),
							new Erro(ECatalogoError.PRODUTO_VLR_TOT_IT_DIVER_TOT_PEDIDO, String.format(sb.toString(), vendaItem.getVlrIt(),vendaItem.getQtIt(), auxItem, vendaItem.getVlrTotalProd()))
					);
				}
				if(vendaItem.isCtrPmc() && vendaItem.getVlrPmc().compareTo(BigDecimal.ZERO) <=0){
					RegistryErro.setErrorForChave(
							f.getHashErro(),
							new Erro(ECatalogoError.PRODUTO_CONTROLE_PMC_SEM_VALOR, String.format("Produto [%s] com controle de PMC com valor PMC não informado",vendaItem.getCdProd()))
					);					
				}
			}
		}
	}

	/**
	 * Only items that have taxation without the substitution-in-product-total flag lose their
	 * other expenses; items with no taxation keep their value.
	 */
	public void removerVlrOutrasDespesasDevolucao(NotaFiscal f){
		Collection<NotaFiscalItem> itens = f.getNotaFiscalItens();
		for(NotaFiscalItem i : itens){
			Tributacao tributacao =  i.getTributacao();
			if(tributacao != null && !tributacao.isFlagVlrSubstTotalProd()){
				i.setVlrOutrasDespesas(BigDecimal.ZERO);
			}
		}
	}
	
	/**
	 * Items without taxation are reported one by one; the rest are gathered in a HashSet so that
	 * each distinct taxation (as decided by its equals and hashCode) is checked only once against
	 * the issuer's regime.
	 */
	public void validaItemTributacao(NotaFiscal f){
		Collection<NotaFiscalItem> itens = f.getNotaFiscalItens(); 	
		MovimentoOperacao mo = f.getMovimentoOperacao();
		Pessoa pessoa = f.getEmitente();
		Set<Tributacao> tributacoes = new HashSet<>();
		for(NotaFiscalItem i : itens){
			Tributacao tributacao =  i.getTributacao();	
			if(tributacao == null){
				RegistryErro.setErrorForChave(
					f.getHashErro(),
					new Erro(
						ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO,
						String.format(
							"Não encontrado tributação para produto [%s] NCM[%s]\nFilial: [%s]\nMovimentação: [%s]\nEmitente: [%s]\nDestinatário: [%s].",
							i.getCdProd(), i.getNcm(), f.getCdFilial(), mo.toStringTpMov(), f.getEmitente(), f.getDestinatario()
					))
				);
			} else {
				tributacoes.add(tributacao);
			}
		}	
		for(Tributacao tributacao : tributacoes){
			boolean error = false;
			// An issuer in the simples nacional regime may not use a taxation of the normal
			// regime, and any other issuer may not use a taxation marked simples nacional.
			if(pessoa.getRegimeTributario().equals(ERegimeTributarioFilial.SIMPLES_NACIONAL) || pessoa.getRegimeTributario().equals(ERegimeTributarioFilial.SIMPLES_NACIONAL)){
				if(tributacao.getTipoRegimeEmpresa().equals(ERegimeTributarioCST.NORMAL)){
					error = true;
				}
			} else if(!pessoa.getRegimeTributario().equals(ERegimeTributarioFilial.SIMPLES_NACIONAL)){
				if(tributacao.getTipoRegimeEmpresa().equals(ERegimeTributarioCST.SIMPLES_NACIONAL)){
					error = true;
				}
			}
			if(error){
				RegistryErro.setErrorForChave(
					f.getHashErro(), 
					new Erro(
						ECatalogoError.TRIB_REGIME_TRIBUTARIO_INCOMPATIVEL,
						String.format(
							"Tributação não compatível com o regime fiscal da empresa emitente\nRegine [%s]\nTributacao [%s].",
							pessoa.getRegimeTributario(), tributacao.toString()
						)
					)
				);
			}
		}
	}
	
	/**
	 * Copies the PIS/COFINS data and the ST base modality from the taxation parameters onto the
	 * item; base and tax values pass through Round.round2, while rates and CST codes are copied as
	 * they are. Nothing changes when the item has no taxation or no parameters.
	 */
	public void setValoresPisCofins(NotaFiscalItem item){
		if(item.getTributacao() != null && item.getTributacao().getParamImposto() != null){
			item.setModaliBaseIcmsSubst(item.getTributacao().getParamImposto().getModaliBaseIcmsSubst());
			item.setCstCofins(item.getTributacao().getParamImposto().getCstCofins());
			item.setCstPis(item.getTributacao().getParamImposto().getCstPis());
			item.setPercAliqPis(item.getTributacao().getParamImposto().getPercAliqPis());
			item.setVlrBasePis(Round.round2(item.getTributacao().getParamImposto().getVlrBasePis()));
			item.setVlrPis(Round.round2(item.getTributacao().getParamImposto().getVlrPis()));

			item.setPercAliqCofins(item.getTributacao().getParamImposto().getPercAliqCofins());
			item.setVlrBaseCofins(Round.round2(item.getTributacao().getParamImposto().getVlrBaseCofins()));
			item.setVlrCofins(Round.round2(item.getTributacao().getParamImposto().getVlrCofins()));
			item.setPisCofinsRecalculado(item.getTributacao().getParamImposto().getPisCofinsRecalculado());
		}
		
	}
	
	/**
	 * The check runs only when the company parameter FLAG_NAO_VALIDAR_PIS_COFINS matches "0" as
	 * tested by existeParamEquals. Distinct taxations are checked once each; items without
	 * taxation are skipped here, since validaItemTributacao reports them.
	 */
	public void validaItemTributacaoPisCofins(NotaFiscal f) throws RetornoException{
		CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
		boolean existeParamEquals = cpa.existeParamEquals(1, "FLAG_NAO_VALIDAR_PIS_COFINS", "0");
		if(existeParamEquals){
			Collection<NotaFiscalItem> itens = f.getNotaFiscalItens(); 		
			Set<Tributacao> tributacoes = new HashSet<>();
			for(NotaFiscalItem i : itens){
				Tributacao tributacao =  i.getTributacao();				
				if(tributacao != null){
					tributacoes.add(tributacao);
				}
			}	
			for(Tributacao tributacao : tributacoes){
				if(tributacao.getParamImposto() != null){
					ParametroImposto paramImposto = tributacao.getParamImposto();
					// CST 0 is treated as not configured; PIS and COFINS are checked separately,
					// so one taxation can yield two errors.
					if(paramImposto.getCstPis() == 0){
						RegistryErro.setErrorForChave(
							f.getHashErro(), 
							new Erro(
								ECatalogoError.PIS_CST_NAO_ENCONTRADO,
								String.format(
									"Não foi encontrado configuração de CST para PIS para tributação.\nTributacao [%s].",
									tributacao.toString()
								)
							)
						);
					}
					if(paramImposto.getCstCofins() == 0){
						RegistryErro.setErrorForChave(
							f.getHashErro(), 
							new Erro(
								ECatalogoError.COFINS_CST_NAO_ENCONTRADO,
								String.format(
									"Não foi encontrado configuração de CST para COFINS para tributação.\nTributacao [%s].",
									tributacao.toString()
								)
							)
						);
					}
				} else {
					RegistryErro.setErrorForChave(
						f.getHashErro(), 
						new Erro(
							ECatalogoError.PIS_COFINS_PARAM_NAO_ENCONTRADO,
							String.format(
								"Não foi encontrado parêmetro de triburação.\nTributacao [%s].",
								tributacao.toString()
							)
						)
					);
				}
			}
		}
	}
	
	/**
	 * The operation check is done entirely by UtilDao.validarOperacao.
	 */
	public void validaCFOP(NotaFiscal f) throws RetornoException{
		UtilDao ud = new UtilDao(conexao);
		ud.validarOperacao(f);
	}
	
	@SuppressWarnings("unchecked")
	public void setMensagemMovimentacao(NotaFiscal f){
		MovimentoOperacao mo = f.getMovimentoOperacao();
		if(mo != null){
			Observacoes o = f.getObservacoes();
			List<String> messagens = (List<String>) mo.getMessagens();
			
			if(messagens != null && messagens.size() > 1){
				o.setObs7(messagens.get(0));
				o.setObs8(messagens.get(1));
			}
		} else {
			RegistryErro.setErrorForChave(
				f.getHashErro(), 
				new Erro(
					ECatalogoError.MOV_SAIDA_NAO_INFORMADA,
					"Não encotrar observação de movimentação pois a mesma não foi informada"
				)
			);
		}
	}
	
	/**
	 * The message is built before the check: a note that is not a group sale is described as a
	 * transfer and points at CD_MOV_OP_TRANSF_FILIAIS, otherwise at CD_MOV_OP_VENDA_GRP_ECON. The
	 * error is raised when the movement is missing or its code is 0.
	 */
	public void validacaoMovimentacao(NotaFiscal f){
		StringBuilder sb = new StringBuilder();
		sb.append("Natureza da movimentação %s não informada no parâmetro da filial %s\n");
		sb.append("Parâmetro filial : %s\n");
		sb.append("Módulo GestãoConfig, menu: Cadastros especiais >> Configurações >> Filiais");
		String msg;
		if(!f.isTpTransfVendaGrupo()){
			msg = String.format(sb.toString(), "da transferência", f.getCdFilial(),"CD_MOV_OP_TRANSF_FILIAIS");
		} else {
			msg = String.format(sb.toString(), "da venda entre grupo econômico", f.getCdFilial(), "CD_MOV_OP_VENDA_GRP_ECON");
		}
		if(f.getMovimentoOperacao() == null || f.getMovimentoOperacao().getCdMovOp() == 0){
			RegistryErro.setErrorForChave(
				f.getHashErro(), 
				new Erro(
					ECatalogoError.MOV_SAIDA_NAO_INFORMADA, msg
				)
			);
		}
	}
	
	/**
	 * Gathers each distinct taxation message, joins the non-empty ones with no separator, and
	 * spreads the text over two 50-character fields. With 120 characters, obs10 gets 0–49, obs11
	 * gets 50–99 and the last 20 are dropped; with 30 characters only obs10 is set and obs11 is
	 * left unchanged. Since a HashSet has no fixed order, the order of the joined messages is not
	 * fixed.
	 */
	public void setMesagemTributacao(NotaFiscal f){
		Collection<NotaFiscalItem> itens = f.getNotaFiscalItens();
		Collection<TributacaoMessage> tms = new HashSet<>();
		Observacoes observacoes = f.getObservacoes();
		StringBuilder sb = new StringBuilder();
		for(NotaFiscalItem item : itens){
			if(item.getTributacao() != null){
				TributacaoMessage messagemTributacao = item.getTributacao().getMessagemTributacao();
				tms.add(messagemTributacao);			
			}
		}
		for(TributacaoMessage tm : tms){
			if(tm.getMessage() != null){
				if(!tm.getMessage().isEmpty()){
					sb.append(tm.getMessage());
				}
			}
		}
		if(sb.length() > 50){
			observacoes.setObs10(sb.substring(0, 50));
			if(sb.length() > 100){
				observacoes.setObs11(sb.substring(50, 100));
			} else{
				observacoes.setObs11(sb.substring(50, sb.length()));
			}
		} else {
			observacoes.setObs10(sb.toString());
		}
	}	

	/**
	 * Loads the lots of the order for each item and stores them on the item, even when none are
	 * found; validaLotes then works on these stored lots, so this must run first.
	 */
	public void buscaLote(NotaFiscal f) throws RetornoException {
		Collection<NotaFiscalItem> itens = f.getNotaFiscalItens();
		UtilDao ud = new UtilDao(conexao);
		MovimentoOperacao movimentoOperacao = f.getMovimentoOperacao();
		for(NotaFiscalItem nfi : itens){
			List<Lote> lotePedido = ud.getLotePedido(f.getCdFilial(), f.getNotaSaida().getCdPed(), nfi.getCdProd());
			// A missing lot is an error only when the movement does not switch off lot validation,
			// the product controls lots or is under SNGPC, and either the branch controls lots or
			// the product is under SNGPC. An SNGPC product therefore needs a lot whatever the
			// branch setting.
			if( 
					(!movimentoOperacao.isFlagNaoValidaLoteProduto()) && (nfi.isCtrLoteProd() || nfi.isControleSngpc()) && 
					(lotePedido==null || lotePedido.isEmpty()) && (f.isCtrLoteFilial() || nfi.isControleSngpc()) 
			   ){
				RegistryErro.setErrorForChave(
					f.getHashErro(),
					new Erro(ECatalogoError.PRODUTO_CONTROLE_LOTE_SEM_LOTE, String.format("Produto [%s-%s] com controle de lote ou controle SNGPC sem lote informado", nfi.getCdProd(), nfi.getDsProd()))
				);
			}
			nfi.setLotes(lotePedido);
		}
	}
	
	/**
	 * Whole-lot validation is skipped when the movement switches it off, and items with no lots
	 * are skipped silently. Dates become integers through df_YYYYMMDD so that the limits compare
	 * as plain numbers.
	 */
	public void validaLotes(NotaFiscal f) throws RetornoException {
		MovimentoOperacao movimentoOperacao = f.getMovimentoOperacao();
		if(!movimentoOperacao.isFlagNaoValidaLoteProduto()){		
			UtilDao ud = new UtilDao(conexao);
			CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);							
			Calendar calendarAtual = Calendar.getInstance();
			calendarAtual.setTime(ud.getDateDB());
			// The clone lets both limits start from the same database date and then move
			// independently. The fabrication limit goes back four years, and the validity limit
			// goes forward QTDE_DIAS_MINIMA_VALIDADE_LOTE days.
			Calendar calendarFab = (Calendar) calendarAtual.clone();
		
			calendarFab.add(Calendar.YEAR, -4);
			// These parameters decide the extra rules: whether validity dates are checked, whether
			// the NT 2021/004 hint is added for this branch, and how many days ahead the validity
			// limit lies (0 when not set).
			boolean isValidaDiasValidadeLote = cpa.existeParamEquals(1, "VALIDA_DIAS_DE_VALIDADE_DE_LOTE", "1");
			boolean validaNT_2021_004 = cpa.existeParamFilialEquals(1, f.getCdFilial(), "EXIGIR_CONTROLE_NFE_LOTE_NT_2021_004", "1");
			int qtdeDiasMinimoValidade = cpa.getParamEmpresa(1, "QTDE_DIAS_MINIMA_VALIDADE_LOTE", 0);
			boolean flagNaoValidaVenctoLote = f.getMovimentoOperacao().isFlagNaoValidaVenctoLote();
			// Adding the parameter moves the validity limit into the future. With 30, a lot
			// whose validity ends within 30 days after the database date is rejected.
			calendarAtual.add(Calendar.DAY_OF_YEAR, qtdeDiasMinimoValidade);		
			int diaLimitFab = Integer.parseInt(Utils.df_YYYYMMDD.format(calendarFab.getTime()));
			int diaLimitAtual = Integer.parseInt(Utils.df_YYYYMMDD.format(calendarAtual.getTime()));
			Collection<NotaFiscalItem> itens = f.getNotaFiscalItens();
			for(NotaFiscalItem pvi : itens){
				Collection<Lote> lotes = pvi.getLotes();
				if(lotes != null && !lotes.isEmpty()) {
					// The NT 2021/004 lookup depends on the issuer's state and the product and
					// only changes the text of the messages.
					boolean isProdNT_2021_004 = ud.getLoteNT2021004(f.getEmitente().getUf(),pvi.getCdProd());
					// When this item check is true, each lot is validated on its own; otherwise
					// one quantity-divergence error is raised for the item and its lots are not
					// checked further.
					if(pvi.isQtdeLoteMaiorQueItens()){
						for(Lote lote : lotes){
							// diaFab and diaVenc stay 0 when a date is missing; the > 0 guards
							// then stop a missing date from also failing the range check, so it is
							// reported only once as not informed.
							int diaFab = 0;
							int diaVenc = 0;
							boolean erro = false;
							StringBuilder sb = new StringBuilder();
							sb.append(String.format("Produto [%s-%s] com divergência no lote informado\n", pvi.getCdProd(), pvi.getDsProd()));
							sb.append(String.format("Controle de lote código [%s]\n", lote.getCodigoLote()));
							sb.append(String.format("Controle de lote número [%s]\n", lote.getNumeroLote()));
							if(lote.getFabricacaoLote() == null){
								erro = true;
								sb.append(String.format("Data de fabricação do lote não informado\n"));
							} else {
								diaFab = Integer.parseInt(Utils.df_YYYYMMDD.format(lote.getFabricacaoLote()));
							}						
							if(lote.getNumeroLote() == null || lote.getNumeroLote().isEmpty()){
								erro = true;
								sb.append("Número do lote não informado\n");
							}
							// The fabrication limit is also skipped when the movement's flag for
							// not validating lot expiry is set.
							if(!flagNaoValidaVenctoLote && diaFab >0	&& diaFab < diaLimitFab){						
								erro = true;
								if(lote.getFabricacaoLote() != null){
									sb.append(String.format("Fabricação [%s] fora do período esperado menor que [%s]\n", Utils.formatoDataSimples.format(lote.getFabricacaoLote()), Utils.formatoDataSimples.format(calendarFab.getTime())));
								}
							} 
							// Validity is checked only when the company parameter is on and the
							// movement does not switch off expiry checks; a validity on the limit
							// day itself is accepted.
							if (isValidaDiasValidadeLote && (!flagNaoValidaVenctoLote)) {
								if(lote.getValidadeLote() == null){
									erro = true;
									sb.append(String.format("Data de validade do lote não informado\n"));
								} else {
									diaVenc = Integer.parseInt(Utils.df_YYYYMMDD.format(lote.getValidadeLote()));
								}
								if(diaVenc > 0 && diaVenc < diaLimitAtual){			
									erro = true;
									sb.append(String.format("Validade [%s] fora do período esperado menor que [%s]\n", Utils.formatoDataSimples.format(lote.getValidadeLote()), Utils.formatoDataSimples.format(calendarAtual.getTime())));
								}						
							}
							// Each faulty lot gives its own error, and the substring drops the
							// last character, the newline after the last appended line.
							if(erro){					
								if(validaNT_2021_004 && isProdNT_2021_004){
									sb.append("\nConforme NT 2021/04 deve ser informado o lote do produto na nota fiscal.\n");
									sb.append("Em caso de NFE Caminho: Gestão Estoque >> Saídas >> Nota Fiscal >> Lote de produtos. \n");
									sb.append("Caso seja pré-faturas Caminho: Gestão Estoque >> Saídas >> Transferência >> Pré-faturas >> Lotes de produtos\n");
								}
								RegistryErro.setErrorForChave(
										f.getHashErro(), 
										new Erro(ECatalogoError.PRODUTO_LOTE_INVALIDO, sb.toString().substring(0, sb.toString().length() - 1))
								);
							}
						}
					} else {
						StringBuilder sb = new StringBuilder();
						// The %d placeholders take the lot total as given and the note quantity
						// cut to an int, so 5.7 units show as 5.
						sb.append(String.format(
								"Produto [%s-%s] com controle de lote - Quantidade de somatória do(s) produto(s) no(s) lote(s) [%d] é diferente da quantidade na Nota Fiscal [%d]",
								pvi.getCdProd(), pvi.getDsProd(),pvi.getQtdeItensLote(), pvi.getQtIt().intValue()));
						if(validaNT_2021_004 && isProdNT_2021_004){
							sb.append("\nConforme NT 2021/04 deve ser informado o lote do produto na nota fiscal.\n");
							sb.append("Em caso de NFE Caminho: Gestão Estoque >> Saídas >> Nota Fiscal >> Lote de produtos. \n");
							sb.append("Caso seja pré-faturas Caminho: Gestão Estoque >> Saídas >> Transferência >> Pré-faturas >> Lotes de produtos\n");
						}
						RegistryErro.setErrorForChave(
							f.getHashErro(), 
							new Erro(ECatalogoError.PRODUTO_LOTE_DIVERGENCIA_QTDE, sb.toString())
						);
					}
				}
			}
		}
	}
	
	/**
	 * Sums the lot quantities as ints and compares them with the product quantity; an empty
	 * collection sums to 0 and matches only a quantity of 0.
	 */
	public boolean isQtdeLoteIgual(Collection<Lote> lotes, int qtdeProduto){
		int i=0;
		for(Lote lote : lotes){
			i += lote.getQuantidade();
		}		
		return i == qtdeProduto;
	}
	
	/**
	 * Bank code 0 on the note's credit data is taken to mean no collecting bank is configured for
	 * the branch.
	 */
	public void validaPortadorFinanceiro(NotaFiscal f){
		if(f.getCreditoNotaFiscal().getCdBc() == 0){
			RegistryErro.setErrorForChave(
				f.getHashErro(), 
					new Erro(
						ECatalogoError.FATURA_PORTADOR_FINANCEIRO_NAO_CONFIG, 
						String.format(
							"Banco de cobrança [Portador financeiro] não configurado para filial [%s], por favor corriga o cadastro da filial e tente novamente.",
							f.getCdFilial()
						)
					)
			);
		}
	}
	
	/**
	 * For transaction type 0 the issuer and recipient are swapped; calling it twice swaps them
	 * back, so it should run once per note.
	 */
	public void ajustaDestOrig(NotaFiscal f){
		MovimentoOperacao mo = f.getMovimentoOperacao();
		if(mo.getTpMovOpTransa() == 0){
			Pessoa aux = f.getEmitente();
			f.setEmitente(f.getDestinatario());
			f.setDestinatario(aux);
		}
	}
	
	/**
	 * An item is reported only when it has a PMC above zero and its unit value is strictly above
	 * it. For example, PMC 10.00 with a unit value of 10.50 is reported, while 10.00 is not. The
	 * destination ICMS rate is read only for the message text.
	 */
	public void validaValorPMC(NotaFiscal f){
		Collection<NotaFiscalItem> itens = f.getNotaFiscalItens();
		StringBuilder sb = new StringBuilder();
		sb.append("Produto [%s] com valor unitario da nota fiscal [%s] maior que valor PMC [%s] para aliquota de [%s]. Verificar no cadastro de grupo de preço\n");
		sb.append("Movimentação utilizada [%s]");
		MovimentoOperacao mo = f.getMovimentoOperacao();
		for(NotaFiscalItem item : itens){			
			if(item.getVlrPmc().compareTo(BigDecimal.ZERO) > 0 && item.getVlrIt().compareTo(item.getVlrPmc()) > 0){
				BigDecimal percIcmsDestino = item.getTributacao().getParamImposto().getPercIcmsDestino();
				RegistryErro.setErrorForChave(
					f.getHashErro(), 
					new Erro(
						ECatalogoError.PRODUTO_VLR_IT_MAIOR_PMC, 
						String.format(
							sb.toString(), item.getCdProd(), item.getVlrIt(), item.getVlrPmc(), percIcmsDestino, mo
						)
					)
				);
			}
		}		
	}		
	
	/**
	 * Runs only for notes with items for DARE/DIFAL. (tpMovOpTransa + 1) % 2 turns 0 into 1 and 1
	 * into 0 before the lookup. The first observation goes to obs7 and a second, if any, to obs8;
	 * further ones are ignored, and none at all is an error.
	 */
	public void validaInfoDifal(NotaFiscal f) throws RetornoException{
		if(f.isItemForDareDifal()){
			UtilDao ud = new UtilDao(conexao);
			MovimentoOperacao mo = f.getMovimentoOperacao();
			Iterator<String> message = ud.getObservacaoDifal(f.getCdFilial(), (mo.getTpMovOpTransa()+1) % 2, f.getCdNfSerie()).iterator();
			if(!message.hasNext()){
				RegistryErro.setErrorForChave(
					f.getHashErro(), 
					new Erro(
						ECatalogoError.MOV_MENSAGEM_NAO_ENCONTRADA, 
						String.format("Observação de diferencial de aliquota interestadual não encontrado")	
					)
				);
			} else {					
				Observacoes observacoes = f.getObservacoes();
				observacoes.setObs7(message.next());
				if(message.hasNext()){
					observacoes.setObs8(message.next());
				}
			}
		}
	}
	
	/**
	 * Applies only to transaction type 1 with one of the listed movement types; other notes keep
	 * their IPI values unchanged.
	 */
	public void calcularIPI(NotaFiscal f){
		MovimentoOperacao mo = f.getMovimentoOperacao();
		// codes are delimited on both sides so that e.g. 1 does not match 11
		if(mo.getTpMovOpTransa() == 1 && "|11|16|21|22|25|27|31|".contains(String.format("|%s|", mo.getTpMov()))){
			// The note total is reset before the loop so that repeated calls do not add to an
			// earlier total.
			f.setVlrIpi(BigDecimal.ZERO);
			Collection<Item> itens = f.getItens();
			BigDecimal totalIpi = BigDecimal.ZERO;
			for(Item iten : itens){
				// Dividing with only a rounding mode keeps the product's scale. 123.45 × 7.5 =
				// 925.875, and dividing by 100 gives 9.259. The note total is the sum of the
				// item values.
				iten.setVlrIpi((iten.getVlrTotalProd().multiply(iten.getPercIpi()).divide(new BigDecimal(100), RoundingMode.HALF_EVEN)));
				// The item value is also copied into the item's tax object so that both hold the
				// same IPI.
				iten.getImposto().setVlrIpi(iten.getVlrIpi());
				totalIpi = totalIpi.add(iten.getVlrIpi());
			}
			f.setVlrIpi(totalIpi);
		}
	}
	
	/**
	 * StringUtils.isBlank treats null, empty and whitespace-only codes the same, so any of them
	 * fails for an item with ICMS desonerado.
	 */
	public void validaDesonerado(NotaFiscal f){
		Collection<Item> itens = f.getItens();
		
		for(Item iten : itens){
			if (iten.isIcmsDesonerado() && StringUtils.isBlank(iten.getCdBenef())) {
				RegistryErro.setErrorForChave(
					f.getHashErro(),
					new Erro(
						ECatalogoError.TRIB_CODIGD_BENEFICIO_ICMS_DESONERADO_NAO_INF,
						String.format(
							"Código de Benefício de ICMS desonerado não informado para o item %s", 
							iten
						)
					)
				);
			}
		}		
	}
	
	/**
	 * Runs only when taxes are being recalculated and the movement type is 0 or 10. For each item
	 * with a PIS or COFINS base and a non-zero deduction setting, an ICMS-ST credit is reserved by
	 * note, quantity and product, and the reserved amount is taken off the bases.
	 */
	public void validaRegraCreditoIcmsSt(NotaFiscal f) throws RetornoException{
		if (!f.isNaoRecalcularImposto()){
			if (f.getMovimentoOperacao().getTpMov() == 0 || f.getMovimentoOperacao().getTpMov() == 10) {
				Collection<NotaFiscalItem> itens = f.getNotaFiscalItens();
				UtilDao ud = new UtilDao(conexao);
				for (NotaFiscalItem item : itens) {
					if ((item.getVlrBasePis().compareTo(BigDecimal.ZERO) > 0 || item.getVlrBaseCofins().compareTo(BigDecimal.ZERO) > 0)) {
						if (item.getDeduzStPisCofins() > 0) {
							// The quantity is cut to an int for the reservation, so 2.7 units
							// reserve credit for 2.
							CreditoIcmsSt creditoIcmsSt = ud.doReservaCreditoIcmsSt(f.getCdEmp(), f.getCdFilial(), f.getCreditoNotaFiscal().getCdNf(), item.getQtIt().intValue(), item.getCdProd());
							if (creditoIcmsSt != null && creditoIcmsSt.getVlrDeduzir().compareTo(BigDecimal.ZERO) > 0) {
								boolean reservaOK = true;
								item.setProtIcmsSt(creditoIcmsSt.getProtIcmsSt());
								// A base is reduced only when it is strictly greater than the
								// amount to deduct. For example, a PIS base of 100 with 30 to
								// deduct and a rate of 1.65 becomes 70 and a PIS value of 70 ×
								// 0.0165 = 1.155. Dividing the rate by 100 always ends, so no
								// rounding mode is needed.
								if (item.getVlrBasePis().compareTo(BigDecimal.ZERO) > 0) {
									if (item.getVlrBasePis().compareTo(creditoIcmsSt.getVlrDeduzir()) > 0) {
										item.setVlrBasePis(item.getVlrBasePis().subtract(creditoIcmsSt.getVlrDeduzir()));
										item.setVlrPis(item.getVlrBasePis().multiply(item.getPercAliqPis().divide(new BigDecimal(100))));
									} else {
										reservaOK = false;
									}
								}
								if (item.getVlrBaseCofins().compareTo(BigDecimal.ZERO) > 0) {
									if (item.getVlrBaseCofins().compareTo(creditoIcmsSt.getVlrDeduzir()) > 0) {
										item.setVlrBaseCofins(item.getVlrBaseCofins().subtract(creditoIcmsSt.getVlrDeduzir()));
										item.setVlrCofins(item.getVlrBaseCofins().multiply(item.getPercAliqCofins().divide(new BigDecimal(100))));
									} else {
										reservaOK = false;
									}
								}
								// When either base is not larger than the deduction, the
								// reservation is cancelled by its protocol; base changes already
								// made above and the protocol set on the item are left as they
								// are.
								if (!reservaOK) {
									ud.doCancelaReservaCreditoIcmsSt(creditoIcmsSt.getProtIcmsSt());
								}
							}
						}
					}
				}
			}
		}
	}
}
