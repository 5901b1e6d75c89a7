package com.android.app.util.sync;

import java.util.List;

/**
 * Interface FactoryJobStep. Se implementa para crear la implementatacion de las configuraciones de sinccronizacion.
 *
 * @see JobStep, JobSync.
 */
public interface FactoryJobStep {
	/**
	 * Metodo getName(): Retorna el identiicador de la configuracion a usar en la sinccronizacion.
	 *
	 * @return nombre de la configuracion usado para identificar cada Jobstep.
	 */
	String getName();

	/**
	 * Metodo getFullName(): Retorna el nombre completo de la configuracion para la sinccronizacion.
	 *
	 * @return nombre completo de la configuracion para la sinccronizacion.
	 */
	String getFullName();

	/**
	 * Metodo getJobSteps(): Retorna una lista de Jobstep con las configuraciones.
	 *
	 * @return lista de JobStep.
	 * @see JobStep.
	 */
	List<JobStep> getJobSteps();
}
