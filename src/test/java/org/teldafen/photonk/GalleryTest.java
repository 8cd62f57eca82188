/*
 * Tests the running gallery end to end through its HTTP pages, checking page text, headers and
 * database rows. All tests share the one server, database and signed-in browsers that
 * Gallery.start sets up, so changes made by one test stay for the others. For example, SETUSER
 * grants stay in place, Lake.jpg is retitled and its bytes replaced, and SunsetBeach gets new
 * tags. Tests that point the control panel at another database or cache folder post the usual
 * settings again in a finally block, so later tests see the shared ones.
 */
package org.teldafen.photonk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.teldafen.photonk.Gallery.admin;
import static org.teldafen.photonk.Gallery.configure;
import static org.teldafen.photonk.Gallery.guest;
import static org.teldafen.photonk.Gallery.imageId;
import static org.teldafen.photonk.Gallery.member;
import static org.teldafen.photonk.Gallery.photos;
import static org.teldafen.photonk.Gallery.root;
import static org.teldafen.photonk.Gallery.thumbs;
import static org.teldafen.photonk.Gallery.update;
import static org.teldafen.photonk.Gallery.url;
import static org.teldafen.photonk.Gallery.value;

import java.awt.image.BufferedImage;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.teldafen.photonk.datalayer.LuceneIndexAccessor;

/** One test for each job of the gallery, then the rules and error paths those jobs rest on. */
class GalleryTest
{
	@BeforeAll
	static void start() throws Exception
	{
		Gallery.start();
	}

	/**
	 * This gives null when the response has no Location header, that is, when it is not a
	 * redirect.
	 */
	private static String location(HttpResponse<?> aResponse)
	{
		return aResponse.headers().firstValue("Location").orElse(null);
	}

