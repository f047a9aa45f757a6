/*
 * Derives a text code from today's date read through OleDate: a day count plus day times month is
 * combined with a number built from year, month and day digits, and one character of a
 * 36-character alphabet, reversed on even days, is prepended or appended by month parity.
 */
package br.zenrotec.nfe.entidades;

import br.zenrotec.util.OleDate;

import java.util.Calendar;

public class SenhaDia {

    public static String getSenhaDia() {
        Calendar cal = new OleDate().getCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Zeroing the time makes the division yield whole days since the epoch; in zones ahead of
        // UTC, local midnight is still the previous UTC day.
        int auxula = (int) (cal.getTime().getTime() / (1000 * 60 * 60 * 24)) + 25569;

        int dia = cal.get(Calendar.DAY_OF_MONTH);
        int mes = cal.get(Calendar.MONTH) + 1; // Retorna meses 0..11, fiz o + 1 para receber numeros de 1 a 12
        int ano = cal.get(Calendar.YEAR);

        double senha2 = 0;
        double senha3 = auxula + (dia * mes);
        String array_letras = "0123456789abcdefghijklmnopqrstuvwyxz";
        String letras;

        if (dia % 2 == 0) {
            senha2 = Double.parseDouble((ano - mes) + "" + mes + "" + dia);
            array_letras = new StringBuilder(array_letras).reverse().toString();
        } else {
            senha2 = Double.parseDouble((ano - dia) + "" + mes + "" + ano);
        }

        // The index runs up to 42, past the 35 the alphabet holds, so 31 December gets no letter.
        if (((dia + mes) - 1) < 36) {
            letras = array_letras.substring((dia + mes) - 1, dia + mes);
        } else {
            letras = "";
        }

        if (mes % 2 == 0) {
            return Math.abs((int) (senha3 - senha2)) + "" + letras;
        } else {
            return letras + "" + Math.abs((int) (senha3 + senha2));
        }
    }

    public static void main(String... args) {
        System.out.println(getSenhaDia());
    }
}
