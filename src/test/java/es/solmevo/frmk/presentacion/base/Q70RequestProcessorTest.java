/*
 * Drives a sequence of requests through a Struts ActionServlet, all sharing one mock session, so
 * the "contexto" attribute and the dialog stack carry from step to step. The test enters a local
 * sub-operation, then checks that ending it restores the caller's context with the sub-operation's
 * results copied back.
 */
package es.solmevo.frmk.presentacion.base;

import static org.junit.Assert.*;

import es.solmevo.frmk.control.apilamiento.Q70GestorDeApilamiento;
import es.solmevo.frmk.presentacion.sesiondatos.Q70ContextoEJIE;
import es.solmevo.frmk.presentacion.sesiondatos.Q70SesionDatos;

import java.util.Stack;

import org.apache.struts.action.ActionServlet;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * El dispatch a través del ActionServlet de Struts, con web.xml y struts-config.xml de la aplicación de ejemplo.
 */
public class Q70RequestProcessorTest
{
	/**
	 * Resources are resolved from the file system under src/main/webapp, so servlet initialisation
	 * reads the application's real configuration.
	 */
	private final MockServletContext contextoServlet = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
	/**
	 * Every request reuses this session, so state left by one step is visible to the next.
	 */
	private final MockHttpSession sesion = new MockHttpSession(contextoServlet);
	private final ActionServlet servlet = new ActionServlet();

	private MockHttpServletResponse paso(String ruta, String... parametros) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest(contextoServlet, "GET", ruta);
		request.setServletPath(ruta);
		request.setSession(sesion);
		// Parameters come as name/value pairs, so an odd count fails at parametros[i + 1].
		for (int i = 0; i < parametros.length; i += 2)
		{
			request.addParameter(parametros[i], parametros[i + 1]);
		}
		MockHttpServletResponse respuesta = new MockHttpServletResponse();
		servlet.service(request, respuesta);
		return respuesta;
	}

	@Test
	public void subOperacionLocalPorElDispatch() throws Exception
	{
		// The servlet must be initialised before the first call to paso.
		servlet.init(new MockServletConfig(contextoServlet, "action"));
		assertEquals("/contexto.jsp", paso("/paso.do", "nombre", "Ana").getForwardedUrl());
		Q70ContextoEJIE llamante = (Q70ContextoEJIE)sesion.getAttribute("contexto");
		paso("/llamarLocal.do");
		paso("/subInicio.do");
		Q70ContextoEJIE sub = (Q70ContextoEJIE)sesion.getAttribute("contexto");
		assertNotSame(llamante, sub);
		assertEquals("Ana", sub.getAtributos().get("nombre"));
		// The "APLICACION." prefix sends usuario to the caller's APLICACION context, as checked
		// below.
		paso("/paso.do", "resultado", "42", "APLICACION.usuario", "u1", "OTRA.interno", "x");
		assertEquals("/volver.do", paso("/subFin.do").getForwardedUrl());
		assertSame(llamante, sesion.getAttribute("contexto"));
		assertEquals("42", llamante.getAtributos().get("resultado"));
		assertEquals("u1", Q70SesionDatos.getSingleton().getContexto(llamante, "APLICACION").getAtributos().get("usuario"));
		// After the return, the caller's context list has one entry and the dialog stack is empty.
		assertEquals(1, Q70SesionDatos.getSingleton().getListaContextos(llamante).size());
		assertEquals(0, ((Stack)sesion.getAttribute(Q70GestorDeApilamiento.PILA_DIALOGO_KEY)).size());
	}
}
