package cn.evveno.android.model;

import java.io.Serializable;

/**
 * A request or a job transfer as passed between screens in the "notification" extra.
 */
public class RequestNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	/** URI of the Request object (or of the transferred job). */
	public String requestUri;
	public String distanceEta;
	/** Owner of the job: the handing-over housekeeper in a transfer. */
	public String userName;
	/** Receiver of the job. */
	public String receiver;
	/** The transfer's "sender": who hands the job over. */
	public String sender;
	public long requestTime;
	public long createTime;
	public String total;
	public String avatar;
	public String distance;
}
