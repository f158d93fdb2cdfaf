/*
 * Draws detected notes as bars on a treble staff. The staff is split into stacked containers of
 * SECONDS_PER_CONTAINER seconds each, and CONTAINER_PER_PAGE containers make a page. New
 * detections are queued by addDetection and moved into the shared detections list at the next
 * onDraw. When containerList is null, onDraw first builds one bitmap per container with staff
 * lines, time ticks and a clef view. It then draws notes either into those bitmaps or straight
 * onto the view canvas during playback, and finally the song-position line. setPage, setZoom,
 * redraw and reset drop the bitmaps so the next frame rebuilds them, and touches are turned back
 * into a seek time.
 */
package fm.mystage.note_recognition.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import fm.mystage.mytranscription.config.Settings;
import fm.mystage.mytranscription.data.ChordDetection;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;
import fm.mystage.mytranscription.util.NoteComparator;
import fm.mystage.note_recognition.MainActivity;
import fm.mystage.note_recognition.R;
import fm.mystage.note_recognition.billing.Billings;
import fm.mystage.note_recognition.data.NoteViewContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Several methods cast getContext() to MainActivity, so this view only works inside that activity.
 */
public class NotesView extends View {

    /**
     * One entry per staff container on the current page, each holding its own bitmap, canvas and
     * vertical offset; null means onDraw must rebuild all of them.
     */
    private List<NoteViewContainer> containerList;
    
    /**
     * Index of the last container built by drawNextContainer; onDraw sets it to -1 before a
     * rebuild so the first increment gives container 0.
     */
    private int containerCounter = -1;
    /**
     * Each container takes NOTES_CONTAINER_HEIGHT + CONTAINER_MARGIN_TOP = 540 px vertically, so
     * container k starts at k * 540 + 40 px on the page.
     */
    private final static int CONTAINER_MARGIN_TOP = 40;
    private final static int NOTES_CONTAINER_HEIGHT = 500;
    /**
     * Left strip kept for the clef; the time axis and the note x positions start 150 px from the
     * left edge.
     */
    private final static int NOTE_OFFSET_LEFT = 150;
    
    /**
     * Recomputed on every onDraw from zoom and billing state; it stays null until the first
     * onDraw, which is why the touch listener and setZoom test it for null.
     */
    public static Integer CONTAINER_PER_PAGE;
    
    /**
     * Parallel lists with five entries each: border paint i outlines note paint i, and index 0 is
     * used for the highest match band.
     */
    List<Paint> notePaints = new ArrayList<Paint>();
    List<Paint> noteBorderPaints = new ArrayList<Paint>();
    
    private float firstLineOffsetTop;
    private float lastLineOffsetTop;
    /**
     * The container height is split into 15 half-line steps, so staff lines are 500 / 15 ≈ 33.3 px
     * apart.
     */
    private final static int NOTE_RANGE = 15;
    /**
     * Pixel slack used when deciding whether a note lies outside the staff, and how far ledger
     * lines reach past a note bar.
     */
    private final static int ADDITIONAL_LINE_TOLERANCE = 10;
    private final static int NOTE_BORDER = 1;
    private List<ImageView> trebleClefViews = new ArrayList<ImageView>();
    private float secondsTillFirstDetection = 0;
    private float firstDetectionSecondRounded = 0;
    private Canvas canvas; 
    /**
     * For each note, the detection index up to which that note is already covered by a longer bar;
     * drawNote skips detections at or before it. It is cleared every frame and between the two
     * drawing passes.
     */
    private Map<Note, Integer> skipTillIndex = new HashMap<Note, Integer>();
    private float songTime = 0f;
    private float songDuration = 0f;
    
    private boolean drawTimes = false;
    
    /**
     * Static, so every NotesView instance shares both lists. The page loops in
     * drawNotesFromDetectionIndex stop at the first entry on another page, so entries are expected
     * in ascending attack order.
     */
    private static List<Detection> detections = new ArrayList<Detection>();
    private static List<Detection> detectionsOnHold = new ArrayList<Detection>();
    
    private Paint linePaint;
    private Paint invisiblePaint;
    
    private Paint textPaint;
    private Paint timePaint;
    private Paint containerPaint;
    private Paint timeLinePaint;
    
    /**
     * Seconds covered by one container. setZoom sets it to null, and onDraw then recomputes it as
     * 2 / zoom on canvases narrower than 1000 px, otherwise 4 / zoom.
     */
    public static Float SECONDS_PER_CONTAINER;
    
    private Paint mDrawPaint = new Paint();
    
    /**
     * When true, notes are drawn into the container bitmaps and stay there; when false, they go
     * onto the view canvas for this frame only.
     */
    private boolean drawToBitmap = false;
    
    private int lastBitmapContainer = 0;
    
    /**
     * Last detection already committed to the bitmaps. Later frames redraw only notes after it,
     * and drawNotesAndChords starts from it.
     */
    private Detection drawFromDetection = null;
    
    /**
     * Measured in attack units (samples, see getAttackInSeconds): 3000 / 44100 ≈ 0.068 s. A gap
     * longer than this ends a note's continuation.
     */
    private int sustain = 3000;
    
    private boolean mPlaying = false;
    
    private int lastDrawnAttack = 0;
    
    /**
     * Remembered index of the first detection on the current page; the ledger-line pass may start
     * from it. resetDetections sets it back to 0.
     */
    private int drawNotesFromDetectionIndex = 0;
    
    private int lastDrawnChordContainer = 0;
    
    /**
     * 1-based page number.
     */
    private int page = 1;
    
    private boolean pageButtonsDrawn = false;
    
    protected Handler handler = new Handler();

    /**
     * Set by setPage when it redraws; it forces the full, non-playing draw path for exactly one
     * onDraw, which then clears it.
     */
    private boolean pageSwitched = false;
    
    /**
     * When set by setZoom, the next onDraw scrolls the activity to the container holding songTime.
     */
    private boolean zoomed = false;
    
    private float zoom = 1;
    
    private float oldZoom = 1;
    
    private int beforeZoomScrollTop = 0;
    
