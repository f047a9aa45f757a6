package br.zenrotec.nfe.persistencia.notasfiscais;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.enums.ETipoPrecoBaseIcmsSubstituicao;
import br.zenrotec.nfe.core.intefaces.IConexao;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.Item;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;
import br.zenrotec.nfe.persistencia.utils.UtilDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.Icms;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItem;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalItemTotal;
import br.zenrotec.nfe.entidades.notasfiscais.NotaFiscalPedido;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoCreditoNotaFiscal;
import br.zenrotec.nfe.entidades.notasfiscais.Transportadora;
import br.zenrotec.util.CNP;
import br.zenrotec.util.Utils;
import java.math.BigDecimal;
import br.zenrotec.nfe.core.enums.ETipoHistorico;
import br.zenrotec.nfe.core.intefaces.IProcessaGravaErroExtra;
import br.zenrotec.nfe.entidades.notasfiscais.DanfeProvisorioEtapa;
import br.zenrotec.nfe.entidades.notasfiscais.DebitoCredito;
import br.zenrotec.nfe.entidades.notasfiscais.DevolucaoNfeChaveReferencia;
import br.zenrotec.nfe.entidades.notasfiscais.DocumentoPagementoRecebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Observacoes;
import br.zenrotec.nfe.entidades.notasfiscais.Pagamento;
import br.zenrotec.nfe.entidades.notasfiscais.Pedido;
import br.zenrotec.nfe.entidades.notasfiscais.ValoresItem;
import java.util.ArrayList;
import java.util.List;
import br.zenrotec.gestao.nfe.write.TratamentoNotaFiscal;
import br.zenrotec.nfe.core.enums.ECdNfToVinculo;
import br.zenrotec.nfe.core.enums.EMoeda;
import br.zenrotec.nfe.entidades.notasfiscais.PagamentoTelevendas;
import br.zenrotec.nfe.entidades.notasfiscais.Recebimento;
import br.zenrotec.nfe.entidades.notasfiscais.Tributacao;
import com.zenrotec.nf.server.icms.GerarImposto;
import java.util.Iterator;
import br.zenrotec.nfe.core.enums.ETipoTributacao;
import br.zenrotec.nfe.entidades.Lote;
import br.zenrotec.nfe.entidades.TipoTributacaoConsulta;
import br.zenrotec.nfe.entidades.notasfiscais.ConversaoEmbalagemItem;
import br.zenrotec.nfe.persistencia.utils.UtilVersion;
import java.math.RoundingMode;
import java.util.HashSet;
import br.zenrotec.nfe.entidades.ProdutoComplFilial;
import java.util.Arrays;
import br.zenrotec.nfe.entidades.notasfiscais.ItemApresentacao;
import br.zenrotec.nfe.core.enums.EPagamentoFormaCobranca;
import br.zenrotec.nfe.entidades.Resultado;
import br.zenrotec.nfe.entidades.notasfiscais.CheckOutItem;
import br.zenrotec.nfe.entidades.notasfiscais.PendenciaEntrada;
import br.zenrotec.nfe.entidades.Filial;
import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.core.util.XmlParser;
import java.util.Map;
import br.zenrotec.nfe.core.util.Round;
import br.zenrotec.nfe.entidades.Volume;
import br.zenrotec.nfe.entidades.notasfiscais.NotaCabecalho;
import br.zenrotec.nfe.persistencia.utils.Util4Parse;
import br.zenrotec.nfe.entidades.notasfiscais.NaturezaOperacao;
import java.util.Calendar;
import br.zenrotec.nfe.entidades.notasfiscais.ItemVinculoNota;
import br.zenrotec.nfe.entidades.notasfiscais.NotaNfeInfo;
import java.sql.Statement;
import java.util.Date;

public class NotaFiscalDao extends ObjetoDAO {

    public NotaFiscalDao(IConexao connection) throws RetornoException {
        super(connection);
    }

    public boolean addNotaFiscal(NotaFiscal nf) throws RetornoException {
        return addNotaFiscal(nf, true);
    }

