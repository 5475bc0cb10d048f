/*
 * Shows one audio playlist as a list of rows and drives its playback through a bound AudioService,
 * while a bound AudioCacheService tracks download and cache state for each row. onCreate either
 * builds the playlist straight from resource arrays or asks Audio542850_PlaylistManager to load or
 * expand it; the manager answers by broadcast, and PlaylistManagerReceiver installs the result in
 * the adapter and hands it to the service. The `playlist` field is the screen's own copy, and
 * isPlayingThisPlaylist compares it with the service's list to decide whether service broadcasts,
 * transport buttons and seek-bar drags act on it. onStart binds both services and registers four
 * local receivers; onStop saves an expandable list, cancels the cache sync, unbinds and
 * unregisters, so the two callbacks must stay paired. Auto-play requests from the launching intent
 * are used up by whichever comes last, the service connection or the adapter refresh.
 */
package com.fensanex.mohamed_ramadan;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen that is also its own click listener for the transport and indicator buttons and the
 * adapter's callback for row taps and row context menus, so the adapter calls straight back into
 * playTrackAt and the menu builders here.
 */
public class Audio542850 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener
{
    private static boolean enabledFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper reachability = new AndromoActivity.ActivityHelper();

    /**
     * Builds the key by lower-casing "Audio" and appending "_event", which gives "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens come from a string-array resource, so changing the navigation parent
        // means editing that array, not this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542850_activity_title);
    }

    private AudioService audioService;
    /**
     * serviceBinding goes true as soon as bindService is issued, before onServiceConnected sets
     * serviceBound, so a quick second onStart cannot bind twice; onStop clears both after
     * unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Rotation of the default display, read once in onCreate; it stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for controls and for an indicator that is on; both colors start as the same translucent
     * white and are replaced by applyThemeColors once the theme or toolbar swatch is known.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for an indicator that is off; applyThemeColors derives it from the active color through
     * the toolbar theme's secondary text color, or leaves it equal to the active color.
     */
    private int inactiveColor = 0xdfffffff;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle, kept even when the title view is not found, so it survives
     * onSaveInstanceState and lets other code test whether the "no track" text is showing.
     */
    private String statusText;

    /**
     * True only on a fresh launch that did not come from the notification, so a rotation or a
     * return from the notification never starts the first track again; cleared once used.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AUTO_PLAY_TRACK extra of the launching intent; -1 means none, and it
     * takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Whether the refresh menu item is kept; it is set only for expandable playlists and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * True when the resource arrays describe a list the playlist manager must expand; it decides
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistIsExpandable;

    /**
     * Set while the framework asks for a retained instance across a configuration change and
     * cleared again on every pause.
     */
    private boolean retainingInstance;

    /**
     * Switches for the entries of each row's context menu and for the share action in the options
     * menu; all start enabled and nothing here turns them off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * True only when the service object exists, a playlist is loaded and the service holds the
     * same list by isSamePlaylist; it gates the seek bar, the pause button, prev/next and every
     * AudioServiceReceiver broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Phase of the blinking current-time text, flipped on each blinkUpdater run.
     */
    private boolean textBlinkOn = false;

