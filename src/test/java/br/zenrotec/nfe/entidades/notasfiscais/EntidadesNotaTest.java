/*
 * Pins down entity behaviour the note-writing code depends on, each case checked on plain objects
 * with no database. The cases are: setFaturas replacing rather than appending, clone copying the
 * emitter instead of sharing it, and the three fields Pessoa validity requires. The last two are
 * TributacaoMessage equality, under which two messages with the same text are one even when only
 * one carries a state, and NaturezaOperacao equality by CFOP alone.
 */
package br.zenrotec.nfe.entidades.notasfiscais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Rules of the note entities that the note-writing code relies on. */
class EntidadesNotaTest {

    @Test
    void setFaturasReplacesSoTheLastCallWins() {
        // NotaFiscalDao.doGravaFatura records whatever the latest setFaturas left on the note.
        NotaFiscal nf = new NotaFiscal();
        DebitoCredito convenio = new DebitoCredito();
        DebitoCredito duplicata = new DebitoCredito();
        // The second call must discard the first list, not add to it: one invoice, the later one.
        nf.setFaturas(Arrays.asList(convenio));
        nf.setFaturas(Arrays.asList(duplicata));
        assertEquals(1, nf.getFaturas().size());
        assertSame(duplicata, nf.getFaturas().iterator().next());
    }

    @Test
    void cloneOfANoteWithoutIcmsCopiesItsParts() {
        // VerificarTribucaoAnterior clones notes that never got an Icms.
        NotaFiscal nf = new NotaFiscal();
        Pessoa emitente = new Pessoa(7);
        nf.setEmitente(emitente);
        NotaFiscal copia = nf.clone();
        assertNotSame(nf, copia);
        assertNull(copia.getIcms());
        // A different emitter object with the same code proves the clone copies the Pessoa instead
        // of sharing the reference.
        assertNotSame(emitente, copia.getEmitente());
        assertEquals(7, copia.getEmitente().getCodigo());
    }

    @Test
    void pessoaNeedsNameDocumentAndCity() {
        Pessoa p = new Pessoa(1);
        p.setRazaoSocial("Farmacia");
        p.setCnpj("11222333000181");
        p.setCodigoCidade(2304400);
        assertTrue(p.isPessoaValida());
        // A CNPJ of only spaces counts as missing, just like a null name or a city code of zero.
        p.setCnpj("  ");
        assertFalse(p.isPessoaValida());
        p.setCnpj("11222333000181");
        p.setCodigoCidade(0);
        assertFalse(p.isPessoaValida());
        p.setCodigoCidade(2304400);
        p.setRazaoSocial(null);
        assertFalse(p.isPessoaValida());
    }

    @Test
    void sameTributacaoMessageIsKeptOnce() {
        // TratamentoNotaFiscal.setMesagemTributacao collects the items' messages in a HashSet.
        Set<TributacaoMessage> tms = new HashSet<>();
        tms.add(new TributacaoMessage("ICMS retido"));
        TributacaoMessage interestadual = new TributacaoMessage();
        interestadual.setMessage("ICMS retido");
        interestadual.setUf("SP");
        // Three adds but size 2: the message with state SP is equal to the one with the same text
        // and no state, so the state takes no part in equals and hashCode.
        tms.add(interestadual);
        tms.add(new TributacaoMessage("Isento"));
        assertEquals(2, tms.size());
    }

    @Test
    void naturezaOperacaoIsFoundByItsCfop() {
        // NotaFiscalDao looks up new NaturezaOperacao(item.getCfopSaida()) in the registered list.
        NaturezaOperacao registrada = new NaturezaOperacao();
        registrada.setCdNtOp(12);
        registrada.setCfop(5102);
        List<NaturezaOperacao> registradas = Arrays.asList(registrada);
        Collection<NaturezaOperacao> c = registradas;
        // The registered entry has code 12 and the probe has none, yet contains succeeds, so
        // equality rests on the CFOP alone; indexOf then recovers the registered entry and its
        // code.
        assertTrue(c.contains(new NaturezaOperacao(5102)));
        assertEquals(12, registradas.get(registradas.indexOf(new NaturezaOperacao(5102))).getCdNtOp());
        assertFalse(c.contains(new NaturezaOperacao(6102)));
    }
}
