package es.solmevo.frmk.control.apilamiento;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Genera los hash que identifican en la tabla un apilamiento remoto.
 */
public class Q70Hash
{
	private static final SecureRandom ALEATORIO = new SecureRandom();

	/**
	 * @return un hash nuevo: 160 bits aleatorios en hexadecimal
	 */
	public static String generateHash()
	{
		byte[] bytes = new byte[20];
		ALEATORIO.nextBytes(bytes);
		return String.format("%040x", new BigInteger(1, bytes));
	}
}
