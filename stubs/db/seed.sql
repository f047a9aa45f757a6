-- Replacement-database seed (stand-in data, not part of the product): a first company, branch and
-- user to log in with on the H2 replacement of the SQL Server database.
-- Applied by NF-server's start (mvn jetty:run sets -Dnf.db.seed to this file) right after
-- db/schema.sql, only when the database was empty. Login: user code 1, password 1234.
-- Statements end with ';' at the end of a line; lines starting with '--' are comments.

INSERT INTO GLB_CID (CD_CID, DS_CID, UF) VALUES (1, 'SAO PAULO', 'SP');

INSERT INTO PRC_EMP (CD_EMP, RZ_EMP, NM_FANT, CGC_EMP) VALUES (1, 'EMPRESA TESTE LTDA', 'EMPRESA TESTE', '00000000000191');

INSERT INTO PRC_FILIAL (CD_EMP, CD_FILIAL, NM_FANT, RZ_FILIAL, CGC, END_FILILAL, CD_CID, FLAG_DEPOSITO) VALUES (1, 1, 'MATRIZ', 'EMPRESA TESTE LTDA', '00000000000191', 'RUA TESTE, 1', 1, 0);

INSERT INTO GLB_USU (CD_USU, NM_USU, SENHA, CD_EMP, CD_FILIAL, STATUS) VALUES (1, 'ADMINISTRADOR', '1234', 1, 1, 1);

INSERT INTO GLB_USU_PRC_FILIAL (CD_USU, CD_EMP, CD_FILIAL) VALUES (1, 1, 1);

INSERT INTO EST_NF_SERIE (CD_EMP, CD_NF_SERIE, SERIE) VALUES (1, 1, '1');

INSERT INTO GLB_MOV_OP (CD_MOV_OP, DS_MOV_OP, DS_MOV_OP_USUAL, TP_MOV_OP_TRANSA, TP_MOV, STS_MOV) VALUES (1, 'ENTRADA POR TRANSFERENCIA', 'ENTRADA TRANSFERENCIA', 0, 0, 0);

INSERT INTO GLB_USU_GLB_MOV_OP (CD_USU, CD_MOV_OP) VALUES (1, 1);
