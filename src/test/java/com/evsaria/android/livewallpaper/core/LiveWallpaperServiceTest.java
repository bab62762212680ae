/*
 * Checks LiveWallpaperService against the calling app's provider, with Robolectric's media player
 * in place of a decoder. Each test serves a clip from a temporary folder and drives an engine or
 * the start command. It then inspects the wallpaper folder, the saved config, the players created
 * and the result rows. setUp registers the provider and the player listeners before the service is
 * created, so the service sees them from its first call.
 */
package com.evsaria.android.livewallpaper.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;

import callingapp.VideoProvider;

import com.evsaria.android.livewallpaper.LiveWallpaperApplication;
import com.evsaria.android.livewallpaper.VideoConfig;
import com.evsaria.android.livewallpaper.WallpaperUris;
import com.evsaria.android.livewallpaper.storage.WallpaperStorage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperServiceTest {

    @Rule
    public final TemporaryFolder callingApp = new TemporaryFolder();

    /**
     * Filled in creation order by the listener set in setUp, so the last entry belongs to the most
     * recent video.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private VideoProvider provider;

    private ServiceController<LiveWallpaperService> controller;

    private LiveWallpaperService service;

    /**
     * Paths are built as dir + name, so this string must end with a separator.
     */
    private String dir;

    @Before
    public void setUp() {
        provider = Robolectric.buildContentProvider(VideoProvider.class)
                .create(WallpaperUris.instance.getVideoPathUri().getAuthority()).get();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every data source reads as a 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(LiveWallpaperService.class).create();
        service = controller.get();
        dir = WallpaperStorage.instance.getWallpaperDir();
    }

    @Test
    public void showsTheProvidersVideoOnTheSurface() throws IOException {
        // Confirms the manifest's application class was used, so its onCreate stored the context
        // and made the folder.
        assertTrue(RuntimeEnvironment.getApplication() instanceof LiveWallpaperApplication);
        provider.serve(clip("show.mp4"), "720", "1280");
        LiveWallpaperService.WallpaperEngine engine = startEngine();

        // The report clears the unsaved copy, so it is read before the player's callbacks run.
        assertEquals("show.mp4", read(dir + "show.mp4"));
        ShadowMediaPlayer player = lastPlayer();
        // The player opens the local copy, not the file in the calling app's folder.
        assertEquals(DataSource.toDataSource(dir + "show.mp4"), player.getDataSource());
        // The prepared callback runs only here; it starts playback because the renderer begins as
        // visible.
        idle();
        assertTrue(player.isReallyPlaying());
        // The only player so far was asked to loop.
        assertTrue(players.get(0).isLooping());
        engine.onVisibilityChanged(false);
        assertEquals(State.PAUSED, player.getState());
        engine.onVisibilityChanged(true);
        // A surface change only moves the player to the holder's surface, so playback carries on.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 720, 1280);
        assertTrue(player.isReallyPlaying());

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // Destroying the surface releases the player, which puts it in END.
        assertEquals(State.END, player.getState());
        assertFalse(LiveWallpaperService.getEngines(service).contains(engine));
    }

    @Test
    public void switchesLiveEnginesToEachNewVideo() throws IOException {
        provider.serve(clip("first.mp4"), "720", "1280");
        LiveWallpaperService.WallpaperEngine engine = startEngine();
        idle();
        for (String name : new String[] {"second.mp4", "third.mp4"}) {
            String clip = clip(name);
            provider.serve(clip, "640", "480");
            // Sends the same extras Android would deliver with the start command.
            controller.withIntent(startIntent(clip, 640, 480)).startCommand(0, 1);

            assertEquals(name, read(dir + name));
            VideoConfig saved = WallpaperStorage.instance.loadVideoConfig();
            // The saved config takes the new size along with the local path.
            assertEquals(Arrays.asList(dir + name, 640, 480), Arrays.asList(saved.getPath(), saved.getWidth(), saved.getHeight()));
            assertEquals(DataSource.toDataSource(dir + name), lastPlayer().getDataSource());
            idle();
            assertTrue(lastPlayer().isReallyPlaying());
            // The surface comes back before the next video, and the engine still switches.
            engine.onSurfaceDestroyed(engine.getSurfaceHolder());
            engine.onSurfaceCreated(engine.getSurfaceHolder());
        }

        int created = players.size();
        // An intent without extras creates no player and leaves the saved config as it was.
        controller.withIntent(new Intent(service, LiveWallpaperService.class)).startCommand(0, 2);
        assertEquals(created, players.size());
        assertEquals(dir + "third.mp4", WallpaperStorage.instance.loadVideoConfig().getPath());
    }

    @Test
    public void restoresOnlyAValidSavedVideo() throws IOException {
        Files.write(new File(dir + "saved.mp4").toPath(), "saved".getBytes(StandardCharsets.UTF_8));
        WallpaperStorage.instance.saveBean(VideoConfig.Companion.builder().path(dir + "saved.mp4").width(720).height(1280).build());
        // With nothing served, the saved config is the only source the service can use.
        provider.serve(null, null, null);
        startEngine();
        assertEquals(dir + "saved.mp4", LiveWallpaperService.getVideoPath(service));
        assertEquals(720, LiveWallpaperService.getVideoWidth(service));
        assertEquals(1280, LiveWallpaperService.getVideoHeight(service));
        assertEquals(DataSource.toDataSource(dir + "saved.mp4"), lastPlayer().getDataSource());

        // Without a size the saved config is ignored.
        WallpaperStorage.instance.saveBean(VideoConfig.Companion.builder().path(dir + "saved.mp4").build());
        // Without a size the config fails isValid(), so the path is null and no player is made.
        int created = players.size();
        startEngine();
        assertNull(LiveWallpaperService.getVideoPath(service));
        assertEquals(created, players.size());
    }

    @Test
    public void reportsEachOutcomeAndKeepsOnlyTheSavedVideo() throws IOException {
        provider.serve(clip("good.mp4"), "720", "1280");
        startEngine();
        idle();
        // A simulated player error (what 1, extra -1004) gives the second row, false.
        lastPlayer().invokeErrorListener(1, -1004);

        String broken = clip("broken.mp4");
        // Makes setDataSource fail for broken.mp4's local copy, which gives the third row, whose
        // message holds the exception text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(dir + "broken.mp4"), new IOException("unreadable"));
        // A stray file, to show that the folder is cleared of everything but the new copy.
        Files.write(new File(dir + "old.mp4").toPath(), new byte[] {1});
        provider.serve(broken, "640", "480");
        controller.withIntent(startIntent(broken, 640, 480)).startCommand(0, 1);

        List<ContentValues> rows = provider.getResults();
        // Row order follows the events: playing good.mp4, the player error, then the failed open.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(rows.get(0).getAsBoolean("result"),
                rows.get(1).getAsBoolean("result"), rows.get(2).getAsBoolean("result")));
        assertTrue(rows.get(2).getAsString("message").contains("unreadable"));
        // Only broken.mp4 is left, so both good.mp4 and old.mp4 were removed.
        assertEquals(Arrays.asList("broken.mp4"), Arrays.asList(new File(dir).list()));
    }

    @Test
    public void keepsOnlyASafeNameAndReadsABadSizeAsZero() throws IOException {
        String clip = clip("rule.mp4");
        String parent = new File(clip).getParent();
        // A plain file path keeps its name inside dir. A folder path ending in "/" or ".." has no
        // usable name, so it gives null.
        String[][] cases = {{clip, dir + "rule.mp4"}, {parent + "/", null}, {parent + "/..", null}};
        for (String[] each : cases) {
            // "tall" is not a number, so the height reads as 0 while the width still parses.
            provider.serve(each[0], "720", "tall");
            // Reads the provider directly, with no engine or player involved.
            LiveWallpaperService.reloadSettings(service);
            // The served path is the assertion message, so a failure names the failing case.
            assertEquals(each[0], each[1], LiveWallpaperService.getVideoPath(service));
            assertEquals(720, LiveWallpaperService.getVideoWidth(service));
            assertEquals(0, LiveWallpaperService.getVideoHeight(service));
        }
    }

    /**
     * Repeats Android's steps before drawing: onCreate, then onSurfaceCreated. Visibility is never
     * reported, so the renderer keeps its default of visible.
     */
    private LiveWallpaperService.WallpaperEngine startEngine() {
        LiveWallpaperService.WallpaperEngine engine = (LiveWallpaperService.WallpaperEngine) service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        return engine;
    }

    private Intent startIntent(String path, int width, int height) {
        return new Intent(service, LiveWallpaperService.class)
                .putExtra("wallpaper_intent_extra_key_video_path", path)
                .putExtra("wallpaper_intent_extra_key_video_width", width)
                .putExtra("wallpaper_intent_extra_key_video_height", height);
    }

    /** A clip in the calling app's own folder, holding its name as its bytes. */
    private String clip(String name) throws IOException {
        File file = new File(callingApp.getRoot(), name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private ShadowMediaPlayer lastPlayer() {
        // Throws if no player has been created yet.
        return shadowOf(players.get(players.size() - 1));
    }

    private static void idle() {
        // Runs queued main-thread work, such as the player's prepared and error callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
