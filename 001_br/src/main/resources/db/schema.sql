-- NF-server database schema for the replacement database (H2 2.x, MODE=MSSQLServer).
-- Applied once to an empty database at start (com.zenrotec.nf.server.InicializadorBancoDados).
-- Holds only the tables and columns that the implemented operations read and write.
-- One section per area: add a table to the section of its area (or a new section with its own
-- header); views (V_...) go into the VIEWS section at the end, after the tables they read.
-- Statements end with ';' at the end of a line; lines starting with '--' are comments.

-- =============================================================================================
-- COMPANY, BRANCH AND CONFIGURATION (getEmpresa, getFilial*, getParEmpresa, CadastraParAplicacao)
-- =============================================================================================

CREATE TABLE GLB_CID (
    CD_CID      INT          NOT NULL PRIMARY KEY,
    DS_CID      VARCHAR(60),
    UF          CHAR(2)
);

CREATE TABLE PRC_EMP (
    CD_EMP      INT          NOT NULL PRIMARY KEY,
    RZ_EMP      VARCHAR(100),
    NM_FANT     VARCHAR(60),
    CGC_EMP     VARCHAR(20)
);

-- Company configuration: one text value per key.
CREATE TABLE PRC_EMP_CONFIG (
    CD_EMP      INT          NOT NULL,
    CD_CHAVE    VARCHAR(100) NOT NULL,
    VALOR       VARCHAR(255),
    PRIMARY KEY (CD_EMP, CD_CHAVE)
);

-- FLAG_DEPOSITO = 1 marks a deposit (warehouse) branch (Filial.isDeposito).
CREATE TABLE PRC_FILIAL (
    CD_EMP         INT          NOT NULL,
    CD_FILIAL      INT          NOT NULL,
    NM_FANT        VARCHAR(60),
    RZ_FILIAL      VARCHAR(100),
    CGC            VARCHAR(20),
    END_FILILAL    VARCHAR(100),
    CD_CID         INT,
    FLAG_DEPOSITO  INT          DEFAULT 0 NOT NULL,
    -- note writing:
    INSC_EST                              VARCHAR(20),
    BAIRRO                                VARCHAR(60),
    CEP                                   VARCHAR(10),
    COMPLEMENTO                           VARCHAR(60),
    IGNORA_IMPOSTO_NF_ENT                 INT,
    CONV_PROD_ENT                         INT,
    REGIME_TRIBUTARIO                     INT,
    FLAG_TIPO_GERACAO_CUSTO_ICMS_CREDITO  INT,
    PERC_ICMS_SIMPLES_NACIONAL            DECIMAL(9,4),
    ALIQ_ICMS                             DECIMAL(9,4),
    EMAIL                                 VARCHAR(100),
    CD_BC                                 INT,
    -- automatic invoicing: 0 trade, 1 industry (UtilDao.getTipoRamoAtividadeFilial)
    TP_FILIAL                             INT          DEFAULT 0 NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL)
);

-- Branch configuration: one text value per key.
CREATE TABLE PRC_FILIAL_CONFIG (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_CHAVE    VARCHAR(100) NOT NULL,
    VALOR       VARCHAR(255),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CHAVE)
);

-- =============================================================================================
-- USERS AND ACCESS (login, getFilialUsuario, getFiliaisUsu, getNaturezaOperacaoAll)
-- =============================================================================================

-- CD_EMP/CD_FILIAL: the branch a session of the user works in. STATUS = 1: active user.
CREATE TABLE GLB_USU (
    CD_USU      INT          NOT NULL PRIMARY KEY,
    NM_USU      VARCHAR(60),
    SENHA       VARCHAR(60),
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    STATUS      INT          DEFAULT 1 NOT NULL
);

-- Branches a user may work with.
CREATE TABLE GLB_USU_PRC_FILIAL (
    CD_USU      INT          NOT NULL,
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    PRIMARY KEY (CD_USU, CD_EMP, CD_FILIAL)
);

-- Movement operations a user may use.
CREATE TABLE GLB_USU_GLB_MOV_OP (
    CD_USU      INT          NOT NULL,
    CD_MOV_OP   INT          NOT NULL,
    PRIMARY KEY (CD_USU, CD_MOV_OP)
);

-- =============================================================================================
-- MOVEMENT OPERATIONS (MovimentoOperacaoDao). STS_MOV = 0: active.
-- =============================================================================================

CREATE TABLE GLB_MOV_OP (
    CD_MOV_OP                                 INT          NOT NULL PRIMARY KEY,
    DS_MOV_OP                                 VARCHAR(60),
    DS_MOV_OP_USUAL                           VARCHAR(60),
    TP_MOV_OP_TRANSA                          INT          DEFAULT 0 NOT NULL,
    TP_MOV                                    INT          DEFAULT 0 NOT NULL,
    TP_TRANSA                                 INT          DEFAULT 0 NOT NULL,
    DEST_ORIG                                 INT          DEFAULT 0 NOT NULL,
    STS_MOV                                   INT          DEFAULT 0 NOT NULL,
    CFOP                                      VARCHAR(10),
    BX_EST                                    INT          DEFAULT 0 NOT NULL,
    ATU_EST                                   INT          DEFAULT 0 NOT NULL,
    TP_ESTQ                                   INT          DEFAULT 0 NOT NULL,
    GERA_DP                                   INT          DEFAULT 0 NOT NULL,
    GERA_DP_PG                                INT          DEFAULT 0 NOT NULL,
    GERA_ICMS_SUBS                            INT          DEFAULT 0 NOT NULL,
    CALC_CUSTO_MEDIO                          INT          DEFAULT 0 NOT NULL,
    FLAG_MOV_IMPORTACAO                       INT          DEFAULT 0 NOT NULL,
    FLAG_MOV_OP_NFE_CPL                       INT          DEFAULT 0 NOT NULL,
    FLAG_GERAR_ICMS_RETIDO                    INT          DEFAULT 0 NOT NULL,
    FLAG_NAO_EXIGE_PEDIDO_COMPRAS             INT          DEFAULT 0 NOT NULL,
    FLAG_GERAR_ICMS_RETIDO_PARA_RESSARCIMENTO INT          DEFAULT 0 NOT NULL,
    FLAG_NAO_VALIDA_VENCTO_LOTE               INT          DEFAULT 0 NOT NULL,
    FLAG_NAO_ANALISAR_CUSTO_NA_ENTRADA        INT          DEFAULT 0 NOT NULL,
    FLAG_NAO_CREDITA_IMPOSTO                  INT          DEFAULT 0 NOT NULL,
    FLAG_NAO_VALIDA_LOTE_PRODUTO              INT          DEFAULT 0 NOT NULL,
    FLAG_RESPEITAR_TRIB_CAD_XML               INT          DEFAULT 0 NOT NULL
);

-- =============================================================================================
-- FISCAL NOTE SERIES (getSerieNotaFiscal)
-- =============================================================================================

CREATE TABLE EST_NF_SERIE (
    CD_EMP       INT          NOT NULL,
    CD_NF_SERIE  INT          NOT NULL,
    SERIE        VARCHAR(5),
    -- tax generation: 1 = NF-e series
    TP_SR_NFE    INT          DEFAULT 1,
    -- UtilDao.getCdNfSerie: 1 = series of products / of services (ETipoSerie); model
    -- 55 NF-e, 65 NFC-e (ETipoNota)
    TP_SR_PROD   INT          DEFAULT 1,
    TP_SR_SERV   INT          DEFAULT 0,
    COD_MODELO   VARCHAR(2)   DEFAULT '55',
    PRIMARY KEY (CD_EMP, CD_NF_SERIE)
);

-- =============================================================================================
-- SUPPLIERS (getFornecedor: UtilDao.setDestinatarioRemetenteFornecedor)
-- =============================================================================================

CREATE TABLE PG_FORN (
    CD_FORN                         INT           NOT NULL PRIMARY KEY,
    RZ_FORN                         VARCHAR(100),
    CGC_CPF                         VARCHAR(20),
    INSC_EST                        VARCHAR(20),
    END_FORN                        VARCHAR(100),
    NR_END_FORN                     VARCHAR(10),
    COMPLE_END                      VARCHAR(60),
    BAIRRO_FORN                     VARCHAR(60),
    CEP                             VARCHAR(10),
    CD_CID                          INT,
    EMAIL                           VARCHAR(100),
    CD_COND_PGTO                    INT,
    FLAG_VALIDA_NFE                 INT,
    FLAG_ICMS_SUBST_PAGO_ANTERIOR   INT,
    FLAG_ENTRAR_NF_SEM_VINC_PEDIDO  INT,
    FLAG_FORN_MICRO_EMPRESA         INT,
    FLAG_GERA_PAGAR_NFE             INT,
    FLAG_IGNORAR_GERA_FINAN         INT,
    FLAG_UTILIZA_TRIB_GERA_DAR      INT,
    FLAG_BASE_IPI_VLR_LIQUIDO       INT,
    IGNORAR_IPI_BASE_SUBST          INT,
    SUBS_DESC                       INT,
    TP_SUBS_TRIB                    INT,
    PRECO_BASE_SUBS                 INT,
    PERC_REDU_BASE_PMC              DECIMAL(9,4),
    PERC_RED                        DECIMAL(9,4),
    RED                             DECIMAL(9,4),
    PERC_IPI_BASE_ICMS              DECIMAL(9,4),
    BASE_ICMS_DESC                  DECIMAL(9,4),
    BASE_IPI_DESC                   DECIMAL(9,4),
    PERC_ICMS_SIMPLES               DECIMAL(9,4),
    VLR_TAXA_BOLETA                 DECIMAL(15,2),
    -- supplier note check-in: the company of the supplier's products (EST_PROD_FORN);
    -- 1: the supplier's packaging is not converted
    CD_EMP                          INT            DEFAULT 1 NOT NULL,
    FLAG_NAO_CONVERTER_EMBALAGEM    INT
);

-- =============================================================================================
-- VIEWS
-- =============================================================================================

-- == Transfer check-in: FrmCheckInTransferencia ==
-- Pending transfer/resupply documents, their items, the temporary counts and the final check-in.
-- An outgoing transfer note is an EST_NF_SAI whose destination is a branch: either directly
-- (EST_NF_SAI_PRC_FILIAL, destOrig 2) or through the customer registered for a branch
-- (EST_NF_SAI_RC_CLI + PRC_FILIAL_RC_CLI, destOrig 0). A resupply (EST_PROD_TRANSF) reaches its
-- notes through its orders (EST_PROD_TRANSF_PED_VD -> EST_NF_SAI_PED_VD).

CREATE TABLE EST_PROD (
    CD_EMP      INT          NOT NULL,
    CD_PROD     INT          NOT NULL,
    DS_PROD     VARCHAR(100),
    FLAG_PRODUTO_CONTROLADO  INT  DEFAULT 0 NOT NULL,
    ANTIBIOTICO              INT  DEFAULT 0 NOT NULL,
    -- note writing:
    STS_PROD                 INT          DEFAULT 0,
    FLAG_NAO_ANALISAR_CUSTO  INT          DEFAULT 0,
    -- tax generation:
    NR_NCM                     VARCHAR(10),
    PROD_LIBERADO              INT,
    FLAG_NAO_CREDITAR_IMPOSTO  INT          DEFAULT 0,
    APRES_EMB_CP               VARCHAR(20)  DEFAULT '1',  -- units in the purchase package
    FLAG_IGNORAR_PMC_SUBST     INT          DEFAULT 0,
    CTR_PMC                    INT          DEFAULT 0,
    FLAG_ORIG_PROD_NF_ENT      INT          DEFAULT 0,
    -- supplier note check-in: selling unit (EST_PROD_UN_MED) and units per package
    CD_UN_VD                   INT,
    APRES_QT_CP                DECIMAL(15,4)  DEFAULT 1,
    PRIMARY KEY (CD_EMP, CD_PROD)
);

CREATE TABLE EST_PROD_CD_BARRA (
    CD_EMP      INT          NOT NULL,
    CD_PROD     INT          NOT NULL,
    CD_BARRA    VARCHAR(20)  NOT NULL,
    PRIMARY KEY (CD_EMP, CD_PROD, CD_BARRA)
);

-- Outgoing note header. STS_NF = 0: valid (other values: cancelled).
CREATE TABLE EST_NF_SAI (
    CD_EMP       INT          NOT NULL,
    CD_FILIAL    INT          NOT NULL,
    CD_NF        INT          NOT NULL,
    NF_NF        INT,
    CD_NF_SERIE  INT,
    CD_PED       INT,
    DT_EMI_NF    DATE,
    STS_NF       INT          DEFAULT 0 NOT NULL,
    RZ_EMITENTE      VARCHAR(100),
    RZ_DESTINATARIO  VARCHAR(100),
    -- note writing:
    CD_CLI               INT,
    CD_NT_MOV            INT,
    CD_NT_OP             INT,
    HR_EMI_NF            VARCHAR(8),
    DT_ENT               DATE,
    DT_CAD               DATE,
    CD_USU               INT,
    VLR_NF               DECIMAL(15,2),
    VLR_TOT_PROD         DECIMAL(15,2),
    VLR_BASE_ICMS        DECIMAL(15,2),
    VLR_ICMS             DECIMAL(15,2),
    VLR_BASE_SUBS        DECIMAL(15,2),
    VLR_ICMS_SUBS        DECIMAL(15,2),
    VLR_IPI              DECIMAL(15,2),
    VLR_DESC             DECIMAL(15,2),
    VLR_FRETE            DECIMAL(15,2),
    VLR_OUTROS_DESPESAS  DECIMAL(15,2),
    VLR_ENCG_FIN         DECIMAL(15,2),
    PERC_ICMS_ENCG_FIN   DECIMAL(9,4),
    NF_IPI_BASE_CALC     DECIMAL(15,2),
    VLR_FECOP            DECIMAL(15,2),
    VLR_FECOP_ST         DECIMAL(15,2),
    VLR_FECOP_ST_RET     DECIMAL(15,2),
    TP_NF                INT,
    MOD_NOTA             INT,
    CD_TRANSP            INT,
    TP_FRETE             INT,
    QT_VOL               DECIMAL(15,4),
    PESO_BRT             DECIMAL(15,4),
    PESO_LIQ             DECIMAL(15,4),
    PLACA_VEIC           VARCHAR(10),
    PLACA_UF             VARCHAR(2),
    OBS1                 VARCHAR(500),
    OBS2                 VARCHAR(500),
    OBS3                 VARCHAR(500),
    OBS4                 VARCHAR(500),
    OBS5                 VARCHAR(500),
    OBS6                 VARCHAR(500),
    OBS7                 VARCHAR(500),
    OBS8                 VARCHAR(500),
    OBS9                 VARCHAR(500),
    OBS10                VARCHAR(500),
    OBS11                VARCHAR(500),
    OBS12                VARCHAR(500),
    CD_BC                INT,
    APLICATIVO           VARCHAR(60),
    VERSAO_APLICATIVO    VARCHAR(30),
    IP_SERVIDOR          VARCHAR(40),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF)
);

