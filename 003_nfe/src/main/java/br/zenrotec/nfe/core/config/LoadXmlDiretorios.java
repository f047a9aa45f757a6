package br.zenrotec.nfe.core.config;

import java.io.File;

/**
 * Classe com métodos para auxilio de prever caminhos trabalhados por classes,
 * adaptando o caminho do projeto.
 *
 */
public class LoadXmlDiretorios {

    /**
     * Caminho fixo para todos projetos, ex:
     * C:\Users\your_name\AppData\Local\Temp\itecgyn\xsd-validacao
     */
    public static final String PATH_XSD = System.getProperty("java.io.tmpdir")
            + File.separatorChar + "itecgyn" + File.separatorChar + "xsd-validacao";

    /**
     * Diretorio onde o arquivo do xml está sendo carregado
     */
    private String dirLoad = System.getProperty("user.home");

    /**
     * This is the only constructor, so the user.home initializer is always overwritten. A null
     * dirLoad makes every getDir* getter except getDirLoad throw NullPointerException.
     */
    public LoadXmlDiretorios(String dirLoad) {
        this.dirLoad = dirLoad;
    }

    /**
     * Obter o diretorio LOAD referenciado por esta classe
     *
     * @return Diretorio Load
     */
    public String getDirLoad() {
        // Returned exactly as given, without the trailing separator that the other getters add.
        return dirLoad;
    }

    /**
     * Obter o caminho do diretorio DestErro referenciado por esta classe
     *
     * @return Diretorio Load\SAP-ERRO\
     */
    public String getDirDestErro() {
        // Plain concatenation with no normalisation or directory creation. "C:\in" gives
        // "C:\in\SAP-ERRO\", but "C:\in\" gives "C:\in\\SAP-ERRO\". The result always ends with a
        // separator, so a file name can be appended directly.
        return dirLoad
                .concat(File.separator)
                .concat("SAP-ERRO")
                .concat(File.separator);
    }

    /**
     * Obter o caminho do diretorio DestOk referenciado por esta classe
     *
     * @return Diretorio Load\SAP-OK\
     */
    public String getDirDestOk() {
        // Same concatenation rule as getDirDestErro, with "SAP-OK".
        return dirLoad
                .concat(File.separator)
                .concat("SAP-OK")
                .concat(File.separator);
    }

    /**
     * Obter o caminho do diretorio Log referenciado por esta classe
     *
     * @return Diretorio Load\SAP-LOG\
     */
    public String getDirLog() {
        // Same concatenation rule, with "SAP-LOG".
        return dirLoad
                .concat(File.separator)
                .concat("SAP-LOG")
                .concat(File.separator);
    }

    /**
     * Obter o caminho do diretorio de xml nao processado referenciado por esta
     * classe
     *
     * @return Diretorio Load\SAP-NAO_PROC\
     */
    public String getDirNaoProcessado() {
        // Same concatenation rule, with "SAP-NAO_PROC".
        return dirLoad
                .concat(File.separator)
                .concat("SAP-NAO_PROC")
                .concat(File.separator);
    }

    /**
     * Obter o caminho do diretorio de xml Notas ja Existem
     *
     * @return Diretorio Load\SAP-NOTAS_EXISTEM\
     */
    public String getDirNotaExitem() {
        // Same concatenation rule, with "SAP-NOTAS_EXISTEM".
        return dirLoad
                .concat(File.separator)
                .concat("SAP-NOTAS_EXISTEM")
                .concat(File.separator);
    }

    /**
     * Obter o caminho do diretorio de xml Formato Não aceito
     *
     * @return Diretorio Load\SAP-FORMATO_IGNORADO\
     */
    public String getDirFormatoIgnorado() {
        // Same concatenation rule, with "SAP-FORMATO_IGNORADO".
        return dirLoad
                .concat(File.separator)
                .concat("SAP-FORMATO_IGNORADO")
                .concat(File.separator);
    }

}
