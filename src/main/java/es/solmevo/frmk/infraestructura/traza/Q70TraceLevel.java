package es.solmevo.frmk.infraestructura.traza;

import java.util.logging.Level;

/**
 * Niveles de la traza del framework y su nivel en java.util.logging.
 */
public enum Q70TraceLevel
{
	ERROR(Level.SEVERE), WARN(Level.WARNING), INFO(Level.INFO), DEBUG(Level.FINE);

	final Level nivel;

	private Q70TraceLevel(Level nivel)
	{
		this.nivel = nivel;
	}
}