CREATE TABLE EST_NF_SAI_IT (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_NF       INT            NOT NULL,
    CD_IT       INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    QT_IT       DECIMAL(15,3),
    -- note writing:
    DS_PROD                   VARCHAR(120),
    UN                        VARCHAR(6),
    QT_EMB                    DECIMAL(15,4),
    VLR_IT                    DECIMAL(15,4),
    VLR_TOT_IT                DECIMAL(15,2),
    PERC_DESC                 DECIMAL(9,4),
    VLR_DESC                  DECIMAL(15,2),
    PERC_DESC_FINAN           DECIMAL(9,4),
    VLR_DESC_FINAN            DECIMAL(15,2),
    VLR_PROD_FRETE            DECIMAL(15,2),
    VLR_OUTRAS_DESPESAS       DECIMAL(15,2),
    CD_TRIB                   INT,
    CST                       VARCHAR(4),
    CFOP                      INT,
    CD_NT_OP                  INT,
    ALIQ_ICMS                 DECIMAL(9,4),
    PERC_REDU_BASE_ICMS       DECIMAL(9,4),
    VLR_BASE_ICMS             DECIMAL(15,2),
    VLR_ICMS_IT               DECIMAL(15,2),
    PERC_IVA                  DECIMAL(9,4),
    PERC_REDU_BASE_SUBS       DECIMAL(9,4),
    ALIQ_ICMS_INTERNO         DECIMAL(9,4),
    VLR_BASE_SUBS             DECIMAL(15,2),
    VLR_ICMS_SUBS             DECIMAL(15,2),
    PERC_IPI                  DECIMAL(9,4),
    VLR_IPI                   DECIMAL(15,2),
    VLR_ISENTO                DECIMAL(15,2),
    VLR_OUTROS                DECIMAL(15,2),
    VLR_BASE_ICMS_RET         DECIMAL(15,2),
    VLR_ICMS_RET              DECIMAL(15,2),
    PERC_ICMS_RET             DECIMAL(9,4),
    VLR_BASE_FECOP            DECIMAL(15,2),
    PERC_FECOP                DECIMAL(9,4),
    VLR_FECOP                 DECIMAL(15,2),
    VLR_BASE_FECOP_ST         DECIMAL(15,2),
    PERC_FECOP_ST             DECIMAL(9,4),
    VLR_FECOP_ST              DECIMAL(15,2),
    VLR_BASE_FECOP_RET        DECIMAL(15,2),
    PERC_FECOP_RET            DECIMAL(9,4),
    VLR_FECOP_RET             DECIMAL(15,2),
    VLR_BASE_PIS              DECIMAL(15,2),
    VLR_PIS                   DECIMAL(15,2),
    PERC_ALIQ_PIS             DECIMAL(9,4),
    VLR_BASE_COFINS           DECIMAL(15,2),
    VLR_COFINS                DECIMAL(15,2),
    PERC_ALIQ_COFINS          DECIMAL(9,4),
    VLR_PRC_CUSTO             DECIMAL(15,4),
    VLR_CUSTO_GER             DECIMAL(15,4),
    VLR_PMC                   DECIMAL(15,2),
    VLR_ICMS_DESONERADO       DECIMAL(15,2),
    ICMS_DESONERADO_MOTIVO    INT,
    CD_BENEF                  VARCHAR(10),
    BASE_ICMS_DESTINO_DIFAL   DECIMAL(15,2),
    VALOR_ICMS_DESTINO_DIFAL  DECIMAL(15,2),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF, CD_IT)
);

-- Destination of an outgoing note: a branch (ETabelaEstNfSaiDestino.FILIAL) ...
CREATE TABLE EST_NF_SAI_PRC_FILIAL (
    CD_EMP          INT      NOT NULL,
    CD_FILIAL       INT      NOT NULL,
    CD_NF           INT      NOT NULL,
    CD_FILIAL_DEST  INT      NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF)
);

-- ... or a customer (ETabelaEstNfSaiDestino.CLIENTE).
CREATE TABLE EST_NF_SAI_RC_CLI (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_NF       INT          NOT NULL,
    CD_CLI      INT          NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF)
);

-- The customer record that stands for a branch.
CREATE TABLE PRC_FILIAL_RC_CLI (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_CLI      INT          NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CLI)
);

-- Sales order behind a note, and the resupply behind an order.
CREATE TABLE EST_PED_VD (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_PED      INT          NOT NULL,
    DT_EMI_PED  DATE,
    STS_PED     INT          DEFAULT 0 NOT NULL,
    VLR_TOT_PED DECIMAL(15,2),
    -- note writing:
    CD_ORC      INT,
    -- automatic invoicing: the note's customer, movement, series, user, seller and
    -- carrier (TP_FRETE 9: no freight); the orders with FLAG_FATURAMENTO_AUTOMATICO 1 and STS_PED 0
    -- wait for it (STS_PED 1: invoiced)
    CD_CLI                       INT,
    CD_NT_MOV                    INT,
    CD_NF_SERIE                  INT,
    CD_USU                       INT,
    CD_VEND                      INT,
    CD_TRANSP                    INT,
    TP_FRETE                     INT          DEFAULT 9 NOT NULL,
    TP_TRANSF                    INT          DEFAULT 0 NOT NULL,
    NF_COMPARTILHADA             INT          DEFAULT 0 NOT NULL,
    FLAG_PRIORIDADE              INT          DEFAULT 0 NOT NULL,
    FLAG_FATURAMENTO_AUTOMATICO  INT          DEFAULT 0 NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PED)
);

CREATE TABLE EST_NF_SAI_PED_VD (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_NF       INT          NOT NULL,
    CD_PED      INT          NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF, CD_PED)
);

-- Resupply (transfer request) from CD_FILIAL to CD_FIL_DEST, and its items (QT_AT: quantity to send).
CREATE TABLE EST_PROD_TRANSF (
    CD_EMP       INT          NOT NULL,
    CD_FILIAL    INT          NOT NULL,
    CD_CTR       INT          NOT NULL,
    CD_FIL_DEST  INT          NOT NULL,
    TP_TRANSF    INT          DEFAULT 0 NOT NULL,
    STS_TRANSF   INT          DEFAULT 0 NOT NULL,
    QTDE_VOLUMES INT,
    CD_USU       INT,
    DT_ULT_ATU   DATETIME,
    FLAG_CHECKOUT_INICIADO  INT  DEFAULT 0 NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR)
);

CREATE TABLE EST_PROD_TRANSF_IT (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_CTR      INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    QT_AT       DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD)
);

CREATE TABLE EST_PROD_TRANSF_PED_VD (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_CTR      INT          NOT NULL,
    CD_PED      INT          NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, CD_PED)
);

-- The resupply behind a WMS order (tpDoc 2).
CREATE TABLE EST_PROD_TRANSF_EST_WMS_SAI (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_PED_WMS  INT          NOT NULL,
    CD_CTR      INT          NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PED_WMS)
);

-- Entry note made from an outgoing transfer note: once linked, the note is no longer pending.
CREATE TABLE EST_NF_ENT_EST_NF_SAI_TRANSF (
    CD_EMP       INT          NOT NULL,
    CD_FIL_ORIG  INT          NOT NULL,
    CD_NF_SAI    INT          NOT NULL,
    CD_FILIAL    INT,
    CD_NF_ENT    INT,
    PRIMARY KEY (CD_EMP, CD_FIL_ORIG, CD_NF_SAI)
);

-- Check-in of an outgoing note at the receiving branch (CD_FILIAL/CD_NF: the outgoing note).
-- CHECKIN_DIVERGENCIA: 1/0 as sent by the screen.
CREATE TABLE EST_NF_SAI_CHECKIN_ENTRADA (
    CD_EMP               INT      NOT NULL,
    CD_FILIAL            INT      NOT NULL,
    CD_NF                INT      NOT NULL,
    CD_USU               INT      NOT NULL,
    CHECKIN_DIVERGENCIA  INT      DEFAULT 0 NOT NULL,
    CD_MOV_OP            INT      DEFAULT 0 NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF)
);

-- Counted quantity per product: final (_CPL) and running (_CPL_TMP) for a transfer note (tpDoc 0) ...
CREATE TABLE EST_NF_SAI_CHECKIN_ENTRADA_CPL (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_NF        INT            NOT NULL,
    CD_PROD      INT            NOT NULL,
    QT_IT_CHECK  DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF, CD_PROD)
);

CREATE TABLE EST_NF_SAI_CHECKIN_ENTRADA_CPL_TMP (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_NF        INT            NOT NULL,
    CD_PROD      INT            NOT NULL,
    QT_IT_CHECK  DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF, CD_PROD)
);

-- ... and for a resupply (tpDoc 1 and 2), keyed by its CD_CTR.
CREATE TABLE EST_PROD_TRANSF_CHECKIN_ENTRADA (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_CTR       INT            NOT NULL,
    CD_PROD      INT            NOT NULL,
    QT_IT_CHECK  DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD)
);

CREATE TABLE EST_PROD_TRANSF_CHECKIN_ENTRADA_TMP (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_CTR       INT            NOT NULL,
    CD_PROD      INT            NOT NULL,
    QT_IT_CHECK  DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD)
);

-- Items of transfer notes addressed directly to a branch; CD_CLI is the destination branch.
CREATE VIEW V_EST_NF_SAI_TRANSF AS
SELECT EST_NF_SAI.CD_EMP,
       EST_NF_SAI.CD_FILIAL,
       EST_NF_SAI.CD_NF,
       EST_NF_SAI.NF_NF,
       EST_NF_SAI.CD_NF_SERIE,
       EST_NF_SAI_PRC_FILIAL.CD_FILIAL_DEST AS CD_CLI,
       EST_NF_SAI_IT.CD_PROD,
       EST_PROD.DS_PROD,
       EST_NF_SAI_IT.QT_IT
FROM   EST_NF_SAI
       INNER JOIN EST_NF_SAI_PRC_FILIAL
               ON EST_NF_SAI.CD_EMP = EST_NF_SAI_PRC_FILIAL.CD_EMP
                  AND EST_NF_SAI.CD_FILIAL = EST_NF_SAI_PRC_FILIAL.CD_FILIAL
                  AND EST_NF_SAI.CD_NF = EST_NF_SAI_PRC_FILIAL.CD_NF
       INNER JOIN EST_NF_SAI_IT
               ON EST_NF_SAI.CD_EMP = EST_NF_SAI_IT.CD_EMP
                  AND EST_NF_SAI.CD_FILIAL = EST_NF_SAI_IT.CD_FILIAL
                  AND EST_NF_SAI.CD_NF = EST_NF_SAI_IT.CD_NF
       INNER JOIN EST_PROD
               ON EST_NF_SAI_IT.CD_EMP = EST_PROD.CD_EMP
                  AND EST_NF_SAI_IT.CD_PROD = EST_PROD.CD_PROD;

-- Items of transfer notes addressed to the customer of a branch; CD_CLI is that branch.
CREATE VIEW V_EST_NF_SAI_TRANSF_PRC_FILIAL_RC_CLI AS
SELECT EST_NF_SAI.CD_EMP,
       EST_NF_SAI.CD_FILIAL,
       EST_NF_SAI.CD_NF,
       EST_NF_SAI.NF_NF,
       EST_NF_SAI.CD_NF_SERIE,
       PRC_FILIAL_RC_CLI.CD_FILIAL AS CD_CLI,
       EST_NF_SAI_IT.CD_PROD,
       EST_PROD.DS_PROD,
       EST_NF_SAI_IT.QT_IT
FROM   EST_NF_SAI
       INNER JOIN EST_NF_SAI_RC_CLI
               ON EST_NF_SAI.CD_EMP = EST_NF_SAI_RC_CLI.CD_EMP
                  AND EST_NF_SAI.CD_FILIAL = EST_NF_SAI_RC_CLI.CD_FILIAL
                  AND EST_NF_SAI.CD_NF = EST_NF_SAI_RC_CLI.CD_NF
       INNER JOIN PRC_FILIAL_RC_CLI
               ON EST_NF_SAI_RC_CLI.CD_EMP = PRC_FILIAL_RC_CLI.CD_EMP
                  AND EST_NF_SAI_RC_CLI.CD_CLI = PRC_FILIAL_RC_CLI.CD_CLI
       INNER JOIN EST_NF_SAI_IT
               ON EST_NF_SAI.CD_EMP = EST_NF_SAI_IT.CD_EMP
                  AND EST_NF_SAI.CD_FILIAL = EST_NF_SAI_IT.CD_FILIAL
                  AND EST_NF_SAI.CD_NF = EST_NF_SAI_IT.CD_NF
       INNER JOIN EST_PROD
               ON EST_NF_SAI_IT.CD_EMP = EST_PROD.CD_EMP
                  AND EST_NF_SAI_IT.CD_PROD = EST_PROD.CD_PROD;

-- Valid transfer notes not yet entered at the destination branch (no EST_NF_ENT_EST_NF_SAI_TRANSF
-- link). TIPO_DOC 0: transfer note; DEST_ORIG as in ETabelaEstNfSaiDestino (2 branch, 0 customer).
CREATE VIEW V_EST_PENDENTE_ENTRADA AS
SELECT EST_NF_SAI.CD_EMP,
       EST_NF_SAI.CD_FILIAL                 AS CD_FILIAL_ORIG,
       EST_NF_SAI_PRC_FILIAL.CD_FILIAL_DEST AS CD_FILIAL_DEST,
       ORIG.NM_FANT                         AS NM_FANT_ORIG,
       EST_NF_SAI.NF_NF                     AS NR_DOC,
       EST_NF_SAI.DT_EMI_NF                 AS DT_EMI_DOC,
       0                                    AS TIPO_DOC,
       'NOTA DE TRANSFERENCIA'              AS DS_TIPO_DOC,
       EST_NF_SAI.CD_NF                     AS CD_DOC_ORIC,
       2                                    AS DEST_ORIG
FROM   EST_NF_SAI
       INNER JOIN EST_NF_SAI_PRC_FILIAL
               ON EST_NF_SAI.CD_EMP = EST_NF_SAI_PRC_FILIAL.CD_EMP
                  AND EST_NF_SAI.CD_FILIAL = EST_NF_SAI_PRC_FILIAL.CD_FILIAL
                  AND EST_NF_SAI.CD_NF = EST_NF_SAI_PRC_FILIAL.CD_NF
       INNER JOIN PRC_FILIAL ORIG
               ON EST_NF_SAI.CD_EMP = ORIG.CD_EMP
                  AND EST_NF_SAI.CD_FILIAL = ORIG.CD_FILIAL
WHERE  EST_NF_SAI.STS_NF = 0
       AND NOT EXISTS (SELECT 1
                       FROM   EST_NF_ENT_EST_NF_SAI_TRANSF
                       WHERE  EST_NF_ENT_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI.CD_EMP
                              AND EST_NF_ENT_EST_NF_SAI_TRANSF.CD_FIL_ORIG = EST_NF_SAI.CD_FILIAL
                              AND EST_NF_ENT_EST_NF_SAI_TRANSF.CD_NF_SAI = EST_NF_SAI.CD_NF)
UNION ALL
SELECT EST_NF_SAI.CD_EMP,
       EST_NF_SAI.CD_FILIAL,
       PRC_FILIAL_RC_CLI.CD_FILIAL,
       ORIG.NM_FANT,
       EST_NF_SAI.NF_NF,
       EST_NF_SAI.DT_EMI_NF,
       0,
       'NOTA DE TRANSFERENCIA',
       EST_NF_SAI.CD_NF,
       0
FROM   EST_NF_SAI
       INNER JOIN EST_NF_SAI_RC_CLI
               ON EST_NF_SAI.CD_EMP = EST_NF_SAI_RC_CLI.CD_EMP
                  AND EST_NF_SAI.CD_FILIAL = EST_NF_SAI_RC_CLI.CD_FILIAL
                  AND EST_NF_SAI.CD_NF = EST_NF_SAI_RC_CLI.CD_NF
       INNER JOIN PRC_FILIAL_RC_CLI
               ON EST_NF_SAI_RC_CLI.CD_EMP = PRC_FILIAL_RC_CLI.CD_EMP
                  AND EST_NF_SAI_RC_CLI.CD_CLI = PRC_FILIAL_RC_CLI.CD_CLI
       INNER JOIN PRC_FILIAL ORIG
               ON EST_NF_SAI.CD_EMP = ORIG.CD_EMP
                  AND EST_NF_SAI.CD_FILIAL = ORIG.CD_FILIAL
