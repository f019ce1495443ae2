/*
 * Tests the stack manager through processApilamiento, called the way the Struts dispatch calls it.
 * It covers local suboperations, local and remote forwards, reset, maps applied before pushing,
 * remote calls and configuration loading. The remote calls use two sessions that share rows in an
 * in-memory H2 table looked up through JNDI. The manager singleton is shared by every test, while
 * each test builds its own MockHttpSession, whose "contexto" attribute and stack attribute hold
 * the per-session state. The helpers build a step mapping, a request with the base URL already
 * stored in its session, and a fresh session context; a context must be set before calling
 * processApilamiento.
 */
package es.solmevo.frmk.control.apilamiento;

import static org.junit.Assert.*;

import es.solmevo.frmk.control.excepciones.Q70FrameworkException;
import es.solmevo.frmk.listeners.base.Q70ListenerPeticion;
import es.solmevo.frmk.presentacion.base.Q70PasosOPMapping;
import es.solmevo.frmk.presentacion.sesiondatos.Q70ContextoEJIE;
import es.solmevo.frmk.presentacion.sesiondatos.Q70SesionDatos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Stack;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequestEvent;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.ActionServlet;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockServletContext;

import simulado.oracle.DataSourceOracleSimulado;

/**
 * Apilamiento local y remoto y configuración, a través de processApilamiento como lo llama el dispatch.
 * <br> Las dos aplicaciones del apilamiento remoto son dos sesiones; la tabla, el sustituto de Oracle publicado en JNDI.
 */
public class Q70GestorDeApilamientoTest
{
	/**
	 * Static so that it is bound once for the class; filas also opens connections on it directly
	 * to count the rows the manager wrote.
	 */
	private static DataSourceOracleSimulado baseDeDatos;

	/**
	 * A singleton shared across tests, so a setting changed in one test stays until configurar
	 * runs afterCreate again before the next test.
	 */
	private final Q70GestorDeApilamiento gestor = Q70GestorDeApilamiento.getSingleton();
	private final Q70SesionDatos datos = Q70SesionDatos.getSingleton();
	private final MockServletContext contextoServlet = new MockServletContext();
	/**
	 * Overrides getServletContext so processApilamiento can reach a servlet context without the
	 * ActionServlet being initialised.
	 */
	private final ActionServlet servlet = new ActionServlet()
	{
		public ServletContext getServletContext()
		{
			return contextoServlet;
		}
	};

	@BeforeClass
	public static void publicarDataSource() throws Exception
	{
		baseDeDatos = new DataSourceOracleSimulado();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so rows written by the manager are still there when filas reconnects.
		baseDeDatos.setURL("jdbc:h2:mem:apilamiento;MODE=Oracle;DB_CLOSE_DELAY=-1");
		// Activates a naming context that new InitialContext() will return, so the JNDI lookup in
		// Q70ConectorJDBC finds this DataSource; the name must match the dataSource that
		// apilamiento.xml gives (checked in configuracionLeidaYReleida).
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/apilamiento", baseDeDatos);
	}

	@Before
	public void configurar() throws Exception
	{
		// Reloads the configuration before each test, which undoes the setDataSource and setTable
		// changes made by earlier tests.
		gestor.afterCreate("apilamiento.xml");
	}

	/** Paso de operación con sus propiedades (nombre, valor, ...) */
	private static Q70PasosOPMapping paso(String... propiedades) throws Exception
	{
		Q70PasosOPMapping paso = new Q70PasosOPMapping();
		// Properties come in name, value pairs, as set-property would give them; for example
		// paso("subOp", "init") calls setSubOp("init"). An odd count makes propiedades[i + 1]
		// overflow the array.
		for (int i = 0; i < propiedades.length; i += 2)
		{
			BeanUtils.setProperty(paso, propiedades[i], propiedades[i + 1]);
		}
		return paso;
	}

