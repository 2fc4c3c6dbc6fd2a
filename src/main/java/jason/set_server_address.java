/*
 * Internal action that takes its first argument as a string term and makes its text the address
 * for all later log posts, process-wide; a non-string argument fails the cast.
 */
package jason;

import http.WebLogger;

import jason.asSemantics.DefaultInternalAction;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.StringTerm;
import jason.asSyntax.Term;

/**
 * set_server_address(X)
 * 
 * Description: Changes the target server address
 * 
 */
public class set_server_address extends DefaultInternalAction {
	@Override
	public Object execute(TransitionSystem ts, Unifier un, Term[] args)
			   {
		WebLogger.setServerAddress(((StringTerm) args[0]).getString());
		return true;
	}
}
