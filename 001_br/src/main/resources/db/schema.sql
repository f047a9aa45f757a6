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
    VLR_TAXA_BOLETA                 DECIMAL(15,2)
);

-- =============================================================================================
-- VIEWS
-- =============================================================================================
