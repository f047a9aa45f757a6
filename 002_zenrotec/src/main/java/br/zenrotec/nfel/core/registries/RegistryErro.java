package br.zenrotec.nfel.core.registries;

import br.zenrotec.nfe.entidades.notasfiscais.Erro;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide store of the errors found while a note is validated or written, keyed by the note's
 * error key (NotaFiscal.getHashErro() or the request's hashCode). Safe for concurrent service calls.
 * The service layer reads a key's errors with getErros and clears them with remove when the call
 * ends.
 */
public final class RegistryErro {

    private static final ConcurrentMap<Integer, List<Erro>> erros = new ConcurrentHashMap<>();

    private RegistryErro() {
    }

    /** Adds an error under the key; earlier errors of the key are kept. */
    public static void setErrorForChave(int chave, Erro erro) {
        erros.compute(chave, (k, lista) -> {
            List<Erro> l = lista != null ? lista : new CopyOnWriteArrayList<>();
            l.add(erro);
            return l;
        });
    }

    public static boolean isErrorForChave(int chave) {
        List<Erro> lista = erros.get(chave);
        return lista != null && !lista.isEmpty();
    }

    /** A copy of the key's errors in the order they were set; empty when there are none. */
    public static List<Erro> getErros(int chave) {
        List<Erro> lista = erros.get(chave);
        return lista != null ? new ArrayList<>(lista) : new ArrayList<>();
    }

    /** Clears the key and returns the errors it held (empty when there were none). */
    public static List<Erro> remove(int chave) {
        List<Erro> lista = erros.remove(chave);
        return lista != null ? new ArrayList<>(lista) : new ArrayList<>();
    }
}
