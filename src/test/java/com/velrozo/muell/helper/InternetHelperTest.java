/*
 * Calls InternetHelper's loaders and executable getters against the server and checks what they
 * parse and where they store it, as well as its host parsing, hostname verifier and the Town and
 * News data rules. Getters are run with execute and then get(10, SECONDS), so each check blocks on
 * the result; null is expected for unknown ids and while server.failAll is set. The load methods
 * write into ApplicationData and are awaited with waitFor, settle or an EventBus event.
 */
package com.velrozo.muell.helper;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velrozo.muell.AppTestSupport;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.busevents.NewsLoadedEvent;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.calendar.JsonCalendar;
import com.velrozo.muell.datatypes.news.News;
import com.velrozo.muell.datatypes.wizard.Town;

import java.text.SimpleDateFormat;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InternetHelperTest extends AppTestSupport {

    /**
     * Set by onEvent once loadNews posts NewsLoadedEvent; the news test registers this instance on
     * the default EventBus.
     */
    private NewsLoadedEvent newsEvent;

    @Subscribe
    public void onEvent(NewsLoadedEvent event) {
        newsEvent = event;
    }

    /** Lets a call that the stand-in has answered finish on the main looper. */
    private void settle(int requests) throws InterruptedException {
        // Waits until at least requests calls are recorded, then idles the main looper 20 times,
        // 10 ms apart, about 200 ms in all, so a reply handled there has run.
        waitFor(() -> server.requests.size() >= requests);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * townIndex picks the stored town whose areas are posted; source is sent along and recorded by
     * the server as calendarSource.
     */
    private static InternetHelper.CalendarUpdateParameter calendar(int townIndex) {
        InternetHelper.CalendarUpdateParameter parameter = new InternetHelper.CalendarUpdateParameter();
        parameter.townIndex = townIndex;
        parameter.source = "test";
        return parameter;
    }

    @Test
    public void loadNewsStoresTheNewsOfTheAddressAndKeepsThemOnFailure() throws Exception {
        EventBus.getDefault().register(this);
        // Stores address 103 with one area, 11, so news are requested for that address.
        storeTown("{town:{id:'1'},addressId:'103',trashAreas:[{area_id:'11',area_ids:['11']}]}");
        InternetHelper.loadNews(RuntimeEnvironment.getApplication());
        waitFor(() -> newsEvent != null);
        TownData stored = ApplicationData.getSelectedTownData();
        assertEquals(1, stored.getNews().news.size());
        assertEquals(1, stored.getNews().news.get(0).getId());
        // One news item and two categories are stored on the selected town.
        assertEquals(2, stored.getNews().categories.size());

        // A failing second load leaves the stored news unchanged; settle(2) waits for that second
        // request first.
        server.failAll = true;
        InternetHelper.loadNews(RuntimeEnvironment.getApplication());
        settle(2);
        assertEquals(1, ApplicationData.getSelectedTownData().getNews().news.size());
    }

    @Test
    public void reasonsAndSeparationAreStoredForTheTownSelectedWhenTheCallStarted() {
        storeTown(MUSTERSTADT);
        storeTown(BEISPIELDORF);
        ApplicationData.getInstance().setSelectedTownIndex(0);
        InternetHelper.loadFeedbackReasons(RuntimeEnvironment.getApplication());
        InternetHelper.loadWasteSeparation(RuntimeEnvironment.getApplication());
        // The selection moves to town 1 right after both calls start, yet the results land on town
        // 0 and town 1 keeps null reasons.
        ApplicationData.getInstance().setSelectedTownIndex(1);
        TownData first = ApplicationData.getTownDataForIndex(0);
        waitFor(() -> first.getFeedbackReasons() != null && first.getWasteSeparation() != null);
        assertEquals("Tonne nicht geleert", first.getFeedbackReasons()[0].name);
        assertEquals(2, first.getWasteSeparation().entries.size());
        assertNull(ApplicationData.getTownDataForIndex(1).getFeedbackReasons());
    }

    @Test
    public void getCallsParseTheStandInsDataAndGiveNullForUnknownIds() throws Exception {
        // The timeout makes a hung task fail the test instead of blocking it.
        Town town = new InternetHelper.getSingleTown().execute("1").get(10, SECONDS);
        assertEquals("Musterstadt", town.getName());
        // The first recorded request contains the client marker " CalendarClient/1 (".
        assertTrue(server.requests.get(0).contains(" CalendarClient/1 ("));
        assertTrue(town.hasSms() && town.hasContainer());
        assertEquals("31.12.2099", town.getInactiveFromDate());
        assertEquals(2, new InternetHelper.getReasons().execute("1").get(10, SECONDS).length);
        assertEquals("Wann wird geleert?", new InternetHelper.getFaq().execute("1").get(10, SECONDS)[0].question);
        assertEquals("Wertstoffhof Nord", new InternetHelper.getPOIs().execute("1").get(10, SECONDS).pois.get(0).name);
        assertEquals("Gelber Sack", new InternetHelper.getWasteSeparation().execute("2").get(10, SECONDS).entries.get(0).name);

        // Unknown town ids, and town 2 for FAQ and points of interest, give null.
        assertNull(new InternetHelper.getSingleTown().execute("99").get(10, SECONDS));
        assertNull(new InternetHelper.getReasons().execute("99").get(10, SECONDS));
        assertNull(new InternetHelper.getFaq().execute("2").get(10, SECONDS));
        assertNull(new InternetHelper.getPOIs().execute("2").get(10, SECONDS));
        server.failAll = true;
        // A failed request gives null instead of throwing.
        assertNull(new InternetHelper.getWasteSeparation().execute("2").get(10, SECONDS));
    }

    @Test
    public void calendarUpdatePostsTheTownsAreasAndSource() throws Exception {
        storeTown(BEISPIELDORF);
        // Index 0 is BEISPIELDORF, the only stored town; index 3 is out of range and gives null.
        JsonCalendar calendar = new InternetHelper.getCalendarUpdate().execute(calendar(0)).get(10, SECONDS);
        assertEquals(1, calendar.dates.size());
        assertEquals("2030-02-03", calendar.dates.get(0).date);
        assertEquals("test", server.calendarSource);
        assertNull(new InternetHelper.getCalendarUpdate().execute(calendar(3)).get(10, SECONDS));
        server.failAll = true;
        assertNull(new InternetHelper.getCalendarUpdate().execute(calendar(0)).get(10, SECONDS));
    }

    @Test
    public void feedbackAndDeviceRegistrationAreKeptByTheServer() throws Exception {
        // Arguments are text, reason id, address, phone, name and email, in that order, as the
        // kept fields show.
        new InternetHelper.InsertionFeedback().execute("Tonne voll", "2", "Am Hauptplatz", "0123", "Eva", "eva@example.org").get(10, SECONDS);
        JsonObject feedback = server.feedback.get(0);
        assertEquals("Tonne voll", feedback.get("text").getAsString());
        assertEquals("2", feedback.get("reason_id").getAsString());
        assertEquals("eva@example.org", feedback.get("email").getAsString());
        assertEquals("Eva", feedback.get("name").getAsString());

        storeTown(MUSTERSTADT);
        // An empty token registers nothing.
        new InternetHelper.RegisterDevice(RuntimeEnvironment.getApplication(), false).execute("", "1").get(10, SECONDS);
        assertTrue(server.registeredDevices.isEmpty());
        // Town 2 is added to the stored town 1, so town_ids becomes ["1","2"].
        new InternetHelper.RegisterDevice(RuntimeEnvironment.getApplication(), false).execute("token-9", "2").get(10, SECONDS);
        JsonObject device = server.registeredDevices.get("token-9");
        assertEquals("[\"1\",\"2\"]", device.get("town_ids").toString());
        // With consent never given, no consent field is sent and the preference stays false.
        assertFalse(device.has("consent"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("USER_PROFILE_DSGVO_ACCEPTED", false));
    }

    @Test
    public void hostAndWildcardVerifier() throws Exception {
        // getHost drops scheme, port and path; a colon after the path is not read as a port, and
        // null gives the empty string.
        assertEquals("app.service.example", InternetHelper.getHost("https://app.service.example:8443/api/x"));
        assertEquals("app.service.example", InternetHelper.getHost("app.service.example/api/containers/1"));
        assertEquals("host", InternetHelper.getHost("https://host/path:80"));
        assertEquals("", InternetHelper.getHost(null));

        InternetHelper.MyVerifier verifier = new InternetHelper.MyVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        verifier.verify("example.org", new String[]{"*.example.org"}, null);
        verifier.verify("www.example.org", new String[]{"*.example.org"}, null);
        try {
            verifier.verify("example.com", new String[]{"*.example.org"}, null);
            fail("another host must be refused");
        } catch (SSLException expected) {
        }
    }

    @Test
    public void townAndNewsDataRules() throws Exception {
        // has_sms '1' counts as true, while '0' and 'yes' count as false; without inactive fields
        // both dates are null.
        Town town = new Gson().fromJson("{id:'1',has_sms:'1',has_container:'0',has_faq:'yes'}", Town.class);
        assertTrue(town.hasSms());
        assertFalse(town.hasContainer() || town.hasFaq() || town.hasPoi());
        assertNull(town.getInactiveFromDate());
        assertNull(town.getInactiveDate());

        // The date string includes seconds; getDate equals the parsed minute value because the
        // seconds are 00.
        News news = new News(1, "T", "x", "2030-01-02 06:30:00", "plan.2030.jpg", 1, false, new int[0], 0, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-01-02 06:30"), news.getDate());
        // Only the last extension is cut, so plan.2030.jpg ends in news-lg/plan.2030.
        assertEquals("https://app.service.example/img/news-lg/plan.2030", news.getImageUrl());
        assertTrue(news.isPinned() && news.isAddressLimited());
        assertFalse(news.isAreaLimited());
        // A date without a time gives a null date, and a null image gives a null URL.
        assertNull(new News(2, "T", "x", "2030-01-02", null, 0, false, null, 1, 0).getDate());
        assertNull(new News(2, "T", "x", "2030-01-02", null, 0, false, null, 1, 0).getImageUrl());
    }
}