WHERE  EST_NF_SAI.STS_NF = 0
       AND NOT EXISTS (SELECT 1
                       FROM   EST_NF_ENT_EST_NF_SAI_TRANSF
                       WHERE  EST_NF_ENT_EST_NF_SAI_TRANSF.CD_EMP = EST_NF_SAI.CD_EMP
                              AND EST_NF_ENT_EST_NF_SAI_TRANSF.CD_FIL_ORIG = EST_NF_SAI.CD_FILIAL
                              AND EST_NF_ENT_EST_NF_SAI_TRANSF.CD_NF_SAI = EST_NF_SAI.CD_NF);

-- == Seal and volume check-in: FrmCheckInLacre, FrmCheckInLacreLista, FrmCheckInItensVolume ==
-- A minuta (delivery manifest) of the sending branch lists resupplies (EST_PROD_TRANSF); each
-- resupply travels in sealed volumes (EST_PROD_TRANSF_LACRE, one row per seal, CD_LACRE numbered
-- per resupply) holding items (EST_PROD_TRANSF_LACRE_IT). The receiving branch is the
-- CD_FILIAL_DEST of the pending outgoing note (EST_NF_SAI_PENDENCIA).

CREATE TABLE EST_NF_SAI_PENDENCIA (
    CD_EMP          INT      NOT NULL,
    CD_FILIAL       INT      NOT NULL,
    CD_NF           INT      NOT NULL,
    CD_FILIAL_DEST  INT      NOT NULL,
    -- note writing:
    PEND_SOLUC      INT,
    DT_CAD          DATETIME,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF)
);

CREATE TABLE EST_PROD_TRANSF_MINUTA_ENTREGA_CPL (
    CD_EMP         INT      NOT NULL,
    CD_FILIAL      INT      NOT NULL,
    CD_CTR_MINUTA  INT      NOT NULL,
    CD_CTR         INT      NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR_MINUTA, CD_CTR)
);

CREATE TABLE EST_PROD_TRANSF_LACRE (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_CTR      INT          NOT NULL,
    CD_LACRE    INT          NOT NULL,
    NR_LACRE    VARCHAR(30),
    NR_VOLUME   INT,
    TP_VOLUME   INT,
    CD_USU      INT,
    DT_CAD      DATE,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE)
);

CREATE TABLE EST_PROD_TRANSF_LACRE_IT (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_CTR      INT            NOT NULL,
    CD_LACRE    INT            NOT NULL,
    NR_VOLUME   INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    QTDE_ITEM   DECIMAL(15,3)
);

-- Volumes scanned so far (running check) and the saved result: checked / not checked volumes.
CREATE TABLE EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA_TMP (
    CD_EMP      INT      NOT NULL,
    CD_FILIAL   INT      NOT NULL,
    CD_CTR      INT      NOT NULL,
    NR_VOLUME   INT      NOT NULL,
    CD_LACRE    INT      NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE, NR_VOLUME)
);

CREATE TABLE EST_PROD_TRANSF_LACRE_CHECKIN_ENTRADA (
    CD_EMP      INT      NOT NULL,
    CD_FILIAL   INT      NOT NULL,
    CD_CTR      INT      NOT NULL,
    CD_LACRE    INT      NOT NULL,
    NR_VOLUME   INT,
    CD_USU      INT,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE)
);

CREATE TABLE EST_PROD_TRANSF_LACRE_NAO_CHECKIN_ENTRADA (
    CD_EMP      INT      NOT NULL,
    CD_FILIAL   INT      NOT NULL,
    CD_CTR      INT      NOT NULL,
    CD_LACRE    INT      NOT NULL,
    NR_VOLUME   INT,
    CD_USU      INT,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, CD_LACRE)
);

-- Item counts of a volume: running (_TMP; CD_CTR is a row number from nextCodItem) and saved
-- (CD_CTR is the resupply). One row per volume, seal and product (and resupply, once saved).
CREATE TABLE EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA_TMP (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_CTR      INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    QTDE_ITEM   DECIMAL(15,3),
    NR_VOLUME   INT            NOT NULL,
    CD_LACRE    INT            NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, NR_VOLUME, CD_LACRE, CD_PROD)
);

CREATE TABLE EST_PROD_TRANSF_LACRE_IT_CHECKIN_ENTRADA (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_CTR      INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    QTDE_ITEM   DECIMAL(15,3),
    NR_VOLUME   INT            NOT NULL,
    CD_LACRE    INT            NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, NR_VOLUME, CD_LACRE, CD_PROD)
);

-- == Resupply check-out: FrmCheckOutRessuprimento, sales-order check-out ==
-- The sending branch counts a resupply (EST_PROD_TRANSF, STS_TRANSF 3 released / 4 cancelled)
-- item by item: the counted quantity replaces QT_AT, a conference phase and a conference are
-- recorded and the order is released; its volume count (QTDE_VOLUMES) and seals
-- (EST_PROD_TRANSF_LACRE) are saved too. A sales order (pre-invoice) is counted into
-- EST_PED_VD_CONF_CPL.

-- The product's place at a branch (the check-out list's address: DS_PRT + DS_GVT).
CREATE TABLE EST_PROD_CPL (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_PROD     INT          NOT NULL,
    DS_PRT      VARCHAR(20),
    DS_GVT      VARCHAR(20),
    -- note writing:
    QT_EST              DECIMAL(15,4)DEFAULT 0,
    QT_EST_FLUT         DECIMAL(15,4)DEFAULT 0,
    QT_EST_EM_TERC      DECIMAL(15,4)DEFAULT 0,
    QT_EST_DE_TERC      DECIMAL(15,4)DEFAULT 0,
    VLR_CUSTO_MD        DECIMAL(15,4)DEFAULT 0,
    VLR_CUSTO_GER       DECIMAL(15,4)DEFAULT 0,
    VLR_CUSTO           DECIMAL(15,4)DEFAULT 0,
    VLR_COMPRA          DECIMAL(15,4)DEFAULT 0,
    DT_ULT_ENTR_COMPRA  DATETIME,
    STS_PROD            INT          DEFAULT 0,
    -- tax generation: product type (1 = input, NotaFiscalDao.existeItemInsumo)
    TP_PROD             INT          DEFAULT 0,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PROD)
);

-- Conference phase of a resupply check-out. CD_CONTROLE is the key the database generates
-- (read back by PendenciaEntradaDao.cadastrarFases, which inserts CD_CTR_FASES as 0);
-- EST_PROD_TRANSF_CONF.CD_CONTROLE refers to it.
CREATE TABLE EST_PROD_TRANSF_CONF_FASES (
    CD_CONTROLE    INT          GENERATED BY DEFAULT AS IDENTITY NOT NULL PRIMARY KEY,
    CD_EMP         INT          NOT NULL,
    CD_CTR_FASES   INT          NOT NULL,
    CD_FILIAL      INT          NOT NULL,
    CD_CTR         INT          NOT NULL,
    CD_USU         INT          NOT NULL,
    DT_CONF_FASES  DATETIME,
    HR_INI         DATETIME,
    HR_FIM         DATETIME
);

CREATE TABLE EST_PROD_TRANSF_CONF (
    CD_EMP        INT          NOT NULL,
    CD_CTR_FASES  INT          NOT NULL,
    CD_CONTROLE   INT          NOT NULL,
    CD_USU        INT          NOT NULL,
    DT_CONF       DATETIME,
    HR_INI        DATETIME,
    HR_FIM        DATETIME,
    PRIMARY KEY (CD_EMP, CD_CONTROLE)
);

-- Sales-order items (a product may appear on several lines) and their counted quantity.
CREATE TABLE EST_PED_VD_IT (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_PED      INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    QT_IT       DECIMAL(15,3),
    -- automatic invoicing: line number, unit price, line total
    CD_IT       INT,
    VLR_IT      DECIMAL(15,4),
    VLR_TOT_IT  DECIMAL(15,2)
);

CREATE TABLE EST_PED_VD_CONF_CPL (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_PED       INT            NOT NULL,
    CD_PROD      INT            NOT NULL,
    QT_IT_CHECK  DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PED, CD_PROD)
);

-- == Supplier note (provisional DANFE) check-in: NotaSRVService DANFE operations ==
-- A provisional DANFE is the supplier's NF-e (its XML) waiting to be received at a branch
-- (CD_CTR: its control code; NR_AUTORIZADOR: the 44-digit access key). The branch counts the goods
-- into EST_NF_ENT_CHECKIN_ENTRADA_TEMP, then confirms the receipt (..._CHECKIN_ENTRADA) with the
-- counted quantities (..._CHECKIN_ENTRADA_CPL). A DANFE may be blocked (..._BLOQUEIO; TIPO_BLQ 3:
-- no purchase order) until its entry is released (..._LIBERACAO_ENTRADA).

-- FLAG_EMAIL_ENVIADO: 1 once the supplier was e-mailed about the note. CD_PED_COMPRA: the purchase
-- order the XML names (0: none).
CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO (
    CD_EMP              INT            NOT NULL,
    CD_FILIAL           INT            NOT NULL,
    CD_CTR              INT            NOT NULL PRIMARY KEY,
    CD_FORN             INT            NOT NULL,
    NR_NF               INT            NOT NULL,
    VLR_NF              DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    DT_EMIS_NF          DATE,
    DT_CAD              DATETIME,
    CD_PED_FORN         VARCHAR(20),
    CD_PED_COMPRA       INT            DEFAULT 0 NOT NULL,
    CD_MOV_OP           INT            DEFAULT 0 NOT NULL,
    NR_AUTORIZADOR      VARCHAR(44),
    FLAG_EMAIL_ENVIADO  INT            DEFAULT 0 NOT NULL,
    -- the note as the XML states it (NotaFiscalDao.getNotaFiscal through the view): series, CRT
    -- (1: issuer in Simples Nacional), header totals and the flags of the note
    SERIE                                 VARCHAR(5),
    CRT                                   INT,
    VLR_BASE_ICMS_CAB                     DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_ICMS_CAB                          DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_BASE_SUBS_CAB                     DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_ICMS_SUBS_CAB                     DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_IPI_CAB                           DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_DESCONTO_CAB                      DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_OUTRAS_DESP_CAB                   DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_PROD_TOT                          DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_FRETE_CAB                         DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_PIS_CAB                           DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_COFINS_CAB                        DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_PROD_TOTAL_DANFE                  DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_FECOP_ST_CAB                      DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_FECOP_ST_RET_CAB                  DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_FECOP_CAB                         DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    FLAG_LIBERA_ENTRADA_SEM_PEDIDO        INT            DEFAULT 0 NOT NULL,
    FLAG_ICMS_RETIDO_CALCULADO            INT            DEFAULT 0 NOT NULL,
    CTR_LOTE_FILIAL                       INT            DEFAULT 0 NOT NULL,
    FLAG_GRP_ECON                         INT            DEFAULT 0 NOT NULL,
    XML_TRANSF                            INT            DEFAULT 0 NOT NULL,
    FLAG_NAO_ABATER_ICMS_DESONERADO       INT            DEFAULT 0 NOT NULL,
    FLAG_ICMS_SUBST_PAGO_ANTERIOR         INT            DEFAULT 0 NOT NULL,
    FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA  INT            DEFAULT 0 NOT NULL,
    FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE   INT            DEFAULT 0 NOT NULL,
    FLAG_REPOSICAO_PBM                    INT            DEFAULT 0 NOT NULL,
    FLAG_VLR_ICMS_DESONERADO_DESCONTO     INT            DEFAULT 0 NOT NULL
);

-- Items of the DANFE's XML. APRES_QT_CP: packaging the XML states; P_APRES_QT_CP: the product's
-- registered packaging. IND_TOTAL = 1: the item makes up the note's total.
CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO_ITENS (
    CD_CTR         INT            NOT NULL,
    CD_CTR_IT      INT            NOT NULL,
    CD_PROD        INT,
    DS_PROD        VARCHAR(120),
    QTDE_PROD      DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    CD_BARRA       VARCHAR(20),
    APRES_QT_CP    DECIMAL(15,4)  DEFAULT 1 NOT NULL,
    P_APRES_QT_CP  DECIMAL(15,4)  DEFAULT 1 NOT NULL,
    IND_TOTAL      INT            DEFAULT 1 NOT NULL,
    -- note writing:
    QTDE_DEVOLUCAO  DECIMAL(15,4),
    -- the item as the XML states it (NotaFiscalDao.getNotaFiscal through the view). CFOP, as in the
    -- XML (punctuation allowed); CD_TRIB: the ICMS situation (CST) and ORIGEM the goods' origin,
    -- read together as the taxation ORIGEM*100 + CD_TRIB (EST_TRIB.CD_TRIB_FC); FLAG_USAR_EMB_DANFE
    -- = 1: the quantity is converted by the XML's packaging (APRES_QT_CP), not the registered one.
    CFOP                              VARCHAR(10)    NOT NULL,
    CD_TRIB                           INT            DEFAULT 0 NOT NULL,
    ORIGEM                            INT            DEFAULT 0 NOT NULL,
    UNID                              VARCHAR(6),
    NR_NCM                            VARCHAR(10),
    NR_LOTE                           VARCHAR(20),
    DT_VALID                          DATE,
    DT_FABRIC                         DATE,
    CD_BENEF                          VARCHAR(10),
    CD_BENEF_RED                      VARCHAR(10),
    VLR_PROD_UNIT                     DECIMAL(19,8)  DEFAULT 0 NOT NULL,
    VLR_PROD_TOTAL                    DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PROD_PMC                      DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_PROD_DESC                    DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PROD_DESC                     DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_PROD_ICMS                    DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PROD_BASE_ICMS                DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PROD_ICMS                     DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_PROD_RED_BASE_ICMS           DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PROD_BASE_ST                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PROD_ICMS_ST                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_PROD_IVA_ST                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_PROD_ICMS_ST                 DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_PROD_RED_BASE_ST             DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PROD_BASE_IPI                 DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PROD_IPI                      DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_PROD_IPI                     DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PROD_FRETE                    DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_BASE_PIS                      DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PIS                           DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_ALIQ_PIS                     DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_BASE_COFINS                   DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_COFINS                        DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_ALIQ_COFINS                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_BASE_ICMS_RET                 DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_ICMS_RET                      DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_ICMS_RET                     DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_CRED_BASE_SN                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_CRED_ICMS_SN                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_DESC_FINAN                    DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_DESC_FINAN                   DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_OUTRAS_DESPESAS_IT            DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_CUSTO_GERENCIAL_TRANSF        DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_CUSTO_ACERTO                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_PRC_CUSTO                     DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_ICMS_DESONERADO               DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_ICMS_OP                       DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_DIFERIMENTO                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_ICMS_DIFERIMENTO              DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_ICMS_SUBSTITUTO               DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_BASE_FECOP                    DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_FECOP                        DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_FECOP                         DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_BASE_FECOP_ST                 DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_FECOP_ST                     DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_FECOP_ST                      DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_BASE_FECOP_ST_RET             DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_FECOP_ST_RET                 DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    VLR_FECOP_ST_RET                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    CD_SIT_OPERA_SIMPLES_NACIO        INT            DEFAULT 0 NOT NULL,
    MODALI_BASE_ICMS                  INT            DEFAULT 0 NOT NULL,
    MODALI_BASE_ICMS_SUBST            INT            DEFAULT 0 NOT NULL,
    ICMS_DESONERADO_MOTIVO            INT            DEFAULT 0 NOT NULL,
    ABATER_ICMS_DESONERADO_ITEM       INT            DEFAULT 0 NOT NULL,
    FLAG_USAR_EMB_DANFE               INT            DEFAULT 0 NOT NULL,
    PROD_LIBERADO                     INT            DEFAULT 0 NOT NULL,
    FLAG_NAO_CREDITAR_IMPOSTO         INT            DEFAULT 0 NOT NULL,
    FLAG_IGNORAR_PMC_SUBST            INT            DEFAULT 0 NOT NULL,
    CTR_PMC                           INT            DEFAULT 0 NOT NULL,
    FLAG_PERMITE_RESSARCIMENTO_ICMS   INT            DEFAULT 0 NOT NULL,
    FLAG_ORIG_PROD_NF_ENT             INT            DEFAULT 0 NOT NULL,
    TP_PROD                           INT            DEFAULT 0 NOT NULL,
    PRIMARY KEY (CD_CTR, CD_CTR_IT)
);

CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO (
    CD_EMP      INT          NOT NULL,
    CD_FILIAL   INT          NOT NULL,
    CD_CTR      INT          NOT NULL,
    TIPO_BLQ    INT          NOT NULL,
    CD_USU      INT          NOT NULL,
    DT_CAD      DATETIME
);

CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO_LIBERACAO_ENTRADA (
    CD_CTR_LIBERACAO  INT      NOT NULL PRIMARY KEY,
    CD_CTR            INT      NOT NULL,
    CD_USU            INT      NOT NULL
);

-- Pre-entry of a DANFE and the purchase order it was made for.
CREATE TABLE EST_NF_ENT_PRE_ENTRADA (
    CD_EMP              INT      NOT NULL,
    CD_CTR_PRE_ENTRADA  INT      NOT NULL,
    CD_PED              INT      NOT NULL,
    PRIMARY KEY (CD_EMP, CD_CTR_PRE_ENTRADA)
);

CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT_PRE_ENTRADA (
    CD_EMP              INT      NOT NULL,
    CD_CTR              INT      NOT NULL,
    CD_CTR_PRE_ENTRADA  INT      NOT NULL,
    PRIMARY KEY (CD_EMP, CD_CTR, CD_CTR_PRE_ENTRADA)
);

-- Purchase order (CD_PED_FORN: the supplier's number for it) and its items.
CREATE TABLE EST_PED_CP (
    CD_EMP       INT          NOT NULL,
    CD_FILIAL    INT          NOT NULL,
    CD_PED       INT          NOT NULL,
    CD_FORN      INT          NOT NULL,
    CD_PED_FORN  VARCHAR(20),
    -- note writing:
    FLAG_GERAR_CROSS  INT,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PED)
);

CREATE TABLE EST_PED_CP_IT (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_PED      INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    QT_IT       DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PED, CD_PROD)
);

-- Suppliers linked to a supplier (whose purchase orders also serve its notes).
CREATE TABLE PG_FORN_VINCULADO (
    CD_FORN            INT      NOT NULL,
    CD_FORN_VINCULADO  INT      NOT NULL,
    PRIMARY KEY (CD_FORN, CD_FORN_VINCULADO)
);

-- Counting in progress: the count so far (QT_PROD) per product of a supplier's note at a branch.
CREATE TABLE EST_NF_ENT_CHECKIN_ENTRADA_TEMP (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_FORN     INT            NOT NULL,
    NR_NF       INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    DS_PROD     VARCHAR(120),
    QT_PROD     DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_FORN, NR_NF, CD_PROD)
);

-- Confirmed receipt of a DANFE. CHECKIN_DIVERGENCIA: 1 when the counts differed from the note.
CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO_CHECKIN_ENTRADA (
    CD_EMP               INT      NOT NULL,
    CD_FILIAL            INT      NOT NULL,
    CD_CTR               INT      NOT NULL,
    CD_USU               INT      NOT NULL,
    CHECKIN_DIVERGENCIA  INT      DEFAULT 0 NOT NULL,
    CD_MOV_OP            INT,
    DT_CAD               DATETIME,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR)
);

CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO_CHECKIN_ENTRADA_CPL (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_CTR       INT            NOT NULL,
    CD_PROD      INT            NOT NULL,
    QT_IT_CHECK  DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_CTR, CD_PROD)
);

-- Access keys read at a branch for which no provisional DANFE existed.
CREATE TABLE EST_NF_ENT_DANFE_NAO_ENCONTRADA (
    CD_EMP          INT          NOT NULL,
    CD_FILIAL       INT          NOT NULL,
    CD_FORN         INT          NOT NULL,
    NR_AUTORIZADOR  VARCHAR(44)  NOT NULL,
    DT_CAD          DATETIME
);

-- Units of measure (DS_UN: e.g. UN, CX) of the products (EST_PROD.CD_UN_VD).
CREATE TABLE EST_PROD_UN_MED (
    CD_EMP     INT          NOT NULL,
    CD_CTR_UN  INT          NOT NULL,
    DS_UN      VARCHAR(6),
    PRIMARY KEY (CD_EMP, CD_CTR_UN)
);

-- A product as a supplier packs it: APRES_EMB_CP packages of APRES_QT_CP units each;
-- FLAG_TIPO_CONVERSAO = 1: the quantity is divided by the package (per litre), not multiplied.
CREATE TABLE EST_PROD_FORN (
    CD_EMP               INT            NOT NULL,
    CD_FORN              INT            NOT NULL,
    CD_PROD              INT            NOT NULL,
    APRES_EMB_CP         DECIMAL(15,4)  DEFAULT 1 NOT NULL,
    APRES_QT_CP          DECIMAL(15,4)  DEFAULT 1 NOT NULL,
    FLAG_TIPO_CONVERSAO  INT,
    PRIMARY KEY (CD_EMP, CD_FORN, CD_PROD)
);

-- Titles (installments) of the DANFE's invoice, in the order of CD_CTR_TITULO.
CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO_DUPLICATA (
    CD_CTR         INT            NOT NULL,
    CD_CTR_TITULO  INT            NOT NULL,
    NR_TITULO      VARCHAR(20),
    DT_VENCTO      DATE,
    VLR_TITULO     DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_DESC       DECIMAL(15,2)  DEFAULT 0 NOT NULL,
    VLR_ORIGINAL   DECIMAL(15,2),
    PRIMARY KEY (CD_CTR, CD_CTR_TITULO)
);

-- Lots of an item of the DANFE's XML (LOTE_QLOTE: the quantity of the lot).
CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO_ITENS_LOTE (
    CD_CTR_DANFE  INT            NOT NULL,
    CD_CTR_IT     INT            NOT NULL,
    NR_LOTE       VARCHAR(20)    NOT NULL,
    DT_VALID      DATE,
    DT_FABRIC     DATE,
    LOTE_QLOTE    DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PRIMARY KEY (CD_CTR_DANFE, CD_CTR_IT, NR_LOTE)
);

-- The DANFE's header with one row per XML item (NotaFiscalDao.getNotaFiscal reads it).
CREATE VIEW V_EST_NF_ENT_DANFE_PROVISORIO AS
SELECT DANFE.CD_CTR,
       DANFE.CD_EMP,
       DANFE.CD_FILIAL,
       DANFE.CD_FORN,
       DANFE.NR_NF,
       DANFE.VLR_NF,
       DANFE.DT_EMIS_NF,
       DANFE.DT_CAD,
       DANFE.CD_PED_FORN,
       DANFE.CD_PED_COMPRA,
       DANFE.CD_MOV_OP,
       DANFE.SERIE,
       DANFE.CRT,
       DANFE.VLR_BASE_ICMS_CAB,
       DANFE.VLR_ICMS_CAB,
       DANFE.VLR_BASE_SUBS_CAB,
       DANFE.VLR_ICMS_SUBS_CAB,
       DANFE.VLR_IPI_CAB,
       DANFE.VLR_DESCONTO_CAB,
       DANFE.VLR_OUTRAS_DESP_CAB,
       DANFE.VLR_PROD_TOT,
       DANFE.VLR_FRETE_CAB,
       DANFE.VLR_PIS_CAB,
       DANFE.VLR_COFINS_CAB,
       DANFE.VLR_PROD_TOTAL_DANFE,
       DANFE.VLR_FECOP_ST_CAB,
       DANFE.VLR_FECOP_ST_RET_CAB,
       DANFE.VLR_FECOP_CAB,
       DANFE.FLAG_LIBERA_ENTRADA_SEM_PEDIDO,
       DANFE.FLAG_ICMS_RETIDO_CALCULADO,
       DANFE.CTR_LOTE_FILIAL,
       DANFE.FLAG_GRP_ECON,
       DANFE.XML_TRANSF,
       DANFE.FLAG_NAO_ABATER_ICMS_DESONERADO,
       DANFE.FLAG_ICMS_SUBST_PAGO_ANTERIOR,
       DANFE.FLAG_NAO_BARRAR_PBM_CRITICAS_ENTRADA,
       DANFE.FLAG_NAO_BARRAR_PROCESSO_PAINEL_NFE,
       DANFE.FLAG_REPOSICAO_PBM,
       DANFE.FLAG_VLR_ICMS_DESONERADO_DESCONTO,
       ITENS.CD_CTR_IT,
       ITENS.CD_PROD,
       ITENS.DS_PROD,
       ITENS.QTDE_PROD,
       ITENS.CD_BARRA,
       ITENS.APRES_QT_CP,
       ITENS.P_APRES_QT_CP,
       ITENS.IND_TOTAL,
       ITENS.QTDE_DEVOLUCAO,
       ITENS.CFOP,
       ITENS.CD_TRIB,
       ITENS.ORIGEM,
       ITENS.UNID,
       ITENS.NR_NCM,
       ITENS.NR_LOTE,
       ITENS.DT_VALID,
       ITENS.DT_FABRIC,
       ITENS.CD_BENEF,
       ITENS.CD_BENEF_RED,
       ITENS.VLR_PROD_UNIT,
       ITENS.VLR_PROD_TOTAL,
       ITENS.VLR_PROD_PMC,
       ITENS.PERC_PROD_DESC,
       ITENS.VLR_PROD_DESC,
       ITENS.PERC_PROD_ICMS,
       ITENS.VLR_PROD_BASE_ICMS,
       ITENS.VLR_PROD_ICMS,
       ITENS.PERC_PROD_RED_BASE_ICMS,
       ITENS.VLR_PROD_BASE_ST,
       ITENS.VLR_PROD_ICMS_ST,
       ITENS.PERC_PROD_IVA_ST,
       ITENS.PERC_PROD_ICMS_ST,
       ITENS.PERC_PROD_RED_BASE_ST,
       ITENS.VLR_PROD_BASE_IPI,
       ITENS.VLR_PROD_IPI,
       ITENS.PERC_PROD_IPI,
       ITENS.VLR_PROD_FRETE,
       ITENS.VLR_BASE_PIS,
       ITENS.VLR_PIS,
       ITENS.PERC_ALIQ_PIS,
       ITENS.VLR_BASE_COFINS,
       ITENS.VLR_COFINS,
       ITENS.PERC_ALIQ_COFINS,
       ITENS.VLR_BASE_ICMS_RET,
       ITENS.VLR_ICMS_RET,
       ITENS.PERC_ICMS_RET,
       ITENS.VLR_CRED_BASE_SN,
       ITENS.VLR_CRED_ICMS_SN,
       ITENS.VLR_DESC_FINAN,
       ITENS.PERC_DESC_FINAN,
       ITENS.VLR_OUTRAS_DESPESAS_IT,
       ITENS.VLR_CUSTO_GERENCIAL_TRANSF,
       ITENS.VLR_CUSTO_ACERTO,
       ITENS.VLR_PRC_CUSTO,
       ITENS.VLR_ICMS_DESONERADO,
       ITENS.VLR_ICMS_OP,
       ITENS.PERC_DIFERIMENTO,
       ITENS.VLR_ICMS_DIFERIMENTO,
       ITENS.VLR_ICMS_SUBSTITUTO,
       ITENS.VLR_BASE_FECOP,
       ITENS.PERC_FECOP,
       ITENS.VLR_FECOP,
       ITENS.VLR_BASE_FECOP_ST,
       ITENS.PERC_FECOP_ST,
       ITENS.VLR_FECOP_ST,
       ITENS.VLR_BASE_FECOP_ST_RET,
       ITENS.PERC_FECOP_ST_RET,
       ITENS.VLR_FECOP_ST_RET,
       ITENS.CD_SIT_OPERA_SIMPLES_NACIO,
       ITENS.MODALI_BASE_ICMS,
       ITENS.MODALI_BASE_ICMS_SUBST,
       ITENS.ICMS_DESONERADO_MOTIVO,
       ITENS.ABATER_ICMS_DESONERADO_ITEM,
       ITENS.FLAG_USAR_EMB_DANFE,
       ITENS.PROD_LIBERADO,
       ITENS.FLAG_NAO_CREDITAR_IMPOSTO,
       ITENS.FLAG_IGNORAR_PMC_SUBST,
       ITENS.CTR_PMC,
       ITENS.FLAG_PERMITE_RESSARCIMENTO_ICMS,
       ITENS.FLAG_ORIG_PROD_NF_ENT,
       ITENS.TP_PROD
FROM   EST_NF_ENT_DANFE_PROVISORIO DANFE
       INNER JOIN EST_NF_ENT_DANFE_PROVISORIO_ITENS ITENS
               ON DANFE.CD_CTR = ITENS.CD_CTR;

-- Blocks whose DANFE has no release of its entry yet.
CREATE VIEW V_EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO_PENDENTE AS
SELECT BLQ.CD_EMP,
       BLQ.CD_FILIAL,
       BLQ.CD_CTR,
       BLQ.TIPO_BLQ,
       BLQ.CD_USU
FROM   EST_NF_ENT_DANFE_PROVISORIO_BLOQUEIO BLQ
WHERE  NOT EXISTS (SELECT 1
                   FROM   EST_NF_ENT_DANFE_PROVISORIO_LIBERACAO_ENTRADA LIB
                   WHERE  LIB.CD_CTR = BLQ.CD_CTR);

CREATE VIEW V_PG_FORN_VINCULADO AS
SELECT CD_FORN,
       CD_FORN_VINCULADO
FROM   PG_FORN_VINCULADO;

-- == Note writing: EntradaNotaSRVService addNotaFiscal, cancelaNFE, addPagamento, logs ==
-- NotaFiscalDao.addNotaFiscal records an incoming (EST_NF_ENT*) or outgoing (EST_NF_SAI*) note with
-- what hangs on it: numbering control, links to orders/returns/transfers, lots, ICMS-ST credits and
-- debits, stock and cost (EST_PROD_CPL), payables (PG_*), receivables (RC_*) and the DIFAL guide
-- (EST_NF_SAI_DAR*). Several of these statements are T-SQL that H2 does not run (see README).

-- Numbering control of the notes a branch issues (incoming and outgoing share one sequence per
-- series; TP_NOTA 0 incoming, 1 outgoing).
CREATE TABLE EST_NF_CONTRO (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_NF_SERIE  INT            NOT NULL,
    NR_NF        INT            NOT NULL,
    TP_NOTA      INT,
    CD_USU       INT,
    DT_CAD       DATETIME,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF_SERIE, NR_NF)
);

