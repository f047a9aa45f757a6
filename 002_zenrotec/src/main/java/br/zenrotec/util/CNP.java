package br.zenrotec.util;

/**
 * Check-digit validation of Brazilian taxpayer numbers: CPF (11 digits) and CNPJ (14 digits).
 * Punctuation is ignored, e.g. "529.982.247-25" and "52998224725" are the same CPF.
 */
public class CNP {

    private static final int[] PESOS_CPF = { 11, 10, 9, 8, 7, 6, 5, 4, 3, 2 };
    private static final int[] PESOS_CNPJ = { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

    /** True for a CPF or CNPJ whose two check digits match; false for null or any other length. */
    public static boolean isValid(String cpfCnpj) {
        if (cpfCnpj == null) {
            return false;
        }
        String digitos = cpfCnpj.replaceAll("\\D", "");
        int[] pesos;
        if (digitos.length() == 11) {
            pesos = PESOS_CPF;
        } else if (digitos.length() == 14) {
            pesos = PESOS_CNPJ;
        } else {
            return false;
        }
        // A run of one digit (e.g. 000.000.000-00) passes the arithmetic but is not a valid number.
        if (digitos.chars().distinct().count() == 1) {
            return false;
        }
        int n = digitos.length();
        return digito(digitos, n - 2, pesos) == digitos.charAt(n - 2) - '0'
                && digito(digitos, n - 1, pesos) == digitos.charAt(n - 1) - '0';
    }

    /** The check digit of the first `tamanho` digits, weighted by the last `tamanho` weights. */
    private static int digito(String digitos, int tamanho, int[] pesos) {
        int soma = 0;
        int desloc = pesos.length - tamanho;
        for (int i = 0; i < tamanho; i++) {
            soma += (digitos.charAt(i) - '0') * pesos[desloc + i];
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
