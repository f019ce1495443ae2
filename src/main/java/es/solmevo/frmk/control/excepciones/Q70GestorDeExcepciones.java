package es.solmevo.frmk.control.excepciones;

import es.solmevo.frmk.infraestructura.traza.Q70TraceLevel;
import es.solmevo.frmk.infraestructura.traza.Q70Traza;

/**
 * Recoge las excepciones que no se propagan y las deja en la traza.
 */
public class Q70GestorDeExcepciones
{
	private final static String COMPONENTE = "GESTOR_EXCEPCIONES";

	private static Q70GestorDeExcepciones instance = null;

	private Q70GestorDeExcepciones()
	{
	}

	/**
	 * Devuelve el objeto singleton Q70GestorDeExcepciones.
	 * @return Unica instancia de Q70GestorDeExcepciones
	 */
	public static Q70GestorDeExcepciones getSingleton()
	{
		if (null == instance)
		{
			instance = new Q70GestorDeExcepciones();
		}
		return instance;
	}

	/**
	 * Traza la excepción recogida.
	 * @param t excepción recogida
	 */
	public void recogerThrowable(Throwable t)
	{
		Q70Traza tr = Q70Traza.getSingleton();
		if (tr.isTraceActive())
		{
			tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Excepci\u00f3n recogida: " + t);
		}
	}
}
