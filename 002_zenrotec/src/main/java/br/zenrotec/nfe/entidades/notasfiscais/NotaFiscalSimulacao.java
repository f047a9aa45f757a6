/*
 * Collects a list of simulated note items for each ETipoSubstituicao and merges each list into the
 * real items of the wrapped NotaFiscal. Each matched real item ends up with the simulated tax,
 * tributacao, CFOP and cdNtOp from the simulation with the lowest getVlrIcmsSubs seen so far.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import br.zenrotec.nfe.core.enums.ETipoSubstituicao;
import br.zenrotec.nfe.entidades.notasfiscais.impostos.Imposto;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class NotaFiscalSimulacao {
    private final NotaFiscal notaFiscal;
    private final Map<ETipoSubstituicao, Collection<NotaFiscalItem>> mapSimulacaoSub = new EnumMap<>(ETipoSubstituicao.class);

    public NotaFiscalSimulacao(NotaFiscal notaFiscal) {
        this.notaFiscal = notaFiscal;
    }

    public Map<ETipoSubstituicao, Collection<NotaFiscalItem>> getMapSimulacaoSub() {
        return mapSimulacaoSub;
    }

    public Collection<NotaFiscalItem> get(ETipoSubstituicao substituicao) {
        return mapSimulacaoSub.get(substituicao);
    }

    /**
     * put replaces any earlier list for the same substituicao. Matching uses NotaFiscalItem
     * equality through contains and indexOf, and indexOf takes the first equal element.
     */
    public void addSimulacao(ETipoSubstituicao substituicao, List<NotaFiscalItem> listSimulacaoItens) {
        mapSimulacaoSub.put(substituicao, listSimulacaoItens);

        // seta substituicao na lista de simulacao
        for (final NotaFiscalItem itemSimulacao : listSimulacaoItens) {
            itemSimulacao.setTipoSubstituicao(substituicao);
        }

        for (final NotaFiscalItem nfItem : notaFiscal.getNotaFiscalItens()) {
            if (listSimulacaoItens.contains(nfItem)) {
                final NotaFiscalItem simulacao = listSimulacaoItens.get(listSimulacaoItens.indexOf(nfItem));
                final Imposto simImp = simulacao.getImpostoItem();

                // An item whose getImpostoDare is null takes the first matching simulation
                // unconditionally, even when that simulation's imposto is null.
                if (nfItem.getImpostoDare() == null) {
                    nfItem.setImpostoDare(simImp);
                    nfItem.setTipoSubstituicao(substituicao);
                    nfItem.setTributacao(simulacao.getTributacao());
                    nfItem.setCfop(simulacao.getCfop());
                    nfItem.setCdNtOp(simulacao.getCdNtOp());
                } else if (simImp != null && nfItem.getImpostoDare().getVlrIcmsSubs().compareTo(simImp.getVlrIcmsSubs()) > 0) {
                    nfItem.setImpostoDare(simImp);
                    nfItem.setTipoSubstituicao(substituicao);
                    nfItem.setTributacao(simulacao.getTributacao());
                    nfItem.setCfop(simulacao.getCfop());
                    nfItem.setCdNtOp(simulacao.getCdNtOp());
                }
            }
        }
    }
}
