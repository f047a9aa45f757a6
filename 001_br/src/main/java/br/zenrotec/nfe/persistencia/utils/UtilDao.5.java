package br.zenrotec.nfe.persistencia.utils;

import br.zenrotec.core.exececao.RetornoException;
import br.zenrotec.nfe.core.enums.ECatalogoError;
import br.zenrotec.nfe.core.enums.EOrigemTributacao;
import br.zenrotec.nfe.core.enums.ERegimeTributarioFilial;
import br.zenrotec.nfe.core.enums.ETipoPessoa;
import br.zenrotec.nfe.core.enums.ETipoPrecoBaseIcmsSubstituicao;
import br.zenrotec.nfe.core.intefaces.INotaTributacao;
import br.zenrotec.nfe.core.persistencia.ObjetoDAO;
import br.zenrotec.nfe.entidades.notasfiscais.Erro;
import br.zenrotec.nfe.entidades.notasfiscais.MovimentoOperacao;
import br.zenrotec.nfe.entidades.notasfiscais.Pessoa;
import br.zenrotec.nfe.persistencia.notasfiscais.MovimentoOperacaoDao;
import br.zenrotec.nfel.core.registries.RegistryErro;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UtilDao extends ObjetoDAO {

    /**
     * The ISNULL defaults turn missing percentages and the DARE type into 0. The column list
     * matches getSqlFornecedorTrib so one reader can handle both.
     */
    private StringBuilder getSqlInterestadualDare(EOrigemTributacao ot) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CD_EMP, ");
        sql.append("       CD_FILIAL, ");
        sql.append("       CD_PROD, ");
        sql.append("       CD_TRIB, ");
        sql.append("       TP_MOV, ");
        sql.append("       TP_TRANSA, ");
        sql.append("       ISNULL(PERC_RED,0) AS PERC_RED, ");
        sql.append("       UF, ");
        sql.append("       TP_SUBS, ");
        sql.append("       ISNULL(VLR_PAUTA_IVA,0) AS VLR_PAUTA_IVA, ");
        sql.append("       ISNULL(PERC_ICMS,0) AS PERC_ICMS, ");
        sql.append("       TP_RED_BASE_IMP, ");
        sql.append("       ISNULL(PERC_ICMS_EST,0) AS PERC_ICMS_EST, ");
        sql.append("       ISNULL(PERC_RED_SUBS_TRIB,0) AS PERC_RED_SUBS_TRIB, ");
        sql.append("       ISNULL(TP_GERACAO_DARE,0) AS TP_GERACAO_DARE, ");
        sql.append("       ISNULL(PERC_RED_ESTORNO,0) AS PERC_RED_ESTORNO, ");
        sql.append("       ISNULL(PERC_REPASSE,0) AS PERC_REPASSE , ");
        sql.append("       0 AS MODALI_BASE_ICMS_SUBST ");
        // The table name comes from the enum and is concatenated, not bound. The six placeholders
        // are bound in order: company, product, movement type, transaction type, branch, UF.
        sql.append("FROM ").append(ot.getTabela()).append(" ");
        sql.append("WHERE  CD_EMP = ? ");
        sql.append("       AND CD_PROD = ? ");
        sql.append("       AND TP_MOV = ? ");
        sql.append("       AND TP_TRANSA = ? ");
        sql.append("       AND CD_FILIAL = ? ");
        sql.append("       AND UF = ? ");
        return sql;
    }

    private StringBuilder getSqlFornecedorTrib(EOrigemTributacao ot) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT CD_EMP, ");
        sql.append("       CD_PROD, ");
        sql.append("       CD_TRIB, ");
        sql.append("       TP_MOV, ");
        sql.append("       TP_TRANSA, ");
        sql.append("       PERC_RED, ");
        sql.append("       TP_SUBS, ");
        sql.append("       VLR_PAUTA_IVA, ");
        sql.append("       PERC_ICMS, ");
        sql.append("       TP_RED_BASE_IMP, ");
        sql.append("       PERC_ICMS_EST, ");
        sql.append("       PERC_RED_SUBS_TRIB, ");
        sql.append("       PERC_RED_ESTORNO, ");
        sql.append("       PERC_REPASSE , ");
        // The empty UF and the zero DARE type keep the column set identical to the interstate
        // query.
        sql.append("       '' AS UF, ");
        sql.append("       0 AS TP_GERACAO_DARE , ");
        sql.append("       0 AS MODALI_BASE_ICMS_SUBST ");
        sql.append("FROM ").append(ot.getTabela()).append(" ");
        sql.append("WHERE  CD_EMP = ? ");
        sql.append("       AND CD_PROD = ? ");
        sql.append("       AND TP_MOV = ? ");
        sql.append("       AND TP_TRANSA = ? ");
        // Five placeholders here: the supplier code takes the place of branch and UF.
        sql.append("       AND CD_FORN = ? ");
        return sql;
    }

    public void setDadosPessoas(INotaTributacao pnf) throws RetornoException {
        MovimentoOperacao movimentoOperacao = pnf.getMovimentoOperacao();
        MovimentoOperacaoDao operacaoDao = new MovimentoOperacaoDao(conexao);
        // The movement operation is reloaded from the database by its code. The local variable
        // then holds that copy, not the one on the note.
        movimentoOperacao = operacaoDao.getMovimentoOperacaoByMovimentacao(movimentoOperacao.getCdMovOp(), true);
        Pessoa pessoaFilial;
        Pessoa pessoa;
        // A movement type of 0 is an entry, so the branch is the recipient and the other party is
        // the issuer. Any other value is treated as an exit and the roles swap.
        if (movimentoOperacao.getTpMovOpTransa() == 0) {//Entrada
            pessoaFilial = pnf.getDestinatario();
            pessoa = pnf.getEmitente();
        } else {//Saida
            pessoa = pnf.getDestinatario();
            pessoaFilial = pnf.getEmitente();
        }

        switch (movimentoOperacao.getDestOrig()) {
            case 0://Cliente

                setDestinatarioRemetenteCliente(pessoa);
                break;
            case 1://Fornecedor

                setDestinatarioRemetenteFornecedor(pessoa);
                break;
            case 2://Filial

                setDestinatarioRemetenteEmitenteFilial(pessoa);
                break;
            default:
                // Origins other than 0, 1 and 2 stop here, so neither person is loaded.
                throw new RetornoException("Origem não reconhecida");
        }

        // The branch is always loaded as a branch, whatever the origin was. An unknown origin
        // throws above, before this point is reached.
        setDestinatarioRemetenteEmitenteFilial(pessoaFilial);
        // Validation runs only after both people are loaded. A failure is registered against the
        // note's error key instead of being thrown, so the caller keeps going.
        if (null == pessoa || !pessoa.isPessoaValida()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Destinatário ou Remente [%s] não encontrado sem Razão social ou CPF/CNPJ ou Código de cidade não configurado\n");
            sb.append("Para o destino origem informado na movimentação [%s]");
            RegistryErro.setErrorForChave(pnf.getHashErro(), new Erro(ECatalogoError.MOV_DESTINATARIO_REMETENTE_NAO_ENCONTRADO, String.format(sb.toString(), pessoa.getCodigo(), movimentoOperacao)));
        }
    }

    /**
     * Obtem os dados do destinatário/Remetente do cliente
     */
    public void setDestinatarioRemetenteCliente(Pessoa pessoa) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            // The name is truncated to 60 characters.
            sql.append("SELECT LEFT(A.RZ_CLI, 60)   DEST_REMETE, ");
            // Punctuation is stripped so only the digits of the tax id remain, for example
            // "12.345.678/0001-90" becomes "12345678000190".
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '')    CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_CLI    ENDERECO, ");
            sql.append("       A.BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            // Under the default SQL Server setting, a NULL complement or reference point makes the
            // whole value NULL.
            sql.append("       A.COMPLEMENTO +' '+ A.PONTO_REF AS PONTO_REF, ");
            sql.append("       A.NUMERO AS NR_END, ");
            sql.append("       A.CD_CID, ");
            // Constant columns let the shared mapper read every label from either query. Client
            // rows always get these fixed values.
            sql.append("       0 AS FLAG_VALIDA_NFE, ");
            sql.append("       1 AS FLAG_ICMS_SUBST_PAGO_ANTERIOR, ");
            sql.append("       0 AS FLAG_ENTRAR_NF_SEM_VINC_PEDIDO, ");
            sql.append("       0 AS IGNORA_IMPOSTO_NF_ENT, ");
            sql.append("       0 AS TP_SUBS_TRIB, ");
            sql.append("       ISNULL(PRECO_BASE_SUBS,0) AS PRECO_BASE_SUBS, ");
            sql.append("       ISNULL(PERC_REDU_BASE_PMC,0) AS PERC_REDU_BASE_PMC, ");
            sql.append("       ISNULL(A.PERC_RED,0) AS PERC_RED, ");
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
            sql.append("       COALESCE(D.REGIME_TRIBUTARIO, 0) AS REGIME_TRIBUTARIO, ");
            sql.append("       0 AS TIPO_PESSOA, ");
            sql.append("       0 AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, ");
            sql.append("       A.CD_COND_PGTO, ");
            sql.append("       0 AS FLAG_IGNORAR_GERA_FINAN, ");
            sql.append("       0 AS PERC_ICMS_SIMPLES, ");
            sql.append("       0 AS ALIQ_ICMS, ");
            sql.append("       ISNULL(A.EMAIL, '') AS EMAIL, ");
            sql.append("       0 AS FLAG_UTILIZA_TRIB_GERA_DAR, ");
            sql.append("       1 AS FLAG_BASE_IPI_VLR_LIQUIDO ");
            sql.append("FROM   RC_CLI A ");
            // The INNER JOIN drops a client whose city code has no match in GLB_CID. The person is
            // then left unfilled.
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            // The LEFT JOINs keep clients with no branch link, and COALESCE then gives regime 0. A
            // client linked to several branches yields several rows, and only the first is read.
            sql.append("       LEFT JOIN PRC_FILIAL_RC_CLI C ON A.CD_EMP = C.CD_EMP AND A.CD_CLI = C.CD_CLI ");
            sql.append("       LEFT JOIN PRC_FILIAL D ON C.CD_EMP = D.CD_EMP AND C.CD_FILIAL = D.CD_FILIAL ");
            sql.append("WHERE  A.CD_CLI = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pessoa.getCodigo());
            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, pessoa);

        } catch (SQLException ex) {
            // A SQL failure is reported with a "not found" message, while an empty result is not
            // an error.
            throw new RetornoException("Destinatário/Remetente cliente não encontrado", ex);
        } finally {
            // Only the result set and statement are closed here, on success and on failure alike.
            // The connection stays open.
            super.fecharCursores(resultSet, pstmt);
        }
    }

    private void setObjectDestinatarioRemetente(ResultSet rs, Pessoa pessoa) throws SQLException {
        // Only the first row is used. With no row the person is left unchanged and no exception is
        // thrown, so a missing record shows up later through isPessoaValida in setDadosPessoas.
        if (rs.next()) {
            pessoa.setRazaoSocial(rs.getString("DEST_REMETE"));
            pessoa.setCnpj(rs.getString("CNPJ"));
            pessoa.setInscEstadual(rs.getString("INSC_EST"));

            // Address fields are copied only when the person has no address yet, or only
            // whitespace. An address already on the note is kept, and the fields are filled as one
            // group so they always come from the same source.
            if (pessoa.getEndereco() == null || pessoa.getEndereco().trim().isEmpty()) {
                pessoa.setEndereco(rs.getString("ENDERECO"));
                pessoa.setBairro(rs.getString("BAIRRO"));
                pessoa.setCep(rs.getString("CEP"));
                pessoa.setCidade(rs.getString("DS_CID"));
                pessoa.setUf(rs.getString("UF"));
                pessoa.setComplemento(rs.getString("PONTO_REF"));
                pessoa.setNumero(rs.getString("NR_END"));
                pessoa.setCodigoCidade(rs.getInt("CD_CID"));
            }

            // A flag is true only when its value is exactly 1. Zero or any other number is false.
            pessoa.setValidaNfe(rs.getInt("FLAG_VALIDA_NFE") == 1);
            pessoa.setIcmsSubstPagoAnterior(rs.getInt("FLAG_ICMS_SUBST_PAGO_ANTERIOR") == 1);
            pessoa.setFlagEntradaNFSemVincPedido(rs.getInt("FLAG_ENTRAR_NF_SEM_VINC_PEDIDO") == 1);
            pessoa.setIgnoraImpostoNfEnt(rs.getInt("IGNORA_IMPOSTO_NF_ENT") == 1);
            pessoa.setTpSubsTrib(rs.getInt("TP_SUBS_TRIB"));
            pessoa.setPrecoBaseSubs(rs.getInt("PRECO_BASE_SUBS"));
            pessoa.setPercReduBasePmc(rs.getBigDecimal("PERC_REDU_BASE_PMC"));
            pessoa.setPercRed(rs.getBigDecimal("PERC_RED"));
            pessoa.setRed(rs.getBigDecimal("RED"));
            pessoa.setPercIpiBaseIcms(rs.getBigDecimal("PERC_IPI_BASE_ICMS"));
            pessoa.setBaseIcmsDesc(rs.getBigDecimal("BASE_ICMS_DESC"));
            pessoa.setIgnorarIpiBaseSubst(rs.getInt("IGNORAR_IPI_BASE_SUBST") == 1);
            pessoa.setConsumidorFinal(rs.getInt("CONSUMIDOR_FINAL") == 1);
            pessoa.setBaseIpiDesc(rs.getBigDecimal("BASE_IPI_DESC"));
            pessoa.setSuframa(rs.getInt("ZONA_FRANCA_MANAUS") == 1);
            pessoa.setSubstNaoAbateDesconto(rs.getInt("SUBS_DESC") == 1);
            pessoa.setVlrTaxaBoleta(rs.getBigDecimal("VLR_TAXA_BOLETA"));
            pessoa.setFlagGeraPagarNfe(rs.getInt("FLAG_GERA_PAGAR_NFE") == 1);
            pessoa.setTipoPessoa(ETipoPessoa.fromCode(rs.getInt("TIPO_PESSOA")));
            pessoa.setRegimeTributario(ERegimeTributarioFilial.fromCode(rs.getInt("REGIME_TRIBUTARIO")));
            // The same PRECO_BASE_SUBS value feeds both the raw int above and this enum code.
            pessoa.setTipoPrecoBaseIcmsSubs(ETipoPrecoBaseIcmsSubstituicao.fromCode(rs.getInt("PRECO_BASE_SUBS")));
            pessoa.setFlagTipoGeracaoCustoIcmsCredito(rs.getInt("FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO"));
            pessoa.setCdCondPgto(rs.getInt("CD_COND_PGTO"));
            pessoa.setFlagIgnorarGeraFinan(rs.getInt("FLAG_IGNORAR_GERA_FINAN") == 1);
            pessoa.setMicroEmpresa(rs.getInt("FLAG_MICRO_EMPRESA") == 1);
            pessoa.setPercIcmsSimples(rs.getBigDecimal("PERC_ICMS_SIMPLES"));
            pessoa.setAliqIcms(rs.getBigDecimal("ALIQ_ICMS"));
            pessoa.setEmail(rs.getString("EMAIL"));
            pessoa.setFlagUtilizarTribGeraDar(rs.getInt("FLAG_UTILIZA_TRIB_GERA_DAR") == 1);
            pessoa.setFlagBaseIpiVlrLiquido(rs.getInt("FLAG_BASE_IPI_VLR_LIQUIDO") == 1);
        }
    }

    /**
     * Obtem os dados do destinatário/Remetente do fornecedor
     */
    public void setDestinatarioRemetenteFornecedor(Pessoa pessoa) throws RetornoException {
        PreparedStatement pstmt = null;
        ResultSet resultSet = null;
        try {
            Connection connection = conexao.getConexaoPrincipal();
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT LEFT(A.RZ_FORN, 60)     DEST_REMETE, ");
            sql.append("       REPLACE(REPLACE(REPLACE(A.CGC_CPF, '.', ''), '-', ''), '/', '')     CNPJ, ");
            sql.append("       A.INSC_EST, ");
            sql.append("       A.END_FORN    ENDERECO, ");
            sql.append("       A.BAIRRO_FORN BAIRRO, ");
            sql.append("       A.CEP, ");
            sql.append("       B.DS_CID, ");
            sql.append("       B.UF, ");
            sql.append("       COMPLE_END AS PONTO_REF, ");
            sql.append("       NR_END_FORN AS NR_END, ");
            sql.append("       A.CD_CID, ");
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
            // Fornecedor rows always send 1 to ETipoPessoa.fromCode, while client rows send 0.
            sql.append("       1 AS TIPO_PESSOA, ");
            sql.append("       0 AS FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO, ");
            sql.append("       A.CD_COND_PGTO, ");
            sql.append("       ISNULL(A.FLAG_IGNORAR_GERA_FINAN, 0) AS FLAG_IGNORAR_GERA_FINAN, ");
            sql.append("       ISNULL(A.PERC_ICMS_SIMPLES, 0) AS PERC_ICMS_SIMPLES, ");
            sql.append("       0 AS ALIQ_ICMS, ");
            sql.append("       ISNULL(A.EMAIL, '') AS EMAIL, ");
            sql.append("       ISNULL(A.FLAG_UTILIZA_TRIB_GERA_DAR, 0) AS FLAG_UTILIZA_TRIB_GERA_DAR, ");
            sql.append("       FLAG_BASE_IPI_VLR_LIQUIDO ");
            sql.append("FROM   PG_FORN A ");
            sql.append("       INNER JOIN GLB_CID B ");
            sql.append("               ON A.CD_CID = B.CD_CID ");
            // Suppliers are looked up by CD_FORN, using the same person code that the client query
            // binds to CD_CLI.
            sql.append("WHERE  A.CD_FORN = ? ");

            pstmt = connection.prepareStatement(sql.toString());
            pstmt.setInt(1, pessoa.getCodigo());
            resultSet = pstmt.executeQuery();

            setObjectDestinatarioRemetente(resultSet, pessoa);

        } catch (SQLException ex) {
            // A SQL failure is reported with a "not found" message, while an empty result is not
            // an error.
            throw new RetornoException("Destinatário/Remetente fornecedor não encontrado", ex);
        } finally {
            super.fecharCursores(resultSet, pstmt);
        }
    }

}
