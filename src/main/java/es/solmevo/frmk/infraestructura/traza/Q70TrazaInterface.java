package es.solmevo.frmk.infraestructura.traza;

/**
 * Traza del framework.
 */
public interface Q70TrazaInterface
{
	/**
	 * @return si la traza está activa
	 */
	boolean isTraceActive();

	/**
	 * Escribe un mensaje en la traza.
	 * @param componente componente que traza
	 * @param nivel nivel del mensaje
	 * @param mensaje texto del mensaje
	 */
	void trace(String componente, Q70TraceLevel nivel, String mensaje);
}
