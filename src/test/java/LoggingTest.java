/*
 * Drives STAgArch agents, STLogger and WebLogger end to end against an in-process LogServer, whose
 * handler unwraps the log object of each posted body into a queue. Agents run on their own threads
 * from .asl text written to a temporary directory, all in one runner, so entries from every test
 * mix in the queue and are picked out by their source agent. Formatting tests call onEvent
 * directly and compare the posted payloads as plain maps.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import http.WebLogger;
import jason.asSemantics.Agent;
import jason.asSyntax.ASSyntax;
import jason.bb.DefaultBeliefBase;
import jason.infra.centralised.CentralisedAgArch;
import jason.infra.centralised.RunCentralisedMAS;
import jason.runtime.Settings;
import pkg.STAgArch;
import pkg.STLogger;

/**
 * Runs agents whose architecture is pkg.STAgArch, as Jason's centralised runner does,
 * and reads the entries that arrive at a log server on a loopback port.
 */
public class LoggingTest {

	/**
	 * Static, so one directory serves every test in the class.
	 */
	@TempDir
	static Path sources;
	static RunCentralisedMAS mas;
	static HttpServer server;
	/**
	 * Shared by every test, so agents started by earlier tests may still add entries while a later
	 * test reads.
	 */
	static BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startServer() throws Exception {
		mas = new RunCentralisedMAS();
		server = startServer(received);
	}

	static HttpServer startServer(BlockingQueue<JSONObject> queue) throws Exception {
		// A body that is not JSON with a log object makes the handler throw, and nothing is
		// queued.
		return LogServer.start(0, body -> queue.add(new JSONObject(body).getJSONObject("log")));
	}

	@BeforeEach
	void pointLoggerAtServer() {
		// Reset before each test because WebLogger's address is global and
		// setServerAddressSendsTheNextEntriesThere points it at another server.
		WebLogger.setServerAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/log/");
	}

	@AfterAll
	static void stop() {
		// Stops the agents that any test has added to the runner.
		mas.getAgs().values().forEach(CentralisedAgArch::stopAg);
		server.stop(0);
	}

	static CentralisedAgArch startAgent(String name, String asl) throws Exception {
		Path src = Files.writeString(sources.resolve(name + ".asl"), asl);
		CentralisedAgArch arch = new CentralisedAgArch();
		arch.setAgName(name);
		// Builds STAgArch as the only architecture over a plain Agent with default settings,
		// reading the program from the file just written.
		arch.createArchs(List.of(STAgArch.class.getName()), Agent.class.getName(), null, src.toString(), new Settings(), mas);
		mas.addAg(arch);
		// Each agent runs its reasoning cycles on a thread of its own, so entries arrive
		// asynchronously.
		new Thread(arch).start();
		return arch;
	}

	/** The agent's entries, in the order they arrived, up to the first of the given category */
	static List<JSONObject> entriesUntil(BlockingQueue<JSONObject> queue, String agent, String category) throws Exception {
		List<JSONObject> entries = new ArrayList<>();
		while (true) {
			// Each wait lasts up to ten seconds, and a null fails the test. Entries of other
			// agents are taken off the queue and discarded, so later readers cannot see them.
			JSONObject entry = queue.poll(10, TimeUnit.SECONDS);
			assertNotNull(entry, "no " + category + " entry from " + agent);
			if (entry.getJSONObject("source").getString("agent").equals(agent)) {
				entries.add(entry);
				// optString yields an empty string when a payload has no category, so such entries
				// never match.
				if (entry.getJSONObject("payload").optString("category").equals(category)) {
					return entries;
				}
			}
		}
	}

	/** The contents of the agent's first entry of the given category */
	static JSONObject contentsOf(String agent, String category) throws Exception {
		List<JSONObject> entries = entriesUntil(received, agent, category);
		// The last entry in the list is the one that matched the category.
		return entries.get(entries.size() - 1).getJSONObject("payload").getJSONObject("contents");
	}

