-- Stand-ins (not part of the product) for objects of the SQL Server database that the DAOs call:
-- H2 aliases for static methods of br.zenrotec.stubs.tsql.SubstitutosSqlServer. Applied by
-- TsqlDataSource each time the server's data sources point at the H2 replacement database.
-- Statements end with ';' at the end of a line; lines starting with '--' are comments.

-- Stored procedures, called as {call NAME(?, ...)} (UtilDao)
CREATE ALIAS IF NOT EXISTS P_EST_NF_ENT_IT_RECALCULO_CUSTO FOR "br.zenrotec.stubs.tsql.SubstitutosSqlServer.recalculoCusto";
CREATE ALIAS IF NOT EXISTS P_RESERVA_CREDITO_ICMS_ST_PIS_COFINS FOR "br.zenrotec.stubs.tsql.SubstitutosSqlServer.reservaCreditoIcmsSt";
CREATE ALIAS IF NOT EXISTS P_CANCELA_RESERVA_CREDITO_ICMS_ST_PIS_COFINS FOR "br.zenrotec.stubs.tsql.SubstitutosSqlServer.cancelaReservaCreditoIcmsSt";
CREATE ALIAS IF NOT EXISTS P_CONFIRMACAO_CREDITO_ICMS_ST_PIS_COFINS FOR "br.zenrotec.stubs.tsql.SubstitutosSqlServer.confirmaReservaCreditoIcmsSt";

-- Table functions, in FROM / OUTER APPLY (UtilDao.getTributacaoCompl, UtilDao.setPisCofins)
CREATE ALIAS IF NOT EXISTS UFD_EST_PROD_TRIB_UF FOR "br.zenrotec.stubs.tsql.SubstitutosSqlServer.ufdEstProdTribUf";
CREATE ALIAS IF NOT EXISTS UFD_MONTAR_CFOP FOR "br.zenrotec.stubs.tsql.SubstitutosSqlServer.ufdMontarCfop";
CREATE ALIAS IF NOT EXISTS UFD_EST_PROD_TRIB_PIS_COFINS FOR "br.zenrotec.stubs.tsql.SubstitutosSqlServer.ufdEstProdTribPisCofins";

-- The tax functions' own tables, where a user puts the rules (README). In their own schema, so the
-- replacement database's schema (PUBLIC) stays empty until db/schema.sql is applied.
CREATE SCHEMA IF NOT EXISTS SUBSTITUTOS;

-- UFD_EST_PROD_TRIB_UF: the group tax rule (FLAG_CONS_TRIB_GRUPO) of a product sold to / bought from a
-- state; rates and flags only, the amounts are worked out by the function.
CREATE TABLE IF NOT EXISTS SUBSTITUTOS.EST_PROD_TRIB_UF (
    CD_EMP                            INT            NOT NULL,
    CD_PROD                           INT            NOT NULL,
    UF                                VARCHAR(2)     NOT NULL,
    CD_TRIB                           INT            NOT NULL,
    TP_GERACAO_DARE                   INT            DEFAULT 0 NOT NULL,
    PERC_RED                          DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    TP_SUBS                           INT            DEFAULT 0 NOT NULL,
    VLR_PAUTA_IVA                     DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_ICMS                         DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    TP_RED_BASE_IMP                   INT            DEFAULT 0 NOT NULL,
    PERC_ICMS_EST                     DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_RED_SUBS_TRIB                DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_RED_ESTORNO                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_REPASSE                      DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    MODALI_BASE_ICMS_SUBST            INT            DEFAULT 0 NOT NULL,
    CD_PROC_FISCAL_REFERENCIADO       INT            DEFAULT 0 NOT NULL,
    ALIQ_EFET_ICMS                    DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_EFET_RED_BASE_CALC           DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    FLAG_FRETE_BASE_ICMS              INT            DEFAULT 0 NOT NULL,
    PERC_ALIQ_FECOP                   DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    GERAR_DAR                         INT            DEFAULT 0 NOT NULL,
    PERC_ICMS_DESTINO_DIFAL           DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_ICMS_ORIGEM_DIFAL            DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    GERAR_DIFAL                       INT            DEFAULT 0 NOT NULL,
    VLR_ICMS_SUBS_GARANTIR            DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    CST_COFINS                        INT            DEFAULT 0 NOT NULL,
    CST_PIS                           INT            DEFAULT 0 NOT NULL,
    PERC_COFINS                       DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_PIS                          DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    ICMS_DESONERADO                   INT            DEFAULT 0 NOT NULL,
    MOTIVO_DESONERADO_ICMS            INT            DEFAULT 0 NOT NULL,
    CD_BENEF                          VARCHAR(10)    DEFAULT '' NOT NULL,
    CD_BENEF_RED                      VARCHAR(10)    DEFAULT '' NOT NULL,
    FLAG_VLR_ICMS_DESONERADO_DESCONTO INT            DEFAULT 0 NOT NULL,
    FLAG_ICMS_ANTECIPADO              INT            DEFAULT 0 NOT NULL,
    CD_TRIB_CST_ORIGINAL              INT            DEFAULT 0 NOT NULL,
    CD_CTR                            INT            DEFAULT 0 NOT NULL,
    CD_TBL_MVA                        INT            DEFAULT 0 NOT NULL,
    OBS_GRUPO_TRIB_NF                 VARCHAR(500)   DEFAULT '' NOT NULL,
    GERAR_DARE_FECOP_ST               INT            DEFAULT 0 NOT NULL,
    TP_SUBS_TRIB_FECOP_ST             INT            DEFAULT 0 NOT NULL,
    PERC_ALIQ_FECOP_ST                DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_DIFERIMENTO                  DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PRIMARY KEY (CD_EMP, CD_PROD, UF)
);

-- UFD_EST_PROD_TRIB_PIS_COFINS: the PIS/COFINS CSTs and rates of a product.
CREATE TABLE IF NOT EXISTS SUBSTITUTOS.EST_PROD_TRIB_PIS_COFINS (
    CD_EMP         INT            NOT NULL,
    CD_PROD        INT            NOT NULL,
    CD_CST_COFINS  INT            DEFAULT 0 NOT NULL,
    CD_CST_PIS     INT            DEFAULT 0 NOT NULL,
    PERC_COFINS    DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PERC_PIS       DECIMAL(15,4)  DEFAULT 0 NOT NULL,
    PRIMARY KEY (CD_EMP, CD_PROD)
);

-- SQL Server built-in that H2 lacks (UtilDao.getCdNfSerie, UtilDao.existeDareDestinoTransf)
CREATE ALIAS IF NOT EXISTS ISNUMERIC FOR "br.zenrotec.stubs.tsql.SubstitutosSqlServer.isNumeric";
