/*
 * Runs the built poll webapp in an embedded Jetty server on a free port and drives its Voter,
 * Result, Choices and Image paths with the JDK HTTP client, checking the HTML, headers and status
 * codes it returns. Each start writes an override descriptor into a JUnit temporary folder that
 * points the results file there and can name a poll description file, so stored votes never cross
 * between tests. A test must call start before sending requests. The After method stops the last
 * server.
 */
package garbenex.servlet.examples.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the built webapp (target/poll) with its web.xml over HTTP on localhost.
 */
public class PollTest {
	/**
	 * Name of the voting cookie the tests expect for a poll titled "Favourite season"; assertions
	 * check it as a prefix of the Set-Cookie value.
	 */
	private static final String COOKIE = "vote_cookieFavourite_season";

	/**
	 * The rule gives each test a fresh folder and deletes it afterwards, which is what isolates
	 * result.xml between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A default client does not follow redirects, so the 302 from /Voter stays visible to the
	 * assertions.
	 */
	private final HttpClient client = HttpClient.newHttpClient();
	private Server server;

	private void start() throws Exception {
		// With a null URL no poll_url parameter is written, and the webapp uses the poll it ships
		// with, which has the options Spring, Summer, Autumn and Other.
		start(null);
	}

	/**
	 * Starts the webapp, its poll given by pollUrl when that is not null,
	 * and its results file a temporary one.
	 */
	private void start(String pollUrl) throws Exception {
		// The results file is always result.xml at the folder root, so each restart within one
		// test reads the votes stored by the earlier server.
		String xml = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
				+ param("poll_result_file", new File(tmp.getRoot(), "result.xml").getPath())
				+ (pollUrl == null ? "" : param("poll_url", pollUrl));
		// newFile returns a new, uniquely named file on each call, so every start in a test gets
		// its own override.
		File override = tmp.newFile();
		Files.writeString(override.toPath(), xml + "</web-app>");
		// Port 0 lets the system pick a free port; send reads the bound port back from the first
		// connector.
		server = new Server(0);
		// The path is relative to the working directory, so the webapp must already be built into
		// target/poll.
		WebAppContext webapp = new WebAppContext("target/poll", "/");
		// The override descriptor is applied after the webapp's own web.xml, so these context
		// parameters replace any of the same name.
		webapp.addOverrideDescriptor(override.getPath());
		server.setHandler(webapp);
		server.start();
	}

	private static String param(String name, String value) {
		return "<context-param><param-name>" + name + "</param-name><param-value>" + value + "</param-value></context-param>";
	}

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** A poll description in a temporary file, given as a file: URL */
	private String poll(String duration, String showResult, String type) throws Exception {
		File file = tmp.newFile();
		// The title matches the default poll's, so the COOKIE prefix still applies. The second
		// option requires filled-in text.
		Files.writeString(file.toPath(), "<poll><title>Favourite season</title><duration>" + duration
				+ "</duration><show-result>" + showResult + "</show-result><type>" + type + "</type>"
				+ "<vote><title>Spring</title></vote><vote><title>Other</title><fill-required>yes</fill-required></vote></poll>");
		return file.toURI().toString();
	}

