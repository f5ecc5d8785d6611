package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's camera; the ones the app opened and has not released are kept so the host can feed them frames. */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {
    public static final List<Camera> opened = new CopyOnWriteArrayList<>();

    @Implementation
    protected static Camera open(int id) {
        Camera camera = ShadowCamera.open(id);
        opened.add(camera);
        return camera;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        opened.removeIf(c -> Shadow.extract(c) == this);
    }
}
