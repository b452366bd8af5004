/*
 * Drives MainActivity under Robolectric through whole games. Each test opens the activity, presses
 * buttons and advances the paused main looper's clock, then checks texts, visibility, enabled
 * state and button tints. Play goes through three stages: the first press starts a game, the
 * second starts a round, and the third stops the clip so the choices show. A round's answer is
 * found by matching the player's data source against the raw clips f1 to f12, then reading that id
 * from the songs database. OEmbedStandIn answers thumbnail look-ups for the whole class.
 */
package virtual37.guessthesong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import youtube.OEmbedStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The five choice buttons in screen order; buttonOf and the enabled checks walk this array.
     */
    static final int[] SONGS = {R.id.song1, R.id.song2, R.id.song3, R.id.song4, R.id.song5};
    /**
     * Shared by every test and started once, because the server binds the fixed http.proxyPort and
     * a second instance would fail to bind.
     */
    private static OEmbedStandIn oembed;
    /**
     * Kept so that tests can drive the lifecycle afterwards, as with pause().stop().
     */
    private ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass
    public static void startOEmbed() throws Exception {
        oembed = new OEmbedStandIn();
    }

    @AfterClass
    public static void stopOEmbed() {
        oembed.stop();
    }

    /** Registers the clips as the device's decoder would and forgets the last test's player. */
    @Before
    public void setUp() throws Exception {
        // ShadowMediaPlayer needs media info for each data source before it will play it. Song
        // clips get 60000 ms, so none ends within a minute's game, and the yes clip gets 1000 ms.
        for (int id = 1; id <= 12; id++)
            ShadowMediaPlayer.addMediaInfo(clip("f" + id), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(clip("yes"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // mediaPlayer is static, so it can carry over from the previous test. Nulling it means
        // player() and answer() see only this test's player.
        playerField().set(null, null);
    }

    private static Field playerField() throws Exception {
        Field field = MainActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return field;
    }

    void open() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out and can be clicked.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    void press(int id) {
        activity.findViewById(id).performClick();
        // The click handler runs at once, but whatever it posts to the main looper runs only when
        // idle() drains the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void listen(long millis) {
        // Moves the paused looper's clock forward and fires delayed callbacks that fall due within
        // the span, so the countdown advances without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    /** The colour filter on the shape inside the button's ripple (the theme's button background). */
    ColorFilter tint(int id) {
        LayerDrawable ripple = (LayerDrawable) activity.findViewById(id).getBackground();
        // If the theme's button background changes shape, this cast chain throws
        // ClassCastException.
        return ((DrawableWrapper) ripple.getDrawable(0)).getDrawable().getColorFilter();
    }

    static DataSource clip(String name) {
        // Clips are named raw resources of the app package; for example, clip("f3") addresses
        // raw/f3.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("android.resource://virtual37.guessthesong/raw/" + name));
    }

    static DataSource player() throws Exception {
        // The shadow reports which data source was last set on the current static player.
        return shadowOf((MediaPlayer) playerField().get(null)).getDataSource();
    }

    /** The song row (id, singer, title, link) whose clip the player holds now. */
    String[] answer() throws Exception {
        // Song id N has clip fN, matching the twelve clips registered in setUp. A player holding
        // raw/f7 therefore yields song(7).
        for (int id = 1; id <= 12; id++)
            if (player().equals(clip("f" + id)))
                return song(id);
        // Reached when the player holds the yes clip or any source that is not a song.
        throw new AssertionError("the player holds no clip: " + player());
    }

    String[] song(int id) {
        DataBaseHelper songs = new DataBaseHelper(activity);
        // The column order fixes the indexes callers use: 0 is the id, 1 the singer, 2 the title
        // and 3 the link.
        try (Cursor c = songs.getReadableDatabase().rawQuery("SELECT id, singer, title, link FROM songs WHERE id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        } finally {
            // A new helper is opened for each look-up, so it is closed each time.
            songs.close();
        }
    }

    int buttonOf(String title) {
        // The titles on the five buttons are distinct, as asserted elsewhere, so the first match
        // is the only one.
        for (int id : SONGS)
            if (text(id).equals(title))
                return id;
        throw new AssertionError(title + " is on no button");
    }

    /** Starts a game and a round, then stops the clip so that the choices show. */
    String[] roundToChoose() throws Exception {
        press(R.id.play);
        press(R.id.play);
        press(R.id.play);
        // After the stop the player still holds the round's clip, so answer() names the song that
        // was played.
        return answer();
    }

    /** The clock stays at the second that was listened to while the choices wait, play disabled. */
    void assertPausedAfterOneSecond() {
        // The surrounding spaces are part of the label text.
        assertEquals(" PLAY SONG ", text(R.id.play));
        assertFalse(enabled(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.panelSongs));
        for (int id : SONGS)
            assertTrue(enabled(id));
        listen(5000);
        // Five more seconds pass and the clock still reads 00:59:000, not 00:54:000, which shows
        // it is paused and not merely hidden.
        assertEquals("00:59:000", text(R.id.countdown));
    }

    @Test
    public void openingShowsTheSavedTopFiveAndHidesTheActionBar() {
        // commit() writes synchronously, so the values are in place before onCreate reads them.
        // Ranks left unset show "0" and "---".
        RuntimeEnvironment.getApplication().getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit()
                .putInt("points1", 7).putString("scoredate1", "05-Mar-2020").commit();
        open();
        assertEquals("7", text(R.id.top5_1));
        assertEquals("05-Mar-2020", text(R.id.top5_1date));
        assertEquals("0", text(R.id.top5_5));
        assertEquals("---", text(R.id.top5_5date));
        assertEquals(View.VISIBLE, visibility(R.id.panelTop5));
        assertEquals(View.GONE, visibility(R.id.panelSongs));
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void firstPressStartsANewGame() {
        open();
        press(R.id.play);
        // The clock shows minutes, seconds and milliseconds, starting at a full minute.
        assertEquals("01:00:000", text(R.id.countdown));
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.countdown)).getCurrentTextColor());
        assertEquals("00", text(R.id.counter));
        assertEquals(" PLAY SONG ", text(R.id.play));
        assertEquals(View.GONE, visibility(R.id.panelSongs));
        assertEquals(View.GONE, visibility(R.id.panelTop5));
    }

    @Test
    public void aRoundPlaysTheAnswerAmongFiveTitlesAndRunsTheClock() throws Exception {
        open();
        press(R.id.play);
        press(R.id.play);
        String[] answer = answer();
        assertTrue(((MediaPlayer) playerField().get(null)).isPlaying());
        List<String> titles = new ArrayList<>();
        for (int id : SONGS)
            titles.add(text(id));
        // A set of size five proves that no title appears twice among the choices.
        assertEquals(5, new HashSet<>(titles).size());
        assertTrue(titles.contains(answer[2]));
        for (String title : titles)
            assertFalse(title.isEmpty());
        assertEquals(" STOP ", text(R.id.play));
        listen(1000);
        // One second of looper time takes exactly one second off the clock.
        assertEquals("00:59:000", text(R.id.countdown));
    }

    @Test
    public void stopPausesTheClockUntilAChoiceAndTheNextRoundResumes() {
        open();
        press(R.id.play);
        press(R.id.play);
        listen(1000);
        press(R.id.play);
        assertPausedAfterOneSecond();
        // Any choice ends the round, whether it is right or wrong.
        press(R.id.song1);
        assertTrue(enabled(R.id.play));
        press(R.id.play);
        listen(1000);
        // The clock resumes from 00:59 and reaches 00:58, so the paused second was kept.
        assertEquals("00:58:000", text(R.id.countdown));
    }

    @Test
    public void aRightGuessScoresAndAWrongOneDoesNot() throws Exception {
        open();
        String[] answer = roundToChoose();
        int right = buttonOf(answer[2]);
        press(right);
        assertEquals(View.VISIBLE, visibility(R.id.smile));
        assertEquals(View.INVISIBLE, visibility(R.id.sad));
        assertEquals("01", text(R.id.counter));
        // PorterDuffColorFilter equality compares both the colour and the mode.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), tint(right));
        assertEquals(clip("yes"), player());
        assertEquals(answer[1] + " - " + answer[2], text(R.id.textAnswer));
        assertEquals(View.VISIBLE, visibility(R.id.textAnswer));
        for (int id : SONGS)
            assertFalse(enabled(id));
        assertTrue(enabled(R.id.play));

        press(R.id.play);
        // Two presses rather than three: with the game running, the first starts the round and the
        // second stops it.
        press(R.id.play);
        answer = answer();
        // Picks any button other than the answer's, which is song2 when the answer sits on song1.
        int wrong = buttonOf(answer[2]) == R.id.song1 ? R.id.song2 : R.id.song1;
        press(wrong);
        assertEquals(View.VISIBLE, visibility(R.id.sad));
        assertEquals(View.INVISIBLE, visibility(R.id.smile));
        // A wrong guess leaves the counter at 01.
        assertEquals("01", text(R.id.counter));
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), tint(wrong));
        assertEquals(answer[1] + " - " + answer[2], text(R.id.textAnswer));
        for (int id : SONGS)
            assertFalse(enabled(id));
        assertTrue(enabled(R.id.play));
    }

    @Test
    public void noAnswerComesBackInTheSameGame() throws Exception {
        open();
        press(R.id.play);
        List<String> answers = new ArrayList<>();
        // With twelve songs, eight rounds still find five that have not been the answer
        for (int round = 0; round < 8; round++) {
            press(R.id.play);
            press(R.id.play);
            // Song ids are compared, so eight distinct ids mean eight distinct answers.
            answers.add(answer()[0]);
            press(R.id.song1);
        }
        assertEquals(8, new HashSet<>(answers).size());
    }

    @Test
    public void whenTheMinuteRunsOutTheScoreJoinsTheBestFive() throws Exception {
        android.content.SharedPreferences.Editor scores = RuntimeEnvironment.getApplication().getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE).edit();
        int[] stored = {50, 40, 30, 20, 10};
        for (int rank = 1; rank <= 5; rank++)
            scores.putInt("points" + rank, stored[rank - 1]).putString("scoredate" + rank, "0" + rank + "-Jan-2020");
        scores.commit();
        open();
        press(R.id.play);
        press(R.id.play);
        // The score lives in the counter's text; 35 stands for a game of 35 right guesses
        ((TextView) activity.findViewById(R.id.counter)).setText("35");
        // A full minute of looper time runs the clock to zero and ends the game.
        listen(60000);
        assertEquals("00:00:000", text(R.id.countdown));
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.countdown)).getCurrentTextColor());
        assertEquals(" START NEW GAME ", text(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.panelTop5));
        assertEquals(View.GONE, visibility(R.id.panelSongs));

        // A fresh activity reads the saved list. 35 lands third, 30 and 20 move down a rank, and
        // 10 drops out together with 05-Jan-2020.
        open();
        // Today's date in the same dd-MMM-yyyy form as the stored dates, such as 05-Mar-2020.
        String today = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
        assertEquals(Arrays.asList("50", "40", "35", "30", "20"), Arrays.asList(text(R.id.top5_1), text(R.id.top5_2), text(R.id.top5_3), text(R.id.top5_4), text(R.id.top5_5)));
        assertEquals(Arrays.asList("01-Jan-2020", "02-Jan-2020", today, "03-Jan-2020", "04-Jan-2020"), Arrays.asList(text(R.id.top5_1date), text(R.id.top5_2date), text(R.id.top5_3date), text(R.id.top5_4date), text(R.id.top5_5date)));
    }

    @Test
    public void leavingTheAppPausesTheRound() {
        open();
        // Pausing and stopping with no game running must not fail. That activity is then left
        // behind and a fresh one is opened.
        controller.pause().stop();

        open();
        press(R.id.play);
        press(R.id.play);
        listen(1000);
        // Leaving in the middle of a round must act like pressing stop, as the shared assertion
        // then checks.
        controller.pause().stop();
        assertPausedAfterOneSecond();
    }

    @Test
    public void aSongPressWhileTheGameIsOverDoesNothing() {
        open();
        // Before the first press of play no game is running, so this choice changes nothing.
        press(R.id.song1);
        assertEquals("00", text(R.id.counter));
        assertEquals(View.INVISIBLE, visibility(R.id.textAnswer));
        assertEquals(View.INVISIBLE, visibility(R.id.smile));
        assertEquals(View.INVISIBLE, visibility(R.id.sad));
    }

    /** Waits, bounded, for the answer's look-up thread that the guess started, then runs what it posted. */
    void guessAndAwaitLookUp() throws InterruptedException {
        // Any thread that is alive after the press but not before it is taken to be the look-up.
        // Each join is capped at 5000 ms, so a hung thread cannot stall the test.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        press(R.id.song1);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread))
                thread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAnswersThumbnailShowsAndOpensItsVideo() throws Exception {
        open();
        String[] answer = roundToChoose();
        guessAndAwaitLookUp();
        ImageView webview = activity.findViewById(R.id.webview);
        // The image arrives from another thread. The loop drains the main looper every 10 ms until
        // a BitmapDrawable appears or five seconds pass, and after a timeout the next line fails.
        for (long end = System.currentTimeMillis() + 5000; !(webview.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        Bitmap thumbnail = ((BitmapDrawable) webview.getDrawable()).getBitmap();
        // 120 by 90 is the size of the placeholder image that OEmbedStandIn serves.
        assertEquals(120, thumbnail.getWidth());
        assertEquals(90, thumbnail.getHeight());
        assertEquals(View.VISIBLE, visibility(R.id.webview));
        assertEquals(View.VISIBLE, visibility(R.id.youtubeicon));
        assertEquals(View.VISIBLE, visibility(R.id.webLayout));
        webview.performClick();
        // Clicking the thumbnail must start an ACTION_VIEW intent on the song's link.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(answer[3]), opened.getData());
    }

    @Test
    public void aLinkTheServiceDoesNotKnowLeavesTheThumbnailHidden() throws Exception {
        DataBaseHelper songs = new DataBaseHelper(RuntimeEnvironment.getApplication());
        // The first getWritableDatabase creates the database and fills it from songs.tsv. Every
        // link is then replaced with one that OEmbedStandIn answers with 404, all before the
        // activity opens.
        songs.getWritableDatabase().execSQL("UPDATE songs SET link = ?", new Object[]{"https://www.example.com/video/1"});
        songs.close();
        open();
        roundToChoose();
        guessAndAwaitLookUp();
        assertEquals(View.VISIBLE, visibility(R.id.textAnswer));
        // The text answer still shows, but every thumbnail view stays gone.
        assertEquals(View.GONE, visibility(R.id.webview));
        assertEquals(View.GONE, visibility(R.id.youtubeicon));
        assertEquals(View.GONE, visibility(R.id.webLayout));
    }
}