    public boolean addNotaFiscal(NotaFiscal nf, boolean validarDados) throws RetornoException {
        MovimentoOperacao mo = nf.getMovimentoOperacao();

        UtilDao ud = new UtilDao(conexao);
        long startTimeLocal = System.currentTimeMillis();
        // The people's data is loaded before validation, so the validator sees the filled-in data.
        ud.setDadosPessoas(nf);
        long endTimeLocal = System.currentTimeMillis();

        // Timing is printed only for notes that have a NotaSaida, because the message is keyed by
        // its CdPed.
        if (nf.getNotaSaida() != null) {
            System.out.println(String.format("Tempo gasto para obtenção dos dados das pessoas da nota. Pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000f));
        }

        // Validation is skipped when the complementary flag is 1 or the movement type is 58, and
        // also when the caller passes validarDados false.
        if (mo.getFlagMovOpNfeCpl() != 1 && mo.getTpMov() != 58) {
            startTimeLocal = System.currentTimeMillis();

            if (validarDados) {
                validarDadosNota(nf);
            }

            endTimeLocal = System.currentTimeMillis();

            if (nf.getNotaSaida() != null) {
                System.out.println(String.format("Tempo gasto para validar os dados dados da nota. Pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000f));
            }
        }

        // If any error is registered under the note's error key, nothing is persisted and false is
        // returned. This check runs even when validation was skipped above.
        if (!RegistryErro.isErrorForChave(nf.getHashErro())) {
            // TpMovOpTransa 0 sends the note to the entry path, and any other value sends it to
            // the exit path.
            if (nf.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                // Before an entry is written, each item takes its retained ICMS base and value
                // from its computed tax. Items without an Imposto keep the values they already
                // had.
                if (nf.isFlagIcmsRetidoCalculado()) {
                    Collection<Item> itens = nf.getItens();

                    for (Item item : itens) {
                        Imposto impostoItem = item.getImpostoItem();

                        if (impostoItem != null) {
                            item.setVlrBaseIcmsRet(impostoItem.getVlrBaseIcmsRetido());
                            item.setVlrIcmsRet(impostoItem.getVlrIcmsRetido());
                        }
                    }
                }

                addEntradaNotaFiscal(nf);
            } else {
                addSaidaNotaFiscal(nf);
            }

            return true;
        }

        return false;
    }

    private void setDadosPessoas(INotaTributacao pnf) throws RetornoException {
        MovimentoOperacao movimentoOperacao = pnf.getMovimentoOperacao();
        MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);
        movimentoOperacao = operacaoDao.getMovimentoOperacaoByMovimentacao(movimentoOperacao.getCdMovOp(), true);

        Pessoa pessoaFilial;
        Pessoa pessoa;

        if (movimentoOperacao.getTpMovOpTransa() == 0) {
            pessoaFilial = pnf.getDestinatario();
            pessoa = pnf.getEmitente();
        } else {
            pessoa = pnf.getDestinatario();
            pessoaFilial = pnf.getEmitente();
        }

        switch (movimentoOperacao.getDestOrig()) {
            case 0:
                setDestinatarioRemetenteCliente(pessoa);
                break;
            case 1:
                setDestinatarioRemetenteFornecedor(pessoa);
                break;
            case 2:
                setDestinatarioRemetenteEmitenteFilial(pessoa);
                break;
            default:
                throw new RetornoException("Origem não reconhecida");
        }

        setDestinatarioRemetenteEmitenteFilial(pessoaFilial);
    }

    public void setDestinatarioRemetenteCliente(Pessoa destinatario) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            // The main connection is not closed here. Only the statement and result set are
            // released in the finally block.
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            // The name is cut to 60 characters.
            sql.append("SELECT LEFT(A.RZ_CLI, 60)   DEST_REMETE, ");
            // Only '.', '-' and '/' are stripped from the document number, so "12.345.678/0001-90"
            // becomes "12345678000190". Spaces or other characters stay in place.
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '')    CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_CLI    ENDERECO, ");
            sql.append("       A.BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            sql.append("       0 AS FLAG_VALIDA_NFE, ");
            sql.append("       0 AS FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       0 AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       0 AS IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       0 AS TP_SUBS_TRIB, ");
            // The client table supplies only some of the tax fields. The rest are fixed at 0, so
            // the shared mapper reads them as false, zero or the code-0 enum.
            sql.append("       ISNULL(PRECO_BASE_SUBS,0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(PERC_REDU_BASE_PMC,0) AS PERC_REDU_BASE_PMC, ");
            sql.append("       ISNULL(PERC_RED,0) AS PERC_RED, ");
            sql.append("       ISNULL(RED,0) AS RED, ");
            sql.append("       ISNULL(PERC_IPI_BASE_ICMS,0) AS PERC_IPI_BASE_ICMS, ");
            sql.append("       ISNULL(BASE_ICMS_DESC,0) AS BASE_ICMS_DESC, ");
            sql.append("       ISNULL(FLAG_MICRO_EMPRESA,0) AS FLAG_MICRO_EMPRESA, ");
            sql.append("       0 AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       ISNULL(CONS_FINAL,0) AS CONSUMIDOR_FINAL, ");
            sql.append("       0 AS CONV_PROD_ENT, ");
            sql.append("       0 AS BASE_IPI_DESC, ");
            sql.append("       ISNULL(ZONA_FRANCA_MANAUS,0) AS ZONA_FRANCA_MANAUS, ");
            sql.append("       0 AS SUBS_DESC, ");
            sql.append("       0 AS VLR_TAXA_BOLETA, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS FLAG_GERA_PAGAR_NFE, ");
            sql.append("       0 AS REGIME_TRIBUTARIO, ");
            sql.append("       0 AS TIPO_PESSOA, ");
            sql.append("       0 AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO ");
            sql.append("FROM   RC_CLI A ");
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("WHERE  A.CD_CLI = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            // The Pessoa must already carry the code used as CD_CLI, CD_FORN or CD_FILIAL in the
            // matching lookup.
            pstmt.setInt(1, destinatario.getCodigo());

            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, destinatario);
        } catch (SQLException ex) {
            // The message says "not found", but this is raised only by SQL errors, since a missing
            // row does not throw.
            throw new RetornoException("Destinatário/Remetente cliente não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * This is shared by all three lookups and reads by column name, so every query must expose the
     * same aliases. A missing alias raises SQLException, which callers report as "not found".
     */
    private void setObjectDestinatarioRemetente(ResultSet rs, Pessoa destinatario) throws SQLException {
        // Only the first row is used. When the code matches no row, the Pessoa is left unchanged
        // and no exception is raised, so an unknown code passes silently.
        if (rs.next()) {
            destinatario.setRazaoSocial(rs.getString("DEST_REMETE"));
            destinatario.setCnpj(rs.getString("CNPJ"));
            destinatario.setInscEstadual(rs.getString("INSC_EST"));
            destinatario.setEndereco(rs.getString("ENDERECO"));
            destinatario.setBairro(rs.getString("BAIRRO"));
            destinatario.setCep(rs.getString("CEP"));
            destinatario.setCidade(rs.getString("DS_CID"));
            destinatario.setUf(rs.getString("UF"));
            destinatario.setValidaNfe(rs.getInt("FLAG_VALIDA_NFE") == 1);
            destinatario.setIcmsSubstPagoAnterior(rs.getInt("FLAG_ICMS_SUBST_PAGO_ANTERIOR") == 1);
            destinatario.setFlagEntradaNFSemVincPedido(rs.getInt("FLAG_ENTRAR_NF_SEM_VINC_PEDIDO") == 1);
            destinatario.setIgnoraImpostoNfEnt(rs.getInt("IGNORA_IMPOSTO_NF_ENT") == 1);
            destinatario.setTpSubsTrib(rs.getInt("TP_SUBS_TRIB"));
            // getInt reads SQL NULL as 0, so unwrapped flags such as the supplier's
            // FLAG_VALIDA_NFE end up false. getBigDecimal returns null instead, which is why the
            // decimal columns are wrapped in ISNULL.
            destinatario.setPrecoBaseSubs(rs.getInt("PRECO_BASE_SUBS"));
            destinatario.setPercReduBasePmc(rs.getBigDecimal("PERC_REDU_BASE_PMC"));
            destinatario.setPercRed(rs.getBigDecimal("PERC_RED"));
            destinatario.setRed(rs.getBigDecimal("RED"));
            destinatario.setPercIpiBaseIcms(rs.getBigDecimal("PERC_IPI_BASE_ICMS"));
            destinatario.setBaseIcmsDesc(rs.getBigDecimal("BASE_ICMS_DESC"));
            destinatario.setMicroEmpresa(rs.getInt("FLAG_MICRO_EMPRESA") == 1);
            destinatario.setIgnorarIpiBaseSubst(rs.getInt("IGNORAR_IPI_BASE_SUBST") == 1);
            destinatario.setConsumidorFinal(rs.getInt("CONSUMIDOR_FINAL") == 1);
            destinatario.setBaseIpiDesc(rs.getBigDecimal("BASE_IPI_DESC"));
            destinatario.setSuframa(rs.getInt("ZONA_FRANCA_MANAUS") == 1);
            destinatario.setSubstNaoAbateDesconto(rs.getInt("SUBS_DESC") == 1);
            destinatario.setVlrTaxaBoleta(rs.getBigDecimal("VLR_TAXA_BOLETA"));
            destinatario.setFlagGeraPagarNfe(rs.getInt("FLAG_GERA_PAGAR_NFE") == 1);
            // The queries fix the codes per source: 0 for client, 1 for supplier and 2 for branch.
            destinatario.setTipoPessoa(ETipoPessoa.fromCode(rs.getInt("TIPO_PESSOA")));
            destinatario.setRegimeTributario(ERegimeTributarioFilial.fromCode(rs.getInt("REGIME_TRIBUTARIO")));
            // The first column with a given name wins in JDBC, so this reads the
            // ISNULL(PRECO_BASE_SUBS,0) value from each query, not the later constant or repeat.
            // Removing that first alias changes both the integer price base and the enum below.
            destinatario.setTipoPrecoBaseIcmsSubs(ETipoPrecoBaseIcmsSubstituicao.fromCode(rs.getInt("PRECO_BASE_SUBS")));
            destinatario.setFlagTipoGeracaoCustoIcmsCredito(rs.getInt("FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO"));

        }
    }

    public void setDestinatarioRemetenteFornecedor(Pessoa destinatario) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            sql.append("SELECT LEFT(A.RZ_FORN, 60)     DEST_REMETE, ");
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '')     CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_FORN    ENDERECO, ");
            sql.append("       A.BAIRRO_FORN BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            // These supplier columns are selected without ISNULL. They rely on getInt turning NULL
            // into 0.
            sql.append("       A.FLAG_VALIDA_NFE, ");
            sql.append("       A.FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       ISNULL(FLAG_ENTRAR_NF_SEM_VINC_PEDIDO,0) AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       0 as IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       TP_SUBS_TRIB, ");
            sql.append("       ISNULL(PRECO_BASE_SUBS,0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(PERC_REDU_BASE_PMC,0) AS PERC_REDU_BASE_PMC, ");
            sql.append("       ISNULL(PERC_RED,0) AS PERC_RED, ");
            sql.append("       ISNULL(RED,0) AS RED, ");
            sql.append("       ISNULL(PERC_IPI_BASE_ICMS,0) AS PERC_IPI_BASE_ICMS, ");
            sql.append("       ISNULL(BASE_ICMS_DESC,0) AS BASE_ICMS_DESC, ");
            sql.append("       ISNULL(FLAG_FORN_MICRO_EMPRESA,0) AS FLAG_MICRO_EMPRESA, ");
            sql.append("       ISNULL(IGNORAR_IPI_BASE_SUBST,0) AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       0 AS CONSUMIDOR_FINAL, ");
            sql.append("       0 AS CONV_PROD_ENT, ");
            sql.append("       ISNULL(BASE_IPI_DESC,0) AS BASE_IPI_DESC, ");
            sql.append("       0 AS ZONA_FRANCA_MANAUS, ");
            sql.append("       ISNULL(SUBS_DESC, 0) AS SUBS_DESC, ");
            sql.append("       ISNULL(VLR_TAXA_BOLETA, 0) AS VLR_TAXA_BOLETA, ");
            sql.append("       ISNULL(PRECO_BASE_SUBS, 0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(FLAG_GERA_PAGAR_NFE, 0) AS FLAG_GERA_PAGAR_NFE, ");
            sql.append("       0 AS REGIME_TRIBUTARIO, ");
            // This hard-coded code is what makes the loaded Pessoa a supplier in ETipoPessoa.
            sql.append("       1 AS TIPO_PESSOA, ");
            sql.append("       0 AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO ");
            sql.append("FROM   PG_FORN A ");
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("WHERE  A.CD_FORN = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, destinatario.getCodigo());

            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, destinatario);
        } catch (SQLException ex) {
            throw new RetornoException("Destinatário/Remetente fornecedor não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void setDestinatarioRemetenteEmitenteFilial(Pessoa destinatario) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();

            // The branch uses its trade name (NM_FANT), not a legal name, and cuts it to 60
            // characters.
            sql.append("SELECT LEFT(A.NM_FANT,60)                        DEST_REMETE, ");
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC, '.', ''), '-', ''), '/', '') CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_FILILAL                             ENDERECO, ");
            sql.append("       A.BAIRRO                                  BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            sql.append("       0 AS FLAG_VALIDA_NFE, ");
            sql.append("       0 AS FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       0 AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       0 AS TP_SUBS_TRIB, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS PERC_REDU_BASE_PMC, ");
            sql.append("       0 AS PERC_RED, ");
            sql.append("       0 AS RED, ");
            sql.append("       0 AS PERC_IPI_BASE_ICMS, ");
            sql.append("       0 AS BASE_ICMS_DESC, ");
            sql.append("       0 AS FLAG_MICRO_EMPRESA, ");
            sql.append("       0 AS IGNORAR_IPI_BASE_SUBST, ");
            sql.append("       0 AS CONSUMIDOR_FINAL, ");
            sql.append("       CONV_PROD_ENT, ");
            sql.append("       0 AS BASE_IPI_DESC, ");
            sql.append("       0 AS ZONA_FRANCA_MANAUS, ");
            sql.append("       0 AS SUBS_DESC, ");
            sql.append("       0 AS VLR_TAXA_BOLETA, ");
            sql.append("       0 AS PRECO_BASE_SUBS, ");
            sql.append("       0 AS FLAG_GERA_PAGAR_NFE, ");
            // The regime is read from the branch only. Clients and suppliers always get code 0.
            sql.append("       REGIME_TRIBUTARIO, ");
            sql.append("       2 AS TIPO_PESSOA, ");
            sql.append("       ISNULL(FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, 0) AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO ");
            sql.append("FROM   PRC_FILIAL A ");
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            sql.append("WHERE  A.CD_FILIAL = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, destinatario.getCodigo());

            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, destinatario);
        } catch (SQLException ex) {
            throw new RetornoException("Destinatário/Remetente filial não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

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

	/**
	 * Persists an incoming (entrada) invoice and everything tied to it: numbering control, items,
	 * lots, costs, orders, payables and stock. Each step prints how long it took.
	 */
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

	private void addSaidaNotaFiscal(NotaFiscal nf) throws RetornoException {
		NotaFiscalSaidaDao saidaDao = new NotaFiscalSaidaDao(this.conexao);
		EstoqueDao estoqueDao = new EstoqueDao(this.conexao);
		ContaReceberDao contaReceberDao = new ContaReceberDao(this.conexao);
		CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
		TratamentoNotaFiscal tp = new TratamentoNotaFiscal(this.conexao);
		DarDao darDao = new DarDao(this.conexao);

		// This runs before the header and items are written, so the retained ICMS values it sets
		// on the items are already in place when addItens stores them.
		if (cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "FLAG_CTRL_ICMS_ST_RET", "1")) {
			long startTimeLocal = System.currentTimeMillis();
			this.buscarCreditoIcms(nf);
			long endTimeLocal = System.currentTimeMillis();
			// Elapsed milliseconds divided by 1000, so 1534 ms prints as 1.534 seconds.
			System.out.println(String.format("Tempo gasto para buscar os dados de credito de ICMS da pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		}

		long startTimeLocal = System.currentTimeMillis();
		saidaDao.addContro(nf);
		long endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar o controle de numeração para a pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		saidaDao.add(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar o cabeçalho da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		tp.validaRegraCreditoIcmsSt(nf);

		if (nf.getDevolucaoNfeChaveReferencias() != null) {
			Collection<DevolucaoNfeChaveReferencia> devolucaoNfeChaveReferencias = nf.getDevolucaoNfeChaveReferencias();
			for (DevolucaoNfeChaveReferencia dncr : devolucaoNfeChaveReferencias) {
				// The references get the cdNf held by getCreditoNotaFiscal at this point, after
				// the header insert above.
				dncr.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
				saidaDao.addDevolucaoNfeChaveReferencia(dncr);

			}
		}

		startTimeLocal = System.currentTimeMillis();
		saidaDao.vincularDestino(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para vincular destino - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		saidaDao.addItens(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar os itens da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		saidaDao.verificaNFVendaCalculoMediaF(nf);

		if (nf.isItemForDareDifal()) {
			startTimeLocal = System.currentTimeMillis();
			darDao.addDareSaida(nf);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para adição do DARE - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		}

		startTimeLocal = System.currentTimeMillis();
		saidaDao.addDebitoSubsTrib(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar débito de ST - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		this.addLotesSaida(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adicionar os lotes da nota- pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		this.addReceitaItens(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para adiconar as receitas da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		startTimeLocal = System.currentTimeMillis();
		estoqueDao.subtrairEstoque(nf);
		endTimeLocal = System.currentTimeMillis();
		System.out.println(String.format("Tempo gasto para subtrair estoque - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));

		if (nf.getNfeInfo() != null) {
			startTimeLocal = System.currentTimeMillis();
			saidaDao.addNfeLote(nf);
			saidaDao.addNfe(nf);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para adicionar informações de NFe - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		}

		// A link kind whose value is zero or less counts as no link.
		if (nf.getCdNfToVinculo() != null && nf.getCdNfToVinculo().getValue() > 0) {
			saidaDao.vincNotaSaida(nf);
			// This runs only when getItemVinculoNota is empty, and the block below only when it is
			// not, so addCreditoFornecedor is called at most once per note.
			if (nf.getCdNfToVinculo().equals(ECdNfToVinculo.EST_NF_ENT_NF_SAI) && nf.getItemVinculoNota().isEmpty()) { // Nota Fiscal de Devolução
				saidaDao.vincularDevolucao(nf);
				saidaDao.addCreditoFornecedor(nf);
			}
		}

		if (!nf.getItemVinculoNota().isEmpty()) {
			this.addItensVunculadoEntrada(nf);
			saidaDao.addCreditoFornecedor(nf);
		}

		final int vendaTelevendas = saidaDao.getVendaTelevendas(nf);
		final boolean isFaturamentoExterno = saidaDao.isFaturamentoExterno(vendaTelevendas);
		// Integration notes skip both the order link and the pendency.
		if (!nf.isIntegracao()) {
			if (nf.getPedido() != null && nf.getPedido().getCdPed() > 0) {
				startTimeLocal = System.currentTimeMillis();
				NotaFiscalPedido pedido = nf.getPedido();
				pedido.setCdEmp(nf.getCdEmp());
				pedido.setCdFilial(nf.getCdFilial());
				pedido.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
				saidaDao.vincPedidoNotaSaida(pedido);
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para vincular pré-fatura com a NF de Saída %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
			}

			if (!isFaturamentoExterno) {
				startTimeLocal = System.currentTimeMillis();
				saidaDao.addPendencia(nf);
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para adicionar pendência da nota - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
			}
		}

		// The integration parameter takes precedence over Televendas. External billing never takes
		// the Televendas path and falls through to gerarContasReceber.
		if (cpa.existeParamEquals(nf.getCdEmp(), "UTILIZA_INTEGRACAO_GERAR_PREFATURA", "1")) {
			this.gerarContasReceber(nf, contaReceberDao);
		} else if (!isFaturamentoExterno && (vendaTelevendas > 0 || !nf.getPagamentoTelevendas().isEmpty())) {
			startTimeLocal = System.currentTimeMillis();
			this.doGerarRecebimentoTelevendas(nf, contaReceberDao, saidaDao, vendaTelevendas);
			endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para adicionar recebimento televendas - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		} else {
			this.gerarContasReceber(nf, contaReceberDao);
		}

		if (Utils.saveXml) {
			saidaDao.addXmlNota(nf);
		}

		// This runs last, after every earlier write has been issued on this connection. It throws
		// if the Televendas order is no longer at a valid stage.
		if (vendaTelevendas > 0 && !saidaDao.isNotaPendenteEmissao(vendaTelevendas) && !saidaDao.isFaturamentoExterno(vendaTelevendas)) {
			if (saidaDao.isEtapaValida(vendaTelevendas)) {
				startTimeLocal = System.currentTimeMillis();
				saidaDao.addNFVendaEtapaTelevendas(vendaTelevendas, nf.getCdUsu());
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para adicionar a etapa do televendas - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
			} else {
				throw new RetornoException("Etapa do pedido no Televendas alterada por favor verifique.");
			}
		}
	}

	/**
	 * Verifica se deve lançar o as contas a receber
	 */
	private void gerarContasReceber(NotaFiscal nf, final ContaReceberDao contaReceberDao) throws RetornoException {
		// Receivables are created only for destOrig 0 with geraDp 1. If no faturas are present,
		// they are built from the customer's payment condition, and an empty result is an error.
		if (nf.getMovimentoOperacao().getDestOrig() == 0 && nf.getMovimentoOperacao().getGeraDp() == 1) {
			if (nf.getFaturas() == null || nf.getFaturas().isEmpty()) {
				nf.setFaturas(contaReceberDao.gerarFaturas(nf));
				if (nf.getFaturas() == null || nf.getFaturas().isEmpty()) {
					throw new RetornoException("Condição de pagamento no cadastro de cliente não informado para geração de contas a receber automático.");
				}
			}
			long startTimeLocal = System.currentTimeMillis();
			this.doGravaFatura(nf);
			long endTimeLocal = System.currentTimeMillis();
			System.out.println(String.format("Tempo gasto para gerar contas a receber - pré-fatura %d: [%.3f] segundos", nf.getNotaSaida().getCdPed(), (endTimeLocal - startTimeLocal) / 1000.0f));
		}
	}

	private void doGerarRecebimentoTelevendas(NotaFiscal nf, final ContaReceberDao contaReceberDao, final NotaFiscalSaidaDao saidaDao, final int cdOrc) throws RetornoException {
		boolean isVendaEcommerce = saidaDao.isVendaOrigemEcommerce(cdOrc);
		CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
		boolean teleGeraDupPagConvenio = cpa.existeParamFilialEquals(nf.getCdEmp(), nf.getCdFilial(), "TELE_GERA_DUPLICATA_PAG_CONVENIO", "1");

		if (!nf.getPagamentoTelevendas().isEmpty()) {

			// Each branch below calls setFaturas in turn, so when several payment types are
			// present, the list from the latest call is what doGravaFatura records. Convênio, and
			// crediário without immediate closing, add only pendencies and never set faturas.
			PagamentoTelevendas ptConvenio = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.CONVENIO);
			if (ptConvenio != null) {
				contaReceberDao.addPendenciaConvenio(nf, ptConvenio);
			}

			PagamentoTelevendas ptCrediario = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.CREDIARIO);
			if (ptCrediario != null) {
				String alteraFluxo = cpa.getParamFilial(nf.getCdEmp(), nf.getCdFilial(), "ALTERA_FLUXO_NFE_GERAR_FINANCEIRO");
				if (alteraFluxo != null && alteraFluxo.equals("1")) {
					nf.setFaturas(contaReceberDao.gerarFaturasCrediario(nf, ptCrediario));
				} else {
					if (ptCrediario.getDocumentoCrediario().isFechamentoImediato()) {
						nf.setFaturas(contaReceberDao.gerarFaturasCrediario(nf, ptCrediario));
					} else {
						// Se não for fechamento imediato gera pendencia crediario
						contaReceberDao.addPendenciaCrediario(nf, ptCrediario);
					}
				}
			}

			// Contas a receber Duplicata
			if (contaReceberDao.getPagamentoByMoeda(nf, EMoeda.DUPLICATA) != null) {
				nf.setFaturas(contaReceberDao.gerarFaturasDuplicata(nf, contaReceberDao.getPagamentoByMoeda(nf, EMoeda.DUPLICATA)));
			}

			PagamentoTelevendas ptPbm = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.PBM);
			if (ptPbm != null) {
				nf.setFaturas(contaReceberDao.gerarFaturaPbm(nf, ptPbm));
			}

			PagamentoTelevendas ptCartao = contaReceberDao.getPagamentoByMoeda(nf, EMoeda.CARTAO);
			// Card payments produce faturas only for e-commerce sales.
			if (ptCartao != null && isVendaEcommerce) {
				nf.setFaturas((contaReceberDao.gerarFaturasCartao(nf, ptCartao)));
			}

			// The remaining balance depends on whether the sale came from e-commerce and on
			// TELE_GERA_DUPLICATA_PAG_CONVENIO. Any positive remainder replaces the faturas built
			// above with receivables for that remainder.
			if (nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio).compareTo(BigDecimal.ZERO) > 0) {
				// Gera faturas para o restante se houver
				nf.setFaturas(contaReceberDao.gerarFaturasRecebiveisPDV(nf, nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio), isVendaEcommerce));
				this.doGravaFatura(nf);
			} else if (!nf.getFaturas().isEmpty()) {
				this.doGravaFatura(nf);
			}
		} else {
			// Inclui recebimento vinculado a nota fiscal de saida
			Collection<DocumentoPagementoRecebimento> duplicatasPedidoAnterior = saidaDao.getDuplicatasPedidoAnterior(nf);
			// Duplicatas from a previous order are stamped with the new note's number, value and
			// emission date before both recebimento inserts.
			if (!duplicatasPedidoAnterior.isEmpty()) {
				// Update cd_nf nr_nf vlr_nf e dt_emi_nf
				for (DocumentoPagementoRecebimento dpr : duplicatasPedidoAnterior) {
					dpr.setCdNf(nf.getCreditoNotaFiscal().getCdNf());
					dpr.setNrNf(nf.getCreditoNotaFiscal().getNrNf());
					dpr.setVlrNf(nf.getCreditoNotaFiscal().getVlrNf());
					dpr.setDtEmiNf(nf.getCreditoNotaFiscal().getDtEmiNf());
				}
				contaReceberDao.addRecebimentoDebitoNfSai(duplicatasPedidoAnterior);
				contaReceberDao.addRecebimentoDebitoNf(duplicatasPedidoAnterior);
			} else if (nf.getMovimentoOperacao().getDestOrig() == 0 && nf.getMovimentoOperacao().getGeraDp() == 1) {
				if (nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio).compareTo(BigDecimal.ZERO) > 0) {
					// Gera faturas para o restante se houver
					nf.setFaturas(contaReceberDao.gerarFaturasRecebiveisPDV(nf, nf.getValorSaldoTelevendas(nf, isVendaEcommerce, teleGeraDupPagConvenio), isVendaEcommerce));
					this.doGravaFatura(nf);
				} else if (!nf.getFaturas().isEmpty()) {
					this.doGravaFatura(nf);
				}
			}
		}
	}

	/**
	 * This does nothing when there are no faturas. Otherwise every fatura gets the VENDAS history
	 * code and the bank of the credit document, and all of them are tied to that single document.
	 */
	private void doGravaFatura(NotaFiscal nf) throws RetornoException {
		final ContaReceberDao contaReceberDao = new ContaReceberDao(this.conexao);
		if (nf.getFaturas() != null && !nf.getFaturas().isEmpty()) {
			Collection<DebitoCredito> faturas = nf.getFaturas();
			UtilDao ud = new UtilDao(this.conexao);
			int cdHist = ud.getHitoricoByTipo(ETipoHistorico.VENDAS);
			for (DebitoCredito pc : faturas) {
				pc.setCdHist(cdHist);
				pc.setCdBc(nf.getCreditoNotaFiscal().getCdBc());
			}
			Recebimento r = new Recebimento();
			List<DocumentoPagementoRecebimento> c = new ArrayList<DocumentoPagementoRecebimento>();
			r.setCdEmp(nf.getCdEmp());
			r.setCdFilial(nf.getCdFilial());
			c.add(nf.getCreditoNotaFiscal());
			r.setDocumentos(c);
			r.setFaturas(faturas);
			contaReceberDao.addRecebimento(r);
		}
	}

	private void buscarCreditoIcms(NotaFiscal nf) throws RetornoException {
		NotaFiscalSaidaDao saidaDao = new NotaFiscalSaidaDao(this.conexao);
		UtilDao utilDao = new UtilDao(this.conexao);
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		BigDecimal totalIcms = BigDecimal.ZERO;
		BigDecimal totalBase = BigDecimal.ZERO;

		// The totals cover every item, not only flagged ones, so unflagged items still add their
		// current retained values. Both getters must return non-null, since BigDecimal.add throws
		// on null. For example, items retaining 10.00 and 5.50 give a total of 15.50.
		for (NotaFiscalItem item : itens) {
			item.setCdEmp(nf.getCdEmp());
			item.setCdFilial(nf.getCdFilial());
			if (item.getTributacao() != null && item.getTributacao().isFlagCtrlIcmsStRet()) {
				item.setCreditoIcmsST(saidaDao.getCreditoIcmsSubstTributaria(item));
				// When subsTribAnt is 1, the item totals overwrite the retained ICMS value and
				// base used in the sums below.
				if (item.getTributacao().getSubsTribAnt() == 1) {
					item.setVlrIcmsRet(item.getTotalIcmsRetido());
					item.setVlrBaseIcmsRet(item.getTotalBaseIcmsRetido());
				}
			}
			totalIcms = totalIcms.add(item.getVlrIcmsRet());
			totalBase = totalBase.add(item.getVlrBaseIcmsRet());
		}

		// The retained-ICMS message is added only when the summed value is positive.
		if (totalIcms.compareTo(BigDecimal.ZERO) > 0) {
			utilDao.incluirMensagemIcmsRetido(nf, totalIcms, totalBase);
		}
	}

	/**
	 * Only items that carry lots are passed on, after the system lots for the whole note.
	 */
	public void addLotesEntrada(NotaFiscal nf) throws RetornoException {
		NotaFiscalEntradaDao entradaDao = new NotaFiscalEntradaDao(this.conexao);
		entradaDao.addLotesSistema(nf);
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem item : itens) {
			if (item.getLotes() != null && !item.getLotes().isEmpty()) {
				entradaDao.addLotes(item);
			}
		}
	}

	/**
	 * Unlike entry, every item is passed on here, with or without lots.
	 */
	public void addLotesSaida(NotaFiscal nf) throws RetornoException {
		NotaFiscalSaidaDao saidaDao = new NotaFiscalSaidaDao(this.conexao);
		saidaDao.addLotesSistema(nf);
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem notaTribItem : itens) {
			saidaDao.addLotes(notaTribItem);
		}
	}

	
	

	/**
	 * Loads the provisional DANFE for dpe's CD_CTR and returns the note after packaging
	 * conversion, optional taxation override, operation validation and the ICMS checks. It returns
	 * null when nothing is found.
	 */
	public NotaFiscal getNotaFiscal(DanfeProvisorioEtapa dpe) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = conexao.getConexaoPrincipal();
			UtilDao ud = new UtilDao(conexao);
			CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);
			TratamentoNotaFiscal tp = new TratamentoNotaFiscal(conexao);

			// Each row of the view carries the note header columns (C_ aliases) next to one item's
			// columns (I_ aliases). Fixed values such as 2, 0 and NULL keep their aliases present
			// in the result set even though the view has no column for them.
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT  DANFE.[CD_CTR]                        AS C_CD_CTR ");
			sql.append("       ,DANFE.[CD_EMP]                        AS C_CD_EMP ");
			sql.append("       ,DANFE.[CD_FILIAL]                     AS C_CD_FILIAL ");
			// CD_FILIAL is selected twice, once as the branch and once as the recipient.
			sql.append("       ,DANFE.[CD_FILIAL]                     AS C_CD_DESTINATARIO ");
			sql.append("       ,DANFE.[CD_FORN]                       AS C_CD_EMITENTE ");
			sql.append("       ,DANFE.[NR_NF]                         AS C_NR_NF ");
			sql.append("       ,DANFE.[VLR_NF]                        AS C_VLR_NF ");
			sql.append("       ,DANFE.[DT_EMIS_NF]                    AS C_DT_EMIS_NF ");
			sql.append("       ,DANFE.[DT_CAD]                        AS C_DT_CAD ");
			sql.append("       ,DANFE.[CD_PED_FORN]                   AS C_CD_PED_FORN ");
			sql.append("       ,DANFE.[CD_PED_COMPRA]                 AS C_CD_PED_COMPRA ");
			sql.append("       ,DANFE.[VLR_BASE_ICMS_CAB]             AS C_VLR_BASE_ICMS ");
			sql.append("       ,DANFE.[VLR_ICMS_CAB]                  AS C_VLR_ICMS ");
			sql.append("       ,DANFE.[VLR_BASE_SUBS_CAB]             AS C_VLR_BASE_ICMS_SUBS ");
			sql.append("       ,DANFE.[VLR_ICMS_SUBS_CAB]             AS C_VLR_ICMS_SUBS ");
			sql.append("       ,DANFE.[VLR_IPI_CAB]                   AS C_VLR_IPI ");
			sql.append("       ,DANFE.[VLR_DESCONTO_CAB]              AS C_VLR_DESC ");
			sql.append("       ,DANFE.[VLR_OUTRAS_DESP_CAB]           AS C_VLR_OUTROS ");
			sql.append("       ,DANFE.[VLR_PROD_TOT]                  AS C_VLR_TOT_PROD ");
			sql.append("       ,DANFE.[VLR_FRETE_CAB]                 AS C_VLR_FRETE ");
			sql.append("       ,DANFE.[VLR_PIS_CAB]                   AS C_VLR_PIS ");
			sql.append("       ,DANFE.[VLR_COFINS_CAB]                AS C_VLR_COFINS ");
			sql.append("       ,2                                     AS C_TP_TRANSF_VENDA_GRUPO ");
			sql.append("       ,0                                     AS C_CD_NT_MOV_ENTRADA ");
			sql.append("       ,DANFE.[CD_MOV_OP]                     AS C_CD_MOV_OP ");
			sql.append("       ,DANFE.[SERIE]                         AS C_SERIE ");
			sql.append("       ,DANFE.[VLR_PROD_TOTAL_DANFE]          AS C_VLR_PROD_TOTAL_DANFE ");
			sql.append("       ,DANFE.FLAG_LIBERA_ENTRADA_SEM_PEDIDO  AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ");
			sql.append("       ,DANFE.CRT                             AS C_CRT ");
			sql.append("       ,NULL                                  AS C_DT_ENT ");
			sql.append("       ,DANFE.VLR_FECOP_ST_CAB                AS C_VLR_FECOP_ST ");
			sql.append("       ,DANFE.VLR_FECOP_ST_RET_CAB            AS C_VLR_FECOP_ST_RET ");
			sql.append("       ,DANFE.VLR_FECOP_CAB                   AS C_VLR_FECOP ");
			sql.append("       ,DANFE.[CD_PROD]                       AS I_CD_PROD ");
			sql.append("       ,DANFE.[DS_PROD]                       AS I_DS_PROD ");
			sql.append("       ,DANFE.[NR_LOTE]                       AS I_NR_LOTE ");
			sql.append("       ,DANFE.[DT_VALID]                      AS I_DT_VALID ");
			sql.append("       ,DANFE.[DT_FABRIC]                     AS I_DT_FABRIC ");
			sql.append("       ,DANFE.[NR_NCM]                        AS I_NCM ");
			sql.append("       ,DANFE.[QTDE_PROD]                     AS I_QTDE_PROD ");
			sql.append("       ,DANFE.[UNID]                          AS I_UNID ");
			sql.append("       ,DANFE.[VLR_PROD_UNIT]                 AS I_VLR_PROD_UNIT ");
			sql.append("       ,DANFE.[QTDE_DEVOLUCAO]                AS I_QTDE_DEVOLUCAO ");
			sql.append("       ,DANFE.[APRES_QT_CP]                   AS I_APRES_EMB_CP ");
			sql.append("       ,DANFE.[PERC_PROD_ICMS]                AS I_PERC_PROD_ICMS ");
			sql.append("       ,DANFE.[VLR_PROD_TOTAL]                AS I_VLR_PROD_TOTAL ");
			sql.append("       ,DANFE.[VLR_PROD_PMC]                  AS I_VLR_PROD_PMC ");
			sql.append("       ,DANFE.[PERC_PROD_DESC]                AS I_PERC_PROD_DESC ");
			sql.append("       ,DANFE.[VLR_PROD_BASE_ICMS]            AS I_VLR_PROD_BASE_ICMS ");
			sql.append("       ,DANFE.[VLR_PROD_BASE_ST]              AS I_VLR_PROD_BASE_ST ");
			sql.append("       ,DANFE.[VLR_PROD_ICMS_ST]              AS I_VLR_PROD_ICMS_ST ");
			sql.append("       ,DANFE.[VLR_PROD_ICMS]                 AS I_VLR_PROD_ICMS ");
			sql.append("       ,DANFE.[CD_BARRA]                      AS I_CD_BARRA ");
			sql.append("       ,DANFE.[VLR_PROD_IPI]                  AS I_VLR_PROD_IPI ");
			sql.append("       ,DANFE.[PERC_PROD_IPI]                 AS I_PERC_PROD_IPI ");
			sql.append("       ,DANFE.[CFOP]                          AS I_CFOP ");
			sql.append("       ,DANFE.[PERC_PROD_IVA_ST]              AS I_PERC_PROD_IVA_ST ");
			sql.append("       ,DANFE.[PERC_PROD_ICMS_ST]             AS I_PERC_PROD_ICMS_ST ");
			sql.append("       ,DANFE.[VLR_PROD_BASE_IPI]             AS I_VLR_PROD_BASE_IPI ");
			sql.append("       ,DANFE.[CD_CTR_IT]                     AS I_CD_CTR_IT ");
			sql.append("       ,DANFE.[CD_TRIB]                       AS I_CD_TRIB ");
			sql.append("       ,DANFE.[VLR_PROD_DESC]                 AS I_VLR_PROD_DESC ");
			sql.append("       ,DANFE.[PERC_PROD_RED_BASE_ST]         AS I_PERC_PROD_RED_BASE_ST ");
			sql.append("       ,DANFE.[PERC_PROD_RED_BASE_ICMS]       AS I_PERC_PROD_RED_BASE_ICMS ");
			sql.append("       ,DANFE.[VLR_PROD_FRETE]                AS I_VLR_PROD_FRETE ");
			sql.append("       ,DANFE.[VLR_BASE_PIS]                  AS I_VLR_BASE_PIS ");
			sql.append("       ,DANFE.[VLR_PIS]                       AS I_VLR_PIS ");
			sql.append("       ,DANFE.[PERC_ALIQ_PIS]                 AS I_PERC_ALIQ_PIS ");
			sql.append("       ,DANFE.[VLR_BASE_COFINS]               AS I_VLR_BASE_COFINS ");
			sql.append("       ,DANFE.[VLR_COFINS]                    AS I_VLR_COFINS ");
			sql.append("       ,DANFE.[PERC_ALIQ_COFINS]              AS I_PERC_ALIQ_COFINS ");
			sql.append("       ,DANFE.[VLR_BASE_ICMS_RET]             AS I_VLR_BASE_ICMS_RET ");
			sql.append("       ,DANFE.[VLR_ICMS_RET]                  AS I_VLR_ICMS_RET ");
			sql.append("       ,DANFE.[CD_SIT_OPERA_SIMPLES_NACIO]    AS I_CD_SIT_OPERA_SIMPLES_NACIO ");
			sql.append("       ,DANFE.[MODALI_BASE_ICMS_SUBST]        AS I_MODALI_BASE_ICMS_SUBST ");
			sql.append("       ,DANFE.[MODALI_BASE_ICMS]              AS I_MODALI_BASE_ICMS ");
			sql.append("       ,DANFE.[VLR_CRED_BASE_SN]              AS I_VLR_CRED_BASE_SN ");
			sql.append("       ,DANFE.[VLR_CRED_ICMS_SN]              AS I_VLR_CRED_ICMS_SN ");
			sql.append("       ,DANFE.[FLAG_USAR_EMB_DANFE]           AS I_FLAG_USAR_EMB_DANFE ");
			sql.append("       ,DANFE.[PROD_LIBERADO]                 AS I_PROD_LIBERADO ");
			sql.append("       ,DANFE.[FLAG_NAO_CREDITAR_IMPOSTO]     AS I_FLAG_NAO_CREDITAR_IMPOSTO ");
			sql.append("       ,DANFE.[P_APRES_QT_CP]                 AS I_APRES_QT_CP ");
			// ISNULL turns a missing value into 0, so these aliases never come back as SQL NULL.
			// Columns without ISNULL may still be NULL.
			sql.append("       ,ISNULL(DANFE.FLAG_IGNORAR_PMC_SUBST, 0)     AS I_FLAG_IGNORAR_PMC_SUBST ");
			sql.append("       ,ISNULL(DANFE.[CTR_PMC], 0)            AS I_CTR_PMC ");
			sql.append("       ,0                                     AS I_FLAG_N_GERAR_DAR ");
			sql.append("       ,0                                     AS I_SUBS_TRIB ");
			sql.append("       ,0                                     AS I_SUBS_TRIB_ANT ");
			sql.append("       ,DANFE.VLR_DESC_FINAN                  AS I_VLR_DESC_FINAN ");
			sql.append("       ,DANFE.PERC_DESC_FINAN                 AS I_PERC_DESC_FINAN ");
			sql.append("       ,DANFE.VLR_OUTRAS_DESPESAS_IT          AS I_VLR_OUTRAS_DESPESAS ");
			sql.append("       ,DANFE.FLAG_ICMS_RETIDO_CALCULADO      AS C_FLAG_ICMS_RETIDO_CALCULADO ");
			sql.append("       ,DANFE.CTR_LOTE_FILIAL                 AS C_CTR_LOTE_FILIAL ");
			sql.append("       ,DANFE.ORIGEM                          AS I_ORIGEM ");
			sql.append("       ,DANFE.VLR_CUSTO_GERENCIAL_TRANSF      AS I_VLR_CUSTO_GERENCIAL_TRANSF ");
			sql.append("       ,DANFE.FLAG_PERMITE_RESSARCIMENTO_ICMS AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS ");
			sql.append("       ,DANFE.VLR_CUSTO_ACERTO                AS I_VLR_CUSTO_ACERTO ");
			sql.append("       ,DANFE.VLR_ICMS_DESONERADO             AS I_VLR_ICMS_DESONERADO ");
			sql.append("       ,DANFE.ICMS_DESONERADO_MOTIVO          AS I_ICMS_DESONERADO_MOTIVO ");
			sql.append("       ,DANFE.FLAG_GRP_ECON                   AS C_FLAG_GRP_ECON ");
			sql.append("       ,DANFE.XML_TRANSF                      AS C_XML_TRANSF ");
			sql.append("       ,DANFE.VLR_ICMS_OP                     AS I_VLR_ICMS_OP ");
			sql.append("       ,DANFE.PERC_DIFERIMENTO                AS I_PERC_DIFERIMENTO ");
			sql.append("       ,DANFE.VLR_ICMS_DIFERIMENTO            AS I_VLR_ICMS_DIFERIMENTO ");
			sql.append("       ,ISNULL(DANFE.VLR_BASE_FECOP_ST, 0)    AS I_VLR_BASE_FECOP_ST ");
			sql.append("       ,ISNULL(DANFE.PERC_FECOP_ST, 0)        AS I_PERC_FECOP_ST ");
			sql.append("       ,ISNULL(DANFE.VLR_FECOP_ST, 0)         AS I_VLR_FECOP_ST ");
			sql.append("       ,ISNULL(DANFE.VLR_BASE_FECOP_ST_RET, 0)AS I_VLR_BASE_FECOP_ST_RET ");
			sql.append("       ,ISNULL(DANFE.PERC_FECOP_ST_RET, 0)    AS I_PERC_FECOP_ST_RET ");
			sql.append("       ,ISNULL(DANFE.VLR_FECOP_ST_RET, 0)     AS I_VLR_FECOP_ST_RET ");
			sql.append("       ,ISNULL(DANFE.VLR_BASE_FECOP, 0)       AS I_VLR_BASE_FECOP ");
			sql.append("       ,DANFE.PERC_FECOP                      AS I_PERC_FECOP ");
			sql.append("       ,DANFE.VLR_FECOP                       AS I_VLR_FECOP ");
			sql.append("       ,DANFE.PERC_ICMS_RET                   AS I_PERC_ICMS_RET ");
			sql.append("       ,DANFE.FLAG_NAO_ABATER_ICMS_DESONERADO AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
			sql.append("       ,DANFE.FLAG_ICMS_SUBST_PAGO_ANTERIOR   AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
			sql.append("       ,DANFE.FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA  AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
			sql.append("       ,DANFE.FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE   AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
			sql.append("       ,DANFE.CD_BENEF                              AS I_CD_BENEF ");
			sql.append("       ,DANFE.CD_BENEF_RED                          AS I_CD_BENEF_RED ");
			sql.append("       ,DANFE.TP_PROD                               AS I_TP_PROD ");
			sql.append("       ,0                                           AS I_VLR_CUSTO_PROD_ORIG ");
			sql.append("       ,FLAG_REPOSICAO_PBM  ");
			sql.append("       ,DANFE.FLAG_ORIG_PROD_NF_ENT                AS I_FLAG_ORIG_PROD_NF_ENT  ");
			sql.append("       ,DANFE.VLR_ICMS_SUBSTITUTO                   AS I_VLR_ICMS_SUBSTITUTO  ");
			sql.append("       ,0                                           AS I_VLR_ISENTO_IT ");
			sql.append("       ,0                                           AS I_VLR_OUTROS_IT ");
			sql.append("       ,DANFE.FLAG_VLR_ICMS_DESONERADO_DESCONTO     AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
			sql.append("       ,DANFE.VLR_PRC_CUSTO                         AS I_VLR_CUSTO_IT   ");
			sql.append("       ,DANFE.ABATER_ICMS_DESONERADO_ITEM           AS I_ABATER_ICMS_DESONERADO_ITEM   ");
			sql.append("FROM   [DBO].[V_EST_NF_ENT_DANFE_PROVISORIO] AS DANFE "); 
			sql.append("WHERE  CD_CTR = ? ");
			// Only rows with IND_TOTAL = 1 are read.
			sql.append("       AND IND_TOTAL = 1 ");

			pstmt = connection.prepareStatement(sql.toString());
			// CD_CTR is the only parameter and is bound as an int.
			pstmt.setInt(1, dpe.getCdCtr());

			resultSet = pstmt.executeQuery();
			// dpe.hashCode() is the error registry key for the whole load. A null result means no
			// row came back for this CD_CTR with IND_TOTAL = 1.
			NotaFiscal notaFiscal = setObjetoNotaFiscal(dpe.hashCode(), resultSet, true, false);
			// With no note, the error is registered and null is returned rather than thrown.
			// Callers must check both the null and the registry.
			if (notaFiscal == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("Erro ao capturar danfe provisório, provável não ter item que compõem o valor total da nota\n");
				sb.append("Verifique o cadastro de produto e cadastro complementrar do produto");
				RegistryErro.setErrorForChave(dpe.hashCode(),
						new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, sb.toString()));
			} else {
				// The note gets the same key as the request, so errors recorded by the later steps
				// land under dpe.hashCode(). The check before the earlier-taxation step depends on
				// that key.
				notaFiscal.setHashErro(dpe.hashCode()); 

				long startTimeLocal = System.currentTimeMillis();
				processarConversaoEmbalagem(notaFiscal);
				long endTimeLocal = System.currentTimeMillis();
				// Elapsed milliseconds divided by 1000f give seconds, so 1250 ms prints as 1.250.
				System.out.println(
						String.format("Tempo gasto processar conversão de embalagem - NF de Entrada %d: [%.3f] segundos",
								notaFiscal.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal)
										/ 1000f));

				// The DANFE taxation is replaced by tp.setImposto when the movement operation says
				// to respect the registered taxation, or when the branch parameter
				// FLAG_RESPEITAR_IMPOSTO_DANFE equals "0".
				if (notaFiscal.getMovimentoOperacao().isFlagRespeitarTribCadXml()
						|| cpa.existeParamFilialEquals(notaFiscal.getCdEmp(), notaFiscal.getCdFilial(),
								"FLAG_RESPEITAR_IMPOSTO_DANFE", "0")) {

					startTimeLocal = System.currentTimeMillis();
					tp.setImposto(notaFiscal);
					endTimeLocal = System.currentTimeMillis();
					System.out.println(String.format(
							"Tempo gasto buscar tributação na UFD_EST_PROD_TRIB_UF - NF de Entrada %d: [%.3f] segundos",
							notaFiscal.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal) / 1000f));
				}

				startTimeLocal = System.currentTimeMillis();
				ud.validarOperacao(notaFiscal);
				endTimeLocal = System.currentTimeMillis();
				System.out.println(String.format("Tempo gasto para carregar CFOP - NF de Entrada %d: [%.3f] segundos",
						notaFiscal.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal) / 1000f));

				// The user who released the cost divergence is looked up by the same CD_CTR.
				notaFiscal.setCdUsuLiberouCustoVariacao(ud.getUsuarioLiberDivergencia(dpe.getCdCtr()));

				// Earlier-taxation recalculation runs only when no step so far has registered an
				// error under this request's key.
				if (!RegistryErro.isErrorForChave(dpe.hashCode())) {
					if (notaFiscal.getMovimentoOperacao().isFlagGerarIcmsRetidoParaRessarcimento()) {
						startTimeLocal = System.currentTimeMillis();
						VerificarTribucaoAnterior(notaFiscal);
						endTimeLocal = System.currentTimeMillis();
						System.out.println(
								String.format("Tempo gasto para carregar Tributação Anterior - NF de Entrada %d: [%.3f] segundos",
										notaFiscal.getCreditoNotaFiscal().getNrNf(), (endTimeLocal - startTimeLocal)
												/ 1000f));
					}
				}

				// St-retained taxation is checked only when the branch parameter
				// FLAG_CTRL_ICMS_ST_RET equals "1". Unlike the earlier-taxation step, this check
				// runs even when errors were already registered.
				if (cpa.existeParamFilialEquals(notaFiscal.getCdEmp(), notaFiscal.getCdFilial(),
						"FLAG_CTRL_ICMS_ST_RET", "1")) {
					VerificarTribucaoStRetido(notaFiscal);
				}
			}
			return notaFiscal;
		} catch (SQLException ex) {
			String msg = "Erro ao capturar danfe provisório";
			throw new RetornoException(msg, ex);
		} finally {
			// Cursors are closed on every path, including the null return and any exception.
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Recalculates the tax of items with earlier substitution taxation, using GerarImposto on
	 * their existing taxation.
	 */
	private void VerificarTribucaoAnterior(NotaFiscal notaFiscal) throws RetornoException {
		// Filtering and tax generation run on the clone. The results are then written back, item
		// by item, to the notaFiscal that was passed in.
		NotaFiscal notaFiscalCopia = notaFiscal.clone();
		Collection<Item> itens = notaFiscalCopia.getItens();
		Iterator<Item> it = itens.iterator();
		while (it.hasNext()) {
			Item item = it.next();
			Tributacao tributacao = item.getTributacao();
			// Only items whose Tributacao has a nonzero subsTribAnt are kept for the
			// recalculation.
			if (tributacao.getSubsTribAnt() == 0) {
				it.remove();
			}
		}
		// When no item is left, the note is returned unchanged and flagIcmsRetidoCalculado is not
		// set.
		if (!itens.isEmpty()) {
			GerarImposto gerarImposto = new GerarImposto(conexao);
			gerarImposto.getImpostoComTribExistente(notaFiscalCopia);

			// This flag is set as soon as at least one item was recalculated, even if none of them
			// received a new tax.
			notaFiscal.setFlagIcmsRetidoCalculado(true);
			// The cast requires getItens() on the original note to return a List. Matching uses
			// contains/indexOf, so each taxed item from the clone is paired with the original item
			// through Item.equals.
			List<Item> itensNotaFiscal = (List<Item>) notaFiscal.getItens();
			for (Item i : itens) {
				if (itensNotaFiscal.contains(i)) {
					Item memoria = itensNotaFiscal.get(itensNotaFiscal.indexOf(i));
					// Coloca o imposto apenas quando não tiver valor de retido com base
					if (i.getVlrIcmsRet().add(i.getVlrBaseIcmsRet())
							.compareTo(BigDecimal.ZERO) == 0) {
						memoria.setImposto(i.getImposto());
					}

					memoria.setVlrIcmsOP(i.getVlrIcmsOP());
					memoria.setVlrBaseIcmsOP(i.getVlrBaseIcmsOP());
					memoria.setPercIcmsOP(i.getPercIcmsOP());
					memoria.setPercIcmsRet(i.getPercIcmsRet());
					memoria.setPercIvaRet(i.getPercIvaRet());
				}
			}
		}
	}
	

	/**
	 * Data access for fiscal notes. It builds a NotaFiscal from a joined result set in which every row
	 * carries the header columns (C_) plus one item's columns (I_), using the connection inherited
	 * from ObjetoDAO.
	 */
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
                            nfi.getLotes().add(l);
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
                    nfi.setVlrOutrasDespesas(nfi.getVlrOutrasDespesas().setScale(2,RoundingMode.HALF_EVEN));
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

    /**
     * Lots of a transfer are read from the sending branch's outgoing note, so the branch comes
     * from getCdFilialNfSai and the note code from getCdCtrDanfeProvisorio. An empty result gives
     * an empty list, never null.
     */
    private List<Lote> getLotesSaidaTransf(NotaFiscal nf)
            throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP, ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL, ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE, ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_PROD, ");
            sql.append("	EST_PROD_CPL_LOTE.NR_LOTE, ");
            sql.append("	EST_PROD_CPL_LOTE.DT_VALID, ");
            sql.append("	EST_PROD_CPL_LOTE.DT_FABR, ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.QTDE_PROD ");
            sql.append(" FROM ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE ");
            sql.append("	INNER JOIN EST_PROD_CPL_LOTE ON ");
            sql.append("		EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = EST_PROD_CPL_LOTE.CD_EMP ");
            sql.append("		AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = EST_PROD_CPL_LOTE.CD_FILIAL ");
            sql.append("		AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_LOTE = EST_PROD_CPL_LOTE.CD_LOTE ");
            sql.append(" WHERE ");
            sql.append("	EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_EMP = ? ");
            sql.append("	AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_FILIAL = ? ");
            sql.append("	AND EST_NF_SAI_IT_EST_PROD_CPL_LOTE.CD_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setLong(2, nf.getCdFilialNfSai());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoLotesSaida(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar os lotes da saída de transferência", ex);
        } finally {
            // In finally so the cursors close on both the return path and the exception path.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Reads columns by name, so any query feeding this method must alias its columns to these
     * names. No rows gives an empty list.
     */
    private List<Lote> setObjetoLotesSaida(ResultSet rs)
            throws SQLException {

        List<Lote> lotesSaida = new ArrayList<>();

        while (rs.next()) {
            Lote lote = new Lote();

            lote.setCodigoEmp(rs.getInt("CD_EMP"));
            lote.setCodigoFilial(rs.getInt("CD_FILIAL"));
            lote.setCodigoLote(rs.getInt("CD_LOTE"));
            lote.setCodigoItem(rs.getInt("CD_PROD"));
            lote.setNumeroLote(rs.getString("NR_LOTE"));
            lote.setValidadeLote(rs.getDate("DT_VALID"));
            lote.setFabricacaoLote(rs.getDate("DT_FABR"));
            lote.setQuantidade(rs.getInt("QTDE_PROD"));

            lotesSaida.add(lote);
        }

        return lotesSaida;
    }

    /**
     * Same row shape as setObjetoLotesSaida, but the date and quantity columns have other names,
     * so the mapping is done inline instead of reusing it.
     */
    private List<Lote> getLotesEntradaDanfe(NotaFiscal nf)
            throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        List<Lote> retorno = null;

        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ");
            sql.append("	DANFE.CD_EMP, DANFE.CD_FILIAL, ");
            // This query has no lot code. JDBC getInt returns 0 for SQL NULL, so every lot read
            // here has codigoLote 0.
            sql.append("        NULL as CD_LOTE,");
            sql.append("	ITENS.CD_PROD, LOTE.NR_LOTE, LOTE.DT_VALID, ");
            sql.append("	LOTE.DT_FABRIC, LOTE.LOTE_QLOTE");
            sql.append(" FROM ");
            sql.append("	EST_NF_ENT_DANFE_PROVISORIO DANFE");
            sql.append("    INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS ITENS ");
            sql.append("	ON DANFE.CD_CTR = ITENS.CD_CTR");
            sql.append("    INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS_LOTE LOTE ");
            sql.append("	ON ITENS.CD_CTR = LOTE.CD_CTR_DANFE AND ITENS.CD_CTR_IT = LOTE.CD_CTR_IT");
            sql.append(" WHERE ");
            sql.append("	DANFE.CD_EMP = ? ");
            sql.append("	AND DANFE.CD_FILIAL = ? ");
            sql.append("	AND DANFE.CD_CTR = ? ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setLong(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            retorno = new ArrayList<>();

            while (resultSet.next()) {
                Lote lote = new Lote();

                lote.setCodigoEmp(resultSet.getInt("CD_EMP"));
                lote.setCodigoFilial(resultSet.getInt("CD_FILIAL"));
                lote.setCodigoLote(resultSet.getInt("CD_LOTE"));
                lote.setCodigoItem(resultSet.getInt("CD_PROD"));
                lote.setNumeroLote(resultSet.getString("NR_LOTE"));
                lote.setValidadeLote(resultSet.getDate("DT_VALID"));
                lote.setFabricacaoLote(resultSet.getDate("DT_FABRIC"));
                lote.setQuantidade(resultSet.getInt("LOTE_QLOTE"));

                retorno.add(lote);
            }
            return retorno;
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar os lotes de Danfe Provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }

    }

    private Collection<DebitoCredito> getFaturas(NotaFiscal nf)
            throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // The parcel number comes from the title control code, and COB is always 0 for
            // provisional Danfe invoices.
            sql.append("SELECT CD_CTR_TITULO AS PARC, NR_TITULO, DT_VENCTO, VLR_TITULO, VLR_DESC, 0 AS COB,  ");
            // Original value falls back to the title value when it is null or not positive. For
            // example, VLR_ORIGINAL NULL and VLR_TITULO 150.00 gives 150.00.
            sql.append(" CASE WHEN ISNULL(VLR_ORIGINAL,0) > 0 THEN ISNULL(VLR_ORIGINAL,0) ELSE VLR_TITULO END AS VLR_ORIGINAL ");
            sql.append("  FROM EST_NF_ENT_DANFE_PROVISORIO_DUPLICATA ");
            sql.append("WHERE  CD_CTR = ?  ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setLong(1, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoFaturas(resultSet, nf);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar faturas do danfe provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Returns rows in the same shape as getFaturas so setObjetoFaturas can map both. Discount and
     * original value are fixed at 0 here.
     */
    private Collection<DebitoCredito> getFaturasTransf(NotaFiscal nf)
            throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = super.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT RC_DEB_EST_NF_SAI.CD_NF AS NR_TITULO, ");
            sql.append("       RC_DEB.PARC, ");
            sql.append("       RC_DEB.DT_VENCTO, ");
            sql.append("       RC_DEB.VLR_DP           AS VLR_TITULO, ");
            sql.append("       RC_DEB.COB, ");
            sql.append("       0                       AS VLR_DESC, ");
            sql.append("       0                       AS VLR_ORIGINAL ");
            sql.append("FROM   RC_DEB_EST_NF_SAI ");
            sql.append("       INNER JOIN RC_DEB_DUP_NR_CTR ");
            sql.append("               ON RC_DEB_EST_NF_SAI.CD_EMP = RC_DEB_DUP_NR_CTR.CD_EMP ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.CD_FILIAL = RC_DEB_DUP_NR_CTR.CD_FILIAL ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.NR_DP = RC_DEB_DUP_NR_CTR.NR_DP ");
            sql.append("                  AND RC_DEB_EST_NF_SAI.ANO = RC_DEB_DUP_NR_CTR.ANO ");
            sql.append("       INNER JOIN RC_DEB ");
            sql.append("               ON RC_DEB_DUP_NR_CTR.CD_EMP = RC_DEB.CD_EMP ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.CD_FILIAL = RC_DEB.CD_FILIAL ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.NR_DP = RC_DEB.NR_DP ");
            sql.append("                  AND RC_DEB_DUP_NR_CTR.ANO = RC_DEB.ANO ");
            sql.append("WHERE  RC_DEB_EST_NF_SAI.CD_EMP = 1 ");
            sql.append("       AND RC_DEB_EST_NF_SAI.CD_FILIAL = ? ");
            sql.append("       AND RC_DEB_EST_NF_SAI.CD_NF = ? ");
            // Parcels come back in PARC order.
            sql.append("ORDER  BY RC_DEB.PARC ");
            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setLong(1, nf.getCdFilialNfSai());
            pstmt.setLong(2, nf.getCdCtrDanfeProvisorio());

            resultSet = pstmt.executeQuery();

            return setObjetoFaturas(resultSet, nf);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível capturar faturas do danfe provisório", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Problems are registered under nf.getHashErro() rather than thrown, so every item is checked
     * in one pass. Only a database failure raises RetornoException.
     */
    public void validarVendaCusto(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<NotaFiscalItem> items = (List<NotaFiscalItem>) nf.getNotaFiscalItens();

        List<Integer> cdProd = new ArrayList<>();
        for (NotaFiscalItem nfi : items) {
            // Items with a value of zero or less are left out of the query and get no checks at
            // all.
            if (nfi.getVlrIt().compareTo(BigDecimal.ZERO) > 0 ) {
                cdProd.add(nfi.getCdProd());
            }
        }

        // Códigos separados por vírgula para a cláusula IN
        String toString = Arrays.toString(cdProd.toArray());
        // Arrays.toString gives "[12, 34]"; without brackets this becomes "12, 34".
        toString = toString.replace("[", "").replace("]", "");

        CadastraParAplicacao cpa = new CadastraParAplicacao(super.conexao);
        // The last argument is the fallback value, so the limit defaults to 40, read as a
        // percentage.
        BigDecimal barrarCustoVariacao = new BigDecimal(cpa.getParamEmpresa(1, "VLR_CUSTO_PERC_ACIMA_BARRAR", "40"));

        // parseBoolean returns true only for "true", ignoring case; any other text turns the
        // table-price check off. parseInt throws on a non-numeric cost type.
        Boolean validaPrecoVendaCusto = Boolean.parseBoolean(cpa.getParamFilial(1, nf.getCdFilial(), "FLAG_VALIDA_PRECO_ENTRADA", "false"));
        Integer tipoCustoValidar = Integer.parseInt(cpa.getParamEmpresa(1, "TIPO_VALOR_CUSTO_PARA_VARIACAO_ENTRADA", "0"));

        // Stops before the query because an empty list would produce "in ()". The parameters above
        // have already been read by this point.
        if (cdProd.isEmpty()) {
            return;
        }

        try {
            Connection connection = super.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT EST_PROD.CD_EMP, ");
            sql.append("       EST_PROD.CD_PROD, ");
            sql.append("       EST_PROD_CPL.CD_FILIAL, ");
            sql.append("       EST_PROD.STS_PROD     AS STS_PROD_EMP, ");
            sql.append("       EST_PROD_CPL.STS_PROD AS STS_PROD_FILIAL, ");
            sql.append("       EST_PROD_PRECO.VLR_TABELA, ");
            sql.append("       EST_PROD_CPL.VLR_CUSTO, ");
            sql.append("       EST_PROD_CPL.VLR_CUSTO_MD, ");
            sql.append("       EST_PROD_CPL.QT_EST, ");
            sql.append("       ISNULL(EST_PROD_CPL.VLR_CUSTO_GER,0) AS VLR_CUSTO_GER ");
            sql.append("FROM   EST_PROD ");
            sql.append("       LEFT OUTER JOIN EST_PROD_CPL ");
            sql.append("                    ON EST_PROD.CD_EMP = EST_PROD_CPL.CD_EMP ");
            sql.append("                       AND EST_PROD.CD_PROD = EST_PROD_CPL.CD_PROD ");
            sql.append("       LEFT OUTER JOIN EST_PROD_PRECO ");
            sql.append("                    ON EST_PROD_CPL.CD_EMP = EST_PROD_PRECO.CD_EMP ");
            sql.append("                       AND EST_PROD_CPL.CD_FILIAL = EST_PROD_PRECO.CD_FILIAL ");
            sql.append("                       AND EST_PROD_CPL.CD_PROD = EST_PROD_PRECO.CD_PROD ");
            sql.append("WHERE  EST_PROD_CPL.CD_EMP = ? ");
            sql.append("       AND EST_PROD_CPL.CD_FILIAL = ? ");
            // Products flagged to skip cost analysis return no row, so they also skip the
            // inactive-product checks.
            sql.append("       AND ISNULL(EST_PROD.FLAG_NAO_ANALISAR_CUSTO, 0) = 0 ");
            sql.append("       AND EST_PROD_CPL.CD_PROD in (").append(toString).append(") ");

            pstmt = connection.prepareStatement(sql.toString());

            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());

            rs = pstmt.executeQuery();

            while (rs.next()) {
                ProdutoComplFilial pcf = new ProdutoComplFilial();
                pcf.setCdEmp(rs.getInt("CD_EMP"));
                pcf.setCdFilial(rs.getInt("CD_FILIAL"));
                pcf.setCdProd(rs.getInt("CD_PROD"));
                // Status 0 means active.
                pcf.setStsProdEmp(rs.getInt("STS_PROD_EMP") == 0);
                pcf.setStsProdFilial(rs.getInt("STS_PROD_FILIAL") == 0);
                pcf.setVlrTabela(rs.getBigDecimal("VLR_TABELA"));
                pcf.setVlrCustoFilial(rs.getBigDecimal("VLR_CUSTO"));
                pcf.setVlrCustoMedioFilial(rs.getBigDecimal("VLR_CUSTO_MD"));
                pcf.setQtdeProdFilial(rs.getBigDecimal("QT_EST"));
                pcf.setVlrCustoGer(rs.getBigDecimal("VLR_CUSTO_GER"));

                // The lookup item carries only the product code. indexOf returns the first match,
                // so only the first item with that code receives the data and the checks.
                NotaFiscalItem iTmp = new NotaFiscalItem(pcf.getCdProd());
                if (items.contains(iTmp)) {
                    iTmp = items.get(items.indexOf(iTmp));
                    iTmp.setProdutoCompl(pcf);

                    /**
                     * Quando a nota não é Danfe, os produtos são sempre considerados ativos.
                     */
                    if (!nf.isDanfe()) {
                        pcf.setStsProdEmp(true);
                        pcf.setStsProdFilial(true);
                    }

                    if (pcf.isStsProdEmp()) {
                        if (pcf.isStsProdFilial()) {
                            // These flags skip the cost checks only. The inactive-product errors
                            // in the else branches still apply.
                            if (nf.isFlagNaoBarrarPbmCriticasEntrada() || nf.isIgnorarValidacao()) {
                                continue;
                            }

                            // Items without a positive cost on the note are not compared.
                            if (iTmp.getVlrPrcCusto().compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal custoUtilizado;
                                final StringBuilder tipoCustoValidarMensagem = new StringBuilder();
                                // 1 selects average cost, 2 selects managerial cost, and any other
                                // value selects the last cost.
                                switch (tipoCustoValidar) {
                                    case 1:
                                        custoUtilizado = pcf.getVlrCustoMedioFilial();
                                        tipoCustoValidarMensagem.append("Custo médio");
                                        break;
                                    case 2:
                                        custoUtilizado = pcf.getVlrCustoGer();
                                        tipoCustoValidarMensagem.append("Custo gerencial");
                                        break;
                                    default:
                                        custoUtilizado = pcf.getVlrCustoFilial();
                                        tipoCustoValidarMensagem.append("Último custo");
                                }

                                // A positive registered cost is required because it is the divisor
                                // below. Zero or negative skips the variation and table-price
                                // checks.
                                if (custoUtilizado.compareTo(BigDecimal.ZERO) > 0) {
                                    boolean novoCustoSuperior = iTmp.getVlrPrcCusto().compareTo(custoUtilizado) >= 0;
                                    boolean variacaoSuperiorLimit = false;
                                    BigDecimal variacaoCusto = null;
                                    boolean VariacaoPositiva = true;

                                    // Both branches subtract the registered cost from the new one, so
                                    // variacaoCusto is negative when the new cost is lower.
                                    if (novoCustoSuperior) {
                                        BigDecimal diffCusto = iTmp.getVlrPrcCusto().subtract(custoUtilizado).setScale(4, RoundingMode.HALF_EVEN);
                                        // Worked example: registered cost 10.00 and note cost
                                        // 12.00 give 2.0000 / 10.00 = 0.2000, and 0.2000 × 100 =
                                        // 20.0000 (percent).
                                        variacaoCusto = diffCusto.divide(custoUtilizado, 4, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100));
                                    } else {
                                        BigDecimal diffCusto = iTmp.getVlrPrcCusto().subtract(custoUtilizado).setScale(4, RoundingMode.HALF_EVEN);
                                        variacaoCusto = diffCusto.divide(custoUtilizado, 4, RoundingMode.HALF_EVEN).multiply(new BigDecimal(100));
                                    }
                                    // Strictly greater than the limit: with a 40 limit and cost
                                    // 10.00, a note cost of 14.00 (40.0000) passes and 14.01
                                    // (40.1000) is blocked.
                                    variacaoSuperiorLimit = variacaoCusto.abs().compareTo(barrarCustoVariacao) > 0;
                                    VariacaoPositiva = variacaoCusto.compareTo(BigDecimal.ZERO) >= 0;

                                    if (variacaoSuperiorLimit) {
                                        StringBuilder msgError = new StringBuilder();
                                        // The limit is printed negated when the variation is
                                        // negative.
                                        msgError.append(String.format("Variação de custo do produto %s à %s", VariacaoPositiva ? "superior" : "inferior", barrarCustoVariacao.multiply(new BigDecimal(VariacaoPositiva ? 1 : -1)))).append("\n");
                                        msgError.append(String.format("Tipo de validação              : %s", tipoCustoValidarMensagem.toString())).append("\n");
                                        msgError.append(String.format("Produto.                       : %s", iTmp)).append("\n");
                                        msgError.append(String.format("Custo anterior                 : R$ %s", custoUtilizado)).append("\n");
                                        msgError.append(String.format("Custo novo                     : R$ %s", iTmp.getVlrPrcCusto())).append("\n");
                                        msgError.append(String.format("Variação de                    :    %s", variacaoCusto)).append("\n");
                                        msgError.append(String.format("Quantidade produto convertido  :    %s", iTmp.getQtIt())).append("\n");
                                        msgError.append(String.format("Quantidade embalagem           :    %s", iTmp.getQtEmb()));

                                        RegistryErro.setErrorForChave(
                                                nf.getHashErro(),
                                                new Erro(
                                                        ECatalogoError.PRODUTO_VARIACAO_CUSTO,
                                                        msgError.toString(), true
                                                )
                                        );
                                    } else {
                                        // The table-price check runs only when the variation is
                                        // within the limit, so one item never gets both errors.
                                        if (validaPrecoVendaCusto) {
                                            if (iTmp.getVlrPrcCusto().compareTo(pcf.getVlrTabela()) > 0) {
                                                RegistryErro.setErrorForChave(
                                                        nf.getHashErro(),
                                                        new Erro(
                                                                ECatalogoError.PRODUTO_CUSTO_SUPERIOR_PRECO_TABELA,
                                                                String.format("Produto %s com preço '%f' de custo superior ao preço de tabela '%f'", iTmp, iTmp.getVlrPrcCusto(), pcf.getVlrTabela()), true
                                                        )
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Reached only for Danfe notes, because other notes force both status
                            // flags to active.
                            RegistryErro.setErrorForChave(
                                    nf.getHashErro(),
                                    new Erro(ECatalogoError.PRODUTO_INATIVO,
                                            String.format("Produto %s inativo/bloqueado na filial %d", iTmp, iTmp.getCdFilial())));
                        }
                    } else {
                        RegistryErro.setErrorForChave(
                                nf.getHashErro(),
                                new Erro(ECatalogoError.PRODUTO_INATIVO,
                                        String.format("Produto %s inativo/bloqueado na empresa", iTmp)));
                    }
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possivel validar custo do produto", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    public void calculaCusto(NotaFiscal nf) throws RetornoException {
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        MovimentoOperacao mo = nf.getMovimentoOperacao();
        Pessoa pessoa = nf.getDestinatario();
        CadastraParAplicacao cpa = new CadastraParAplicacao(conexao);

        ERegimeTributarioFilial regimeTributario = pessoa.getRegimeTributario();
        boolean isFlagValorCustoDevolucaoCompraIgualEntrada = cpa.existeParamFilialEquals(1, nf.getCdFilial(), "FLAG_VALOR_CUSTO_DEVOLUCAO_COMPRA_IGUAL_ENTRADA", "1");
        boolean deduzRessacimento = false;

        // When tpMovOpTransa is 1 the regime comes from the emitter instead of the recipient, and
        // the ressarcimento flag is read only in the other case.
        if (mo.getTpMovOpTransa() == 1) {
            //Prepara código da filial para efetuar calculo usando regime tributario desta filial
            pessoa = nf.getEmitente();
            regimeTributario = pessoa.getRegimeTributario();
        } else {
            deduzRessacimento = cpa.existeParamFilialEquals(nf.getCdEmp(), pessoa.getCodigo(), "FLAG_GERA_RESSARCIMENTO_ICMS_ST_RET", "1");
        }

        // Regime costing is skipped only when the note asks not to recalculate and the filial flag
        // is also set.
        if (!nf.isNaoRecalcularImposto() || !isFlagValorCustoDevolucaoCompraIgualEntrada) {
            if (regimeTributario.equals(ERegimeTributarioFilial.SIMPLES_NACIONAL)
                    || regimeTributario.equals(ERegimeTributarioFilial.SIMPLES_NACIONAL_EXCESSO)) {
                calculaCustoSimples(nf);
            } else if (regimeTributario.equals(ERegimeTributarioFilial.LUCRO_PRESUMIDO)) {
                calculaCustoLucroPresumido(nf, deduzRessacimento);
            } else if (regimeTributario.equals(ERegimeTributarioFilial.LUCRO_REAL)) {
                calculaCustoLucroReal(nf, deduzRessacimento);
            } else if (pessoa.getTipoPessoa().equals(ETipoPessoa.FILIAL)) {
                RegistryErro.setErrorForChave(
                        nf.getHashErro(),
                        new Erro(
                                ECatalogoError.TRIB_REGIME_TRIBUTARIO_INCOMPATIVEL,
                                "Filial sem configuração de regime tributário"
                        )
                );
                return;
            }
        }

        // This runs after the regime branch, so it subtracts from whatever unit cost that branch
        // left; a negative result is clamped to zero by the loop below.
        if (mo.getTpMovOpTransa() == 0) {
            abaterVlrIcmsDesoneradoNoCusto(nf);
        }

        for (NotaFiscalItem item : itens) {
            // Zero or negative costs are forced to zero; the error is registered only outside
            // integration and when validation is not ignored.
            if (item.getVlrPrcCusto().compareTo(BigDecimal.ZERO) <= 0) {
                item.setVlrPrcCusto(BigDecimal.ZERO);
                if (!nf.isIntegracao() && !nf.isIgnorarValidacao()) {
                    RegistryErro.setErrorForChave(
                            nf.getHashErro(),
                            new Erro(
                                    ECatalogoError.PRODUTO_SEM_VALOR_DE_CUSTO,
                                    String.format("Protudo %s com valor de custo menor ou igual a zero", item),
                                    true)
                    );
                }
            }
            if (nf.getMovimentoOperacao().getTpMovOpTransa() == 0) {
                if (item.getVlrPrcCusto().compareTo(BigDecimal.ZERO) > 0) {

                    // General cost is the unit cost minus the financial discount at scale 4, e.g.
                    // 10.50 - 0.25 = 10.2500; for other transaction types vlrCustoGer is left
                    // untouched.
                    item.setVlrCustoGer(item.getVlrPrcCusto()
                            .subtract(item.getVlrDescFinan())
                            .setScale(4, RoundingMode.HALF_EVEN));

                } else {
                    // Reached only with a cost of exactly zero, since negative costs were clamped
                    // above.
                    item.setVlrCustoGer(BigDecimal.ZERO);

                }
            }
        }
    }

    private void abaterVlrIcmsDesoneradoNoCusto(NotaFiscal nf) {
        // A flag of 0 means the exempted ICMS is deducted.
        if (nf.getFlagNaoAbaterIcmsDesonerado() == 0) {
            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                if (item.getVlrIcmsDesonerado().compareTo(BigDecimal.ZERO) > 0) {
                    // Per-unit share of the exempted ICMS, e.g. 3.00 over quantity 4 gives 0.7500
                    // off the unit cost; a zero quantity throws ArithmeticException.
                    BigDecimal vlrDesoneradoIt = item.getVlrIcmsDesonerado().divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN);
                    item.setVlrPrcCusto(item.getVlrPrcCusto().subtract(vlrDesoneradoIt));
                }
            }
        }
    }

    private void validarValorItem(NotaFiscal nf) throws RetornoException {
        Collection<NotaFiscalItem> items = nf.getNotaFiscalItens();
        for (NotaFiscalItem item : items) {
            if (!(nf.isIgnorarValidacao())) {
                // The item is flagged only when the declared total exceeds quantity times unit
                // price by at least the threshold.
                if (item.getVlrTotalProd().subtract(
                        item.getQtIt().multiply(
                                item.getVlrIt())).compareTo(new BigDecimal("0.01")) >= 0) {
                    RegistryErro.setErrorForChave(
                            nf.getHashErro(),
                            new Erro(ECatalogoError.PRODUTO_VLR_TOT_IT_DIVER_TOT_PEDIDO,
                                    String.format("Protudo %s com quantidade vezes o valor unitário divergente do valor total.\nQtde  %f\nVlr U %f\nVlr T %f\nVlr N %f", item, item.getQtIt(), item.getVlrIt(), item.getQtIt().multiply(item.getVlrIt()), item.getVlrTotalProd()),
                                    true)
                    );
                }
            }

            //Marcar tributadao quano nota de entrada entre esdado, não gerar imposto
            if (nf.isDanfe()
                    && nf.getEmitente().getUf().equalsIgnoreCase(nf.getDestinatario().getUf())
                    && !nf.getEmitente().isFlagUtilizarTribGeraDar()) {
                // This marking runs even when validation is ignored, and only for items with
                // current or prior tax substitution.
                Tributacao t = item.getTributacao();
                if (t.getSubsTribAnt() == 1 || t.getSubsTrib() == 1) {
                    item.setFlagNaoGerarImposto(true);
                }

            }

        }
    }

    private void processarConversaoEmbalagem(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT APRES_EMB_CP, ");
            sql.append("       APRES_QT_CP AS APRES_QT_CAD, ");
            // Here APRES_QT_CP is packaging times quantity and APRES_QT_CAD the registered
            // quantity alone; the supplier query returns the same shapes.
            sql.append("       ( APRES_EMB_CP *APRES_QT_CP)  AS APRES_QT_CP , ");
            sql.append("       0 TP_COD, ");
            sql.append("       0 AS FLAG_NAO_CONVERTER_EMBALAGEM, ");
            sql.append("       0 AS FLAG_TIPO_CONVERSAO, ");
            sql.append("       DS_UN ");
            sql.append("FROM   EST_PROD ");
            sql.append("INNER JOIN EST_PROD_UN_MED ON ");
            sql.append("EST_PROD.CD_EMP = EST_PROD_UN_MED.CD_EMP AND ");
            sql.append("EST_PROD.CD_UN_VD = EST_PROD_UN_MED.CD_CTR_UN ");
            sql.append("WHERE  EST_PROD.CD_EMP = ? ");
            sql.append("       AND EST_PROD.CD_PROD = ? ");
            sql.append("UNION ALL ");
            sql.append("SELECT CONVERT(VARCHAR(10), EST_PROD_FORN.APRES_EMB_CP), ");
            sql.append("       EST_PROD_FORN.APRES_QT_CP , ");
            sql.append("       EST_PROD_FORN.APRES_EMB_CP * EST_PROD_FORN.APRES_QT_CP , ");
            sql.append("       1, ");
            sql.append("       ISNULL(PG_FORN.FLAG_NAO_CONVERTER_EMBALAGEM, 0), ");
            sql.append("       ISNULL(EST_PROD_FORN.FLAG_TIPO_CONVERSAO, 0), ");
            sql.append("       DS_UN ");
            sql.append("FROM   EST_PROD_FORN ");
            sql.append("       INNER JOIN PG_FORN ON ");
            sql.append("       EST_PROD_FORN.CD_EMP = PG_FORN.CD_EMP AND ");
            sql.append("       EST_PROD_FORN.CD_FORN = PG_FORN.CD_FORN ");
            sql.append("       INNER JOIN EST_PROD ON ");
            sql.append("       EST_PROD_FORN.CD_EMP = EST_PROD.CD_EMP AND ");
            sql.append("       EST_PROD_FORN.CD_PROD = EST_PROD.CD_PROD ");
            sql.append("       INNER JOIN EST_PROD_UN_MED ON ");
            sql.append("       EST_PROD.CD_EMP = EST_PROD_UN_MED.CD_EMP AND ");
            sql.append("       EST_PROD.CD_UN_VD = EST_PROD_UN_MED.CD_CTR_UN ");
            sql.append("WHERE  EST_PROD_FORN.CD_EMP = ? ");
            sql.append("       AND EST_PROD_FORN.CD_PROD = ? ");
            sql.append("       AND EST_PROD_FORN.CD_FORN = ? ");
            // TP_COD DESC puts the supplier row (TP_COD 1) ahead of the product's own row (TP_COD
            // 0), and only the first row is read, so the supplier packaging wins whenever it
            // exists and the product packaging is the fallback.
            sql.append("ORDER BY TP_COD DESC ");
            pstmt = connection.prepareStatement(sql.toString());

            for (NotaFiscalItem item : itens) {
                Collection<ConversaoEmbalagemItem> embalagemItems = item.getConversaoEmb();
                BigDecimal qtIt = BigDecimal.ZERO;
                BigDecimal qtEmb = BigDecimal.ZERO;
                for (ConversaoEmbalagemItem embalagemItem : embalagemItems) {
                    // DANFE presentation quantities are applied directly without querying the
                    // database.
                    if (embalagemItem.isUsarDanfe()) {
                        qtIt = qtIt.add(embalagemItem.getQtItem().multiply(embalagemItem.getQtApreDanfe()));
                        qtEmb = qtEmb.add(embalagemItem.getQtApreDanfe());
                        embalagemItem.ajustaLote(embalagemItem.getQtApreDanfe());
                    } else {
                        pstmt.setInt(1, nf.getCdEmp());
                        pstmt.setInt(2, item.getCdProd());
                        pstmt.setInt(3, nf.getCdEmp());
                        pstmt.setInt(4, item.getCdProd());
                        pstmt.setInt(5, nf.getEmitente().getCodigo());

                        resultSet = pstmt.executeQuery();
                        if (resultSet.next()) {
                            ItemApresentacao ia = new ItemApresentacao();
                            ia.setQtdeItem(embalagemItem.getQtItem());
                            ia.setFlagNaoConverterEmbalagem(resultSet.getBoolean("FLAG_NAO_CONVERTER_EMBALAGEM"));
                            ia.setApresEmbCp(resultSet.getBigDecimal("APRES_QT_CP"));
                            ia.setApresQtCp(resultSet.getBigDecimal("APRES_QT_CP"));
                            ia.setApresQtCad(resultSet.getBigDecimal("APRES_QT_CAD"));
                            ia.setTpCod(resultSet.getInt("TP_COD"));
                            ia.setFlagConversaoPorLitro(resultSet.getBoolean("FLAG_TIPO_CONVERSAO"));
                            ia.setDsUn(resultSet.getString("DS_UN"));
                            item.setItemApres(ia);
                            item.setUn(ia.getDsUn());
                            if (!ia.isFlagNaoConverterEmbalagem()) {
                                BigDecimal qtCp = ia.getApresQtCp();
                                // A zero factor is taken as 1 so the division cannot fail and the
                                // quantity is not wiped out.
                                qtCp = qtCp.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : qtCp;
                                // Per-litre conversion divides, e.g. 10 units with factor 20 add
                                // 0.5000 to the quantity and 0.0500 to the packaging count;
                                // otherwise it multiplies, e.g. 10 × 12 = 120 and packaging grows
                                // by 12.
                                if (ia.isFlagConversaoPorLitro()) {
                                    qtIt = qtIt.add(embalagemItem.getQtItem().divide(qtCp, 4, RoundingMode.HALF_EVEN));
                                    qtEmb = qtEmb.add(BigDecimal.ONE.divide(qtCp, 4, RoundingMode.HALF_EVEN));

                                } else {
                                    qtIt = qtIt.add(embalagemItem.getQtItem().multiply(qtCp));
                                    qtEmb = qtEmb.add(qtCp);
                                }
                                embalagemItem.ajustaLote(qtCp);
                            } else {
                                qtIt = qtIt.add(embalagemItem.getQtItem());
                                qtEmb = qtEmb.add(BigDecimal.ONE);
                                item.setUn(ia.getDsUn());
                            }
                        } else {
                            // Without a packaging row the quantity is kept as is and counts as one
                            // packaging.
                            qtIt = qtIt.add(embalagemItem.getQtItem());
                            qtEmb = qtEmb.add(BigDecimal.ONE);
                        }
                    }
                }
                // Unit value is recomputed from the total over the converted quantity at 8
                // decimals, e.g. 120.00 / 120 = 1.00000000; a zero total quantity registers an
                // error and leaves the item's quantities unchanged.
                if (qtIt.compareTo(BigDecimal.ZERO) > 0) {
                    item.setQtEmb(qtEmb);
                    item.setQtIt(qtIt);
                    item.setVlrIt(item.getVlrTotalProd()
                            .divide(qtIt, 8, RoundingMode.HALF_EVEN));
                } else {
                    RegistryErro.setErrorForChave(
                            nf.getHashErro(),
                            new Erro(
                                    ECatalogoError.PRODUTO_QTDE_NAO_INFORMADA,
                                    String.format(
                                            "Protudo %s com conversão de embalarem incorreta Qtde de item(ns) após conversão %f com embalagem %f",
                                            item,
                                            qtIt,
                                            qtEmb
                                    ),
                                    false
                            )
                    );
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível alterar embalagem do produto", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void validarTributacao(NotaFiscal nf) throws RetornoException {

        // destOrig 1 starts with the supplier tribution table.
        if (nf.getMovimentoOperacao().getDestOrig() == 1) {
            validarTributacao(nf, true);
        } else {
            validarTributacao(nf, false);
        }
    }

    private void validarTributacao(NotaFiscal nf, boolean tribForn) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();

            String ufEmitente = nf.getEmitente().getUf();
            String ufDestinatario = nf.getDestinatario().getUf();
            // The item collection must be a List, or this cast throws ClassCastException.
            List<NotaFiscalItem> itens = (List<NotaFiscalItem>) nf.getNotaFiscalItens();
            List<Tributacao> nftas = new ArrayList<>();
            List<Integer> cdProd = new ArrayList<>();

            // Items already marked tribForn are left out of the IN list, which is what narrows the
            // fallback pass to unmatched products.
            for (NotaFiscalItem nif : itens) {
                if (!nif.getTributacao().isTribForn()) {
                    cdProd.add(nif.getCdProd());
                }
            }

            String toString = Arrays.toString(cdProd.toArray());
            toString = toString.replace("[", "").replace("]", "");
            boolean error = false;
            StringBuilder msgError = new StringBuilder();

            // With tribForn the supplier table is used; otherwise the intra-state table when
            // emitter and recipient share a UF, compared case-insensitively, and the interstate
            // table when they differ.
            String table = "EST_PROD_PRC_REGIAO_FISCAL_TRIB_FORN";
            if (!tribForn) {
                table = "EST_PROD_CPL_TRIB_EST";
                if (!ufEmitente.equalsIgnoreCase(ufDestinatario)) {
                    table = "EST_PROD_CPL_TRIB_INTER";
                }
            }
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT TRIB.CD_PROD, ");
            sql.append("       EST_TRIB.CD_TRIB, ");
            // Null tribution columns are read as 0, so absent settings compare as zero.
            sql.append("       ISNULL(EST_TRIB.CD_TRIB_FC, 0)    AS CD_TRIB_FC, ");
            sql.append("       ISNULL(EST_TRIB.ICMS, 0)          AS ICMS, ");
            sql.append("       ISNULL(EST_TRIB.SUBS_TRIB, 0)     AS SUBS_TRIB, ");
            sql.append("       ISNULL(EST_TRIB.ICMS_RD, 0)       AS ICMS_RD, ");
            sql.append("       ISNULL(EST_TRIB.SUBS_TRIB_ANT, 0) AS SUBS_TRIB_ANT, ");
            sql.append("       ISNULL(EST_TRIB.ISENTO, 0)        AS ISENTO ");
            sql.append("FROM   ").append(table).append(" TRIB");
            sql.append("       INNER JOIN EST_TRIB ");
            sql.append("               ON TRIB.CD_TRIB = EST_TRIB.CD_TRIB ");
            sql.append("WHERE  TRIB.CD_EMP = ? ");
            sql.append("       AND TRIB.CD_FILIAL = ? ");
            sql.append("       AND TRIB.CD_PROD IN (").append(toString).append(") ");
            sql.append("       AND TRIB.TP_MOV = ? ");
            sql.append("       AND TRIB.TP_TRANSA = ? ");
            if (tribForn) {
                sql.append("       AND TRIB.CD_FORN = ? ");
            }
            pstmt = connection.prepareStatement(sql.toString());
            MovimentoOperacao mo = nf.getMovimentoOperacao();
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, mo.getTpMov());
            pstmt.setInt(4, mo.getTpMovOpTransa());
            if (tribForn) {
                pstmt.setInt(5, nf.getEmitente().getCodigo());
            }

            rs = pstmt.executeQuery();

            while (rs.next()) {
                Tributacao nfta = new Tributacao();
                nfta.setCdProd(rs.getInt("CD_PROD"));
                nfta.setCdTrib(rs.getInt("CD_TRIB"));
                nfta.setCdTribFc(Utils.padLeft(3, rs.getInt("CD_TRIB_FC")));
                nfta.setIcms(rs.getInt("ICMS"));
                nfta.setSubsTrib(rs.getInt("SUBS_TRIB"));
                nfta.setIcmsRd(rs.getInt("ICMS_RD"));
                nfta.setSubsTribAnt(rs.getInt("SUBS_TRIB_ANT"));
                nfta.setIsento(rs.getInt("ISENTO"));
                nftas.add(nfta);
            }

            for (Tributacao tAux : nftas) {
                NotaFiscalItem iTmp = new NotaFiscalItem(tAux.getCdProd());
                // The probe item holds only the product code, so contains and indexOf rely on
                // NotaFiscalItem equality for that code; indexOf returns the first matching item
                // only.
                if (itens.contains(iTmp)) {
                    Tributacao t = itens.get(itens.indexOf(iTmp)).getTributacao();
                    // msgError is never cleared, so each registered error text also carries the
                    // lines of earlier mismatching products.
                    if ((!t.equals(tAux))) {
                        error = true;
                        msgError.append("Produto com tributação na nota fiscal diferente ou não compatível (configuração) com o cadastro do complemento de produtos.").append("\n");
                        msgError.append(String.format("Produto               : %s", iTmp)).append("\n");
                        msgError.append(String.format("NCM                   : %s", iTmp.getNcm())).append("\n");
                        msgError.append(String.format("Tributação cadastro   : %s", tAux.getCdTribFc())).append("\n");
                        msgError.append(String.format("Tributação nota fiscal: %s", t.getCdTribFc())).append("\n");
                        RegistryErro.setErrorForChave(
                                nf.getHashErro(),
                                new Erro(
                                        ECatalogoError.TRIB_NAO_ENCOTRADO_PARA_PRODUTO,
                                        msgError.toString()
                                )
                        );
                    } else {
                        t.setTribForn(true);
                    }
                }
            }

            // Any mismatch ends validation here, so the fallback pass never runs once an error was
            // registered.
            if (error) {
                return;
            }
            // A supplier pass that did not return a row for every item falls back to the state
            // tables; items matched here already have tribForn set, so the second pass queries
            // only the rest, and because it runs with tribForn false it never recurses again.
            if (!tribForn || nftas.size() == itens.size()) {
                return;
            }
            validarTributacao(nf, false);
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível alterar embalagem do produto", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

	/**
	 * This DAO loads transfer notes, maps invoice installments, and records temporary check-in items,
	 * all on the main connection taken from conexao.
	 */
	
	/**
	 * This method loads the outgoing transfer note identified by the step, then validates its
	 * operation and attaches the user who released a cost divergence. SQLException is wrapped in
	 * RetornoException.
	 */
	public NotaFiscal getNotaFiscalTransf(DanfeProvisorioEtapa dpe) throws RetornoException { 
		NotaFiscal notaFiscal = null;
		Connection connection = null;
		PreparedStatement pstmt = null;
		StringBuilder sql = null;
		ResultSet resultSet = null;
		try {
			connection = this.conexao.getConexaoPrincipal();
			UtilDao ud = new UtilDao(this.conexao);
			sql = new StringBuilder();
			sql.append("SELECT TRANS.CD_EMP                            AS C_CD_EMP ");
			sql.append("      ,TRANS.CD_FILIAL                         AS C_CD_FILIAL_NF_SAI ");
			sql.append("      ,TRANS.CD_FORN                           AS C_CD_EMITENTE ");
			sql.append("      ,TRANS.CD_NF                             AS C_CD_CTR ");
			sql.append("      ,TRANS.NF_NF                             AS C_NR_NF ");
			sql.append("      ,TRANS.CD_NF_SERIE                       AS C_CD_NF_SERIE ");
			sql.append("      ,TRANS.TP_SR_NFE                         AS C_TP_SR_NFE ");
			sql.append("      ,TRANS.NFE_VALIDADA                      AS C_NFE_VALIDADA ");
			// The same CD_CLI column feeds both C_CD_FILIAL and C_CD_DESTINATARIO, so on every row
			// those two aliases are always equal.
			sql.append("      ,TRANS.CD_CLI                            AS C_CD_FILIAL ");
			sql.append("      ,TRANS.CD_CLI                            AS C_CD_DESTINATARIO ");
			sql.append("      ,TRANS.CD_NT_MOV                         AS C_CD_MOV_OP ");
			sql.append("      ,TRANS.VLR_TOT_PROD                      AS C_VLR_TOT_PROD ");
			sql.append("      ,TRANS.VLR_ICMS                          AS C_VLR_ICMS ");
			sql.append("      ,TRANS.VLR_ICMS_SUBS                     AS C_VLR_ICMS_SUBS ");
			// Literal columns like this one keep the alias in the result but give the same fixed
			// value on every row, whatever the view holds.
			sql.append("      ,0                                       AS C_CD_PED_COMPRA ");
			sql.append("      ,TRANS.VLR_DESC                          AS C_VLR_DESC ");
			sql.append("      ,TRANS.VLR_ENCG_FIN                      AS C_VLR_ENCG_FIN ");
			sql.append("      ,TRANS.PERC_ICMS_ENCG_FIN                AS C_PERC_ICMS_ENCG_FIN ");
			sql.append("      ,TRANS.VLR_DESC                          AS C_VLR_DESCONTO ");
			sql.append("      ,TRANS.VLR_IPI                           AS C_VLR_IPI ");
			sql.append("      ,TRANS.VLR_BASE_SUBS                     AS C_VLR_BASE_ICMS_SUBS ");
			sql.append("      ,TRANS.VLR_BASE_ICMS                     AS C_VLR_BASE_ICMS ");
			sql.append("      ,TRANS.VLR_FRETE                         AS C_VLR_FRETE ");
			sql.append("      ,TRANS.NF_IPI_BASE_CALC                  AS C_NF_IPI_BASE_CALC ");
			sql.append("      ,TRANS.STS_PED                           AS C_STS_PED ");
			sql.append("      ,TRANS.CD_PROD                           AS I_CD_PROD ");
			sql.append("      ,TRANS.DS_PROD                           AS I_DS_PROD ");
			sql.append("      ,TRANS.CD_UN_CP                          AS I_CD_UN_CP ");
			sql.append("      ,TRANS.QT_IT                             AS I_QTDE_PROD ");
			sql.append("      ,TRANS.VLR_IT                            AS I_VLR_PROD_UNIT ");
			sql.append("      ,TRANS.VLR_TOT_IT                        AS I_VLR_PROD_TOTAL ");
			sql.append("      ,TRANS.ALIQ_ICMS                         AS I_PERC_PROD_ICMS ");
			sql.append("      ,TRANS.PERC_IPI                          AS I_PERC_PROD_IPI ");
			sql.append("      ,TRANS.VLR_IPI_IT                        AS I_VLR_PROD_IPI ");
			sql.append("      ,TRANS.PERC_DESC                         AS I_PERC_PROD_DESC ");
			sql.append("      ,TRANS.CD_TRIB                           AS I_CD_TRIB ");
			sql.append("      ,TRANS.TP_MOV                            AS I_TP_MOV ");
			sql.append("      ,TRANS.VLR_NF                            AS C_VLR_NF ");
			sql.append("      ,TRANS.DT_ENT                            AS C_DT_ENT ");
			sql.append("      ,TRANS.DT_EMI_NF                         AS C_DT_EMIS_NF ");
			sql.append("      ,TRANS.DT_CAD                            AS C_DT_CAD ");
			// If no entry note has been registered yet, this yields 0 rather than null.
			sql.append("      ,ISNULL(TRANS.NR_NF_ENT, 0)              AS C_NR_NF_ENT ");
			sql.append("      ,TRANS.CD_FILIAL_DEST                    AS C_CD_FILIAL_DEST ");
			sql.append("      ,0 AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ");
			sql.append("      ,TRANS.PERC_IVA                          AS I_PERC_PROD_IVA_ST ");
			// A missing pack quantity counts as 1, so it leaves quantities unchanged instead of
			// turning them to null.
			sql.append("      ,ISNULL(TRANS.QT_EMB,1)                  AS I_APRES_QT_CP ");
			sql.append("      ,TRANS.VLR_ICMS_IT                       AS I_VLR_PROD_ICMS ");
			sql.append("      ,TRANS.VLR_BASE_SUBS_IT                  AS I_VLR_PROD_BASE_ST ");
			sql.append("      ,TRANS.VLR_ICMS_SUBS_IT                  AS I_VLR_PROD_ICMS_ST ");
			sql.append("      ,TRANS.VLR_BASE_ICMS_IT                  AS I_VLR_PROD_BASE_ICMS ");
			sql.append("      ,TRANS.VLR_CUSTO_IT                      AS I_VLR_CUSTO_IT ");
			sql.append("      ,TRANS.CD_NT_OP                          AS I_CD_NT_OP ");
			sql.append("      ,TRANS.VLR_ISENTO_IT                     AS I_VLR_ISENTO_IT ");
			sql.append("      ,TRANS.VLR_OUTROS_IT                     AS I_VLR_OUTROS_IT ");
			sql.append("      ,TRANS.DEST_ORIG                         AS C_DEST_ORIG ");
			sql.append("      ,TRANS.CD_PED                            AS C_CD_PED_FORN ");
			sql.append("      ,TRANS.STS_NF                            AS C_STS_NF ");
			sql.append("      ,TRANS.DS_MOV_OP                         AS I_DS_MOV_OP ");
			sql.append("      ,TRANS.DS_MOV_OP_USUAL                   AS I_DS_MOV_OP_USUAL ");
			sql.append("      ,TRANS.PROD_LIBERADO                     AS I_PROD_LIBERADO ");
			sql.append("      ,TRANS.VLR_DESC_IT                       AS I_VLR_PROD_DESC ");
			sql.append("      ,TRANS.CALC_SUBS_PMC                     AS I_CALC_SUBS_PMC ");
			sql.append("      ,TRANS.PERC_REDU_SUBS_PMC                AS I_PERC_REDU_SUBS_PMC ");
			sql.append("      ,TRANS.VLR_TABELA                        AS I_VLR_TABELA ");
			sql.append("      ,TRANS.CHEKIN                            AS C_CHEKIN ");
			sql.append("      ,TRANS.FLAG_NAO_ANALISAR_CUSTO           AS I_FLAG_NAO_ANALISAR_CUSTO ");
			sql.append("      ,TRANS.VLR_OUTROS_DESPESAS               AS C_VLR_OUTROS ");
			sql.append("      ,TRANS.FLAG_GERAR_CROSS                  AS C_FLAG_GERAR_CROSS ");
			sql.append("      ,TRANS.VLR_PROD_PMC                      AS I_VLR_PROD_PMC ");
			sql.append("      ,TRANS.PERC_REDU_BASE_ICMS               AS I_PERC_PROD_RED_BASE_ICMS ");
			sql.append("      ,TRANS.PERC_REDU_BASE_SUBS               AS I_PERC_PROD_RED_BASE_ST ");
			sql.append("      ,TRANS.VLR_PROD_FRETE                    AS I_VLR_PROD_FRETE ");
			sql.append("      ,TRANS.VLR_BASE_PIS                      AS I_VLR_BASE_PIS ");
			sql.append("      ,TRANS.VLR_PIS                           AS I_VLR_PIS ");
			sql.append("      ,TRANS.PERC_ALIQ_PIS                     AS I_PERC_ALIQ_PIS ");
			sql.append("      ,0                                       AS I_CD_SIT_OPERA_SIMPLES_NACIO ");
			sql.append("      ,0                                       AS I_MODALI_BASE_ICMS ");
			sql.append("      ,0                                       AS I_MODALI_BASE_ICMS_SUBST ");
			sql.append("      ,0                                       AS I_VLR_CRED_BASE_SN ");
			sql.append("      ,0                                       AS I_VLR_CRED_ICMS_SN ");
			// Square brackets are only T-SQL identifier quoting. They name the same column as an
			// unbracketed reference would.
			sql.append("      ,TRANS.[VLR_BASE_ICMS_RET]               AS I_VLR_BASE_ICMS_RET ");
			sql.append("      ,TRANS.[VLR_ICMS_RET]                    AS I_VLR_ICMS_RET ");
			sql.append("      ,TRANS.VLR_BASE_COFINS                   AS I_VLR_BASE_COFINS ");
			sql.append("      ,TRANS.VLR_COFINS                        AS I_VLR_COFINS ");
			sql.append("      ,TRANS.PERC_ALIQ_COFINS                  AS I_PERC_ALIQ_COFINS ");
			sql.append("      ,TRANS.CD_IT                             AS I_CD_CTR_IT ");
			sql.append("      ,TRANS.UNID                              AS I_UNID ");
			sql.append("      ,TRANS.FLAG_NAO_CREDITAR_IMPOSTO         AS I_FLAG_NAO_CREDITAR_IMPOSTO ");
			// A missing value becomes 1, and a decimal comma becomes a dot, so '1,5' comes back as
			// '1.5'. Because of REPLACE, the column comes back as text, not as a number.
			sql.append("      ,REPLACE(ISNULL(TRANS.APRES_EMB_CP, 1), ',', '.')           AS I_APRES_EMB_CP ");
			sql.append("      ,TRANS.TP_TRANSF_VENDA_GRUPO             AS C_TP_TRANSF_VENDA_GRUPO ");
			sql.append("      ,TRANS.CD_NT_MOV_ENTRADA                 AS C_CD_NT_MOV_ENTRADA ");
			sql.append("      ,ISNULL(TRANS.FLAG_IGNORAR_PMC_SUBST, 0) AS I_FLAG_IGNORAR_PMC_SUBST ");
			sql.append("      ,ISNULL(TRANS.[CTR_PMC], 0)              AS I_CTR_PMC ");
			sql.append("      ,0                                       AS I_FLAG_N_GERAR_DAR ");
			sql.append("      ,0                                       AS I_SUBS_TRIB ");
			sql.append("      ,0                                       AS I_SUBS_TRIB_ANT ");
			sql.append("      ,TRANS.VLR_DESC_FINAN                    AS I_VLR_DESC_FINAN ");
			sql.append("      ,TRANS.PERC_DESC_FINAN                   AS I_PERC_DESC_FINAN ");
			sql.append("      ,0                                       AS I_VLR_OUTRAS_DESPESAS ");
			sql.append("      ,0                                       AS C_FLAG_ICMS_RETIDO_CALCULADO ");
			sql.append("      ,TRANS.CTR_LOTE_FILIAL                   AS C_CTR_LOTE_FILIAL ");
			sql.append("      ,0                                       AS I_FLAG_USAR_EMB_DANFE ");
			sql.append("      ,TRANS.VLR_CUSTO_GERENCIAL_TRANSF        AS I_VLR_CUSTO_GERENCIAL_TRANSF ");
			sql.append("      ,TRANS.FLAG_PERMITE_RESSARCIMENTO_ICMS   AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS ");
			sql.append("      ,TRANS.NR_NCM                            AS I_NCM ");
			sql.append("      ,TRANS.VLR_CUSTO_ACERTO                  AS I_VLR_CUSTO_ACERTO ");
			sql.append("      ,TRANS.VLR_ICMS_DESONERADO               AS I_VLR_ICMS_DESONERADO ");
			sql.append("      ,TRANS.ICMS_DESONERADO_MOTIVO            AS I_ICMS_DESONERADO_MOTIVO ");
			sql.append("      ,TRANS.ALIQ_ICMS_INTERNO                 AS I_PERC_PROD_ICMS_ST ");
			sql.append("      ,0                                       AS I_CFOP ");
			sql.append("      ,0                                       AS C_FLAG_GRP_ECON ");
			sql.append("      ,0                                       AS C_XML_TRANSF ");
			sql.append("      ,TRANS.VLR_ICMS_OP                       AS I_VLR_ICMS_OP ");
			sql.append("      ,TRANS.PERC_DIFERIMENTO                  AS I_PERC_DIFERIMENTO ");
			sql.append("      ,TRANS.VLR_ICMS_DIFERIMENTO              AS I_VLR_ICMS_DIFERIMENTO ");
			sql.append("      ,TRANS.FLAG_NAO_ABATER_ICMS_DESONERADO   AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
			sql.append("      ,TRANS.FLAG_ICMS_SUBST_PAGO_ANTERIOR     AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
			sql.append("      ,TRANS.PERC_ICMS_RET                     AS I_PERC_ICMS_RET ");
			// This flag is always 2 for transfer notes, unlike the other literal flags, which are
			// 0.
			sql.append("      ,2                                       AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
			sql.append("      ,TRANS.VLR_BASE_FECOP_ST               AS I_VLR_BASE_FECOP_ST ");
			sql.append("      ,TRANS.PERC_FECOP_ST                   AS I_PERC_FECOP_ST ");
			sql.append("      ,TRANS.VLR_FECOP_ST                    AS I_VLR_FECOP_ST ");
			sql.append("      ,TRANS.CAB_VLR_FECOP_ST                AS C_VLR_FECOP_ST ");
			sql.append("      ,TRANS.VLR_BASE_FECOP                  AS I_VLR_BASE_FECOP ");
			sql.append("      ,TRANS.PERC_FECOP                      AS I_PERC_FECOP ");
			sql.append("      ,TRANS.VLR_FECOP                       AS I_VLR_FECOP ");
			sql.append("      ,TRANS.CAB_VLR_FECOP                   AS C_VLR_FECOP ");
			sql.append("      ,TRANS.VLR_BASE_FECOP_ST_RET           AS I_VLR_BASE_FECOP_ST_RET ");
			sql.append("      ,TRANS.PERC_FECOP_ST_RET               AS I_PERC_FECOP_ST_RET ");
			sql.append("      ,TRANS.VLR_FECOP_ST_RET                AS I_VLR_FECOP_ST_RET ");
			sql.append("      ,TRANS.CAB_VLR_FECOP_ST_RET            AS C_VLR_FECOP_ST_RET ");
			sql.append("      ,0                                     AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
			sql.append("      ,TRANS.CD_BENEF                        AS I_CD_BENEF ");
			sql.append("      ,TRANS.CD_BENEF_RED                    AS I_CD_BENEF_RED ");
			sql.append("      ,TRANS.TP_PROD                         AS I_TP_PROD ");
			sql.append("      ,TRANS.VLR_CUSTO_PROD_ORIG             AS I_VLR_CUSTO_PROD_ORIG ");
			// The bar code is always an empty string for transfer items.
			sql.append("      ,''                                    AS I_CD_BARRA ");
			sql.append("      ,TRANS.FLAG_ORIG_PROD_NF_ENT           AS I_FLAG_ORIG_PROD_NF_ENT  ");
			sql.append("      ,TRANS.VLR_ICMS_SUBSTITUTO             AS I_VLR_ICMS_SUBSTITUTO  ");
			sql.append("      ,TRANS.FLAG_VLR_ICMS_DESONERADO_DESCONTO  AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
			sql.append("      ,0                                     AS I_ABATER_ICMS_DESONERADO_ITEM   ");
			sql.append("FROM   [DBO].[V_EST_NF_SAI_TRANSF_AUTOMATICA]  AS TRANS ");
			// The company is fixed to 1 here. dpe.getCdEmp() only takes part in the
			// divergence-release lookup further down, not in this filter.
			sql.append("WHERE  CD_EMP = 1 ");
			sql.append("       AND CD_FILIAL = ? ");
			sql.append("       AND CD_NF = ? ");
			pstmt = connection.prepareStatement(sql.toString());
			// The step's supplier code is bound to CD_FILIAL and its control code to CD_NF. The
			// not-found message below reports this same pair as filial and nota, so the two must
			// stay in step.
			pstmt.setInt(1, dpe.getCdForn());
			pstmt.setInt(2, dpe.getCdCtr());
			resultSet = pstmt.executeQuery();
			// dpe.hashCode() is the error key. A missing note is not thrown but recorded in
			// RegistryErro under that key, and the method then returns null, so callers have to
			// check both the return value and the registry.
			notaFiscal = setObjetoNotaFiscal(dpe.hashCode(), resultSet, false, false);
			if(notaFiscal == null) {
				RegistryErro.setErrorForChave(dpe.hashCode(), new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, 
						String.format("Nota fiscal (filial %s - nota %s) de transferência não encontrada",
								dpe.getCdForn(), dpe.getCdCtr())));
			} else {
				// This ties the note to the same registry key that a not-found error would have
				// used.
				notaFiscal.setHashErro(dpe.hashCode());
				ud.validarOperacao(notaFiscal);
				notaFiscal.setCdUsuLiberouCustoVariacao(ud.getUsuarioLiberDivergencia(dpe.getCdEmp(), dpe.getCdForn(), dpe.getCdCtr()));
			}
		} catch(SQLException ex) {
			String msg = "Erro ao capturar nota fiscal de trasnferência";
			throw new RetornoException(msg, ex);
		}finally{
			// Only the result set and statement are released here. The connection from
			// getConexaoPrincipal is left open.
			super.fecharCursores(resultSet, pstmt);
		}
		return notaFiscal;
	}

	/**
	 * Captura os dados das faturas a partir do banco de dados
	 * 
	 * @param resultSet ResulSet de onde são extraídos os dados
	 * @param nf Nota fiscal relacionada a estes dados
	 * @return Coleção de faturas
	 * 
	 * @throws SQLException Possui exceção interna 
	 */
	private Collection<DebitoCredito> setObjetoFaturas(ResultSet resultSet, 
			NotaFiscal nf) throws SQLException {
		String titulo = null;
		DebitoCredito credito = null;
		Collection<DebitoCredito> pcs = new ArrayList<DebitoCredito>();
		PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
		// An empty result set yields an empty collection, and the note's credit data is left
		// untouched.
		while (resultSet.next()) {
			credito = new DebitoCredito();
			// Parcels are numbered from 1 in read order, so the result set's ordering decides
			// which title gets which parcel number.
			credito.setParc(pcs.size()+1);
			// The title number is NR_TITULO, a dash, and the parcel number passed through
			// Utils.padLeft with width 2. The same string serves as both the document number and
			// the title number.
			titulo = resultSet.getString("NR_TITULO") +
					"-" + Utils.padLeft(2, credito.getParc());
			
			// This is overwritten on every row, so after the loop the credit keeps the
			// VLR_ORIGINAL of the last row read.
			cnf.setVlrOriginalFatura(resultSet.getBigDecimal("VLR_ORIGINAL"));
			credito.setDtVencto(resultSet.getDate("DT_VENCTO"));
			credito.setVlrDp(resultSet.getBigDecimal("VLR_TITULO"));
			credito.setVlrNf(cnf.getVlrNf());
			credito.setVlrDesc(resultSet.getBigDecimal("VLR_DESC"));
			
			credito.setCdNf(cnf.getCdNf());
			credito.setNrDoc(titulo);
			credito.setNrTit(titulo);
			credito.setCdEmp(nf.getCdEmp());
			credito.setCdFilial(nf.getCdFilial());
			credito.setCodClienteOuFornecedor(nf.getEmitente().getCodigo());
			credito.setDtCad(super.getDateDB());
			// Every generated credit is recorded under user 1.
			credito.setCdUsu(1);
			credito.setDtEmis(cnf.getDtEmiNf());
			// The balance is the title value minus its discount, so 100.00 - 5.00 = 95.00. A SQL
			// NULL in VLR_TITULO or VLR_DESC comes back from getBigDecimal as null and makes this
			// line throw NullPointerException.
			credito.setSldDp(credito.getVlrDp().subtract(credito.getVlrDesc()));
			credito.setCob(EPagamentoFormaCobranca.fromCode(resultSet.getInt("COB")));
			pcs.add(credito);
		}
		return pcs;
	}
	
	/**
	 * This method inserts one check-in line for the step's current item into the temporary table.
	 * It reports success only when the insert does not throw. Any SQLException surfaces as
	 * RetornoException, never as an unsuccessful Resultado.
	 */
	public Resultado addCheckinTemp(DanfeProvisorioEtapa danfeProvisorioEtapa) throws RetornoException {
		Connection connection = null;
		PreparedStatement pstmt = null;
		StringBuilder sql = null;
		ResultSet resultSet = null;
		try {
			connection = this.conexao.getConexaoPrincipal();
			sql = new StringBuilder();
			
			sql.append(" INSERT INTO EST_NF_ENT_CHECKIN_ENTRADA_TEMP (CD_EMP, CD_FILIAL, CD_FORN, NR_NF ");
			sql.append(" ,CD_PROD, DS_PROD, QT_PROD) ");
			sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?) ");
			pstmt = connection.prepareStatement(sql.toString());
			
			// The company is always 1, matching the fixed company filter used when loading
			// transfer notes.
			pstmt.setInt(1, 1);
			pstmt.setInt(2, danfeProvisorioEtapa.getCdFilial());
			pstmt.setInt(3, danfeProvisorioEtapa.getCdForn());
			pstmt.setInt(4, danfeProvisorioEtapa.getNrNf());
			pstmt.setInt(5, danfeProvisorioEtapa.getCheckOutItem().getCdProd());
			pstmt.setString(6, danfeProvisorioEtapa.getCheckOutItem().getDsProd());
			// The checked-in quantity is written as a double, so fractional quantities are kept.
			pstmt.setDouble(7, danfeProvisorioEtapa.getCheckOutItem().getCheckIn());
			pstmt.execute();
			Resultado resultado = new Resultado();
			resultado.setSucesso(true);
			return resultado;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao adicionar checkout temporario", ex);
		} finally {
			 super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Data access for entry check-in of transfer invoices and their temporary check-in rows. Every
	 * method uses the main connection, wraps SQLException in RetornoException and closes its statement
	 * in finally. CD_EMP is fixed to 1 in every statement.
	 */
	/**
	 * Removes the temporary check-in row of one product for a filial, invoice number and supplier.
	 * The result is always a success; failure reaches the caller only as RetornoException.
	 * getCheckOutItem() must not be null.
	 */
	public Resultado DeleteCheckinTemp(DanfeProvisorioEtapa danfeProvisorioEtapa) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			sql.append(" DELETE FROM EST_NF_ENT_CHECKIN_ENTRADA_TEMP WHERE CD_FILIAL = ? AND NR_NF = ? AND CD_PROD = ? AND CD_FORN = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, danfeProvisorioEtapa.getCdFilial());
			pstmt.setInt(2, danfeProvisorioEtapa.getNrNf());
			pstmt.setInt(3, danfeProvisorioEtapa.getCheckOutItem().getCdProd());
			pstmt.setInt(4, danfeProvisorioEtapa.getCdForn());

			pstmt.execute();

			Resultado resultado = new Resultado();

			resultado.setSucesso(true);

			return resultado;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao limpar checkout temporario", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Reads back what addCheckinTemp wrote for the DANFE's filial, supplier and note number: one
	 * CheckOutItem (cdProd, dsProd, checkIn) per product, ordered by product.
	 */
	public List<CheckOutItem> getProdCheckTemp(DanfeProvisorioEtapa danfeProvisorioEtapa) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT CD_PROD, DS_PROD, QT_PROD FROM EST_NF_ENT_CHECKIN_ENTRADA_TEMP ");
			sql.append("WHERE  CD_EMP = 1 AND CD_FILIAL = ? AND CD_FORN = ? AND NR_NF = ? ");
			sql.append("ORDER  BY CD_PROD ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, danfeProvisorioEtapa.getCdFilial());
			pstmt.setInt(2, danfeProvisorioEtapa.getCdForn());
			pstmt.setInt(3, danfeProvisorioEtapa.getNrNf());

			resultSet = pstmt.executeQuery();
			List<CheckOutItem> itens = new ArrayList<CheckOutItem>();
			while (resultSet.next()) {
				CheckOutItem item = new CheckOutItem();
				item.setCdProd(resultSet.getInt("CD_PROD"));
				item.setDsProd(resultSet.getString("DS_PROD"));
				item.setCheckIn(resultSet.getDouble("QT_PROD"));
				itens.add(item);
			}
			return itens;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar checkout temporario", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * tpDoc 0 reads the outgoing transfer invoice. tpDoc 2 finds the transfer control through the
	 * WMS order. Any other value reads the transfer by its control number. Each row becomes one
	 * CheckOutItem, ordered by product description.
	 */
	public List<CheckOutItem> getItensNotaFiscalTransf(PendenciaEntrada pe) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			UtilDao utilDao = new UtilDao(conexao);
			StringBuilder sql = new StringBuilder();

			// Two views are queried with identical filters and merged by UNION, which also drops
			// rows that are identical in both.
			if (pe.getTpDoc() == 0) {
				sql.append("SELECT V_EST_NF_SAI_TRANSF.CD_NF, ");
				sql.append("       V_EST_NF_SAI_TRANSF.CD_PROD, ");
				sql.append("       V_EST_NF_SAI_TRANSF.DS_PROD, ");
				sql.append("       SUM(V_EST_NF_SAI_TRANSF.QT_IT) ");
				sql.append("       AS QT_IT, ");
				// VALIDOU is 0 when the left join found no check-in row for the invoice.
				sql.append("       ISNULL(CD_USU, 0) ");
				sql.append("       AS VALIDOU, ");
				sql.append("       (SELECT TOP 1 CD_BARRA ");
				sql.append("        FROM   EST_PROD_CD_BARRA ");
				sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = V_EST_NF_SAI_TRANSF.CD_EMP ");
				sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = V_EST_NF_SAI_TRANSF.CD_PROD) ");
				sql.append("       AS CD_BARRA, ");
				// ORIG_RESSUP is the first transfer control linked to the invoice's sales order,
				// or 0 when none is linked.
				sql.append(
						"       ISNULL((SELECT TOP (1) EST_PROD_TRANSF_PED_VD.CD_CTR ");
				sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
				sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
				sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = ");
				sql.append("                                 EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ");
				sql.append("                                     EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = ");
				sql.append("                                     EST_NF_SAI_PED_VD.CD_PED ");
				sql.append("               WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ");
				sql.append("                          EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append("                      AND V_EST_NF_SAI_TRANSF.CD_NF = ");
				sql.append("       EST_NF_SAI_PED_VD.CD_NF), 0) AS ");
				sql.append("       ORIG_RESSUP ");
				sql.append("FROM   V_EST_NF_SAI_TRANSF ");
				sql.append("       LEFT OUTER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
				sql.append("                    ON V_EST_NF_SAI_TRANSF.CD_EMP = ");
				sql.append("                       EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
				sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ");
				sql.append("                           EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
				sql.append("                       AND V_EST_NF_SAI_TRANSF.CD_NF = ");
				sql.append("                           EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
				sql.append("WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = 1 ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_CLI = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.NF_NF = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_NF_SERIE = ? ");
				sql.append("GROUP  BY V_EST_NF_SAI_TRANSF.CD_EMP, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_NF, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_PROD, ");
				sql.append("          V_EST_NF_SAI_TRANSF.DS_PROD, ");
				sql.append("          CD_USU, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_FILIAL ");
				sql.append("UNION ");
				sql.append("SELECT V_EST_NF_SAI_TRANSF.CD_NF, ");
				sql.append("       V_EST_NF_SAI_TRANSF.CD_PROD, ");
				sql.append("       V_EST_NF_SAI_TRANSF.DS_PROD, ");
				sql.append(
						"       SUM(V_EST_NF_SAI_TRANSF.QT_IT)                                              AS QT_IT, ");
				sql.append("       ISNULL(CD_USU, 0)                                                           AS VALIDOU, ");
				sql.append("       (SELECT TOP 1 CD_BARRA ");
				sql.append("        FROM   EST_PROD_CD_BARRA ");
				sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = V_EST_NF_SAI_TRANSF.CD_EMP ");
				sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = V_EST_NF_SAI_TRANSF.CD_PROD)        AS CD_BARRA, ");
				sql.append(
						"       ISNULL((SELECT TOP (1) EST_PROD_TRANSF_PED_VD.CD_CTR ");
				sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
				sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
				sql.append(
						"                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append(
						"                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append(
						"                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED ");
				sql.append(
						"               WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append(
						"                      AND V_EST_NF_SAI_TRANSF.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append(
						"                      AND V_EST_NF_SAI_TRANSF.CD_NF = EST_NF_SAI_PED_VD.CD_NF), 0) AS ORIG_RESSUP ");
				sql.append("FROM   V_EST_NF_SAI_TRANSF_PRC_FILIAL_RC_CLI AS V_EST_NF_SAI_TRANSF ");
				sql.append("       LEFT OUTER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
				sql.append(
						"                    ON V_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
				sql.append(
						"                       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
				sql.append(
						"                       AND V_EST_NF_SAI_TRANSF.CD_NF = EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
				sql.append("WHERE  V_EST_NF_SAI_TRANSF.CD_EMP = 1 ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_FILIAL = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_CLI = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.NF_NF = ? ");
				sql.append("       AND V_EST_NF_SAI_TRANSF.CD_NF_SERIE = ? ");
				sql.append("GROUP  BY V_EST_NF_SAI_TRANSF.CD_EMP, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_NF, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_PROD, ");
				sql.append("          V_EST_NF_SAI_TRANSF.DS_PROD, ");
				sql.append("          CD_USU, ");
				sql.append("          V_EST_NF_SAI_TRANSF.CD_FILIAL ");
				// This ORDER BY sorts the whole union, not only the second SELECT.
				sql.append("ORDER  BY DS_PROD ");

				// There are eight placeholders. Positions 1-4 belong to the first SELECT and 5-8
				// repeat the same values for the second. The origin filial binds to CD_FILIAL and
				// the logged filial to CD_CLI.
				pstmt = connection.prepareStatement(sql.toString());
				pstmt.setInt(1, pe.getCdFilialOrg());
				pstmt.setInt(2, pe.getCdFilialLogada());
				pstmt.setInt(3, pe.getNrDoc());
				pstmt.setInt(4, pe.getSerieNotaFiscal().getCdNfSerie());
				pstmt.setInt(5, pe.getCdFilialOrg());
				pstmt.setInt(6, pe.getCdFilialLogada());
				pstmt.setInt(7, pe.getNrDoc());
				pstmt.setInt(8, pe.getSerieNotaFiscal().getCdNfSerie());
			} else {
				// CD_CTR is aliased as CD_NF and QT_AT as QT_IT so that setNotaFiscalTransf reads
				// both branches by the same column names. ORIG_RESSUP is the constant 'SIM' here.
				sql.append("SELECT EST_PROD_TRANSF_IT.CD_CTR                                           AS ");
				sql.append("       CD_NF, ");
				sql.append("       EST_PROD_TRANSF_IT.CD_PROD, ");
				sql.append("       EST_PROD.DS_PROD, ");
				sql.append("       EST_PROD_TRANSF_IT.QT_AT                                            AS ");
				sql.append("       QT_IT, ");
				sql.append("       'SIM'                                                               AS ");
				sql.append("       ORIG_RESSUP, ");
				sql.append("       (SELECT TOP 1 CD_BARRA ");
				sql.append("        FROM   EST_PROD_CD_BARRA ");
				sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = EST_PROD_TRANSF_IT.CD_EMP ");
				sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = EST_PROD_TRANSF_IT.CD_PROD) AS ");
				sql.append("       CD_BARRA, ");
				// VALIDOU is the user of the first check-in reached through the sales-order link,
				// or 0 when there is none.
				sql.append(
						"       ISNULL((SELECT TOP (1) EST_NF_SAI_CHECKIN_ENTRADA.CD_USU ");
				sql.append("               FROM   EST_PROD_TRANSF_PED_VD ");
				sql.append("                      INNER JOIN EST_NF_SAI_PED_VD ");
				sql.append("                              ON EST_PROD_TRANSF_PED_VD.CD_EMP = ");
				sql.append("                                 EST_NF_SAI_PED_VD.CD_EMP ");
				sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ");
				sql.append("                                     EST_NF_SAI_PED_VD.CD_FILIAL ");
				sql.append("                                 AND EST_PROD_TRANSF_PED_VD.CD_PED = ");
				sql.append("                                     EST_NF_SAI_PED_VD.CD_PED ");
				sql.append("                      INNER JOIN EST_NF_SAI_CHECKIN_ENTRADA ");
				sql.append("                              ON EST_NF_SAI_PED_VD.CD_EMP = ");
				sql.append("                                 EST_NF_SAI_CHECKIN_ENTRADA.CD_EMP ");
				sql.append("                                 AND EST_NF_SAI_PED_VD.CD_FILIAL = ");
				sql.append("                                     EST_NF_SAI_CHECKIN_ENTRADA.CD_FILIAL ");
				sql.append("                                 AND EST_NF_SAI_PED_VD.CD_NF = ");
				sql.append("                                     EST_NF_SAI_CHECKIN_ENTRADA.CD_NF ");
				sql.append("               WHERE  EST_PROD_TRANSF.CD_EMP = EST_PROD_TRANSF_PED_VD.CD_EMP ");
				sql.append("                      AND EST_PROD_TRANSF.CD_FILIAL = ");
				sql.append("                          EST_PROD_TRANSF_PED_VD.CD_FILIAL ");
				sql.append("                      AND EST_PROD_TRANSF.CD_CTR = ");
				sql.append(
						"              EST_PROD_TRANSF_PED_VD.CD_CTR), 0) ");
				sql.append("                                      AS VALIDOU ");
				sql.append("FROM   EST_PROD_TRANSF ");
				sql.append("       INNER JOIN EST_PROD_TRANSF_IT ");
				sql.append("               ON EST_PROD_TRANSF.CD_EMP = EST_PROD_TRANSF_IT.CD_EMP ");
				sql.append("                  AND EST_PROD_TRANSF.CD_FILIAL = EST_PROD_TRANSF_IT.CD_FILIAL ");
				sql.append("                  AND EST_PROD_TRANSF.CD_CTR = EST_PROD_TRANSF_IT.CD_CTR ");
				sql.append("       INNER JOIN EST_PROD ");
				sql.append("               ON EST_PROD_TRANSF_IT.CD_EMP = EST_PROD.CD_EMP ");
				sql.append("                  AND EST_PROD_TRANSF_IT.CD_PROD = EST_PROD.CD_PROD ");
				sql.append("WHERE  EST_PROD_TRANSF.CD_EMP = 1 ");
				sql.append("       AND EST_PROD_TRANSF.CD_FILIAL = ? ");
				sql.append("       AND EST_PROD_TRANSF.CD_FIL_DEST = ? ");
				// Items with a remaining quantity of zero or less are left out.
				sql.append("       AND EST_PROD_TRANSF_IT.QT_AT > 0 ");
				// This is a scalar subquery compared with "=". If the WMS order maps to more than
				// one control, the database raises an error, which surfaces as RetornoException.
				// If it maps to none, no rows are returned.
				if(pe.getTpDoc() == 2) {
				    sql.append("AND EST_PROD_TRANSF.CD_CTR = (SELECT CD_CTR FROM EST_PROD_TRANSF_EST_WMS_SAI ");
					sql.append("WHERE EST_PROD_TRANSF_EST_WMS_SAI.CD_EMP = 1 AND ");
					sql.append("EST_PROD_TRANSF_EST_WMS_SAI.CD_FILIAL = ? AND EST_PROD_TRANSF_EST_WMS_SAI.CD_PED_WMS = ?) ");
				} else {
					sql.append("       AND EST_PROD_TRANSF.CD_CTR = ? ");
				}
				sql.append("ORDER  BY DS_PROD ");

				// Binding follows placeholder order. For tpDoc 2, position 3 is the filial inside
				// the WMS subquery and position 4 is the WMS order number taken from nrDoc.
				pstmt = connection.prepareStatement(sql.toString());
				pstmt.setInt(1, pe.getCdFilialOrg());
				pstmt.setInt(2, pe.getCdFilialLogada());
				if(pe.getTpDoc() == 2) {
					pstmt.setInt(3, pe.getCdFilialOrg());
					pstmt.setInt(4, pe.getNrDoc());
				} else {
					pstmt.setInt(3, pe.getNrDoc());
				}
			}

			resultSet = pstmt.executeQuery();
			List<CheckOutItem> itemCheckOut = setNotaFiscalTransf(resultSet);
			// This makes one extra lookup per item. produtoCdBarra is filled separately from the
			// CD_BARRA column read in the query.
			for (CheckOutItem checkOutItem : itemCheckOut) {
				checkOutItem.setProdutoCdBarra(utilDao.getCodigoBarra(checkOutItem.getCdProd()));
			}
			return itemCheckOut;
		} catch (SQLException ex) {
			final String msg = "Erro ao capturar nota fiscal de trasnferência";
			throw new RetornoException(msg, ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Maps each row to a CheckOutItem; CD_NF goes into cdCtr. A null CD_BARRA becomes "".
	 * ORIG_RESSUP is read as text in both branches: numeric in tpDoc 0 (for example 0 reads as
	 * "0") and 'SIM' otherwise. An empty result gives an empty list.
	 */
	private List<CheckOutItem> setNotaFiscalTransf(ResultSet rs) throws SQLException {
		List<CheckOutItem> itens = new ArrayList<CheckOutItem>();

		while (rs.next()) {
			CheckOutItem item = new CheckOutItem();
			item.setCdCtr(rs.getInt("CD_NF"));
			item.setCdProd(rs.getInt("CD_PROD"));
			item.setCdBarra(rs.getString("CD_BARRA") == null ? "" : rs.getString("CD_BARRA"));
			item.setDsProd(rs.getString("DS_PROD"));
			item.setQtProd(rs.getInt("QT_IT"));
			item.setValidou(rs.getInt("VALIDOU"));
			item.setOrigRessup(rs.getString("ORIG_RESSUP"));
			itens.add(item);
		}

		return itens;
	}

	public Resultado DeleteCheckinTransfTemp(PendenciaEntrada tranferencia) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			// The table choice must match addCheckinTransfTemp so that rows inserted there can be
			// removed here. For tpDoc 0, cdCtr is compared with CD_NF.
			if (tranferencia.getTpDoc() == 0) {
				sql.append(
						" DELETE FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP WHERE CD_FILIAL = ? AND CD_NF = ? AND CD_PROD = ? ");
			} else {
				sql.append(
						" DELETE FROM EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP WHERE CD_FILIAL = ? AND CD_CTR = ? AND CD_PROD = ?");
			}

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, tranferencia.getCdFilialOrg());
			pstmt.setInt(2, tranferencia.getCdCtr());
			pstmt.setInt(3, tranferencia.getCheckOutItem().getCdProd());

			pstmt.execute();

			Resultado resultado = new Resultado();

			resultado.setSucesso(true);

			return resultado;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao limpar checkout temporario", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Inserts one temporary check-in row per call, in the table chosen by tpDoc. The key is cdCtr:
	 * it is CD_NF for tpDoc 0 and CD_CTR otherwise.
	 */
	public Resultado addCheckinTransfTemp(PendenciaEntrada tranferencia) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			if (tranferencia.getTpDoc() == 0) {
				sql.append(
						" INSERT INTO EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP (CD_EMP, CD_FILIAL, CD_NF, CD_PROD, QT_IT_CHECK) ");
				sql.append(" VALUES (?, ?, ?, ?, ?) ");
			} else {
				sql.append(
						" INSERT INTO EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QT_IT_CHECK)");
				sql.append(" VALUES (?, ?, ?, ?, ?) ");
			}

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, 1);
			pstmt.setInt(2, tranferencia.getCdFilialOrg());
			pstmt.setInt(3, tranferencia.getCdCtr());
			pstmt.setInt(4, tranferencia.getCheckOutItem().getCdProd());
			// The checked quantity is bound as a double. getCheckOutItem() must not be null.
			pstmt.setDouble(5, tranferencia.getCheckOutItem().getCheckIn());

			pstmt.execute();

			Resultado resultado = new Resultado();

			resultado.setSucesso(true);

			return resultado;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao adicionar checkout temporario", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Reads back what addCheckinTransfTemp wrote: one CheckOutItem (cdProd, checkIn) per product,
	 * from the table chosen by tpDoc as there, for the origin filial and cdCtr (CD_NF for tpDoc 0,
	 * CD_CTR otherwise).
	 */
	public List<CheckOutItem> getProdCheckTempTransf(PendenciaEntrada tranferencia) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			if (tranferencia.getTpDoc() == 0) {
				sql.append("SELECT CD_PROD, QT_IT_CHECK FROM EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP ");
				sql.append("WHERE  CD_EMP = 1 AND CD_FILIAL = ? AND CD_NF = ? ");
			} else {
				sql.append("SELECT CD_PROD, QT_IT_CHECK FROM EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP ");
				sql.append("WHERE  CD_EMP = 1 AND CD_FILIAL = ? AND CD_CTR = ? ");
			}
			sql.append("ORDER  BY CD_PROD ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, tranferencia.getCdFilialOrg());
			pstmt.setInt(2, tranferencia.getCdCtr());

			resultSet = pstmt.executeQuery();
			List<CheckOutItem> itens = new ArrayList<CheckOutItem>();
			while (resultSet.next()) {
				CheckOutItem item = new CheckOutItem();
				item.setCdProd(resultSet.getInt("CD_PROD"));
				item.setCheckIn(resultSet.getDouble("QT_IT_CHECK"));
				itens.add(item);
			}
			return itens;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar checkin temporario", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * The product with this barcode (cdProd, dsProd, cdBarra), or null when the barcode is unknown.
	 */
	public CheckOutItem getProdutoByCdBarra(String cdBarra) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT TOP 1 EST_PROD.CD_PROD, ");
			sql.append("       EST_PROD.DS_PROD, ");
			sql.append("       EST_PROD_CD_BARRA.CD_BARRA ");
			sql.append("FROM   EST_PROD_CD_BARRA ");
			sql.append("       INNER JOIN EST_PROD ");
			sql.append("               ON EST_PROD_CD_BARRA.CD_EMP = EST_PROD.CD_EMP ");
			sql.append("                  AND EST_PROD_CD_BARRA.CD_PROD = EST_PROD.CD_PROD ");
			sql.append("WHERE  EST_PROD_CD_BARRA.CD_EMP = 1 ");
			sql.append("       AND EST_PROD_CD_BARRA.CD_BARRA = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setString(1, cdBarra);

			resultSet = pstmt.executeQuery();
			CheckOutItem item = null;
			if (resultSet.next()) {
				item = new CheckOutItem();
				item.setCdProd(resultSet.getInt("CD_PROD"));
				item.setDsProd(resultSet.getString("DS_PROD"));
				item.setCdBarra(resultSet.getString("CD_BARRA"));
			}
			return item;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar produto pelo código de barras " + cdBarra, ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Fills dsProd of the given item from its cdProd and returns it; null when the product does
	 * not exist.
	 */
	public CheckOutItem getProdutoByCdProd(CheckOutItem item) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT DS_PROD FROM EST_PROD ");
			sql.append("WHERE  CD_EMP = 1 AND CD_PROD = ? ");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, item.getCdProd());

			resultSet = pstmt.executeQuery();
			if (!resultSet.next()) {
				return null;
			}
			item.setDsProd(resultSet.getString("DS_PROD"));
			return item;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao buscar produto " + item.getCdProd(), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Returns true when at least one entry check-in row exists for the origin filial and cdCtr
	 * (matched against CD_NF). The selected column is only tested for existence.
	 */
	public boolean ValidaNotaFiscalTransf(PendenciaEntrada tranferencia) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			sql.append("SELECT CD_EMP FROM EST_NF_SAI_CHECKIN_ENTRADA ");
			sql.append("WHERE  CD_EMP = 1 AND CD_FILIAL = ? AND CD_NF = ?");

			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, tranferencia.getCdFilialOrg());
			pstmt.setInt(2, tranferencia.getCdCtr());

			resultSet = pstmt.executeQuery();

			return resultSet.next();
		} catch (SQLException ex) {
			final String msg = "Erro ao capturar nota fiscal de trasnferência";
			throw new RetornoException(msg, ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

    public Resultado GravarNotaFiscalTransf(PendenciaEntrada tranferencia) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            // Only the statement and result set are closed below; the connection belongs to
            // conexao and stays open.
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO   EST_NF_SAI_CHECKIN_ENTRADA ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_NF, CD_USU, CHECKIN_DIVERGENCIA, CD_MOV_OP) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");
            pstmt = connection.prepareStatement(sql.toString());
            // CD_EMP is always 1, the same company the ressuprimento query filters on.
            pstmt.setInt(1, 1);
            pstmt.setInt(2, tranferencia.getCdFilialOrg());
            // The transfer's cdCtr is stored in the CD_NF column; getNotasRessuprimento reads
            // CD_NF back into cdCtr.
            pstmt.setInt(3, tranferencia.getCdCtr());
            pstmt.setInt(4, tranferencia.getCdUsu());
            // The divergence flag is stored as 1 for true and 0 for false.
            pstmt.setInt(5, tranferencia.isDiferenca() ? 1 : 0);
            pstmt.setInt(6, tranferencia.getCdMovOp());
            pstmt.execute();
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
           
        } 
         catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência",ex);
         }
        finally{super.fecharCursores(resultSet, pstmt);}
    }

    public List<PendenciaEntrada> getNotasRessuprimento(PendenciaEntrada pe) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" EST_NF_SAI_PED_VD.CD_NF, ");
            sql.append(" EST_NF_SAI_PED_VD.CD_FILIAL ");
            sql.append(" FROM EST_PROD_TRANSF_PED_VD ");
            sql.append(" INNER JOIN EST_NF_SAI_PED_VD ");
            sql.append(" ON (EST_PROD_TRANSF_PED_VD.CD_EMP = EST_NF_SAI_PED_VD.CD_EMP) ");
            sql.append(" AND (EST_PROD_TRANSF_PED_VD.CD_FILIAL = EST_NF_SAI_PED_VD.CD_FILIAL) ");
            sql.append(" AND (EST_PROD_TRANSF_PED_VD.CD_PED = EST_NF_SAI_PED_VD.CD_PED) ");
            sql.append(" WHERE EST_PROD_TRANSF_PED_VD.CD_EMP = 1 ");
            sql.append(" AND EST_PROD_TRANSF_PED_VD.CD_FILIAL = ? ");
            sql.append(" AND EST_PROD_TRANSF_PED_VD.CD_CTR = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pe.getCdFilialOrg());
            pstmt.setInt(2, pe.getCdCtr());
            resultSet = pstmt.executeQuery();
            // The rows are mapped here, inside the try, because the finally block closes the
            // result set as soon as this method returns.
            return setNotasRessuprimento(resultSet);
        } 
         catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg,ex);
         }
        finally{super.fecharCursores(resultSet, pstmt);}
    }

    /**
     * Yields an empty list when no rows match; each item carries only cdCtr and cdFilialOrg.
     */
    private List<PendenciaEntrada> setNotasRessuprimento(ResultSet rs) throws SQLException {
        List<PendenciaEntrada> itens = new ArrayList<>();
        while (rs.next()) {
            PendenciaEntrada item = new PendenciaEntrada();
            // CD_NF is read back into cdCtr, mirroring GravarNotaFiscalTransf, which writes
            // getCdCtr() into CD_NF.
            item.setCdCtr(rs.getInt("CD_NF"));
            item.setCdFilialOrg(rs.getInt("CD_FILIAL"));
            itens.add(item);
        }
        return itens;
    }

    public Filial getFilial(int cdFilial) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // Created before the query so that a missing filial yields an empty Filial rather than
        // null.
        Filial filial = new Filial();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ");
            sql.append(" NM_FANT FROM PRC_FILIAL WHERE CD_FILIAL = ? ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            resultSet = pstmt.executeQuery();
            // Only the first matching row is used; with no row, nomeFantasia stays unset.
            if(resultSet.next()){
                filial.setNomeFantasia(resultSet.getString("NM_FANT"));
            }
            return filial;
        } 
         catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal de trasnferência";
            throw new RetornoException(msg,ex);
         }
        finally{super.fecharCursores(resultSet, pstmt);}
    }

    /**
     * True when a branch has this CNPJ; '.', '-' and '/' are ignored on both sides.
     */
    public boolean existeFilialByCnpj(String cnpj) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_FILIAL FROM PRC_FILIAL ");
            sql.append("WHERE  REPLACE(REPLACE(REPLACE(CGC, '.', ''), '-', ''), '/', '') = ");
            sql.append("       REPLACE(REPLACE(REPLACE(?, '.', ''), '-', ''), '/', '') ");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setString(1, cnpj);
            resultSet = pstmt.executeQuery();
            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException(String.format("Erro ao buscar filial pelo CNPJ [%s]", cnpj), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

	/**
	 * Reads entrance notes and their items from EST_NF_ENT and EST_NF_ENT_IT. Before reading, it also
	 * flags items in the same table.
	 */
	/**
	 * Retorna objeto nota fiscal entrada<br/>
	 * 
	 * @param hashCodeErro
	 * @param cdFilial
	 * @param cdNotaFiscal
	 * @param processandoDare
	 * @return objeto nota fiscal entrada
	 * @throws RetornoException
	 */
	public NotaFiscal getNotaFiscalEntrada(int hashCodeErro, int cdFilial, int cdNotaFiscal, boolean processandoDare) throws RetornoException {

		PreparedStatement pstmt = null;
		ResultSet resultSet = null;

		try {
			Connection connection = conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();

			// Marca para não gerar DAR os itens cujo tributo não está em EST_TRIB_DARE_GERACAO e sem CST de destino
			// Atualizar tabela EST_NF_ENT_IT
			sql.append("UPDATE IT ");
			// This must run before the SELECT so that the SELECT's filter on FLAG_N_GERAR_DAR sees
			// the flags set here. Only rows still at 0 are touched, so the flag only moves from 0
			// to 1 and a repeated call changes nothing further.
			sql.append("SET    IT.flag_n_gerar_dar = 1 ");
			sql.append("FROM   est_nf_ent_it IT ");
			// Here TRIB is EST_TRIB_DARE_GERACAO. In the SELECT below, the same alias means
			// EST_TRIB.
			sql.append("       left JOIN EST_TRIB_DARE_GERACAO TRIB ");
			sql.append("               ON IT.cd_trib = TRIB.cd_trib ");
			// Company code is fixed at 1 here and again in the SELECT.
			sql.append("WHERE  IT.cd_emp = 1 ");
			sql.append("       AND IT.cd_filial = ? ");
			sql.append("       AND IT.cd_nf = ? ");
			sql.append("       AND IT.flag_n_gerar_dar = 0 ");
			sql.append("       AND TRIB.cd_trib is null AND IT.CD_TRIB_CST_DEST is null;");

			// Consultar as notas
			sql.append("SELECT NOTA.CD_EMP                               AS C_CD_EMP, ");
			// The query returns one row per item. Note-level C_ columns repeat on every item row,
			// while I_ columns vary per item. Constant columns fill fields this query has no
			// source for.
			sql.append("       0                                         AS C_CD_FILIAL_NF_SAI, ");
			sql.append("       NOTA.CD_FILIAL                            AS C_CD_FILIAL, "); // Filial que recebeu a nota
			// The receiving branch is also reported as the recipient.
			sql.append("       NOTA.CD_FILIAL                            AS C_CD_DESTINATARIO, ");
			sql.append("       NOTA.CD_FORN                              AS C_CD_EMITENTE, "); // Código do fornecedor
			sql.append("       NOTA.NR_NF                                AS C_NR_NF, "); // Número da nota fiscal
			sql.append("       0                                         AS C_CD_PED_COMPRA, "); // Pedido de compra
			sql.append("       NOTA.CD_NF                                AS C_CD_CTR, "); // Controle da nota fiscal
			sql.append("       NOTA.VLR_NF                               AS C_VLR_NF, "); // Valor da nota fiscal
			sql.append("       NOTA.DT_EMI_NF                            AS C_DT_EMIS_NF, ");
			sql.append("       NOTA.DT_CAD                               AS C_DT_CAD, ");
			sql.append("       NOTA.NR_PED_FORN                          AS C_CD_PED_FORN, ");
			sql.append("       NOTA.VLR_BASE_ICMS                        AS C_VLR_BASE_ICMS, ");
			sql.append("       NOTA.VLR_ICMS                             AS C_VLR_ICMS, ");
			sql.append("       NOTA.VLR_BASE_ICMS_SUBS                   AS C_VLR_BASE_ICMS_SUBS, ");
			sql.append("       NOTA.VLR_ICMS_SUBS                        AS C_VLR_ICMS_SUBS, ");
			sql.append("       NOTA.VLR_IPI                              AS C_VLR_IPI, ");
			sql.append("       NOTA.VLR_DESC                             AS C_VLR_DESC, ");
			sql.append("       0                                         AS C_VLR_OUTROS, ");
			sql.append("       NOTA.VLR_TOT_PROD                         AS C_VLR_TOT_PROD, ");
			// Same source column as C_VLR_TOT_PROD.
			sql.append("       NOTA.VLR_TOT_PROD                         AS C_VLR_PROD_TOTAL_DANFE, ");
			sql.append("       NOTA.VLR_FRETE                            AS C_VLR_FRETE, ");
			sql.append("       NOTA.CD_NT_MOV                            AS C_CD_NT_MOV_ENTRADA, ");
			sql.append("       NOTA.CD_NF_SERIE                          AS C_CD_NF_SERIE, ");
			sql.append("       0                                         AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO, ");
			sql.append("       NULL                                      AS C_DT_ENT, "); // Data que a nota foi recebida
			sql.append("       IT.CD_PROD                                AS I_CD_PROD, ");
			sql.append("       IT.DS_PROD                                AS I_DS_PROD, ");
			sql.append("       PROD.NR_NCM                               AS I_NCM, ");
			sql.append("       IT.QT_IT                                  AS I_QTDE_PROD, ");
			sql.append("       IT.UN                                     AS I_UNID, ");
			sql.append("       ISNULL(IT.VLR_IT, 0)                      AS I_VLR_PROD_UNIT, ");
			sql.append("       IT.QT_EMB                                 AS I_APRES_QT_CP, ");
			sql.append("       ISNULL(IT.ALIQ_ICMS, 0)                   AS I_PERC_PROD_ICMS, ");
			// Not wrapped in ISNULL, so the total is null when either the unit value or the
			// quantity is null. For example, 2.50 x 4 gives 10.00.
			sql.append("       (IT.VLR_IT * IT.QT_IT)                    AS I_VLR_PROD_TOTAL, ");
			sql.append("       ISNULL(PROD_PRC.VLR_VD, 0)                AS I_VLR_PROD_PMC, ");
			sql.append("       ISNULL(IT.PERC_DESC, 0)                   AS I_PERC_PROD_DESC, ");
			sql.append("       ISNULL(IT.VLR_BASE_ICMS, 0)               AS I_VLR_PROD_BASE_ICMS, ");
			sql.append("       ISNULL(IT.VLR_BASE_SUBS, 0)               AS I_VLR_PROD_BASE_ST, ");
			sql.append("       ISNULL(IT.VLR_ICMS_SUBS, 0)               AS I_VLR_PROD_ICMS_ST, ");
			sql.append("       ISNULL(IT.VLR_ICMS_IT, 0)                 AS I_VLR_PROD_ICMS, ");
			sql.append("       ISNULL(IT.VLR_IPI, 0)                     AS I_VLR_PROD_IPI, ");
			sql.append("       ISNULL(IT.PERC_IPI, 0)                    AS I_PERC_PROD_IPI, ");
			sql.append("       ISNULL(IT.PERC_IVA, 0)                    AS I_PERC_PROD_IVA_ST, ");
			sql.append("       ISNULL(IT.ALIQ_ICMS_INTERNO, 0)           AS I_PERC_PROD_ICMS_ST, "); // Alíquota interna
			// The IPI base is taken from the item's total value, VLR_TOT_IT.
			sql.append("       ISNULL(IT.VLR_TOT_IT, 0)                  AS I_VLR_PROD_BASE_IPI, ");
			sql.append("       IT.SEQ_ITEM                               AS I_CD_CTR_IT, ");
			sql.append("       IT.CD_TRIB                                AS I_CD_TRIB, ");
			sql.append("       ISNULL(IT.VLR_DESC, 0)                    AS I_VLR_PROD_DESC, ");
			sql.append("       ISNULL(IT.PERC_REDU_BASE_SUBS, 0)         AS I_PERC_PROD_RED_BASE_ST, ");
			sql.append("       ISNULL(IT.PERC_REDU_BASE_ICMS, 0)         AS I_PERC_PROD_RED_BASE_ICMS, ");
			sql.append("       ISNULL(IT.VLR_PROD_FRETE,0)               AS I_VLR_PROD_FRETE, ");
			sql.append("       ISNULL(IT.VLR_BASE_PIS, 0)                AS I_VLR_BASE_PIS, ");
			sql.append("       ISNULL(IT.VLR_PIS, 0)                     AS I_VLR_PIS, ");
			sql.append("       ISNULL(IT.PERC_ALIQ_PIS, 0)               AS I_PERC_ALIQ_PIS, ");
			sql.append("       ISNULL(IT.VLR_BASE_COFINS, 0)             AS I_VLR_BASE_COFINS, ");
			sql.append("       ISNULL(IT.VLR_COFINS, 0)                  AS I_VLR_COFINS, ");
			sql.append("       ISNULL(IT.PERC_ALIQ_COFINS, 0)            AS I_PERC_ALIQ_COFINS, ");
			sql.append("       ISNULL(IT.VLR_BASE_ICMS_RET, 0)           AS I_VLR_BASE_ICMS_RET, ");
			sql.append("       ISNULL(IT.VLR_ICMS_RET, 0)                AS I_VLR_ICMS_RET, ");
			sql.append("       IT.CD_SIT_OPERA_SIMPLES_NACIO             AS I_CD_SIT_OPERA_SIMPLES_NACIO, ");
			sql.append("       ISNULL(IT.MODALI_BASE_ICMS_SUBST, 0)      AS I_MODALI_BASE_ICMS_SUBST, ");
			sql.append("       ISNULL(IT.MODALI_BASE_ICMS, 0)            AS I_MODALI_BASE_ICMS, ");
			sql.append("       ISNULL(IT.VLR_CRED_BASE_SN, 0)            AS I_VLR_CRED_BASE_SN, ");
			sql.append("       ISNULL(IT.VLR_CRED_ICMS_SN , 0)           AS I_VLR_CRED_ICMS_SN, ");
			sql.append("       PROD.PROD_LIBERADO                        AS I_PROD_LIBERADO, "); // Produto liberado para venda
			sql.append("       PROD.FLAG_NAO_CREDITAR_IMPOSTO            AS I_FLAG_NAO_CREDITAR_IMPOSTO, ");
			// A value stored with a decimal comma, such as '1,5', comes back as '1.5'.
			sql.append("       REPLACE(PROD.APRES_EMB_CP, ',','.')        AS I_APRES_EMB_CP, ");
			sql.append("       ''                                        AS I_NR_LOTE, ");
			sql.append("       NULL                                      AS I_DT_VALID, ");
			sql.append("       NULL                                      AS I_DT_FABRIC, ");
			sql.append("       0                                         AS I_QTDE_DEVOLUCAO, ");
			sql.append("       ''                                        AS I_CD_BARRA, ");
			sql.append("       ''                                        AS I_CFOP, ");
			sql.append("       0                                         AS I_FLAG_USAR_EMB_DANFE, ");
			sql.append("       ISNULL(PROD.FLAG_IGNORAR_PMC_SUBST,0)     AS I_FLAG_IGNORAR_PMC_SUBST, ");
			sql.append("       ISNULL(PROD.CTR_PMC, 0)                   AS I_CTR_PMC, ");
			sql.append("       IT.FLAG_N_GERAR_DAR                       AS I_FLAG_N_GERAR_DAR, ");
			sql.append("       TRIB.SUBS_TRIB                            AS I_SUBS_TRIB, ");
			sql.append("       TRIB.SUBS_TRIB_ANT                        AS I_SUBS_TRIB_ANT, ");
			sql.append("       1                                         AS C_NFE_VALIDADA, "); // Indica que a nota de entrada já passou pela validação da Nota Fiscal Eletronica
			sql.append("       0                                         AS I_VLR_DESC_FINAN, ");
			sql.append("       SERIE.TP_SR_NFE                           AS C_TP_SR_NFE, "); // Tipo de serie da NF-e
			sql.append("       0                                         AS C_TP_TRANSF_VENDA_GRUPO, ");
			sql.append("       ISNULL(IT.VLR_OUTRAS_DESPESAS, 0)         AS I_VLR_OUTRAS_DESPESAS, ");
			sql.append("       ISNULL(IT.PERC_DESC_FINAN, 0)             AS I_PERC_DESC_FINAN, ");
			sql.append("       0                                         AS C_FLAG_ICMS_RETIDO_CALCULADO, ");
			sql.append("       0                                         AS C_CTR_LOTE_FILIAL, ");
			sql.append("       0                                         AS I_VLR_CUSTO_GERENCIAL_TRANSF, ");
			sql.append("       0                                         AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS, ");
			sql.append("       0                                         AS I_VLR_CUSTO_ACERTO, ");
			sql.append("       0                                         AS I_VLR_ICMS_DESONERADO, ");
			sql.append("       0                                         AS I_ICMS_DESONERADO_MOTIVO, ");
			sql.append("       0                                         AS I_CFOP ");
			sql.append("      ,0                                         AS C_FLAG_GRP_ECON ");
			sql.append("      ,0                                         AS C_XML_TRANSF ");
			sql.append("      ,0                                         AS I_VLR_ICMS_OP ");
			sql.append("      ,0                                         AS I_PERC_DIFERIMENTO ");
			sql.append("      ,0                                         AS I_VLR_ICMS_DIFERIMENTO ");
			sql.append("      ,0                                         AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
			sql.append("      ,1                                         AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
			sql.append("      ,IT.PERC_ICMS_RET                          AS I_PERC_ICMS_RET ");
			sql.append("      ,2                                         AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
			// Valores FECOP
			sql.append("      ,COALESCE(NOTA.VLR_FECOP_ST, 0)            AS C_VLR_FECOP_ST ");
			// Null FECOP values at note and item level read as 0, the same as ISNULL above.
			sql.append("      ,COALESCE(NOTA.VLR_FECOP_ST_RET, 0)        AS C_VLR_FECOP_ST_RET ");
			sql.append("      ,COALESCE(NOTA.VLR_FECOP, 0)               AS C_VLR_FECOP ");
			sql.append("      ,COALESCE(IT.VLR_BASE_FECOP_ST, 0)         AS I_VLR_BASE_FECOP_ST ");
			sql.append("      ,COALESCE(IT.PERC_FECOP_ST, 0)             AS I_PERC_FECOP_ST ");
			sql.append("      ,COALESCE(IT.VLR_FECOP_ST, 0)              AS I_VLR_FECOP_ST ");
			sql.append("      ,COALESCE(IT.VLR_BASE_FECOP_RET, 0)        AS I_VLR_BASE_FECOP_ST_RET ");
			sql.append("      ,COALESCE(IT.PERC_FECOP_RET, 0)            AS I_PERC_FECOP_ST_RET ");
			sql.append("      ,COALESCE(IT.VLR_FECOP_RET, 0)             AS I_VLR_FECOP_ST_RET ");
			sql.append("      ,COALESCE(IT.VLR_BASE_FECOP, 0)            AS I_VLR_BASE_FECOP ");
			sql.append("      ,COALESCE(IT.PERC_FECOP, 0)                AS I_PERC_FECOP ");
			sql.append("      ,COALESCE(IT.VLR_FECOP, 0)                 AS I_VLR_FECOP ");
			sql.append("      ,0                                         AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
			// Código benefício
			sql.append("      ,''                                        AS I_CD_BENEF ");
			sql.append("      ,''                                        AS I_CD_BENEF_RED ");
			sql.append("      ,EST_PROD_CPL.TP_PROD                      AS I_TP_PROD ");
			sql.append("      ,IT.VLR_CUSTO_PROD_ORIG                    AS I_VLR_CUSTO_PROD_ORIG ");
			sql.append("      ,PROD.FLAG_ORIG_PROD_NF_ENT                AS I_FLAG_ORIG_PROD_NF_ENT  ");
			sql.append("      ,COALESCE(IT.VLR_ICMS_SUBSTITUTO, 0)       AS I_VLR_ICMS_SUBSTITUTO  "); // Valor de ICMS substituto
			sql.append("      ,0                                         AS I_VLR_ISENTO_IT ");
			sql.append("      ,0                                         AS I_VLR_OUTROS_IT ");
			sql.append("      ,NOTA.FLAG_VLR_ICMS_DESONERADO_DESCONTO    AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO ");
			sql.append("      ,IT.VLR_PRC_CUSTO                          AS I_VLR_CUSTO_IT ");
			sql.append("      ,0                                         AS I_ABATER_ICMS_DESONERADO_ITEM   ");
			sql.append("FROM   EST_NF_ENT NOTA ");
			// These are inner joins, so some rows vanish entirely. An item with no EST_PROD row,
			// no EST_PROD_CPL row for this branch or no EST_TRIB row yields no row. A note whose
			// series has no EST_NF_SERIE row yields no rows at all.
			sql.append("       INNER JOIN EST_NF_ENT_IT IT ");
			sql.append("               ON NOTA.CD_EMP = IT.CD_EMP ");
			sql.append("                  AND NOTA.CD_FILIAL = IT.CD_FILIAL ");
			sql.append("                  AND NOTA.CD_NF = IT.CD_NF ");
			sql.append("       INNER JOIN EST_PROD PROD ");
			sql.append("               ON IT.CD_EMP = PROD.CD_EMP ");
			sql.append("                  AND IT.CD_PROD = PROD.CD_PROD ");
			sql.append("       INNER JOIN EST_PROD_CPL ");
			sql.append("               ON IT.CD_EMP = EST_PROD_CPL.CD_EMP ");
			sql.append("                  AND IT.CD_FILIAL = EST_PROD_CPL.CD_FILIAL ");
			sql.append("                  AND IT.CD_PROD = EST_PROD_CPL.CD_PROD ");
			sql.append("      INNER JOIN EST_TRIB TRIB ");
			sql.append("               ON IT.CD_TRIB = TRIB.CD_TRIB ");
			sql.append("      INNER JOIN EST_NF_SERIE SERIE ");
			sql.append("               ON NOTA.CD_EMP = SERIE.CD_EMP ");
			sql.append("                  AND NOTA.CD_NF_SERIE = SERIE.CD_NF_SERIE ");
			// Left join because a product may have no price row for the branch. The PMC then reads
			// as 0 through ISNULL.
			sql.append("       LEFT JOIN V_EST_PROD_PRECO_TBL PROD_PRC ");
			sql.append("               ON IT.CD_EMP = PROD_PRC.CD_EMP ");
			sql.append("               AND IT.CD_FILIAL  = PROD_PRC.CD_FILIAL  ");
			sql.append("                  AND IT.CD_PROD = PROD_PRC.CD_PROD ");
			sql.append("WHERE  NOTA.CD_EMP = 1 ");
			sql.append("       AND NOTA.CD_FILIAL = ? ");
			sql.append("       AND NOTA.CD_NF= ? ");
			// Keeps items still allowed to generate DAR, plus flagged items that do carry a
			// destination CST. A null CD_TRIB_CST_DEST fails the comparison, so items flagged by
			// the UPDATE drop out here.
			sql.append("       AND (IT.FLAG_N_GERAR_DAR=0 OR IT.CD_TRIB_CST_DEST >= 0) ");

			// The text holds two statements sent as one batch: the UPDATE, then the SELECT.
			// Placeholders are numbered across both, so 1 and 2 fill the UPDATE and 3 and 4 fill
			// the SELECT. Adding a placeholder to the UPDATE shifts every index after it.
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, cdFilial);
			pstmt.setInt(2, cdNotaFiscal);
			pstmt.setInt(3, cdFilial);
			pstmt.setInt(4, cdNotaFiscal);
			resultSet = pstmt.executeQuery();

			NotaFiscal nfe = this.setObjetoNotaFiscal(hashCodeErro, resultSet, false, processandoDare);

			// A missing note is not an exception. The error is registered under hashCodeErro and
			// null is returned, so callers must check for null.
			if (nfe == null) {
				String mensagem = "Nota fiscal (CONTROLE %s) de entrada não encontrada para filial %s";
				RegistryErro.setErrorForChave(hashCodeErro, new Erro(ECatalogoError.NOTA_NAO_ENCONTRADA, String.format(mensagem, cdNotaFiscal, cdFilial)));
			}

			return nfe;

		} catch (SQLException ex) {
			// Any database failure, not only a missing note, is reported with this not-found text.
			// The SQLException travels as the cause, and nothing is registered under hashCodeErro
			// on this path.
			String msg = "Nota fiscal (CONTROLE %s)  de entrada não encontrada para filial %s";
			throw new RetornoException(String.format(msg, cdNotaFiscal, cdFilial), ex);
			
		} finally {
			// Closes only the result set and the statement. The connection from conexao is left
			// open.
			super.fecharCursores(resultSet, pstmt);
		}
	}

  /**
   * Builds a NotaFiscal from a sales order instead of a fiscal note, so the query must return
   * every column alias that setObjetoNotaFiscal reads. Columns the order has no source for are
   * returned as constant 0, '' or NULL, and removing one of them breaks that contract even when
   * the value is unused here.
   */
  public NotaFiscal getNotaFiscalSaidaPedido(int cdFilial, int nrPedido) throws RetornoException {
    Connection connection;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      connection = this.conexao.getConexaoPrincipal();
      StringBuilder sql = new StringBuilder();
      sql.append("SELECT PED.CD_EMP                             AS C_CD_EMP, ");
      sql.append("       PED.CD_FILIAL                          AS C_CD_EMITENTE, ");
      sql.append("       PED.CD_FILIAL                          AS C_CD_FILIAL, ");
      sql.append("       PED.CD_CLI                             AS C_CD_DESTINATARIO, ");
      sql.append("       0                                      AS C_NR_NF, ");
      sql.append("       PED.CD_PED                             AS C_CD_CTR, ");
      sql.append("       PED.VLR_TOT_PED                        AS C_VLR_NF, ");
      sql.append("       PED.DT_EMI_PED                         AS C_DT_EMIS_NF, ");
      sql.append("       PED.DT_CAD                             AS C_DT_CAD, ");
      sql.append("       0                                      AS C_CD_PED_FORN, ");
      sql.append("       0                                      AS C_VLR_BASE_ICMS, ");
      sql.append("       0                                      AS C_VLR_ICMS, ");
      sql.append("       0                                      AS C_VLR_BASE_ICMS_SUBS, ");
      sql.append("       0                                      AS C_VLR_ICMS_SUBS, ");
      sql.append("       0                                      AS C_VLR_IPI, ");
      sql.append("       PED.VLR_DESC                           AS C_VLR_DESC, ");
      sql.append("       0                                      AS C_VLR_OUTROS, ");
      sql.append("       PED.VLR_TOT_PROD                       AS C_VLR_TOT_PROD, ");
      sql.append("       PED.VLR_TOT_PROD                       AS C_VLR_PROD_TOTAL_DANFE, ");
      sql.append("       0                                      AS C_VLR_FRETE, ");
      sql.append("       PED.CD_NT_MOV                          AS C_CD_NT_MOV_ENTRADA, ");
      sql.append("       0                                      AS C_CD_NF_SERIE, ");
      sql.append("       0                                      AS C_FLAG_LIBERA_ENTRADA_SEM_PEDIDO ,");
      sql.append("       IT.CD_PROD                             AS I_CD_PROD, ");
      sql.append("       PROD.DS_PROD                           AS I_DS_PROD, ");
      sql.append("       PROD.NR_NCM                            AS I_NCM, ");
      sql.append("       IT.QT_IT                               AS I_QTDE_PROD, ");
      sql.append("       UN.DS_UN                               AS I_UNID, ");
      sql.append("       IT.VLR_IT                              AS I_VLR_PROD_UNIT, ");
      sql.append("       PROD.APRES_QT_VD                       AS I_APRES_QT_CP, ");
      sql.append("       0                                      AS I_PERC_PROD_ICMS, ");
      // The item total is computed in the query: unit value 2.50 with quantity 4 gives 10.00.
      sql.append("       ( IT.VLR_IT * IT.QT_IT )               AS I_VLR_PROD_TOTAL, ");
      sql.append("       IT.VLR_PMC                             AS I_VLR_PROD_PMC, ");
      sql.append("       IT.PERC_DESC                           AS I_PERC_PROD_DESC, ");
      sql.append("       0                                      AS I_VLR_PROD_BASE_ICMS, ");
      sql.append("       0                                      AS I_VLR_PROD_BASE_ST, ");
      sql.append("       0                                      AS I_VLR_PROD_ICMS_ST, ");
      sql.append("       0                                      AS I_VLR_PROD_ICMS, ");
      sql.append("       0                                      AS I_VLR_PROD_IPI, ");
      sql.append("       0                                      AS I_PERC_PROD_IPI, ");
      sql.append("       0                                      AS I_PERC_PROD_IVA_ST, ");
      sql.append("       0                                      AS I_PERC_PROD_ICMS_ST, ");
      sql.append("       0                                      AS I_VLR_PROD_BASE_IPI, ");
      sql.append("       0                                      AS I_CD_CTR_IT, ");
      sql.append("       IT.CD_TRIB                             AS I_CD_TRIB, ");
      sql.append("       IT.VLR_DESC                            AS I_VLR_PROD_DESC, ");
      sql.append("       0                                      AS I_PERC_PROD_RED_BASE_ST, ");
      sql.append("       0                                      AS I_PERC_PROD_RED_BASE_ICMS, ");
      sql.append("       0                                      AS I_VLR_PROD_FRETE, ");
      sql.append("       0                                      AS I_VLR_BASE_PIS, ");
      sql.append("       0                                      AS I_VLR_PIS, ");
      sql.append("       0                                      AS I_PERC_ALIQ_PIS, ");
      sql.append("       0                                      AS I_VLR_BASE_COFINS, ");
      sql.append("       0                                      AS I_VLR_COFINS, ");
      sql.append("       0                                      AS I_PERC_ALIQ_COFINS, ");
      sql.append("       0                                      AS I_VLR_BASE_ICMS_RET, ");
      sql.append("       0                                      AS I_VLR_ICMS_RET, ");
      sql.append("       0                                      AS I_CD_SIT_OPERA_SIMPLES_NACIO, ");
      sql.append("       0                                      AS I_MODALI_BASE_ICMS_SUBST, ");
      sql.append("       0                                      AS I_MODALI_BASE_ICMS, ");
      sql.append("       0                                      AS I_VLR_CRED_BASE_SN, ");
      sql.append("       0                                      AS I_VLR_CRED_ICMS_SN, ");
      sql.append("       PROD.PROD_LIBERADO                     AS I_PROD_LIBERADO, ");
      sql.append("       PROD.FLAG_NAO_CREDITAR_IMPOSTO         AS I_FLAG_NAO_CREDITAR_IMPOSTO, ");
      // Replaces a comma with a dot in the sales packaging text, so "1,5" is returned as "1.5".
      sql.append("       REPLACE(PROD.APRES_EMB_VD, ',', '.')   AS I_APRES_EMB_CP, ");
      sql.append("       ''                                     AS I_NR_LOTE, ");
      sql.append("       NULL                                   AS I_DT_VALID, ");
      sql.append("       NULL                                   AS I_DT_FABRIC, ");
      sql.append("       0                                      AS I_QTDE_DEVOLUCAO, ");
      sql.append("       ''                                     AS I_CD_BARRA, ");
      sql.append("       ''                                     AS I_CFOP, ");
      sql.append("       0                                      AS I_FLAG_USAR_EMB_DANFE, ");
      sql.append("       ISNULL(PROD.FLAG_IGNORAR_PMC_SUBST, 0) AS I_FLAG_IGNORAR_PMC_SUBST, ");
      sql.append("       ISNULL(PROD.CTR_PMC, 0)                AS I_CTR_PMC, ");
      sql.append("       0                                      AS I_FLAG_N_GERAR_DAR, ");
      sql.append("       0                                      AS I_SUBS_TRIB, ");
      sql.append("       0                                      AS I_SUBS_TRIB_ANT, ");
      sql.append("       0                                      AS I_VLR_DESC_FINAN, ");
      sql.append("       0                                      AS I_PERC_DESC_FINAN, ");
      sql.append("       0                                      AS C_FLAG_ICMS_RETIDO_CALCULADO, ");
      sql.append("       0                                      AS C_CTR_LOTE_FILIAL, ");
      sql.append("       0                                      AS I_FLAG_PERMITE_RESSARCIMENTO_ICMS, ");
      sql.append("       0                                      AS I_VLR_CUSTO_ACERTO, ");
      sql.append("       0                                      AS I_VLR_ICMS_DESONERADO, ");
      sql.append("       0                                      AS I_ICMS_DESONERADO_MOTIVO, ");
      sql.append("       0                                      AS I_CFOP ");
      sql.append("      ,0                                      AS C_FLAG_GRP_ECON ");
      sql.append("      ,0                                      AS C_XML_TRANSF ");
      sql.append("      ,0                                      AS FLAG_NAO_ABATER_ICMS_DESONERADO ");
      sql.append("      ,1                                      AS FLAG_ICMS_SUBST_PAGO_ANTERIOR ");
      sql.append("      ,IT.PERC_ICMS_RET                       AS I_PERC_ICMS_RET ");
      sql.append("      ,2                                      AS FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA ");
      sql.append("      ,PED.VLR_FECOP_ST                       AS C_VLR_FECOP_ST ");
      sql.append("      ,PED.VLR_FECOP_RET                      AS C_VLR_FECOP_ST_RET ");
      sql.append("      ,PED.VLR_FECOP                          AS C_VLR_FECOP ");
      sql.append("      ,IT.VLR_BASE_FECOP_ST                   AS I_VLR_BASE_FECOP_ST ");
      sql.append("      ,IT.PERC_FECOP_ST                       AS I_PERC_FECOP_ST ");
      sql.append("      ,IT.VLR_FECOP_ST                        AS I_VLR_FECOP_ST ");
      sql.append("      ,IT.VLR_BASE_FECOP_RET                  AS I_VLR_BASE_FECOP_ST_RET ");
      sql.append("      ,IT.PERC_FECOP_RET                      AS I_PERC_FECOP_ST_RET ");
      sql.append("      ,IT.VLR_FECOP_RET                       AS I_VLR_FECOP_ST_RET ");
      sql.append("      ,IT.VLR_BASE_FECOP                      AS I_VLR_BASE_FECOP ");
      sql.append("      ,IT.PERC_FECOP                          AS I_PERC_FECOP ");
      sql.append("      ,IT.VLR_FECOP                           AS I_VLR_FECOP ");
      sql.append("      ,0                                      AS FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE ");
      sql.append("      ,IT.VLR_CUSTO_PROD_ORIG                 AS I_VLR_CUSTO_PROD_ORIG ");
      sql.append("      ,PROD.FLAG_ORIG_PROD_NF_ENT             AS I_FLAG_ORIG_PROD_NF_ENT  ");
      sql.append("      ,0                                      AS I_VLR_ICMS_SUBSTITUTO  ");
      sql.append("      ,0                                      AS I_VLR_ISENTO_IT ");
      sql.append("      ,0                                      AS I_VLR_OUTROS_IT ");
      sql.append("      ,PED.FLAG_VLR_ICMS_DESONERADO_DESCONTO  AS C_FLAG_VLR_ICMS_DESONERADO_DESCONTO   ");
      sql.append("      ,0                                      AS I_VLR_CUSTO_IT   ");
      sql.append("      ,0                                      AS I_ABATER_ICMS_DESONERADO_ITEM   ");
      sql.append("      ,0                                      AS C_CD_FILIAL_NF_SAI ");
      sql.append("      ,0                                      AS C_TP_TRANSF_VENDA_GRUPO ");
      sql.append("      ,0                                      AS C_NFE_VALIDADA ");
      sql.append("      ,0                                      AS C_TP_SR_NFE ");
      sql.append("      ,NULL                                   AS C_DT_ENT ");
      sql.append("      ,0                                      AS C_CD_PED_COMPRA ");
      sql.append("      ,0                                      AS I_VLR_OUTRAS_DESPESAS ");
      sql.append("      ,0                                      AS I_TP_PROD ");
      sql.append("      ,0                                      AS I_VLR_CUSTO_GERENCIAL_TRANSF ");
      sql.append("      ,0                                      AS I_PERC_DIFERIMENTO ");
      sql.append("      ,0                                      AS I_VLR_ICMS_OP ");
      sql.append("      ,0                                      AS I_VLR_ICMS_DIFERIMENTO ");
      sql.append("      ,''                                     AS I_CD_BENEF ");
      sql.append("      ,''                                     AS I_CD_BENEF_RED ");
      // The header columns (C_) repeat on every row because of the item join; each row is one
      // order item (I_).
      sql.append("FROM   EST_PED_VD PED ");
      sql.append("       INNER JOIN EST_PED_VD_IT IT ");
      sql.append("               ON PED.CD_EMP = IT.CD_EMP ");
      sql.append("                  AND PED.CD_FILIAL = IT.CD_FILIAL ");
      sql.append("                  AND PED.CD_PED = IT.CD_PED ");
      // The joins are inner, so an order item with no matching product, or a product with no
      // matching sales unit, is dropped from the resulting note.
      sql.append("       INNER JOIN EST_PROD PROD ");
      sql.append("               ON IT.CD_EMP = PROD.CD_EMP ");
      sql.append("                  AND IT.CD_PROD = PROD.CD_PROD ");
      sql.append("       INNER JOIN EST_PROD_UN_MED UN ");
      sql.append("               ON PROD.CD_EMP = UN.CD_EMP ");
      sql.append("                  AND PROD.CD_UN_VD = UN.CD_CTR_UN ");
      // The company code is fixed at 1 here, whatever company the caller works with; only the
      // branch and order number come from the parameters.
      sql.append("WHERE  PED.CD_EMP = 1 ");
      sql.append("       AND PED.CD_FILIAL = ? ");
      sql.append("       AND PED.CD_PED = ? ");
      preparedStatement = connection.prepareStatement(sql.toString());
      preparedStatement.setInt(1, cdFilial);
      preparedStatement.setInt(2, nrPedido);
      resultSet = preparedStatement.executeQuery();
      NotaFiscal nfe = setObjetoNotaFiscal(nrPedido, resultSet, false, false);
      // A null note is reported with the same message as a database error below, so callers see
      // both cases as "pre-invoice not found".
      if (nfe == null) {
        String msg = "Pre-fatura %s de saida não encontrada para filial %s";
        throw new RetornoException(String.format(msg, nrPedido, cdFilial));
      }
      return nfe;
    } catch (SQLException ex) {
      String msg = "Pre-fatura %s de saida não encontrada para filial %s";
      throw new RetornoException(String.format(msg, nrPedido, cdFilial), ex);
    } finally {
      // Only the result set and statement are closed; the principal connection stays open for
      // later calls.
      super.fecharCursores(resultSet, preparedStatement);
    }
  }

  /**
   * Returns true as soon as one DAR row exists for the note; the CD_DAR value itself is not read.
   */
  public boolean isDare(int cdEmp, int cdFilial, long cdNf) throws RetornoException {
    Connection connection;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      connection = this.conexao.getConexaoPrincipal();
      StringBuilder sql = new StringBuilder();
      sql.append(" SELECT CD_DAR FROM EST_NF_ENT_DAR WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ?");
      preparedStatement = connection.prepareStatement(sql.toString());
      preparedStatement.setInt(1, cdEmp);
      preparedStatement.setInt(2, cdFilial);
      preparedStatement.setLong(3, cdNf);
      resultSet = preparedStatement.executeQuery();
      return resultSet.next();
    } catch (SQLException ex) {
      String msg = "Erro ao verificar se DARE existe";
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(resultSet, preparedStatement);
    }
  }

  /**
   * Passes 0 as the DARE type and no simulation map.
   */
  public void addDare(NotaFiscal nf) throws RetornoException {
    addDare(nf, null, 0);
  }

  /**
   * Passes no simulation map, so no simulated items are added.
   */
  public void addDare(NotaFiscal nf, int dareFecopSt) throws RetornoException {
    addDare(nf, null, dareFecopSt);
  }

  /**
   * Geração de DAR baseado nos itens da NF
   *
   * @param nf dados da nota fiscal entrada em processamento
   * @param mapSimulacaoSub somente é passado por parâmetro caso seja uma simulação de substituição
   * @throws RetornoException exceção
   */
  public void addDare(NotaFiscal nf, Map<ETipoSubstituicao, Collection<NotaFiscalItem>> mapSimulacaoSub, int dareFecopSt) throws RetornoException {
    // The DAR header, its items and the cost recalculation run as separate steps on the principal
    // connection.
    Connection connection;
    PreparedStatement preparedStatement = null;
    ResultSet rs = null;
    // The credit note is read before the try block because its number is used in the error
    // message.
    PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
    try {
      connection = this.conexao.getConexaoPrincipal();
      String toXML = "";
      // The processing XML is stored only when Utils.saveXml is set; otherwise XML_PROCESSAMENTO
      // receives an empty string.
      if (Utils.saveXml) {
        toXML = XmlParser.toXml(nf);
      }
      StringBuilder sql = new StringBuilder();
      sql.append("DECLARE @CD_EMP INT ");
      sql.append("DECLARE @CD_DAR INT ");
      sql.append("SET @CD_EMP = ? ");
      // DAR numbers are sequential per company and read in the same batch as the insert: with no
      // rows for the company the first number is 1, and with a maximum of 41 the next is 42.
      sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WHERE CD_EMP = @CD_EMP); ");
      sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
      sql.append("            ([CD_EMP], ");
      sql.append("             [CD_FILIAL], ");
      sql.append("             [CD_NF], ");
      sql.append("             [CD_DAR], ");
      sql.append("             [VLR_DAR], ");
      sql.append("             [DT_CAD], ");
      sql.append("             [CD_USU], ");
      sql.append("             [VLR_DAR_DIF], ");
      sql.append("             [VLR_DAR_RECOLHER], ");
      sql.append("             [XML_PROCESSAMENTO], ");
      sql.append("             [APLICATIVO], ");
      sql.append("             [VERSAO_APLICATIVO], ");
      sql.append("             [TIPO_DARE]) ");
      // DT_CAD gets the server date converted with style 112, an eight-digit yyyymmdd text with no
      // time part.
      sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
      // The batch ends with a SELECT of the new number, which is why it runs through executeQuery
      // and the number is read from the result set.
      sql.append("SELECT @CD_DAR AS CD_DAR ");
      preparedStatement = connection.prepareStatement(sql.toString());
      preparedStatement.setInt(1, nf.getCdEmp());
      preparedStatement.setInt(2, nf.getCdFilial());
      // CD_NF receives the provisional DANFE control code, not the note number. The same key is
      // passed to doRecalcularCusto below.
      preparedStatement.setLong(3, nf.getCdCtrDanfeProvisorio());
      // The DAR value is the ICMS ST total plus the FECOP ST total, for example 100.00 + 2.00 =
      // 102.00. The same sum goes to VLR_DAR_RECOLHER.
      preparedStatement.setBigDecimal(4, nf.totalVlrIcmsSubs().add(nf.totalVlrFecopSt()));
      preparedStatement.setInt(5, nf.getCdUsu());
      // VLR_DAR_DIF is always written as 0.
      preparedStatement.setFloat(6, 0);
      preparedStatement.setBigDecimal(7, nf.totalVlrIcmsSubs().add(nf.totalVlrFecopSt()));
      preparedStatement.setString(8, toXML);
      preparedStatement.setString(9, nf.getAplicativo());
      preparedStatement.setString(10, nf.getVersaoAplicativo());
      // TIPO_DARE receives dareFecopSt, which is 0 when one of the shorter overloads is used.
      preparedStatement.setInt(11, dareFecopSt);
      rs = preparedStatement.executeQuery();
      if (rs.next()) {
        // The items are attached to the new DAR first, then costs are recalculated for the note.
        // Simulated items are added afterwards, and only when a simulation map was given.
        addDareItem(rs.getInt("CD_DAR"), nf);
        doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());
        if (mapSimulacaoSub != null) {
          addDareItemSimulado(rs.getInt("CD_DAR"), nf, mapSimulacaoSub);
        }
      } else {
        // Missing the generated number is raised as an SQLException, so it gets the same wrapping
        // and message as a database error.
        throw new SQLException("Não foi possível capturar número de DAR");
      }
    } catch (SQLException ex) {
      String msg = "Erro ao adicionar DAR da nota fiscal " + cnf.getNrNf();
      throw new RetornoException(msg, ex);
    } finally {
      super.fecharCursores(rs, preparedStatement);
    }
  }

    /*
    //####### ################################## #######//
    //####### ### SCRIPTS PARA CRIAÇÃO DE DAR ### #######//
    //####### ################################## #######//
     */
    public void addDareItem(int cdDar, NotaFiscal nf) throws RetornoException {
        // Writes the item rows of an existing DAR with both ICMS and FECOP ST values. The FECOP ST
        // columns are filled only when the item's tax parameters allow it; otherwise they get
        // zero.
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();
                // Items without a tax object or a tributação get no DAR row. If every item is
                // skipped, an empty batch is executed and no rows are written.
                if (imposto == null || item.getTributacao() == null) {
                    continue;
                }

                pstmt.setInt(1, nf.getCdEmp());
                pstmt.setInt(2, nf.getCdFilial());
                // CD_NF receives the provisional DANFE control number (a long), not the invoice
                // number used in the error message.
                pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                pstmt.setInt(4, item.getCdProd());
                pstmt.setInt(5, cdDar);
                pstmt.setBigDecimal(6, imposto.getVlrBaseIcms());
                // Only these three values go through Round.round4; the other amounts and rates are
                // stored as the item computed them.
                pstmt.setBigDecimal(7, Round.round4(imposto.getVlrIcmsSubs()));
                pstmt.setBigDecimal(8, Round.round4(imposto.getVlrBaseIcmsSubs()));
                pstmt.setBigDecimal(9, Round.round4(imposto.getVlrIcms()));
                pstmt.setBigDecimal(10, imposto.getAliqIcms());
                pstmt.setBigDecimal(11, imposto.getPercIva());
                pstmt.setFloat(12, 0);
                pstmt.setInt(13, item.getTributacao().getCdTrib());
                pstmt.setInt(14, item.getCdNtOp());
                pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                pstmt.setBigDecimal(16, item.getTributacao().getParamImposto().getPercIcmsDestino());
                pstmt.setBigDecimal(17, imposto.getPercRed());
                pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                pstmt.setBigDecimal(19, item.getVlrPmc());
                pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                pstmt.setBigDecimal(22, item.getVlrPmpf());
                pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());

                // FECOP ST is copied only when generating a FECOP ST DAR is enabled and the FECOP
                // ST substitution type is 0. Any other combination zeroes columns 24 to 26, so the
                // row still binds all 26 placeholders.
                if (item.getTributacao().getParamImposto().isGerarDarFecopSt() && item.getTributacao().getParamImposto().getTpSubsTribFecopSt() == 0) {
                    pstmt.setBigDecimal(24, imposto.getVlrFecopSt());
                    pstmt.setBigDecimal(25, imposto.getVlrBaseFecopSt());
                    pstmt.setBigDecimal(26, imposto.getPercFecopSt());
                } else {
                    pstmt.setBigDecimal(24, BigDecimal.ZERO);
                    pstmt.setBigDecimal(25, BigDecimal.ZERO);
                    pstmt.setBigDecimal(26, BigDecimal.ZERO);
                }

                pstmt.addBatch();
            }

            pstmt.executeBatch();

        } catch (SQLException ex) {
            // Every SQLException, including a batch failure partway through, is rethrown as
            // RetornoException with the invoice number from the credit payment.
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Creates an ICMS DAR header for the invoice, then its item rows, then recalculates cost. The
     * order matters: the item rows need the CD_DAR that the header insert assigns. dareFecopSt is
     * stored in TIPO_DARE.
     */
    public void addDareIcms(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            // When saveXml is off, XML_PROCESSAMENTO is stored as an empty string, not NULL.
            String toXML = "";
            if (Utils.saveXml) {
                toXML = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");

            sql.append("SET @CD_EMP = ? ");
            // The next DAR number is per company, not per branch: MAX(CD_DAR)+1 over all of
            // CD_EMP's rows. COALESCE makes the first DAR of a company 1, and a company whose
            // highest is 41 gets 42.
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WHERE CD_EMP = @CD_EMP); ");

            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [XML_PROCESSAMENTO], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO], ");
            sql.append("             [TIPO_DARE]) ");
            // @CD_EMP and @CD_DAR are reused here, so only the first ? feeds CD_EMP. The remaining
            // ten ? map in order to parameters 2 to 11 below. DT_CAD is the database server's date
            // in style 112 (yyyymmdd), not the client's.
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            // This final SELECT returns the CD_DAR that was just assigned; executeQuery reads it
            // below.
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            // VLR_DAR and VLR_DAR_RECOLHER both receive the invoice's ICMS ST total; VLR_DAR_DIF
            // is always 0.
            pstmt.setBigDecimal(4, nf.totalVlrIcmsSubs());
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            pstmt.setBigDecimal(7, nf.totalVlrIcmsSubs());
            pstmt.setString(8, toXML);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();
            // Without the returned number, the item rows could not be linked to the header, so the
            // method fails instead of continuing.
            if (!rs.next()) {
                throw new SQLException("Não foi possível capturar número de DAR");
            }

            this.addDareItemIcms(rs.getInt("CD_DAR"), nf);

            // Runs only after both the header and all item rows have been inserted.
            doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR ICMS da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Writes the item rows of an ICMS DAR. The ICMS columns are filled as in addDareItem, but the
     * FECOP ST columns are always zero, whatever the tax parameters say.
     */
    public void addDareItemIcms(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();
                // Same skip rule as the other item writers: items without a tax object or a
                // tributação get no row.
                if (imposto == null || item.getTributacao() == null) {
                    continue;
                }

                pstmt.setInt(1, nf.getCdEmp());
                pstmt.setInt(2, nf.getCdFilial());
                pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                pstmt.setInt(4, item.getCdProd());
                pstmt.setInt(5, cdDar);
                pstmt.setBigDecimal(6, imposto.getVlrBaseIcms());
                pstmt.setBigDecimal(7, Round.round4(imposto.getVlrIcmsSubs()));
                pstmt.setBigDecimal(8, Round.round4(imposto.getVlrBaseIcmsSubs()));
                pstmt.setBigDecimal(9, Round.round4(imposto.getVlrIcms()));
                pstmt.setBigDecimal(10, imposto.getAliqIcms());
                pstmt.setBigDecimal(11, imposto.getPercIva());
                pstmt.setFloat(12, 0);
                pstmt.setInt(13, item.getTributacao().getCdTrib());
                pstmt.setInt(14, item.getCdNtOp());
                pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                pstmt.setBigDecimal(16, item.getTributacao().getParamImposto().getPercIcmsDestino());
                pstmt.setBigDecimal(17, imposto.getPercRed());
                pstmt.setBigDecimal(18, imposto.getPercRedSubs());
                pstmt.setBigDecimal(19, item.getVlrPmc());
                pstmt.setBigDecimal(20, item.getVlrBaseIcmsRet());
                pstmt.setBigDecimal(21, item.getVlrIcmsRet());
                pstmt.setBigDecimal(22, item.getVlrPmpf());
                pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());
                pstmt.setBigDecimal(24, BigDecimal.ZERO);
                pstmt.setBigDecimal(25, BigDecimal.ZERO);
                pstmt.setBigDecimal(26, BigDecimal.ZERO);

                pstmt.addBatch();
            }

            pstmt.executeBatch();

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Same flow as addDareIcms, but the header amounts are the invoice's FECOP ST total and the
     * item rows come from addDareItemFecop. It uses the same per-company numbering, so ICMS and
     * FECOP DARs share one CD_DAR sequence.
     */
    public void addDareFecop(NotaFiscal nf, int dareFecopSt) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            String toXML = "";
            if (Utils.saveXml) {
                toXML = XmlParser.toXml(nf);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("DECLARE @CD_EMP INT ");
            sql.append("DECLARE @CD_DAR INT ");

            sql.append("SET @CD_EMP = ? ");
            // Next number is MAX(CD_DAR)+1 for the company, or 1 when it has none.
            sql.append("SET @CD_DAR = (SELECT COALESCE(MAX(CD_DAR), 0) + 1 FROM EST_NF_ENT_DAR WHERE CD_EMP = @CD_EMP); ");

            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_DAR], ");
            sql.append("             [DT_CAD], ");
            sql.append("             [CD_USU], ");
            sql.append("             [VLR_DAR_DIF], ");
            sql.append("             [VLR_DAR_RECOLHER], ");
            sql.append("             [XML_PROCESSAMENTO], ");
            sql.append("             [APLICATIVO], ");
            sql.append("             [VERSAO_APLICATIVO], ");
            sql.append("             [TIPO_DARE]) ");
            // Only the first ? is CD_EMP; @CD_DAR and the server date are filled in SQL, leaving
            // ten ? for parameters 2 to 11.
            sql.append("VALUES      (@CD_EMP, ?, ?, @CD_DAR, ?, CONVERT(CHAR(10),GETDATE(),112), ?, ?, ?, ?, ?, ?, ?); ");
            sql.append("SELECT @CD_DAR AS CD_DAR ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            pstmt.setBigDecimal(4, nf.totalVlrFecopSt());
            pstmt.setInt(5, nf.getCdUsu());
            pstmt.setFloat(6, 0);
            // VLR_DAR and VLR_DAR_RECOLHER both carry the FECOP ST total; VLR_DAR_DIF stays 0.
            pstmt.setBigDecimal(7, nf.totalVlrFecopSt());
            pstmt.setString(8, toXML);
            pstmt.setString(9, nf.getAplicativo());
            pstmt.setString(10, nf.getVersaoAplicativo());
            pstmt.setInt(11, dareFecopSt);

            rs = pstmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("Não foi possível capturar número de DAR");
            }

            this.addDareItemFecop(rs.getInt("CD_DAR"), nf);

            // Cost is recalculated only after the header and its items exist.
            doRecalcularCusto(nf.getCdEmp(), nf.getCdFilial(), nf.getCdCtrDanfeProvisorio());
        } catch (SQLException ex) {
            String msg = "Erro ao adicionar DAR ICMS da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

    /**
     * Writes the item rows of a FECOP ST DAR. The ICMS base, value, rate, reduction, destination
     * rate, PMC and retained-ICMS columns are zeroed. IVA, cost, PMPF, substitution type and the
     * three FECOP ST values are taken from the item.
     */
    public void addDareItemFecop(int cdDar, NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt       = null;
        ResultSet         rs          = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();

        try {
            Connection connection = conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [VLR_PMPF], ");
            sql.append("             [TP_SUBS], ");
            sql.append("             [VLR_FECOP_ST], ");
            sql.append("             [VLR_BASE_FECOP_ST], ");
            sql.append("             [PERC_FECOP_ST]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());

            Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();

            for (NotaFiscalItem item : itens) {
                Imposto imposto = item.getImpostoItem();
                // Items without a tax object or a tributação are skipped, so they appear in the
                // header total only if totalVlrFecopSt counts them.
                if (imposto == null || item.getTributacao() == null) {
                    continue;
                }

                pstmt.setInt(1, nf.getCdEmp());
                pstmt.setInt(2, nf.getCdFilial());
                pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
                pstmt.setInt(4, item.getCdProd());
                pstmt.setInt(5, cdDar);
                // Columns 6 to 10 and 16 to 21 are zeroed so that this row carries no ICMS
                // amounts.
                pstmt.setBigDecimal(6, BigDecimal.ZERO);
                pstmt.setBigDecimal(7, BigDecimal.ZERO);
                pstmt.setBigDecimal(8, BigDecimal.ZERO);
                pstmt.setBigDecimal(9, BigDecimal.ZERO);
                pstmt.setBigDecimal(10, BigDecimal.ZERO);
                pstmt.setBigDecimal(11, imposto.getPercIva());
                pstmt.setFloat(12, 0);
                pstmt.setInt(13, item.getTributacao().getCdTrib());
                pstmt.setInt(14, item.getCdNtOp());
                pstmt.setBigDecimal(15, imposto.getVlrCustoProd());
                pstmt.setBigDecimal(16, BigDecimal.ZERO);
                pstmt.setBigDecimal(17, BigDecimal.ZERO);
                pstmt.setBigDecimal(18, BigDecimal.ZERO);
                pstmt.setBigDecimal(19, BigDecimal.ZERO);
                pstmt.setBigDecimal(20, BigDecimal.ZERO);
                pstmt.setBigDecimal(21, BigDecimal.ZERO);
                pstmt.setBigDecimal(22, item.getVlrPmpf());
                pstmt.setInt(23, item.getTributacao().getParamImposto().getTpSubs());
                // Columns 24 to 26 are filled unconditionally here, unlike addDareItem, which
                // checks the FECOP ST parameters first.
                pstmt.setBigDecimal(24, imposto.getVlrFecopSt());
                pstmt.setBigDecimal(25, imposto.getVlrBaseFecopSt());
                pstmt.setBigDecimal(26, imposto.getPercFecopSt());

                pstmt.addBatch();
            }

            pstmt.executeBatch();

        } catch (SQLException ex) {
            String msg = "Erro ao adicionar iten(s) do DAR da nota fiscal " + cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }

	/**
	 * Data access for entry notes: simulated DAR items, the notes waiting for tax generation, and the
	 * seal/volume check-in tables for transfers. Every method takes the main connection from conexao,
	 * and statements are released through fecharCursores.
	 */
    
    /**
     * Writes one row per item into EST_NF_ENT_DAR_IT_SIMULADO for all substitution groups in the
     * map. All rows go in a single batch, sent once after both loops end.
     */
    public void addDareItemSimulado(int cdDar, final NotaFiscal nf, final Map<ETipoSubstituicao, Collection<NotaFiscalItem>> mapSimulacaoSub) throws RetornoException {
        PreparedStatement pstmt = null;
        int cdIt = 0;
        ResultSet rs = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            final Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_DAR_IT_SIMULADO] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_DAR], ");
            sql.append("             [CD_IT], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [VLR_BASE_ICMS], ");
            sql.append("             [VLR_ICMS_SUBS], ");
            sql.append("             [VLR_BASE_SUBS], ");
            sql.append("             [VLR_ICMS], ");
            sql.append("             [PERC_ICMS], ");
            sql.append("             [PERC_IVA], ");
            sql.append("             [VLR_ICMS_DIFERENCIAL], ");
            sql.append("             [CD_TRIB], ");
            sql.append("             [CD_NT_OP], ");
            sql.append("             [VLR_CUSTO], ");
            sql.append("             [PERC_ICMS_DESTINO], ");
            sql.append("             [PERC_RED_BASE_ICMS], ");
            sql.append("             [PERC_RED_BASE_SUBS], ");
            sql.append("             [VLR_PMC], ");
            sql.append("             [VLR_BASE_ICMS_RETIDO], ");
            sql.append("             [VLR_ICMS_RETIDO], ");
            sql.append("             [TP_SUBS]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            
            pstmt = connection.prepareStatement( sql.toString() );
            // The map key is not stored. TP_SUBS comes from each item's own getTipoSubstituicao(),
            // not from the group the item sits in.
            for(Map.Entry<ETipoSubstituicao, Collection<NotaFiscalItem>> entrySet : mapSimulacaoSub.entrySet()){
                Collection<NotaFiscalItem> itens = entrySet.getValue();
                for(NotaFiscalItem item : itens){
                    Imposto imposto = item.getImpostoItem();
                    if(imposto != null && item.getTributacao() != null){
                        // CD_IT is numbered only over items that are written, starting at 1 on
                        // every call and running across all groups. For example, three items with
                        // the second lacking tax data get CD_IT 1 and 2.
                        cdIt++;

                        pstmt.setInt(1, nf.getCdEmp());
                        pstmt.setInt(2, cdDar);
                        pstmt.setInt(3, cdIt);
                        pstmt.setInt(4, nf.getCdFilial());
                        // The CD_NF column receives the provisional DANFE control number, not the
                        // note number.
                        pstmt.setLong(5, nf.getCdCtrDanfeProvisorio());
                        pstmt.setInt(6, item.getCdProd());
                        pstmt.setBigDecimal(7, imposto.getVlrBaseIcms());
                        // Only the ICMS-ST value, the ST base and the ICMS value go through
                        // Round.round2. The other amounts are stored exactly as the item holds
                        // them.
                        pstmt.setBigDecimal(8, Round.round2(imposto.getVlrIcmsSubs()));
                        pstmt.setBigDecimal(9, Round.round2(imposto.getVlrBaseIcmsSubs()));
                        pstmt.setBigDecimal(10, Round.round2(imposto.getVlrIcms()));
                        pstmt.setBigDecimal(11, imposto.getAliqIcms());
                        pstmt.setBigDecimal(12, imposto.getPercIva());
                        pstmt.setFloat(13, 0);
                        pstmt.setInt(14, item.getTributacao().getCdTrib());

                        pstmt.setInt(15, item.getCdNtOp());
                        pstmt.setBigDecimal(16, imposto.getVlrCustoProd());
                        pstmt.setBigDecimal(17, item.getTributacao().getParamImposto().getPercIcmsDestino());
                        pstmt.setBigDecimal(18, imposto.getPercRed());
                        pstmt.setBigDecimal(19, imposto.getPercRedSubs());
                        pstmt.setBigDecimal(20, item.getVlrPmc());
                        pstmt.setBigDecimal(21, item.getVlrBaseIcmsRet());
                        pstmt.setBigDecimal(22, item.getVlrIcmsRet());
                        // The enum ordinal is stored, so reordering or inserting constants in
                        // ETipoSubstituicao changes the meaning of rows already saved.
                        pstmt.setInt(23, item.getTipoSubstituicao().ordinal());
                        pstmt.addBatch();
                    }
                }
            }
            pstmt.executeBatch();
            

        } catch (SQLException ex) {
            // cnf is read before the try, so the error message can still show the note number.
            String msg = "Erro ao adicionar iten(s) do DAR de simulação da nota fiscal "+cnf.getNrNf();
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }
    
    /**
     * Uses a 90-day window.
     */
    public List<NotaCabecalho> getNotaGeracaoImposto() throws RetornoException {
        return getNotaGeracaoImposto(90);
    }
    
    /**
     * Lists, for company 1, pending DAR notes that have no row in the validation-error table. Each
     * note carries the company's FLAG_TIPO_BASE_GERACAO_DARE setting.
     */
    public List<NotaCabecalho> getNotaGeracaoImposto(int dias) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<NotaCabecalho> ncs = new ArrayList<NotaCabecalho>();
        try {
            final Connection connection = conexao.getConexaoPrincipal();
            // Zero or negative windows fall back to 90 days.
            dias = dias < 1 ? 90 : dias;
            final StringBuilder sql = new StringBuilder();
            // At most 200 notes are returned per call.
            sql.append( "SELECT TOP 200 DAR.CD_EMP, ");
            sql.append( "               DAR.CD_FILIAL, ");
            sql.append( "               DAR.CD_NF, ");
            // Companies without the config key get flag 0.
            sql.append( "               COALESCE(rspardARE.VALOR, 0) AS FLAG_TIPO_DADOS_DARE ");
            sql.append( "FROM   EST_NF_ENT_DAR_PEND DAR ");
            // This LEFT JOIN, together with ERRO.CD_NF IS NULL below, keeps only notes with no
            // validation errors.
            sql.append( "       LEFT JOIN EST_NF_ENT_DAR_ERROS_VALIDACAO ERRO ");
            sql.append( "              ON DAR.CD_EMP = ERRO.CD_EMP ");
            sql.append( "                 AND DAR.CD_FILIAL = ERRO.CD_FILIAL ");
            sql.append( "                 AND DAR.CD_NF = ERRO.CD_NF ");
            sql.append( "       LEFT OUTER JOIN (SELECT CD_EMP, ");
            sql.append( "                               VALOR ");
            sql.append( "                        FROM   PRC_EMP_CONFIG ");
            sql.append( "                        WHERE  CD_CHAVE = 'FLAG_TIPO_BASE_GERACAO_DARE') rspardARE ");
            sql.append( "                    ON DAR.CD_EMP = rspardARE.CD_EMP ");
            sql.append( "WHERE  DAR.CD_EMP = 1 AND ERRO.CD_NF IS NULL ");
            // Style 112 converts the date to yyyymmdd and drops the time, so the window starts at
            // midnight. With dias = 90, entries from 00:00 ninety days ago onward qualify.
            sql.append("       AND DAR.DT_ENT >= CONVERT(CHAR(10), Getdate() - ?, 112) ");

            pstmt = connection.prepareStatement( sql.toString() );
            pstmt.setInt(1, dias);
            rs = pstmt.executeQuery();
            while(rs.next()){
                NotaCabecalho nc = new NotaCabecalho();
                nc.setCdEmp(rs.getInt("CD_EMP"));
                nc.setCdFilial(rs.getInt("CD_FILIAL"));
                nc.setCdNf(rs.getInt("CD_NF"));
                nc.setFlagTipoDadosDare(rs.getInt("FLAG_TIPO_DADOS_DARE"));
                ncs.add(nc);
            }
            return ncs;
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao consultar as notas para geração de imposto", ex);
        } finally {
            super.fecharCursores(rs, pstmt);
        }
    }
    
    /**
     * Returns the quantity held in the temporary check-in table for one product in one volume and
     * seal of company 1. When no row exists, it returns 0.
     */
    public int getItensNotaFiscalTransfLacre(int cdFilial, int cdLacre, int nrVolume, int cdProd) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT QTDE_ITEM ");
            sql.append("FROM   EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP ");
            sql.append("WHERE  CD_EMP = 1 ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_LACRE = ? ");
            sql.append("       AND NR_VOLUME = ? ");
            sql.append("       AND CD_PROD = ? ");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, cdFilial);
            pstmt.setInt(2, cdLacre);
            pstmt.setInt(3, nrVolume);
            pstmt.setInt(4, cdProd);
           
            resultSet = pstmt.executeQuery();
            if(!resultSet.next()){
                return 0;
            }
            // Only the first matching row is read.
            return resultSet.getInt("QTDE_ITEM");
            
            
        } catch (SQLException ex) {
            String msg = "Erro ao capturar quantidade de item da trasnferência";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
        
    }
    
    
    
    /**
     * Items of one volume (filial, resupply, volume number) with the quantity counted so far in
     * the temporary item check-in of its seal, 0 when none. CD_NF carries the resupply (the
     * item's cdCtr). A product is controlled when it is flagged controlled or antibiotic.
     */
    public List<CheckOutItem> getProdCheckLacreTemp(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT LACRE_IT.CD_CTR                          AS CD_NF, ");
            sql.append("       LACRE_IT.CD_PROD, ");
            sql.append("       (SELECT TOP 1 CD_BARRA ");
            sql.append("        FROM   EST_PROD_CD_BARRA ");
            sql.append("        WHERE  EST_PROD_CD_BARRA.CD_EMP = LACRE_IT.CD_EMP ");
            sql.append("               AND EST_PROD_CD_BARRA.CD_PROD = LACRE_IT.CD_PROD) AS CD_BARRA, ");
            sql.append("       EST_PROD.DS_PROD, ");
            sql.append("       SUM(LACRE_IT.QTDE_ITEM)                  AS QT_IT, ");
            sql.append("       CASE WHEN EST_PROD.FLAG_PRODUTO_CONTROLADO = 1 OR EST_PROD.ANTIBIOTICO = 1 THEN 1 ELSE 0 END AS FLAG_PRODUTO_CONTROLADO, ");
            sql.append("       'SIM'                                    AS ORIG_RESSUP, ");
            sql.append("       ISNULL(CHECK_IT_TMP.QTDE_ITEM, 0)        AS QT_IT_CHECKIN ");
            sql.append("FROM   EST_PROD_TRANSF_LACRE_IT LACRE_IT ");
            sql.append("       INNER JOIN EST_PROD ");
            sql.append("               ON LACRE_IT.CD_EMP = EST_PROD.CD_EMP ");
            sql.append("                  AND LACRE_IT.CD_PROD = EST_PROD.CD_PROD ");
            sql.append("       LEFT JOIN EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP CHECK_IT_TMP ");
            sql.append("              ON LACRE_IT.CD_EMP = CHECK_IT_TMP.CD_EMP ");
            sql.append("                 AND LACRE_IT.CD_FILIAL = CHECK_IT_TMP.CD_FILIAL ");
            sql.append("                 AND LACRE_IT.NR_VOLUME = CHECK_IT_TMP.NR_VOLUME ");
            sql.append("                 AND LACRE_IT.CD_LACRE = CHECK_IT_TMP.CD_LACRE ");
            sql.append("                 AND LACRE_IT.CD_PROD = CHECK_IT_TMP.CD_PROD ");
            sql.append("WHERE  LACRE_IT.CD_EMP = 1 ");
            sql.append("       AND LACRE_IT.CD_FILIAL = ? ");
            sql.append("       AND LACRE_IT.CD_CTR = ? ");
            sql.append("       AND LACRE_IT.NR_VOLUME = ? ");
            sql.append("       AND LACRE_IT.QTDE_ITEM > 0 ");
            sql.append("GROUP  BY LACRE_IT.CD_EMP, ");
            sql.append("          LACRE_IT.CD_CTR, ");
            sql.append("          LACRE_IT.CD_PROD, ");
            sql.append("          EST_PROD.DS_PROD, ");
            sql.append("          EST_PROD.FLAG_PRODUTO_CONTROLADO, ");
            sql.append("          EST_PROD.ANTIBIOTICO, ");
            sql.append("          CHECK_IT_TMP.QTDE_ITEM ");
            sql.append("ORDER  BY EST_PROD.DS_PROD ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, v.getCdFilialOrig());
            pstmt.setInt(2, v.getCdCtr());
            pstmt.setInt(3, v.getNumeroVolume());
            resultSet = pstmt.executeQuery();
            return setNotaFiscalTransfLacre(resultSet);
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao buscar os itens checados do volume " + v.getNumeroVolume(), ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Reads the result set to its end, one CheckOutItem per row. The caller keeps ownership of rs
     * and closes it.
     */
    private List<CheckOutItem> setNotaFiscalTransfLacre(ResultSet rs) throws SQLException {
        List<CheckOutItem> itens = new ArrayList<CheckOutItem>();
        while (rs.next()) {

            CheckOutItem item = new CheckOutItem();
            item.setCdCtr(rs.getInt("CD_NF"));
            item.setCdProd(rs.getInt("CD_PROD"));
            // A null barcode becomes an empty string, so callers never see null there.
            item.setCdBarra((rs.getString("CD_BARRA") == null) ? "" : rs.getString("CD_BARRA"));
            item.setDsProd(rs.getString("DS_PROD"));
            item.setQtProd(rs.getInt("QT_IT"));
            item.setProdutoControlado( rs.getBoolean("FLAG_PRODUTO_CONTROLADO") );
            item.setOrigRessup(rs.getString("ORIG_RESSUP"));
            item.setCheckIn(rs.getInt("QT_IT_CHECKIN"));

            itens.add(item);
        }
        return itens;
    }
    
    /**
     * Removes the temporary check-in rows for one product in one volume and seal. The filter has
     * no CD_EMP, so the match does not depend on the company.
     */
    public Resultado DeleteCheckinItensVolumeTemp(Volume v, CheckOutItem chk) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" DELETE FROM  EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP WHERE CD_FILIAL = ? AND NR_VOLUME = ? AND CD_PROD = ? AND CD_LACRE = ?");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, v.getCdFilialOrig() );
            pstmt.setInt(2, v.getNumeroVolume() );
            pstmt.setInt(3, chk.getCdProd() );
            pstmt.setInt(4, v.getCodigoLacre() );
            pstmt.execute();
            
            // Success is reported even when no row was deleted.
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao limpar checkout temporario", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    
    /**
     * Always inserts a new row, with CD_CTR taken from nextCodItem before the statement runs. Use
     * upsertCheckinItensVolumeTemp when the product may already be recorded for this volume and
     * seal.
     */
    public Resultado addCheckinItensVolumeTemp(Volume v, CheckOutItem chk) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
       // Each call consumes a new number, which is computed from the table's current maximum.
       int cdCtr = nextCodItem();
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) ");
            sql.append(" VALUES (?, ?, ?, ?, ?, ?, ?) " );
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, cdCtr);
            pstmt.setInt(4, chk.getCdProd() );
            pstmt.setDouble(5, chk.getCheckIn() );
            pstmt.setInt(6, v.getNumeroVolume() );
            pstmt.setInt(7, v.getCodigoLacre() );
            pstmt.execute();
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar checkout temporario", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * Inserts the product into the temporary check-in table, or replaces its quantity when it
     * already exists for the same filial, volume, product and seal.
     */
    public Resultado upsertCheckinItensVolumeTemp(Volume v, CheckOutItem chk) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        // The number is used only on the insert branch. A matched row keeps its existing CD_CTR.
        int cdCtr = nextCodItem();
        
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            
            sql.append("MERGE INTO EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP AS TARGET ");
            sql.append("USING (SELECT ? AS CD_EMP, ? AS CD_FILIAL, ? AS CD_CTR, ? AS CD_PROD, ? AS QTDE_ITEM, ? AS NR_VOLUME, ? AS CD_LACRE) AS SOURCE ");
            sql.append("ON (TARGET.CD_FILIAL = SOURCE.CD_FILIAL AND ");
            sql.append("     TARGET.NR_VOLUME = SOURCE.NR_VOLUME AND ");
            sql.append("     TARGET.CD_PROD = SOURCE.CD_PROD AND ");
            sql.append("     TARGET.CD_LACRE = SOURCE.CD_LACRE) ");
            sql.append("WHEN MATCHED THEN ");
            // The quantity is overwritten with the new check-in value, not added to the old one.
            sql.append("    UPDATE SET QTDE_ITEM = SOURCE.QTDE_ITEM ");
            sql.append("WHEN NOT MATCHED THEN ");
            sql.append("    INSERT (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD, QTDE_ITEM, NR_VOLUME, CD_LACRE) ");
            // SQL Server requires a MERGE statement to end with a semicolon.
            sql.append("    VALUES (SOURCE.CD_EMP, SOURCE.CD_FILIAL, SOURCE.CD_CTR, SOURCE.CD_PROD, SOURCE.QTDE_ITEM, SOURCE.NR_VOLUME, SOURCE.CD_LACRE);");
            
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, cdCtr);
            pstmt.setInt(4, chk.getCdProd() );
            pstmt.setDouble(5, chk.getCheckIn() );
            pstmt.setInt(6, v.getNumeroVolume() );
            pstmt.setInt(7, v.getCodigoLacre() );
            pstmt.executeUpdate();
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao realizar upsert no checkin temporário", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    /**
     * True when a check-in row already exists in company 1 for this filial, note control number
     * and seal.
     */
    public boolean ValidaNotaLacreTransf(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT CD_EMP FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
            sql.append("WHERE  CD_EMP = 1 AND    CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, v.getCdFilialOrig() );
            pstmt.setInt(2, v.getCdCtr() );
            pstmt.setInt(3, v.getCodigoLacre() );
            resultSet = pstmt.executeQuery();
            return resultSet.next();
        } catch (SQLException ex) {
            String msg = "Erro ao capturar nota fiscal";
            throw new RetornoException(msg, ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    //-------------------Grava na EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA
    public  Resultado GravarVolumeCheckin(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_USU, CD_LACRE, NR_VOLUME) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, v.getCdCtr() );
            pstmt.setInt(4, v.getCdUsu() );
            pstmt.setInt(5, v.getCodigoLacre() );
            pstmt.setInt(6, v.getNumeroVolume() );
            pstmt.execute();
              
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    //valida e volume/nota estão repetidos
    
    public  boolean existeVolumeCheckin(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, v.getCdCtr() );
            pstmt.setInt(4, v.getCodigoLacre() );
            resultSet = pstmt.executeQuery();
            return resultSet.next();
        } catch (SQLException ex) {
            // The message is shared with the insert methods even though this method only reads.
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    //-------------------Grava na EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA
    public  Resultado GravarVolumeNaoCheckin(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA ");
            sql.append("       (CD_EMP, CD_FILIAL, CD_CTR, CD_USU, CD_LACRE, NR_VOLUME) ");
            sql.append("       VALUES ( ?, ?, ?, ?, ?, ? )");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, v.getCdCtr() );
            pstmt.setInt(4, v.getCdUsu() );
            pstmt.setInt(5, v.getCodigoLacre() );
            pstmt.setInt(6, v.getNumeroVolume() );
            pstmt.execute();
              
            
            Resultado resultado = new Resultado();
            resultado.setSucesso(true);
            return resultado;
            
            
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    //valida e volume/nota estão repetidos
    
    public  boolean existeVolumeNaoCheckin(Volume v) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT * FROM EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? AND CD_LACRE = ?");
            
            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, 1 );
            pstmt.setInt(2, v.getCdFilialOrig() );
            pstmt.setInt(3, v.getCdCtr() );
            pstmt.setInt(4, v.getCodigoLacre() );
            resultSet = pstmt.executeQuery();
            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao gravar nota fiscal de transferência", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    
    /**
     * Next CD_CTR for the temporary check-in table. It is the maximum over the whole table plus
     * one, across all companies and filiais. An empty table gives 1; a maximum of 41 gives 42.
     */
    public int nextCodItem() throws RetornoException {

        PreparedStatement pstmt = null;
        ResultSet resultSet = null;

        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT coalesce( Max(CD_CTR), 0) + 1 as ultcod FROM EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP ");
       
            pstmt = connection.prepareStatement(sql.toString());
            resultSet = pstmt.executeQuery();
            
            int cod = (resultSet.next()? resultSet.getInt("ultcod") : 1);
            
            return cod;

        } catch (SQLException e) {
            throw new RetornoException("Erro ao obter o próximo código do checkin temporário", e);

        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

	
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
			if ("|10|23|26|".contains(String.format("|%s|", mo.getTpMov()))){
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
		boolean isFlagGeraRessarcimento = cpa.existeParamFilialEquals(1, nf.getCdFilial(),"FLAG_GERA_RESSARCIMENTO_ICMS_ST_RET","1");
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
					
					if ("|11|15|31|".contains(String.format("|%s|", mo.getTpMov()))){  // para Devolução, Retorno, Remessa de Conserto
						abatimentos = abatimentos.add(item.getVlrIcmsIt());
					}
					else{
						if ("|10|".contains(String.format("|%s|", mo.getTpMov())) && isFlagDeduzIcmsTransfFilial)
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
					
					if ("|11|15|31|".contains(String.format("|%s|", mo.getTpMov()))){  // para Devolução, Retorno, Remessa de Conserto
						abatimentos = abatimentos.add(imposto.getVlrIcms());	
					}
					else{
						if ("|10|".contains(String.format("|%s|", mo.getTpMov())) && isFlagDeduzIcmsTransfFilial)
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

	/**
	 * The private checks change the note in place and report problems through RegistryErro under the
	 * note's error key, rather than throwing.
	 */
    /**
	 * Recupera codigo sequencia da none fiscal no banco de dados
	 *
	 * @param nf
	 * @return
	 * @throws RetornoException
	 */
	public int getCdNf(NotaFiscal nf) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
		try {
			Connection connection = this.conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT CD_NF ");
			sql.append("FROM   EST_NF_ENT E ");
			sql.append("WHERE  E.CD_EMP = ? ");
			sql.append("       AND E.NR_NF = ? ");
			sql.append("       AND E.CD_FORN = ? ");
			sql.append("       AND E.CD_FILIAL = ? ");
			sql.append("       AND E.DT_EMI_NF = ? ");
			sql.append("       AND E.CD_NF_SERIE = ? ");
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, nf.getCdEmp());
			pstmt.setInt(2, cnf.getNrNf());
			// The emitter's code is matched against CD_FORN, and the number and date come from the
			// credit note.
			pstmt.setInt(3, nf.getEmitente().getCodigo());
			pstmt.setInt(4, nf.getCdFilial());
			pstmt.setDate(5, super.toSqlDate(cnf.getDtEmiNf()));
			pstmt.setInt(6, nf.getCdNfSerie());
			resultSet = pstmt.executeQuery();
			// With no matching row the result is 0. With several rows, only the first returned is
			// used.
			if (!resultSet.next()) {
				return 0;
			}
			return resultSet.getInt("CD_NF");
		} catch (SQLException ex) {
			String msg = "Erro ao capturar CD_NF da nota fiscal [%s] para destinatário [%s]";
			throw new RetornoException(String.format(msg, cnf.getNrNf(),
					nf.getDestinatario().getRazaoSocial()), ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * Ajusta as diferenças de valores de despesas com outros para todos os
	 * itens da nota
	 *
	 * @param nf
	 */
	private void ajustaVlrOutrasDespesas(NotaFiscal nf) {
		// ###########################################
		// AJUSTA VALOR OUTRAS DESPESAS ENTRE A NOTA E OS ITENS
		// ###########################################
		BigDecimal vlrOutr = nf.getVlrOutros();
		BigDecimal vlrOutrItem = BigDecimal.ZERO.setScale(2,
				RoundingMode.HALF_EVEN);
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem item : itens) {
			vlrOutrItem = vlrOutrItem.add(item.getVlrOutrasDespesas());
		}
		// The whole difference goes to a single item. A positive gap goes to the first item. A
		// negative gap goes to the first item whose value covers it, so no item drops below zero.
		// If no item covers it, nothing changes. For example, a note at 5.00 with items 2.00 and
		// 4.00 turns the first item into 1.00.
		BigDecimal vlrDiff = vlrOutr.subtract(vlrOutrItem);
		if (vlrDiff.compareTo(BigDecimal.ZERO) != 0) {
			for (NotaFiscalItem item : itens) {
				if (vlrDiff.compareTo(BigDecimal.ZERO) > 0) {
					item.setVlrOutrasDespesas(item.getVlrOutrasDespesas().add(
							vlrDiff));
					break;
				} else if (item.getVlrOutrasDespesas().compareTo(
						vlrDiff.abs()) >= 0) {
					item.setVlrOutrasDespesas(item.getVlrOutrasDespesas().add(
							vlrDiff));
					break;
				}
			}
		}
	}

	/**
	 * Realiza a validação da fatura da nota
	 *
	 * @param nf
	 * @throws RetornoException
	 */
	private void validaFatura(NotaFiscal nf) throws RetornoException {
		validaFatura(nf, false);
	}

	/**
	 * Realiza a validação da fatura da nota
	 *
	 * @param nf
	 * @throws RetornoException
	 */
	private void validaFatura(NotaFiscal nf, boolean isValidaTaxaBoleto)
			throws RetornoException {
		BigDecimal vlrTotalFaturas = BigDecimal.ZERO;
		BigDecimal vlrTotalDesconto = BigDecimal.ZERO;
		BigDecimal vlrTotalTaxaBoleta = BigDecimal.ZERO;
		Collection<DebitoCredito> faturas = nf.getFaturas();
		if ((faturas == null) || faturas.isEmpty()) {
			return;
		}
		PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
		// ############################################
		// ## VALIDA AS FATURAS
		// ## os valores da nota são:
		// ## TNF = Total da Nota Fiscal
		// ## TDS = Total desconto
		// ## TBL = Total Taxa Boleto
		// ## TDP = Total Duplicata
		// ## TNF + TBL = TDP
		// ############################################
		if (isValidaTaxaBoleto) {
			vlrTotalTaxaBoleta = nf.getEmitente().getVlrTaxaBoleta()
					.multiply(new BigDecimal(faturas.size()));
		}
		BigDecimal vlrTotalDocumento = cnf.getVlrNf().add(vlrTotalTaxaBoleta);
		for (DebitoCredito fatura : faturas) {
			vlrTotalFaturas = vlrTotalFaturas.add(fatura.getVlrDp());
			vlrTotalDesconto = vlrTotalDesconto.add(fatura.getVlrDesc());
		}
		// Totals are compared exactly, with no tolerance. A first pass without the boleto fee that
		// does not match retries once with the fee per invoice added; only that second pass
		// registers the divergence error.
		BigDecimal auxValue = vlrTotalDocumento.subtract(vlrTotalFaturas);
		if (auxValue.compareTo(BigDecimal.ZERO) != 0) {
			if (!isValidaTaxaBoleto) {
				this.validaFatura(nf, true);
				return;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("Valor total da Nota divergente do valor total de faturas")
					.append("\n");
			sb.append("Valor total Nota .......TNF: ")
					.append(Utils.formatoNR.format(cnf.getVlrNf()))
					.append("\n");
			sb.append("Valor total Duplicata ..TDP: ")
					.append(Utils.formatoNR.format(vlrTotalFaturas))
					.append("\n");
			sb.append("Valor total Desconto ...TDS: ").append(Utils.formatoNR.format(vlrTotalDesconto)).append("\n");
			sb.append("Valor Total Tx Bolteos .TBL: ").append(Utils.formatoNR.format(vlrTotalTaxaBoleta)).append("\n");
			sb.append("Diferença ..............: ").append(Utils.formatoNR.format(auxValue)).append("\n");
			sb.append("Cálculo TNF + TBL = TDP");
			RegistryErro.setErrorForChave(nf.getHashErro(),
					new Erro(ECatalogoError.NOTA_VALOR_DIVERGENTE_FATURA, sb
							.toString()));
		} else {
			// The discount is split evenly at the scale of the summed discounts, and the rounding
			// leftover goes to the first invoice. For example, 10.00 over 3 invoices gives 3.33
			// each, and the first gets 3.34.
			BigDecimal vlrRateioDesconto = vlrTotalDesconto.divide(
					new BigDecimal(faturas.size()), RoundingMode.HALF_EVEN);
			BigDecimal vlrSaldoDesconto = vlrTotalDesconto;
			for (DebitoCredito fatura : faturas) {
				// SldDp keeps the gross invoice value before the fee is taken off. For example,
				// with a 2.50 fee, 52.50 becomes VlrDp 50.00, VlrDespOutr 2.50 and SldDp 52.50.
				fatura.setSldDp(fatura.getVlrDp());
				if (isValidaTaxaBoleto) {
					fatura.setVlrDp(fatura.getVlrDp().subtract(nf.getEmitente().getVlrTaxaBoleta()));
					fatura.setVlrDespOutr(nf.getEmitente().getVlrTaxaBoleta());
				} else {
					fatura.setVlrDp(fatura.getVlrDp());
				}
				fatura.setVlrDesc(vlrRateioDesconto);
				vlrSaldoDesconto = vlrSaldoDesconto.subtract(vlrRateioDesconto);
			}
			DebitoCredito fatura = faturas.iterator().next();
			fatura.setVlrDesc(fatura.getVlrDesc().add(vlrSaldoDesconto));
		}
	}

	/**
	 * Realiza a validação dos lotes dos itens da nota
	 *
	 * @param nf
	 * @throws RetornoException
	 */
	private void validaLote(NotaFiscal nf) throws RetornoException {
		validaLote(nf, false);
	}

	/**
	 * Realiza a validação dos lotes dos itens da nota
	 *
	 * @param nf
	 * @throws RetornoException
	 */
	private void validaLote(NotaFiscal nf, boolean isValidaDiasValidadeLote)
			throws RetornoException {
		MovimentoOperacao movimentoOperacao = nf.getMovimentoOperacao();
		// Either flag skips every lot check for the note.
		if (movimentoOperacao.isFlagNaoValidaLoteProduto() || nf.isIgnorarValidacao()) {
			return;
		}
		UtilDao ud = new UtilDao(this.conexao);
		CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
		Calendar calendarAtual = Calendar.getInstance();
		calendarAtual.setTime(ud.getDateDB());
		Calendar calendarFab = (Calendar) calendarAtual.clone();

		int qtdeDiasMaximaFabricacao = cpa.getParamEmpresa(1,
				"QTDE_ANOS_MAXIMA_FABRICACAO_LOTE", 4);
		// The parameter is read as a number of years, default 4, counted back from the database
		// date.
		calendarFab.add(Calendar.YEAR, (qtdeDiasMaximaFabricacao * -1));

		int qtdeDiasMinimoValidade = cpa.getParamEmpresa(1,
				"QTDE_DIAS_MINIMA_VALIDADE_LOTE", 0);
		boolean flagNaoValidaVenctoLote = movimentoOperacao
				.isFlagNaoValidaVenctoLote();

		// Operation type 1 always checks lot validity dates, whatever the caller passed.
		if (nf.getMovimentoOperacao().getTpMovOpTransa() == 1) {
			isValidaDiasValidadeLote = true;
		}
		calendarAtual.add(Calendar.DAY_OF_YEAR, qtdeDiasMinimoValidade);
		// Dates are compared as integers parsed from df_YYYYMMDD, so that format must give digits
		// only, year first.
		int diaLimitFab = Integer.parseInt(Utils.df_YYYYMMDD.format(calendarFab.getTime()));
		int diaLimitAtual = Integer.parseInt(Utils.df_YYYYMMDD.format(calendarAtual.getTime()));
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem pvi : itens) {
			Collection<Lote> lotes = pvi.getLotes();
			if ((lotes == null) || lotes.isEmpty()) {
				continue;
			}
			boolean flagTpInSaidaValidaLote = movimentoOperacao.getTpMovOpTransa() == 1 &&
					pvi.isQtdeLoteMaiorQueItens();
			boolean flagTpInEntradaValidaLote = movimentoOperacao.getTpMovOpTransa() == 0 &&
					pvi.isQtdeLoteValido();
			// Only types 1 and 0 can pass the quantity check. Any other type always registers this
			// error, and the item's lots are not checked one by one.
			if (!flagTpInSaidaValidaLote && !flagTpInEntradaValidaLote) {
				RegistryErro.setErrorForChave(
						nf.getHashErro(),
						new Erro(
								ECatalogoError.PRODUTO_LOTE_DIVERGENCIA_QTDE,
								String
										.format(
												"Produto [%s-%s] com controle de lote - Quantidade de somatória do(s) produto(s) no(s) lote(s) [%d] é diferente da quantidade na Nota Fiscal [%d]",
												pvi.getCdProd(),
												pvi.getDsProd(),
												pvi.getQtdeItensLote(),
												pvi.getQtIt().intValue()),
								true));
				continue;
			}
			for (Lote lote : lotes) {
				int diaFab = 0;
				int diaVenc = 0;
				boolean erro = false;
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("Produto [%s-%s] com divergência no lote informado\n", pvi.getCdProd(), pvi.getDsProd()));
				sb.append(String.format("Controle de lote código [%s]\n", lote.getCodigoLote()));
				sb.append(String.format("Controle de lote número [%s]\n", lote.getNumeroLote()));
				if (lote.getFabricacaoLote() == null) {
					erro = true;
					sb.append(String.format("Data de fabricação do lote não informado\n"));
				} else {
					diaFab = Integer.parseInt(Utils.df_YYYYMMDD.format(
									lote.getFabricacaoLote()));
				}
				if ((lote.getNumeroLote() == null) || lote.getNumeroLote().isEmpty()) {
					erro = true;
					sb.append("Número do lote não informado\n");
				}
				// diaFab stays 0 when the date is missing. That case is already reported, so the
				// range test skips it. diaVenc below works the same way.
				if (!flagNaoValidaVenctoLote && (diaFab > 0) && (diaFab < diaLimitFab)) {
					erro = true;
					sb.append(String.format("Fabricação [%s] fora do período esperado menor que [%s]\n",
									Utils.formatoDataSimples.format(lote.getFabricacaoLote()),
									 Utils.formatoDataSimples.format(calendarFab.getTime())));
				}
				if (isValidaDiasValidadeLote && !flagNaoValidaVenctoLote) {
					if (lote.getValidadeLote() == null) {
						erro = true;
						sb.append("Data de validade do lote não informado\n");
					} else {
						diaVenc = Integer.parseInt(Utils.df_YYYYMMDD
								.format(lote.getValidadeLote()));
					}
					if ((diaVenc > 0) && (diaVenc < diaLimitAtual)) {
						erro = true;
						sb.append("Data de validade do lote do produto abaixo do tempo minimo permitido\n");
						sb.append(String.format("Validade [%s] fora do período esperado maior que [%s]\n",
										Utils.formatoDataSimples
												.format(lote
														.getValidadeLote()),
										Utils.formatoDataSimples
												.format(calendarAtual
														.getTime())));
					}
				}
				if (erro) {
					// The cut drops the trailing line break. The buffer always holds the header
					// lines, so it is never empty.
					RegistryErro.setErrorForChave(
							nf.getHashErro(),
							new Erro(ECatalogoError.PRODUTO_LOTE_INVALIDO,
									sb.toString().substring(0,
											sb.toString().length() - 1), true));
				}
			}
		}
	}

	/**
	 * Verifica se a soma das quantidades dos lotes é igual à quantidade do
	 * produto
	 *
	 * @param lotes Collection de Lote
	 * @param qtdeProduto
	 * @return
	 */
	public boolean isQtdeLoteIgual(Collection<Lote> lotes, int qtdeProduto) {
		int i = 0;
		for (Lote lote : lotes) {
			i += lote.getQuantidade();
		}
		// An empty collection matches only a product quantity of 0.
		return (i == qtdeProduto);
	}

	/**
	 * Cancela as solicitações de ressuprimento originadas deste pedido de
	 * compra
	 *
	 * @param pedido
	 * @return
	 * @throws RetornoException
	 */
	public boolean cancelarRessuprimento(PendenciaEntrada pedido)
			throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = this.conexao.getConexaoPrincipal();
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE EST_PROD_TRANSF SET STS_TRANSF = 4 WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_CTR = ? ");
			pstmt = connection.prepareStatement(sql.toString());
			// CD_EMP is fixed to 1. Every transfer row of that branch and CD_CTR gets status 4.
			pstmt.setInt(1, 1);
			pstmt.setInt(2, pedido.getCdFilialOrg());
			pstmt.setInt(3, pedido.getCdCtr());
			pstmt.execute();
			// The result is always true. A failure is only reported by the exception.
			return true;
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao cancelar ressuprimento:", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	private void validaSimplesNacional(NotaFiscal nf) {
		if (nf.getEmitente().isMicroEmpresa()) {
			Collection<Item> itens = nf.getItens();
			Icms icms = nf.getIcms();
			for (Item iten : itens) {
				Tributacao tributacao = iten.getTributacao();
				if (tributacao.getIcms() == 1) {
					// Item base is product total minus discount, and ICMS is base times rate over
					// 100 at scale 4. For example, 200.00 at 1.25 gives 2.5000. Values add onto
					// the note totals, so a second run would double them.
					if (nf.getEmitente().getPercIcmsSimples().compareTo(BigDecimal.ZERO) > 0) {
						iten.setVlrBaseIcms(iten.getVlrTotalProd().subtract(iten.getVlrDesc()));
						iten.setAliqIcms(nf.getEmitente().getPercIcmsSimples());
						iten.setVlrIcmsIt(iten.getVlrBaseIcms()
										.multiply(iten.getAliqIcms())
										.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN));
						icms.setVlrBaseIcms(icms.getVlrBaseIcms().add(iten.getVlrBaseIcms()));
						icms.setVlrIcms(icms.getVlrIcms().add(iten.getVlrIcmsIt()));
					}else {
						StringBuilder sb = new StringBuilder();
						sb.append("Emitente   [%s] optante pelo Simples nacional sem percentual de ICMS informado no cadastro\n")
								.append("Produto    [%s]\n")
								.append("Tributação [%s]");
						RegistryErro.setErrorForChave(nf.getHashErro(),
								new Erro(ECatalogoError.TRIB_ALIQUOTA_SIMPLES_NACIONAL_NAO_ENCONTRADA,
										String.format(sb.toString(),
												nf.getEmitente(), iten, tributacao)));
						// A missing rate registers one error and stops the loop, so later items
						// are left unchanged.
						break;
					}
				}
			}
		}
	}

	private void validarNaoCreditoImposto(NotaFiscal nf) {
		if (nf.getMovimentoOperacao().isFlagNaoCreditaImposto()) {
			Collection<Item> itens = nf.getItens();
			Icms icms = nf.getIcms();
			for (Item iten : itens) {
				// Order matters: VlrOutros and the note totals must read the item base and ICMS
				// before they are zeroed below.
				iten.setVlrOutros(iten.getVlrBaseIcms());
				icms.setVlrIcms(icms.getVlrIcms().subtract(iten.getVlrIcmsIt()));
				icms.setVlrBaseIcms(icms.getVlrBaseIcms().subtract(iten.getVlrOutros()));
				iten.setVlrIcmsIt(BigDecimal.ZERO);
				iten.setVlrBaseIcms(BigDecimal.ZERO);
			}
		}
	}

	private void adicionaVlrIcmsDesoneradoNoCusto(NotaFiscal nf) {
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		for (NotaFiscalItem item : itens) {
			if (item.getVlrIcmsDesonerado().compareTo(BigDecimal.ZERO) > 0) {
				// Desonerated ICMS is spread per unit onto the cost. For example, 12.00 over 3
				// units adds 4.0000. A zero quantity makes divide throw ArithmeticException.
				BigDecimal vlrDesoneradoIt = item.getVlrIcmsDesonerado().divide(item.getQtIt(), 4, RoundingMode.HALF_EVEN);
				item.setVlrPrcCusto(item.getVlrPrcCusto().add(vlrDesoneradoIt));
			}
		}
	}

	private void validarCFOPEntrada(NotaFiscal nf) throws RetornoException {
		Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
		MovimentoOperacao mo = nf.getMovimentoOperacao();
		UtilDao ud = new UtilDao(this.conexao);
		StringBuilder sb = new StringBuilder();
		sb.append("CFOP [%s] cadastrado na operação [%s] não está vinculado com a naturaza de movimentação [%s] ");
		Collection<Integer> inClause = new HashSet<>();
		for (NotaFiscalItem item : itens) {
			// The set keeps each CFOP once, so the lookup query gets each code a single time.
			inClause.add(item.getCfopSaida());
		}
		List<NaturezaOperacao> naturezaOperacoes = (List<NaturezaOperacao>) ud.getCdNaturezaOperacaoCFOP(inClause);
		for (NotaFiscalItem item : itens) {
			NaturezaOperacao naturezaOperacao = new NaturezaOperacao(item.getCfopSaida());
			// contains and indexOf depend on NaturezaOperacao equality matching on the CFOP given
			// to the constructor.
			if (!naturezaOperacoes.contains(naturezaOperacao)) {
				RegistryErro.setErrorForChave(nf.getHashErro(),
						new Erro(ECatalogoError.CFOP_NAO_CADASTRADO,
								String.format("CFOP [%s] informado não cadastrado", item.getCfopSaida())));
				// An unregistered CFOP skips the link check. The link check runs one query per
				// item, not per distinct CFOP.
				continue;
			}
			NaturezaOperacao no = naturezaOperacoes.get(naturezaOperacoes.indexOf(naturezaOperacao));
			if (!ud.isVincNaturezaOpMovimentoOp(mo.getCdMovOp(),
					no.getCdNtOp())) {
				RegistryErro.setErrorForChave(nf.getHashErro(),
						new Erro(ECatalogoError.CFOP_VINCULO_MOVIMENTACAO,
								String.format(sb.toString(), no.getCfop(),
										no.getCdNtOp(), mo)));
			}
		}
	}

	private void VerificarTribucaoStRetido(NotaFiscal notaFiscal) {
		Collection<NotaFiscalItem> notaFiscalItens = notaFiscal.getNotaFiscalItens();
		for (NotaFiscalItem item : notaFiscalItens) {
			if (item.isFlagPermiteRessarcimentoIcms()) {
				Tributacao tributacao = item.getTributacao();
				// Retained ST values are filled only when the retained base is still zero and an
				// ST base exists, so values already set are kept.
				if (tributacao != null && tributacao.isFlagCtrlIcmsStRet() && (
						item.getVlrBaseIcmsRet().compareTo(BigDecimal.ZERO) == 0) && (
						item.getVlrBaseSubs().compareTo(BigDecimal.ZERO)) > 0) {
					item.setVlrBaseIcmsRet(item.getVlrBaseSubs());
					item.setVlrIcmsRet(item.getVlrIcmsSubs());
				}
			}
		}
	}

	private void addReceitaItens(NotaFiscal nf) throws RetornoException {
		PreparedStatement pstmt = null;
		ResultSet resultSet = null;
		try {
			Connection connection = this.conexao.getConexaoPrincipal();
			Collection<NotaFiscalItem> itens = nf.getNotaFiscalItens();
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO [EST_NF_SAI_IT_RECEITA] ");
			sql.append("            ([CD_EMP], ");
			sql.append("             [CD_FILIAL], ");
			sql.append("             [CD_NF], ");
			sql.append("             [CD_PROD], ");
			sql.append("             [CD_IT], ");
			sql.append("             [CD_MEDICO_REC], ");
			sql.append("             [NR_RECEITA], ");
			sql.append("             [DT_RECEITA]) ");
			sql.append("VALUES      (?, ?, ?, ?, ?, ?, ?, ?) ");
			pstmt = connection.prepareStatement(sql.toString());
			for (NotaFiscalItem item : itens) {
				if (item.getReceita() != null) {
					pstmt.setInt(1, nf.getCdEmp());
					pstmt.setInt(2, nf.getCdFilial());
					// CD_NF must already be set on the credit note before this runs. Items without
					// a prescription add nothing to the batch.
					pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
					pstmt.setInt(4, item.getCdProd());
					pstmt.setInt(5, item.getSeqItem());
					pstmt.setInt(6, item.getReceita().getMedicoReceita().getCdCtr());
					pstmt.setLong(7, item.getReceita().getNumeroReceita());
					pstmt.setDate(8, super.toSqlDate(item.getReceita().getDataReceita()));
					pstmt.addBatch();
				}
			}
			pstmt.executeBatch();
		} catch (SQLException ex) {
			throw new RetornoException("Erro ao incluir receita nos itens", ex);
		} finally {
			super.fecharCursores(resultSet, pstmt);
		}
	}

	/**
	 * DAO for fiscal notes on SQL Server (T-SQL: ISNULL, SCOPE_IDENTITY, IF NOT EXISTS). Each method
	 * takes the main connection, turns any SQLException into a RetornoException and closes its
	 * statements in finally.
	 */
    public void vincularDevolucaoAdd(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            Date dateDB = super.getDateDB();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             CD_PROD, ");
            sql.append("             QTDE_PROD, ");
            sql.append("             QTDE_PROD_DEVO_GERADA, ");
            sql.append("             DT_DEVOLUCAO) ");
            // QTDE_PROD is fixed at 0. Only the generated return quantity comes from the item.
            sql.append("VALUES     (?, ?, ?, ?, 0, ?, ?) ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, item.getCdEmp());
            ps.setInt(2, item.getCdFilial());
            ps.setInt(3, cdNf);
            ps.setInt(4, item.getCdProd());
            ps.setBigDecimal(5, item.getQtIt());
            ps.setDate(6, super.toSqlDate(dateDB));
            ps.execute();
        } catch (SQLException ex) {
            // 547: violação de restrição no SQL Server (produto ausente na nota de entrada)
            if (ex.getErrorCode() == 547) {
                throw new RetornoException(String.format("Erro ao adicionar vinculo devolução com Nota de Entrada\n"
                        + "Produto devolvido[%s] não encontrado na nota de entrada", item));
            } else {
                throw new RetornoException(String.format("Erro ao adicionar vinculo devolução com Nota de Entrada\n"
                        + "Produto devolvido[%s]", item), ex);
            }
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void vincularDevolucaoUpdate(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            Date dateDB = super.getDateDB();

            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE EST_NF_ENT_IT_DEVOLUCAO ");
            // The quantity is replaced, not accumulated. If no row matches, nothing changes and no
            // error is raised.
            sql.append("SET    QTDE_PROD_DEVO_GERADA = ?, ");
            sql.append("       DT_DEVOLUCAO = ? ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND CD_PROD = ? ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setBigDecimal(1, item.getQtIt());
            ps.setDate(2, super.toSqlDate(dateDB));
            ps.setInt(3, item.getCdEmp());
            ps.setInt(4, item.getCdFilial());
            ps.setInt(5, cdNf);
            ps.setInt(6, item.getCdProd());
            ps.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar vinculo devolução com Nota de Entrada CD_NF[" + cdNf + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public boolean existeVincularDevolucao(int cdNf, ItemVinculoNota item) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT 1 FROM EST_NF_ENT_IT_DEVOLUCAO ");
            sql.append("WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");
            sql.append("       AND CD_PROD = ? ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, item.getCdEmp());
            ps.setInt(2, item.getCdFilial());
            ps.setInt(3, cdNf);
            ps.setInt(4, item.getCdProd());
            resultSet = ps.executeQuery();
            // Only existence matters; the row contents are never read.
            return resultSet.next();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe vinculo devolução com Nota de Entrada CD_NF[" + cdNf + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void addItensVunculadoEntrada(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            // Vincula a nota de saída às notas de entrada dos itens informados
            Collection<ItemVinculoNota> itemVinculoNota = nf.getItemVinculoNota();

            StringBuilder sql = new StringBuilder();
            // The guard makes each entry/outgoing pair insert at most once. Items that repeat an
            // entry note inside the same batch add no second link.
            sql.append("IF NOT EXISTS (SELECT CD_EMP FROM EST_NF_ENT_NF_SAI WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF_SAI = ? AND CD_NF_ENT = ?) ");
            sql.append("BEGIN ");
            sql.append("INSERT INTO [EST_NF_ENT_NF_SAI] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF_SAI], ");
            sql.append("             [CD_NF_ENT]) ");
            sql.append("VALUES      (?, ?, ?, ?) ");
            sql.append("END ");

            pstmt = connection.prepareStatement(sql.toString());
            // An empty item collection gives empty batches and no rows.
            for (ItemVinculoNota item : itemVinculoNota) {
                // Parameters 1-4 feed the NOT EXISTS test and 5-8 feed the INSERT, so both sets
                // must carry the same values.
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(4, item.getCdNfEnt());

                pstmt.setInt(5, item.getCdEmp());
                pstmt.setInt(6, item.getCdFilial());
                pstmt.setInt(7, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(8, item.getCdNfEnt());
                pstmt.addBatch();

            }
            pstmt.executeBatch();
            // Closed here because pstmt is reassigned below. The finally block only reaches the
            // second statement.
            pstmt.close();

            sql = new StringBuilder();
            // Unlike the link above, this insert has no existence check, so each call writes one
            // row per item.
            sql.append("INSERT INTO [EST_NF_ENT_NF_SAI_EST_PROD] ");
            sql.append("            ([CD_EMP], ");
            sql.append("             [CD_FILIAL], ");
            sql.append("             [CD_NF_ENT], ");
            sql.append("             [CD_NF_SAI], ");
            sql.append("             [CD_PROD], ");
            sql.append("             [QT_IT]) ");
            sql.append("VALUES      (?, ?, ?, ?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.clearBatch();
            for (ItemVinculoNota item : itemVinculoNota) {
                pstmt.setInt(1, item.getCdEmp());
                pstmt.setInt(2, item.getCdFilial());
                pstmt.setInt(3, item.getCdNfEnt());
                pstmt.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
                pstmt.setInt(5, item.getCdProd());
                pstmt.setBigDecimal(6, item.getQtIt());
                pstmt.addBatch();
            }
            pstmt.executeBatch();

            // This pass must come after both batches above, since it overwrites each item's
            // company and branch with the note's own. The links above were written with the item's
            // original values.
            for (ItemVinculoNota item : itemVinculoNota) {
                item.setCdEmp(nf.getCdEmp());
                item.setCdFilial(nf.getCdFilial());
                // The entry note code, not the outgoing note code, is the CD_NF of the return row.
                // Existing rows are overwritten with the item's quantity, not added to.
                if (this.existeVincularDevolucao(item.getCdNfEnt(), item)) {
                    this.vincularDevolucaoUpdate(item.getCdNfEnt(), item);
                } else {
                    this.vincularDevolucaoAdd(item.getCdNfEnt(), item);
                }
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao incluir receita nos itens", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
    
    public void deletePendenciaGerarDare(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM EST_NF_ENT_DAR_PEND ");
            sql.append("WHERE CD_EMP = ? AND CD_FILIAL = ? AND CD_NF = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            // CD_NF is matched against getCdCtrDanfeProvisorio(), while the error message reports
            // the credit note's CD_NF.
            pstmt.setLong(3, nf.getCdCtrDanfeProvisorio());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao excluir nota de entrada da NFe CD_NF[" + cnf.getCdNf() + "] da pendênica de geração de dare", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Holds a pending note back from tax generation (getNotaGeracaoImposto leaves out the notes
     * with a row here) when it is refused for validation errors.
     */
    public void addErroValidacaoGerarDare(NotaCabecalho nc) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_DAR_ERROS_VALIDACAO (CD_EMP, CD_FILIAL, CD_NF) ");
            sql.append("VALUES (?, ?, ?) ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nc.getCdEmp());
            pstmt.setInt(2, nc.getCdFilial());
            pstmt.setInt(3, nc.getCdNf());
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao registrar erro de validação da nota de entrada CD_NF[" + nc.getCdNf() + "] na geração de dare", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }


    private void doEnviarNotaIntegracaoManufatura(NotaFiscal nfe) throws RetornoException {
        CadastraParAplicacao cpa = new CadastraParAplicacao(this.conexao);
        // Integration runs only when UTILIZA_... equals "1" and FILIAL_... is not "0", and the
        // note has at least one insumo item.
        if (cpa.existeParamEquals(nfe.getCdEmp(), "UTILIZA_INTREGRACAO_PRODUCAO_TERCEIROS", "1")) {
            if (!cpa.existeParamEquals(nfe.getCdEmp(), "FILIAL_INTREGRACAO_PRODUCAO_TERCEIROS", "0")) {
                if (this.existeItemInsumo(nfe)) {
                    long startTimeLocal = System.currentTimeMillis();
                    this.addNotaFiscalPendenciaIntegracao(nfe);
                    long endTimeLocal = System.currentTimeMillis();
                    // Elapsed time goes to stdout in seconds. For example, 1250 ms prints as
                    // 1.250.
                    System.out.println(String.format("Tempo gasto para adicionar nota fiscal para pendencia de integracao com manufatura - NF de Entrada %d: [%.3f] segundos",
                            nfe.getCreditoNotaFiscal().getNrNf(), ((endTimeLocal - startTimeLocal) / 1000.0f)));
                }
            }
        }
    }

    public boolean existeItemInsumo(NotaFiscal nfe) throws RetornoException {
        // Returns at the first insumo item. An empty item list gives false.
        for (NotaFiscalItem nfi : nfe.getNotaFiscalItens()) {
            // tipo de produto 1 => Insumo
            if (nfi.getTpProd() == 1) {
                return true;
            }
        }
        return false;
    }

    public void addNotaFiscalPendenciaIntegracao(NotaFiscal nfe) throws RetornoException {
        PreparedStatement pstmt = null;
        PreparedStatement pstmt1 = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO [DBO].[EST_NF_ENT_PEND_ENV_INTEGRACAO] ");
            sql.append("            ([DTHR_CAD], ");
            sql.append("             [NR_NF], ");
            sql.append("             [DTHR_ENT], ");
            sql.append("             [CD_FORN], ");
            sql.append("             [RZ_FORN], ");
            sql.append("             [CNPJ], ");
            sql.append("             [STS_PROCESSO]) ");
            // New pending rows start with STS_PROCESSO 0.
            sql.append("VALUES      (?, ?, ?, ?, ?, ?, 0) ");

            pstmt = connection.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
            pstmt.setTimestamp(1, super.toTimestamp(super.getDateDBTIME()));
            pstmt.setInt(2, nfe.getCreditoNotaFiscal().getNrNf());
            pstmt.setTimestamp(3, super.toTimestamp(nfe.getDtEntradaEst()));
            pstmt.setInt(4, nfe.getEmitente().getCodigo());
            pstmt.setString(5, nfe.getEmitente().getRazaoSocial());
            pstmt.setString(6, nfe.getEmitente().getCnpj());
            pstmt.executeUpdate();
            resultSet = pstmt.getGeneratedKeys();

            // Without a generated key the item rows are skipped and no error is raised. The header
            // row stays.
            if (resultSet.next()) {
                int cdCtr = resultSet.getInt(1); // este ID será chave estrangeira da tabela abaixo

                StringBuilder sql1 = new StringBuilder();
                sql1.append("INSERT INTO [DBO].[EST_NF_ENT_PEND_ENV_INTEGRACAO_ITEM] ");
                sql1.append("            ([ID_CTR], ");
                sql1.append("             [CD_PROD], ");
                sql1.append("             [EAN], ");
                sql1.append("             [DS_PROD], ");
                sql1.append("             [QTDE], ");
                sql1.append("             [VLR_CUSTO]) ");
                sql1.append("VALUES      (?, ?, ?, ?, ?, ?) ");

                pstmt1 = connection.prepareStatement(sql1.toString());
                for (NotaFiscalItem nfi : nfe.getNotaFiscalItens()) {
                    // Only insumo items (tpProd 1) are sent. A note with none leaves a header with
                    // no items.
                    if (nfi.getTpProd() == 1) {
                        pstmt1.setInt(1, cdCtr);
                        pstmt1.setInt(2, nfi.getCdProd());
                        pstmt1.setString(3, nfi.getEan());
                        pstmt1.setString(4, nfi.getDsProd());
                        // Quantity is rounded to 4 places and cost to 2 with banker's rounding.
                        // For example, 1.23456 becomes 1.2346 and 10.125 becomes 10.12.
                        pstmt1.setBigDecimal(5, nfi.getQtIt().setScale(4, RoundingMode.HALF_EVEN));
                        pstmt1.setBigDecimal(6, nfi.getVlrPrcCusto().setScale(2, RoundingMode.HALF_EVEN));
                        pstmt1.addBatch();
                    }
                }
                pstmt1.executeBatch();
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao adicionar nota fiscal para pendencia de integracao com manufatura", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt, pstmt1);
        }
    }

    private void doRecalcularCusto(int cdEmp, int cdFilial, long cdNf) throws RetornoException {
        UtilDao ud = new UtilDao(this.conexao);
        // Recalculation is delegated entirely to UtilDao for this company, branch and note.
        ud.doExecRecalcVlrCusto(cdEmp, cdFilial, cdNf);

    }

    public void updatePendSoluc(NotaFiscal nf, String tabela, int pendSoluc) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // tabela goes straight into the SQL text. It must name a table that has the
            // PEND_SOLUC, CD_EMP, CD_FILIAL and CD_NF columns.
            sql.append("UPDATE " + tabela);
            sql.append(" SET    PEND_SOLUC = ? ");
            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND CD_NF = ? ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, pendSoluc);
            ps.setInt(2, nf.getCdEmp());
            ps.setInt(3, nf.getCdFilial());
            // Rows are keyed by the credit note's CD_NF, so getCreditoNotaFiscal() must not be
            // null.
            ps.setInt(4, nf.getCreditoNotaFiscal().getCdNf());
            ps.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao atualizar pendência de solução -  CD_FILIAL[" + nf.getCdFilial() + "] - CD_NF[" + nf.getCreditoNotaFiscal().getCdNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public int doGetNfSaida(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int valueReturn = 0;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // ISNULL around the subquery always yields exactly one row, with 0 when no outgoing
            // note matches. A subquery that matches more than one row raises an SQL error instead.
            sql.append("SELECT ISNULL((SELECT CD_NF FROM EST_NF_SAI ");
            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND NF_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ?), 0) AS CD_NF ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, nf.getCdEmp());
            ps.setInt(2, nf.getCdFilial());
            ps.setInt(3, nf.getCreditoNotaFiscal().getNrNf());
            ps.setInt(4, nf.getCdNfSerie());
            resultSet = ps.executeQuery();
            if (resultSet.next()) {
                valueReturn = resultSet.getInt("CD_NF");
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe NF de saída já cadastrada NF_NF[" + nf.getCreditoNotaFiscal().getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
        return valueReturn;
    }

    public int doGetNfEntrada(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        int valueReturn = 0;
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            // Same pattern as doGetNfSaida. The result is 0 when the entry note does not exist.
            // Here the number column is NR_NF, not NF_NF.
            sql.append("SELECT ISNULL((SELECT CD_NF FROM EST_NF_ENT ");
            sql.append(" WHERE  CD_EMP = ? ");
            sql.append("       AND CD_FILIAL = ? ");
            sql.append("       AND NR_NF = ? ");
            sql.append("       AND CD_NF_SERIE = ?), 0 ) AS CD_NF ");

            PreparedStatement ps = pstmt = connection.prepareStatement(sql.toString());
            ps.setInt(1, nf.getCdEmp());
            ps.setInt(2, nf.getCdFilial());
            ps.setInt(3, nf.getCreditoNotaFiscal().getNrNf());
            ps.setInt(4, nf.getCdNfSerie());
            resultSet = ps.executeQuery();
            if (resultSet.next()) {
                valueReturn = resultSet.getInt("CD_NF");
            }
        } catch (SQLException ex) {
            throw new RetornoException("Erro ao verificar se existe Nota de Entrada NR_NF[" + nf.getCreditoNotaFiscal().getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
        return valueReturn;
    }

    public int addEstNfNfeLote(NotaFiscal nf) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO NFE..EST_NF_NFE_LOTE ");
            sql.append("            (CD_LOTE, ");
            sql.append("             CNPJ, ");
            sql.append("             STS_LOTE, ");
            sql.append("             DH_RECIBO, ");
            sql.append("             QTDE_NOTAS, ");
            sql.append("             QTDE_AUTH, ");
            sql.append("             UF, ");
            sql.append("             IP) ");
            // STS_LOTE starts at 2 and both counters at 0. DH_RECIBO keeps only the first 10
            // characters of style 120, i.e. year-month-day with no time.
            sql.append("VALUES     (?,?,2,CONVERT(VARCHAR(10), GETDATE(), 120),0,0,?,?); ");
            // SCOPE_IDENTITY returns the identity made by this INSERT in this scope, so identities
            // created by triggers are not returned.
            sql.append("SELECT SCOPE_IDENTITY() ID_LOTE;");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nfeInfo.getCdNfeLote());
            pstmt.setString(2, nf.getEmitente().getCnpj());
            pstmt.setString(3, nf.getEmitente().getUf());
            pstmt.setString(4, UtilVersion.getIPServidor());
            resultSet = pstmt.executeQuery();
            // A missing row yields 0, so callers must treat 0 as "no lot" before passing it to
            // addEstNfNfeLoteNota.
            if (!resultSet.next()) {
                return 0;
            }
            return resultSet.getInt("ID_LOTE");
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar lote para NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

    public void addEstNfNfeLoteNota(NotaFiscal nf, int idLote, byte[] xml) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = this.conexao.getConexaoPrincipal();

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO NFE..EST_NF_NFE_LOTE_NOTA ");
            sql.append("            (ID_LOTE, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             TP_MOV, ");
            sql.append("             CHAVE_NFE, ");
            sql.append("             STS_NOTA, ");
            sql.append("             DS_MOTIVO, ");
            sql.append("             NNF, ");
            sql.append("             ARQ_XML) ");
            // STS_NOTA is always written as 1. DS_MOTIVO receives the numeric cStat.
            sql.append("VALUES     (?,?,?,?,?,1,?,?,?); ");

            pstmt = connection.prepareStatement(sql.toString());
            // idLote is the ID_LOTE returned by addEstNfNfeLote.
            pstmt.setInt(1, idLote);
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, cnf.getCdNf());
            pstmt.setInt(4, nf.getMovimentoOperacao().getTpMov());
            pstmt.setString(5, nfeInfo.getNrAutorizador());
            pstmt.setInt(6, nfeInfo.getcStat());
            pstmt.setInt(7, cnf.getNrNf());
            pstmt.setBytes(8, xml);
            pstmt.execute();
        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar lote Nota para NFe[" + cnf.getNrNf() + "]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

	/**
	 * Writes invoice XML files into the separate files database, with inbound and outbound notes in
	 * different tables.
	 */
    /**
     * nf must carry a credit note, because its CdNf is the stored key and its NrNf labels the
     * error; without one a NullPointerException escapes instead of RetornoException.
     */
    public void addEntArqDanfe(NotaFiscal nf, byte[] xml) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = (Connection) conexao.getConexaoArquivos();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_ENT_ARQ_DANFE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             ARQUIVO_DANFE, ");
            sql.append("             DT_CAD) ");
            // Style 112 formats the database server's current date as yyyymmdd, so DT_CAD follows
            // the server clock, not this machine's.
            sql.append("VALUES     (?,?,?,?,CONVERT(CHAR(10),GETDATE(),112)); ");

            pstmt = (PreparedStatement) connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setBytes(4, xml);
            pstmt.execute();

        } catch (SQLException ex) {
            // Only SQLException is wrapped here.
            throw new RetornoException("Não foi possível adicionar XML de Entrada na base Arquivos - NFe["+cnf.getNrNf()+"]", ex);
        } finally {
            // Runs on success and on failure, so the statement is always released.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    /**
     * Same rules as addEntArqDanfe, and nf's NfeInfo must also be present because it supplies
     * CD_NFE_LOTE.
     */
    public void addSaiArqDanfe(NotaFiscal nf, byte[] xml) throws RetornoException{
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        NotaNfeInfo nfeInfo = nf.getNfeInfo();
        PagamentoCreditoNotaFiscal cnf = nf.getCreditoNotaFiscal();
        try {
            Connection connection = (Connection) conexao.getConexaoArquivos();
            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO EST_NF_SAI_ARQ_DANFE ");
            sql.append("            (CD_EMP, ");
            sql.append("             CD_FILIAL, ");
            sql.append("             CD_NF, ");
            sql.append("             ARQUIVO_DANFE, ");
            sql.append("             DT_CAD, ");
            sql.append("             CD_NFE_LOTE) ");
            sql.append("VALUES     (?,?,?,?,CONVERT(CHAR(10),GETDATE(),112),?); ");

            pstmt = (PreparedStatement) connection.prepareStatement(sql.toString());
            pstmt.setInt(1, nf.getCdEmp());
            pstmt.setInt(2, nf.getCdFilial());
            pstmt.setInt(3, nf.getCreditoNotaFiscal().getCdNf());
            pstmt.setBytes(4, xml);
            pstmt.setInt(5,nfeInfo.getCdNfeLote());
            pstmt.execute();

        } catch (SQLException ex) {
            throw new RetornoException("Não foi possível adicionar XML de Saída na base Arquivos - NFe["+cnf.getNrNf()+"]", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }
}
