package es.solmevo.frmk.presentacion.sesiondatos;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acceso a las categorías de un contexto.
 */
public class Q70SesionDatos
{
	private static Q70SesionDatos instance = null;

	private Q70SesionDatos()
	{
	}

	/**
	 * Devuelve el objeto singleton Q70SesionDatos.
	 * @return Unica instancia de Q70SesionDatos
	 */
	public static Q70SesionDatos getSingleton()
	{
		if (null == instance)
		{
			instance = new Q70SesionDatos();
		}
		return instance;
	}

	/**
	 * Devuelve el contexto de una categoría, que se añade vacío si falta.
	 * @param contexto contexto de la operación
	 * @param categoria nombre de la categoría
	 * @return el contexto de la categoría
	 */
	public Q70ContextoEJIE getContexto(Q70ContextoEJIE contexto, String categoria)
	{
		if (null == contexto.listaContextos)
		{
			contexto.listaContextos = new ArrayList();
		}
		for (Iterator iterator = contexto.listaContextos.iterator(); iterator.hasNext();)
		{
			Q70ContextoEJIE ctxCategoria = (Q70ContextoEJIE)iterator.next();
			if (categoria.equals(ctxCategoria.getIdContexto()))
			{
				return ctxCategoria;
			}
		}
		Q70ContextoEJIE ctxCategoria = new Q70ContextoEJIE(categoria);
		contexto.listaContextos.add(ctxCategoria);
		return ctxCategoria;
	}

	/**
	 * @param contexto contexto de la operación
	 * @return la lista de contextos de las categorías (null si no tiene)
	 */
	public List getListaContextos(Q70ContextoEJIE contexto)
	{
		return contexto.listaContextos;
	}

	/**
	 * Pone la lista en lugar de la lista de categorías del contexto, sin modificar la anterior.
	 * @param contexto contexto de la operación
	 * @param lista nueva lista de contextos de las categorías (null: ninguna)
	 * @return el mismo contexto
	 */
	public Q70ContextoEJIE addListaContextos(Q70ContextoEJIE contexto, List lista)
	{
		contexto.listaContextos = lista;
		return contexto;
	}
}
