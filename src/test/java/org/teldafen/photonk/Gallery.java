/*
 * Starts the gallery once for all tests and gives them helpers for its HTTP pages and its H2
 * database. start copies the test photos into a temporary directory, picks a free port and boots
 * the server there. It then fetches the unconfigured home page, posts the control panel form, adds
 * the member bob, signs in the member and admin browsers and scans the photos, leaving the results
 * in static fields the test classes read. Later calls to start return at once, so every test class
 * can call it. The database helpers open a new connection on each call, to the same H2 URL that
 * configure posts to the server.
 */
package org.teldafen.photonk;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.netkernel.standin.Main;

/**
 * The gallery as the tests use it: started once on a free port, with a temporary install
 * directory, photo folder (a copy of src/test/resources/photos), thumbnail folder and H2
 * database, configured through the control panel and scanned; and browsers that keep a session.
 */
public class Gallery
{
	public static Path root;
	public static Path photos;
	public static Path thumbs;
	static String url;
	static Browser guest;
	static Browser member;
	static Browser admin;
	/** The home page before the gallery was configured, and the control panel's answer to the first setup. */
	static HttpResponse<String> freshHome;
	static HttpResponse<String> firstSetup;

	public static synchronized void start() throws Exception
	{
		// root is set only by start, so it marks that start has already run; start is synchronized
		// so two test classes starting together do not both set up the gallery.
		if (root != null)
		{
			return;
		}
		root = Files.createTempDirectory("gallery");
		photos = root.resolve("photos");
		thumbs = Files.createDirectories(root.resolve("thumbs"));
		// The photos resource must be a plain folder on the class path, since its URI is turned
		// into a file system path.
		Path source = Paths.get(Gallery.class.getResource("/photos").toURI());
		// The walk gives the source folder first, which maps to photos itself, and gives each
		// folder before its files, so every directory exists before a file is copied into it.
		for (Path file : (Iterable<Path>)Files.walk(source)::iterator)
		{
			Path copy = photos.resolve(source.relativize(file).toString());
			if (Files.isDirectory(file))
			{
				Files.createDirectories(copy);
			}
			else
			{
				Files.copy(file, copy);
			}
		}
		int port;
		// Port 0 asks the system for a free port, which is released again before the server binds
		// it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Main.start(port, root.resolve("install").toString());
		url = "http://localhost:" + port;
		guest = new Browser();
		member = new Browser();
		admin = new Browser();
		// This must come before configure, because only an unconfigured gallery shows the
		// not-initialised error that the error-page test checks.
		freshHome = guest.get("/photonk/");
		// The first setup creates the database, so the USERS insert below can only run after it.
		firstSetup = configure(photos.toString(), thumbs, "org.h2.Driver");
		// The values follow the USERS columns in order: username, password, name and type 1.
		update("INSERT INTO USERS VALUES (?, ?, ?, ?)", "bob", "pw", "Bob", 1);
		member.post("/photonk/signin", "username", "bob", "password", "pw");
		// The admin account is not inserted here, so it comes with the created database; each
		// sign-in leaves a session cookie in that browser's own cookie store.
		admin.post("/photonk/signin", "username", "admin", "password", "admin");
		// The scan fills IMAGES and FOLDERS, which imageId and most tests read.
		admin.get("/photonk/scan");
	}

	/** Posts the control panel's form; aExtra are more name, value pairs, first, so that they win. */
	static HttpResponse<String> configure(String aBase, Path aThumbs, String aDriver, String... aExtra) throws Exception
	{
		// For example, configure(base, thumbs, driver, "jdbcConnection", other) posts
		// jdbcConnection twice, with other first, so the server takes other.
		List<String> form = new ArrayList<String>(Arrays.asList(aExtra));
		form.addAll(Arrays.asList("name", "Test Photos", "desc", "taken by tests", "url", url + "/photonk/",
			"base", aBase, "thumbCache", aThumbs + "/", "jdbcDriver", aDriver, "jdbcConnection", database(), "jdbcUser", "sa", "jdbcPassword", ""));
		return guest.post("/photonk/cp", form.toArray(new String[0]));
	}

