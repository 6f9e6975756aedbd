package com.t4l.export;

/**
 * Changes or drops what is exported.
 */
public interface ExportableFilter {
	/**
	 * Returns what to export instead of the component (possibly the component itself), or null
	 * to leave it out.
	 */
	public Exportable filterExportable(Exportable component);
}
