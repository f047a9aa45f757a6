package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.utils.Util4Parse;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class NotaFiscalDao extends ObjetoDAO {
	
	/**
	 * Fills the adjustment defaults and then saves through addNotaFiscal. The Util4Parse steps run
	 * on both sides of the defaults, so keep that order when moving a step.
	 */
	public boolean addNotaFiscalAjuste(NotaFiscal nf) throws RetornoException{
		Util4Parse up = new Util4Parse(conexao);
		
		up.setNaturezaOperacao(nf);
		
		up.ajusteIcms(nf);
		
		up.setCdEmitenteDestinatarioByCnpjCpf(nf);
		
		up.setSerie(nf);
		
		nf.setCdEmp(1);
		nf.setDtCad(super.getDateDB());
		// A caller-supplied entry date is kept; only a missing one takes the database date.
		if (nf.getDtEntradaEst() == null){
			nf.setDtEntradaEst(super.getDateDB());
		}
		nf.setFlagNfProdTotalBruto(1);
		nf.setDtContabilizar(super.getDateDB());
		nf.setAplicativo("LoadXmlSAP");
		nf.setVersaoAplicativo(UtilVersion.getVersao());
		nf.setIpServidor(UtilVersion.getIPServidor());
		nf.setCdUsu(1);
		nf.setTpNf(998);
		
		up.setCdProdutos(nf);
		
		up.setDadosSaida(nf);
		
		return this.addNotaFiscal(nf);
	}

	public NotaFiscal cancelaNotaFiscal(String nrAutorizador) throws RetornoException {

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		NotaFiscal nf = new NotaFiscal();
		PagamentoCreditoNotaFiscal cnf = new PagamentoCreditoNotaFiscal();
		nf.setCreditoNotaFiscal(cnf);
		
		try {

			Connection connection = this.conexao.getConexaoPrincipal();
			StringBuffer sql;
			
			sql = new StringBuffer();
			sql.append("DECLARE @CD_FILIAL INT; ");
			sql.append("DECLARE @IS_SAIDA INT; ");
			sql.append("DECLARE @CD_NF INT; ");
			sql.append("DECLARE @NR_AUT VARCHAR(50); ");
			// The key is bound once and copied into @NR_AUT, so both lookups and the error text
			// use the same value.
			sql.append("SET @NR_AUT = ?; ");
			sql.append("SET @IS_SAIDA = 0; ");
			// A SELECT that assigns variables leaves them unchanged when no row matches. @IS_SAIDA
			// therefore stays 0, and the entry table is searched next.
			sql.append("SELECT @IS_SAIDA = 1, @CD_FILIAL = CD_FILIAL ,@CD_NF = CD_NF FROM EST_NF_SAI_NFE WHERE CD_EMP = 1 AND NR_AUTORIZADOR = @NR_AUT ");
			sql.append("IF @IS_SAIDA = 0 ");
			sql.append("SELECT @CD_FILIAL = CD_FILIAL ,@CD_NF = CD_NF FROM EST_NF_ENT_NFE WHERE CD_EMP = 1 AND NR_AUTORIZADOR = @NR_AUT ");
			
			// If the key is found in neither table, @CD_FILIAL is still NULL. Severity 18 makes
			// the RAISERROR an error sent to the client, not just a message.
			sql.append("IF @CD_FILIAL IS NULL OR @CD_FILIAL = 0");
			sql.append("   RAISERROR(N'Não foi encontrado nota fiscal com a chave ''%s''',18,1, @NR_AUT) ");
			
			// STS_NF is set to 1 only on the header table that matches the table where the key was
			// found.
			sql.append("IF @IS_SAIDA = 0 ");
			sql.append("UPDATE EST_NF_ENT SET STS_NF = 1 WHERE CD_EMP = 1 AND CD_FILIAL = @CD_FILIAL AND CD_NF = @CD_NF; ");
			sql.append("ELSE ");
			sql.append("UPDATE EST_NF_SAI SET STS_NF = 1 WHERE CD_EMP = 1 AND CD_FILIAL = @CD_FILIAL AND CD_NF = @CD_NF; ");
			// This final SELECT is the result set read below. It returns the branch and note
			// number that were located.
			sql.append("SELECT @CD_FILIAL CD_FILIAL, @CD_NF CD_NF");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setString(1, nrAutorizador);
						
			resultSet = pstmt.executeQuery();
			
			if (resultSet.next()){
				nf.setCdEmp(1);
				nf.setCdFilial(resultSet.getInt("CD_FILIAL"));
				// The note number is stored on the credit object, not on nf. Callers must read it
				// through getCreditoNotaFiscal.
				cnf.setCdNf(resultSet.getInt("CD_NF"));
				nf.setTpNf(1);
				return nf;
			}
			else{
				return null;
			}
			
		} catch (SQLException ex) {
			// Only the driver message is carried into RetornoException.
			throw new RetornoException(ex.getMessage());
		} finally {
			// Runs on every return path. The connection belongs to conexao and is not closed here.
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Unit cost = (products + freight + other expenses + FECOP ST + FECOP ST retained + IPI + ICMS
	 * ST + retained ICMS - discount) / quantity. Example: 100 + 10 + 0 + 0 + 0 + 5 + 0 + 0 - 3 =
	 * 112; with quantity 4 the cost is 28.0000.
	 */
	private void calculaCustoSimples(NotaFiscal nf){
		
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		boolean icmsSubstPagoAnterior = nf.getEmitente().isIcmsSubstPagoAnterior();
		
		for (NotaFiscalItem item : itens) {
			
			BigDecimal vlrTotalItem = BigDecimal.ZERO;
			BigDecimal abatimentos = BigDecimal.ZERO;
			Imposto imposto = item.getImpostoItem();
			
			vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());
			
			vlrTotalItem = vlrTotalItem.add(item.getVlrFecopSt()).add(item.getVlrFecopStRet());
			
			abatimentos = abatimentos.add(item.getVlrDesc());
			
			// Tax values come from the item when it has no Imposto, and from the Imposto
			// otherwise.
			if (imposto == null){
				// Retained ICMS is left out when the issuer has already paid the ST earlier.
				vlrTotalItem = vlrTotalItem.add(item.getVlrIpi()).add(item.getVlrIcmsSubs()).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : item.getVlrIcmsRet());
			}
			else{
				vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi()).add(imposto.getVlrIcmsSubs()).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());
			}
			// Rounds to 4 places with HALF_EVEN. A zero quantity throws ArithmeticException.
			item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));
		}

	}
	
	/**
	 * Calcula o custo do item para nota de saida com regime tributário LUCRO PRESUMIDO. 
	 */
	private void calculaCustoLucroPresumido(NotaFiscal nf, boolean deduzRessacimento){
		
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		MovimentoOperacao mo = nf.getMovimentoOperacao();
		Pessoa destinatario = nf.getDestinatario();
		boolean icmsSubstPagoAnterior = nf.getEmitente().isIcmsSubstPagoAnterior();
		
		// Only this branch adds FECOP and may deduct the refund. The other branch instead adds
		// either own ICMS or ST.
		if (mo.getTpMovOpTransa() == 0){
			if ("|10|23|26".contains("|" + String.valueOf(mo.getTpMov()))){
				for (NotaFiscalItem item : itens) {

					BigDecimal vlrTotalItem = BigDecimal.ZERO;
					BigDecimal abatimentos = BigDecimal.ZERO;
					
					/*
					 * Deduz o ressarcimento quando solicitado, a tributação do item controla ICMS ST retido,
					 * 	o item permite ressarcimento e há base de ICMS retido
					 */
					if (deduzRessacimento && 
						 item.getTributacao() != null && 
						 item.getTributacao().isFlagCtrlIcmsStRet() && 
						 item.isFlagPermiteRessarcimentoIcms() &&
						 item.getVlrBaseIcmsRet().compareTo(BigDecimal.ZERO) > 0){
							
						// Refund = retained ICMS base * recipient rate / 100, at 4 places.
						// Example: base 200 at rate 18 gives 36.0000. It is both stored on the
						// item and deducted from the cost.
						BigDecimal vlrIcmsStDeduzir = item.getVlrBaseIcmsRet().multiply(destinatario.getAliqIcms()).divide(new BigDecimal("100"), 4, RoundingMode.HALF_EVEN);
						item.setVlrRessarcimentoIcms(vlrIcmsStDeduzir);
						abatimentos = abatimentos.add(vlrIcmsStDeduzir);
					}

					Imposto imposto = item.getImpostoItem();
					
					vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());
					
					vlrTotalItem = vlrTotalItem.add(item.getVlrFecopSt()).add(item.getVlrFecopStRet());
					
					abatimentos = abatimentos.add(item.getVlrDesc());
					
					if (imposto == null){
						vlrTotalItem = vlrTotalItem.add(item.getVlrIpi()).add(item.getVlrIcmsSubs()).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : item.getVlrIcmsRet());
						
						if (destinatario.getFlagTipoGeracaoCustoIcmsCredito() == 0){
							// Own ICMS is credited only when the recipient flag is 0 and there is
							// no ST base.
							abatimentos = abatimentos.add(item.getVlrBaseSubs().compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : item.getVlrIcmsIt()); 
						}
					}
					else{
						vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi()).add(imposto.getVlrIcmsSubs()).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());
						// With an Imposto, own ICMS is deducted whatever the recipient flag is, as
						// long as there is no ST base.
						abatimentos = abatimentos.add(imposto.getVlrBaseIcmsSubs().compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : imposto.getVlrIcms());
					}
					item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));
				}
			}
			else{
				for (NotaFiscalItem item : itens) {
			
					BigDecimal vlrTotalItem = BigDecimal.ZERO;
					BigDecimal abatimentos = BigDecimal.ZERO;
					
					/*
					 * Deduz o ressarcimento quando solicitado, a tributação do item controla ICMS ST retido,
					 * 	o item permite ressarcimento e há base de ICMS retido
					 */
					if (deduzRessacimento && 
						 item.getTributacao() != null && 
						 item.getTributacao().isFlagCtrlIcmsStRet() && 
						 item.isFlagPermiteRessarcimentoIcms() &&
						 item.getVlrBaseIcmsRet().compareTo(BigDecimal.ZERO) > 0){
							
						BigDecimal vlrIcmsStDeduzir = item.getVlrBaseIcmsRet().multiply(destinatario.getAliqIcms()).divide(new BigDecimal("100"), 4, RoundingMode.HALF_EVEN);
						item.setVlrRessarcimentoIcms(vlrIcmsStDeduzir);
						abatimentos = abatimentos.add(vlrIcmsStDeduzir);
					}

					Imposto imposto = item.getImpostoItem();
					
					vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());
					
					// In this branch ICMS ST is always read from the item, so the Imposto branch
					// below adds only IPI and retained ICMS.
					vlrTotalItem = vlrTotalItem.add(item.getVlrFecopSt()).add(item.getVlrFecopStRet()).add(item.getVlrIcmsSubs());
					
					abatimentos = abatimentos.add(item.getVlrDesc());
					
					if (imposto == null){
						vlrTotalItem = vlrTotalItem.add(item.getVlrIpi()).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : item.getVlrIcmsRet());
						
						if (destinatario.getFlagTipoGeracaoCustoIcmsCredito() == 0){
							abatimentos = abatimentos.add(item.getVlrBaseSubs().compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : item.getVlrIcmsIt()); 
						}
					}
					else{
						vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi()).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());
						abatimentos = abatimentos.add(imposto.getVlrBaseIcmsSubs().compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : imposto.getVlrIcms());
					}
					item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));
				}
			}
		}
		else{
			for (NotaFiscalItem item : itens) {
				
				BigDecimal vlrTotalItem = BigDecimal.ZERO;
				BigDecimal abatimentos = BigDecimal.ZERO;
				Imposto imposto = item.getImpostoItem();
				
				vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());
				
				abatimentos = abatimentos.add(item.getVlrDesc());
				
				if (imposto == null){
					// Adds own ICMS when ST is zero or negative and adds ST otherwise, never both.
					BigDecimal vlrImpostoAcres = item.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0 ? item.getVlrIcmsIt() : item.getVlrIcmsSubs();
					
					vlrTotalItem = vlrTotalItem.add(item.getVlrIpi()).add(vlrImpostoAcres).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : item.getVlrIcmsRet());
				}
				else{
					BigDecimal vlrImpostoAcres = imposto.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0 ? imposto.getVlrIcms() : imposto.getVlrIcmsSubs();

					vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi()).add(vlrImpostoAcres).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());
				}
				item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));
			}
		}
	}

	/**
	 * Calcula o custo do item para nota de saida com regime tributário LUCRO REAL.
	 */
	private void calculaCustoLucroReal(NotaFiscal nf, boolean deduzRessacimento) throws RetornoException{
		
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		MovimentoOperacao mo = nf.getMovimentoOperacao();
		Pessoa destinatario = nf.getDestinatario();
		CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
		// Parameters are read once per call, before any item is costed.
		boolean isNaoConsImpRecCustoSaida = cpa.existeParamEquals(1, "NAO_CONSIDERA_IMPOSTO_RECUP_CUSTO_SAIDA","0");
		boolean isFlagGeraRessarcimento = cpa.existeParamFilialEquals(1, nf.getCdFilial(),"FLAG_GERA_RESSARCIMENTO_ICMS_ST_RET","0");
		boolean isFlagDeduzIcmsTransfFilial = cpa.existeParamFilialEquals(1, nf.getCdFilial(),"FLAG_DEDUZ_ICMS_TRANSF_FILIAL_ENTRADA","0");
		// Retained ICMS is also ignored when the note marks it as already calculated.
		boolean icmsSubstPagoAnterior = nf.getEmitente().isIcmsSubstPagoAnterior() || nf.isFlagIcmsRetidoCalculado();
		
		if (mo.getTpMovOpTransa() == 0){
			for (NotaFiscalItem item : itens) {

				BigDecimal vlrTotalItem = BigDecimal.ZERO;
				BigDecimal abatimentos = BigDecimal.ZERO;						
				
				/*
				 * Deduz o ressarcimento quando solicitado, a tributação do item controla ICMS ST retido,
				 * 	o item permite ressarcimento e há base de ICMS retido
				 */
				if (deduzRessacimento && 
					 item.getTributacao() != null && 
					 item.getTributacao().isFlagCtrlIcmsStRet() && 
					 item.isFlagPermiteRessarcimentoIcms() && 
					 item.getVlrBaseIcmsRet().compareTo(BigDecimal.ZERO) > 0){
						
					BigDecimal vlrIcmsStDeduzir = item.getVlrBaseIcmsRet().multiply(destinatario.getAliqIcms()).divide(new BigDecimal("100"), 4, RoundingMode.HALF_EVEN);
					item.setVlrRessarcimentoIcms(vlrIcmsStDeduzir);
					abatimentos = abatimentos.add(vlrIcmsStDeduzir);
				}

				Imposto imposto = item.getImpostoItem();
				
				vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());
				
				vlrTotalItem = vlrTotalItem.add(item.getVlrFecopSt()).add(item.getVlrFecopStRet());
				
				// In this branch PIS and COFINS are always deducted from the cost.
				abatimentos = abatimentos.add(item.getVlrDesc()).add(item.getVlrPis()).add(item.getVlrCofins());
				
				if (imposto == null){
					
					vlrTotalItem = vlrTotalItem.add(item.getVlrIpi());
					
					if ("|11|15|31".contains("|" + mo.getTpMov())){  // para Devolução, Retorno, Remessa de Conserto
						abatimentos = abatimentos.add(item.getVlrIcmsIt());
					}
					else{
						if ("|10".contains("|" + mo.getTpMov()) && isFlagDeduzIcmsTransfFilial)
							abatimentos = abatimentos.add(item.getVlrIcmsIt());
							
						vlrTotalItem = vlrTotalItem.add(item.getVlrIcmsSubs());
						
						//Uso ICMS Retido apenas quando não houver base de ICMS ST
						if (item.getVlrBaseSubs().compareTo(BigDecimal.ZERO) == 0){
							vlrTotalItem = vlrTotalItem.add(icmsSubstPagoAnterior ? BigDecimal.ZERO :item.getVlrIcmsRet());
						}

						// Own ICMS is credited only when the tax rule has no current or prior ST,
						// there is no ST value, the recipient flag is 0 and the operation allows a
						// credit.
						if (item.getTributacao() != null && item.getTributacao().getSubsTrib() + item.getTributacao().getSubsTribAnt() == 0 && 
							item.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0 &&
							destinatario.getFlagTipoGeracaoCustoIcmsCredito() == 0 && !mo.isFlagNaoCreditaImposto() ){
								abatimentos = abatimentos.add(item.getVlrBaseSubs().compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : item.getVlrIcmsIt());
						}
					}
				}
				else{
					
					vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi());
					
					if ("|11|15|31".contains("|" + mo.getTpMov())){  // para Devolução, Retorno, Remessa de Conserto
						abatimentos = abatimentos.add(imposto.getVlrIcms());	
					}
					else{
						if ("|10".contains("|" + mo.getTpMov()) && isFlagDeduzIcmsTransfFilial)
							abatimentos = abatimentos.add(imposto.getVlrIcms());
						
						//O valor do ICMS próprio só será abatido quando não houver BC da substituição tributária
						vlrTotalItem = vlrTotalItem.add(imposto.getVlrIcmsSubs());
						
						//Uso ICMS Retido apenas quando não preenchido ICMS ST
						if (imposto.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) == 0) {
							vlrTotalItem = vlrTotalItem.add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());
						}
						
						if (item.getTributacao() != null && item.getTributacao().getSubsTrib() + item.getTributacao().getSubsTribAnt() == 0 && 
							imposto.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0 &&
							destinatario.getFlagTipoGeracaoCustoIcmsCredito() == 0 && !mo.isFlagNaoCreditaImposto() ) {
								abatimentos = abatimentos.add(imposto.getVlrBaseIcmsSubs().compareTo(BigDecimal.ZERO) > 0 ? BigDecimal.ZERO : imposto.getVlrIcms());
						}
					}
				}
				
				item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));
			}
		}
		else{
			for (NotaFiscalItem item : itens) {
				
				BigDecimal vlrTotalItem = BigDecimal.ZERO;
				BigDecimal abatimentos = BigDecimal.ZERO;
				BigDecimal vlrImpostoAcres = BigDecimal.ZERO;
				Imposto imposto = item.getImpostoItem();
				
				vlrTotalItem = vlrTotalItem.add(item.getVlrTotalProd()).add(item.getVlrFreteIt()).add(item.getVlrOutrasDespesas());
				
				abatimentos = abatimentos.add(item.getVlrDesc());
				
				if (imposto == null){
										
					// Applies only when both the refund parameter is set and destOrig is not 2.
					// Otherwise own ICMS is deducted.
					if (isFlagGeraRessarcimento && mo.getDestOrig() != 2){  //se for exportação/Zona Franca Manaus não deve ter esse tipo de comportamento
						vlrImpostoAcres = vlrImpostoAcres.add(item.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0 ? item.getVlrIcmsIt() : item.getVlrIcmsSubs()); 
						
						//Não considerar imposto de recuperação de PIS/COFINS
						if (isNaoConsImpRecCustoSaida) {
							// Subtracting PIS and COFINS from the deductions raises the cost just
							// as adding them below does. Example: PIS 2 and COFINS 3 add 5 to the
							// numerator on either path.
							abatimentos = abatimentos.subtract(item.getVlrPis().add(item.getVlrCofins()));
						}
						else{
							vlrImpostoAcres = vlrImpostoAcres.add(item.getVlrPis().add(item.getVlrCofins()));
						}
					}
					else{
						abatimentos = abatimentos.add(item.getVlrIcmsIt());
					}
					// The taxes picked above are added here together with IPI. Retained ICMS is
					// added unless already paid or calculated.
					vlrTotalItem = vlrTotalItem.add(item.getVlrIpi()).add(vlrImpostoAcres).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : item.getVlrIcmsRet()); 
				}
				else{
					if (isFlagGeraRessarcimento && mo.getDestOrig() != 2){  //se for exportação/Zona Franca Manaus não deve ter esse tipo de comportamento
						vlrImpostoAcres = vlrImpostoAcres.add(imposto.getVlrIcmsSubs().compareTo(BigDecimal.ZERO) <= 0 ? imposto.getVlrIcms() : imposto.getVlrIcmsSubs());
						
						//Não considerar imposto de recuperação de PIS/COFINS
						if (isNaoConsImpRecCustoSaida) {
							abatimentos = abatimentos.subtract(item.getVlrPis().add(item.getVlrCofins()));
						}
						else{
							vlrImpostoAcres = vlrImpostoAcres.add(item.getVlrPis().add(item.getVlrCofins()));
						}
					}
					else{
						abatimentos = abatimentos.add(imposto.getVlrIcms());
					}
					vlrTotalItem = vlrTotalItem.add(imposto.getVlrIpi()).add(vlrImpostoAcres).add(icmsSubstPagoAnterior ? BigDecimal.ZERO : imposto.getVlrIcmsRetido());
				}
				
				item.setVlrPrcCusto(vlrTotalItem.subtract(abatimentos).divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN));
			}
		}
	}
}
