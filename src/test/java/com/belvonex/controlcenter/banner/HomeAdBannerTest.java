package com.belvonex.controlcenter.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvonex.controlcenter.MainActivity;
import com.belvonex.controlcenter.banner.containers.HomeAdSettingsBanner;
import com.belvonex.controlcenter.banner.model.BannerItem;
import com.belvonex.controlcenter.banner.network.model.BannerAdResponse;
import com.belvonex.controlcenter.banner.prefs.BannerPrefs;
import com.google.gson.Gson;
import com.inoty.control.center.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import banner.server.BannerServer;

/**
 * The home ad banner on MainActivity's screen, fed by the banner server stand-in on 127.0.0.1:18089
 * (the address surefire gives the client through banner.base.url).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeAdBannerTest {

    /**
     * WEATHER is switched on and NOTES is switched off; banner() turns each into one JSON object
     * of the server's list.
     */
    private static final String WEATHER = banner(1, "com.example.weather", "Weather Now", "weather");
    private static final String NOTES = banner(0, "com.example.notes", "Quick Notes", "notes");

    /**
     * Started on the first serve call and reused by later ones in the same test, so a test can
     * change what is served without a restart.
     */
    private BannerServer server;
    /**
     * The temporary JSON file the server reads, created by the first serve call in a test.
     */
    private File data;

    @After
    public void stopServer() {
        // Null once a test has stopped the server itself, so it is not stopped twice.
        if (server != null) server.stop();
        if (data != null) {
            // Deletes the file first, then the link, then the folder: a folder is deleted only
            // when empty, and deleting the link removes only the link, not the images it points
            // to.
            data.delete();
            new File(data.getParentFile(), "img").delete();
            data.getParentFile().delete();
        }
    }

    @Test
    public void showsFirstBannerFlipsOpensStoreAndCloses() throws Exception {
        // Both banners are served, with the enabled weather banner first in the list.
        serve(WEATHER, NOTES);
        Activity activity = launch();
        HomeAdSettingsBanner banner = bannerOf(activity);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        assertEquals("Weather Now", text(banner, R.id.home_ad_container_body_title));
        assertEquals("weather subtitle", text(banner, R.id.home_ad_container_subtitle));
        assertEquals("weather footer", text(banner, R.id.home_ad_container_footer));
        assertEquals("GET weather", text(banner, R.id.home_ad_container_download));
        ImageView icon = banner.findViewById(R.id.icon_image_view);
        waitFor(() -> icon.getDrawable() != null); // Picasso loads it from the server
        AdapterViewFlipper flipper = banner.findViewById(R.id.home_ad_container_viewfliper);
        assertEquals(2, flipper.getAdapter().getCount());
        // Robolectric never tells the views that the window is shown, as a device does; the flipper
        // only flips in a shown window.
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // At 2900 ms the first page still shows and at 3000 ms the second does, so pages turn
        // every three seconds, counted from the visibility change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, flipper.getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, flipper.getDisplayedChild());

        banner.findViewById(R.id.home_ad_container_download).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The data is a store details link for the banner's url field.
        assertEquals("market://details?id=com.example.weather", store.getDataString());

        banner.findViewById(R.id.home_ad_container_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void keepsBannersThatAreOffOrForThisAppHidden() throws Exception {
        serve(NOTES);
        // Only the switched-off NOTES banner is served, so nothing can show; the loader still
        // counts one impression.
        assertStaysHidden(launch(), 1);

        // Switched on, but its url starts with this app's package and then a referrer, so it
        // points at the app itself. The impression count has to reach 2 because the count from the
        // first launch is kept.
        serve(banner(1, "com.belvonex.controlcenter&referrer=utm_source%3Dbanner", "Self", "self"));
        assertStaysHidden(launch(), 2);
    }

    @Test
    public void storedListKeepsEachFlagAndServesWhenServerIsDown() throws Exception {
        // The weather banner was switched off on this device before; the server still lists it.
        List<BannerItem> before = Arrays.asList(new BannerItem(new Gson().fromJson(WEATHER, BannerAdResponse.class), false));
        // Stores the weather banner as switched off before launch, as if the user had turned it
        // off on an earlier run.
        BannerPrefs.saveAds(RuntimeEnvironment.getApplication(), before);
        String music = banner(1, "com.example.music", "Music Box", "music");
        // The server lists weather again plus music; the stored off flag keeps weather hidden, so
        // music is the one that shows.
        serve(WEATHER, music);
        HomeAdSettingsBanner banner = bannerOf(launch());
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Music Box", text(banner, R.id.home_ad_container_body_title));

        List<BannerItem> stored = BannerPrefs.getAds(RuntimeEnvironment.getApplication());
        // The merged list keeps the server's order, keeps weather's stored off flag and marks the
        // new music banner as on.
        assertEquals(2, stored.size());
        assertEquals("com.example.weather", stored.get(0).getResponse().getUrl());
        assertFalse(stored.get(0).isEnabled());
        assertTrue(stored.get(1).isEnabled());
        // A stored update time above 0 shows that the fetch succeeded and the list was saved.
        assertTrue(BannerPrefs.getUpdateTime(RuntimeEnvironment.getApplication()) > 0);

        // Nulled so that stopServer does not stop it again; the next launch's fetch fails and has
        // to fall back on the stored list.
        server.stop();
        server = null;
        HomeAdSettingsBanner offline = bannerOf(launch());
        waitFor(() -> offline.getVisibility() == View.VISIBLE);
        assertEquals("Music Box", text(offline, R.id.home_ad_container_body_title));
    }

    @Test
    public void serverDownWithNothingStoredStaysHidden() throws Exception {
        HomeAdSettingsBanner banner = bannerOf(launch());
        // Waits for the loader's failure log line, then gives its thread 200 ms and runs the main
        // looper, so anything it posts after logging runs before the check.
        waitFor(() -> ShadowLog.getLogsForTag("BannerLoader").stream().anyMatch(l -> l.msg.startsWith("banner fetch failed")));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    // Waits until the loader has picked a banner (it counts the impression, then posts to the main
    // thread), runs the main thread and checks the banner did not show.
    private static void assertStaysHidden(Activity activity, int impressions) throws Exception {
        HomeAdSettingsBanner banner = bannerOf(activity);
        // Uses at least rather than equals, because impressions from earlier launches in the same
        // test stay counted.
        waitFor(() -> BannerPrefs.getImpressionCount(RuntimeEnvironment.getApplication()) >= impressions);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    private void serve(String... banners) throws Exception {
        if (data == null) {
            // the server's images, in the folder img beside its data file, are the sample's
            data = Files.createTempDirectory("banners").resolve("banners.json").toFile();
            // Links img beside the data file to the sample images, resolved from the working
            // directory, so the server can hand out the icon and page images under /img/.
            Files.createSymbolicLink(data.toPath().resolveSibling("img"), Paths.get("stubs/banner/server/img").toAbsolutePath());
        }
        // Overwrites the whole JSON array on each call. The second case of
        // keepsBannersThatAreOffOrForThisAppHidden needs the running server to pick up the new
        // contents.
        Files.write(data.toPath(), ("[" + String.join(",", banners) + "]").getBytes(StandardCharsets.UTF_8));
        // The port must match the base address the client is given, or no request reaches this
        // server.
        if (server == null) server = BannerServer.start(data.getPath(), 18089);
    }

    private static String banner(int on, String url, String title, String name) {
        // Each banner's images are name_icon.png, name_1.png and name_2.png under the server's
        // /img/ path.
        String img = "http://127.0.0.1:18089/img/" + name;
        return "{\"on\":" + on + ",\"url\":\"" + url + "\",\"iconUrl\":\"" + img + "_icon.png\",\"title\":\"" + title
                + "\",\"subtitle\":\"" + name + " subtitle\",\"footer\":\"" + name + " footer\",\"download_text\":\"GET "
                + name + "\",\"images\":[\"" + img + "_1.png\",\"" + img + "_2.png\"]}";
    }

    private static Activity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static HomeAdSettingsBanner bannerOf(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * A depth-first search that returns the first HomeAdSettingsBanner found in child order, or
     * null if there is none.
     */
    private static HomeAdSettingsBanner find(View view) {
        if (view instanceof HomeAdSettingsBanner) return (HomeAdSettingsBanner) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                HomeAdSettingsBanner found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static String text(View banner, int id) {
        return ((TextView) banner.findViewById(id)).getText().toString();
    }

    // Retrofit and Picasso answer on their own threads and post to the main thread, where Picasso
    // waits for a drawn frame: run the main looper, its clock going on, until the condition holds,
    // for at most 10 s.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline uses the wall clock, because the looper's clock is simulated and only moves
        // when the looper is idled.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // The 20 ms sleep gives the network threads time to post, and advancing the looper 20
            // ms runs what they posted and lets the frame Picasso waits for come.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
