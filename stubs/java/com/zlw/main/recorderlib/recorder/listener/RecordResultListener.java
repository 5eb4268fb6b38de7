// Stand-in for RecordManager (com.zlw.main.recorderlib), which can't be had here (not served on Maven Central).
package com.zlw.main.recorderlib.recorder.listener;

import java.io.File;

public interface RecordResultListener {
    /** The finished recording; called on the main thread. */
    void onResult(File result);
}
