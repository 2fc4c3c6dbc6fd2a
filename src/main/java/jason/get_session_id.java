/*
 * Internal action that unifies its first argument with the shared session ID as a string term,
 * creating that ID on first use.
 */
package jason;

import jason.asSemantics.DefaultInternalAction;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.StringTermImpl;
import jason.asSyntax.Term;

import pkg.STLogger;

public class get_session_id extends DefaultInternalAction {
	@Override
	public Object execute(TransitionSystem ts, Unifier un, Term[] args) 
			   {
		return un.unifies(new StringTermImpl(STLogger.getSessionID()), args[0]);
	}
}
