/*
 * Adds an error flag to a view's saved state, stored as one int after the base state in the
 * parcel.
 */
package app.textinput;

import android.os.Parcel;
import android.os.Parcelable;

import viewstate.BaseSavedState;

public final class TextInputSavedState extends BaseSavedState {
    public static final Parcelable.Creator<TextInputSavedState> CREATOR = new parcel.SavedStateCreator(3);
    public boolean hasError;

    public TextInputSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // Must be read after the base state, in the same order writeToParcel writes it; only 1
        // restores true.
        this.hasError = parcel.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i5) {
        super.writeToParcel(parcel, i5);
        parcel.writeInt(this.hasError ? 1 : 0);
    }

    public TextInputSavedState(Parcelable superState) {
        super(superState);
    }
}