	static String database()
	{
		// This is the same URL that configure posts as jdbcConnection, so the tests read and write
		// the server's own tables.
		return "jdbc:h2:" + root.resolve("db/photonk");
	}

	static void update(String aSql, Object... aValues) throws Exception
	{
		try (Connection connection = DriverManager.getConnection(database(), "sa", ""); PreparedStatement statement = connection.prepareStatement(aSql))
		{
			for (int i = 0; i < aValues.length; i++)
			{
				// JDBC parameters count from 1, so aValues[0] fills the first question mark.
				statement.setObject(i + 1, aValues[i]);
			}
			statement.executeUpdate();
		}
	}

	/** The first column of the first row, or null. */
	static Object value(String aSql, Object... aValues) throws Exception
	{
		try (Connection connection = DriverManager.getConnection(database(), "sa", ""); PreparedStatement statement = connection.prepareStatement(aSql))
		{
			for (int i = 0; i < aValues.length; i++)
			{
				statement.setObject(i + 1, aValues[i]);
			}
			ResultSet rows = statement.executeQuery();
			// Only the first row is read, and the result set is closed together with its
			// statement.
			return rows.next() ? rows.getObject(1) : null;
		}
	}

	public static String imageId(String aFilename) throws Exception
	{
		Object id = value("SELECT ID FROM IMAGES WHERE FILENAME=?", aFilename);
		// This is null when no image has that file name, for example after a rescan has removed
		// it.
		return id == null ? null : id.toString();
	}

	/** What aRun printed on System.out. */
	static String printed(Runnable aRun)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is replaced for the whole JVM while aRun runs, so output from any thread
		// lands in the buffer; finally puts the old stream back even if aRun throws.
		System.setOut(new PrintStream(printed, true));
		try
		{
			aRun.run();
		}
		finally
		{
			System.setOut(out);
		}
		// The bytes are decoded with the platform's default charset.
		return printed.toString();
	}

	static long count(Path aFolder) throws Exception
	{
		try (java.util.stream.Stream<Path> files = Files.walk(aFolder))
		{
			// Only regular files in all subfolders are counted; directories are not.
			return files.filter(Files::isRegularFile).count();
		}
	}

	static BufferedImage image(byte[] aBytes) throws Exception
	{
		// ImageIO.read gives null, not an exception, when no installed reader knows the bytes.
		return ImageIO.read(new ByteArrayInputStream(aBytes));
	}

	/** A browser with its own session; it does not follow redirects. */
	static class Browser
	{
		/**
		 * A client built without a redirect policy never follows redirects, so tests can read the
		 * Location header. The cookie manager belongs to this browser alone, which keeps its
		 * session separate from the other browsers.
		 */
		private final HttpClient mClient = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		HttpResponse<String> get(String aPath) throws Exception
		{
			return mClient.send(HttpRequest.newBuilder(URI.create(url + aPath)).build(), BodyHandlers.ofString());
		}

		HttpResponse<byte[]> bytes(String aPath) throws Exception
		{
			return mClient.send(HttpRequest.newBuilder(URI.create(url + aPath)).build(), BodyHandlers.ofByteArray());
		}

		BufferedImage image(String aPath) throws Exception
		{
			return Gallery.image(bytes(aPath).body());
		}

		/** Posts a form of name, value pairs. */
		HttpResponse<String> post(String aPath, String... aForm) throws Exception
		{
			StringBuilder body = new StringBuilder();
			// aForm must hold an even number of entries, or the last name has no value and the
			// index runs past the array; for example, "words", "a b" gives words=a+b.
			for (int i = 0; i < aForm.length; i += 2)
			{
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(aForm[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(aForm[i + 1], StandardCharsets.UTF_8));
			}
			return mClient.send(HttpRequest.newBuilder(URI.create(url + aPath)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString(body.toString())).build(), BodyHandlers.ofString());
		}

		/** Posts the words to search for and gives the results page. */
		String search(String aWords) throws Exception
		{
			// The post only stores the words and answers with a redirect, which this client does
			// not follow, so the results page is fetched separately.
			post("/photonk/search", "words", aWords);
			return get("/photonk/viewer/search/").body();
		}
	}
}
