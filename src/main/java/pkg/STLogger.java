/*
 * Keeps one logger per agent name in static maps, along with the architecture that supplies that
 * agent's belief dumps, plus one session ID shared by all agents. Each event raises a per-agent
 * sequence number and skips an identical consecutive plan trace. Otherwise it posts two JSON
 * documents through the web poster: first the current belief dump, then the event itself. Both are
 * stamped with agent, wall time, reasoning cycle and sequence number, and the cycle count comes
 * from the architecture's cycle hook.
 */
package pkg;

import http.WebLogger;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STLogger - STAR Agent Logger facility
 * 
 */
public class STLogger {
	
	public static final String BELIEF_BASE_CLEARED = "CLEARED-BELIEFS";
	public static final String ADDED_BELIEF = "ADDED-BELIEF";
	public static final String REMOVED_BELIEF = "REMOVED_BELIEF";
	public static final String BELIEF_DUMP = "BELIEF_DUMP";
	public static final String RAW_BELIEF_BASE = "RAW_BELIEF_BASE";
	
	
	/**
	 * Both maps are created together on the first getInstance call and are keyed by agent name.
	 */
	private static HashMap<String, STLogger> instances = null; 
	private static HashMap<String, STAgArch> instanceArch = null;
	private final String agent;
	private int currentReasoningCycle = 0;
	/**
	 * Raised on every onEvent call, dropped duplicates included, so posted numbers can skip. For
	 * example, two identical PLAN_TRACE calls followed by another event post numbers 1 and 3.
	 */
	private int sequenceNumber = 0;
	private static String sessionID = null;
	/**
	 * Both start unset, so the first event never counts as a duplicate.
	 */
	private String[] prevMeta = null;
	private String prevEvt = "";
	
	
	/**
	 * An agent keeps the architecture passed on its first call, and later arguments are ignored.
	 * The forwarding listener passes null, so if it reaches an agent first, that agent's events
	 * carry empty belief dumps.
	 */
	public static STLogger getInstance(String agent, STAgArch agArch) {
		if (instances == null) {
			instances = new HashMap<>();
			instanceArch = new HashMap<>();
			
			// Reuses an ID already made by getSessionID, so both paths report the same session.
			if (sessionID == null) {
				sessionID = UUID.randomUUID().toString() + System.currentTimeMillis();
			}
			System.out.println("Session ID: "+sessionID);
			
		}

		if (!instances.containsKey(agent)) {	
			STLogger logger = new STLogger(agent);
			instances.put(agent, logger);
			instanceArch.put(agent, agArch);
			
			logger.establishConnection();
		}
		
		return instances.get(agent);
	}
	
	
	
	public static String getSessionID() {
		if (sessionID == null) {
			sessionID = UUID.randomUUID().toString() + System.currentTimeMillis();
		}
		return sessionID;
	}
	
	
	private void establishConnection() {
		//NOP
	}
	
	private STLogger(String agentName) {
		this.agent = agentName;
	}
	
	public void onReasoningCycleStarted() {
		this.currentReasoningCycle++;
	}
	
	
	public void onEvent(String event, String[] eventMeta, String bb) {
		this.sequenceNumber++;
		
		// Only a repeated PLAN_TRACE with equal meta is dropped; other repeated events are still
		// posted.
		if (isDuplicate(event, eventMeta)) {
			
			if (event.equals("PLAN_TRACE")) {
				return;
			}
			
		}
		
		this.prevEvt = event;
		this.prevMeta = eventMeta;
		
		try {
			
			// The dump and the event share one sequence number. Any exception is swallowed, so if
			// the dump has posted and the event formatting then throws, only the dump is sent.
			String eventJSON = this.formatAsJSON(BELIEF_DUMP, new String[]{bb},sequenceNumber);
			logEvent(eventJSON);
			eventJSON = this.formatAsJSON(event, eventMeta,sequenceNumber);
			logEvent(eventJSON);
			
		} catch (Exception e) {
			//NOP
		}
	}
	
