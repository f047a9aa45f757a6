/*
 * Lists the license states with a numeric code, a description and a message title. fromCode turns
 * a stored code back into a constant. isBloqueado is the single definition of blocked, and
 * obterCodigosBloqueados reuses it.
 */
package br.zenrotec.nfe.entidades.license;

import java.util.ArrayList;
import java.util.List;

public enum EStatusLicenca {
    
    LIBERADO(1, "Liberado", "LICENÇA VALIDADA"),
    LIBERADO_AVISO(2, "Liberado_Aviso", "LICENÇA VALIDADA COM MENSAGEM"),
    BLOQUEIO_PARCIAL(3, "Bloqueio_Parcial", "LICENÇA BLOQUEADA PARCIALMENTE"),
    BLOQUEIO_TOTAL(4, "Bloqueio_Total", "LICENÇA BLOQUEADA"),
    BLOQUEIO_TOTAL_CONTRATO(5, "Bloqueio_Total_Contrato", "LICENÇA BLOQUEADA POR CONTRATO"),
    ERRO(6, "Erro", "LICENÇA BLOQUEADA");

    private final int codigo;
    private final String descricao;
    private final String tituloMsg;

    // Construtor para cada valor da enum
    EStatusLicenca(int codigo, String descricao, String tituloMsg) {
        this.codigo = codigo;
        this.descricao = descricao;
        this.tituloMsg = tituloMsg;
    }

    // Getter para o código
    public int getCodigo() {
        return codigo;
    }

    // Getter para a descrição
    public String getDescricao() {
        return descricao;
    }

    public String getTituloMsg() {
        return tituloMsg;
    }

    // Método estático para buscar o valor da enum pelo código
    public static EStatusLicenca fromCode(int codigo) {
        // Linear scan over values(): the codes are unique, so fromCode(4) gives BLOQUEIO_TOTAL,
        // while 0 or 7 finds no match and throws.
        for (EStatusLicenca status : EStatusLicenca.values()) {
            if (status.codigo == codigo) {
                return status;
            }
        }
        throw new IllegalArgumentException("Código inválido: " + codigo);
    }

    public boolean isBloqueado() {
        // ERRO counts as blocked as well, so codes 3 to 6 are blocked and only 1 and 2 are
        // released.
        return this == BLOQUEIO_PARCIAL || this == BLOQUEIO_TOTAL || this == BLOQUEIO_TOTAL_CONTRATO || this == ERRO;
    }

    /**
     * Builds a new list on each call in declaration order, giving [3, 4, 5, 6] for the current
     * constants.
     */
    public static List<Integer> obterCodigosBloqueados() {
        List<Integer> bloqueados = new ArrayList<>();
        for (EStatusLicenca status : EStatusLicenca.values()) {
            if (status.isBloqueado()) {
                bloqueados.add(status.getCodigo());
            }
        }
        return bloqueados;
    }
    
}
