package es.solmevo.frmk.control.apilamiento;

import es.solmevo.frmk.Q70Factoria;
import es.solmevo.frmk.conectores.conectorJDBC.Q70ConectorJDBC;
import es.solmevo.frmk.control.arranque.Q70Arrancable;
import es.solmevo.frmk.control.excepciones.Q70FrameworkException;
import es.solmevo.frmk.control.excepciones.Q70GestorDeExcepciones;
import es.solmevo.frmk.infraestructura.traza.Q70TraceLevel;
import es.solmevo.frmk.infraestructura.traza.Q70Traza;
import es.solmevo.frmk.infraestructura.traza.Q70TrazaInterface;
import es.solmevo.frmk.infraestructura.utilidades.general.Q70ObjectInputStream;
import es.solmevo.frmk.infraestructura.utilidades.mapeador.Q70GestorMapeador;
import es.solmevo.frmk.listeners.base.Q70ListenerUtils;
import es.solmevo.frmk.presentacion.base.Q70PasosOPMapping;
import es.solmevo.frmk.presentacion.sesiondatos.Q70ContextoEJIE;
import es.solmevo.frmk.presentacion.sesiondatos.Q70SesionDatos;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.upload.MultipartRequestWrapper;

/**
 * Procesador principal del apilamiento. La configuración (dataSource, tabla y XML)
 * se delega en Q70GestorDeApilamientoServidor.
 */
public class Q70GestorDeApilamiento implements Q70Arrancable
{
	//Constantes de la clase
	private static final String SUBOPERACION_REMOTA = "subOperacionRemota";
	private static final String SUBOPERACION_LOCAL = "subOperacionLocal";
	private static final String REENVIO_REMOTO = "reenvioRemoto";
	private static final String REENVIO_LOCAL = "reenvioLocal";
	private static final String PREFIJO_REENVIO = "reenvio";
	private static final String PREFIJO_SUBOP = "subOperacion";
	private static final String HASH_CADUCADO = "hashCaducado";
	
    //Trace component
    private final static String COMPONENTE = "GESTOR_APILAMIENTO";
    private static Q70Traza tr = Q70Traza.getSingleton();

	/**
	 * Única instancia de Q70GestorDeApilamiento
	 */
	private static Q70GestorDeApilamiento instance = null;
	
	/**
	 * Nombre de la propiedad de sesión que contiene la pila de estructuras de dialogo utilizada en el apilamiento
	 * <br> <b>Lifetime:</b> Session
	 */
	public static final String PILA_DIALOGO_KEY = "es.solmevo.frmk.control.apilamiento.pila";
	
	/**
	 * Constructor privado, para que se pida el singleton
	 */
	private Q70GestorDeApilamiento()
	{
	}
	
	/**
	 * Devuelve el objeto singleton GestorDeApilamiento.
	 * @return Unica instancia de Q70GestorDeApilamiento
	 */
	public static Q70GestorDeApilamiento getSingleton()
	{
		if (null == instance)
		{
			instance = new Q70GestorDeApilamiento();
		}
		return instance;
	}
	
	/**
	 * Metodo que devuelve el valor de la propiedad "dataSource" definida en el XML
	 * <br> NOTA: Acceso propagado al Servidor.
	 * @return dataSource en el fichero XML de configuración del gestor de apilamiento
	 */
	private String getDataSource() 
	{
		return Q70GestorDeApilamientoServidor.getSingleton().getDataSource();
	}
	
	/**
	 * Metodo setter de la propiedad "dataSource" definida en el XML
	 * <br> NOTA: Propagado al Servidor.
	 * @param dataSource en el fichero XML de configuración del gestor de apilamiento
	 */
	protected void setDataSource(String dataSource) 
	{
		Q70GestorDeApilamientoServidor.getSingleton().setDataSource(dataSource);
	}
	
	/**
	 * Metodo que devuelve el valor de la propiedad "table" definida en el XML
	 * <br> NOTA: Acceso propagado al Servidor.
	 * @return table en el fichero XML de configuración del gestor de apilamiento
	 */
	private String getTable() 
	{
		return Q70GestorDeApilamientoServidor.getSingleton().getTable();
	}
	
	/**
	 * Metodo setter de la propiedad "table" definida en el XML
	 * <br> NOTA: Propagado al Servidor.
	 * @param table en el fichero XML de configuración del gestor de apilamiento
	 */
	protected void setTable(String table) 
	{
		Q70GestorDeApilamientoServidor.getSingleton().setTable(table);
	}
    
	/**
	 * Método que configura las propiedades del GestorDeApilamiento.
	 * @param xmlConfiguracion Configuración del XML.
	 * @throws Q70FrameworkException en caso de error al configurar el objeto
	 */
	public void afterCreate(String xmlConfiguracion) throws Q70FrameworkException
	{
		try
		{
			//Paso la configuración al servidor
			Q70GestorDeApilamientoServidor.getSingleton().setXmlConfiguracion(xmlConfiguracion);

			//Lanzo el analizador del XML de configuración
        	Q70ConfiguradorApilamiento configurador = new Q70ConfiguradorApilamiento(xmlConfiguracion);
        	configurador.lanzarConfigurador();
		}
		catch (Q70FrameworkException e)
		{
			Q70TrazaInterface trazaFramework = Q70Factoria.getTraza();
			if(trazaFramework.isTraceActive())
			{
				trazaFramework.trace(COMPONENTE, Q70TraceLevel.ERROR, "Se ha producido un error en el m\u00e9todo afterCreate de la clase Q70GestorDeApilamiento");
			}
			throw new Q70FrameworkException(COMPONENTE, this.getClass().toString(), "afterCreate", "Se ha producido un error en el m\u00e9todo afterCreate.", e);
		}
	}
	
	/**
	 * No realiza ninguna operación.
	 */
	public void beforeDestroy()
	{
	}

	/**
	 * Reconfigura los componentes asociados
	 * @throws Q70FrameworkException en caso de error en la reconfiguración del GestorDeApilamiento
	 */
	public void reConfigure() throws Q70FrameworkException
	{
		try 
		{
			//Inicializo la property dataSource para realizar la reconfiguración
			Q70GestorDeApilamientoServidor.getSingleton().setDataSource(null);
			afterCreate(Q70GestorDeApilamientoServidor.getSingleton().getXmlConfiguracion());
		}
		catch (Q70FrameworkException e)
		{
			Q70TrazaInterface trazaFramework = Q70Factoria.getTraza();
			if(trazaFramework.isTraceActive())
			{
				trazaFramework.trace(COMPONENTE, Q70TraceLevel.ERROR, "Se ha producido un error en el m\u00e9todo reConfigure de la clase Q70GestorDeApilamiento");
			}
			throw new Q70FrameworkException(COMPONENTE, this.getClass().toString(), "reConfigure", "Se ha producido un error en el m\u00e9todo reConfigure.", e);
		}
    }
	
	/**
	 * Elimina de la pila de apilamientos el último elemento incluido y lo devuelve
	 * @param sesion Sesión de la aplicación
	 * @return último dialogo en el apilamiento y que se elimina
	 */
	protected Q70EstructuraDialogo popDialog(HttpSession sesion)
	{
		Stack pila = (Stack)sesion.getAttribute(PILA_DIALOGO_KEY);
		if (null!=pila && 0!=pila.size())
		return (Q70EstructuraDialogo)pila.pop();
		else
			return null;
	}
	