    /**
     * Registers touch seeking, decides whether all time labels fit, and creates the paints; the
     * order in which the note paints are added is the band order used by getNotePaint.
     */
    public NotesView(Context context) {
        super(context);
        
        setOnTouchListener(createNoteViewSeekListener(context));
        
        initDrawTimes();
        
        Paint p;
        
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF34E322);
        notePaints.add(p);
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF229B16);
        noteBorderPaints.add(p);

        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFC8E72B);
        notePaints.add(p);
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF93A924);
        noteBorderPaints.add(p);
        
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFDE144);
        notePaints.add(p);
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFB8A019);
        noteBorderPaints.add(p);
        
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFBC09);
        notePaints.add(p);
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF97720F);
        noteBorderPaints.add(p);

        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFD84A18);
        notePaints.add(p);
        p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF7B2E13);
        noteBorderPaints.add(p);
         
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(2);
        linePaint.setColor(0xFF000000);
        
        // Fully transparent paint, used for the position line while songTime is 0.
        invisiblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        invisiblePaint.setStrokeWidth(2);
        invisiblePaint.setAlpha(0);
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(25);
        textPaint.setColor(0xFF000000);
        
        timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextSize(26);
        timePaint.setColor(0xFF000000);
        
        // Translucent background drawn behind the staff of each container.
        containerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        containerPaint.setColor(0x60FFFFFF);
        
        timeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeLinePaint.setStrokeWidth(1);
        timeLinePaint.setColor(0xFF000000);
    }
    
    /**
     * Display.getSize fills size with the display width in pixels; screens wider than 1000 px show
     * all three time labels per container, narrower ones show only the first.
     */
    private void initDrawTimes() {
        
        Display display = ((MainActivity)getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
            
        int screenWidth = size.x;
        if (screenWidth > 1000) {
            drawTimes = true;
        }
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        this.canvas = canvas;
        
        // Nothing is drawn until setSongDuration has given a positive duration; pageSwitched is
        // still cleared at the end either way.
        if (songDuration > 0) {
            
            if (pageSwitched) {
                resetDetections();
            }
    
            MainActivity mainActivity = (MainActivity)getContext();
            
            // Computed only when null, so zoom changes take effect through setZoom; for example a
            // 1080 px canvas at zoom 2 gives 4 / 2 = 2 seconds per container.
            if (SECONDS_PER_CONTAINER == null) {
                if (canvas.getWidth() < 1000) {
                    SECONDS_PER_CONTAINER = 2f / zoom;
                } else {
                    SECONDS_PER_CONTAINER = 4f / zoom;
                }
            }
            
            // && binds tighter than ||, so the test reads (checked and no price) or sku held. In
            // that case a page holds (int)(zoom * 5) containers, otherwise (int)(zoom * 100); zoom
            // 1.5 gives 7 or 150 after truncation.
            if (Billings.isChecked(Billings.Sku.longRecords) && !Billings.hasPrice(Billings.Sku.longRecords) || Billings.hasSku(Billings.Sku.longRecords)) {
                CONTAINER_PER_PAGE = (int)(zoom * 5);
            } else {
                CONTAINER_PER_PAGE = (int)(zoom * 100);
            }

            // Playback chooses the cheaper path that draws only the current container onto the
            // view canvas.
            mPlaying = mainActivity.getState() == MainActivity.State.PLAYING;

            // drawToBitmap is forced to true while building, so getNoteContainerOffsetTop returns
            // the first container's offset and the staff lines land in bitmap-local coordinates;
            // the previous value is restored afterwards.
            if (containerList == null) {
            	
                System.gc();
                boolean drawToBitmapTemp = drawToBitmap;
                drawToBitmap = true;
                containerList = new ArrayList<NoteViewContainer>();
                containerCounter = -1;

                int maxContainerToDraw;
                // A full page is built when the song runs past this page; otherwise only up to the
                // container holding the song end. With 4 s containers and 5 per page, a 50 s song
                // gets 5 containers on pages 1 and 2, and int((50 - 40) / 4) + 1 = 3 on page 3.
                if (songDuration > SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE && page < getPageBySecond(songDuration)) {
                    maxContainerToDraw = CONTAINER_PER_PAGE;
                } else {
                	maxContainerToDraw = getContainerBySecond(songDuration);
                }
    
                for (int i = 0; i < maxContainerToDraw; i++) {
                    drawNextContainer();
                }
                
                drawToBitmap = drawToBitmapTemp;
            }
            
            Detection nextDetection = null;
            Detection nextDetectionTemp = null;
            
            int validatorIndex = -1;
            // container of the newest detection, if it lies on the current page
            if (NotesView.detections.size() > 0 && (detectionsOnHold.size() > 0 || drawToBitmap && (!mPlaying || pageSwitched))) {
            	
            	// Pending detections decide first; without any, only a forced bitmap frame that is
            	// not live playback uses the newest drawn detection.
            	if (detectionsOnHold.size() > 0) {
            	    if (getPageBySecond(getAttackInSeconds(detectionsOnHold.get(detectionsOnHold.size() - 1).getAttack())) == this.page) {
            		    validatorIndex = getContainerIndexBySecond(getAttackInSeconds(detectionsOnHold.get(detectionsOnHold.size() - 1).getAttack()));
            	    }
                } else if (drawToBitmap && NotesView.detections.size() > 0 && getPageBySecond(getAttackInSeconds(NotesView.detections.get(NotesView.detections.size() - 1).getAttack())) == this.page) {
                    validatorIndex = getContainerIndexBySecond(getAttackInSeconds(NotesView.detections.get(NotesView.detections.size() - 1).getAttack()));
                }
            }
            
            if (validatorIndex > -1) {
            	
            	nextDetectionTemp = NotesView.detections.get(NotesView.detections.size() - 1);
                // New detections that reach a container beyond the last committed one switch this
                // frame to bitmap drawing. The first pending detection is remembered as the next
                // starting point; otherwise the temporary candidate is dropped.
                if (validatorIndex > lastBitmapContainer && getContainerIndexBySecond(getAttackInSeconds(nextDetectionTemp.getAttack())) < validatorIndex || drawToBitmap) {
                    
                	if (detectionsOnHold.size() > 0) {
                		nextDetection = detectionsOnHold.get(0);
                    }
                    
                    lastBitmapContainer = validatorIndex;
                    drawToBitmap = true;
                } else {
                	nextDetectionTemp = null;
                }
            }
            
            // Continuation bookkeeping starts fresh each frame, because every frame redraws its
            // notes from a start index.
            skipTillIndex.clear();

            // move the pending detections into the drawn list
            if (detectionsOnHold.size() > 0) {
                detections.addAll(detectionsOnHold);
            }
            detectionsOnHold.clear();

            // Each bitmap is blitted at its own page offset, which is container index * 540.
            for (NoteViewContainer container : containerList) {
                canvas.drawBitmap(container.getBitmap(), 0, container.getOffsetTop(), mDrawPaint);
            }
           
            // During playback only the container under the song position is drawn onto the view
            // canvas; otherwise the whole page is drawn, starting from the last committed
            // detection.
            if (mPlaying && !pageSwitched) {
            	drawPlayedNotesAndChords();
            } else {
            	drawNotesAndChords();
            }

            drawSongTime();
            
            // After a bitmap frame, drawing stops there until newer detections arrive; the pending
            // detection is preferred over the newest drawn one.
            if (drawToBitmap && (!mPlaying || pageSwitched)) {
            	drawFromDetection = (nextDetection == null ? nextDetectionTemp : nextDetection);
                drawToBitmap = false;
            }
            
            // Page buttons are created once per reset; reset clears the flag again.
            if (!pageButtonsDrawn) {
                mainActivity.createPageButtons();
                pageButtonsDrawn = true;
            }
            
            if (zoomed) {
            	// drawToBitmap is false here, so the offset is the real page position: with 4 s
            	// containers, songTime 10 s is in container 2, so the view scrolls to 2 * 540 + 40
            	// = 1120.
            	mainActivity.scrollY((int)getNoteOffset(songTime)[1]);
            	beforeZoomScrollTop = 0;
            	zoomed = false;
            }
        }
        
        if (pageSwitched) {
        	pageSwitched = false;
        }
    }
    
    /**
     * Finds the page holding songTime using the previous zoom's statics, because those are only
     * recomputed in onDraw. It then switches to that page without its own redraw and nulls
     * SECONDS_PER_CONTAINER so the new zoom applies.
     */
    public void setZoom(float zoom) {
        
    	MainActivity mainActivity = (MainActivity)getContext();
    	zoomed = true;
    	beforeZoomScrollTop = mainActivity.getScrollY();
    	
    	oldZoom = this.zoom;
    	this.zoom = zoom;
    	
    	int newPage = 0;
    	// With 20 s per page and songTime 30, newPage climbs 0 → 1 → 2 and stops because 40 < 30
    	// is false; at songTime 0 it stays 0 and the page is kept.
    	while (CONTAINER_PER_PAGE != null && SECONDS_PER_CONTAINER != null && CONTAINER_PER_PAGE * SECONDS_PER_CONTAINER * (newPage) < songTime) {
    		newPage++;
    	}
    	
    	if (newPage != page && newPage > 0) {
	        setPage(newPage, false);
    	}
    	
        SECONDS_PER_CONTAINER = null;
        
        redraw();
    }
    
    private Canvas getCanvas(float seconds, ChordDetection chordDetection) {
        return getCanvas(getContainerIndexBySecond(seconds), chordDetection);
    }
    
    /**
     * Always returns the container's bitmap canvas, whatever drawToBitmap or the playback state
     * is; containerList must exist and contain the index.
     */
    private Canvas getCanvas(int containerIndex, ChordDetection chordDetection) {
    	return containerList.get(containerIndex).getCanvas();
    }
    
    private Canvas getCanvas(int containerIndex) {
    	return getCanvas(containerIndex, false);
    }
    
    /**
     * Unless validation is bypassed, the view canvas is used when not drawing to bitmaps, during
     * live playback, or when the index lies beyond the containers built so far.
     */
    private Canvas getCanvas(int containerIndex, boolean bypassValidation) {
        if (!bypassValidation) {
	        if (!drawToBitmap || !pageSwitched && mPlaying) {
	            return canvas;
	        }
	        
	    	if (containerList == null || containerList.size() < containerIndex + 1) {
	    	    return canvas;
	    	}
        }
        
	    return containerList.get(containerIndex).getCanvas();
    }
    
    /**
     * Both statics must already be set by onDraw, because unboxing a null value throws. Example:
     * with 4 s containers and 5 per page, second 25 gives int(25 / 4 / 5) + 1 = 2.
     */
    public int getPageBySecond(float second) {
        return new Float(second / SECONDS_PER_CONTAINER / CONTAINER_PER_PAGE).intValue() + 1;
    }
    
    private Canvas getCanvas(float seconds) {
        return getCanvas(getContainerIndexBySecond(seconds));
    }
    
    private Canvas getCanvas(float seconds, boolean bypassValidation) {
        return getCanvas(getContainerIndexBySecond(seconds), bypassValidation);
    }
    
    private Canvas getCanvas() {
        return getCanvas(containerCounter);
    }
    
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }
    
    private int getNoteContainerOffsetTop(float seconds) {    	
        return getNoteContainerOffsetTop(containerCounter, seconds);
    }
    
    private int getNoteContainerOffsetTop(float seconds, boolean draw) {
        return getNoteContainerOffsetTop(containerCounter, seconds, draw);
    }
    
    private int getNoteContainerOffsetTop(int containerCounter, float seconds) {
        return getNoteContainerOffsetTop(containerCounter, seconds, false);
    }
    
    private int getNoteContainerOffsetTop(int containerCounter, float seconds, boolean draw) {
        return getNoteContainerOffsetTop(containerCounter, seconds, draw, false);
    }

    // the container index is taken from the seconds, except when the first container is forced
    // or a bitmap is being drawn without the draw flag
    private int getNoteContainerOffsetTop(int containerCounter, float seconds, boolean drawToBitmap, boolean forceFirstContainer) {
    	
    	// In bitmap mode without the draw flag, or when forced, container 0 is used, so the offset
    	// is bitmap-local (40). Otherwise a positive time picks its container on the current page,
    	// and time 0 keeps the index that was passed in.
    	if (!forceFirstContainer && (!this.drawToBitmap || drawToBitmap)) {
	    	if (seconds > 0) {
	    		// Example: page 2 with 5 containers of 4 s each, 27 s gives int((27 - 20) / 4) =
	    		// 1, so the method returns 1 * 540 + 40 = 580.
	    		containerCounter = new Float((seconds - (page - 1) * CONTAINER_PER_PAGE * SECONDS_PER_CONTAINER) / SECONDS_PER_CONTAINER).intValue();
	    	}
    	} else {
    		containerCounter = 0;
    	}
    	
        return (containerCounter * (NOTES_CONTAINER_HEIGHT + CONTAINER_MARGIN_TOP) + CONTAINER_MARGIN_TOP);
    }
    
    /**
     * Same mapping as getNoteContainerOffsetTop without the force option; in bitmap mode without
     * draw it returns the first container's offset of 40.
     */
    private int getChordContainerOffsetTop(int containerCounter, float seconds, boolean draw) {

    	if (this.drawToBitmap && !draw) {
    		containerCounter = 0;
    	} else {
	    	if (seconds > 0) {
	    		containerCounter = new Float((seconds - (page - 1) * CONTAINER_PER_PAGE * SECONDS_PER_CONTAINER) / SECONDS_PER_CONTAINER).intValue();
	    	}
    	}
        
        return (containerCounter * (NOTES_CONTAINER_HEIGHT + CONTAINER_MARGIN_TOP) + CONTAINER_MARGIN_TOP);
    }
    
    /**
     * Index relative to the current page's first container. Times after the page give values of
     * CONTAINER_PER_PAGE or more; because intValue truncates toward zero, times less than one
     * container before the page also give 0.
     */
    public int getContainerIndexBySecond(float seconds) {
        return new Float((seconds - (page - 1) * CONTAINER_PER_PAGE * SECONDS_PER_CONTAINER) / SECONDS_PER_CONTAINER).intValue();
    }
    
    /**
     * 1-based count of containers up to and including the one holding seconds.
     */
    public int getContainerBySecond(float seconds) {
        return getContainerIndexBySecond(seconds) + 1;
    }
    
    private Paint getNotePaint(NoteDetection noteDetection) {
        
        // The match range above the required percentage is split into five equal integer bands.
        // With a required value of 50 each band is 10 wide: 95 takes paint 0, 85 paint 1, 55 paint
        // 4, and 50 or below falls through to paint 4 as well.
        int percentageRange = 100 - Settings.getInt("AUDIO_ANALYZER.REQUIRED_NOTE_PERCENTAGE");
        
        int perColor = percentageRange / 5;
        
        int end = 5;
        
        // from highest to lowest
        for (int i = 1; i <= end; i++) {
            if (noteDetection.getMatchPercentage() > 100 - perColor * i) {
                return notePaints.get(i - 1);
            }
        }
        
        return notePaints.get(notePaints.size() - 1);
    }
    
    private Paint getNoteBorderPaint(Paint notePaint) {
        
        // The paint must be one of notePaints, otherwise indexOf gives -1 and get throws.
        int index = notePaints.indexOf(notePaint);
        
        return noteBorderPaints.get(index);
    }
    
    private float[] getNoteOffset(float attackInSeconds) {
    	return getNoteOffset(attackInSeconds, false);
    }
    
    private float[] getNoteOffset(float attackInSeconds, boolean draw) {
        int containerIndex = getContainerIndexBySecond(attackInSeconds);
        
        // x is the fraction of the container's time already passed, scaled over the width right of
        // the clef strip. Example: width 1150, 4 s containers, page 1, 6 s lies in container 1 at
        // (6 - 4) / 4 = 0.5, so x = 1000 * 0.5 + 150 = 650.
        float left = (canvas.getWidth() - NOTE_OFFSET_LEFT) * ((attackInSeconds - ((page - 1) * SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE) - containerIndex * SECONDS_PER_CONTAINER) / SECONDS_PER_CONTAINER) + NOTE_OFFSET_LEFT;
        
        return new float[]{left, getNoteContainerOffsetTop(containerIndex, attackInSeconds, draw)};
    }
    
    private float[] getNoteCoords(Detection detection, NoteDetection noteDetection) {
    	return getNoteCoords(detection, noteDetection, false);
    }
    
    private float[] getNoteCoords(Detection detection, NoteDetection noteDetection, boolean draw) {
        return getNoteCoords(detection, noteDetection, getAttackInSeconds(detection.getAttack()), draw);
    }
    
    private float[] getNoteCoords(Detection detection, NoteDetection noteDetection, float attackInSeconds, boolean draw) {
        
        float[] coords = getNoteOffset(attackInSeconds, draw);
        
        float top = coords[1];
        float left = coords[0];
        
        // Walks the getLastNote chain starting from "H4", adding half a step for every
        // one-character name passed, until a note with the detection's name and level is reached
        // or the chain has no further note.
        float positionY = -0.5f;
        Note noteIterator = Notes.INSTANCES.get("H4");
        // walk down from H4 until the detected note is reached
        do {
            
            if (noteIterator.getName().length() == 1) {
                positionY += 0.5f;
            }
            
            noteIterator = noteIterator.getLastNote();
        } while (noteIterator.getLastNote() != null && (!noteDetection.getNote().getName().equals(noteIterator.getName()) || noteDetection.getNote().getLevel() != noteIterator.getLevel()));
        
        // Each half step moves the note 500 / 15 / 2 ≈ 16.7 px down from the container top.
        top += positionY * NOTES_CONTAINER_HEIGHT / NOTE_RANGE;
        
        // Fixed 33 px box; the returned right and bottom edges are pulled in by the border width.
        float size = 33;
        
        return new float[]{left, top, left + size - NOTE_BORDER, top + size - NOTE_BORDER};
    }
    
    private String getTime(float seconds) {
        
        // Produces m:ss plus the first two digits of the zero-padded milliseconds, so 75.25 s
        // becomes "1:15:25".
        float milliseconds = seconds * 1000;
        
        // 60000 = 1 Minute
        int minutes = (int)(milliseconds / 60000);
        
        // 1000 = 1 Second
        int secondsF = (int)((milliseconds / 1000) % 60);
        
        int milis = (int)(milliseconds % 1000);

        
        return String.format("%d:%02d", minutes, secondsF) + ":" + String.format("%02d", milis).substring(0, 2);
    }
    
    /**
     * Needs the canvas set by onDraw for the width, and a non-null containerList. Each call builds
     * one 540 px tall bitmap with the background, five staff lines, a time axis at y 502 and three
     * ticks.
     */
    public void drawNextContainer() {
        
        containerCounter++;

        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), NOTES_CONTAINER_HEIGHT + CONTAINER_MARGIN_TOP, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        
        c.drawRect(0, CONTAINER_MARGIN_TOP, c.getWidth(), NOTES_CONTAINER_HEIGHT + CONTAINER_MARGIN_TOP, containerPaint);
        
        for (int i = 0; i < 5; i++) {
            
            // With drawToBitmap forced on during a rebuild, line i sits at 40 + 165 + i * 33.3 + 1
            // px, which is 206 for the top line.
            float y = getNoteLineOffsetTop(i, 0);
            
            if (i == 0) {
                firstLineOffsetTop = y;
            } else if (i == 5) {
                lastLineOffsetTop = y;
            }
            
            c.drawLine(0, y, canvas.getWidth(), y, linePaint);
        }
        
        c.drawLine(0, 502, c.getWidth(), 502, timeLinePaint);
        
        for (int i = 1; i < 4; i++) {
            
            // Ticks sit at the quarter points of the area right of the clef strip; width 1150
            // gives x = 400, 650 and 900 (integer division).
            int x = ((c.getWidth() - NOTE_OFFSET_LEFT) / 4) * i + NOTE_OFFSET_LEFT;

            // Absolute time of the tick: page start, plus container start, plus i quarters of a
            // container; page 1, container 2 with 4 s containers and i = 1 gives 9 s.
            float time = (page - 1) * CONTAINER_PER_PAGE * SECONDS_PER_CONTAINER + (containerCounter * SECONDS_PER_CONTAINER) + (((i * SECONDS_PER_CONTAINER) / 4));
            
            if (drawTimes || i == 1) {   
            	// From 600 s on the minutes take two digits, so the label is shifted further left.
            	c.drawText(getTime(time), x - (time > 600 ? 115 : 95), 530, timePaint);
            }
            
            c.drawLine(x, 502, x, 521, timeLinePaint);
        }
        
        int height = 495;
        // The draw flag keeps this container's own page position; for container 0 the clef top is
        // 40 + 165 - 1.97 * 33.3 + 1 ≈ 140.
        int offsetTop = (int)getNoteLineOffsetTop(-1.97f, 0, true);
        
        drawTrebleClef(containerCounter, height, offsetTop);
        setNotesViewHeight();
        // The stored offset is the container's page top without the margin (k * 540), because the
        // bitmap already contains its own 40 px margin.
        containerList.add(new NoteViewContainer(bitmap, c, getNoteContainerOffsetTop(containerCounter, 0, true) - CONTAINER_MARGIN_TOP));
        
        requestLayout();
    }
    
    /**
     * Sets the view height to the top of the container two past the last one built;
     * containerCounter 4 gives 6 * 540 + 40 = 3280 px. drawNextContainer's requestLayout applies
     * the change.
     */
    private void setNotesViewHeight() {
    	
        ViewGroup.LayoutParams params = (getLayoutParams());
        params.height = getNoteContainerOffsetTop(containerCounter + 2, 0, true);
    }
    
    private void drawSongTime() {
        
    	// The position line is shown only on the page that contains songTime.
    	if (page != getPageBySecond(songTime)) {
    		return;
    	}
    	
        float top = getNoteContainerOffsetTop(getContainerIndexBySecond(songTime), songTime);
        
        float[] coords = getNoteOffset(songTime);
        
        // The line runs down the full note area and leans 2 px to the right; at time 0 it uses the
        // invisible paint.
        canvas.drawLine(coords[0], top, coords[0] + 2, top + NOTES_CONTAINER_HEIGHT, songTime > 0 ? linePaint : invisiblePaint);
    }
    
    private float getNoteLineOffsetTop(float lineIndex, float seconds) {	
    	return getNoteLineOffsetTop(lineIndex, seconds, false);
    }
    
    private float getNoteLineOffsetTop(float lineIndex, float seconds, boolean draw) {	
    	// Staff line i sits 165 px below the container offset plus i line spacings. Fractional and
    	// negative indexes place the clef and the ledger lines above the staff.
    	return getNoteContainerOffsetTop(seconds, draw) + 165 + lineIndex * NOTES_CONTAINER_HEIGHT / NOTE_RANGE + NOTE_BORDER;
    }
    
    public void drawNotesAndChords() {

        if (detections.size() == 0) {
            return;
        }

        // Without a committed detection, drawing starts at the first detection on this page (or at
        // index 0 if none is on it). Otherwise it starts at drawFromDetection, and indexOf gives
        // -1 if that detection is no longer in the list, in which case nothing is drawn.
        secondsTillFirstDetection = 0;
        firstDetectionSecondRounded = 0;
        
        int start = 0;
        
        if (drawFromDetection == null) {
        	// fetch first detection of the current page
        	for (int i = 0; i < detections.size(); i++) {
        		if (getPageBySecond(getAttackInSeconds(detections.get(i).getAttack())) == page) {
        			start = i;
        			break;
        		}
        	}
        } else {
        	start = detections.indexOf(drawFromDetection);
        }
        
        // Steps back until a detection lies at least sustain samples before the commit point, so
        // notes still sounding across it are extended again; with no commit point the loop draws
        // from start at once.
        for (int i = start; i >= 0; i--) {
            if (drawFromDetection == null || detections.get(i).getAttack() <= (drawFromDetection.getAttack() - sustain)) {
                drawNotesFromDetectionIndex(i, null);
                break;
            }
        }
    }
    
    public void drawPlayedNotesAndChords() {

    	// During playback only the container under the song position is drawn, and only while that
    	// position is on the shown page.
    	if (page != getPageBySecond(songTime)) {
    		return;
    	}

    	Integer start = null;
    	Integer end = null;
    	
    	// start is the first detection in the song-time container, and end the first detection
    	// after it. end is inclusive in drawNotesFromDetectionIndex, and both default there when
    	// null (start to 0, end to the last index).
    	for (int i = 0; i < detections.size(); i++) {
    		Detection detection = detections.get(i); 
        	if (page <= getPageBySecond(getAttackInSeconds(detection.getAttack()))) {
        		int containerIndex = getContainerIndexBySecond(songTime);
        		if (start == null && getContainerIndexBySecond(getAttackInSeconds(detection.getAttack())) == containerIndex) {
        			start = detections.indexOf(detection);
        		} else if (start != null && getContainerIndexBySecond(getAttackInSeconds(detection.getAttack())) > containerIndex) {
        			end = detections.indexOf(detection);
        			break;
        		} 
        	}
    	}
    	
        drawNotesFromDetectionIndex(start, end);
    }
    
    /**
     * Runs two passes: ledger lines first, then note bars from start to end, so bars paint over
     * their ledger lines. Detections are expected in page order: one on an earlier page aborts the
     * whole call, and one on a later page ends the range.
     */
    private void drawNotesFromDetectionIndex(Integer start, Integer end) {

    	if (start == null) {
    		start = 0;
    	}
        
        if (end == null) {
        	end = detections.size() - 1;
        }

        // Rewinds to the remembered first detection of the page when it is earlier. Iterations
        // before start draw nothing; they only run the page checks and can move the remembered
        // index.
        int skipTo = start;
        if (skipTo > drawNotesFromDetectionIndex && getPageBySecond(getAttackInSeconds(detections.get(drawNotesFromDetectionIndex).getAttack())) == this.page) {
            skipTo = drawNotesFromDetectionIndex;
        }
        
        Detection detection;
        float detectionTime;

        for (int i = skipTo; i <= end; i++) {
            
            detection = detections.get(i);
            
            detectionTime = getAttackInSeconds(detection.getAttack());

            if (page > getPageBySecond(detectionTime)) {
                return;
            }
            
            if (page < getPageBySecond(detectionTime)) {
                end = i - 1;
                break;
            }

            // Once the remembered index points to an earlier page, it moves to the current
            // detection, so it settles on the first detection of this page that was visited.
            if (detections.size() - 1 >= drawNotesFromDetectionIndex && getPageBySecond(getAttackInSeconds(detections.get(drawNotesFromDetectionIndex).getAttack())) < this.page) {
                drawNotesFromDetectionIndex = i;
            }
            
            if (i >= start) {

                // Sorts the detection's own note list in place with NoteComparator, which fixes
                // the order used by both passes.
                Collections.sort(detection.getNoteDetections(), new NoteComparator());

                for (NoteDetection noteDetection : detection.getNoteDetections()) {
                    if (!noteDetection.isDisabled()) {
                        drawNote(detection, noteDetection, true);
                    }
                }
            }
        }
        
        // The ledger pass filled skipTillIndex, and the bar pass must start without it or it would
        // skip every continued note.
        skipTillIndex.clear();

        // draw the notes themselves from start to end
        for (int i = start; i <= end; i++) {
            detection = detections.get(i);
                    
            for (NoteDetection noteDetection : detection.getNoteDetections()) {
                if (!noteDetection.isDisabled()) {
                    drawNote(detection, noteDetection, false);
                }
            }
        }
    }
    
    public void drawNote(Detection detection, NoteDetection noteDetection, boolean onlyAdditionalLines) {
        drawNote(detection, noteDetection, onlyAdditionalLines, false);
    }
    
    /**
     * Coordinates follow the drawToBitmap mode: bitmap frames use container-local y values, while
     * other frames use page y values on the view canvas. With draw set, both the page position and
     * the container bitmap are used without the usual checks.
     */
    public void drawNote(Detection detection, NoteDetection noteDetection, boolean onlyAdditionalLines, boolean draw) {
        // where the note is being drawn
        float[] coords = getNoteCoords(detection, noteDetection, draw);
        
        int detectionIndex = detections.indexOf(detection);
        
        // Skips a detection whose note was already drawn as part of an earlier, longer bar.
        if (draw || skipTillIndex.get(noteDetection.getNote()) == null || skipTillIndex.get(noteDetection.getNote()) < detectionIndex) {
            
            // Notes already committed to the bitmaps are redrawn only during live playback or when
            // forced.
            if ((mPlaying && !pageSwitched) || drawFromDetection == null || (detection.getAttack() > drawFromDetection.getAttack()) || draw) {

                int nextNoteIndex = detectionIndex + 1;
                
                NoteDetection strongestNoteDetection = noteDetection;
                
                NoteDetection nextNoteDetection = null;
                
                Detection nextNoteDetectionContainer = null;
                                
                if (nextNoteIndex < detections.size()) {
                    // only look at detections up to the end of the note's container
                    while (nextNoteIndex < detections.size() && getAttackInSeconds(detections.get(nextNoteIndex).getAttack()) <= (getContainerIndexBySecond(getAttackInSeconds(detection.getAttack())) + 1) * SECONDS_PER_CONTAINER + SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE * (page - 1)) {
                                    
                        NoteDetection checkAgainst = null;
                        Iterator<NoteDetection> iterator = detections.get(nextNoteIndex).getNoteDetections().iterator();
                        while (iterator.hasNext()) {
                            NoteDetection candidate = iterator.next();
                            if (candidate.getNote() == noteDetection.getNote() && !candidate.isDisabled()) {
                                checkAgainst = candidate;
                                break;
                            }
                        }
                        
                        // same note continues in a later detection
                        if (checkAgainst != null) {

                            nextNoteDetectionContainer = detections.get(nextNoteIndex);
                            
                            skipTillIndex.put(checkAgainst.getNote(), nextNoteIndex);
                            
                            detection.setDurationByAttack(nextNoteDetectionContainer.getAttack());
        
                            if (checkAgainst.getMatchPercentage() > strongestNoteDetection.getMatchPercentage()) {
                                strongestNoteDetection = checkAgainst;
                                nextNoteDetection = strongestNoteDetection;
                            } else {
                                nextNoteDetection = checkAgainst;
                            }
                            
                        } else {
                            if (nextNoteDetectionContainer != null && nextNoteDetectionContainer.getAttack() + sustain < detections.get(nextNoteIndex).getAttack()) {
                                break;
                            } else if (nextNoteDetectionContainer == null && detection.getAttack() + sustain < detections.get(nextNoteIndex).getAttack()) {
                                break;
                            }
                        }
                        nextNoteIndex++;
                    }
                }
                
                // end coordinates of the note, extended to the last matching detection
                float[] endCoords = coords;
                
                if (nextNoteDetectionContainer == null) {
                    
                	// An isolated note in one of the two lowest match bands (paint 4 or 3) is
                	// disabled and never drawn. This applies in bitmap frames, or once a newer
                	// detection lies more than sustain samples later.
                	if (drawToBitmap || !noteDetection.isDisabled() && detections.get(detections.size() - 1).getAttack() > (detection.getAttack() + sustain)) {
                	
	                    Paint notePaint = getNotePaint(noteDetection);
	                    // don't draw
	                    if (notePaint == notePaints.get(notePaints.size() - 1)) {
	                        noteDetection.setDisabled(true);
	                        return;
	                    }
	                    
	                    Paint notePaint2 = getNotePaint(noteDetection);
	                    // don't draw
	                    if (notePaint2 == notePaints.get(notePaints.size() - 2)) {
	                        noteDetection.setDisabled(true);
	                        return;
	                    }
                	}

                } else {
                    endCoords = getNoteCoords(nextNoteDetectionContainer, nextNoteDetection);
                    // A match exactly on the container end maps to the next container with x near
                    // 150, so the bar would run backwards; a single box is drawn instead.
                    if (endCoords[2] < coords[0]) {
                        endCoords = coords;
                    }
                }
                
                if (onlyAdditionalLines) {
                    
                    if (coords[3] - ADDITIONAL_LINE_TOLERANCE > getNoteLineOffsetTop(5, getAttackInSeconds(detection.getAttack())) || coords[3] - ADDITIONAL_LINE_TOLERANCE < getNoteLineOffsetTop(0, getAttackInSeconds(detection.getAttack()))) {
                        drawAdditionalNoteLines(coords, endCoords, detection.getAttack());
                    }
                    
                    return;
                }

                Paint notePaint = getNotePaint(strongestNoteDetection);
                
                float attackInSeconds = getAttackInSeconds(detection.getAttack());
                
                // The note under the song position is enlarged by 5 px on each side. The bar's
                // span in seconds is its width as a share of the canvas width times
                // SECONDS_PER_CONTAINER.
                if (!drawToBitmap && (songTime >= attackInSeconds && songTime <= (attackInSeconds + (SECONDS_PER_CONTAINER * 1f * (endCoords[2] - coords[0]) / canvas.getWidth())))) {
                    coords[0] -= 5;
                    coords[1] -= 5;
                    endCoords[2] += 5;
                    endCoords[3] += 5;
                }
                
                // Outline first, then fill, both drawn with a 3 px corner radius.
                getCanvas(attackInSeconds, draw).drawRoundRect(new RectF(coords[0] - NOTE_BORDER, coords[1] - NOTE_BORDER, endCoords[2] + NOTE_BORDER, endCoords[3] + NOTE_BORDER), 3, 3, linePaint);
                getCanvas(attackInSeconds, draw).drawRoundRect(new RectF(coords[0], coords[1], endCoords[2], endCoords[3]), 3, 3, notePaint);
                
                // Names longer than two characters get a "#" drawn inside the box.
                if (noteDetection.getNote().getName().length() > 2) {
                    getCanvas(attackInSeconds, draw).drawText("#", coords[0] + 1, coords[1] + 26, textPaint);
                }
            }
        }
    }
    
    private void drawAdditionalNoteLines(float[] coords, float[] nextCoords, int attack) {
        
        float attackInSeconds = getAttackInSeconds(attack);
        
        if (coords[3] + ADDITIONAL_LINE_TOLERANCE < getNoteLineOffsetTop(0, attackInSeconds)) {
            for (int i = -5; true; i++) {
                float lineCoord = getNoteLineOffsetTop(i, attackInSeconds);
                
                if (lineCoord > coords[1] + ADDITIONAL_LINE_TOLERANCE) {
                    getCanvas(attackInSeconds).drawLine(coords[0] - ADDITIONAL_LINE_TOLERANCE, lineCoord, nextCoords[2] + ADDITIONAL_LINE_TOLERANCE, lineCoord, linePaint);
                }
                
                if (i + 1 >= 0) {
                    break;
                }
            }
        } else if (coords[3] > getNoteLineOffsetTop(1, attackInSeconds)) {
            for (int i = 5; true; i++) {
                float lineCoord = getNoteLineOffsetTop(i, attackInSeconds);
                
                getCanvas(attackInSeconds).drawLine(coords[0] - ADDITIONAL_LINE_TOLERANCE, lineCoord, nextCoords[2] + ADDITIONAL_LINE_TOLERANCE, lineCoord, linePaint);

                if (getNoteLineOffsetTop(i + 1, attackInSeconds) >= coords[3] - ADDITIONAL_LINE_TOLERANCE) {
                    break;
                }
            }
        }
    }
    
    /**
     * Adds one clef ImageView per container to notesViewLayout with the id containerCounter + 100,
     * unless a view with that id already exists. Added views are tracked in trebleClefViews so
     * that redraw and reset can remove them. Any exception is caught and dropped, leaving that
     * container without a clef.
     */
    public void drawTrebleClef(int containerCounter, int height, int offsetTop) {
        
        try {
            
            MainActivity mainActivity = (MainActivity)getContext();

            if (mainActivity.findViewById(containerCounter + 100) == null) {
                
                ViewGroup layout = mainActivity.findViewById(R.id.notesViewLayout);
                
                ImageView trebleClefImageView = new ImageView(layout.getContext());
                trebleClefImageView.setId(containerCounter + 100);
                trebleClefImageView.setImageResource(R.drawable.trebleclef);
                
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
                           
                int trebleClefMargin = (int)getResources().getDimension(R.dimen.trebleClefMargin);
                
                params.setMargins(trebleClefMargin, offsetTop, 0, 0); 
                trebleClefImageView.setLayoutParams(params);
                
                trebleClefViews.add(trebleClefImageView);
                
                layout.addView(trebleClefImageView);
            }
        } catch (Exception e) {
        }
        
    }
    
    /**
     * Only queues the detection; it shows up after the next onDraw, which this method does not
     * request.
     */
    public void addDetection(Detection detection) {
        detectionsOnHold.add(detection);
    }
    
    /**
     * Clears the static detection lists shared by all instances, returns to page 1 at time 0,
     * removes the clefs and page buttons, and frees the bitmaps. containerCounter 0 gives a view
     * height of 2 * 540 + 40 = 1120.
     */
    public void reset() {
        detections.clear();
        detectionsOnHold.clear();
        
        MainActivity mainActivity = (MainActivity)getContext();
        
        ViewGroup layout = mainActivity.findViewById(R.id.notesViewLayout);
        
        containerCounter = 0;
        songTime = 0f;
        page = 1;
        
        for (ImageView imageview : trebleClefViews) {
            layout.removeView(imageview);
        }
        
        pageButtonsDrawn = false;
        mainActivity.clearPageButtons();
        
        trebleClefViews.clear();
        
        setNotesViewHeight();

        resetBitmap();
        resetDetections();
    }
    
    public void updateSongTime(float second) {
        songTime = second;
    }
    
    public void setSongDuration(float songDuration) {
    	this.songDuration = songDuration;
    }

    /**
     * Makes the next frame draw its notes into the container bitmaps.
     */
    public void drawToBitmap() {
        drawToBitmap = true;
    }
    
    public int getPage() {
    	return page;
    }
    
    public void setPage(int page) {
    	setPage(page, true);
    }
    
    /**
     * Page buttons are always rebuilt. pageSwitched is set after redraw(), which only schedules
     * the frame, so the next onDraw sees the flag.
     */
    public void setPage(int page, boolean redraw) {
        this.page = page;
        
    	MainActivity mainActivity = (MainActivity)getContext();
        mainActivity.createPageButtons();
        
        if (redraw) {
	        redraw();
	        pageSwitched = true;
        }
    }
    
    /**
     * Removes the clefs and drops the bitmaps so the next onDraw rebuilds everything in bitmap
     * mode; postInvalidate works from any thread.
     */
    public void redraw() {

        MainActivity mainActivity = (MainActivity)getContext();
     	
        ViewGroup layout = mainActivity.findViewById(R.id.notesViewLayout);
        
        for (ImageView imageview : trebleClefViews) {
            layout.removeView(imageview);
        }
        trebleClefViews.clear();

        drawToBitmap = true;
        resetBitmap();
        
        postInvalidate();
    }
    
    public void resetDetections() {
        drawNotesFromDetectionIndex = 0;
        lastDrawnChordContainer = 0;
    }
    
    /**
     * Recycles each bitmap before dropping the list, so no container may be drawn again after
     * this. The null list and cleared commit point make the next onDraw rebuild the page and draw
     * notes from its first detection.
     */
    public void resetBitmap() {
    
        // free up some memory
    	if (containerList != null) {
	        for (NoteViewContainer c : containerList) {
	            c.getBitmap().recycle();
	            c.setBitmap(null);
	            c.setCanvas(null);
	        }
    	}
        
        if (containerList != null) {
	        containerList.clear();
	    }

        resetDetections();
        
        containerList = null;
        drawFromDetection = null;
        lastBitmapContainer = 0;
        
        System.gc();
    }

    private OnTouchListener createNoteViewSeekListener(final Context context) {

    	return new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

                // Seeking needs the statics and canvas from a completed onDraw; taps on the clef
                // strip are ignored.
                if (canvas != null && CONTAINER_PER_PAGE != null && page > 0 && SECONDS_PER_CONTAINER != null) {

                    if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > NOTE_OFFSET_LEFT) {
                        
                        // time up to the end of the current page
                        float secondsPerPage = (SECONDS_PER_CONTAINER * CONTAINER_PER_PAGE * page);
                        
                        // start with first container
                        float offsetTopPage = CONTAINER_MARGIN_TOP;
                        float ytouch = event.getY();
                        
                        int c = 0;
                        // keep checking next container if touch panel is in range
                        while (offsetTopPage < ytouch && 1 < secondsPerPage + 1) {
                            offsetTopPage = getNoteOffset(SECONDS_PER_CONTAINER * c, true)[1];
                            c++;
                        }
                        
                        // Fraction of the width right of the clef strip, times the container
                        // length; width 1150 with x 650 and 4 s gives 2 s, so seek = 2 + (3 - 2) *
                        // 4 = 6 s.
                        float offset = (event.getX() - NOTE_OFFSET_LEFT) / (view.getWidth() - NOTE_OFFSET_LEFT) * SECONDS_PER_CONTAINER;
                        
                        float seek = offset + (c - 2) * SECONDS_PER_CONTAINER;
                        
                        MainActivity mainActivity = (MainActivity)context;
                        
                        // songTime is updated at once so the position line moves on the next frame
                        // without waiting for the player.
                        songTime = seek;
                        mainActivity.seekTo(songTime);
                    }
                }

				// Consuming every event, ACTION_DOWN included, is what lets this listener receive
				// the later ACTION_UP.
				return true;
			}
    	};
    }
	
	/**
	 * Attacks count at 44100 per second, so 88200 becomes 2.0 s.
	 */
	private float getAttackInSeconds(int attack) {
		return (((float)attack) / 44100f);
	}
}
