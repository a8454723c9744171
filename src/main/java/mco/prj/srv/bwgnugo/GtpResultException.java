/*
 * Signals a failed GTP step; its message holds the rejected reply or input.
 */
package mco.prj.srv.bwgnugo;

public class GtpResultException extends Exception {
	private static final long serialVersionUID = 2593603928293202415L;

	public GtpResultException(String string) {
		super(string);
	}
}