	/**
	 * Consulta en la pila el ultimo elemento incluido
	 * @param sesion Sesión de la aplicación
	 * @return El último dialogo del apilamiento
	 */
	protected Q70EstructuraDialogo peekDialog(HttpSession sesion)
	{
		Stack pila = (Stack)sesion.getAttribute(PILA_DIALOGO_KEY);
		if (null!=pila && 0!=pila.size())
		{
			return (Q70EstructuraDialogo)pila.peek();
		}
		return null;
	}
	
	/**
	 * Introduce un dialogo en la pila del gestor de apilamiento.
	 * @param sesion Sesión de la aplicación
	 * @param dialog Dialogo
	 * @return El dialogo insertado
     */
	protected Q70EstructuraDialogo pushDialog(HttpSession sesion, Q70EstructuraDialogo dialog)
	{
		if (null!=dialog)
		{
			Stack pila = (Stack)sesion.getAttribute(PILA_DIALOGO_KEY);
			if (null==pila)
			{
				pila = new Stack();
			}
			pila.push(dialog);
			sesion.setAttribute(PILA_DIALOGO_KEY,pila);
			if (tr.isTraceActive())
			{
				tr.trace(COMPONENTE, Q70TraceLevel.DEBUG, "Apilando dialogo de operación. "+dialog.toString() );
			}
		}
		return dialog;
	}

	/**
	 * Reinicia el gestor de apilamiento
	 * @param sesion Sesión de la aplicación
	 */
	protected void reset(HttpSession sesion)
	{
		Stack pila = (Stack)sesion.getAttribute(PILA_DIALOGO_KEY);
		if (null!=pila)
		{
			pila.clear();
			sesion.setAttribute(PILA_DIALOGO_KEY,null);
			
			if (tr.isTraceActive())
			{
				tr.trace(COMPONENTE, Q70TraceLevel.INFO, "La pila del gestor de apilamiento ha sido reiniciada." );
			}
		}
	}
	
	/**
	 * Determina si se trata de un retorno de suboperación en un apilamiento
     * @param request Requerimiento generado por el cliente al servidor
     * @param subOp Si se realiza una llamada a una suboperación o al retorno de una suboperación
     * @return si hay que realizar el retorno de una suboperación
     * @throws Q70FrameworkException cuando se produce algún error
     */
	public boolean isReturnToSuperOp(HttpServletRequest request, String subOp) throws Q70FrameworkException
	{
		boolean res = false;
        try 
        {
            if (null != subOp && subOp.equalsIgnoreCase("end"))
            {
                if (null != peekDialog(request.getSession()))
                {
                    res = true;
                }
            }
        }
        catch (Exception e)
        {
            throw new Q70ApilamientoException(this.getClass().toString(), "isReturnToSuperOp", "Error al comprobar si era un retorno de una suboperaci\u00f3n.", e);
        }
        return res;    
    }

