package br.zenrotec.nfe.entidades;

/**
 * Stages of the file import and the server send. ERROR is the file-side failure; server failures
 * use SERVIDOR_ERRO or SERVIDOR_NOT_FOUND.
 */
public enum EProcessoEtapa {
        
    /**
     * Inicio da execução do leitor de arquivo.
     */
    ARQUIVO_INICIO,
    
    /**
     * Arquivos do servidor carregados para importação.
     */
    ARQUIVO_CARREGAR,
    
    /**
     * Validação do arquivo.
     */
    ARQUIVO_VALIDAR    ,
    
    /**
     * Sucesso na importação do arquivo.
     */
    ARQUIVO_SUCESSO,
            
    /**
     * Gravação do log.
     */
    ARQUIVO_LOG,
    
    /**
     * Erro no processo.
     */
    ERROR,
    
    /**
     * Inicio da execução do servidor.
     */
    SERVIDOR_INICIO,
    
    /**
     * Envio de mensagem ao servidor.
     */
    SERVIDOR_ENVIO,
    
    /**
     * Sucesso no envio ao servidor.
     */
    SERVIDOR_SUCESSO,
    
    /**
     * Erro no envio ao servidor.
     */
    SERVIDOR_ERRO,
    
    /**
     * Servidor não encontrado.
     */
    SERVIDOR_NOT_FOUND
}
