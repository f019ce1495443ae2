package es.solmevo.frmk.presentacion.base;

import org.apache.struts.action.ActionMapping;

/**
 * ActionMapping de los pasos de una operación, con las propiedades del apilamiento
 * (se fijan con &lt;set-property&gt; en struts-config.xml).
 */
public class Q70PasosOPMapping extends ActionMapping
{
	/** init: inicio de suboperación; end: fin de suboperación; reset: vaciar la pila */
	private String subOp = null;
	/** Ruta de retorno de la suboperación que se llama */
	private String subOpRetPath = null;
	/** init: llamada remota; reenvio: reenvío remoto; end: retorno de la llamada remota */
	private String callOpRemota = null;
	/** init: origen del reenvío; end: destino del reenvío */
	private String opReenvio = null;
	/** Mapa que se aplica al contexto antes de apilarlo */
	private String mapa = null;
	/** init: la llamada remota usa el formato 1.x (parámetro HASH) */
	private String opVersion1 = null;

	public String getSubOp()
	{
		return subOp;
	}

	public void setSubOp(String subOp)
	{
		this.subOp = subOp;
	}

	public String getSubOpRetPath()
	{
		return subOpRetPath;
	}

	public void setSubOpRetPath(String subOpRetPath)
	{
		this.subOpRetPath = subOpRetPath;
	}

	public String getCallOpRemota()
	{
		return callOpRemota;
	}

	public void setCallOpRemota(String callOpRemota)
	{
		this.callOpRemota = callOpRemota;
	}

	public String getOpReenvio()
	{
		return opReenvio;
	}

	public void setOpReenvio(String opReenvio)
	{
		this.opReenvio = opReenvio;
	}

	public String getMapa()
	{
		return mapa;
	}

	public void setMapa(String mapa)
	{
		this.mapa = mapa;
	}

	public String getOpVersion1()
	{
		return opVersion1;
	}

	public void setOpVersion1(String opVersion1)
	{
		this.opVersion1 = opVersion1;
	}
}
