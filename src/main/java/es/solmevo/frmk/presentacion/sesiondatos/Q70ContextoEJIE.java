package es.solmevo.frmk.presentacion.sesiondatos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contexto de una operación: sus atributos propios y la lista de contextos de sus categorías
 * (cada uno un Q70ContextoEJIE cuyo id es el nombre de la categoría, como "APLICACION").
 */
public class Q70ContextoEJIE implements Serializable
{
	private final String idContexto;
	private final Map atributos = new LinkedHashMap();
	/** Contextos de las categorías; lo gestiona Q70SesionDatos */
	List listaContextos = new ArrayList();

	/**
	 * Constructor
	 * @param idContexto identificador del contexto
	 */
	public Q70ContextoEJIE(String idContexto)
	{
		this.idContexto = idContexto;
	}

	public String getIdContexto()
	{
		return idContexto;
	}

	/**
	 * @return los atributos propios del contexto (nombre, valor), modificables
	 */
	public Map getAtributos()
	{
		return atributos;
	}

	public String toString()
	{
		return idContexto + " " + atributos + " " + listaContextos;
	}
}