	@Test
	void suspendedActionPostsBeliefsThenAction() throws Exception {
		CentralisedAgArch arch = startAgent("picker", "!go.\n"
				+ "+!go <- +seen(apple); +position(cell(2,f(3)))[percept_type(location)]; pick(basket(apple), \"Red\").\n");
		List<JSONObject> entries = entriesUntil(received, "picker", "ACTION");
		JSONObject action = entries.get(entries.size() - 1);
		JSONObject sense = entries.get(entries.size() - 2);

		assertEquals(Map.of("IDENTIFIER", "pick(basket(apple),\"Red\")", "PARAMETERS", "basket(apple),\"Red\"", "CODE_FILE", sources.resolve("picker.asl").toString(), "CODE_LINE", "2"),
				action.getJSONObject("payload").getJSONObject("contents").toMap());
		// The entry just before the action is a belief dump. Its type is the percept_type
		// annotation, or belief when there is none, and full_source keeps every annotation,
		// including the added source(self).
		assertEquals(Map.of("category", "SENSE", "contents", Map.of("ACTION", "DUMP", "VALUES", List.of(
				Map.of("value", "seen(apple)", "source", "self", "type", "belief", "full_source", "[source(self)]"),
				Map.of("value", "position(cell(2,f(3)))", "source", "self", "type", "location", "full_source", "[percept_type(location),source(self)]")))),
				sense.getJSONObject("payload").toMap());
		// The dump and the action share one reasoning cycle, and that cycle must already have been
		// reached by the agent.
		int cycle = action.getJSONObject("time").getInt("reasoning_cycle");
		assertEquals(cycle, sense.getJSONObject("time").getInt("reasoning_cycle"));
		assertTrue(cycle > 0 && cycle <= arch.getCycleNumber(), "reasoning cycle " + cycle + " of " + arch.getCycleNumber());
	}

	@Test
	void getSessionIdBindsTheLoggerSession() throws Exception {
		startAgent("session", "!go.\n+!go <- jason.get_session_id(S); report(S).\n");
		// The session ID is bound as a string term, so the parameters show it in quotes.
		assertEquals("\"" + STLogger.getSessionID() + "\"", contentsOf("session", "ACTION").getString("PARAMETERS"));
	}

	@Test
	void timeCheckBindsTheCurrentTime() throws Exception {
		long before = System.currentTimeMillis();
		startAgent("clock", "!go.\n+!go <- time.check(T); report(T).\n");
		// The quotes are stripped before parsing, and the bound milliseconds must lie between the
		// test's start and now.
		long time = Long.parseLong(contentsOf("clock", "ACTION").getString("PARAMETERS").replace("\"", ""));
		assertTrue(before <= time && time <= System.currentTimeMillis());
	}

	@Test
	void initStagLoggerPostsTheAgentsEvents() throws Exception {
		startAgent("watcher", "!go.\n+!go <- jason.init_stag_logger; +seen(apple).\n");
		// The trace keeps the event's trigger but drops its annotations.
		assertEquals("+seen(apple)", contentsOf("watcher", "EVENT").getString("TRACE"));
	}

	@Test
	void setServerAddressSendsTheNextEntriesThere() throws Exception {
		BlockingQueue<JSONObject> redirected = new LinkedBlockingQueue<>();
		HttpServer other = startServer(redirected);
		try {
			startAgent("mover", "!go.\n+!go <- jason.set_server_address(\"http://127.0.0.1:"
					+ other.getAddress().getPort() + "/log/\"); move(1).\n");
			// Only the redirected queue is read here; finally stops the second server even when
			// the wait fails.
			entriesUntil(redirected, "mover", "ACTION");
		} finally {
			other.stop(0);
		}
	}

	@Test
	void postsLeaveNoConnectionOpen() throws Exception {
		// Counts the entries of /proc/self/fd, so this check needs a system that provides that
		// directory.
		long before = openFiles();
		for (int i = 0; i < 20; i++) {
			WebLogger.post("{\"log\":{\"source\":{\"agent\":\"poster\"}}}");
		}
		long opened = openFiles() - before;
		// Twenty posts may add fewer than ten descriptors, which leaves room for descriptors
		// opened elsewhere at the same time.
		assertTrue(opened < 10, opened + " more files open");
	}

