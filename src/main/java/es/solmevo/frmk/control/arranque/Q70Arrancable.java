package es.solmevo.frmk.control.arranque;

import es.solmevo.frmk.control.excepciones.Q70FrameworkException;

/**
 * Contrato de los componentes que se configuran en el arranque de la aplicación.
 */
public interface Q70Arrancable
{
	/**
	 * Configura el componente tras su creación.
	 * @param xmlConfiguracion nombre del XML de configuración del componente
	 * @throws Q70FrameworkException si no se puede configurar
	 */
	void afterCreate(String xmlConfiguracion) throws Q70FrameworkException;

	/**
	 * Libera el componente al parar la aplicación.
	 */
	void beforeDestroy();

	/**
	 * Vuelve a leer la configuración del componente.
	 * @throws Q70FrameworkException si no se puede configurar
	 */
	void reConfigure() throws Q70FrameworkException;
}
