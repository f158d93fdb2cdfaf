/*
 * Records up to 180 seconds of audio, has the recorder convert it, feeds the resulting samples to
 * an analyzer on a worker thread, and draws each detection in a notes view while a progress bar
 * tracks how far through the samples the analysis is. A MediaPlayer plays the recording, and a
 * seek bar and a 10 ms update loop keep the notes view in step with the audio position. Every
 * button's look and clickability come from one State value, which setState stores and
 * refreshButtonState applies. Saves are JSON strings kept in a shared-preferences string set named
 * "saves", and each one points to a pair of ".json" and ".wav" files in the app's files directory.
 * The analysis can also be POSTed over HTTPS, and the code that comes back is opened in a browser.
 */
package fm.mystage.note_recognition;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.note_recognition.billing.Billings;
import fm.mystage.note_recognition.core.Analyzer;
import fm.mystage.note_recognition.core.AudioRecorder;
import fm.mystage.note_recognition.data.Save;
import fm.mystage.note_recognition.util.Logger;
import fm.mystage.note_recognition.views.NotesView;
import fm.mystage.note_recognition.views.ProgressBarView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Most user actions go through the overlay helpers and the shared handler, myHandler, inherited
 * from BaseActivity, so queued UI work runs in the order it was posted.
 */
public class MainActivity extends BaseActivity {
    private static final String LOG_TAG = "MainActivity";

    /**
     * Endpoint that WebAppTask POSTs the analyzer's JSON string to.
     */
    private static final String MYSTAGE_FM_UPLOAD_URL = "https://apps.notes-service.example/noteserver/rest/import/import";
    /**
     * Prefix for the browser URL; openExportInBrowser appends the trimmed response body from the
     * upload to it.
     */
    private static final String NOTE_RECOGNITION_EXPORT_URI = "https://export-site.example/";

    private static final long TIME_BETWEEN_ADS = 0;


    /**
     * Last playback position read from the MediaPlayer, in milliseconds.
     */
    private double mCurrentPosition = 0;
    /**
     * Recording length in milliseconds, also used as the seek bar's maximum so seek bar progress
     * values are positions in milliseconds.
     */
    private double mDuration = 0;

    /**
     * Stays null until initMediaPlayer looks it up, which only happens once a recorded or loaded
     * file exists.
     */
    private SeekBar seekbar = null;
    /**
     * Its progress is zero-based, while analyzer detection levels start at one: progress 0 maps to
     * level 1, progress 4 to level 5.
     */
    private SeekBar detectionLevelSeekbar = null;

    private AudioRecorder recorder = null;
    private AudioRecorder noiseRecorder = null;
    private MediaPlayer mediaPlayer;
    private Analyzer analyzer = null;

    private NotesView notesView;
    private ProgressBarView progressBarView;
    private LinearLayout pagesLayout;
    private CheckBox detectChords;
    private ScrollView notesScrollViewLayout;
    private RelativeLayout loadingView;

    private LinearLayout detectionLevelWrapper;
    private Button openWebAppButton;


    private int noiseDetectionTries = 0;
    /**
     * Makes removeGuide run only once, so the guide views are not removed twice.
     */
    private boolean removedGuide = false;
    /**
     * Counts finished analysis runs; incremented on the UI thread when analyzeLoop ends.
     */
    private int tries = 0;
    /**
     * Set by suggestRating so the rating prompt appears at most once for this activity instance.
     */
    private boolean ratingSuggested = false;

    /**
     * Mirrors whether setLoading has shown the loading view.
     */
    private boolean locked = false;

    private boolean noiseDetection = false;
    /**
     * True while the detection-level panel is shown; the settings button reads it to decide
     * between opening and hiding.
     */
    private boolean settingsOpen = false;
    /**
     * True while the how-to text overlay is open, so the how-to button acts as a toggle.
     */
    private boolean howToOpen = false;

    private FloatingActionButton button_play, button_pause, button_zoom, button_analyze, button_record;
    private ImageButton saveButton, settingsButton;
    private Button howToButton;
    private LinearLayout preventTouchView;


    /**
     * Incremented each time an analysis run has finished and its follow-up UI has been posted.
     */
    private int analyzeCounter = 0;
    /**
     * Current playback speed. The zoom button cycles it 1 → 0.5 → 0.25 → 1, together with a
     * notes-view zoom of 1, 2 and 4.
     */
    private float mSpeed = 1.0f;


    /**
     * Starts DISABLED so every floating button is greyed until the user dismisses the first
     * message; showReady then moves it to NO_RECORD.
     */
    private State state = State.DISABLED;
    /**
     * Seconds left in the current recording, shown in the second overlay line and counted down by
     * initRecordCountdown.
     */
    private int recordCounter = 0;
    /**
     * Cleared when the web-app overlay is closed or the export task starts.
     */
    private boolean openWebAppOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BaseActivity.verifyStoragePermissions(this);

        super.onCreate(savedInstanceState);


