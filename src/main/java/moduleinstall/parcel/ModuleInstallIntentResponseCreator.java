/*
 * Rebuilds a ModuleInstallIntentResponse from a safe-parcel. Its only known field, id 1, holds a
 * PendingIntent read through PendingIntent.CREATOR, and every other field is skipped.
 */
package moduleinstall.parcel;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallIntentResponse;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ModuleInstallIntentResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        PendingIntent pendingIntent = null;
        // If field 1 is absent the response gets a null PendingIntent; if it repeats, the last one
        // read is kept.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) != 1) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                pendingIntent = (PendingIntent) SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
            }
        }
        // Throws if reading did not finish exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ModuleInstallIntentResponse(pendingIntent);
    }

    @Override
    public final Object[] newArray(int i) {
        return new ModuleInstallIntentResponse[i];
    }
}
