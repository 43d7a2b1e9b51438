/*
 * Rebuilds a ModuleInstallStatusUpdate from a safe-parcel. Fields 1 to 5 are the session id,
 * install state, bytes downloaded, total bytes to download and error code; any other id is
 * skipped. The int fields default to 0, while the two byte counts are boxed Longs that stay null
 * when absent.
 */
package moduleinstall.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ModuleInstallStatusUpdateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int errorCode = 0;
        int sessionId = 0;
        int installState = 0;
        // Boxed so that a missing count stays null instead of reading as 0.
        Long bytesDownloaded = null;
        Long totalBytesToDownload = null;
        // Each header names its field; the nested checks route ids 1 to 5, and a field that
        // repeats overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    if (fieldId != 3) {
                        if (fieldId != 4) {
                            if (fieldId != 5) {
                                SafeParcelReader.skipUnknownField(parcel, header);
                            } else {
                                errorCode = SafeParcelReader.readInt(parcel, header);
                            }
                        } else {
                            totalBytesToDownload = SafeParcelReader.readLongObject(parcel, header);
                        }
                    } else {
                        bytesDownloaded = SafeParcelReader.readLongObject(parcel, header);
                    }
                } else {
                    installState = SafeParcelReader.readInt(parcel, header);
                }
            } else {
                sessionId = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Throws if reading stopped anywhere but the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The arguments follow the constructor's order, not the field ids: the error code from
        // field 5 goes last.
        return new ModuleInstallStatusUpdate(sessionId, installState, bytesDownloaded, totalBytesToDownload, errorCode);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ModuleInstallStatusUpdate[i];
    }
}
