/*
 * Holds app-wide state in an Application subclass that the rest of the app reaches through the
 * static instance set in onCreate. Startup opens the local database and leaves it open, counts
 * stored trainings, restores a logged-in user from the session store, and configures the image
 * loader. Later calls fill in the rest on demand. recoverTrainings resets training rows and starts
 * text to speech once per process. getMode derives the mode from recent trainings. The geoid model
 * loads synchronously or on a background thread, and both paths are guarded by the shared lock.
 * The sync and download flags are plain fields that callers set and read.
 */
package com.obtania.android;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.GpsSatellite;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.obtania.android.logic.Mode;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import app.cache.CacheManager;
import app.session.SessionStore;
import app.local.storage.LocalDatabase;
import app.local.storage.PictureStorage;
import app.tracking.ExportTask;
import app.tracking.SportMapper;
import app.util.DateUtils;
import app.voice.SpeechAnnouncer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import egm.geoid.GeoidModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Main application entry component, provides access to singletons.
 */
public class MainApp extends Application {
    public static final String TAG = MainApp.class.getName();

    /**
     * Singleton, main application instance
     */
    public static MainApp instance;
    
    /**
     * Opened in onCreate and left open for the process lifetime. onTerminate closes its helper and
     * sets this field to null.
     */
    public LocalDatabase storage;

    /**
     * Resource managers
     */
    public CacheManager cacheManager;
    /**
     * Stays null until the text to speech engine reports success with a supported language, so
     * getTtsHelper can return null.
     */
    public SpeechAnnouncer ttsHelper;
    /**
     * Built in onCreate and also installed as the image loader's default options, so display calls
     * without explicit options use these settings.
     */
    public DisplayImageOptions imageOptions;

    /**
     * Current export task
     */
    public ExportTask exportTask;

    /**
     * GPS and TTS-specific members
     */
    public TextToSpeech tts;
    /**
     * Null until loadGeoidFile parses the asset successfully. It is checked and assigned only
     * while lock is held.
     */
    public GeoidModel geoid;
    /**
     * Created in onCreate, so loadGeoidDelayed, loadGeoidFile and getGeoid must not run before
     * onCreate.
     */
    public Lock lock;
    /**
     * Stays null until someone calls setSatellites.
     */
    public List<GpsSatellite> satellites;

    /**
     * Information about user data holding active objects
     */
    public Mode mode;
    /**
     * Null when no one is logged in, and isLoggedUser then returns false.
     */
    public User user;
    /**
     * Updated only when a picture path is found, so it can still hold the previous user's path
     * after setUser.
     */
    public String loggedPicturePath;
    
    /**
     * Session manager
     */
    public SessionStore session;

    /**
     * Additional system flags
     */
    public long trainingCount;
    public boolean syncInProgress;
    public boolean trackDownloading;
    /**
     * Moves from 0 to 1 to 2 in recoverTrainings. isRecovered reports true only at 2.
     */
    public int recoveryState;
    
