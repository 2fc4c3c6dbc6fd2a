/*
 * Jason internal action that unifies its first argument with the current epoch time in
 * milliseconds, given as a string term.
 */
package time;

import jason.asSemantics.DefaultInternalAction;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.StringTermImpl;
import jason.asSyntax.Term;

public class check extends DefaultInternalAction {

	public Object execute(TransitionSystem ts, Unifier un, Term[] args) throws Exception {
		// The action fails when the first argument is already bound to a different term.
		return un.unifies(new StringTermImpl(System.currentTimeMillis() + ""), args[0]);
	}
}
