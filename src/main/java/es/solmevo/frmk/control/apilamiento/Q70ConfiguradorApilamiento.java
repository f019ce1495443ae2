package es.solmevo.frmk.control.apilamiento;

import es.solmevo.frmk.control.excepciones.Q70FrameworkException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lee el XML de configuración del gestor de apilamiento, un recurso del class path:
 * <br> &lt;gestorApilamiento&gt;&lt;property name="dataSource" value="..."/&gt;&lt;property name="table" value="..."/&gt;&lt;/gestorApilamiento&gt;
 */
public class Q70ConfiguradorApilamiento
{
	private final String xmlConfiguracion;

	/**
	 * Constructor
	 * @param xmlConfiguracion nombre del recurso XML de configuración
	 */
	public Q70ConfiguradorApilamiento(String xmlConfiguracion)
	{
		this.xmlConfiguracion = xmlConfiguracion;
	}

	/**
	 * Lee de nuevo el XML y pasa cada propiedad al gestor de apilamiento.
	 * @throws Q70FrameworkException si el XML no existe o no se puede analizar
	 */
	public void lanzarConfigurador() throws Q70FrameworkException
	{
		try
		{
			URL recurso = getClass().getClassLoader().getResource(xmlConfiguracion);
			if (null == recurso)
			{
				throw new FileNotFoundException(xmlConfiguracion);
			}
			//Sin caché, para que reConfigure lea los cambios
			URLConnection conexion = recurso.openConnection();
			conexion.setUseCaches(false);
			NodeList propiedades;
			InputStream entrada = conexion.getInputStream();
			try
			{
				propiedades = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(entrada).getElementsByTagName("property");
			}
			finally
			{
				entrada.close();
			}
			for (int i = 0; i < propiedades.getLength(); i++)
			{
				Element propiedad = (Element)propiedades.item(i);
				if ("dataSource".equals(propiedad.getAttribute("name")))
				{
					Q70GestorDeApilamiento.getSingleton().setDataSource(propiedad.getAttribute("value"));
				}
				else if ("table".equals(propiedad.getAttribute("name")))
				{
					Q70GestorDeApilamiento.getSingleton().setTable(propiedad.getAttribute("value"));
				}
			}
		}
		catch (Exception e)
		{
			throw new Q70ApilamientoException(this.getClass().toString(), "lanzarConfigurador", "Error leyendo el XML de configuraci\u00f3n " + xmlConfiguracion, e);
		}
	}
}
