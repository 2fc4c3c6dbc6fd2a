/*
 * Attaches a listener to the circumstance of each agent that the centralised runner holds. Each
 * added event and each added, dropped, suspended or resumed intention then reaches the TSListener,
 * together with the agent's name and its current cycle number.
 */
package jason.mod;

import jason.asSemantics.CircumstanceListener;
import jason.asSemantics.Event;
import jason.asSemantics.Intention;
import jason.infra.centralised.BaseCentralisedMAS;
import jason.infra.centralised.CentralisedAgArch;

/**
 * TSLogger - connects TSListeners to the transition system of every agent of the running MAS
 * 
 */
public class TSLogger {

	private static TSLogger instance = null;

	/**
	 * The instance is created lazily under the class lock, so concurrent first callers share one
	 * instance.
	 */
	public static synchronized TSLogger getInstance() {
		if (instance == null) {
			instance = new TSLogger();
		}
		return instance;
	}

	public void register(final TSListener listener) {
		// Covers only the agents registered with the runner when register is called; agents added
		// later get no listener from this call.
		for (final CentralisedAgArch arch : BaseCentralisedMAS.getRunner().getAgs().values()) {
			arch.getTS().getC().addEventListener(new CircumstanceListener() {

				private void log(String ev, Object meta) {
					// The single meta object is wrapped in a one-element array, and the cycle
					// number is read when the callback fires, not at registration.
					listener.log(arch.getAgName(), ev, new Object[]{ meta }, arch.getCycleNumber());
				}

				@Override
				public void eventAdded(Event event) {
					log("EVENT", event);
				}

				@Override
				public void intentionAdded(Intention intention) {
					log("RUNNING-INTENTION", intention);
				}

				@Override
				public void intentionDropped(Intention intention) {
					log("DROPPED-INTENTION", intention);
				}

				@Override
				public void intentionSuspended(Intention intention, String reason) {
					// The suspension reason is not passed on to the listener.
					log("SUSPENDED-INTENTION", intention);
				}

				@Override
				public void intentionResumed(Intention intention) {
					log("RESUMING-INTENTION", intention);
				}
			});
		}
	}
}
