package stubs;

import com.example.sony.deviceownerapp.ISignageWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Sony device-owner service: it records each call instead of rebooting the
 * screen or changing its picture.
 */
public class SonyService extends ISignageWrapper.Stub {

    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public void rebootSystem() {
        calls.add("rebootSystem");
    }

    @Override
    public void setPictureBrightness(String pictureMode, int brightness) {
        calls.add("setPictureBrightness " + pictureMode + " " + brightness);
    }

    public List<String> calls() {
        return calls;
    }
}
