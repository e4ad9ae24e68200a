/*
 * Gson target for the maintenance file; field names must match its JSON keys.
 */
package jp.elbeza.ccnmsg.service.app;

public class MaintenanceModel {
	public boolean maintenanceYn;
	public String message;
}
