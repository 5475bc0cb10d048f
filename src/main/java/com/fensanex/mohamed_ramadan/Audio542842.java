/*
 * Runs an audio playlist screen: it gets the track list from a playlist manager service or builds
 * it from resource arrays, shows it in a RecyclerView, and forwards play, pause, stop, seek, skip,
 * shuffle and repeat requests to a bound AudioService through action intents. onStart binds the
 * audio and cache services and registers four local broadcast receivers, and onStop releases all
 * of them. The audio connection and the playlist receiver reconcile this screen's Playlist with
 * the one the service holds, while CacheSyncTask reconciles cache records with files on storage.
 * Per-row context menus lead to track info dialogs, sharing, cache actions and setting a track as
 * a ringtone, notification or alarm sound.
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
 * Acts as its own click listener for the control bar and as the adapter's callback for row taps
 * and row context menus, so PlaylistAdapter reports a track to this screen only by its index in
 * the current playlist.
 */
public class Audio542842 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; in this class it is consulted
     * only in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog (id 2) is meant to be up. It is set just before
     * showDialog(2), cleared by the dialog's OK button or by cancel, and saved in the instance
     * state; onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    private SeekBar seekBar;
    /**
     * Contents of the track info dialog, filled by onMetadataReady, by the metadata listener in
     * onPrepareDialog or by its asset failure path. onPrepareDialog hides a section whenever its
     * value is null or empty, and trackInfoScrollY carries the description's scroll offset across
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * The list this screen shows. It is null until the manager's broadcast or the resource build
     * in onCreate supplies it, and it can be swapped for the service's own instance in
     * onServiceConnected when both describe the same playlist.
     */
    private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the cache service binder on connect; cacheBound tells onStart and onStop whether a
     * binding must be made or released.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Track whose metadata is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, cleared when a result arrives or the progress dialog is
     * cancelled, and kept as a Parcelable in the saved state so a fetch cut short by recreation is
     * started again.
     */
    AudioItem pendingItem;
    /**
     * Compared with a live stream's uri by isDifferentHtml; when the two match, onPrepareDialog
     * skips the server query and shows the dialog without server info. It is written to and read
     * back from the saved state.
     */
    volatile String lastHtml;
    /**
     * needRefresh keeps the refresh item in the options menu and is set when the playlist is
     * expandable from resources; playlistIsExpandable decides whether onStop saves the list file
     * and onRestart reloads it.
     */
    private boolean needRefresh;
    private boolean playlistIsExpandable;
    /**
     * autoPlayTrack is the track index from the launching intent, with -1 for none, and
     * autoPlayPending asks for track 0 on a fresh launch. Whichever of refreshPlaylistView and
     * onServiceConnected first has both a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves the app's default label id, which both share paths fall back to
     * when they end up with an empty message.
     */
    int defaultStringId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index remembered while the user
     * is away at a permission dialog or at the system settings screen; -1 in both means nothing is
     * pending. The paths that finish or decline the request reset both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Read from the podcast preferences on each onStart, so the constructor's value holds only
     * until then.
     */
    private PlayerSource playerSource;
    private Toast toast;
    private int primaryColor;
    private int accentColor;
    /**
     * serviceBound flips in the connection callbacks. serviceBinding is raised as soon as a bind
     * is requested, so onStart does not bind a second time before onServiceConnected arrives, and
     * onStop lowers both after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Remembers a request to show refresh progress made before the options menu, and so
     * refreshItem, existed; onCreateOptionsMenu replays it, and the flag survives recreation
     * through the saved state.
     */
    private boolean showProgress;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether they may overwrite the title, and
     * onCreate puts it back into the view after recreation.
     */
    private String statusText;
    /**
     * All five start true in the constructor; they gate the ringtone, notification, alarm and
     * share entries of the row menus and the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * The sync pass in flight, if any. startCacheSync starts a new one only after this one has
     * finished, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Views looked up lazily on first use. onStop clears titleView and seekBar and playTrackAt
     * clears titleView, which forces the next lookup and, for titleView, lets updatePlaybackUi
     * take the service's now-playing text as the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    /**
     * Visibility the blinker applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible;
    private boolean configChanging;
    /**
     * Created with the activity, so posted work runs on the thread that constructed it; metadata
     * results are posted here before they touch dialogs or track info fields.
     */
    private final Handler handler = new Handler();
    /**
     * The metadata fetch in flight, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask currentTask;
    private CacheController cacheController;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation;

    /**
     * The two colors hold until applyToolbarColors runs at the end of onCreate. Streaming is the
     * player source until onStart reads the preference, every menu entry starts enabled, and -1
     * marks that neither a rotation nor an auto-play track is known yet.
     */
    public Audio542842() {
        this.playerSource = PlayerSource.STREAM;
        this.primaryColor = -536870913;
        this.accentColor = -536870913;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Runs when the audio service binds. After the UI refresh it decides which Playlist object
     * both sides use: a non-empty service list that isSamePlaylist with this screen's list
     * replaces the screen's copy, so the index and state shown match what plays; an empty or
     * missing service list is given this screen's list; a different non-empty list is left alone.
     * Auto-play is then considered, and only when a playlist is loaded.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the code below still checks
            // audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused session of this playlist makes the elapsed time blink, the same as the
            // Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // The retry count and the service's own auto-play are reset whenever this
                        // screen adopts or hands over a playlist, the same pair set in playTrackAt
                        // and by the play button.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes precedence over the generic
                // first-track auto play. Both flags are cleared here so auto play runs at most
                // once per launch, and, as in refreshPlaylistView, it plays only when the service
                // is stopped or paused on another playlist, so an ongoing session is not restarted.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist());
                if (autoPlayTrack >= 0) {
                    if (idle) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored modes rather than the service's, because getShuffleMode
            // and getRepeatMode read the preferences first.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops here; audioService keeps its old reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is switched to the shared cache file and handed this screen's own file
            // through mergeAndDeleteCache before startCacheSync runs, so the first sync sees
            // whatever records those two calls leave. The sync starts only if the playlist is
            // already there; otherwise refreshPlaylistView starts it once the list arrives.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio542842_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The controller depends on the cache service and is dropped with it.
            cacheController = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible while playback is
     * paused. startBlink starts it, and resetBlink stops it and forces the view visible so it is
     * not left hidden after playback resumes or stops.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. A position of -1 is shown as 0:00. The loop
     * reschedules itself only while isPlaying is true, so a pause or stop ends it, and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title followed, in parentheses, by whichever of
     * album, artist and year are non-empty, in that order and comma separated, then the uri for a
     * remote track. A track without a title uses its uri alone. For title Intro, no album, artist
     * Band and year 1999 the label is Intro (Band, 1999). The result is always wrapped in the
     * listening_to string, with an empty label for a null item.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) title += ", " + year;
                        } else if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) title += year;
                    title += ")";
                }
                // Remote tracks get their uri appended after a space, so the example above becomes
                // Intro (Band, 1999) followed by the stream address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                label = title;
            } else {
                // Without a title the uri is used as it is, remote or not; with neither the label
                // stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Receives the live-stream server info for the track info dialog. currentTask and pendingItem
     * are cleared at once so a save no longer records a pending fetch, and all dialog work is
     * posted to the handler. A missing or empty result gives just the track title and no server
     * section; otherwise the song title is appended after a blank line and the server section
     * lists status, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are cleared so their sections hide.
     */
    private void onMetadataReady(final AudioItem item,
                                 final TrackInfo trackInfo) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // TrackInfo.empty() is compared by identity, matching the value
                    // onPrepareDialog passes when it skips the query.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        // With item title Radio One and song title Song X the dialog title reads
                        // Radio One, a blank line, then Song X; an empty song title leaves just
                        // the item title.
                        trackTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;
                        // A serverStatus other than 0 is shown as online, 0 as offline.
                        trackShoutcast = (getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate));
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds as
     * the oldest file it should accept. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the list
     * from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.action.LOAD", null, this,
                Audio542842_PlaylistManager.class);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", "Audio542842_playlist.json");
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL sets the shuffle icon in the accent color, SHUFFLE
     * keeps the current drawable and tints it with the primary color, and any other mode falls
     * back to the icon in the accent color. The primary color therefore marks shuffle as on.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = accentColor;
                    break;

                case SHUFFLE:
                    filterColor = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, then updates the
     * icon, stores the mode name under PLAYLIST_MODE and shows the status toast when one is given;
     * the options menu passes null and gets no toast. commit writes synchronously, so the stored
     * mode is in place before getShuffleMode next reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        // This local shadows the field, so this.playlist below means the screen's list, which has
        // already been shuffled above. The service's list is shuffled only when its order differs
        // from that one.
        Playlist playlist = null;
        if (audioService != null) playlist = audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }


    /**
     * Tints the repeat indicator: ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain
     * repeat icon, both in the primary color, while OFF and any other mode show the plain repeat
     * icon in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int filterColor;
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ScreenUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = primaryColor;
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same steps as setShuffleMode for repeat: the service, then this screen's playlist, the icon,
     * the REPEAT_MODE preference and an optional toast. No reordering is involved, so both objects
     * just take the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is shown. Pause is visible only when the caller reports
     * playback and the service is playing this screen's playlist, so while another list plays this
     * screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's local path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * A null html counts as not different; while lastHtml is null every non-null html counts as
     * different.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * First step for setting a sound when the app may not write system settings. Type and index
     * are remembered, and OK opens the system screen for this package with request code 50, after
     * which onActivityResult continues with requestCodeAccess if permission was granted. The
     * cancel button, any other button or dismissing the dialog clears the pending request.
     */
    private void requestSettingsPermission(final int type,
                                           final int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fensanex.mohamed_ramadan"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;

                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Brings the service over to a freshly loaded or expanded list. Both callers set the playlist
     * field to newPlaylist first, so the content check compares the service's list with the new
     * one. If the contents differ and the service holds a different playlist, the service is left
     * alone; if it is the same playlist with changed contents, the playing track's position is
     * carried over. When the service had a list, the new list takes its playback state, and the
     * new list is then installed.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item the service
                    // reports as current. Otherwise that item is looked up in the new list, first
                    // with indexOf and then by uri, and with no current item the index is -1. A
                    // current item whose uri sits at position 2 of the new list, for example,
                    // gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the new
                    // list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Second step for setting a sound, with type 1, 2 or 3 for ringtone, notification or alarm.
     * With storage write permission already granted the sound is set at once and the pending
     * request cleared. If a rationale is due, a dialog explains first and OK requests the
     * permission with the remembered type as request code; otherwise the permission is requested
     * directly with type. Either way onRequestPermissionsResult finishes with
     * permissionTrackIndex.
     */
    private void requestCodeAccess(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio542842.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;

                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
     * One Toast is reused, so a quick series of messages, such as repeated taps on the shuffle
     * indicator, replaces the visible text instead of queuing one toast per tap. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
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

    /**
     * Sets primaryColor and accentColor and tints the controls with them. An argument of -1 means
     * using the toolbar theme's primary text color, and if the theme attribute resolves to 0,
     * primaryColor keeps its previous value. accentColor starts as primaryColor and becomes the
     * theme's secondary text color when the theme exists. Buttons, title and times get the primary
     * color, the shuffle and repeat indicators the accent color.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ScreenUtils.getPrimaryTextColor(ScreenUtils.themedContext(this, themeId));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        accentColor = primaryColor;
        int toolbarThemeId = ScreenUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ScreenUtils.getSecondaryTextColor(ScreenUtils.themedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(primaryColor);
        }
        TextView time_current = findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(primaryColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator_shuffle = findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item exists, it is not a live stream and, for a ringtone, that the device has phone
     * service; each failure shows one long toast. Only then does SetRingtoneService receive the
     * item, the playlist folder and the RingtoneManager type. getSoundTypeName throws for types
     * other than ringtone, notification and alarm.
     */
    private void setAsSound(int index, int soundType) {
        if (isStorageMounted()) {
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fensanex.mohamed_ramadan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fensanex.mohamed_ramadan.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fensanex.mohamed_ramadan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes index current on the screen's list and, when both the adapter's item at index and the
     * service are there, hands the list to the service and starts its play action with
     * TRACK_INDEX. Nothing is sent to the service when the adapter has no item there or the
     * service is not bound, though the list's index has already been set.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi look it up again and take the
            // service's now-playing text as the title once the track is prepared.
            titleView = null;
            // When not yet bound, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the UI; otherwise the refresh happens right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * One pass over the playlist that brings each track's cache record in line with storage and
     * with the service. It reads the screen's state through the activity field, which
     * startCacheSync sets before execute, and returns true when it changed any record so that
     * onPostExecute redraws the rows. The loop checks isCancelled before each track, and onStop
     * cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio542842 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean success = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Storage and Wi-Fi state are read once per pass, not per track.
                boolean hasSDCard = NetworkState.isStorageAvailable();
                boolean onWifi = NetworkState.isOnWifi();
                if (activity.audioService != null) {
                    // When the service is playing another list, currentItem is the empty item, so
                    // no track of this list counts as current.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    success = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record flagged downloaded whose file is missing, or with no
                                // storage available, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(hasSDCard && activity.isCachedFilePresent(cacheItem.localFile))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        success = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // back when the file exists and otherwise drops to NONE.
                                    if (hasSDCard && activity.isCachedFilePresent(cacheItem.localFile)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    success = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks are fetched only on Wi-Fi and only for remote,
                                // non-live items; a queued live stream stays queued.
                                if (onWifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadItem(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A record marked PLAYING or STREAMING that is not the current
                                    // track of the list the service plays is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    success = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged when the service
                            // is doing neither.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                success = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded flag and the DOWNLOADED
                    // state are reconciled, as in the branch above; playback states are left
                    // alone.
                    int count = activity.playlist.size();
                    success = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (hasSDCard && activity.isCachedFilePresent(cacheItem.localFile)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasSDCard && activity.isCachedFilePresent(cacheItem.localFile)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                success = true;
                            }
                        }
                    }
                }
            }
            return success;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled pass, or one that changed nothing, leaves the list as it is drawn.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Runs a CacheSyncTask once both the playlist and the cache service are there, unless one is
     * still running.
     */
    private void startCacheSync() {
        if (playlist != null && cacheService != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // A new task object is made each time, because an AsyncTask can be executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from resource arrays through the playlist manager. The expander gets the
     * folder path, type, current modes and this class's name as id, its result goes to the manager
     * through the static setCurrentPlaylist, and the EXPAND intent then names the four arrays and
     * asks for the list file to be saved afterwards. Refresh progress shows until a
     * PLAYLIST_EXPANDED or expanding-error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio542842_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio542842/playlist_2";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio542842_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542842_track_files);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542842_track_titles);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542842_track_descriptions);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542842_track_types);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", "Audio542842_playlist.json");
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls give it the new
     * list. It then restores the saved scroll position, starts a cache sync and handles a pending
     * auto-play when the service is bound; without the service, onServiceConnected handles it.
     * Auto-play starts only when the service is stopped, or paused on another playlist. A launch
     * with AutoPlayTrack 3 while the service is stopped, for example, plays track 3 and clears
     * both flags.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio542842));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play request both flags are left as they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the
     * activity-private getPreferences file that holds the scroll position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.fensanex.mohamed_ramadan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. loadRepeatMode yields OFF when nothing is stored, so the playlist,
     * service and OFF fallbacks run only if getAppPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Same order as getRepeatMode: stored value, then the playlist's mode, the service's mode, and
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored name matches no RepeatMode
            // constant; the same holds for the shuffle name below.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveScrollPosition, or to row 0 when
     * nothing was recorded.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * The gate used across the screen: true only when the service's list isSamePlaylist with this
     * screen's, so the controls and broadcasts act on this playlist's session and not on another
     * list's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Records the first fully visible row, 0 when no row is fully visible, and with a playlist
     * also its state name and current index, in the activity-private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the elapsed time, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The list reaches the manager through its static setter; the SAVE intent itself carries only
     * the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.action.SAVE", null, this,
                Audio542842_PlaylistManager.class);
        intent.putExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.FILENAME", "Audio542842_playlist.json");
        Audio542842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both icons follow getShuffleMode and getRepeatMode, so they show the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    /**
     * Stops blinking and forces the elapsed time visible, so a new state does not leave it hidden
     * mid-blink; nothing happens while the view has not been looked up yet.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so this returns true;
     * from 6.0 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A TelephonyManager reporting PHONE_TYPE_NONE means no voice calling; such a device loses the
     * ringtone menu entry and setAsSound refuses ringtones. A missing TelephonyManager counts as
     * having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the options menu does not exist yet, the request is stored in showProgress for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        showProgress = false;
    }

    /**
     * Redraws the control bar from the service, looking the seek bar up afresh each call. When the
     * service plays this screen's playlist, the bar is enabled and, once the track is prepared,
     * gets the duration as maximum, the position, both times and possibly the title, and the
     * one-second progress loop restarts while playing. Otherwise the bar is disabled, both times
     * read 0:00, the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title view was not
                    // cached, nothing was set or no_track is shown, so an error message set by the
                    // receiver stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // The position variable is reused for the duration, and -1 is shown as 0:00.
                    seekPosition = audioService.getDuration();
                    setTotalTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A listener is attached on each call. User drags update the elapsed-time text
                // and, while the service still plays this playlist, seek it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns service broadcasts into UI updates and ignores all of them unless the service plays
     * this screen's playlist. STATE_CHANGED drives buttons, blinking and title by state and then
     * redraws the rows, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the
     * title and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.fensanex.mohamed_ramadan.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.STATE");
                    intent.getIntExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or names no PlaybackState.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the pause button before playback begins and resets the
                        // elapsed time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // The title is cleared unless it already reads no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            resetBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            resetBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;

                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fensanex.mohamed_ramadan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.fensanex.mohamed_ramadan.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.fensanex.mohamed_ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. While the service is stopped, a non-empty
                    // text is replaced by an empty title unless no_track is showing: with status
                    // Song A and text Song B the title becomes empty, but with no_track showing
                    // Song B appears.
                    String title = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.fensanex.mohamed_ramadan.broadcast.TRACK_CHANGED".equals(action)
                        && "com.fensanex.mohamed_ramadan.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; TRACK_CHANGED gets no handling here. A
                    // missing message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.fensanex.mohamed_ramadan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED take the list from the
     * manager's static getter, apply the stored shuffle and repeat modes, sync it with the
     * service, redraw and update the icons; NOT_LOADED falls back to expanding from resources;
     * ERROR with ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            if ("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, against the old list: no service, or a
                // service holding a different list, means the new list is not installed in the
                // service here, while a service with no list gets it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio542842_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Unlike EXPANDED, a load also writes the list back through savePlaylistFile
                    // and refreshes the control bar and blinking.
                    savePlaylistFile();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources and arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio542842_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden even when the manager returned no list.
                hideRefreshAction();
            } else if (!"com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with valueOf, which throws on an unknown name; only
                // ERROR_EXPANDING changes anything.
                String statusName = intent.getStringExtra("com.fensanex.mohamed_ramadan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Any STATUS_CHANGE or DELETED broadcast redraws every row, without checking which track it
     * concerns.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fensanex.mohamed_ramadan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fensanex.mohamed_ramadan.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542842_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If writing
     * is now allowed and a type and index are pending, the flow goes on to the storage permission
     * step; if not, the pending request is dropped. Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1) {
                    if (permissionTrackIndex != -1) requestCodeAccess(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Handles the control bar. Play hands this screen's list to the service and plays its current
     * index, or 0 without a list; pause and stop just forward the action. Previous and next go
     * through the service when it plays this playlist; otherwise they only move the list's current
     * index and redraw, without playing. Shuffle toggles and repeat cycles through its three
     * modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fensanex.mohamed_ramadan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    // Not playing this list: only the list's current index moves and the rows are
                    // redrawn.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * A negative index is ignored; any other index goes straight to playTrackAt.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the track
     * index, which onContextItemSelected reads back. Track info is offered only when the item
     * exists, the ringtone entry only on devices with phone service, and nothing at all for an
     * invalid index or a missing playlist.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, final int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateTrackMenu; -1 means an item not built
        // there, which goes to the base class.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound: when system settings may
            // not be written, requestSettingsPermission runs first; otherwise requestCodeAccess
            // goes on to the storage permission.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestCodeAccess(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestCodeAccess(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestCodeAccess(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;

            // Shares the same text buildTrackLabel gives for the row; the app label fallback
            // applies only if that text is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        // getItem is called without an index check.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = buildTrackLabel(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultStringId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                    break;
                }
                break;

            // Track info: the item is parked in pendingItem, and onPrepareDialog for the progress
            // dialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it when done. The play intent names the
            // track index, playlist id and manager prefix and carries a PendingIntent for the
            // playlist load intent. Without a bound cache service the same request goes out as a
            // DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Extras do not count when Android matches PendingIntents, so fresh
                        // request codes from RequestCodes.next keep an older pending play for
                        // another track from being reused with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.fensanex.mohamed_ramadan.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fensanex.mohamed_ramadan.extra.TRACK_INDEX", index);
                        intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_MANAGER_PREFIX", Audio542842_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.fensanex.mohamed_ramadan.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio542842_PlaylistManager.createLoadIntent(this, "Audio542842_playlist.json");
                        intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.fensanex.mohamed_ramadan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                break;

            // Download only, without auto-play, and only for remote, non-live tracks; an unbound
            // cache service gets a DOWNLOAD intent instead.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadItem(audioItem.uri);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.fensanex.mohamed_ramadan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.fensanex.mohamed_ramadan.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        break;
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }
                break;

            // Both groups play the row's track.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing; other rows do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        break;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        break;
                    }
                }
                break;

            // Restarting the current track of the playing list seeks the service to 0 and zeroes
            // its stored progress; for any other row only the stored progress is zeroed, and only
            // with a bound cache service. Rows are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSame && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            break;
                        }
                        Intent deleteIntent = new Intent("com.fensanex.mohamed_ramadan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fensanex.mohamed_ramadan.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        break;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // All handled groups return true, including those that found nothing to do.
        return true;
    }

    /**
     * Sets up the screen and decides where the playlist comes from. After controls, listeners and
     * list are in place and saved state is restored, it reads AutoPlayTrack and fromNotification
     * from the intent. With the playlist manager idle, an expandable list is loaded from its saved
     * file and a fixed one is built from resource arrays at once; with the manager busy, its
     * broadcasts deliver the list and only the flags are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio542842_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // If inflating yields no view, the stub is hidden.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultStringId == -1) {
            defaultStringId = AppLabels.getDefaultLabelId(this);
        }
        boolean hasPendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) hasPendingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean externalPlay = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            externalPlay = intent.getBooleanExtra("fromNotification", false);
        }
        boolean noInstanceState = savedInstanceState == null;
        // Auto-play of track 0 is wanted only on a fresh launch that did not come from the
        // notification; a recreation or a notification tap skips it.
        autoPlayPending = noInstanceState && !externalPlay;
        if (!Audio542842_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio542842_track_types, R.array.Audio542842_track_files);
            if (playlistIsExpandable) {
                needRefresh = true;
                long maxAge = 0;
                // maxAge is one day normally, and 0 while track info is shown or pending.
                if (!(showingTrackInfo || hasPendingTrackInfo)) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The list arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            } else {
                // Not expandable: the list is built synchronously from the resource arrays and
                // shown at once, and needRefresh stays off so there is no refresh item.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio542842/playlist_2";
                expander.fromResources(this, R.array.Audio542842_track_files,
                        R.array.Audio542842_track_titles, R.array.Audio542842_track_descriptions,
                        R.array.Audio542842_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes expandability here; after recreation the saved flags
            // stand.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio542842_track_types, R.array.Audio542842_track_files);
                needRefresh = playlistIsExpandable;
            }
            if (Audio542842_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies others.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: id 2 shows track info, id 3 is the indeterminate progress shown
     * while it is fetched. Their contents are set in onPrepareDialog, which runs before each
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and removes dialog 3, so the next
                // showDialog(3) builds a fresh one; with no task running the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only while needRefresh is set, and a progress request made earlier through
     * showRefreshAction is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the references to the pending item and the
     * service.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; handled decides whether the base class also gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved first so refreshPlaylistView can return to it after the
            // list is rebuilt.
            case R.id.refresh:
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat items count as handled only with a playlist loaded; otherwise the base class
            // gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;

            // Share text: with a prepared service, listening_to with its now-playing text plus the
            // uri of a remote track; otherwise the label of the list's current track; if neither
            // gives anything, listening_to with the app's label.
            case R.id.share:
                handled = true;
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String current_title = audioService.getNowPlayingText();
                    if (current_title != null && current_title.length() > 0) {
                        if (!current_title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, current_title);
                        }
                    }
                    AudioItem item_current = audioService.getCurrentItem();
                    if (item_current != null) {
                        if (item_current.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item_current.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, defaultStringId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, and configChanging is lowered because
     * onRetainCustomNonConfigurationInstance raises it only during a configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Fills dialogs just before they show. For id 2 each section gets its value, or its heading,
     * line view and text are all hidden when the value is empty. For id 3 it starts the metadata
     * fetch that suits pendingItem, or removes the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string.
                    textView.setText((trackTitle == null || trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    // With no description the stored scroll offset is not applied.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the dialog is laid out; the offset is
                    // the one captured in onSaveInstanceState, or 0 for freshly fetched info.
                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // With no item, as after a recreation without a pending fetch, the posted removeDialog
            // at the end closes the progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query the server unless their uri equals lastHtml, in which case
                // the info dialog opens without server info.
                if (item.type.isLiveStream()) {
                    if (isDifferentHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onResult(TrackInfo trackInfo) {
                                onMetadataReady(item, trackInfo);
                            }
                        });
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    onMetadataReady(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadata(String title, String album, String artist, String year) {
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Bundled assets are opened under the playlist folder, so folder audio and file
                // a.mp3 give audio/a.mp3; with no folder the uri alone is the path.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackTitle = item.title;
                                    trackAlbum = "";
                                    trackArtist = "";
                                    trackYear = "";
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other tracks are read by the stream task from their uri.
                StreamMetadataTask task = new StreamMetadataTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; repeat falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem itemToCheck = repeatMenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from requestCodeAccess, and a grant sets the sound
     * for the remembered track index. The pending request is cleared afterwards, whatever the code
     * or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For an expandable list, re-reads the manager's status when the screen comes back: EXPANDED
     * runs a new expansion, SAVED reloads the file with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio542842_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration change in progress; onPause lowers the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys onCreate reads back. The dialog's scroll offset is captured here,
        // and only while track info is showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reconnects on every start. The audio service is bound with a START intent unless a bind is
     * done or in progress, and the cache service unless bound. Each receiver is registered only
     * while its field is null, matching onStop's unregister and reset. updatePlaybackUi then draws
     * with whatever service reference is held, and onServiceConnected redraws once the binding
     * completes.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerSource = PodcastPreferences.getPlayerSource(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fensanex.mohamed_ramadan.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fensanex.mohamed_ramadan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.fensanex.mohamed_ramadan.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.broadcast.STATE_CHANGED");
            filter.addAction("com.fensanex.mohamed_ramadan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fensanex.mohamed_ramadan.broadcast.POSITION_CHANGED");
            filter.addAction("com.fensanex.mohamed_ramadan.broadcast.TRACK_CHANGED");
            filter.addAction("com.fensanex.mohamed_ramadan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fensanex.mohamed_ramadan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fensanex.mohamed_ramadan.Audio542842.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The rows show their cache records, so they are redrawn when a record changes.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fensanex.mohamed_ramadan.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.fensanex.mohamed_ramadan.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. The list file is saved unless the manager is already saving or expanding,
     * the sync is cancelled, both services are unbound with their flags lowered, all four
     * receivers are unregistered and reset, and the cached title view and seek bar are dropped so
     * the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio542842_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch color other than -1 becomes the control bar's background, and the toolbar text
     * color, where -1 again means the theme's, recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTextColor, int toolbarTextColor) {
        if (swatchTextColor != -1) {
            toolbarColor = swatchTextColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
