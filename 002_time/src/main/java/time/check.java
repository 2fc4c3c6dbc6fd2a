package time;

import unnamed.Term;
import unnamed.TransitionSystem;
import unnamed.Unifier;

public class check{

	public check() {
		throw new Error("Unresolved compilation problems: \n\tThe import jason cannot be resolved\n\tThe import jason cannot be resolved\n\tThe import jason cannot be resolved\n\tThe import jason cannot be resolved\n\tThe import jason cannot be resolved\n\tDefaultInternalAction cannot be resolved to a type\n\tTransitionSystem cannot be resolved to a type\n\tUnifier cannot be resolved to a type\n\tTerm cannot be resolved to a type\n\tStringTermImpl cannot be resolved to a type\n");
	}

	public Object execute(TransitionSystem ts, Unifier un, Term[] args) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tTransitionSystem cannot be resolved to a type\n\tUnifier cannot be resolved to a type\n\tTerm cannot be resolved to a type\n\tStringTermImpl cannot be resolved to a type\n");
	}
}
