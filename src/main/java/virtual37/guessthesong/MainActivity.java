/*
 * Runs a timed song-guessing quiz in which each round picks five random songs from the local
 * SQLite songs table, plays the first as a raw-resource clip, and puts its title and four others
 * on five answer buttons in a random order. The play button drives everything through Play(): when
 * gameOver is set it resets the screen, otherwise it alternates between starting a round (load
 * songs, start countdown, start clip) and pausing it to show the choices. An answer click updates
 * the score held in the counter TextView, reveals the song and fetches a video thumbnail on a
 * background thread. When the shared 60-second budget in timeLeft runs out, the score is merged
 * into a five-entry table kept in SharedPreferences and shown. The ids in alreadyPlayedSongs and
 * the static mediaPlayer carry state between rounds until a new game starts.
 */
package virtual37.guessthesong;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen state comes from two flags. gameOver true means the next play press resets. gameOver
 * false with isRunning false means the next press starts a round. gameOver false with isRunning
 * true means the next press pauses the round and shows the answer buttons.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * A new timer is built for every round from the remaining timeLeft. It is cancelled when the
     * round is paused, in Play or in onStop.
     */
    private CountDownTimer _countDown;
    /**
     * Remaining game time in milliseconds. It is updated on every tick, so a paused game resumes
     * where it stopped: if it is paused with 42318 left, the next round's timer starts at 42318.
     * startNewGame sets it back to 60000.
     */
    private long timeLeft = 60000;
    /**
     * True only between starting a round's timer and pausing it. Play checks it to choose between
     * starting and pausing, and onStop checks it to know whether a round must be paused.
     */
    boolean isRunning = false;
    private DataBaseHelper _dbHelper;
    /**
     * Filled in onCreate from a count over the songs table. It stays 0 if that query throws.
     */
    private int _totalNrOfSongs;
    /**
     * Starts true, so the first press of play only runs startNewGame to reset the screen. The
     * second press loads and plays the first round.
     */
    private boolean gameOver = true;
    /**
     * Holds either the current song clip or the short "yes" sound started by a correct answer.
     * loadSongsFromDb releases whichever one it holds before creating the next clip.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Ids of the songs that were the correct answer in this game. They go into the NOT IN clause
     * of the round query and grow by one per round. startNewGame clears them.
     */
    private ArrayList<Integer> alreadyPlayedSongs = new ArrayList<Integer>();
    /**
     * Row one of each round's query. The answer handlers compare button text against its title,
     * and the thumbnail click handlers read its youtubeLink only when tapped, so they open
     * whatever song is current at that moment.
     */
    private Song currentlySelectedSong = new Song();
    /**
     * alternativeSong1 to alternativeSong4 are filled from rows two to five of the round query and
     * supply the four wrong titles.
     */
    private Song alternativeSong1 = new Song();
    private Song alternativeSong2 = new Song();
    private Song alternativeSong3 = new Song();
    private Song alternativeSong4 = new Song();
    private Song alternativeSong5 = new Song();
    /**
     * Title shown on each answer button, indexed 0 to 4 by button. An empty string marks a free
     * slot while loadSongsFromDb lays out a round. Local RelativeLayout variables named panelSongs
     * in onCreate, startNewGame, Play and onStop shadow this field.
     */
    private String[] panelSongs = new String[5];

    /**
     * Pairs a score with its formatted date so updateTop5 can sort whole entries by points and
     * keep each date attached to its score.
     */
    private class Top5score {
        public int points;
        public String date;
        public Top5score(int p, String d) {
            points = p;
            date = d;
        }
    }

    /**
     * Fills the ten TextViews of the high-score table, rank 1 first, from the stored pairs. It
     * runs in onCreate and again after updateTop5 at the end of each game.
     */
    private void loadTop5() {
        // The file name and the keys "pointsN" and "scoredateN" must match those written in
        // updateTop5, or the table shows the defaults 0 and "---".
        SharedPreferences settings = getApplicationContext().getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        Integer top5_points1 = settings.getInt("points1", 0);
        String top5_scoredate1 = settings.getString("scoredate1", "---");
        Integer top5_points2 = settings.getInt("points2", 0);
        String top5_scoredate2 = settings.getString("scoredate2", "---");
        Integer top5_points3 = settings.getInt("points3", 0);
        String top5_scoredate3 = settings.getString("scoredate3", "---");
        Integer top5_points4 = settings.getInt("points4", 0);
        String top5_scoredate4 = settings.getString("scoredate4", "---");
        Integer top5_points5 = settings.getInt("points5", 0);
        String top5_scoredate5 = settings.getString("scoredate5", "---");

        TextView points1 = (TextView) findViewById(R.id.top5_1);
        TextView points1date = (TextView) findViewById(R.id.top5_1date);
        points1.setText(top5_points1.toString());
        points1date.setText(top5_scoredate1);
        TextView points2 = (TextView) findViewById(R.id.top5_2);
        TextView points2date = (TextView) findViewById(R.id.top5_2date);
        points2.setText(top5_points2.toString());
        points2date.setText(top5_scoredate2);
        TextView points3 = (TextView) findViewById(R.id.top5_3);
        TextView points3date = (TextView) findViewById(R.id.top5_3date);
        points3.setText(top5_points3.toString());
        points3date.setText(top5_scoredate3);
        TextView points4 = (TextView) findViewById(R.id.top5_4);
        TextView points4date = (TextView) findViewById(R.id.top5_4date);
        points4.setText(top5_points4.toString());
        points4date.setText(top5_scoredate4);
        TextView points5 = (TextView) findViewById(R.id.top5_5);
        TextView points5date = (TextView) findViewById(R.id.top5_5date);
        points5.setText(top5_points5.toString());
        points5date.setText(top5_scoredate5);
    }

    /**
     * Merges one finished game's score into the stored table. It reads five entries, adds the new
     * one as a sixth, sorts ascending and writes indices 5 down to 1 back as ranks 1 to 5, so
     * index 0 is dropped. Example: stored 12, 9, 7, 4, 0 with result 8 sorts to 0, 4, 7, 8, 9, 12
     * and stores 12, 9, 8, 7, 4.
     */
    private void updateTop5(int result) {
        Calendar c = Calendar.getInstance();
        // The date is day, the default locale's month abbreviation and a four-digit year, and it
        // is stored as a plain string beside the points.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = df.format(c.getTime());

        SharedPreferences settings = getApplicationContext().getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
        int top5_points1 = settings.getInt("points1", 0);
        String top5_scoredate1 = settings.getString("scoredate1", "---");
        int top5_points2 = settings.getInt("points2", 0);
        String top5_scoredate2 = settings.getString("scoredate2", "---");
        int top5_points3 = settings.getInt("points3", 0);
        String top5_scoredate3 = settings.getString("scoredate3", "---");
        int top5_points4 = settings.getInt("points4", 0);
        String top5_scoredate4 = settings.getString("scoredate4", "---");
        int top5_points5 = settings.getInt("points5", 0);
        String top5_scoredate5 = settings.getString("scoredate5", "---");

        Top5score top5Score1 = new Top5score(top5_points1, top5_scoredate1);
        Top5score top5Score2 = new Top5score(top5_points2, top5_scoredate2);
        Top5score top5Score3= new Top5score(top5_points3, top5_scoredate3);
        Top5score top5Score4 = new Top5score(top5_points4, top5_scoredate4);
        Top5score top5Score5 = new Top5score(top5_points5, top5_scoredate5);
        // The sixth entry is this game's score, stamped with the current date.
        Top5score top5Score6 = new Top5score(result, formattedDate);

        Top5score[] top5scoreArray = new Top5score[6];
        top5scoreArray[0] = top5Score1;
        top5scoreArray[1] = top5Score2;
        top5scoreArray[2] = top5Score3;
        top5scoreArray[3] = top5Score4;
        top5scoreArray[4] = top5Score5;
        top5scoreArray[5] = top5Score6;

        // Ascending by points; the lowest of the six scores is dropped below
        Arrays.sort(top5scoreArray, new Comparator<Top5score>() {
            // Arrays.sort on objects is stable, so equal scores keep their input order and the new
            // entry, being last, ends up above any stored entry it ties. Example: stored 10, 8, 6,
            // 4, 2 with result 2 drops the old 2 and stores the new 2 with today's date as rank 5.
            public int compare(Top5score object1, Top5score object2) {
                return Integer.valueOf(object1.points).compareTo(Integer.valueOf(object2.points));
            }
        });

        SharedPreferences.Editor editor = settings.edit();
        // The highest index becomes rank 1 because the sort above is ascending.
        editor.putInt("points1", top5scoreArray[5].points);
        editor.putString("scoredate1", top5scoreArray[5].date);
        editor.putInt("points2", top5scoreArray[4].points);
        editor.putString("scoredate2", top5scoreArray[4].date);
        editor.putInt("points3", top5scoreArray[3].points);
        editor.putString("scoredate3", top5scoreArray[3].date);
        editor.putInt("points4", top5scoreArray[2].points);
        editor.putString("scoredate4", top5scoreArray[2].date);
        editor.putInt("points5", top5scoreArray[1].points);
        editor.putString("scoredate5", top5scoreArray[1].date);

        editor.apply();
        editor.commit();
    }
    /**
     * The order matters. setContentView must come first so that every findViewById below finds its
     * view, and _dbHelper must exist before the play button can lead to loadSongsFromDb.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Ads
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Requests a banner through the Google Mobile Ads library into the adView from the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // These titles are still null here; loadSongsFromDb overwrites every slot before it is
        // used.
        panelSongs[0] = currentlySelectedSong.title;
        panelSongs[1] = alternativeSong1.title;
        panelSongs[2] = alternativeSong2.title;
        panelSongs[3] = alternativeSong3.title;
        panelSongs[4] = alternativeSong4.title;
        loadTop5();
        // The game starts with the high-score table showing and the answer buttons hidden.
        RelativeLayout panelSongs = (RelativeLayout) findViewById(R.id.panelSongs);
        panelSongs.setVisibility(View.GONE);
        RelativeLayout panelTop5 = (RelativeLayout) findViewById(R.id.panelTop5);
        panelTop5.setVisibility(View.VISIBLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Create database instance
        _dbHelper = new DataBaseHelper(this);
        // Read database
        SQLiteDatabase db = _dbHelper.getReadableDatabase();
        String myQuery = "SELECT count(id) as cnt FROM songs";
        // A failure here is only printed and leaves _totalNrOfSongs at 0. The cursor is closed by
        // try-with-resources, and the database is closed just after.
        try (Cursor c = db.rawQuery(myQuery, null))
        {
            c.moveToFirst();
            _totalNrOfSongs = c.getInt(c.getColumnIndex("cnt"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        db.close();

        // Only the play button is wired here. The five answer handlers are public methods taking a
        // single View, the form Android requires for handlers named in a layout's onClick
        // attribute.
        Button buttonPlay = (Button) findViewById(R.id.play);
        buttonPlay.setOnClickListener(buttonPlayOnClickListener);
    }
    /**
     * Maps a song id to a raw resource in this package whose name is "f" followed by the id. For
     * example, id 17 resolves to raw resource f17, which MediaPlayer.create then opens.
     */
    Uri getUri(Integer id) {
        return Uri.parse("android.resource://virtual37.guessthesong/raw/f"+id.toString());
    }
    /**
     * Reads the whole response body line by line and joins the lines with no separators between
     * them. Any exception gives null, including the IOException that HttpURLConnection throws from
     * getInputStream for error status codes. The stream is closed in finally, and a failed close
     * is ignored.
     */
    private String readInputStreamToString(HttpURLConnection connection) {
        String result = null;
        StringBuffer sb = new StringBuffer();
        InputStream is = null;

        try {
            is = new BufferedInputStream(connection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = "";
            while ((inputLine = br.readLine()) != null)
                sb.append(inputLine);
            result = sb.toString();
        }
        catch (Exception e) {
            result = null;
        }
        finally {
            if (is != null)
                try {
                    is.close();
                }
                catch (IOException e)
                {}
        }
        return result;
    }
    /**
     * Shows "singer - title" at once, then looks up the song's link through YouTube's oEmbed
     * endpoint on a new thread, because Android forbids network calls on the main thread. On
     * success it shows the returned thumbnail and makes it tappable.
     */
    void updateAnswer(final String youtubelink) {
        TextView textAnswer = (TextView) findViewById(R.id.textAnswer);
        textAnswer.setText(currentlySelectedSong.singer + " - " + currentlySelectedSong.title);
        textAnswer.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            public void run() {
                URL url = null;
                try {
                    // The link is appended to the query string as it is, without URL encoding.
                    url = new URL("http://www.youtube.com/oembed?url="+youtubelink+"&format=json");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // The request is sent as a POST with output enabled, and no body is written
                    // before connect.
                    conn.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    return;
                }
                conn.setDoInput(true);
                conn.setDoOutput(true);
                try {
                    conn.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // getResponseCode forces the request to complete before the body is read.
                    System.out.println("Response Code: " + conn.getResponseCode());
                    final String response = readInputStreamToString(conn);
                    // Only a non-null body that is not the literal text "Error" goes on to JSON
                    // parsing.
                    if (response != null && !(response.equals("Error"))) {
                        // View changes are posted to the UI thread, since Android views may only
                        // be changed from the thread that created them.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    ImageView webView = (ImageView) findViewById(R.id.webview);
                                    // A body without a thumbnail_url field throws JSONException,
                                    // which is only printed and leaves the thumbnail hidden.
                                    JSONObject obj = new JSONObject(response);
                                    String thumbnailUrl = obj.getString("thumbnail_url");
                                    // The thumbnail URL and the target ImageView are handed to
                                    // AsyncUploadImage, and the view is made visible right away.
                                    new AsyncUploadImage(webView).execute(thumbnailUrl);
                                    webView.setVisibility(View.VISIBLE);
                                    webView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent launchNewIntent = new Intent();
                                            launchNewIntent.setAction(Intent.ACTION_VIEW);
                                            launchNewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            // The link is read at tap time, not captured when the
                                            // listener is made, so a later round's song is opened
                                            // if the tap comes after a new round loaded.
                                            launchNewIntent.setData(Uri.parse(currentlySelectedSong.youtubeLink));
                                            startActivity(launchNewIntent);
                                        }
                                    });
                                    ImageView youtubeicon = (ImageView) findViewById(R.id.youtubeicon);
                                    youtubeicon.setVisibility(View.VISIBLE);
                                    LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);
                                    webLayout.setVisibility(View.VISIBLE);
                                    // The YouTube icon opens the same link as tapping the
                                    // thumbnail.
                                    youtubeicon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent launchNewIntent = new Intent();
                                            launchNewIntent.setAction(Intent.ACTION_VIEW);
                                            launchNewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                            launchNewIntent.setData(Uri.parse(currentlySelectedSong.youtubeLink));
                                            startActivity(launchNewIntent);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A missing or "Error" response hides the thumbnail area.
                        ImageView webView = (ImageView) findViewById(R.id.webview);
                        webView.setVisibility(View.GONE);
                        ImageView youtubeicon = (ImageView) findViewById(R.id.youtubeicon);
                        youtubeicon.setVisibility(View.GONE);
                        LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);
                        webLayout.setVisibility(View.GONE);
                    }
                    System.out.println(response);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Sets up one round. It releases the previous player, resets the five buttons' tint and text,
     * queries up to five random songs not yet used as answers, and makes row one the answer with
     * its clip loaded into mediaPlayer. The answer goes in a random slot, and each alternative in
     * turn takes the lowest free slot.
     */
    private void loadSongsFromDb() {
        if (mediaPlayer != null)
            mediaPlayer.release();
        Button btnSong1 = (Button) findViewById(R.id.song1);
        Button btnSong2 = (Button) findViewById(R.id.song2);
        Button btnSong3 = (Button) findViewById(R.id.song3);
        Button btnSong4 = (Button) findViewById(R.id.song4);
        Button btnSong5 = (Button) findViewById(R.id.song5);
        // The same tint is applied to all five buttons, which removes the green or red left by the
        // previous answer.
        btnSong1.getBackground().setColorFilter(0xFF00AAFF, PorterDuff.Mode.MULTIPLY);
        btnSong1.setText("");
        btnSong2.getBackground().setColorFilter(0xFF00AAFF, PorterDuff.Mode.MULTIPLY);
        btnSong2.setText("");
        btnSong3.getBackground().setColorFilter(0xFF00AAFF, PorterDuff.Mode.MULTIPLY);
        btnSong3.setText("");
        btnSong4.getBackground().setColorFilter(0xFF00AAFF, PorterDuff.Mode.MULTIPLY);
        btnSong4.setText("");
        btnSong5.getBackground().setColorFilter(0xFF00AAFF, PorterDuff.Mode.MULTIPLY);
        btnSong5.setText("");
        // Get random set of songs
        // Generate different panelSongs
        for (int i = 0; i <= 4; i++)
            panelSongs[i] = "";
        SQLiteDatabase db = _dbHelper.getReadableDatabase();
        // Builds the SQL list of played ids. For example, [3, 8, 15] becomes "(3,8,15)". With no
        // played ids it is "()", which SQLite accepts as an empty list that excludes nothing.
        String alreadyPlayedSongIds = "(";
        if (alreadyPlayedSongs.size() > 0)
            alreadyPlayedSongIds += String.valueOf(alreadyPlayedSongs.get(0));
        if (alreadyPlayedSongs.size() > 1)
            for (int i = 1; i < alreadyPlayedSongs.size(); i++)
                alreadyPlayedSongIds += "," + String.valueOf(alreadyPlayedSongs.get(i));
        alreadyPlayedSongIds += ")";
        // RANDOM() shuffles the remaining rows and LIMIT keeps at most five. With fewer rows,
        // reading past the last row throws, the catch below prints it, and the slots not yet
        // filled keep empty text.
        String myQuery = "SELECT * FROM songs WHERE id NOT IN " + alreadyPlayedSongIds + " ORDER BY RANDOM() LIMIT 5";
        try (Cursor c = db.rawQuery(myQuery, null))
        {
            c.moveToFirst();
            // first song is the selected song
            currentlySelectedSong.ID = c.getInt(c.getColumnIndex("id"));
            currentlySelectedSong.title = c.getString(c.getColumnIndex("title"));
            currentlySelectedSong.singer = c.getString(c.getColumnIndex("singer"));
            currentlySelectedSong.youtubeLink = c.getString(c.getColumnIndex("link"));
            // select song
            mediaPlayer = MediaPlayer.create(this, getUri(currentlySelectedSong.ID));
            // Only the answer is recorded, so songs shown as wrong choices can still be the answer
            // in a later round of the same game.
            alreadyPlayedSongs.add(currentlySelectedSong.ID);
            c.moveToNext();
            alternativeSong1.ID = c.getInt(c.getColumnIndex("id"));
            alternativeSong1.title = c.getString(c.getColumnIndex("title"));
            alternativeSong1.youtubeLink = c.getString(c.getColumnIndex("link"));
            c.moveToNext();
            alternativeSong2.ID = c.getInt(c.getColumnIndex("id"));
            alternativeSong2.title = c.getString(c.getColumnIndex("title"));
            alternativeSong2.youtubeLink = c.getString(c.getColumnIndex("link"));
            c.moveToNext();
            alternativeSong3.ID = c.getInt(c.getColumnIndex("id"));
            alternativeSong3.title = c.getString(c.getColumnIndex("title"));
            alternativeSong3.youtubeLink = c.getString(c.getColumnIndex("link"));
            c.moveToNext();
            alternativeSong4.ID = c.getInt(c.getColumnIndex("id"));
            alternativeSong4.title = c.getString(c.getColumnIndex("title"));
            alternativeSong4.youtubeLink = c.getString(c.getColumnIndex("link"));
            // Picks slot 0 to 4 for the correct title. For example, 2 puts it on the third button.
            int answerSlot = new Random().nextInt(5);
            panelSongs[answerSlot] = currentlySelectedSong.title;
            switch (answerSlot) {
                case 0:
                    btnSong1 = (Button) findViewById(R.id.song1);
                    btnSong1.setText(currentlySelectedSong.title);
                    break;
                case 1:
                    btnSong2 = (Button) findViewById(R.id.song2);
                    btnSong2.setText(currentlySelectedSong.title);
                    break;
                case 2:
                    btnSong3 = (Button) findViewById(R.id.song3);
                    btnSong3.setText(currentlySelectedSong.title);
                    break;
                case 3:
                    btnSong4 = (Button) findViewById(R.id.song4);
                    btnSong4.setText(currentlySelectedSong.title);
                    break;
                case 4:
                    btnSong5 = (Button) findViewById(R.id.song5);
                    btnSong5.setText(currentlySelectedSong.title);
                    break;
                default:
                    break;
            }
            // Places alternativeSong1 in the lowest free slot. If the answer is in slot 2, the
            // four loops fill slots 0, 1, 3 and 4 in that order.
            for (int i = 0; i <= 4; i++) {
                if (panelSongs[i] == "") {
                    panelSongs[i] = alternativeSong1.title;
                    switch (i) {
                        case 0:
                            btnSong1 = (Button) findViewById(R.id.song1);
                            btnSong1.setText(alternativeSong1.title);
                            break;
                        case 1:
                            btnSong2 = (Button) findViewById(R.id.song2);
                            btnSong2.setText(alternativeSong1.title);
                            break;
                        case 2:
                            btnSong3 = (Button) findViewById(R.id.song3);
                            btnSong3.setText(alternativeSong1.title);
                            break;
                        case 3:
                            btnSong4 = (Button) findViewById(R.id.song4);
                            btnSong4.setText(alternativeSong1.title);
                            break;
                        case 4:
                            btnSong5 = (Button) findViewById(R.id.song5);
                            btnSong5.setText(alternativeSong1.title);
                            break;
                        default:
                            break;
                    }
                    // Ends the for loop after one placement. The break inside the switch above
                    // only leaves the switch.
                    break;
                }
            }
            // Same lowest-free-slot rule for alternativeSong2. With two slots taken, it lands on
            // the lowest remaining index.
            for (int i = 0; i <= 4; i++) {
                if (panelSongs[i] == "") {
                    panelSongs[i] = alternativeSong2.title;
                    switch (i) {
                        case 0:
                            btnSong1 = (Button) findViewById(R.id.song1);
                            btnSong1.setText(alternativeSong2.title);
                            break;
                        case 1:
                            btnSong2 = (Button) findViewById(R.id.song2);
                            btnSong2.setText(alternativeSong2.title);
                            break;
                        case 2:
                            btnSong3 = (Button) findViewById(R.id.song3);
                            btnSong3.setText(alternativeSong2.title);
                            break;
                        case 3:
                            btnSong4 = (Button) findViewById(R.id.song4);
                            btnSong4.setText(alternativeSong2.title);
                            break;
                        case 4:
                            btnSong5 = (Button) findViewById(R.id.song5);
                            btnSong5.setText(alternativeSong2.title);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
            // alternativeSong3 takes the next free slot, leaving exactly one empty slot if the
            // steps above all succeeded.
            for (int i = 0; i <= 4; i++) {
                if (panelSongs[i] == "") {
                    panelSongs[i] = alternativeSong3.title;
                    switch (i) {
                        case 0:
                            btnSong1 = (Button) findViewById(R.id.song1);
                            btnSong1.setText(alternativeSong3.title);
                            break;
                        case 1:
                            btnSong2 = (Button) findViewById(R.id.song2);
                            btnSong2.setText(alternativeSong3.title);
                            break;
                        case 2:
                            btnSong3 = (Button) findViewById(R.id.song3);
                            btnSong3.setText(alternativeSong3.title);
                            break;
                        case 3:
                            btnSong4 = (Button) findViewById(R.id.song4);
                            btnSong4.setText(alternativeSong3.title);
                            break;
                        case 4:
                            btnSong5 = (Button) findViewById(R.id.song5);
                            btnSong5.setText(alternativeSong3.title);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
            // alternativeSong4 fills the last empty slot.
            for (int i = 0; i <= 4; i++) {
                if (panelSongs[i] == "") {
                    panelSongs[i] = alternativeSong4.title;
                    switch (i) {
                        case 0:
                            btnSong1 = (Button) findViewById(R.id.song1);
                            btnSong1.setText(alternativeSong4.title);
                            break;
                        case 1:
                            btnSong2 = (Button) findViewById(R.id.song2);
                            btnSong2.setText(alternativeSong4.title);
                            break;
                        case 2:
                            btnSong3 = (Button) findViewById(R.id.song3);
                            btnSong3.setText(alternativeSong4.title);
                            break;
                        case 3:
                            btnSong4 = (Button) findViewById(R.id.song4);
                            btnSong4.setText(alternativeSong4.title);
                            break;
                        case 4:
                            btnSong5 = (Button) findViewById(R.id.song5);
                            btnSong5.setText(alternativeSong4.title);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Closed every round. The next round reopens it through _dbHelper.
        db.close();
    }

    /**
     * Resets the screen and the per-game state for a fresh game without loading songs or starting
     * a timer. The next play press, now seeing gameOver false and isRunning false, starts the
     * first round.
     */
    private void startNewGame() {
        timeLeft = 60000;
        TextView cntDown = (TextView) findViewById(R.id.countdown);
        // Shows the full 60000 ms in the same minutes:seconds:milliseconds form that onTick
        // writes.
        cntDown.setText("01:00:000");
        cntDown.setTextColor(Color.WHITE);
        alreadyPlayedSongs.clear();
        TextView counter = (TextView) findViewById(R.id.counter);
        // The score lives only in this TextView's text. The answer handlers and onFinish parse it
        // back as an integer.
        counter.setText("00");
        for (int i=0; i<=4; i++)
            panelSongs[i] = "";
        Button buttonPlay = (Button) findViewById(R.id.play);
        buttonPlay.setText(" PLAY SONG ");
        gameOver = false;
        RelativeLayout panelSongs = (RelativeLayout) findViewById(R.id.panelSongs);
        panelSongs.setVisibility(View.GONE);
        RelativeLayout panelTop5 = (RelativeLayout) findViewById(R.id.panelTop5);
        panelTop5.setVisibility(View.GONE);
    }
    /**
     * Dispatches the play button by state, and stops any playing audio first in every case. A
     * reset happens when the game is over. A round starts with a fresh timer and clip when none is
     * running. A running round is paused: its timer is cancelled and the answer buttons are shown.
     */
    private void Play() {
        if (mediaPlayer != null)
            mediaPlayer.stop();
        hideSmile();
        hideSad();
        hideThumbnail();
        if (gameOver) {
            isRunning = false;
            startNewGame();
        } else {
            if (!isRunning) {
                loadSongsFromDb();
                // The 1 ms interval asks for a tick as often as the main thread allows, so the
                // milliseconds field keeps changing.
                _countDown = new CountDownTimer(timeLeft, 1) {
                    TextView cntDown = (TextView) findViewById(R.id.countdown);
                    public void onTick(long millisUntilFinished) {
                        timeLeft = millisUntilFinished;
                        // Example: 42318 ms left gives 42 whole seconds, minutes 0, seconds 42 - 0
                        // * 60 = 42, milliseconds 318, shown as "00:42:318".
                        Integer minutes = (int)(millisUntilFinished / 1000) / 60;
                        Integer seconds = ((int)(millisUntilFinished / 1000)) - ((int)(millisUntilFinished / 1000) / 60 * 60);
                        Integer milliseconds = (int)(millisUntilFinished % 1000);
                        cntDown.setText(String.format("%1$02d", minutes) + ":" + String.format("%1$02d", seconds) + ":" + String.format("%1$03d", milliseconds));
                    }
                    // Ends the game. Because pausing cancels the timer, this runs only while a
                    // round's clip is playing. The score read from the counter is merged and the
                    // table is shown, and gameOver makes the next press call startNewGame.
                    public void onFinish() {
                        cntDown.setTextColor(Color.RED);
                        Button buttonPlay = (Button) findViewById(R.id.play);
                        buttonPlay.setText(" START NEW GAME ");
                        cntDown.setText("00:00:000");
                        mediaPlayer.stop();
                        TextView counter = (TextView) findViewById(R.id.counter);
                        // The final score is whatever the answer handlers last wrote to the
                        // counter.
                        Integer cnt = Integer.parseInt(counter.getText().toString());
                        updateTop5(cnt);
                        loadTop5();
                        RelativeLayout panelSongs = (RelativeLayout) findViewById(R.id.panelSongs);
                        panelSongs.setVisibility(View.GONE);
                        RelativeLayout panelTop5 = (RelativeLayout) findViewById(R.id.panelTop5);
                        panelTop5.setVisibility(View.VISIBLE);
                        gameOver = true;
                    }
                }.start();
                // The answer buttons stay hidden while the clip plays, so a choice can only be
                // made after pausing.
                RelativeLayout panelSongs = (RelativeLayout) findViewById(R.id.panelSongs);
                panelSongs.setVisibility(View.GONE);
                isRunning = true;
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setText(" STOP ");
            } else {
                // Cancelling keeps timeLeft at the last tick's value, which the next round's timer
                // resumes from.
                _countDown.cancel();
                isRunning = false;
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setText(" PLAY SONG ");
                // Play stays disabled until an answer handler re-enables it, so each round allows
                // one choice before the next clip.
                buttonPlay.setEnabled(false);
                RelativeLayout panelSongs = (RelativeLayout) findViewById(R.id.panelSongs);
                panelSongs.setVisibility(View.VISIBLE);
                RelativeLayout panelTop5 = (RelativeLayout) findViewById(R.id.panelTop5);
                panelTop5.setVisibility(View.GONE);
                Button btnSong1 = (Button) findViewById(R.id.song1);
                Button btnSong2 = (Button) findViewById(R.id.song2);
                Button btnSong3 = (Button) findViewById(R.id.song3);
                Button btnSong4 = (Button) findViewById(R.id.song4);
                Button btnSong5 = (Button) findViewById(R.id.song5);
                // The answer buttons were disabled by the previous round's answer and are enabled
                // again for this round's single choice.
                btnSong1.setEnabled(true);
                btnSong2.setEnabled(true);
                btnSong3.setEnabled(true);
                btnSong4.setEnabled(true);
                btnSong5.setEnabled(true);
            }
            // After loadSongsFromDb the new clip starts; in the pause branch the player, already
            // stopped above, stays stopped.
            if (isRunning && !mediaPlayer.isPlaying())
                mediaPlayer.start();
            else
                mediaPlayer.stop();
        }
    }

    /**
     * Clears the previous round's reveal. The answer text becomes INVISIBLE, keeping its layout
     * space, while the thumbnail views are removed from layout with GONE.
     */
    private void hideThumbnail() {
        ImageView webView = (ImageView) findViewById(R.id.webview);
        webView.setVisibility(View.GONE);
        ImageView youtubeicon = (ImageView) findViewById(R.id.youtubeicon);
        youtubeicon.setVisibility(View.GONE);
        LinearLayout webLayout = (LinearLayout) findViewById(R.id.webLayout);
        webLayout.setVisibility(View.GONE);
        TextView textAnswer = (TextView) findViewById(R.id.textAnswer);
        textAnswer.setText("");
        textAnswer.setVisibility(View.INVISIBLE);
    }
    /**
     * Judges a tap on the first answer button. On a match it swaps the clip for the "yes" sound,
     * adds one to the counter and tints the button green; otherwise it tints it red. Both paths
     * reveal the answer, re-enable play and disable all five buttons, so each round scores at most
     * one answer.
     */
    public void song1Click(View view) {
        if (!gameOver) {
            Button btnSong1 = (Button) findViewById(R.id.song1);
            // getText() is compared by reference, so this matches only while the button still
            // holds the exact title object set in loadSongsFromDb.
            if (btnSong1.getText() == currentlySelectedSong.title) {
                // The clip player is released and replaced with the "yes" sound player.
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, Uri.parse("android.resource://virtual37.guessthesong/raw/yes"));
                // This player stays in mediaPlayer until the next play press stops it and
                // loadSongsFromDb releases it.
                mediaPlayer.start();
                showSmile();
                hideSad();
                updateAnswer(currentlySelectedSong.youtubeLink);
                TextView counter = (TextView) findViewById(R.id.counter);
                Integer cnt = Integer.parseInt(counter.getText().toString());
                cnt++;
                // Pads to two digits: 7 becomes "07". From 100 upward the full number is shown,
                // which Integer.parseInt still reads.
                counter.setText(String.format("%1$02d", cnt));
                btnSong1.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            } else {
                showSad();
                hideSmile();
                updateAnswer(currentlySelectedSong.youtubeLink);
                btnSong1.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            }
            Button btnSong2 = (Button) findViewById(R.id.song2);
            Button btnSong3 = (Button) findViewById(R.id.song3);
            Button btnSong4 = (Button) findViewById(R.id.song4);
            Button btnSong5 = (Button) findViewById(R.id.song5);
            // All five buttons are disabled until Play's pause branch enables them again for the
            // next round.
            btnSong1.setEnabled(false);
            btnSong2.setEnabled(false);
            btnSong3.setEnabled(false);
            btnSong4.setEnabled(false);
            btnSong5.setEnabled(false);
        }
    }

    /**
     * The smile and sad images switch between VISIBLE and INVISIBLE, so showing or hiding them
     * never shifts the other views.
     */
    private void showSmile() {
        ImageView img = (ImageView) findViewById(R.id.smile);
        img.setVisibility(View.VISIBLE);
    }
    private void hideSmile() {
        ImageView img = (ImageView) findViewById(R.id.smile);
        img.setVisibility(View.INVISIBLE);
    }
    private void showSad() {
        ImageView img = (ImageView) findViewById(R.id.sad);
        img.setVisibility(View.VISIBLE);
    }
    private void hideSad() {
        ImageView img = (ImageView) findViewById(R.id.sad);
        img.setVisibility(View.INVISIBLE);
    }
    /**
     * Same judgement as song1Click for the second button. The answer is revealed before the player
     * is swapped, with the same result.
     */
    public void song2Click(View view) {
        if (!gameOver) {
            Button btnSong2 = (Button) findViewById(R.id.song2);
            if (btnSong2.getText() == currentlySelectedSong.title) {
                showSmile();
                hideSad();
                updateAnswer(currentlySelectedSong.youtubeLink);
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, Uri.parse("android.resource://virtual37.guessthesong/raw/yes"));
                mediaPlayer.start();
                TextView counter = (TextView) findViewById(R.id.counter);
                Integer cnt = Integer.parseInt(counter.getText().toString());
                cnt++;
                counter.setText(String.format("%1$02d", cnt));
                btnSong2.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            } else {
                showSad();
                hideSmile();
                updateAnswer(currentlySelectedSong.youtubeLink);
                btnSong2.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            }
            Button btnSong1 = (Button) findViewById(R.id.song1);
            Button btnSong3 = (Button) findViewById(R.id.song3);
            Button btnSong4 = (Button) findViewById(R.id.song4);
            Button btnSong5 = (Button) findViewById(R.id.song5);
            btnSong1.setEnabled(false);
            btnSong2.setEnabled(false);
            btnSong3.setEnabled(false);
            btnSong4.setEnabled(false);
            btnSong5.setEnabled(false);
        }
    }
    /**
     * Same judgement as song2Click for the third button.
     */
    public void song3Click(View view) {
        if (!gameOver) {
            Button btnSong3 = (Button) findViewById(R.id.song3);
            if (btnSong3.getText() == currentlySelectedSong.title) {
                showSmile();
                hideSad();
                updateAnswer(currentlySelectedSong.youtubeLink);
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, Uri.parse("android.resource://virtual37.guessthesong/raw/yes"));
                mediaPlayer.start();
                TextView counter = (TextView) findViewById(R.id.counter);
                Integer cnt = Integer.parseInt(counter.getText().toString());
                cnt++;
                counter.setText(String.format("%1$02d", cnt));
                btnSong3.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            } else {
                showSad();
                hideSmile();
                updateAnswer(currentlySelectedSong.youtubeLink);
                btnSong3.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            }
            Button btnSong1 = (Button) findViewById(R.id.song1);
            Button btnSong2 = (Button) findViewById(R.id.song2);
            Button btnSong4 = (Button) findViewById(R.id.song4);
            Button btnSong5 = (Button) findViewById(R.id.song5);
            btnSong1.setEnabled(false);
            btnSong2.setEnabled(false);
            btnSong3.setEnabled(false);
            btnSong4.setEnabled(false);
            btnSong5.setEnabled(false);
        }
    }
    /**
     * Same judgement as song2Click for the fourth button.
     */
    public void song4Click(View view) {
        if (!gameOver) {
            Button btnSong4 = (Button) findViewById(R.id.song4);
            if (btnSong4.getText() == currentlySelectedSong.title) {
                showSmile();
                hideSad();
                updateAnswer(currentlySelectedSong.youtubeLink);
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, Uri.parse("android.resource://virtual37.guessthesong/raw/yes"));
                mediaPlayer.start();
                TextView counter = (TextView) findViewById(R.id.counter);
                Integer cnt = Integer.parseInt(counter.getText().toString());
                cnt++;
                counter.setText(String.format("%1$02d", cnt));
                btnSong4.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            } else {
                showSad();
                hideSmile();
                updateAnswer(currentlySelectedSong.youtubeLink);
                btnSong4.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            }
            Button btnSong1 = (Button) findViewById(R.id.song1);
            Button btnSong2 = (Button) findViewById(R.id.song2);
            Button btnSong3 = (Button) findViewById(R.id.song3);
            Button btnSong5 = (Button) findViewById(R.id.song5);
            btnSong1.setEnabled(false);
            btnSong2.setEnabled(false);
            btnSong3.setEnabled(false);
            btnSong4.setEnabled(false);
            btnSong5.setEnabled(false);
        }
    }
    /**
     * Same judgement as song2Click for the fifth button.
     */
    public void song5Click(View view) {
        if (!gameOver) {
            Button btnSong5 = (Button) findViewById(R.id.song5);
            if (btnSong5.getText() == currentlySelectedSong.title) {
                showSmile();
                hideSad();
                updateAnswer(currentlySelectedSong.youtubeLink);
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, Uri.parse("android.resource://virtual37.guessthesong/raw/yes"));
                mediaPlayer.start();
                TextView counter = (TextView) findViewById(R.id.counter);
                Integer cnt = Integer.parseInt(counter.getText().toString());
                cnt++;
                counter.setText(String.format("%1$02d", cnt));
                btnSong5.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            } else {
                showSad();
                hideSmile();
                updateAnswer(currentlySelectedSong.youtubeLink);
                btnSong5.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                Button buttonPlay = (Button) findViewById(R.id.play);
                buttonPlay.setEnabled(true);
            }
            Button btnSong1 = (Button) findViewById(R.id.song1);
            Button btnSong2 = (Button) findViewById(R.id.song2);
            Button btnSong3 = (Button) findViewById(R.id.song3);
            Button btnSong4 = (Button) findViewById(R.id.song4);
            btnSong1.setEnabled(false);
            btnSong2.setEnabled(false);
            btnSong3.setEnabled(false);
            btnSong4.setEnabled(false);
            btnSong5.setEnabled(false);
        }
    }
    /**
     * Routes every play button tap to Play, which decides from gameOver and isRunning what the tap
     * does.
     */
    View.OnClickListener buttonPlayOnClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Play();
        }
    };
    /**
     * Leaving the screen stops the audio. If a round is running, it is paused the same way as
     * Play's pause branch, so the remaining time is kept in timeLeft and the answer buttons are
     * waiting on return. The player is stopped here, not released.
     */
    @Override
    protected void onStop() {
        if (mediaPlayer != null)
            mediaPlayer.stop();
        if (!gameOver && isRunning) {
            _countDown.cancel();
            isRunning = false;
            Button buttonPlay = (Button) findViewById(R.id.play);
            buttonPlay.setText(" PLAY SONG ");
            buttonPlay.setEnabled(false);
            RelativeLayout panelSongs = (RelativeLayout) findViewById(R.id.panelSongs);
            panelSongs.setVisibility(View.VISIBLE);
            RelativeLayout panelTop5 = (RelativeLayout) findViewById(R.id.panelTop5);
            panelTop5.setVisibility(View.GONE);
            Button btnSong1 = (Button) findViewById(R.id.song1);
            Button btnSong2 = (Button) findViewById(R.id.song2);
            Button btnSong3 = (Button) findViewById(R.id.song3);
            Button btnSong4 = (Button) findViewById(R.id.song4);
            Button btnSong5 = (Button) findViewById(R.id.song5);
            btnSong1.setEnabled(true);
            btnSong2.setEnabled(true);
            btnSong3.setEnabled(true);
            btnSong4.setEnabled(true);
            btnSong5.setEnabled(true);
        }
        super.onStop();
    }
    /**
     * Plain holder for one songs row. ID is -1 until loaded, and only currentlySelectedSong gets
     * its singer filled.
     */
    private class Song {
        public Integer ID = -1;
        public String singer;
        public String title;
        public String youtubeLink;
        public Song() {
        }
    }
}
