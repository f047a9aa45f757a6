package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemTotal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;
import br.zenrotec.nfel.core.registries.RegistryErro;
import br.zenrotec.util.CNP;
import br.zenrotec.util.Utils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class NotaFiscalDao extends ObjetoDAO {

	/**
	 * Validation failures are recorded in RegistryErro under the note's error hash instead of
	 * being thrown. Destinatario and emitente must be non-null. The credit record is read only
	 * when the totals are compared.
	 */
	private void validarDadosNota(NotaFiscal nf) throws RetornoException {
		Pessoa destinatario = nf.getDestinatario();
		Pessoa emitente = nf.getEmitente();
		Pessoa transportadora = null;
		PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

		if (nf.getTransportadora() != null) {
			Transportadora transp = nf.getTransportadora();
			transportadora = transp.getTransportadora();
		}

		// This is an else-if chain, so only the first invalid CPF/CNPJ is recorded. Item checks,
		// totals and fatura run only when all the documents pass.
		if (!CNP.isValid(destinatario.getCnpj())) {
			RegistryErro.setErrorForChave(nf.getHashErro(),
					new Erro(ECatalogoError.BASICO_CPF_INVALIDO, "CPF/CNPJ do destinatário inválido"));
		} else if (!CNP.isValid(emitente.getCnpj())) {
			RegistryErro.setErrorForChave(nf.getHashErro(),
					new Erro(ECatalogoError.BASICO_CPF_INVALIDO, "CPF/CNPJ do emitente inválido"));
		} else if (transportadora != null && transportadora.getCnpj() != null
				&& !transportadora.getCnpj().trim().equals("") && !CNP.isValid(transportadora.getCnpj())) {
			RegistryErro.setErrorForChave(nf.getHashErro(),
					new Erro(ECatalogoError.BASICO_CPF_INVALIDO, "CPF/CNPJ do transportadora inválido"));
		} else {
			if (nf.isValidaCabecalhoItens()) {
				validarDadosItem(nf);

				// Movement type 25 skips every totals comparison below, as well as
				// validarValorItem inside validarDadosItem.
				if (nf.getMovimentoOperacao().getTpMov() != 25) {
					NotaFiscalItemTotal fiscalItemTotal = nf.getNotaFiscalItemTotal();
					Icms icms = nf.getIcms();
					// Each total uses the same rule: the absolute difference must be strictly
					// greater than vlrTotalDifEntrada to be recorded. With a note of 100.00, items
					// of 99.95 and a tolerance of 0.05, the difference of 0.05 records nothing.
					BigDecimal auxValue = nf.getVlrTotProd().subtract(fiscalItemTotal.getVlrTotalItem()).abs();
					StringBuilder sb = null;

					if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {

						sb = new StringBuilder();
						sb.append("Valor total dos Produtos divergente do valor total do(s) item(ns)").append("\n");
						sb.append("Valor total produto nota ...: ").append(Utils.formatoNR.format(nf.getVlrTotProd()))
								.append("\n");
						sb.append("Valor total produto itens ..: ")
								.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalItem())).append("\n");
						sb.append("Diferença ..................: ").append(Utils.formatoNR.format(auxValue));

						RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(
								ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_PRODUDO, sb.toString(), true));
					}

					auxValue = icms.getVlrBaseIcms().subtract(fiscalItemTotal.getVlrTotalBaseIcmsItem()).abs();

					if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
						sb = new StringBuilder();
						sb.append("Valor total de Base ICMS divergente do valor total de Base ICMS do(s) item(ns)")
								.append("\n");
						sb.append("Valor total Base ICMS nota ...: ").append(Utils.formatoNR.format(icms.getVlrBaseIcms()))
								.append("\n");
						sb.append("Valor total Base ICMS itens ..: ")
								.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalBaseIcmsItem())).append("\n");
						sb.append("Diferença ....................: ").append(Utils.formatoNR.format(auxValue));

						RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(
								ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_BASE_ICMS, sb.toString(), true));
					}

					auxValue = icms.getVlrIcms().subtract(fiscalItemTotal.getVlrTotalIcmsItItem()).abs();

					if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
						sb = new StringBuilder();
						sb.append("Valor total de ICMS divergente do valor total de ICMS do(s) item(ns)").append("\n");
						sb.append("Valor total ICMS nota ...: ").append(Utils.formatoNR.format(icms.getVlrIcms()))
								.append("\n");
						sb.append("Valor total ICMS itens ..: ")
								.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalIcmsItItem())).append("\n");
						sb.append("Diferença ...............: ").append(Utils.formatoNR.format(auxValue));

						RegistryErro.setErrorForChave(nf.getHashErro(),
								new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_ICMS, sb.toString(), true));
					}

					auxValue = icms.getVlrBaseIcmsSubs().subtract(fiscalItemTotal.getVlrTotalBaseSubsItem()).abs();

					if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
						sb = new StringBuilder();
						sb.append(
								"Valor total de Base ICMS Subst. divergente do valor total de Base ICMS Subst. do(s) item(ns)")
								.append("\n");
						sb.append("Valor total Base ICMS Subst nota ...: ")
								.append(Utils.formatoNR.format(icms.getVlrBaseIcmsSubs())).append("\n");
						sb.append("Valor total Base ICMS Subst itens ..: ")
								.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalBaseSubsItem())).append("\n");
						sb.append("Diferença ..........................: ").append(Utils.formatoNR.format(auxValue));

						RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(
								ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_BASE_ICMS_SUBS, sb.toString(), true));
					}

					auxValue = icms.getVlrIcmsSubs().subtract(fiscalItemTotal.getVlrTotalIcmsSubsItem()).abs();

					if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
						sb = new StringBuilder();
						sb.append("Valor total de ICMS Subst. divergente do valor total de ICMS Subst. do(s) item(ns)")
								.append("\n");
						sb.append("Valor total ICMS Subst nota ...: ")
								.append(Utils.formatoNR.format(icms.getVlrIcmsSubs())).append("\n");
						sb.append("Valor total ICMS Subst itens ..: ")
								.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalIcmsSubsItem())).append("\n");
						sb.append("Diferença .....................: ").append(Utils.formatoNR.format(auxValue));

						RegistryErro.setErrorForChave(nf.getHashErro(),
								new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_ICMS_SUBS, sb.toString(), true));
					}

					auxValue = nf.getVlrFrete().subtract(fiscalItemTotal.getVlrTotalFreteItItem()).abs();

					if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
						sb = new StringBuilder();
						sb.append("Valor total de Frete divergente do valor total de Frete do(s) item(ns)").append("\n");
						sb.append("Valor total Frete nota ...: ").append(Utils.formatoNR.format(nf.getVlrFrete()))
								.append("\n");
						sb.append("Valor total Frete itens ..: ")
								.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalFreteItItem())).append("\n");
						sb.append("Diferença ................: ").append(Utils.formatoNR.format(auxValue));

						RegistryErro.setErrorForChave(nf.getHashErro(),
								new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_FRETE, sb.toString(), true));
					}

					auxValue = nf.getVlrIpi().subtract(fiscalItemTotal.getVlrTotalIpiItem()).abs();

					if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
						sb = new StringBuilder();
						sb.append("Valor total de IPI divergente do valor total de IPI do(s) item(ns)").append("\n");
						sb.append("Valor total IPI nota ...: ").append(Utils.formatoNR.format(nf.getVlrIpi()))
								.append("\n");
						sb.append("Valor total IPI itens ..: ")
								.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalIpiItem())).append("\n");
						sb.append("Diferença ................: ").append(Utils.formatoNR.format(auxValue));

						RegistryErro.setErrorForChave(nf.getHashErro(),
								new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_IPI, sb.toString(), true));
					}

					auxValue = nf.getVlrOutros().subtract(fiscalItemTotal.getVlrTotalOutrasDespesasItem()).abs();

					if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
						sb = new StringBuilder();
						sb.append(
								"Valor total de Outras despesasas divergente do valor total de Outras despesasas do(s) item(ns)")
								.append("\n");
						sb.append("Valor total Outras despesasas nota ...: ")
								.append(Utils.formatoNR.format(nf.getVlrOutros())).append("\n");
						sb.append("Valor total Outras despesasas itens ..: ")
								.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalOutrasDespesasItem()))
								.append("\n");
						sb.append("Diferença ................: ").append(Utils.formatoNR.format(auxValue));

						RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(
								ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_OUTROS, sb.toString(), true));
					}
					
					auxValue = nf.getVlrFecopSt().subtract(fiscalItemTotal.getVlrTotalFecopSt()).abs();

					if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
						sb = new StringBuilder();
						sb.append("Valor total de FECOP Subt. divergente do valor total de FECOP Subt. do(s) item(ns)").append("\n");
						sb.append("Valor total FECOP Subt. nota ...: ").append(Utils.formatoNR.format(nf.getVlrFecopSt()))
								.append("\n");
						sb.append("Valor total FECOP Subt. itens ..: ")
								.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalFecopSt())).append("\n");
						sb.append("Diferença ......................: ").append(Utils.formatoNR.format(auxValue));

						RegistryErro.setErrorForChave(nf.getHashErro(),
								new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL_FECOP_ST, sb.toString(), true));
					}

					// Expected note total is ICMS ST + products + freight + other expenses + IPI +
					// FECOP ST - discount. For example, 80 + 1000 + 50 + 0 + 100 + 0 - 30 = 1200.
					BigDecimal auxValueItem = icms.getVlrIcmsSubs().add(nf.getVlrTotProd()).add(nf.getVlrFrete())
							.add(nf.getVlrOutros()).add(nf.getVlrIpi()).add(nf.getVlrFecopSt()).subtract(nf.getVlrDesc());

					// For movement type 66, ICMS ST is taken back out, so the example above gives
					// 1120.
					if (nf.getMovimentoOperacao().getTpMov() == 66) {
						auxValueItem = auxValueItem.subtract(icms.getVlrIcmsSubs());
					}

					auxValue = cnf.getVlrNf().subtract(auxValueItem).abs(); // Diferença entre os valores da nota e o
																			// somatório dos itens
					BigDecimal diffNFItensTodosItens = auxValue.subtract(fiscalItemTotal.getVlrTotalDesoneracao())
							.abs();// Itens desonerados + todos os itens
					// Both figures test whether the ICMS exemption explains the gap. The first
					// uses all exempt items, the second only the checked ones.
					BigDecimal diffNFItensApenasChecados = auxValue
							.subtract(fiscalItemTotal.getVlrTotalDesoneracaoChecado()).abs();// Itens desonerados +
																								// itens
																								// checados

					if (nf.getMovimentoOperacao().getTpMovOpTransa() == 0) {
						// The flag stays 1 only when the note total matches the item sum without
						// subtracting the exempt ICMS. Any gap beyond the tolerance resets it to
						// 0.
						nf.setFlagNaoAbaterIcmsDesonerado(1);

						if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
							nf.setFlagNaoAbaterIcmsDesonerado(0);

							// && binds tighter than ||. The checked-items difference counts only
							// when at least one checked exempt item exists.
							if (diffNFItensTodosItens.compareTo(nf.getVlrTotalDifEntrada()) > 0
									|| fiscalItemTotal.getTotalItensDesoneradosChecado() > 0
											&& diffNFItensApenasChecados.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
								sb = new StringBuilder();
								sb.append("Valor total da Nota divergente do somatório do(s) Produto(s)").append("\n");
								sb.append("Valor total Nota ...: ").append(Utils.formatoNR.format(cnf.getVlrNf()))
										.append("\n");
								sb.append("Valor total Itens ..: ").append(Utils.formatoNR.format(auxValueItem))
										.append("\n");
								sb.append("Valor total ICMS desonerado ..: ")
										.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalDesoneracao()))
										.append("\n");
								sb.append("Diferença ................: ").append(Utils.formatoNR.format(auxValue));

								RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(
										ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL, sb.toString(), true));
							}
						}
					} else {
						// When the note is not set to apply the exempt ICMS discount, any gap
						// beyond the tolerance is an error. Otherwise the exemption check below
						// decides.
						if (auxValue.compareTo(nf.getVlrTotalDifEntrada()) > 0) {

							if (!nf.isAplicarDescontoIcmsDesoneradoTotalNf()) {// Verificando se não é para calcular a
																			// nota somando o ICMS Desonerado
								sb = new StringBuilder();
								sb.append("Valor total da Nota divergente do somatório do(s) Produto(s)").append("\n");
								sb.append("Valor total Nota ...: ").append(Utils.formatoNR.format(cnf.getVlrNf()))
										.append("\n");
								sb.append("Valor total Itens ..: ").append(Utils.formatoNR.format(auxValueItem))
										.append("\n");
								sb.append("Diferença ................: ").append(Utils.formatoNR.format(auxValue));

								RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(
										ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL, sb.toString(), true));

							} else if (diffNFItensTodosItens.compareTo(nf.getVlrTotalDifEntrada()) > 0
									|| fiscalItemTotal.getTotalItensDesoneradosChecado() > 0
											&& diffNFItensApenasChecados.compareTo(nf.getVlrTotalDifEntrada()) > 0) {
								sb = new StringBuilder();
								sb.append("Valor total da Nota divergente do somatório do(s) Produto(s)").append("\n");
								sb.append("Valor total Nota ...: ").append(Utils.formatoNR.format(cnf.getVlrNf()))
										.append("\n");
								sb.append("Valor total Itens ..: ").append(Utils.formatoNR.format(auxValueItem))
										.append("\n");
								sb.append("Valor ICMS desonerado ..: ")
										.append(Utils.formatoNR.format(fiscalItemTotal.getVlrTotalDesoneracao()))
										.append("\n");
								sb.append("Diferença ................: ").append(Utils.formatoNR.format(auxValue));

								RegistryErro.setErrorForChave(nf.getHashErro(), new Erro(
										ECatalogoError.NOTA_VALOR_DIVERGENTE_TOTAL, sb.toString(), true));
							}
						}
					}
				}
			}

			// Fatura só é validada quando o emitente não ignora a geração financeira
			if(nf.isDanfe() && !nf.getEmitente().isFlagIgnorarGeraFinan()) {
				validaFatura(nf);
			}
		}
	}

	/**
	 * Writes each item's cost as one batch on a single statement. The statement is closed in
	 * finally, and an SQLException is rethrown as RetornoException.
	 */
	private void updateCustoItem(NotaFiscal notaFiscal) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		Collection<NotaFiscalItem> items = notaFiscal.getNotaFiscalItens();

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			sql.append("UPDATE [DBO].[EST_NF_ENT_IT] ");
			sql.append("   SET       [VLR_PRC_CUSTO] = ? ");
			sql.append(" WHERE       [CD_EMP] = ? ");
			sql.append(" AND         [CD_FILIAL] = ? ");
			sql.append(" AND         [CD_NF] = ? ");
			// Rows are matched by product, not by item position. If a product repeats in the note,
			// each statement updates all of its rows and the last batched cost wins.
			sql.append(" AND         [CD_PROD] = ? ");

			pstmt = connection.prepareStatement(sql.toString());

			for (NotaFiscalItem notaFiscalItem : items) {
				NotaFiscalItem item = notaFiscalItem;

				// Items without taxation or tax data are left out of the batch, and their stored
				// cost is not changed.
				if (notaFiscalItem.getTributacao() != null && item.getImpostoItem() != null) {
					pstmt.setBigDecimal(1, item.getImpostoItem().getVlrCustoProd());
					pstmt.setInt(2, notaFiscal.getCdEmp());
					pstmt.setInt(3, notaFiscal.getCdFilial());
					// CD_NF is bound to the provisional DANFE control number.
					pstmt.setLong(4, notaFiscal.getCdCtrDanfeProvisorio());
					pstmt.setInt(5, notaFiscalItem.getCdProd());
					pstmt.addBatch();
				}
			}

			pstmt.executeBatch();
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao alterar o custo do produto", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * The order matters: ajustaVlrOutrasDespesas always runs last, after the value, cost and lot
	 * checks.
	 */
	private void validarDadosItem(NotaFiscal nf) throws RetornoException {
		CadastraParAplicacao cpa = new CadastraParAplicacao(super.conexao);
		// Boolean.parseBoolean is true only for "true" in any case, so a stored value such as "1"
		// turns the taxation check off. A missing parameter falls back to "false".
		Boolean validarTributacao = Boolean
				.parseBoolean(cpa.getParamEmpresa(1, "FLAG_VALIDAR_TRIBUTACAO_ENTRADA", "false"));
		// This flag is on only when the parameter equals exactly "1".
		Boolean isValidaDiasValidadeLote = cpa.existeParamEquals(1, "VALIDA_DIAS_DE_VALIDADE_DE_LOTE", "1");

		if (nf.isDanfe()) {
			validaSimplesNacional(nf);
			validarNaoCreditoImposto(nf);
			validarCFOPEntrada(nf);
		}

		if (nf.getMovimentoOperacao().getTpMov() != 25) {
			validarValorItem(nf);

			// Cost is calculated only for operation transaction types other than 0, and never for
			// movement type 25.
			if (nf.getMovimentoOperacao().getTpMovOpTransa() != 0) {
				calculaCusto(nf);
			}
		}

		if (validarTributacao) {
			validarTributacao(nf);
		}

		// For transaction type 0, lots are checked only when the branch controls lots or the
		// expiry-days parameter is on. Every other type always runs the single-argument lot check.
		if (nf.getMovimentoOperacao().getTpMovOpTransa() == 0) {
			if (nf.isCtrLoteFilial() || isValidaDiasValidadeLote) {
				validaLote(nf, isValidaDiasValidadeLote);
			}
		} else {
			validaLote(nf);
		}

		ajustaVlrOutrasDespesas(nf);
	}
	
	/**
	 * The note's credit record and its order must both be non-null. The order gets the note's
	 * company, branch and the credit record's note code.
	 */
	private void setDadosPedido(NotaFiscal nfe) {		
		PagamentoCreditoNotaFiscal cnf = nfe.getCreditoNotaFiscal();
		NotaFiscalPedido pedido = nfe.getPedido();
	
		pedido.setCdEmp(nfe.getCdEmp());
		pedido.setCdFilial(nfe.getCdFilial());
		pedido.setCdNf(cnf.getCdNf());
	}
}
