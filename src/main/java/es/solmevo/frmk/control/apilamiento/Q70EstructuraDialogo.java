package es.solmevo.frmk.control.apilamiento;

import es.solmevo.frmk.presentacion.sesiondatos.Q70ContextoEJIE;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Estructura de dialogo de la pila del gestor de apilamiento: el contexto de la operación
 * que llama, su ruta de retorno y, en el caso remoto, el hash con que se guarda en la tabla.
 */
public class Q70EstructuraDialogo implements Serializable
{
	private String hash = null;
	private String retPath = null;
	private Q70ContextoEJIE contexto = null;
	/** Atributos del contexto: List de dos elementos, nombre y valor */
	private Collection listaAtributos = null;
	private boolean posteriorVersionUno = true;

	public String getHash()
	{
		return hash;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	public String getRetPath()
	{
		return retPath;
	}

	public void setRetPath(String retPath)
	{
		this.retPath = retPath;
	}

	public Q70ContextoEJIE getContexto()
	{
		return contexto;
	}

	/**
	 * Guarda el contexto y toma sus atributos propios como lista de atributos.
	 * @param contexto contexto de la operación
	 */
	public void setContexto(Q70ContextoEJIE contexto)
	{
		this.contexto = contexto;
		listaAtributos = new ArrayList();
		for (Iterator iterator = contexto.getAtributos().entrySet().iterator(); iterator.hasNext();)
		{
			Map.Entry entrada = (Map.Entry)iterator.next();
			List attr = new ArrayList(2);
			attr.add(entrada.getKey());
			attr.add(entrada.getValue());
			listaAtributos.add(attr);
		}
	}

	public Collection getListaAtributos()
	{
		return listaAtributos;
	}

	public void setListaAtributos(Collection listaAtributos)
	{
		this.listaAtributos = listaAtributos;
	}

	public boolean isPosteriorVersionUno()
	{
		return posteriorVersionUno;
	}

	public void setPosteriorVersionUno(boolean posteriorVersionUno)
	{
		this.posteriorVersionUno = posteriorVersionUno;
	}

	public String toString()
	{
		return "Q70EstructuraDialogo[hash=" + hash + ", retPath=" + retPath + ", posteriorVersionUno=" + posteriorVersionUno
			+ ", contexto=" + (null == contexto ? null : contexto.getIdContexto()) + ", listaAtributos=" + listaAtributos + "]";
	}
}
