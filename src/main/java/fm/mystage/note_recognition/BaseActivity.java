/*
 * Builds a base screen with a toolbar, a navigation drawer, two preference-backed counters and an
 * overlay layer made of two message views, three buttons and a slot for an inflated template.
 * Drawer items share a text, open a web page, open the store listing (which also saves the rated
 * flag), show the about text, or hand off to the subclass through loadOverlay. Nearly every
 * overlay change is wrapped in a Runnable and passed to synchronizedPost, which queues it and runs
 * one queued item per handler message, in call order. The counters "recordCounter" and "rated" are
 * read in onCreate and written back with commit, so onCreate must run before setRated. Subclasses
 * supply loadOverlay, refreshBillings and hideDetectionLevelSeekBar.
 */
package fm.mystage.note_recognition;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {

    private static final String LOG_TAG = "BaseActivity";

    /**
     * Only read by setShareIntent; nothing in this class assigns it, so setShareIntent does
     * nothing unless it is set elsewhere.
     */
    private ShareActionProvider mShareActionProvider;

    protected NavigationView navigationView;

    /**
     * Created in onCreate, so onPostCreate and onConfigurationChanged depend on onCreate having
     * run first.
     */
    ActionBarDrawerToggle toggle;

    protected boolean calibrated = false;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so queued overlay runnables run there.
     */
    protected Handler myHandler = new Handler();

    private TextView overlayMessage;
    private TextView overlayMessage2;
    private RelativeLayout overlayTemplate;
    private RelativeLayout overlayTemplateTarget;
    private Button overlayButton;
    private Button overlayButton2;
    private Button overlayButton3;
    private RelativeLayout overlayMessageWrapper;
    private View dynamicOverlayView;

    /**
     * Mirrors the persisted "recordCounter" value; loaded in onCreate and bumped by
     * increaseTotalCount.
     */
    private int totalCount;
    /**
     * True while one handler message from executeSchuledPosts is pending or running; guarded by
     * this activity's monitor, like scheduledPosts.
     */
    private boolean executingPosts = false;
    /**
     * Holds 0 or 1, mirroring the persisted "rated" key.
     */
    private int rated = 0;

    /**
     * FIFO queue of pending overlay updates; the head is the item currently running or about to
     * run.
     */
    List<Runnable> scheduledPosts = new ArrayList<Runnable>();

    protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;

    /**
     * Stays true only while no recording has ever been counted; onCreate clears it when the stored
     * counter is above zero.
     */
    protected boolean firstLaunch = true;

    /**
     * Request code passed to requestPermissions; the grant result comes back to the activity's
     * onRequestPermissionsResult under this code.
     */
    private static final int REQUEST = 1;
    /**
     * Both entries are requested together whenever the audio check fails.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Returns the in-memory counter, which equals the stored value after onCreate and after each
     * increaseTotalCount.
     */
    public int getTotalCount() {
        return totalCount;
    }

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    protected Handler getHandler(){
        return myHandler;
    }

    protected void toast(String msg){
        // Uses the application context and the long duration.
        Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    protected boolean isRated(){
        return rated > 0;
    }

    /**
     * Relies on editor from onCreate; commit writes synchronously, so the flag is on disk before
     * this returns.
     */
    protected void setRated(){
        rated = 1;
        editor.putInt("rated", rated);
        editor.commit();
    }

    protected void increaseTotalCount(){
        // Fetches prefs and editor again before writing, then pre-increments so the stored value
        // is the new count: a stored 4 becomes 5 in both the field and the preferences.
        prefs = getPreferences(Context.MODE_PRIVATE);
        editor = prefs.edit();

        editor.putInt("recordCounter", ++totalCount);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was installed on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // getPreferences uses a file named after the concrete activity class, so each subclass
        // keeps its own counters.
        prefs = getPreferences(Context.MODE_PRIVATE);
        editor = prefs.edit();

        totalCount = prefs.getInt("recordCounter", 0);
        rated = prefs.getInt("rated", 0);

        // A stored count of 0 (or a missing key, which defaults to 0) keeps firstLaunch true.
        if(totalCount > 0){
            firstLaunch = false;
        }

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Caches the overlay views once; all show and hide helpers below use these references.
        overlayMessage = findViewById(R.id.overlayMessage);
        overlayTemplate = findViewById(R.id.overlayTemplate);
        overlayTemplateTarget = findViewById(R.id.overlayTemplateTarget);
        overlayMessage2 = findViewById(R.id.overlayMessage2);
        overlayMessageWrapper = findViewById(R.id.overlayLayoutWrapper);
        overlayButton = findViewById(R.id.overlayButton);
        overlayButton2 = findViewById(R.id.overlayButton2);
        overlayButton3 = findViewById(R.id.overlayButton3);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise performs the default back action.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Every branch falls through to closing the drawer, and the method always returns true so
        // the tapped item shows as selected.
        int id = item.getItemId();

        if (id == R.id.nav_share) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT , getResources().getText(R.string.share));
            shareIntent.setType("text/plain");
            // Wrapping the send intent in a chooser lets the user pick the target app each time.
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));

        } else if (id == R.id.nav_privacy) {

            Uri uri = Uri.parse("https://app-site.example/Apps/Note-and-Chord-Recognition");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // If no app handles the intent with these flags, the fallback retries the same address
            // with a plain view intent.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app-site.example/Apps/Note-and-Chord-Recognition")));
            }

        }else if (id == R.id.nav_rate) {
            rateUs();
        } else if (id == R.id.nav_about) {
            // The about text uses the smaller dimension; both this and the button below are
            // queued, so they appear in this order.
            showOverlayMessage(R.string.about, R.dimen.overlay_message_small);
            // Set before the queued message is shown so links in the about text are clickable
            // once it appears.
            overlayMessage.setMovementMethod(LinkMovementMethod.getInstance());
            showOverlayButton(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideOverlayButton();
                    hideOverlay();
                    Linkify.addLinks(overlayMessage, Linkify.ALL);
                }
            });
        } else if (id == R.id.nav_load) {
            // Overlay content for this item comes from the subclass.
            loadOverlay();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    protected abstract void loadOverlay();

    /**
     * Tries the market: scheme first, which only a store app handles; on ActivityNotFoundException
     * it opens the store web page instead.
     */
    protected void buy(){
        Uri uri = Uri.parse("market://details?id=fm.mystage.note_recognition");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=fm.mystage.note_recognition")));
        }
    }

    /**
     * The flag is saved before the store opens, so the user counts as rated even if they leave
     * without rating.
     */
    public void rateUs(){
        setRated();
        // Uses the running package name rather than a fixed id, unlike buy.
        Uri uri = Uri.parse("market://details?id="+getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="+getPackageName())));
        }
    }

    protected abstract void refreshBillings();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);
    }

    /**
     * Checks if the app has permission to record audio
     *
     * If the app does not have permission then the user will be prompted to grant permissions
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have record audio permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS,
                    REQUEST
            );
        }
    }

    /**
     * Reads the current grant state without prompting the user.
     */
    protected static boolean hasPermissions(Activity activity){
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads the wrapper's visibility now, so show or hide calls still waiting in the queue are not
     * reflected yet.
     */
    protected boolean isOverlayVisible(){
        return (overlayMessageWrapper.getVisibility() == View.VISIBLE);
    }

    protected void showOverlayMessage(final int id){
        // Falls back to the default text-size dimension.
        showOverlayMessage(id, R.dimen.overlay_message_default);
    }

    /**
     * size is a dimension resource id, resolved to whole pixels and applied in pixel units so it
     * is not scaled again. For instance, a dimension of 20dp on a density-2.0 screen yields 40,
     * and the text draws at 40 px.
     */
    protected void showOverlayMessage(final int id, final int size){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage.setText(id);
                overlayMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                overlayMessage.setVisibility(View.VISIBLE);
                overlayMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(size));
                overlayMessageWrapper.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sets alignment on every call because the two-argument version always centres; INHERIT takes
     * alignment from the parent instead of forcing centre.
     */
    protected void showOverlayMessage(final int id, final int size, final boolean leftAlign){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage.setVisibility(View.VISIBLE);
                overlayMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(size));
                if(leftAlign){
                    overlayMessage.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT);
                }else{
                    overlayMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                overlayMessage.setText(id);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void showOverlayMessage2(final int id){
        showOverlayMessage2(id, R.dimen.overlay_message_default);
    }

    /**
     * Unlike showOverlayMessage, this does not show the wrapper, so the second message is visible
     * only once another call has made the wrapper visible.
     */
    protected void showOverlayMessage2(final int id, final int size){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage2.setText(id);
                overlayMessage2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(size));
                overlayMessage2.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void showOverlayMessage2(final String text){
        showOverlayMessage2(text, R.dimen.overlay_message_default);
    }

    /**
     * Same as the id-based version but takes literal text.
     */
    protected void showOverlayMessage2(final String text, final int size){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage2.setText(text);
                overlayMessage2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(size));
                overlayMessage2.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each button helper shows the wrapper as well, so a button alone is enough to reveal the
     * overlay; the listener replaces any previous one.
     */
    protected void showOverlayButton2(final int id, final View.OnClickListener onClickListener){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton2.setText(id);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton2.setVisibility(View.VISIBLE);
                overlayButton2.setOnClickListener(onClickListener);
            }
        });
    }

    protected void showOverlayButton2(final String text, final View.OnClickListener onClickListener){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton2.setText(text);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton2.setVisibility(View.VISIBLE);
                overlayButton2.setOnClickListener(onClickListener);
            }
        });
    }

    protected void showOverlayButton3(final int id, final View.OnClickListener onClickListener){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton3.setText(id);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton3.setVisibility(View.VISIBLE);
                overlayButton3.setOnClickListener(onClickListener);
            }
        });
    }

    protected void showOverlayButton3(final String text, final View.OnClickListener onClickListener){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton3.setText(text);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton3.setVisibility(View.VISIBLE);
                overlayButton3.setOnClickListener(onClickListener);
            }
        });
    }

    /**
     * Hides only the button; the wrapper and messages keep their state.
     */
    protected void hideOverlayButton2(){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton2.setVisibility(View.GONE);
            }
        });
    }

    protected void hideOverlayButton3(){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton3.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The first button is the one the about screen uses for its close action.
     */
    protected void showOverlayButton(final int id, final View.OnClickListener onClickListener){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton.setText(id);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton.setVisibility(View.VISIBLE);
                overlayButton.setOnClickListener(onClickListener);
            }
        });
    }

    protected void showOverlayButton(final String text, final View.OnClickListener onClickListener){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton.setText(text);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton.setVisibility(View.VISIBLE);
                overlayButton.setOnClickListener(onClickListener);
            }
        });
    }

    /**
     * Queued like the show calls, so a hide issued after a show always runs after it.
     */
    protected void hideOverlayButton(){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton.setVisibility(View.GONE);
            }
        });
    }

    protected void hideOverlayMessage2(){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage2.setVisibility(View.GONE);
            }
        });

    }

    protected void hideOverlayMessage(){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs immediately, not through the queue, so it can act before queued overlay updates from
     * earlier calls. It inflates with the target as parent for layout params but attaches
     * manually, and remembers the view so closeOverlayTemplate can remove it.
     */
    protected void openOverlayTemplate(int layoutID){
        overlayTemplate.setVisibility(View.VISIBLE);
        overlayTemplateTarget = findViewById(R.id.overlayTemplateTarget);
        dynamicOverlayView = getLayoutInflater().inflate(layoutID, overlayTemplateTarget, false);
        overlayTemplateTarget.addView(dynamicOverlayView);
    }

    protected void closeOverlayTemplate(){
        // Does nothing before the first open; the reference is kept afterwards, so a repeated
        // close hides again and the remove has no view to take out.
        if(dynamicOverlayView != null) {
            overlayTemplate.setVisibility(View.GONE);
            overlayTemplateTarget.removeView(dynamicOverlayView);
        }
    }

    /**
     * Queues the close so it happens after overlay updates already posted.
     */
    protected void closeOverlayTemplateSynchronized(){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                closeOverlayTemplate();
            }
        });
    }

    /**
     * Reports the template container's current visibility, not the message wrapper's.
     */
    protected boolean overlayTemplateVisible(){
        return (overlayTemplate.getVisibility() == View.VISIBLE);
    }

    /**
     * Resets the whole message layer in one queued step, including the subclass seek bar, so no
     * partial state is visible between the hides.
     */
    protected void hideOverlay(){
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                hideDetectionLevelSeekBar();
                overlayMessage.setVisibility(View.GONE);
                overlayMessage2.setVisibility(View.GONE);
                overlayButton.setVisibility(View.GONE);
                overlayButton2.setVisibility(View.GONE);
                overlayButton3.setVisibility(View.GONE);
                overlayMessageWrapper.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Called on the handler's thread from within hideOverlay's queued runnable.
     */
    protected abstract void hideDetectionLevelSeekBar();

    /**
     * Holding the activity's monitor makes the append and the flag check one step, so two callers
     * cannot both start a chain.
     */
    protected synchronized void synchronizedPost(Runnable runnable){
        scheduledPosts.add(runnable);
        executeSchuledPosts();
    }

    // Runs queued UI updates one at a time on the handler, in the order they were posted
    protected void executeSchuledPosts(){
        // With the flag set, further calls only append; the running chain drains the rest. With an
        // empty queue nothing is posted and the flag stays false.
        if(!executingPosts && scheduledPosts.size() > 0){
            executingPosts = true;
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The head is read before it runs and removed only afterwards, so a runnable
                    // that calls synchronizedPost during its own run sees the flag still set and
                    // only appends; the chain picks it up on the next message. The queue and the
                    // flag are read and changed under the same lock as synchronizedPost.
                    Runnable toExecute;
                    synchronized (BaseActivity.this) {
                        toExecute = BaseActivity.this.scheduledPosts.get(0);
                    }
                    toExecute.run();
                    synchronized (BaseActivity.this) {
                        BaseActivity.this.scheduledPosts.remove(toExecute);
                        BaseActivity.this.executingPosts = false;
                        // Clearing the flag before recursing lets the call post the next message
                        // if items remain; once the queue is empty the chain stops until the next
                        // synchronizedPost.
                        BaseActivity.this.executeSchuledPosts();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Defers entirely to the superclass; nothing in this class clears scheduledPosts or
        // pending handler messages.
        super.onDestroy();
    }
}
