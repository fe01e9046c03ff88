/*
 * Checks that an orientation controller attached to a camera capture picks the capture's shape
 * vertices from the display rotation together with accelerometer gravity, and leaves them alone
 * once detached. setUp registers a simulated accelerometer and cameras before building the
 * capture. turn() rotates the default display, delivers one gravity reading to the sensor
 * listeners and waits for the capture to settle. shapeVertices() then reads the capture's vertex
 * buffer by reflection, to compare it with the GLHelper presets.
 */
package com.ixvivel.android.medialib.videocapture;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import com.ixvivel.android.medialib.RobolectricHost;
import com.ixvivel.android.medialib.videocapture.gl.GLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.nio.FloatBuffer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CaptureOrientationControllerTest {

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private CameraCapture capture;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        sensorManager = context.getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added to the shadow manager so that sendSensorEventToListeners in turn()
        // can reach any listener registered for it.
        Shadows.shadowOf(sensorManager).addSensor(accelerometer);
        RobolectricHost.addCameras();
        capture = new CameraCapture(RobolectricHost.config(), null);
    }

    @After
    public void tearDown() throws InterruptedException {
        capture.release();
        // Waiting for the capture to end after release keeps its background work from running on
        // into the next test.
        RobolectricHost.awaitEnd(capture);
    }

    /**
     * Turns the display and sends the gravity of a device held at that sensor angle.
     */
    private void turn(int displayRotation, int sensorAngle) {
        Shadows.shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(displayRotation);
        // The angle becomes a gravity vector of 9.8 split between x and y. An angle of 0 gives
        // about (0, 9.8), 90 gives (-9.8, 0), 180 gives (0, -9.8), 270 gives (9.8, 0) and 45 gives
        // about (-6.93, 6.93).
        double radians = Math.toRadians(90 - sensorAngle);
        float[] values = {(float) (-9.8 * Math.cos(radians)), (float) (9.8 * Math.sin(radians)), 0f};
        Shadows.shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        // Settling before returning lets the assertion see the vertices the capture chose for this
        // reading.
        RobolectricHost.settle(capture);
    }

    private FloatBuffer shapeVertices() {
        FloatBuffer buffer = RobolectricHost.handlerField(capture, "cameraShapeVerticesBuffer");
        // FloatBuffer.equals compares only the elements from position to limit, so the position is
        // rewound before each comparison.
        buffer.position(0);
        return buffer;
    }

    @Test
    public void displayRotationSwapsInTurnedVertices() {
        CaptureOrientationController controller =
                CaptureOrientationController.attach(RuntimeEnvironment.getApplication(), capture);

        turn(Surface.ROTATION_90, 270);
        assertEquals(GLHelper.getShapeVerticesBuffer(GLHelper.SquareVertices270), shapeVertices());

        // Upside down is ignored, and a sensor angle between quadrants changes nothing.
        turn(Surface.ROTATION_180, 180);
        assertEquals(GLHelper.getShapeVerticesBuffer(GLHelper.SquareVertices270), shapeVertices());
        turn(Surface.ROTATION_270, 45);
        assertEquals(GLHelper.getShapeVerticesBuffer(GLHelper.SquareVertices270), shapeVertices());

        turn(Surface.ROTATION_270, 90);
        assertEquals(GLHelper.getShapeVerticesBuffer(GLHelper.SquareVertices90), shapeVertices());

        // An upright display with upright gravity brings back the unturned default vertices.
        turn(Surface.ROTATION_0, 0);
        assertEquals(GLHelper.getShapeVerticesBuffer(), shapeVertices());

        // After detach, a turned reading no longer reaches the capture, so the default vertices
        // stay.
        controller.detach();
        turn(Surface.ROTATION_90, 270);
        assertEquals(GLHelper.getShapeVerticesBuffer(), shapeVertices());
    }
}
