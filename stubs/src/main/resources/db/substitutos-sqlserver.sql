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

-- SQL Server built-in that H2 lacks (UtilDao.getCdNfSerie, UtilDao.existeDareDestinoTransf)
CREATE ALIAS IF NOT EXISTS ISNUMERIC FOR "br.zenrotec.stubs.tsql.SubstitutosSqlServer.isNumeric";