    /**
     * From Marshmallow on, writing system settings needs the user's grant on the system settings
     * screen, so it is checked at run time; older releases have no such check and always get true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE, as
     * on a Wi-Fi-only tablet, returns false, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Setting a sound copies the track to shared storage, so setAsSound refuses with a toast
        // unless the state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present its action view is expanded at once; otherwise the wish is stored
     * in startProgressWhenReady and onCreateOptionsMenu applies it after inflating the menu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even with no menu item, so a menu built later does not show progress for
     * an expansion that has already ended.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAge as its
     * maximum-age extra; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.action.LOAD",
                null,
                this,
                Audio542850_PlaylistManager.class);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", "Audio542850_playlist.json");
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Main-thread handler; metadata callbacks post their dialog work through it so dialogs are
     * shown and removed on the UI thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef gives the service instance;
            // the cast only holds for services that hand out a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist hand-off below, so it first reflects
            // whatever the service was already playing.
            refreshPlaybackUi();
            // A session of this list that is already paused resumes the blinking time display, as
            // it would after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service already holds a non-empty list equal to ours, its instance is
            // adopted, so current index and state are shared and the adapter shows it; an empty or
            // missing service list receives ours; a different non-empty list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-off resets retryCount to 0 and turns the service's auto-play
                        // off, the same pair playTrackAt applies before a play request.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over the generic auto-play of
                // the first track. Both flags are cleared so a later reconnect does not start
                // playback again. As in refreshAdapter, it plays only when the service is stopped
                // or paused on another list, so reopening the screen never restarts a session.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
                // Example: launched with AUTO_PLAY_TRACK 4 while the service is stopped, track 4
                // plays and both flags clear; if the service is already playing this list, nothing
                // plays but the flags still clear.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, which by now may have been copied from
            // or onto the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is stored before switchTo, mergeAndDeleteCache and startCacheSync
            // run, because startCacheSync requires audioCacheService to be set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects "audio_cache.dat", then merges "Audio542850_cache.dat" into the cache and
            // deletes it, then starts a sync pass; these three steps run in this order on every
            // connection.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio542850_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * A CacheSyncTask runs once both the playlist and the cache service are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        // Both refreshAdapter and the cache connection call this, so whichever of playlist and
        // cache service arrives second starts the pass; a task that is pending or running blocks a
        // new one.
        if (playlist != null && audioCacheService != null
                && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            // The task reads the activity's playlist and services from its worker thread through
            // this reference, so it must be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void stopTimeBlink() {
        // Stops blinking and forces the time visible, so a blink that stopped on its hidden phase
        // does not leave the time invisible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)"; album only
     * gives "Song (B)"; a remote item then adds a space and its uri; with no title the uri alone
     * is used. The result is always passed through the listening_to string, even when the label is
     * empty.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear =  year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackLabel = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Each run shows the time if textBlinkOn was set and hides it otherwise, then flips the flag,
     * so successive runs from the Blinker alternate visible and hidden.
     */
    private Runnable blinkUpdater = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    };

    /**
     * Reads the row saved by saveListScroll from this screen's private preferences; with nothing
     * saved it scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
            // as an empty list, so 0 is stored in that case.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state and current index go into the same commit; commit writes
                        // synchronously, so the values are on disk before onPause returns.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // getPreferences file used for the scroll position.
        return getSharedPreferences("com.fensanex.mohamed_ramadan.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL when unset; valueOf throws
            // IllegalArgumentException if the stored text is not a ShuffleMode name.
            String modeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeValue);
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name defaults to OFF when unset; valueOf throws IllegalArgumentException
            // if the stored text is not a RepeatMode name.
            String modeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeValue);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Because the stored value has a default, loadShuffleMode only returns null when no
        // preferences object is returned, and only then does the playlist, service, SEQUENTIAL
        // fallback chain apply.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The same precedence as getShuffleMode: stored preference first, and only on a null
        // result the playlist, then the service, then OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so polling stops by itself after a pause or stop and must be restarted by refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none to give, so the time shows "0:00"
                // instead of a formatted -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);     // update every second
                }
            }
        }
    };

    /**
     * Play and pause share one slot and exactly one is visible; pause shows only when the caller
     * allows it and the service is playing this playlist, e.g. false for any other list.
     */
    private void updatePlayPauseButtons(boolean okToShowPause) {
        boolean showPause = false;
        if (okToShowPause) {
            if (isPlayingThisPlaylist()) {
                showPause = true;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is absent or busy with another list, the controls reset to an idle
            // "no track" look and the rows are redrawn so no row stays marked as playing.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Only a prepared service has a valid duration, which becomes the bar's maximum so
            // progress values and positions share one scale.
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is taken from the service only when no title is shown yet or it still
                // reads "no track", so text set by broadcasts is not overwritten on every refresh.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);     // update every second
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags act: they seek the service when this list is playing and always
            // update the shown time; progress set from code, with fromUser false, is ignored.
            SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };
            seekBar.setOnSeekBarChangeListener(changeListener);
            // The final button state follows the service's playing flag, so a prepared but paused
            // track shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Source address last fetched for track info; hasNewHtml compares against it and it is kept
     * across recreation.
     */
    volatile String lastHtml;
    /**
     * Track whose info is being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, saved as a parcelable so a recreated screen fetches
     * again.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    /**
     * True while the track info dialog is open; OK and cancel clear it, and onSaveInstanceState
     * uses it to decide whether to record the dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog; they are saved and restored with the instance state,
     * and an empty or null one hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running metadata fetch; onDestroy and a cancel of the progress dialog cancel it.
     */
    MetadataTask trackInfoTask;

    private boolean hasNewHtml(String url) {
        // A null url gives false, so a live stream without an address is shown with empty info and
        // no fetch.
        return (url != null && !url.equals(lastHtml));
    }

    /**
     * Resource id of the default app label, resolved in onCreate; used for share text when no
     * track text is available.
     */
    int defaultLabelId = -1;
    /**
     * Clears the task and pending item at once, then does its dialog work through the handler,
     * since fetch callbacks may arrive off the UI thread; it also closes the "getting track info"
     * progress dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                // A null result or one that is the TrackInfo.empty() instance shows only the item
                // title, and the Shoutcast section is hidden by its empty text.
                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");

                    if (trackInfo.getSongTitle().length() > 0) {
                        // Example: item title "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune", using the platform line separator.
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    String status;
                    // Any nonzero server status counts as online; the listener counts and bitrate
                    // follow on separate lines.
                    boolean isOnline = (trackInfo.serverStatus != 0);
                    if (isOnline) {
                        status = getString(R.string.metadata_status_online);
                    } else {
                        status = getString(R.string.metadata_status_offline);
                    }
                    trackInfoShoutcast = status
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate,
                            trackInfo.bitrate);
                }
                // Stream info has no artist, album or year, so they are blanked and their sections
                // hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL resets the drawable
     * with the inactive tint; any other mode resets and tints inactive and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = inactiveColor;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the screen's list, reshuffled on SHUFFLE, and to the service's list; the
     * service list is reshuffled only when its order differs from ours, so a shared instance
     * already shuffled above is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean alreadyShuffled = false;
                if (playlist != null) {
                    alreadyShuffled = servicePlaylist.hasSameOrder(playlist);
                }
                if (!alreadyShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisting under PLAYLIST_MODE makes the choice win over any playlist's own mode
                // the next time getShuffleMode is read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and so show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS end with the active tint and OFF with the inactive one; only the
     * icon tells one-track apart from all-tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveColor;
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the screen's list and the stored preference all get the same mode, so later
     * reads by getRepeatMode agree with the service.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily; the field stays null if the layout has no such view, and
        // then the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup, so the text is kept for saved state even
        // when the view is missing; onStop clears trackTitleView, so the next call looks it up
        // again.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showConfirmDialog(String message,
                             DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id it is given;
        // dismissing with back or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Text precedence: a prepared service gives "listening to" plus its now-playing text, skipped
     * when that text is "no track", and a remote item adds its uri; otherwise the current row's
     * label; otherwise "listening to" plus the app label.
     */
    private Intent shareIntent() {
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildTrackLabel(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, AppLabels.getLabel(this, defaultLabelId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.action.SAVE",
                null,
                this,
                Audio542850_PlaylistManager.class);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", "Audio542850_playlist.json");
        // The manager gets the list through its static setCurrentPlaylist slot, so it must be set
        // before the service starts; the outcome arrives as a PLAYLIST_SAVED broadcast.
        Audio542850_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The screen's copy of the playlist; it is replaced wholesale by the manager broadcasts and
     * can be the same instance the service holds.
     */
    private Playlist playlist;
    /**
     * Ringtone request in flight across the permission dialog or the system settings screen; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The pending pair is stored first because the rationale dialog and onRequestPermissionsResult
     * read it later instead of the arguments.
     */
    private void handleRingtoneRequest(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the permission request waits for OK; a cancel or
            // the negative button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio542850.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The request code doubles as the permission request code, so
                // onRequestPermissionsResult can tell ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // With storage access already granted the sound is set at once and the pending pair is
            // cleared, since no callback will follow.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void playTrackAt(int trackIndex) {
        // The current index changes even when nothing plays, so the list highlight moves even with
        // no service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter; if there is no adapter, no item at that index, or
            // no service, the method returns after the index change.
            item = adapter.getItem(trackIndex);
        }
        if (item == null || audioService == null) {
            return;
        }
        // The service always gets this screen's list before the play action, so tapping a row
        // switches playback away from any other list.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        // The play action travels by startService so playback keeps running after onStop unbinds;
        // the intent carries the chosen track index.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.fensanex.mohamed_ramadan.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Dropping the title view reference makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // If the service is not bound yet, binding with the same intent lets onServiceConnected
        // refresh the UI; otherwise it is refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Checks run in order, each ending with a toast: storage mounted, playlist loaded, valid
     * index, not a live stream, and telephony for ringtones only; SetRingtoneService then gets the
     * item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.fensanex.mohamed_ramadan.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fensanex.mohamed_ramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fensanex.mohamed_ramadan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * One Toast is kept and its text replaced, so toggling quickly replaces the message instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Last swatch color from the toolbar; it is also painted behind the music controls.
     */
    private int toolbarColor;

    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch: the toolbar theme's primary text color becomes active if the theme
        // attribute resolves, otherwise the active color stays as it was.
        if (swatchColor == -1) {
            int themeToolbarResId = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeToolbarResId != 0) {
                swatchColor = ScreenUtils.getPrimaryTextColor(ScreenUtils.themedContext(this, themeToolbarResId));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
        // The off color starts equal to the active one and becomes the theme's secondary text
        // color only when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeToolbarResId = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeToolbarResId != 0) {
            inactiveColor = ScreenUtils.getSecondaryTextColor(ScreenUtils.themedContext(this, themeToolbarResId), activeColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the off tint; updateShuffleIndicator and updateRepeatIndicator
        // recolor them for the actual modes.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private Toast toast = null;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the controls' background from the layout; the title color is
        // passed on as the active color in every case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // A negative index from the adapter means no row, so it is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Codes 1 to 3 select the sound type in handleRingtoneRequest and also serve as the storage
     * permission request codes; 50 marks the return from the write-settings screen.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION = 50;

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id is the track index and its group id is the action, which is how
        // onContextItemSelected recovers both; group numbers must match its switch.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry exists only for a non-null item; the ringtone entry also
                // needs telephony.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One section of the track info dialog: its heading, divider and text are shown together for
     * non-empty text and all three hidden for null or empty text.
     */
    private void setTrackInfoHeading(int trackInfoHeading, int trackInfoLine, int trackInfoTextField, String trackInfoHeadingText) {
        View view = trackInfoView.findViewById(trackInfoHeading);
        View line = trackInfoView.findViewById(trackInfoLine);
        TextView textView = trackInfoView.findViewById(trackInfoTextField);

        if (trackInfoHeadingText != null && trackInfoHeadingText.length() > 0) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoHeadingText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index put there by onCreateTrackMenu; -1 means the item did not
        // come from a track menu and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        switch (item.getGroupId()) {
            case 1:
                // Sound entries first need the write-settings grant and then, inside
                // handleRingtoneRequest, the storage permission; either prompt stores the pending
                // pair.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_CODE_RINGTONE, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(REQUEST_CODE_ALARM_SOUND, trackIndex);
                    } else {
                        requestSettingsPermission(REQUEST_CODE_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem sharedItem = playlist.getItem(trackIndex);
                        if (sharedItem != null) {
                            String listeningTo = buildTrackLabel(sharedItem);
                            // An empty label falls back to "listening to" plus the app label
                            // before the share sheet opens.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppLabels.getLabel(this, defaultLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is recorded before showDialog because onPrepareDialog reads it
                        // to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem podcastItem = playlist.getItem(trackIndex);
                    // Downloads apply only to remote items that are not live streams; other items
                    // are ignored without a message.
                    if (podcastItem != null && podcastItem.isRemote() && !podcastItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code because PendingIntents that
                        // differ only in extras match the same one; the track index, playlist id
                        // and load intent would otherwise be replaced.
                        int requestCode = RequestCodes.next();
                        String title = podcastItem.title;
                        Intent playIntent = new Intent("com.fensanex.mohamed_ramadan.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fensanex.mohamed_ramadan.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio542850_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fensanex.mohamed_ramadan.extra.TITLE", title);
                        }
                        // A PendingIntent for loading the saved playlist travels with the play
                        // intent, so the service can load the list when it acts on the finished
                        // download.
                        Intent loadPlaylistIntent = Audio542850_PlaylistManager.createLoadIntent(this, "Audio542850_playlist.json");
                        playIntent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by intent, which starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(podcastItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.fensanex.mohamed_ramadan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", podcastItem.uri);
                                cacheIntent.putExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem podcastItem = playlist.getItem(trackIndex);
                    if (podcastItem != null && podcastItem.isRemote() && !podcastItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadItem(podcastItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.fensanex.mohamed_ramadan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", podcastItem.uri);
                            cacheIntent.putExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem podcastItem = playlist.getItem(trackIndex);
                    if (podcastItem != null) {
                        audioCacheService.cancelDownload(podcastItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pause acts only on the track the service is on within this list; rows of another
                // list or other tracks are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean doNotify = false;
                    // For the current track of this list, playback jumps to the start and the
                    // stored progress clears; for any other track only the stored progress is
                    // cleared, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        doNotify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        doNotify = true;
                    }
                    // The rows are redrawn only when a progress value was reset.
                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem podcastItem = playlist.getItem(trackIndex);
                    if (podcastItem != null) {
                        // Deletion goes to the bound cache service or, when unbound, by a DELETE
                        // intent that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(podcastItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.fensanex.mohamed_ramadan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", podcastItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The manager gets a list shell with path, type, the stored modes and the class name as id
     * through setCurrentPlaylist, fills it from the resource arrays, saves it, and answers with
     * PLAYLIST_EXPANDED; refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio542850_PlaylistManager.class);
        // The application context is used for the intent, while the shell is built with this
        // screen as its context.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio542850/playlist_3";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio542850_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542850_track_files);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542850_track_titles);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542850_track_descriptions);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542850_track_types);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", "Audio542850_playlist.json");
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this screen as its context and its two listeners; later
        // calls only swap its list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio542850));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll restore and the cache sync start on every refresh, so a newly loaded list returns
        // to the saved row and its cache records are reconciled.
        restoreListScroll();
        startCacheSync();

        // Without both a playlist and a service the auto-play flags stay set, so
        // onServiceConnected can use them later.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only when the service is stopped or paused on another list, so
            // reopening the screen never restarts a session already on this list.
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrackAt(0);
            }
        }
        // autoPlayPending clears after either branch, so only one auto-play attempt is made per
        // launch.
        autoPlayPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item; the check is redone
                // each time the menu is shown, so it follows the indicator button.
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem mi = subMenu.findItem(resId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS check their items; OFF and any other value leave the
                // "off" item.
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mi = subMenu.findItem(resId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists; once it exists, a progress request
        // stored by showRefreshItem is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and the pending item dropped so no track info is shown for
        // a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Name of the launching-intent extra that asks onCreate to auto-play a given track index.
     */
    static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Bundle keys for the track info dialog, the refresh flags and the status text, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog; removeDialog
     * with the same id discards the progress dialog so it is built fresh next time.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Player source read from the podcast preferences on each onStart; STREAM until then.
     */
    private PlayerSource playerType = PlayerSource.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542850_activity_title);

        // inflate the music controls layout in place of the stub
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id their own layout gives them instead of
            // taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when rows change, since row content never resizes
        // the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabelId == -1) {
            defaultLabelId = AppLabels.getDefaultLabelId(this);
        }

        // Set when a track info dialog was open or a fetch was pending before recreation; it makes
        // the playlist load use a maximum age of 0.
        boolean stopLoading = false;
        if (savedInstanceState != null) {
            stopLoading = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                stopLoading = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // The saved title is put back at once so the controls do not flash "no track"
                // while the service binds.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A notification launch or a recreation leaves autoPlayPending false, so neither starts
        // track 0 again.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // While the manager is loading or expanding, no second request is sent; its broadcast
        // delivers the playlist. On a fresh launch only the expandable and refresh flags are
        // worked out again, and a running expansion shows the refresh progress.
        if (Audio542850_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean canExpand = Playlist.isExpandable(this, R.array.Audio542850_track_types, R.array.Audio542850_track_files);
                playlistIsExpandable = canExpand;
                needRefreshAction = canExpand;
            }
            if (Audio542850_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            boolean canExpand = Playlist.isExpandable(this, R.array.Audio542850_track_types, R.array.Audio542850_track_files);
            playlistIsExpandable = canExpand;
            if (canExpand) {
                needRefreshAction = true;
                // The manager gets one day, 86,400,000 ms, as its maximum age, or 0 while a track
                // info dialog is being restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || stopLoading) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio542850/playlist_3";
                builder = builder.fromResources(this,
                        R.array.Audio542850_track_files,
                        R.array.Audio542850_track_titles,
                        R.array.Audio542850_track_descriptions,
                        R.array.Audio542850_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys control the music stream on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        WindowManager winMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = winMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so theme colors are used until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                int resId = R.layout.audio_track_info;
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(resId, null);
                // OK and cancel both mark the dialog closed so a recreated screen does not reopen
                // it.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and discards the dialog, but only while a
                // fetch task is recorded.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills the dialog from the trackInfo fields on each showing, so values restored
                // from the bundle appear again after recreation.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    setTrackInfoHeading(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    setTrackInfoHeading(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    setTrackInfoHeading(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    setTrackInfoHeading(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    setTrackInfoHeading(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        TextView rssTextView = trackInfoView.findViewById(R.id.description_text);
                        if (rssTextView != null) {
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; scrolling earlier has no content height to move
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams with a new address get a Shoutcast fetch whose result goes to
                    // showTrackInfo; an address equal to lastHtml shows empty info without
                    // fetching.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastMetadataTask fetcher = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
                                @Override
                                public void onResult(TrackInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            });
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // The tags read from the file are kept, so the dialog shows them.
                        MetadataTask.Listener metadataListener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadata(String title, String album, String artist, String year) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // Tag results win over the playlist's title only when the tag
                                // title is non-empty; the description always comes from the
                                // playlist item.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are read through a file descriptor from the AssetManager, with
                        // the playlist folder prefixed when it is non-empty; other items pass
                        // their uri to a stream metadata task.
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);
                            trackInfoTask = assetMetadataTask;
                            try {
                                AssetManager assetManager = getAssets();
                                String assetPath = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = assetManager.openFd(assetPath);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, showTrackInfo is posted with
                                // null, which closes the spinner and shows the playlist title
                                // alone.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // showTrackInfo() closes the progress dialog
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(metadataListener);
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item means there is nothing to fetch: the progress dialog is
                    // closed on the next loop pass and a toast says no track info could be had.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);        // close dialog
                                Toast.makeText(Audio542850.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared helper for the "material"
        // style.
        return reachability.canReachParent(this, "material");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The go-to-current-track item always just reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so the expanded list can return to the same
                // row through refreshAdapter.
                saveListScroll();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.share:
                Intent shareIntent = shareIntent();
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat choices apply only with a loaded playlist; without one the item falls
                // through to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this screen's list and asks for its current index, or
                // index 0 when no playlist is loaded.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playlistIndex = 0;
                if (playlist != null) {
                    playlistIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service is on this list, it moves to the previous track itself; otherwise
            // only the local cursor moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package, whose return lands in onActivityResult with code 50.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fensanex.mohamed_ramadan"));
                        startActivityForResult(intent, REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; canWriteSettings is checked again, and a
        // granted request continues through handleRingtoneRequest, which may still ask for storage
        // permission.
        if (requestCode == REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so restoreListScroll can return to the same
        // row after recreation or a reload.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // An interrupted request delivers an empty results array, so the length check
                // keeps it from counting as a grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared whatever the outcome, so a later grant cannot reuse a stale
        // track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: an expanded list is expanded again, a
        // saved one reloaded with a one-day maximum age, any other status left alone.
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio542850_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    long maxAge = DateUtils.DAY_IN_MILLIS;
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch item is saved so the recreated screen starts the fetch again from
        // onPrepareDialog.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_HTML, lastHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is open; otherwise
        // no offset is saved and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player source is read from preferences on every start, so a change made elsewhere
        // applies when the screen returns.
        playerType = PodcastPreferences.getPlayerSource(this);

        // Binding the player service is skipped while a bind is already under way or in place; the
        // START action carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.fensanex.mohamed_ramadan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while it is not bound; onStop unbinds it.
        if (!cacheBound) {
            bindService(new Intent("com.fensanex.mohamed_ramadan.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and set to null in onStop, so a
        // repeated start never registers the same receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.fensanex.mohamed_ramadan.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.fensanex.mohamed_ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.fensanex.mohamed_ramadan.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.fensanex.mohamed_ramadan.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.fensanex.mohamed_ramadan.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensanex.mohamed_ramadan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fensanex.mohamed_ramadan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The rows show their cache records, so they are redrawn when a record changes.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fensanex.mohamed_ramadan.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        // The controls are refreshed now, before the bind completes, so they show an idle state
        // until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistIsExpandable) {
            // An expandable list is saved unless the manager is already saving or expanding it, so
            // the two do not overlap.
            boolean savingOrExpanding = Audio542850_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylist();
            }
        }
        // The cache pass is cancelled before the services are unbound because it reads the service
        // fields from its worker thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // View references are dropped so the next start looks them up again, and refresh progress
        // is hidden because the receivers that would end it are gone.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is on this list, so another
            // screen's playback never drives these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fensanex.mohamed_ramadan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.STATE");
                intent.getIntExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back into a PlaybackState;
                // Playing does a full refresh, which also restarts the position polling.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On Stopped the title is blanked unless it already reads "no track",
                        // which keeps that placeholder visible.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so the playing or paused mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fensanex.mohamed_ramadan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fensanex.mohamed_ramadan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fensanex.mohamed_ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track"; while stopped, a real title is
                // blanked unless "no track" is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.fensanex.mohamed_ramadan.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.fensanex.mohamed_ramadan.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to hand the new list to the service is decided before the playlist field
                // is replaced: true when the service has no list or its list matches the old one.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlayingThisPlaylist = true;
                    }
                }
                // The stored modes are read before the swap and applied to the loaded list, so the
                // user's choices override those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio542850_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updatePlaylist carries the service's current track into the new list before
                    // the adapter shows it.
                    updatePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // The local flag is meant here, not the method of the same name, whose answer
                    // could change once the field holds the new list.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // if loading failed, we just expand the playlist
                expandPlaylist();
            } else if ("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlayingThisPlaylist = true;
                    }
                }
                // Same steps as a load, but no save follows, since the expand request already
                // asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio542850_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Refresh progress is hidden after any expansion broadcast, even when no new list
                // was available.
                hideRefreshItem();
            } else if ("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist was saved; nothing to do
            } else if ("com.fensanex.mohamed_ramadan.Audio542850.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error ends the refresh progress; other statuses are
                    // ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache status change or deletion redraws all rows, since the rows show their
            // cache records.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * At both call sites the argument is the field itself; the service's list is compared with it
     * and, when they are the same list with different content, the service's current track is
     * carried over.
     */
    private void updatePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 but its current item now sits at 5 in the
                    // new list, so indexOf finds 5, with indexOfUri as a fallback; an index that
                    // stays -1 leaves the current index alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the list, and the service then
                // receives it even if it held no list before.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fensanex.mohamed_ramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fensanex.mohamed_ramadan.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private CacheController cacheController;

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * the service's playback state; it returns true if any record changed so onPostExecute
     * redraws.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio542850 activity;

        @Override
        protected Boolean doInBackground(Object ... params) {
            CacheItem.CacheState cacheState;

            boolean doNotify = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                return Boolean.valueOf(doNotify);
            }

            boolean wifiEnabled = DeviceStatus.isWifiEnabled();
            boolean batteryOk = DeviceStatus.isBatteryOk();

            // With a service, the pass also marks playing states; a service on another list gets
            // an empty item, so no track counts as current.
            if (activity.audioService != null) {
                boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem audioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                AudioCacheService cacheService = activity.audioCacheService;
                int totalTracks = activity.playlist.size();
                // The loop checks isCancelled on every track, so onStop's cancel ends it between
                // tracks.
                for (int ii = 0; ii < totalTracks && !isCancelled(); ii++) {
                    AudioItem item = activity.playlist.getItem(ii);
                    if (item != null) {
                        String uri = item.uri;
                        CacheItem listItem;
                        boolean isCurrentItem = item.isSameAs(audioItem);
                        if (cacheService.hasItem(uri)) {
                            listItem = cacheService.getItem(uri);
                            // A record marked downloaded whose local file cannot be confirmed is
                            // flipped to not downloaded.
                            if (listItem.downloaded) {
                                boolean exists = false;
                                if (wifiEnabled
                                        && activity.audioCacheService != null && listItem.localFile != null && listItem.localFile.length() > 0) {
                                    File file = new File(activity.audioCacheService.getLocalPath(listItem.localFile));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    cacheService.setDownloaded(uri, false);
                                    doNotify = true;
                                }
                            } else if (listItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (wifiEnabled
                                        && activity.audioCacheService != null && listItem.localFile != null && listItem.localFile.length() > 0) {
                                    File file = new File(activity.audioCacheService.getLocalPath(listItem.localFile));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (exists) {
                                    cacheService.setDownloaded(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                doNotify = true;
                            }
                            cacheState = listItem.state;
                            // Queued remote tracks that are not live streams start downloading
                            // only while the battery is reported OK.
                            if (batteryOk && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.downloadItem(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    doNotify = true;
                                }
                            }
                        }
                        // The current track of this list is marked STREAMING, PLAYING or PAUSED
                        // from the service's live state.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                doNotify = true;
                            } else if (activity.audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                doNotify = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file reconciliation runs; no downloads start and no
                // playing marks change.
                AudioCacheService cacheService = activity.audioCacheService;
                int totalTracks = activity.playlist.size();
                for (int ii = 0; ii < totalTracks && !isCancelled(); ii++) {
                    AudioItem item = activity.playlist.getItem(ii);
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.hasItem(uri)) {
                            CacheItem listItem = cacheService.getItem(uri);
                            if (listItem.downloaded) {
                                boolean exists = false;
                                if (wifiEnabled
                                        && activity.audioCacheService != null && listItem.localFile != null && listItem.localFile.length() > 0) {
                                    File file = new File(activity.audioCacheService.getLocalPath(listItem.localFile));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    cacheService.setDownloaded(uri, false);
                                    doNotify = true;
                                }
                            } else if (listItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (wifiEnabled
                                        && activity.audioCacheService != null && listItem.localFile != null && listItem.localFile.length() > 0) {
                                    File file = new File(activity.audioCacheService.getLocalPath(listItem.localFile));
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (exists) {
                                    cacheService.setDownloaded(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                doNotify = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(doNotify);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean boolResult) {
            // Rows are redrawn only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && boolResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fields initialize in declaration order, so blinkUpdater, declared earlier, already exists
     * when the Blinker is built; it is started on pause and stopped by stopTimeBlink.
     */
    private Blinker blinkTimer = new Blinker(blinkUpdater);
}
