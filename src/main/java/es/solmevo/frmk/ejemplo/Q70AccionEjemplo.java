package es.solmevo.frmk.ejemplo;

import es.solmevo.frmk.control.apilamiento.Q70GestorDeApilamiento;
import es.solmevo.frmk.presentacion.base.Q70PasosOPMapping;
import es.solmevo.frmk.presentacion.sesiondatos.Q70ContextoEJIE;
import es.solmevo.frmk.presentacion.sesiondatos.Q70SesionDatos;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Acción de la aplicación de ejemplo: guarda los parámetros de la petición en el contexto
 * (CATEGORIA.nombre en esa categoría, los demás como atributos propios) y muestra el contexto; en un paso que
 * llama a otra aplicación (callOpRemota init o reenvio) redirige a la URL del parámetro del action con el hash.
 */
public class Q70AccionEjemplo extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Q70ContextoEJIE contexto = (Q70ContextoEJIE)request.getSession().getAttribute("contexto");
		for (Enumeration nombres = request.getParameterNames(); nombres.hasMoreElements();)
		{
			String nombre = (String)nombres.nextElement();
			if (!"HASH".equals(nombre) && !"HASH_GER".equals(nombre))
			{
				int punto = nombre.indexOf('.');
				Map atributos = punto < 0 ? contexto.getAtributos() : Q70SesionDatos.getSingleton().getContexto(contexto, nombre.substring(0, punto)).getAtributos();
				atributos.put(nombre.substring(punto + 1), request.getParameter(nombre));
			}
		}
		Q70PasosOPMapping passOP = (Q70PasosOPMapping)mapping;
		if (null != passOP.getCallOpRemota() && !"end".equalsIgnoreCase(passOP.getCallOpRemota()))
		{
			Q70GestorDeApilamiento gestor = Q70GestorDeApilamiento.getSingleton();
			response.sendRedirect(mapping.getParameter() + "?" + gestor.getNombreParametroUrlRemota(passOP) + gestor.getStoredHash(request, passOP));
			return null;
		}
		return mapping.findForward("contexto");
	}
}
