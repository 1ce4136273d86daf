package events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

    @Test
    public void aRotationToLandscapeIsRecordedAndTurnsTheCapture() throws Exception {
        // The accelerometer is added before recording starts. The events below reach only
        // listeners already registered with the manager.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(accelerometer);
        Recording.start();
        String session = Recording.session().sessionName;
        RuntimeEnvironment.setQualifiers("+land"); // the device turned onto its side: gravity along x
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{9.81f, 0, 0}).build());
        // The session manager reports the rotation in degrees, while the record holds the
        // Surface.ROTATION_90 constant.
        assertEquals(90, SmartlookCore.INSTANCE.getSessionManager().getRotation());
        SmartlookCore.INSTANCE.stopRecording();

        JSONArray orientations = Recording.recorded(session, "orientation_events");
        assertEquals(1, orientations.length());
        assertEquals(Surface.ROTATION_90, orientations.getJSONObject(0).getInt("orientation"));
    }
}
