package virtual37.guessthesong;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The songs database: table songs (id, title, singer, link), filled on creation from res/raw/songs.tsv,
 * one song a line as singer, title and link separated by tabs. The ids follow the file's order from 1.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private final Context context;

    public DataBaseHelper(Context context) {
        // Version 1. onUpgrade is empty, so raising the version keeps the old table and rows
        // unchanged.
        super(context, "songs.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE songs (id INTEGER PRIMARY KEY, title TEXT, singer TEXT, link TEXT)");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.songs), "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // The fields bind in order to singer, title, link. split drops trailing empty
                // fields, so a line with an empty link yields only two.
                String[] fields = line.split("\t");
                db.execSQL("INSERT INTO songs (singer, title, link) VALUES (?, ?, ?)", fields);
            }
        } catch (IOException e) {
            // SQLiteOpenHelper runs onCreate in a transaction, so an unreadable file leaves no
            // half-filled table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
