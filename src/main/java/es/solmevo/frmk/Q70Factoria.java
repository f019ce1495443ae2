package es.solmevo.frmk;

import es.solmevo.frmk.infraestructura.traza.Q70Traza;
import es.solmevo.frmk.infraestructura.traza.Q70TrazaInterface;

/**
 * Factoría de los servicios comunes del framework.
 */
public class Q70Factoria
{
	/**
	 * Devuelve la traza del framework.
	 * @return la traza común (Q70Traza)
	 */
	public static Q70TrazaInterface getTraza()
	{
		return Q70Traza.getSingleton();
	}
}
