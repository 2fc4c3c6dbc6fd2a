package pkg;

import jason.architecture.AgArch;
import jason.asSemantics.CircumstanceListener;
import jason.asSemantics.Event;
import jason.asSemantics.Intention;
import jason.asSemantics.TransitionSystem;

/**
 * The Star Agent Architecture provides the following:
 * 1) Wiring up the STLogger to respond to reasoning cycle events
 * 2) Wiring up the STLogger to obtain Belief Base parsed contents
 * 
 */
public class STAgArch extends AgArch {

	private STLogger logger;
	
	private TransitionSystem ts_ag;

	public void reasoningCycleStarting() {
		logger.onReasoningCycleStarted();		
	}
	
	/**
	 * Invokes the STAgArch's BB Dump
	 */
	public String getBBDump() {
		if (ts_ag != null) {
			return getBBDump(ts_ag);
		}
		
	   return "";
	}
	
	/**
	 * Obtains the parsed Belief Base
	 */
	private String getBBDump(TransitionSystem ts) {
		if (ts != null) {
 		   return parseBBString(ts.getAg().getBB().toString());
		}
		else {
		   return "";
		}
	}	

	
	/**
	 * This counts brackets without checking their order, so ")(" passes as closed. Brackets inside
	 * quoted strings count too.
	 */
	private static boolean hasAllBracketsClosed(String s) {
		int openBracketCount = 0;
		int closedBracketCount = 0;
		
		for (char x : s.toCharArray()) {
			if (x == '(') openBracketCount++;
			else if (x == ')') closedBracketCount++;
		}
		
		return (openBracketCount == closedBracketCount);
	}
	
	private static boolean hasAllSqBracketsClosed(String s) {
		int openBracketCount = 0;
		int closedBracketCount = 0;
		
		for (char x : s.toCharArray()) {
			if (x == '[') openBracketCount++;
			else if (x == ']') closedBracketCount++;
		}
		
		return (openBracketCount == closedBracketCount);
	}

	/**
	 * Parses the default namespace section of a Belief Base dump string.
	 * 
	 * Each belief found is written as a record of the form
	 * 
	 * [0] = belief 
	 * [1] = source annotation value
	 * [2] = percept_type annotation value
	 * [3] = full annotation text
	 * 
	 * with the fields separated by '|' and the records terminated by ';'.
	 * Fields [1] and [2] are empty when the annotation is not present.
	 * 
	 * @param bbDump The Belief Base dump representation input string
	 * @return The concatenated belief records
	 */
	public static String parseBBString(String bbDump) {
		StringBuilder s = new StringBuilder();
		// Only the text after the first "default=" is read; a dump without it yields an empty
		// string.
		String[] dumpSections = bbDump.split("default=");
		
		if (dumpSections.length > 1) {
			String[] bbEntries = dumpSections[1]
					.replace("{", "")
					.replace("}", "").split(",,");
			for (String bbEntry : bbEntries) {
				// Limit 2 keeps an "=" inside a belief, as in note("a=b"), with the content.
				String[] entryContents = bbEntry.split("=", 2);
				
				if (entryContents.length > 1) {
					String separator = "," + entryContents[0].split("/")[0].trim();
					String actualContentString = entryContents[1];
					
					// Each record ends at a "]" closing its annotations; text after the last "]"
					// is dropped.
					while (actualContentString.contains("]")) {
						int indexOfNextSquareBracket = 
								actualContentString.indexOf("]");
						String currentContentRaw = actualContentString.substring(0,indexOfNextSquareBracket+1);
						
						// Grows the record to each next "]" until parentheses balance, so in
						// path([a,b],f(c))[source(self)] the "]" of [a,b] does not end it.
						while (!hasAllBracketsClosed(currentContentRaw) && actualContentString.indexOf("]", indexOfNextSquareBracket+1) >= 0) {
							String tmp = actualContentString.substring(indexOfNextSquareBracket+1);
							indexOfNextSquareBracket = currentContentRaw.length() + tmp.indexOf("]");
							currentContentRaw = actualContentString.substring(0,indexOfNextSquareBracket+1);
						}
						
						String[] currentContentParts = currentContentRaw.split(separator);
						
						if (currentContentParts.length > 1) {
							// Drops what precedes ",name", such as the comma left by the previous
							// record, unless its square brackets are unbalanced.
							if (hasAllSqBracketsClosed(currentContentParts[0])) {
								currentContentRaw = separator.replace(",", "") + currentContentParts[1];
							}
						}
						
						// Rejoins ")" pieces until parentheses balance, so position(cell(2,f(3)))
						// keeps all three ")".
						String[] ccParts = currentContentRaw.split("\\)");
						String identifier = ccParts[0]+")";
						int counter = 1;
						while (!hasAllBracketsClosed(identifier) && (counter < ccParts.length)) {
							identifier += ccParts[counter] + ")";
							counter++;
						}
						
						String fullSource = currentContentRaw.substring(identifier.length());
						String source = fullSource.contains("source") ? 
								fullSource.split("source")[1].split("\\)")[0].replace("(", "") : "";

						String type = fullSource.contains("percept_type") ? 
								fullSource.split("percept_type")[1].split("\\)")[0].replace("(", "") : "";
					
						// seen(apple)[source(self)] gives "seen(apple)|self||[source(self)];".
						s.append(identifier+"|"+source+"|"+type+"|"+fullSource+";");
						actualContentString = actualContentString.substring(indexOfNextSquareBracket+1);
					}
				}
			}
			
		}
		
		return s.toString();
	}	
	
	/**
	 * Sets up the support for internal monitoring and hooking up to underlying T&S
	 */
	public void setTS(TransitionSystem ts) {
		ts_ag = ts;
		logger = STLogger.getInstance(ts.getUserAgArch().getAgName(), this);
		
		this.ts_ag.getC().addEventListener(new CircumstanceListener() {

			@Override
			public void eventAdded(Event event) {
			}

			@Override
			public void intentionAdded(Intention intention) {
			}

			@Override
			public void intentionDropped(Intention intention) {
			}

			@Override
			public void intentionSuspended(Intention intention, String reason) {
			   
			   // Only suspensions whose reason starts with "action" are logged, ignoring case and
			   // leading spaces.
			   if (reason.toLowerCase().trim().startsWith("action")) {
						   String codeLine = "unknown";
						   String codeFile = "unknown";
						   try {
						    // File and line stay "unknown" when the pending action or its source
						    // info is missing.
						    codeLine = ts_ag.getC().getPendingActions()
									.get(intention.getId()).getActionTerm().getSrcInfo().getSrcLine() + "";
						    codeFile = ts_ag.getC().getPendingActions()
									.get(intention.getId()).getActionTerm().getSrcInfo().getSrcFile();
						   } catch (Exception e) {
						   }
						   // Meta is the action text after "action", then file and line. The
						   // current belief dump goes with it.
						   logger.onEvent("PENDING-ACTION", new String[]{ reason.trim().substring("action".length()).trim(), 
								   codeFile, codeLine }, getBBDump(ts));		   			     				     
			    }
			}

			@Override
			public void intentionResumed(Intention intention) {
			}
			   
		   });
		
	}	
}