	/** Petición de la sesión con sus parámetros (nombre, valor, ...) */
	private static MockHttpServletRequest peticion(MockHttpSession sesion, String... parametros)
	{
		MockHttpServletRequest request = new MockHttpServletRequest(sesion.getServletContext());
		request.setSession(sesion);
		for (int i = 0; i < parametros.length; i += 2)
		{
			request.addParameter(parametros[i], parametros[i + 1]);
		}
		new Q70ListenerPeticion().requestInitialized(new ServletRequestEvent(sesion.getServletContext(), request));
		return request;
	}

	/** Contexto nuevo de la sesión, como lo da el dispatch */
	private static Q70ContextoEJIE contexto(MockHttpSession sesion, String id, String... atributos)
	{
		Q70ContextoEJIE contexto = new Q70ContextoEJIE(id);
		for (int i = 0; i < atributos.length; i += 2)
		{
			contexto.getAtributos().put(atributos[i], atributos[i + 1]);
		}
		// Stored under "contexto", the same attribute Q70RequestProcessor and Q70AccionEjemplo
		// use.
		sesion.setAttribute("contexto", contexto);
		return contexto;
	}

	private static int profundidad(MockHttpSession sesion)
	{
		Stack pila = (Stack)sesion.getAttribute(Q70GestorDeApilamiento.PILA_DIALOGO_KEY);
		// A session that never pushed has no stack attribute and counts as depth 0.
		return null == pila ? 0 : pila.size();
	}