	/**
	 * Metodo que procesa las suboperaciones.
     * Maneja tanto suboperaciones con apilamiento como las que no la tienen,
     * si la operacion no puede hacer retorno se limita a realizar un forward a la operacion.
     * Si la operacion retorna, vuelca la categoría APLICACION del contexto de la suboperación
     * en el contexto de la operación invocante.
     * @param request Requerimiento generado por el cliente al servidor
     * @param response Respuesta del servidor de la operación
     * @param passOP Información relevante sobre la operación en ejecución
     * @param servlet Instancia del ActionServlet
     * @return si hay que continuar el proceso 
	 * @throws Q70FrameworkException cuando se produce algún error no se redirige a la operación
	 */
	protected boolean processSubOpEnd(HttpServletRequest request, HttpServletResponse response, Q70PasosOPMapping passOP, ActionServlet servlet) throws Q70FrameworkException
	{
		Q70EstructuraDialogo dialog = null;
		
		try 
		{
			if (null!=passOP.getSubOp() && passOP.getSubOp().equalsIgnoreCase("end"))
			{
				//Obtengo el Request original de un MultipartRequestWrapper si es que me lo encuentro
				if (request instanceof MultipartRequestWrapper)
				{
					request = ((MultipartRequestWrapper)request).getRequest();
				}

				//Mapeo el contexto de subOperación con el de la operación invocante
				try
				{
					//Recuperando contextos de la pila del apilamiento
					HttpSession session = request.getSession();
					Q70ContextoEJIE ctxSubOp = (Q70ContextoEJIE)session.getAttribute("contexto");
					dialog = popDialog(session);
					if (null!=dialog)
					{
						Q70ContextoEJIE ctx = dialog.getContexto();
						if (null==dialog.getHash())
						{
							//Dejo sólo la categoría APLICACION en el contexto de subOperación
							List listaAplicacion = new ArrayList(1);
							listaAplicacion.add(Q70SesionDatos.getSingleton().getContexto(ctxSubOp, "APLICACION"));
							List listaGlo = Q70SesionDatos.getSingleton().getListaContextos(ctxSubOp);
							Q70ContextoEJIE tmpGlo = Q70SesionDatos.getSingleton().addListaContextos(ctxSubOp, listaAplicacion);
							
							//Vuelco el contexto de la subOperación en el de la superOperación
							Q70GestorMapeador.getSingleton().mapObjects("todas", tmpGlo, ctx);
														
							//Restauro las categorías del contexto de la subOperación
							Q70ContextoEJIE tmpSesion = Q70SesionDatos.getSingleton().addListaContextos(tmpGlo, listaGlo);

							//Actualizo el contexto de sesión con el de la superOperación
							session.setAttribute("contexto", ctx);

							if (tr.isTraceActive())
							{
								tr.trace(COMPONENTE, Q70TraceLevel.DEBUG, "Contexto de superOperacion "+ctx.getIdContexto() + " antes de retorno de la subOperación "+tmpSesion.getIdContexto() );
							}
						}
						else
						{
							dialog.setContexto(ctxSubOp);
						}
					}
				}
				catch (Exception e)
				{
					if (tr.isTraceActive())
					{
						tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Excepción mapeando el contexto de la suboperación al contexto de la operación.");
					}
					throw new Q70ApilamientoException(this.getClass().toString(), "processSubOpEnd", "Excepción mapeando el contexto de la suboperación al contexto de la operación.", e);
				}

				//Operación no invocada como suboperación
				if (null==dialog)
				{
					if (tr.isTraceActive())
					{
						tr.trace(COMPONENTE, Q70TraceLevel.INFO, "Operación no invocada como suboperación");
					}
					return true;
				}
				
				//Sin ruta de retorno
				String retPath = dialog.getRetPath();
				if (null==retPath)
				{
					return true;
				}
				
				//Suboperación remota
				if (null!=dialog.getHash())
				{
					if (tr.isTraceActive())
					{
						tr.trace(COMPONENTE, Q70TraceLevel.INFO, "Operación invocada como suboperación remota [Retorno: "+ retPath+"]" );
					}
					//Actualizar la estructura de dialogo en BD
					updateEstructuraDialogoEnBD(dialog);
					//Invalida la sesión de la operación llamada
					request.getSession().invalidate();
					//Compongo el parámetro que almacena el HASH para el cruce
					String tmpPath = retPath;
					if (retPath.indexOf("?")==-1)
					{
						tmpPath += "?";
					}
					else
					{
						tmpPath += "&";
					}
					response.sendRedirect(tmpPath +this.getNombreParametroUrlRemota(dialog)+dialog.getHash());
					return false;
				}
					
				//Suboperación local
				else
				{
					if (tr.isTraceActive())
					{
						tr.trace(COMPONENTE, Q70TraceLevel.INFO, "Operación invocada como suboperación [Retorno: "+ retPath+"]" );
					}
					RequestDispatcher rd = servlet.getServletContext().getRequestDispatcher(retPath);
					if (rd == null)
					{
						response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, servlet.getInternal().getMessage("requestDispatcher", retPath));
						return false;
					}
					rd.forward(request, response);
					return false;
				}
			}
			else
			{
			    return true;
			}
		}	
		catch (IOException e)
		{
			throw new Q70ApilamientoException(this.getClass().toString(), "processSubOpEnd", "Excepción de IO",e);
		}
		catch (ServletException e)
		{
			throw new Q70ApilamientoException(this.getClass().toString(), "processSubOpEnd", "Excepción de Servlet",e);
		}
		catch (Exception e)
		{
			throw new Q70ApilamientoException(this.getClass().toString(), "processSubOpEnd", "Excepción al procesar el retorno de la subOperación a la superOperación (op. invocante)",e);
		}
	}
	
	/**
	 * Insertar estructura de diálogo (suboperación/es reenvio/s) inicial en la pila del gestor de apilamiento
     * @param sesion Sesión de la aplicación
     * @param passOP Información relevante sobre la operación en ejecución
     * @param contexto contexto inicial de la operación cuando se va a ejecutar una suboperación
     * @throws Q70FrameworkException si algo fue mal lanza una excepción y no se almacena en la pila la estructura de dialogo
	 */
	protected void processSuperOpInit(HttpSession sesion, Q70PasosOPMapping passOP, Q70ContextoEJIE contexto) throws Q70FrameworkException
	{
		String tipoOp = this.dameTipoOperacion(passOP, null);
		
		//Procesa el mapeo que se ha asociado al contexto
        if (null!=passOP.getMapa() && !passOP.getMapa().trim().equals(""))
        {
            String idMapa = passOP.getMapa();
			if (tr.isTraceActive())
			{
				tr.trace(COMPONENTE, Q70TraceLevel.DEBUG, "Procesando mapeo para el contexto. Mapeo: "+idMapa);
			}
			try
            {
                //Cruzo el contexto con si mismo bajo la asociación del mapa pedido
            	Q70GestorMapeador.getSingleton().mapObjects(idMapa, contexto, contexto);
            	sesion.setAttribute("contexto", contexto);
            }
            catch (Exception e)
			{
				if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "ERROR Procesando mapeo para el contexto. Mapeo: " + idMapa );
				}
				throw new Q70ApilamientoException(this.getClass().toString(), "processSuperOpInit", "ERROR Procesando mapeo para el contexto. Mapeo: " + idMapa, e );
            }
        }

		String traza = null;//Se reutiliza esta variable para definir todas las trazas

		Q70EstructuraDialogo dialog = new Q70EstructuraDialogo();
		try
		{
			//Suboperaciones
			if(tipoOp.startsWith(PREFIJO_SUBOP))
			{
				//Obtengo la ruta de retorno de la Suboperacion
				String moduloSubOP = passOP.getSubOpRetPath();
				//En el caso remoto se compone la URI remota
			    if(tipoOp.equals(SUBOPERACION_REMOTA))
			    {
			    	moduloSubOP = Q70ListenerUtils.getRemoteURI(moduloSubOP, sesion);
			    }
			    dialog.setRetPath(moduloSubOP);
			}
			//Almaceno el contexto en la estructura de dialogo
			dialog.setContexto(contexto);
			//La suboperaci\u00f3n se invoca como operaci\u00f3n remota
			if (null!=passOP.getCallOpRemota() && (passOP.getCallOpRemota().trim().equalsIgnoreCase("init")||passOP.getCallOpRemota().trim().equalsIgnoreCase(PREFIJO_REENVIO)) )
			{
				if (tr.isTraceActive())
				{
					if (REENVIO_REMOTO.equals(tipoOp))
					{
						traza = "Realizando un reenv\u00edo remoto con paso de par\u00e1metros.";
					}
					else
					{
					    traza = "Llamando a suboperaci\u00f3n remota.";
					}
					tr.trace(COMPONENTE, Q70TraceLevel.INFO, traza);
				}
				//Generamos el HASH
				dialog.setHash(Q70Hash.generateHash());
				dialog.setPosteriorVersionUno( isPosteriorVersionUno(passOP) );
				insertEstructuraDialogoEnBD(dialog);
			}
	        //La suboperación se invoca como operación local
			else
			{
			    if(tr.isTraceActive() && REENVIO_LOCAL.equals(tipoOp))
				{
					tr.trace(COMPONENTE, Q70TraceLevel.INFO, "Realizando un reenv\u00edo local con paso de par\u00e1metros.");
				}
			}
			//insertamos el dialogo en la pila
			pushDialog(sesion,dialog);
		}	
		catch (Exception e)
		{
			if (tr.isTraceActive())
			{
			    if (REENVIO_REMOTO.equals(tipoOp))
			    {
			    	traza = "Excepción en el tratamiento de la estructura de dialogo al realizar el reenv\u00edo remoto.";
			    }
			    else if (REENVIO_LOCAL.equals(tipoOp))
			    {
			    	traza = "Excepción apilando la estructura de dialogo para un reenv\u00edo local.";
			    }
			    else
			    {
			    	traza = "Excepción apilando la estructura de dialogo para una suboperación.";			    	
			    }
				tr.trace(COMPONENTE, Q70TraceLevel.ERROR, traza);
			}
			throw new Q70ApilamientoException(this.getClass().toString(), "processSuperOpInit", traza, e);
		}
	}
	
	/**
	 * Vacia la pila de apilamiento desde donde se accede, liberando las estructuras de dialogo que no se han borrado todavía
	* @param sesion Sesión de la aplicación
     * @throws Q70FrameworkException si algo va mal y no se recorre la pila
     */
	public void processSuperOpReset(HttpSession sesion) throws Q70FrameworkException
	{
		Q70EstructuraDialogo dialogo = null;

		Stack pila = (Stack)sesion.getAttribute(PILA_DIALOGO_KEY);
		if (null!=pila)
		{
			int nivelApilamiento = pila.size();        
			String hashAux = null;//Hash de una suboperación localizado en la pila y a la espera de ser borrado
			for (int i=0;i<nivelApilamiento;i++)
			{                
				dialogo = popDialog(sesion);
				if (null!=dialogo)
				{
					hashAux = dialogo.getHash();
					if (null!=hashAux && !"".equals(hashAux))
					{
						if (tr.isTraceActive())
						{
							tr.trace(COMPONENTE, Q70TraceLevel.INFO, "Eliminando estructura de diálogo de BD.");
						}
						//Se elimina de la Base de Datos el contenido que se haya salvaguardado asociado al hash del apilamiento
						this.deleteEstructuraDialogoEnBD(hashAux);
					}
				}
			}
			//Borro el apilamiento
			reset(sesion);
		}
	}

	/**
	 * Descarga en el contexto de la suboperación los atributos necesarios
     * @param request Requerimiento generado por el cliente al servidor de la operación
     * @param destino Contexto de la suboperación
     * @param passOP Información relevante sobre la operación en ejecución
     * @throws Q70FrameworkException si algo va mal y no se descarga contexto en la suboperación
     */
	protected void processSubOpInit(HttpServletRequest request, Q70ContextoEJIE destino, Q70PasosOPMapping passOP) throws Q70FrameworkException
	{
		String tipoOp = null;
		String accion = null;
	    Q70EstructuraDialogo dialog = null;
		
		//Inicializo el TipoOperacion para componer mensajes de traza acordes al caso tratado
		tipoOp = dameTipoOperacion(passOP, getHashNoCaducado(request));
        
		//Mensaje de traza
		if(REENVIO_LOCAL.equals(tipoOp))
	    {
			accion = "Reenv\u00edo local con paso de par\u00e1metros.";
	    }
	    else if(REENVIO_REMOTO.equals(tipoOp))
	    {
	    	accion = "Reenv\u00edo remoto con paso de par\u00e1metros.";
	    }
	    else
	    {
	    	accion = "Suboperación con apilamiento.";
	    }	    	

        try 
        {
            if (null!=this.getHashNoCaducado(request))
            {
            	if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.INFO, accion);
				}

            	dialog = selectEstructuraDialogoEnBD(this.getHashDeLaRequest(request), isPosteriorVersionUno(request));
            	
				//Se marca el hash como ya tratado para no volver a recuperar la estructura de dialogo
				//si se vuelve a entrar en processSubOpInit con la misma request
				request.setAttribute(HASH_CADUCADO, this.getHashDeLaRequest(request));

				//Si se trata de una suboperación remota se apila la estructura de diálogo recuperada de BD
				if (SUBOPERACION_REMOTA.equals(tipoOp))
				{
					pushDialog(request.getSession(), dialog);
				}
			}

            //Se obtiene el contexto para el reenvio
			if(REENVIO_LOCAL.equals(tipoOp))
			{
				//Mensaje de traza
				if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.INFO, accion);
				}
				dialog = popDialog(request.getSession());
			}
			else if(REENVIO_REMOTO.equals(tipoOp))
			{
				//Se elimina el HASH correspondiente del registro salvaguardado en la base de datos
				this.deleteEstructuraDialogoEnBD(this.getHashDeLaRequest(request));
			}
			else
			{
				dialog = peekDialog(request.getSession());
			}
			
			
			if (null != dialog && dialog.getHash() != null)
			{
				Collection attrList = dialog.getListaAtributos();
				Q70GestorMapeador.getSingleton().mapObjects("todas_lista", attrList, destino);
			}
			else if(null != dialog)
			{
				Q70ContextoEJIE ctxOrigen = dialog.getContexto();				
				//Guardo las categorías del contexto de origen y lo mapeo sin ellas
				List listaGlo = Q70SesionDatos.getSingleton().getListaContextos(ctxOrigen);
				Q70ContextoEJIE tmpGlo = Q70SesionDatos.getSingleton().addListaContextos(ctxOrigen, null);
				Q70GestorMapeador.getSingleton().mapObjects("todas", tmpGlo, destino);
				//Restauro las categorías del contexto de origen
				Q70SesionDatos.getSingleton().addListaContextos(tmpGlo, listaGlo);
			}
			else
			{
				if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.INFO, "SubOperacion invocada como operación principal.");
				}
			}
        }
		catch (Exception e)
		{
		    if (tipoOp.startsWith(PREFIJO_REENVIO))
		    {
		    	accion = "l reenv\u00edo";
		    }
		    else
		    {
		    	accion = " la suboperación";
		    }			    
			if (tr.isTraceActive())
			{
				tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Excepción mapeando el contexto de la operación al contexto de"+accion);
			}
			throw new Q70ApilamientoException(this.getClass().toString(), "processSubOpInit", "Excepción mapeando el contexto de la operación al contexto de"+accion, e);
		}
	}
	
	/**
     * Se cargan los atributos de la operación de la lista del dialogo del apilamiento, guardados desde el punto de llamada
     * a la suboperación.
     * No descarga ningún atributo o categoría específica, sino que renueva todos los atributos del contexto
     * @param request Requerimiento generado por el cliente al servidor de la operación
     * @param passOP Información relevante sobre la operación en ejecución
     * @throws Q70FrameworkException si algo es incorrecto en el procesado de la suboperación y no se determina el fin de una suboperación
     */
	protected void processSuperOpEnd(HttpServletRequest request, Q70PasosOPMapping passOP) throws Q70FrameworkException
	{
		Q70EstructuraDialogo dialog = null;
	    String storedHash = getStoredHash(request, passOP);
	    
	    //Se obtiene el hash que se validará con el de la request
	    if (null!=storedHash)
	    {
	        String requestHash = getHashDeLaRequest(request);
	        if (null!=requestHash && requestHash.equals(storedHash))
	        {	            
	            try
	            {
	                if (tr.isTraceActive())
	                {
	                    tr.trace(COMPONENTE, Q70TraceLevel.INFO, "Procesando el retorno de una suboperación con apilamiento remoto.");
	                }
	                dialog = popDialog(request.getSession());
	                //Se recupera la estructura de dialogo (contexto más atributos) de Base de Datos
	                Q70EstructuraDialogo estructuraDialogoTmp = selectEstructuraDialogoEnBD(dialog.getHash(), dialog.isPosteriorVersionUno());
	                
	                //Recuperando todos los contextos de aplicacion de la base de datos
	                if (null==estructuraDialogoTmp.getListaAtributos())
	                {
	                    throw new Exception("El contexto que se ha recuperado de la Base de Datos es nulo.");
	                }
	                
	        		Collection atributosAProcesar = estructuraDialogoTmp.getListaAtributos();
	        		
	                Q70ContextoEJIE contexto = (Q70ContextoEJIE)request.getSession().getAttribute("contexto");
	                Q70GestorMapeador.getSingleton().mapObjects("todas_lista", atributosAProcesar, contexto);
	                request.getSession().setAttribute("contexto", contexto);
	                
	                //Se elimina de la Base de Datos el contenido que se haya salvaguardado asociado al hash del apilamiento
	    			this.deleteEstructuraDialogoEnBD(requestHash);

	    			if (tr.isTraceActive())
	                {
	                    tr.trace(COMPONENTE, Q70TraceLevel.INFO, "Fin del apilamiento.");
	                }
	    		}
	    		catch (Exception e)
	    		{
	    			if (tr.isTraceActive())
	    			{
	    				tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Excepción procesando el retorno de una suboperación remota.");
	    			}

	    			throw new Q70ApilamientoException(this.getClass().toString(), "processSuperOpEnd", "Excepción procesando el retorno de una suboperación remota.", e);
	    		}
	        }
	    }
	}
	
	/**
	 * Descarga el hash de la estructura de diálogo de carga del gestor de apilamiento
     * @param request Requerimiento generado por el cliente al servidor
     * @param passOP Información relevante sobre la operación en ejecución
     * @return el hash de la estructura de diálogo
	 */
	public String getStoredHash(HttpServletRequest request, Q70PasosOPMapping passOP)
	{
		String retorno = null;
		//Obtenemos el dialogo almacenado en la pila
		Q70EstructuraDialogo lastDialog = null;
		if (null!=passOP && Q70GestorDeApilamiento.PREFIJO_REENVIO.equals(passOP.getCallOpRemota()) && "init".equals(passOP.getOpReenvio()))
		{
			//Inicio de reenvío remoto: se desapila el dialogo
			lastDialog = popDialog(request.getSession());
		}
		else
		{
			lastDialog = peekDialog(request.getSession());
		}
		if (null!=lastDialog)
		{
			retorno = lastDialog.getHash();
		}
		return retorno;
	}
    
    /**
	 * Inserta en la base de datos la información contenida en la estructura de dialogo recibida como argumento.
     * @param estructuraDialogo objeto procesado al llamar a procesar_{dialogo|reenvio}
	 * @throws Q70FrameworkException si algo va mal y no se inserta la estructura de dialogo en la Base de Datos
	 */	
	protected void insertEstructuraDialogoEnBD(Q70EstructuraDialogo estructuraDialogo) throws Q70FrameworkException
	{
        Connection conn = null;
        try
        {
    		if (null==this.getDataSource())
    		{
				if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Falta la propiedad dataSource en el fichero XML de configuración del gestor de apilamiento.");
				}
    			throw new Q70ApilamientoException(this.getClass().toString(), "insertEstructuraDialogoEnBD", "Falta la propiedad dataSource en el fichero XML de configuración del gestor de apilamiento.", null);    			
    		}
    		
    		if (null==this.getTable())
    		{
				if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Falta la propiedad tabla en el fichero XML de configuración del gestor de apilamiento.");
				}
    			throw new Q70ApilamientoException(this.getClass().toString(), "insertEstructuraDialogoEnBD", "Falta la propiedad tabla en el fichero XML de configuración del gestor de apilamiento.", null);
    		}
    		
            conn = Q70ConectorJDBC.getSingleton().getConnection(this.getDataSource());
            conn.setAutoCommit(false);
            
            if (estructuraDialogo.isPosteriorVersionUno())
            {
            	//Una fila por atributo
            	this.insertMultiFila(conn, estructuraDialogo);
            }
            else
            {
            	//Todo el contexto en una única fila
            	this.insertFilaUnica(conn, estructuraDialogo);
            }
            conn.setAutoCommit(true);
            conn.close();
        }
        catch(Exception e)
        {
            doCerrarCorrectamenteBD(null,null,conn);
            if (tr.isTraceActive())
            {
                tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Error insertando la estructura de dialogo en la Base de Datos para un apilamiento remoto.");
            }
            throw new Q70ApilamientoException(this.getClass().toString(), "insertEstructuraDialogoEnBD", "Error insertando la estructura de dialogo en la Base de Datos para un apilamiento remoto.", e);
        }
	}
	
	/**
	 * Inserta cada atributo del contexto contenido en el objeto Q70EstructuraDialogo como filas independientes en la Base de Datos.
	 * De esta manera, cada atributo del contexto se serializa de forma independiente del resto de atributos.
	 * @param conn Conexión a la BBDD 
     * @param estructuraDialogo objeto procesado al llamar a procesar_{dialogo|reenvio}
	 * @throws SQLException si algo va mal y no inserta en la Base de Datos cada atributo del contexto como fila independiente
	 * @throws NoSuchMethodException si no se encuentra un método
	 * @throws IllegalAccessException si no se es accesible
	 * @throws InvocationTargetException si el método invocado lanza una excepción
	 * @throws IOException si hay algún error de escritura en el serializable del objeto 
	 * @throws Q70ApilamientoException  si algo va mal y no inserta en la Base de Datos cada atributo del contexto como fila independiente
	 */
	private void insertMultiFila(Connection conn, Q70EstructuraDialogo estructuraDialogo) throws SQLException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, IOException, Q70ApilamientoException
    {
        //Obtenemos los datos del lob
        PreparedStatement ps = null;
        ResultSet rs = null;
        ObjectOutputStream oos = null;

        for (Iterator iterator = estructuraDialogo.getListaAtributos().iterator(); iterator.hasNext();)
		{
        	//Atributos del contexto (nombre y valor en un List)
			List attr = (List)iterator.next();

            ps = conn.prepareStatement("insert into "+getTable()+" (HASH, NBR_ATRIBUTO, RETPATH, TIMESTAMP, CTXOOPAP) values (?,?,?,?,empty_blob())");
            
            ps.setString(1,estructuraDialogo.getHash());
            ps.setString(2, (String)attr.get(0));
            ps.setString(3, null==estructuraDialogo.getRetPath()?"Reenvio":estructuraDialogo.getRetPath());
            ps.setDate(4,new java.sql.Date(System.currentTimeMillis()));
            ps.executeUpdate();
            ps.close();
            
            ps = conn.prepareStatement("select CTXOOPAP from "+getTable()+" where HASH=? and NBR_ATRIBUTO=? for update");
            ps.setString(1,estructuraDialogo.getHash());
            ps.setString(2, (String)attr.get(0));
            
            rs = ps.executeQuery();
            if (rs.next())
            {
	            //open the workspace for this blob
	            java.sql.Blob mBlob = rs.getBlob("CTXOOPAP");        
	            //get the stream to write to the database (se obtiene por reflexión del driver)
	            OutputStream lobstr = (OutputStream)mBlob.getClass().getMethod("getBinaryOutputStream").invoke(mBlob);
	            //serialize
	            oos = new ObjectOutputStream(lobstr);
	    		try
	            {
	    			oos.writeObject(attr.get(1));
	    			oos.flush();
	    			oos.close();
	    			conn.commit();
	            }
	            catch(IOException e)
	            {
	                doCerrarCorrectamenteBD(rs,ps,conn);
	                
	                if (tr.isTraceActive())
	                {
	                    tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Error serializando el campo de contexto '"+attr.get(0)+"' que se iba a almacenar en Base de Datos.");
	                }
	                throw new Q70ApilamientoException(this.getClass().toString(), "insertEstructuraDialogoEnBD", "Error serializando el contexto para ser almacenado en Base de Datos.", e);
	            }
            }
            rs.close();
            ps.close();
    	}
        if (tr.isTraceActive())
        {
            tr.trace(COMPONENTE, Q70TraceLevel.INFO, "Se han insertado '"+estructuraDialogo.getListaAtributos()+"' atributos del contexto en total en la estructura de dialogo para el apilamiento remoto y correctamente en la Base de Datos.");
        }
		
    }

	/**
	 * Inserta todo el contexto de la estructura de dialogo serializado en una única fila
	 * de la Base de Datos, con el esquema que se mantenía en la versión 1.x.
	 * @param conn Conexión a la BBDD   
	 * @param estructuraDialogo objeto procesado al llamar a procesar_{dialogo|reenvio}
	 * @throws Q70ApilamientoException si algo va mal y no se inserta el contexto en la Base de Datos
	 * @throws SQLException si algo va mal y no se inserta el contexto en la Base de Datos
	 * @throws NoSuchMethodException si no se encuentra un método
	 * @throws IllegalAccessException si no se es accesible
	 * @throws InvocationTargetException si el método invocado lanza una excepción
	 * @throws IOException si hay algún error de escritura en el serializable del objeto
	 */
	private void insertFilaUnica(Connection conn, Q70EstructuraDialogo estructuraDialogo) throws Q70ApilamientoException, SQLException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, IOException
    {
        //Obtenemos los datos del lob
        PreparedStatement ps = null;
        ResultSet rs = null;
        ObjectOutputStream oos = null;

        ps = conn.prepareStatement("insert into "+getTable()+" (HASH, NBR_ATRIBUTO, RETPATH, CTXOOPAP) values (?,?,?,empty_blob())");
        ps.setString(1,estructuraDialogo.getHash());
        ps.setString(2, "CONTEXTO ALMACENADO POR VERSION POSTERIOR A 1.x");
        ps.setString(3, estructuraDialogo.getRetPath());
        ps.executeUpdate();
        ps.close();
            
        ps = conn.prepareStatement("select CTXOOPAP from "+getTable()+" where HASH=? for update");
        ps.setString(1,estructuraDialogo.getHash());
            
        rs = ps.executeQuery();
        if (rs.next())
        {
	        //open the workspace for this blob
	        java.sql.Blob mBlob = rs.getBlob("CTXOOPAP");        
	        //get the stream to write to the database (se obtiene por reflexión del driver)
	        OutputStream lobstr = (OutputStream)mBlob.getClass().getMethod("getBinaryOutputStream").invoke(mBlob);
	        //serialize
	        oos = new ObjectOutputStream(lobstr);
	        
	        //Se serializa el contexto sólo con la categoría APLICACION, conservando temporalmente
	        //el resto de categorías para restaurarlas tras la escritura
	        List listaAplicacion = new ArrayList(1);
	        listaAplicacion.add(Q70SesionDatos.getSingleton().getContexto(estructuraDialogo.getContexto(), "APLICACION"));
	        List listaTotal = Q70SesionDatos.getSingleton().getListaContextos(estructuraDialogo.getContexto());
	        estructuraDialogo.setContexto(Q70SesionDatos.getSingleton().addListaContextos(estructuraDialogo.getContexto(), listaAplicacion));
	        try
	        {
				oos.writeObject(estructuraDialogo.getContexto());
				oos.flush();
				oos.close();
				conn.commit();
	        }
	        catch(IOException e)
	        {
	            doCerrarCorrectamenteBD(rs,ps,conn);
	            
	            if (tr.isTraceActive())
	            {
	                tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Error serializando el contexto para ser almacenado en Base de Datos.");
	            }
	            throw new Q70ApilamientoException(this.getClass().toString(), "insertEstructuraDialogoEnBD", "Error serializando el contexto para ser almacenado en Base de Datos.", e);
	        }
			finally
			{
		        //Restauro las categorías originales del contexto
		        estructuraDialogo.setContexto(Q70SesionDatos.getSingleton().addListaContextos(estructuraDialogo.getContexto(), listaTotal));
			}
        }
        rs.close();
        ps.close();
        
        if (tr.isTraceActive())
        {
            tr.trace(COMPONENTE, Q70TraceLevel.INFO, "APILAMIENTO REMOTO PROCEDENTE GEREMUA VERSION 1.x: La estructura de dialogo para el apilamiento remoto se ha almacenado correctamente en la Base de Datos.");
        }
    }
	
	/**
	 * Extrae el contenido de la Base de Datos almacenado en el proceso de invocación inicial a la superOperacion con apilamiento
     * @param hash codigo para acceder a la estructura de dialogo en BBDD
     * @param posteriorVersionUno si se va a obtener el contexto de una versión posterior a la uno
     * @return la estructura de dialogo recuperada
     * @throws Q70FrameworkException en caso de que algo vaya mal y no se seleccione una estructura de dialogo en la Base de Datos
	 */
	protected Q70EstructuraDialogo selectEstructuraDialogoEnBD(String hash, boolean posteriorVersionUno) throws Q70FrameworkException
	{
		Q70EstructuraDialogo retorno = null;
		Connection conn = null;
				
		try
        {
    		if (null==this.getDataSource())
    		{
				if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Falta la propiedad dataSource en el fichero XML de configuración del gestor de apilamiento.");
				}
    			throw new Q70ApilamientoException(this.getClass().toString(), "selectEstructuraDialogoEnBD", "Falta la propiedad dataSource en el fichero XML de configuración del gestor de apilamiento.", null);    			
    		}
    		
    		if (null==this.getTable())
    		{
				if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Falta la propiedad tabla en el fichero XML de configuración del gestor de apilamiento.");
				}
    			throw new Q70ApilamientoException(this.getClass().toString(), "selectEstructuraDialogoEnBD", "Falta la propiedad tabla en el fichero XML de configuración del gestor de apilamiento.", null);
    		}
    		
            conn = Q70ConectorJDBC.getSingleton().getConnection(getDataSource());
            
            if (posteriorVersionUno)
            {
            	retorno = this.selectMultiFila(conn, hash);
            	if (null!=retorno)
            	{
            		retorno.setPosteriorVersionUno(true);
            	}
            }
            else
            {
            	retorno = this.selectFilaUnica(conn, hash);
            	if (null!=retorno)
            	{
            		retorno.setPosteriorVersionUno(false);
            	}
            }
            conn.close();
            
            if (null==retorno)
            {
            	throw new Exception("No se ha encontrado una estructura de dialogo con dicho hash.");
            }

            if (tr.isTraceActive())
            {
                tr.trace(COMPONENTE, Q70TraceLevel.INFO, "La estructura de dialogo para el apilamiento remoto se ha recuperado correctamente de la Base de Datos.");
            }
        }
        catch(Exception e)
        {
            doCerrarCorrectamenteBD(null,null,conn);
            if (tr.isTraceActive())
            {
                tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Error recuperando la estructura de dialogo de la Base de Datos para un apilamiento remoto.");
            }
            throw new Q70ApilamientoException(this.getClass().toString(), "selectEstructuraDialogoEnBD", "Error recuperando la estructura de dialogo de la Base de Datos para un apilamiento remoto.", e);
        }
		
		return retorno;
	}
	
	/**
	 * Obtiene el contenido contexto / atributos en una estructura de dialogo
	 * de las filas recuperadas de la Base de Datos (una fila por atributo).
	 * @param conn Conexión a la BBDD
     * @param hash codigo para acceder a la estructura de dialogo en BBDD
     * @return la estructura de dialogo obtenida, con la lista de atributos recuperados
     * @throws SQLException si algo va mal y no se selecciona en la Base de Datos cada atributo del contexto como fila independiente
     * @throws Q70ApilamientoException si algo va mal y no se selecciona en la Base de Datos cada atributo del contexto como fila independiente
	 */
	private Q70EstructuraDialogo selectMultiFila(Connection conn, String hash) throws SQLException, Q70ApilamientoException
    {
        Q70EstructuraDialogo retorno = null;
        InputStream input=null;
        ResultSet rs = null;
        Q70ObjectInputStream ois = null;

        //Obtenemos todos los atributos para el HASH recibido
        PreparedStatement ps = conn.prepareStatement("select HASH, NBR_ATRIBUTO, RETPATH, CTXOOPAP from "+getTable()+" where HASH = ?");
        ps.setString(1,hash);
        
        rs = ps.executeQuery();
        
        //Bucle por todas las filas cuyo HASH corresponda al buscado
        if(rs.next())
		{

        	//Conjunto de atributos (nombre el primero y objeto en segundo lugar)
        	Set listaAtributos = new HashSet(11);

        	//Inicializamos el objeto retorno para el HASH recuperado
        	retorno = new Q70EstructuraDialogo();
        	retorno.setHash(rs.getString(1));
        	retorno.setRetPath(rs.getString(3));
        	
        	do
    		{
            	input = null;
            	
            	try
            	{
            		input = rs.getBinaryStream(4);
            		ois = new Q70ObjectInputStream(input);
            		//Object deserializado del campo
            		Object objeto = ois.readObject();

            		List attrContexto = new ArrayList(2);
            		attrContexto.add(rs.getString(2));
            		attrContexto.add(objeto);
            		
            		listaAtributos.add(attrContexto);
            		ois.close();
            	}
            	catch(ClassNotFoundException e)
                {
            		//Se omite el atributo cuya clase no existe y se continúa con el resto
            		if (tr.isTraceActive())
                	{
                		tr.trace(COMPONENTE, Q70TraceLevel.WARN, "Deserializando el contexto de Base de Datos. No existe el bean '"+e.getMessage()+"'");
                	}
                }
            	catch(Exception e)
                {
                    doCerrarCorrectamenteBD(rs,ps,conn);
                    
                    if (tr.isTraceActive())
                    {
                        tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Error deserializando el contexto al ser recuperado de Base de Datos.");
                    }
                    throw new Q70ApilamientoException(this.getClass().toString(), "selectEstructuraDialogoEnBD", "Error deserializando el contexto al ser recuperado de Base de Datos.", e);
                }
        	}
            while(rs.next());


    		//Relleno la lista de atributos de la estructura de diálogo a partir de la lista recuperada con los atributos correspondientes
            retorno.setListaAtributos(listaAtributos);
		}
        
        ps.close();
        
        return retorno;
    }
	
	/**
	 * Obtiene el contenido contexto / atributos en una estructura de dialogo
	 * de la única fila recuperada de la Base de Datos, con el esquema que se
	 * mantenía en la versión 1.x.
	 * @param conn Conexión a la BBDD
     * @param hash codigo para acceder a la estructura de dialogo en BBDD
     * @return la estructura de dialogo obtenida
     * @throws SQLException si algo va mal y no se selecciona en la Base de Datos la estructura de dialogo
     * @throws Q70ApilamientoException si algo va mal y no se deserializa el contexto recuperado
	 */

	private Q70EstructuraDialogo selectFilaUnica(Connection conn, String hash) throws SQLException, Q70ApilamientoException
    {
        Q70EstructuraDialogo retorno = null;
        InputStream input=null;
        ResultSet rs = null;
        Q70ObjectInputStream ois = null;

        PreparedStatement ps = conn.prepareStatement("select HASH, RETPATH, CTXOOPAP from "+getTable()+" where HASH = ?");

        ps.setString(1,hash);
        
        rs = ps.executeQuery();

        
		if(rs.next())
		{
        	//Inicializamos el objeto retorno para el HASH recuperado
    		retorno = new Q70EstructuraDialogo();
    		retorno.setHash(rs.getString(1));
    		retorno.setRetPath(rs.getString(2));

    		input=null;
        	
    		try
        	{
    			input = rs.getBinaryStream(3);
    			ois = new Q70ObjectInputStream(input);
        		retorno.setContexto((Q70ContextoEJIE)ois.readObject());
        		ois.close();
        	}
        	catch(Exception e)
            {
                doCerrarCorrectamenteBD(rs,ps,conn);
                
                if (tr.isTraceActive())
                {
                    tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Error deserializando el contexto al ser recuperado de Base de Datos.");
                }
                throw new Q70ApilamientoException(this.getClass().toString(), "selectEstructuraDialogoEnBD", "Error deserializando el contexto al ser recuperado de Base de Datos.", e);
            }
		}
        
        ps.close();
        
        return retorno;
    }
	
	/**
     * Actualiza en Base de Datos la estructura de dialogo
	 * @param estructuraDialogo objeto procesado al llamar a procesar_{dialogo|reenvio}
	 * @throws Q70FrameworkException en caso de que algo vaya mal y no se actualice la estructura de dialogo en la Base de Datos
	 */
	protected void updateEstructuraDialogoEnBD(Q70EstructuraDialogo estructuraDialogo) throws Q70FrameworkException
	{
		/* La estructura de diálogo se elimina y se inserta como nueva */
		this.deleteEstructuraDialogoEnBD(estructuraDialogo.getHash());
		this.insertEstructuraDialogoEnBD(estructuraDialogo);
	}
	
	/**
	 * Elimina la información de Base de Datos relacionada con la estructura de dialogo
	 * mediante el hash recibido
	 * @param hash codigo de acceso a la estructura de dialogo en BBDD
	 * @throws Q70FrameworkException en caso de que algo vaya mal y no se elimine la estructura de dialogo en la Base de Datos
	 */
	protected void deleteEstructuraDialogoEnBD(String hash) throws Q70FrameworkException
	{
        Connection conn = null;
        PreparedStatement ps = null;
        try
    	{
    		if (null==this.getDataSource())
    		{
				if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Falta la propiedad dataSource en el fichero XML de configuración del gestor de apilamiento.");
				}
    			throw new Q70ApilamientoException(this.getClass().toString(), "deleteEstructuraDialogoEnBD", "Falta la propiedad dataSource en el fichero XML de configuración del gestor de apilamiento.", null);    			
    		}
    		
    		if (null==this.getTable())
    		{
				if (tr.isTraceActive())
				{
					tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Falta la propiedad tabla en el fichero XML de configuración del gestor de apilamiento.");
				}
    			throw new Q70ApilamientoException(this.getClass().toString(), "deleteEstructuraDialogoEnBD", "Falta la propiedad tabla en el fichero XML de configuración del gestor de apilamiento.", null);
    		}

            conn = Q70ConectorJDBC.getSingleton().getConnection(getDataSource());
    		
    		ps = conn.prepareStatement("delete from "+getTable()+" where HASH = ?");
            ps.setString(1,hash);
            int rows = ps.executeUpdate();
            
            if(tr.isTraceActive())
            {
                tr.trace(COMPONENTE, Q70TraceLevel.INFO, "La estructura de dialogo para el apilamiento remoto se ha eliminado correctamente de la Base de Datos. Se han eliminado "+rows+" filas." );
            }
            ps.close();
    		conn.close();
    	}
		catch(Exception e)
		{
            doCerrarCorrectamenteBD(null,ps,conn);
            if (tr.isTraceActive())
            {
                tr.trace(COMPONENTE, Q70TraceLevel.ERROR, "Error eliminando la estructura de dialogo en la Base de Datos para el apilamiento remoto.");
            }
            throw new Q70ApilamientoException(this.getClass().toString(), "deleteEstructuraDialogoEnBD", "Error eliminando la estructura de dialogo en la Base de Datos para el apilamiento remoto.", e);
		}
		
	}
	
	/**
	 * Procesa el apilamiento desde el dispatch
     * @param request Requerimiento generado por el cliente al servidor de la operación
     * @param response Respuesta del servidor para la operación
     * @param passOP Información relevante sobre la operación en ejecución
     * @param contexto contexto inicial de la operación cuando se va a ejecutar una suboperación
     * @param servlet Instancia del ActionServlet
     * @return si hay que continuar o no con el tratamiento de la petición
     * @throws Q70FrameworkException si algo va mal al procesar el apilamiento
     */
	public boolean processApilamiento(HttpServletRequest request, HttpServletResponse response, 
			Q70PasosOPMapping passOP, Q70ContextoEJIE contexto, ActionServlet servlet	) throws Q70FrameworkException
	{
		if(null==contexto)
		{
			return processSubOpEnd(request, response, passOP, servlet);
		}
		//Si está indicado, se resetea el apilamiento
		if (null!=passOP.getSubOp() && passOP.getSubOp().equalsIgnoreCase("reset"))
        {
        	processSuperOpReset(request.getSession());
        }
			
		if ( (null!=passOP.getSubOp() && passOP.getSubOp().equalsIgnoreCase("init")) ||
				(null!=passOP.getOpReenvio() && passOP.getOpReenvio().equalsIgnoreCase("end")))  //fin de reenvio
		{
			//Inicio de suboperación o destino de reenvío
			processSubOpInit(request, contexto, passOP);
		}
		else if ( (null!=passOP.getSubOpRetPath() && !passOP.getSubOpRetPath().trim().equals("")) ||
    			(null!=passOP.getOpReenvio() && passOP.getOpReenvio().trim().equals("init")) )   //inicio de reenvio
		{
			//Esta al menos definida la suboperación
			processSuperOpInit(request.getSession(), passOP, contexto);
		}
		else if (null!=passOP.getCallOpRemota() && passOP.getCallOpRemota().trim().equalsIgnoreCase("end"))
		{
			//Retorno de una suboperación remota
		    processSuperOpEnd(request, passOP);
		}
		return true;
	}

	/**
	 * Método que indica el tipo de operación (reenvio remoto, reenvio local, suboperación remota, suboperación local)
     * @param passOP Información relevante sobre la operación en ejecución
     * @param hash hash generado en la inicialización de la operación, un valor distinto a null indica que hay apilamiento
     * @return string con el tipo de operación
	 */
	private String dameTipoOperacion(Q70PasosOPMapping passOP, String hash)
	{
	    String tipo = null;
	    
        if ((null==passOP.getCallOpRemota()) && (null!=passOP.getOpReenvio()) && (null==hash) )
        {
            //Reenvio Local. Existe opReenvio y está vacío callOpRemota
            tipo = REENVIO_LOCAL;
        }
        else if ((null==passOP.getCallOpRemota()) && (null!=passOP.getOpReenvio()) || ((null!=passOP.getCallOpRemota()) && passOP.getCallOpRemota().trim().equalsIgnoreCase("reenvio")) )
        {
            //Reenvio remoto (con apilamiento)
            tipo = REENVIO_REMOTO;
        }
    	//Suboperacion local
        else if ((null==passOP.getCallOpRemota()) && (null==hash))
    	{
    		tipo = SUBOPERACION_LOCAL;
        }
    	//Suboperacion remota
    	else
    	{
    		tipo = SUBOPERACION_REMOTA;
    	}

        return tipo;
    }
      
	/**
	 * Devuelve el HASH almacenado en el Request, pero sólo si no es un HASH que ya se ha tratado en esta misma petición.
	 * @param request Requerimiento generado por el cliente al servidor de la operación
	 * @return el hash que se identifica en el caso remoto a partir del request
	 */
	private String getHashNoCaducado(HttpServletRequest request)
	{
		String retorno = null;

		if (null!=this.getHashDeLaRequest(request) && (null==request.getAttribute(HASH_CADUCADO) || !this.getHashDeLaRequest(request).equals(request.getAttribute(HASH_CADUCADO))))
		{
			retorno = this.getHashDeLaRequest(request);
		}
		return retorno;
	}

    /**
     * Determina si el contexto se almacenó desde un proyecto del que se hace el 
     * repliegue bajo versión posterior a la 1.0 de GEREMUA (para poder volcar el contexto
     * repartido en filas o no como se hacía antes)
	 * @param request Requerimiento generado por el cliente al servidor de la operación
     * @return si se va a obtener un contexto de una versión posterior a la uno
	 */
	private boolean isPosteriorVersionUno(HttpServletRequest request)
	{
		if (null!=request.getParameter("HASH_GER") && !request.getParameter("HASH_GER").equals(""))
		{
			return true;
		}
		else if (null!=request.getParameter("HASH") && !request.getParameter("HASH").equals(""))
		{
			return false;
		}
		/* Valor por defecto */
		else
		{
			return true;
		}
	}
	
	/**
     * Determina si el contexto se almacenó desde un proyecto del que se hace el 
     * repliegue bajo versión posterior a la 1.0 de GEREMUA (para poder volcar el contexto
     * repartido en filas o no como se hacía antes)
     * @param passOP Información relevante sobre la operación en ejecución
     * @return si se va a obtener un contexto de una versión posterior a la uno
	 */
	private boolean isPosteriorVersionUno(Q70PasosOPMapping passOP)
	{
		String remotaURL = this.getNombreParametroUrlRemota(passOP);
		
		if ("HASH_GER=".equalsIgnoreCase(remotaURL))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

    /**
     * Obtiene el hash del request de la operación
     * @param request Requerimiento generado por el cliente al servidor de la operación
     * @return el valor del hash si se encuentra definido
     */
	private String getHashDeLaRequest(HttpServletRequest request)
	{
		String retorno = request.getParameter("HASH_GER");
		
		if (null==retorno || retorno.equals(""))
		{
			/* Si no existe el parámetro HASH_GER, se intenta obtener el HASH "clásico" */
			retorno = request.getParameter("HASH");
		}
		return retorno;
	}
	
	/**
     * Obtiene el parámetro de la llamada a otro proyecto certificado por GEREMUA
     * bajo versión GEREMUA posterior a la 1.0 por un lado o de la versión 1.0
     * por otro para poder enlazar dicho HASH a la BBDD
     * @param passOP Información relevante sobre la operación en ejecución
     * @return el nombre del parámetro de URL para la llamada remota
     */
	public String getNombreParametroUrlRemota(Q70PasosOPMapping passOP)
	{
		return getNombreParametroUrlRemota("init".equalsIgnoreCase(passOP.getOpVersion1()));
    }
	
	/**
	 * Obtiene el parámetro de la llamada a otro proyecto certificado por GEREMUA
     * bajo versión GEREMUA posterior a la 1.0 por un lado o de la versión 1.0
     * por otro para poder enlazar dicho HASH a la BBDD
     * @param estructuraDialogo la estructura de dialogo almacenada para un contexto
     * @return el nombre del parámetro de URL para la llamada remota
	 */
	private String getNombreParametroUrlRemota(Q70EstructuraDialogo estructuraDialogo)
	{
		return getNombreParametroUrlRemota(!estructuraDialogo.isPosteriorVersionUno());
	}
	
	/**
     * Obtiene el parámetro de la llamada a otro proyecto certificado por GEREMUA
     * bajo versión GEREMUA posterior a la 1.0 por un lado o de la versión 1.0
     * por otro para poder enlazar dicho HASH a la BBDD
     * @param geremua1 si esta ejecutándose el gestor de apilamiento desde la versión 1.0 de GEREMUA
     * @return el nombre del parámetro de URL para la llamada remota
	 */
	private String getNombreParametroUrlRemota(boolean geremua1)
	{
		String retorno;
		if (geremua1)
		{
			retorno = "HASH=";
		}
		else
		{
			retorno = "HASH_GER=";
		}
		return retorno;
	}
	
	
	/**
	 * Método para cerrar la conexión con la Base de Datos
     * @param rs resultados obtenidos de la Base de Datos tras hacer una consulta
     * @param prep PreparedStatement resultante tras hacer una consulta
     * @param conn Conexión a la BBDD
	 */
	private void doCerrarCorrectamenteBD(ResultSet rs, PreparedStatement prep, Connection conn)
	{
        // Se cierran ordenadamente resultados, sentencia y conexión
        try
        {
            if (rs != null)
            {
                rs.close();
            }
        }
        catch (SQLException e){ }
        
        try
        {
            if (prep != null)
            {
                prep.close();
            }
        }
        catch (SQLException e){ }
        
        try
        {
            if (conn != null)
            {
            	conn.close();
            }
        }
        catch (SQLException e)
        {
            Q70GestorDeExcepciones.getSingleton().recogerThrowable(e);
        }
	}

}
