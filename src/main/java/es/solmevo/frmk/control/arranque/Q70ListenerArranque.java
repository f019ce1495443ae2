package es.solmevo.frmk.control.arranque;

import es.solmevo.frmk.control.apilamiento.Q70GestorDeApilamiento;
import es.solmevo.frmk.control.excepciones.Q70FrameworkException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Arranque del framework: configura el gestor de apilamiento con el XML que da el parámetro de contexto
 * "xmlConfiguracionApilamiento" de web.xml, y lo libera al parar la aplicación.
 */
public class Q70ListenerArranque implements ServletContextListener
{
	public void contextInitialized(ServletContextEvent evento)
	{
		try
		{
			Q70GestorDeApilamiento.getSingleton().afterCreate(evento.getServletContext().getInitParameter("xmlConfiguracionApilamiento"));
		}
		catch (Q70FrameworkException e)
		{
			//La aplicación no arranca sin configuración
			throw new IllegalStateException(e);
		}
	}

	public void contextDestroyed(ServletContextEvent evento)
	{
		Q70GestorDeApilamiento.getSingleton().beforeDestroy();
	}
}