	public void onExternallyCapturedEvent(String ag, String event, String[] eventMeta, int rc) {	
		
		// With no stored architecture the dump is empty, which formats to an empty VALUES array.
		STAgArch agArch = instanceArch.get(ag);
		String bb = (agArch == null) ? "" : agArch.getBBDump();
		this.onEvent(event, eventMeta, bb);
	}
	
	private boolean isDuplicate(
			String newEvt, 
			String[] newMeta) {
		
		// A duplicate needs the same name, two non-null metas of equal length and every element
		// equal.
		if (prevEvt.equals(newEvt)) {
			if (newMeta == null || prevMeta == null) {
				return false;
			}
			
			if (newMeta.length == prevMeta.length) {
				
				for (int i=0; i < newMeta.length; i++) {
					if (!newMeta[i].equals(prevMeta[i])) {
						return false;						
					}
				}					
				return true;
				
			} 			
		}
		return false;
	}
	
	private void logEvent(String eventLog) {
		
		if (eventLog != null) {
			
			// Only text containing "contents" is posted, so the intention events and unknown
			// types, which never set it, are not sent.
			if (!eventLog.contains("contents")) {
				return;
			}
			
			WebLogger.post(eventLog);			
		}
		else {
			return;
		}		
	}
	
	/**
	 * Formats an event and its meta data as a JSON log entry
	 */
	private String formatAsJSON(String event, String[] meta, int sequenceNo) {
		
		// Builds {log:{source, time, payload}}, with the payload filled per event type below.
		JSONObject container = new JSONObject();			
		JSONObject source = new JSONObject();
		source.put("agent", this.agent);
		source.put("mas", "-");
		JSONObject timeObject = new JSONObject();
		timeObject.put("time_in_ms", System.currentTimeMillis());
		timeObject.put("reasoning_cycle", currentReasoningCycle);	
		timeObject.put("sequence_number", sequenceNo);
		container.put("source", source);
		container.put("time", timeObject);
		
		JSONObject jsonObject = new JSONObject();
		container.put("payload", jsonObject);
		
		switch (event) {
			case RAW_BELIEF_BASE:
				jsonObject.put("DUMP", meta[0]);
				break;	
			case BELIEF_DUMP:
				jsonObject.put("category", "SENSE");
				JSONObject dumpContext = new JSONObject();
				dumpContext.put("ACTION", "DUMP");
				// Records come from the architecture's belief parser. For example,
				// "p(1)|self||[source(self)]" gives value p(1), source self, type belief (field 2
				// is empty) and full_source [source(self)].
				String[] beliefs = meta[0].split(";");
				JSONArray beliefArray = new JSONArray();
				for (String b : beliefs) {
					if (b.trim().length() > 0) {
						String [] beliefFields = b.split("\\|");
						JSONObject beliefObject = new JSONObject();
						beliefObject.put("source",beliefFields[1]);
						beliefObject.put("value",beliefFields[0]);
						if (beliefFields.length >= 4) {
							// Caters for extra annotation
							beliefObject.put("type", (beliefFields[2].length() > 0) ? beliefFields[2] : "belief");
							beliefObject.put("full_source",beliefFields[3]);
						} 
						else {
							beliefObject.put("type", "belief");
						}
					
						beliefArray.put(beliefObject);
					}
				}
				
				dumpContext.put("VALUES", beliefArray);
				jsonObject.put("contents", dumpContext);
				break;				
			case ADDED_BELIEF:
				// For example, "p(1)[source(self)]" splits into "p(1)" and "source(self)]", which
				// the replaces reduce to "self"; with no "[", indexing throws and onEvent's catch
				// drops the event.
				String[] beliefParts = meta[0].split("\\[");			
				jsonObject.put("category", "SENSE");
				JSONObject addedContext = new JSONObject();
				addedContext.put("ACTION", "INCLUDE");
				addedContext.put("VALUE", beliefParts[0]);
				addedContext.put("SOURCE", beliefParts[1].replace("source(", "").replace(")]", ""));
				jsonObject.put("contents", addedContext);
				break;
			case REMOVED_BELIEF:
				String[] removedBeliefParts = meta[0].split("\\[");			
				jsonObject.put("category", "SENSE");
				JSONObject removedContext = new JSONObject();
				removedContext.put("ACTION", "EXCLUDE");
				removedContext.put("VALUE", removedBeliefParts[0]);
				removedContext.put("SOURCE", removedBeliefParts[1].replace("source(", "").replace(")]", ""));
				jsonObject.put("contents", removedContext);
				break;			
			case BELIEF_BASE_CLEARED:
				jsonObject.put("category", "SENSE");
				JSONObject wipeContext = new JSONObject();
				wipeContext.put("ACTION", "WIPE");
				jsonObject.put("contents", wipeContext);
				break;		
			case "EVENT":			
				String event_trace = meta[0].split("\n")[0].split("\\[")[0];
				jsonObject.put("category", "EVENT");
				JSONObject traceContext = new JSONObject();
				traceContext.put("TRACE", event_trace);
				jsonObject.put("contents", traceContext);
				break;
			case "PENDING-ACTION":
				// For example, "move(1,2)" gives PARAMETERS "1,2"; with no "(", PARAMETERS is
				// empty.
				String[] actionDetails = meta[0].split("\\(", 2);
				jsonObject.put("category", "ACTION");
				JSONObject actionContext = new JSONObject();
				actionContext.put("IDENTIFIER", meta[0]);
				actionContext.put("PARAMETERS", (actionDetails.length > 1) ? actionDetails[1].substring(0, actionDetails[1].lastIndexOf(")")) : "");
				
				if (meta.length >= 3) {
					actionContext.put("CODE_FILE", meta[1]);
					actionContext.put("CODE_LINE", meta[2]);
				}
				jsonObject.put("contents", actionContext);
				break;
			case "RUNNING-INTENTION":
			case "DROPPED-INTENTION":
			case "SUSPENDED-INTENTION":
			case "RESUMING-INTENTION":
				//NOP
				break;
			case "PLAN_SELECTION":
			case "PLAN_NOT_FOUND":
				jsonObject.put("category", event);
				JSONObject selectionContext = new JSONObject();
				String[] meta0Parts = meta[0].split("\\|");
				
				// A plan-trace record uses fields 0, 1, 3 and 4 for identifier, context, file and
				// line. Four or more meta entries instead mean reason, file, line and identifier.
				if (meta0Parts.length >= 5) {
					// Meta captured from plan trace
					selectionContext.put("IDENTIFIER", meta0Parts[0]);
					JSONArray cAr = new JSONArray();
					cAr.put(meta0Parts[1]);
					selectionContext.put("CONTEXT", cAr);
					selectionContext.put("CODE_FILE", meta0Parts[3]);
					selectionContext.put("CODE_LINE", meta0Parts[4]);
				}
				else if (meta.length >= 4) {	
					selectionContext.put("REASON", meta[0]);
					selectionContext.put("CODE_FILE", meta[1]);
					selectionContext.put("CODE_LINE", meta[2]);
					selectionContext.put("IDENTIFIER", meta[3].trim());
				}
				else {
					selectionContext.put("PLAN", meta[0]);
				}
				jsonObject.put("contents", selectionContext);
				break;
			case "PLAN_TRACE":
				jsonObject.put("category", "PLAN_TRACE");
				JSONArray traces = new JSONArray();
				// Each entry needs at least five "|" fields.
				if (meta.length > 0) {
					for (String info : meta) {
						String[] infoParts = info.split("\\|");
						JSONObject planContext = new JSONObject();
						planContext.put("IDENTIFIER", infoParts[0]);
						JSONArray cArr = new JSONArray(); 
						cArr.put(infoParts[1]);
						planContext.put("CONTEXT", cArr);
						
						planContext.put("CODE_FILE", infoParts[3]);
						planContext.put("CODE_LINE", infoParts[4]);
						traces.put(planContext);
					}
					jsonObject.put("contents", traces);
				}
				else {
					jsonObject.put("contents", new JSONObject(""));
				}
				break;
			default:
				break;
		}
		
		JSONObject oContainer = new JSONObject();
		oContainer.put("log", container);

		return oContainer.toString();
	}

}
