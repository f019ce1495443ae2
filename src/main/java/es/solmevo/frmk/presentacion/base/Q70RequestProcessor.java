package es.solmevo.frmk.presentacion.base;

import es.solmevo.frmk.control.apilamiento.Q70GestorDeApilamiento;
import es.solmevo.frmk.control.excepciones.Q70FrameworkException;
import es.solmevo.frmk.presentacion.sesiondatos.Q70ContextoEJIE;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.RequestProcessor;

/**
 * Dispatch del framework: procesa el apilamiento de cada paso de operación (Q70PasosOPMapping) antes de
 * su acción y, cuando la operación retorna a la que la llamó, después de ella.
 */
public class Q70RequestProcessor extends RequestProcessor
{
	protected ActionForward processActionPerform(HttpServletRequest request, HttpServletResponse response, Action action, ActionForm form, ActionMapping mapping) throws IOException, ServletException
	{
		Q70PasosOPMapping passOP = (Q70PasosOPMapping)mapping;
		Q70GestorDeApilamiento gestor = Q70GestorDeApilamiento.getSingleton();
		HttpSession sesion = request.getSession();
		Q70ContextoEJIE contexto = (Q70ContextoEJIE)sesion.getAttribute("contexto");
		//Contexto nuevo para la primera operación, una suboperación o el destino de un reenvío
		if (null == contexto || "init".equalsIgnoreCase(passOP.getSubOp()) || "end".equalsIgnoreCase(passOP.getOpReenvio()))
		{
			contexto = new Q70ContextoEJIE(mapping.getPath());
			sesion.setAttribute("contexto", contexto);
		}
		try
		{
			gestor.processApilamiento(request, response, passOP, contexto, servlet);
			ActionForward forward = super.processActionPerform(request, response, action, form, mapping);
			//Retorno a la operación que llamó: la petición queda reenviada o redirigida
			if (gestor.isReturnToSuperOp(request, passOP.getSubOp()) && !gestor.processApilamiento(request, response, passOP, null, servlet))
			{
				return null;
			}
			return forward;
		}
		catch (Q70FrameworkException e)
		{
			throw new ServletException(e);
		}
	}
}
