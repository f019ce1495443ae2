package es.solmevo.frmk.control.apilamiento;

import es.solmevo.frmk.control.excepciones.Q70FrameworkException;

/**
 * Excepción del gestor de apilamiento (componente GESTOR_APILAMIENTO).
 */
public class Q70ApilamientoException extends Q70FrameworkException
{
	/**
	 * Constructor
	 * @param clase clase que lanza la excepción
	 * @param metodo método que lanza la excepción
	 * @param mensaje descripción del error
	 * @param causa excepción original, o null
	 */
	public Q70ApilamientoException(String clase, String metodo, String mensaje, Throwable causa)
	{
		super("GESTOR_APILAMIENTO", clase, metodo, mensaje, causa);
	}
}