	private HttpResponse<String> send(String path, String form, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path));
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		// A form makes the request a POST; without one the builder's default GET is sent.
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> vote(String form) throws Exception {
		return send("/Voter", form, null);
	}

	private String page(String path) throws Exception {
		return send(path, null, null).body();
	}

	private static void assertRedirectedToResult(HttpResponse<String> response) {
		assertEquals(302, response.statusCode());
		// Only the suffix is checked, so either an absolute or a relative Location passes.
		assertTrue(response.headers().firstValue("Location").get().endsWith("/Result"));
	}

	@Test
	public void voteFormShowsThePoll() throws Exception {
		start();
		String form = page("/Voter");
		assertTrue(form.contains("<h1>Favourite season</h1>"));
		for (String title : new String[] {"Spring", "Summer", "Autumn", "Other"}) {
			assertTrue(form.contains("type=\"radio\" name=\"vote\" value=\"" + title + "\""));
		}
		assertTrue(form.contains("<input type=\"text\" name=\"Other\">"));
		assertTrue(form.contains("<img src=\"Image/poll.gif\""));
	}

	@Test
	public void castingAVoteRecordsItAndSetsTheCookie() throws Exception {
		start();
		HttpResponse<String> cast = vote("vote=Other&Other=Rain");
		assertRedirectedToResult(cast);
		String cookie = cast.headers().firstValue("Set-Cookie").get();
		assertTrue(cookie.startsWith(COOKIE + "=Other;"));
		// 2592000 seconds is 30 × 86400, thirty days.
		assertTrue(cookie.contains("Max-Age=2592000"));
		// An empty vote is still redirected but sets no cookie and records nothing, so Other keeps
		// 1 of 1 votes, which is 100%.
		HttpResponse<String> none = vote("vote=");
		assertRedirectedToResult(none);
		assertFalse(none.headers().firstValue("Set-Cookie").isPresent());
		assertTrue(page("/Result").contains("<td>Other</td><td>100%</td>"));
	}

	@Test
	public void aVisitorWithACookieCannotVote() throws Exception {
		start();
		assertRedirectedToResult(send("/Voter", null, COOKIE + "=Other"));
		HttpResponse<String> again = send("/Voter", "vote=Spring", "vote_cookie=x");
		assertRedirectedToResult(again);
		assertFalse(again.headers().firstValue("Set-Cookie").isPresent());
		assertTrue(page("/Result").contains("<td>Spring</td><td>0%</td>"));
	}

	@Test
	public void resultsShowEachShareInPercent() throws Exception {
		start();
		assertTrue(page("/Result").contains("<td>Summer</td><td>0%</td>"));
		vote("vote=Spring");
		for (int i = 0; i < 3; i++) {
			vote("vote=Summer");
		}
		String result = page("/Result");
		// One vote out of four is 25%, and three out of four is 75%.
		assertTrue(result.contains("<td>Spring</td><td>25%</td>"));
		assertTrue(result.contains("<td>Summer</td><td>75%</td>"));
		assertTrue(result.contains("<td>Autumn</td><td>0%</td>"));
	}

	@Test
	public void choicesShowTheDistinctTextsLowerCased() throws Exception {
		start();
		vote("vote=Other&Other=Warm+Rain");
		// The texts differ only in case, so after lowercasing they collapse into one entry.
		vote("vote=Other&Other=warm+RAIN");
		assertTrue(page("/Choices").contains("<ul><li>warm rain</li></ul>"));
	}

	@Test
	public void imagesAreServedFromTheClasses() throws Exception {
		start();
		HttpResponse<String> image = send("/Image/poll.gif", null, null);
		assertEquals(200, image.statusCode());
		assertEquals("image/gif", image.headers().firstValue("Content-Type").get());
		assertEquals(404, send("/Image/missing.gif", null, null).statusCode());
		// %5C is an encoded backslash; this path must not reach files outside the image folder.
		assertEquals(404, send("/Image/..%5Cweb.xml", null, null).statusCode());
	}

	@Test
	public void resultsOutliveARestart() throws Exception {
		start();
		// %26 decodes to '&', which Choices must show HTML-escaped as &amp;.
		vote("vote=Other&Other=Sun%26Rain");
		vote("vote=Summer");
		server.stop();
		// The middle start names a poll file that does not exist. The final start shows that the
		// stored votes still survive: Other has 1 of 2 votes, which is 50%.
		start(new File(tmp.getRoot(), "missing.xml").toURI().toString());
		server.stop();
		start();
		assertTrue(page("/Result").contains("<td>Other</td><td>50%</td>"));
		assertTrue(page("/Choices").contains("<li>sun&amp;rain</li>"));
	}

	@Test
	public void durationUnitsGiveTheCookieAgeInSeconds() throws Exception {
		// 2w is 2 × 7 × 86400 = 1209600 seconds, 3d is 3 × 86400, 4h is 4 × 3600, 5m is 5 × 60,
		// and a bare number is already in seconds.
		String[][] cases = {{"2w", "1209600"}, {"3d", "259200"}, {"4h", "14400"}, {"5m", "300"}, {"7", "7"}};
		for (String[] duration : cases) {
			start(poll(duration[0], "yes", "single"));
			String cookie = vote("vote=Spring").headers().firstValue("Set-Cookie").get();
			assertTrue(duration[0], cookie.contains("Max-Age=" + duration[1]));
			server.stop();
		}
	}

	@Test
	public void resultsAreShownOnlyWhenThePollSaysYes() throws Exception {
		start(poll("1d", "yes", "single"));
		assertTrue(page("/Result").contains("<td>Spring</td><td>0%</td>"));
		server.stop();
		start(poll("1d", "no", "single"));
		// With show-result set to no, the page contains no percentages at all.
		assertFalse(page("/Result").contains("%"));
	}

	@Test
	public void multiSelectPollGivenByFileUrlRecordsEveryVoteCast() throws Exception {
		start(poll("1d", "yes", "multiselect"));
		assertTrue(page("/Voter").contains("type=\"checkbox\" name=\"vote\" value=\"Spring\""));
		HttpResponse<String> cast = vote("vote=Spring&vote=Other&Other=Snow");
		assertRedirectedToResult(cast);
		assertTrue(cast.headers().firstValue("Set-Cookie").get().startsWith(COOKIE + "="));
		String result = page("/Result");
		// The one multiselect ballot counts once for each checked option, so each option has 1 of
		// 2 votes, which is 50%.
		assertTrue(result.contains("<td>Spring</td><td>50%</td>"));
		assertTrue(result.contains("<td>Other</td><td>50%</td>"));
		assertTrue(page("/Choices").contains("<li>snow</li>"));
	}
}
