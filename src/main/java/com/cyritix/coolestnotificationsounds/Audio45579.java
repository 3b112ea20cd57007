/*
 * Soundboard screen that lists a playlist and drives playback, caching and ringtone setting
 * through bound services. onStart binds the audio and cache services and registers local broadcast
 * receivers, and onStop saves, cancels, unbinds and unregisters. The playlist either comes from
 * the manager service, which answers load, expand and save requests with broadcasts, or is built
 * at once from resource arrays. Setting a sound goes through a write-settings check, then a
 * storage permission request, and then SetRingtoneService, with the choice carried in
 * pendingPermissionType and pendingTrackIndex. Track info is fetched when the progress dialog is
 * prepared and is kept in fields saved across recreation.
 */
package com.cyritix.coolestnotificationsounds;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio45579 extends AndromoActivity
								implements View.OnClickListener,
											PlaylistAdapter.ItemClickListener,
											PlaylistAdapter.ContextMenuListener {

	/**
	 * These codes serve as permission request codes, context menu group ids and the switch cases
	 * that map them to sound types, so they must stay distinct from 4 and from the context_menu_*
	 * values.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Only the startActivityForResult code for the system write-settings screen, matched in
	 * onActivityResult. It is never used as a permission request code or as a menu group.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Settings.System.canWrite exists from this API level on, so canWriteSettings calls it only at
	 * or above this value.
	 */
	private static final int MIN_WRITE_SETTINGS_SDK_VERSION = 23;

	/**
	 * Only the repeat mode is kept in this file. The scroll index uses getPreferences instead.
	 */
	private static final String PREF_FILE = "com.cyritix.coolestnotificationsounds.SoundBoardActivity";
	/**
	 * setRepeatMode stores the enum's name() under this key, and loadRepeatMode turns it back with
	 * valueOf, so renaming a RepeatMode constant makes an older stored value throw.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * IDs of the managed dialogs built in onCreateDialog. The first is the info display; the
	 * second is the progress dialog, and preparing it starts the lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Keys shared by onSaveInstanceState and onCreate. Each one must match between the put and the
	 * get, since a missing key quietly gives null, false or 0.
	 */
	private static final String bundle_pendingTrackItem = "GettingTrackInfo";
	private static final String bundle_htmlBad7 = "LastBad7Html";
	private static final String bundle_showingTrackInfo = "ShowingTrackInfo";
	private static final String bundle_trackInfoTitle = "TrackInfoTitle";
	private static final String bundle_trackInfoAlbum = "TrackInfoAlbum";
	private static final String bundle_trackInfoArtist = "TrackInfoArtist";
	private static final String bundle_trackInfoYear = "TrackInfoYear";
	private static final String bundle_trackInfoShoutcast = "TrackInfoShoutcast";
	private static final String bundle_trackInfoDescription = "TrackInfoDescription";
	private static final String bundle_trackInfoScrollY = "TrackInfoScrollY";
	private static final String bundle_progress = "StartProgressWhenActionReady";
	private static final String bundle_refresh = "NeedRefreshAction";
	private static final String bundle_expandable = "PlaylistIsExpandable";
	private static final String bundle_statusText = "StatusText";

	/**
	 * Shared by every instance. The checker has no fields, so the answer depends only on the
	 * activity passed in.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Obtained in onCreate before any onStart. Receivers registered through it get only broadcasts
	 * sent within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means the default name id has not been read yet. onCreate fills it in once.
	 */
	int defaultNameId = -1;

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio45579_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Soundboard"; }
	
	/**
	 * Lowercases the screen type and appends the suffix, giving "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event"; 
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// The ad goes into the same contentAdLayout container that onCreate fills.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	private static boolean autoPlayEnabled = true;

	// True if the audio service is playing this activity's playlist.
	private boolean isPlaylistPlaying() {
		// Only list identity is compared with isSameAs; the play state is not checked. So this is
		// also true while the service is paused or stopped on this list. The service receiver and
		// the prev and next buttons rely on it.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Builds the share text. For example, title "Rain", artist "Ann" and year "2001" give "Rain
	 * (Ann, 2001)". A web URI is added after a space. With no title, the URI alone is used. The
	 * result always goes through the listening_to string, even when the description is empty.
	 */
	private String describeTrack(AudioItem item) {
		String describedTrack = "";
		if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                // If we have artist, album, or year info, include that.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Only the parts present are joined, with ", " between them. For example, title
                // "Rain" with album "Sky" and year "2001" but no artist becomes "Rain (Sky,
                // 2001)", and a year alone gives "Rain (2001)".
                if(haveArtist || haveAlbum || haveYear) {
                    // Use metadata: title, artist, album, year.
                    title += " (";
                    if(haveArtist) {
                        title += artist;
                        if(haveAlbum) {
                            title += ", " + album;
                        }
                        if(haveYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if(haveAlbum) {
                            title += album;
                            if(haveYear) {
                                title += ", " + year;
                            }
                        }
                        else if(haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                
                // Then we want the URI if the track has one.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                describedTrack = title;
            }
            else {
                // Couldn't get title; use URI instead if possible.
                if(item.url != null && item.url.length() > 0) {
                    describedTrack = item.url;
                }
            }
		}
		return getString(R.string.listening_to, describedTrack);
	}
	
	/**
	 * Records the request first, so the permission callback knows which sound type and track to
	 * finish. The REQUEST_* value doubles as the permission request code. Every path that ends the
	 * request resets both fields to -1.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		// Both fields are written before any branch. The rationale dialog's Yes button reads
		// pendingPermissionType as its request code, and onRequestPermissionsResult reads
		// pendingTrackIndex to know which row to set.
		pendingPermissionType = requestCode;
		pendingTrackIndex = index;

		// The permission is checked on every call. When shouldShowRequestPermissionRationale is
		// true (an earlier denial without "don't ask again"), the app's own explanation is shown
		// before the system prompt; otherwise the prompt is shown at once.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							 != PackageManager.PERMISSION_GRANTED) {
			// Don't have permission yet.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user first.  After the user
				// sees the explanation, request the permission.

				String message = getString(R.string.file_save_permission_request);
				// No, any other button and the back key all clear the pending request so a later
				// tap can start a new one. Only Yes leaves it in place for the permission callback
				// to finish.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								// "No" -- cancel this request and clear settings to allow
								// another one.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// "Yes" -- show the permission dialog.
								ActivityCompat.requestPermissions(Audio45579.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;

							default:
								// Same as negative.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Back key -- cancel the request.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, clickListener, cancelListener);
			}
			else {
				// Directly request the permission.
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Have permission already.  Save the file.
			switch(requestCode) {
				// The three codes map one-to-one to the RingtoneManager types. Any other code sets
				// nothing but is still cleared below.
				case REQUEST_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared here because no permission callback follows when the permission was already
			// held.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	// Plays the indicated track.
	private int pendingTrackIndex = -1;
	/**
	 * Holds REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM while a request is open, and
	 * -1 otherwise. onActivityResult resumes only when both this and pendingTrackIndex differ from
	 * -1.
	 */
	private int pendingPermissionType = -1;
	/**
	 * The list's current index moves even when no adapter or service is present. Auto-advance is
	 * turned off so only the chosen track plays. titleView is dropped so that setStatusText looks
	 * it up again. The service is bound if it isn't already.
	 */
	private void playTrack(int trackIndex) {
        if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Every place on this screen that hands the service a playlist also sets playerType to
            // 1.
            audioService.playerType = 1;
            audioService.setAutoAdvance(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The command goes through startService with the row index as an extra, not as a
            // direct call on the bound instance.
            playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null;
            // serviceBinding is set before bindService so that onStart does not issue a second
            // bind while this one waits for onServiceConnected.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid item, not a live
	 * stream, and telephony for the ringtone type. Only then is the write handed to
	 * SetRingtoneService along with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if(isExternalStorageMounted()) {
			AudioItem item = null;
			if(playlist != null) {
				// An index outside the list gives a null item, which shows the
				// could-not-get-selected-item toast rather than throwing.
				item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null) {
					// Don't set a live stream as a ringtone.
					if(item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// This matches onCreateItemContextMenu, which offers the ringtone entry
						// only with telephony. The check here also covers a ringtone request that
						// reaches setAsSound through the permission callbacks.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						// The write itself happens in SetRingtoneService. Its outcome comes back
						// as the RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver is
						// registered for in onStart.
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra(
								"com.cyritix.coolestnotificationsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra(
								"com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each switch decides both whether a context-menu entry is added and whether a chosen entry
	 * acts. All start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	
	/**
	 * Accepts only the three RingtoneManager types used here. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
	}

    // Share settings.
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the options menu. shareEnabled
	 * governs the context-menu share entry on its own.
	 */
	private boolean shareMenuEnabled = true;

	// Toolbar color
	private int toolbarColor;

	/**
	 * The list shown by the adapter. A manager broadcast can replace it, and onServiceConnected
	 * can swap in the service's own instance, so a reference held across calls may point to a list
	 * that is no longer shown.
	 */
	private Playlist playlist;
	/**
	 * Created in onCreate. Scroll save and restore and the goto_current_track action use it.
	 */
	protected LinearLayoutManager layoutManager;
	private PlaylistLoader playlistLoader;
	private Audio45579.AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Audio45579.CacheSyncTask cacheSyncTask;
	private PlayerType playbackMode = PlayerType.STREAM;

	@Override
	public String[] getParentClassNamesArray() {
		// The parent names come from a string array resource, and an empty array turns Up off
		// through ParentChecker.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Set when cacheConnection connects. While it is null, download, download-and-play and delete
	 * fall back to intents sent to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	// Local track info.
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's ScrollView. onSaveInstanceState saves it, onCreate
	 * restores it, onPrepareDialog applies it after layout, and each new result sets it back to 0.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The details entry sets it before
	 * showDialog(DIALOG_GET_TRACK_INFO), onPrepareDialog reads it to start the lookup, and every
	 * ending path sets it back to null. onSaveInstanceState stores it only when it is not null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last stream whose remote lookup failed. While it matches, onPrepareDialog skips
	 * the network and shows title and description only. volatile makes a write on one thread
	 * visible to reads on another, and the value survives recreation.
	 */
	volatile String lastFailedUrl;
	
	/**
	 * True when the resource arrays describe a list the manager must expand. It chooses between
	 * loading through the manager and building the list at once, and it gates saving in onStop and
	 * refreshing in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first row plays once the service connects or the adapter refreshes, whichever
	 * finds the service ready. onCreate clears it.
	 */
	private boolean autoStartPending;
	/**
	 * onRetainCustomNonConfigurationInstance sets it and onPause clears it. While it is true,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean configChanging;
	/**
	 * True while the info dialog is on screen. onPrepareDialog fills the views only when it is
	 * set, the dialog's OK and cancel clear it, and it survives recreation.
	 */
	boolean showingTrackInfo;

	// Loads the playlist.
	private void loadPlaylist(long maxAgeMillis) {
		// The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
		// PlaylistManagerReceiver; NOT_LOADED leads on to an expand. maxAgeMillis goes to the
		// manager as the MAX_AGE_MILLISECS extra.
		Intent loadIntent = new Intent("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.action.LOAD",
				null, this, Audio45579_PlaylistManager.class);
		loadIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", "Audio45579_playlist.json");
		loadIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Set to the display rotation in onCreate and compared against it in onPause.
	 */
	private int startRotation = -1;
	/**
	 * Playback stops on pause only when the display rotation matches the one recorded in onCreate.
	 * A rotation means the activity is being recreated, so playback goes on. If startRotation
	 * stayed -1, it never equals a real rotation (0 to 3) and playback is never stopped here.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Stop playback if audio is playing and screen rotation did not change.
		if(audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			if(display != null) {
				int currentRotation = display.getRotation();
	            if(startRotation == currentRotation) {
		            // Stop playback.
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
				    startService(serviceIntent);            	
	            }
			}
		}
       	// The first fully visible row is stored so refreshAdapter can scroll back to it when the
       	// list is shown again.
       	saveScrollPosition();
		// Cleared here so a flag set by an earlier configuration change can't stop onDestroy or
		// onUserLeaveHint from stopping playback later.
		configChanging = false;
	}

	protected RecyclerView recyclerView;
	@Override
	protected void setContentView() {
		// The layout must contain the recycler, contentAdLayout and track_title views that
		// onCreate and setStatusText look up.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);				

		if(shareMenuEnabled) {
			// Set the "share" action.
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
		        if(item != null) {
		        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        	item.setIcon(R.drawable.ic_share_black_24dp);
		        }      
			}
		}
		else { 
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is held only while the refresh item is in the menu. A progress request
		// made before the menu existed is replayed here.
		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// Restore animation if pending.
			if(progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// The base overload is called after the share and refresh items have been kept or removed,
		// and its result decides whether the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs before each display, so the checked repeat entry always matches the stored
		// mode. A mode with no case of its own checks the off entry.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				item = subMenu.findItem(itemId);
				if(item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);		
	}
	
	// Returns the repeat mode or null if not set.
	private Playlist.RepeatMode loadRepeatMode() {
		// A missing key gives OFF, so null comes back only when prefs is null. A stored name that
		// no longer matches a RepeatMode constant makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {
			String repeatModeName = prefs.getString(PREF_REPEAT_MODE,
				Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return null;
	}
	
	// Saves repeat mode to playlist, service, and preferences.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// Adjust now playing service.
		if(audioService != null) {
			// The mode goes to the service, the playlist and storage, so all three agree whether
			// or not the service is connected at the moment.
			audioService.setRepeatMode(mode);
		}
		
		// Adjust current playlist.
        if(playlist != null) {
        	playlist.repeatMode = mode;
        }
		
		// Persist setting.
		SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				// commit writes synchronously, so the next getRepeatMode reads the new value.
				editor.commit();
			}
		}
		
		// Show feedback if requested.
		if(toastMsg != null && toastMsg.length() > 0) {
			if(toastMsg != null && toastMsg.length() > 0) {
				// One Toast is kept and its text replaced, so quick repeated taps update a single
				// message instead of queuing several.
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(toastMsg);
					toast.show();
				}
			}
		}
    }

	/**
	 * loadRepeatMode returns OFF when nothing is stored, so the fallbacks here are used only when
	 * the preferences can't be opened.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// First check the preferences.  If that fails, use the current playlist
		// or the now playing service.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

	// Saves shuffle mode to playlist and service.
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
		if(audioService != null) {
			audioService.setShuffleMode(mode);
		}
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		if(toastMsg != null && toastMsg.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(toastMsg);
			toast.show();
		}
	}

	/**
	 * Shuffle is never stored, so the playlist's mode comes first, then the service's, then
	 * SEQUENTIAL. When the screen is recreated without a service and without a list, shuffle
	 * starts as SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// If that fails, use the current playlist or now playing
		// service.
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

	private Toast toast = null;

	@Override
	public void onClick(View view) {
		// A null view is ignored, and ids that are not listed below have no effect.
		if(view == null) {
			return;
		}
		int id = view.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				// The play button hands over this list and plays its current index, or 0 with no
				// playlist. Unlike playTrack, it leaves the service's auto-advance as it was and
				// sends the player type as an extra too.
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45579");
			}
		}
		else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev) {
			// While the service plays this list, it moves the track. Otherwise only the local
			// current index moves and the list is redrawn.
			if(isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
				return;
			}
			if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next) {
			if(isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
				return;
			}
			if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat) {
			// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch(getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns true if the item was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.refresh:   
				// The scroll position is saved before the manager is asked to rebuild the list,
				// because refreshAdapter scrolls back to the saved row once the expanded list
				// arrives.
				saveScrollPosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				AnalyticsTracker.trackEvent("Soundboard", "Refresh", "Audio45579");				
				break;

			case R.id.goto_current_track:
				handled = true;
				// isPlaylistPlaying already ensures audioService is not null, and isActive must
				// also hold before the current index is worth scrolling to. Otherwise the user
				// gets a toast.
				if(isPlaylistPlaying() && audioService.isActive()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
								.show();                            
				}
				break;

			case R.id.repeat_mode_off:
				// The repeat entries act only while a playlist exists. Without one, handled stays
				// false and the item goes to the base class.
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);				
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);				
				}
				break;

			case R.id.shuffle_mode_on:
				{
					// The shuffle entries work even without a playlist, since setShuffleMode
					// checks both the service and the list for null.
					handled = true;
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				}
				break;

			case R.id.shuffle_mode_off:
				{
					handled = true;
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				}
				break;

			case R.id.stop:
				{
					if(audioService != null) {
						Intent serviceIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
					    startService(serviceIntent);            	
					}
					handled = true;
				}
				break;
				
			case R.id.share:
				{
					// Use the current track if any.  If not, use the
					// selected track.
					String sharePrompt = "";
					// Text from the now-playing service is preferred unless it equals the no_track
					// string. The current item's web URI is appended. Without an active service,
					// the playlist's current item is described instead.
					if(audioService != null && audioService.isActive()) {
						String trackDescription = audioService.getNowPlayingText();
						if(trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(getString(R.string.no_track))) {
							sharePrompt = getString(R.string.listening_to, trackDescription);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null && currentItem.isRemote()) {
							if(sharePrompt.length() > 0) {
								sharePrompt += " ";
							}
							sharePrompt += currentItem.url;
						}
					}
					else if(playlist != null && playlist.getCurrentIndex() != -1) {
						sharePrompt = describeTrack(playlist.getCurrentItem());
					}
					// With nothing else to say, the default name from ListeningTextHelper is
					// shared.
					if(sharePrompt.length() == 0) {
						sharePrompt = getString(R.string.listening_to,
								ListeningTextHelper.getDefaultName(this, defaultNameId));
					}
					
			        Intent sendIntent = new Intent(Intent.ACTION_SEND);
			        sendIntent.setType("text/plain");
			        sendIntent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
					startActivity(sendIntent);
					handled = true;
				}
				break;
		}
		// Ids not handled here go to the base class, which closes the screen for Up when a parent
		// is reachable.
		return handled || super.onOptionsItemSelected(item);
	}

	// Animated progress of the actionbar refresh icon.
	private boolean progressPending;
	/**
	 * If the menu has not been created yet, the request is remembered in progressPending and
	 * carried out by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	private void hideRefreshProgress() {
		// progressPending is cleared even when there is no menu item, so onCreateOptionsMenu does
		// not replay a progress that has already ended.
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	// Refresh icon.
	private boolean refreshNeeded;
	/**
	 * Valid only between onCreateOptionsMenu calls. It is null whenever refreshNeeded is false,
	 * which makes the progress methods fall back to progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The SAVE intent names only the file. The list itself is handed over through
	 * setCurrentPlaylist, so it must be set before the service handles the request.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.action.SAVE",
				null, this, Audio45579_PlaylistManager.class);
		saveIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME",
				"Audio45579_playlist.json");
		
		// Make sure manager has latest data.
		Audio45579_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Gives the new playlist to the audio service, keeping the current track
	// when the service already plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no old list in the service, the new one is simply handed over. If the old list
		// matches this activity's list, only the play order carries over. If it differs in content
		// but has the same identity, the playing track is located again. A list of another
		// identity is left alone, and the service keeps playing it.
		if(audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.ensureInitialized();
				if(!oldPlaylist.matches(playlist)) {
					if(!oldPlaylist.isSameAs(newPlaylist)) {
						// Lists don't match at all.  Keep the
						// currently playing track.
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					// The old index is trusted only if it still points at the item the service is
					// actually playing. Otherwise it is searched for again, and -1 means no match.
					if(index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							// The search tries the item first, then its URL. For example, if the
							// playing item moved from row 4 to row 2, index becomes 2 and the new
							// list's current index follows it. If neither search finds it, index
							// stays -1 and the current index is left as it was.
							index = newPlaylist.indexOf(item);
							if(index == -1) {
								// Try by URI.
								index = newPlaylist.indexOfUrl(item.url);
							}
						}
						else {
							index = -1;
						}
					}

					// index may have changed if list changed.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's play order is copied onto the new list before the hand-over, so
				// the order the service was following carries on.
				newPlaylist.playOrder = audioService.getPlayOrder();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	// These stubs update nothing; they always return false.
	private static boolean updateProgressBar() {
		return false;
	}

	private static boolean updateNowPlayingText() {
		return false;
	}

	private static boolean isAutoAdvanceEnabled() {
		return false;
	}

	private static boolean updateIndicators() {
		return false;
	}
	
	// This receiver receives info from the playlist manager.
	private boolean serviceBound = false;
	/**
	 * serviceBound means onServiceConnected has run; serviceBinding means bindService was called.
	 * onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBinding = false;
	/**
	 * LOADED and EXPANDED swap in the manager's current playlist. NOT_LOADED starts an expand. An
	 * ERROR status of ERROR_EXPANDING stops the refresh animation. SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Load the recent playlist and update view.
                boolean autoPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle modes are read before the swap so the new playlist keeps the
                // modes the user has now, not the ones stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The new list comes from the manager's static slot. autoPlay was decided against
                // the list held before this swap: it is true when the service has no list or
                // already has this one, so a service busy with another list is not taken over.
                Playlist newPlaylist = Audio45579_PlaylistManager.getCurrentPlaylist(); 
                if(newPlaylist != null) {
                	Audio45579.this.playlist = newPlaylist;
                	Audio45579.this.playlist.repeatMode = repeatMode;
                	Audio45579.this.playlist.shuffleMode = shuffleMode;
                	// syncServicePlaylist runs before refreshAdapter, so the current index it
                	// restores is already in place when the adapter draws and any autoplay starts.
                	syncServicePlaylist(Audio45579.this.playlist);

					// Notify adapter.
                	refreshAdapter();

                    // Update the saved playlist.
					savePlaylist();

                	if(autoPlay) {
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 1;
                	}
                	updateIndicators();
                	updateProgressBar();
                	isAutoAdvanceEnabled();
                }
                return;
            }
            else if("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resources. The result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Unlike the LOADED branch, this one does not call savePlaylist. expandPlaylist
                // already asks the manager to save after expanding.
                boolean autoPlay = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load the recent playlist and update view.
                Playlist newPlaylist = Audio45579_PlaylistManager.getCurrentPlaylist(); 
                if(newPlaylist != null) {
                	Audio45579.this.playlist = newPlaylist;
                	Audio45579.this.playlist.repeatMode = repeatMode;
                	Audio45579.this.playlist.shuffleMode = shuffleMode;
                	syncServicePlaylist(Audio45579.this.playlist);

                	refreshAdapter();

                	if(autoPlay) {
                		audioService.setPlaylist(playlist);
                		audioService.playerType = 1;
                	}
                	isAutoAdvanceEnabled();
                }
                // Progress is hidden even when the manager returned no playlist, so the refresh
                // animation never spins forever after an expansion.
                hideRefreshProgress();
            }
            else if("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// Statuses other than ERROR_EXPANDING leave the screen as it is.
            	String playlistStatusName = intent.getStringExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.STATUS");
				if(playlistStatusName != null) {
					// The status name must match a PlaylistStatus constant. valueOf throws
					// IllegalArgumentException for any other string.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
            }
	    }
	}
	
	// This receiver receives info from the audio cache service.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    public AudioCacheServiceReceiver() {
	    }
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        isAutoAdvanceEnabled();
        }
	}
	
	// This receiver gets info from the now playing service.
	public class AudioServiceReceiver extends BroadcastReceiver {
	    public AudioServiceReceiver() {
	    }
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

            // The service sends broadcasts for any track playing.  Ignore
            // them unless this activity's playlist is playing.
            if(!isPlaylistPlaying()) {
                return;
            }
            // A state change redraws the whole list so the rows pick up the service's new state.
            if("com.cyritix.coolestnotificationsounds.broadcast.STATE_CHANGED".equals(action)) {
                // Update state.
                intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.STATE");
                intent.getIntExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            else if("com.cyritix.coolestnotificationsounds.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar, the position extra moves both the bar and the time text. The
                // time view is looked up once and kept in currentTimeView.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.cyritix.coolestnotificationsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if(currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if(currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                else {
                	updateProgressBar();
                }
            }
            else if("com.cyritix.coolestnotificationsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	updateNowPlayingText();
            	// The text is asked from the service rather than read from an extra.
            	// isPlaylistPlaying has already made sure audioService is not null.
            	setStatusText(audioService.getNowPlayingText());
            }
            else if("com.cyritix.coolestnotificationsounds.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.cyritix.coolestnotificationsounds.broadcast.ERROR".equals(action)) {
            	// A broadcast without a message leaves the status line unchanged.
            	String errorMessage = intent.getStringExtra("com.cyritix.coolestnotificationsounds.extra.ERROR_MESSAGE");
            	if(errorMessage != null) {
            		setStatusText(errorMessage);
            	}
            }
	    }

	}
	
	/**
	 * Cached view lookups. onStop clears titleView and seekBar, and playTrack clears titleView, so
	 * they are found again the next time they are needed.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * The last status shown. It is saved in onSaveInstanceState and put back on screen in
	 * onCreate.
	 */
	private String statusText;

	// Sets the status text shown in the track title view.
	private void setStatusText(String text) {
		// statusText is kept even when no view is found, so the text still survives recreation.
		statusText = text;

        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
	}

	// Audio player.
	private AudioService audioService;
	/**
	 * When the service connects, this list is given to it only if it has none or an empty one. If
	 * it already holds the same list, this activity adopts the service's instance so the adapter
	 * and the service share one current index. Then a pending autoplay runs: the intent's track
	 * takes precedence over autoStartPending, and both are cleared once used.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
                                       IBinder service) {
			// The service instance is taken from the binder's serviceRef. If that gives null, the
			// playlist block below is skipped and only the bound flag changes.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateProgressBar();

			if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoAdvance(isAutoAdvanceEnabled());
                }
                else {
                    if(playlist.isSameAs(servicePlaylist)) {
                        // Same playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoAdvance(isAutoAdvanceEnabled());
                        isAutoAdvanceEnabled();

                        // Notify adapter.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						// The adapter is pointed at the service's instance too, so the rows follow
						// the index that the service moves.
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
                    }
                }
                isAutoAdvanceEnabled();

                // autoPlayTrack comes from the "AutoPlayTrack" intent extra. -1 means no track was
                // requested.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else {
                    if(autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
			}
		}

		@Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process is lost, not on unbindService,
            // which is why onStop also clears serviceBound itself.
            serviceBound = false;
        }
    };

	private boolean cacheBound;
	/**
	 * The cache service gets its cache and index file names as soon as it connects. On disconnect,
	 * the playlist loader is dropped as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, 
                                       IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

            // The cache service is told its file names before any sync starts.
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestMerge("Audio45579_cache.dat");
            // A new sync task starts on every connection and is stored so onStop can cancel it.
            // Its activity field is set before execute, since doInBackground reads it at once.
            cacheSyncTask = new Audio45579.CacheSyncTask();
            cacheSyncTask.activity = Audio45579.this;
            cacheSyncTask.execute();
            isAutoAdvanceEnabled();
		}

		@Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
			playlistLoader = null;
			isAutoAdvanceEnabled();
        }
    };

	/**
	 * Row to play once the service is ready, taken from the AutoPlayTrack extra on a fresh start;
	 * -1 means none. refreshAdapter and onServiceConnected both consume it, whichever finds the
	 * service first.
	 */
	private int autoPlayTrack = -1;
	private int pendingFlagsA = -536870913;
	private int pendingFlagsB = -536870913;
    
	/**
	 * Visibility flips only while the time view exists. Without it the blink phase stays the same.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
        public void run() {
			TextView currentTimeView = Audio45579.this.currentTimeView;
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		        blinkVisible = !blinkVisible;
			}
        }
    });
	private boolean blinkVisible = false;
 
	/**
	 * Created on the thread that builds the activity, the main thread. Runnables posted to it run
	 * where views and dialogs may be changed.
	 */
	private final Handler handler = new Handler();
	/**
	 * The runnable posts itself again every 1000 ms through the seek bar, only while the service
	 * is playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
        public void run() {
	    	// Update the progress indicator now if necessary.
			if(audioService == null) {
				return;
			}
	    	if(seekBar != null) {
	    		int position = audioService.getCurrentPosition();
	    		if(position != -1) {
					seekBar.setProgress(position);
					if(currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
	    		}
	    		else {
					seekBar.setProgress(position);
					if(currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if(currentTimeView != null) {
						currentTimeView.setText("0:00");
					}            			
	    		}

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
	    	}
	    	else {
	    		updateProgressBar();
	    	}
		}
		
	};

    /**
     * Starts playing the indicated track.
     */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before anything
		// plays or is tracked.
		if(position < 0) {
			return;
		}
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
		AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45579");		
	}

    /**
     * Sets up the context menu for an item.
     */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Use group ids to tell the context menu items apart.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony()) {
				// The group id names the action and the item id carries the row.
				// onContextItemSelected reads them back the same way.
				menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(REQUEST_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(REQUEST_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				// Share uses group 4, which onContextItemSelected matches as the literal 4.
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Details is offered for every valid row, whatever the switches say.
			menu.add(context_menu_details, position, 0, R.string.track_info_dialog_title);
		}
	}

	// Context menu group ids.
    private static final int context_menu_details = 6;
    /**
     * These group ids are also handled in onContextItemSelected. Each must stay distinct from 1,
     * 2, 3, 4 and 6.
     */
    private static final int context_menu_download_and_play = 11;
    private static final int context_menu_download = 12;
    private static final int context_menu_cancel_download = 13;
    private static final int context_menu_play = 14;
    private static final int context_menu_select_track = 15;
    private static final int context_menu_pause = 16;
    private static final int context_menu_stop = 17;
    private static final int context_menu_remove_from_cache = 18;
	private static final int context_menu_delete_locally = 19;

	// Handles context items.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// item.getItemId() is the track index.
        int trackId = item.getItemId();
        // An item id of -1 is not a track position, so the item goes to the superclass.
        if(trackId == -1) {
        	return super.onContextItemSelected(item);
        }

        boolean trackPlayed = false;
        switch(item.getGroupId()) {
        	// The lookup starts in onPrepareDialog for the progress dialog, so pendingTrackItem
        	// must be set before showDialog is called.
        	case context_menu_details:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if(audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
        		
        	// Writing system settings is checked first. Only after it is granted is storage
        	// permission requested, through setSoundWithPermission.
        	case REQUEST_RINGTONE:
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(REQUEST_RINGTONE, trackId);
					}
					else {
						requestWriteSettings(REQUEST_RINGTONE, trackId);
					}
				}
				break;
			
			case REQUEST_NOTIFICATION:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(REQUEST_NOTIFICATION, trackId);
					}
					else {
						requestWriteSettings(REQUEST_NOTIFICATION, trackId);
					}
				}
				break;
			
			case REQUEST_ALARM:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						setSoundWithPermission(REQUEST_ALARM, trackId);
					}
					else {
						requestWriteSettings(REQUEST_ALARM, trackId);
					}
				}
				break;
			
			case 4:
				if(shareEnabled) {
					Intent sendIntent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if(audioItem != null) {
							String sharePrompt = describeTrack(audioItem);
							if(sharePrompt.length() == 0) {
								sharePrompt = getString(R.string.listening_to, ListeningTextHelper.getDefaultName(this, defaultNameId));
							}
							
					        sendIntent = new Intent(Intent.ACTION_SEND);
					        sendIntent.setType("text/plain");
					        sendIntent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();						
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if(sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Queues a download that starts playback when it finishes. Each PendingIntent gets its
			// own code from RequestCodes.next(). With flags 0, a matching earlier PendingIntent
			// would be reused with its old extras, so a fresh code keeps this track's index and
			// title.
			case context_menu_download_and_play:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Generate the callback for when the track is downloaded.
                        int intentId = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String audioLabel = audioItem.title;
                        // The PLAY command names AudioService directly and carries the row, the
                        // player type, the playlist id, the manager prefix and the title when
                        // there is one.
                        Intent autoPlayIntent = new Intent("com.cyritix.coolestnotificationsounds.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TRACK_INDEX", trackId);
                        autoPlayIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
                        if(audioPlaylist != null) {
                            autoPlayIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio45579_PlaylistManager.getActionPrefix());
                        if(audioLabel != null && !audioLabel.isEmpty()) {
                            autoPlayIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.TITLE", audioLabel);
                        }

                        // Lets the service load the playlist if it isn't loaded.
                        Intent loadPlaylistIntent = Audio45579_PlaylistManager.createLoadIntent(this,
								"Audio45579_playlist.json");
                        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                this, RequestCodes.next(),
                                loadPlaylistIntent, 0);
                        autoPlayIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent);

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, intentId,
                                autoPlayIntent, 0);
                        if(autoPlayPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent to AudioCacheService.
                            if(cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, autoPlayPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class); 
                                downloadIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(downloadIntent);
                            }
                            // trackPlayed only means the download was queued. The Play event is
                            // recorded before playback actually begins.
                            trackPlayed = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                
            case context_menu_download:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    	// A plain download uses the same choice as download-and-play: a direct
                    	// call on the bound service, or else a DOWNLOAD intent, here with AUTOPLAY
                    	// set to false.
                    	if(cacheService == null) {
	                        Intent downloadIntent = new Intent("com.cyritix.coolestnotificationsounds.AudioCache.action.DOWNLOAD",
	                                null, getApplicationContext(), AudioCacheService.class);
	                        downloadIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", audioItem.url);
	                        downloadIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.AUTOPLAY", false);
	                        startService(downloadIntent);
                    	}
                    	else {
                    		cacheService.download(audioItem.url);
                    	}
					}
				}
				break;
                
            case context_menu_cancel_download:
                // Cancelling needs the bound cache service. While it is not bound, this entry does
                // nothing.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if(audioItem != null) {
                    	cacheService.cancelDownload(audioItem.url);
					}
				}
				break;

            // Play and select share one action: both start the row through playTrack and count as
            // a play.
            case context_menu_play:
            case context_menu_select_track:
            	playTrack(trackId);
            	trackPlayed = true;
            	break;

            // Pause and stop act only when the chosen track is the current one in the service's
            // copy of this same playlist.
            case context_menu_pause:
            	if(audioService != null && playlist != null &&
            			playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
            		audioService.playerType = 1;
            		audioService.setAutoAdvance(false);
            		startService(new Intent(audioService.getPauseAction(), null,
            				this, audioService.getClass()));
            	}
            	break;

            case context_menu_stop:
            	if(audioService != null && playlist != null &&
            			playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
            		audioService.playerType = 1;
            		audioService.setAutoAdvance(false);
            		startService(new Intent(audioService.getStopAction(), null,
            				this, audioService.getClass()));
            	}
            	break;
                
            // When the track is the one the service is on, the player is released before the cache
            // entry is reset to 0. The adapter is redrawn only if a cache call was actually made.
            case context_menu_remove_from_cache:
                if(audioService != null && playlist != null) {
                	boolean cached = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
						// The selected track is the active track.
						audioService.playerType = 1;
						audioService.setAutoAdvance(false);
						audioService.stopCurrentTrack();
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUrl(trackId), 0);
						}
						cached = true;
					}
					else if(cacheService != null) {
						cacheService.setProgress(playlist.getUrl(trackId), 0);
						cached = true;
					}
					if(cached) {
						// Update the UI.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
                break;

            // Delete calls the bound service when there is one, or else sends a DELETE intent.
            // Unlike remove-from-cache, it neither stops the player nor redraws the list here.
            case context_menu_delete_locally:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if(audioItem != null) {
                        if(cacheService != null) {
							cacheService.deleteFile(audioItem.url);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.cyritix.coolestnotificationsounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class); 
                            deleteIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
            	// Unknown groups go to the base class and so never record the analytics event.
            	return super.onContextItemSelected(item);
        }

        if(trackPlayed) {
        	getEventName();
        	getActivityTitleForAnalytics();
        	AnalyticsTracker.trackEvent("Soundboard", "Play", "Audio45579");
        }
        // true tells the framework the selection was consumed, even when a disabled switch or a
        // failed check meant nothing happened.
        return true;
	}
	
	/**
	 * Below API 23 no special grant is needed, so this is always true there.
	 */
	private boolean canWriteSettings() {
		// In Android 6.0 apps must have special permission to write
		// settings.
		return(Build.VERSION.SDK_INT >= MIN_WRITE_SETTINGS_SDK_VERSION ?
									Settings.System.canWrite(this) : true);
	}
	
	/**
	 * Without a TelephonyManager the device is assumed to have telephony. PHONE_TYPE_NONE means a
	 * device without a phone radio, where ringtones are neither offered nor set.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
						(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return(telephonyManager != null ?
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) :
								true);
	}

	/**
	 * Opens the system screen where the user can allow this app to change settings. The answer
	 * comes back in onActivityResult with REQUEST_WRITE_SETTINGS, and the pending fields carry the
	 * track across the round trip.
	 */
	private void requestWriteSettings(int requestCode, int position) {
		// As in setSoundWithPermission, the request is recorded first. Yes leaves it set for
		// onActivityResult, and every other answer clears it.
		pendingPermissionType = requestCode;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch(button) {
					case DialogInterface.BUTTON_NEGATIVE:
						// "No" -- cancel this request and clear settings to allow
						// another one.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					
					case DialogInterface.BUTTON_POSITIVE:
						// "Yes" -- show the system settings screen.
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the write-settings page for this app alone rather
						// than the list of all apps.
						intent.setData(Uri.parse("package:com.cyritix.coolestnotificationsounds"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						// Same as negative.
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back key -- cancel the request.
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(message, clickListener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Response to the request for the WRITE_SETTINGS permission.
		switch(requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// The result code is not used. The permission is read again with canWriteSettings,
				// and when granted the saved request resumes and may go on to ask for storage
				// permission.
				if(canWriteSettings()) {
					if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults, as happens for an interrupted request, counts as a denial. The
	 * pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case REQUEST_RINGTONE:
				// The saved index, not anything in the result, says which row to set, so it must
				// still hold the value set before the request.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails
		// this test.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// True if the cached file with the given name exists locally.
	private boolean isCachedFileAvailable(String fileName) {
		// The name is turned into a path by the cache service's getPath. Without a bound service,
		// or with a null or empty name, every file counts as missing.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getPath(fileName)).exists();
	}
	
    // Synchronizes the cache state of every track with the local files and
    // the audio service.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	/**
    	 * Set by the caller before execute. The task reads the activity's playlist and services
    	 * through this reference.
    	 */
    	Audio45579 activity;
    	
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if(playlist != null && activity.cacheService != null) {
				
				// Check status conditions.
				boolean wifi = ConnectivityChecker.isOnWifi();

				if(activity.audioService != null) {
					// When the service is on another list, AudioItem.empty() is compared against
					// each row instead of a real item. Since playedActiveTrack is false, every
					// PLAYING or STREAMING row is then set to STOPPED.
					boolean playedActiveTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeTrack = playedActiveTrack ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int numTracks = activity.playlist.size();
					// isCancelled is checked before each row, so a cancel from onStop ends the
					// loop between rows.
					for(int i = 0; i < numTracks && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uriString = item.url;
							boolean playingActiveTrack = item.matches(activeTrack);
							
	                        if(activity.cacheService.containsItem(uriString)) {                            
	                            // Two repairs: a downloaded flag without its file is cleared, and
	                            // a DOWNLOADED state without the flag is confirmed or reset to
	                            // NONE, depending on whether the file exists.
	                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
	                            
	                            // Verify that the file is still there.
	                            if(cacheItem.downloaded) {
	                                if(!activity.isCachedFileAvailable(cacheItem.fileName)) {
	                                    // File is not available.  Clear the downloaded flag.
	                                    activity.cacheService.setDownloaded(uriString, false);
	                                    changed = true;
	                                }
	                            }
	                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                if(activity.isCachedFileAvailable(cacheItem.fileName)) {
	                                    // There is a local file; mark it as downloaded.                                            
	                                    activity.cacheService.setDownloaded(uriString, true);
	                                }
	                                else {
	                                    // There is no local file.
	                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
	                                }
	                                changed = true;
	                            }
	                            
	                            // Queued downloads start only on Wi-Fi and only for cacheable
	                            // items that are not live streams. Other queued rows keep waiting.
	                            CacheItem.CacheState state = cacheItem.state;
	                            // Start queued downloads.
	                            if(wifi && state == CacheItem.CacheState.QUEUED) {
	                            	if(item.isCacheable() && !item.type.isLiveStream()) {
	                                	activity.cacheService.download(item.url);
	                            	}
	                            }
	                            // A track marked as playing that isn't the active
	                            // track is marked as stopped.
	                            else if((state == CacheItem.CacheState.PLAYING ||
	                                    state == CacheItem.CacheState.STREAMING) &&
	                                    (!playedActiveTrack || !playingActiveTrack)) {
	                                activity.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
	                                changed = true;
	                            }
	                        }
	                        
	                        // Sync with active track.
                            if(playedActiveTrack && playingActiveTrack) {
                            	// The row the service is on gets its live state: STREAMING or
                            	// PLAYING while playing, PAUSED while paused. In any other state
                            	// this step changes nothing.
                            	if(activity.audioService.isPlaying()) {
	                                if(activity.audioService.isStreaming()) {
	                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
	                                }
	                                else {
	                                    activity.cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
	                                }
	                                changed = true;
                            	}
                            	else if(activity.audioService.isPaused()) {
                            		activity.cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                            		changed = true;
                            	}
                            }                               							
						}
					}
				}
				else {
	                // No service.  Just update the cache states to match the track files.
                    int numTracks = activity.playlist.size();
                    for(int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uriString = item.url;
                            if(activity.cacheService.containsItem(uriString)) {                            
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                // Without the audio service only the file checks run. The file is
                                // looked up once per row and used for both repairs.
                                boolean localFileFound = activity.isCachedFileAvailable(cacheItem.fileName);
                                
                                // Verify that the file is still there.
                                if(cacheItem.downloaded) {
                                    if(!localFileFound) {
                                        // File is not available.  Clear the downloaded flag.
                                        activity.cacheService.setDownloaded(uriString, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(localFileFound) {
                                        // There is a local file; mark it as downloaded.                                            
                                        activity.cacheService.setDownloaded(uriString, true);
                                    }
                                    else {
                                        // There is no local file.
                                        activity.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
				}

			}
			else if(activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// changed is true if any state was repaired or updated, and it decides whether
			// onPostExecute redraws the list.
			return changed;
		}
		
		@Override
        protected final void onPostExecute(Boolean changed) {
			// The list is redrawn only when a state actually changed and the task was not
			// cancelled.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				// Update views.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
					adapter.notifyDataSetChanged();
                }
			}
		}

		@Override
		protected final void onCancelled() {}
    }

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE. Back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate lays out the screen through setContentView(), so the recycler lookup
		// below finds its view.
		super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio45579_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(defaultNameId == -1) {
			defaultNameId = ListeningTextHelper.getDefaultNameId(this);
		}

		// Track info counts as restored if the dialog was showing, or if a fetch was still pending
		// when the state was saved.
		boolean trackInfoRestored;
		if(savedInstanceState != null) {
			trackInfoRestored = savedInstanceState.getBoolean(bundle_showingTrackInfo);
			showingTrackInfo = trackInfoRestored;
			lastFailedUrl = savedInstanceState.getString(bundle_htmlBad7);
	        pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(bundle_pendingTrackItem);
			if(pendingTrackItem != null) {
				trackInfoRestored = true;
			}
			trackInfoTitle = savedInstanceState.getString(bundle_trackInfoTitle);
			trackInfoAlbum = savedInstanceState.getString(bundle_trackInfoAlbum);
			trackInfoArtist = savedInstanceState.getString(bundle_trackInfoArtist);
			trackInfoYear = savedInstanceState.getString(bundle_trackInfoYear);
			trackInfoShoutcast = savedInstanceState.getString(bundle_trackInfoShoutcast);
			trackInfoDescription = savedInstanceState.getString(bundle_trackInfoDescription);
			trackInfoScrollY = savedInstanceState.getInt(bundle_trackInfoScrollY, 0);
			statusText = savedInstanceState.getString(bundle_statusText);
			if(statusText != null) {
				// setStatusText needs the layout, which super.onCreate has already set.
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(bundle_progress);
			refreshNeeded = savedInstanceState.getBoolean(bundle_refresh);
			playlistExpandable = savedInstanceState.getBoolean(bundle_expandable);
		}
		else {
			trackInfoRestored = false;
		}

		// Check intent for autoplay track.
		Intent intent = getIntent();
		if(intent != null) {
			// The AutoPlayTrack extra is honoured only on a fresh start. After recreation, the
			// same intent would otherwise start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoStartPending = false;
		// While the manager is already loading or expanding, no new load starts. The refresh flags
		// come from the saved state, or from the track resources on a fresh start.
		if(!Audio45579_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio45579_track_types,
						R.array.Audio45579_track_files);
            if(playlistExpandable) {
				// Show refresh icon for expandable playlists.
				refreshNeeded = true;
				// The maximum age is one day (86,400,000 ms) on a normal start. It is 0 when the
				// track info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0);
			}
            else {
            	// Create a new playlist from the static data.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same id, so both ways of building the list give it the
				// same id.
				builder.id = "Audio45579/playlist_1";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio45579_track_files,
						R.array.Audio45579_track_titles,
						R.array.Audio45579_track_descriptions,
						R.array.Audio45579_track_types);
				trackBuilder.type = Playlist.PlaylistType.MANUAL;
				// The modes come from storage or the service before the list exists, so a static
				// list starts with the user's current repeat setting.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				// A static list reaches refreshAdapter at once, while a managed list gets there
				// only when the manager's broadcast arrives.
				refreshAdapter();
            }
        }
		else {
			// Manager is loading or expanding the playlist.
			if(savedInstanceState == null) {
				// After recreation the saved flags are kept. On a fresh start while the manager is
				// busy, they are worked out from the resources so the refresh action still
				// appears.
				playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio45579_track_types,
							R.array.Audio45579_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Audio45579_PlaylistManager.isExpanding(this)) {
				// An expansion in progress shows the refresh animation now, and progressPending
				// replays it if the menu does not exist yet.
				showRefreshProgress();
			}
		}
		
		// Adjust volume to use media volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The ad is loaded on every create. onDelayedAdLoad reloads into the same container.
		AdManager.loadAd(this, adLayout);
		
		// Remember the starting rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if(display != null) {
			startRotation = display.getRotation();
		}		
	}

	/**
	 * Cancelling the progress dialog cancels the running task and removes the dialog, so the next
	 * request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState read from it. It always belongs to the most recently created
				// info dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int button) {
								// OK and cancel both clear showingTrackInfo, so a closed dialog is
								// not treated as showing after rotation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							if(trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					});
				}
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Playback is stopped only when the activity is really finishing, not when it is being
	 * recreated for a configuration change.
	 */
	@Override
	public void onDestroy() {
		// Stop playback if audio is playing.
		if(audioService != null && !configChanging && audioService.isPlaying()) {
	            // Stop playback.
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
			    startService(serviceIntent);            	
		}

		// A running lookup is cancelled and the pending item dropped before the service reference
		// is cleared.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	// Remembers the toolbar color.
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int baseColor) {
        // The base class passes -1 when there are no colours, so the last colour is kept.
        if(vibrantColor != -1) {
			toolbarColor = vibrantColor;
        }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs before every showDialog, after onCreateDialog the first time. Filling the
		// views here lets the same dialog show a new track each time.
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO:
				// Each metadata section (heading, divider and text) is hidden when its value is
				// null or empty.
				if(showingTrackInfo && trackInfoView != null) {
					// Update the view.
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					// An empty or null title shows the track_has_no_title text rather than a blank
					// line.
					if(titleText != null) {
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					// Artist.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView info = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(info != null) {
							info.setText(trackInfoArtist);
							info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(info != null) {
							info.setVisibility(View.GONE);
						}
					}

					// Album.
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					info = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(info != null) {
							info.setText(trackInfoAlbum);
							info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(info != null) {
							info.setVisibility(View.GONE);
						}
					}

					// Year.
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					info = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(info != null) {
							info.setText(trackInfoYear);
							info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(info != null) {
							info.setVisibility(View.GONE);
						}
					}

					// Shoutcast.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					// The Shoutcast section holds the status block built by showTrackInfo, so on
					// this screen it appears only after a stream lookup that returned metadata.
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(info != null) {
							info.setText(trackInfoShoutcast);
							info.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(info != null) {
							info.setVisibility(View.GONE);
						}
					}
					
					// Description.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					info = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(info != null) {
							info.setText(trackInfoDescription);
							info.setVisibility(View.VISIBLE);

							// Wait until layout is performed.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// ScrollView clamps scrollTo to the size of its content, so the
								// restore is posted to run after the text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										// Restore scroll position.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(info != null) {
							info.setVisibility(View.GONE);
						}
					}
				}
				break;
				
			// The track info fetch starts here, so every showDialog(DIALOG_GET_TRACK_INFO) starts
			// a new fetch for pendingTrackItem.
			case DIALOG_GET_TRACK_INFO:
				final AudioItem audioItem = pendingTrackItem;
				if(audioItem != null) {
					// Get metadata for the track.
					if(audioItem.type.isLiveStream()) {
						// Skip streams whose status page already failed.
						if(differsFromLastFailedUrl(audioItem.url)) {
							pendingTrackItem = audioItem;
							RemoteTrackInfoTask.ResultListener listener = new RemoteTrackInfoTask.ResultListener() {
								final Audio45579TrackInfoResultListener result = new Audio45579TrackInfoResultListener(Audio45579.this, audioItem);
								@Override
								public void onResult(StreamMetadata metadata) {
									result.onResult(metadata);
								}
								@Override
								public void onError(String response, int code) {
									// The helper only keeps the response. A failed lookup ends in a toast.
									result.onError(response, code);
									trackInfoTask = null;
									pendingTrackItem = null;
									handler.post(new Audio45579TrackInfoUnavailableToast(Audio45579.this));
								}
							};
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
							// The task is stored before execute, so cancelling the progress dialog
							// can reach it at once.
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.url});
						}
						else {
							// For a URL that failed before, no network request is made, and the
							// info dialog shows title and description only.
							handler.post(new Audio45579ShowTrackInfoRunnable(this, audioItem));
						}
					}
					else {
						pendingTrackItem = audioItem;
						MetadataCallback listener = new Audio45579TrackInfoMetadataCallback(this, audioItem);
						// Local file track info.
						if(audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String assetPath = audioItem.url;
								// Asset tracks live under the playlist folder when one is set. For
								// example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}
								// openFd works only for assets stored uncompressed. Any
								// IOException it throws ends the request with the unavailable
								// toast.
								AssetFileDescriptor fd = getAssets().openFd(assetPath);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								
								trackInfoTask = null;
								pendingTrackItem = null;
								if(handler != null) {
									handler.post(new Audio45579TrackInfoUnavailableToast(this));
								}
							}                                    
						}
						else {
							// Other local tracks pass their URL string to LocalInfoTask, and the
							// result comes back through the same metadata callback.
							LocalInfoTask localTask = new LocalInfoTask(listener);
							trackInfoTask = localTask;
							localTask.execute(new String[]{audioItem.url});
						}
					}
				}
				else {
					// No track item.
					if(handler != null) {
						// Even with no item the clean-up is posted, so removeDialog never runs
						// inside this prepare call.
						handler.post(new Runnable() {
							@Override
							public void run() {
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GET_TRACK_INFO);
								Toast.makeText(Audio45579.this,
										R.string.no_track, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * A null URI is never new.
	 */
	private boolean differsFromLastFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}
	
	/**
	 * Clears the task state right away. The dialog swap is posted so it never runs from inside
	 * onPrepareDialog. Stream metadata adds the song title after a blank line and builds a status
	 * block with one line each for online state, listeners, peak, max and bitrate.
	 */
	void showTrackInfo(final AudioItem item,
							   final StreamMetadata metadata) {
		// Show the dialog on the next cycle of the message loop.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GET_TRACK_INFO);

				String title;
				String statusText;
				// StreamMetadata.empty() is compared by reference, so only that shared instance or
				// null counts as no metadata.
				if(metadata == null || metadata == StreamMetadata.empty()) {
					title = item.title;
					statusText = "";
				}
				else {
					String crlf = System.getProperty("line.separator");
					// For example, item title "Radio" and song "Tune" give "Radio", a blank line,
					// then "Tune". An empty song title leaves just "Radio".
					title = metadata.getStreamTitle().length() > 0 ?
								(item.title + crlf + crlf + metadata.getStreamTitle()) : item.title;
					// A status of 0 reads as offline and any other value as online. Each later
					// line takes its numbers from the metadata fields as they are.
					statusText = (metadata.status != 0 ?
							getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
							   crlf + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) +
							   crlf + getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) +
							   crlf + getString(R.string.metadata_max_listeners,
								metadata.maxListeners) +
							   crlf + getString(R.string.metadata_bitrate,
								metadata.bitrate);
				}
				trackInfoTitle = title;
				trackInfoShoutcast = statusText;
				// On this path artist, album and year are always blank, the stream status goes
				// into the Shoutcast field, and the description comes from the item.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// The scroll resets to 0 so a new result opens at the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				differsFromLastFailedUrl(item.url);
			}
		});
	}

	// Clears the track info fields.
	void resetTrackInfo() {
		// onPrepareDialog treats null like an empty string and hides the section, so a reset track
		// shows only its title line.
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	// Shows the track info from the top.
	void updateTrackInfoView() {
		// Only the offset changes. The views are filled when the dialog is next prepared.
		trackInfoScrollY = 0;
	}

	// Ends the track info request.
	void prepareTrackInfoDialog() {
		// Clearing both fields marks the lookup as finished. After that, the progress dialog's
		// cancel finds no task to cancel.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Only expandable lists are refreshed. An EXPANDED status expands again, and a SAVED status
	 * reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Don't update anything if no local playlist.
		if(playlistExpandable) {
			AdManager.onActivityRestart();
			// Any status other than EXPANDED or SAVED leaves the list alone.
			PlaylistStatus playlistStatus = Audio45579_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
			else if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}	

	/**
	 * Puts an empty playlist with the current repeat and shuffle modes into the manager, then asks
	 * it to fill that list from the resource arrays and save it to "Audio45579_playlist.json".
	 * Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio45579_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio45579/playlist_1";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
        // The empty list is placed before startService, so the manager fills this list with the id
        // and modes chosen here.
        Audio45579_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio45579_track_files);
		expandIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio45579_track_titles);
		expandIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio45579_track_descriptions);
		expandIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio45579_track_types);
		expandIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.FILENAME", "Audio45579_playlist.json");
		expandIntent.putExtra("com.cyritix.coolestnotificationsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		showRefreshProgress();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist. An autoplay starts only if
	 * the service is stopped, or paused on another list. autoPlayTrack is cleared even when
	 * nothing is played, so the intent's request is used at most once.
	 */
	private void refreshAdapter() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio45579));
		}
		else {
			// Update just the items.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved row is restored after every data change, so a refresh that rebuilds the list
		// returns to where the user was.
		restoreScrollPosition();
		
		// Check for autoplay of a track.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				// For example, a service that is stopped, or paused on another screen's list, is
				// taken over, but one paused on this same list stays paused. In both cases the
				// request is then dropped.
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoStartPending) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}
			else {
				// No 'pending' flag.  Just return.
				return;
			}
			autoStartPending = false;
		}
	}
	
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// Load the list index from the SharedPreferences.
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stored as "listIndex" in this activity's own preferences. NO_POSITION (-1) is stored as 0.
	 */
	private void saveScrollPosition() {
		// Save the first visible index on the list view to a SharedPreferences.
		if(layoutManager != null) {
			// Only a fully visible row counts. When the top row is partly scrolled off, the next
			// row is stored, so the list may come back one row lower.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
		            editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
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
		// Called only when the activity is torn down for a configuration change, before onDestroy.
		// The flag keeps onDestroy from stopping playback during that teardown.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The track info scroll offset is saved only while that dialog is showing. On restore it
	 * defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state if showing track info.
        if(pendingTrackItem != null) {
			// Only a pending item that is not null is stored. onCreate then treats the info as
			// being restored and loads the playlist with a maximum age of 0.
			outState.putParcelable(bundle_pendingTrackItem, pendingTrackItem);
        }
		outState.putString(bundle_htmlBad7, lastFailedUrl);
        outState.putBoolean(bundle_showingTrackInfo, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(bundle_trackInfoScrollY, trackInfoScrollY);
			}
		}
		outState.putString(bundle_trackInfoTitle, trackInfoTitle);
		outState.putString(bundle_trackInfoAlbum, trackInfoAlbum);
		outState.putString(bundle_trackInfoArtist, trackInfoArtist);
		outState.putString(bundle_trackInfoYear, trackInfoYear);
		outState.putString(bundle_trackInfoShoutcast, trackInfoShoutcast);
		outState.putString(bundle_trackInfoDescription, trackInfoDescription);
		outState.putBoolean(bundle_progress, progressPending);
		outState.putBoolean(bundle_refresh, refreshNeeded);
		outState.putBoolean(bundle_expandable, playlistExpandable);
		outState.putString(bundle_statusText, statusText);
	}

	/**
	 * Leaving by the Home key stops playback, except while a configuration change is in progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		// User left the activity; stop playback.
		if(audioService != null && !configChanging && audioService.isPlaying()) {
			Intent serviceIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
		    startService(serviceIntent);            	
		}
	}

	/**
	 * serviceBinding blocks a second bindService while one is still waiting for
	 * onServiceConnected. Each receiver is registered only when its field is null, and onStop
	 * unregisters it and sets it back to null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Start the AudioService.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The audio service is bound through SoundboardService with a START action and the
			// player type extra, and the cache service is bound in the same step. Both binds are
			// guarded by the audio flags alone.
			Intent startIntent = new Intent("com.cyritix.coolestnotificationsounds.soundboard.action.START",
					null, this, SoundboardService.class);
			startIntent.putExtra("com.cyritix.coolestnotificationsounds.extra.PLAYER_TYPE", 1);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
        
        // Set audio change registration.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyritix.coolestnotificationsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyritix.coolestnotificationsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio45579.AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

		// Setup the set ringtone service.
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyritix.coolestnotificationsounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}

		// Setup playlist manager reception.
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyritix.coolestnotificationsounds.Audio45579.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
                broadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}
	}

	/**
	 * The list is saved only if it is expandable and the manager isn't already saving or expanding
	 * it. The sync task is cancelled, and the service is unbound with both bind flags reset so
	 * onStart binds again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the manager is saving or expanding it.
		if(playlistExpandable && !Audio45579_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			// Cancelling stops the sync loop between rows and keeps onPostExecute from redrawing a
			// list that is leaving the screen.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Disconnect from audio service.
        if(serviceBound || serviceBinding) {
        	// unbindService runs even while a bind is still waiting, so a connection that arrives
        	// late is not kept.
        	unbindService(audioConnection);
        	serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        }
        
        // Deregister the audio service event receiver.
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

		// Deregister the ringtone helper event receiver.
		if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Deregister the playlist manager event receiver.
		if(playlistReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		
		// The refresh animation is collapsed and progressPending cleared as the screen leaves
		// view.
		hideRefreshProgress();
	}
		
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if("com.cyritix.coolestnotificationsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        }
	        else if("com.cyritix.coolestnotificationsounds.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }
	}

}
