package es.solmevo.frmk.conectores.conectorJDBC;

import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Conector JDBC: conexiones de los DataSource publicados en JNDI.
 */
public class Q70ConectorJDBC
{
	private static Q70ConectorJDBC instance = null;

	private Q70ConectorJDBC()
	{
	}

	/**
	 * Devuelve el objeto singleton Q70ConectorJDBC.
	 * @return Unica instancia de Q70ConectorJDBC
	 */
	public static Q70ConectorJDBC getSingleton()
	{
		if (null == instance)
		{
			instance = new Q70ConectorJDBC();
		}
		return instance;
	}

	/**
	 * Devuelve una conexión del DataSource publicado en JNDI bajo ese nombre.
	 * @param dataSource nombre JNDI del DataSource
	 * @return una conexión nueva
	 * @throws NamingException si el nombre no está publicado
	 * @throws SQLException si no se puede conectar
	 */
	public Connection getConnection(String dataSource) throws NamingException, SQLException
	{
		return ((DataSource)new InitialContext().lookup(dataSource)).getConnection();
	}
}
