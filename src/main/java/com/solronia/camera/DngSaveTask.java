package com.solronia.camera;

import android.content.Context;
import android.hardware.camera2.DngCreator;
import android.media.Image;
import android.net.Uri;

import com.solronia.snap.exif.ExifReader;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the next raw image to filePath as DNG. It then records the file in the media store and
 * releases rawSemaphore.
 */
final class DngSaveTask implements Runnable {
    final String displayName;
    final Context context;
    final Camera2Proxy camera;
    final String filePath;

    DngSaveTask(Camera2Proxy camera, String filePath, Context appContext, String name) {
        this.camera = camera;
        this.filePath = filePath;
        context = appContext;
        displayName = name;
    }

    @Override
    public final void run() {
        // Requires characteristics from onOpened and a lastResult from a completed capture.
        DngCreator creator = new DngCreator(camera.manager.cameraCharacteristics, camera.lastResult);
        // Converts the rotation in degrees to an EXIF orientation tag.
        creator.setOrientation(ExifReader.rotationToOrientation(camera.manager.parameters.rotation));

        Image image = null;
        boolean written = false;
        try {
            image = camera.rawImageReader.acquireNextImage();
            try (FileOutputStream stream = new FileOutputStream(filePath)) {
                creator.writeImage(stream, image);
            }
            written = true;
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            // The reader throws when too many images are held, and writeImage when it got none.
            e.printStackTrace();
        }

        // The file is registered only when it was written, and the image closed when one was
        // acquired. The semaphore is released either way.
        if (written) {
            Uri imageUri = CameraStorage.getImageUriForPath(context.getContentResolver(), filePath);
            CameraStorage.updateImage(context, context.getContentResolver(), imageUri, displayName, null,
                    camera.manager.parameters.rotation, null, image.getWidth(), image.getHeight(), 32, 0, null);
        }
        if (image != null) image.close();
        camera.rawSemaphore.release();
    }
}
