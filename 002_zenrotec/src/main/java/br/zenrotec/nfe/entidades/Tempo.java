/*
 * Holds a time span as hour, minute, second and millisecond ints, set directly or split from a
 * millisecond count, and prints them zero-padded as HH:mm:ss.SSS or HH:mm:ss. No field is
 * range-checked, so out-of-range values are stored as given.
 */
package br.zenrotec.nfe.entidades;

import java.io.Serializable;

public class Tempo implements Serializable {

    private int hora;
    private int minuto;
    private int segundo;
    private int milissegundo;

    public Tempo() {
    }

    public Tempo(int hora, int minuto, int segundo, int milissegundo) {

        this.hora = hora;
        this.minuto = minuto;
        this.segundo = segundo;
        this.milissegundo = milissegundo;
    }

    /**
     * Negative input gives negative fields, because Java's division and remainder keep the sign.
     */
    public Tempo(long millis) {
        this.hora = formatarHora(millis);
        this.minuto = formatarMinuto(millis);
        this.segundo = formatarSegundo(millis);
        this.milissegundo = formatarMilissegundo(millis);
    }

    private int formatarHora(long millis) {
        // Hours do not wrap at 24: 90,000,000 ms gives 25.
        return (int) (millis / 1000 / 60 / 60);
    }

    private int formatarMinuto(long millis) {
        return (int) (millis / 1000 / 60 % 60);
    }

    private int formatarSegundo(long millis) {
        // The second % 60 changes nothing; 3,723,456 ms splits into 1 h, 2 min, 3 s and 456 ms.
        return (int) (millis / 1000 % 60 % 60);
    }

    private int formatarMilissegundo(long millis) {
        return (int) (millis % 1000);
    }

    public int getHora() {
        return hora;
    }

    public void setHora(int hora) {
        this.hora = hora;
    }

    public int getMinuto() {
        return minuto;
    }

    public void setMinuto(int minuto) {
        this.minuto = minuto;
    }

    public int getSegundo() {
        return segundo;
    }

    public void setSegundo(int segundo) {
        this.segundo = segundo;
    }

    public int getMilissegundo() {
        return milissegundo;
    }

    @Override
    public String toString() {
        // A Tempo of 1, 2, 3, 4 prints as 01:02:03.004.
        return String.format("%s:%s:%s.%s", completaComZero(hora), completaComZero(minuto), completaComZero(segundo), completaMilissegundoComZero(milissegundo));
    }

    public String toHms() {
        return String.format("%s:%s:%s", completaComZero(hora), completaComZero(minuto), completaComZero(segundo));
    }

    private String completaComZero(Integer num) {
        // %02d pads but never truncates, so an hour of 125 prints as 125.
        return String.format("%02d", num);
    }

    private String completaMilissegundoComZero(Integer num) {
        return String.format("%03d", num);
    }
}
