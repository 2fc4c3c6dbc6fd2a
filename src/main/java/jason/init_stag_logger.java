/*
 * Internal action that registers one forwarding listener with the transition-system logger the
 * first time it runs. The static flag makes later calls skip registration, and every call returns
 * true.
 */
package jason;

import jason.asSemantics.DefaultInternalAction;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.Term;
import jason.mod.TSLogger;

/**
 * init_stag_logger - sets up the Jason listener
 * 
 */
public class init_stag_logger extends DefaultInternalAction {
    private static boolean initiated = false;
    
	@Override
	public Object execute(TransitionSystem ts, Unifier un, Term[] args)
			   {
		if (!initiated) {
			TSLogger.getInstance().register(new PatchListener());
			System.out.println("Logger Initialised....");
			initiated = true;
		}
		return initiated;
	}
}
