package sba.common.util;

import java.math.BigDecimal;

/** Métodos para manejo de números. */
public final class NumberUtil {
	/** Indica si un número decimal no excede la cantidad máxima de dígitos enteros y decimales.  Puede recibir un número
	 * negativo.  Los ceros finales de la parte decimal no se cuentan. */
	public static boolean checkSize(BigDecimal number, int maxIntegerDigits, int maxFractionDigits) {
		if (maxIntegerDigits < 1 || maxFractionDigits < 0)
			throw new IllegalArgumentException();

		// obtiene del BigDecimal la cantidad de dígitos y la porción decimal
		String unscaledStr = number.unscaledValue().toString();
		int len = unscaledStr.length();
		int fractionDigits = number.scale();
		// Integer digits are unscaled length minus scale, minus one for a sign: -12.340 has
		// unscaled "-12340" and scale 3, so 6 - 3 - 1 = 2.
		int integerDigits = len - fractionDigits - (number.signum() < 0 ? 1 : 0);

		// descuenta todos los ceros agregados al final, hasta la longitud de la parte decimal que tiene BigDecimal
		if (fractionDigits > 0) {
			int i = len - 1;
			// Trailing zeros of the unscaled value drop from the fraction count, so -12.340 counts
			// 2 fraction digits.
			while (fractionDigits > 0 && i >= 0 && unscaledStr.charAt(i) == '0') {
				fractionDigits--;
				i--;
			}
		}
		// comprueba que ambas partes no se excedan
		return integerDigits <= maxIntegerDigits && fractionDigits <= maxFractionDigits;
	}

	/** No debe crearse este tipo de objetos */
	private NumberUtil() {}
}