-- Incoming note: header and items (CD_FORN: the issuer; STS_NF 1: cancelled).
CREATE TABLE EST_NF_ENT (
    CD_EMP                             INT            NOT NULL,
    CD_FILIAL                          INT            NOT NULL,
    CD_NF                              INT            NOT NULL,
    NR_NF                              INT,
    CD_NF_SERIE                        INT,
    CD_FORN                            INT,
    CD_NT_MOV                          INT,
    CD_NT_OP                           INT,
    DT_EMI_NF                          DATE,
    DT_ENT                             DATE,
    DT_CAD                             DATE,
    DT_CONTABILIZAR                    DATE,
    CD_USU                             INT,
    VLR_NF                             DECIMAL(15,2),
    VLR_TOT_PROD                       DECIMAL(15,2),
    VLR_BASE_ICMS                      DECIMAL(15,2),
    VLR_ICMS                           DECIMAL(15,2),
    VLR_BASE_ICMS_SUBS                 DECIMAL(15,2),
    VLR_ICMS_SUBS                      DECIMAL(15,2),
    VLR_IPI                            DECIMAL(15,2),
    VLR_DESC                           DECIMAL(15,2),
    VLR_FRETE                          DECIMAL(15,2),
    VLR_OUTROS                         DECIMAL(15,2),
    VLR_FECOP                          DECIMAL(15,2),
    VLR_FECOP_ST                       DECIMAL(15,2),
    VLR_FECOP_ST_RET                   DECIMAL(15,2),
    FLAG_VLR_ICMS_DESONERADO_DESCONTO  INT,
    FLAG_NF_PROD_TOTAL_BRUTO           INT,
    NR_PED_FORN                        VARCHAR(60),
    STS_NF                             INT,
    PGTO_VISTA_PRAZO                   INT,
    TP_NF                              INT,
    MOD_NOTA                           INT,
    OBS1                               VARCHAR(500),
    OBS2                               VARCHAR(500),
    OBS3                               VARCHAR(500),
    OBS4                               VARCHAR(500),
    OBS5                               VARCHAR(500),
    OBS6                               VARCHAR(500),
    OBS7                               VARCHAR(500),
    OBS8                               VARCHAR(500),
    OBS9                               VARCHAR(500),
    OBS10                              VARCHAR(500),
    OBS11                              VARCHAR(500),
    OBS12                              VARCHAR(500),
    APLICATIVO                         VARCHAR(60),
    VERSAO_APLICATIVO                  VARCHAR(30),
    IP_SERVIDOR                        VARCHAR(40),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF)
);

CREATE TABLE EST_NF_ENT_IT (
    CD_EMP                      INT            NOT NULL,
    CD_FILIAL                   INT            NOT NULL,
    CD_NF                       INT            NOT NULL,
    SEQ_ITEM                    INT            NOT NULL,
    CD_PROD                     INT,
    DS_PROD                     VARCHAR(120),
    UN                          VARCHAR(6),
    QT_IT                       DECIMAL(15,4),
    QT_EMB                      DECIMAL(15,4),
    VLR_IT                      DECIMAL(15,4),
    VLR_TOT_IT                  DECIMAL(15,2),
    PERC_DESC                   DECIMAL(9,4),
    VLR_DESC                    DECIMAL(15,2),
    PERC_DESC_FINAN             DECIMAL(9,4),
    VLR_DESC_FINAN              DECIMAL(15,2),
    VLR_PROD_FRETE              DECIMAL(15,2),
    VLR_OUTRAS_DESPESAS         DECIMAL(15,2),
    CD_TRIB                     INT,
    CD_TRIB_CST_DEST            INT,
    CFOP                        INT,
    CD_NT_OP                    INT,
    ALIQ_ICMS                   DECIMAL(9,4),
    PERC_REDU_BASE_ICMS         DECIMAL(9,4),
    VLR_BASE_ICMS               DECIMAL(15,2),
    VLR_ICMS_IT                 DECIMAL(15,2),
    MODALI_BASE_ICMS            INT,
    PERC_IVA                    DECIMAL(9,4),
    PERC_REDU_BASE_SUBS         DECIMAL(9,4),
    ALIQ_ICMS_INTERNO           DECIMAL(9,4),
    MODALI_BASE_ICMS_SUBST      INT,
    VLR_BASE_SUBS               DECIMAL(15,2),
    VLR_ICMS_SUBS               DECIMAL(15,2),
    PERC_IPI                    DECIMAL(9,4),
    VLR_IPI                     DECIMAL(15,2),
    VLR_BASE_ICMS_RET           DECIMAL(15,2),
    VLR_ICMS_RET                DECIMAL(15,2),
    PERC_ICMS_RET               DECIMAL(9,4),
    VLR_ICMS_SUBSTITUTO         DECIMAL(15,2),
    VLR_BASE_FECOP              DECIMAL(15,2),
    PERC_FECOP                  DECIMAL(9,4),
    VLR_FECOP                   DECIMAL(15,2),
    VLR_BASE_FECOP_ST           DECIMAL(15,2),
    PERC_FECOP_ST               DECIMAL(9,4),
    VLR_FECOP_ST                DECIMAL(15,2),
    VLR_BASE_FECOP_RET          DECIMAL(15,2),
    PERC_FECOP_RET              DECIMAL(9,4),
    VLR_FECOP_RET               DECIMAL(15,2),
    CD_SIT_OPERA_SIMPLES_NACIO  INT,
    VLR_CRED_BASE_SN            DECIMAL(15,2),
    VLR_CRED_ICMS_SN            DECIMAL(15,2),
    VLR_BASE_PIS                DECIMAL(15,2),
    VLR_PIS                     DECIMAL(15,2),
    PERC_ALIQ_PIS               DECIMAL(9,4),
    CST_PIS                     INT,
    VLR_BASE_COFINS             DECIMAL(15,2),
    VLR_COFINS                  DECIMAL(15,2),
    PERC_ALIQ_COFINS            DECIMAL(9,4),
    CST_COFINS                  INT,
    VLR_PRC_CUSTO               DECIMAL(15,4),
    VLR_CUSTO_ANT_RECALC        DECIMAL(15,4),
    VLR_CUSTO_GER               DECIMAL(15,4),
    VLR_CUSTO_SEM_ST            DECIMAL(15,4),
    VLR_CUSTO_PROD_ORIG         DECIMAL(15,4),
    VLR_ICMS_DESONERADO         DECIMAL(15,2),
    FLAG_N_GERAR_DAR            INT,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF, SEQ_ITEM)
);

-- Access keys (or fiscal coupons) a note refers to, and the incoming note's NF-e key (cancelaNFE).
CREATE TABLE EST_NF_ENT_DEVOLUCAO_NFE_CHAVE_REFERENCIA (
    CD_EMP          INT,
    CD_FILIAL       INT,
    CD_NF           INT,
    NR_AUTORIZADOR  VARCHAR(44),
    NR_ECF          INT,
    CD_CX           INT,
    MODELO          VARCHAR(10)
);

CREATE TABLE EST_NF_SAI_DEVOLUCAO_NFE_CHAVE_REFERENCIA (
    CD_EMP          INT,
    CD_FILIAL       INT,
    CD_NF           INT,
    NR_AUTORIZADOR  VARCHAR(44),
    NR_ECF          INT,
    CD_CX           INT,
    MODELO          VARCHAR(10)
);

CREATE TABLE EST_NF_ENT_NFE (
    CD_EMP          INT,
    CD_FILIAL       INT,
    CD_NF           INT,
    NR_AUTORIZADOR  VARCHAR(44),
    DT_CAD          DATETIME
);

CREATE TABLE EST_NF_SAI_NFE (
    CD_EMP          INT,
    CD_FILIAL       INT,
    CD_NF           INT,
    NR_AUTORIZADOR  VARCHAR(44),
    CD_NFE_LOTE     INT,
    CSTAT           INT,
    DT_CAD          DATETIME
);

-- NF-e batch of an outgoing note and the note in it, with its XML (NotaFiscalDao.addEstNfNfeLote,
-- addEstNfNfeLoteNota; the NFE database of SQL Server). ID_LOTE is generated by the database
-- (read back through SCOPE_IDENTITY()); CD_LOTE is the batch number the note carries.
CREATE TABLE EST_NF_NFE_LOTE (
    ID_LOTE     INT           GENERATED BY DEFAULT AS IDENTITY NOT NULL PRIMARY KEY,
    CD_LOTE     INT,
    CNPJ        VARCHAR(18),
    STS_LOTE    INT,
    DH_RECIBO   DATETIME,
    QTDE_NOTAS  INT,
    QTDE_AUTH   INT,
    UF          VARCHAR(2),
    IP          VARCHAR(50)
);

CREATE TABLE EST_NF_NFE_LOTE_NOTA (
    ID_LOTE     INT           NOT NULL,
    CD_FILIAL   INT,
    CD_NF       INT,
    TP_MOV      INT,
    CHAVE_NFE   VARCHAR(44),
    STS_NOTA    INT,
    DS_MOTIVO   VARCHAR(255),
    NNF         INT,
    ARQ_XML     VARBINARY
);

-- Origin/destination of a note by kind of party (client, supplier, branch).
CREATE TABLE EST_NF_ENT_RC_CLI (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_NF      INT,
    CD_CLI     INT
);

CREATE TABLE EST_NF_ENT_PG_FORN (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_NF      INT,
    CD_FORN    INT
);

CREATE TABLE EST_NF_ENT_PRC_FILIAL (
    CD_EMP          INT,
    CD_FILIAL       INT,
    CD_NF           INT,
    CD_FILIAL_ORIG  INT
);

CREATE TABLE EST_NF_SAI_PG_FORN (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_NF      INT,
    CD_FORN    INT
);

-- Links between notes, orders, pre-entries and DANFEs.
CREATE TABLE EST_NF_ENT_ADJUDICACAO_ICMS (
    CD_EMP             INT,
    CD_FILIAL          INT,
    CD_NF              INT,
    CD_NF_SAI          INT,
    VLR_ADJ_BASE_ICMS  DECIMAL(15,2),
    VLR_ADJ_ICMS       DECIMAL(15,2),
    DT_CAD             DATETIME
);

CREATE TABLE EST_NF_ENT_PED_VD (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_NF      INT,
    CD_PED     INT
);

CREATE TABLE EST_NF_ENT_NF_SAI (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_NF_SAI  INT,
    CD_NF_ENT  INT
);

CREATE TABLE EST_NF_SAI_EST_NF_SAI (
    CD_EMP             INT,
    CD_FILIAL          INT,
    CD_NF              INT,
    CD_NF_RELACIONADA  INT
);

CREATE TABLE EST_NF_SAI_NF_ENT (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_NF_ENT  INT,
    CD_NF_SAI  INT
);

CREATE TABLE EST_NF_ENT_IT_DEVOLUCAO (
    CD_EMP                 INT,
    CD_FILIAL              INT,
    CD_NF                  INT,
    CD_PROD                INT,
    QTDE_PROD              DECIMAL(15,4),
    QTDE_PROD_DEVO_GERADA  DECIMAL(15,4),
    DT_DEVOLUCAO           DATE
);

CREATE TABLE EST_NF_ENT_EST_PED_CP (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_NF      INT,
    CD_PED     INT
);

CREATE TABLE EST_PED_CP_PENDENCIA_CROSS_DOCKING (
    CD_EMP        INT,
    CD_FILIAL     INT,
    CD_PED        INT,
    CD_NF         INT,
    DT_CAD        DATETIME,
    STS_PROCESSO  INT
);

CREATE TABLE EST_NF_ENT_EST_NF_ENT_PRE_ENTRADA (
    CD_EMP              INT,
    CD_FILIAL           INT,
    CD_NF               INT,
    CD_CTR_PRE_ENTRADA  BIGINT
);

CREATE TABLE EST_NF_ENT_DANFE_PROVISORIO_EST_NF_ENT (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_CTR     BIGINT,
    CD_NF      INT
);

CREATE TABLE EST_NF_ENT_DANFE_FORN_VALID (
    CD_EMP         INT,
    CD_FILIAL      INT,
    CD_FORN        INT,
    NR_NF          INT,
    CD_NF_SERIE    INT,
    DT_EMI_NF      DATE,
    VLR_NF         DECIMAL(15,2),
    CD_NF          INT,
    FLAG_VALIDADO  INT,
    DT_CAD         DATETIME
);

-- Outgoing items' prescriptions and the notes waiting for the average-cost job.
CREATE TABLE EST_NF_SAI_IT_RECEITA (
    CD_EMP         INT,
    CD_FILIAL      INT,
    CD_NF          INT,
    CD_PROD        INT,
    CD_IT          INT,
    CD_MEDICO_REC  INT,
    NR_RECEITA     BIGINT,
    DT_RECEITA     DATE
);

CREATE TABLE EST_NF_SAI_PEND_CALC_MEDIA (
    CD_EMP        INT,
    CD_FILIAL     INT,
    CD_NF         INT,
    DT_CAD        DATETIME,
    STS_PROCESSO  INT
);

-- Retained ICMS-ST: credits of incoming items (QT_SALDO left) and what outgoing items took.
CREATE TABLE EST_NF_ENT_IT_CRED_ICMS_ST (
    CD_EMP            INT,
    CD_FILIAL         INT,
    CD_NF             INT,
    SEQ_ITEM          INT,
    CD_PROD           INT,
    QT_IT             DECIMAL(15,4),
    QT_SALDO          DECIMAL(15,4),
    VLR_BASE_ICMS_ST  DECIMAL(15,6),
    VLR_ICMS_ST       DECIMAL(15,6),
    DT_CAD            DATETIME
);

CREATE TABLE EST_NF_SAI_IT_DEB_ICMS_ST (
    CD_EMP            INT,
    CD_FILIAL         INT,
    CD_NF             INT,
    CD_IT             INT,
    CD_PROD           INT,
    CD_NF_ENT         INT,
    SEQ_ITEM_ENT      INT,
    QT_IT             DECIMAL(15,4),
    VLR_BASE_ICMS_ST  DECIMAL(15,6),
    VLR_ICMS_ST       DECIMAL(15,6),
    DT_CAD            DATETIME
);

-- Lots of a branch's products and the quantities each note moved.
CREATE TABLE EST_PROD_CPL_LOTE (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_PROD    INT,
    CD_LOTE    INT,
    NR_LOTE    VARCHAR(30),
    DT_FABR    DATE,
    DT_VALID   DATE,
    DT_CAD     DATETIME
);

CREATE TABLE EST_NF_ENT_IT_EST_PROD_CPL_LOTE (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_NF      INT,
    CD_PROD    INT,
    CD_LOTE    INT,
    QTDE_PROD  DECIMAL(15,4)
);

CREATE TABLE EST_NF_SAI_IT_EST_PROD_CPL_LOTE (
    CD_EMP     INT,
    CD_FILIAL  INT,
    CD_NF      INT,
    CD_PROD    INT,
    CD_LOTE    INT,
    QTDE_PROD  DECIMAL(15,4)
);

-- Cost: last entry per product across the economic group, price table, taxation codes.
CREATE TABLE EST_PROD_ENT_GRP_ECON (
    CD_EMP             INT            NOT NULL,
    CD_PROD            INT            NOT NULL,
    VLR_IT             DECIMAL(15,4),
    VLR_ICMS_IT        DECIMAL(15,2),
    VLR_DESC_IT        DECIMAL(15,2),
    PERC_ICMS          DECIMAL(9,4),
    PERC_IVA           DECIMAL(9,4),
    VLR_ICMS_SUBST_IT  DECIMAL(15,2),
    VLR_CUSTO_IT       DECIMAL(15,4),
    ORIG_LANC          INT,
    PRIMARY KEY (CD_EMP, CD_PROD)
);

CREATE TABLE EST_PROD_ENT_GRP_ECON_EST_NF_ENT_IT (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    CD_NF      INT            NOT NULL,
    CD_PROD    INT            NOT NULL
);

CREATE TABLE EST_PROD_PRECO (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    VLR_TABELA  DECIMAL(15,2),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PROD)
);

