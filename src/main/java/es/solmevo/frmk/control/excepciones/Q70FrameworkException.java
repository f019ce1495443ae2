package es.solmevo.frmk.control.excepciones;

/**
 * Excepción del framework: indica el componente, la clase y el método en que se produce.
 */
public class Q70FrameworkException extends Exception
{
	/**
	 * Constructor
	 * @param componente componente de traza que lanza la excepción
	 * @param clase clase que lanza la excepción
	 * @param metodo método que lanza la excepción
	 * @param mensaje descripción del error
	 * @param causa excepción original, o null
	 */
	public Q70FrameworkException(String componente, String clase, String metodo, String mensaje, Throwable causa)
	{
		super("[" + componente + "] " + clase + "." + metodo + ": " + mensaje, causa);
	}
}
