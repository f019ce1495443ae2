package es.solmevo.frmk.control.apilamiento;

/**
 * Guarda la configuración del gestor de apilamiento: dataSource, tabla y XML de configuración.
 */
public class Q70GestorDeApilamientoServidor
{
	private static Q70GestorDeApilamientoServidor instance = null;

	private String dataSource = null;
	private String table = null;
	private String xmlConfiguracion = null;

	private Q70GestorDeApilamientoServidor()
	{
	}

	/**
	 * Devuelve el objeto singleton Q70GestorDeApilamientoServidor.
	 * @return Unica instancia de Q70GestorDeApilamientoServidor
	 */
	public static Q70GestorDeApilamientoServidor getSingleton()
	{
		if (null == instance)
		{
			instance = new Q70GestorDeApilamientoServidor();
		}
		return instance;
	}

	public String getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(String dataSource)
	{
		this.dataSource = dataSource;
	}

	public String getTable()
	{
		return table;
	}

	public void setTable(String table)
	{
		this.table = table;
	}

	public String getXmlConfiguracion()
	{
		return xmlConfiguracion;
	}

	public void setXmlConfiguracion(String xmlConfiguracion)
	{
		this.xmlConfiguracion = xmlConfiguracion;
	}
}