CREATE TABLE EST_TRIB (
    CD_TRIB   INT            NOT NULL PRIMARY KEY,
    CD_NT_OP  INT,
    -- tax generation: the tax rule's kind (ICMS, ST, exempt, earlier ST, ...)
    CD_TRIB_FC                 VARCHAR(4),
    DS_TRIB                    VARCHAR(100),
    HIST                       VARCHAR(500),
    ICMS                       INT            DEFAULT 0 NOT NULL,
    SUBS_TRIB                  INT            DEFAULT 0 NOT NULL,
    ICMS_RD                    INT            DEFAULT 0 NOT NULL,
    SUBS_TRIB_ANT              INT            DEFAULT 0 NOT NULL,
    ISENTO                     INT            DEFAULT 0 NOT NULL,
    DT_CAD                     DATETIME,
    CD_USU                     INT,
    DT_ULT_ALT                 DATETIME,
    TIPO_REGIME_EMPRESA        INT            DEFAULT 0 NOT NULL,
    CD_TRIB_DEVOLUCAO          INT            DEFAULT 0 NOT NULL,
    FLAG_VLR_SUBST_TOTAL_PROD  INT            DEFAULT 0 NOT NULL,
    FLAG_GERAR_ICMS_SUBS_DARE  INT,
    FLAG_OUTROS                INT,
    FLAG_CTRL_ICMS_ST_RET      INT,
    ICMS_DESONERADO            INT            DEFAULT 0 NOT NULL,
    ICMS_DIFERIDO              INT            DEFAULT 0 NOT NULL
);

-- Accounting history codes (TP_HIST: ETipoHistorico ordinal) and payment conditions.
CREATE TABLE CTB_HIST (
    CD_EMP   INT            NOT NULL,
    CD_HIST  INT            NOT NULL,
    TP_HIST  INT,
    PRIMARY KEY (CD_EMP, CD_HIST)
);

CREATE TABLE GLB_COND_PGTO_PARC (
    CD_EMP        INT,
    CD_COND_PGTO  INT,
    PARC          INT,
    QTDE_DIAS     INT,
    PERC_PARC     DECIMAL(9,4)
);

-- Payables: duplicate numbering (NR_DP per year), duplicates, their notes, supplier debits of
-- returns, blocked due dates, withheld taxes.
CREATE TABLE PG_CRED_DUP_NR_CTR (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    NR_DP      INT            NOT NULL,
    ANO        INT            NOT NULL,
    TP_DOC     INT            NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, NR_DP, ANO, TP_DOC)
);

CREATE TABLE PG_CRED (
    CD_EMP         INT            NOT NULL,
    CD_FILIAL      INT            NOT NULL,
    CD_PG_CRED     INT            NOT NULL,
    CD_NF          INT,
    NR_DP          INT,
    ANO            INT,
    PARC           INT,
    CD_FORN        INT,
    VLR_DP         DECIMAL(15,2),
    DT_EMIS        DATETIME,
    DT_VENCTO      DATETIME,
    SLD_DP         DECIMAL(15,2),
    STS_DP         INT,
    COB            INT,
    NR_BOLETA      VARCHAR(60),
    ORIG_LANC      INT,
    CD_HIST        INT,
    HIST           VARCHAR(200),
    NR_DOC         VARCHAR(60),
    CD_BC          INT,
    VLR_NF         DECIMAL(15,2),
    DT_CAD         DATETIME,
    CD_USU         INT,
    CHQ_LANC       INT,
    V_NF           INT,
    TP_DP          INT,
    VLR_DESC       DECIMAL(15,2),
    VLR_JUROS      DECIMAL(15,2),
    NR_TIT         VARCHAR(30),
    VLR_DESP_OUTR  DECIMAL(15,2),
    VLR_DEVOLUCAO  DECIMAL(15,2),
    ST_CHK         INT,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PG_CRED)
);

CREATE TABLE PG_CRED_NF (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    NR_NF      INT,
    NR_DP      INT            NOT NULL,
    ANO        INT            NOT NULL,
    DT_EMI_NF  DATETIME,
    VLR_NF     DECIMAL(15,2),
    CD_NF      INT
);

CREATE TABLE PG_CRED_EST_NF_ENT (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    CD_NF      INT            NOT NULL,
    NR_DP      INT            NOT NULL,
    ANO        INT            NOT NULL
);

CREATE TABLE PG_DEB_FORN (
    CD_EMP       INT,
    CD_DEB_FORN  INT,
    CD_FORN      INT,
    DT_DEB       DATETIME,
    VLR_DEB      DECIMAL(15,2),
    CD_USU       INT,
    DT_CAD       DATETIME,
    DS_HIST      VARCHAR(200)
);

CREATE TABLE PG_DEB_FORN_PG_CRED (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_DEB_FORN  INT            NOT NULL,
    CD_PG_CRED   INT            NOT NULL
);

CREATE TABLE PG_DEB_FORN_EST_NF_ENT (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_DEB_FORN  INT            NOT NULL,
    CD_NF        INT            NOT NULL
);

CREATE TABLE PG_DEB_FORN_EST_NF_SAI (
    CD_EMP       INT,
    CD_FILIAL    INT,
    CD_DEB_FORN  INT,
    CD_NF        INT
);

CREATE TABLE PG_CRED_VENCTO_BLQ (
    DT_VENCTO  DATE           NOT NULL PRIMARY KEY
);

CREATE TABLE GLB_IMPOSTOS (
    CD_CTR        INT            NOT NULL PRIMARY KEY,
    TIPO_IMPOSTO  INT
);

CREATE TABLE EST_NF_ENT_RETENCAO_IMPOSTO (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    CD_NF      INT            NOT NULL,
    CD_IMP     INT            NOT NULL,
    VLR_BASE   DECIMAL(15,2),
    PERC_IMP   DECIMAL(9,4),
    VLR_IMP    DECIMAL(15,2),
    CD_USU     INT,
    DT_CAD     DATETIME
);

-- Clients and receivables: duplicate numbering, duplicates, their notes; convênio sales;
-- payments of Televendas orders.
CREATE TABLE RC_CLI (
    CD_EMP              INT,
    CD_CLI              INT            NOT NULL PRIMARY KEY,
    RZ_CLI              VARCHAR(100),
    CGC_CPF             VARCHAR(20),
    INSC_EST            VARCHAR(20),
    END_CLI             VARCHAR(100),
    NUMERO              VARCHAR(10),
    COMPLEMENTO         VARCHAR(60),
    PONTO_REF           VARCHAR(60),
    BAIRRO              VARCHAR(60),
    CEP                 VARCHAR(10),
    CD_CID              INT,
    EMAIL               VARCHAR(100),
    CD_COND_PGTO        INT,
    PRECO_BASE_SUBS     INT,
    PERC_REDU_BASE_PMC  DECIMAL(9,4),
    PERC_RED            DECIMAL(9,4),
    RED                 DECIMAL(9,4),
    PERC_IPI_BASE_ICMS  DECIMAL(9,4),
    BASE_ICMS_DESC      DECIMAL(9,4),
    FLAG_MICRO_EMPRESA  INT,
    CONS_FINAL          INT,
    ZONA_FRANCA_MANAUS  INT
);

CREATE TABLE RC_DEB_DUP_NR_CTR (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    NR_DP      INT            NOT NULL,
    ANO        INT            NOT NULL,
    TP_DOC     INT            NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FILIAL, NR_DP, ANO, TP_DOC)
);

CREATE TABLE RC_DEB (
    CD_EMP            INT            NOT NULL,
    CD_FILIAL         INT            NOT NULL,
    CD_RC_DEB         INT            NOT NULL,
    CD_NF             INT,
    NR_DP             INT,
    ANO               INT,
    PARC              INT,
    CD_CLI            INT,
    VLR_DP            DECIMAL(15,2),
    DT_VENCTO         DATETIME,
    SLD_DP            DECIMAL(15,2),
    STS_DP            INT,
    DT_DP             DATETIME,
    COB               INT,
    NR_BOLETA         VARCHAR(60),
    CD_HIST           INT,
    ORIG_LANC         INT,
    CD_BARRAS_BOLETA  VARCHAR(60),
    STS_NF            INT,
    NR_DOC            VARCHAR(60),
    HIST              VARCHAR(200),
    CD_BC             INT,
    TP_DUPL           INT,
    CD_USU            INT,
    IMP_BOL           INT,
    VLR_COMIS_CARTAO  DECIMAL(15,2),
    TIPO_DUP_BANCO    INT,
    VLR_DESC          DECIMAL(15,2),
    DT_CAD            DATETIME,
    IMP_BOL_WEB       INT,
    PERC_JUROS        DECIMAL(9,4),
    PERC_MULTA        DECIMAL(9,4),
    VLR_IMP           DECIMAL(15,2),
    VLR_GLOSA         DECIMAL(15,2),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_RC_DEB)
);

CREATE TABLE RC_DEB_NF (
    CD_EMP        INT            NOT NULL,
    CD_FILIAL     INT            NOT NULL,
    NR_DP         INT            NOT NULL,
    ANO           INT            NOT NULL,
    NR_NF         INT,
    CD_FILIAL_VD  INT,
    DT_EMI_NF     DATETIME,
    VLR_NF        DECIMAL(15,2)
);

CREATE TABLE RC_DEB_EST_NF_SAI (
    CD_EMP     INT,
    CD_FILIAL  INT,
    NR_DP      INT,
    ANO        INT,
    CD_NF      INT
);

CREATE TABLE RC_VD_CONV (
    CD_EMP          INT,
    CD_FILIAL       INT,
    CD_CX           INT,
    NR_ECF          INT,
    CD_CONV         INT,
    CD_CLI          INT,
    PARC            INT,
    VLR_CONV        DECIMAL(15,2),
    DT_VD           VARCHAR(10),
    DT_FECHA        DATETIME,
    ST_FECHVD_CONV  INT,
    TP_LANC         INT,
    NR_AUTORIZACAO  VARCHAR(40),
    APLICACAO       VARCHAR(30),
    DT_CAD          DATETIME,
    DT_ATUAL        DATETIME
);

CREATE TABLE EST_PED_VD_PAG (
    CD_CTR               INT,
    CD_EMP               INT,
    CD_FILIAL            INT,
    CD_PED               INT,
    CD_ORC_PAG           INT,
    CD_TIPO_MOEDA        INT,
    CD_CLI_CONVENIO_PBM  INT,
    -- automatic invoicing:
    CD_TIPO_PAG          INT,
    VLR_PAG              DECIMAL(15,2),
    VLR_TROCO            DECIMAL(15,2)
);

-- Televendas orders and their stages.
CREATE TABLE TLV_ORC (
    CD_ORC                    INT            PRIMARY KEY,
    CD_ETAPA                  INT,
    FLAG_FATURAMENTO_EXTERNO  INT,
    FLAG_ECOMMERCE            INT,
    FLAG_NF_PENDENTE_EMISSAO  INT
);

CREATE TABLE TLV_ETAPA (
    CD_ETAPA               INT            PRIMARY KEY,
    FLAG_PERMITE_NF        INT,
    FLAG_ETAPA_NF_EMITIDA  INT
);

CREATE TABLE TLV_ORC_ETAPA (
    CD_ORC    INT,
    CD_ETAPA  INT,
    CD_USU    INT,
    DT_CAD    DATETIME
);

-- DIFAL/FECOP guide (DAR) of outgoing interstate sales.
CREATE TABLE EST_NF_SAI_DAR (
    CD_EMP            INT            NOT NULL,
    CD_FILIAL         INT            NOT NULL,
    CD_NF             INT            NOT NULL,
    CD_DAR            INT            NOT NULL,
    VLR_DAR           DECIMAL(15,2),
    DT_CAD            DATETIME,
    CD_USU            INT,
    VLR_DAR_DIF       DECIMAL(15,2),
    VLR_DAR_RECOLHER  DECIMAL(15,2),
    UF                VARCHAR(2),
    UF_DESTINO        VARCHAR(2),
    UF_PERC           DECIMAL(9,4),
    VLR_FECOP         DECIMAL(15,2),
    PRIMARY KEY (CD_EMP, CD_DAR)
);

CREATE TABLE EST_NF_SAI_DAR_IT (
    CD_EMP                INT            NOT NULL,
    CD_FILIAL             INT            NOT NULL,
    CD_NF                 INT            NOT NULL,
    CD_PROD               INT            NOT NULL,
    CD_DAR                INT            NOT NULL,
    VLR_BASE_ICMS         DECIMAL(15,2),
    VLR_ICMS_SUBS         DECIMAL(15,2),
    VLR_BASE_SUBS         DECIMAL(15,2),
    VLR_ICMS              DECIMAL(15,2),
    PERC_ICMS             DECIMAL(9,4),
    PERC_IVA              DECIMAL(9,4),
    VLR_ICMS_DIFERENCIAL  DECIMAL(15,2),
    CD_TRIB               INT,
    CD_NT_OP              INT,
    VLR_CUSTO             DECIMAL(15,4),
    PERC_ICMS_DESTINO     DECIMAL(9,4),
    PERC_RED_BASE_ICMS    DECIMAL(9,4),
    PERC_RED_BASE_SUBS    DECIMAL(9,4),
    VLR_PMC               DECIMAL(15,2),
    VLR_BASE_ICMS_RETIDO  DECIMAL(15,2),
    VLR_ICMS_RETIDO       DECIMAL(15,2),
    CD_IT                 INT,
    VLR_FECOP             DECIMAL(15,2)
);

-- Processing log of the note-entry service (addLog, getFilesReprocessar, finalizarLogErro).
-- STS_LOG 0: to be reprocessed; 1: finished.
CREATE TABLE EST_NF_ENT_LOG (
    ID              INT            GENERATED BY DEFAULT AS IDENTITY NOT NULL PRIMARY KEY,
    STS_LOG         INT            DEFAULT 0 NOT NULL,
    DT_CAD          DATETIME,
    DT_FINALIZACAO  DATETIME
);


-- == Tax generation: GeraIcmsSRVService ==
-- GerarImposto finds each item's tax rule (UtilDao.setTributacaoItens): with FLAG_CONS_TRIB_GRUPO
-- the SQL Server table function UFD_EST_PROD_TRIB_UF (on H2 its stand-in reads
-- SUBSTITUTOS.EST_PROD_TRIB_UF), otherwise the rule tables below by origin (EOrigemTributacao),
-- then its kind in EST_TRIB. Incoming notes wait for
-- their DAR (state tax guide of the ICMS ST) in EST_NF_ENT_DAR_PEND; the DAR of an incoming note is
-- EST_NF_ENT_DAR with its items; outgoing DIFAL guides are EST_NF_SAI_DAR (note-writing section).

-- Message printed on interstate notes per tax rule and UF.
CREATE TABLE EST_TRIB_OBS_INTER (
    CD_TRIB  INT           NOT NULL,
    UF       VARCHAR(2)    NOT NULL,
    HIST     VARCHAR(500),
    PRIMARY KEY (CD_TRIB, UF)
);

-- Tax rules that generate a DAR on incoming notes (items with another rule and no destination CST
-- are marked FLAG_N_GERAR_DAR).
CREATE TABLE EST_TRIB_DARE_GERACAO (
    CD_TRIB  INT           NOT NULL PRIMARY KEY
);

-- A product's tax rule per movement type (TP_MOV) and direction (TP_TRANSA): within the state, to or
-- from another state (UF), for DAR on purchases from another state, and per supplier. TP_SUBS: 0 MVA,
-- 1 pauta, 2 direct percentage, 3 PMC, 4 PMPF (ETipoSubstituicao); PERC_ICMS own rate, PERC_ICMS_EST
-- the ST (destination) rate.
CREATE TABLE EST_PROD_CPL_TRIB_EST (
    CD_EMP              INT            NOT NULL,
    CD_FILIAL           INT            NOT NULL,
    CD_PROD             INT            NOT NULL,
    TP_MOV              INT            NOT NULL,
    TP_TRANSA           INT            NOT NULL,
    CD_TRIB             INT            NOT NULL,
    PERC_RED            DECIMAL(9,4),
    TP_SUBS             INT            DEFAULT 0 NOT NULL,
    VLR_PAUTA_IVA       DECIMAL(15,4),
    PERC_ICMS           DECIMAL(9,4),
    TP_RED_BASE_IMP     INT            DEFAULT 0 NOT NULL,
    PERC_ICMS_EST       DECIMAL(9,4),
    PERC_RED_SUBS_TRIB  DECIMAL(9,4),
    PERC_RED_ESTORNO    DECIMAL(9,4),
    PERC_REPASSE        DECIMAL(9,4),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PROD, TP_MOV, TP_TRANSA)
);

