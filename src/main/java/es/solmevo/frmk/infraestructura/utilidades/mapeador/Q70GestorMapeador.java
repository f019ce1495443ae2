package es.solmevo.frmk.infraestructura.utilidades.mapeador;

import es.solmevo.frmk.control.excepciones.Q70FrameworkException;
import es.solmevo.frmk.presentacion.sesiondatos.Q70ContextoEJIE;
import es.solmevo.frmk.presentacion.sesiondatos.Q70SesionDatos;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Copia atributos entre contextos. Mapas predefinidos: "todas" (de contexto a contexto, con sus
 * categorías) y "todas_lista" (de una lista de [nombre, valor] a un contexto); los demás se leen de
 * mapeos.properties en el class path, como idMapa.atributoOrigen=atributoDestino.
 */
public class Q70GestorMapeador
{
	private final static String COMPONENTE = "GESTOR_MAPEADOR";
	private final static String FICHERO_MAPAS = "mapeos.properties";

	private static Q70GestorMapeador instance = null;

	private Q70GestorMapeador()
	{
	}

	/**
	 * Devuelve el objeto singleton Q70GestorMapeador.
	 * @return Unica instancia de Q70GestorMapeador
	 */
	public static Q70GestorMapeador getSingleton()
	{
		if (null == instance)
		{
			instance = new Q70GestorMapeador();
		}
		return instance;
	}

	/**
	 * Copia en el contexto destino los atributos del origen según el mapa.
	 * @param idMapa identificador del mapa
	 * @param origen contexto (Q70ContextoEJIE) o, con "todas_lista", Collection de [nombre, valor]
	 * @param destino contexto (Q70ContextoEJIE) destino
	 * @throws Q70FrameworkException si el mapa no existe o no se puede leer
	 */
	public void mapObjects(String idMapa, Object origen, Object destino) throws Q70FrameworkException
	{
		Map atributosDestino = ((Q70ContextoEJIE)destino).getAtributos();
		if ("todas_lista".equals(idMapa))
		{
			for (Iterator iterator = ((Collection)origen).iterator(); iterator.hasNext();)
			{
				List attr = (List)iterator.next();
				atributosDestino.put(attr.get(0), attr.get(1));
			}
			return;
		}
		Map atributosOrigen = ((Q70ContextoEJIE)origen).getAtributos();
		if ("todas".equals(idMapa))
		{
			atributosDestino.putAll(atributosOrigen);
			List categorias = Q70SesionDatos.getSingleton().getListaContextos((Q70ContextoEJIE)origen);
			for (int i = 0; null != categorias && i < categorias.size(); i++)
			{
				Q70ContextoEJIE categoria = (Q70ContextoEJIE)categorias.get(i);
				Q70SesionDatos.getSingleton().getContexto((Q70ContextoEJIE)destino, categoria.getIdContexto()).getAtributos().putAll(categoria.getAtributos());
			}
			return;
		}
		Properties mapas = new Properties();
		try
		{
			InputStream entrada = getClass().getClassLoader().getResourceAsStream(FICHERO_MAPAS);
			if (null != entrada)
			{
				mapas.load(entrada);
				entrada.close();
			}
		}
		catch (Exception e)
		{
			throw new Q70FrameworkException(COMPONENTE, this.getClass().toString(), "mapObjects", "Error leyendo " + FICHERO_MAPAS, e);
		}
		String prefijo = idMapa + ".";
		boolean existe = false;
		for (Iterator iterator = mapas.stringPropertyNames().iterator(); iterator.hasNext();)
		{
			String clave = (String)iterator.next();
			if (clave.startsWith(prefijo))
			{
				existe = true;
				String nombreOrigen = clave.substring(prefijo.length());
				if (atributosOrigen.containsKey(nombreOrigen))
				{
					atributosDestino.put(mapas.getProperty(clave), atributosOrigen.get(nombreOrigen));
				}
			}
		}
		if (!existe)
		{
			throw new Q70FrameworkException(COMPONENTE, this.getClass().toString(), "mapObjects", "No existe el mapa " + idMapa, null);
		}
	}
}
