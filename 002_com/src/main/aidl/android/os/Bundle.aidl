// Declares the platform's Bundle for the aidl tool, which has no framework.aidl here; generates nothing.
package android.os;

parcelable Bundle;
