package jason.mod;

/**
 * Receives the events of an agent's transition system, with the agent's name
 * and its reasoning cycle number.
 * 
 */
public interface TSListener {

	/**
	 * evMeta holds the event's object; rc is the agent's cycle number when the event fired.
	 */
	void log(String ag, String ev, Object[] evMeta, int rc);

}
