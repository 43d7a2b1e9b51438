/*
 * Rebuilds a ModuleAvailabilityResponse from a safe-parcel. Field 1 is the modules-available flag
 * and field 2 the availability status; they default to false and 0 when absent. Fields with any
 * other id are skipped, so extra fields do not stop the read.
 */
package moduleinstall.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ModuleAvailabilityResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean modulesAvailable = false;
        int availabilityStatus = 0;
        // Reads headers until the end offset from validateObjectHeader; a field that repeats
        // overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    availabilityStatus = SafeParcelReader.readInt(parcel, header);
                }
            } else {
                modulesAvailable = SafeParcelReader.readBoolean(parcel, header);
            }
        }
        // Throws if the read position is not exactly at that end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ModuleAvailabilityResponse(modulesAvailable, availabilityStatus);
    }

    @Override
    public final Object[] newArray(int i) {
        // Typed array, so callers get ModuleAvailabilityResponse[] rather than Object[].
        return new ModuleAvailabilityResponse[i];
    }
}