	/** This process's open files, sockets among them */
	static long openFiles() throws IOException {
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.count();
		}
	}

	/** Calls STLogger.onEvent and returns the payloads that it posted */
	static List<Map<String, Object>> onEvent(String event, String... meta) {
		// Clearing first keeps out earlier entries, though it also drops any entries that running
		// agents have posted.
		received.clear();
		STLogger.getInstance("formatter", null).onEvent(event, meta, "");
		List<Map<String, Object>> payloads = new ArrayList<>();
		// The queue is read at once, with no waiting, right after onEvent returns.
		for (JSONObject entry : received) {
			if (entry.getJSONObject("source").getString("agent").equals("formatter")) {
				payloads.add(entry.getJSONObject("payload").toMap());
			}
		}
		return payloads;
	}

	static void assertPosted(String category, Object contents, List<Map<String, Object>> posted) {
		// Each call that posts is expected to post an empty belief dump first and then the entry
		// itself.
		assertEquals(List.of(Map.of("category", "SENSE", "contents", Map.of("ACTION", "DUMP", "VALUES", List.of())),
				Map.of("category", category, "contents", contents)), posted);
	}

	@Test
	void onEventFormatsEachKindOfEntry() {
		// For example, seen(apple)[source(self)] yields VALUE seen(apple), without annotations,
		// and SOURCE self.
		assertPosted("SENSE", Map.of("ACTION", "INCLUDE", "VALUE", "seen(apple)", "SOURCE", "self"),
				onEvent("ADDED-BELIEF", "seen(apple)[source(self)]"));
		assertPosted("SENSE", Map.of("ACTION", "EXCLUDE", "VALUE", "seen(apple)", "SOURCE", "percept"),
				onEvent("REMOVED_BELIEF", "seen(apple)[source(percept)]"));
		assertPosted("SENSE", Map.of("ACTION", "WIPE"), onEvent("CLEARED-BELIEFS"));
		assertPosted("ACTION", Map.of("IDENTIFIER", "jump", "PARAMETERS", "", "CODE_FILE", "bob.asl", "CODE_LINE", "5"),
				onEvent("PENDING-ACTION", "jump", "bob.asl", "5"));
		// The meta holds an event line, a newline, then an intention; only the first line is used,
		// without its annotations.
		assertPosted("EVENT", Map.of("TRACE", "+seen(apple)"), onEvent("EVENT", "+seen(apple)[source(self)]\n[im1: +!go]"));
		// a repeated entry is posted again; only a repeated PLAN_TRACE is not
		assertPosted("EVENT", Map.of("TRACE", "+seen(apple)"), onEvent("EVENT", "+seen(apple)[source(self)]\n[im1: +!go]"));
	}

	@Test
	void onEventFormatsPlansAndSkipsRepeatedTraces() {
		// Pipe-separated plan text is read as label, context, trigger, file and line, and the
		// trigger is left out of the contents.
		assertPosted("PLAN_SELECTION", Map.of("IDENTIFIER", "@p1", "CONTEXT", List.of("seen(X)"), "CODE_FILE", "bob.asl", "CODE_LINE", "4"),
				onEvent("PLAN_SELECTION", "@p1|seen(X)|+!go|bob.asl|4"));
		// The identifier is trimmed, so " +!go " becomes +!go.
		assertPosted("PLAN_NOT_FOUND", Map.of("REASON", "no applicable plan", "CODE_FILE", "bob.asl", "CODE_LINE", "9", "IDENTIFIER", "+!go"),
				onEvent("PLAN_NOT_FOUND", "no applicable plan", "bob.asl", "9", " +!go "));
		// Plan text without pipes is posted whole under PLAN.
		assertPosted("PLAN_SELECTION", Map.of("PLAN", "+!go <- pick(apple)"), onEvent("PLAN_SELECTION", "+!go <- pick(apple)"));

		String[] trace = { "@p1|seen(X)|+!go|bob.asl|4", "@p2|true|+!go|bob.asl|6" };
		assertPosted("PLAN_TRACE", List.of(Map.of("IDENTIFIER", "@p1", "CONTEXT", List.of("seen(X)"), "CODE_FILE", "bob.asl", "CODE_LINE", "4"),
				Map.of("IDENTIFIER", "@p2", "CONTEXT", List.of("true"), "CODE_FILE", "bob.asl", "CODE_LINE", "6")), onEvent("PLAN_TRACE", trace));
		// Repeating the same trace posts nothing, not even the belief dump.
		assertEquals(List.of(), onEvent("PLAN_TRACE", trace));
		// an entry without contents is not posted, only the belief dump before it
		assertEquals(1, onEvent("RUNNING-INTENTION", "[im1: +!go]").size());
	}

	@Test
	void parseBBStringReadsBeliefsWithNestedTerms() throws Exception {
		DefaultBeliefBase bb = new DefaultBeliefBase();
		bb.add(ASSyntax.parseLiteral("path([a,b],f(c))[source(self)]"));
		bb.add(ASSyntax.parseLiteral("position(cell(2,f(3)))[percept_type(location),source(percept)]"));
		bb.add(ASSyntax.parseLiteral("note(\"a=b\")[source(self)]"));
		bb.add(ASSyntax.parseLiteral("msg(\"hi :)\")[source(self)]"));
		// The preemptive timeout turns a parse that hangs on nested terms or on quoted strings
		// into a test failure. Each record reads value|source|type|full_source and ends with a
		// semicolon.
		String records = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> STAgArch.parseBBString(bb.toString()));
		assertTrue(records.contains("path([a,b],f(c))|self||[source(self)];"), records);
		assertTrue(records.contains("note(\"a=b\")|self||[source(self)];"), records);
		assertTrue(records.contains("position(cell(2,f(3)))|percept|location|[percept_type(location),source(percept)];"), records);
	}
}