        // The notes and progress views are built in code and then inserted into their placeholder
        // containers below.
        notesView = new NotesView(this);
        progressBarView = new ProgressBarView(this);
        pagesLayout = findViewById(R.id.pagesLinearLayout);
        detectionLevelSeekbar = findViewById(R.id.detectionLevelSeekbar);
        detectionLevelWrapper = findViewById(R.id.detectionLevelWrapper);
        detectChords = findViewById(R.id.detect_chords);
        notesScrollViewLayout = findViewById(R.id.notesScrollViewLayout);
        analyzer = new Analyzer();
        loadingView = findViewById(R.id.loading);
        howToButton = findViewById(R.id.howToButton);
        openWebAppButton = findViewById(R.id.openWebAppButton);
        preventTouchView = findViewById(R.id.preventTouchView);
        // Returning true consumes every touch, so while this view is visible nothing beneath it
        // receives touch events.
        preventTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });



        // Must run before anything sets the detection seek bar's progress, because its change
        // listener is what passes the level to the analyzer.
        initDetectionLevelSeekBar();


        ((ViewGroup) findViewById(R.id.notesViewLayout)).addView(notesView);
        ((ViewGroup) findViewById(R.id.progressBarViewLayout)).addView(progressBarView);

        // The recorder keeps its WAV output in the private files directory, the same place the
        // save and load code looks for "<name>.wav".
        recorder = new AudioRecorder(AudioRecorder.Record.MUSIC, getFilesDir());

        // initButtons looks up the floating buttons and attaches their listeners;
        // refreshButtonState below needs those buttons to exist.
        initButtons();

        // Applies the DISABLED button layout until the user confirms the volume hint.
        setState(State.DISABLED);

        showOverlayMessage(R.string.noise_detection_volume);
        // The only way out of DISABLED at startup: the OK button calls showReady, which enables
        // recording.
        showOverlayButton(R.string.noise_detection_volume_okay, new OnClickListener() {
            public void onClick(View v) {
                showReady();
            }
        });

        // Sets which purchase menu items are visible and positions the progress bar for the
        // current purchase state.
        refreshBillings();

        // Points the analyzer at the files directory, where removeFile and loadOverlay expect each
        // save's ".json" file.
        analyzer.setSaveTargetPath(getFilesDir().getAbsolutePath());


    }


    /**
     * Opens the detection-level panel, but only when no other overlay is showing. It closes any
     * template first, sets the seek bar from the analyzer's current level, and queues the
     * visibility change behind the pending overlay hide.
     */
    private void showDetectionLevelSeekBar() {
        if (!isOverlayVisible()) {
            hideOverlay();
            closeOverlayTemplateSynchronized();

            DetectionLevel detectionLevel = analyzer.getDetectionLevel();
            // Level 3 becomes progress 2. setProgress fires onProgressChanged, which writes the
            // same level back to the analyzer, so the value does not change.
            detectionLevelSeekbar.setProgress(detectionLevel.getLevel() - 1);
            synchronizedPost(new Runnable() {
                @Override
                public void run() {
                    // set here, after the queued hideOverlay above has cleared it
                    settingsOpen = true;
                    detectionLevelWrapper.setVisibility(View.VISIBLE);
                }
            });
            // The message and close button are shown on top of the panel; closing goes through
            // hideOverlay.
            showOverlayMessage(R.string.adjustDetectionLevel, R.dimen.overlay_message_small);
            showOverlayButton(R.string.close, new OnClickListener() {
                public void onClick(View v) {
                    hideOverlay();
                }
            });
        }
    }

    /**
     * Resets the flag together with the panel's visibility, so the next settings tap opens the
     * panel again instead of hiding an overlay.
     */
    @Override
    protected void hideDetectionLevelSeekBar() {
        settingsOpen = false;
        detectionLevelWrapper.setVisibility(View.GONE);
    }

    /**
     * Connects the detection-level seek bar to the analyzer. Progress changes caused by user drags
     * and by code both reach onProgressChanged.
     */
    private void initDetectionLevelSeekBar() {
        detectionLevelSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean moveSeekbar = false;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                }
                moveSeekbar = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                moveSeekbar = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds one to convert the zero-based seek bar position into the analyzer's
                // one-based level.
                analyzer.setDetectionLevel(progress + 1);
            }
        });
    }

    /**
     * Shows or hides the loading view and keeps locked equal to its visibility.
     */
    private void setLoading(boolean status) {
        if (status) {
            locked = true;
            loadingView.setVisibility(View.VISIBLE);
        } else {
            locked = false;
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Removes the waiting screen from the drawer layout 4000 ms after each start.
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                RelativeLayout w = findViewById(R.id.waitingscreen);
                drawerLayout.removeView(w);
            }
        }, 4000);
    }

    /**
     * Posting to the scroll view runs the scroll after any layout already queued on it, so the
     * reset is not overwritten by a pending layout pass.
     */
    public void scrollTop() {
        notesScrollViewLayout.post(new Runnable() {
            @Override
            public void run() {
                notesScrollViewLayout.setScrollY(0);
            }
        });
    }

    /**
     * Current vertical scroll offset of the notes area in pixels, for example to restore later
     * with scrollY.
     */
    public int getScrollY() {
        return notesScrollViewLayout.getScrollY();
    }

    /**
     * Deferred the same way as scrollTop, so callers can pass an offset saved before a redraw.
     */
    public void scrollY(final int scrollY) {


        notesScrollViewLayout.post(new Runnable() {
            @Override
            public void run() {
                notesScrollViewLayout.setScrollY(scrollY);
            }
        });
    }

    /**
     * Play and pause share one spot on screen; exactly one of them is visible after either helper
     * runs.
     */
    private void activatePlayButton() {
        button_pause.setVisibility(View.GONE);
        button_play.setVisibility(View.VISIBLE);
    }

    private void activatePauseButton() {
        button_play.setVisibility(View.GONE);
        button_pause.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the player for the recorder's current WAV file and releases any previous player
     * first. It sizes the notes view and the seek bar to the file's duration and moves to
     * RECORD_AVAILABLE. It does nothing when no file exists, and falls back to NO_RECORD if the
     * player cannot be created.
     */
    private void initMediaPlayer() {
        if (recorder.fileExists()) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(this, Uri.parse(recorder.getWAVFilename()));

            if (mediaPlayer == null) {
                setState(MainActivity.State.NO_RECORD);
                return;
            }

            if (notesView == null) {
                setState(MainActivity.State.NO_RECORD);
                return;
            }

            // The notes view works in seconds: a 90500 ms file gives a song duration of 90.5.
            notesView.setSongDuration(((float) mediaPlayer.getDuration()) / 1000.0f);
            notesView.reset();
            notesView.postInvalidate();
            setState(MainActivity.State.RECORD_AVAILABLE);
            // When playback ends, the button state, seek bar, player position and notes view are
            // all reset to the start.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (seekbar == null) {
                        seekbar = findViewById(R.id.seekBar);
                        Logger.d("DEBUG", "initMediaPlayer: No seekbar exists!");
                    }
                    if (seekbar != null) {
                        Logger.d("DEBUG", "initMediaPlayer: Still no seekbar exists!");
                        // Returns to RECORD_AVAILABLE so play, record, analyze and zoom are
                        // enabled again, and UpdateSongTime stops on its next run because the
                        // state is no longer PLAYING.
                        setState(MainActivity.State.RECORD_AVAILABLE);
                        seekbar.setProgress(0);
                        mp.seekTo(0);
                        setNotesViewSongTime(0);
                    }
                }
            });

            // getDuration is in milliseconds, so the seek bar's range below covers every
            // millisecond of the file.
            mDuration = mediaPlayer.getDuration(); // song length in milliseconds

            seekbar = findViewById(R.id.seekBar);
            if (seekbar != null) {
                seekbar.setMax((int) mDuration);
                seekbar.setProgress(0);
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    private boolean moveSeekbar = false;

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The audio seeks only once the thumb is released, not on every small move
                        // during the drag.
                        mediaPlayer.seekTo(seekBar.getProgress());
                        moveSeekbar = false;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        moveSeekbar = true;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user move the notes view here. The updates from
                        // UpdateSongTime's setProgress arrive while moveSeekbar is false, so they
                        // are ignored and the notes view is not updated twice.
                        if (moveSeekbar) {
                            setNotesViewSongTime(progress);
                        }
                    }
                });
            }
        }
    }

    /**
     * The three floating-button helpers differ only in tint, opacity and clickability: enabled and
     * activated buttons are fully opaque and clickable, disabled ones are half transparent and
     * ignore taps.
     */
    private void enableFloatingButton(int id) {
        FloatingActionButton button = findViewById(id);
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.enabledFloatingButton)));
        button.setAlpha(1f);
        button.setClickable(true);
    }

    private void setFloatingButtonActivated(int id) {
        FloatingActionButton button = findViewById(id);
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.activeFloatingButton)));
        button.setAlpha(1f);
        button.setClickable(true);
    }

    private void disableFloatingButton(int id) {
        FloatingActionButton button = findViewById(id);
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.disabledFloatingButton)));
        button.setAlpha(0.5f);
        button.setClickable(false);
    }

    /**
     * Same three styles for plain Buttons, used here for the web-app button.
     */
    private void enableButton(int id) {
        Button button = findViewById(id);
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.enabledButton)));
        button.setAlpha(1);
        button.setClickable(true);
    }

    private void setButtonActivated(int id) {
        Button button = findViewById(id);
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.activeButton)));
        button.setAlpha(1);
        button.setClickable(true);
    }

    private void disableButton(int id) {
        Button button = findViewById(id);
        button.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.disabledButton)));
        button.setAlpha(0.5f);
        button.setClickable(false);
    }

    /**
     * Turns the current state into a button layout. For example, PLAYING leaves only pause and the
     * web-app button usable, and RECORDING makes only the record button active so tapping it can
     * stop the recording. NO_RECORD does not change which of play and pause is visible.
     */
    private void refreshButtonState() {
        switch (state) {
            case DISABLED:
                activatePlayButton();
                disableFloatingButton(R.id.button_analyze);
                disableFloatingButton(R.id.button_play);
                disableFloatingButton(R.id.button_record);
                disableFloatingButton(R.id.button_zoom);
                disableFloatingButton(R.id.button_pause);

                disableButton(R.id.openWebAppButton);
                break;
            case ANALYZING:
                setFloatingButtonActivated(R.id.button_analyze);
                disableFloatingButton(R.id.button_play);
                disableFloatingButton(R.id.button_record);
                disableFloatingButton(R.id.button_zoom);
                disableFloatingButton(R.id.button_pause);

                disableButton(R.id.openWebAppButton);
                activatePlayButton();
                break;
            case RECORDING:
                setFloatingButtonActivated(R.id.button_record);
                disableFloatingButton(R.id.button_play);
                disableFloatingButton(R.id.button_analyze);
                disableFloatingButton(R.id.button_zoom);
                disableFloatingButton(R.id.button_pause);

                disableButton(R.id.openWebAppButton);
                activatePlayButton();
                break;
            case PLAYING:
                disableFloatingButton(R.id.button_record);
                disableFloatingButton(R.id.button_play);
                disableFloatingButton(R.id.button_analyze);
                disableFloatingButton(R.id.button_zoom);
                enableButton(R.id.openWebAppButton);
                enableFloatingButton(R.id.button_pause);
                activatePauseButton();
                break;
            case PAUSED:
                enableFloatingButton(R.id.button_record);
                enableFloatingButton(R.id.button_play);
                enableFloatingButton(R.id.button_analyze);
                enableFloatingButton(R.id.button_zoom);
                enableButton(R.id.openWebAppButton);
                disableFloatingButton(R.id.button_pause);
                activatePlayButton();
                break;
            case RECORD_AVAILABLE:
                enableFloatingButton(R.id.button_record);
                enableFloatingButton(R.id.button_play);
                enableFloatingButton(R.id.button_analyze);
                enableFloatingButton(R.id.button_zoom);
                enableButton(R.id.openWebAppButton);
                disableFloatingButton(R.id.button_pause);
                activatePlayButton();
                break;
            case NO_RECORD:
                enableFloatingButton(R.id.button_record);
                disableFloatingButton(R.id.button_play);
                disableFloatingButton(R.id.button_analyze);
                disableFloatingButton(R.id.button_zoom);
                disableButton(R.id.openWebAppButton);
                disableFloatingButton(R.id.button_pause);
                break;
            default:
                enableFloatingButton(R.id.button_record);
                disableFloatingButton(R.id.button_play);
                disableFloatingButton(R.id.button_analyze);
                disableFloatingButton(R.id.button_zoom);
                disableButton(R.id.openWebAppButton);
                disableFloatingButton(R.id.button_pause);
                activatePlayButton();
                break;
        }
    }

    /**
     * Restores a save. The recorder loads the WAV first so that the player and the analyzer's
     * audio data both come from the loaded file, and the stored analysis is loaded before
     * initOrStopAnalyze decides through restart whether previous results are kept.
     */
    private void loadFile(final String selectedFile) {
        this.removeGuide();
        this.recorder.loadWAVFile(selectedFile);
        this.analyzer.loadAnalysis(selectedFile);
        this.initMediaPlayer();
        this.setState(State.RECORD_AVAILABLE);
        this.analyzer.setAudioData(recorder.getAudioData());
        initOrStopAnalyze();
    }

    /**
     * Finds the save entry whose fileName matches, deletes its ".json" and ".wav" files, and
     * writes the reduced set back to preferences. The matching string is removed only after the
     * loop, because removing from the set while iterating over it would break the iteration.
     */
    private void removeFile(final String selectedFile) {
        ObjectMapper mapper = new ObjectMapper();
        Set<String> saves = readSaves();
        String stringToRemove = null;
        for (String s : saves) {
            try {
                Save save = mapper.readValue(s, Save.class);
                if (save.getFileName().equals(selectedFile)) {
                    stringToRemove = s;
                    File jsonFile = new File(this.getFilesDir() + File.separator + selectedFile + ".json");
                    if (jsonFile.exists()) {
                        jsonFile.delete();
                    }
                    File wavFile = new File(this.getFilesDir() + File.separator + selectedFile + ".wav");
                    if (wavFile.exists()) {
                        wavFile.delete();
                    }
                    break;
                }
            } catch (IOException e) {
                Logger.e(LOG_TAG, e.getMessage(), e);
            }
            if (s.equals(selectedFile)) {
                break;
            }
        }

        if (stringToRemove != null) {
            saves.remove(stringToRemove);
        }
        // The set is written back even when nothing matched, which leaves the stored saves
        // unchanged.
        save(saves);
    }


    /**
     * Rebuilds the load dialog with one row per save whose ".json" and ".wav" files both exist.
     * Entries missing either file are hidden but kept in preferences.
     */
    @Override
    protected void loadOverlay() {
        this.hideOverlay();
        this.closeOverlayTemplate();
        this.openOverlayTemplate(R.layout.load_overlay);
        Button closeButton = findViewById(R.id.close_overlay);
        LinearLayout loadOverlayItems = findViewById(R.id.load_overlay_items);
        Set<String> jsons = this.readSaves();
        ObjectMapper mapper = new ObjectMapper();
        for (String s : jsons) {
            try {
                final Save save = mapper.readValue(s, Save.class);
                File jsonFile = new File(this.getFilesDir() + File.separator + save.getFileName() + ".json");
                File wavFile = new File(this.getFilesDir() + File.separator + save.getFileName() + ".wav");
                if (jsonFile.exists() && wavFile.exists()) {
                    LinearLayout l = (LinearLayout) this.getLayoutInflater().inflate(R.layout.load_overlay_item, loadOverlayItems, false);
                    Button btn = l.findViewById(R.id.load_overlay_item);
                    btn.setText(save.getName());
                    // Loading closes the dialog; the player and analysis are set up in loadFile.
                    btn.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            loadFile(save.getFileName());
                            closeOverlayTemplate();
                        }
                    });
                    ImageButton btn2 = l.findViewById(R.id.remove_load_overlay_item);
                    // Removing an item closes the dialog and calls loadOverlay again, so the list
                    // is rebuilt without the deleted entry.
                    btn2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeFile(save.getFileName());
                            closeOverlayTemplate();
                            loadOverlay();
                        }
                    });
                    loadOverlayItems.addView(l);
                }
            } catch (IOException e) {
                Logger.e(LOG_TAG, e.getMessage(), e);
            }
        }


        closeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                closeOverlayTemplate();
            }
        });
    }

    /**
     * Works as a toggle. If a template overlay is open it is closed; otherwise, when a recording
     * exists, the save dialog opens. Without a recording nothing happens.
     */
    private void saveFile() {
        this.hideOverlay();
        if (this.overlayTemplateVisible()) {
            this.closeOverlayTemplate();
        } else {
            if (this.recorder.fileExists()) {
                this.closeOverlayTemplate();
                this.openOverlayTemplate(R.layout.save_overlay);
                Button saveFile = findViewById(R.id.save_files);
                saveFile.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        EditText saveNameEdit = findViewById(R.id.saveName);
                        String name = saveNameEdit.getText().toString();
                        // An empty name does nothing and the dialog stays open.
                        if (name.length() > 0) {
                            Set<String> jsons = readSaves();
                            Logger.d("JSONS", jsons.toString());
                            // The base name is "save_" plus the current Unix time in seconds, e.g.
                            // 123456 seconds gives "save_123456", used for both the WAV and the
                            // analysis file.
                            String filename = "save_" + Long.valueOf(System.currentTimeMillis() / 1000).toString();
                            recorder.saveWAVFile(filename);
                            analyzer.saveAnalysis(filename);
                            Save s = new Save();
                            s.setName(name);
                            s.setFileName(filename);
                            ObjectMapper mapper = new ObjectMapper();
                            try {
                                // Only the small JSON entry {name, fileName} goes into
                                // preferences; the audio and analysis live in files.
                                jsons.add(mapper.writeValueAsString(s));
                                save(jsons);
                            } catch (JsonProcessingException e) {
                                Logger.e(LOG_TAG, e.getMessage(), e);
                            }
                            closeOverlayTemplate();
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds one serialized entry to the stored set and persists the whole set through save(Set).
     */
    public void save(String string) {
        Set<String> saves = prefs.getStringSet("saves", new HashSet<String>());
        saves.add(string);
        this.save(saves);
    }

    /**
     * Removing the key and committing before the put makes the new set a fresh write, even when
     * the caller passes back the same Set instance that getStringSet returned. commit writes
     * synchronously.
     */
    public void save(Set<String> saves) {
        editor.remove("saves");
        editor.commit();
        editor.putStringSet("saves", saves);
        editor.commit();
    }

    /**
     * Returns a new empty set when nothing has been saved yet.
     */
    public Set<String> readSaves() {
        return prefs.getStringSet("saves", new HashSet<String>());
    }

    /**
     * True while the detection-level panel is shown; the save button uses it to allow saving on
     * top of that panel.
     */
    private boolean isDetectionOverlayVisible() {
        return detectionLevelWrapper.getVisibility() == View.VISIBLE;
    }

    /**
     * Takes a time in seconds from the notes view and seeks the player to it. For example, 2.5
     * becomes 2500 ms. It is ignored without a player, outside RECORD_AVAILABLE, PAUSED and
     * PLAYING, or at or past the file's end.
     */
    public void seekTo(float time) {
        if (mediaPlayer == null) {
            return;
        }
        if (state != State.RECORD_AVAILABLE && state != State.PAUSED && state != State.PLAYING) {
            return;
        }


        float duration = 1000 * time;
        if (duration < mediaPlayer.getDuration()) {
            Logger.d("DEBUG", "Seek to: " + time);
            notesView.postInvalidate();

            mediaPlayer.seekTo((int) duration);
            int progress = mediaPlayer.getCurrentPosition();
            // The seek bar is set from the position the player reports, not from the requested
            // time.
            seekbar.setProgress(progress);
        }
    }

    /**
     * Caches the control views, applies the current state's button layout, and attaches every
     * control listener; onCreate calls it once.
     */
    private void initButtons() {
        button_play = findViewById(R.id.button_play);
        button_pause = findViewById(R.id.button_pause);
        button_zoom = findViewById(R.id.button_zoom);
        button_analyze = findViewById(R.id.button_analyze);
        button_record = findViewById(R.id.button_record);
        saveButton = findViewById(R.id.saveButton);
        settingsButton = findViewById(R.id.settingsButton);

        final TextView button_zoom_text = findViewById(R.id.button_zoom_text);

        refreshButtonState();


        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Opens the panel only when nothing else covers the screen; a second tap while it
                // is open hides it.
                if (!settingsOpen && !isOverlayVisible()) {
                    showDetectionLevelSeekBar();
                } else if (settingsOpen) {
                    hideOverlay();
                }
            }
        });

        this.howToButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Toggles the how-to text; it does not open over another overlay.
                if (!howToOpen && !isOverlayVisible()) {
                    howToOpen = true;
                    showOverlayMessage(R.string.how_to, R.dimen.overlay_message_small, true);
                    showOverlayButton(R.string.close, new OnClickListener() {
                        public void onClick(View v) {
                            howToOpen = false;
                            hideOverlay();
                        }
                    });
                } else if (howToOpen) {
                    howToOpen = false;
                    hideOverlay();
                }
            }
        });


        this.openWebAppButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Shows an overlay with two choices: one starts the upload in WebAppTask, the
                // other closes the overlay.
                if (!openWebAppOpen && !isOverlayVisible()) {
                    showOverlayMessage(R.string.open_web_app_text, R.dimen.overlay_message_small, true);
                    showOverlayButton(R.string.open_web_app_button, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new WebAppTask().execute();
                        }
                    });
                    showOverlayButton2(R.string.close, new OnClickListener() {
                        public void onClick(View v) {
                            openWebAppOpen = false;
                            hideOverlay();
                        }
                    });
                }
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {
            private boolean isActive = false;

            public void onClick(View v) {
                // Saving is allowed with no overlay, or when the only overlay is the
                // detection-level panel.
                if (!isOverlayVisible() || (isOverlayVisible() && isDetectionOverlayVisible()) || isActive) {
                    saveFile();
                }
            }
        });

        button_play.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    // The speed is applied before start so playback uses the zoom speed chosen
                    // earlier. The 10 ms update loop then runs until the state leaves PLAYING.
                    setState(State.PLAYING);
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(mSpeed));
                    mCurrentPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.start();
                    seekbar.setProgress((int) mCurrentPosition);
                    myHandler.postDelayed(UpdateSongTime, 10);

                    refreshButtonState();
                }
            }
        });

        button_pause.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    // Setting PAUSED also ends the UpdateSongTime loop, because its next run sees
                    // a state other than PLAYING.
                    setState(State.PAUSED);
                    refreshButtonState();
                    mediaPlayer.pause();
                }
            }
        });
        final Activity a = this;


        button_record.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Three cases: missing permissions only shows a toast and asks again; a recording
                // whose conversion has not finished is stopped; otherwise a new recording starts.
                if (!hasPermissions(a)) {
                    Toast.makeText(getApplicationContext(), R.string.no_permissions,
                            Toast.LENGTH_SHORT).show();
                    verifyStoragePermissions(a);
                } else if (recorder.isRecording() && (!recorder.hasRecorded() || !recorder.conversionFinished())) {
                    if (recorder.isRecording()) {
                        stopRecording();
                    } else {
                        Toast.makeText(getApplicationContext(), "Something strange.",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Clears the previous notes and duration before recording so old detections do
                    // not remain over the new audio.
                    notesView.reset();
                    notesView.setSongDuration(0);
                    notesView.postInvalidate();

                    removeGuide();

                    if (seekbar != null) {
                        seekbar.setProgress(0);
                    }
                    setState(State.RECORDING);

                    recorder.startRecording(getApplicationContext());

                    // The total count updated here drives analyzeLoop's follow-ups: opening the
                    // detection panel after the first recording and the rating prompt later.
                    increaseTotalCount();
                    hideOverlay();
                    closeOverlayTemplateSynchronized();

                    showOverlayMessage(R.string.recording);
                    // Recordings are limited to 180 seconds; initRecordCountdown stops the
                    // recording when the counter reaches zero.
                    recordCounter = 180;
                    showOverlayMessage2("" + recordCounter);
                    synchronizedPost(initRecordCountdown);
                }
            }
        });

        button_zoom.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Speed and zoom change together: speed 0.5 goes with zoom 2 and speed 0.25 with
                // zoom 4, and any other speed resets to 1.
                int zf = 1;

                if (mSpeed == 1f) {
                    mSpeed = 0.5f;
                    zf = 2;
                    notesView.setZoom(2);
                    button_zoom_text.setText("Speed\n50%");
                } else if (mSpeed == 0.5f) {
                    mSpeed = 0.25f;
                    zf = 4;
                    notesView.setZoom(4);
                    button_zoom_text.setText("Speed\n25%");
                } else {
                    zf = 1;
                    button_zoom_text.setText("Speed\n100%");
                    mSpeed = 1;
                    notesView.setZoom(1);
                }

                // The percentage is 100 divided by the zoom factor: zoom 4 gives (1/4)*100 = 25%.
                Toast toast = Toast.makeText(getApplicationContext(), "New zoom factor: " + zf + "x.\nChanged audio speed to " + (int) ((1 / ((float) zf)) * 100) + "%.",
                        Toast.LENGTH_SHORT);


                TextView tv = toast.getView().findViewById(android.R.id.message);
                // Centers the toast text only when the standard message view is found.
                if (tv != null) tv.setGravity(Gravity.CENTER);
                toast.show();

                // Setting a non-zero speed through setPlaybackParams can start playback, so start
                // and then pause leave the player paused at the new speed.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(mSpeed));
                mediaPlayer.start();
                mediaPlayer.pause();
            }
        });

        MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                resetMediaProgress();
            }
        };

        button_analyze.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears overlays first so the analyzing message shown by analyze is not hidden
                // behind another overlay.
                hideOverlay();
                closeOverlayTemplateSynchronized();
                initOrStopAnalyze();
            }
        });
    }

    /**
     * Toggles analysis. A running analyzer is stopped and the state goes back to RECORD_AVAILABLE;
     * otherwise restart reports whether earlier results must be cleared, and the notes view is
     * cleared with them before a new run starts.
     */
    private void initOrStopAnalyze() {
        if (analyzer.isAnalyzing()) {
            hideOverlay();
            setState(State.RECORD_AVAILABLE);
            analyzer.stop();
        } else {
            boolean reset = analyzer.restart();
            if (reset) {
                analyzer.resetAnalyzer();
                notesView.reset();
            }
            analyze();
        }
    }

    /**
     * Removes the guide images on the first load or recording and sets removedGuide so it does not
     * run again.
     */
    private void removeGuide() {
        if (!removedGuide) {
            RelativeLayout guideWrapper = findViewById(R.id.guideWrapper);
            RelativeLayout guideWrapper2 = findViewById(R.id.guideWrapper2);
            ImageView guide = findViewById(R.id.guide);
            guideWrapper2.removeView(guide);
            guideWrapper.removeView(guideWrapper);
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.removeView(guideWrapper);
            removedGuide = true;
        }
    }

    // Counts the remaining recording seconds down once per second and stops the recording at zero
    private Runnable initRecordCountdown = new Runnable() {
        @Override
        public void run() {
            // Ends the countdown once recording was stopped by hand or the state changed for
            // another reason.
            if (state != State.RECORDING) {
                return;
            }
            TextView overlayTextView2 = findViewById(R.id.overlayMessage2);
            if (recorder.isRecording()) {
                if (recordCounter > 0) {
                    // Post-decrement shows the current value and then lowers it, so the display
                    // runs 180 down to 1 and the recording stops on the run after 1, about 180
                    // seconds after the start.
                    overlayTextView2.setText(
                            new Integer(recordCounter--).toString()
                    );
                    myHandler.postDelayed(this, 1000);
                } else {
                    Logger.d("DEBUG", "Record successfull!");
                    stopRecording();
                }
            } else {
                // If the recorder stopped on its own, the overlay is removed and only recording
                // stays enabled.
                hideOverlay();
                setState(State.NO_RECORD);
            }
        }
    };


    /**
     * Disables the record button and shows the converting message while the recorder finishes. The
     * callback waits 2000 ms on the handler before it hides the overlay.
     */
    private void stopRecording() {
        disableFloatingButton(R.id.button_record);
        hideOverlayMessage2();
        showOverlayMessage(R.string.converting_record);
        hideOverlayButton();
        hideOverlayButton2();

        ConversionCallback callback = success -> myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
                // Only a successful conversion hands the audio to the analyzer and starts
                // analysis.
                if (success) {
                    copyFromRecorderToAnalyzer();
                    analyze();
                }
            }
        }, 2000);

        recorder.stopRecording(callback);
    }

    /**
     * Passes the converted audio to the analyzer and rebuilds the player for the new file; without
     * a file the state becomes NO_RECORD.
     */
    final void copyFromRecorderToAnalyzer() {
        if (recorder.fileExists()) {
            setState(State.RECORD_AVAILABLE);
            analyzer.setAudioData(recorder.getAudioData());
            initMediaPlayer();
        } else {
            setState(State.NO_RECORD);
            Logger.d("DEBUG", "copyFromRecorderToAnalyzer: No file exists!");
        }
    }

    /**
     * Unless a fresh record is already loaded, pauses and rewinds the player, resets the notes
     * view to time 0 and enters PAUSED.
     */
    private void resetMediaProgress() {
        if (state != State.RECORD_AVAILABLE) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            notesView.updateSongTime(0f);
            notesView.postInvalidate();
            setState(State.PAUSED);
        }
    }

    /**
     * Moves the seek bar and notes view to the player position every 10 ms. It re-posts itself
     * only while PLAYING, so any other state ends the loop.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            if (state != State.PLAYING) {
                return;
            }
            mCurrentPosition = mediaPlayer.getCurrentPosition();
            seekbar.setProgress((int) mCurrentPosition);
            setNotesViewSongTime((float) mCurrentPosition);
            myHandler.postDelayed(this, 10);
        }
    };

    /**
     * Every state change goes through here so the buttons always match the state.
     */
    private void setState(State state) {
        this.state = state;
        refreshButtonState();
    }

    /**
     * Converts milliseconds to the seconds the notes view expects: 1500 becomes 1.5.
     */
    private void setNotesViewSongTime(float musicPositionInMilli) {
        notesView.updateSongTime(musicPositionInMilli / 1000f);
        notesView.postInvalidate();
    }

    /**
     * Each value selects one button layout in refreshButtonState.
     */
    public enum State {
        DISABLED,
        NO_RECORD,
        RECORDING,
        ANALYZING,
        RECORD_AVAILABLE,
        PLAYING,
        PAUSED
    }

    /**
     * Shows the guide and enters NO_RECORD, which leaves the record button as the only enabled
     * floating button.
     */
    private void showReady() {
        findViewById(R.id.guide).setVisibility(View.VISIBLE);
        hideOverlayButton();
        hideOverlay();
        setState(State.NO_RECORD);
    }

    /**
     * Called by the recorder when conversion ends; success decides whether analysis follows.
     */
    @FunctionalInterface
    public interface ConversionCallback {
        void run(boolean success);
    }


    /**
     * The state and message updates are posted to the UI thread, while detection runs on a new
     * worker thread that repeats analyzeLoop until it returns false. Each call starts its own
     * thread.
     */
    protected void analyze() {
        notesView.post(new Runnable() {
            @Override
            public void run() {
                setState(State.ANALYZING);
                showOverlayMessage(R.string.analyzing);
            }
        });
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (analyzeLoop()) {
                }
            }
        });
        t.start();
    }

    /**
     * Processes one detection per call and returns true to continue. A null detection or a stopped
     * analyzer marks the progress bar finished and posts the end-of-run UI work; any exception is
     * logged and also ends the loop.
     */
    private boolean analyzeLoop() {
        try {
            Detection d = analyzer.findNextDetection();
            if (d == null || !analyzer.isAnalyzing()) {
                progressBarView.setFinished();
                progressBarView.postInvalidate();
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideOverlay();
                        // Without a file behind the analysis, the state becomes NO_RECORD so only
                        // recording is enabled.
                        if (recorder.fileExists()) {
                            setState(State.RECORD_AVAILABLE);
                        } else {
                            setState(State.NO_RECORD);
                        }
                        notesView.redraw();
                        notesView.postInvalidate();
                        hideDetectionLevelSeekBar();
                        synchronizedPost(new Runnable() {
                            @Override
                            public void run() {
                                analyzeCounter++;
                                // After the very first recording the detection panel opens so the
                                // level can be adjusted; after later recordings the settings
                                // button blinks instead.
                                if (getTotalCount() == 1) {
                                    showDetectionLevelSeekBar();
                                } else {
                                    initBlinkingButton(settingsButton);
                                }

                                // The rating prompt needs more than 2 recordings on a later
                                // launch, or more than 5 on any launch, and then only if it was
                                // not already shown in this instance and the app is not rated.
                                if (((!firstLaunch && getTotalCount() > 2) || (getTotalCount() > 5)) && !ratingSuggested && !isRated()) {
                                    suggestRating();
                                }
                            }
                        });
                        tries++;
                    }
                });
                return false;
            }
            notesView.addDetection(d);
            notesView.postInvalidate();
            // Progress is the detection's attack over the sample count: an attack at 22050 in
            // 88200 samples gives 0.25.
            progressBarView.setPercentage(d.getAttack() * 1f / analyzer.getAudioData().getAudioData().length);
            progressBarView.postInvalidate();
            return true;
        } catch (Exception e) {
            System.out.println("Analyze Loop crashed");
            Log.v(LOG_TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Flashes the button for about two seconds. Five runs at 500 ms intervals alternate the
     * highlight on and off, and the fifth run clears the filter so the button ends unhighlighted.
     */
    private void initBlinkingButton(ImageButton button) {
        final Activity context = this;
        Runnable runnable = new Runnable() {
            boolean highlight = false;
            int counter = 0;

            @Override
            public void run() {
                if (!highlight) {
                    button.setColorFilter(ContextCompat.getColor(context, R.color.highlightButtonColor));
                } else {
                    button.setColorFilter(null);
                }
                highlight = !highlight;
                counter++;

                if (counter < 5) {
                    myHandler.postDelayed(this, 500);
                } else {
                    button.setColorFilter(null);
                }
            }
        };

        myHandler.post(runnable);
    }


    /**
     * Sets ratingSuggested first so later analysis runs do not show the prompt again; both buttons
     * close the overlay and its buttons.
     */
    private void suggestRating() {
        hideOverlay();
        ratingSuggested = true;
        showOverlayMessage(R.string.plz_rate, R.dimen.overlay_message_small);
        showOverlayButton(R.string.rate_us, new OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUs();
                hideOverlay();
                hideOverlayButton();
                hideOverlayButton2();
            }
        });

        showOverlayButton2(R.string.dont_rate, new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlay();
                hideOverlayButton();
                hideOverlayButton2();
            }
        });
    }

    /**
     * Each purchase menu item is shown only when its product has a price and is not yet owned.
     * Without the ad-free purchase the progress bar keeps a bottom margin; with it the bar sits
     * flush at the bottom with no margin.
     */
    @Override
    protected void refreshBillings() {
        RelativeLayout progressBarViewLayout = findViewById(R.id.progressBarViewLayout);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) progressBarViewLayout.getLayoutParams();

        MenuItem ad_free = navigationView.getMenu().findItem(R.id.nav_purchase_ad_free);
        MenuItem long_records = navigationView.getMenu().findItem(R.id.nav_purchase_long_records);
        MenuItem save = navigationView.getMenu().findItem(R.id.nav_purchase_save);
        MenuItem premium = navigationView.getMenu().findItem(R.id.nav_purchase_premium);

        boolean display_ad = true;
        // Without an ad-free price the item stays hidden, even in the branch below that would
        // otherwise show it.
        if (!Billings.hasPrice(Billings.Sku.adFree)) {
            display_ad = false;
            ad_free.setVisible(false);
        }

        if (Billings.hasPrice(Billings.Sku.longRecords) && !Billings.hasSku(Billings.Sku.longRecords)) {
            if (Billings.hasPrice(Billings.Sku.longRecords)) {
                long_records.setVisible(true);
            }
        } else {
            long_records.setVisible(false);
        }

        if (Billings.hasPrice(Billings.Sku.save) && !Billings.hasSku(Billings.Sku.save)) {
            if (Billings.hasPrice(Billings.Sku.save)) {
                save.setVisible(true);
            }
        } else {
            save.setVisible(false);
        }

        if (Billings.hasPrice(Billings.Sku.premium) && !Billings.hasSku(Billings.Sku.premium)) {
            if (Billings.hasPrice(Billings.Sku.premium)) {
                premium.setVisible(true);
            }
        } else {
            premium.setVisible(false);
        }
        if (!Billings.hasSku(Billings.Sku.adFree)) {
            lp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.progressBarMarginBottom));
            if (display_ad) {
                ad_free.setVisible(true);
            }
        } else {
            lp.setMargins(0, 0, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ad_free.setVisible(false);
        }
        progressBarViewLayout.setLayoutParams(lp);
    }

    public State getState() {
        return this.state;
    }


    /**
     * Adds one numbered button per page of notes. Pages are computed as duration ÷
     * SECONDS_PER_CONTAINER ÷ CONTAINER_PER_PAGE, truncated, plus one; a value of 2.4 gives three
     * buttons. A single page gets no buttons. It needs an initialized player.
     */
    public void createPageButtons() {
        clearPageButtons();

        float durationInSeconds = mediaPlayer.getDuration() / 1000f;
        float containers = durationInSeconds / NotesView.SECONDS_PER_CONTAINER;
        double pages = containers * 1.0 / NotesView.CONTAINER_PER_PAGE;
        int pageCount = (int) pages + 1;

        if (pageCount == 1) {
            return;
        }

        for (int page = 0; page < pageCount; ) {

            // The loop header has no update step; the increment here advances the loop and makes
            // the page numbers start at 1.
            final int p = ++page;

            Button btn = new Button(this);
            btn.setText(new Integer(page).toString());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.pageButtonWidth), getResources().getDimensionPixelSize(R.dimen.pageButtonHeight));
            lp.setMargins(10, 10, 10, 10);


            // Highlights the button whose one-based number equals the notes view's current page.
            if (page == notesView.getPage()) {
                btn.setBackgroundColor(ContextCompat.getColor(this, R.color.activePageButtonBG));
                btn.setTextColor(ContextCompat.getColor(this, R.color.activePageButtonFontColor));
            } else {
                btn.setBackgroundColor(ContextCompat.getColor(this, R.color.inactivePageButtonBG));
                btn.setTextColor(ContextCompat.getColor(this, R.color.inactivePageButtonFontColor));
            }


            // p is a final copy of page for each button, so each listener keeps its own page
            // number.
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    notesView.setPage(p);
                }
            });

            btn.setLayoutParams(lp);
            pagesLayout.addView(btn);
        }
    }

    public void clearPageButtons() {
        pagesLayout.removeAllViews();
    }

    /**
     * Runs the upload off the UI thread: it POSTs the analysis JSON and opens the returned code in
     * a browser. Any failure is logged and nothing is opened.
     */
    private class WebAppTask extends AsyncTask<Void, Void, Void> {
        protected void onProgressUpdate(Integer... values) {

        }

        protected void onPostExecute(Long result) {

        }

        @Override
        protected Void doInBackground(Void... voids) {


            MainActivity.this.openWebAppOpen = false;
            MainActivity.this.hideOverlay();
            String toConvert = analyzer.getAnalysisAsString();
            Log.d(LOG_TAG, "Posting analysis to apps.notes-service.example");
            Log.d(LOG_TAG, toConvert);
            try {
                URL url = new URL(MYSTAGE_FM_UPLOAD_URL);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("X-Device", "TODO");

                // Null key and trust managers make the TLS context use the platform defaults, and
                // the SecureRandom supplies randomness.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(toConvert);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                // The response lines are trimmed and joined with nothing between them, so the body
                // becomes one code string.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    openExportInBrowser(response.toString());
                }
                Log.d(LOG_TAG, "Analysis was successfully posted");
            } catch (Exception ex) {
                Log.d(LOG_TAG, ex.getMessage(), ex);
            }

            return null;
        }

        /**
         * Builds the URL from the fixed prefix plus the code. The flags open the page in its own
         * document task and keep it out of this app's back stack.
         */
        private void openExportInBrowser(String code) {
            Uri webpage = Uri.parse(NOTE_RECOGNITION_EXPORT_URI + code);

            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://export-site.example")));
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            // Removes the pending update before releasing the player, so UpdateSongTime does not
            // run against a released player.
            myHandler.removeCallbacks(UpdateSongTime);
            mediaPlayer.release();
        }
        super.onDestroy();
    }
}
