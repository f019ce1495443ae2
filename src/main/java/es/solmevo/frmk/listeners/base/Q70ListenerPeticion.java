package es.solmevo.frmk.listeners.base;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

/**
 * Guarda en la sesión, con cada petición, la URL base de la aplicación (Q70ListenerUtils.URL_BASE).
 */
public class Q70ListenerPeticion implements ServletRequestListener
{
	public void requestInitialized(ServletRequestEvent evento)
	{
		HttpServletRequest request = (HttpServletRequest)evento.getServletRequest();
		request.getSession().setAttribute(Q70ListenerUtils.URL_BASE,
			request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath());
	}

	public void requestDestroyed(ServletRequestEvent evento)
	{
	}
}
