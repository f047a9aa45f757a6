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

-- == Transfer check-in: FrmCheckInTransferencia (issue 6) ==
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
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_NF)
);

CREATE TABLE EST_NF_SAI_IT (
    CD_EMP      INT            NOT NULL,
    CD_FILIAL   INT            NOT NULL,
    CD_NF       INT            NOT NULL,
    CD_IT       INT            NOT NULL,
    CD_PROD     INT            NOT NULL,
    QT_IT       DECIMAL(15,3),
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

-- == Seal and volume check-in: FrmCheckInLacre, FrmCheckInLacreLista, FrmCheckInItensVolume (issue 7) ==
-- A minuta (delivery manifest) of the sending branch lists resupplies (EST_PROD_TRANSF); each
-- resupply travels in sealed volumes (EST_PROD_TRANSF_LACRE, one row per seal, CD_LACRE numbered
-- per resupply) holding items (EST_PROD_TRANSF_LACRE_IT). The receiving branch is the
-- CD_FILIAL_DEST of the pending outgoing note (EST_NF_SAI_PENDENCIA).

CREATE TABLE EST_NF_SAI_PENDENCIA (
    CD_EMP          INT      NOT NULL,
    CD_FILIAL       INT      NOT NULL,
    CD_NF           INT      NOT NULL,
    CD_FILIAL_DEST  INT      NOT NULL,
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
-- (CD_CTR is the resupply). One row per volume, seal and product.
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
    PRIMARY KEY (CD_EMP, CD_FILIAL, NR_VOLUME, CD_LACRE, CD_PROD)
);

-- == Resupply check-out: FrmCheckOutRessuprimento, sales-order check-out (issue 8) ==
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
    QT_IT       DECIMAL(15,3)
);

CREATE TABLE EST_PED_VD_CONF_CPL (
    CD_EMP       INT            NOT NULL,
    CD_FILIAL    INT            NOT NULL,
    CD_PED       INT            NOT NULL,
    CD_PROD      INT            NOT NULL,
    QT_IT_CHECK  DECIMAL(15,3),
    PRIMARY KEY (CD_EMP, CD_FILIAL, CD_PED, CD_PROD)
);