    /**
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any other setup; every later step in this method passes this reference as its
        // context.
        instance = this;
        
        //Open database
        storage = LocalDatabase.getInstance(instance);
        
        //Leave database opened
        storage.open();        
        // Counted once at startup from the training table. Nothing in this class refreshes it when
        // rows change.
        trainingCount = DatabaseUtils.queryNumEntries(storage.database, "training");
        
        lock = new ReentrantLock();
        
        //Create session
        session = new SessionStore(instance);
        // The stored id is converted with Long.valueOf, so a non-numeric id throws
        // NumberFormatException and aborts startup.
        if (session.isLoggedIn()) 
            setUser(storage.getUser(Long.valueOf(session.getUserId()), false, false));
        
        cacheManager = new CacheManager(this);
        
        //Initialize image loading support: display options
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        // A null drawable shows nothing while an image loads. An empty URI or a failed load shows
        // the launcher icon instead.
        optionsBuilder.showImageOnLoading((Drawable) null);
        optionsBuilder.showImageForEmptyUri(R.drawable.ic_launcher);
        optionsBuilder.showImageOnFail(R.drawable.ic_launcher);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. For example, a 1000x1000
        // bitmap takes 2,000,000 bytes instead of 4,000,000.
        optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        imageOptions = optionsBuilder.build();
        
        //Loader configuration with a single thread and the options above; build() fills in the
        //default disk cache ("uil-images"), memory cache, downloader and decoder
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        // A pool of one thread makes images load one after another.
        configBuilder.threadPoolSize(1);
        configBuilder.defaultDisplayImageOptions(imageOptions);
        ImageLoaderConfiguration config = configBuilder.build();
        
        // The library's singleton must be initialised before any display call. This runs once per
        // process here.
        ImageLoader.getInstance().init(config);
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        
        //Close database
        SQLiteOpenHelper temp = storage.dbHelper; //to avoid null pointer while closing eventually
        
        if (temp != null)
            temp.close();
        
        // Any code that uses storage after termination will find it null.
        storage = null;
        
        //Stop text to speech
        TextToSpeech tts = this.tts;
        if (tts != null) {
            tts.stop();
            this.tts.shutdown();
        }
    }
    
    public ExportTask getExportTask() {
        return exportTask;
    }

    public void setExportTask(ExportTask exportTask) {
        this.exportTask = exportTask;
    }
    
    /**
     * Creates the engine asynchronously. The listener runs later, so ttsHelper is still null when
     * this method returns, and a second call replaces the tts field with a new engine.
     */
    public final void initTextToSpeech() {
        final Object lockObject = new Object(); 

        synchronized (lockObject) {
            this.tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    synchronized (lockObject) {
                        // Helper creation is skipped when initialization failed or the field is
                        // null when the callback arrives.
                        if (status == TextToSpeech.SUCCESS && MainApp.this.tts != null) {
                            // Only the English result decides whether the helper is created. The
                            // Italian switch below does not change languageResult.
                            int languageResult = MainApp.this.tts.setLanguage(Locale.ENGLISH);

                            // equals is exact: ITALIAN is "it" and ITALY is "it_IT". A default
                            // such as "it_CH" keeps English.
                            if (Locale.getDefault().equals(Locale.ITALIAN) || Locale.getDefault().equals(Locale.ITALY)) {
                                MainApp.this.tts.setLanguage(Locale.ITALIAN);
                            }

                            if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e(TAG, "TTS: this Language is not supported!");
                            } else {
                                ttsHelper = new SpeechAnnouncer(MainApp.this, tts);
                            }
                        } else {
                            Log.e(TAG, "TTS: initilization failed!");
                        }
                    }
                }
            });        
        }
    }
    
    /**
     * Passes a null list. What getDominantMode returns for null decides the new mode.
     */
    public void reloadMode() {
        updateMode((List<Training>) null);
    }
    
    public boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // The result is also true while a connection is still being set up, and false when there
        // is no active network.
        return activeInfo != null && activeInfo.isConnectedOrConnecting();
    }
    
    public List<GpsSatellite> getSatellites() {
        return satellites;
    }
    
    public long getTrainingCount() {
        return trainingCount;
    }

    public Mode getMode() {
        // Computed lazily from storage.getTrainingsDescending(0, 10, false, false), then reused
        // until updateMode or reloadMode replaces it.
        if (mode == null) 
            updateMode(storage.getTrainingsDescending(0, 10, false, false));
        
        return mode;
    }

    public boolean isSyncInProgress() {
      return syncInProgress;
    }

    public boolean isTrackDownloading() {
        return trackDownloading;
    }

    public void loadGeoidDelayed(final int delayMillis) {
        lock.lock();
        // Only the null check happens under the lock; the load itself happens on the new thread.
        // Two calls before loading finishes can start two threads, and the second thread finds
        // geoid set and just logs a warning.
        if (geoid == null) {
            Thread geoidLoader = new Thread() {
                @Override
                public void run() {
                    try {
                        // An interrupt during the sleep is caught below, and the model is then not
                        // loaded.
                        sleep(delayMillis);
                        loadGeoid(MainApp.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // Minimum priority keeps the file parse from competing with UI work.
            geoidLoader.setPriority(Thread.MIN_PRIORITY);
            geoidLoader.start();
        }
        lock.unlock();
    }

    public void setTrackDownloading(boolean downloading) {
        this.trackDownloading = downloading;
    }

    public void setSatellites(List<GpsSatellite> sats) {
        this.satellites = sats;
    }
    
    public void updateMode(List<Training> trainings) {
        this.mode = SportMapper.getDominantMode(user, trainings);
    }

    public boolean isLoggedUser(long userId) {
        // Compares against the current user's uuid and returns false when no user is set.
        return user != null && user.uuid == userId;
    }

    //Loader helper methods
    public static void loadGeoid(MainApp app) {
        app.loadGeoidFile();
    }

    public final void loadGeoidFile() {
        InputStream is = null;
        try {
            Log.d(TAG, "Locking EGM96 lock");
            // Callers block here while another thread parses the file, then see geoid already set.
            // Any exception leaves geoid null, so the next call tries again.
            lock.lock();
            if (geoid == null) {
                Log.d(TAG, "Trying to open EGM96 file");
                is = getAssets().open("WW15MGH.DAC");
                geoid = new GeoidModel(is);
            } else {
                Log.w(TAG, "EGM96 already initialized");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "Releasing EGM96 lock");
            // The lock is released before the stream is closed, and a close failure is only
            // printed.
            lock.unlock();
            
            if (is != null) {
                try {
                    Log.d(TAG, "Closing EGM96 file");
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setUser(User user) {
        this.user = user;
        
        Log.d(TAG, "Logged user changed = " + (this.user == null ? null : this.user.email));

        // With a null user, loggedPicturePath keeps its old value.
        if (this.user != null) {
            PictureStorage util = new PictureStorage();

            String picturePath = util.getUserPicturePath(Long.valueOf(this.user.uuid));

            if (picturePath != null) {
                this.loggedPicturePath = picturePath;

                Log.i(TAG, "Logged picture path: " + this.loggedPicturePath);
            }
        }
    }
    
    public void setSyncInProgress(boolean syncInProgress) {
      this.syncInProgress = syncInProgress;
    }

    public User getCurrentUser() {
        return user;
    }

    public String getLoggedPicturePath() {
        return loggedPicturePath;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }
    
    /**
     * Puts trainings left in status 2 back to status 1, cleans old cached entries and starts text to speech.
     */
    public void recoverTrainings() {
        // Only the first call does any work. If the update throws, recoveryState stays 1,
        // isRecovered stays false and no later call retries.
        if (recoveryState == 0) {
            recoveryState = 1;
            
            SQLiteDatabase db = storage.database;
            
            ContentValues updates = new ContentValues();
            // Every row whose status is 2 gets status 1 and a fresh lastEdit. For example, three
            // such rows give a logged count of 3.
            updates.put("status", 1);
            updates.put("lastEdit", DateUtils.nowString());
            
            String where = "status = ?";
            String[] whereValues = { "2" };
            
            try {
                // The update runs in a transaction. endTransaction in finally rolls it back unless
                // setTransactionSuccessful was reached.
                db.beginTransaction();
                
                int count = db.update(
                    "training", 
                    updates, 
                    where, 
                    whereValues
                );
                
                Log.d("TrainingStorageUtil", "Recovery trainings procedure completed for " + count + " trainings");
                
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            
            //Clean entries older than one day
            cacheManager.statsCache.fileCache.deleteExpired(86400000L);
            
            // Text to speech starts here, not in onCreate, so ttsHelper stays null until recovery
            // has run.
            initTextToSpeech();
            
            recoveryState = 2;
        }
    }
    
    public boolean isRecovered() {
        return recoveryState == 2;
    }

    public GeoidModel getGeoid() {
        // Loads synchronously on the calling thread when needed. It returns null if loading fails.
        if (geoid == null)
            loadGeoidFile();
        
        return geoid;
    }

    public SpeechAnnouncer getTtsHelper() {
        return ttsHelper;
    }
    
    public DisplayImageOptions getImageOptions() {
        return imageOptions;
    }
}
