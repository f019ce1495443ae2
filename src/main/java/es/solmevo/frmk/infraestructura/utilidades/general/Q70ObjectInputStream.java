package es.solmevo.frmk.infraestructura.utilidades.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream que resuelve las clases con el class loader del hilo (el de la aplicación web).
 */
public class Q70ObjectInputStream extends ObjectInputStream
{
	/**
	 * Constructor
	 * @param entrada flujo con los objetos serializados
	 * @throws IOException si no se puede leer la cabecera del flujo
	 */
	public Q70ObjectInputStream(InputStream entrada) throws IOException
	{
		super(entrada);
	}

	protected Class resolveClass(ObjectStreamClass descripcion) throws IOException, ClassNotFoundException
	{
		try
		{
			return Class.forName(descripcion.getName(), false, Thread.currentThread().getContextClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			return super.resolveClass(descripcion);
		}
	}
}
