/*
 * Receives the result of a camera permission check: when every requested permission is granted it
 * opens the camera screen for the stored zone name, otherwise it posts an error notice through the
 * fragment's toaster.
 */
package app;

import com.daldezo.turf.android.activity.CameraActivity;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import se.turfwars.android.R;

class CameraPermissionListener implements MultiplePermissionsListener {
    private final TurfMapFragment fragment;
    private final String zoneName;

    CameraPermissionListener(TurfMapFragment fragment, String zoneName) {
        this.fragment = fragment;
        this.zoneName = zoneName;
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
        // No rationale is shown; the token resumes the pending request straight away.
        permissionToken.continuePermissionRequest();
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
        if (multiplePermissionsReport.areAllPermissionsGranted()) {
            CameraActivity.start(this.fragment, this.zoneName);
        } else {
            this.fragment.toaster.postNotice(R.string.camera_open_error);
        }
    }
}