	private static int filas(String hash) throws Exception
	{
		try (Connection conexion = baseDeDatos.getConnection(); PreparedStatement ps = conexion.prepareStatement("select count(*) from Q70_APILAMIENTO where HASH = ?"))
		{
			ps.setString(1, hash);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Mensajes de la excepción y de sus causas */
	private static String mensajes(Throwable t)
	{
		StringBuilder mensajes = new StringBuilder();
		// Walks the whole cause chain, because the manager may wrap the error that carries the
		// expected text inside another exception.
		for (; null != t; t = t.getCause())
		{
			mensajes.append(t.getMessage()).append('\n');
		}
		return mensajes.toString();
	}

	@Test
	public void configuracionLeidaYReleida() throws Exception
	{
		Q70GestorDeApilamientoServidor servidor = Q70GestorDeApilamientoServidor.getSingleton();
		assertEquals("java:comp/env/jdbc/apilamiento", servidor.getDataSource());
		assertEquals("Q70_APILAMIENTO", servidor.getTable());
		// Overrides the data source in memory, then checks that reConfigure reads the XML again
		// and restores the value from the file.
		gestor.setDataSource("otro");
		gestor.reConfigure();
		assertEquals("java:comp/env/jdbc/apilamiento", servidor.getDataSource());
	}

	@Test
	public void configuracionAusenteORota()
	{
		for (String xml : new String[] {"noExiste.xml", "roto.xml"})
		{
			try
			{
				gestor.afterCreate(xml);
				fail(xml);
			}
			catch (Q70FrameworkException e)
			{
				// The framework message has the form "[componente] clase.metodo: mensaje", so the
				// method name is in it both for a missing resource and for a malformed one.
				assertTrue(e.getMessage().contains("afterCreate"));
			}
		}
	}

	@Test
	public void subOperacionLocal() throws Exception
	{
		MockHttpSession sesion = new MockHttpSession();
		Q70ContextoEJIE llamante = contexto(sesion, "/llamar", "nombre", "Ana");
		// A step with only subOpRetPath pushes the caller, and true means the dispatch goes on to
		// run the action.
		assertTrue(gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOpRetPath", "/volver.do"), llamante, servlet));

		Q70ContextoEJIE sub = contexto(sesion, "/sub");
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOp", "init"), sub, servlet);
		assertEquals("Ana", sub.getAtributos().get("nombre"));
		sub.getAtributos().put("resultado", "42");
		// Two categories are added; on return only APLICACION must reach the caller (size 1),
		// while the suboperation keeps both (size 2).
		datos.getContexto(sub, "APLICACION").getAtributos().put("usuario", "u1");
		datos.getContexto(sub, "OTRA").getAtributos().put("interno", "x");

		MockHttpServletRequest fin = peticion(sesion);
		MockHttpServletResponse respuesta = new MockHttpServletResponse();
		assertTrue(gestor.isReturnToSuperOp(fin, "end"));
		// false means the request was already forwarded to the return path; the caller object
		// itself is back in the session with the result merged in.
		assertFalse(gestor.processApilamiento(fin, respuesta, paso("subOp", "end"), null, servlet));
		assertEquals("/volver.do", respuesta.getForwardedUrl());
		assertSame(llamante, sesion.getAttribute("contexto"));
		assertEquals("42", llamante.getAtributos().get("resultado"));
		assertEquals("u1", datos.getContexto(llamante, "APLICACION").getAtributos().get("usuario"));
		assertEquals(1, datos.getListaContextos(llamante).size());
		assertEquals(2, datos.getListaContextos(sub).size());
		assertEquals(0, profundidad(sesion));
	}

	@Test
	public void subOperacionTerminadaSinLlamadaSigueComoPrincipal() throws Exception
	{
		MockHttpSession sesion = new MockHttpSession();
		contexto(sesion, "/sub", "a", "1");
		MockHttpServletResponse respuesta = new MockHttpServletResponse();
		assertFalse(gestor.isReturnToSuperOp(peticion(sesion), "end"));
		// An end with nothing stacked returns true, does not forward, and the operation carries on
		// as a main one.
		assertTrue(gestor.processApilamiento(peticion(sesion), respuesta, paso("subOp", "end"), null, servlet));
		assertNull(respuesta.getForwardedUrl());
	}

	@Test
	public void reenvioLocal() throws Exception
	{
		MockHttpSession sesion = new MockHttpSession();
		Q70ContextoEJIE origen = contexto(sesion, "/origen", "nombre", "Ana");
		datos.getContexto(origen, "APLICACION").getAtributos().put("usuario", "u1");
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("opReenvio", "init"), origen, servlet);
		// A local forward stores no row in the table, so it has no hash.
		assertNull(gestor.getStoredHash(peticion(sesion), paso("opReenvio", "init")));

		Q70ContextoEJIE destino = contexto(sesion, "/destino");
		// The destination gets the own attributes of the origin but not its categories (size 0),
		// and the stack ends up empty.
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("opReenvio", "end"), destino, servlet);
		assertEquals("Ana", destino.getAtributos().get("nombre"));
		assertEquals(0, datos.getListaContextos(destino).size());
		assertEquals(0, profundidad(sesion));
	}

	@Test
	public void resetVaciaLaPila() throws Exception
	{
		MockHttpSession sesion = new MockHttpSession();
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOpRetPath", "/volver.do"), contexto(sesion, "/a"), servlet);
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOpRetPath", "/volver.do"), contexto(sesion, "/b"), servlet);
		assertEquals(2, profundidad(sesion));
		// reset empties the stack whatever its depth; here it drops from 2 to 0.
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOp", "reset"), contexto(sesion, "/c"), servlet);
		assertEquals(0, profundidad(sesion));
	}

	@Test
	public void mapaAntesDeApilar() throws Exception
	{
		MockHttpSession sesion = new MockHttpSession();
		Q70ContextoEJIE llamante = contexto(sesion, "/llamar", "nombre", "Ana");
		// The test expects map copiarNombre to copy nombre into nombreLlamante on the caller
		// before it is pushed, so the suboperation then inherits it.
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOpRetPath", "/volver.do", "mapa", "copiarNombre"), llamante, servlet);
		assertEquals("Ana", llamante.getAtributos().get("nombreLlamante"));
		Q70ContextoEJIE sub = contexto(sesion, "/sub");
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOp", "init"), sub, servlet);
		assertEquals("Ana", sub.getAtributos().get("nombreLlamante"));

		try
		{
			// An unknown map fails with its name in the message, and the depth stays at 1, so
			// nothing is pushed on that failure.
			gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOpRetPath", "/volver.do", "mapa", "noExiste"), sub, servlet);
			fail();
		}
		catch (Q70ApilamientoException e)
		{
			assertTrue(e.getMessage().contains("noExiste"));
		}
		assertEquals(1, profundidad(sesion));
	}

	@Test
	public void consultasPublicas() throws Exception
	{
		// The URL parameter is HASH_GER by default and HASH when opVersion1 is init; the trailing
		// "=" lets the caller append the hash directly.
		assertEquals("HASH_GER=", gestor.getNombreParametroUrlRemota(paso()));
		assertEquals("HASH=", gestor.getNombreParametroUrlRemota(paso("opVersion1", "init")));
		MockHttpSession sesion = new MockHttpSession();
		assertFalse(gestor.isReturnToSuperOp(peticion(sesion), "end"));
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOpRetPath", "/volver.do"), contexto(sesion, "/a"), servlet);
		// A return needs both a non-empty stack and subOp end, compared without case; a null subOp
		// gives false.
		assertFalse(gestor.isReturnToSuperOp(peticion(sesion), null));
		assertTrue(gestor.isReturnToSuperOp(peticion(sesion), "END"));
		assertNull(gestor.getStoredHash(peticion(sesion), paso()));
	}

	/** Suboperación remota de ida y vuelta, en el formato actual (una fila por atributo) o en el 1.x (una fila) */
	private void subOperacionRemota(boolean version1, String parametro) throws Exception
	{
		MockHttpSession app1 = new MockHttpSession();
		Q70ContextoEJIE llamante = contexto(app1, "/llamar", "nombre", "Ana", "edad", "30");
		// The current format writes one row per attribute (two attributes give 2 rows), while the
		// 1.x format writes a single row.
		Q70PasosOPMapping llamar = version1 ? paso("subOpRetPath", "/volver.do", "callOpRemota", "init", "opVersion1", "init") : paso("subOpRetPath", "/volver.do", "callOpRemota", "init");
		gestor.processApilamiento(peticion(app1), new MockHttpServletResponse(), llamar, llamante, servlet);
		String hash = gestor.getStoredHash(peticion(app1), llamar);
		assertEquals(parametro + "=", gestor.getNombreParametroUrlRemota(llamar));
		assertEquals(version1 ? 1 : 2, filas(hash));

		MockHttpSession app2 = new MockHttpSession();
		Q70ContextoEJIE sub = contexto(app2, "/sub");
		// The second application only receives the hash as a request parameter and rebuilds the
		// caller's attributes from the table.
		gestor.processApilamiento(peticion(app2, parametro, hash), new MockHttpServletResponse(), paso("subOp", "init"), sub, servlet);
		assertEquals("Ana", sub.getAtributos().get("nombre"));
		sub.getAtributos().put("nombre", "Eva");
		sub.getAtributos().put("resultado", "42");
		MockHttpServletResponse respuesta = new MockHttpServletResponse();
		assertTrue(gestor.isReturnToSuperOp(peticion(app2), "end"));
		assertFalse(gestor.processApilamiento(peticion(app2), respuesta, paso("subOp", "end"), null, servlet));
		// Ending the remote suboperation invalidates the session of the second application and
		// redirects to the base URL, then the return path, then the parameter and the hash.
		assertTrue(app2.isInvalid());
		assertEquals("http://localhost:80/volver.do?" + parametro + "=" + hash, respuesta.getRedirectedUrl());

		// Back in the first application, callOpRemota end merges the changed and new values into
		// the caller, deletes its rows and pops the stack.
		gestor.processApilamiento(peticion(app1, parametro, hash), new MockHttpServletResponse(), paso("callOpRemota", "end"), llamante, servlet);
		assertEquals("Eva", llamante.getAtributos().get("nombre"));
		assertEquals("42", llamante.getAtributos().get("resultado"));
		assertEquals(0, filas(hash));
		assertEquals(0, profundidad(app1));
	}

	@Test
	public void subOperacionRemota() throws Exception
	{
		subOperacionRemota(false, "HASH_GER");
	}

	@Test
	public void subOperacionRemotaVersion1() throws Exception
	{
		subOperacionRemota(true, "HASH");
	}

	@Test
	public void reenvioRemoto() throws Exception
	{
		MockHttpSession app1 = new MockHttpSession();
		Q70ContextoEJIE origen = contexto(app1, "/origen", "nombre", "Ana");
		// A remote forward stores one row but pushes nothing onto the stack of the origin.
		Q70PasosOPMapping reenviar = paso("callOpRemota", "reenvio", "opReenvio", "init");
		gestor.processApilamiento(peticion(app1), new MockHttpServletResponse(), reenviar, origen, servlet);
		String hash = gestor.getStoredHash(peticion(app1), reenviar);
		assertEquals(0, profundidad(app1));
		assertEquals(1, filas(hash));

		MockHttpSession app2 = new MockHttpSession();
		Q70ContextoEJIE destino = contexto(app2, "/destino");
		gestor.processApilamiento(peticion(app2, "HASH_GER", hash), new MockHttpServletResponse(), paso("opReenvio", "end"), destino, servlet);
		assertEquals("Ana", destino.getAtributos().get("nombre"));
		assertEquals(0, filas(hash));
		assertEquals(0, profundidad(app2));
	}

	@Test
	public void resetBorraLasFilas() throws Exception
	{
		MockHttpSession sesion = new MockHttpSession();
		Q70PasosOPMapping llamar = paso("subOpRetPath", "/volver.do", "callOpRemota", "init");
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), llamar, contexto(sesion, "/a", "nombre", "Ana"), servlet);
		String hash = gestor.getStoredHash(peticion(sesion), llamar);
		assertEquals(1, filas(hash));
		// reset also deletes the table rows of the remote call it discards.
		gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOp", "reset"), contexto(sesion, "/b"), servlet);
		assertEquals(0, filas(hash));
		assertEquals(0, profundidad(sesion));
	}

	@Test
	public void hashQueNoEstaEnLaTabla() throws Exception
	{
		MockHttpSession sesion = new MockHttpSession();
		try
		{
			// A hash with no rows makes subOp init fail, and the reason is found somewhere in the
			// cause chain.
			gestor.processApilamiento(peticion(sesion, "HASH_GER", "0000"), new MockHttpServletResponse(), paso("subOp", "init"), contexto(sesion, "/sub"), servlet);
			fail();
		}
		catch (Q70ApilamientoException e)
		{
			assertTrue(mensajes(e).contains("No se ha encontrado una estructura de dialogo con dicho hash."));
		}
	}

	@Test
	public void configuracionSinDataSourceOSinTabla() throws Exception
	{
		String[] faltan = {"dataSource", "tabla"};
		for (int i = 0; i < faltan.length; i++)
		{
			// Each pass reloads the configuration and then clears one property. A remote call must
			// then fail with a message naming the missing one, and must leave nothing on the
			// stack.
			gestor.afterCreate("apilamiento.xml");
			if (0 == i)
			{
				gestor.setDataSource(null);
			}
			else
			{
				gestor.setTable(null);
			}
			MockHttpSession sesion = new MockHttpSession();
			try
			{
				gestor.processApilamiento(peticion(sesion), new MockHttpServletResponse(), paso("subOpRetPath", "/volver.do", "callOpRemota", "init"), contexto(sesion, "/a"), servlet);
				fail(faltan[i]);
			}
			catch (Q70ApilamientoException e)
			{
				assertTrue(mensajes(e).contains("Falta la propiedad " + faltan[i]));
			}
			assertEquals(0, profundidad(sesion));
		}
	}
}