CREATE TABLE EST_PROD_CPL_TRIB_INTER (
    CD_EMP              INT            NOT NULL,
    CD_FILIAL           INT            NOT NULL,
    CD_PROD             INT            NOT NULL,
    TP_MOV              INT            NOT NULL,
    TP_TRANSA           INT            NOT NULL,
    UF                  VARCHAR(2)     NOT NULL,
    CD_TRIB             INT            NOT NULL,
    PERC_RED            DECIMAL(9,4),
    TP_SUBS             INT            DEFAULT 0 NOT NULL,
    VLR_PAUTA_IVA       DECIMAL(15,4),
    PERC_ICMS           DECIMAL(9,4),
    TP_RED_BASE_IMP     INT            DEFAULT 0 NOT NULL,
    PERC_ICMS_EST       DECIMAL(9,4),
    PERC_RED_SUBS_TRIB  DECIMAL(9,4),
    PERC_RED_ESTORNO    DECIMAL(9,4),
    PERC_REPASSE        DECIMAL(9,4),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PROD, TP_MOV, TP_TRANSA, UF)
);

-- TP_GERACAO_DARE: how the DAR treats the item (0 and 2 move ICMS and ST to "other values").
CREATE TABLE EST_PROD_CPL_TRIB_INTER_DAR (
    CD_EMP              INT            NOT NULL,
    CD_FILIAL           INT            NOT NULL,
    CD_PROD             INT            NOT NULL,
    TP_MOV              INT            NOT NULL,
    TP_TRANSA           INT            NOT NULL,
    UF                  VARCHAR(2)     NOT NULL,
    CD_TRIB             INT            NOT NULL,
    PERC_RED            DECIMAL(9,4),
    TP_SUBS             INT            DEFAULT 0 NOT NULL,
    VLR_PAUTA_IVA       DECIMAL(15,4),
    PERC_ICMS           DECIMAL(9,4),
    TP_RED_BASE_IMP     INT            DEFAULT 0 NOT NULL,
    PERC_ICMS_EST       DECIMAL(9,4),
    PERC_RED_SUBS_TRIB  DECIMAL(9,4),
    TP_GERACAO_DARE     INT,
    PERC_RED_ESTORNO    DECIMAL(9,4),
    PERC_REPASSE        DECIMAL(9,4),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PROD, TP_MOV, TP_TRANSA, UF)
);

CREATE TABLE EST_PROD_PRC_REGIAO_FISCAL_TRIB_FORN (
    CD_EMP              INT            NOT NULL,
    CD_FORN             INT            NOT NULL,
    CD_PROD             INT            NOT NULL,
    TP_MOV              INT            NOT NULL,
    TP_TRANSA           INT            NOT NULL,
    CD_TRIB             INT            NOT NULL,
    PERC_RED            DECIMAL(9,4)   DEFAULT 0 NOT NULL,
    TP_SUBS             INT            DEFAULT 0 NOT NULL,
    VLR_PAUTA_IVA       DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_ICMS           DECIMAL(9,4)   DEFAULT 0 NOT NULL,
    TP_RED_BASE_IMP     INT            DEFAULT 0 NOT NULL,
    PERC_ICMS_EST       DECIMAL(9,4)   DEFAULT 0 NOT NULL,
    PERC_RED_SUBS_TRIB  DECIMAL(9,4)   DEFAULT 0 NOT NULL,
    PERC_RED_ESTORNO    DECIMAL(9,4)   DEFAULT 0 NOT NULL,
    PERC_REPASSE        DECIMAL(9,4)   DEFAULT 0 NOT NULL,
    PRIMARY KEY (CD_EMP, CD_FORN, CD_PROD, TP_MOV, TP_TRANSA)
);

-- Incoming notes waiting for their DAR (DT_ENT: when they were entered), and those held back by
-- validation errors.
CREATE TABLE EST_NF_ENT_DAR_PEND (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    CD_NF      INT            NOT NULL,
    DT_ENT     DATETIME,
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF)
);

CREATE TABLE EST_NF_ENT_DAR_ERROS_VALIDACAO (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    CD_NF      INT            NOT NULL
);

-- DAR of an incoming note (CD_DAR: per company, highest + 1; VLR_DAR: ICMS ST + FECOP ST;
-- TIPO_DARE 0 ICMS ST) and its items.
CREATE TABLE EST_NF_ENT_DAR (
    CD_EMP             INT            NOT NULL,
    CD_FILIAL          INT            NOT NULL,
    CD_NF              INT            NOT NULL,
    CD_DAR             INT            NOT NULL,
    VLR_DAR            DECIMAL(15,2),
    DT_CAD             DATETIME,
    CD_USU             INT,
    VLR_DAR_DIF        DECIMAL(15,2),
    VLR_DAR_RECOLHER   DECIMAL(15,2),
    XML_PROCESSAMENTO  CLOB,
    APLICATIVO         VARCHAR(60),
    VERSAO_APLICATIVO  VARCHAR(30),
    TIPO_DARE          INT,
    PRIMARY KEY (CD_EMP, CD_DAR)
);

-- A product's table price at a branch (EST_PROD_PRECO), read as the PMC of an incoming note's
-- item (NotaFiscalDao.getNotaFiscalEntrada).
CREATE VIEW V_EST_PROD_PRECO_TBL AS
SELECT CD_EMP,
       CD_FILIAL,
       CD_PROD,
       VLR_TABELA AS VLR_VD
FROM   EST_PROD_PRECO;

CREATE TABLE EST_NF_ENT_DAR_IT (
    CD_EMP                INT            NOT NULL,
    CD_FILIAL             INT            NOT NULL,
    CD_NF                 INT            NOT NULL,
    CD_PROD               INT            NOT NULL,
    CD_DAR                INT            NOT NULL,
    VLR_BASE_ICMS         DECIMAL(15,4),
    VLR_ICMS_SUBS         DECIMAL(15,4),
    VLR_BASE_SUBS         DECIMAL(15,4),
    VLR_ICMS              DECIMAL(15,4),
    PERC_ICMS             DECIMAL(9,4),
    PERC_IVA              DECIMAL(9,4),
    VLR_ICMS_DIFERENCIAL  DECIMAL(15,4),
    CD_TRIB               INT,
    CD_NT_OP              INT,
    VLR_CUSTO             DECIMAL(15,4),
    PERC_ICMS_DESTINO     DECIMAL(9,4),
    PERC_RED_BASE_ICMS    DECIMAL(9,4),
    PERC_RED_BASE_SUBS    DECIMAL(9,4),
    VLR_PMC               DECIMAL(15,4),
    VLR_BASE_ICMS_RETIDO  DECIMAL(15,4),
    VLR_ICMS_RETIDO       DECIMAL(15,4),
    VLR_PMPF              DECIMAL(15,4),
    TP_SUBS               INT,
    VLR_FECOP_ST          DECIMAL(15,4),
    VLR_BASE_FECOP_ST     DECIMAL(15,4),
    PERC_FECOP_ST         DECIMAL(9,4)
);


-- == Automatic invoicing: FaturamentoAutomatico ==
-- The NF-server's task (nf.faturamento.intervalo) turns the sales orders marked for automatic
-- invoicing (EST_PED_VD.FLAG_FATURAMENTO_AUTOMATICO 1, still open: STS_PED 0) into outgoing notes:
-- FaturamentoNotaFiscalDao reads the pending ones and builds each note from the order, its items,
-- prescriptions, return links, referenced access keys and Televendas payments (EST_PED_VD_PAG and
-- one detail table per kind of payment), then marks the order invoiced (STS_PED 1).

-- Prescription of an order's product (SNGPC).
CREATE TABLE EST_PED_VD_IT_RECEITA (
    CD_EMP         INT            NOT NULL,
    CD_FILIAL      INT            NOT NULL,
    CD_PED         INT            NOT NULL,
    CD_PROD        INT            NOT NULL,
    NR_RECEITA     BIGINT,
    DT_RECEITA     DATE,
    CD_MEDICO_REC  INT
);

-- A return order's products and the incoming notes (CD_NF) they came in with.
CREATE TABLE EST_NF_ENT_EST_PED_VD_EST_PROD (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    CD_PED     INT            NOT NULL,
    CD_NF      INT            NOT NULL,
    CD_PROD    INT            NOT NULL,
    QT_IT      DECIMAL(15,3)
);

-- Access keys (or fiscal coupons: NR_ECF, CD_CX, MODELO) the order's note refers to.
CREATE TABLE EST_PED_VD_DEVOLUCAO_NFE_CHAVE_REFERENCIA (
    CD_EMP          INT            NOT NULL,
    CD_FILIAL       INT            NOT NULL,
    CD_PED          INT            NOT NULL,
    NR_AUTORIZADOR  VARCHAR(44)    DEFAULT '' NOT NULL,
    NR_ECF          INT            DEFAULT 0 NOT NULL,
    CD_CX           INT,
    MODELO          VARCHAR(10)
);

-- Details of an order's payment (EST_PED_VD_PAG.CD_CTR = PAG_CD_CTR), one table per kind.
CREATE TABLE EST_PED_VD_PAG_CARTAO (
    PAG_CD_CTR      INT            NOT NULL,
    CD_TIPO_CARTAO  INT,
    NR_CARTAO       VARCHAR(30),
    CD_SEGURANCA    VARCHAR(5),
    VALIDADE        VARCHAR(10),
    NR_AUTORIZACAO  VARCHAR(40),
    PARCELA         INT,
    TRN_POS         INT,
    NSU             VARCHAR(40),
    BANDEIRA        VARCHAR(30)
);

CREATE TABLE EST_PED_VD_PAG_NCC (
    PAG_CD_CTR  INT            NOT NULL,
    CD_CTR_NCC  INT
);

CREATE TABLE EST_PED_VD_PAG_CHEQUE (
    PAG_CD_CTR       INT            NOT NULL,
    DT_CHEQUE        DATE,
    CPF              VARCHAR(20),
    CMC7             VARCHAR(40),
    ANO_CHQ          VARCHAR(4),
    DT_VENCTO        DATE,
    MES_ANO_CNT_CHQ  VARCHAR(7)
);

CREATE TABLE EST_PED_VD_PAG_DUPLICATA (
    CD_CTR        INT            NOT NULL PRIMARY KEY,
    PAG_CD_CTR    INT            NOT NULL,
    CD_EMP        INT,
    CD_COND_PGTO  INT,
    PARCELA       INT,
    ADQUIRENTE    VARCHAR(60)
);

CREATE TABLE EST_PED_VD_PAG_DUPLICATA_BOLETO (
    PAG_DUPLICATA_CD_CTR  INT            NOT NULL,
    ADQUIRENTE            VARCHAR(60),
    NOSSO_NUMERO          VARCHAR(30),
    NUMERO_DOCUMENTO      VARCHAR(30),
    CODIGO_BARRAS         VARCHAR(60),
    DT_CAD                DATETIME,
    DT_VENCTO             DATE
);

-- Sales models of in-store credit (crediário) and agreement (convênio) payments.
CREATE TABLE RC_MDL_VENDA (
    CD_EMP             INT            NOT NULL,
    CD_MDL_VD          INT            NOT NULL,
    DIA_VENCTO         INT,
    MES_VENCTO         INT,
    PERC_JUROS_MULTA   DECIMAL(9,4),
    PERC_JUROS_ATRASO  DECIMAL(9,4),
    TP_FECHA           INT,
    PRIMARY KEY (CD_EMP, CD_MDL_VD)
);

CREATE TABLE EST_PED_VD_PAG_CREDIARIO (
    PAG_CD_CTR  INT            NOT NULL,
    CD_EMP      INT,
    CD_MDL_VD   INT,
    PARCELA     INT
);

CREATE TABLE EST_PED_VD_PAG_CONVENIO (
    PAG_CD_CTR  INT            NOT NULL,
    CD_EMP      INT,
    CD_CONV     INT,
    CD_MDL_VD   INT,
    PARCELA     INT
);

CREATE TABLE EST_PED_VD_PAG_VALE_COMPRA (
    PAG_CD_CTR      INT            NOT NULL,
    CD_VALE_COMPRA  VARCHAR(40),
    TP_ORIGEM       INT
);

CREATE TABLE EST_PED_VD_PAG_PIX (
    PAG_CD_CTR       INT            NOT NULL,
    NR_TRANSACAO     VARCHAR(60),
    CD_BANCO         VARCHAR(10),
    CNPJ_ADQUIRENTE  VARCHAR(20)
);

-- Standard note observations (DS_OBS1/DS_OBS2 into obs7/obs8) per series, and the branches they
-- apply to; FLAG_OBS_DIFAL 1: the DIFAL observation of a movement type (TP_MOV).
CREATE TABLE GLB_OBS_NF_PAD (
    CD_EMP          INT            NOT NULL,
    CD_OBS          INT            NOT NULL,
    CD_SERIE        INT,
    TP_MOV          INT,
    FLAG_OBS_DIFAL  INT            DEFAULT 0 NOT NULL,
    DS_OBS1         VARCHAR(500),
    DS_OBS2         VARCHAR(500),
    PRIMARY KEY (CD_EMP, CD_OBS)
);

CREATE TABLE GLB_OBS_NF_PAD_CPL (
    CD_EMP     INT            NOT NULL,
    CD_OBS     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    PRIMARY KEY (CD_EMP, CD_OBS, CD_FILIAL)
);

-- CFOP of an item (UtilDao.getCFOP, TratamentoNotaFiscal.validaCFOP): the first digit by direction
-- (TP_TRANSA) and origin/destination (ORIG_DEST 0 same state, 1 other state, 2 abroad), the other
-- three by tax rule and movement type (GLB_NT_OP_PROD: 2 in TP_MOV_OP_TRANSA/TP_EMP/
-- TP_DEST_CONTRIBUINTE and 3 in ORIG_DEST match any); the operation (GLB_NT_OP, CD_NT_OP_FC like
-- '5.102') must be released for the tax rule (EST_TRIB_GLB_NT_OP).
CREATE TABLE GLB_ORIG_DEST_NT_OP (
    TP_TRANSA     INT            NOT NULL,
    ORIG_DEST     INT            NOT NULL,
    CD_ORIG_DEST  VARCHAR(1)     NOT NULL,
    STS           INT            DEFAULT 0 NOT NULL
);

CREATE TABLE GLB_NT_OP_PROD (
    CD_NT_OP_PROD         INT            NOT NULL PRIMARY KEY,
    TP_MOV                INT            NOT NULL,
    TP_MOV_OP_TRANSA      INT            DEFAULT 2 NOT NULL,
    TP_EMP                INT            DEFAULT 2 NOT NULL,
    TP_DEST_CONTRIBUINTE  INT            DEFAULT 2 NOT NULL,
    ORIG_DEST             INT            DEFAULT 3 NOT NULL,
    NR_CFOP_PROD          INT            NOT NULL,
    STS                   INT            DEFAULT 0 NOT NULL
);

CREATE TABLE GLB_NT_OP_TRIB_PROD (
    CD_EMP         INT            NOT NULL,
    CD_NT_OP_PROD  INT            NOT NULL,
    CD_TRIB        INT            NOT NULL,
    PRIMARY KEY (CD_EMP, CD_NT_OP_PROD, CD_TRIB)
);

