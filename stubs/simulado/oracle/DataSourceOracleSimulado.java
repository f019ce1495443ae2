package simulado.oracle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;

import javax.sql.DataSource;

/**
 * SUSTITUTO (stand-in) de la base de datos Oracle, para los tests y para mvn jetty:run; no forma parte del producto.
 * <br> Un DataSource que pasa el SQL del gestor de apilamiento a H2 (la URL debe llevar MODE=Oracle): carga en H2 el
 * esquema del proyecto (apilamiento.sql), le da la función empty_blob() y, en las filas de un "select COLUMNA from
 * TABLA ... for update", entrega desde ResultSet.getBlob un BLOB con getBinaryOutputStream(), cuyos bytes se
 * escriben en esa fila, dentro de la transacción de la conexión, al cerrar el flujo.
 */
public class DataSourceOracleSimulado implements DataSource
{
	/** BLOB que se escribe a través de un flujo, como el del driver de Oracle */
	public interface BlobOracle extends Blob
	{
		OutputStream getBinaryOutputStream() throws SQLException;
	}

	private static final Pattern SELECT_FOR_UPDATE = Pattern.compile("(?is)select (\\w+) from (\\w+)( .* for update)");

	private String url = null;
	private boolean esquemaCargado = false;

	/**
	 * @param url URL JDBC de H2, en modo Oracle
	 */
	public void setURL(String url)
	{
		this.url = url;
	}

	/** La función empty_blob() de Oracle */
	public static byte[] emptyBlob()
	{
		return new byte[0];
	}

	public Connection getConnection() throws SQLException
	{
		Connection conexion = DriverManager.getConnection(url);
		if (!esquemaCargado)
		{
			Statement sentencia = conexion.createStatement();
			sentencia.execute("CREATE ALIAS IF NOT EXISTS EMPTY_BLOB FOR '" + getClass().getName() + ".emptyBlob'");
			try
			{
				sentencia.execute("RUNSCRIPT FROM 'classpath:/apilamiento.sql'");
			}
			catch (SQLException e)
			{
				//La otra instancia de la aplicación ya creó la tabla
				if (ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1 != e.getErrorCode())
				{
					throw e;
				}
			}
			sentencia.close();
			esquemaCargado = true;
		}
		return (Connection)envolver(Connection.class, (proxy, metodo, args) ->
		{
			Matcher select = SELECT_FOR_UPDATE.matcher("prepareStatement".equals(metodo.getName()) ? (String)args[0] : "");
			if (!select.matches())
			{
				return delegar(conexion, metodo, args);
			}
			//Se selecciona también el identificador de la fila, para escribir en ella el BLOB
			PreparedStatement sentencia = conexion.prepareStatement(select.replaceFirst("select $1, _ROWID_ from $2$3"));
			return envolver(PreparedStatement.class, (proxySentencia, metodoSentencia, argsSentencia) ->
			{
				Object resultado = delegar(sentencia, metodoSentencia, argsSentencia);
				if (!"executeQuery".equals(metodoSentencia.getName()))
				{
					return resultado;
				}
				ResultSet filas = (ResultSet)resultado;
				return envolver(ResultSet.class, (proxyFilas, metodoFilas, argsFilas) ->
					"getBlob".equals(metodoFilas.getName()) ? blob(conexion, filas.getBlob(1), select.group(2), select.group(1), filas.getLong("_ROWID_")) : delegar(filas, metodoFilas, argsFilas));
			});
		});
	}

	public Connection getConnection(String usuario, String clave) throws SQLException
	{
		return getConnection();
	}

	public PrintWriter getLogWriter()
	{
		return null;
	}

	public void setLogWriter(PrintWriter salida)
	{
	}

	public int getLoginTimeout()
	{
		return 0;
	}

	public void setLoginTimeout(int segundos)
	{
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> interfaz) throws SQLException
	{
		throw new SQLException("No envuelve a " + interfaz);
	}

	public boolean isWrapperFor(Class<?> interfaz)
	{
		return false;
	}

	private static BlobOracle blob(Connection conexion, Blob original, String tabla, String columna, long fila)
	{
		return (BlobOracle)envolver(BlobOracle.class, (proxy, metodo, args) ->
		{
			if (!"getBinaryOutputStream".equals(metodo.getName()))
			{
				return delegar(original, metodo, args);
			}
			return new ByteArrayOutputStream()
			{
				public void close() throws IOException
				{
					try (PreparedStatement update = conexion.prepareStatement("update " + tabla + " set " + columna + " = ? where _ROWID_ = ?"))
					{
						update.setBytes(1, toByteArray());
						update.setLong(2, fila);
						update.executeUpdate();
					}
					catch (SQLException e)
					{
						throw new IOException(e);
					}
				}
			};
		});
	}

	private static Object envolver(Class interfaz, InvocationHandler manejador)
	{
		return Proxy.newProxyInstance(DataSourceOracleSimulado.class.getClassLoader(), new Class[] {interfaz}, manejador);
	}

	private static Object delegar(Object objeto, Method metodo, Object[] args) throws Throwable
	{
		try
		{
			return metodo.invoke(objeto, args);
		}
		catch (InvocationTargetException e)
		{
			throw e.getCause();
		}
	}
}
