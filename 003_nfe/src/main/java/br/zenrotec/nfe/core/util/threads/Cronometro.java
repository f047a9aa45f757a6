/*
 * Runs a stopwatch thread that, while the running flag is set, polls about every millisecond and
 * notifies each registered CronometroListener with a Tempo for the time since tempoInicio. The
 * thread must be started once; iniciar then begins timing and adds a listener. pausa and parar
 * clear the flag, and interrupting the thread ends the loop.
 */
package br.zenrotec.nfe.core.util.threads;

import br.zenrotec.nfe.core.events.CronometroEvent;
import br.zenrotec.nfe.core.listeners.CronometroListener;
import br.zenrotec.nfe.entidades.Tempo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cronometro extends Thread
{

    /**
     * Volatile because caller threads write it while the polling loop reads it.
     */
    private volatile boolean cronometrando;
    /**
     * Copy-on-write, so listeners can be added or removed from other threads while the loop
     * iterates over them.
     */
    private List<CronometroListener> listeners = new CopyOnWriteArrayList<CronometroListener>();
    private long tempoInicio;
    private long tempoDecorrido;
    Tempo tempo;

    public Cronometro()
    {
        this.cronometrando = false;
        this.tempoInicio = 0;
        this.tempoDecorrido = 0;
    }

    public void adicionarListener(CronometroListener listener)
    {
        this.listeners.add(listener);
    }

    public void removerListener(CronometroListener listener)
    {
        this.listeners.remove(listener);
    }

    @Override
    public void run()
    {
        try
        {
            while (true)
            {
                if (cronometrando)
                {
                    tempo = new Tempo(System.currentTimeMillis() - this.tempoInicio);
                    try
                    {
                        dispararEventos(tempo);

                    }
                    catch (Exception e)
                    {
                        // A listener failure is printed and the loop keeps running.
                        System.out.println("Exception: " + e.getMessage() + "\n" + e.toString());
                    }
                }
                Thread.sleep(1);
            }
        }
        catch (InterruptedException e)
        {
            return;
        }
    }

    private void dispararEventos(Tempo tempo)
    {
        for (CronometroListener listener : listeners)
        {
            listener.cronometrado(new CronometroEvent(tempo));
        }
    }

    public void iniciar(CronometroListener listener)
    {
        this.cronometrando = true;
        this.tempoInicio = System.currentTimeMillis();
        adicionarListener(listener);
    }

    public void reiniciar()
    {
        this.cronometrando = true;

    }

    public void pausa()
    {
        this.cronometrando = false;
    }

    public void parar(CronometroListener listener)
    {
        this.cronometrando = false;
        this.tempoDecorrido += System.currentTimeMillis() - this.tempoInicio;
        removerListener(listener);
    }

    public void zerar()
    {
        this.tempoInicio = System.currentTimeMillis();
        this.tempoDecorrido = 0;
    }

    public double getSegundosDecorridos()
    {
        // Reads the last snapshot once. Before the first tick it is null and the result is 0.
        Tempo atual = tempo;
        if (atual == null)
        {
            return 0;
        }
        // Example: 1 h, 2 min, 3 s and 500 ms give 3600 + 120 + 3 + 0.5 = 3723.5 seconds.
        return atual.getHora() * 3600 + atual.getMinuto() * 60 + atual.getSegundo() + atual.getMilissegundo() / 1000.0;
    }
}
