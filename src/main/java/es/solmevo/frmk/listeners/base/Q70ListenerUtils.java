package es.solmevo.frmk.listeners.base;

import javax.servlet.http.HttpSession;

/**
 * Utilidades de los listeners del framework.
 */
public class Q70ListenerUtils
{
	/** Atributo de sesión con la URL base (esquema, host, puerto y ruta de contexto) de la aplicación */
	public static final String URL_BASE = "es.solmevo.frmk.listeners.base.urlBase";

	/**
	 * Compone la URL absoluta de una ruta de esta aplicación, para que otra aplicación redirija a ella.
	 * @param uri ruta relativa al contexto
	 * @param sesion sesión, en la que Q70ListenerPeticion guarda la URL base
	 * @return la URL absoluta
	 */
	public static String getRemoteURI(String uri, HttpSession sesion)
	{
		return sesion.getAttribute(URL_BASE) + uri;
	}
}
