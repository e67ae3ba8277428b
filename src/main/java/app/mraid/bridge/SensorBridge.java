/*
 * Streams accelerometer readings to the ad page while the page has started listening. start
 * registers a listener once, and each reading is negated and sent to the page's
 * AccelerometerHandler as a JavaScript call through the ScriptEvaluator. stop unregisters it so
 * start can register again.
 */
package app.mraid.bridge;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.JavascriptInterface;

import ad.banner.ScriptEvaluator;

public class SensorBridge {
  private SensorManager sensorManager;
  private AccelerometerListener accelerometerListener;
  private ScriptEvaluator scriptRunner;
  private Sensor sensor;
  /**
   * Keeps start from registering the same listener twice.
   */
  private boolean listening;

  public SensorBridge(Context context, ScriptEvaluator runner) {
    scriptRunner = runner;
    accelerometerListener = new AccelerometerListener();
    listening = false;
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
  }

  /**
   * No-op without an evaluator, since readings would have nowhere to go; otherwise registers once
   * at game rate.
   */
  @JavascriptInterface
  public synchronized void start() {
    if (scriptRunner == null) {
      return;
    }

    if (!listening) {
      sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      sensorManager.registerListener(accelerometerListener, sensor, SensorManager.SENSOR_DELAY_GAME);
      listening = true;
    }
  }

  @JavascriptInterface
  public void stop() {
    if (sensorManager != null) {
      sensorManager.unregisterListener(accelerometerListener);
      listening = false;
    }
  }

  // Forwards negated accelerometer readings to the page's JavaScript handler.
  private class AccelerometerListener implements SensorEventListener {
    /**
     * Each axis is negated, e.g. readings (0.1, -9.8, 0.3) are sent as [-0.1, 9.8, -0.3]. The
     * script catches its own errors so a missing handler in the page only logs.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
      if (scriptRunner == null) {
        return;
      }

      float xaccel = -1 * event.values[0];
      float yaccel = -1 * event.values[1];
      float zaccel = -1 * event.values[2];

      String toEval = "try {AccelerometerHandler.onSensorChanged([" + xaccel + ", " + yaccel + ", " + zaccel + "]);} catch(err) {Log.d('AccelerometerListener#onSensorChanged: ' + err);}";
      scriptRunner.evaluate(toEval);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
  }
}
