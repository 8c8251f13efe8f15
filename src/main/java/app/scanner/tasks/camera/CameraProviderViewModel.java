/*
 * Holds the CameraX camera provider for a screen in a view model and publishes it through live
 * data once its future is handed over.
 */
package app.scanner.tasks.camera;

import android.app.Application;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public final class CameraProviderViewModel extends AndroidViewModel {
    public Application application;
    public MutableLiveData<ProcessCameraProvider> cameraProviderData;

    public CameraProviderViewModel(final Application application) {
        super(application);
        this.application = application;
    }

    public void onProviderReady(ListenableFuture<ProcessCameraProvider> providerFuture) {
        try {
            // get() blocks until the future is done, and setValue must run on the main thread. On
            // failure the error is logged and the live data keeps its old value.
            this.cameraProviderData.setValue(providerFuture.get());
        }
        catch (ExecutionException | InterruptedException exception) {
            Log.e(CameraProviderViewModel.class.getName(), "Unhandled exception", exception);
        }
    }
}