	/**
	 * Views are counted after the hit response returns, so this polls up to 50 times, 100 ms apart
	 * (about 5 seconds), and then asserts so that a timeout fails showing the actual count.
	 */
	private static void waitForViews(String aId, int aViews) throws Exception
	{
		for (int i = 0; i < 50 && !Integer.valueOf(aViews).equals(value("SELECT VIEWS FROM IMAGES WHERE ID=?", aId)); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(aViews, value("SELECT VIEWS FROM IMAGES WHERE ID=?", aId));
	}

	// 1: configure the installation and create the database

	@Test
	void theControlPanelSavesTheSettingsAndCreatesTheDatabase() throws Exception
	{
		// The first setup can only happen once per database, so its answer was kept by
		// Gallery.start.
		assertTrue(Gallery.firstSetup.body().contains("The database was created."), Gallery.firstSetup.body());
		String panel = guest.get("/photonk/cp").body();
		assertTrue(panel.contains("The database is there."), panel);
		assertTrue(panel.contains("value=\"" + photos + "\""), panel);
		// A new database starts with two sets; other tests use them as 1, Latest, and 2, Popular.
		assertEquals(2L, value("SELECT COUNT(*) FROM SETS"));
		// a database that lost its SETS table is made again, though a view still stands on IMAGES
		String other = "jdbc:h2:" + root.resolve("db2/photonk");
		try
		{
			// The extra jdbcConnection pair comes first in the form, so it wins over the default
			// one and the server creates a second database under db2.
			configure(photos.toString(), thumbs, "org.h2.Driver", "jdbcConnection", other);
			try (Connection connection = DriverManager.getConnection(other, "sa", ""))
			{
				connection.createStatement().execute("DROP TABLE SETS");
			}
			String page = configure(photos.toString(), thumbs, "org.h2.Driver", "jdbcConnection", other).body();
			assertTrue(page.contains("The database was created."), page);
		}
		finally
		{
			// The main database is posted back even if an assertion fails, since every later test
			// reads db/photonk.
			configure(photos.toString(), thumbs, "org.h2.Driver");
		}
	}

	@Test
	void theControlPanelRefusesABadFolderOrDriverAndSavesNothing() throws Exception
	{
		// The saved settings file is compared byte for byte before and after, to prove that
		// neither refused form wrote anything.
		Path saved = root.resolve("install/pds/photonk/config.xml");
		String before = Files.readString(saved);
		String page = configure(root.resolve("nothing").toString(), thumbs, "org.h2.Driver").body();
		// (?s) lets the dot match line breaks, so the error may come anywhere after the field's
		// name cell.
		assertTrue(page.matches("(?s).*base</td>.*must be a valid readable directory.*"), page);
		page = configure(photos.toString(), thumbs, "no.such.Driver").body();
		assertTrue(page.matches("(?s).*jdbcDriver</td>.*java.lang.ClassNotFoundException no.such.Driver.*"), page);
		assertEquals(before, Files.readString(saved));
	}

	// 2: sign in and out

	@Test
	void aUserSignsInIsSentWhereTheyWereGoingAndSignsOut() throws Exception
	{
		Gallery.Browser browser = new Gallery.Browser();
		// The redirect is a full URL of this gallery, so the sign-in sends the browser there.
		HttpResponse<String> response = browser.post("/photonk/signin", "username", "bob", "password", "pw", "redirect", url + "/photonk/viewer/filesystem/");
		assertEquals(url + "/photonk/viewer/filesystem/", location(response));
		assertTrue(browser.get("/photonk/").body().contains("signed in as Bob"));
		// force=true shows the sign-in form even to a signed-in user, while a plain GET of signin
		// signs out and sends the browser home.
		assertTrue(browser.get("/photonk/signin?force=true").body().contains("name=\"password\""));
		assertEquals("/photonk/", location(browser.get("/photonk/signin")));
		assertTrue(browser.get("/photonk/").body().contains(">sign in<"));
	}

	@Test
	void aWrongPasswordFailsAndARedirectElsewhereGoesHome() throws Exception
	{
		Gallery.Browser browser = new Gallery.Browser();
		assertTrue(browser.post("/photonk/signin", "username", "bob", "password", "wrong").body().contains("Login Failed"));
		assertFalse(browser.get("/photonk/").body().contains("signed in"));
		// A redirect to another host is not followed; the sign-in sends the browser to the home
		// page instead.
		assertEquals("/photonk/", location(browser.post("/photonk/signin", "username", "bob", "password", "pw", "redirect", "http://elsewhere.example/")));
	}

	// 3: the home page, for users and for admins

	@Test
	void theHomePageShowsTheGalleryAndAdminsGetTheirTools() throws Exception
	{
		String page = guest.get("/photonk/").body();
		// The lock icon beside filesystem shows that the guest may not browse the folders.
		for (String part : new String[] { "Test Photos", "taken by tests", "total images: 3", ">sign in<", "Latest", "Popular",
			"filesystem<img src=\"/photonk/pub/locked.gif\">", "action=\"/photonk/search\"" })
		{
			assertTrue(page.contains(part), part + " in " + page);
		}
		// A guest page must not link to the admin's user page.
		assertFalse(page.contains("/photonk/user/admin"));
		page = admin.get("/photonk/").body();
		for (String part : new String[] { "signed in as Default Administrator", "/photonk/user/admin", "/photonk/user/", "/photonk/cp", "/photonk/scan" })
		{
			assertTrue(page.contains(part), part + " in " + page);
		}
	}

	// 4: browse the photo folders

	@Test
	void membersBrowseTheFoldersAndGuestsAreSentToSignIn() throws Exception
	{
		assertTrue(member.get("/photonk/viewer/filesystem/").body().contains("href=\"/photonk/viewer/filesystem/holiday/\""));
		String tower = imageId("TallTower.jpg");
		// The name parameter carries the image id that the folder page opens.
		String page = member.get("/photonk/viewer/filesystem/holiday/?name=" + tower).body();
		// These strings are matched exactly as the page renders them, including the two spaces
		// after the comma.
		for (String part : new String[] { "<h2>TallTower</h2>", "<title>TallTower - ", "taken 12:30PM,  Monday 1 June 2020",
			"/photonk/imageid/thumb/" + imageId("Lake.jpg"), "<td>Make</td><td>TestCam</td>", "src=\"/photonk/pub/prevDisabled.gif\"" })
		{
			assertTrue(page.contains(part), part + " in " + page);
		}
		// The edit form is only given to admins.
		assertFalse(page.contains("changeImageDetails"));
		HttpResponse<String> response = guest.get("/photonk/viewer/filesystem/holiday/");
		// The guest's target comes back URL-encoded as the redirect parameter of the forced
		// sign-in.
		assertEquals("/photonk/signin?force=true&redirect=" + URLEncoder.encode(url + "/photonk/viewer/filesystem/holiday/", StandardCharsets.UTF_8), location(response));
		assertTrue(guest.get(location(response)).body().contains("name=\"password\""));
	}

	@Test
	void aPathThatLeavesTheBaseFolderIsRefused() throws Exception
	{
		// photos2 sits beside photos, so root/photos/../photos2 would pass a check that only
		// compares the path text with the base folder as a prefix.
		Files.createDirectories(root.resolve("photos2"));
		Files.copy(photos.resolve("SunsetBeach.jpg"), root.resolve("outside.jpg"));
		// The dots are sent percent-encoded so that they reach the server unresolved.
		for (String path : new String[] { "viewer/filesystem/%2E%2E/", "viewer/filesystem/%2E%2E/photos2/", "image/original/%2E%2E/outside.jpg" })
		{
			HttpResponse<String> response = member.get("/photonk/" + path);
			assertEquals(500, response.statusCode());
			assertTrue(response.body().contains("java.io.FileNotFoundException"), response.body());
		}
		// The refused folder must not have been recorded.
		assertNull(value("SELECT ID FROM FOLDERS WHERE PATH LIKE ?", "%photos2%"));
	}

	// 5: browse sets

	@Test
	void membersSeeTheirSetsAndOthersAreLocked() throws Exception
	{
		// This grants bob set 1 for the rest of the run.
		update("INSERT INTO SETUSER VALUES (?, ?)", "bob", 1);
		String tower = imageId("TallTower.jpg");
		String sets = member.get("/photonk/viewer/set/").body();
		assertTrue(sets.contains(">Latest</a>") && sets.contains(">Popular<img src=\"/photonk/pub/locked.gif\">"), sets);
		String latest = member.get("/photonk/viewer/set/1/").body();
		assertTrue(latest.contains("/photonk/imageid/thumb/" + tower) && latest.contains("/photonk/setfeed/1"), latest);
		assertTrue(member.get("/photonk/set/1/" + tower).body().contains("<h2>TallTower</h2>"));
		assertTrue(location(member.get("/photonk/viewer/set/2/")).startsWith("/photonk/signin?force=true"));
		// The Location is read before ENABLED is set back and asserted only afterwards, so a
		// failed check cannot leave set 2 disabled for other tests; String.valueOf turns a missing
		// header into a plain failure instead of an exception.
		update("UPDATE SETS SET ENABLED=? WHERE ID=?", 0, 2);
		String disabled = location(member.get("/photonk/viewer/set/2/"));
		update("UPDATE SETS SET ENABLED=? WHERE ID=?", 1, 2);
		assertTrue(String.valueOf(disabled).startsWith("/photonk/signin?force=true"), disabled);
	}

	// 6: search names, descriptions and tags

	@Test
	void theSearchFindsWordsOfANameStemmedAndSplitAtCapitals() throws Exception
	{
		// towers only matches TallTower if the query is stemmed and the name is split at its
		// capital.
		assertEquals("/photonk/viewer/search/", location(member.post("/photonk/search", "words", "towers")));
		String page = member.get("/photonk/viewer/search/").body();
		assertTrue(page.contains("title=\"TallTower\""), page);
		assertFalse(page.contains("title=\"SunsetBeach\""), page);
	}

	@Test
	void aFieldQuerySearchesOnlyTheFieldItNames() throws Exception
	{
		assertTrue(member.search("name:sunset").contains("title=\"SunsetBeach\""));
		assertFalse(member.search("desc:sunset").contains("title=\"SunsetBeach\""));
	}

	// 7: keep the text index current (the deletions: aRescanAddsNewFoldersAndForgetsRemovedOnes)

	@Test
	void anEditedImageIsFoundByItsNewTags() throws Exception
	{
		String sunset = imageId("SunsetBeach.jpg");
		// The tags are checked before and after the edit with no rescan in between, so the edit
		// itself must update the index.
		assertFalse(member.search("lighthouse").contains("title=\"SunsetBeach\""));
		admin.post("/photonk/changeImageDetails", "id", sunset, "title", "SunsetBeach", "desc", "", "tags", "lighthouse", "redirect", "/photonk/");
		assertTrue(member.search("lighthouse").contains("title=\"SunsetBeach\""));
	}

	// 8: serve images

	@Test
	void imagesComeInEachSizeTurnedByTheirOrientationAndThumbnailsAreCached() throws Exception
	{
		String tower = imageId("TallTower.jpg");
		BufferedImage thumb = guest.image("/photonk/imageid/thumb/" + tower);
		// The thumbnail is square, and the count below shows it was written to the cache folder.
		assertEquals(75, thumb.getWidth());
		assertEquals(75, thumb.getHeight());
		assertTrue(Gallery.count(thumbs) > 0);
		BufferedImage medium = guest.image("/photonk/image/medium/holiday/TallTower.jpg");
		// The 480 by 640 medium image has the same 3:4 portrait ratio as the stored 30 by 40, so
		// it was turned by its orientation.
		assertEquals(480, medium.getWidth());
		assertEquals(640, medium.getHeight());
		assertEquals(1440, guest.image("/photonk/imageid/large/" + tower).getHeight());
		assertArrayEquals(Files.readAllBytes(photos.resolve("holiday/TallTower.jpg")), guest.bytes("/photonk/imageid/original/" + tower).body());
	}

	@Test
	void imageMagickMakesTheMediumImageWhenConfigured() throws Exception
	{
		// A new, empty cache makes the server build the medium image again instead of reading the
		// one already cached in the shared folder.
		Path cache = Files.createTempDirectory(root, "magick");
		configure(photos.toString(), cache, "org.h2.Driver", "useImageMagick", "true");
		try
		{
			byte[] medium = guest.bytes("/photonk/imageid/medium/" + imageId("TallTower.jpg")).body();
			// ImageMagick writes JFIF 1.01, ImageIO 1.02
			assertEquals(1, medium[12]);
			assertEquals(640, Gallery.image(medium).getHeight());
		}
		finally
		{
			configure(photos.toString(), thumbs, "org.h2.Driver");
		}
	}

	@Test
	void anUnknownImageTypeIsRefused() throws Exception
	{
		HttpResponse<String> response = guest.get("/photonk/imageid/huge/" + imageId("Lake.jpg"));
		assertEquals(500, response.statusCode());
		// Both the error id and its message must reach the error page.
		assertTrue(response.body().contains("EX_PHOTONK_BAD_IMAGE_TYPE") && response.body().contains("There is no image type huge."), response.body());
	}

	@Test
	void widthAndHeightAreSwappedForOrientationSix() throws Exception
	{
		// TallTower is stored 30 wide and 40 high after the swap, while SunsetBeach's width of 48
		// is the value the replaced-photo test expects to see later.
		assertEquals(30, value("SELECT WIDTH FROM IMAGES WHERE FILENAME=?", "TallTower.jpg"));
		assertEquals(40, value("SELECT HEIGHT FROM IMAGES WHERE FILENAME=?", "TallTower.jpg"));
		assertEquals(48, value("SELECT WIDTH FROM IMAGES WHERE FILENAME=?", "SunsetBeach.jpg"));
	}

	@Test
	void aReplacedPhotoGetsItsNewSizeWhenItsThumbnailIsRemade() throws Exception
	{
		Path lake = photos.resolve("holiday/Lake.jpg");
		// Fetching the thumbnail first makes sure one is cached before the photo changes.
		guest.image("/photonk/imageid/thumb/" + imageId("Lake.jpg"));
		Files.write(lake, Files.readAllBytes(photos.resolve("SunsetBeach.jpg")));
		// The file is dated two minutes ahead so it is surely newer than the cached thumbnail,
		// even when the write falls in the same second.
		Files.setLastModifiedTime(lake, FileTime.fromMillis(System.currentTimeMillis() + 120000));
		guest.image("/photonk/imageid/thumb/" + imageId("Lake.jpg"));
		// 48 is SunsetBeach's width, whose bytes Lake.jpg now holds; the file keeps its name, so
		// later tests still find it as Lake.jpg.
		assertEquals(48, value("SELECT WIDTH FROM IMAGES WHERE FILENAME=?", "Lake.jpg"));
	}

	// 9: edit an image's and its folder's details

	@Test
	void adminsEditAnImageAndItsFolder() throws Exception
	{
		String lake = imageId("Lake.jpg");
		String back = "/photonk/viewer/filesystem/holiday/?name=" + lake;
		String form = admin.get(back).body();
		// The page itself is sent as the hidden redirect, so the edit returns to it.
		assertTrue(form.contains("name=\"redirect\" type=\"hidden\" value=\"" + back + "\""), form);
		// The quoted tag is kept as one tag with its space, so this posts two tags, shown below as
		// "boat; north shore;", and renames the holiday folder in the same request.
		HttpResponse<String> response = admin.post("/photonk/changeImageDetails", "id", lake, "title", "LakeComo", "desc", "calm water",
			"tags", "boat \"north shore\"", "folder-id", value("SELECT ID FROM FOLDERS WHERE PATH=?", "/holiday/").toString(),
			"folder-title", "Holidays", "folder-desc", "summer", "redirect", back);
		assertEquals(back, location(response));
		String page = admin.get(back).body();
		for (String part : new String[] { "<h2>LakeComo</h2>", "<p>calm water</p>", "boat; north shore;", "value=\"Holidays\"" })
		{
			assertTrue(page.contains(part), part + " in " + page);
		}
	}

	@Test
	void membersCannotEditImages() throws Exception
	{
		String sunset = imageId("SunsetBeach.jpg");
		// A member's edit is answered with an error and the stored name stays as it was.
		assertEquals(500, member.post("/photonk/changeImageDetails", "id", sunset, "title", "Mine", "desc", "", "tags", "", "redirect", "/").statusCode());
		assertEquals("SunsetBeach", value("SELECT NAME FROM IMAGES WHERE ID=?", sunset));
	}

	// 10: count views and the Popular set

	@Test
	void aViewCountsOnceAnHourForEachUserAndMakesAnImagePopular() throws Exception
	{
		String tower = imageId("TallTower.jpg");
		member.get("/photonk/hit/" + tower);
		// The second hit by the same user falls within the hour, so the count must stay at 1; the
		// 500 ms sleep gives a late update time to show before the count is checked again.
		waitForViews(tower, 1);
		member.get("/photonk/hit/" + tower);
		Thread.sleep(500);
		waitForViews(tower, 1);
		admin.get("/photonk/hit/" + tower);
		// A hit by another user counts again.
		waitForViews(tower, 2);
		// This grants the admin the Popular set, so its page can be read and must now show the
		// viewed image.
		update("INSERT INTO SETUSER VALUES (?, ?)", "admin", 2);
		assertTrue(admin.get("/photonk/viewer/set/2/").body().contains("/photonk/imageid/thumb/" + tower));
		// This matches bob's row in the user table on the admin's home page.
		assertTrue(admin.get("/photonk/").body().matches("(?s).*>bob</a></td><td>Bob</td><td>1</td><td>1</td><td>20.*"));
	}

	// 11: rescan all folders, and a folder removed from disk

	@Test
	void aRescanAddsNewFoldersAndForgetsRemovedOnes() throws Exception
	{
		Path extra = Files.createDirectories(photos.resolve("extra"));
		Files.copy(photos.resolve("holiday/TallTower.jpg"), extra.resolve("Harbour.jpg"));
		// The scan answers with a redirect home, and the new file is searchable by its name right
		// away.
		assertEquals("/photonk/", location(admin.get("/photonk/scan")));
		assertTrue(member.search("harbour").contains("title=\"Harbour\""));
		// a stored photo that changed and can't be read stays listed
		Files.writeString(extra.resolve("Harbour.jpg"), "not a photo");
		for (Path changed : new Path[] { extra.resolve("Harbour.jpg"), extra })
		{
			// Both the file and its folder are dated ahead, so each looks changed to the next
			// rescan.
			Files.setLastModifiedTime(changed, FileTime.fromMillis(System.currentTimeMillis() + 120000));
		}
		admin.get("/photonk/scan");
		assertNotNull(imageId("Harbour.jpg"));
		Files.delete(extra.resolve("Harbour.jpg"));
		Files.delete(extra);
		// With the folder gone from disk, the rescan must drop its images, its folder row and
		// their index entries.
		admin.get("/photonk/scan");
		assertNull(imageId("Harbour.jpg"));
		assertNull(value("SELECT ID FROM FOLDERS WHERE PATH=?", "/extra/"));
		assertFalse(member.search("harbour").contains("title=\"Harbour\""));
	}

	// 12: pre-generate thumbnails

	@Test
	void precacheMakesTheMediumImages() throws Exception
	{
		// A new, empty cache means the count below only sees files made by this precache run.
		Path cache = Files.createTempDirectory(root, "precache");
		configure(photos.toString(), cache, "org.h2.Driver");
		try
		{
			assertEquals("done", admin.get("/photonk/precache/3").body());
			// There must be one cached file for each image row; COUNT(*) comes back from H2 as a
			// Long, which the cast relies on.
			assertEquals((long)value("SELECT COUNT(*) FROM IMAGES"), Gallery.count(cache));
		}
		finally
		{
			configure(photos.toString(), thumbs, "org.h2.Driver");
		}
	}

	// 13: the RSS feed of a set, 14: the sets table

	@Test
	void aSetHasAnRssFeed() throws Exception
	{
		// Granting the guest set 1 lets the guest's browser read the feed.
		update("INSERT INTO SETUSER VALUES (?, ?)", "guest", 1);
		String tower = imageId("TallTower.jpg");
		String feed = guest.get("/photonk/setfeed/1").body();
		// The feed's links are absolute, built from the gallery's configured url.
		for (String part : new String[] { "<rss", "<title>Latest</title>", "<link>" + url + "/photonk/set/1/" + tower + "</link>",
			"url=\"" + url + "/photonk/imageid/large/" + tower + "\"" })
		{
			assertTrue(feed.contains(part), part + " in " + feed);
		}
	}

	@Test
	void theSetsTableListsTheSets() throws Exception
	{
		// The sets table is served as XML, with the columns as elements named in upper case.
		String table = guest.get("/photonk/sets").body();
		assertTrue(table.contains("<NAME>Latest</NAME>") && table.contains("<NAME>Popular</NAME>") && table.contains("IMAGES_BY_CREATETIME"), table);
	}

	// 15: manage users

	@Test
	void adminsAddEditAndDeleteUsers() throws Exception
	{
		// Posting to /photonk/user/ with no name in the path adds a user; saving sends the browser
		// home.
		assertEquals("/photonk/", location(admin.post("/photonk/user/", "username", "carol", "name", "Carol", "password", "secret", "type", "1", "submit", "save")));
		assertTrue(admin.get("/photonk/").body().contains("href=\"/photonk/user/carol\""));
		// The same form posted to the user's own path saves changes, and submit=delete removes the
		// row.
		admin.post("/photonk/user/carol", "username", "carol", "name", "Carol C", "password", "secret", "type", "2", "submit", "save");
		assertTrue(admin.get("/photonk/user/carol").body().contains("value=\"Carol C\""));
		assertEquals(2, value("SELECT TYPE FROM USERS WHERE USERNAME=?", "carol"));
		admin.post("/photonk/user/carol", "username", "carol", "name", "Carol C", "password", "secret", "type", "2", "submit", "delete");
		assertNull(value("SELECT TYPE FROM USERS WHERE USERNAME=?", "carol"));
	}

	@Test
	void theUserFormShowsItsErrorsAndOnlyAdminsEditOthers() throws Exception
	{
		// Every empty field is reported at once on the same page.
		String page = admin.post("/photonk/user/", "username", "", "name", "", "password", "", "type", "1", "submit", "save").body();
		for (String error : new String[] { "username must be set", "name must be set", "password must be set" })
		{
			assertTrue(page.contains(error), error + " in " + page);
		}
		assertTrue(admin.post("/photonk/user/", "username", "admin", "name", "A", "password", "p", "type", "1", "submit", "save").body().contains("username already exists"));
		// A member opening someone else's page is sent to sign in.
		assertTrue(location(member.get("/photonk/user/admin")).startsWith("/photonk/signin"));
		assertTrue(member.get("/photonk/user/bob").body().contains("value=\"Bob\""));
		// A member may save their own page, but the type they post is not kept: bob stays type 1.
		member.post("/photonk/user/bob", "username", "bob", "name", "Bob", "password", "pw", "type", "2", "submit", "save");
		assertEquals(1, value("SELECT TYPE FROM USERS WHERE USERNAME=?", "bob"));
	}

	// 16: error pages (a fresh install's home page: Gallery.freshHome)

	@Test
	void unknownPagesFreshInstallsAndFailuresHaveTheirErrorPages() throws Exception
	{
		// This page was fetched by Gallery.start before the first setup.
		assertEquals(500, Gallery.freshHome.statusCode());
		assertTrue(Gallery.freshHome.body().contains("EX_PHOTONK_NOT_INITIALISED"), Gallery.freshHome.body());
		HttpResponse<String> response = guest.get("/photonk/no/such/page");
		assertEquals(404, response.statusCode());
		assertTrue(response.body().contains("EX_NOT_FOUND"));
		// A non-numeric id fails while being parsed, and that exception reaches the error page.
		response = guest.get("/photonk/imageid/thumb/x");
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("java.lang.NumberFormatException"), response.body());
	}

