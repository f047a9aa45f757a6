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

}