CREATE TABLE GLB_NT_OP (
    CD_NT_OP                                     INT            NOT NULL PRIMARY KEY,
    CD_NT_OP_FC                                  VARCHAR(6)     NOT NULL,
    STS_NT_OP                                    INT            DEFAULT 0 NOT NULL,
    FLAG_DEDUZ_ICMS_RET_BASE_PIS_COFINS_SAIDA    INT,
    FLAG_DEDUZ_FCP_BASE_PIS_COFINS_SAIDA         INT,
    FLAG_DEDUZ_FCP_RET_BASE_PIS_COFINS_SAIDA     INT,
    FLAG_DEDUZ_ICMS_EFET_BASE_PIS_COFINS_SAIDA   INT,
    FLAG_DEDUZ_ICMS_ST_DARE_BASE_PIS_COFINS_SAIDA INT,
    FLAG_DEDUZ_ICMS_ST_BASE_PIS_COFINS_SAIDA     INT,
    FLAG_DEDUZ_FCP_ST_BASE_PIS_COFINS_SAIDA      INT
);

CREATE TABLE EST_TRIB_GLB_NT_OP (
    CD_TRIB   INT            NOT NULL,
    CD_NT_OP  INT            NOT NULL,
    PRIMARY KEY (CD_TRIB, CD_NT_OP)
);

-- Lots (EST_PROD_CPL_LOTE) an order's product leaves with (TratamentoNotaFiscal.buscaLote).
CREATE TABLE EST_PED_VD_IT_EST_PROD_CPL_LOTE (
    CD_EMP     INT            NOT NULL,
    CD_FILIAL  INT            NOT NULL,
    CD_PED     INT            NOT NULL,
    CD_PROD    INT            NOT NULL,
    CD_LOTE    INT            NOT NULL,
    QTDE_PROD  INT            NOT NULL
);

-- The orders waiting for automatic invoicing (FaturamentoNotaFiscalDao.getListaPreFatura).
CREATE VIEW V_EST_PED_VD_FATURAMENTO_AUTOMATICO_PENDENTE AS
SELECT P.CD_EMP, P.CD_FILIAL, P.CD_PED, P.TP_TRANSF, P.NF_COMPARTILHADA, P.FLAG_PRIORIDADE
  FROM EST_PED_VD P
 WHERE P.FLAG_FATURAMENTO_AUTOMATICO = 1
   AND P.STS_PED = 0;

-- One row per item of an order, its header columns repeated (FaturamentoNotaFiscalDao.getNotaFiscalByPreFatura).
-- The note is issued today: DT_EMI_NF/DT_CAD as text yyyyMMdd, HR_EMI_NF HH:mm:ss. The tax columns
-- need no source (TratamentoNotaFiscal.setImposto computes them); the other columns the mapper reads
-- have no source in these tables and are zero or empty; the ones it selects but never reads are NULL.
CREATE VIEW V_EST_PED_VD_FATURAMENTO_AUTOMATICO AS
SELECT P.CD_EMP AS CD_EMP,
       P.CD_FILIAL AS CD_FILIAL,
       P.CD_PED AS CD_PED,
       P.CD_CLI AS CD_CLI,
       FORMATDATETIME(CURRENT_DATE, 'yyyyMMdd') AS DT_EMI_NF,
       P.CD_NF_SERIE AS CD_NF_SERIE,
       P.CD_NT_MOV AS CD_NT_MOV,
       FORMATDATETIME(CURRENT_DATE, 'yyyyMMdd') AS DT_CAD,
       ISNULL(P.CD_VEND, 0) AS CD_VEND,
       ISNULL(CLI.CD_COND_PGTO, 0) AS CD_COND_PGTO,
       ISNULL(P.CD_TRANSP, 0) AS CD_TRANSP,
       P.TP_FRETE AS TP_FRETE,
       P.CD_USU AS CD_USU,
       FORMATDATETIME(CURRENT_TIMESTAMP, 'HH:mm:ss') AS HR_EMI_NF,
       ISNULL(F.CD_BC, 0) AS CD_BC,
       I.CD_PROD AS CD_PROD,
       PR.DS_PROD AS DS_PROD,
       I.VLR_IT AS VLR_IT,
       I.QT_IT AS QT_IT,
       'UN' AS DS_UN,
       ISNULL(C.VLR_CUSTO, 0) AS VLR_CUSTO,
       ISNULL(C.QT_EST, 0) AS QT_EST_ANT,
       I.VLR_IT AS VLR_PROD_PED_IT,
       I.VLR_TOT_IT AS VLR_TOT_IT,
       I.CD_IT AS CD_IT,
       ISNULL(C.VLR_CUSTO_MD, 0) AS VLR_CUSTO_MD,
       ISNULL(C.VLR_CUSTO_GER, 0) AS VLR_CUSTO_GER,
       -- read, no source: zero or empty
       '' AS OBS1, '' AS OBS2, '' AS OBS3, '' AS OBS4, '' AS OBS5, '' AS OBS7, '' AS OBS9,
       '' AS DS_TRANSP, '' AS PLACA_VEIC, '' AS PLACA_UF, '' AS CGC_CPF_TRANSP, '' AS ENDE_TRANSP,
       '' AS DS_CID_TRANSF, '' AS UF_TRANSP, '' AS INSC_EST_TRANSP, '' AS BAIRRO_DESTINATARIO,
       '' AS CEP_DESTINATARIO, '' AS CIDADE_DESTINATARIO, '' AS END_DESTINATARIO, '' AS UF_DESTINATARIO,
       '' AS XPED_NOTA_FISCAL, '' AS CD_PED_WMS, '' AS EMAIL_TRANSP, '' AS NR_AUTORIZADOR, '' AS MODELO,
       '' AS NR_END_DESTINATARIO, '' AS PONTO_REF_DESTINATARIO, '' AS NR_NCM, '' AS CD_BENEF,
       '' AS CD_BENEF_RED, '' AS OBSERVACOES_FISCAIS_CONTRIBUINTE, '' AS OBS_FISCO,
       '' AS DEST_CPF_CNPJ_ENTREGA,
       0 AS CTR_LOTE_FILIAL, 0 AS CD_NF_ENT, 0 AS FLAG_NF_PROD_TOTAL_BRUTO, 0 AS CD_CID_DESTINATARIO,
       0 AS CD_RESSUP, 0 AS FLAG_NAO_CALCULAR_IMPOSTO, 0 AS CD_NF_SAI, 0 AS NR_ECF, 0 AS CD_CX,
       0 AS FLAG_FRETE_BASE_ICMS, 0 AS FLAG_NAO_ABATER_ICMS_DESONERADO, 0 AS TIPO_RESSARC_ADJUDICACAO,
       0 AS CD_CTR_RESSARC_ADJUDICACAO, 0 AS CD_TRIB, 0 AS TP_UN, 0 AS PIS_COFINS, 0 AS LISTA_PROD,
       0 AS MODALI_BASE_ICMS_SUBST, 0 AS MODALI_BASE_ICMS, 0 AS TP_PROD, 0 AS TIPO_TRIBUTACAO_PIS_COFINS,
       0 AS CTR_LOTE_PROD, 0 AS N_ITEM_PED, 0 AS CONTROLE_SNGPC, 0 AS ICMS_DESONERADO_MOTIVO,
       0 AS GERAR_DIFAL, 0 AS TIPO_OPERACAO, 0 AS FLAG_VLR_ICMS_DESONERADO_DESCONTO,
       0 AS IT_CD_TRIB_ENTRADA, 0 AS IT_FLAG_VLR_ICMS_DESONERADO_DESCONTO,
       0.00 AS VLR_FRETE_CAB, 0.00 AS VLR_IPI_CAB, 0.00 AS QT_VOL, 0.00 AS PESO_VOL,
       0.00 AS PESO_LIQ_VOL, 0.00 AS VLR_RESSARCIMENTO_BASE_SUBST, 0.00 AS VLR_RESSARCIMENTO_ICMS_SUBST,
       0.00 AS VLR_ADJ_BASE_ICMS, 0.00 AS VLR_ADJ_ICMS, 0.00 AS VLR_FECOP_ST, 0.00 AS VLR_FECOP_RET,
       0.00 AS VLR_FECOP, 0.00 AS VLR_SUBSIDIO_MARKETPLACE, 0.00 AS VLR_ICMS_IT, 0.00 AS ALIQ_ICMS_IT,
       0.00 AS PERC_IPI, 0.00 AS VLR_BASE_SUBS_IT, 0.00 AS VLR_ICMS_SUBS_IT, 0.00 AS VLR_BASE_ICMS_IT,
       0.00 AS VLR_ISENTO_IT, 0.00 AS PERC_DESC_IT, 0.00 AS VLR_DESC_IT, 0.00 AS PERC_REDU_BASE_SUBS_IT,
       0.00 AS PERC_REDU_BASE_ICMS_IT, 0.00 AS VLR_PROD_FRETE_IT, 0.00 AS VLR_BASE_ICMS_RET_IT,
       0.00 AS VLR_ICMS_RET_IT, 0.00 AS VLR_OUTROS_DESPESAS_IT, 0.00 AS ALIQ_ICMS_INTERNO,
       0.00 AS PERC_IVA, 0.00 AS VLR_IPI_IT, 0.00 AS VLR_CUSTO_ACERTO, 0.00 AS VLR_ICMS_DESONERADO,
       0.00 AS PERC_ICMS_DESTINO_DIFAL, 0.00 AS PERC_ICMS_ORIGEM_DIFAL, 0.00 AS PESO_PROD_VD,
       0.00 AS PESO_PROD_VD_LIQ, 0.00 AS VLR_BASE_ICMS_OP, 0.00 AS VLR_ICMS_OP, 0.00 AS PERC_ICMS_OP,
       0.00 AS PERC_DIFERIMENTO, 0.00 AS VLR_ICMS_DIFERIMENTO, 0.00 AS ALIQ_ICMS_ENTRADA,
       0.00 AS IT_VLR_BASE_FECOP_ST, 0.00 AS IT_VLR_FECOP_ST, 0.00 AS IT_PERC_FECOP_ST,
       0.00 AS IT_PERC_FECOP, 0.00 AS IT_VLR_BASE_FECOP, 0.00 AS IT_VLR_FECOP,
       0.00 AS IT_VLR_BASE_FECOP_RET, 0.00 AS IT_VLR_FECOP_RET, 0.00 AS IT_PERC_FECOP_RET,
       0.00 AS IT_PERC_ICMS_RET, 0.00 AS IT_VLR_CUSTO_PROD_ORIG, 0.00 AS VLR_ICMS_SUBSTITUTO,
       0.00 AS VLR_ICMS_SUBSTITUTO_CAB,
       -- selected, not read
       NULL AS CD_NF, NULL AS NF_NF, NULL AS VLR_NF_CAB, NULL AS VLR_ICMS_CAB, NULL AS VLR_OUTROS_CAB,
       NULL AS VLR_BASE_ICMS_CAB, NULL AS ALIQ_ICMS_CAB, NULL AS VLR_TOT_PROD_CAB, NULL AS VLR_DESC_CAB,
       NULL AS VLR_BASE_ICMS_SUBS, NULL AS VLR_ICMS_SUBS_CAB, NULL AS DEV, NULL AS COB, NULL AS STS_NF,
       NULL AS TP_NF, NULL AS OBS6, NULL AS OBS8, NULL AS OBS10, NULL AS OBS11, NULL AS ESP_VOL,
       NULL AS MC_VOL, NULL AS NR_VOL, NULL AS TP_DEV_NF, NULL AS DT_CANCEL, NULL AS VLR_ISENTAS_CAB,
       NULL AS VLR_OUTRAS_CAB, NULL AS VLR_PROD_ICMS_SUBS_CAB, NULL AS DT_ULT_ALT, NULL AS LANC_EFETU,
       NULL AS NM_COMPRADOR, NULL AS VLR_BASE_ICMS_IT_CAB, NULL AS NF_PROD_SERV, NULL AS VLR_DESC_CORPO,
       NULL AS INF_DESCONTO, NULL AS VLR_ISSQN_CAB, NULL AS VLR_SERVICO_CAB, NULL AS PERC_ISSQN_CAB,
       NULL AS VLR_SULFRAMA_CAB, NULL AS PEND_ENTRADA, NULL AS NR_SELO_SAIDA, NULL AS CD_MT_CANCEL,
       NULL AS NR_FORMULARIO, NULL AS CD_MOT_EMIS_NF, NULL AS QT_CX_VOL, NULL AS R_E_C_N_O_,
       NULL AS FLAG_IGNORAR_CONTROL, NULL AS VLR_BASE_ICMS_RET_CAB, NULL AS VLR_ICMS_RET_CAB,
       NULL AS NF_MANUAL, NULL AS BAIRRO_EMITENTE, NULL AS CEP_EMITENTE, NULL AS CIDADE_EMITENTE,
       NULL AS CNPJ_DESTINATARIO, NULL AS CNPJ_EMITENTE, NULL AS END_EMITENTE,
       NULL AS INSC_ESTADUAL_DESTINATARIO, NULL AS INSC_ESTADUAL_EMITENTE, NULL AS NT_OPERACAO,
       NULL AS RZ_DESTINATARIO, NULL AS RZ_EMITENTE, NULL AS RZ_TRANSPORTADOR, NULL AS UF_EMITENTE,
       NULL AS APLICATIVO, NULL AS VERSAO_APLICATIVO, NULL AS CD_CID_TRANSP, NULL AS CD_CID_EMITENTE,
       NULL AS CD_NT_OP_TRANSF_ENTRADA, NULL AS FLAG_NOTA_INTEGRACAO, NULL AS XML_NOTA,
       NULL AS NFE_REJEITADA, NULL AS CD_NT_OP, NULL AS VLR_SUFRAMA_IT, NULL AS VLR_OUTROS_IT,
       NULL AS PERC_DESC_CTR, NULL AS PERC_COMI, NULL AS PERC_COMI_CTR, NULL AS VLR_BASE_PIS_IT,
       NULL AS VLR_PIS_IT, NULL AS PERC_ALIQ_PIS_IT, NULL AS VLR_BASE_COFINS_IT, NULL AS VLR_COFINS_IT,
       NULL AS PERC_ALIQ_COFINS_IT, NULL AS VLR_PMC, NULL AS CD_SIT_OPERA_SIMPLES_NACIO,
       NULL AS VLR_CRED_BASE_SN_IT, NULL AS VLR_CRED_ICMS_SN_IT, NULL AS CST_COFINS, NULL AS CST_PIS,
       NULL AS PIS_COFINS_RECALCULADO, NULL AS FLAG_EXCECAO_PIS_COFINS, NULL AS SIGLA_EXCECAO_PIS_COFINS,
       NULL AS XPED_IT
  FROM EST_PED_VD P
       INNER JOIN EST_PED_VD_IT I ON I.CD_EMP = P.CD_EMP AND I.CD_FILIAL = P.CD_FILIAL AND I.CD_PED = P.CD_PED
       INNER JOIN EST_PROD PR ON PR.CD_EMP = I.CD_EMP AND PR.CD_PROD = I.CD_PROD
       LEFT JOIN EST_PROD_CPL C ON C.CD_EMP = I.CD_EMP AND C.CD_FILIAL = I.CD_FILIAL AND C.CD_PROD = I.CD_PROD
       LEFT JOIN RC_CLI CLI ON CLI.CD_CLI = P.CD_CLI
       LEFT JOIN PRC_FILIAL F ON F.CD_EMP = P.CD_EMP AND F.CD_FILIAL = P.CD_FILIAL;
