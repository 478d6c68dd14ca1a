/*
 * Supplies the device location as a "latitude,longitude,UTC time" string and caches the latest
 * value in a static field that the outer class and its nested manager share. getLastLocation
 * reuses that cached string while its timestamp check passes. Otherwise it asks the nested
 * manager, which reads each provider's last known fix, keeps the newest and falls back to the
 * location stored in preferences. getForceUpdatedLocation first obtains the fine-location
 * permission, then subscribes to a shared single-update request that runs on a dedicated handler
 * thread and times out after five seconds. Both paths write their result back into the cached
 * string.
 */
package com.lanravo.util;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.Rx.RxJavaHelper;

import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocationUtils {
  private static final String TAG = "LOCATION_UTILS";
  /**
   * SimpleDateFormat is not thread-safe, so every parse and format in this class locks on this
   * instance. The 'Z' is a literal, which is why the static block forces the zone to GMT.
   */
  private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

  static {
    ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  @Inject PermissionUtils mPermissions;

  private final LocationUpdateManager mUpdateManager;
  /**
   * Shared cache of the last location string. Both the single-update stream and getLocation write
   * it, and being static it outlives any one instance.
   */
  static private String sLastLocation;

  @Inject
  LocationUtils(Context context, PreferencesManager.LanravoManager lanravoPreferences) {
    mUpdateManager =
        new LocationUpdateManager(
            (LocationManager) context.getSystemService(Context.LOCATION_SERVICE), lanravoPreferences);
  }

  /**
   * Returns true only when the cache has exactly three comma-separated parts and the third parses
   * as a time before now. A null cache, any other part count or a parse failure gives false.
   */
  private Boolean isValidTimestamp() {
    if (sLastLocation != null) {
      ContraUtils.log(TAG, "d", "Location: " + sLastLocation);
      String[] locationArr = sLastLocation.split(",");
      if (locationArr.length == 3) {
        ContraUtils.log(TAG, "d", "Location timestamp: " + locationArr[locationArr.length - 1]);
        try {
          Date locationDate;
          synchronized (ISO_DATE_FORMAT) {
            locationDate = ISO_DATE_FORMAT.parse(locationArr[locationArr.length - 1]);
          }
          Date currentDate = new Date();
          ContraUtils.log(TAG, "d", "Location timestamp is past: " + locationDate.before(currentDate));
          return locationDate.before(currentDate);
        } catch (final ParseException e) {
          return false;
        }
      }
    }

    return false;
  }

  /**
   * Serves the cache when it passes isValidTimestamp. Otherwise the cache is cleared first, so
   * getLocation cannot hand back the old value through its own early return. A fresh lookup then
   * runs only with fine-location permission, and without it the result is null.
   */
  public String getLastLocation() {
    if (sLastLocation == null  || !isValidTimestamp()) {
      sLastLocation = null;

      String location = null;
      if (mPermissions.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
        location = mUpdateManager.getLocation();
      }

      return location;
    } else {
      return sLastLocation;
    }
  }

  /**
   * Requests the location permission, then initiates a single location update. Passes null to
   * the consumer if the permission is not granted.
   *
   * @param consumer the observer of the location updates
   */
  public void getForceUpdatedLocation(Consumer<String> consumer) {
    mPermissions.requestPermission(
        Manifest.permission.ACCESS_FINE_LOCATION,
        (permission, allowed) -> {
          if (!allowed) {
            try {
              consumer.accept(null);
            } catch (Exception e) {
              e.printStackTrace();
            }
            return;
          }

          // The observable is shared, so a call made while a request is in flight joins that
          // request instead of starting a second one.
          mUpdateManager.getLocationUpdateObservable().subscribe(consumer);
        });
  }

  static class LocationUpdateManager {

    private static final String LOCATION_HANDLER_THREAD = "location.handlerThread";
    /**
     * Milliseconds. The timeout applies to the whole update stream, and the resulting error is
     * absorbed by onErrorResumeNext in the constructor.
     */
    private static final int LOCATION_UPDATE_TIMEOUT = 5000;

    private final LocationManager mLocationManager;
    private final PreferencesManager.LanravoManager mLanravoPreferences;
    private final Observable<String> mUpdateObservable;
    private HandlerThread mHandlerThread = null;

    LocationUpdateManager(
        LocationManager locationManager, PreferencesManager.LanravoManager lanravoPreferences) {
      mLanravoPreferences = lanravoPreferences;
      mLocationManager = locationManager;
      // Order matters: map to a string, bound by the timeout, cache each value, then release the
      // handler thread and log when the stream ends for any reason. share() lets concurrent
      // subscribers use one location request. onErrorResumeNext sits after share(), so each
      // subscriber gets RxJavaHelper's null observable in place of a timeout or other error.
      mUpdateObservable =
          Observable.create(getLocationObservableOnSubscribe())
              .map(locationToString())
              .timeout(LOCATION_UPDATE_TIMEOUT, TimeUnit.MILLISECONDS)
              .doOnNext(locationString -> sLastLocation = locationString)
              .doFinally(() -> quitHandlerThreadSafely())
              .doFinally(logLocation("getLocationUpdateObservable"))
              .share()
              .onErrorResumeNext(RxJavaHelper.getNullObservable());
    }

    private Action logLocation(String function) {
      return () ->
          ContraUtils.log(
              TAG, "i", String.format(Locale.getDefault(), "%s: %s", function, sLastLocation));
    }

    private ObservableOnSubscribe<Location> getLocationObservableOnSubscribe() {
      // Each subscription registers a fresh listener. The first fix is emitted and the stream
      // completes, and setCancellable removes the listener when the subscriber disposes, including
      // on timeout.
      return e -> {
        LanravoLocationListener listener =
            new LanravoLocationListener() {
              @Override
              public void onLocationChanged(Location location) {
                if (e.isDisposed()) {
                  return;
                }
                e.onNext(location);
                e.onComplete();
              }
            };
        ContraUtils.log(TAG, "i", "Request Single Location Update");
        e.setCancellable(() -> mLocationManager.removeUpdates(listener));
        mLocationManager.requestSingleUpdate(getCriteria(), listener, getLooperSafely());
      };
    }

    private Criteria getCriteria() {
      Criteria criteria = new Criteria();
      criteria.setPowerRequirement(Criteria.POWER_LOW);
      criteria.setAccuracy(Criteria.ACCURACY_FINE);
      return criteria;
    }

    /**
     * Reuses the handler thread while it is alive. Once quitSafely has ended it, the next request
     * starts a new thread, so callbacks get a looper that is running.
     */
    private Looper getLooperSafely() {
      if (mHandlerThread == null || !mHandlerThread.isAlive()) {
        mHandlerThread = new HandlerThread(LOCATION_HANDLER_THREAD);
        mHandlerThread.start();
      }

      return mHandlerThread.getLooper();
    }

    /**
     * The timestamp records when the string was built, not the time of the fix. With a null locale
     * the decimal separator is always a dot, which keeps the commas unambiguous; for example 37.5,
     * -122.25 produces "37.500000,-122.250000,<UTC time>".
     */
    static Function<Location, String> locationToString() {
      return location -> {
        synchronized (ISO_DATE_FORMAT) {
          return String.format(
              (Locale) null,
              "%.6f,%.6f,%s",
              location.getLatitude(),
              location.getLongitude(),
              ISO_DATE_FORMAT.format(new Date()));
        }
      };
    }

    private void quitHandlerThreadSafely() {
      if (mHandlerThread != null) {
        mHandlerThread.quitSafely();
      }
    }

    /**
     * Blocks the calling thread until a value arrives. Providers with no last known fix are
     * dropped and the rest are reduced to the newest. With none left, reduce yields an empty Maybe
     * and the value from preferences is used instead. The result becomes the new cache.
     */
    String getLocation() {
      if (sLastLocation != null)   return sLastLocation;
      return Observable.fromIterable(mLocationManager.getAllProviders())
          .filter(provider -> mLocationManager.getLastKnownLocation(provider) != null)
          .map(mLocationManager::getLastKnownLocation)
          .reduce(compareLocations())
          .map(locationToString())
          .switchIfEmpty(getMaybeStoredLocation())
          .doOnSuccess(locationString -> sLastLocation = locationString)
          .doFinally(logLocation("getLocation"))
          .blockingGet();
    }

    /**
     * Passively compares two locations to return the most recently updated location.
     *
     * @return a BiFunction to call upon the LocationManager's available location providers.
     */
    private BiFunction<Location, Location, Location> compareLocations() {
      return (prev, next) -> {
        if (prev != null && next != null) {
          // A tie keeps next. Example: prev time 1000 with next 2000 returns next, and 3000 with
          // 2000 returns prev.
          return prev.getTime() > next.getTime() ? prev : next;
        }
        if (prev == null && next == null) {
          return null;
        }
        return prev == null ? next : prev;
      };
    }
    private MaybeSource<String> getMaybeStoredLocation() {
      // Emits whatever the preferences hold as the last location.
      return observer -> observer.onSuccess(mLanravoPreferences.getLastLocation());
    }

    Observable<String> getLocationUpdateObservable() {
      return mUpdateObservable;
    }

    /**
     * Stubs the status and provider-enabled callbacks, so the anonymous listener only has to
     * supply onLocationChanged.
     */
    abstract static class LanravoLocationListener implements LocationListener {
      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {}

      @Override
      public void onProviderEnabled(String provider) {}
    }
  }
}