	// 17: the request audit log and a one-day Expires on images

	@Test
	void requestsArePrintedAndImagesExpireInADay() throws Exception
	{
		// Runnable cannot throw checked exceptions, so the request's exception is wrapped; printed
		// restores System.out either way.
		assertTrue(Gallery.printed(() -> {
			try
			{
				guest.get("/photonk/sets");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}).contains("res:/photonk/sets"));
		for (String path : new String[] { "/photonk/imageid/thumb/" + imageId("TallTower.jpg"), "/photonk/pub/feed.gif" })
		{
			ZonedDateTime expires = ZonedDateTime.parse(guest.bytes(path).headers().firstValue("Expires").get(), DateTimeFormatter.RFC_1123_DATE_TIME);
			// Expires must be within 60 seconds of now plus 86400 seconds (one day), which allows
			// for the request's own time and the header's whole seconds.
			assertTrue(Math.abs(expires.toEpochSecond() - System.currentTimeMillis() / 1000 - 86400) < 60, expires.toString());
		}
		// Pages that are not images carry no Expires header.
		assertTrue(guest.get("/photonk/sets").headers().firstValue("Expires").isEmpty());
	}

	// 18: the camel-case splitter's own run

	@Test
	void theCamelCaseSplitterPrintsItsSample()
	{
		// trim drops the line break the sample printed after its text.
		assertEquals("Test Stuff USA California 2040 Example Labs Sam 2", Gallery.printed(() -> LuceneIndexAccessor.main(new String[0])).trim());
	}
}
