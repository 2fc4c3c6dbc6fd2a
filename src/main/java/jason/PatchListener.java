/*
 * Receives transition-system log callbacks, turns each meta object into its toString text and
 * passes the event to the logger kept for the named agent.
 */
package jason;

import jason.mod.TSListener;

import pkg.STLogger;

/**
 * Forwards transition system log events to the agent's STLogger.
 * 
 */
public class PatchListener implements TSListener {

	@Override
	public void log(String ag, String ev, Object[] evMeta, int rc) {
		String[]  evMetaStr = new String[evMeta.length];
		for (int i=0; i < evMetaStr.length; i++) {
			evMetaStr[i] = evMeta[i].toString();
		}
		STLogger.getInstance(ag, null).onExternallyCapturedEvent(ag,ev,evMetaStr,rc);
	}

}
