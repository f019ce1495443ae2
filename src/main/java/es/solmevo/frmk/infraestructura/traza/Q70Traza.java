package es.solmevo.frmk.infraestructura.traza;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traza del framework, escrita mediante java.util.logging (logger "es.solmevo.frmk").
 */
public class Q70Traza implements Q70TrazaInterface
{
	private static Q70Traza instance = null;

	private final Logger logger = Logger.getLogger("es.solmevo.frmk");

	private Q70Traza()
	{
	}

	/**
	 * Devuelve el objeto singleton Q70Traza.
	 * @return Unica instancia de Q70Traza
	 */
	public static Q70Traza getSingleton()
	{
		if (null == instance)
		{
			instance = new Q70Traza();
		}
		return instance;
	}

	/**
	 * @return si la traza está activa (el logger no está en OFF)
	 */
	public boolean isTraceActive()
	{
		return logger.isLoggable(Level.SEVERE);
	}

	/**
	 * Escribe el mensaje con el nivel de java.util.logging que corresponde al nivel de traza.
	 * @param componente componente que traza
	 * @param nivel nivel del mensaje
	 * @param mensaje texto del mensaje
	 */
	public void trace(String componente, Q70TraceLevel nivel, String mensaje)
	{
		logger.log(nivel.nivel, "[" + componente + "] " + mensaje);
	}
}
